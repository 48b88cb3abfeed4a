/*
 * Contract shared by single errors and nested error sets; callers run update and then check with
 * the same loop id, and printChecks renders an indented description.
 */
package ch.bruker.cmu.logic.feature.error;

import java.util.Vector;

public interface CmuErrorIfc<StateType, EmailHeaderType> {
    /**
     * Indentation that CmuErrorSet adds for each nesting level in printChecks.
     */
    String PRINT_OFFSET = "   ";

    void update(int loopId);

    boolean check(int loopId);

    public void resetIfUnused(int loopId);

    CmuActionIfc<StateType, EmailHeaderType> getAction();

    boolean hasProblem();

    public boolean contains(CmuErrorIfc<StateType, EmailHeaderType> error);

    Vector<CmuError<StateType, EmailHeaderType>> getAllCmuErrors();

    String printChecks(String offset);
}
