/*
 * Boolean parameter that drives the water-error LED on the CCA node. Each call to
 * updateRelatedObjects looks up the node through the NodeHolderIfc and sends the current value to
 * setWaterErrorLed. When no node is available, the write is skipped and success is still reported.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public final class CcaCompressorWaterErrorLedParameter extends BooleanParameter {

	final private static long serialVersionUID = -6006319840349670895L;
	
	private final NodeHolderIfc nodeHolder;

	public CcaCompressorWaterErrorLedParameter( boolean defaultValue,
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

		// Clearing happens first, so the change mark is gone even if the node is absent or throws.
		clearChange();
		
		try {
			// The node is looked up on every update; when it is null, nothing is sent.
			final SpecificCmuCcaNodeIfc cmuCacNode = this.nodeHolder.getSpecificCmuCcaNode();
			if( cmuCacNode != null )
				cmuCacNode.setWaterErrorLed(this.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Always JAC_DEF_OK; an exception from the node is only printed, never reported.
		return success;
	}
}
