/*
 * Byte-array parameter that keeps its current array plus references to the previous array and to
 * the arrays last written to the USB stick and internal flash files. The constructor and setValue
 * copy incoming arrays into new ones, so the stored arrays are replaced rather than changed in
 * place, which lets backup and persisted fields share references with value. The up-to-date checks
 * compare contents with Arrays.equals. setValueAndUpdate mirrors the boolean variant, and values
 * are serialized as "Binary:", the length in decimal, ":", then the raw bytes.
 */
package ch.bruker.jac.config;

import ch.bruker.util.BConversion;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class ByteArrayParameter extends Parameter {
		
	public final static byte[] emptyVal = "empty#4.s<empt,<+\"*ç%&/".getBytes();

    private byte[] value;
    private byte[] backupValue;
    private byte[] persistentUsbStickValue;
    private byte[] persistentInternalFlashValue;
    
	public ByteArrayParameter (byte[] defaultValue, ParameterStorageClass storageClass, ParameterAccessLevel accessLevel) {
    	super(Parameter.ParameterType.BYTE_ARRAY_PARAMETER, storageClass, "", accessLevel);

		// The copy keeps later changes to the caller's array out of the parameter.
		value = new byte[defaultValue.length];
		System.arraycopy(defaultValue, 0, value, 0, defaultValue.length);

		// All three fields point at the same copied array, so the parameter starts up to date with
		// both files.
		persistentUsbStickValue = value;
		persistentInternalFlashValue = value;
		backupValue = value;
    }

	public final boolean isByteArrayParameter() { return true; }

    /**
     * Returns the stored array itself, not a copy.
     */
    public synchronized byte[] getValue () {
		return value;
    }

    /**
     * A failed update reverts the value. A save exception is only printed, and the status returned
     * stays JAC_DEF_OK.
     */
    public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(byte[] value) {
    	JacPublicDefinitions.ConfigurationError status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;
        setValue(value);

        status = updateRelatedObjects();

        if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK) {
                try {
                        conditionalSaveToFile();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        } else {
                revert();
        }

        return status;
    }

    public synchronized void appendValueToString (StringBuffer toString) {
    	toString.append(Arrays.toString(value));
    }

    public final synchronized void setValue (byte[] value) {
        backupValue = this.value;
        this.value = new byte[value.length];
        System.arraycopy(value, 0, this.value, 0, value.length);
    }
	
    /**
     * Restores the array from before the last setValue or retrieveFromStream; a second call
     * changes nothing further.
     */
    public final synchronized boolean revert() {
    	this.value = backupValue;
    	return true;
    }
    
    protected synchronized boolean usbStickFileIsUpToDate() {
    	return (Arrays.equals(value,persistentUsbStickValue));
    }
    
    protected synchronized void setUsbStickFileIsUpToDate() {
    	persistentUsbStickValue = value;
    }

    protected final synchronized boolean internalFlashFileIsUpToDate() {
    	return (Arrays.equals(value,persistentInternalFlashValue));
    }
    
    protected final synchronized void setInternalFlashFileIsUpToDate() {
    	persistentInternalFlashValue = value;
    }

    protected final synchronized void setInternalFlashFileIsUpToDate(FileInputStream fis) {
    	// If reading the flash file fails, the previous array is recorded as the persisted one.
    	byte[] value = backupValue;

    	try {
    		value = readByteArrayValue(fis);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	persistentInternalFlashValue = value;
    }

	protected synchronized void appendToStream(OutputStream os) throws Exception {
    	os.write("Binary:".getBytes());
    	// Example: {1,2,3} is written as "Binary:3:" followed by the three raw bytes.
    	os.write(Integer.toString(value.length).getBytes());
    	os.write(":".getBytes());
    	os.write(value);
    }

    protected synchronized void retrieveFromStream(InputStream is) throws Exception {
    	backupValue = value;
    	// The read array is stored as returned, without a copy, and the previous one is kept for
    	// revert.
    	value = readByteArrayValue(is);
    }

    public synchronized void appendToLogString(StringBuffer logString) {
    	logString.append(" = ");
    	if (value != null) {
    		String valueString = BConversion.byteArrayToString(value, false);
    		// At most the first 100 characters are appended. ".." is added when the array has more
    		// than 100 bytes, a test on bytes rather than on string length. A null value leaves
    		// just " = ".
    		logString.append(valueString, 0, Math.min(100, valueString.length()));
    		if (value.length > 100) {
    			logString.append("..");
    		}
    	}
    }
}
