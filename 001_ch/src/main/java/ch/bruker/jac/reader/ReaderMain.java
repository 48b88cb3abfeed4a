/*
 * Parses the reader tool's command-line arguments, picks the run mode, target system and files,
 * then builds a SimpleReader and starts either one read or the endless read loop. Every argument
 * is tested against every flag pattern in turn, so a flag given twice takes its last value. -h,
 * -help and -version stop processing as soon as they are reached. Any exception thrown while
 * parsing or reading ends up as its message on the console.
 */
package ch.bruker.jac.reader;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.SystemType;
import ch.bruker.util.BuildDate;
import ch.bruker.util.HeadlessInfoWindow;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderMain {

	/**
	 * SINGLE reads once and returns; CONTINUOUS repeats the read with a pause of the interval
	 * between rounds.
	 */
	public enum Mode {
		SINGLE,
		CONTINUOUS;
	}

	public static void main(String[] args) {
		HeadlessInfoWindow.setGlobalVisible(false);
		boolean clearIpCache = false;
		Mode mode = Mode.SINGLE; //default
		int intervalSeconds = 1;
		SystemType systemType = SystemType.PCU; // the default, changed with -type argument
		String ipAddressString = null; //no default, will be autodetected based on system type
		File outputFile = new File("system_data.txt"); //default
		File parameterConfigFile = new File("parameters.config"); //default
		File addressConfigFile = new File("address.config"); //default
		// Each pattern must match the whole argument, and the lazy group with optional quotes
		// drops one pair of surrounding quotes, so -mode="continuous" and -mode=continuous both
		// capture continuous.
		Pattern modePattern = Pattern.compile("-mode=\"?(.*?)\"?");
		Pattern systemTypePattern = Pattern.compile("-type=\"?(.*?)\"?");
		Pattern ipAddressPattern = Pattern.compile("-ip=\"?(.*?)\"?");
		Pattern outputFilePattern = Pattern.compile("-output=\"?(.*?)\"?");
		Pattern parameterConfigFilePattern = Pattern.compile("-paramconfig=\"?(.*?)\"?");
		Pattern addressConfigFilePattern = Pattern.compile("-addressconfig=\"?(.*?)\"?");
		Pattern intervalPattern = Pattern.compile("-interval=\"?(.*?)\"?");

		try {
			// Arguments that match no flag are ignored without a warning.
			for (String arg : args) {
				// Help and version end main at once without reading, even when other arguments
				// come before them.
				if(arg.equalsIgnoreCase("-h") || arg.equalsIgnoreCase("-help")) {
					printHelp();
					return;
				}
				if(arg.equalsIgnoreCase("-version")) {
					printVersion();
					return;
				}
				if(arg.equalsIgnoreCase("-clearIpCache"))
					clearIpCache = true;
				Matcher intervalMatcher = intervalPattern.matcher(arg);
				if (intervalMatcher.matches()) {
					final String intervalString = intervalMatcher.group(1);
					// A non-numeric value such as -interval=abc throws NumberFormatException,
					// which the outer catch turns into a console message, so no reading starts.
					intervalSeconds = Integer.parseInt(intervalString);
				}
				// mode check
				Matcher modeMatcher = modePattern.matcher(arg);
				if (modeMatcher.matches()) {
					final String modeString = modeMatcher.group(1);
					// Only continuous, in any letter case, changes the mode; any other value
					// leaves the current mode as it is, so -mode=single after -mode=continuous
					// does not switch back.
					if (modeString.equalsIgnoreCase(Mode.CONTINUOUS.name())) {
						mode = Mode.CONTINUOUS;
					}
				}
				// system type check
				Matcher systemTypeMatcher = systemTypePattern.matcher(arg);
				if (systemTypeMatcher.matches()) {
					final String systemTypeString = systemTypeMatcher.group(1);
					systemType = SystemType.getByName(systemTypeString);
				}
				// ip address check
				Matcher ipAddressMatcher = ipAddressPattern.matcher(arg);
				if (ipAddressMatcher.matches()) {
					// A given address makes SimpleReader skip both the stored address and the
					// network scan.
					ipAddressString = ipAddressMatcher.group(1);
				}
				// output file check
				Matcher outputFileMatcher = outputFilePattern.matcher(arg);
				if (outputFileMatcher.matches()) {
					final String outputFileString = outputFileMatcher.group(1);
					outputFile = new File(outputFileString);
				}
				// parameter config file check
				Matcher parameterConfigFileMatcher = parameterConfigFilePattern.matcher(arg);
				if (parameterConfigFileMatcher.matches()) {
					final String parameterConfigFileString = parameterConfigFileMatcher.group(1);
					parameterConfigFile = new File(parameterConfigFileString);
				}
				// address config file check
				Matcher addressConfigFileMatcher = addressConfigFilePattern.matcher(arg);
				if (addressConfigFileMatcher.matches()) {
					final String addressConfigFileString = addressConfigFileMatcher.group(1);
					addressConfigFile = new File(addressConfigFileString);
				}
			}

			// Deleting the address file before the reader starts makes it look up the system again
			// instead of reusing the stored address; a missing file is no error.
			if(clearIpCache)
				try {
					addressConfigFile.delete();
				} catch (Exception e) {
					//ignore
				}

			SimpleReader reader = new SimpleReader(systemType, ipAddressString, addressConfigFile, parameterConfigFile, 
					outputFile, intervalSeconds);

			// readContinuously loops with no normal exit, so in CONTINUOUS mode main only returns
			// when that loop throws.
			if(mode == Mode.SINGLE)
				reader.readSingle();
			else //Mode.CONTINUOUS
				reader.readContinuously();

		} catch (Exception e) {
			// Only the exception message reaches the console; the stack trace is dropped.
			SGUtils.println(e.getMessage());
		}
	}

	private static void printVersion() {
		// The version reported is the build date supplied by BuildDate.
		SGUtils.println("SimpleReader Version: " + BuildDate.getDate());
	}

	private static void printHelp() {
		// The usage text is assembled by concatenation and printed as one block.
		String help = "\n\nUsage: java -jar SimpleReader.jar [arg1=val1] ... [argn=\"valn\"]\n\n";
		help += "-mode=val\t\tsingle (default) or continuous\n";
		help += "\t\t\tsingle:\t\tget the parameters defined in the \"parameters.config\" file once and return\n";
		help += "\t\t\tcontinuous:\tget the parameters defined in the \"parameters.config\" file every ";
		help += "[interval] seconds\n\n";
		help += "-interval=val\t\tInterval of the continuous mode in seconds, default is 1\n\n";
		help += "-type=val\t\tType of the system to connect to, default is \"Prodigy\"\n\n";
		help += "-ip=val\t\t\tIp address of the system to connect to, default is auto-detected based on system type\n\n";
		help += "-output=val\t\tName of the output file, default is \"system_data.txt\"\n\n";
		help += "-paramconfig=val\tName of the parameter configuration file, default is \"parameters.config\"\n";
		help += "\t\t\tDefines the parameters to be read from the system\n\n";
		help += "-addressconfig=val\tName of the address configuration file, default is \"address.config\"\n";
		help += "\t\t\tThis file is used to store the auto-detected ip address for faster connection in \"single\" mode\n\n";
		help += "-clearIpCache\t\tClear the address configuration file\n\n";
		help += "-version\t\tPrint the version of this tool\n";
		help += "\nOutput file format:\n\n";
		help += "ParameterName \"value\"\t\tn times, only if available\n";
		help += "READER_UPDATE_STATUS \"status\"\tstatus string, \"Succeeded\" if ok\n";
		help += "LAST_UPDATE_TIME \"time\"\t\ttime string, format: \"yyyy/MM/dd HH:mm:ss.SSS\"\n";
		SGUtils.println(help);
	}

}
