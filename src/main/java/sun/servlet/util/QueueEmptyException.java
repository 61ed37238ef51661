package sun.servlet.util;

/**
 * Thrown by Queue.remove when the queue holds no elements.
 */
public class QueueEmptyException extends Exception {

    /**
     * Carries no message; the type alone tells the caller the queue was empty.
     */
    public QueueEmptyException() {
	super();
    }
}
