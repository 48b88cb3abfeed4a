/*
 * Boolean parameter that turns the IO node's buzzer on or off. Each call to updateRelatedObjects
 * fetches the IO node through the NodeHolderIfc and passes the current value to setBuzzer. When
 * the node is missing, nothing is sent and success is still returned.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public final class CmuIoBuzzerParameter extends BooleanParameter {

	final private static long serialVersionUID = 4389549915287125003L;
	
	private final NodeHolderIfc nodeHolder;
	
	public CmuIoBuzzerParameter( boolean defaultValue,
								   String trueValueDescription,
								   String falseValueDescription,
							   	   Parameter.ParameterStorageClass storageClass,
							   	   Parameter.ParameterAccessLevel accessLevel,
								   NodeHolderIfc nodeHolder
							   ) {
		super( defaultValue, trueValueDescription, falseValueDescription, storageClass, accessLevel );
		this.nodeHolder = nodeHolder;
	}

	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;

		// Cleared before the hardware call, so a missing node or an exception still leaves the
		// change mark cleared.
		clearChange();
		
		try {
			// The IO node is fetched per update; null means no write.
			final SpecificCmuIoNodeIfc cmuIoNode = this.nodeHolder.getSpecificCmuIoNode();
			if( cmuIoNode != null )
				cmuIoNode.setBuzzer(this.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Always JAC_DEF_OK, even if the node call threw.
		return success;
	}
}
