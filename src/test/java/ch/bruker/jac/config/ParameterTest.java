/*
 * Unit tests for the parameter value types, with no flash or device involved. They cover range
 * handling, where setValue rejects a value and setValueAndUpdate and setValueBestEffort clamp it,
 * the revert after a failed updateRelatedObjects, the event log queue, the stream record of each
 * type, the numeric access level codes, and the write magic that opens BIS parameters. copyValue
 * is the shared helper: it writes one parameter's record to memory and reads it into a second
 * parameter with the same range.
 */
package ch.bruker.jac.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ParameterTest {

    /**
     * Short names for the storage class and access level used by almost every parameter here.
     */
    private static final ParameterStorageClass NV = ParameterStorageClass.NON_VOLATILE;
    private static final ParameterAccessLevel PUB = ParameterAccessLevel.PAR_PUBLIC;

    @Test
    public void valuesOutsideTheRangeAreRejectedOrBounded() {
        // 11 is above the maximum of 10, so setValue returns false and 5 stays. setValueAndUpdate
        // instead clamps -3 to the minimum, 0.
        SimpleInt32Parameter i = new SimpleInt32Parameter(5, 0, 10, 1, NV, "", PUB);
        assertFalse(i.setValue(11));
        assertEquals(5, i.getValue());
        i.setValueAndUpdate(-3);
        assertEquals(0, i.getValue());

        SimpleFloatParameter f = new SimpleFloatParameter(1f, 0f, 2f, 0.1f, NV, ".1", PUB);
        // A plain float parameter rejects NaN, while best effort clamps 7 to the maximum of 2.
        assertFalse(f.setValue(Float.NaN));
        f.setValueBestEffort(7f);
        assertEquals(2f, f.getValue(), 0f);

        // a sensor keeps "no value" and open/short as they are
        SensorValueFloatParameter sensor = new SensorValueFloatParameter(Float.NaN, 0f, 400f, 0.1f, NV, ".1", PUB);
        sensor.setValueAndUpdate(Float.POSITIVE_INFINITY);
        assertEquals(Float.POSITIVE_INFINITY, sensor.getValue(), 0f);
        sensor.setValueAndUpdate(500f);
        assertEquals(400f, sensor.getValue(), 0f);
    }

    @Test
    public void aFailedUpdateRevertsTheValue() {
        // The override makes every update fail. setValueAndUpdate passes the error back and
        // restores the previous value, 1, instead of keeping 7.
        SimpleInt32Parameter refusing = new SimpleInt32Parameter(1, 0, 10, 1, NV, "", PUB) {
            @Override
            public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
                return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
            }
        };
        assertEquals(JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR, refusing.setValueAndUpdate(7));
        assertEquals(1, refusing.getValue());
    }

    @Test
    public void onlyEventLoggedParametersQueueTheirChanges() {
        // A log header without a log type leaves the parameter periodically logged, so its changes
        // are never queued.
        SimpleFloatParameter periodic = new SimpleFloatParameter(0f, 0f, 10f, 1f, NV, "", PUB);
        periodic.setLogHeaderInfo("Sensors", 3);
        periodic.setValue(4f);
        assertEquals(ParameterLogType.PERIODICALLY_LOGGED, periodic.getLogType());
        assertNull(periodic.pollEventLogQueue());

        // The group definition supplies the group "System" at position 1. Setting 1 twice queues
        // it only once, 2 is queued, and 3 is outside 0..2 and is rejected without being queued,
        // so the queue holds 2 entries.
        SimpleEnumParameter state = new SimpleEnumParameter(0, 0, 2, new String[] { "a", "b", "c" }, NV, "", PUB);
        state.setLogHeaderInfo(CmuGuiGroupDefinitions.System.CMU_BNL_SYSTEM_COMMAND, ParameterLogType.EVENT_LOGGED);
        assertEquals("System", state.getLogGroup());
        assertEquals(1, state.getLogGroupPosition());
        state.setValue(1);
        state.setValue(1);
        state.setValue(2);
        assertFalse(state.setValue(3));
        assertEquals(2, state.getEventLogQueueSize());
        assertEquals(Integer.valueOf(1), state.pollEventLogQueue());
        assertEquals(Integer.valueOf(2), state.pollEventLogQueue());
        assertNull(state.pollEventLogQueue());
    }

    /**
     * Works only if both parameters accept the value; the reading side reads the record that the
     * writing side wrote, nothing more.
     */
    private static void copyValue(Parameter from, Parameter to) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        from.appendToStream(os);
        to.retrieveFromStream(new ByteArrayInputStream(os.toByteArray()));
    }

    @Test
    public void everyTypeReadsBackTheRecordItWrites() throws Exception {
        // The full int range lets -123456789 pass the reading side's range check.
        SimpleInt32Parameter i1 = new SimpleInt32Parameter(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, NV, "", PUB);
        SimpleInt32Parameter i2 = new SimpleInt32Parameter(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, NV, "", PUB);
        i1.setValue(-123456789);
        copyValue(i1, i2);
        assertEquals(-123456789, i2.getValue());

        SimpleFloatParameter f1 = new SimpleFloatParameter(0f, -10f, 10f, 0.001f, NV, "", PUB);
        SimpleFloatParameter f2 = new SimpleFloatParameter(0f, -10f, 10f, 0.001f, NV, "", PUB);
        f1.setValue(-2.345f);
        copyValue(f1, f2);
        assertEquals(-2.345f, f2.getValue(), 0f);

        SimpleDoubleParameter d1 = new SimpleDoubleParameter(0, 0, 1e9, 1, NV, "", PUB);
        SimpleDoubleParameter d2 = new SimpleDoubleParameter(0, 0, 1e9, 1, NV, "", PUB);
        d1.setValue(123456.789);
        copyValue(d1, d2);
        assertEquals(123456.789, d2.getValue(), 0);

        SimpleBooleanParameter b1 = new SimpleBooleanParameter(false, NV, PUB);
        SimpleBooleanParameter b2 = new SimpleBooleanParameter(false, NV, PUB);
        b1.setValue(true);
        copyValue(b1, b2);
        assertTrue(b2.getValue());

        SimpleStringParameter s1 = new SimpleStringParameter("", NV, PUB);
        SimpleStringParameter s2 = new SimpleStringParameter("", NV, PUB);
        // Covers a non-ASCII letter and colons in the string record.
        s1.setValue("Zürich: 12:00");
        copyValue(s1, s2);
        assertEquals("Zürich: 12:00", s2.getValue());

    }

    @Test
    public void byteArraysAndAccessCodesRoundTrip() throws Exception {
        // Covers a zero byte, a ':', a negative byte and a newline in the byte record.
        EmptyBytes b1 = new EmptyBytes();
        EmptyBytes b2 = new EmptyBytes();
        b1.setValue(new byte[] { 0, ':', -1, 10 });
        copyValue(b1, b2);
        assertArrayEquals(new byte[] { 0, ':', -1, 10 }, b2.getValue());

        // Each level's numeric value maps back to the same level, which also shows that no two
        // levels share a value.
        for (ParameterAccessLevel level : ParameterAccessLevel.values()) {
            assertEquals(level, ParameterAccessLevel.getLevel(level.value));
        }
    }

    /**
     * A ByteArrayParameter that starts empty and whose update always returns OK, so setValue
     * depends only on the value.
     */
    private static class EmptyBytes extends ByteArrayParameter {
        EmptyBytes() {
            super(new byte[0], NV, PUB);
        }

        @Override
        public JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
            return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
        }
    }

    @Test
    public void magicNumbersOpenTheBisParametersForWriting() {
        // The magic value opens only the application BIS, to private access, and leaves the
        // controller's own BIS read only. Writing 0 closes the application BIS again.
        BisParameter jacBis = new JacBisParameter();
        BisParameter appBis = new BisParameter();
        JacWriteMagicParameter magic = new JacWriteMagicParameter(jacBis, appBis);
        magic.setValueAndUpdate(-1251619466);
        assertEquals(ParameterAccessLevel.PAR_PRIVATE, appBis.getAccessLevel());
        assertEquals(ParameterAccessLevel.PAR_READ_ONLY, jacBis.getAccessLevel());
        magic.setValueAndUpdate(0);
        assertEquals(ParameterAccessLevel.PAR_READ_ONLY, appBis.getAccessLevel());
    }
}
