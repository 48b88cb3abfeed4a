/*
 * Keys for every value in a PcuIoInputState, each with a label and a unit string; implementing
 * PropertyIdIfc lets them be passed to PcuIoInputState.get. The first twenty-one constants are
 * sensor readings, which PcuIoMessageParser reads from consecutive ints in the same order as they
 * are declared here. The last seven hold the raw digital-input byte and Boolean flags taken from
 * its bits, and have an empty unit.
 */
package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

import java.io.Serializable;

public enum PcuIoInputStatePropertyId implements Serializable, PropertyIdIfc {
	PCU_SIPHON_TEMPERATURE("Siphon Temperature", "K"),							
	PCU_PREAMPLIFIER_TEMPERATURE("Preamplifier Temperature", "K"),							
	PCU_INSERT_TEMPERATURE("Insert Temperature","K"),					
	PCU_CRP_VACUUM("CRP Vacuum","mV"),				
	PCU_SAMPLE_TEMPERATURE("Sample Temperature", "K"),		
	PCU_BOTTOM_TEMPERATURE("Bottom Temperature","K"),
	PCU_EXHAUST_TEMPERATURE("Exhaust Temperature","K"),
	PCU_IO_BOARD_TEMPERATURE("Board Temperature","K"),
		
	PCU_PARTIAL_LOAD_VACUUM("Partial Load Vacuum","mbar"),
	PCU_LEAK_DETECTOR_VOLTAGE("Leak Detector Voltage","V"),
	PCU_MAIN_GAS_PRESSURE("Main Gas Pressure","bar"),
	PCU_BACKUP_GAS_PRESSURE("Backup Gas Pressure","bar"),
	PCU_DEWAR_PRESSURE0("LN2 Dewar Pressure0","mbar"),
	PCU_DEWAR_PRESSURE1("LN2 Dewar Pressure1","mbar"),
	PCU_DEWAR_PRESSURE2("LN2 Dewar Pressure2","mbar"),
	PCU_DEWAR_PRESSURE3("LN2 Dewar Pressure3","mbar"),
	PCU_DEWAR_PRESSURE4("LN2 Dewar Pressure","mbar"),
	
	PCU_RID_CRPC1("Rid CPP C1","Ohm"),
	PCU_RID_TFL_ID("Rid TFL ID","Ohm"),
	PCU_RID_BOTTOM("Rid Bottom","Ohm"),
	PCU_RID_EXHAUST("Rid Exhaust","Ohm"),
	
	PCU_DIG_INPUTS("Digital inputs"),
	PCU_TP_NO_ERROR("TP no error"),
	PCU_TP_HIGH_POWER("TP high power"),
	PCU_TP_RESERVED("TP reserved"),
	PCU_TP_ON_SPEED("TP on speed"),
	PCU_RP_SUPPLY_STATUS_OK("RP Supply Status ok"),
	PCU_IO_UNCALIBRATED("Uncalibrated");
	
	
	private String defaultName;
	private String unit;
	
	/**
	 * Used by the sensor readings; the unit text is stored exactly as given.
	 */
	PcuIoInputStatePropertyId(String defaultName, String unit) {
		this.defaultName = defaultName;
		this.unit = unit;
	}
	
	/**
	 * Used by the status entries, which hold booleans or a raw byte. The unit is set to an empty
	 * string, so getUnit returns non-null text for every constant.
	 */
	PcuIoInputStatePropertyId(String defaultName) {
		this.defaultName = defaultName;
		this.unit = "";
	}
	

	public String getName() {
		return defaultName;
	}

	public String getUnit() {
		return unit;
	}
}
