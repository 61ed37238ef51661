/*
 * Acts as a pool worker that sleeps until invoke hands it a Runnable, runs it, clears the target
 * and reports to the pool through done(id, died). A throwable that is not an Exception marks the
 * worker as died and ends its loop. Being interrupted while idle, or waking with no target, also
 * reports done(id, true) and exits.
 */
package com.sun.server.util;

class PThread extends Thread
{
	private ThreadPool pool;
	private Runnable target;
	int id;

	PThread (ThreadPool pool, int id)
	{
		this.pool = pool;
		this.id = id;
		setName ("ThreadPool-" + id);
	}
	
	/**
	 * notify wakes run if it is waiting. Passing a null target makes the worker report itself as
	 * dead and stop.
	 */
	synchronized void invoke (Runnable target)
	{
		this.target = target;
		notify ();
	}
	
	synchronized boolean isBusy ()
	{
		return (target != null);
	}
	
	/**
	 * Exceptions from the task are swallowed, and only other throwables count as death. The target
	 * is cleared before pool.done is called, so isBusy is already false when the pool hears of
	 * completion.
	 */
	boolean doInvoke (Runnable t)
	{
		boolean died = false;
		try
		{
			t.run ();
		}
		catch (Exception e)
		{
		}
		catch (Throwable th)
		{
			// the thread died abruptly
			died = true;
		}
		finally
		{
			synchronized (this)
			{
				target = null;
			}
		}
		pool.done (id, died);
		return died;
	}

	public void run ()
	{
		while (true)
		{
			Runnable t;
			synchronized (this)
			{
				if (target == null)
					try { wait (); } 
					catch (InterruptedException e) {
						pool.done (id, true); // no more for you
						return; 
					}
				
				t = target;
			}
			
			if (t == null) {
				pool.done (id, true); // no more for you
				return;
			}
			
			if (doInvoke (t))
			{
				// the thread died abruptly
				break;
			}
		}
	}

}
