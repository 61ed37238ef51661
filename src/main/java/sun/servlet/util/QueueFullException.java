package sun.servlet.util;

/**
 * Thrown by Queue.add when the queue is already at its capacity.
 */
public class QueueFullException extends Exception {

    /**
     * Carries no message; the type alone tells the caller the queue was full.
     */
    public QueueFullException() {
	super();
    }
}
