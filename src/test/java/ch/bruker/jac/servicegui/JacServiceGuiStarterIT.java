package ch.bruker.jac.servicegui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/**
 * The runnable jar, started with java -jar as the Service Tool is, launches the GUI in a JVM of its
 * own: here, without a network, asked for a CMU-RZ that it does not find, the GUI logs its scan and
 * ends.
 */
public class JacServiceGuiStarterIT {

    @Test
    public void theJarLaunchesTheGuiInAJvmOfItsOwn() throws Exception {
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        Assume.assumeTrue("needs Xvfb", new File("/usr/bin/Xvfb").exists());
        File log = new File("target", "starter-gui.log").getAbsoluteFile();
        log.delete();
        Process display = new ProcessBuilder("Xvfb", ":59").start();
        ProcessBuilder builder = new ProcessBuilder("scripts/offline.sh", System.getProperty("java.home") + "/bin/java", "-jar",
                "target/jac-1.0-SNAPSHOT-all.jar", "-type=CMU-RZ", "-log=" + log,
                "-export=" + new File("target", "starter.bin").getAbsolutePath() + ",false,01/01/2024,01/01/2024")
                .redirectErrorStream(true);
        builder.environment().put("DISPLAY", ":59");
        Process starter = builder.start();
        String launched = new String(starter.getInputStream().readAllBytes());
        assertTrue(starter.waitFor(20, TimeUnit.SECONDS));
        assertEquals(launched, 0, starter.exitValue());
        assertTrue(launched, launched.contains("Application running. Terminating launcher."));
        String gui = "";
        for (int i = 0; i < 300 && !gui.contains("Terminating."); i++) {
            Thread.sleep(100);
            gui = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        display.destroy();
        assertTrue(gui, gui.contains("Starting in invisible/exporting mode."));
        assertTrue(gui, gui.contains("No matching system found to connect to. Terminating."));
    }
}
