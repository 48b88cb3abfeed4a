/*
 * Reads a list of parameter names from a configuration file, finds and connects to a matching
 * system over CORBA, fetches those parameters and writes them as name-value lines to an output
 * file. Each round writes into a temporary file beside the output file, ends it with a status and
 * timestamp pair, and then copies it to the output file. The shared status field is overwritten by
 * each step that fails, so when the temporary file could be opened it finishes with the round's
 * outcome. The system is located through a forced address, else an address cached in the address
 * file, else network discovery and probing.
 */
package ch.bruker.jac.reader;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.JacBis;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyEntryName;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueTypes;
import ch.bruker.jac.servicegui.ConnectionManager;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.SystemType;
import ch.bruker.jac.servicegui.net.DeviceDiscoverer;
import ch.bruker.jac.servicegui.net.SubnetScanner;
import ch.bruker.jac.servicegui.status.JacControlConnection;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.omg.CORBA.TRANSIENT;

public class SimpleReader {
	
	/**
	 * Pattern of the LAST_UPDATE_TIME value, with millisecond resolution.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	final String ID_XML_PAGE = "BrukerDeviceId.xml";
	
	/**
	 * Writer for the current round's temporary file; openOutputTempFile assigns it and all write
	 * methods use it.
	 */
	private BufferedWriter out = null;
	/**
	 * Outcome text of the latest step, written as READER_UPDATE_STATUS at the end of each round.
	 */
	private String status = "";
	private int intervalSeconds;
	private final SystemType systemType;
	private final String forceIpAddressString; //may be null
	private final File outputFile;
	private final File outputTempFile;
	private final File parameterConfigFile;
	private final File addressConfigFile;
	
	private static String READER_UPDATE_STATUS = "READER_UPDATE_STATUS";
	private static String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
	/**
	 * Together these give lines of the form NAME "value" plus a newline.
	 */
	private static String DELIMITER = " \"";
	private static String END = "\"\n";

	public SimpleReader(SystemType systemType, String ipAddressString, File addressConfigFile, 
			File parameterConfigFile, File outputFile, int intervalSeconds) {
		this.systemType = systemType;
		forceIpAddressString = ipAddressString;
		this.addressConfigFile = addressConfigFile;
		this.parameterConfigFile = parameterConfigFile;
		this.outputFile = outputFile;
		// The temporary file uses the absolute output path with .tmp appended, e.g.
		// system_data.txt becomes system_data.txt.tmp in the same directory.
		this.outputTempFile = new File(outputFile.getAbsoluteFile()+".tmp");
		this.intervalSeconds = intervalSeconds;
	}

	/**
	 * Runs rounds with no normal exit: each reopens the temporary file, rereads the parameter
	 * file, reuses the connection while it has a JacControl, writes values and status, copies the
	 * file and sleeps. The finally block runs only when an unchecked exception or error leaves the
	 * loop.
	 */
	public void readContinuously(){
		boolean success = true;
		status = "Succeeded";
		String[] parametersToRead = null;
		JacControlConnection jcc = null;
		try {
			while(true) {
				success =  openOutputTempFile();
				if(success) {
					parametersToRead = readParameterFile();
					if (parametersToRead == null) success = false;
					if (success) { //if jcc is persistent it needs to be checked if it is reusable
						// A connection is made only when none exists or it has no JacControl, so a
						// working connection is kept across rounds.
						if (jcc == null || jcc.getJacControl() == null){
							jcc = detectAndConnectToSystem(jcc);
							if (jcc == null || jcc.getJacControl() == null) success = false;
						}
					}
					// After a failed round the connection is released; the next round reconnects
					// only if getJacControl then returns null.
					if (!success && jcc != null) jcc.release();
					if (success){
						//sometimes an already available jcc may be outdated, then remake the 
						//connection and try reading properties again
						success = readProperties(parametersToRead, jcc.getJacControl());
						if(success==false) jcc.release();
					}
					// The status pair is written only inside this branch, that is when the
					// temporary file opened.
					writeStatus(status, out);
				}

				// The writer is closed before the copy so the copied file holds every line;
				// closing it again in finally is tolerated by the ignoring close.
				BUtil.closeIgnoringExceptions(out);

				// Copy file
				try {
					BFileUtil.copyFile(outputTempFile, outputFile);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				try {
					// Seconds become milliseconds, e.g. 5 gives 5000 ms; 0 means no pause, and a
					// negative interval makes sleep throw IllegalArgumentException, which leaves
					// the loop through finally.
					Thread.sleep(1000*intervalSeconds);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}finally {
			SGUtils.println(status);
			BUtil.closeIgnoringExceptions(out);
			
			//Copy File
			try {
				BFileUtil.copyFile(outputTempFile, outputFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Only here, at the very end, is the connection disconnected; inside the loop it is
			// just released.
			if(jcc != null) {
				jcc.release();
				jcc.disconnect();
			}
		}
	}
	
	/**
	 * Performs one round: open the temporary file, read the names, locate and connect, read the
	 * values. The finally block writes the status and copies the file even after an early failure,
	 * so a failure before any value is read leaves only the status lines.
	 */
	public void readSingle() {
		boolean success = true;
		status = "Succeeded";
		String[] parametersToRead = null;
		JacControlConnection jcc = null;
		try {
			success =  openOutputTempFile();
			if(success) {
				parametersToRead = readParameterFile();
				if (parametersToRead == null) success = false;
				if (success) {
					// jcc starts as null here, so a new connection object is created on every
					// call.
					jcc = detectAndConnectToSystem(jcc);
					if (jcc == null || jcc.getJacControl() == null) success = false;
				}
				if (success) {
					success = readProperties(parametersToRead, jcc.getJacControl());
				}
			}
		}finally {
			SGUtils.println(status);
			writeStatus(status, out);
			BUtil.closeIgnoringExceptions(out);
			
			//Copy File
			try {
				BFileUtil.copyFile(outputTempFile, outputFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(jcc != null) {
				jcc.release();
				jcc.disconnect();
			}
		}
	}
	
	/**
	 * FileWriter truncates an existing temporary file, so each round starts empty.
	 */
	private boolean openOutputTempFile() {
		try {
			out = new BufferedWriter(new FileWriter(outputTempFile));
			return true;
		}
		catch (Exception e) {
			SGUtils.println(e.getMessage());
			status = "Temporary output file error";
			return false;
		}
	}
	
	/**
	 * Returns one entry per non-empty line in file order, untrimmed, or null if the file cannot be
	 * read; an empty file gives a zero-length array, which callers still treat as success.
	 */
	private String[] readParameterFile() {
		String[] parametersToRead = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(parameterConfigFile));
			Vector<String> params = new Vector<String>();
			String line;
			while (in != null && (line = in.readLine()) != null) {
				if (!line.isEmpty()) params.add(line);
			}
			parametersToRead = new String[params.size()];
			params.copyInto(parametersToRead);
		}catch (Exception e) {
			status =  "Parameter config file read error";
			SGUtils.println(e.getMessage());
		}
		finally {
			BUtil.closeIgnoringExceptions(in);
		}
		return parametersToRead;
	}

	/**
	 * Returns the passed connection, newly created or re-targeted at the found system, or
	 * unchanged when no system is found; a failed connect also returns a connection object, so
	 * callers must check getJacControl.
	 */
	private JacControlConnection detectAndConnectToSystem(JacControlConnection jcc) {
		InetAddress ipAddress = null;
		boolean scanNeeded = true;
		ConnectionManager.ConnectedSystem system = null;
		//check forced ipaddress
		try {
			if(forceIpAddressString != null) {
				scanNeeded = false;			
				try {
					// If the name does not resolve, ipAddress stays null and the check below
					// throws on it; the outer catch absorbs that, so no scan runs and this status
					// remains.
					ipAddress = InetAddress.getByName(forceIpAddressString);
				} catch (Exception e) {
					status = "Wished ip address can not be reached: "+forceIpAddressString;
				}
				if(checkSystemAvailabilityAndType(ipAddress, true)){
					system = new ConnectionManager.ConnectedSystem(ipAddress, systemType);
				}
			}
			//check stored ipAddress
			else {
				// A stored address that resolves but fails the check does not fall back to a scan
				// in this call; only an unresolvable one does. A failed check here or a failed
				// connect below deletes the file, so the next attempt scans.
				if(addressConfigFile.exists()) {
					scanNeeded = false;
					String addr = BFileUtil.readFirstLineOfFile(addressConfigFile);
					try {
						ipAddress = InetAddress.getByName(addr);
					} catch (Exception e) {
						// The check below then throws on the null address, and the outer catch
						// leaves scanNeeded true.
						scanNeeded = true;
					}
					if(checkSystemAvailabilityAndType(ipAddress, true)){
						system = new ConnectionManager.ConnectedSystem(ipAddress, systemType);
					} else {
						addressConfigFile.delete();
					}
				}
			}
		}catch (Exception e) {
			//scan needed
		}
		//scan for ip address
		if(scanNeeded) {
			// In every path above ipAddress is still null when a scan is needed, so the scan
			// starts with discovery. Exactly one found system is accepted and cached in the
			// address file; zero or several leave system null and nothing is connected.
			List<ConnectionManager.ConnectedSystem> list = 
					new Vector<ConnectionManager.ConnectedSystem>(scanForConnectedSystems(systemType, ipAddress));
			if(list.isEmpty()) {
				status = "No connection";
			}else if(list.size() > 1) {
				status = "More than one connection, ambiguous target";
			}else {
				system = list.get(0);
				try{
					BFileUtil.writeTextFile(addressConfigFile, system.address.getHostAddress());
				}catch (Exception e) {
					//just ignore
				}
			} 
		}		
		if(system != null) {
			try {
				if(jcc == null) {
					// An existing connection object is re-targeted to the found address rather
					// than replaced.
					jcc = new JacControlConnection(system.address.getHostAddress(), "JacController", 5500);
				}else {
					jcc.setConnection(system.address.getHostAddress(), "JacController", 5500);
				}
				SGUtils.println("Opening CORBA connection to: "+system.address);
				jcc.connect();
				status = "Succeeded";
			} catch (Exception e) {
				// A failed connect also deletes the cached address, so the next attempt scans.
				addressConfigFile.delete();
				status = "No connection";
				SGUtils.println(e.getMessage());
			}
		}
		return jcc;
	}
	
	/**
	 * Fetches all names in one getParameters call and writes one line per returned entry,
	 * formatted by its value type; any failure sets the status and returns false.
	 */
	private boolean readProperties(String[] parametersToRead, JacControl jacControl) {
		try {
			JacPropertyExt[] propertyExts = jacControl.getParameters(parametersToRead);
			
			for (JacPropertyExt jpe : propertyExts) {
				if (jpe.value.discriminator() == JacValueTypes.ValueFloat) {
					float f = jpe.value.FloatVal();
					writeProperty(jpe.parId, Float.toString(f), out);
				}else if(jpe.value.discriminator() == JacValueTypes.ValueInt32) {
					int intValue = jpe.value.Int32Val();
					String enumDescription="";
					// Int32 values are written by matching allowed-entry name, e.g. value 2 with
					// entries 1 Off and 2 On writes On; with several matches the last wins, and
					// with none the number is written.
					for(JacPropertyEntryName allowedValue :jpe.allowedValues){
						if(allowedValue.value.Int32Val() == jpe.value.Int32Val()){
							enumDescription=allowedValue.name;
						}
					}
					if (enumDescription == ""){
						writeProperty(jpe.parId, Integer.toString(intValue), out);
					}else{
						writeProperty(jpe.parId, enumDescription, out);
					}			
				}else if(jpe.value.discriminator() == JacValueTypes.ValueBoolean) {
					boolean b = jpe.value.BooleanVal();
					writeProperty(jpe.parId, Boolean.toString(b), out);
				}else if(jpe.value.discriminator() == JacValueTypes.ValueString) {
					String s = jpe.value.StringVal();
					writeProperty(jpe.parId, s, out);
				}else if(jpe.value.discriminator() == JacValueTypes.ValueDouble) {
					double d = jpe.value.DoubleVal();
					writeProperty(jpe.parId, Double.toString(d), out);
				}else{
					writeProperty(jpe.parId, "not supported parameter type", out);
				}
			}
		}
		catch (JacParamNotAvailable jna) {
			// The unavailable parameter's id goes into the status so the output names the rejected
			// entry of the parameter file.
			status = "Parameter not available: "+jna.parId;
			SGUtils.println(jna.getMessage());
			return false;
		}
		catch (TRANSIENT t) {
			// A CORBA TRANSIENT means the server could not be reached; in continuous mode the
			// false return makes the caller release the connection.
			status = "No connection";
			SGUtils.println(t.getCause() != null ? t.getCause().getMessage() : t.getMessage());
			return false;
		}
		catch (Exception e) {
			status =  "Parameter read error";
			SGUtils.println(e.getMessage());
			return false;
		}
		return true;
	}
	
	private void writeStatus(String status, BufferedWriter out) {
		// write update status
		writeProperty(READER_UPDATE_STATUS, status, out);
		// write update time
		writeProperty(LAST_UPDATE_TIME, TIME_FORMAT.format(System.currentTimeMillis()), out);
	}

	/**
	 * Does nothing when no writer is open; each line is flushed at once, so lines written before a
	 * later failure are already in the temporary file.
	 */
	private void writeProperty(String propertyName, String value, BufferedWriter out) {
		if (out != null)
			try {
				out.write(propertyName + DELIMITER + value + END);
				out.flush();
			} catch (Exception e) {
				SGUtils.println(e.getMessage());
			}
	}
	
	/**
	 * Builds candidates from the forced address, else multicast discovery, else a scan of the
	 * local interface on the subnet, else the static and legacy defaults, then probes all
	 * candidates in parallel.
	 */
	private List<ConnectionManager.ConnectedSystem> scanForConnectedSystems(
			final SystemType systemTypeToFilter, final InetAddress forceIPAddress) {
		final String SUBNET_PREFIX = "203.0.113";
		final List<ConnectionManager.ConnectedSystem> connectedSystems = 
				new Vector<ConnectionManager.ConnectedSystem>();
		final long startTime = System.currentTimeMillis();

		List<InetAddress> ipAddresses = new Vector<InetAddress>();
		if(forceIPAddress != null){
			SGUtils.println("Scanning for a connected system at an explicitly specified IP address: "+ forceIPAddress);
			ipAddresses.add(forceIPAddress);
		}
		//check device discovery
		if (ipAddresses.isEmpty()) {
			SGUtils.println("Discover all JAC devices...");
			ipAddresses.addAll(DeviceDiscoverer.discoverDevices(JacUtil.MULTICAST_IDENTIFIER_ALL_JAC_DEVICES, SUBNET_PREFIX));
			SGUtils.println("Discovered devices: " + ipAddresses + ", in "+(System.currentTimeMillis() - startTime)+"ms");
		}
		//check address ranges
		if(ipAddresses.isEmpty()) {  //only as fallback
			SGUtils.println("No devices discovered on "+SUBNET_PREFIX+"... (discovery may be blocked by firewall)");
			InterfaceAddress ifc = SubnetScanner.getNetworkInterface(SUBNET_PREFIX);
			if(ifc != null) {
				SGUtils.println("Scanning subnet "+ifc.getAddress());
				try {
					ipAddresses.addAll(SubnetScanner.scanSubnet256(ifc));
				} catch (IllegalArgumentException iae) {
					SGUtils.println("Scanning error: "+iae);
				}
			}	
			if(ipAddresses.isEmpty()) {
				SGUtils.println("Warning: No devices found by scanning, trying static default addresses");
				ipAddresses.addAll(SystemType.getStaticIPAddresses());
				ipAddresses.addAll(SystemType.getLegacyIPAddresses());
			}
		}

		// One thread per candidate, with core and maximum equal, so every probe starts at once and
		// none waits in the queue.
		int nThreads = ipAddresses.size();
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(ipAddresses.size());
		final ThreadPoolExecutor threadPool = 
				new ThreadPoolExecutor(nThreads, nThreads, 1, TimeUnit.SECONDS, queue);
		for (final InetAddress ipAddress : ipAddresses) {
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					// writeStatus is false here so parallel probes never overwrite the shared
					// status; results go into a Vector, whose add is synchronized across pool
					// threads.
					if (checkSystemAvailabilityAndType(ipAddress, false)) {
						connectedSystems.add(new ConnectionManager.ConnectedSystem(ipAddress, systemType));
					}
				}
			});
		}
		threadPool.shutdown();
		try {
			// Waits at most 1200 ms for the probes and then returns what has been collected; an
			// interrupted wait restores the thread's interrupt flag.
			threadPool.awaitTermination(1200, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return connectedSystems;
	}

	/**
	 * Returns true only when the device page at the address can be fetched and its Bis section
	 * decodes to the configured system type; with writeStatus true, each failure sets the shared
	 * status.
	 */
	private boolean checkSystemAvailabilityAndType(InetAddress ipAddress, boolean writeStatus) {
		InputStream in = null;
		String urlName = "http://" + ipAddress.getHostAddress() + "/" + ID_XML_PAGE;
		String page;
		String[] pageParts, bisString;
		int TIMEOUT = 1000; //milliseconds
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)(new URL(urlName)).openConnection();
			con.setReadTimeout(TIMEOUT);
			con.setConnectTimeout(TIMEOUT);
			con.setRequestMethod("GET");
			// the response code is not evaluated, error responses fail when opening the input stream
			con.getResponseCode();
			in = con.getInputStream();
			// Reads until the end of the stream or until 0x10000 bytes are filled, and parses what
			// was read.
			byte[] bytes = new byte[0x10000];
			in.readNBytes(bytes, 0, bytes.length);
			page = new String(bytes);
			// E.g. a page containing <Bis>ABC</Bis> yields ABC; a page without <Bis> has no second
			// part, and the resulting ArrayIndexOutOfBoundsException is caught as a failed check.
			pageParts = page.split("<Bis>");
			// now pageParts[1] has the form "..."</Bis>...",
			// thus remove the </Bis> part
			bisString = pageParts[1].split("</Bis>");
			JacBis jacBis = new JacBis(bisString[0].getBytes());
			// A Bis of another system type falls through to the Wrong system type result.
			if (jacBis.typeGroup.getSystemType() == systemType.type) {
				return true;
			}
		} catch (Exception ex) {
			if (writeStatus) {
				status = "No connection";
				SGUtils.println(ex.getMessage());
			}
			return false;
		} finally {
			BUtil.closeIgnoringExceptions(in);
		}
		if (writeStatus) status = "Wrong system type";
		return false;
	}
}
