package ch.bruker.bfb.nodetree.node.cmuio;

import ch.bruker.bfb.message.parser.BfbParseIndex;
import ch.bruker.bfb.message.parser.BfbParseUtil;
import ch.bruker.util.BConversion;
import ch.bruker.util.BUtil;

import java.io.Serializable;

public class CmuIoMessageParser implements Serializable {
	private static final long serialVersionUID = -3279076570296873492L;

	/**
	 * Fields are read in wire order: four ints, then one flag byte, then (boards with four external
	 * inputs) three more ints. The shared index advances with every read, so reordering these puts
	 * assigns values to the wrong keys.
	 */
	public synchronized CmuIoInputState parseInputState(byte[] array) {
    byte digIn;
    CmuIoInputState inputState= new CmuIoInputState();
    BfbParseIndex byteIndex= new BfbParseIndex(0);
    try {
      inputState.put(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE0, new CmuIoSensorValue(BfbParseUtil.getInt(array, byteIndex))); 
      inputState.put(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE1, new CmuIoSensorValue(BfbParseUtil.getInt(array, byteIndex))); 
      // Only N2 pressure gets the 0.01f factor. The other readings use the one-argument
      // constructor.
      inputState.put(CmuIoInputStatePropertyId.N2_PRESSURE, new CmuIoSensorValue(BfbParseUtil.getInt(array, byteIndex), 0.01f)); 
      inputState.put(CmuIoInputStatePropertyId.HE_PRESSURE, new CmuIoSensorValue(BfbParseUtil.getInt(array, byteIndex))); 
      digIn= BfbParseUtil.getByte(array, byteIndex);
      // Bit 0 is the uncalibrated flag and bit 1 the button. For example, digIn 0x03 sets both
      // flags.
      inputState.put(CmuIoInputStatePropertyId.CMU_IO_UNCALIBRATED, ((digIn & 0x1)>0)); 
      inputState.put(CmuIoInputStatePropertyId.CMU_IO_BUTTON_PRESSED, ((digIn & 0x2)>0)); 
      // A board with four external inputs sends the other three after the flags.
      if(array.length >= byteIndex.index + 12) {
        inputState.put(CmuIoInputStatePropertyId.HE_PRESSURE2, new CmuIoSensorValue(BfbParseUtil.getInt(array, byteIndex)));
        inputState.put(CmuIoInputStatePropertyId.HE_PRESSURE3, new CmuIoSensorValue(BfbParseUtil.getInt(array, byteIndex)));
        inputState.put(CmuIoInputStatePropertyId.HE_PRESSURE4, new CmuIoSensorValue(BfbParseUtil.getInt(array, byteIndex)));
      }
    }
    catch(Exception e) {
      BUtil.println("CmuIoMessageParser.parseInputState(): Parse error parsing:"+BConversion.byteArrayToHexString(array));
      e.printStackTrace();
      // Any exception while parsing yields null rather than a partly filled state, so callers must
      // check for null.
      inputState= null;
    }
    return inputState;
	}
}
