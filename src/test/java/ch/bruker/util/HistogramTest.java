package ch.bruker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The histogram that the Service GUI's auto axis counts the units of the shown rows with.
 */
public class HistogramTest {

    /** most counted first, ties in the elements' order; an element removed as often as added is gone */
    @Test
    public void ordersByCountThenElement() {
        Histogram<String> units = new Histogram<String>();
        for (String unit : new String[] { "mbar", "K", "K", "%", "mbar", "K", "l/min" }) {
            units.add(unit);
        }
        assertEquals("[K: 3, mbar: 2, %: 1, l/min: 1]", units.toString());
        units.remove("%");
        assertEquals("l/min", units.getSortedElement(2).element);
        assertNull(units.getSortedElement(3));
    }
}
