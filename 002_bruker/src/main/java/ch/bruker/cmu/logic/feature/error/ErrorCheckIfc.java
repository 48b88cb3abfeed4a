package ch.bruker.cmu.logic.feature.error;

public interface ErrorCheckIfc {

    enum ErrorState {
        OK, ERROR
    }

    enum OkOperation {
        SMALLER,

        SMALLER_EQUAL,

        GREATER,

        GREATER_EQUAL,

        EQUAL,

        NOT_EQUAL,

        ORDINARY_NUMBER,

        /** inside an area (ComrpessorAreaCheck) */
        INSIDE,

        /** outside an area */
        OUTDSIDE
    }

    /**
     * How SimpleMathFloatCheck combines its two parameters.
     */
    enum ParamOperation {
        PLUS, MINUS, MULT, DIV
    }

    /**
     * lastState may be null, as passed by hasProblemIndependentOfCheck().
     */
    boolean checkOk(final ErrorState lastState);

    String getExactReason();

    String getCheckString();
}
