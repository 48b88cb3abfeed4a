/*
 * Error check that compares a float parameter with a limit parameter using one OkOperation, or
 * tests the value for being finite. checkOk applies a hysteresis band only once the previous state
 * is an error, so a value hovering at the limit does not toggle the state each call.
 * getExactReason prints the relation opposite to the operation, i.e. the relation that held when
 * the check failed. getCheckString prints the configured limit and band. The previous state is the
 * only input the caller supplies; everything else comes from the two parameters.
 */
package ch.bruker.cmu.logic.feature.checks;

import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.FloatParameter;

import java.util.Locale;

/**
 * This is a simple check that compares the values of two parameters according to the used
 * OkOperation
 */
public class SimpleFloatCheck implements ErrorCheckIfc {
    private final FloatParameter parameterToCheck;
    private final FloatParameter parameterLimitParameter;
    private final OkOperation operation;
    private final float hysteresis;

    /**
     * Uses the parameter's own format string, or ".3" when it has none, as the precision of "%f",
     * with Locale.US so the decimal separator is always a dot. Example: 12.3456 with no format
     * prints "12.346", followed by the unit.
     */
    private String print(FloatParameter param) {
        String format = ".3";
        if ((param.getFormat() != null) && !param.getFormat().isEmpty()) {
            format = param.getFormat();
        }
        return String.format(Locale.US, "%" + format + "f", param.getValue()) + param.getUnit();
    }

    public SimpleFloatCheck(FloatParameter parameterToCheck, OkOperation operation, FloatParameter parameterLimit,
                            float hysteresis) {
        this.parameterToCheck = parameterToCheck;
        this.parameterLimitParameter = parameterLimit;
        this.operation = operation;
        this.hysteresis = hysteresis;
    }

    /**
     * Leaves no limit parameter and a hysteresis of zero; among the operations, only
     * ORDINARY_NUMBER reads no limit.
     */
    public SimpleFloatCheck(FloatParameter parameterToCheck, OkOperation operation) {
        this.parameterToCheck = parameterToCheck;
        this.parameterLimitParameter = null;
        this.operation = operation;
        this.hysteresis = 0;
    }

    @Override
    public boolean checkOk(ErrorState lastState) {
        // A null previous state, as on a first evaluation, is treated like OK, so the plain limits
        // apply.
        if (lastState == null || lastState == ErrorState.OK) {
            switch (operation) {
                case SMALLER:
                    if (parameterToCheck.getValue() < parameterLimitParameter.getValue())
                        return true;
                    else
                        return false;

                case SMALLER_EQUAL:
                    if (parameterToCheck.getValue() <= parameterLimitParameter.getValue())
                        return true;
                    else
                        return false;

                case GREATER:
                    if (parameterToCheck.getValue() > parameterLimitParameter.getValue())
                        return true;
                    else
                        return false;

                case GREATER_EQUAL:
                    if (parameterToCheck.getValue() >= parameterLimitParameter.getValue())
                        return true;
                    else
                        return false;

                case EQUAL:
                    if (parameterToCheck.getValue() == parameterLimitParameter.getValue())
                        return true;
                    else
                        return false;

                case NOT_EQUAL:
                    if (parameterToCheck.getValue() != parameterLimitParameter.getValue())
                        return true;
                    else
                        return false;
                // Passes for any finite value, including zero and negatives; fails for NaN and
                // both infinities.
                case ORDINARY_NUMBER:
                    if (Float.isInfinite(parameterToCheck.getValue()) || Float.isNaN(parameterToCheck.getValue()))
                        return false;
                    else
                        return true;

                default:
                    return false;
            }
        } else {
            // While in error, the limit moves by the hysteresis against the value, making recovery
            // harder. Example: SMALLER, limit 50, hysteresis 2: when OK, 49.5 passes; after a
            // failure at 51, the value must drop below 48, so 49 keeps failing.
            switch (operation) {
                case SMALLER:
                    if (parameterToCheck.getValue() < parameterLimitParameter.getValue()
                            - hysteresis)
                        return true;
                    else
                        return false;

                case SMALLER_EQUAL:
                    if (parameterToCheck.getValue() <= (parameterLimitParameter.getValue() - hysteresis))
                        return true;
                    else
                        return false;

                case GREATER:
                    if (parameterToCheck.getValue() > (parameterLimitParameter.getValue()
                            + hysteresis))
                        return true;
                    else
                        return false;

                case GREATER_EQUAL:
                    if (parameterToCheck.getValue() >= (parameterLimitParameter.getValue()
                            + hysteresis))
                        return true;
                    else
                        return false;

                // Equality operations ignore the hysteresis and compare exactly in both states.
                case EQUAL:
                    if (parameterToCheck.getValue() == (parameterLimitParameter.getValue()))
                        return true;
                    else
                        return false;

                case NOT_EQUAL:
                    if (parameterToCheck.getValue() != (parameterLimitParameter.getValue()))
                        return true;
                    else
                        return false;

                // Same test as in the OK state; finiteness has no band.
                case ORDINARY_NUMBER:
                    if (Float.isInfinite(parameterToCheck.getValue()) || Float.isNaN(parameterToCheck.getValue()))
                        return false;
                    else
                        return true;

                default:
                    return false;
            }
        }
    }

    /**
     * Text for a failed check, showing both current values with the inverted operator. Example:
     * SMALLER with value 51 and limit 50 gives "51.000 > 50.000" plus units. ORDINARY_NUMBER adds
     * no detail.
     */
    @Override
    public String getExactReason() {
        switch (operation) {
            case SMALLER:
                return print(parameterToCheck) + " > " + print(parameterLimitParameter);

            case SMALLER_EQUAL:
                return print(parameterToCheck) + " >= " + print(parameterLimitParameter);

            case GREATER:
                return print(parameterToCheck) + " < " + print(parameterLimitParameter);

            case GREATER_EQUAL:
                return print(parameterToCheck) + " <= " + print(parameterLimitParameter);

            case EQUAL:
                return print(parameterToCheck) + " != " + print(parameterLimitParameter);

            case NOT_EQUAL:
                return print(parameterToCheck) + " == " + print(parameterLimitParameter);

            case ORDINARY_NUMBER:
                return "";

            default:
                return "";
        }
    }

    /**
     * Describes the configured test for display. Comparison operations show the limit and, except
     * for the equality ones, the hysteresis in the limit's unit. ORDINARY_NUMBER names the checked
     * parameter instead.
     */
    @Override
    public String getCheckString() {
        switch (operation) {
            case SMALLER:
                return "Check: < " + print(parameterLimitParameter) + "; Hysteresis: " + hysteresis
                        + parameterLimitParameter.getUnit();

            case SMALLER_EQUAL:
                return "Check: <= " + print(parameterLimitParameter) + "; Hysteresis: "
                        + hysteresis + parameterLimitParameter.getUnit();

            case GREATER:
                return "Check: > " + print(parameterLimitParameter) + "; Hysteresis: " + hysteresis
                        + parameterLimitParameter.getUnit();

            case GREATER_EQUAL:
                return "Check: >= " + print(parameterLimitParameter) + "; Hysteresis: "
                        + hysteresis + parameterLimitParameter.getUnit();

            case EQUAL:
                return "Check: ==" + print(parameterLimitParameter);

            case NOT_EQUAL:
                return "Check: !=" + print(parameterLimitParameter);

            case ORDINARY_NUMBER:
                return "Check: " + parameterToCheck.getDisplayedName() + " = ordinary number";

        }
        // Reached only for an operation that has no case above.
        return "";
    }
}
