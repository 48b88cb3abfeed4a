/*
 * Polls a text file about once a second on a daemon thread and applies each line of the form
 * name!#:value to the matching parameter of the configuration. The value is parsed according to
 * the parameter's type and written with setValueAndUpdate. The file is reopened and read in full
 * on every pass, so lines left in it are applied again each second.
 */
package ch.bruker.jac.config;

import ch.bruker.util.BUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ParameterReader extends Thread {

	private final long INTERVAL = 1000; // ms
	private Configuration configuration;
	private File paramFile;
	final private String DELIMITER = "!#:";

	public ParameterReader(Configuration configuration) {
		paramFile = new File("debug_params.txt");
		this.configuration = configuration;
		setName("Parameter Simulator Thread");
		this.setDaemon(true);
	}

	/**
	 * The path is prefixed without adding a separator, so a directory must end with one: "/tmp/"
	 * yields /tmp/debug_params.txt.
	 */
	public void setFilePath(String path) { paramFile = new File(path + "debug_params.txt"); }

	public void run() {
		BUtil.println("Parameter reader thread started");
		String line = "";
		String[] arr = null;
		Parameter param = null;
		BufferedReader in = null;

		while (true && !isInterrupted()) {

			try {
				in = new BufferedReader(new FileReader(paramFile));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A missing file leaves in null, so this loop is skipped and the thread just sleeps. A
			// parse error on any line ends this pass and skips the rest of the file until the next
			// pass.
			try {				
				while (in != null && (line = in.readLine()) != null) {					
					arr = line.split(DELIMITER);
					// Only the first two fields are used and anything after a second delimiter is
					// ignored. The name is looked up without trimming.
					if (arr.length > 1) {
						param = configuration.getParameter(arr[0]);
						if (param != null) {
							if (param.isBoolParameter()) {
								BooleanParameter b = (BooleanParameter) param;
								b.setValueAndUpdate(Boolean.parseBoolean(arr[1]));
							} else if (param.isEnumParameter()) {
								EnumParameter e = (EnumParameter) param;
								e.setValueAndUpdate(Integer.parseInt(arr[1]));
							} else if (param.isFloatParameter()) {
								FloatParameter f = (FloatParameter) param;
								f.setValueAndUpdate(Float.parseFloat(arr[1]));
							} else if (param.isIntParameter()) {
								Int32Parameter i = (Int32Parameter) param;
								i.setValueAndUpdate(Integer.parseInt(arr[1]));
							} else if (param.isDoubleParameter()) {
								DoubleParameter d = (DoubleParameter) param; 
								d.setValueAndUpdate(Double.parseDouble(arr[1]));
							} else if (param.isStringParameter()) {
								StringParameter s = (StringParameter) param;
								s.setValueAndUpdate(arr[1]);
							} else {
								BUtil.println("ParameterReader: unknown/not supported parameter type for: "+param.getName());
								
							}
						} else {
							BUtil.println("ParameterReader: unknown parameter: "+arr[0].trim());
						}
					} else {
						if (!line.isEmpty())
							BUtil.println("ParameterReader: wrong format for line: "+line);
					}
				}				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					in = null;
				}
			}

			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException ie) {
				// Sleep clears the interrupt flag, so it is set again here to let the loop
				// condition end the thread.
				this.interrupt();
			}
		}

	}
}
