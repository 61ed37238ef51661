/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.SingleThreadModel, written from the
 * project's callers and implementers.
 */
package javax.servlet;

/**
 * Marks a servlet whose <code>service</code> may run in only one thread at a
 * time; the server then never calls one instance concurrently.
 */
public interface SingleThreadModel {
}
