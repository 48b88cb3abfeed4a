package ch.bruker.jac.config;

import ch.bruker.util.BConversion;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for parameters of type double.
 * 
 */
public abstract class DoubleParameter extends Parameter 
{
	/**
	 * Current value of parameter.
	 */
	double value;
	
	/**
	 * Default value of parameter.
	 */
	double defaultValue;
	
	/**
	 * Backup value of parameter.
	 */
	double backupValue;
	
	/**
	 * Value of persistent usb stick file (i.e. the value most recently read from
	 * the usb stick or the last written value to the usb stick)
	 */
	double persistentUsbStickValue;
	
	/**
	 * Value of persistent internal flash file (i.e. the value most recently read from
	 * the internal flash or the last written value to the internal flash)
	 */
	double persistentInternalFlashValue;
	
	/**
	 * Snapshot value of parameter.
	 */
	double snapshotValue;
	
	/**
	 * Minimum value.
	 */
	double min;
	
	/**
	 * maximum value.
	 */
	double max;
	/**
	 * Display minimum value of parameter (for graphic interface).
	 */
	double displayedMin;
	
	/**
	 * Display maximum value of parameter (for graphic interface).
	 */
	double displayedMax;
	
	
	/**
	 * Step size.
	 */
	double stepSize;
	
	/*
	 * Number of bits needed for logging a value.
	 */
	int numLogBits;	
	
	/**
	 * Constructor.
	 */
	public DoubleParameter(double defaultValue, double min, double max, double stepSize, ParameterStorageClass storageClass, String format, ParameterAccessLevel accessLevel)
	{
		// The value, backup, snapshot and both persistent copies all start at the default, so the
		// file up-to-date checks pass until the value changes.
		super(ParameterType.DOUBLE_PARAMETER, storageClass, format, accessLevel);
		value = defaultValue;
		backupValue = defaultValue;
		this.defaultValue = defaultValue; 
		this.persistentUsbStickValue = defaultValue;
		this.persistentInternalFlashValue = defaultValue;
		this.snapshotValue = defaultValue; 
		this.min = min;
		this.max = max;
		this.displayedMin = min;
		this.displayedMax = max; 
		this.stepSize = stepSize;
		// Must run after min, max and stepSize are assigned, because the bit count is derived from
		// them.
		calculateLogParameters();
	}
	
	/**
	 * is DoubleParameter?
	 */
	@Override
	public final boolean isDoubleParameter()
	{
		return true;
	}

    /**
     * Sets numLogBits to the bit length of (step count + 3). For example, min 0, max 10 and step
     * 0.5 give 20 steps; 20 + 3 = 23 = 10111b, so 5 bits. A negative count never shifts to zero
     * and keeps the 32 set below.
     */
    private void calculateLogParameters() 
    {
		long numLogEntries = Math.round((max - min) / stepSize);
		numLogBits = 32;
		long tmp = numLogEntries + 3;
		for (int i = 0; i < 64; i++) 
		{
			if (tmp >> i == 0) {
				numLogBits = i;
				break;
			} 
		}
    }
	
	/**
	 * Overrides the computed bit count. Later calls to setMin or SetMax do not recompute it.
	 */
	public final synchronized void setNumLogBits(int numLogBits) 
	{
		this.numLogBits = numLogBits;
	}
	
	public final synchronized int getNumLogBits() 
	{
		return numLogBits;
	}

	/**
	 * Changes only the displayed range; setValue and setValueBestEffort still check against min
	 * and max.
	 */
	public final synchronized void setDisplayedRange(double min, double max)
	{
		displayedMin = min;
		displayedMax = max;
	}
	
	public final synchronized double getDisplayedMin()
	{
		return displayedMin;
	}
	
	public final synchronized double getDisplayedMax()
	{
		return displayedMax;
	}

	/**
	 * Polls value from log queue.
	 * 
	 * @return Value from logging queue or null (if queue is empty or does no exist).
	 */
	public final synchronized Double pollEventLogQueue()
	{
		// The queue holds the doubles that setValueInternal adds on each change.
		if (eventLogQueue != null)
			return (Double) eventLogQueue.poll();
		else
			return null;
	}

	/**
	 * Returns the value of the parameter.
	 * 
	 * @return Value of parameter.
	 */
	public final synchronized double getValue()
	{
		return value;
	}
	
	/**
	 * Returns the minimum value of the parameter.
	 * 
	 * @return Minimum value of parameter.
	 */
	public final synchronized double getMin()
	{
		return min;
	}
	
	/**
	 * Returns the maximum value of the parameter.
	 * 
	 * @return Maximum value of parameter.
	 */
	public final synchronized double getMax()
	{
		return max;
	}
	
	/**
	 * Returns the default value of the parameter.
	 * 
	 * @return default value of parameter.
	 */
	public final synchronized double getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * Returns the step size of the parameter.
	 * 
	 * @return Step size of parameter.
	 */
	public final synchronized double getStepSize()
	{
		return stepSize;
	}
	
	/**
	 * Take a snapshot of the actual value.
	 */
	public final synchronized void takeSnapshot()
	{
		snapshotValue = getValue(); 				// Read back by restoreSnapshot().
	}
	
	/**
	 * Restore the snapshot
	 */
	public final synchronized void restoreSnapshot()
	{
		// Bypasses the range check and leaves backupValue untouched.
		setValueInternal(snapshotValue); 		// Restore snapshot
	}
	
	/**
	 * Revert to backup value.
	 * 
	 * @return true if change has been applied to HW.
	 */
	@Override
	public final synchronized boolean revert()
	{
		// backupValue is not updated here, so a second revert writes the same value again. Always
		// reports true.
		setValueInternal(backupValue);
		return true;
	}
	
	/**
	 * Get a thread safe book keeping and execute setValueBestEffort() and updateRealtedObjects().
	 * 
	 * @param value which parameter should be set
	 * @return ConfigurationError of updateRealtedObjects()
	 */
	public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(double value)
	{
		JacPublicDefinitions.ConfigurationError status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;
		// The new value must be in place before updateRelatedObjects runs, because that call acts
		// on it. On failure, revert() restores the value that setValueBestEffort saved as backup.
		setValueBestEffort(value);
		status = updateRelatedObjects();
		
		if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK)
		{
			try
			{
				// Saving runs only after a successful update. A save exception is printed and does
				// not change the returned status.
				conditionalSaveToFile();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			revert();
		}
		
		return status;
	}
	
	/**
	 * Sets value. Fails if value is out of range.
	 * 
	 * @param value to set value to.
	 * @return Flag if value can be set within range.
	 */
	public synchronized boolean setValue(double value)
	{
		// Both bounds are inclusive. NaN fails both comparisons and is rejected.
		if(value >= getMin() && value <= getMax())
		{
			backupValue = getValue(); 				// Needed for undo functionality.
			setValueInternal(value); 				// Set new value into hardware.
			return true;
		}	
		return false;
	}

	/**
	 * Sets value. If the given value is above maximum or below minimum it is cut off.
	 * 
	 * @param value to set value to.
	 */
	public synchronized void setValueBestEffort(double value)
	{
		if(value < getMin())
		{
			value = getMin();
		}
		else if(value > getMax())
		{
			value = getMax();
		}
		
		// The backup is taken even when the new value equals the current one.
		backupValue = getValue(); 				// Needed for undo functionality.
		setValueInternal(value); 				// Set new value into hardware.
	}
	
	/**
	 * Sets the parameter value and adds the new value to the chronologic queue
	 * provided the new value is different from the old value.
	 * 
	 * @param the new value 
	 */
	protected synchronized void setValueInternal(double value)
	{
		// A queue entry is added only on an actual change; the field is assigned either way.
		if (eventLogQueue != null)
			if (this.value != value)
				eventLogQueue.add(value);

		this.value = value;
	}	
			
	
	/**
	 * Sets the minimum.
	 * 
	 * @param min
	 */
	protected final synchronized void setMin(double min)
	{
		// Does not clamp the current value or recompute numLogBits.
		this.min = min;
	}
	

	/**
	 * Sets the maximum.
	 * 
	 * @param max
	 */
	protected final synchronized void SetMax(double max)
	{
		this.max = max;
	}

	@Override
	protected final synchronized boolean usbStickFileIsUpToDate() 
	{
		// Exact comparison with the value last read from or written to the stick.
		if (persistentUsbStickValue == getValue())
			return true;
		else
			return false;
	}
	
	@Override
	protected final synchronized void setUsbStickFileIsUpToDate() 
	{
		persistentUsbStickValue = getValue();
	}
	
	@Override
	protected final synchronized boolean internalFlashFileIsUpToDate() 
	{
		if (persistentInternalFlashValue == getValue())
			return true;
		else
			return false;
	}
	
	@Override
	protected final synchronized void setInternalFlashFileIsUpToDate() 
	{
		persistentInternalFlashValue = getValue();
	}
	
	@Override
	protected final synchronized void setInternalFlashFileIsUpToDate(FileInputStream fis) 
	{
		// If the read fails, the default counts as the stored flash value.
		double value = defaultValue;
		try 
		{
			value = readDoubleValue(fis);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		persistentInternalFlashValue = value;
	}

	@Override
	protected final synchronized void appendToStream(OutputStream os) throws Exception 
	{
		double value = getValue();
		// The stream record is the ASCII tag "Double:" followed by the BConversion byte form of
		// the value.
		os.write("Double:".getBytes());
		os.write(BConversion.doubleToByteArray(value));
	}

	@Override
	protected final synchronized void retrieveFromStream(InputStream is) throws Exception 
	{
		double value = readDoubleValue(is);
		// A loaded value is clamped into the current range and becomes an undoable change.
		setValueBestEffort(value);
	}		
	
	@Override
	public final synchronized void appendToLogString(StringBuffer logString) 
	{
		logString.append(" = ");
		// The format field is placed inside "%...f", so ".3" gives "%.3f". No locale is passed, so
		// the default locale applies.
		logString.append(String.format("%" + format + "f", getValue()));
	}
		
	
}
