package ch.bruker.jac.servicegui;

/**
 * This interface defines the operation the JacServiceGUI offers for external
 * communication
 *
 */
public interface Application {
	
	/**
	 * Brings the graphical data tab visible.
	 */
	void bringGraphicalDataTabToFront();
	
}
