/*
 * Builds errors from float checks, timeouts and actions, and runs them through a simulated control
 * loop, where each cycle calls update and then check with the same loop id. The tests trace a
 * single CmuError through its timeout and recovery. They also show how CmuDependentError picks
 * which action to report, how CmuErrorSet merges the actions of its failing members into a
 * CombinedAction, and how ComrpessorAreaCheck tests flow and temperature against the compressor
 * limits parsed by CompressorLimitsByteArrayParam. Helpers share nothing, so each test builds its
 * own parameters and errors.
 */
package ch.bruker.cmu.logic.feature.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuPublicDefinitions.CfSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemState;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.compr.CompessorModel;
import ch.bruker.cmu.logic.feature.compr.CompressorLimitsByteArrayParam;
import ch.bruker.cmu.logic.feature.compr.ComrpessorAreaCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction.AlarmOutput;
import ch.bruker.cmu.logic.feature.error.CmuAction.Buzzer;
import ch.bruker.cmu.logic.feature.error.CmuAction.CfEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.RzEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.OkOperation;
import ch.bruker.jac.config.Authentication;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions.ConfigurationError;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The error engine of the CMU checks: an error fails once its check has failed for longer than its
 * timeout, dependent errors let the first active one speak, a set of errors combines their actions,
 * and the compressor's cooling water must lie in the approved area of the limits XML.
 */
public class CmuErrorEngineTest {

    /**
     * The range is -1000 to 1000 and the unit is "K", so error texts show values such as "85.0K".
     */
    private static FloatParameter value(float v) {
        FloatParameter p = new SimpleFloatParameter(v, -1000f, 1000f, 0.1f, Parameter.ParameterStorageClass.VOLATILE, ".1",
                Parameter.ParameterAccessLevel.PAR_PUBLIC);
        p.setDisplayedNameAndUnit("", "K");
        return p;
    }

    /**
     * The timeout is an int parameter in seconds, allowed from 0 to 1000.
     */
    private static SimpleInt32Parameter timeout(int seconds) {
        return new SimpleInt32Parameter(seconds, 0, 1000, 1, Parameter.ParameterStorageClass.VOLATILE, "4",
                Parameter.ParameterAccessLevel.PAR_PUBLIC);
    }

    /** an error "temperature above limit" of value against limit (ok while value <= limit) */
    private static CmuError<RzSystemState, RzEmailHeader> aboveLimit(FloatParameter value, float limit, int timeoutSeconds,
            CmuAction<RzSystemState, RzEmailHeader> action, int number) {
        // The check is ok while value <= limit, with 0f as the last argument; value(limit) wraps
        // the plain limit as a parameter.
        return new CmuError<RzSystemState, RzEmailHeader>(new SimpleFloatCheck(value, OkOperation.SMALLER_EQUAL, value(limit), 0f),
                action, timeout(timeoutSeconds), "Temperature above limit", number);
    }

    private static CmuAction<RzSystemState, RzEmailHeader> action(SeverityLevel severity, CmuIoLedColor systemLed, boolean buzzer) {
        // Only severity, system LED and buzzer vary; the e-mail header, the two other LEDs and the
        // STOPPED state are the same for every action built here.
        return new CmuAction<RzSystemState, RzEmailHeader>(severity, RzEmailHeader.CHECK_SYSTEM, systemLed, CmuIoLedColor.LED_GREEN,
                CmuIoLedColor.LED_GREEN, buzzer, RzSystemState.STOPPED);
    }

    /**
     * One cycle: update with the loop id, then return the check result for that same id; true
     * means ok.
     */
    private static boolean loop(CmuErrorIfc<?, ?> error, int loopId) {
        error.update(loopId);
        return error.check(loopId);
    }

    @Test
    public void anErrorFailsAfterItsTimeoutAndRecoversAtOnce() {
        FloatParameter temperature = value(85f);
        CmuAction<RzSystemState, RzEmailHeader> action = action(SeverityLevel.PROBLEM, CmuIoLedColor.LED_RED, false);
        CmuError<RzSystemState, RzEmailHeader> error = aboveLimit(temperature, 80f, 2, action, 7);
        // Before any loop the action's first text is the "is ok" form of the error name.
        assertEquals("Temperature above limit is ok", action.getErrorTexts().get(0).errorText);

        // 85 > 80 with a timeout of 2: loop 1 still returns true and only flags a problem; loop 2
        // reports the error and writes both values into the text.
        assertTrue(loop(error, 1));
        assertTrue(error.hasProblem());
        assertFalse(error.hasError());
        assertFalse(loop(error, 2));
        assertEquals("Temperature above limit: 85.0K >= 80.0K", action.getErrorTexts().get(0).errorText);

        // At 79 the check is ok again, and the very next loop clears the problem without any
        // timeout.
        temperature.setValue(79f);
        assertTrue(loop(error, 3));
        assertFalse(error.hasProblem());
    }

    @Test
    public void aDependentErrorLetsTheFirstActiveOneSpeak() {
        // Supply 0 <= 10 is ok; temperature 90 > 80 with timeout 0 fails on the first loop.
        FloatParameter supply = value(0f);
        FloatParameter temperature = value(90f);
        CmuError<RzSystemState, RzEmailHeader> power = aboveLimit(supply, 10f, 2, action(SeverityLevel.FATAL, CmuIoLedColor.LED_RED, true), 1);
        CmuError<RzSystemState, RzEmailHeader> hot = aboveLimit(temperature, 80f, 0, action(SeverityLevel.PROBLEM, CmuIoLedColor.LED_YELLOW, false), 2);
        CmuDependentError<RzSystemState, RzEmailHeader> dependent = new CmuDependentError<RzSystemState, RzEmailHeader>(
                new Vector<CmuErrorIfc<RzSystemState, RzEmailHeader>>(Arrays.asList(power, hot)));

        // Only the second error fails, so the dependent error fails and reports that error's
        // action.
        assertFalse(loop(dependent, 1));
        assertSame(hot.getAction(), dependent.getAction());

        // the power error counts, but has not failed yet: it holds back the lower one
        supply.setValue(20f);
        // Supply 20 > 10 starts power's timeout of 2. While it runs, loop 2 returns true even
        // though hot still fails; loop 3 reports power's action. Power comes first in the vector,
        // so it takes precedence over hot.
        assertTrue(loop(dependent, 2));
        assertFalse(loop(dependent, 3));
        assertSame(power.getAction(), dependent.getAction());
    }

    @Test
    public void aSetOfErrorsCombinesTheirActions() {
        // Flow 1 < 2, room 40 > 35 and vacuum 5 > 1 all fail, and with timeout 0 each fails on the
        // first loop.
        CmuErrorSet<CfSystemState, CfEmailHeader> set = new CmuErrorSet<CfSystemState, CfEmailHeader>();
        FloatParameter flow = value(1f);
        FloatParameter room = value(40f);
        FloatParameter vacuum = value(5f);
        set.add(new CmuError<CfSystemState, CfEmailHeader>(new SimpleFloatCheck(flow, OkOperation.GREATER_EQUAL, value(2f), 0f),
                new CmuAction<CfSystemState, CfEmailHeader>(CfEmailHeader.COMPR_FLOW_TEMP, CmuIoLedColor.LED_YELLOW,
                        CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, Buzzer.ON, AlarmOutput.OFF, CfSystemState.ERROR),
                timeout(0), "Flow too low", 11));
        set.add(new CmuError<CfSystemState, CfEmailHeader>(new SimpleFloatCheck(room, OkOperation.SMALLER_EQUAL, value(35f), 0f),
                new CmuAction<CfSystemState, CfEmailHeader>(CfEmailHeader.COMPR_ROOM_TEMP_HIGH, CmuIoLedColor.LED_RED,
                        CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, Buzzer.OFF, AlarmOutput.ON, CfSystemState.ERROR),
                timeout(0), "Room temp. above limit", 12));
        set.add(new CmuError<CfSystemState, CfEmailHeader>(new SimpleFloatCheck(vacuum, OkOperation.SMALLER_EQUAL, value(1f), 0f),
                new CmuAction<CfSystemState, CfEmailHeader>(CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_RED,
                        Buzzer.OFF, AlarmOutput.ON, CfSystemState.ERROR),
                timeout(0), "Vacuum above limit", 13));

        assertFalse(loop(set, 1));
        // The set's action is cast to CombinedAction to read the merged outputs.
        CombinedAction<CfSystemState, CfEmailHeader> action = (CombinedAction<CfSystemState, CfEmailHeader>) set.getAction();
        // Each LED comes out red because at least one failing action sets that LED red: room the
        // system LED, flow the compressor LED, vacuum the mics LED.
        assertEquals(CmuIoLedColor.LED_RED, action.getSystemLed());
        assertEquals(CmuIoLedColor.LED_RED, action.getCompressorLed());
        assertEquals(CmuIoLedColor.LED_RED, action.getMicsLed());
        assertTrue(action.getBuzzerOn());
        // Only the flow error (11) switches the buzzer on, so it is the only key in the buzzer
        // map.
        assertEquals(Arrays.asList(11), new Vector<Integer>(action.getBuzzerOnMap().keySet()));
        assertTrue(action.getAlarmOutputOn());
        // e-mail texts come from the actions that send an e-mail
        assertTrue(action.contains(11) && action.contains(12) && !action.contains(13));
        // The first error text carries the flow error's COMPR_FLOW_TEMP header.
        assertEquals("Cooling water flow/temperature out of approved range. Check chiller",
                String.valueOf(action.getErrorTexts().get(0).getEmailHeader()));

        // a recovered error drops out of the combination
        room.setValue(30f);
        flow.setValue(3f);
        // Vacuum still fails, so the set still fails. Its system LED is green and it keeps the
        // alarm output on, while the buzzer went off with flow.
        assertFalse(loop(set, 2));
        action = (CombinedAction<CfSystemState, CfEmailHeader>) set.getAction();
        assertEquals(CmuIoLedColor.LED_GREEN, action.getSystemLed());
        assertFalse(action.getBuzzerOn());
        assertTrue(action.getAlarmOutputOn());
    }

    @Test
    public void coolingWaterMustLieInTheApprovedAreaOfTheLimitsXml() {
        Configuration config = new Configuration(new Authentication());
        // A limits parameter for the CRYOMECH CP8xx/CP10x model, bound to a fresh configuration.
        CompressorLimitsByteArrayParam limits = new CompressorLimitsByteArrayParam(config, CompessorModel.CRYOMECH_CP8xx_CP10x, 2);
        // updateRelatedObjects parses the limits, and it must report JAC_DEF_OK before the area
        // checks can use them.
        assertEquals(ConfigurationError.JAC_DEF_OK, limits.updateRelatedObjects());
        assertEquals("CRYOMECH CP8xx/CP10x", limits.getActiveModel());

        // Flow 6 at 290 lies inside the approved area; flow 2 at 295 does not.
        FloatParameter flow = value(6f);
        FloatParameter temperature = value(290f);
        ComrpessorAreaCheck inside = new ComrpessorAreaCheck(flow, temperature, OkOperation.INSIDE, limits);
        assertTrue(inside.checkOk(null));
        flow.setValue(2f);
        temperature.setValue(295f);
        assertFalse(inside.checkOk(null));
        // OUTDSIDE inverts the test, so the same out-of-area point passes.
        assertTrue(new ComrpessorAreaCheck(flow, temperature, OkOperation.OUTDSIDE, limits).checkOk(null));
        assertEquals(281f, limits.getTempBelowLimitTemp(), 0f);

        // a changed limit without a new checksum is refused; the built-in limits stay
        limits.setValue(CompressorLimitsByteArrayParam.DEFAULT_LIMITS.replace("<flow>1.2</flow>", "<flow>0.2</flow>").getBytes());
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_PARSE_ERROR, limits.updateRelatedObjects());
        // The parse error leaves the earlier limits in use, so the point stays outside.
        assertFalse(inside.checkOk(null));
    }
}
