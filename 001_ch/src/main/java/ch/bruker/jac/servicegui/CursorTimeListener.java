package ch.bruker.jac.servicegui;

import java.util.Date;

/**
 * This interface needs to be implemented by components which need to listen to changes of vertical
 * cursors.
 *
 */
public interface CursorTimeListener {
	
	/**
	 * Notifies this components of changes to the vertical cursors.
	 * 
	 * @param xAxisTime time reflects the time in the respective axis time formatting in use
	 */
	void cursorTimeChanged(Date xAxisTime);
	
	/**
	 * Notifies this components of changes to the time window.
	 * 
	 * @param startDate date reflects the time window start in the respective axis time formatting in use
	 * @param endDate date reflects the time window end in the respective axis time formatting in use
	 */
	void timeWindowChanged(Date startDate, Date endDate);

}
