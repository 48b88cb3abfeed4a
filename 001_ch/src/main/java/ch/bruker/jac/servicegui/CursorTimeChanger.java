package ch.bruker.jac.servicegui;

/**
 * This interface defines an observed component which allows registration of other components to
 * listen to changes of a vertical cursor.
 * 
 */
public interface CursorTimeChanger {
	
	/**
	 * Register a {@link CursorTimeListener} which receives notifications of this observed component.
	 * 
	 * @param listener {@link CursorTimeListener} to be registered
	 */
	void registerCursorTimeManager(CursorTimeListener listener);

}
