package ch.bruker.jac.logger;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.ConfigurationLoggerIfc;
import ch.bruker.jac.config.DoubleParameter;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.ErrorParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.jac.config.SystemInfoParameter;
import ch.bruker.jac.logic.BTimer;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;
import ch.bruker.util.Bis;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Periodically logs a set of parameters, together with event-based parameters, errors
 * and system information, into system log files.
 */
public class ParameterLogger {

	public static final String OUTPUT_FOLDER_NAME = "system_logs";

	/**
	 * This is the tick period in seconds. The timer uses INTERVAL*1000 ms and hwTime advances by
	 * INTERVAL per tick.
	 */
	public final static int INTERVAL = 2;
	/**
	 * This is 43200 seconds of hardware time, which is 21600 ticks at INTERVAL 2.
	 */
	public final static int ROTATE_INTERVAL = 12 * 3600;
	public final static int MEMORY_LIMIT = 20 * 1048576; // 20MB
	
	private DataLogger dataLogger = null;              // class that's responsible for storing the static and variable logging data
	
	private RealTimeGmtParameter    realTimeGmtParameter;	// parameter: current GMT time as provided by an external time server
	private SimpleInt32Parameter    hwTimeParameter;		// parameter: JAC's internal hardware time counter
	private StringParameter         timeZoneParameter;      // parameter: JAC's time zone
	private StringParameter         bisParameter;           // parameter: JAC's BIS file 
	private int hwTime;                                   // value: JAC's internal hardware time in seconds 
	private int currentLogStartHwTime;                    // value: JAC's internal hardware time in seconds of the last log file swap
	
	private Timer loggingTimer = null;                    // used for calling the periodic logging in the logging task below   
	private final LoggingTask loggingTask = new LoggingTask();
	
	private Map<String, Parameter> periodicallyLoggedParamMap = new TreeMap<String, Parameter>(); // the list of logged parameters
	private Map<String, Parameter> eventLoggedParamMap = new TreeMap<String, Parameter>(); // the list of event-logged parameters
	
	private ErrorParameter.ErrorMessageBoxParameter   errorMessageBoxParameter; // parameter for accessing the error message box
	private SystemInfoParameter 					  systemInfoParameter;      // parameter for system information
	
	private Vector<AbstractLoggedParam> periodicallyLoggedParams; // vector of logged parameters 
	private Vector<AbstractLoggedParam> eventBasedLoggedParams;   // vector event-logged parameters 
	
	/**
	 * Output stays disabled until resumePermanentLogging is called.
	 */
	private boolean isOutputAllowed = false;
	public boolean hasRealTimeGmtEverBeenWritten = false;
	
	private boolean hasValidSystemInfoBeenWrittenForThisLogfile = false;
	
	/** 
	 * The ending of the log files.
	 */
	public final static String SYSTEM_LOG_FILE_ENDING = ".zip";
	
	/**
	 * A filename filter for obtaining only system log files from a system log folder 
	 */
	public static class SystemLogFilter extends BFileUtil.FileEndingFilter {
		public SystemLogFilter() {
			super( SYSTEM_LOG_FILE_ENDING );
		}
	}
		
	/**
     * Constructor
     * 
     * Creates a hardware time parameter so that it can be logged together with the other parameters 
     */
    public ParameterLogger( ConfigurationLoggerIfc configuration ) {
    	
    	// The counter starts at 0 with range 0..Integer.MAX_VALUE and is stored non-volatile so it
    	// survives restarts.
    	hwTimeParameter = new SimpleInt32Parameter( 0, 0, Integer.MAX_VALUE, 1,
    				Parameter.ParameterStorageClass.NON_VOLATILE, null, Parameter.ParameterAccessLevel.PAR_PRIVATE );
    	configuration.addParameter(  "HARDWARE_TIME", hwTimeParameter );
    }
    
	/**
	 * Initializes the parameter logger
	 * @param configuration a reference to the configuration
	 */
    public synchronized void initialize( ConfigurationLoggerIfc configuration ) {
    	
    	// read in the parameters that are required to create a log file
		realTimeGmtParameter =  (RealTimeGmtParameter)  configuration.getParameter(   "REAL_TIME_GMT" );
		timeZoneParameter =     (StringParameter)       configuration.getParameter(   "TIME_ZONE" );
		bisParameter =          (StringParameter)       configuration.getParameter(   "APPLICATION_BIS" );
    }
    
    /**
     * Called when a new set of logged parameters is about to be established.
     * Stops the current logging and rearranges the infrastructure to perform logging of a new set of parameters.
     * 
     * @param newPeriodicallyLoggedParamSet new set of periodically sampled log-parameters
     * @param newEventBasedLoggedParamSet new set of event-triggered in-sync-sampled log-parameters
     * @param errorMessageBoxParameter the parameter for accessing the error message box  
     * @param systemInfoParameter the parameter for the system information
     */
    public synchronized void loggedParameterSetChanged(
    		Vector<Parameter> newPeriodicallyLoggedParamSet,
    		Vector<Parameter> newEventBasedLoggedParamSet, 
    		ErrorParameter.ErrorMessageBoxParameter errorMessageBoxParameter,
    		SystemInfoParameter systemInfoParameter
    		) {
    	
    	// First, stop the logging
    	if( dataLogger!=null ) {
    		try {
				dataLogger.close( getTimeReference() );
				dataLogger = null;
			}
    		catch ( IOException e ) {
				e.printStackTrace();
			}
    	}
    	    	
    	// Nothing to do if no parameter to log
		if( newPeriodicallyLoggedParamSet.isEmpty() )
			return;
    	
		BUtil.println( "Changing set of logged parameters" );
    	
		// transform the list of log parameters into a map so as to look up 
		// the current parameter value using the parameter's name
    	periodicallyLoggedParamMap.clear();
    	// The maps are keyed by name, so with duplicate names the later parameter wins.
    	for( Parameter param : newPeriodicallyLoggedParamSet ) {
    		periodicallyLoggedParamMap.put( param.getName(), param );
    	}
    	eventLoggedParamMap.clear();
    	for( Parameter param : newEventBasedLoggedParamSet ) {
    		eventLoggedParamMap.put( param.getName(), param );
    	}
    	
    	this.errorMessageBoxParameter = errorMessageBoxParameter;
    	this.systemInfoParameter = systemInfoParameter;
    	
    	periodicallyLoggedParams = convertToLoggedParams( newPeriodicallyLoggedParamSet );
    	eventBasedLoggedParams = convertToLoggedParams( newEventBasedLoggedParamSet );
    	String[] guiGroups = extractGuiGroups( newPeriodicallyLoggedParamSet );
    	
    	// Create the log headers, containing the information on the log parameters
		String generator = getGenerator();
		String hardwareId = getHardwareId();
		
		// Either value is null when the BIS cannot be parsed, and then no logger is created for
		// this set.
		if( generator!=null && hardwareId!=null ) {

	    	XmlHeader xmlHeader = new XmlHeader( generator, hardwareId, getVersion(), guiGroups, periodicallyLoggedParams, eventBasedLoggedParams );

	    	// create a data logger using the log parameters
			
			File permOutputFolder = new File( JacUtil.JAC_LOG_USB_FLASH_PATH + getHardwareId(), OUTPUT_FOLDER_NAME );
			File tempOutputFolder = new File( JacUtil.JAC_LIVELOG_RAM_TEMP_PATH );

			// The timer is created only once. hwTime is read from the stored parameter only at
			// that point, so later parameter-set changes continue the running counter instead of
			// reloading it.
			if( loggingTimer==null ) {
		        loggingTimer = new BTimer( "Logging timer" , true );
		        loggingTimer.scheduleAtFixedRate( loggingTask, 0, ParameterLogger.INTERVAL*1000 );
		        hwTime = hwTimeParameter.getValue();
			}
			
			try {
				dataLogger = new DataLogger( permOutputFolder, tempOutputFolder, xmlHeader, getTimeReference() );
				// This is the reference point for the time-based rotation criterion.
				currentLogStartHwTime = hwTime;
				// This is reset so the new file receives its own valid system info entry.
				hasValidSystemInfoBeenWrittenForThisLogfile = false;
				// The output enable state carries over to each newly created logger.
				if( isOutputAllowed )
					dataLogger.enableOutput();
				// Forced entries make every new file start with one event line and one system info
				// entry.
				logEvents( true );
				logSystemInfo( true );
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			BUtil.println( "Set of logged parameters changed" );
		}
		else {
			BUtil.println( "Error: The parameter logger could not start to log a new parameter set as required information could not be parsed from BIS" );
		}
    }
	
    /**
     * stops the regular log file generation and flushes any data to disk
     * @param isOneLastSaveAllowed set to true if an interim save (of the current data) is o.k.
     */
    public synchronized void stopPermanentLogging( boolean isOneLastSaveAllowed ) {
    	BUtil.println( "Stopping permanent logging" );
    	
    	if( dataLogger!=null ) {
        	// Without a last save, output is disabled before rotating so that closing the file
        	// writes nothing more. With a last save, rotation runs while output is still enabled.
        	// In both cases isOutputAllowed ends false, so resumePermanentLogging is needed to
        	// write again.
        	if ( ! isOneLastSaveAllowed) {
            	dataLogger.disableOutput();
            	isOutputAllowed = false;
        	}
    		// Rotation reopens a file, so dataLogger stays non-null after stopping.
    		this.rotateLogfiles( getTimeReference() );
    		if ( isOneLastSaveAllowed) {
    			// The hardware time is stored through setValueAndUpdate here, whereas the timer
    			// task only calls setValue.
    			hwTimeParameter.setValueAndUpdate( hwTime );
            	dataLogger.disableOutput();
            	isOutputAllowed = false;    			
    		}
    	}
    }
    	
    /**
     * resumes the regular log file generation
     */
    public synchronized void resumePermanentLogging() {
    	BUtil.println( "Resuming permanent logging" );
    	
    	if( dataLogger!=null )
    		dataLogger.enableOutput();
		// The flag is set even when no logger exists, so a logger created later by
		// loggedParameterSetChanged gets output enabled.
		isOutputAllowed = true;
    }

    private String getVersion() {
    	return "1.0";
    }
    
	private String getGenerator() {
    	String generator = null;
    	try{
            // Any exception here, such as a missing "Type" group or an empty list, yields null,
            // which blocks logger creation.
            Bis bis = new Bis( bisParameter.getValue().getBytes() );
            // the generator is the first integer entry of the BIS "Type" group
            List<Bis.Group> typeGroups = bis.getGroupList( "Type" );         
            Bis.Group typeGroup = typeGroups.get( 0 );
            generator = Integer.toString( typeGroup.getIntegerEntry( 0 ) );  
    	}
    	catch( Exception e ){    		
    	}
    	return generator;    	
	}

	private String getHardwareId() {
    	String hardwareId = null;
    	try{
            Bis bis = new Bis( bisParameter.getValue().getBytes() );      
            hardwareId = bis.productionGroup.getProductID() + "_" + bis.productionGroup.getSerialNumber();
    	}
    	catch( Exception e ){    		
    	}
    	return hardwareId;     
	}

	private TimeReference getTimeReference() {
		return new TimeReference( hwTime, getTimeServerGmt() , getTimeZone() );
    }
    
    private Date getTimeServerGmt() {
    	
    	// This returns null until initialize has loaded the parameter.
    	return ( realTimeGmtParameter==null )? null : realTimeGmtParameter.getGmtDate();
    }
    
	private TimeZone getTimeZone() {

		// Java's TimeZone.getTimeZone falls back to GMT for an unrecognized ID.
		return TimeZone.getTimeZone( timeZoneParameter.getValue() );
	}

	/**
	 * Rotates the logfiles.
	 * The opened log file is closed and completed including the addition of the (final) system information
	 * and another log file is opened immediately after.
	 * @param timeReference the time reference used for closing the current log file
	 */
	private void rotateLogfiles( TimeReference timeReference ) {
		// System info is logged before closing so that a file that never received valid info still
		// gets a forced entry. The call does nothing if valid info was already written.
		try {
			logSystemInfo( true );
			BUtil.println( "Rotating logfiles" );
			dataLogger.close( timeReference );
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reopening is attempted even if closing failed. It resets the rotation start time and the
		// system info flag for the new file.
		try {
			dataLogger.reopen( null );
			this.currentLogStartHwTime = hwTime;
			hasValidSystemInfoBeenWrittenForThisLogfile = false;
			logEvents( true );
			logSystemInfo( true );
			BUtil.println( "Logfiles rotated" );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Handler for the timer event
     * Collects the parameter data and passes it to the data logger, advances the 
     * hardware time and rotates the log files when necessary
     */
    private class LoggingTask extends TimerTask {

    	@Override
		public void run() {
    		// Holding the outer lock serializes each tick with the public synchronized methods.
    		// Because loggedParameterSetChanged holds this lock while scheduling, the immediate
    		// first run waits until hwTime has been loaded.
    		synchronized( ParameterLogger.this ) {
    			try {
    				if( dataLogger!=null ) {
		    			// fetch all parametric data 
    					logEvents( false );
    					logErrors();
    					logSystemInfo( false );
    					dataLogger.logPeriodicalData( hwTime, fetchParameterValues( periodicallyLoggedParams, periodicallyLoggedParamMap ) );
    				}
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			
    			// hwTime advances every tick, even with no logger or after an I/O error, so it
    			// keeps counting seconds.
    			hwTime += INTERVAL;
    			
    			// update the hardware time parameter
			    hwTimeParameter.setValue( hwTime );
			    
			    // The time reference is written at most once per instance, and only once GMT is
			    // valid. The flag is not reset on rotation.
			    if( ! hasRealTimeGmtEverBeenWritten ) {
				    if( realTimeGmtParameter.isValid() && dataLogger!=null ) {
				    	try {
							dataLogger.logTimeReference( getTimeReference() );
							hasRealTimeGmtEverBeenWritten = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
				    }
			    }
			    
    			// create new logfiles if appropriate
    			if( isRotationNecessary() ) {
    				rotateLogfiles( getTimeReference() );
    			}
    		}
    	}
    }
    
	/**
	 * Returns true if it's necessary to rotate the log files.
	 * A switch of the log files is necessary when 
	 * 	a) a certain time interval has passed since the previous switch 
	 * 	b) the current log file has grown above a certain size
	 */
	private boolean isRotationNecessary() {
		// The difference must be strictly greater, so with INTERVAL 2 rotation happens on the
		// 21601st tick after the file started, when the difference is 43202.
		boolean timeCriterion = dataLogger!=null && (hwTime-currentLogStartHwTime)>ROTATE_INTERVAL; 
		// The size limit is 20971520 bytes.
		boolean fileSizeCriterion = dataLogger!=null && dataLogger.getLogfileSize() > MEMORY_LIMIT;
		
		return ( timeCriterion || fileSizeCriterion );		 
	}
	
	/**
	 * This method (1) obtains the set of log parameters that have an event log element on top
	 * of their event log queue, (2) obtains the top element from their event log queue and 
	 * (3) writes out a log line as a tuple of these values. It then continues until there is 
	 * no parameter in the set of log parameters that has an entry left in their event log queue.
	 * For event log parameters that have no event log queue element on top of their event log queue 
	 * the event log parameter's current value is written as usual. 
	 * 
	 * @param forceEventLogEntry set to true to write at least one log line
	 * @throws IOException thrown whenever an I/O error occurs
	 */
	private void logEvents(boolean forceEventLogEntry) throws IOException {

		int nOfEvents = 0;
		if (forceEventLogEntry) nOfEvents = 1;
		// check queue of all event-logged parameters and determine the largest number of event log entries on the queue
		for( Parameter param : eventLoggedParamMap.values() ) {
 			nOfEvents = Math.max(nOfEvents, param.getEventLogQueueSize());
 		}
 		
 		// The number of lines is the longest queue, or at least one when forced. For example, with
 		// queues of size 3 and 1, three lines are written: the second parameter's queued value
 		// goes in line 1 and its current value in lines 2 and 3. When not forced and all queues
 		// are empty, nothing is written.
 		for ( int i = 0; i < nOfEvents; i++ ) {
 			dataLogger.logEventBasedData( hwTime, fetchParameterValues( eventBasedLoggedParams, eventLoggedParamMap ) );
 		}
	}
	
	/**
	 * This method reads the error messages from the message box and writes 
	 * each non-empty one as an error entry to the log. 
	 * It reads in a loop until the message box returns an empty string,
	 * as the message box may hold multiple error messages.
	 * 
	 * @throws IOException thrown whenever an I/O error occurs
	 */
	private void logErrors() throws IOException {
		String msg = errorMessageBoxParameter.getValue();
    	// The loop stops only on an empty string; each read fetches the next message in the box.
    	while ( ! msg.isEmpty() ) {
 			dataLogger.logError( hwTime, msg );
 			msg = errorMessageBoxParameter.getValue();
 		}
	}

	/**
	 * Writes the system information entry to the log unless valid system information 
	 * has already been written for the current log file.
	 * The entry is written if the system information is valid or if the entry is forced.
	 * @param forceSystemInfoEntry set to true to write the entry even if the system information is invalid
	 * @throws IOException thrown whenever an I/O error occurs
	 */
	private void logSystemInfo(boolean forceSystemInfoEntry) throws IOException {
		// Valid info is written once per file. A forced entry with invalid info does not set the
		// flag, so the info is written again when it becomes valid or on the next forced call.
		if ( ( ! hasValidSystemInfoBeenWrittenForThisLogfile ) && ( systemInfoParameter.isValid() || forceSystemInfoEntry) && dataLogger!= null){
			String systemInfo = systemInfoParameter.getValue();
			dataLogger.logSystemInfo( hwTime, systemInfo );
			if (systemInfoParameter.isValid()) hasValidSystemInfoBeenWrittenForThisLogfile = true;
		}

	}

	/** 
	 * Returns a list of all group names of the passed on list of parameters
	 * @param newParamSet the list of parameters
	 * @return an array of all group names
	 */
	private static String[] extractGuiGroups( Vector<Parameter> newParamSet ) {
		
		// The TreeSet sorts and deduplicates group names, and null or empty groups are skipped.
		Set<String> guiGroups = new TreeSet<String>(); 
		for( Parameter param : newParamSet ) {
			String logGroup = param.getLogGroup();
			if( logGroup!=null && ! logGroup.isEmpty() )
				guiGroups.add( logGroup );
		}
		
		return guiGroups.toArray( new String[guiGroups.size()] );
	}
	
	/**
	 * Obtains the current parameter value and pending event value 
	 * for each of the passed log parameters.
	 * @param loggedParams the parameters to log
	 * @param paramMap a map for retrieving the current parameter value using the parameter name
	 * @return the values of the logged parameters
	 */
	private static TreeMap<AbstractLoggedParam, Double> fetchParameterValues( List<AbstractLoggedParam> loggedParams, Map<String, Parameter> paramMap ) {
		
		TreeMap<AbstractLoggedParam, Double> paramValues = new TreeMap<AbstractLoggedParam, Double>(); 
		
		for( AbstractLoggedParam loggedParam : loggedParams ) {
			Parameter param = paramMap.get( loggedParam.getID() );
			// -1 remains only for string or unmatched types, which convertToLoggedParams never
			// produces.
			double value = -1;
			if( param.isBoolParameter() ) {
				// Polling removes the queued entry, so every call to this method consumes at most
				// one event per parameter.
				Boolean event = ( (BooleanParameter)param ).pollEventLogQueue();
				// Booleans are logged as 1.0 or 0.0.
				value = ( event!=null ? event : ( (BooleanParameter)param ).getValue() ) ? 1.0 : 0.0;
			}
			else if( param.isEnumParameter() ) {
				Integer event = ( (EnumParameter)param ).pollEventLogQueue();
				value = event!=null ? event : ( (EnumParameter)param ).getValue();
			}
			else if( param.isFloatParameter() ) {
				Float event = ( (FloatParameter)param ).pollEventLogQueue();
				value = event!=null ? event : ( (FloatParameter)param ).getValue();
			}
			else if( param.isIntParameter() ) {
				Integer event = ( (Int32Parameter)param ).pollEventLogQueue();
				value = event!=null ? event : ( (Int32Parameter)param ).getValue();
			}
			else if( param.isDoubleParameter() ) {
				Double event = ( (DoubleParameter)param ).pollEventLogQueue();
				value = event!=null ? event : ( (DoubleParameter)param ).getValue();
			}
			else if( param.isStringParameter() ) 
				;
			else {
				// should never come here as it would mean that there's another parameter type that weren't considered 
				// during the parameter set arrangement
				BUtil.println( "Warning: Unknown parameter type in set of logged parameters" );
			}
			
			paramValues.put( loggedParam, value );
		}

		return paramValues;
	}
	
	/** 
	 * Transforms the parameters to log into the classes AbstractLoggedParam so that the 
	 * DataLogger is able to create a binary data logfile and required log headers.
	 * @param params the parameters to log
	 * @return the vector containing the log parameters
	 */
	private static Vector<AbstractLoggedParam> convertToLoggedParams( List<Parameter> params ) {
		
		Vector<AbstractLoggedParam> loggedParams = new Vector<AbstractLoggedParam>(); 

		int bitCounter = 0;
		int currentBooleanByte = -1;         // the index of the currently filling byte in the logged data structure
		// The first parameter placed is given offset 5, and each non-boolean advances the offset
		// by its byte size.
		int byteCounter = 5;                 // the byte offset of the parameter index i in the logged data structure

		
		for( Parameter param : params ) {
			
			boolean isLoggedEventBased = param.getLogType() == Parameter.ParameterLogType.EVENT_LOGGED;
			
			if(  param.isBoolParameter() ) {
				
				// open new byte if necessary
				if( currentBooleanByte<0 || bitCounter>=8 ) {
					currentBooleanByte = byteCounter;
					bitCounter = 0;
					++byteCounter;
				}
				
				BooleanParameter b = (BooleanParameter) param;
				
				// Bit 7 gives (byte)0x80, which is -128 as a signed byte.
				final byte bitmask = (byte)(1<<bitCounter);
				
				LoggedBooleanParam loggedBoolean = 
					new LoggedBooleanParam( 
							// internal name
							b.getName(),
							// GUI name
							b.getDisplayedName(),
							// Byte index/offset
							currentBooleanByte,
							// type of logging
							isLoggedEventBased,
							// value description when false
							b.getValueDescription( false ),
							// value description when true
							b.getValueDescription( true ),
							// bit index in byte
							bitmask,
							// log group
							b.getLogGroup(),
							// log group position
							b.getLogGroupPosition(),
							// default GUI selection state
							b.isDefaultSelectedOnGui()
					);
				
				loggedParams.add(loggedBoolean);
				
				++bitCounter;
			}
			else if( param.isEnumParameter() ) {
				EnumParameter e = (EnumParameter) param;
				
				LoggedEnumParam loggedEnum = 
					new LoggedEnumParam( 
							// internal name
							e.getName(),
							// GUI name
							e.getDisplayedName(),
							// Byte index as offset
							byteCounter,
							// type of logging
							isLoggedEventBased,
							// value count
							e.getNumberOfEntries(),
							// value descriptions
							e.getListOfValidEntries(),
							// log group
							e.getLogGroup(),
							// log group position
							e.getLogGroupPosition(),
							// default GUI selection state
							e.isDefaultSelectedOnGui()
					);
				// Minimum and maximum values must be within the range of the "loggable value"
				if ( e.getMin() >= 0) { // unsigned format
					// Only a message is printed and the parameter is still logged. With one byte
					// the unsigned limit is 255, and the signed range checked below is -128..127.
					if ( e.getMax() > ((1 << (loggedEnum.getByteSize() * 8)) -1) ) {
						BUtil.println( "Error: Enum parameter range of "+e.getName()+" exceeds loggable range" );
					}
				} else { // signed format
					if (e.getMin() < -(1 << ((loggedEnum.getByteSize() * 8) -1)) || e.getMax() > ((1 << ((loggedEnum.getByteSize() * 8) -1)) - 1) ) {
						BUtil.println( "Error: Enum parameter range of "+e.getName()+" exceeds loggable range" );
					}
				}
	
				loggedParams.add(loggedEnum);
				
				byteCounter += loggedEnum.getByteSize();
			}
			else if( param.isFloatParameter() ) {
				FloatParameter f = (FloatParameter) param;
				
				ValueRange range = new ValueRange( f.getMin(),          f.getMax() );
				ValueRange displayedRange = new ValueRange( f.getDisplayedMin(), f.getDisplayedMax() );
											
				LoggedNumericParam loggedNumeric = 
					new LoggedNumericParam( 
							// internal name
							f.getName(),
							// GUI name
							f.getDisplayedName(),
							// Byte index as offset
							byteCounter,
							// type of logging
							isLoggedEventBased,
							// unit
							f.getUnit(),
							// value range
							range,
							// offset 
							0,
							// number of bits
							f.getNumLogBits(),
							// step size 
							f.getStepSize(),
							// format
							f.getFormat(),
							// log group
							f.getLogGroup(),
							// log group position
							f.getLogGroupPosition(),
							// displayed range
							displayedRange,
							// default GUI selection state
							f.isDefaultSelectedOnGui()
					);
				
				loggedParams.add(loggedNumeric);
				
				byteCounter += loggedNumeric.getByteSize();
			}
			else if( param.isIntParameter() ) {
				Int32Parameter i = (Int32Parameter) param;

				ValueRange range = new ValueRange( i.getMin(),          i.getMax() );
				ValueRange displayedRange = new ValueRange( i.getDisplayedMin(), i.getDisplayedMax() );
				
				LoggedNumericParam loggedNumeric = 
					new LoggedNumericParam( 
							// internal name
							i.getName(),
							// GUI name
							i.getDisplayedName(),
							// Byte index as offset
							byteCounter,
							// type of logging
							isLoggedEventBased,
							// unit
							i.getUnit(),
							// value range
							range,
							// offset 
							0,
							// number of bits
							i.getNumLogBits(),
							// step size
							i.getStepSize(),
							// format
							i.getFormat(),
							// log group
							i.getLogGroup(),
							// log group position
							i.getLogGroupPosition(),
							// displayed range
							displayedRange,
							// default GUI selection state
							i.isDefaultSelectedOnGui()
					);
				
				loggedParams.add(loggedNumeric);
				
				byteCounter += loggedNumeric.getByteSize();
			}
			else if( param.isDoubleParameter() ) {
				DoubleParameter d = (DoubleParameter) param;

				ValueRange range = new ValueRange( d.getMin(),          d.getMax() );
				ValueRange displayedRange = new ValueRange( d.getDisplayedMin(), d.getDisplayedMax() );
				
				LoggedNumericParam loggedNumeric = 
					new LoggedNumericParam( 
							// internal name
							d.getName(),
							// GUI name
							d.getDisplayedName(),
							// Byte index as offset
							byteCounter,
							// type of logging
							isLoggedEventBased,
							// unit
							d.getUnit(),
							// value range
							range,
							// offset 
							0,
							// number of bits
							d.getNumLogBits(),
							// step size
							d.getStepSize(),
							// format
							d.getFormat(),
							// log group
							d.getLogGroup(),
							// log group position
							d.getLogGroupPosition(),
							// displayed range
							displayedRange,
							// default GUI selection state
							d.isDefaultSelectedOnGui()
					);
				
				loggedParams.add(loggedNumeric);
				
				byteCounter += loggedNumeric.getByteSize();
			}
			else if( param.isStringParameter() ) {
				// string parameters are not logged
			}
			else {
				// should never come here as it would mean that there's another parameter type that weren't considered 
				// during the parameter set arrangement
				BUtil.println( "Cannot log this parameter type" );
			}
		}
		
		
		// Make sure that the logged parameters are sorted
		Collections.sort( loggedParams );		
		
		return loggedParams;
	}
	

	/**
	 * Constructs a log file name from start and end timestamps and a given ending.
	 * The timestamps are always zero padded.
	 * @param start start timestamp
	 * @param end end timestamp
	 * @param ending file name ending
	 * @return a new file name as a string
	 */
	public static String buildFilename(long start, long end, String ending) {

		// This is the minimum width, and longer values are not truncated. For example,
		// buildFilename(42, 1000, ".zip") gives "0000000042_0000001000.zip".
		int temstampLength = 10; 
		return zeroPadLeft(start, temstampLength) + "_" + zeroPadLeft(end, temstampLength) + ending;
	}
	
	/**
	 * This is the inverse of buildFilename. The start is the text before the first '_', and the
	 * end runs from there to the first '.' or the end of the name. Non-numeric parts throw
	 * NumberFormatException.
	 */
	public static long splitFilename(String fn, boolean start) {

        int sep = fn.indexOf("_");
        int term = fn.indexOf(".");
        term = term<0 ? fn.length() : term;
        String part = start ? fn.substring( 0, sep) : fn.substring(sep+1, term);

        return Long.parseLong(part);
    
	}

	/**
	 * Pads the string representation of a long value with zeros from the left.
	 * @param l The long value to pad.
	 * @param n The minimum size of the padded string.
	 * @return A string with padding on the left.
	 */
	private static String zeroPadLeft(long l, int n ) {
		return String.format("%0" + n + "d", l);
	}
}
