/*
 * Holds the Instrumentation object the JVM passes when this class is loaded as a Java agent,
 * either at startup (premain) or attached later (agentmain). appendJarFile uses it to add a jar to
 * the system class loader's search path.
 */
package ch.bruker.util;

import ch.bruker.jac.servicegui.SGUtils;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class Agent
{
	public static Instrumentation instrumentation;
	
	public static void premain(String args, Instrumentation instrumentation)
	{
		SGUtils.log("Loading agent (premain)");
		Agent.instrumentation = instrumentation;
	}
	
	public static void agentmain(String args, Instrumentation instrumentation)
	{
		SGUtils.log("Loading agent (agentmain)");
		Agent.instrumentation = instrumentation;
	}
	
	public static void appendJarFile(JarFile jar) throws IOException
	{
		// Without an agent there is no way to extend the class path, so the jar is only logged.
		if (instrumentation != null)
			instrumentation.appendToSystemClassLoaderSearch(jar);
		else
			SGUtils.log("Failed to load jar file "+jar.getName()+", agent was not loaded.");
	}
}
