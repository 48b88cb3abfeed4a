package ch.bruker.jac.config;

import ch.bruker.util.BConversion;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of a long Parameter. It provides basic functionality to modify the current
 * value of the parameter using different methods.
 */
public abstract class LongParameter extends Parameter
{

	protected long value;
	protected long defaultValue;

	private long 
	backupValue,
	persistentUsbStickValue,
	persistentInternalFlashValue,
	snapshotValue;

	protected long 
	min,
	max;

	protected long 
	displayedMin,
	displayedMax;
	private long stepSize;

	private long numLogBytes = 4;   // 1 - 4 bytes for writing parameter change events into log file (depending on range)

	/**
	 * Constructor which creates a new LongParameter object with initial value 
	 * <code>default_value</code> and parameter min value <code>min</code> and 
	 * max value of <code>max</code>. The number of log bytes is derived from
	 * the range and the step size.
	 *
	 * @param default_value initial value of the parameter
	 * @param min minimum allowed value for the parameter (lower bound)
	 * @param max maximum allowed value for the parameter (upper bound)
	 * @param step_size step size of the parameter
	 * @param isPersistent storage class of the parameter
	 * @param format formatting string
	 * @param accessLevel access level of the parameter
	 */
	public LongParameter (long default_value, long min, long max, long step_size, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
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
		numLogBytes = 4;
		// Number of steps in the range. With min 0, max 1000 and step 1 this is 1000 entries,
		// which needs 2 bytes. A step size of 0 gives an infinite quotient, which rounds to
		// Long.MAX_VALUE, so the width stays 4.
		long numLogEntries = Math.round((double)(max-min)/step_size);
		for (long numBytes=1; numBytes<5; ++numBytes) {
			// Example for 1 byte: 256-3 = 253 is not above 1000. For 2 bytes: 65536-3 = 65533 is
			// above it, so 2 bytes are taken. If no width up to 4 bytes fits, the 4 set above is
			// kept.
			if ((1L<<8*numBytes)-3 > numLogEntries) { // -3 because of -1, and numeric limits
				numLogBytes = numBytes;
				break;
			}
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * A LongParameter is always an integer parameter.
	 */
	public final boolean isIntParameter() {return true;}

	// ---------------------------------------------------------------------------------------------------------------------------------------
	public final synchronized void setLogHeaderInfo (String logGroupName, final int positionInGroup, final int numLogBytes) {
		// The given width replaces the one derived from the range in the constructor.
		this.numLogBytes = numLogBytes;
		setLogHeaderInfo(logGroupName,positionInGroup);
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * This method sets the number of bytes to be used for logging the parameters raw value. 
	 * It is synchronized to secure event logging. 
	 * 
	 * @param numLogBytes (1,2 or 4)
	 */
	public final synchronized void setNumLogBytes(final long numLogBytes) {
		this.numLogBytes = numLogBytes;
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * This method is synchronized to avoid setNumLogBytes() while running
	 * event log
	 */
	public final synchronized long getNumLogBytes() { return numLogBytes; }

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Sets the displayed range.
	 */
	public final synchronized void setDisplayedRange(long min, long max) {
		this.displayedMin = min;
		this.displayedMax = max;
	}

	/**
	 * Returns the lower bound of the displayed range.
	 */
	public final synchronized long getDisplayedMin() { return displayedMin; }

	/**
	 * Returns the upper bound of the displayed range.
	 */
	public final synchronized long getDisplayedMax() { return displayedMax; }

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Returns the oldest parameter change which has not yet been polled from the event log queue.
	 *  
	 * @return long value of the change,
	 * null if no more change events are pending or event logging is not enabled. 
	 */
	public final synchronized Long pollEventLogQueue() {
		if (eventLogQueue != null) {
			// setValueInternal queues values as Long, so the cast matches what this class adds.
			return (Long) eventLogQueue.poll();
		}else{
			return null;
		}
	}

	/**
	 * Returns the current value of the parameter regardless if it is 
	 * volatile or persistent.
	 * 
	 * @return current parameter value
	 */
	public synchronized long getValue() { return this.value; }
	public final synchronized long getMin() { return this.min; }
	public final synchronized long getMax() { return this.max; }
	public final synchronized long getDefaultValue() { return this.defaultValue; }
	public final synchronized long getStepSize() { return stepSize; }

	public final synchronized void takeSnapshot() {
		// The snapshot is kept apart from backupValue. Restoring it skips the range check and
		// leaves backupValue unchanged.
		snapshotValue = getValue();
	}
	public final synchronized void restoreSnapshot() {
		setValueInternal(snapshotValue);
	}

	@Override
	public final synchronized boolean revert()
	{
		// backupValue holds the value from before the last setValue or setValueBestEffort.
		// Reverting does not update it, so a second revert gives the same value. No range check is
		// made.
		setValueInternal(backupValue);
		return true;
	}

	public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(long new_value)
	{
		JacPublicDefinitions.ConfigurationError status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;

		// The value is assigned before updateRelatedObjects runs, because subclasses read
		// getValue() there.
		this.setValueBestEffort(new_value);
		status = this.updateRelatedObjects();
		if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK)
		{
			try {
				// The value is saved only after the related objects accept it. A save failure is
				// only printed, and JAC_DEF_OK is still returned.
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
	 * Sets the current value of the parameter. Sanity checks are made by this method 
	 * to make sure that the <code>new_value</code> is within the bounds [min,max] 
	 * allowed for the parameter.
	 * 
	 * @param new_value the value to assign to the parameter
	 */
	public synchronized boolean setValue(long new_value)
	{
		// Both bounds are inclusive. A rejected value leaves both value and backupValue untouched.
		if (new_value >= this.getMin() && new_value <= this.getMax())
		{
			// The previous value is remembered only for accepted writes, so revert() can restore
			// it.
			backupValue = this.getValue();
			return setValueInternal(new_value);
		}
		else
		{
			return false;	
		}
	}

	/**
	 * Sets the value of the parameter to best effort of the specified <code>new_value</code>.
	 * Best effort means that if the specified <code>new_value</code> is out of range, the 
	 * minimum or maximum value of the parameter range is taken, depending on which bound 
	 * is exceeded.
	 * 
	 * @param new_value the value to assign to the parameter
	 */
	public synchronized void setValueBestEffort(long new_value)
	{
		// The value is clamped, not rejected. With min 0 and max 100, a write of 150 stores 100
		// and -5 stores 0.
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
	protected synchronized boolean setValueInternal(long new_value)
	{
		// Only real changes are queued. Writing the same value twice adds one entry.
		if (eventLogQueue != null && value != new_value) {
			eventLogQueue.add((long) new_value);
		}
		value = new_value;
		return true;
	}

	/**
	 * Changing a bound does not clamp the current value.
	 */
	protected final synchronized void setMin (long min) {
		this.min = min;
	}

	protected final synchronized void setMax (long max) {
		this.max = max;
	}

	// --------------------------------------------------------------
	/**
	 * Accessing persistent parameter values
	 * is synchronized to avoid synchronization hassles.
	 * 
	 * @return true if parameter's value is already saved in this version
	 * to persistent storage on the usbStick
	 */
	protected synchronized boolean usbStickFileIsUpToDate(){
		// The value counts as saved when the last value written to the USB stick equals the
		// current value.
		if (persistentUsbStickValue == getValue()) return true;
		return false;
	}

	// --------------------------------------------------------------
	/**
	 * Accessing persistent parameter values
	 * is synchronized to avoid synchronization hassles.
	 * 
	 * @return true if parameter's value is already saved in this version
	 * to persistent storage on the internal flash
	 */
	protected final synchronized boolean internalFlashFileIsUpToDate(){
		if (persistentInternalFlashValue == getValue()) return true;
		return false;
	}

	// --------------------------------------------------------------
	/**
	 * Accessing persistent parameter values
	 * is synchronized to avoid synchronization hassles.
	 */
	protected synchronized void setUsbStickFileIsUpToDate(){
		persistentUsbStickValue = getValue();
	}

	// --------------------------------------------------------------
	/**
	 * Accessing persistent parameter values
	 * is synchronized to avoid synchronization hassles.
	 */
	protected final synchronized void setInternalFlashFileIsUpToDate(){
		persistentInternalFlashValue = getValue();
	}

	// --------------------------------------------------------------
	/**
	 * Accessing persistent parameter values
	 * is synchronized to avoid synchronization hassles.
	 */
	protected final synchronized void setInternalFlashFileIsUpToDate(FileInputStream fis){
		long value;
		
		// Reads long value from FileInputStream, uses default value in case of an Exception 
		try {
			value = readLongValue(fis);
		}catch (Exception e){
			// If the stored value cannot be read, the default is taken as the stored one. A
			// differing current value then counts as not up to date.
			value = defaultValue;
			e.printStackTrace();
		}		
		persistentInternalFlashValue = value;
	}

	/**
	 * Append the value of this LongParameter to an OutputStream,
	 * prefixed by "Int:".
	 *
	 * @throws Exception
	 */
	protected final synchronized void appendToStream (OutputStream os) throws Exception
	{
		long value = getValue();
		// Layout: the ASCII prefix "Int:" followed by the bytes from BConversion.longToByteArray.
		os.write("Int:".getBytes());
		os.write(BConversion.longToByteArray(value));
	}

	// -------------------------------------------------------------------------
	// Extract the value of a LongParameter from an inputStream
	// --------------------------------------------------------------
	protected final synchronized void retrieveFromStream (InputStream is) throws Exception
	{
		long value = readLongValue(is);
		// A stored value outside the current range is clamped, and the previous value becomes the
		// backup.
		this.setValueBestEffort(value);
	}

	@Override
	public synchronized void appendToLogString(StringBuffer logString) {

		logString.append(" = ");
		// format is placed between '%' and 'd', e.g. "5" yields "%5d".
		logString.append(String.format("%"+format+"d",getValue()));
	}
}
