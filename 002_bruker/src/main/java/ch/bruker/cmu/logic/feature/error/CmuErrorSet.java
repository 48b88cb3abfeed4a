/*
 * Groups CmuErrorIfc members, which may themselves be sets, into one composite error. update,
 * resetIfUnused and check are passed on to every member. check also rebuilds a CombinedAction from
 * the actions of the failing members, so getAction reflects the most recent check. add skips nulls
 * and members already present.
 */
package ch.bruker.cmu.logic.feature.error;

import java.util.Vector;

public class CmuErrorSet<StateType, EmailHeaderType> implements CmuErrorIfc<StateType, EmailHeaderType> {

    private final Vector<CmuErrorIfc<StateType, EmailHeaderType>> errorSet;

    /**
     * Rebuilt on every check; holds the merged action of the members that failed in that check.
     */
    private CombinedAction<StateType, EmailHeaderType> cmuAction;

    public CmuErrorSet() {
        errorSet = new Vector<CmuErrorIfc<StateType, EmailHeaderType>>();
        cmuAction = new CombinedAction<StateType, EmailHeaderType>();
    }

    public CmuErrorSet(final CmuErrorIfc<StateType, EmailHeaderType> firstError) {
        errorSet = new Vector<CmuErrorIfc<StateType, EmailHeaderType>>();
        if (firstError != null) {
            errorSet.add(firstError);
        }
        cmuAction = new CombinedAction<StateType, EmailHeaderType>();
    }

    public void add(final CmuErrorIfc<StateType, EmailHeaderType> error) {
        if (error != null) {
            if (!errorSet.contains(error)) {
                errorSet.add(error);
            }
        }
    }

    public void remove(final CmuErrorIfc<StateType, EmailHeaderType> error) {
        if (error != null) {
            errorSet.remove(error);
        }
    }

    @Override
    public void update(final int loopId) {
        for (final CmuErrorIfc<StateType, EmailHeaderType> e : errorSet) {
            e.update(loopId);
        }
    }

    @Override
    public boolean check(final int loopId) {
        boolean ok = true;

        // Cleared first so that errors which recovered since the previous check no longer
        // contribute.
        cmuAction.clear();

        // Every member is checked, without stopping at the first failure, so each one advances its
        // own last state and check id.
        for (final CmuErrorIfc<StateType, EmailHeaderType> e : errorSet) {
            if (!e.check(loopId)) {
                cmuAction.addAction(e.getAction());
                ok = false;
            }
        }

        return ok;
    }

    @Override
    public CmuActionIfc<StateType, EmailHeaderType> getAction() {
        return cmuAction;
    }

    @Override
    public void resetIfUnused(final int loopId) {
        for (final CmuErrorIfc<StateType, EmailHeaderType> e : errorSet) {
            e.resetIfUnused(loopId);
        }
    }

    /**
     * True if any member has a problem; after the first true result, the remaining members are not
     * queried.
     */
    @Override
    public boolean hasProblem() {
        boolean problem = false;
        for (final CmuErrorIfc<StateType, EmailHeaderType> e : errorSet) {
            problem = problem || e.hasProblem();
        }
        return problem;
    }

    /**
     * Looks only at direct members, unlike contains, which descends through nested sets down to
     * single errors.
     */
    public boolean containsRoot(final CmuErrorIfc<StateType, EmailHeaderType> e) {
        return errorSet.contains(e);
    }

    @Override
    public boolean contains(final CmuErrorIfc<StateType, EmailHeaderType> e) {
        for (final CmuErrorIfc<StateType, EmailHeaderType> error : errorSet) {
            if (error.contains(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Vector<CmuError<StateType, EmailHeaderType>> getAllCmuErrors() {
        final Vector<CmuError<StateType, EmailHeaderType>> errors = new Vector<>();
        for (final CmuErrorIfc<StateType, EmailHeaderType> setError : errorSet) {
            errors.addAll(setError.getAllCmuErrors());
        }
        return errors;
    }

    /**
     * Returns the live vector, so changes made by the caller alter the set.
     */
    public Vector<CmuErrorIfc<StateType, EmailHeaderType>> getErrorSet() {
        return errorSet;
    }

    /**
     * Places the members between "set start" and "set end" lines and indents each nesting level by
     * PRINT_OFFSET.
     */
    @Override
    public String printChecks(final String offset) {
        final StringBuffer buf = new StringBuffer();

        buf.append(offset + "set start\n");
        for (final CmuErrorIfc<StateType, EmailHeaderType> error : errorSet) {
            buf.append(error.printChecks(offset + PRINT_OFFSET));
        }
        buf.append(offset + "set end\n");

        return buf.toString();
    }
}
