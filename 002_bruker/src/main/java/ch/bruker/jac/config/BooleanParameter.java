/*
 * Boolean parameter that keeps its current value along with several copies: a backup (the value
 * before the last setValue, used by revert), a snapshot, and the values last known to be in the
 * USB stick and internal flash files. The up-to-date checks compare the current value with those
 * copies. setValueAndUpdate sets the value, calls updateRelatedObjects, and then either saves
 * through conditionalSaveToFile or reverts. Each real change sets hasChangedValue and, when
 * eventLogQueue exists, queues the new value for pollEventLogQueue.
 */
package ch.bruker.jac.config;

import ch.bruker.util.BConversion;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BooleanParameter extends Parameter {

	/**
	 * Default value and display texts for true and false, consumed by the named constructor.
	 */
	public static class BooleanParameterRange {
		boolean defaultValue;
		String trueDescription;
		String falseDescription;
		
		public BooleanParameterRange (boolean defaultValue, String trueDescription, String falseDescription) {
			this.defaultValue = defaultValue;
			this.trueDescription = trueDescription;
			this.falseDescription = falseDescription;
		}
	}
	
    boolean value;
    boolean defaultValue;
    boolean backupValue;
    boolean persistentUsbStickValue;
    boolean persistentInternalFlashValue;
    boolean snapshotValue;
    
    /**
     * "-" is shown when no descriptions were given.
     */
    String falseDescription = "-";
    String trueDescription = "-";
   
    /**
     * Every copy starts at the default, so a new parameter counts as up to date with both files
     * and has nothing to revert.
     */
    public BooleanParameter (boolean defaultValue, ParameterStorageClass storageClass, ParameterAccessLevel accessLevel) {
    	super(Parameter.ParameterType.BOOL_PARAMETER, storageClass, "", accessLevel);

		this.defaultValue = defaultValue;
		value = defaultValue;
		
		this.defaultValue = defaultValue;
		this.backupValue = defaultValue;
		persistentUsbStickValue = defaultValue;
		persistentInternalFlashValue = defaultValue;
		snapshotValue = defaultValue;
    }

    public BooleanParameter (boolean defaultValue, 
    		String trueValueDescription, String falseValueDescription,
    		ParameterStorageClass storageClass, ParameterAccessLevel accessLevel) {
    	this(defaultValue, storageClass, accessLevel);

    	trueDescription = trueValueDescription;
    	falseDescription = falseValueDescription;
    }
    
    /**
     * Takes the default and descriptions from booleanParameterRange, which must be non-null.
     */
    public BooleanParameter (String name, GuiGroupDefinition guiGroupDefinition, 
            IsDefaultSelected isDefaultSelected, String displayedName, BooleanParameterRange booleanParameterRange, 
            ParameterStorageClass storageClass, ParameterAccessLevel accessLevel, ParameterLogType logType) {
        super(Parameter.ParameterType.BOOL_PARAMETER, storageClass, "", accessLevel);
        
    	setName(name);
        
		defaultValue = booleanParameterRange.defaultValue;
		value = booleanParameterRange.defaultValue;
		
		backupValue = booleanParameterRange.defaultValue;
		persistentUsbStickValue = booleanParameterRange.defaultValue;
		persistentInternalFlashValue = booleanParameterRange.defaultValue;
		snapshotValue = booleanParameterRange.defaultValue;
		
		falseDescription = booleanParameterRange.falseDescription;
		trueDescription = booleanParameterRange.trueDescription;
		
		setLogHeaderInfo(guiGroupDefinition, isDefaultSelected);
		setLogType(logType);
		setDisplayedName(displayedName);
	}
    
    /**
     * Returns this as BooleanParameter so construction calls can be chained.
     */
    public BooleanParameter addto (Configuration config) {
    	super.addto(config);
    	return this;
    }

    public final boolean isBoolParameter() { return true; }

    public synchronized String getValueDescription() {
    	return getValueDescription(getValue());
    }
    
    public final synchronized String getValueDescription(boolean value) {
        if (value== true) {
        	return trueDescription;
        } else {
        	return falseDescription;
        }
    }
    
    public final synchronized void setValueDescriptions(String trueValueDescription, String falseValueDescription) {
    	trueDescription = trueValueDescription;
    	falseDescription = falseValueDescription;
    }

	/**
	 * Returns null when there is no queue.
	 */
	public final synchronized Boolean pollEventLogQueue() {
		if (eventLogQueue != null) {
			return (Boolean)eventLogQueue.poll();
		} else {
			return null;
		}
	}

    public synchronized boolean getValue () {
    	return value;
    }

    public final synchronized boolean getDefaultValue () {
    	return defaultValue;
    }
    
    public final synchronized void takeSnapshot() {
    	snapshotValue = getValue();
    }

    /**
     * Goes through setValueInternal, so backupValue is left as it was, while a real change is
     * still flagged and queued.
     */
    public final synchronized boolean restoreSnapshot() {
    	setValueInternal(snapshotValue);
    	return true;
    }

    /**
     * Restores the value from before the last setValue. A second revert changes nothing further,
     * because backupValue is not updated.
     */
    public final synchronized boolean revert() {
    	setValueInternal(backupValue);
    	return true;
    }

    /**
     * If updateRelatedObjects fails, the value is reverted. If saving throws, the new value stays
     * but JAC_DEF_PARAMETER_WRITE_ERROR is returned.
     */
    public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(boolean value) {
        JacPublicDefinitions.ConfigurationError status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;
        setValue(value);

        status = updateRelatedObjects();

        if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK) {
                try {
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
    
    public synchronized void setValue (boolean value) {
    	// Each setValue overwrites the backup, so revert undoes only the most recent set.
    	backupValue = getValue();
    	setValueInternal(value);
    }
    
    protected synchronized void setValueInternal (boolean value) {
    	// Writing an equal value leaves hasChangedValue and the log queue untouched.
    	if (value != this.value) {	
    		hasChangedValue = true;
			if (eventLogQueue != null) {
				eventLogQueue.add(value);		
			}
    	}
    	this.value = value;
    }

    protected final synchronized boolean usbStickFileIsUpToDate() {
    	if (persistentUsbStickValue == getValue()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    protected final synchronized void setUsbStickFileIsUpToDate() {
    	persistentUsbStickValue = getValue();
    }
    
    protected final synchronized boolean internalFlashFileIsUpToDate() {
    	if (persistentInternalFlashValue == getValue()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    protected final synchronized void setInternalFlashFileIsUpToDate() {
    	persistentInternalFlashValue = getValue();
    }

    /**
     * Records the value found in the flash file as persisted. If reading fails the default is
     * assumed, so any other current value is then seen as not up to date.
     */
    protected final synchronized void setInternalFlashFileIsUpToDate(FileInputStream fis) {
    	boolean value = defaultValue;
    	try {
    		value = readBooleanValue(fis);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	persistentInternalFlashValue = value;
    }

    protected final synchronized void appendToStream(OutputStream os) throws Exception {
        boolean value = getValue();
        os.write("Bool:".getBytes());
        // OutputStream.write(int) emits one byte, so the record is "Bool:" plus a single value
        // byte.
        os.write(BConversion.booleanToInt(value));
    }

    protected final synchronized void retrieveFromStream(InputStream is) throws Exception {
    	boolean value = readBooleanValue(is);
    	// Uses setValue, so a loaded value can be reverted to the one held before loading.
    	setValue(value);
    }

    public final synchronized void appendToLogString(StringBuffer logString) {
        logString.append(" = ");
        logString.append(Boolean.toString(getValue()));
    }

}
