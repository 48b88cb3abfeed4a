package ch.bruker.jac.servicegui;

/**
 * This interface needs to be implemented by listeners that want to be notified when the
 * {@link JacConnectionState} changes.
 *
 */
public interface JacConnectionStateListener {
	
	/**
	 * Notification call for state changes.
	 *
	 * @param newState new {@link JacConnectionState} to notify
	 */
	void stateChanged(JacConnectionState newState);
	
}
