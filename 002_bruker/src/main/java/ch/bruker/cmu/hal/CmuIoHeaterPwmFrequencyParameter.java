/*
 * Integer parameter holding the heater PWM frequency for the IO node. Each call to
 * updateRelatedObjects fetches the node through the NodeHolderIfc and sends the value wrapped in a
 * ShortCommand. When the node is missing, nothing is sent and success is still returned.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.io.ShortCommand;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public final class CmuIoHeaterPwmFrequencyParameter extends Int32Parameter {

	final private static long serialVersionUID = 1586291261620031933L;
	
	private final NodeHolderIfc nodeHolder;

	public CmuIoHeaterPwmFrequencyParameter( int defaultValue,
								   int min,
								   int max,
								   int stepSize,
								   Parameter.ParameterStorageClass storageClass,
								   String format,
								   Parameter.ParameterAccessLevel accessLevel,
								   NodeHolderIfc nodeHolder
						   ) {
		super( defaultValue, min, max, stepSize, storageClass, format, accessLevel );
		this.nodeHolder = nodeHolder;
	}
	
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;

		try {
			// The node is looked up on every update; null skips the write.
			final SpecificCmuIoNodeIfc cmuIoNode = this.nodeHolder.getSpecificCmuIoNode();
			// The cast keeps only the low 16 bits: 40000 becomes -25536 and 70000 becomes 4464.
			// Only values from -32768 to 32767 reach the node unchanged.
			if( cmuIoNode != null )
		    	cmuIoNode.setHeaterPwmFrequency( new ShortCommand((short)this.getValue()) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Always JAC_DEF_OK; exceptions are printed only.
		return success;
	}
}
