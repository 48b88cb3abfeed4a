package ch.bruker.jac.config;

import ch.bruker.util.BConversion;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for parameters of type float.
 *
 */
public abstract class FloatParameter extends Parameter
{
	float value;
	float defaultValue;
	float backupValue;
	float persistentUsbStickValue;
	float persistentInternalFlashValue;
	float snapshotValue;
	float min;
	float max;
	float displayedMin;
	float displayedMax;
	float stepSize;

	/*
	 * Number of bits needed for logging a value.
	 */
	int numLogBits;

	/**
	 * Constructor.
	 */
	public FloatParameter(float defaultValue, float min, float max, float stepSize, ParameterStorageClass storageClass, String format, ParameterAccessLevel accessLevel)
	{
		super(ParameterType.FLOAT_PARAMETER, storageClass, format, accessLevel);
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
		numLogBits = calculateNumLogBits(min, max, stepSize);
	}

	@Override
	public final boolean isFloatParameter()
	{
		return true;
	}

	/**
	 * With {@link FloatPrecision#SINGLE} the value is logged with all 32 bits, whatever the step size.
	 */
	public final synchronized void setLogFloatPrecision(FloatPrecision precision)
	{
		numLogBits = 32;
	}

	public final synchronized int getNumLogBits()
	{
		return numLogBits;
	}

	/**
	 * @return true if the format carries its own conversion character (e.g. ".2e") and is used
	 * as it is, not followed by "f"
	 */
	public synchronized boolean hasSpecialFloatFormat()
	{
		return format != null && !format.isEmpty() && Character.isLetter(format.charAt(format.length() - 1));
	}

	public final synchronized void setDisplayedRange(float min, float max)
	{
		displayedMin = min;
		displayedMax = max;
	}

	public final synchronized float getDisplayedMin()
	{
		return displayedMin;
	}

	public final synchronized float getDisplayedMax()
	{
		return displayedMax;
	}

	/**
	 * Polls value from log queue.
	 *
	 * @return Value from logging queue or null (if queue is empty or does no exist).
	 */
	public final synchronized Float pollEventLogQueue()
	{
		if (eventLogQueue != null)
			return (Float) eventLogQueue.poll();
		else
			return null;
	}

	public synchronized float getValue()
	{
		return value;
	}

	public final synchronized float getMin()
	{
		return min;
	}

	public final synchronized float getMax()
	{
		return max;
	}

	public final synchronized float getDefaultValue()
	{
		return defaultValue;
	}

	public final synchronized float getStepSize()
	{
		return stepSize;
	}

	public final synchronized void takeSnapshot()
	{
		snapshotValue = getValue();
	}

	public final synchronized void restoreSnapshot()
	{
		setValueInternal(snapshotValue);
	}

	@Override
	public final synchronized boolean revert()
	{
		setValueInternal(backupValue);
		return true;
	}

	/**
	 * Sets the value back to the default value.
	 */
	public synchronized void resetToDefault()
	{
		setValueBestEffort(defaultValue);
	}

	/**
	 * Executes setValueBestEffort() and updateRelatedObjects(), reverting when the update fails.
	 *
	 * @param value which parameter should be set
	 * @return ConfigurationError of updateRealtedObjects()
	 */
	public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(float value)
	{
		JacPublicDefinitions.ConfigurationError status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;
		setValueBestEffort(value);
		status = updateRelatedObjects();

		if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK)
		{
			try
			{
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
	 * @return Flag if value can be set within range.
	 */
	public synchronized boolean setValue(float value)
	{
		if(value >= getMin() && value <= getMax())
		{
			backupValue = getValue();
			setValueInternal(value);
			return true;
		}
		return false;
	}

	/**
	 * Sets value. If the given value is above maximum or below minimum it is cut off.
	 */
	public synchronized void setValueBestEffort(float value)
	{
		if(value < getMin())
		{
			value = getMin();
		}
		else if(value > getMax())
		{
			value = getMax();
		}

		backupValue = getValue();
		setValueInternal(value);
	}

	/**
	 * Sets the parameter value and adds the new value to the event log queue
	 * provided the new value is different from the old value.
	 */
	protected synchronized void setValueInternal(float value)
	{
		if (Float.compare(this.value, value) != 0) {
			hasChangedValue = true;
			if (eventLogQueue != null)
				eventLogQueue.add(value);
		}
		this.value = value;
	}

	@Override
	protected final synchronized boolean usbStickFileIsUpToDate()
	{
		return Float.compare(persistentUsbStickValue, getValue()) == 0;
	}

	@Override
	protected final synchronized void setUsbStickFileIsUpToDate()
	{
		persistentUsbStickValue = getValue();
	}

	@Override
	protected final synchronized boolean internalFlashFileIsUpToDate()
	{
		return Float.compare(persistentInternalFlashValue, getValue()) == 0;
	}

	@Override
	protected final synchronized void setInternalFlashFileIsUpToDate()
	{
		persistentInternalFlashValue = getValue();
	}

	@Override
	protected final synchronized void setInternalFlashFileIsUpToDate(FileInputStream fis)
	{
		float value = defaultValue;
		try
		{
			value = readFloatValue(fis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		persistentInternalFlashValue = value;
	}

	/**
	 * The record is the ASCII tag "Float:" followed by the 4 bytes of the value.
	 */
	@Override
	protected final synchronized void appendToStream(OutputStream os) throws Exception
	{
		os.write("Float:".getBytes());
		os.write(BConversion.longToByteArray(Float.floatToIntBits(getValue()), 4));
	}

	private static float readFloatValue(InputStream is) throws Exception
	{
		return Float.intBitsToFloat((int) readNumber(is, "Float:", 4));
	}

	@Override
	protected final synchronized void retrieveFromStream(InputStream is) throws Exception
	{
		setValueBestEffort(readFloatValue(is));
	}

	@Override
	public final synchronized void appendToLogString(StringBuffer logString)
	{
		logString.append(" = ");
		String f = format == null ? "" : format;
		logString.append(String.format("%" + f + (hasSpecialFloatFormat() ? "" : "f"), getValue()));
	}
}
