/*
 * Enum parameter whose integer value selects a CmuDefinitions.ExternalSensorType. Each call to
 * updateRelatedObjects caches the selected constant and tells the IO node which interface type to
 * use, based on that constant's ifcTypeVoltage flag. getExternalSensorType returns the cached
 * constant, so it reflects the last successful update, not the raw value.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoExternalSensorIfcType;
import ch.bruker.cmu.config.CmuDefinitions;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public final class CmuIoExternalSensorTypeParameter extends EnumParameter {

	final private static long serialVersionUID = -1836002702327585906L;
	
	private final NodeHolderIfc nodeHolder;
	
	/**
	 * Stays null until updateRelatedObjects has run once with a value that indexes a constant.
	 */
	private CmuDefinitions.ExternalSensorType type = null;
	

	public CmuIoExternalSensorTypeParameter( int defaultValue,
										  	 int min,
										  	 int max,
										  	 String[] valueDescriptions,
										  	 Parameter.ParameterStorageClass storageClass,
										  	 String format,
										  	 Parameter.ParameterAccessLevel accessLevel,
										  	 NodeHolderIfc nodeHolder
										   ) {
		super( defaultValue, min, max, valueDescriptions, storageClass, format, accessLevel );
		
		this.nodeHolder = nodeHolder;
	}
	
	public CmuDefinitions.ExternalSensorType getExternalSensorType() {
		return this.type;
	}

	
	public JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
	    JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;

	    try {
            // The value is used as an ordinal: value 2 picks the third declared constant. A value
            // outside values() throws, the catch prints it, and type keeps its previous constant.
            this.type = CmuDefinitions.ExternalSensorType.values()[this.getValue()];
            final SpecificCmuIoNodeIfc cmuIoNode = this.nodeHolder.getSpecificCmuIoNode();
            // The cached type is already set here even when no node is present, so
            // getExternalSensorType still follows the selection.
            if (cmuIoNode != null)
                cmuIoNode.setExternalSensorType(CmuIoExternalSensorIfcType.getTypeFromBoolean(this.type.ifcTypeVoltage));
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		// Always JAC_DEF_OK, including after a bad index.
		return success;
	}
}
