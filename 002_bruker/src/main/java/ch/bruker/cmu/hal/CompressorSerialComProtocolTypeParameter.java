/*
 * Chooses which serial protocol object is used to talk to a compressor, based on this enum
 * parameter's value. Both protocol objects are built once in the constructor and share the same
 * parameter holder. updateRelatedObjects picks one of them or null, and getComProtocol returns the
 * current choice. CompressorRs232ComHandler reads that choice when parsing answers, and it calls
 * resetParametersToDefault when the compressor stops answering or no protocol is selected; this
 * class forwards that call to the holder.
 */
package ch.bruker.cmu.hal;

import ch.bruker.cmu.config.CmuDefinitions;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.util.com.ComProtocol;
import ch.bruker.util.com.CompressorParameterHolderIfc;
import ch.bruker.util.com.CryoMechSyconComProtocol;
import ch.bruker.util.com.SumitomoComProtocolMms;

public class CompressorSerialComProtocolTypeParameter extends EnumParameter {
	
	private static final long serialVersionUID = 4853032393746680467L;
	
	/**
	 * Null until updateRelatedObjects maps a value to a protocol, and null again for NO_COM or any
	 * unlisted value. The com handler treats null as no valid serial communication and resets the
	 * parameters.
	 */
	private ComProtocol actualComProtocol;
	
	private final SumitomoComProtocolMms sumitomoComProtocolMms;
	private final CryoMechSyconComProtocol cryoMechSyconComProtocol;
	
	private final CompressorParameterHolderIfc compressorParameterHolderIfc;

	public CompressorSerialComProtocolTypeParameter(final String name, final Parameter.GuiGroupDefinition guiGroupDefinition,
			final Parameter.IsDefaultSelected isDefaultSelected, final String displayedName, final EnumParameter.EnumParameterRange enumParameterRange,
			final Parameter.ParameterStorageClass storageClass, final Parameter.ParameterAccessLevel accessLevel,
			final Parameter.ParameterLogType logType,
			final CompressorParameterHolderIfc compressorParameterHolderIfc) {
		super(name, guiGroupDefinition, isDefaultSelected, displayedName, enumParameterRange, storageClass, accessLevel, logType);
		
		sumitomoComProtocolMms = new SumitomoComProtocolMms(compressorParameterHolderIfc);
		cryoMechSyconComProtocol = new CryoMechSyconComProtocol(compressorParameterHolderIfc);
		
		this.compressorParameterHolderIfc = compressorParameterHolderIfc;
	}
	
	/**
	 * Synchronized like updateRelatedObjects, so a caller never reads the field while it is being
	 * switched.
	 */
	public synchronized ComProtocol getComProtocol() {
		return actualComProtocol;
	}
	
	/**
	 * If set to true, all the relevant parameters will be set to be logged. If set to false, all the relevant parameters will be set to not logged.
	 */
	public synchronized void logParameters(final boolean logParameters) {
		compressorParameterHolderIfc.logParameters(logParameters);
	}

	
	/**
	 * Resets all compressor parameters to the default values.
	 */
	public synchronized void resetParametersToDefault() {
		compressorParameterHolderIfc.resetParametersToDefault();
	}
	
	@Override
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		try {
			// If this mapping returns null, the switch throws NullPointerException. The catch only
			// prints it, which leaves actualComProtocol unchanged and hasChangedValue unset, and
			// the method still returns JAC_DEF_OK.
			final CmuDefinitions.CompressorSerialComProtocol com = CmuDefinitions.CompressorSerialComProtocol.getCompressorSerialCom(getValue());
			switch (com) {
			case CRYOMECH_SYCON_MULTIDROP:
				actualComProtocol = cryoMechSyconComProtocol;
				break;
			case SUMITOMO:
				actualComProtocol = sumitomoComProtocolMms;
				break;
			case NO_COM:
			default:
				actualComProtocol = null;
				break;
			}
			
			hasChangedValue = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return success;
	}

}
