/*
 * Starts the service GUI process and decides where its data comes from. `main` first checks the
 * JVM's heap size and whether `-Xss` was passed. If the heap is small or `-Xss` is missing and the
 * code runs from a jar, it starts a child JVM with fixed limits, relays its output and exits with
 * the child's exit code. Otherwise it sets the look and feel and logging, extracts the `lib/jax`
 * jars, and picks a log file or a connected system. A `ProgressTask` then builds the `Source` and
 * hands it to `headless` for export or to `incarnate` for the GUI. Per-run temp directories are
 * marked by the shutdown hook and purged at the next start.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.data.DataStore;
import ch.bruker.jac.servicegui.data.InvalidSourceException;
import ch.bruker.jac.servicegui.data.io.FileSource;
import ch.bruker.jac.servicegui.data.io.SftpSource;
import ch.bruker.jac.servicegui.data.io.Source;
import ch.bruker.jac.servicegui.data.io.SourceProperties;
import ch.bruker.jac.servicegui.net.JacDeviceScanner;
import ch.bruker.jac.servicegui.systems.Groups;
import ch.bruker.jac.servicegui.systems.JacType;
import ch.bruker.jac.servicegui.systems.Settings;
import ch.bruker.util.Agent;
import ch.bruker.util.BUtil;
import ch.bruker.util.Bis;
import ch.bruker.util.DualOutputStream;
import ch.bruker.util.DynamicSelectionDialog;
import ch.bruker.util.JOptionPaneTB;
import ch.bruker.util.ProgressTask;
import ch.bruker.util.SizeLimitedFileOutputStream;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

/**
 * Holds only static state; `main` must run first, because `incarnate(Source)` reads the settings
 * that `main` copies into the static fields.
 */
public class Runner {
	private final static int XMX_MB = 512; // Max heap
	private final static int XSS_MB = 1; // Stack size
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes, the limit handed to `SizeLimitedFileOutputStream` for
	 * the redirected console log.
	 */
	private static final long MAX_SYSTEM_OUTPUT_FILE_SIZE = 10 * 1024 * 1024;
	/**
	 * The name is built once, at class initialisation, from the start time: abbreviated month,
	 * day, then hours, minutes and seconds joined by dashes.
	 */
	private static final File DEFAULT_SYSTEM_OUTPUT_FILE = new File(Settings.workingPath.getString()
			+ "/logs/"
			+ DateTimeFormat.forPattern("MMM dd HH-mm-ss").print(DateTime.now())
			+ ".log");
	/**
	 * Parent of every per-run temp directory; `createTempDir` names the children
	 * "<millis>-<counter>", and `deleteDirectoryApproved` parses that prefix back.
	 */
	private static final File TEMP_DIR = new File(Settings.workingPath.getString() + "/temp/");
	/**
	 * Upper bound on the counter suffix tried by `createTempDir`, so it tries suffixes 0 to 9999
	 * for one millisecond value.
	 */
	private final static int TEMP_DIR_ATTEMPTS = 10000;


	// Configuration given by parameters:
	private static boolean developerGui = false;
	/**
	 * Defaults used by `incarnate(Source)` until `main` overwrites them with the parsed arguments.
	 */
	private static RunnerArguments.GuiProps guiProps = new RunnerArguments.GuiProps();
	private static boolean noTimeServer = false;
	private static File logDestination = null; // to provide it to processes that do not have the runnerArguments

	// Temp dir to put jars into:
	private static File tempDir = null;

	public static void main(final String[] args) throws IOException, URISyntaxException {
		// The hook runs at every `System.exit`, including the wrapper's exit after the child ends,
		// so the temp directory it used gets its deletion marker.
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());

		// `maxMemory` in bytes divided twice by 1024 gives MiB; for example 268,435,456 bytes
		// gives 256, which does not trigger the restart below.
		long availableMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;

		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> vmArgs = runtimeMxBean.getInputArguments();
		boolean xssSet = false;
		// `-Xss` is only detectable among the JVM input arguments. A child started below always
		// carries it, so the child's own check passes and it does not restart again.
		for (String arg : vmArgs) {
			if (arg.startsWith("-Xss"))
				xssSet = true;
		}

		boolean agentJarLoadNecessary = true;

		String javaVersion = System.getProperty("java.version");
		SGUtils.log("Java Runtime: %s (%s)", javaVersion, System.getProperty("java.home"));
		SGUtils.log("Arguments: %s", vmArgs);
		SGUtils.log("System: %s", System.getProperties().toString());

		// Java 8 and older report versions such as "1.8.0_x"; Java 9 and later report "9",
		// "11.0.2" and so on, which leave the flag true.
		if (javaVersion.startsWith("1.")) {
			// Java 8 and older: no agent jar loading
			agentJarLoadNecessary = false;
		}


		String serviceGuiJarPath =Runner.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		File serviceGuiJarFile = new File(serviceGuiJarPath);
		boolean runningFromJar = serviceGuiJarPath.endsWith(".jar");

		InputStream is = null;
		OutputStream os = null;
		JarFile jarFile = null;

		File tempServiceGuiJarFile = null;

		// Runs before any new temp directory is created, so only directories left by earlier runs
		// are considered.
		conditionallyDeleteTempDirectory();

		// Either condition alone forces the restart; a JVM started without `-Xss` restarts even if
		// it has plenty of heap.
		if (availableMemory < 256 || !xssSet) { // restart with explicit memory and stack size
			if (runningFromJar) { // restart is only possible when running from a jar

				try {
					ImmutableList.Builder<String> cmd = ImmutableList.<String> builder().add(System.getProperty("java.home") + "/bin/java")
							.add("-Xmx" + XMX_MB + "M")
							.add("-Xss" + XSS_MB + "M");

					// On Java 9+ the running jar is copied into a fresh temp directory, and the
					// child runs that copy with `-jar`. On Java 8 the child runs this class
					// straight from the original jar via `-cp`.
					if (agentJarLoadNecessary) {
						tempDir = createTempDir();

						// We use this jar file as the executable
						tempServiceGuiJarFile = new File(tempDir.getPath() + File.separatorChar + "JacServiceGui.jar");
						if (tempServiceGuiJarFile.exists()) {
							if (!tempServiceGuiJarFile.delete()) {
								throw new IOException("Could not delete temp file: " + tempServiceGuiJarFile.getAbsolutePath());
							}
						}

						byte[] buf = new byte[8192];
						is = new FileInputStream(serviceGuiJarPath);
						os = new FileOutputStream(tempServiceGuiJarFile);
						int length;
						while ((length = is.read(buf)) > 0) {
							os.write(buf, 0, length);
						}
						serviceGuiJarFile = tempServiceGuiJarFile; // note the new name in further messages
						cmd.add("-jar").add(tempServiceGuiJarFile.getAbsolutePath());
					} else {
						cmd.add("-cp")
								.add(serviceGuiJarPath)
								.add(Runner.class.getName());
					}

					// The user's command line arguments are passed through unchanged, so the child
					// parses the same options.
					cmd.addAll(Arrays.asList(args));
					ProcessBuilder pb = new ProcessBuilder(cmd.build());
					// Merging stderr into stdout lets a single copy loop relay everything. With
					// separate pipes, an unread stderr buffer could fill and stall the child.
					pb.redirectErrorStream(true); // Merge error stream into output stream
					SGUtils.log("Restarting with explicit memory and stack size requirement: %d MB / %d MB", XMX_MB, XSS_MB);
					SGUtils.log("Starting " + serviceGuiJarFile.getAbsolutePath());
					Process process = pb.start();
					// Blocks until the child closes its output, which normally means it has ended;
					// `waitFor` afterwards collects the exit status.
					ByteStreams.copy(process.getInputStream(), System.out);

					try {
						process.waitFor();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					SGUtils.log("Exiting wrapping Runner.");

					// The wrapper's exit status mirrors the child's, which uses `ReturnErrorCode`
					// ordinals.
					System.exit(process.exitValue());
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
					String msg = "The application could not be started: " + e.getMessage();
					SGUtils.err(msg);
					JOptionPaneTB.showMessageDialog(null, msg, "Unexpected Error", JOptionPaneTB.ERROR_MESSAGE, SGUtils.PROGRAM_ICONS);
					System.exit(ReturnErrorCode.UNEXPECTED_ERROR.ordinal());
					return;
				}
				finally {
					BUtil.closeIgnoringExceptions(is);
					BUtil.closeIgnoringExceptions(os);
				}
			} else {
				// Reached when running from a class directory; startup continues in this JVM with
				// whatever limits it has.
				SGUtils.err("Warning: Scarce memory or stack size not set or java version > 8, but will not restart as not running from a .jar.");
			}
		}

		RunnerArguments runnerArguments = new RunnerArguments();
		runnerArguments.parse(args);

		{ // Set Look and Feel
			LookAndFeel lafFallback = null;
			try {

				// Ensure non-headless mode:
				System.setProperty("java.awt.headless", "false");

				lafFallback = UIManager.getLookAndFeel();
				String lafName = UIManager.getSystemLookAndFeelClassName();

				// The system look and feel is the default; any installed entry whose name contains
				// "GTK" replaces it, and the last such entry wins.
				for (javax.swing.UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
					// Prefer the GTK look and feel if installed
					if (laf.getName().contains("GTK")) {
						lafName = laf.getClassName();
					}
				}
				SGUtils.log("Look and feel: " + lafName);

				UIManager.setLookAndFeel(lafName);

				UIManager.put("ToolTip.background", new Color(255, 255, 220));
				UIManager.put("swing.boldMetal", Boolean.FALSE);
			}
			catch (Exception e) {
				SGUtils.err(e.getMessage());
				e.printStackTrace();
				// Re-applies the look and feel that was active before the attempt, along with the
				// same tooltip and font tweaks, so a failure still leaves a usable UI.
				try {
					if (lafFallback != null) {
						System.setProperty("java.awt.headless", "false");
						String fallbackClassName = lafFallback.getClass().getName();
						SGUtils.log("Look and feel fallback: " + fallbackClassName);
						UIManager.setLookAndFeel(fallbackClassName);
						UIManager.put("ToolTip.background", new Color(255, 255, 220));
						UIManager.put("swing.boldMetal", Boolean.FALSE);
					}
				}
				catch (Exception e2) {
					SGUtils.err(e2.getMessage());
					e2.printStackTrace();
				}
			}
		}

		// Set before the scanner and the sources below open any network connection, since the JVM
		// reads this property when networking starts.
		System.setProperty("java.net.preferIPv4Stack", "true"); // Prefer IPv4

		try {
			// Preset to the default file so `reportAndExit` has a path to show even if opening the
			// chosen log file fails below.
			logDestination = DEFAULT_SYSTEM_OUTPUT_FILE;
			File systemOutputFile = runnerArguments.logDestination == null ? DEFAULT_SYSTEM_OUTPUT_FILE : runnerArguments.logDestination;
			Files.createParentDirs(systemOutputFile);
			// Any existing file at that path is removed, so each run starts a fresh log rather
			// than appending.
			systemOutputFile.delete();
			SizeLimitedFileOutputStream lfos = new SizeLimitedFileOutputStream(MAX_SYSTEM_OUTPUT_FILE_SIZE, systemOutputFile);


			SGUtils.log("Logging to %s.", systemOutputFile.getAbsolutePath());
			// Both console streams are wrapped so that output goes to the size-limited file and to
			// the previous stream. Autoflush keeps the file current if the process exits abruptly.
			System.setOut(new PrintStream(new DualOutputStream(lfos, System.out), true));
			System.setErr(new PrintStream(new DualOutputStream(lfos, System.err), true));
			logDestination = systemOutputFile;
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}


		SGUtils.log("JAC Service GUI %s", Manifest.versionString());
		SGUtils.log("Operating System: %s %s %s",
				System.getProperty("os.name"),
				System.getProperty("os.version"),
				System.getProperty("os.arch"));

		// Only the Java 9+ jar run does this. Each entry under "lib/jax/" ending in ".jar" is
		// copied to the same relative path under the temp directory, for example `lib/jax/x.jar`
		// to `<tempDir>/lib/jax/x.jar`, and then passed to `Agent.appendJarFile`.
		if (agentJarLoadNecessary && runningFromJar) {
			try {
				// In a restarted child the static `tempDir` starts as null, so the child creates
				// its own directory here.
				if (tempDir == null || !tempDir.exists()) {
					tempDir = createTempDir();
				}
				jarFile = new JarFile(serviceGuiJarFile);
				Enumeration<JarEntry> e = jarFile.entries();

				while (e.hasMoreElements()) {
					JarEntry entry = e.nextElement();
					if (entry.getName().startsWith("lib/jax/") && entry.getName().endsWith(".jar")) {
						try {
							is = jarFile.getInputStream(entry);
							File tempJarFile = new File(tempDir.getPath() + File.separatorChar + entry.getName());
							Files.createParentDirs(tempJarFile);
							os = new FileOutputStream(tempJarFile);
							byte[] buf = new byte[8192];
							int length;
							while ((length = is.read(buf)) > 0) {
								os.write(buf, 0, length);
							}
							JarFile jarFileOut = new JarFile(tempJarFile);
							Agent.appendJarFile(jarFileOut);
						}
						finally {
							BUtil.closeIgnoringExceptions(is);
							BUtil.closeIgnoringExceptions(os);
						}
					}
				}
				SGUtils.log("Libraries loaded.");
			}
			catch (Exception e) {
				SGUtils.err("Error while loading libraries: ", e.getMessage());
				e.printStackTrace();
			}
			finally {
				if (jarFile != null) {
					try {
						jarFile.close();
					}
					catch (Exception e) {}
				}
			}
		}

		JacHandle system = null;
		SourceProperties sourceProperties = null;
		// A given data folder skips system discovery entirely; `work` below then opens it with
		// `FileSource`.
		if (runnerArguments.dataFolder == null) {

			JacDeviceScanner scanner = new JacDeviceScanner(runnerArguments.systemType);

			if (runnerArguments.systemType == null && runnerArguments.ipAddress == null) {
				// No type and no address given: let the user choose the data source
				java.lang.String text = "<html>Please choose the data source:<br/>(Either a connected system or a local log file)</html>";

				// This exact string is compared against the dialog's result below, so the two
				// literals must stay identical.
				List<String> options = Collections.singletonList("Local Log File…");
				DynamicSelectionDialog dialog = new DynamicSelectionDialog(text, options, scanner);

				// Panel to input gateway or IP address:
				NatGatewayManagementPanel panel = new NatGatewayManagementPanel(scanner);
				dialog.addPanel(panel);

				scanner.setListener(dialog);
				// Scanning starts before the dialog is shown, and the dialog, registered as
				// listener, receives the systems as they are found.
				scanner.scanForConnectedSystems(null, 0, null);

				// The result is null on cancel, the option string, a `File`, or a `JacHandle`;
				// each of these is handled in the branches below.
				Object selection = dialog.show(null, SGUtils.PROGRAM_ICONS);
				if (selection == null) {
					System.exit(ReturnErrorCode.INVALID_DESTINATION_DIR.ordinal());
				}
				else if (selection.equals("Local Log File…")) {
					runnerArguments.dataFolder = showOpenDialog(null);
					if (runnerArguments.dataFolder == null) {
						System.exit(ReturnErrorCode.INVALID_DESTINATION_DIR.ordinal());
					}
				}
				else if (selection instanceof File) {
					system = null;
					runnerArguments.dataFolder = (File) selection;
				}
				else {
					system = (JacHandle) selection;
				}
			}
			else { // system type or address given

				// This type is not scanned for. A handle is built from a fixed `Bis` record on
				// port 22, at the given address or the group's default address.
				if (JacType.AV4I_BSMS.equals(runnerArguments.systemType)) {
					String bisStr = "$Bis,1,20150605,65536,SCU,1#$Prd,Z162978,00001,00.00,1,BCH,20150605#$Nam,AV4 SCU SPECTROMETER CONTROL UNIT#$BasicBoard,1.0,Z162832,00001,00.00,AV4 SCU SYSTEM CONTROL UNIT UG#$SwPackage,1.0,Z174489#$EndBis,E0,CC#";
					Bis bis = new Bis(bisStr.getBytes());
					Jac bsms = Jac.fromBis(bis);

					if (runnerArguments.ipAddress != null) {
						system = new JacHandle(runnerArguments.ipAddress, 22, bsms);
					}
					else {
						system = new JacHandle(Groups.AV4I_BSMS.ipAddress, 22, bsms);
					}
				}
				else {
					scanner.scanForConnectedSystems(runnerArguments.ipAddress, runnerArguments.port, runnerArguments.proxyPath);
					// For other types the first system reported by the scanner is used; a null
					// result leads to the exit below.
					system = scanner.waitForFirst();
				}

				// In this branch at least one of type and address is non-null, so `firstNonNull`
				// has a value to describe the target.
				String spec = MoreObjects.firstNonNull(runnerArguments.systemType, runnerArguments.ipAddress).toString();
				if (runnerArguments.proxyPath != null) {
					spec += ", path= " + runnerArguments.proxyPath;
				}

				if (system == null) {
					String msg = "No matching system found (" + spec + "). Terminating.";
					JOptionPaneTB.showMessageDialog(null, msg, "No matching system", JOptionPaneTB.ERROR_MESSAGE, SGUtils.PROGRAM_ICONS);
					SGUtils.log(msg);
					System.exit(ReturnErrorCode.NO_MATCHING_SYSTEM.ordinal());
				}
				
				
			}
		}

		// Stays null when a data folder was chosen, in which case no source properties are needed.
		if (system != null) {
			if (JacType.AV4I_BSMS.equals(system.jac.type)) {
				sourceProperties = SourceProperties.AV4I_BSMS().attachInstance(system.jac);
			}
			else {
				sourceProperties = SourceProperties.JAC(system.jac.productId, system.jac.serialNumber);
			}
		}

		// Copy for inner class:
		final JacHandle finalSystem = system;
		final SourceProperties finalSourceProperties = sourceProperties;
		developerGui = runnerArguments.developerGui;
		guiProps = runnerArguments.guiProps;
		noTimeServer = runnerArguments.noTimeServer;

		// `work` builds the `Source`, `done` routes it to export or GUI, and `error` turns a
		// failure into a process exit.
		new ProgressTask<Source>(null) {
			@Override
			public void error(final ExecutionException e) {
				super.error(e);

				// An `InvalidSourceException` shows its own alert; any other cause goes to
				// `reportAndExit` with the log path.
				if (e.getCause() instanceof InvalidSourceException) {
					((InvalidSourceException) e.getCause()).showAlert();
					System.exit(ReturnErrorCode.UNEXPECTED_ERROR.ordinal());
				}
				else {
					reportAndExit(e.getCause(), logDestination);
				}
			}

			@Override
			public Source work() throws Exception {
				// When no data folder is set, every path above either set `system` or called
				// `System.exit`, so `finalSystem` is present here.
				if (runnerArguments.dataFolder != null) {
					update("Loading logfile…");
				
					return FileSource.create(runnerArguments.dataFolder);
				}
				else {
					update("Connecting with " + finalSystem.jac.type.name + "…");
					return SftpSource.create(
							finalSourceProperties,
							finalSystem.address.getHostAddress(),
							finalSystem.port,
							finalSystem.proxyPath,
							finalSystem.localAddress);
				}
			}

			@Override
			public void done(final Source source) {
				// A null `Source` ends the process with the `DATA_CORRUPT` code.
				if (source == null) {
					System.exit(ReturnErrorCode.DATA_CORRUPT.ordinal());
				}
				if (runnerArguments.exportingProperties != null) {
					headless(source, runnerArguments.exportingProperties, noTimeServer);
				}
				else {
					incarnate(source, runnerArguments.initialUser, runnerArguments.initialPassword,
							runnerArguments.developerLogin(), developerGui, guiProps, noTimeServer, logDestination);
				}
			}
		}.start("Fetch data…");
	}

	/**
	 * Runs an export without the GUI: it validates the target file, builds the app state and
	 * `DataStore` from the source, writes the export, then exits with `NO_ERROR`.
	 */
	public static void headless(final Source source, final RunnerArguments.ExportProps props, final boolean noTimeServer) {
		// A directory, or an existing file that cannot be written, ends the process with
		// `INVALID_DESTINATION_DIR` before any data is loaded.
		if (props.exportPath.isDirectory()) {
			String msg = "Path is a directory, file cannot be written.";
			SGUtils.log(msg);
			JOptionPaneTB.showMessageDialog(null, msg, "Export failed", JOptionPaneTB.ERROR_MESSAGE, SGUtils.PROGRAM_ICONS);
			System.exit(ReturnErrorCode.INVALID_DESTINATION_DIR.ordinal());
		}
		if (props.exportPath.exists() && !props.exportPath.canWrite()) {
			String msg = "File cannot be written.";
			SGUtils.log(msg);
			JOptionPaneTB.showMessageDialog(null, msg, "Export failed", JOptionPaneTB.ERROR_MESSAGE, SGUtils.PROGRAM_ICONS);
			System.exit(ReturnErrorCode.INVALID_DESTINATION_DIR.ordinal());
		}
		final AppState appState = new AppState(source.origin.type, noTimeServer);
		// The app state is registered with its own updates before the `DataStore` is created and
		// bound to it.
		appState.updates.register(appState);
		// The third argument is true for every format except CSV.
		final DataStore dataStore = new DataStore(appState, source, props.exportFormat != RunnerArguments.ExportFormat.CSV);
		appState.bindDataStore(dataStore, source.api != null);
		if (props.exportFormat == RunnerArguments.ExportFormat.CSV) {
			// The interval is given in whole seconds; for example `csvInterval` 60 becomes a
			// 60-second `Duration` between exported rows.
			dataStore.exportCsv(props.csvParameters, props.span, true, Duration.standardSeconds(props.csvInterval),
					props.exportPath);
		}
		else {
			dataStore.export(null, Collections.singleton(""), props.span, null, props.exportPath);
		}
		SGUtils.log("Export complete. Terminating.");
		System.exit(ReturnErrorCode.NO_ERROR.ordinal());
	}

	/**
	 * Uses the static settings that `main` stored; it logs in without a user or password at
	 * service level.
	 */
	public static void incarnate(final Source source) {
		incarnate(source, null, null, false, developerGui, guiProps, noTimeServer, logDestination);
	}

	/**
	 * Builds `JacServiceGui` inside a `ProgressTask`, then shows it and logs in; `developer`
	 * selects the DEVELOPER user level instead of SERVICE.
	 */
	public static void incarnate(final Source source, final String user, final String password,
			final boolean developer, final boolean developerGui, final RunnerArguments.GuiProps guiProps,
			final boolean noTimeServer, final File logDestination) {
		SGUtils.log("Loading data and GUI for %s.", source);
		new ProgressTask<JacServiceGui>(null) {

			@Override
			public JacServiceGui work() {
				return new JacServiceGui(source, developerGui, guiProps, noTimeServer);
			}

			@Override
			public void done(final JacServiceGui gui) {
				gui.display(guiProps);
				gui.login(user, password, developer ? JacPublicDefinitions.UserLevel.DEVELOPER : JacPublicDefinitions.UserLevel.SERVICE);
			}

			@Override
			public void error(final ExecutionException e) {
				// The whole `ExecutionException` is reported, unlike the error handler in `main`,
				// which unwraps its cause.
				reportAndExit(e, logDestination);
			}
		}.start("Loading data for " + source);
	}

	/**
	 * Prints the trace, shows a modal HTML message naming the log file, then exits with
	 * `UNEXPECTED_ERROR`; `logDestination` must not be null.
	 */
	static void reportAndExit(final Throwable e, final File logDestination) {
		e.printStackTrace();
		String msg =  "<html><p>An unexpected Error occured during initialization. "
				+ "<br />Thank you for providing the logfile at:"
				+ "</p><p><br/><em>" + logDestination.getAbsolutePath() + "</em></p>"
				+ "<p><br />for debugging purposes of this version.</p></html>";
		JOptionPaneTB.showMessageDialog(null, msg, "Unexpected Error",JOptionPaneTB. ERROR_MESSAGE, SGUtils.PROGRAM_ICONS);


		System.exit(ReturnErrorCode.UNEXPECTED_ERROR.ordinal());
	}

	/**
	 * Only writes the marker file; the directory itself is removed by
	 * `conditionallyDeleteTempDirectory` at a later start.
	 */
	static class ShutdownThread extends Thread {

		@Override
		public void run() {
			try {
				if (tempDir != null) {
					File deleteMe = new File(tempDir.getPath() + File.separatorChar + DELETEME_FILENAME);
					Files.touch(deleteMe);
				}
			}
			catch (Exception e) {
				SGUtils.err("Temp dir could not be marked for deletion: ", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Process exit codes are the ordinals: `NO_ERROR` 0, `UNEXPECTED_ERROR` 1, `DATA_CORRUPT` 2,
	 * `ALREADY_RUNNING` 3, `NO_MATCHING_SYSTEM` 4, `INVALID_DESTINATION_DIR` 5 and `EMPTY_RANGE`
	 * 6. Reordering the constants changes the codes.
	 */
	enum ReturnErrorCode{
		NO_ERROR,
		UNEXPECTED_ERROR,
		DATA_CORRUPT,
		ALREADY_RUNNING,
		NO_MATCHING_SYSTEM,
		INVALID_DESTINATION_DIR,
		EMPTY_RANGE
	}

	
	/**
	 * Returns the chosen file, or null when the user cancels or the chooser fails; the chooser
	 * starts in the saved dialog path and filters on ".bin".
	 */
	static File showOpenDialog(Component parent) {
		File path = new File(Settings.openDialogPath.getString());

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter("Exported JAC Log Files (.bin)", "bin"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle("Select a local log file to open");
		fileChooser.setCurrentDirectory(path);

		int returnVal = fileChooser.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		}

		return null;
	}

	/**
	 * Marker written by `ShutdownThread`; a temp directory containing an entry of this name is
	 * purged at the next start.
	 */
	private static final String DELETEME_FILENAME = "deleteme"; 
	private static void conditionallyDeleteTempDirectory() {
		try {

			// `listFiles` returns null when `TEMP_DIR` does not exist yet, as on a first run, and
			// the loop is then skipped.
			File[] tempDirs = TEMP_DIR.listFiles();
			if (tempDirs != null) {
				for (File temporaryDir : tempDirs) {
					if (deleteDirectoryApproved(temporaryDir)) {
						deleteDirectoryRecursively(temporaryDir);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes children depth-first because `File.delete` fails on a non-empty directory. For a
	 * plain file `listFiles` is null, and only the file itself is deleted.
	 */
	private static boolean deleteDirectoryRecursively(File directoryToBeDeleted) {
		File[] allContents = directoryToBeDeleted.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				deleteDirectoryRecursively(file);
			}
		}
		return directoryToBeDeleted.delete();
	}
	
	/**
	 * Approves deletion if the name's millisecond prefix is older than the fixed threshold, or if
	 * the directory holds the marker file.
	 */
	private static boolean  deleteDirectoryApproved(File directoryToBeChecked) {
		try {
			// Directory names start with their creation time in milliseconds
			String creationTimeMillisString = directoryToBeChecked.getName().split("-")[0];
			long creationTimeMillis = Long.parseLong(creationTimeMillisString);
			if (System.currentTimeMillis() > creationTimeMillis + 1471228928L) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		File[] allContents = directoryToBeChecked.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				if (file.getName().equals(DELETEME_FILENAME)) {
					return true;
				}
			}
		}

		return false;
	}

	private static File createTempDir() {
		File baseDir = TEMP_DIR;

		// All attempts share one millisecond prefix; `mkdirs` returns false when the directory
		// already exists, so the next counter is tried.
		final String baseName = System.currentTimeMillis() + "-";

		for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
			File tempDir = new File(baseDir, baseName + counter);
			if (tempDir.mkdirs()) {
				return tempDir;
			}
		}
		// The message lists the range tried, from "<millis>-0" to "<millis>-9999".
		throw new IllegalStateException("Failed to create directory within "
				+ TEMP_DIR_ATTEMPTS + " attempts (tried "
				+ baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
	}
}
