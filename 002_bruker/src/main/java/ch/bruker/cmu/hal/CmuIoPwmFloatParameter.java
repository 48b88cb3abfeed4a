/*
 * Float parameter for one PWM property of the IO node, selected by a CmuIoPwmPropertyId. Every
 * instance writes into a single static CmuIoPwmCommand that holds all PWM properties. Values are
 * written at construction and on every set. updateRelatedObjects sends the whole command, so one
 * parameter's update pushes every property's current value. All access to the shared command is
 * synchronized on that object.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmCommand;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public final class CmuIoPwmFloatParameter extends FloatParameter {

	final private static long serialVersionUID = -2114246185496670841L;
	
	/**
	 * One command shared by all instances and keyed by property id; it is what gets sent to the
	 * node.
	 */
	private static CmuIoPwmCommand pwm = new CmuIoPwmCommand();

	private final CmuIoPwmPropertyId id;
	private final NodeHolderIfc nodeHolder;

	public CmuIoPwmFloatParameter( float defaultValue,
							   float min,
							   float max,
							   float stepSize,
							   Parameter.ParameterStorageClass storageClass,
							   String format,
							   Parameter.ParameterAccessLevel accessLevel,
							   CmuIoPwmPropertyId id,
							   NodeHolderIfc nodeHolder
						   ) {
		super( defaultValue, min, max, stepSize, storageClass, format, accessLevel );
		this.id = id;
		this.nodeHolder = nodeHolder;

		// Stores the default so every constructed property has an entry before the first send.
		synchronized (CmuIoPwmFloatParameter.pwm) {
			CmuIoPwmFloatParameter.pwm.put( id, defaultValue );
		}
	}

	/**
	 * Reads the shared command's change flag, so it can be true because of another property's
	 * change.
	 */
	public boolean hasChangedValue() {
		synchronized (CmuIoPwmFloatParameter.pwm) {
			return CmuIoPwmFloatParameter.pwm.hasChanged();
		}
	}

	public static boolean hasCommandChangedPwmValues() {
		synchronized (CmuIoPwmFloatParameter.pwm) {
			return CmuIoPwmFloatParameter.pwm.hasChanged();
		}
	}

	public static void clearCommandChangedPwmValues() {
		synchronized (CmuIoPwmFloatParameter.pwm) {
			CmuIoPwmFloatParameter.pwm.clearChanged();
		}
	}

    /**
     * False for a null node or an exception from setPwm; otherwise the result of setPwm. Holding
     * the lock across the send keeps concurrent puts from changing the command mid-transfer.
     */
    public static boolean updateHardware( SpecificCmuIoNodeIfc cmuIoNode ) {
        boolean success = false;
        
        if( cmuIoNode != null ) {
	        synchronized( CmuIoPwmFloatParameter.pwm ) {
	            try {
	                success = cmuIoNode.setPwm( CmuIoPwmFloatParameter.pwm );
	            } catch( Exception e ) {
	                success = false;
	            }
	        }
        }
        
        return success;
    }

	@Override
	protected void setValueInternal( float value ) {
		// The value is put into the shared command before the base class sees it, and
		// unconditionally, because the base setter returns nothing to check.
		synchronized (CmuIoPwmFloatParameter.pwm) {
			pwm.put( this.id, value );
		}
		
		super.setValueInternal(value);
	}

	public JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
        // Defaults to UPDATE_ERROR; becomes OK only when the full PWM command was sent.
        JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;

		if( updateHardware(this.nodeHolder.getSpecificCmuIoNode()) )
			success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		
		return success;
	}
}
