package ch.bruker.bfb;

import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.nodetree.BfbTreePosition;
import ch.bruker.jac.ThreadPriority;
import ch.bruker.jac.main.JacMode;
import ch.bruker.util.BConversion;
import ch.bruker.util.BUtil;

import java.io.OutputStream;

/**
 * <code>PackageTransmitter</code> transmitts messages over the given <code>BfbConnection</code> (COM-port).
 * Invoking {@link #startUp()} starts the first node watchdog trigger thread.
 * 
 */
public class BfbPackageTransmitter implements BfbPackageTransmitterIfc
{
    /**
     * Latched until isOk() reports it.
     */
    private volatile boolean error = false;
	
	/**
	 * Each ping writes these two bytes twice, so a ping counts 4 bytes of pending credit.
	 */
	private final byte[] pingCommandBytes = new byte[2];
	/**
	 * Byte length of the routing message sent ahead of non-root messages; it is used only for
	 * credit accounting.
	 */
	private final int ROUTING_INFO_COMPLETE_MESSAGE_LENGTH = 4;
	
	private BfbMessage routingInfo;
	
	/**
	 * numSentBytesPending counts bytes sent but not yet released; sending waits while adding a
	 * message would push it past this limit.
	 */
	private int maxNumSentBytesPending = 900;
	private int maxWaitTimeMs = 1000;
	private final BfbConnectionIfc connection;
	private int numSentBytesPending = 0;
	
	private FirstNodeWatchtogTrigger firstNodeWatchdogTrigger;
	

	
	/** 
	 * Constructs an PackageTransmitter for the given <code>BfbConnection</code>.
	 * @param connection the connection object
	 */
	public BfbPackageTransmitter( BfbConnectionIfc connection )
	{
		this.connection = connection;
		firstNodeWatchdogTrigger = new FirstNodeWatchtogTrigger();
	}
	

	/**
	 * Starts the watchdog trigger Thread
	 */
	public synchronized void startUp()
	{
		firstNodeWatchdogTrigger.start();
	}
	
	/**
	 * Stops all threads running in the package transmitter.
	 */
	public void shutdown()
	{
		firstNodeWatchdogTrigger.stopThread();
	}
	
	
	/**
	 * Sends ping command to prevent the watchdog timer to reset the first node
	 */
	private synchronized void sendPing()
	{
		try
		{
			// Waits only 1 ms once, then sends even if the limit is still exceeded.
			if( numSentBytesPending + 2 * pingCommandBytes.length > maxNumSentBytesPending )
	    	{
	    		Thread.sleep( 1 );
	    	}

            OutputStream out = connection.getOutputStream();
            out.write(pingCommandBytes);
            out.flush(); // prevent merging of single messages
            out.write(pingCommandBytes);
            out.flush(); // prevent merging of single messages
            
            numSentBytesPending += 2 * pingCommandBytes.length;
		}
		catch ( Exception e )
		{
			error = true;
			e.printStackTrace();
		}
	}
	
	/**
	 * Decreases the number of pending bytes by the given number.
	 * This method is called by the watchdog trigger after a ping was sent.
	 * @param numBytes
	 */
	private synchronized void releaseBytes( int numBytes)
	{
		numSentBytesPending -= numBytes;
		if( numSentBytesPending < 0 )
		{
			BUtil.println( "Error release bytes");
			numSentBytesPending = 0;
		}
		notify();
	}
	
	/**
	 * Sets the maximum number of Bytes that can be "sent but not being (yet) acknowledged"
	 * and resets the maximum wait time to 1000 ms.
	 * @param numBytes
	 */
	public synchronized void setBufferSize( int numBytes )
	{
		maxNumSentBytesPending = numBytes;
		maxWaitTimeMs = 1000; 
	}
	
	
	/**
	 * Check whether an error occured in the sending process.
	 * @return false if an error occured, else true
	 */
	public boolean isOk()
	{
		if ( error )
		{
			error = false;
			return false;
		}
		else
			return true;
	}	
 

	/**
	 * Sends the given <code>BfbMessageData</code> to the connection synchronously.
	 * For non-zero positions, the message is prepended with a routing message containing the position address
	 * A zero position indicates that the message shall bypass the EtherBridge 
	 */
	public synchronized void send( final BfbMessage msg, BfbTreePosition treePosition )
	{
		try 
		{        
			byte[] message = msg.getCompleteByteArray();

			// Root or null position: the message is sent alone, without a routing prefix.
			if ( treePosition == null || treePosition.isRootPosition() ) //no routing info needed, if no treePosition or zero dest			
			{
		    	long time = System.currentTimeMillis();
		    	// With the 1000 ms default: first wait up to 500 ms, then up to 1000 ms per loop; after 1200
		    	// ms the count is forced to 0 and the message is sent anyway.
		    	if( numSentBytesPending + message.length > maxNumSentBytesPending )
		    	{
		    		wait( (long) ( maxWaitTimeMs / 2 ) );
		    	}
		    	while(  numSentBytesPending + message.length > maxNumSentBytesPending  )
	    		{
	    			if( System.currentTimeMillis() > time + ( (double) maxWaitTimeMs ) * 1.2 )
	    			{
	    				numSentBytesPending = 0;
	    				BUtil.println( "BfbPackageTransmitter.send(): Timeout while waiting for free space, set pending bytes to 0" );
	    				break;
	    			}
	    			wait( (long) ( maxWaitTimeMs ) );
	    		}
		        
		        OutputStream out = connection.getOutputStream();
		    	if ( JacMode.LOG_BFB_TRAFFIC )
		    		BUtil.println("Sent message (0x): " + BConversion.byteArrayToHexString( message ) );
		        out.write( message );
		        out.flush(); // prevent merging of single messages
		        firstNodeWatchdogTrigger.messageSent(); // sending a message resets watchdog
		        numSentBytesPending += message.length;
		        out.flush(); // prevent merging of single messages
			}
			else
			{
				// Routing message with id 16 carrying the target position's int value.
				routingInfo = new BfbMessage( new BfbMessageData ( 16, treePosition.getIntValue() ) ); // 16: routing message id

		    	long time = System.currentTimeMillis();

            	// Reserves room for the message plus the 4-byte routing message.
            	if( numSentBytesPending + message.length + ROUTING_INFO_COMPLETE_MESSAGE_LENGTH > maxNumSentBytesPending )
            	{
            		wait( maxWaitTimeMs / 2 );
            	}
            		
            	while(  numSentBytesPending + message.length + ROUTING_INFO_COMPLETE_MESSAGE_LENGTH > maxNumSentBytesPending  )
	    		{
	    			if( System.currentTimeMillis() > time + ( (double) maxWaitTimeMs ) * 1.2 )
	    			{
	    				numSentBytesPending = 0;
	    				BUtil.println( "BfbPackageTransmitter.send(): Timeout while waiting for free space, set pending bytes to 0" );
	    				break;
	    			}
	    			// Polls every quarter of maxWaitTimeMs, 250 ms by default.
	    			wait( maxWaitTimeMs / 4 );
	    		}
            	
                OutputStream out = connection.getOutputStream();
			    
		    	if ( JacMode.LOG_BFB_TRAFFIC )
		    	{
		    		BUtil.println("Sent message (0x): " + BConversion.byteArrayToHexString( routingInfo.getCompleteByteArray() ) );
                    BUtil.println("Sent message (0x): " + BConversion.byteArrayToHexString( message ) );
		    	}
	    	
                out.write(routingInfo.getCompleteByteArray());    
                out.write( message );    

		        firstNodeWatchdogTrigger.messageSent(); // sending a message resets watchdog            
		        // Example: a 10-byte message counts 10 + 4 + 2 = 16 bytes. releaseMessage() must
		        // get the same position, or the count drifts.
		        numSentBytesPending += message.length + ROUTING_INFO_COMPLETE_MESSAGE_LENGTH + pingCommandBytes.length;// adding message + rout info + pong
	
	            out.write(pingCommandBytes);	                
			}
		}
		catch ( InterruptedException e )
		{
			error = true;
			Thread.currentThread().interrupt();
		}
		catch ( Exception e )
		{
			error = true;
			e.printStackTrace();
		}
	}
	
	
	/** 
	 * Releases all bytes the given BfbMessage needs in the queue. 
	 * For non-root positions the routing info and pong bytes are released as well.
	 * 
	 * @param msg the BfbMessage
	 */
	public synchronized void releaseMessage( BfbMessage msg, BfbTreePosition treePosition )
	{
		// Must mirror the amount send() added for the same message and position.
		int bytes = msg.getTotalLength();

		if ( treePosition != null && !treePosition.isRootPosition() ) 
			bytes += ROUTING_INFO_COMPLETE_MESSAGE_LENGTH + pingCommandBytes.length; // adding routing info + pong
		
		numSentBytesPending -= bytes;
		if( numSentBytesPending < 0 )
		{
			BUtil.println( "Error release bytes");
			numSentBytesPending = 0;
		}
		notify();
	}


	/* 
	 * (non-Javadoc)
	 * @see ch.bruker.bfb.BfbPackageTransmitterIfc#startWatchDogTrigger(long)
	 */
	public void startWatchDogTrigger( long intervalMs )
	{
		// A value of 0 or less keeps the current interval.
		if ( intervalMs > 0 ) // if intervalMs <=0 we keep/use the default or the current interval
			firstNodeWatchdogTrigger.setInterval( intervalMs );
		firstNodeWatchdogTrigger.startTrigger();
	}

	/* 
	 * (non-Javadoc)
	 * @see ch.bruker.bfb.BfbPackageTransmitterIfc#stopWatchDogTrigger()
	 */
	public void stopWatchDogTrigger()
	{
		firstNodeWatchdogTrigger.stopTrigger();
	}
	
	/* 
	 * (non-Javadoc)
	 * @see ch.bruker.bfb.BfbPackageTransmitterIfc#isWatchDogTriggerRunning()
	 */
	public boolean isWatchDogTriggerRunning()
	{
		return firstNodeWatchdogTrigger.isRunning();
	}
	
	// ---------- inner classes -----------
	
	/** 
	 * Thread that sends ping requests to the first node, whenever no message was sent
	 * for longer than the interval, to keep its watchdog from resetting it.
	 */
	private class FirstNodeWatchtogTrigger extends Thread 
	{
		private long interval = 1000; // default interval
		private volatile long lastMessageSentTime = 0;
		private volatile boolean running = false; 
		
		public FirstNodeWatchtogTrigger()
		{
			super();
			setName( "FirstNodeWatchtogTrigger, not started" );
			setPriority( ThreadPriority.FIRST_NODE_WATCHDOG_TRIGGER.priority );
		}
	
		/**
		 * wait() releases this monitor, so startTrigger() and setInterval() can get in while the
		 * thread sleeps.
		 */
		public synchronized void run()
		{
			setName( "FirstNodeWatchtogTrigger " + connection.getPortName() );
			while( !isInterrupted() )
			{
				try
				{
					if ( running )
					{
						// Pings only when no message was sent within the interval; messageSent()
						// pushes this back.
						if ( System.currentTimeMillis() > lastMessageSentTime + interval )
						{
							// Takes the transmitter's lock while holding this trigger's lock.
							sendPing();
							// short sleep before the ping bytes are released again
							Thread.sleep ( 1 );
							// Ping bytes are released right after sending, so they hold credit
							// only briefly.
							releaseBytes( 2 * pingCommandBytes.length );
						}						
						wait( interval ); // wait until the next check or a start notify
					}
					else
						wait(); // wait for start notify
				}
				catch ( InterruptedException e )
				{
					return; // exit thread after interrupted
				}
			}
		}
			
		/**
		 * Starts/restarts the watchdog trigger
		 */
		public synchronized void startTrigger()
		{
			running = true;
			notify();
		}
		
		/**
		 * Stops the watchdog trigger
		 */		
		public synchronized void stopTrigger()
		{
			// No notify(): the thread sees the change after its current wait(interval) ends.
			running = false;
		}
		
		/**
		 * Gets the trigger running state
		 * @return true if the trigger is in running state, else false 
		 */		
		public synchronized boolean isRunning()
		{
			return running;
		}		
		
		/**
		 * Tells this thread that a message was sent
		 */
		public void messageSent()
		{
			// Volatile write, so send() can call this without taking the trigger's lock.
			lastMessageSentTime = System.currentTimeMillis();
		}
		
		/**
		 * Stops this Thread
		 */
		public void stopThread()
		{
			try
			{
				BUtil.println("Stopping " + getName());
				interrupt();
				join( 1000 );
				BUtil.println(getName() + " stopped");
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}		
		
		/**
		 * Sets the watchdog trigger interval to the given value.
		 * @param intervalMs the new trigger interval in ms
		 */		
		public synchronized void setInterval( long intervalMs )
		{
			this.interval = intervalMs;
		}
	}
}
