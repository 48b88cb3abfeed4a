/*
 * Names the eighteen PCU digital outputs, each with a fixed label that getName returns.
 * DigitalOutput keys its state map on these constants and gives each one a bit position
 * explicitly. Because of that, the declaration order here does not decide which bit an output
 * uses.
 */
package ch.bruker.bfb.nodetree.node.pcuio;

import java.io.Serializable;

public enum DOPropertyId implements Serializable {
	PCU_V0_PZERO("V0: Zero"),							
	PCU_V1_PIDLE("V1: Idle (NO)"),							
	PCU_V6_OPERATOR("V6: Operator"),					
	PCU_V7_RESERVE2("V7: Reserve2"),				
	PCU_V8_EMERG_LIFT("V8: Em. Lift"),		
	PCU_V9_ACTIVE_WARMUP("V9: Active Warmup"),
	PCU_V10_VT_AIR_ON("V10: Em. VT Gas ON"),
	PCU_V11_VT_AIR_OFF("V11: Em. VT Gas OFF"),
		
	PCU_V12_RESERVE3("V12: Reserve3"),
	PCU_V13_RESERVE4("V13: Reserve4"),
	PCU_V14_PARTIAL_LOAD("V14: Partial Load"),
	
	PCU_DO_ENABLE_BVT("Enable BVT"),
	PCU_DO_SAMPLE_SUPPLY_ON("Sample Supply"),
	PCU_DO_PREAMP_SUPPLY_OFF("Preamp Supply"),
	PCU_DO_RP_ON("Roughing Pump"),
	PCU_DO_TP_REM_PRIO_ON("TP Remote Prio"),
	PCU_DO_TP_ON("TP on"),
	PCU_DO_TP_RESET_ERROR_ON("TP Reset Error");
	
	/**
	 * Set once, from the label given in the constant's declaration.
	 */
	private String defaultName;
	
	private DOPropertyId(String defaultName) {
		this.defaultName = defaultName;
	}

	public String getName() {
		return defaultName;
	}
}
