package unnamed;

import java.util.Vector;

/**
 * A growable list that also serves as a first-in first-out queue. add and enqueue both append;
 * dequeue takes the oldest entry.
 */
public final class EventQueue {

    private Vector items;

    public EventQueue() {
        items = new Vector();
    }

    public EventQueue(int capacity) {
        items = new Vector(capacity);
    }

    public boolean add(Object o) {
        items.addElement(o);
        return true;
    }

    public int size() {
        return items.size();
    }

    /**
     * Fills the given array in place, like Vector.copyInto; it must hold at least size() entries.
     */
    public void toArray(Object[] array) {
        items.copyInto(array);
    }

    public void enqueue(Object o) {
        items.addElement(o);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Removes and returns the oldest entry. The queue must not be empty.
     */
    public Object dequeue() {
        Object o = items.elementAt(0);
        items.removeElementAt(0);
        return o;
    }
}
