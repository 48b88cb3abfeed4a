/*
 * Runs the controller's logging end to end in the sandbox. Logged parameters are registered on a
 * Configuration, the clock and the values are set, and flash writing is enabled, so the logger
 * writes a zip and a time references file into a USB log folder named after the BIS production
 * fields. The files are then read back by SystemLog, SystemTiming, TimeRefsPrinter and a
 * TimingConverter child process. The BIS and the clock are set before writing starts, because the
 * folder name and the hardware to GMT mapping come from them.
 */
package ch.bruker.jac.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Authentication;
import ch.bruker.jac.config.BisParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.servicegui.SystemTiming;
import ch.bruker.jac.servicegui.TimeRefsPrinter;
import ch.bruker.jac.servicegui.extras.TimingConverter;
import ch.bruker.jac.servicegui.data.DataRow;
import ch.bruker.jac.servicegui.data.SystemLog;
import ch.bruker.util.Bis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.zip.ZipFile;

import org.junit.Assume;
import org.junit.Test;

/**
 * The controller's data logger writes the log; the Service GUI's readers read it back.
 */
public class DataLoggerRoundTripTest {

    /**
     * The production fields Z100001 and 0042 become the log folder name and the hardware ID, and
     * system type 5 becomes the log's generator.
     */
    private static final String APP_BIS = "$Bis,1,2024-01-01,200,App,1#$Production,Z100001,0042,A,V1,CH,2024-01-01#"
            + "$Name,CMU RZ#$Type,1.0,5,0,cmu-rz#$EndBis,";

    /**
     * Fails the test with the missing ID instead of returning null.
     */
    private static DataRow row(SystemLog log, String id) {
        for (DataRow row : log.getDataRows()) {
            if (row.getType().getID().equals(id)) {
                return row;
            }
        }
        throw new AssertionError(id + " not logged");
    }

    @Test
    public void loggedValuesTimesAndErrorsAreReadBackByTheServiceGui() throws Exception {
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        JacUtil.createPaths();
        // The USB paths are needed because the log is written below the USB log path.
        JacUtil.createUsbFlashPaths();
        Configuration config = new Configuration(new Authentication());

        BisParameter appBis = new BisParameter();
        config.addParameter("APPLICATION_BIS", appBis);
        // updateChecksum completes the BIS, and the value stored is that text without its final
        // character.
        String bis = new String(Bis.updateChecksum(APP_BIS.getBytes()));
        appBis.setValue(bis.substring(0, bis.length() - 1));

        // Read-only volatile parameters, logged periodically in group Sensors at positions 0 and
        // 1. The state parameter is logged by event in group System, and each parameter is
        // registered with a display name and a unit.
        SimpleFloatParameter temperature = new SimpleFloatParameter(0f, -50f, 350f, 0.1f,
                ParameterStorageClass.VOLATILE, ".1", ParameterAccessLevel.PAR_READ_ONLY);
        temperature.setLogHeaderInfo("Sensors", 0);
        config.addParameter("TEST_TEMPERATURE", temperature, "Temperature", "K");
        SimpleBooleanParameter valve = new SimpleBooleanParameter(false, "open", "closed",
                ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_READ_ONLY);
        valve.setLogHeaderInfo("Sensors", 1);
        config.addParameter("TEST_VALVE", valve, "Valve", "");
        SimpleEnumParameter state = new SimpleEnumParameter(0, 0, 2, new String[] { "idle", "cooling", "warm" },
                ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_READ_ONLY);
        state.setLogHeaderInfo("System", 0, ParameterLogType.EVENT_LOGGED);
        config.addParameter("TEST_STATE", state, "State", "");

        // The expected epoch milliseconds of the clock value below, which carries no zone and is
        // parsed here as GMT.
        long gmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS z").parse("2024/03/01 12:00:00.000 GMT").getTime();
        ((RealTimeGmtParameter) config.getParameter(JacPublicDefinitions.REAL_TIME_GMT))
                .setValueAndUpdate("2024/03/01 12:00:00.000");

        temperature.setValueAndUpdate(77.3f);
        valve.setValueAndUpdate(true);
        // The values are set before writing is enabled and parameterSetChanged is called. The
        // state change and the error come after that, so they are recorded as an event and an
        // error message. The sleep gives the logger time to write rows, and
        // saveAllAndDisableFlashWriting ends the writing.
        config.enableFlashWriting();
        config.parameterSetChanged();
        state.setValueAndUpdate(1);
        Configuration.errorLog("Compressor water flow too low");
        Thread.sleep(5000);
        config.saveAllAndDisableFlashWriting();

        File folder = new File(JacUtil.JAC_LOG_USB_FLASH_PATH + "Z100001_0042", ParameterLogger.OUTPUT_FOLDER_NAME);
        // Exactly one log zip is expected in the logger's output folder.
        File[] zips = folder.listFiles(new ParameterLogger.SystemLogFilter());
        assertNotNull(zips);
        assertEquals(1, zips.length);

        SystemLog log;
        try (ZipFile zip = new ZipFile(zips[0])) {
            log = new SystemLog(zip);
        }
        assertEquals("Z100001_0042", log.getHardwareID());
        assertEquals("5", log.getGenerator());
        // The first timestamp read from the log must equal the one encoded in the zip's file name.
        assertEquals(ParameterLogger.splitFilename(zips[0].getName(), true), log.getFirstTimestamp());
        DataRow temperatures = row(log, "TEST_TEMPERATURE");
        // The tolerance of 0.05 allows for the float's 0.1 resolution. The valve's true is read
        // back as 1.0.
        assertEquals(77.3, temperatures.getValue((int) log.getFirstTimestamp()), 0.05);
        assertEquals(1.0, row(log, "TEST_VALVE").getValue((int) log.getLastTimestamp()), 0);
        assertTrue(log.getErrorMessages().stream()
                .anyMatch(m -> m.getErrorMessage().equals("Compressor water flow too low")));
        boolean stateLogged = false;
        // Checks every hardware time tick from the first timestamp to one INTERVAL past the last
        // for a change event in which TEST_STATE has the value 1.0.
        for (long t = log.getFirstTimestamp(); t <= log.getLastTimestamp() + ParameterLogger.INTERVAL; t++) {
            if (log.getParameterChangeEvent(t) != null) {
                for (AbstractLoggedParam p : log.getAllLoggedParams()) {
                    if (p.getID().equals("TEST_STATE") && log.getParameterChangeEvent(t).getDataValue(p) == 1.0) {
                        stateLogged = true;
                    }
                }
            }
        }
        assertTrue("event logged state change", stateLogged);

        // SystemTiming maps hardware time to GMT. The first entry must fall within 10 s of the
        // clock value that was set.
        SystemTiming timing = new SystemTiming(new File(folder, DataLogger.TIME_REFS_FILE_NAME));
        long readGmt = timing.hwTimeToGmt(log.getFirstTimestamp()).getTime();
        assertTrue("GMT of the first entry " + readGmt + " near " + gmt, Math.abs(readGmt - gmt) < 10000);

        // the time references tool prints the mapping rows of the same file
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the tool's output and restored in finally, even if the
        // tool throws.
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            TimeRefsPrinter.main(new String[] { new File(folder, DataLogger.TIME_REFS_FILE_NAME).getPath() });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("Mapping |  Zone: GMT"));
        assertTrue(printed.toString(), printed.toString().contains("UTC: 2024-03-01 12:00:0"));

        // and the timing converter, which reads the file at its fixed path below its working folder,
        // groups the references under the start-up that they follow
        File converter = new File("target", "timing-converter");
        // The file is copied to the fixed relative path below the converter's working folder,
        // where the tool expects to find it.
        File fixed = new File(converter, "C:/Users/sampleuser/jac_servicegui/data/sample_system/system_logs/time_refs.bin");
        fixed.getParentFile().mkdirs();
        Files.copy(new File(folder, DataLogger.TIME_REFS_FILE_NAME).toPath(), fixed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // -Duser.timezone=GMT makes Date.toString print the GMT form that the regex expects.
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.timezone=GMT", "-cp",
                System.getProperty("java.class.path"), TimingConverter.class.getName()).directory(converter).redirectErrorStream(true)
                .start();
        // The output is read fully before waitFor, so a full pipe cannot block the child.
        String converted = new String(tool.getInputStream().readAllBytes());
        assertEquals(converted, 0, tool.waitFor());
        // Expects an "Interpreted" section with a "Start-up" line followed by a tab-indented line
        // mapping hardware time to the set date, seconds 0-9, and then a "Plain" section.
        assertTrue(converted, converted.matches("(?s).*Interpreted.*\nStart-up: [0-9]+\n\thardware time [0-9]+ = Fri Mar 01 12:00:0[0-9] GMT 2024 \\(GMT\\)\n.*Plain.*"));
    }
}
