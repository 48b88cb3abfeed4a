/*
 * Evaluates a fault condition on float parameters: calculateOperation combines the first two
 * parameters with the chosen arithmetic operation, and checkOk compares that result against a
 * limit parameter. Once the previous state is no longer OK, checkOk moves the limit by a
 * hysteresis margin. getExactReason and getCheckString render the same setup as text through
 * print, which formats each parameter with its own format string and unit. All parameter values
 * are read at call time, so each check reflects the current configuration.
 */
package ch.bruker.cmu.logic.feature.checks;

import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.FloatParameter;

import java.util.Locale;

//This class combines two parameters with the chosen operation and checks the result against the limit parameter
public class SimpleMathFloatCheck implements ErrorCheckIfc {
    private final FloatParameter parameterToCheck1;
    private final FloatParameter parameterToCheck2;
    private final FloatParameter parameterLimitParameter;
    private final OkOperation operation;
    private final ParamOperation paramOperation;

    /**
     * Margin applied only after the previous state has left OK; it is in the same unit as the
     * limit.
     */
    private final float hysteresis;

    /**
     * Builds "%" plus a format: with no format the default gives three decimals, so 2.5 with unit
     * "K" prints "2.500K". A plain format such as ".1" gets "f" appended to become "%.1f", while a
     * special float format is used as written. Locale.US keeps the decimal separator a dot
     * whatever the system locale.
     */
    private String print(FloatParameter param) {
        String format = ".3f";
        if (param.getFormat() != null && !param.getFormat().isEmpty()) {
            if (param.hasSpecialFloatFormat()) {
                format = param.getFormat();
            } else {
                format = param.getFormat() + "f";
            }
        }
        return String.format(Locale.US, "%" + format, param.getValue()) + param.getUnit();
    }

    /**
     *
     * @param operation if the calculated value is e.g. lower than parameterLimit or greater etc
     */
    public SimpleMathFloatCheck(FloatParameter parameterToCheck1, ParamOperation paramOperation, FloatParameter parameterToCheck2, OkOperation operation, FloatParameter parameterLimit, float hysteresis) {
        this.parameterToCheck1 = parameterToCheck1;
        this.paramOperation = paramOperation;
        this.parameterToCheck2 = parameterToCheck2;
        this.parameterLimitParameter = parameterLimit;
        this.operation = operation;
        this.hysteresis = hysteresis;
    }

    /**
     * Leaves the limit null and the hysteresis zero, which fits ORDINARY_NUMBER: its branches in
     * checkOk, getExactReason and getCheckString never read the limit.
     */
    public SimpleMathFloatCheck(FloatParameter parameterToCheck1, ParamOperation paramOperation, FloatParameter parameterToCheck2, OkOperation operation) {
        this.parameterToCheck1 = parameterToCheck1;
        this.paramOperation = paramOperation;
        this.parameterToCheck2 = parameterToCheck2;
        this.parameterLimitParameter = null;
        this.operation = operation;
        this.hysteresis = 0;
    }

    /**
     * Any ParamOperation without its own case falls through to division. Float division by zero
     * gives Infinity, or NaN for 0/0, instead of throwing, and the ORDINARY_NUMBER check detects
     * both.
     */
    private float calculateOperation() {
        float value;
        switch (paramOperation) {
            case PLUS:
                value = parameterToCheck1.getValue() + parameterToCheck2.getValue();
                break;
            case MINUS:
                value = parameterToCheck1.getValue() - parameterToCheck2.getValue();
                break;
            case MULT:
                value = parameterToCheck1.getValue() * parameterToCheck2.getValue();
                break;
            case DIV:
            default:
                value = parameterToCheck1.getValue() / parameterToCheck2.getValue();
                break;
        }
        return value;
    }

    @Override
    public boolean checkOk(ErrorState lastState) {
        float value = calculateOperation();
        // A null previous state counts as OK, so the first evaluation uses the bare limit.
        if (lastState == null || lastState == ErrorState.OK) {
            switch (operation) {
                case SMALLER:
                    return value < parameterLimitParameter.getValue();
                case SMALLER_EQUAL:
                    return value <= parameterLimitParameter.getValue();
                case GREATER:
                    return value > parameterLimitParameter.getValue();
                case GREATER_EQUAL:
                    return value >= parameterLimitParameter.getValue();
                case EQUAL:
                    return value == parameterLimitParameter.getValue();
                case ORDINARY_NUMBER:
                    return !Float.isInfinite(value) && !Float.isNaN(value);
                case NOT_EQUAL:
                default:
                    return value != parameterLimitParameter.getValue();
            }
        } else {
            // After an error the limit is shifted against the value, so recovery needs a margin.
            // For SMALLER with limit 10 and hysteresis 0.5, a value of 9.8 passes while OK, but
            // once in error the value must drop below 9.5. EQUAL, NOT_EQUAL and ORDINARY_NUMBER
            // behave as in the OK branch.
            switch (operation) {
                case SMALLER:
                    return value < (parameterLimitParameter.getValue() - hysteresis);
                case SMALLER_EQUAL:
                    return value <= (parameterLimitParameter.getValue() - hysteresis);
                case GREATER:
                    return value > (parameterLimitParameter.getValue() + hysteresis);
                case GREATER_EQUAL:
                    return value >= (parameterLimitParameter.getValue() + hysteresis);
                case EQUAL:
                    return value == (parameterLimitParameter.getValue());
                case ORDINARY_NUMBER:
                    return !Float.isInfinite(value) && !Float.isNaN(value);
                // A NaN result compares unequal to every limit, so NOT_EQUAL reports OK for it
                // while every other comparison reports not OK.
                case NOT_EQUAL:
                default:
                    return value != parameterLimitParameter.getValue();
            }
        }
    }

    /**
     * Describes the failing state by printing the arithmetic expression followed by the inverse of
     * the OK relation. For example, SMALLER with values 3 and 8 and limit 10 gives "3.000K +
     * 8.000K > 10.000K". ORDINARY_NUMBER yields an empty string.
     */
    @Override
    public String getExactReason() {
        String s = print(parameterToCheck1);
        switch (paramOperation) {
            case PLUS:
                s += " + " + print(parameterToCheck2);
                break;
            case MINUS:
                s += " - " + print(parameterToCheck2);
                break;
            case MULT:
                s += " * " + print(parameterToCheck2);
                break;
            case DIV:
            default:
                s += " / " + print(parameterToCheck2);
                break;
        }
        switch (operation) {
            case SMALLER:
                return s + " > " + print(parameterLimitParameter);
            case SMALLER_EQUAL:
                return s + " >= " + print(parameterLimitParameter);
            case GREATER:
                return s + " < " + print(parameterLimitParameter);
            case GREATER_EQUAL:
                return s + " <= " + print(parameterLimitParameter);
            case EQUAL:
                return s + " != " + print(parameterLimitParameter);
            case ORDINARY_NUMBER:
                return "";
            case NOT_EQUAL:
            default:
                return s + " == " + print(parameterLimitParameter);
        }
    }

    /**
     * Shows the condition that counts as OK. Ordered comparisons also show the hysteresis, printed
     * as Float's default text rather than in the parameter format, followed by the limit unit;
     * EQUAL and NOT_EQUAL leave it out.
     */
    @Override
    public String getCheckString() {
        switch (operation) {
            case SMALLER:
                return "Check: < " + print(parameterLimitParameter) + "; Hysteresis: " + hysteresis + parameterLimitParameter.getUnit();
            case SMALLER_EQUAL:
                return "Check: <= " + print(parameterLimitParameter) + "; Hysteresis: " + hysteresis + parameterLimitParameter.getUnit();
            case GREATER:
                return "Check: > " + print(parameterLimitParameter) + "; Hysteresis: " + hysteresis + parameterLimitParameter.getUnit();
            case GREATER_EQUAL:
                return "Check: >= " + print(parameterLimitParameter) + "; Hysteresis: " + hysteresis + parameterLimitParameter.getUnit();
            case EQUAL:
                return "Check: ==" + print(parameterLimitParameter);
            case ORDINARY_NUMBER:
                return "Check:  = ordinary number";
            case NOT_EQUAL:
            default:
                return "Check: !=" + print(parameterLimitParameter);
        }
    }

}
