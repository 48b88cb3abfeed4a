package ch.bruker.bfb;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * The BFB device stand-in on the device end of a pseudo-terminal whose other end is /dev/ttyACM0,
 * the JAC's hub port. Needs the sandbox (root) and socat.
 */
public final class BfbDeviceOnPty implements AutoCloseable {

    private final Process socat;
    private final Process device;
    public final File log;

    public BfbDeviceOnPty(File log, String... deviceArguments) throws Exception {
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        Assume.assumeTrue("needs socat", new File("/usr/bin/socat").exists());
        Assume.assumeFalse("/dev/ttyACM0 is taken", new File("/dev/ttyACM0").exists());
        this.log = log;
        String deviceEnd = "/tmp/jac/bfbdevice";
        new File(deviceEnd).getParentFile().mkdirs();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyACM0", "pty,raw,echo=0,link=" + deviceEnd).start();
        for (int i = 0; i < 50 && !(new File("/dev/ttyACM0").exists() && new File(deviceEnd).exists()); i++) {
            Thread.sleep(100);
        }
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "standin.bfb.BfbDevice", deviceEnd));
        command.addAll(Arrays.asList(deviceArguments));
        device = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** a line on the stand-in's standard input: a frame it sends, "[@PATH] ID BYTE..." */
    public void input(String line) throws Exception {
        device.getOutputStream().write((line + "\n").getBytes());
        device.getOutputStream().flush();
    }

    public String output() throws Exception {
        return new String(Files.readAllBytes(log.toPath()));
    }

    /** waits until the device printed the text, at most timeoutMs */
    public String waitForOutput(String text, long timeoutMs) throws Exception {
        return waitForText(log, text, timeoutMs);
    }

    /** waits until the file holds the text, at most timeoutMs, and returns its content */
    public static String waitForText(File file, String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        String content = new String(Files.readAllBytes(file.toPath()));
        while (!content.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            content = new String(Files.readAllBytes(file.toPath()));
        }
        return content;
    }

    @Override
    public void close() throws Exception {
        device.destroy();
        socat.destroy();
        socat.waitFor(5, TimeUnit.SECONDS);
    }
}
