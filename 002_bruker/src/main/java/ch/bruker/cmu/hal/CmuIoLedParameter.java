/*
 * Enum parameter for one LED on the IO node, selected by a CmuIoLedId. Every instance writes its
 * value into a single static CmuIoLedCommand that holds the state of every constructed LED. Values
 * are written at construction and on each accepted set. updateRelatedObjects sends that whole
 * command, so updating any one LED parameter pushes the current state of all of them. Every access
 * to the shared command is synchronized on that object.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedCommand;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedId;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public final class CmuIoLedParameter extends EnumParameter {

	final private static long serialVersionUID = 102763549591131052L;
	
	/**
	 * Shared by all instances and keyed by LED id; it is the only copy sent to hardware.
	 */
	private static CmuIoLedCommand leds = new CmuIoLedCommand();

	private final CmuIoLedId id;
	private final NodeHolderIfc nodeHolder;

	public CmuIoLedParameter( int defaultValue,
							  int min,
							  int max,
							  String[] valueDescriptions,
							  Parameter.ParameterStorageClass storageClass,
							  String format,
							  Parameter.ParameterAccessLevel accessLevel,
							  CmuIoLedId id,
							  NodeHolderIfc nodeHolder
							) {
		super( defaultValue, min, max, valueDescriptions, storageClass, format, accessLevel );
		
		this.id = id;
		this.nodeHolder = nodeHolder;

		// Seeds this id's default, so the command holds an entry for every constructed LED before
		// any update.
		synchronized (CmuIoLedParameter.leds) {
			CmuIoLedParameter.leds.put( id, defaultValue );
		}
	}

	/**
	 * Reports the shared command's change flag, so it can be true because a different LED
	 * parameter changed.
	 */
	public boolean hasChangedValue() {
		synchronized (CmuIoLedParameter.leds) {
			return CmuIoLedParameter.leds.hasChanged();
		}
	}

	public static boolean hasCommandChangedValues() {
		synchronized (CmuIoLedParameter.leds) {
			return CmuIoLedParameter.leds.hasChanged();
		}
	}

	public static void clearCommandChangedValues() {
		synchronized (CmuIoLedParameter.leds) {
			CmuIoLedParameter.leds.clearChanged();
		}
	}

	/**
	 * Returns false for a null node or when setLeds throws; otherwise returns setLeds's own
	 * result. The lock is held during the send, so no put can alter the command mid-transfer.
	 */
	public static boolean updateHardware( SpecificCmuIoNodeIfc cmuIoNode ) {
	    boolean success = false;
	    
	    if( cmuIoNode != null ) {
	        synchronized (CmuIoLedParameter.leds) {
	            try {
	                success = cmuIoNode.setLeds( CmuIoLedParameter.leds );
                } catch( Exception e ) {
                    success = false;
                }
            }
	    }
	    
	    return success;
	}

	/**
	 * The value enters the shared command only if the base class accepted it; a rejected value
	 * leaves the command unchanged.
	 */
	protected boolean setValueInternal( int value ) {
		if( super.setValueInternal(value) ) {
			synchronized (CmuIoLedParameter.leds) {
				leds.put( this.id, value );
			}
			return true;
		} else {
			return false;
		}
	}

	public JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
        // Starts as UPDATE_ERROR and becomes OK only when the whole command was sent successfully.
        JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;

        if( updateHardware(this.nodeHolder.getSpecificCmuIoNode()) )
	    	success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	    
	    return success;
	}
}
