/*
 * Counts how often each element occurs and can list the entries by descending count. add and
 * remove adjust a per-element counter and drop the entry when its count returns to zero. Sorting
 * uses Entry.compareTo, which orders by count, then by the element's natural order, then by
 * identity hash. Elements must be mutually comparable because the map is a TreeMap.
 */
package ch.bruker.util;

import java.util.Collections;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class Histogram<E> {
    
    public static class Entry<E> implements Comparable<Entry<E>> {

        public final E element;
        private int counter = 0;
        
        public Entry(final E element) {
            this.element = element;
        }
        
        public int getCounter() {
            return counter;
        }

        @Override
        public String toString() {
            return element.toString() + ": " + counter;
        }
        
        @Override
        public int compareTo(Entry<E> other) {
            // Higher counts sort first. With this counter at 2 and the other at 5, diff is 3 and 9
            // is returned, placing this entry after the other. The magnitudes 3, 2 and 1 only show
            // which rule decided.
            int diff = (other.counter - counter);
            if (diff != 0) {
                return 3*diff;
            }
            if (element instanceof Comparable) {
                int elementDiff = ((Comparable<E>)element).compareTo(other.element);
                if (elementDiff != 0) {
                    return (elementDiff > 0) ? 2 : -2;
                }
            }
            // compare the identity hash values
            int objHashDiff = System.identityHashCode(this) - System.identityHashCode(other);
            return (objHashDiff > 0) ? 1 : -1;
        }
        
    }
    
    private final SortedMap<E, Entry<E>> elements = new TreeMap<E, Entry<E>>();
    
    public void add(E element) {
        Entry<E> entry = elements.get(element);
        if (entry == null) {
            entry = new Entry<E>(element);
            elements.put(element, entry);
        }
        // The counter is changed on the entry already in the map, so no re-put is needed.
        ++entry.counter;
    }
    
    public void remove(E element) {
        final Entry<E> entry = elements.get(element);
        // Elements that were never added are ignored.
        if (entry == null) {
            return;
        }
        --entry.counter;
        if (entry.counter == 0) {
            elements.remove(element);
        }
    }
    
    private TreeSet<Entry<E>> getSortedSet() {
        // A sorted snapshot; later counter changes do not reorder it.
        return new TreeSet<Entry<E>>(elements.values());
    }
    
    /**
     * Sorts a fresh copy on every call. Index 0 is the most frequent element, an index past the
     * end gives null, and a negative index throws.
     */
    public Entry<E> getSortedElement( final int index )
    {
        final Vector<Entry<E>> list = new Vector<Entry<E>>( elements.values() );
        Collections.sort( list );
        return index >= list.size() ? null : list.get( index );
    }

    @Override
    public String toString() {
        return getSortedSet().toString();
    }
    
    /**
     * Prints [a: 4, c: 3, d: 1, e: 1, f: 1, g: 1]: counts descending, and ties in alphabetical
     * order.
     */
    public static void main(String[] args) {
        Histogram<String> histo = new Histogram<String>();
        histo.add("a");
        histo.add("a");
        histo.add("c");
        histo.add("d");
        histo.add("f");
        histo.add("e");
        histo.add("g");
        histo.add("c");
        histo.add("a");
        histo.add("a");
        histo.add("c");
        
        SortedSet<Entry<String>> sortedSet = histo.getSortedSet();
        System.out.println(sortedSet);
    }
}
