package ch.bruker.cmu.logic.feature.error;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents an error, which depends on the priority of its sub errors. 
 * The order in which the sub errors are checked depends on the priority: the first one has the highest priority.
 * 
 * @param <StateType> ValueType
 * @param <EmailHeaderType> Information type
 */
public class CmuDependentError<StateType, EmailHeaderType> implements CmuErrorIfc<StateType, EmailHeaderType>
{
    /**
     * Vector with the dependent error.
     * The first error is the one with the highest priority (-> first check).
    */
    protected Vector<CmuErrorIfc<StateType, EmailHeaderType>> errorPriorityFirst;

    /**
     * The action of this dependent error (= the CmuAction-object of the error that failed last).
     */
    protected CmuActionIfc<StateType, EmailHeaderType> cmuAction = null;

    /**
     * Creates an priority oriented error.
     * @param errorPriorityFirst Vector with the errors, the first element has the highest priority.
     */
    public CmuDependentError(Vector<CmuErrorIfc<StateType, EmailHeaderType>> errorPriorityFirst)
    {
        // The vector is stored as given, so addLowestPriority and remove also change the caller's
        // vector.
        this.errorPriorityFirst = errorPriorityFirst;
        // An empty vector throws NoSuchElementException here. Until a check fails, the action is
        // that of the highest-priority sub-error.
        cmuAction = errorPriorityFirst.firstElement().getAction();
    }

    /**
     * Updates all the states of all the error. 
     * @see ch.bruker.cmu.logic.feature.error.CmuErrorIfc#update(int)
     */
    @Override
    public void update(int loopId)
    {
        for(CmuErrorIfc<StateType, EmailHeaderType> e : errorPriorityFirst)
        {
            e.update(loopId);
        }
    }

    /**
     * Checks if there is any error.
     * Loops over the errors in priority order and calls the check.
     * Stops at the first failing error and takes its action, or at the first error that still has a problem.
     * @see ch.bruker.cmu.logic.feature.error.CmuErrorIfc#check(int)
     */
    @Override
    public boolean check(int loopId)
    {
        // With an empty list, or when every sub-error passes without a problem, the result is OK
        // and cmuAction keeps its previous value.
        boolean ok = true;
        int index= 0;
        
        while(index < errorPriorityFirst.size())
        {
            CmuErrorIfc<StateType, EmailHeaderType> e = errorPriorityFirst.elementAt(index);
            index++;
            // Sub-errors after the stopping point are not checked in this loop.
            if(!(e.check(loopId)))
            {
                // error detected: take action of that one
                this.cmuAction = e.getAction();
                ok = false;
                break;
            }
            else if(e.hasProblem())
            {
                // stop checking lower prio, because here we have an active problem
                ok = true;
                // An active problem on a higher-priority error stops the loop, so lower-priority
                // errors cannot take over the action while it lasts. The result is still OK, and
                // cmuAction is left unchanged.
                break;
            }
        }
        return ok;
    }

    /**
     * @return The action that the CCA has to do too handle the error.
     * @see ch.bruker.cmu.logic.feature.error.CmuErrorIfc#getAction()
     */
    @Override
    public CmuActionIfc<StateType, EmailHeaderType> getAction()
    {
        return cmuAction;
    }

    /**
     * Forwards the reset to all sub-errors.
     * @see ch.bruker.cmu.logic.feature.error.CmuErrorIfc#resetIfUnused(int)
     */
    @Override
    public void resetIfUnused(int loopId)
    {
        for(CmuErrorIfc<StateType, EmailHeaderType> e : errorPriorityFirst)
        {
            e.resetIfUnused(loopId);
        }
    }

    /**
     * Indicates if any sub-error has a problem.
     * @return TRUE if any sub-error has a problem
     * @see ch.bruker.cmu.logic.feature.error.CmuErrorIfc#hasProblem()
     */
    @Override
    public boolean hasProblem()
    {
        boolean problem = false;
        for(CmuErrorIfc<StateType, EmailHeaderType> e : errorPriorityFirst)
        {
            // Once one sub-error reports a problem, the short-circuit skips the hasProblem calls
            // of all later ones.
            problem = problem || e.hasProblem();
        }
        return problem;
    }
   
    /**
     * Checks if any of the sub-errors contain the given error. 
     * checks also sub-dependent errors. 
     * @param e Sub-error.
     * @return TRUE if the sub-error is somewhere in this error
     * @see ch.bruker.cmu.logic.feature.error.CmuErrorIfc#contains(ch.bruker.cmu.logic.feature.error.CmuErrorIfc)
     */
    @Override
    public boolean contains(CmuErrorIfc<StateType, EmailHeaderType> e)
    {
        // The search recurses through each sub-error's own contains, so errors nested in
        // sub-dependent errors are found.
        for(CmuErrorIfc<StateType, EmailHeaderType> error : errorPriorityFirst)
        {
            if(error.contains(e))
            {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Adds an error with the lowest priority, if it is not already contained.
     * @param e Sub-error.
     */
    public void addLowestPriority(CmuErrorIfc<StateType, EmailHeaderType> e)
    {
        // The duplicate test uses Vector.contains, which applies equals only to the direct
        // sub-errors, not to nested ones.
        if(e != null && !errorPriorityFirst.contains(e))
        {
            errorPriorityFirst.add(e);
        }           
    }
    
    /**
     * Removes an error from the checks.
     * @param e Sub-error.
     */
    public void remove(CmuErrorIfc<StateType, EmailHeaderType> e)
    {
        if(e != null)
        {
            // Only a direct sub-error is removed, by equals. Nested errors stay in place.
            errorPriorityFirst.remove(e);
        }           
    }

    /**
     * Flattens all nested sub-errors in priority order, so the list can hold an error more than
     * once if it is reachable twice.
     */
    @Override
    public Vector<CmuError<StateType, EmailHeaderType>> getAllCmuErrors()
    {
        Vector<CmuError<StateType, EmailHeaderType>> errors = new Vector<>();
        for(CmuErrorIfc<StateType, EmailHeaderType> setError : errorPriorityFirst)
        {
            errors.addAll(setError.getAllCmuErrors());
        }
        return errors;
    }

    /**
     * Each nesting level adds three spaces, and priorities are numbered from 1 in the list order.
     */
    @Override
    public String printChecks(String offset)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(offset + "priority set start\n");
        int i = 1;
        for(CmuErrorIfc<StateType, EmailHeaderType> error : errorPriorityFirst)
        {
            buf.append(offset + "   ");
            buf.append("Prio " + i + "\n");
            buf.append(error.printChecks(offset + "   " + "   "));
            i++;
        }
        buf.append(offset + "priority set end\n");
        return buf.toString();
    }
}
