/*
 * Turns one error check into a debounced OK/ERROR state and reports changes to that state. On each
 * control loop, update runs the ErrorCheckIfc and feeds failures into a BPeriodicalWatchdog. The
 * watchdog's timeout comes from a temporary override or from the timeout parameter. check then
 * compares the resulting state with the last reported one, writes the failure reason into the
 * CmuAction, logs the change and returns whether the error is OK. lastState links the two: update
 * passes it to the check, and only check advances it. resetIfUnused clears the state for errors
 * that a loop skipped.
 */
package ch.bruker.cmu.logic.feature.error;

import ch.bruker.cmu.logic.feature.CmuLogUtil;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.util.BPeriodicalWatchdog;
import ch.bruker.util.BUtil;

import java.util.Vector;

public class CmuError<StateType, EmailHeaderType> implements CmuErrorIfc<StateType, EmailHeaderType> {

    private ErrorCheckIfc.ErrorState state = ErrorCheckIfc.ErrorState.OK;
    /**
     * State last returned by check; used to detect changes so that each OK/ERROR change is logged
     * once, and handed to the error check in update.
     */
    private ErrorCheckIfc.ErrorState lastState = state;
    /**
     * Loop id of the last update call; update ignores repeated calls with the same id, and check
     * warns when its own id differs.
     */
    private int lastUpdateId = 0;
    private int lastCheckId = 0;

    private final BPeriodicalWatchdog watchdog;

    private Int32Parameter timeout;
    /**
     * Factor from the timeout parameter value to watchdog periods, e.g. a value of 5 with a factor
     * of 60 gives 300 periods; it is 1 in the constructors that do not take it.
     */
    private final int timeoutSecondsMultiplicator;
    /**
     * While temporaryTimeoutCounter is positive, each new loop uses temporaryTimeout as the
     * watchdog period count and decrements the counter.
     */
    private int temporaryTimeout = 0;
    private int temporaryTimeoutCounter = 0;

    private CmuAction<StateType, EmailHeaderType> action;
    private ErrorCheckIfc errorCheck;
    private final String baseErrorString;

    private final int errorNumber;

    public CmuError(final ErrorCheckIfc errorCheck, final CmuAction<StateType, EmailHeaderType> action, final Int32Parameter timeout, final String errorString, final int errorNumber) {
        this.errorCheck = errorCheck;
        this.action = action;
        this.timeout = timeout;
        this.timeoutSecondsMultiplicator = 1;
        // Starts with zero timeout periods; update replaces this count on each new loop when a
        // temporary timeout or a timeout parameter is present.
        this.watchdog = new BPeriodicalWatchdog(0);
        this.baseErrorString = errorString;
        this.errorNumber = errorNumber;
        // Seeds the action's text for this error number with the OK wording until check records a
        // failure.
        this.action.setErrorText(this.errorNumber, baseErrorString + " is ok");
    }

    public CmuError(final ErrorCheckIfc errorCheck, final CmuAction<StateType, EmailHeaderType> action, final Int32Parameter timeout, final int timeoutSecondsMultiplicator, final String errorString, final int errorNumber) {
        this.errorCheck = errorCheck;
        this.action = action;
        this.timeout = timeout;
        this.timeoutSecondsMultiplicator = timeoutSecondsMultiplicator;
        this.watchdog = new BPeriodicalWatchdog(0);
        this.baseErrorString = errorString;
        this.errorNumber = errorNumber;
        this.action.setErrorText(this.errorNumber, baseErrorString + " is ok");
    }

    public CmuError(final ErrorCheckIfc errorCheck, final Int32Parameter timeout) {
        this.errorCheck = errorCheck;
        // Without an action, check only tracks the state and skips the reason text and the change
        // logging.
        this.action = null;
        this.timeout = timeout;
        this.errorNumber = 0;
        this.baseErrorString = "";
        this.timeoutSecondsMultiplicator = 1;
        this.watchdog = new BPeriodicalWatchdog(0);
    }

    @Override
    public void update(final int loopId) {
        boolean checkOk = true;

        // Only the first call for a loop id does any work, so calling it again in the same loop,
        // e.g. from several sets holding this error, does not count a failure twice.
        if (loopId != lastUpdateId) {
            // The temporary override wins: after setTemporaryTimeout(30), the next 30 new loops
            // use 30 periods, and then the parameter value times the multiplicator applies again.
            if(temporaryTimeoutCounter > 0) {
                watchdog.setTimeoutPeriods(temporaryTimeout);
                temporaryTimeoutCounter--;
            } else {
                if (timeout != null) {
                    watchdog.setTimeoutPeriods(timeout.getValue()*timeoutSecondsMultiplicator);
                }
            }

            // A passing check resets the watchdog; a failing one counts a period, and the state
            // becomes ERROR only when countAndCheck reports false, so short failures are
            // tolerated.
            if (errorCheck.checkOk(lastState)) {
                watchdog.reset();
            } else {
                checkOk = watchdog.countAndCheck();
            }
            if (checkOk) {
                state = ErrorCheckIfc.ErrorState.OK;
            } else {
                state = ErrorCheckIfc.ErrorState.ERROR;
            }
        }

        lastUpdateId = loopId;

    }

    /**
     * Returns the state computed by the latest update and acts only on changes. On a change to OK
     * it logs the OK text. On a change to ERROR it stores the check's exact reason in the action,
     * or just the base text when the reason is null or empty, and logs the action's first error
     * text. Repeated calls with no change log nothing.
     */
    @Override
    public synchronized boolean check(final int loopId) {
        final boolean checkOk = (state == ErrorCheckIfc.ErrorState.OK);

        lastCheckId = loopId;
        if (lastState != state) {
            if (action != null) {
                if (checkOk) {
                    final String okString = "error #" + errorNumber + "# " + baseErrorString + " is ok";
                    BUtil.println("CmuError.check(): " + okString);
                    CmuLogUtil.errorLog("CMU " + okString);
                } else {
                    final String reason = errorCheck.getExactReason();
                    if ((reason != null) && !reason.isEmpty()) {
                        action.setErrorText(errorNumber, baseErrorString + ": " + reason);
                    } else {
                        action.setErrorText(errorNumber, baseErrorString);
                    }

                    if(action.getErrorTexts().size() > 0) {
                        BUtil.println("CmuError.check(): error #" + errorNumber + "# " + action.getErrorTexts().elementAt(0).errorText);
                        CmuLogUtil.errorLog("CMU error: #" + errorNumber + "# " + action.getErrorTexts().elementAt(0).errorText);
                    } else {
                        BUtil.println("CmuError.check(): error #" + errorNumber + "#");
                        CmuLogUtil.errorLog("CMU error: #" + errorNumber + "#");
                    }
                }
            }
        }

        // Warns when update was not called for this loop, because the returned state then comes
        // from an earlier loop.
        if (loopId != lastUpdateId) {
            BUtil.println("CmuError.check(): error was not updated: #" + errorNumber + "#");
        }

        // Advancing lastState here rather than in update makes each change get reported only once.
        lastState = state;

        return checkOk;
    }

    /**
     * Clears the error when check was skipped for at least one full loop: with lastCheckId 5,
     * loopId 7 resets and loopId 6 does not. lastState is left alone, so a cleared ERROR is logged
     * as OK at the next check.
     */
    @Override
    public void resetIfUnused(final int loopId) {
        if ((lastCheckId + 1) < loopId) {
            watchdog.reset();
            state = ErrorCheckIfc.ErrorState.OK;
        }
    }

    /**
     * True as soon as the watchdog has counted any failing period, even before the timeout turns
     * the state to ERROR.
     */
    @Override
    public boolean hasProblem() {
        if (watchdog.getElapsedPeriods() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only once the elapsed periods exceed the timeout count, e.g. 4 elapsed periods against
     * a timeout of 3.
     */
    public boolean hasError() {
        if (watchdog.getElapsedPeriods() > watchdog.getTimeoutPeriods()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the check directly with a null last state, bypassing the watchdog and the update/check
     * bookkeeping.
     */
    public boolean hasProblemIndependentOfCheck() {
        return !errorCheck.checkOk(null);
    }

    @Override
    public CmuAction<StateType, EmailHeaderType> getAction() {
        return action;
    }

    /**
     * Equality here is object identity, since this class does not override equals; CmuErrorSet
     * relies on it as the leaf of its recursive search.
     */
    @Override
    public boolean contains(final CmuErrorIfc<StateType, EmailHeaderType> e) {
        return this.equals(e);
    }

    /**
     * Prints one line per error text held by the action; without an action it falls back to the
     * timeout and the check description.
     */
    @Override
    public String printChecks(final String offset) {
        String s = "";
        if (action != null) {

            for(final ErrorText<EmailHeaderType> e : action.getErrorTexts()) {
                s += offset + "#" + e.errorNumber + "# " + e.errorText + "; " +
                        "Timeout: " + timeout.getValue() + timeout.getUnit() + "; " + errorCheck.getCheckString() + "; " +
                        "Email: " + action.sendEmail() +
                        "; System " + action.getSystemLed().getText() + "; Mics: " + action.micsLed.getText() + "; " +
                        "Compr: " + action.compressorLed.getText() +
                        "; " + "Buzzer: " + action.getBuzzerOn() + "; " + "State: " + action.getSystemTargetStates().elementAt(0).toString() + "\n";
            }

        } else if (timeout != null) {
            s = offset + "##" + "; Timeout: " + timeout.getValue() + timeout.getUnit() + "; " +
                    errorCheck.getCheckString() + "; no action" + "\n";
        } else {
            s = offset + "##" + "; " + errorCheck.getCheckString() + "; no action" + "\n";
        }
        return s;
    }

    /**
     * A single error is its own only leaf.
     */
    @Override
    public Vector<CmuError<StateType, EmailHeaderType>> getAllCmuErrors() {
        final Vector<CmuError<StateType, EmailHeaderType>> errors = new Vector<>(1);
        errors.add(this);
        return errors;
    }

    /**
     * The seconds value is used both as the watchdog period count and as the number of new loops
     * the override lasts.
     */
    public synchronized void setTemporaryTimeout(final int timeoutSeconds) {
        BUtil.println("CmuError(" + baseErrorString + ").setTemporaryTimeout() to " + timeoutSeconds + "s");
        temporaryTimeout = timeoutSeconds;
        temporaryTimeoutCounter = timeoutSeconds;
    }
}
