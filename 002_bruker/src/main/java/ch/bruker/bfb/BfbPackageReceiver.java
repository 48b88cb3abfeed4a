package ch.bruker.bfb;

import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.jac.ThreadPriority;
import ch.bruker.jac.main.JacMode;
import ch.bruker.util.BConversion;
import ch.bruker.util.BUtil;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;

/**
 * <code>BfbPackageReceiver</code> receives data from the given connection (COM port) and notifies the listener, 
 * if a message is received completely and error-free, by invoking
 *  {@link #BfbPackageReceiverListener.messageReceived( BfbMessageData )}. 
 * 
 */
public class BfbPackageReceiver extends Thread implements SerialPortEventListener
{

    /**
     * Volatile because stopThread() clears it from another thread.
     */
    private volatile boolean running = true;
    private volatile boolean error = false;
    private boolean dataAvailable = false; // guarded by this

    private final static int RECEIVE_TIMEOUT_MS = 5000;
    
    private final BfbConnectionIfc connection;
    private final BfbPackageReceiverListener packageReceiverListener; // message handler
    
    
    /**
     * Constructs a BfbPackageReceiver with the given parameter.
     * @param connection the BfbConnectionIfc
     * @param packageReceiverListener the BfbPackageReceiverListener
     */
    public BfbPackageReceiver( BfbConnectionIfc connection, BfbPackageReceiverListener packageReceiverListener )
    {
        super("BfbPackageReceiver_" + connection.getPortName());
        setPriority(ThreadPriority.BFB_PACKAGE_RECEIVER.priority);
        this.packageReceiverListener = packageReceiverListener;
        this.connection = connection;
        // BfbSerialConnection only stores the listener here and attaches it when the port is
        // opened, so the receiver should be built before the connection is opened.
        this.connection.registerSerialPortEventListener(this);
    }
    
    /**
     * 'normal' Thread.run() method
     */
    public void run()
    {
        while ( running )
            try
            {
                synchronized( this )
                {
                    // Woken by notify() in serialEvent(); read() then drains everything available,
                    // so several events can be handled by one read.
                    while ( !dataAvailable )
                        wait(); // wait for data
                    dataAvailable = false;
                }
                read();
            }
            catch ( InterruptedException ie )
            {
                // Restores the interrupt flag; the loop ends once stopThread() has cleared
                // running.
                interrupt(); // reset status flag
            }
            catch ( Exception e )
            {
                // Latched until isOk() reports it.
                error = true;
                e.printStackTrace();
            }
    }
    
    /**
     * Discards all bytes in the connection's input queue.
     * Returns the number of discarded bytes.
     * <p>
     * This is necessary, in order to avoid an infinite loop in case of an errornous message:
     * The loop in {@link #read()} terminates when the queue is empty  
     * @return the number of discarded bytes. 
     */
    private int flushQueue()
    {
        int num = 0;
        byte[] b = new byte[1024];
        int read = 0;
        InputStream in = connection.getInputStream();
        
        Long startTime = System.currentTimeMillis();
        try 
        {
            // Discards in chunks of up to 1024 bytes until the queue is empty or 5000 ms have
            // passed.
            while (in != null && in.available() > 0  ) 
            {
                try
                {
                    read = in.read(b, 0, b.length);
                    BUtil.println("BfbPackageReceiver.flushQueue(): " + BConversion.byteArrayToHexString( b, read ));
                }
                catch ( Exception e ){
                    return num;
                }
                num+=read;
                if ( System.currentTimeMillis() > startTime + RECEIVE_TIMEOUT_MS )
                {
                    BUtil.println("BfbPackageReceiver.flushQueue() timed out after " + RECEIVE_TIMEOUT_MS + "ms");
                    break;
                }
            }
        }
        catch ( Exception e ){
        }
        return num;
    }
    
    /**
     * Stops this Thread
     */
    public void stopThread()
    {
        try
        {
            BUtil.println("Stopping " + getName());
            running = false;
            interrupt();
            join( 1000 );
            // Leftover input is discarded after giving the thread up to 1 s to end.
            flushQueue();
            BUtil.println(getName() + " stopped");
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Check whether an error occured in the receiving process.
     * @return false if an error occured, else true
     */
    public boolean isOk()
    {
        // Reports and clears the flag, so each error episode yields one false.
        if ( error )
        {
            error = false;
            return false;
        }
        else
            return true;
    }
    
    
    /**
     * Reads the message from the input buffer and notifies the listener by invoking {@link #messageReceived( BfbMessageData )}
     * @throws InterruptedException
     */
    private void read() throws InterruptedException
    {
        InputStream in = null;
        byte[] message = new byte[256]; // the complete message containing control-sum, length, data
        
        try 
        {
            in = connection.getInputStream();
            // Frame layout is [length][length data bytes][checksum]; for length 3, four more bytes
            // follow and message holds 5 bytes.
            while ( in != null && in.available() > 0  ) // read until queue empty
            {
            	// read length information:
            	int dataLength = in.read();
            	// Capping at 254 keeps length + 2 within the 256-byte buffer.
            	if ( dataLength > 254 || dataLength < 0 )
            		throw new Exception( "Illegal length read: " + dataLength );
            	
                Long startTime = System.currentTimeMillis();
                // Busy-waits until the whole rest of the frame is queued, or throws after 5000 ms.
                while ( in.available() < dataLength + 1)
                {
                    if ( System.currentTimeMillis() > startTime + RECEIVE_TIMEOUT_MS )
                    {
                        throw new Exception( "Receive Timeout" );
                    }
                }
                // read the data:
                message[0] = (byte) dataLength; // sets length byte
                // The buffer is reused, so bytes past index dataLength + 1 may belong to an
                // earlier frame.
                int bytesRead = in.read(message, 1, dataLength + 1  ); // read data bytes and chksum, length info is already read
                if ( bytesRead != dataLength + 1)
                	throw new Exception( "Illegal length read, datalength + 1: "+ (dataLength + 1 ) + ", read: " +  bytesRead );
                if ( BfbMessage.checkChecksum( message ) )
                {
                    BfbMessage bfbMessage = new BfbMessage( message );
                    
                    if ( JacMode.LOG_BFB_TRAFFIC )
                    {
	                    if ( bfbMessage.getMessageData() != null )
	                    {
		                    BUtil.println("Received message, id: " + Integer.toString(bfbMessage.getMessageData().getId(), 16 ) + " data (0x): " +  BConversion.intArrayToHexString( bfbMessage.getMessageData().getMessage(
	                        		) ));
	                    }
	                    else
	                    	BUtil.println("Received ack" ); 
                    }
                    packageReceiverListener.messageReceived( bfbMessage.getMessageData() );
                }
                else
                {
                	// Math.min keeps the dump inside the buffer.
                	BUtil.println("Received message checksum error! Complete message (0x): " + BConversion.byteArrayToHexString(message, Math.min(dataLength + 2, 256)));
                	
                	if ( !JacMode.getMode( 1 ) ) // checksum errors are tolerated only in mode 1
                		throw new Exception( "Checksum error continued" );
                }
            }
        }
        catch ( InterruptedException ie )
        {
            throw ie;
        }
        catch ( Exception e )
        {
            error = true;
            e.printStackTrace();
            // Discarding the rest keeps the next byte read from being taken as a length byte.
            int flushedBytes = flushQueue();
            BUtil.println( "InQueue: flushed " + flushedBytes + " bytes");
        }
    }



    /**
     * Registers SerialPortEvent from Connection.
     *  
     * @see gnu.io.SerialPortEventListener#serialEvent(gnu.io.SerialPortEvent)
     */
    public synchronized void serialEvent(final SerialPortEvent event)
    {
        // Only DATA_AVAILABLE wakes the thread; notify() needs this method's monitor, hence
        // synchronized.
        if ( event.getEventType() == SerialPortEvent.DATA_AVAILABLE ) 
        {
            dataAvailable = true;
            notify();
        }
        else
        {
            BUtil.println(  "BfbPackageReceiver.serialEvent(): " + "error unhandled event: " + event.getEventType());
        }
    }
    

}
