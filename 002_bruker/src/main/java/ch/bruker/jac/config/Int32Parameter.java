package ch.bruker.jac.config;

import ch.bruker.util.BConversion;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of an int Parameter. It provides basic functionality to modify the current
 * value of the parameter using different methods.
 */
public abstract class Int32Parameter extends Parameter
{
	/**
	 * Default value and limits of an Int32Parameter.
	 */
	public static class Int32ParameterRange
	{
		final int defaultValue;
		final int min;
		final int max;

		public Int32ParameterRange(int defaultValue, int min, int max)
		{
			this.defaultValue = defaultValue;
			this.min = min;
			this.max = max;
		}
	}

	/**
	 * Step size and format of an Int32Parameter.
	 */
	public static class Int32ParameterResolution
	{
		final int stepSize;
		final String format;

		public Int32ParameterResolution(int stepSize, String format)
		{
			this.stepSize = stepSize;
			this.format = format;
		}
	}

	protected int value;
	protected int defaultValue;

	private int
	backupValue,
	persistentUsbStickValue,
	persistentInternalFlashValue,
	snapshotValue;

	protected int
	min,
	max;

	protected int
	displayedMin,
	displayedMax;
	private int stepSize;

	/** Number of bits needed for logging a value. */
	private int numLogBits;

	/**
	 * Creates a new Int32Parameter with initial value <code>default_value</code> in the range
	 * [min, max]. The number of log bits is derived from the range and the step size.
	 *
	 * @param default_value initial value of the parameter
	 * @param min minimum allowed value for the parameter (lower bound)
	 * @param max maximum allowed value for the parameter (upper bound)
	 * @param step_size step size of the parameter
	 * @param isPersistent storage class of the parameter
	 * @param format formatting string, may be null
	 * @param accessLevel access level of the parameter
	 */
	public Int32Parameter (int default_value, int min, int max, int step_size, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
	{
		super(ParameterType.INT_PARAMETER, isPersistent, format, accessLevel);

		value = default_value;
		defaultValue = default_value;
		backupValue = default_value;
		persistentUsbStickValue = default_value;
		persistentInternalFlashValue = default_value;
		snapshotValue = default_value;
		this.min = min;
		this.max = max;
		this.displayedMin = min;
		this.displayedMax = max;
		this.stepSize = step_size;
		numLogBits = calculateNumLogBits(min, max, step_size);
	}

	public Int32Parameter (String name, GuiGroupDefinition guiGroupDefinition,
			IsDefaultSelected isDefaultSelected, String displayedName,
			Int32ParameterRange range, Int32ParameterResolution resolution,
			ParameterStorageClass storageClass, ParameterAccessLevel accessLevel, ParameterLogType logType)
	{
		this(range.defaultValue, range.min, range.max, resolution.stepSize, storageClass, resolution.format, accessLevel);
		setName(name);
		setLogHeaderInfo(guiGroupDefinition, isDefaultSelected);
		setLogType(logType);
		setDisplayedName(displayedName);
	}

	/**
	 * An Int32Parameter is always an integer parameter.
	 */
	public final boolean isIntParameter() {return true;}

	public final synchronized int getNumLogBits() { return numLogBits; }

	/**
	 * Sets the displayed range.
	 */
	public final synchronized void setDisplayedRange(int min, int max) {
		this.displayedMin = min;
		this.displayedMax = max;
	}

	public final synchronized int getDisplayedMin() { return displayedMin; }

	public final synchronized int getDisplayedMax() { return displayedMax; }

	/**
	 * Returns the oldest parameter change which has not yet been polled from the event log queue.
	 *
	 * @return value of the change, null if no more change events are pending or event logging is
	 * not enabled.
	 */
	public final synchronized Integer pollEventLogQueue() {
		if (eventLogQueue != null) {
			return (Integer) eventLogQueue.poll();
		}else{
			return null;
		}
	}

	public synchronized int getValue() { return this.value; }
	public final synchronized int getMin() { return this.min; }
	public final synchronized int getMax() { return this.max; }
	public final synchronized int getDefaultValue() { return this.defaultValue; }
	public final synchronized int getStepSize() { return stepSize; }

	public final synchronized void takeSnapshot() {
		snapshotValue = getValue();
	}
	public final synchronized void restoreSnapshot() {
		setValueInternal(snapshotValue);
	}

	@Override
	public final synchronized boolean revert()
	{
		setValueInternal(backupValue);
		return true;
	}

	public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(int new_value)
	{
		JacPublicDefinitions.ConfigurationError status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;

		this.setValueBestEffort(new_value);
		status = this.updateRelatedObjects();
		if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK)
		{
			try {
				this.conditionalSaveToFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			/* The related objects could not be updated,
			 * therefore revert back to the old value */
			this.revert();
		}
		return status;
	}

	/**
	 * Sets the current value of the parameter if <code>new_value</code> is within [min,max].
	 *
	 * @param new_value the value to assign to the parameter
	 * @return false if the value was rejected
	 */
	public synchronized boolean setValue(int new_value)
	{
		if (new_value >= this.getMin() && new_value <= this.getMax())
		{
			backupValue = this.getValue();
			return setValueInternal(new_value);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets the value, bounded to min and max.
	 *
	 * @param new_value the value to assign to the parameter
	 */
	public synchronized void setValueBestEffort(int new_value)
	{
		if (new_value < this.getMin())
		{
			new_value = this.getMin();
		}
		else if (new_value > this.getMax())
		{
			new_value = this.getMax();
		}

		backupValue = getValue();
		setValueInternal(new_value);
	}

	/**
	 * Assigns a value to the parameter without range check. If event logging
	 * is enabled and the value changes, the new value is queued for the event log.
	 *
	 * @param new_value new value of the parameter
	 */
	protected synchronized boolean setValueInternal(int new_value)
	{
		if (value != new_value) {
			hasChangedValue = true;
			if (eventLogQueue != null) {
				eventLogQueue.add(new_value);
			}
		}
		value = new_value;
		return true;
	}

	protected synchronized boolean usbStickFileIsUpToDate(){
		return persistentUsbStickValue == getValue();
	}

	protected final synchronized boolean internalFlashFileIsUpToDate(){
		return persistentInternalFlashValue == getValue();
	}

	protected synchronized void setUsbStickFileIsUpToDate(){
		persistentUsbStickValue = getValue();
	}

	protected final synchronized void setInternalFlashFileIsUpToDate(){
		persistentInternalFlashValue = getValue();
	}

	protected final synchronized void setInternalFlashFileIsUpToDate(FileInputStream fis){
		int value;
		try {
			value = (int) readLongValue(fis);
		}catch (Exception e){
			value = defaultValue;
			e.printStackTrace();
		}
		persistentInternalFlashValue = value;
	}

	/**
	 * Append the value to an OutputStream, prefixed by "Int:", as LongParameter does.
	 */
	protected final synchronized void appendToStream (OutputStream os) throws Exception
	{
		os.write("Int:".getBytes());
		os.write(BConversion.longToByteArray(getValue()));
	}

	protected final synchronized void retrieveFromStream (InputStream is) throws Exception
	{
		this.setValueBestEffort((int) readLongValue(is));
	}

	@Override
	public synchronized void appendToLogString(StringBuffer logString) {
		logString.append(" = ");
		logString.append(String.format("%" + (format == null ? "" : format) + "d", getValue()));
	}
}
