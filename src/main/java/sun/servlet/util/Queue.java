package sun.servlet.util;

/**
 * A bounded first-in first-out queue of objects. It is not synchronized;
 * callers lock and wait on the queue themselves.
 */
public class Queue {

    // The queued objects, kept in a circular array
    protected Object[] elements;

    // Index of the oldest element
    protected int head;

    // Number of elements in the queue
    protected int count;

    /**
     * Constructs a queue that holds at most the given number of
     * elements.
     */
    public Queue(int capacity) {
	elements = new Object[capacity];
    }

    /**
     * Adds an object at the tail of the queue.
     * @exception QueueFullException if the queue is full
     */
    public void add(Object obj) throws QueueFullException {
	// With capacity 0 this check and the one in remove() always throw, so the modulo below never
	// divides by zero.
	if (count == elements.length) {
	    throw new QueueFullException();
	}
	// The tail slot follows from head and count: with capacity 4, head 3 and count 2, the new
	// element goes to slot 1.
	elements[(head + count) % elements.length] = obj;
	count++;
    }

    /**
     * Removes and returns the object at the head of the queue.
     * @exception QueueEmptyException if the queue is empty
     */
    public Object remove() throws QueueEmptyException {
	if (count == 0) {
	    throw new QueueEmptyException();
	}
	Object obj = elements[head];
	// Cleared so the queue holds no reference to an object it has handed out.
	elements[head] = null;
	head = (head + 1) % elements.length;
	count--;
	return obj;
    }

    /**
     * Returns true if the queue holds no elements.
     */
    public boolean empty() {
	return count == 0;
    }
}
