/*
 * Turns raw PCU byte messages into value objects: input state into PcuIoInputState, output state
 * into OutputState, and configuration into PcuIoConfiguration. Each method starts a fresh
 * BfbParseIndex at 0 and passes that same index to every BfbParseUtil read, so fields are taken in
 * exactly the order of the calls. Any exception while reading is caught, the message is logged as
 * hex, and the method returns null instead of a partly filled object. Callers must therefore check
 * for null. The methods synchronize on the parser but keep no state between calls.
 */
package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.bfb.message.parser.BfbParseIndex;
import ch.bruker.bfb.message.parser.BfbParseUtil;
import ch.bruker.util.BConversion;
import ch.bruker.util.BUtil;

import java.io.Serializable;

public class PcuIoMessageParser implements Serializable{
	private static final long serialVersionUID = -6566473561562806366L;

	public PcuIoMessageParser() {}

	public synchronized PcuIoInputState parseInputState(byte[] message) {
		final PcuIoInputState inputState = new PcuIoInputState();
		// One index serves the whole message, so reordering or removing a read shifts every later
		// field onto the wrong bytes.
		final BfbParseIndex byteIndex = new BfbParseIndex(0);
		byte digIn;
		try {
			// The first twenty-one fields are ints holding float bit patterns. PcuIoSensorValue
			// turns each into a float and maps its two fault codes to infinities.
			inputState.put(PcuIoInputStatePropertyId.PCU_SIPHON_TEMPERATURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex))); 
			inputState.put(PcuIoInputStatePropertyId.PCU_PREAMPLIFIER_TEMPERATURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			inputState.put(PcuIoInputStatePropertyId.PCU_INSERT_TEMPERATURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			// A multiplier scales the decoded float: for CRP vacuum, the raw bits of 2.5 with 1e3f
			// give 2500. Readings without a multiplier keep the decoded value.
			inputState.put(PcuIoInputStatePropertyId.PCU_CRP_VACUUM,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e3f));
			inputState.put(PcuIoInputStatePropertyId.PCU_SAMPLE_TEMPERATURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			inputState.put(PcuIoInputStatePropertyId.PCU_BOTTOM_TEMPERATURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			inputState.put(PcuIoInputStatePropertyId.PCU_EXHAUST_TEMPERATURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			inputState.put(PcuIoInputStatePropertyId.PCU_IO_BOARD_TEMPERATURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			
			inputState.put(PcuIoInputStatePropertyId.PCU_PARTIAL_LOAD_VACUUM,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e-2f));
			inputState.put(PcuIoInputStatePropertyId.PCU_LEAK_DETECTOR_VOLTAGE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			// Gas pressures use 1e-5f, so a decoded 150000.0 becomes 1.5.
			inputState.put(PcuIoInputStatePropertyId.PCU_MAIN_GAS_PRESSURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e-5f));
			inputState.put(PcuIoInputStatePropertyId.PCU_BACKUP_GAS_PRESSURE,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e-5f));
			inputState.put(PcuIoInputStatePropertyId.PCU_DEWAR_PRESSURE0,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e-2f));
			inputState.put(PcuIoInputStatePropertyId.PCU_DEWAR_PRESSURE1,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e-2f));
			inputState.put(PcuIoInputStatePropertyId.PCU_DEWAR_PRESSURE2,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e-2f));
			inputState.put(PcuIoInputStatePropertyId.PCU_DEWAR_PRESSURE3,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e-2f));
			inputState.put(PcuIoInputStatePropertyId.PCU_DEWAR_PRESSURE4,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex),1e-2f));
			inputState.put(PcuIoInputStatePropertyId.PCU_RID_CRPC1,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			inputState.put(PcuIoInputStatePropertyId.PCU_RID_TFL_ID,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			inputState.put(PcuIoInputStatePropertyId.PCU_RID_BOTTOM,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			inputState.put(PcuIoInputStatePropertyId.PCU_RID_EXHAUST,new PcuIoSensorValue(BfbParseUtil.getInt(message,byteIndex)));
			// A status byte follows the sensor fields. It is stored whole as PCU_DIG_INPUTS, and
			// its low five bits become separate Boolean flags.
			digIn = BfbParseUtil.getByte(message,byteIndex);
			inputState.put(PcuIoInputStatePropertyId.PCU_DIG_INPUTS,digIn); 
			
			// Masks 0x01 to 0x10 test bits 0 to 4. Example: digIn 0x09 makes TP no error and TP on
			// speed true, and the other three false.
			inputState.put(PcuIoInputStatePropertyId.PCU_TP_NO_ERROR,((digIn & 0x01) > 0));
			inputState.put(PcuIoInputStatePropertyId.PCU_TP_HIGH_POWER,((digIn & 0x02) > 0));
			inputState.put(PcuIoInputStatePropertyId.PCU_TP_RESERVED,((digIn & 0x04) > 0));
			inputState.put(PcuIoInputStatePropertyId.PCU_TP_ON_SPEED,((digIn & 0x08) > 0));
			inputState.put(PcuIoInputStatePropertyId.PCU_RP_SUPPLY_STATUS_OK,((digIn & 0x10) > 0));

			// A second byte follows, and only its bit 0 is used, for the uncalibrated flag.
			// Reusing digIn does not disturb PCU_DIG_INPUTS, because the first byte was already
			// boxed into the map.
			digIn = BfbParseUtil.getByte(message,byteIndex);
			inputState.put(PcuIoInputStatePropertyId.PCU_IO_UNCALIBRATED,((digIn & 0x01) > 0));
			
			
		}
		catch(Exception e) {
			// Logs the whole message as hex so the failing frame can be inspected; the partly
			// built state is dropped.
			BUtil.println("PcuIoMessageParser.parseInputState(): Parse error parsing:" + BConversion.byteArrayToHexString(message));
			e.printStackTrace();
			return null;
		}
		return inputState;
	}
	
	public synchronized  OutputState parseOutputState(byte[] message) {
		// A new OutputState holds a DigitalOutput with every output false. As a result, each put
		// below that meets a set bit also raises the digital-output change flag.
		final OutputState outputState = new OutputState();
		final BfbParseIndex byteIndex = new BfbParseIndex(0);
		byte boolVal; 
		try {  
			// Seven PWM floats come first, in this order, followed by the vacuum current float.
			outputState.pwmValues.put(PwmPropertyId.PCU_PWM_EXHAUST_HEATER0,BfbParseUtil.getFloat(message,byteIndex));
			outputState.pwmValues.put(PwmPropertyId.PCU_PWM_EXHAUST_HEATER1,BfbParseUtil.getFloat(message,byteIndex));
			outputState.pwmValues.put(PwmPropertyId.PCU_PWM_BOTTOM_HEATER,BfbParseUtil.getFloat(message,byteIndex));
			outputState.pwmValues.put(PwmPropertyId.PCU_PWM_VALVE_UP,BfbParseUtil.getFloat(message,byteIndex));
			outputState.pwmValues.put(PwmPropertyId.PCU_PWM_VALVE_DOWN1,BfbParseUtil.getFloat(message,byteIndex));
			outputState.pwmValues.put(PwmPropertyId.PCU_PWM_VALVE_DOWN2,BfbParseUtil.getFloat(message,byteIndex));
			outputState.pwmValues.put(PwmPropertyId.PCU_PWM_VALVE_RESERVE,BfbParseUtil.getFloat(message,byteIndex));
		
			// Written straight into the FloatCommand's public value field.
			outputState.vacuumCurrent.value = BfbParseUtil.getFloat(message,byteIndex);
			
			// Three bit bytes follow. Their masks match the bit positions used by
			// DigitalOutput.updateMessage, so a parsed state repacks into the same three words.
			boolVal = BfbParseUtil.getByte(message,byteIndex);
			outputState.digOut.put(DOPropertyId.PCU_V0_PZERO,((boolVal & 0x01) > 0));
			outputState.digOut.put(DOPropertyId.PCU_V1_PIDLE,((boolVal & 0x02) > 0));
			outputState.digOut.put(DOPropertyId.PCU_V6_OPERATOR,((boolVal & 0x04) > 0));
			outputState.digOut.put(DOPropertyId.PCU_V7_RESERVE2,((boolVal & 0x08) > 0));
			outputState.digOut.put(DOPropertyId.PCU_V8_EMERG_LIFT,((boolVal & 0x10) > 0));
			outputState.digOut.put(DOPropertyId.PCU_V9_ACTIVE_WARMUP,((boolVal & 0x20) > 0));
			outputState.digOut.put(DOPropertyId.PCU_V10_VT_AIR_ON,((boolVal & 0x40) > 0));
			// Testing bit 7 works on a signed byte: 0x80 sign-extends to a negative int, but
			// masking with 0x80 leaves 128, which is greater than 0.
			outputState.digOut.put(DOPropertyId.PCU_V11_VT_AIR_OFF,((boolVal & 0x80) > 0));
			boolVal = BfbParseUtil.getByte(message,byteIndex);
			// Only bits 0 to 2 of the second byte are read; its higher bits are ignored.
			outputState.digOut.put(DOPropertyId.PCU_V12_RESERVE3,((boolVal & 0x01) > 0));
			outputState.digOut.put(DOPropertyId.PCU_V13_RESERVE4,((boolVal & 0x02) > 0));
			outputState.digOut.put(DOPropertyId.PCU_V14_PARTIAL_LOAD,((boolVal & 0x04) > 0));
			
			// The third byte carries the seven DO switches in bits 0 to 6; bit 7 is ignored.
			boolVal = BfbParseUtil.getByte(message,byteIndex);
			outputState.digOut.put(DOPropertyId.PCU_DO_ENABLE_BVT,((boolVal & 0x01) > 0));
			outputState.digOut.put(DOPropertyId.PCU_DO_SAMPLE_SUPPLY_ON,((boolVal & 0x02) > 0));
			outputState.digOut.put(DOPropertyId.PCU_DO_PREAMP_SUPPLY_OFF,((boolVal & 0x04) > 0));
			outputState.digOut.put(DOPropertyId.PCU_DO_RP_ON,((boolVal & 0x08) > 0));
			outputState.digOut.put(DOPropertyId.PCU_DO_TP_REM_PRIO_ON,((boolVal & 0x10) > 0));
			outputState.digOut.put(DOPropertyId.PCU_DO_TP_ON,((boolVal & 0x20) > 0));
			outputState.digOut.put(DOPropertyId.PCU_DO_TP_RESET_ERROR_ON,((boolVal & 0x40) > 0));
		}
		catch(Exception e) {
			BUtil.println("PcuIoMessageParser.parseOutputState(): Parse error parsing:" + BConversion.byteArrayToHexString(message));
			e.printStackTrace();
			return null;
		}
		return outputState;
	}
	
	/**
	 * Reads the heater and valve PWM frequencies from a configuration message.
	 */
	public synchronized  PcuIoConfiguration parseConfiguration(byte[] message) {
		// The heater frequency is the first short in the message and the valve frequency the
		// second. Swapping these two reads would swap the two settings.
		final PcuIoConfiguration config = new PcuIoConfiguration();
		final BfbParseIndex byteIndex = new BfbParseIndex(0);

		try {
			config.heaterPwmFrequency.value=BfbParseUtil.getShort(message,byteIndex);
			config.valvePwmFrequency.value=BfbParseUtil.getShort(message,byteIndex);
		}
		catch(Exception e) {
			BUtil.println("PcuIoMessageParser.parseConfiguration(): Parse error parsing:" + BConversion.byteArrayToHexString(message));
			e.printStackTrace();
			return null;
		}
		return config;
	}
}
