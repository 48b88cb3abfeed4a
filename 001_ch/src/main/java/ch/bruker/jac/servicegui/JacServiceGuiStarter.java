/*
 * Relaunches the application in a child JVM with a 512 MB heap, using the jar this class was
 * loaded from as the classpath and forwarding every command-line argument. The launcher then exits
 * while the child keeps running.
 */
package ch.bruker.jac.servicegui;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class JacServiceGuiStarter {
	public static final String JAVA_CMD = System.getProperty( "java.home" ) + "/bin/java" ;
	public static final String VM_OPTIONS = "-Xmx512M";
	public static final String MAIN_CLASS_TO_CALL = "ch.bruker.jac.servicegui.JacServiceGui" ;

	/**
	 * Application entry point
	 * 
	 * @param args command line arguments
	 * @throws InterruptedException exception during start up
	 */
	public static void main(String[] args) throws InterruptedException {

		try {
			String currentJar = JacServiceGuiStarter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			// URLDecoder turns "+" into a space, so literal pluses are escaped first:
			// "/My%20Apps/a+b.jar" decodes to "/My Apps/a+b.jar".
			currentJar = URLDecoder.decode(currentJar.replace("+", "%2B"), "UTF-8"); // handle spaces in path

			final List<String> command = new Vector<String>(Arrays.asList(JAVA_CMD,
					VM_OPTIONS , "-cp" , currentJar , MAIN_CLASS_TO_CALL ));

			command.addAll( Arrays.asList( args ) ); // add the specified command line arguments 
			ProcessBuilder pb = new ProcessBuilder ( command ) ;
			// Merges the child's error output into its standard output.
			pb.redirectErrorStream( true );
			System.out.println("Launching: " + pb.command());

			pb.start() ;
			System.out.println("Application output is redirected to: " + JacServiceGui.DEFAULT_SYSTEM_OUTPUT_FILE);
			System.out.println("Application running. Terminating launcher.");

		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	} // main(...)

}
