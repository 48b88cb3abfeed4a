/*
 * Sorted map capped at a fixed number of entries. When a new key would exceed the cap, put evicts
 * the key put least recently, as recorded in a side list of keys in put order.
 */
package ch.bruker.util;

import java.util.LinkedList;
import java.util.TreeMap;

public class FixedSizeMap<K, V> extends TreeMap<K, V> {
    
    private static final long serialVersionUID = -3503984535488062012L;
    private int fixedSize;
    private LinkedList<K> insertionOrderList = new LinkedList<K>();
    
    public FixedSizeMap(int fixedSize)
    {
        if (fixedSize < 1) {
            throw new RuntimeException("The size of the fixed size map must be greater than zero" );
        }
        this.fixedSize = fixedSize;
    }
    
    @Override
    public V put(K key, V value)
    {
        // Drops keys that are no longer in the map, so the eviction below always targets a present
        // key.
        insertionOrderList.retainAll(super.keySet());
        // Overwriting an existing key does not grow the map, so nothing is evicted. With cap 2 and
        // keys a then b, put(c) evicts a.
        final int plusOne = super.containsKey(key) ? 0 : 1;
        if (size() + plusOne > fixedSize)
        {
            remove(insertionOrderList.poll());
        }
        V v = super.put(key, value);
        // Moving the key to the tail makes a repeated put count as the newest.
        insertionOrderList.remove(key);
        insertionOrderList.offer(key);
        return v;
    }
    
    @Override
    public V get(Object key)
    {
        return super.get(key);
    }
}
