/*
 * Turns a written GMT timestamp into a running clock. updateRelatedObjects parses the string value
 * in GMT and stores its offset from the system clock, and every later read adds that offset to the
 * current system time. Until one parse succeeds, the getters report no time ("", null or -1). A
 * failed parse returns a type mismatch and keeps the previous offset and validity.
 */
package ch.bruker.jac.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This parameter calculates the difference between the GMT time given as its
 * value and the current system time. 
 */
public class RealTimeGmtParameter extends StringParameter
{
	public static final String JAC_REAL_TIME_PATTERN = "yyyy/MM/dd HH:mm:ss.SSS";
	/**
	 * Fixed to GMT and shared by parsing and by getValue(). getValue(TimeZone) builds its own
	 * formatter instead of changing this one.
	 */
	private final SimpleDateFormat timeFormat;
	
	private boolean validFlag;
	/**
	 * Milliseconds of the written GMT time minus the system time at parse. A value 5000 ms ahead
	 * of the clock gives 5000, so getGmt() later returns currentTimeMillis + 5000.
	 */
	private long diff;
	
	// ------------------------------------------------------------------------------------
	public RealTimeGmtParameter ()
	{
		super ("", ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_PUBLIC);
		timeFormat = new SimpleDateFormat (JAC_REAL_TIME_PATTERN);
		timeFormat.setTimeZone (TimeZone.getTimeZone ("GMT")); //$NON-NLS-1$
		diff = 0;
		validFlag = false;
	}

	// ------------------------------------------------------------------------------------
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects()
	{
		try {
			long systemTime = System.currentTimeMillis();
			Date date = timeFormat.parse (this.value);
			long globalTime =  date.getTime();
			diff = globalTime - systemTime;
			validFlag = true;
			return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		} catch (ParseException e) {
			return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_TYPE_MISMATCH;
		}
	}

	// ------------------------------------------------------------------------------------
	/**
	 * getValue overwrites the StringParameter's getValue to return the current
	 * date calculated back from the difference to the GMT time and the
	 * system time.
	 */
	@Override
	public synchronized String getValue ()
	{
		// Returns the extrapolated current time, not the string that was written, so two reads a
		// second apart differ by about a second.
		if (this.getGmtDate() != null) {
			return this.timeFormat.format (this.getGmtDate());
		} else {
			return "";  //$NON-NLS-1$
		}
	}

	// ------------------------------------------------------------------------------------
	public synchronized String getValue (TimeZone timeZone)
	{	
		if (this.getGmtDate() != null) {
			SimpleDateFormat localTimeFormat = new SimpleDateFormat (JAC_REAL_TIME_PATTERN);
			localTimeFormat.setTimeZone (timeZone);		
			return localTimeFormat.format (this.getGmtDate());
		} else {
			return "";  //$NON-NLS-1$
		}
		
	}
	
	// ------------------------------------------------------------------------------------
	/**
	 * 
	 * @return difference of the GMT time and the system's time
	 */
	public long getDifferenceToGmt ()
	{
		return this.diff;
	}
	
	// ------------------------------------------------------------------------------------
	public Date getGmtDate (long systemTime)
	{
		if (!validFlag) return null;
		return new Date (getGmt (systemTime));
	}
	
	public Date getGmtDate ()
	{
		if (!validFlag) return null;
		return new Date (getGmt());
	}

	public long getGmt (long systemTime)
	{
		// -1 signals that no timestamp has been parsed successfully yet.
		if (!validFlag) return -1;
		return systemTime + this.diff;
	}
	
	public long getGmt ()
	{
		if (!validFlag) return -1;
		return System.currentTimeMillis() + this.diff;
	}
	
	public boolean isValid () {
		return validFlag;
	}
}
