package ch.bruker.jac.logic.genericFSM;

/**
 * A {@link GenericTimeDiscreteFSM} that is extended with a {@link #timer}, 
 * an integer that counts the number of loop iterations since the last state change.
 * 
 * @param <StateEnumType> the enumeration type of the FSM-States as defined in {@link GenericTimeDiscreteFSMState};
 */
public abstract class TimeDiscreteFSMwithTimer<StateEnumType> extends GenericTimeDiscreteFSM<StateEnumType>{

	public int timer = 0;
	private int timerLimit;
	
	public final static int LIMIT_16_BIT = 30000;
	public final static int LIMIT_32_BIT = 2000000000;
	
	/**
	 * Defines a new TimeDiscreteFSMwithTimer.
	 * 
	 * @param timerLimit gives the timer limit where the timer will cut off the incrementation after an overflow. 
	 * eg for a {@code short timer} field 32767 will be the limit and after the overflow the timer field will stay 32767, no negative numbers appear.
	 */
	public TimeDiscreteFSMwithTimer(int timerLimit) {
		this.timerLimit = timerLimit;
	}
	
	/**
	 * This runs during a transition before enter(), and callLoop() increments afterwards. The
	 * timer therefore reads 0 in the first loop of a new state, 1 in the second, and so on.
	 */
	public void stateChanged(){
		timer = 0;
	}
	
	public void callLoop(){
		super.callLoop();
		timer++;
		// The timer saturates at the limit instead of wrapping. LIMIT_16_BIT keeps it within a
		// short.
		if(timer>timerLimit){
			timer = timerLimit;
		}
	}	
}
