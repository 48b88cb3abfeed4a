/*
 * Checks BConversion's byte, bit and float conversions and BPeriodicalWatchdog's counting with
 * fixed inputs whose expected results are worked out by hand. The watchdog tests also show which
 * calls reset the count: kick, enable, and a countDown that matches a countUp.
 */
package ch.bruker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BConversionAndWatchdogTest {

    @Test
    public void bytesAreBigEndianAndRoundTrip() {
        // Most significant byte first: 0x123456 in three bytes is 0x12, 0x34, 0x56.
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56 }, BConversion.longToByteArray(0x123456L, 3));
        byte[] line = { 0, (byte) 0xFF, (byte) 0xFE, 0 };
        // The arguments are array, length, then offset: two bytes from index 1 give 0xFF, 0xFE, so
        // 0xFFFE.
        assertEquals(0xFFFEL, BConversion.byteArrayToLong(line, 2, 1));
        // The same two bytes read as signed extend the top bit, so 0xFFFE becomes -2.
        assertEquals(-2L, BConversion.byteArrayToSignedLong(line, 2, 1));
        long big = 0x0123456789ABCDEFL;
        // Without a length, longToByteArray gives all eight bytes, so the round trip keeps every
        // bit.
        assertEquals(big, BConversion.byteArrayToLong(BConversion.longToByteArray(big), 8, 0));
        double d = -12.5e-3;
        // The delta is zero, so the double's bits must come back exactly through the byte array.
        assertEquals(d, Double.longBitsToDouble(BConversion.byteArrayToLong(BConversion.doubleToByteArray(d), 8, 0)), 0);
    }

    @Test
    public void bitsAndDeviceFloats() {
        // Setting bit 3 of 0 gives 1 << 3 = 8.
        int v = BConversion.setBit(0, 3, true);
        assertEquals(8, v);
        assertTrue(BConversion.getBit(v, 3));
        assertEquals(0, BConversion.setBit(v, 3, false));
        // the boards take floats least significant byte first
        assertArrayEquals(new int[] { 0x00, 0x00, 0x80, 0x3F }, BConversion.floatToLittleEndianIntArray(1.0f));
        // The byte -1 becomes 255, not -1.
        assertArrayEquals(new int[] { 0xFF, 1 }, BConversion.unsignedByteArrayToIntArray(new byte[] { -1, 1 }));
    }

    @Test
    public void watchdogRunsOutAfterItsPeriodsUnlessKicked() {
        BPeriodicalWatchdog watchdog = new BPeriodicalWatchdog(3);
        // With a limit of 3, the first two counts pass.
        assertTrue(watchdog.countAndCheck());
        assertTrue(watchdog.countAndCheck());
        // kick sets the count back to zero, so three more counts are needed before the limit is
        // reached.
        watchdog.kick();
        assertTrue(watchdog.countAndCheck());
        assertTrue(watchdog.countAndCheck());
        // The third count after the kick reaches 3 and fails.
        assertFalse(watchdog.countAndCheck());
        assertEquals(3, watchdog.getElapsedPeriods());
        watchdog.disable();
        // When disabled, the check passes even though the count is past its limit.
        assertTrue(watchdog.countAndCheck());
        watchdog.enable();
        // enable starts counting again from zero.
        assertEquals(0, watchdog.getElapsedPeriods());
    }

    @Test
    public void backlogCounterChecksMessagesNotHandled() {
        BPeriodicalWatchdog backlog = new BPeriodicalWatchdog(2);
        // Used as a backlog counter: each countUp is a message received and each countDown a
        // message handled.
        backlog.countUp();
        backlog.countUp();
        backlog.countDown();
        // 2 up and 1 down leave 1, below the limit of 2.
        assertTrue(backlog.check());
        backlog.countUp();
        // One more countUp makes 2 unhandled messages, which reaches the limit, so the check
        // fails.
        assertFalse(backlog.check());
    }
}
