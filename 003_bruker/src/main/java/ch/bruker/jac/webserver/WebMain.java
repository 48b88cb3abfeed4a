/*
 * Starts the web server: it creates the firmware directory, looks up an IPv4 address on eth0 or,
 * failing that, eth1, and hands it to a WebServer held in a static field. shutdown stops that
 * server directly, and shutdownLater does so from a new thread after about a second. getNameSpace
 * picks a system type by checking APPLICATION_BIS and JAC_BIS files on a USB stick and then on
 * flash, using a file only when its .sha256 sidecar matches, and falls back to "jac". Paths switch
 * on BUtil.isWindows.
 */
package ch.bruker.jac.webserver;

import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

/****************************************************************************************************
 * Entry point which starts and stops the web server.
 *
 *******************************************************************************************************/
public class WebMain {

    //----- Constant data ------------------------------------------------------------------------
    public static final String PROGRAM_NAME = "JacWebServer";
    /**
     * Each path ends with "/" because callers append file names directly.
     */
    public static final String JAC_FIRMWARE_PATH = BUtil.isWindows ? "C:/TEMP/jac/tmp/firmware/" : "/tmp/jac/firmware/";
    public static final String JAC_BIS_PATH = BUtil.isWindows ? "C:/TEMP/jac/opt/flash/param/" : "/opt/jac/flash/param/";
    public static final String JAC_USB_FLASH_PATH = BUtil.isWindows ? "C:/TEMP/jac/usbflash/" : "/media/jacUsb/";
    public static final String JAC_PARAM_USB_FLASH_PATH = WebMain.JAC_USB_FLASH_PATH+"param/";
    public static final String PROGRAM_VERSION = "0.0.0";
    public static final String JAR_FILE = BUtil.isWindows ? "jacwebserver/WebServer.jar" : "/usr/share/jacwebserver/WebServer.jar";
    /**
     * getNameSpace consults the USB stick only while this marker file exists.
     */
    private static final File jacUsbConnectedFile = new File(WebMain.JAC_USB_FLASH_PATH + "usbconnected");

    //----- Members ------------------------------------------------------------------------------
    private static WebServer webServer = new WebServer();

    //----- Own Module methods -------------------------------------------------------------------
    public static void main(String[] argumentList) {

        // Runs before the server starts; a failure is only printed.
        WebMain.createPaths();

        InetAddress ownIPAddr = WebMain.getOwnIPAddress();
        // A missing address is only logged, and startup still receives null.
        if (ownIPAddr == null) {
            BUtil.println("Error: no ip address configured");
        }
        try {
            //Start web server
            BUtil.println( "starting web server");
            // Any startup exception is printed, and main returns without retrying.
            webServer.startup(ownIPAddr);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void createPaths() {
        try {
            final File firmwarePath = new File(WebMain.JAC_FIRMWARE_PATH);
            // mkdirs also creates missing parents; on failure it returns false rather than
            // throwing, and that result is not checked.
            firmwarePath.mkdirs();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void shutdownLater() {
        (new Thread() {
            @Override
            public void run() {
                try {
                    // shutdownLater returns at once; the stop happens on the new thread after this
                    // one-second pause, and an interrupted sleep still goes on to shutdown.
                    Thread.sleep(1000);
                }
                catch (Exception ex) {
                    //ignore
                }
                WebMain.shutdown();
            }
        }).start();
    }

    public static void shutdown() {
        BUtil.println( "shutting down web server");
        webServer.shutdown();
        BUtil.println( "web server shutdown done");
    }

    /**
     * Tries, in order, APPLICATION_BIS on the USB stick, then APPLICATION_BIS and then JAC_BIS
     * under JAC_BIS_PATH; the first file that passes its checksum and yields a type wins, and
     * otherwise "jac" is returned.
     */
    public static String getNameSpace() {
        String type = null;
        BufferedReader stdInput = null;

        //check first if the usb stick is stuck in
        if ( WebMain.jacUsbConnectedFile.exists() ) {
            //try to check out if there is an usb stick with an application bis
            File appBisFile = new File(WebMain.JAC_PARAM_USB_FLASH_PATH + "APPLICATION_BIS");
            // A file is parsed only after its checksum passes; a file without a type leaves type
            // null, and the search goes on.
            if ( WebMain.checkSha256SumFile(appBisFile) ) {
                //we can get the namespace
                type = WebMain.getNameSpaceFromBis(appBisFile);
            }
        }

        if (type == null) {
            //try to read the namespace from the application bis on flash
            BUtil.println("No application bis found on usb stick");
            File appBisFile = new File(WebMain.JAC_BIS_PATH + "APPLICATION_BIS");
            if ( WebMain.checkSha256SumFile(appBisFile) ) {
                //we can get the namespace
                type = WebMain.getNameSpaceFromBis(appBisFile);
            }
            if (type == null) {
                //try to read the namespace from the jac bis on flash
                BUtil.println("No application bis found on flash");
                File jacBisFile = new File(WebMain.JAC_BIS_PATH + "JAC_BIS");
                if ( WebMain.checkSha256SumFile(jacBisFile) ) {
                    //we can get the namespace
                    type = WebMain.getNameSpaceFromBis(jacBisFile);
                }
                if (type == null) {
                    BUtil.println("No jac bis found");
                    type = "jac";
                }
            }
        }

        BUtil.println("System type: " + type);
        return type;
    }

    /**
     * Collects the non-loopback, non-link-local addresses of eth0, and those of eth1 only when
     * eth0 gave none, then returns the first IPv4 one or null. Any exception is printed, and the
     * addresses gathered so far are still used.
     */
    private static InetAddress getOwnIPAddress() {
        Vector<InetAddress> list = new Vector<InetAddress>();
        try {
            NetworkInterface nwIface = NetworkInterface.getByName("eth0");
            Enumeration<InetAddress> addrList = nwIface.getInetAddresses();
            while (addrList.hasMoreElements()) {
                InetAddress addr = addrList.nextElement();
                if (!addr.isLoopbackAddress()) {
                    if (!addr.isLinkLocalAddress()) {
                        list.add(addr);
                    }
                }
            }
            if (list.isEmpty()) {
                nwIface = NetworkInterface.getByName("eth1");
                addrList = nwIface.getInetAddresses();
                while (addrList.hasMoreElements()) {
                    InetAddress addr = addrList.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        if (!addr.isLinkLocalAddress()) {
                            list.add(addr);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // IPv6 addresses are collected as well but are never returned.
        for (InetAddress addr : list) {
            if (addr instanceof Inet4Address) {
                return addr;
            }
        }
        return null;
    }

    /**
     * Returns true only when the file and its sidecar "<path>.sha256" both exist and match. On
     * Windows the sidecar must contain exactly the text compared below; elsewhere its text must
     * equal the first output line of sha256sum run on the file's absolute path, hash and path
     * included. Any error leaves the result false.
     */
    private static boolean checkSha256SumFile(File file) {
        boolean result = false;
        BufferedReader bReader = null;
        if ((file != null) && file.exists()) {
            try {
                final File sha256SumFile = new File(file.getAbsolutePath() + ".sha256");
                if (sha256SumFile.exists()) {
                    String str0 = BFileUtil.readTextFile(sha256SumFile);
                    if (BUtil.isWindows) {
                        if (str0.equals("sha256 ok")) {
                            result = true;
                        }
                        else {
                            BUtil.println(file.getAbsolutePath() + ": sha256 sum missmatch");
                        }
                    }
                    else {
                        final String sha256Cmd = "/usr/bin/sha256sum " + file.getAbsolutePath();
                        final Process process = Runtime.getRuntime().exec(sha256Cmd);
                        bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String str1 = bReader.readLine();
                        //af0890395db46615b5b44ebed70aa0c2230d81c13a32d9ca8cfc1cb0e46bb684  /usr/JAC_BIS.bin
                        if (str0.equals(str1)) {
                            result = true;
                        }
                        else {
                            BUtil.println(file.getAbsolutePath() + ": sha256 sum missmatch");
                        }
                    }
                }
            }
            catch (Exception ex) {
                BUtil.print(file.getAbsolutePath() + ": Error while checking sha256file");
                ex.printStackTrace();
            }
            finally {
                // Closes the reader on the process output; it is null on Windows or when no
                // process was started.
                BUtil.closeIgnoringExceptions(bReader);
            }
        }
        return result;
    }

    /**
     * Scans lines until a '#'-separated segment contains "$type" ignoring case, then reads one
     * more line and stops. From "$type" onward that segment is split on commas, and the fifth
     * field, trimmed, is the type: "$TYPE,a,b,c, xyz ,d" gives "xyz". With fewer than five fields
     * the exception is printed and null is returned, and null is also returned when no line
     * matches.
     */
    private static String getNameSpaceFromBis(File jacBisFile) {
        BufferedReader jacBisReader = null;
        String type = null;
        try {
            jacBisReader = new BufferedReader(new FileReader(jacBisFile));
            String lineTxt;
            boolean foundType = false;
            while ((lineTxt = jacBisReader.readLine()) != null) {
                if (!foundType) {
                    String[] splitStr = lineTxt.split("#");
                    for (String s : splitStr) {
                        //transform to lower case
                        final int index = s.toLowerCase().indexOf("$type");
                        if (index >= 0) {
                            String line = s.substring(index);
                            String[] token = line.split(",");
                            type = token[4].trim();
                            foundType = true;
                            break;
                        }
                    }
                }
                else {
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            BUtil.closeIgnoringExceptions(jacBisReader);
        }
        return type;
    }

}
