/*
 * Serves a small HTTP service site on one address: a ServerThread accepts connections and gives
 * each its own ConnectionThread, which reads the request headers, calls handleRequest, writes one
 * fully buffered response and closes the socket after a one-second pause. GET requests map fixed
 * names to generated pages, files on flash, a client jar rewritten with the server's addresses, or
 * entries under www/ in the running jar, falling back to a www folder on disk. POST requests take
 * firmware or jar uploads only after a service or developer login, and a successful upload
 * schedules a shutdown. startup must run before any request, because it reads the configuration
 * parameters and builds the upload pages; shutdown closes the server socket and interrupts every
 * thread held in threadList. The system type shown in pages and required in firmware file names is
 * read from bis parameter files on a USB stick or on flash, each checked against a sha256 sum file
 * first.
 */
package ch.bruker.jac.server.web;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Authentication;
import ch.bruker.jac.config.BisParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.jac.logic.ApplicationSupervision;
import ch.bruker.jac.main.JFramework;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class WebServer {
    
    public final static boolean LOG_TRAFFIC = false;
    
    /**
     * Used only as link targets in the index page; requests for these names match no special case
     * in handleRequest and are served by the www lookup in the running jar or on disk.
     */
    public final static String START_SERVICE_GUI_SHELL_SCRIPT = "StartJacServiceGui.sh";
    public final static String START_SERVICE_GUI_BATCH_FILE = "StartJacServiceGui.bat";

    /**
     * Response bodies built by the set...Html methods. They are static, so all instances and
     * requests share them; index, debug and the device id XML are rebuilt on each request for
     * them, the others once.
     */
    private static byte[] index;
    private static byte[] debug;
    private static byte[] threadDeadLocks;
    private static byte[] uploadFirmware;
    private static byte[] uploadJar;
    
    /**
     * Rebuilt by setBrukerDeviceIdXml on every request for the device id XML.
     */
    private static byte[] brukerDeviceId;
    /**
     * Body for a failed upload and also for the 401 answer to a POST without a service login.
     */
    private static byte[] uploadFailed;
    /**
     * Written only by addAddressToClientJar and read only inside the synchronized block in
     * handleRequest, so one lock on this instance guards both. It stays null until the first
     * rewrite gets far enough to assign it.
     */
    private File clientJarFile;
    /**
     * Address text last embedded in the client jar; null forces a rewrite on the first client jar
     * request.
     */
    private String lastClientJarAddressString = null;
    
    /**
     * Its existence makes getNameSpace try the parameter folder on the USB stick before the one on
     * flash.
     */
    private final static File jacUsbConnectedFile = new File(JacUtil.JAC_USB_FLASH_PATH + "usbconnected");
    
    /**
     * Keys are extensions including the dot and are matched case-sensitively, so "photo.JPG" finds
     * no entry and getMimeType returns text/plain.
     */
    private final static Map<String, String> mimeTypeMap = new TreeMap<String, String>();

    static {
        mimeTypeMap.put(".jar", "application/java-archive");
        mimeTypeMap.put(".zip", "application/zip");
        mimeTypeMap.put(".gz", "application/gzip");
        mimeTypeMap.put(".pdf", "application/pdf");
        mimeTypeMap.put(".doc", "application/msword");
        mimeTypeMap.put(".xls", "application/msexcel");
        mimeTypeMap.put(".ppt", "application/mspowerpoint");
        mimeTypeMap.put(".exe", "application/octet-stream");
        mimeTypeMap.put(".class", "application/octet-stream");
        mimeTypeMap.put(".mp2", "audio/mpeg");
        mimeTypeMap.put(".mp3", "audio/mpeg");
        mimeTypeMap.put(".wav", "audio/x-wav");
        mimeTypeMap.put(".bmp", "image/bmp");
        mimeTypeMap.put(".gif", "image/gif");
        mimeTypeMap.put(".png", "image/png");
        mimeTypeMap.put(".jpg", "image/jpeg");
        mimeTypeMap.put(".jpeg", "image/jpeg");
        mimeTypeMap.put(".ico", "image/x-icon");
        mimeTypeMap.put(".htm", "text/html");
        mimeTypeMap.put(".html", "text/html");
        mimeTypeMap.put(".xml", "text/xml");
        mimeTypeMap.put(".csv", "text/comma-separated-values");
        mimeTypeMap.put(".css", "text/css");
        mimeTypeMap.put(".js", "text/javascript");
        mimeTypeMap.put(".mpg", "video/mpeg");
        mimeTypeMap.put(".mpeg", "video/mpeg");
        mimeTypeMap.put(".qt", "video/quicktime");
        mimeTypeMap.put(".mov", "video/quicktime");
        mimeTypeMap.put(".sh", "application/x-sh");
        mimeTypeMap.put(".bat", "application/bat");
        mimeTypeMap.put(".cmd", "application/cmd");
    }

    /**
     * Get the mime type of the given file name.
     */
    private String getMimeType(String filename) {
        String mimeType = null;
        // The last dot decides the ending: "data.tar.gz" gives ".gz" and application/gzip. A name
        // with no dot, or a dot only inside a folder name such as "a.b/c" (ending ".b/c"), finds
        // no entry and falls back to text/plain.
        int ix = filename.lastIndexOf('.');
        if (ix >= 0) {
            String ending = filename.substring(ix);
            mimeType = mimeTypeMap.get(ending);
        }
        if (mimeType == null) {
            mimeType = "text/plain";
        }
        return mimeType;
    }

    /**
     * Built once when the class initialises and used as the body of every 404 response.
     */
    private final static String errorPage = createErrorPage();
    /**
     * Set by getUserManualString to the first name the manual folder lists. If the folder is empty
     * it stays null, the FileInputStream in handleRequest throws NullPointerException, that is
     * swallowed, and the request ends in 404.
     */
    private static File userManual = null;
    /**
     * HTML fragment inserted into the index page; it stays empty when no manual file is found, so
     * the page then has no manual link.
     */
    private static String userManualString = "";

    private static String createErrorPage() {
        StringBuffer b = new StringBuffer(200);
        b.append("<html>");
        b.append("<head>");
        b.append("<title>Page not found</title>");
        b.append("</head>");
        b.append("<body>");
        b.append("<h1>404 Page not found</h1>");
        b.append("</body>");
        b.append("</html>");
        return b.toString();
    }

    private static String getUserManualString() {
        String userManualHtmlPart = "";
        try {
            File userManualFilePath = new File(JacUtil.JAC_USER_MANUAL_FLASH_PATH);
            // File.list returns null when the path is not a readable folder, and it returns names
            // in no defined order, so with several files the one chosen is whichever the platform
            // lists first.
            String[] files = userManualFilePath.list();
            if (files != null && files.length > 0) {
                    userManual = new File(JacUtil.JAC_USER_MANUAL_FLASH_PATH + files[0]);
                userManualHtmlPart = 
                    "\t\t<h2 align=\"center\">Get the User Manual: </h2>\n" +
                    "\t\t<div style=\"text-align:center\">\n" +
                    "       \t<a href=\"" + JacUtil.USER_MANUAL_FILENAME + "\">User Manual</a>\n" + 
                    "\t\t</div>\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userManualHtmlPart;
    }
    
    /**
     * Resolve the given name below the given folder, or return null if it lies outside of it.
     */
    private static File resolveInFolder(String folder, String name) {
        try {
            // Both paths are made canonical before comparing, so ".." steps and symbolic links are
            // resolved first. With base /opt/www, the name "../etc/x" becomes /opt/etc/x, fails
            // the prefix test and gives null.
            File baseDir = new File(folder).getCanonicalFile();
            File file = new File(baseDir, name).getCanonicalFile();
            String basePath = baseDir.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (file.getPath().startsWith(basePath)) {
                return file;
            }
        } catch (Exception e) {
            // Any I/O error while resolving canonical paths is logged and treated like a path
            // outside the folder, giving null.
            e.printStackTrace();
        }
        return null;
    }

    private static int threadIDCounter = 0;
    /**
     * Synchronized, because connection threads are created as connections arrive and each needs
     * its own number for its thread name. The post-increment makes the first name WebConnection0.
     */
    protected static synchronized int createThreadID() {
        return threadIDCounter++;
    }

    /**
     * Create a HTTP response to the given request.
     */
    protected HTTPResponse handleRequest(HTTPRequest request, InetAddress inetAddress) throws Exception {
        // content and zip are closed in the outer finally on every path, including the early 401
        // return and rethrown exceptions.
        InputStream content = null;
        byte[] htmlPageData = null;
        ZipFile zip = null;
        try {
            // Methods other than GET and POST skip both branches, leave content null and get the
            // 404 page.
            if(request.httpRequestMethod == HTTPRequest.HTTPRequestMethod.GET) {
                //Logic for GET-Requests 
                request.readContent(request);
                File resourceFile = null;
                // A request for the running jar's file name only sets resourceFile here; it is
                // opened further down by the shared existence check.
                if (request.requestedResource.equals(JFramework.JAR_FILE.getName())) {
                    resourceFile = JFramework.JAR_FILE;
                } else if (request.requestedResource.equals(JFramework.CLIENT_JAR_FILENAME)) {
                    // Rewritten and read under one lock, so concurrent requests each get a whole jar.
                    synchronized (this) {
                        // Rewriting the jar and reading it in full happen under the same lock, so
                        // the bytes returned never come from a half-written file and no longer
                        // depend on the file once the lock is released.
                        addAddressToClientJar(inetAddress);
                        try {
                            // A missing jar or a null clientJarFile throws here; the exception is
                            // swallowed and the request ends in 404.
                            content = new ByteArrayInputStream(Files.readAllBytes(clientJarFile.toPath()));
                        } catch (Exception e) {
                        }
                    }
                } else if (request.requestedResource.equals("index.html")) {
            	    // Rebuilt on every request, so the system type, installed firmware and
            	    // secondary address are current; this also reruns getNameSpace and its sha256
            	    // checks each time.
            	    setIndexHtml();
                    content = new ByteArrayInputStream(index);
                } else if (request.requestedResource.equals("debug.html")) {
                    setDebugHtml();
                    content = new ByteArrayInputStream(debug);
                } else if (request.requestedResource.equals("BrukerDeviceId.xml")){
                    setBrukerDeviceIdXml();
                    content = new ByteArrayInputStream(brukerDeviceId);
                } else if (request.requestedResource.equals(JacUtil.SERVICE_TOOL_FILENAME)) {
                    try {
                        content = new FileInputStream(JacUtil.JAC_SERVICE_GUI_FLASH_PATH + JacUtil.SERVICE_TOOL_FILENAME);
                    } catch (Exception e) {
                    }
                } else if (request.requestedResource.equals(JacUtil.USER_MANUAL_FILENAME)){
                    try{
                        content = new FileInputStream(userManual);
                    } catch (Exception e) {
                    }
                } else if (request.requestedResource.equals(JacUtil.SYSOUT_FILENAME)){
                    try {
                        content = new FileInputStream("/var/log/jac/" + JacUtil.SYSOUT_FILENAME);
                    } catch (Exception e) {
                    }
                } else if (request.requestedResource.equalsIgnoreCase("threadDeadLocks.html")) {
                    // The page returned is always the same static form built by
                    // setLockedThreadHtml, whatever the search finds.
                    applicationSupervision.findDeadLocks();
                    content = new ByteArrayInputStream(threadDeadLocks);
                } else { 
                    try {
                        // The jar is opened on each request. Its entry stream stays valid only
                        // until zip is closed in the outer finally, which is why content is read
                        // into memory further down before that finally runs.
                        zip = new ZipFile(JFramework.JAR_FILE);
                        ZipEntry e = zip.getEntry("www/" + request.requestedResource);
                        if (e != null) {
                            content = zip.getInputStream(e);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (content == null) {
                        // The disk folder is used only when the jar has no matching entry. It is
                        // resolved against the working directory, and names that lead outside it
                        // give null and end in 404.
                        resourceFile = resolveInFolder("www", request.requestedResource);
                    }
                }
                //If a resourceFile Exists, read it in
                if (resourceFile != null && resourceFile.exists()) {
                    try {
                        content = new FileInputStream(resourceFile);
                    } catch (Exception e) {
                    }
                }
                //If it's a file-Upload via HTTP-POST, read in first 
            } else if(request.httpRequestMethod == HTTPRequest.HTTPRequestMethod.POST){
                //Uploads install software: only a service or developer login may post them
                if (!isServiceUser(request.basicCredentials)) {
                    // The upload body is skipped rather than stored. ConnectionThread adds a
                    // WWW-Authenticate header for any 401 code, so a browser then asks for
                    // credentials.
                    request.skipContent();
                    return new HTTPResponse("401 Unauthorized", "text/html", uploadFailed);
                }
                //Logic for firmware upload 
                if(request.requestedResource.equalsIgnoreCase("uploadFirmware.html")) {
                    Vector<String> allowedPrefixes = new Vector<String>();
                    // The type is lower-cased to match the file name the index page asks for; for
                    // type "Xyz" the allowed prefix is "jac-xyz_".
                    allowedPrefixes.add("jac-" + getNameSpace().toLowerCase() + "_");
                    allowedPrefixes.add("jacos-");
                    // Arguments are the target folder, the form field name, the allowed name
                    // prefixes and the required ending. A true result schedules a shutdown and
                    // returns the "upload done" page; false returns the failure page with status
                    // 200.
                    if (request.readAndStreamContent(request, JacUtil.JAC_FIRMWARE_PATH, "firmware_upload", allowedPrefixes,".deb")){
                        JFramework.shutdownLater();
                        content = new ByteArrayInputStream(uploadFirmware);
                    } else {
                        content = new ByteArrayInputStream(uploadFailed);
                    }
                    //Logic for Jar Upload
                } else if (request.requestedResource.equalsIgnoreCase("uploadJar.html")){
                    // null takes the place of the prefix list here, unlike the firmware upload.
                    if (request.readAndStreamContent(request, JacUtil.JAC_JAR_FLASH_PATH, "jar_upload", null, ".jar")){
                        JFramework.shutdownLater();
                        // uploadFirmware holds the same bytes as uploadJar, since setUploadHtml
                        // assigns the one array to both.
                        content = new ByteArrayInputStream(uploadFirmware);
                    } else  {
                        content = new ByteArrayInputStream(uploadFailed);
                    }
                }
            }
            //If there is a Content, save it in htmlPageData
            if (content != null) {
                try {
                    //ReadInput from content to an Output Stream
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    // Copies the whole stream into memory; the loop also stops on a read of 0, not
                    // only at end of stream (-1).
                    byte[] buf = new byte[16384];
                    int l;
                    while ((l = content.read(buf, 0, buf.length)) > 0) {
                        data.write(buf, 0, l);
                    }
                    data.flush();
                    // If a read throws, htmlPageData stays null, the partial data is dropped and
                    // the request ends in 404.
                    htmlPageData = data.toByteArray();
                } catch (Exception e) {
                } finally {
                    BUtil.closeIgnoringExceptions(content);
                }
            }
            //Now add a MIME-Type to it
            String mimeType = getMimeType(request.requestedResource);
            //If there was content added to the repsonse, add "HTTP 200OK", mimeType and htmlPageData
            if (htmlPageData != null) {
                return new HTTPResponse("200 OK", mimeType, htmlPageData);
            }
            //If the data from Input Stream is = null then
            //return 404, Content type and the error Page
        } catch (Exception e) {
            // Rethrown, so ConnectionThread prints the trace and closes the socket without sending
            // any response.
            throw e;
        } finally {
            BUtil.closeIgnoringExceptions(content);
            BUtil.closeIgnoringExceptions(zip);
        }
        // Reached whenever no bytes were gathered: unknown names, files that fail to open, failed
        // reads and POSTs to any other resource.
        return new HTTPResponse("404 Not Found", "text/html",errorPage.getBytes());
    }

    /**
     * Holds the server thread and all live connection threads so shutdown can interrupt them.
     * Every access is synchronized on the list itself; connection threads remove themselves when
     * they finish.
     */
    protected Vector<Thread> threadList = new Vector<Thread>();

    private final class ServerThread extends Thread {

        private final InetAddress address;

        protected ServerThread(InetAddress address) {
            super("WebServer");
            this.address = address;
            // Runs in the caller's thread before start, so the manual link and the deadlock page
            // are ready before the socket is bound.
            userManualString =  getUserManualString();
            setLockedThreadHtml();
        }

        public void run() {
            ApplicationSupervision.registerThread(Thread.currentThread());
            try {
                // Listens on port 80 on Windows and on port 1980 on other systems.
                int portNumber = 80;
                if (!BUtil.isWindows) {
                    portNumber = 1980;
                }
                // Kept in the field so shutdown can close it; a shutdown before this assignment
                // finds null and closes nothing.
                serverSocket = new ServerSocket();
                serverSocket.bind(new InetSocketAddress(address, portNumber));
                BUtil.println("web server started on " + address.getHostAddress() + ":" + portNumber);
                // The loop has no exit condition; it ends only when accept or thread creation
                // throws, for example once shutdown closes the server socket.
                for (; ; ) {
                    Socket socket = serverSocket.accept();
                    BUtil.println("web client " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " connected");
                    ConnectionThread webAccessServerThread = new ConnectionThread(socket);
                    // Adding and starting happen under the list lock, so shutdown never sees a
                    // listed thread that has not been started. The thread cannot remove itself
                    // before it is added, because its removal also needs this lock.
                    synchronized (threadList) {
                        threadList.add(webAccessServerThread);
                        webAccessServerThread.start();
                    }
                }
            } catch (Exception e) {
                //Closing the server socket on shutdown ends accept() with "socket closed"
                if (!e.getMessage().toLowerCase().equals("socket closed") ) {
                    e.printStackTrace();
                }
            }
            ApplicationSupervision.unregisterThread(Thread.currentThread());
            BUtil.println("web server stopped");
        }
    }

    protected ServerSocket serverSocket;

    /**
     * Serves exactly one request per connection and always closes the socket afterwards, matching
     * the "Connection: Close" header it sends.
     */
    private final class ConnectionThread extends Thread {

        private final Socket socket;

        protected ConnectionThread(Socket socket) {
            super("WebConnection" + createThreadID());
            this.socket = socket;
        }

        public void run() {
            InputStream is = null;
            OutputStream os = null;
            try {
                os = socket.getOutputStream();
                is = socket.getInputStream();
                // Only the headers are parsed here; handleRequest reads or skips the body through
                // the request object.
                HTTPRequest request = HTTPRequest.readWithoutContent(is);
                // The local address is the server address the client reached; handleRequest writes
                // it into the client jar it serves.
                HTTPResponse response = handleRequest(request, socket.getLocalAddress());
                // The capacity is only a size hint; the body is written separately after the
                // header.
                StringBuffer header = new StringBuffer(response.content.length + 1000);
                header.append("HTTP/1.1 " + response.responseCode + "\r\n");
                header.append("Server: " + JFramework.PROGRAM_NAME + " " + JFramework.PROGRAM_VERSION + "\r\n");
                header.append("Content-Type: " + response.contentType + "\r\n");
                if (response.responseCode.startsWith("401")) {
                    header.append("WWW-Authenticate: Basic realm=\"" + JFramework.PROGRAM_NAME + "\"\r\n");
                }
                // The length is the byte count of the fully buffered body, so the client knows
                // where the response ends.
                header.append("Content-Length: " + response.content.length + "\r\n");
                header.append("Pragma: No-cache\r\n");
                header.append("Cache-Control: no-cache\r\n");
                header.append("Expires: -1\r\n");
                header.append("Connection: Close\r\n");
                header.append("\r\n");
                // getBytes uses the platform default charset; the header text built here is ASCII
                // apart from the program name and version.
                os.write(header.toString().getBytes());
                os.write(response.content);
                os.flush();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes the following sleep throw at once, so an
                // interrupted connection skips the one-second wait and closes straight away.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Keeps the socket open one second after the response before closing it; an
                // interrupt, for example from shutdown, cuts this short.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
            // getInetAddress and getPort still return the client's address after close, so this
            // log line works on a closed socket.
            BUtil.println("web client " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " disconnected");
            synchronized (threadList) {
                threadList.remove(this);
            }
        }
    }

    /**
     * These fields are set only by startup; before it has run they are null and page building
     * fails.
     */
    private BisParameter appBisParameter;
    private BisParameter jacBisParameter;
    private StringParameter secundaryIp;
    private StringParameter installedFirmware;
    private ApplicationSupervision applicationSupervision;
    private Authentication authentication;
    
    /**
     * Must be called once before serving. The four parameters are looked up by name and cast, so a
     * parameter of another type throws ClassCastException and startup fails before the server
     * thread starts.
     */
    public void startup(InetAddress address, Configuration configuration, ApplicationSupervision applicationSupervision) throws Exception {
        this.applicationSupervision = applicationSupervision;
        authentication = configuration.getAuthenication();
        appBisParameter = (BisParameter)configuration.getParameter("APPLICATION_BIS");
        jacBisParameter = (BisParameter)configuration.getParameter("JAC_BIS");
        secundaryIp = (StringParameter)configuration.getParameter("JAC_SECOND_IP_ADDRESS");
        installedFirmware = (StringParameter)configuration.getParameter("JAC_FIRMWARE");
        // Built before the thread starts, because the POST branch of handleRequest returns these
        // pages without building them.
        setUploadHtml();
        Thread serverThread = new ServerThread(address);
        synchronized (threadList) {
            threadList.add(serverThread);
            serverThread.start();
        }
    }
    
    /**
     * True if the user:password of an HTTP basic authentication logs in as a service or developer
     * user of the controller; the login ends at once.
     */
    private boolean isServiceUser(String basicCredentials) {
        if (basicCredentials == null) {
            return false;
        }
        String[] userAndPassword;
        try {
            // The credentials are Base64 text decoded as ISO-8859-1. Splitting at the first colon
            // only keeps colons in the password: "svc:a:b" gives user "svc" and password "a:b".
            // Invalid Base64 throws and gives false; text with no colon yields one element and
            // also gives false.
            userAndPassword = new String(Base64.getDecoder().decode(basicCredentials), "ISO-8859-1").split(":", 2);
        } catch (Exception e) {
            return false;
        }
        if (userAndPassword.length == 2) {
            // SERVICE is tried before DEVELOPER, and the first level that accepts the login ends
            // the loop.
            for (JacPublicDefinitions.UserLevel level : new JacPublicDefinitions.UserLevel[] {
                    JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER }) {
                Vector<Integer> keyHolder = new Vector<Integer>();
                // validateUser stores a session key in keyHolder on success; the key is used right
                // away to log out, so the check leaves no session open.
                if (authentication.validateUser(userAndPassword[0], userAndPassword[1], level.value, keyHolder) == Authentication.UserLoginError.OK) {
                    // The logout happens only after an OK result, so keyHolder.get(0) is read only
                    // when validateUser has set a key.
                    authentication.logout(keyHolder.get(0), userAndPassword[0]);
                    return true;
                }
            }
        }
        return false;
    }

    private void addAddressToClientJar(InetAddress address) {
        try {
            InetAddress dhcpaddress = BUtil.getAddressToInterface("eth0:0");
            String addressString;
            if (dhcpaddress != null) {
                addressString = address.getHostAddress() + " " + dhcpaddress.getHostAddress();
            } else {
                addressString = address.getHostAddress();
            }
            // The jar is rebuilt only when the address text changes; repeated requests through the
            // same address reuse the file already in the RAM temp folder.
            if (lastClientJarAddressString == null || !lastClientJarAddressString.equals(addressString)) {
                clientJarFile = new File(JacUtil.JAC_CLIENT_RAM_TEMP_PATH + JFramework.CLIENT_JAR_FILENAME);
                File inputFile = JFramework.JAR_FILE;
                File outputFile = new File(clientJarFile.getPath());
                File serveraddress = new File(JacUtil.JAC_CLIENT_RAM_TEMP_PATH + "serveraddress.txt");
                BFileUtil.writeTextFile(serveraddress, addressString);
                BUtil.println(serveraddress.getPath() + " written");
                File[] file = new File[]{serveraddress};
                // Copies the running jar to the client jar path with serveraddress.txt added,
                // passing the RAM temp folder as the base folder for the added file.
                BFileUtil.addFilesToExistingZip(inputFile, outputFile, file, new File(JacUtil.JAC_CLIENT_RAM_TEMP_PATH), null);
                BUtil.println(serveraddress.getPath() + " added to " + clientJarFile.getPath());
                // The client jar gets the running jar's modification time rather than the time of
                // the rewrite.
                outputFile.setLastModified(inputFile.lastModified());
                // Set only after the rewrite succeeds; if any step throws, the old text stays and
                // the next request tries again.
                lastClientJarAddressString = addressString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setUploadHtml() {
        String doc =
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
                "<html>\n" +
                "	<head>\n" +
                "		<title>Upload done</title>\n" +
                "		<link rel=\"stylesheet\" type=\"text/css\" href=\"BrukerStyle.css\">\n" +
                "		<meta http-equiv=\"expires\" content=\"0\">\n" +
                "		<meta http-equiv=\"content-type\" content=\"text/html; charset=iso-8859-1\">\n" +
                "	</head>\n" +
                "	<body class=\"body\">\n" +
                "		<h1>Upload done, installing and restarting application(s)</h1>\n" +
                "	</body>\n" +
                "</html>\n";
        uploadJar = doc.getBytes();
        // Both names point to one array, so the same "upload done" page answers a jar upload and a
        // firmware upload.
        uploadFirmware = uploadJar;
        uploadFailed = ("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
                "<html>\n" +
                "	<head>\n" +
                "		<title>Upload failed</title>\n" +
                "		<link rel=\"stylesheet\" type=\"text/css\" href=\"BrukerStyle.css\">\n" +
                "		<meta http-equiv=\"expires\" content=\"0\">\n" +
                "		<meta http-equiv=\"content-type\" content=\"text/html; charset=iso-8859-1\">\n" +
                "	</head>\n" +
                "	<body class=\"body\">\n" +
                "		<h1>Upload failed</h1>\n" +
                "	</body>\n" +
                "</html>\n").getBytes();
    }
    
    private void setIndexHtml() {
        String type      = getNameSpace();
        String secundaryEthernetAddressString = "";
  
    	// The system information block appears only when the parameter holds something other than
    	// "not available".
    	if (!secundaryIp.getValue().equals("not available")) {
            secundaryEthernetAddressString = "\t\t<h2 align=\"center\">System Information</h2>\n" +
                "\t\t<p align=\"center\">Secundary ethernet adapter ip address: " +
                secundaryIp.getValue() + "</p>\n";
        }
        
        // The type appears upper-cased in titles and lower-cased in the firmware file pattern and
        // the service tool folder hint; the pattern matches the prefixes handleRequest accepts for
        // firmware uploads.
        String doc =
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
                "<html>\n" +
                "	<head>\n" +
                "		<title>Nordwind Jac " + type.toUpperCase() + " Index</title>\n" +
                "		<link rel=\"stylesheet\" type=\"text/css\" href=\"BrukerStyle.css\">\n" +
                "		<meta http-equiv=\"expires\" content=\"0\">\n" +
                "	</head>\n" +
                "	<body class=\"body\">\n" +
                "		<h1 align=\"center\">Nordwind Jac " + type.toUpperCase() + " Service Web</h1>\n" +
                "		<hr>\n" +
                "		<h2 align=\"center\">Firmware Installation</h2>\n" +
                "		<table border=\"1\" cellpadding=\"5\" class=\"body\" align=\"center\">\n" +
                "			<form method=\"post\" action=\"uploadFirmware.html\" enctype=\"multipart/form-data\">\n" +
                "			<tr>\n" +
                "				<th colspan=1>Current firmware</th>\n" +
                "				<th colspan=2>Select the file jac-" + type.toLowerCase() + "_*.deb" + " or jacos-*.deb for installation</th>\n" +
                "			</tr>\n" +
                "			<tr>\n" +
                "				<td>" + installedFirmware.getValue() + "</td>\n" +
                "				<td><input type=\"file\" name=\"firmware_upload\" SIZE=\"60\"></td>\n" +
                "				<td><input name=\"done\" type=\"submit\" value=\"install firmware\"></td>\n" +
                "				<td>.deb only</td>\n" +
                "			</tr>\n" +
                "			</form>\n" +
                "		</table>\n" +
                "		<br />\n" +
                userManualString +
                "		<br />\n" +
                "		<h2 align=\"center\">Get the Service Tool</h1>\n" +
                "		<table border=\"1\" cellpadding=\"5\" class=\"body\" align=\"center\">\n" +
                "			<tr>" +
                "				<th rowspan=\"2\" align=\"center\"><a href=\"" + JacUtil.SERVICE_TOOL_FILENAME + "\">Get Nordwind Jac Service Tool</a></th>\n" +
                "				<td align=\"center\">1.</td>\n" +
                "				<td align=\"left\">Rigth-click on the link <a href=\"" + JacUtil.SERVICE_TOOL_FILENAME + "\">Get Nordwind Jac Service Tool</a>, choose \"save (link) target as\", and save the " + JacUtil.SERVICE_TOOL_FILENAME + " under <br> &lt;topspin-home&gt;/conf/instr/servtool/" + type.toLowerCase() + ".</td>\n" +
                "			</tr>\n" +
                "			<tr>" +
                "				<td align=\"center\">2.</td>\n" +
                "				<td align=\"left\">Double click the downloaded file or right-click and choose \"open with\" and then \"java\" to run the service gui.</td>\n" +
                "			</tr>\n" +
                "			<tr>" +
                "				<td colspan=\"3\" align=\"center\">If the service gui can not be started as described above (2.), choose a suitable start script from a link below and store it in the same folder as the " + JacUtil.SERVICE_TOOL_FILENAME + "." +
                "					Then run the service gui by executing the start script.\n</td>" +
                "			</tr>\n" +
                "			<tr>" +
                "				<th align=\"center\"><a href=\"" + START_SERVICE_GUI_SHELL_SCRIPT + "\">" + START_SERVICE_GUI_SHELL_SCRIPT + "</a></th>\n" +
                "				<td colspan=\"2\" align=\"left\">Linux, manually set \"is executable\" permission after download</td>\n" +
                "			</tr>\n" +
                "			<tr>" +
                "				<th align=\"center\"><a href=\"" + START_SERVICE_GUI_BATCH_FILE + "\">" + START_SERVICE_GUI_BATCH_FILE + "</a></th>\n" +
                "				<td colspan=\"2\" align=\"left\">Windows</td>\n" +
                "			<tr>" +
                "		</table>\n" +
                "		</p>\n" +
                "		<br />\n" +
                secundaryEthernetAddressString +
                "		<br />\n" +
                "		<hr>\n" +
                "		<div align=\"center\" class=\"fnote\">" +
                "		<p>&copy; NORDWIND INSTRUMENTS</p>" +
                "		</div>" +
                "	</body>\n" +
                "</html>";

        // Stored in a static field that all instances share; handleRequest reads it right after
        // this call.
        index = doc.getBytes();
    }
    
    private void setDebugHtml() {
        // The upload form posts field "jar_upload" to uploadJar.html, the same action and field
        // name the POST branch of handleRequest expects; the download link and applet both point
        // to the client jar that addAddressToClientJar rewrites.
        String doc =
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
                "<html>\n" +
                "	<head>\n" +
                "		<title>Nordwind " + JFramework.PROGRAM_NAME + "</title>\n" +
                "		<link rel=\"stylesheet\" type=\"text/css\" href=\"BrukerStyle.css\">\n" +
                "		<meta http-equiv=\"expires\" content=\"0\">\n" +
                "	</head>\n" +
                "	<body class=\"body\">\n" +
                "		<h1>Nordwind " + JFramework.PROGRAM_NAME + "</h1>\n" +
                "		<p><a href=\"" + JFramework.CLIENT_JAR_FILENAME + "\">Download Nordwind " + JFramework.PROGRAM_NAME + "</a></p>\n" +
                "		<p><applet archive=\"" + JFramework.CLIENT_JAR_FILENAME + "\" code=\"ch.bruker.jac.main.JFramework\" width=\"180\" height=\"36\"></applet></p>\n" +
                "		<p></p>\n" +
                "		<table border=\"1\" cellpadding=\"5\" class=\"body\" >\n" +
                "			<form method=\"post\" action=\"uploadJar.html\" enctype=\"multipart/form-data\">\n" +
                "			<tr>\n" +
                "				<th colspan=2>Select the file " + JFramework.JAR_FILE.getName() + " for upload</th>\n" +
                "			</tr>\n" +
                "			<tr>\n" +
                "				<td><input type=\"file\" name=\"jar_upload\" SIZE=\"60\"></td>\n" +
                "				<td><input name=\"done\" type=\"submit\" value=\"install firmware\"></td>\n" +
                "				<td>.jar only</td>\n" +
                "			</tr>\n" +
                "			</form>\n" +
                "		</table>\n" +
                "		<p></p>\n" +
                "		<p><form method=\"get\" action=\"threadDeadLocks.html\">\n" +
                "				<button id=\"findDeadlocks\">try to find deadlocks</button>\n" +
                "		</form></p>\n" +
                "	</body>\n" +
                "</html>";

        debug = doc.getBytes();
    }

    /**
     * Static because it touches only static state; the ServerThread constructor calls it once.
     */
    private static void setLockedThreadHtml() {
        String doc =
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
                "<html>\n" +
                "	<head>\n" +
                "		<title>Nordwind Deadlock Detection</title>\n" +
                "		<link rel=\"stylesheet\" type=\"text/css\" href=\"BrukerStyle.css\">\n" +
                "	</head>\n" +
                "	<body class=\"body\">\n" +
                "		<p><form method=\"get\" action=\"threadDeadLocks.html\">\n" +
                "				<button id=\"findDeadlocks\">try to find deadlocks</button>\n" +
                "		</form></p>\n" +
                "	</body>\n" +
                "</html>";

        threadDeadLocks = doc.getBytes();
    }
    
    private void setBrukerDeviceIdXml() {
        boolean success = false;
        String bis = null;
        String name = null;
        try {
            // Any exception in this block, such as a missing bis object, leaves success false and
            // moves on to the second parameter.
            bis = appBisParameter.getValue();
            name = appBisParameter.getBis().nameGroup.getName() + " " +
                appBisParameter.getBis().productionGroup.getProductID() + "/" +
                appBisParameter.getBis().productionGroup.getSerialNumber();
            success = true;
        } catch (Exception e) {}
        if (!success) {
            try {
                // Tried only when the application parameter failed; it builds the name the same
                // way, from name, product id and serial number.
                bis = jacBisParameter.getValue();
                name = jacBisParameter.getBis().nameGroup.getName() + " " +
                    jacBisParameter.getBis().productionGroup.getProductID() + "/" +
                    jacBisParameter.getBis().productionGroup.getSerialNumber();
                success = true;
            } catch (Exception e) {}
        }
        
        
        if (success) {
            String doc =
                    "<?xml version='1.0' encoding='utf-8'?>\n" +
                    "	<BrukerDeviceId>\n" +
                    "	<Name>" + name + "</Name>\n" +
                    "	<Bis>\n" +
                    bis + "\n" +
                    "	</Bis>\n" +
                    "</BrukerDeviceId>";
            brukerDeviceId = doc.getBytes();
        } else {
            // With neither parameter usable, the name becomes JAC_BIS_ERROR_ followed by a random
            // number in the range 0 to a quarter of Integer.MAX_VALUE, so it differs on each
            // request.
            String doc =
                    "<?xml version='1.0' encoding='utf-8'?>\n" +
                    "	<BrukerDeviceId>\n" +
                    "	<Name>JAC_BIS_ERROR_" + (int)(Math.random() * (double)Integer.MAX_VALUE / 4.0) + "</Name>\n" +
                    "</BrukerDeviceId>";
            brukerDeviceId = doc.getBytes();
        }
    }

    /**
     * Lookup order is the application bis on the USB stick, if the marker file exists, then the
     * application bis on flash, then the jac bis on flash, and finally the fixed value "jac". A
     * file is read only if its sha256 check passes.
     */
    public String getNameSpace() {
        String type = null;
        //Tries to read the system type from the usb stick, otherwise from flash
        if (jacUsbConnectedFile.exists()) {
            File appBis = new File(JacUtil.JAC_PARAM_USB_FLASH_PATH + "APPLICATION_BIS");
            if (checkSha256SumFile(appBis)) {
                type = getNameSpaceFromBis(appBis);
            }
        }
        if (type == null) {
            // This line is printed whenever the USB step gave no type, including when no stick is
            // connected.
            BUtil.println("No application bis found on usb stick");
            File appBis = new File(JacUtil.JAC_PARAM_FLASH_PATH + "APPLICATION_BIS");
            if (checkSha256SumFile(appBis)) {
                type = getNameSpaceFromBis(appBis);
            }
        }
        if (type == null) {
            BUtil.println("No application bis found on flash");
            File jacBis = new File(JacUtil.JAC_PARAM_FLASH_PATH + "JAC_BIS");
            if (checkSha256SumFile(jacBis)) {
                type = getNameSpaceFromBis(jacBis);
            }
            if (type == null) {
                BUtil.println("No jac bis found");
                type = "jac";
            }
        }
        BUtil.println("System type: " + type);
        return type;
    }
    
    private String getNameSpaceFromBis(File file) {
        BufferedReader reader = null;
        String type = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            boolean found = false;
            // Reading stops after the first line that holds a type entry; lines are split at '#'
            // and each segment is searched.
            while (((line = reader.readLine()) != null) && found == false) {
                String[] lines = line.split("#");
                for (String l: lines) {
                    // The search ignores case, so "$TYPE" and "$Type" both match.
                    int index = l.toLowerCase().indexOf("$type");
                    if (index >= 0) {
                        String typeline = l.substring(index);
                        // tokens[0] is the "$type" marker itself, so tokens[4] is the fourth value
                        // after it: "$type,a,b,c, XYZ ,d" gives "XYZ". A segment with fewer than
                        // five fields throws, which is caught and leaves type null.
                        String[] tokens = typeline.split(",");
                        type = tokens[4].trim();
                        found = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BUtil.closeIgnoringExceptions(reader);
        }
        return type;
    }
    
    private boolean checkSha256SumFile(File parameterFile) {
        boolean success = false;

        BufferedReader in = null;
        Process child = null;
        // A null or missing parameter file skips the check and returns false; so does a missing
        // .sha256 file beside it.
        if ((parameterFile != null) && parameterFile.exists()) {
            try {
                File sumFile = new File(parameterFile.getAbsolutePath() + ".sha256");
                if (sumFile.exists()) {
                    String sum = BFileUtil.readFirstLineOfFile(sumFile);
                    if (BUtil.isWindows) {
                        // On Windows nothing is hashed; the sum file passes only if its first line
                        // is the literal text "sha256 ok".
                        if (sum.equals("sha256 ok")) {
                            success = true;
                        } else {
                            BUtil.println(parameterFile.getAbsolutePath() + ": sha256 sum missmatch");
                        }
                    } else {
                        // Elsewhere sha256sum -c checks the files named in the sum file, and only
                        // exit code 0 counts as a match; sha256sum resolves relative names against
                        // the working directory.
                        int ret = BUtil.execSystemCommand("sha256sum -c " + sumFile.getAbsolutePath());
                        if (ret == 0) {
                            success = true;
                        } else {
                            BUtil.println(parameterFile.getAbsolutePath() + ": sha256 sum missmatch");
                        }
                    }
                }
            } catch (Exception e) {
                BUtil.print(parameterFile.getAbsolutePath() + ": Error while checking sha256file");
                e.printStackTrace();
            } finally {
                BUtil.closeIgnoringExceptions(in);
                if (child != null) {
                    child.destroy();
                }
            }
        }
        return success;
    }
    
    
    /**
     * Closing the server socket first makes accept throw, which ends the server thread's loop;
     * interrupting the connection threads then cuts short their one-second wait. No thread is
     * joined, so the call returns before they finish.
     */
    public void shutdown() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            synchronized (threadList) {
                for (Thread thread : threadList) {
                    try {
                        thread.interrupt();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
