package ch.bruker.cmu.logic.feature.checks;

import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.Int32Parameter;

import java.util.Locale;

/**
 * Simple Int32 check is a check if a parameter is over or under a given limit.
 */
public class SimpleInt32Check implements ErrorCheckIfc
{
    private final Int32Parameter parameterToCheck;
    private final Int32Parameter parameterLimitParameter;
    private final OkOperation operation;
    /** The hysteresis. */
    private final int hysteresis;

    /**
     * Formats the value with the parameter's own format spec between "%" and "d", then appends the
     * unit. For example, format "5", value 42 and unit "K" give "   42K". A format string that is
     * invalid for an int throws out of this method.
     */
    private String print(Int32Parameter param)
    {
        // A null or empty format leaves the plain "%d" pattern.
        String format = "";
        if(param.getFormat() != null && !param.getFormat().isEmpty())
        {
            format = param.getFormat();
        }
        return String.format(Locale.US, "%" + format + "d", param.getValue()) + param.getUnit();
    }

    /**
     * Same text as print(), but any formatting exception yields an empty string instead of
     * propagating. The hysteresis is not added to the printed value.
     */
    private String printWithHysteresis(Int32Parameter param)
    {
        String format = "";
        if(param.getFormat() != null && !param.getFormat().isEmpty())
        {
            format = param.getFormat();
        }
        try 
        {
            return String.format(Locale.US, "%" + format + "d", param.getValue()) + param.getUnit();
        }
        catch(Exception e)
        {            
            return "";
        }
    }

    /**
     * Instantiates a new simple int32 check.
     * @param parameterToCheck Parameter that value will be checked.
     * @param operation Operation to do with both values to check if everything is ok. OK = a witch OK operation b
     * @param parameterLimit b in OK = a witch OK operation b.
     * @param hysteresis Applied to the limit while the last state is not ok, e.g. if Smaller then OK if a smaller then b-hyst
     */
    public SimpleInt32Check(Int32Parameter parameterToCheck, OkOperation operation, Int32Parameter parameterLimit, int hysteresis)
    {
        // With this constructor, every operation except ORDINARY_NUMBER reads parameterLimit on
        // each check, so it must not be null.
        this.parameterToCheck = parameterToCheck;
        parameterLimitParameter = parameterLimit;
        this.operation = operation;
        this.hysteresis = hysteresis;
    }

    /**
     * Instantiates a new simple int32 check. (without hysteresis)
     * @param parameterToCheck Parameter that value will be checked.
     * @param operation Operation to do with both values to check if everything is ok. OK = a witch OK operation b
     */
    public SimpleInt32Check(Int32Parameter parameterToCheck, OkOperation operation)
    {
        // The limit stays null, so checkOk, getExactReason and getCheckString may only be used
        // with ORDINARY_NUMBER here. Any other operation dereferences the missing limit.
        this.parameterToCheck = parameterToCheck;
        parameterLimitParameter = null;
        this.operation = operation;
        hysteresis = 0;
    }

    /**
     * Check ok.
     * @param lastState Last error state.
     * @return True: ok, false: error.
     */
    @Override
    public boolean checkOk(ErrorState lastState)
    {
        // Hysteresis applies only after a non-OK state, which makes recovery stricter than
        // tripping. For example, with SMALLER, limit 50 and hysteresis 5, a value of 49 stays OK
        // while already OK. After an error, the value must drop below 45 before OK returns, so 47
        // keeps the error.
        if(lastState != null && lastState != ErrorState.OK)
        {
            // last state is not ok
            switch(operation)
            {
            // the limit is shifted by the hysteresis
            case SMALLER:
                if(parameterToCheck.getValue() < parameterLimitParameter.getValue() - hysteresis)
                {
                    return true;
                }
                return false;
            case SMALLER_EQUAL:
                if(parameterToCheck.getValue() <= parameterLimitParameter.getValue() - hysteresis)
                {
                    return true;
                }
                return false;
            case GREATER:
                // For the GREATER cases the limit moves up instead. With limit 10 and hysteresis
                // 2, recovery needs a value above 12.
                if(parameterToCheck.getValue() > parameterLimitParameter.getValue() + hysteresis)
                {
                    return true;
                }
                return false;
            case GREATER_EQUAL:
                if(parameterToCheck.getValue() >= parameterLimitParameter.getValue() + hysteresis)
                {
                    return true;
                }
                return false;
            case EQUAL:
                if(parameterToCheck.getValue() == parameterLimitParameter.getValue()) // no hysterese for this case
                {
                    return true;
                }
                return false;
            case ORDINARY_NUMBER:
                if(Float.isInfinite(parameterToCheck.getValue()) || Float.isNaN(parameterToCheck.getValue()))
                {
                    return false;
                }
                return true;
            // Every operation not listed above is treated as "not equal": the check is OK when the
            // values differ.
            default:
                if(parameterToCheck.getValue() != parameterLimitParameter.getValue()) // no hysterese for this case
                {
                    return true;
                }
                return false;
            }
        }
        // last state is ok or unknown
        switch(operation)
        {
        // true == OK
        case SMALLER:
            if(parameterToCheck.getValue() < parameterLimitParameter.getValue())
            {
                return true;
            }
            return false;
        case SMALLER_EQUAL:
            if(parameterToCheck.getValue() <= parameterLimitParameter.getValue())
            {
                return true;
            }
            return false;
        case GREATER:
            if(parameterToCheck.getValue() > parameterLimitParameter.getValue())
            {
                return true;
            }
            return false;
        case GREATER_EQUAL:
            if(parameterToCheck.getValue() >= parameterLimitParameter.getValue())
            {
                return true;
            }
            return false;
        case EQUAL:
            if(parameterToCheck.getValue() == parameterLimitParameter.getValue())
            {
                return true;
            }
            return false;
        case ORDINARY_NUMBER:
            if(Float.isInfinite(parameterToCheck.getValue()) || Float.isNaN(parameterToCheck.getValue()))
            {
                return false;
            }
            return true;
        default:
            if(parameterToCheck.getValue() != parameterLimitParameter.getValue())
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Gets the exact reason why this check returns false.
     * @return Description why this check was not ok.
     */
    @Override
    public String getExactReason()
    {
        // The text describes the failed condition, so each operator is the inverse of the OK
        // operation. SMALLER reports "a > b", although the OK test failing only proves a >= b.
        switch(operation)
        {
        case SMALLER:
            return print(parameterToCheck) + " > " + printWithHysteresis(parameterLimitParameter);
        case SMALLER_EQUAL:
            return print(parameterToCheck) + " >= " + printWithHysteresis(parameterLimitParameter);
        case GREATER:
            return print(parameterToCheck) + " < " + printWithHysteresis(parameterLimitParameter);
        case GREATER_EQUAL:
            return print(parameterToCheck) + " <= " + printWithHysteresis(parameterLimitParameter);
        case EQUAL:
            return print(parameterToCheck) + " != " + print(parameterLimitParameter);
        case ORDINARY_NUMBER:
            return "";
        default:
            return print(parameterToCheck) + " == " + print(parameterLimitParameter);
        }
    }

    /**
     * Gets the check string to tell how this check was made.
     * @return e.g. Check: < 5K; Hysteresis: 1K
     */
    @Override
    public String getCheckString()
    {
        switch(operation)
        {
            case SMALLER:
                // For example, limit 5, unit "K" and hysteresis 1 give "Check: < 5K; Hysteresis:
                // 1K". The hysteresis shares the limit's unit.
                return "Check: < " + parameterLimitParameter.getValue() + parameterLimitParameter.getUnit() + "; Hysteresis: " + hysteresis + parameterLimitParameter.getUnit();
            case SMALLER_EQUAL:
                return "Check: <= " + parameterLimitParameter.getValue() + parameterLimitParameter.getUnit() + "; Hysteresis: " + hysteresis + parameterLimitParameter.getUnit();
            case GREATER:
                return "Check: > " + parameterLimitParameter.getValue() + parameterLimitParameter.getUnit() + "; Hysteresis: " + hysteresis + parameterLimitParameter.getUnit();
            case GREATER_EQUAL:
                return "Check: >= " + parameterLimitParameter.getValue() + parameterLimitParameter.getUnit() + "; Hysteresis: " + hysteresis + parameterLimitParameter.getUnit();
            case EQUAL:
                // EQUAL and the default case show no hysteresis, matching checkOk, which never
                // shifts the limit for them.
                return "Check: ==" + parameterLimitParameter.getValue() + parameterLimitParameter.getUnit();
            case ORDINARY_NUMBER:
                return "";
            default:
                return "Check: !=" + parameterLimitParameter.getValue() + parameterLimitParameter.getUnit();
        }
    }
}
