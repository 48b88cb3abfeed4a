package ch.bruker.jac.config;

import java.util.LinkedList;

/**
 * Error Parameter can get a list of errors.
 *
 */
public class ErrorParameter extends StringParameter 
{
	/**
	 * Set by the first call of updateRelatedObjects(); that first update is not queued.
	 */
	private boolean initialized = false;
	
	/**
	 * Each box keeps at most this many messages. On overflow, the newest message is dropped and
	 * the tenth slot becomes OVERFLOW_TEXT, so the nine oldest messages survive.
	 */
	public static final int QUEUE_SIZE = 10;
	public static final String OVERFLOW_TEXT = "[Message queue overflowed]";
	
	/**
	 * setValueAndUpdateNoHmi clears this, so that update queues no HMI text.
	 */
	protected String hmiString = "";
	
	/**
	 * This parameter is used to provide the a queue of error messages.
	 */
	public class ErrorMessageBoxParameter extends SimpleStringParameter
	{
        LinkedList<String> queue = new LinkedList<String>();

        /**
         * Default Constructor.
         */
		public ErrorMessageBoxParameter() 
		{
			super("", ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_READ_ONLY);
		}
		
		/**
		 * Gets the next error message from the queue.
		 * @return String containing the next error message
		 */
		@Override
		public synchronized String getValue()
		{
			synchronized (queue) 
			{
				// Reading consumes the oldest message; an empty queue reads as "".
				String last = queue.poll();
				return (last == null) ? "" : last;
			}
		}
	};
	
	/**
	 * This parameter is used to provide the a time queue of error messages.
	 */
	public class TimeErrorMessageBoxParameter extends SimpleStringParameter
	{
		/**
		 * Class for error messages including creation time
		 */
		public class TimeErrorMessage
		{
			private final String message;
			private final long time;
			
			public TimeErrorMessage(String message) 
			{
				super();
				this.message = message;
				this.time = System.currentTimeMillis();				
			}
			
		}
		
        LinkedList<TimeErrorMessage> queue = new LinkedList<TimeErrorMessage>();

        /**
         * Default Constructor.
         */
		public TimeErrorMessageBoxParameter() 
		{
			super("", ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_READ_ONLY);
		}
		
		/**
		 * Add an error message.
		 * @param value to be added
		 * @return true if the queue overflowed.
		 */
		public boolean add(String value)
		{
			synchronized (queue) 
			{
				queue.offer(new TimeErrorMessage(value));
				if (queue.size() > QUEUE_SIZE)
				{
					queue.removeLast();
					queue.set(QUEUE_SIZE-1, new TimeErrorMessage(OVERFLOW_TEXT));
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Gets the next error message from the queue.
		 * @return String containing the next error message
		 */
		@Override
		public synchronized String getValue()
		{
			synchronized (queue) 
			{
				TimeErrorMessage last = queue.poll();
				// Age in milliseconds at read time, then "#;!", then the text. A message "X"
				// created 1500 ms earlier reads as "1500#;!X".
				return (last == null) ? "" : (System.currentTimeMillis() - last.time) + "#;!" + last.message;
			}
		}
	};	
	
	private TimeErrorMessageBoxParameter errorMessageBox1 = new TimeErrorMessageBoxParameter();
	
	private ErrorMessageBoxParameter errorMessageBox2 = new ErrorMessageBoxParameter();
	private ErrorMessageBoxParameter errorMessageBox3 = new ErrorMessageBoxParameter();
	
	/**
	 * Default Constructor.
	 */
	public ErrorParameter() 
	{
		super("", ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_PUBLIC);
	}
	
	public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdateNoHmi(String value) 
	{
		hmiString = "";		// no hmi text for this value.
		return super.setValueAndUpdate(value);
	}
	
	/**
	 * Set value and keep it for HMI.
	 */
	@Override
	public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(String value)
	{
		hmiString = value;		// keep this value for hmi.
		return super.setValueAndUpdate(value);
	}
	
	public synchronized JacPublicDefinitions.ConfigurationError setValueAndUpdate(String hmiString, String logString)
	{
		this.hmiString = hmiString;		// keep this value for hmi.
		return super.setValueAndUpdate(logString);
	}	
	
	@Override
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() 
	{
		if (initialized)
		{
			boolean error = false;
			
			String value = getValue();
			
			if (!value.isEmpty()){
				
				// The timed box and box 2 both receive the logged value; box 3 receives only
				// hmiString.
				error |= errorMessageBox1.add(value);
				
				synchronized (errorMessageBox2.queue) 
				{
					errorMessageBox2.queue.offer(value);
					if (errorMessageBox2.queue.size() > QUEUE_SIZE)
					{
						errorMessageBox2.queue.removeLast();
						errorMessageBox2.queue.set(QUEUE_SIZE-1, OVERFLOW_TEXT);
						error = true;
					}
				}	
			}
			
			if (!hmiString.isEmpty()){
				
				synchronized (errorMessageBox3.queue) 
				{
					errorMessageBox3.queue.offer(hmiString);
					if (errorMessageBox3.queue.size() > QUEUE_SIZE)
					{
						errorMessageBox3.queue.removeLast();
						errorMessageBox3.queue.set(QUEUE_SIZE-1, OVERFLOW_TEXT);
						error = true;
					}
				}	
			}
		
			if(error){
				return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
			}
		}
		else
		{
			initialized = true;
		}
		
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}
	
	/**
	 * Returns the parameters providing the error messages.
	 * 
	 * @return SimpleStringParameters to get error messages.
	 */
	public SimpleStringParameter[] getErrorMessageBoxParameters()
	{
		// The order is: the timed value box, the value box, then the HMI box.
		return new SimpleStringParameter[]{errorMessageBox1, errorMessageBox2, errorMessageBox3};
	}
	
	/**
	 * Returns the message box that receives every non-empty error value.
	 */
	public ErrorMessageBoxParameter getLoggerErrorMessageBoxParameter()
	{
		return errorMessageBox2;
	}
}
