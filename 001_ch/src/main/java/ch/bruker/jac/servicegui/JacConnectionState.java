package ch.bruker.jac.servicegui;

/**
 * This enum represents the current state of the spectrometer connection.
 * 
 */
public enum JacConnectionState {
	
	/** Spectrometer is in live mode and logging is enabled/possible */
	LOGGING,
	
	/** Spectrometer is in live mode but logging is disabled/not possible */
	NOT_LOGGING,
	
	/** Spectrometer was running in live mode, but the connection is now broken */
	CONNECTION_BROKEN,
	
	/** Spectrometer is currently not in live mode */
	NOT_IN_LIVE_MODE;
	
}
