package ch.bruker.jac.config;

import ch.bruker.util.BUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for all string-based parameters.
 *
 */
public abstract class StringParameter extends Parameter {

    /**
     * Main value buffer.
     */
    protected String value;
    
    /**
     * Old value used to recover from errors.
     */
    private String backupValue;

    /**
     * Last value written to the USB stick file.
     */
    private String persistentUsbStickValue;

    /**
     * Last value from the internal flash file.
     */
    private String persistentInternalFlashValue;

    /**
     * Creates a new String parameter.
     *
     * @param defaultValue The default value
     * @param storageClass The storage class
     * @param accessLevel The access level
     */
    public StringParameter(String defaultValue,
            ParameterStorageClass storageClass,
            ParameterAccessLevel accessLevel) {
        // The value, its backup and both persistent copies all start at the default. The stick and
        // flash files therefore count as up to date until the value changes, and a revert before
        // any set yields the default.
        super(ParameterType.STRING_PARAMETER,
                storageClass,
                "",
                accessLevel);

        backupValue = defaultValue;
        persistentUsbStickValue = defaultValue;
        persistentInternalFlashValue = defaultValue;
        value = defaultValue;
    }

    /**
     * Returns always true.
     *
     * @return always yes
     */
    @Override
    public final boolean isStringParameter() {
        return true;
    }

    /**
     * Returns the value.
     *
     * @return The value
     */
    public synchronized String getValue() {
        // Subclasses refresh the field in updateValue before it is returned. The base version
        // leaves it unchanged.
        updateValue();
        return value;
    }

    /**
     * Reverts the value.
     *
     * @return yes, if the operation was successful
     */
    @Override
    public final synchronized boolean revert() {
        // Only one step is undone. backupValue holds the value from before the last setValue or
        // retrieveFromStream, so a second revert does not go further back.
        value = backupValue;

        return true;
    }

    /**
     * Sets the specified value and calls the update-method. The values is not
     * modified if the update-method returns an error code.
     *
     * @param value The new string value
     * @return JacPublicDefinitions.JAC_DEF_OK, if no errors occurred
     */
    public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(String value) {
        JacPublicDefinitions.ConfigurationError status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;

        // setValue moves the current value into backupValue. The revert below needs that when
        // updateRelatedObjects reports anything other than JAC_DEF_OK.
        setValue(value);
        status = updateRelatedObjects();

        if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK) {
            try {
                // The file is saved only after a successful update. A save exception is printed
                // and reported to the caller as a parameter write error.
                conditionalSaveToFile();
            } catch (Exception e) {
                e.printStackTrace();
                status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;
            }
        } else {
            revert();
        }

        return status;
    }

    /**
     * Compares two strings for equality.
     *
     * @param otherStringParameter The string parameter to be compared
     * @param matchCase If true, the case sensitivity matters, else the case
     * sensitivity is ignored
     * @return yes, if the two string parameters match
     */
    public synchronized boolean equals(StringParameter otherStringParameter,
            boolean matchCase) {
        // The other parameter is read through getValue, which runs its updateValue first. This
        // side uses the field as it is.
        if (matchCase) {
            return this.value.equals(otherStringParameter.getValue());
        } else {
            return this.value.equalsIgnoreCase(otherStringParameter.getValue());
        }
    }

    /**
     * Appends the parameter's value to a StringBuffer.
     *
     * @param toString The StringBuffer where the data will be appended
     */
    public synchronized void appendValueToString(StringBuffer toString) {
        toString.append(value);
    }

    /**
     * Sets the value and keeps the old one as a backup.
     * @param value The value
     */
    public synchronized void setValue(String value) {
        this.backupValue = this.value;
        // Carriage returns are removed from the new value. Subclasses that must keep them use
        // setValueKeepCarriageReturn.
        this.value = BUtil.removeSpecificCharacter(value, '\r');
    }

    /**
     * Sets the value but doesnt't remove CR chars.
     * @param value The value
     */
    protected final synchronized void setValueKeepCarriageReturn(String value) {
        this.backupValue = this.value;
        this.value = value;
    }

    /**
     * Updates the object's value. Unless otherwise defined by an inheriting
     * class, the operation is a no-op.
     */
    protected synchronized void updateValue() {
    }

    /**
     * Checks, if the file on the USB stick holds the current value.
     *
     * @return yes, if the stored value is up to date
     */
    @Override
    protected synchronized boolean usbStickFileIsUpToDate() {
        // The check compares content. Setting an equal string again does not make the file stale.
        return value.equals(persistentUsbStickValue);
    }

    /**
     * Marks the parameter and its related file as being persistent.
     */
    @Override
    protected synchronized void setUsbStickFileIsUpToDate() {
        persistentUsbStickValue = value;
    }

    /**
     * Checks, if the file in the internal flash holds the current value.
     *
     * @return yes, if the stored value is up to date
     */
    @Override
    protected final synchronized boolean internalFlashFileIsUpToDate() {
        return value.equals(persistentInternalFlashValue);
    }

    /**
     * Marks the parameter and its related file as being stored in the internal
     * flash.
     */
    @Override
    protected final synchronized void setInternalFlashFileIsUpToDate() {
        persistentInternalFlashValue = value;
    }

    /**
     * Marks the parameter and its related file as being stored in the internal
     * flash and initializes the internal state from the file.
     */
    @Override
    protected final synchronized void setInternalFlashFileIsUpToDate(FileInputStream fis) {
        // If reading fails, the flash copy is recorded as holding the backup value. The current
        // value is not touched here.
        String localValue = backupValue;

        try {
            localValue = readStringValue(fis);
        } catch (Exception e) {
            e.printStackTrace();
        }

        persistentInternalFlashValue = localValue;
    }

    /**
     * Appends value to the specified OutputStream.
     *
     * @param os The OutputStream
     */
    @Override
    protected synchronized void appendToStream(OutputStream os) throws Exception {
        // Layout is "String:<length>:<text>". For example, "abc" is written as "String:3:abc",
        // where the length is value.length().
        os.write("String:".getBytes());
        os.write(Integer.toString(value.length()).getBytes());
        os.write(":".getBytes());
        os.write(value.getBytes());
    }

    /**
     * Reads new string value from the specified InputStream.
     *
     * @param is The InputStream
     */
    @Override
    protected synchronized void retrieveFromStream(InputStream is) throws Exception {
        // The backup is taken before reading. If readStringValue throws, value keeps its old
        // content but backupValue already equals it.
        backupValue = value;
        value = readStringValue(is);
    }

    /**
     * Appends the string representation of this object to the specified StringBuffer.
     *
     * @param logString The StringBuffer where the information is appended
     */
    @Override
    public synchronized void appendToLogString(StringBuffer logString) {
        logString.append(" = \"");
        // A null value is logged as "". Values longer than 100 chars are cut, so a 150-char value
        // logs its first 100 chars followed by "..".
        if (null != value) {
            int maxChar = 100;
            logString.append(value, 0, Math.min(value.length(), maxChar));
            if (value.length() > maxChar) {
                logString.append("..");
            }
        }
        logString.append('"');
    }
}
