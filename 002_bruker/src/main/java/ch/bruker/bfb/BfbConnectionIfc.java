package ch.bruker.bfb;

import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>BfbConnectionIfc</code> is the interface for BfbConnections. 
 * 
 */
public interface BfbConnectionIfc 
{
	/**
	 * Gets the InputStream of the underlying connection. 
	 * @return the InputStream of the underlying connection or null if an error occurs
	 */
	InputStream getInputStream();
	
	/**
	 * Gets the OutputStream of the underlying connection. 
	 * @return the OutputStream of the underlying connection or null if an error occurs 
	 */
	OutputStream getOutputStream();
	
	/**
	 * Gets the name of the port the connection is using. 
	 * @return the name of the port the connection is using
	 */
	String getPortName();

	/**
	 * Tries to register the given SerialPortEventListener. 
	 * @see BfbPackageReceiver 
	 */
	void registerSerialPortEventListener( SerialPortEventListener serialPortEventListener );
}
