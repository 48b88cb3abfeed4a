/*
 * Byte-array parameter carrying a firmware image for a node. Calling updateRelatedObjects starts a
 * download of the current bytes to the node registered with registerBfbNodeIfc. Registration,
 * unregistration and update are all synchronized on the instance, so a node cannot be swapped out
 * during an update.
 */
package ch.bruker.jac.hal;

import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.jac.config.ByteArrayParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public final class BfbFirmwareParameter extends ByteArrayParameter {

	final private static long serialVersionUID = -3659680708420442041L;
	
	private GenericNodeIfc nodeIfc = null;

	/**
	 * Starts with an empty byte array, a DERIVED storage class and private access.
	 */
	public BfbFirmwareParameter() {
		super("".getBytes(),
				Parameter.ParameterStorageClass.DERIVED, 
				Parameter.ParameterAccessLevel.PAR_PRIVATE
				);
	}
	
	public synchronized void registerBfbNodeIfc( GenericNodeIfc nodeIfc ) {
		this.nodeIfc = nodeIfc;
	}
	
	public synchronized void unregisterBfbNodeIfc() {
		this.nodeIfc = null;
	}
	
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects( ) {
		// Outcomes: CURRENTLY_NOT_AVAILABLE with no registered node, IS_LOCKED when the node is
		// busy, UPDATE_ERROR when the start is refused or throws, and OK once the download has
		// started.
		JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_CMD_CURRENTLY_NOT_AVAILABLE;
		
		try {
			if( this.nodeIfc != null ) {
				// A download starts only on an idle node; a busy node leaves the parameter value
				// unsent.
				if( this.nodeIfc.isIdle() ) {
					final boolean downloadStarted = this.nodeIfc.startDownloadFirmware( this.getValue() );
					if( downloadStarted )
						success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
					else
						success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
				} else {
					success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_IS_LOCKED;
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
			success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
		}
		
		return success;
	}
}
