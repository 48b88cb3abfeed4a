package ch.bruker.bfb;

import ch.bruker.jac.main.JFramework;
import ch.bruker.util.BUtil;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Class implementing BfbConnection through a serial COM port. 
 * 
 */
public class BfbSerialConnection implements BfbConnectionIfc
{
	private AbstractComportDevice device; //device can be a fixed com-port (e.g. COM1 or ttyS0) or an ACM port (e.g. /dev/ttyACM0)
	private String portName;
	private int baudRate;
	private SerialPort serialPort;

	private SerialPortEventListener serialPortEventListener;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	/**
	 * Filled by install(); the static list is shared by all connections.
	 */
	private static Vector<AbstractComportDevice> serialPortNameList;
	

	
	/** Installs all files necessary for the creation of the BfbSerialConnection */
	public static void install()
	{
		installFiles();
		serialPortNameList = getSerialPortDeviceList();
		printSerialPortNameList( serialPortNameList );

	}
	
	/** Installs all files needed for BfbSerialConnections */
	private static void installFiles()
	{
		try
		{
			if ( BUtil.isWindows )
			{
				boolean is32BitSystem = true;
				try
				{
				    // The default stays 32-bit if the property is missing or unreadable.
				    is32BitSystem = System.getProperty("sun.arch.data.model").startsWith("32");
				}
				catch ( Exception e ){
				    e.printStackTrace();
				}
				if ( is32BitSystem )
					JFramework.installFile( "install/windows/rxtxSerial.dll", "rxtxSerial.dll" );
				else 
					JFramework.installFile( "install/windows/rxtxSerial64.dll", "rxtxSerial.dll" );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the a list of the AbstractComportDevices connected to the computer
	 * @return the a list of the AbstractComportDevices connected to the computer
	 */
	public static Vector< AbstractComportDevice > getSerialPortDeviceList()
	{
		Vector<AbstractComportDevice> serialPortDeviceList = new Vector< AbstractComportDevice >();
		
		Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		while ( portIdentifiers.hasMoreElements() )
		{
			CommPortIdentifier portId = ( CommPortIdentifier ) portIdentifiers.nextElement();
			if ( portId.getPortType() == CommPortIdentifier.PORT_SERIAL )
			{
				serialPortDeviceList.add( new FixComPortDevice( portId.getName() ) );
			}
		}
		

		if( !BUtil.isWindows )	// loop through all ACM devices
		{
			File[] acmPorts = ComPortHandler.getAcmPorts();
			String previousSerialPorts = System.getProperty( "gnu.io.rxtx.SerialPorts" );
			for( int i = 0; i < acmPorts.length; i++ )
			{
				// RXTX is pointed at one ACM path at a time and enumerated again; ports from
				// earlier passes show up again, so the list can hold duplicates.
				System.setProperty( "gnu.io.rxtx.SerialPorts", acmPorts[ i ].getPath() ); // enforces RXTX to also use ports from /dev directly
				Enumeration<?> presetPortIdentifiers = CommPortIdentifier.getPortIdentifiers();
				while ( presetPortIdentifiers.hasMoreElements() )
				{
					CommPortIdentifier portId = ( CommPortIdentifier ) presetPortIdentifiers.nextElement();
					if ( portId.getPortType() == CommPortIdentifier.PORT_SERIAL )
					{
						serialPortDeviceList.add( new FixComPortDevice( portId.getName() ) );
					}
				}				
			}
			// Restores the RXTX port setting to its previous value; other properties are untouched.
			if ( previousSerialPorts != null )
				System.setProperty( "gnu.io.rxtx.SerialPorts", previousSerialPorts );
			else
				System.clearProperty( "gnu.io.rxtx.SerialPorts" );
		}
			
		/* Add the flexible com ports from devicePortNameTable whose port is present in serialPortDeviceList,
		 * so flexible ports not present anymore are left out.
		 * The list may contain duplicates due to the loop above.
		 */
		Vector<AbstractComportDevice> serialFlexiblePortDeviceList = new Vector< AbstractComportDevice >();
		// Mapped devices are added only when their port name matches a listed device, once per
		// match, so duplicates are possible.
		Set< Map.Entry< AbstractComportDevice, String > > flexiblePorts = ComPortHandler.devicePortNameTable.entrySet();
		for( Iterator<Map.Entry<AbstractComportDevice, String>> it = flexiblePorts.iterator(); it.hasNext(); )
		{
			Map.Entry< AbstractComportDevice, String > entry = it.next();
			if ( entry.getValue() != null )
			{
				for ( AbstractComportDevice fixDevice : serialPortDeviceList )
				{
					if( entry.getValue().equals( fixDevice.toString() ) )								
						serialFlexiblePortDeviceList.add( entry.getKey() );				
				}
			}
		}
				
		serialPortDeviceList.addAll( serialFlexiblePortDeviceList );
			
		return serialPortDeviceList;
	}
		
	/** Prints the names of all available com ports */
	private static void printSerialPortNameList( Vector<AbstractComportDevice> serialPortNameList )
	{
		BUtil.print("available serial ports: ");
		if ( serialPortNameList.size() != 0 )
		{
			for ( int i = 0; i < serialPortNameList.size(); i++ )
			{
				if ( i > 0 )
					BUtil.print(", ");
				BUtil.print( serialPortNameList.get( i ) );
			}
		}
		else
			BUtil.print("none");
		BUtil.println();
	}
	

	
	/** 
	 * Constructs a BfbSerialConnection without device, using the wake-up baudrate
	 */
	public BfbSerialConnection()
	{
		
		device = null;
		baudRate = BfbUtil.BFB_BAUDRATE_WAKEUP.getBaudValue();
	}
	
	/** 
	 * Constructs an BfbSerialConnection with the given AbstractComportDevice and baudrate closed to wait for instruction
	 * @param device AbstractComportDevice to be opened for this BfbSerialConnection
	 * @param baudrate
	 */
	public BfbSerialConnection( AbstractComportDevice device, int baudrate) 
	{
		this.device = device;
		baudRate = baudrate;
	}
	
	/** 
	 * Opens BfbSerialConnection
	 * @param bfbBaudrate BfbBaudRate for the opening
	 * @throws Exception
	 */
	public synchronized void open( BfbUtil.BfbBaudRate bfbBaudrate ) throws Exception
	{
		baudRate = bfbBaudrate.getBaudValue(); 
		open();
	}
	
	/** 
	 * Opens BfbSerialConnection according to the internal baudrate
	 * @throws Exception
	 */
	private synchronized void open() throws Exception
	{
		String portName = "undefined";
		
        // wait for device to appear
        for ( int i = 0; i < 30; i++ )
        {
			// Retries up to 30 times at 100 ms, about 3 s, for the device to appear; if it never
			// does, openInternally() gets "undefined" and decides.
			ComPortHandler.updatePortDeviceMapping( device ); // update device-port-mapping
			portName = ComPortHandler.getComPortName( device );
			if ( portName != "undefined" )
			{
				break;
			}
			Thread.sleep( 100 );
        }
        
        openInternally(portName);
	}
	
	/** 
	 * Opens BfbSerialConnection according to the given portName in internal baudrate.
	 * @param portName the name of the COM port to open the connection
	 * @throws Exception
	 */
	private synchronized void openInternally( String portName ) throws Exception
	{
		// contains() uses equals(), i.e. toString() comparison, so the device must render exactly
		// as listed.
		if ( getSerialPortDeviceList().contains( device ) ) {
			BUtil.println("opening serial port " + portName );
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier( portName );
			// Waits up to 100 ms for the port to become free.
			serialPort = ( SerialPort ) portId.open( JFramework.PROGRAM_NAME, 100 );
			serialPort.setSerialPortParams( baudRate,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE );
			serialPort.setFlowControlMode( SerialPort.FLOWCONTROL_NONE );
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
	
			// The listener must be registered before opening; it is attached only here.
			serialPort.addEventListener( serialPortEventListener );
			serialPort.notifyOnDataAvailable( true );
			
			this.portName = portName;
		} else  {
			// portName is cleared whenever the port cannot be opened.
			this.portName = "";
			throw new Exception("opening serial port " + portName + " not possible, port not available");
		}
	}
	
	/** Closes BfbSerialConnection */
	public synchronized void close()
	{
		BUtil.println("closing serial port " + portName );
		try
		{
			// Each stream is closed in its own try, so a failure on one does not skip the other or
			// the port.
			if ( inputStream != null )
				inputStream.close();
		}
		catch ( Exception e )
		{
			BUtil.println( e.getMessage() );
		}
		try
		{
			if ( outputStream != null )
				outputStream.close();
		}
		catch ( Exception e )
		{
			BUtil.println( e.getMessage() );
		}
		if ( serialPort != null )
		{
			serialPort.close();
			serialPort = null;
		}
		inputStream = null;
		outputStream = null;
		portName = "";
	}

	 /**
	  * Sets BfbSerialConnection to new device
	  * @param device new device for this connection
	  */
	 public synchronized void setDevice(AbstractComportDevice device)
	 {
		 this.device = device;
	 }
	 
	 /**
	  * Gets the input stream of the current SerialPort
	  * @return the input stream of the current SerialPort
	  */
	 public InputStream getInputStream()
	 {
		 // Once the port is closed, serialPort is null; the exception is swallowed and the null
		 // field from close() is returned.
		 try {
			inputStream = serialPort.getInputStream();
		} catch (Exception e) {
		} 
		 return inputStream;
	 }

	 /**
	  * Gets the output stream of the current SerialPort
	  * @return the output stream of the current SerialPort
	  */
	 public OutputStream getOutputStream()
	 {
		try {
			outputStream = serialPort.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return outputStream;
	 }
	
	/** 
	 * Resets BfbSerialConnection according to given baudrate.
	 * @param baudrate
	 * @throws Exception
	 */
	public synchronized void resetConnection( int baudrate ) throws Exception
	{
		baudRate = baudrate;
		resetConnection();
	}
	
	/** 
	 * Resets BfbSerialConnection according to internal baudrate
	 * @throws Exception
	 */
	public synchronized void resetConnection() throws Exception
	{
		close();
		// A 1 s pause between close and reopen; the reopen retries the device lookup for up to
		// about 3 s.
		Thread.sleep( 1000 );
		open();
	}
	
	/**
	 * Returns the name of the Comport related to the AbstractPortDevice
	 * @return the name of the Comport related to the AbstractPortDevice
	 */
	public String getPortName()
	{
	    // Resolved through ComPortHandler on each call, not taken from the portName field.
	    return ComPortHandler.getComPortName( device );
	}


	/**
	 * Register SerialPortEventListener for this Serial Connection
	 * @see #BfbConnectionIfc.registerSerialPortEventListener( SerialPortEventListener serialPortEventListener )
	 */
	public void registerSerialPortEventListener( SerialPortEventListener serialPortEventListener )
	{
		try
		{
			this.serialPortEventListener = serialPortEventListener;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
