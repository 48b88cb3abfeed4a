/*
 * Read-only parameter whose value is recounted from device nodes on every read.
 */
package ch.bruker.jac.logic;

import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

import java.io.File;

public class ConnectedUsbDevicesParameter extends SimpleInt32Parameter {
	
	private static final String usbPath = "/dev/sd";
	
	public ConnectedUsbDevicesParameter()
	{
		super(0, 0, 6, 1, Parameter.ParameterStorageClass.VOLATILE, "", 
				Parameter.ParameterAccessLevel.PAR_READ_ONLY);
	}

	/**
	 * Counts consecutive nodes /dev/sdb1, /dev/sdc1 and so on, stopping at the first missing one.
	 * With sdb1 and sdc1 present and sdd1 missing it returns 2. Counting also stops once the count
	 * exceeds getMax().
	 */
	@Override
	public synchronized int getValue()
	{
		int num = 0;
		for (byte c = 'b';; c ++) {
			File path = new File(usbPath + Character.toString((char)c) + "1");
			if(!path.exists())
				return num;
			num ++;
			if(num > getMax())
				return num;
		}
	}
}
