package ch.bruker.jac.logic.parameterHistory;

import ch.bruker.jac.config.Parameter;
import ch.bruker.util.BUtil;

import java.util.LinkedList;
import java.util.Vector;

/**
 * A parameter whose value is sampled via the {@link #updateAllHistories()} method and kept in a history
 * of limited length.
 *
 * @param <ValueType> the type of the parameters value.
 */
public abstract class ParameterHistory<ValueType, ParameterType extends Parameter> {
	/**
	 * This list is shared by all histories. Every constructed history is added, and nothing here
	 * removes it, so each one is sampled on every updateAllHistories().
	 */
	static Vector<ParameterHistory> parameterHistories = new Vector<ParameterHistory>();
	
	/** The parameter to manage */
	protected ParameterType parameter;
	
	/** The default Maximum History count */
	public static final int DEFAULT_MAX_HISTORY_COUNT = 1;
	
	/** The current maximum history length */
	private int maxHistoryCount = DEFAULT_MAX_HISTORY_COUNT;
	
	/** The History of this Parameter */
	LinkedList<ValueType> history = new LinkedList<ValueType>();

	/**
	 * Constructs a new parameter history for the given parameter with a 
	 * default maximum history size. This method will add the parameter
	 * history to the sampling-loop
	 * 
	 * @param parameter The parameter to keep in the history
	 */
	public ParameterHistory(ParameterType parameter){
		this.parameter = parameter;
		parameterHistories.add(this);
	}
	
	/**
	 * Constructs a new parameter history for the given parameter with a 
	 * given maximum history size. This method will add the parameter
	 * history to the sampling-loop
	 * 
	 * @param parameter The parameter to keep in the history
	 * @param historyLength The maximum history length 
	 */
	public ParameterHistory(ParameterType parameter, int historyLength){
		this.parameter = parameter;
		this.maxHistoryCount = historyLength;
		// Validation runs before registration, so a rejected history never joins the sampling
		// list.
		if(maxHistoryCount < 1){
			throw new IndexOutOfBoundsException("ParameterHistory.historyLength must be > 0");
		}
		parameterHistories.add(this);
	}
	
	/**
	 * Updates all registered parameter histories
	 */
	public static void updateAllHistories(){
		for(ParameterHistory parameterHistory:parameterHistories){
			parameterHistory.updateHistory();
		}
	}
	
	/**
	 * Adds the current value of this parameter to the history
	 */
	private void updateHistory(){
		// The newest sample sits at index 0, and the oldest is dropped beyond the limit. With a
		// limit of 3, samples a, b, c, d leave d, c, b.
		history.addFirst(getValue());
		if(history.size() > maxHistoryCount){
			history.removeLast();
		}
	}
	
	/**
	 * Adds the given value to the history
	 * 
	 * @param value The given value to add to the history
	 */
	protected void updateHistory(ValueType value){
		history.addFirst(value);
		if(history.size() > maxHistoryCount){
			history.removeLast();
		}
	}
	
	/**
	 * Retrieves the most recent value from the history and doesn't recompute it
	 * 
	 * @return The most recently sampled parameter value
	 */
	public ValueType getSampledValue(){
		// Before the first sample the history is empty, and this throws IndexOutOfBoundsException.
		return getValue(0);
	}
	
	/**
	 * Returns the current value of the parameter directly from the source
	 * 
	 * @return The current value in the parameter source
	 */
	public abstract ValueType getValue();
	
	/**
	 * Sets the value of the parameter source
	 * 
	 * @param value The value to set
	 */
	public abstract void setValue(ValueType value);
	
	/**
	 * Updates the objects related to the parameter.
	 */
	public void updateRelatedObject(){
		parameter.updateRelatedObjects();
	}
	
	/**
	 * @return the parameter
	 */
	public ParameterType getParameter() {
		return parameter;
	}
		
	/**
	 * Retrieves the history value at a given position
	 * 
	 * @param historyPosition The position of the value to retrieve in the
	 * history (0 is the current sampled value)
	 * 
	 * @return The value in the history
	 */
	public ValueType getValue(int historyPosition) {
		//Check if history posistion greater than 0
		if(historyPosition > 0){
			// Positions count backwards: 0 is the newest sample and -1 the one before it.
			throw new IndexOutOfBoundsException("The given historyPosition "+historyPosition+" of "+parameter.getName()+" should be smaller or equal 0");
		}else if(historyPosition < (-maxHistoryCount + 1)){
			// The exception is caught at once. Its only effect is the stack trace and a larger
			// limit so that later samples keep enough entries. For example, position -2 with a
			// limit of 1 raises the limit to 3. This call still returns the oldest available
			// entry.
			try {
				throw new IndexOutOfBoundsException("The given historyPosition "+historyPosition+" of "+parameter.getName() +" should be between 0 and -maxHistoryCount+1=" + (maxHistoryCount-1));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				this.maxHistoryCount = -historyPosition + 1;
				BUtil.println("Increasing the historySize to "+this.maxHistoryCount+" to meet the requirement next time.");
			}
		}
		//Check if history position inside history size
		if(-historyPosition > history.size()-1){
			//If historyPosition greater than Buffer size return most historic value
			historyPosition = -history.size()+1;
		}
		// Positions beyond the stored entries are clamped to the oldest one. With 2 entries,
		// position -5 reads index 1.
		return history.get(-historyPosition);
	}
	
	public abstract ValueType getMax();
	
	public abstract ValueType getMin();

	/**
	 * @return the maxHistoryCount
	 */
	public int getMaxHistoryCount() {
		return maxHistoryCount;
	}

	/**
	 * @return the Size of the history
	 */
	public int getHistorySize() {
		return history.size();
	}
}
