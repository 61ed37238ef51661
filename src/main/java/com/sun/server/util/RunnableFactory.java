package com.sun.server.util;

// A Factory for Runnable and its subclasses.

public interface RunnableFactory
{
	/**
	 * Called to obtain a Runnable; whether each call gives a new one is up to the factory.
	 */
	public Runnable spawn ();
}
