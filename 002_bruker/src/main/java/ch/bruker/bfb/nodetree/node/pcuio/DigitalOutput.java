/*
 * Holds the on/off state of eighteen PCU digital outputs, keyed by DOPropertyId, and packs them
 * into a three-int bit message. put changes a value and raises a change flag only when the new
 * value differs from the stored one. getDOMessage repacks the bits from the map, clears the flag
 * and returns the same array every time. hasChanged and clearChanged let a caller poll and reset
 * the flag without building the message.
 */
package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.util.BConversion;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DigitalOutput implements Serializable {
	private static final long serialVersionUID = -1200762231447759644L;
	
	/**
	 * The constructor enters every DOPropertyId as false, so get and getBooleanProperty find a
	 * Boolean for any non-null id.
	 */
	private final Map<DOPropertyId,Object> properties = new HashMap<DOPropertyId,Object>();
	/**
	 * Three words of bits: index 0 holds V0 to V11, index 1 holds V12 to V14, and index 2 holds
	 * the seven DO switches. updateMessage sets the exact bit positions.
	 */
	private final int[] message = new int[3];
	
	/**
	 * Set by put on a real change and reset by getDOMessage or clearChanged; a new object starts
	 * with it false.
	 */
	private boolean  hasChange = false;
	
	public DigitalOutput()  {
		properties.put(DOPropertyId.PCU_V0_PZERO,false);
		properties.put(DOPropertyId.PCU_V1_PIDLE,false);
		properties.put(DOPropertyId.PCU_V6_OPERATOR,false);
		properties.put(DOPropertyId.PCU_V7_RESERVE2,false);
		properties.put(DOPropertyId.PCU_V8_EMERG_LIFT,false);
		properties.put(DOPropertyId.PCU_V9_ACTIVE_WARMUP,false);
		properties.put(DOPropertyId.PCU_V10_VT_AIR_ON,false);
		properties.put(DOPropertyId.PCU_V11_VT_AIR_OFF,false);
		
		properties.put(DOPropertyId.PCU_V12_RESERVE3,false);
		properties.put(DOPropertyId.PCU_V13_RESERVE4,false);
		properties.put(DOPropertyId.PCU_V14_PARTIAL_LOAD,false);
		
		properties.put(DOPropertyId.PCU_DO_ENABLE_BVT,false);
		properties.put(DOPropertyId.PCU_DO_SAMPLE_SUPPLY_ON,false);
		properties.put(DOPropertyId.PCU_DO_PREAMP_SUPPLY_OFF,false);
		properties.put(DOPropertyId.PCU_DO_RP_ON,false);
		properties.put(DOPropertyId.PCU_DO_TP_REM_PRIO_ON,false);
		properties.put(DOPropertyId.PCU_DO_TP_ON,false);
		properties.put(DOPropertyId.PCU_DO_TP_RESET_ERROR_ON,false);
		
		for (int i=0; i<message.length;i++) message[i] = 0;
		// Packs the message once at construction, so it matches the all-false map before any put.
		updateMessage();
	}
	
	public void put(DOPropertyId id, boolean value) {
		// Example: with TP_ON false, put(TP_ON,true) stores true and sets hasChange. A second
		// put(TP_ON,true) stores nothing and leaves the flag unchanged.
		if (((Boolean)properties.get(id)).booleanValue() != value) {
			properties.put(id,Boolean.valueOf(value));
			hasChange = true;
		}
	}
	
	public Object get(DOPropertyId id) {
		return properties.get(id);
	}
	
	public boolean getBooleanProperty(DOPropertyId id) {
		return ((Boolean)properties.get(id)).booleanValue();
	}

	public int[] getDOMessage() {
		// The bits are rebuilt from the map on every call, so all puts since the last call are
		// included. Callers receive the internal array, which later calls overwrite.
		updateMessage();
		hasChange = false;
		return message;
	}

	private void updateMessage() {
		// Bit positions do not follow the V numbers; for example, V6 sits at bit 2 of word 0.
		// PcuIoMessageParser.parseOutputState reads its bytes with the same masks, so the two must
		// change together.
		message[0] = setBit(message[0], 0, DOPropertyId.PCU_V0_PZERO);
		message[0] = setBit(message[0], 1, DOPropertyId.PCU_V1_PIDLE);
		message[0] = setBit(message[0], 2, DOPropertyId.PCU_V6_OPERATOR);
		message[0] = setBit(message[0], 3, DOPropertyId.PCU_V7_RESERVE2);
		message[0] = setBit(message[0], 4, DOPropertyId.PCU_V8_EMERG_LIFT);
		message[0] = setBit(message[0], 5, DOPropertyId.PCU_V9_ACTIVE_WARMUP);
		message[0] = setBit(message[0], 6, DOPropertyId.PCU_V10_VT_AIR_ON);
		message[0] = setBit(message[0], 7, DOPropertyId.PCU_V11_VT_AIR_OFF);
		
		message[1] = setBit(message[1], 0, DOPropertyId.PCU_V12_RESERVE3);
		message[1] = setBit(message[1], 1, DOPropertyId.PCU_V13_RESERVE4);
		message[1] = setBit(message[1], 2, DOPropertyId.PCU_V14_PARTIAL_LOAD);
	
		message[2] = setBit(message[2], 0, DOPropertyId.PCU_DO_ENABLE_BVT);
		message[2] = setBit(message[2], 1, DOPropertyId.PCU_DO_SAMPLE_SUPPLY_ON);
		message[2] = setBit(message[2], 2, DOPropertyId.PCU_DO_PREAMP_SUPPLY_OFF);
		message[2] = setBit(message[2], 3, DOPropertyId.PCU_DO_RP_ON);
		message[2] = setBit(message[2], 4, DOPropertyId.PCU_DO_TP_REM_PRIO_ON);
		message[2] = setBit(message[2], 5, DOPropertyId.PCU_DO_TP_ON);
		message[2] = setBit(message[2], 6, DOPropertyId.PCU_DO_TP_RESET_ERROR_ON);
	}
	
	private int setBit(int i, int bit, DOPropertyId id) {
		// Passes the property's current boolean and the bit index to BConversion.setBit.
		return BConversion.setBit(i,bit,getBooleanProperty(id)); 
	}
	
	public boolean hasChanged() {
		return hasChange;
	}
	
	public void clearChanged() {
		hasChange = false;
	}
}
