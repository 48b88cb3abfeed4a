/*
 * Serves a small HTTP site from one address, starting one thread per accepted connection that
 * reads one request, writes one response and closes. GET for index.html returns a generated
 * firmware upload form, while other GET paths are looked up as "www/" entries in the application
 * JAR and then as files under the local www directory. A POST to uploadFirmware.html hands the
 * body to the request object to store an allowed .deb file and, on success, asks the application
 * to shut down later. startup builds the upload result pages and starts the listener; shutdown
 * closes the listening socket and interrupts every thread still in threadList.
 */
package ch.bruker.jac.webserver;

import ch.bruker.util.BUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Simple HTTP web server.
 */
public class WebServer {

   public static final boolean LOG_TRAFFIC = false;

   //----------------------------------------------------------------
   private final static Map<String,String> mimeTypeMap = new TreeMap<String,String>();
   static {  // define mime type map.
      // Keys keep the leading dot because getMimeType looks up the substring from the last dot
      // onward; lookups are case-sensitive, so "photo.JPG" falls back to text/plain.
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
   }

   /**
    * Built once at class load; index, uploadFirmware and uploadFailed are static, shared by every
    * instance, and stay null until setIndexHtml or setUploadHtml runs.
    */
   private final static String errorPage = createErrorPage();
   private static String index;
   private static String uploadFirmware;
   private static String uploadFailed;

   //----------------------------------------------------------------
   private String getMimeType(final String filename) {
      // try to determine mime type.
      int endingIndex = filename.lastIndexOf('.');
      String mimeType = null;
      // The last dot wins, so "a.tar.gz" yields ".gz" and application/gzip; a dot inside a
      // directory name, as in "d.x/file", yields ".x/file", which is not a key.
      if (endingIndex >= 0) {
         String ending = filename.substring(endingIndex);
         mimeType = mimeTypeMap.get(ending);
      }
      // Names with no dot or an unknown ending are sent as text/plain.
      if (mimeType == null) {
         mimeType = "text/plain";
      }
      return mimeType;
   }

   //----------------------------------------------------------------
   /*
    <html>
    <head>
       <title>Page not found</title>
    </head>
    <body>
       <h1>404 Page not found</h1>
    </body>
    </html>
    */
   private static String createErrorPage() {
      // Builds the markup shown in the comment above as one line with no doctype; the 200 is only
      // the initial capacity.
      StringBuffer buffer = new StringBuffer(200);
      buffer.append("<html>");
      buffer.append("<head>");
      buffer.append("<title>Page not found</title>");
      buffer.append("</head>");
      buffer.append("<body>");
      buffer.append("<h1>404 Page not found</h1>");
      buffer.append("</body>");
      buffer.append("</html>");
      return buffer.toString();
   }

   //------------------------------------------------------------
   /**
    * Each connection thread has a unique number.
    */
   private static int threadIDCounter = 0;

   /**
    * Synchronized because connection threads are constructed concurrently; post-increment makes
    * the first name WebConnection0, and the counter wraps to negative after Integer.MAX_VALUE.
    */
   protected static synchronized int createThreadID() {
      return threadIDCounter++;
   }

   /**
    * Assigned by ServerThread on its own thread once it runs, so shutdown finds null and skips
    * closing if called before the thread has bound.
    */
   protected ServerSocket serverSocket;

   //----------------------------------------------------------------
   protected HTTPResponse handleRequest(final HTTPRequest request) throws Exception {
      // Declared outside the try so the finally block can close whatever was opened, whichever
      // branch ran.
      InputStream resourceInputStream = null;
      byte[] resourceData = null;
      ZipFile zipFile = null;

      try {
         if (request.httpRequestMethod == HTTPRequest.HTTPRequestMethod.GET) {
            request.readContent(request);

            File resourceFile = null;
            // Exact, case-sensitive match; the page is regenerated on every request so it always
            // shows the current namespace.
            if (request.requestedResource.equals("index.html")) { //$NON-NLS-1$
               setIndexHtml();
               // StringBufferInputStream uses only the low eight bits of each char, which fits the
               // ASCII markup.
               resourceInputStream = new StringBufferInputStream(index);
            } else {
               //locate the file to be served from the JAR file.
               try {
                  // The JAR is opened afresh for each request and closed in the outer finally.
                  zipFile = new ZipFile(WebMain.JAR_FILE);
                  // Entry names are prefixed with "www/", so a request for BrukerStyle.css reads
                  // entry www/BrukerStyle.css.
                  ZipEntry zipEntry = zipFile.getEntry("www/"+request.requestedResource); //$NON-NLS-1$
                  if (zipEntry!=null)
                     resourceInputStream = zipFile.getInputStream(zipEntry);
               } catch(Exception e) {
                  // Failure to open the JAR is only printed; the file system lookup below still
                  // runs.
                  e.printStackTrace();
               }
               //if not found search the file system.
               if (resourceInputStream == null) {
                  File candidateFile = new File("www/" + request.requestedResource); //$NON-NLS-1$
                  // Rejects paths that resolve outside www, e.g. "../secret.txt" canonicalises
                  // beside www, leaves resourceFile null and ends in 404.
                  if (isInsideBase(new File("www"), candidateFile)) { //$NON-NLS-1$
                     resourceFile = candidateFile;
                  }
               }
            }
            //read the file from the file system.
            if (resourceFile != null && resourceFile.exists()) {
               // A file that exists but cannot be opened also ends in 404.
               try {
                  resourceInputStream = new FileInputStream(resourceFile);
               } catch (Exception e) {
                  // terminate -> page not found
               }
            }
         } else if (request.httpRequestMethod == HTTPRequest.HTTPRequestMethod.POST) {
            // Matched case-insensitively, unlike index.html; other POST targets and other methods
            // leave the stream null and get a 404.
            if (request.requestedResource.equalsIgnoreCase("uploadFirmware.html")) {
               Vector<String> allowedPrefixes = new Vector<>();
               // With namespace "Foo" the prefixes are "jac-foo" and "jacos-", matching the file
               // names the index form asks for.
               allowedPrefixes.add("jac-"+WebMain.getNameSpace().toLowerCase());
               allowedPrefixes.add("jacos-");
               // "firmware_upload" is the field name of the file input in the index form; a true
               // result selects the success page, anything else the failure page.
               if (request.readAndStreamContent(request, WebMain.JAC_FIRMWARE_PATH, "firmware_upload", allowedPrefixes, ".deb")) {
                  // The shutdown is only requested here, so the success page below is still sent
                  // before the application stops.
                  WebMain.shutdownLater();
                  resourceInputStream = new StringBufferInputStream(uploadFirmware);
               }
               else
                  resourceInputStream = new StringBufferInputStream(uploadFailed);
            }
         }

         if (resourceInputStream != null) {
            try {
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               // Copies in 16 KiB chunks until read reports end of stream (or zero bytes),
               // collecting the whole resource in memory so Content-Length is known.
               byte[] data = new byte[16384];
               while (true) {
                  int nRead;
                  if ((nRead = resourceInputStream.read(data, 0, data.length)) <= 0) {
                     break;
                  }
                  buffer.write(data, 0, nRead);
               }
               buffer.flush();
               // A read failure skips this assignment, so resourceData stays null and the client
               // gets a 404 instead of partial content.
               resourceData = buffer.toByteArray();
            } catch (Exception e) {
               //do nothing
            }
            finally {
               // Also passed to closeIgnoringExceptions again in the outer finally.
               BUtil.closeIgnoringExceptions(resourceInputStream);
            }
         }

         // Based on the requested name, so index.html and uploadFirmware.html are both served as
         // text/html.
         String contentType = getMimeType(request.requestedResource);
         if (resourceData != null) {
            return new HTTPResponse("200 OK", contentType, resourceData);
         }
      }
      catch (Exception e) {
         // Rethrown to ConnectionThread.run, which prints it and writes no response.
         throw e;
      }
      finally {
         BUtil.closeIgnoringExceptions(resourceInputStream);
         BUtil.closeIgnoringExceptions(zipFile);
      }

      // Reached for every case without data: unknown path, rejected path, read failure, or
      // unsupported method.
      return new HTTPResponse("404 Not Found", "text/html", errorPage.getBytes());
   }

   //----------------------------------------------------------------
   private static boolean isInsideBase(final File base, final File file) {
      try {
         String basePath = base.getCanonicalPath();
         String filePath = file.getCanonicalPath();
         // Appending the separator stops a sibling such as "www2" from matching base "www", and
         // the base directory itself, e.g. an empty resource name, never matches.
         return filePath.startsWith(basePath + File.separator);
      } catch (IOException e) {
         // An unresolvable path is treated as outside the base.
         return false;
      }
   }

   //----------------------------------------------------------------
   private final class ConnectionThread extends Thread {
      private final Socket socket;

      protected ConnectionThread(final Socket socket) {
         // The thread name carries the counter value, e.g. WebConnection3.
         super("WebConnection" + WebServer.createThreadID()); //$NON-NLS-1$
         this.socket = socket;
      }

      public void run() {
         InputStream inputStream = null;
         OutputStream outputStream = null;

         try {
            outputStream = this.socket.getOutputStream();
            inputStream  = this.socket.getInputStream();
            // Only the request line and headers are read here; any body is left on the stream for
            // handleRequest.
            HTTPRequest request = HTTPRequest.readWithoutContent(inputStream);

            // handle request, may throw exception on processing error.
            HTTPResponse response = handleRequest(request);

            // format the http response header.
            StringBuffer header = new StringBuffer(response.content.length+1000);
            // Headers are built together and written before the body; the blank line appended last
            // ends the header block.
            header.append("HTTP/1.1 " + response.responseCode + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
            header.append("Server: JacWebServer 0.0.0\r\n");
            header.append("Content-Type: " + response.contentType + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
            header.append("Content-Length: " + response.content.length + "\r\n");	       //$NON-NLS-1$ //$NON-NLS-2$
            header.append("Pragma: No-cache\r\n"); //$NON-NLS-1$
            header.append("Cache-Control: no-cache\r\n"); //$NON-NLS-1$
            header.append("Expires: -1\r\n"); //$NON-NLS-1$
            // Each connection serves exactly one request, so the client is told the server will
            // close it.
            header.append("Connection: Close\r\n"); //$NON-NLS-1$
            header.append("\r\n"); //$NON-NLS-1$
            // Header text is encoded with the platform default charset.
            outputStream.write(header.toString().getBytes());
            outputStream.write(response.content);
            outputStream.flush();
         }
         catch(Exception e) {
            // Any failure, including one from handleRequest, skips the response but still falls
            // through to the cleanup below.
            e.printStackTrace(); 
         }

         // Closing a socket stream closes the socket, so no separate socket close is needed.
         BUtil.closeIgnoringExceptions(outputStream);
         BUtil.closeIgnoringExceptions(inputStream);
         BUtil.println("web client " + this.socket.getInetAddress().getHostAddress() + ":" + this.socket.getPort() + " disconnected");
         // Removed under the list lock so shutdown no longer interrupts a finished thread.
         synchronized (threadList) {
            threadList.remove(this);
         }
      }
   }

   //----------------------------------------------------------------
   private final class ServerThread extends Thread {
      private final InetAddress address;

      protected ServerThread(final InetAddress address) {
         super("WebServer"); //$NON-NLS-1$
         this.address = address;
      }

      public void run() {
         try {
            // Port 80 on Windows, 1980 elsewhere.
            int portNumber = (BUtil.isWindows) ? 80 : 1980;
            // Stored on the outer instance so shutdown can close it, which makes the blocked
            // accept throw and end this loop.
            WebServer.this.serverSocket = new ServerSocket();
            WebServer.this.serverSocket.bind(new InetSocketAddress(this.address, portNumber));
            BUtil.println("web server started on " + this.address.getHostAddress() + ":" + portNumber);

            //Loop accepting connections
            while (true) {
               Socket socket = WebServer.this.serverSocket.accept();
               BUtil.println("web client " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " connected");
               ConnectionThread connectionThread = new ConnectionThread(socket);
               // Added and started under the lock so shutdown never iterates a half-updated list.
               synchronized (threadList) {
                  threadList.add(connectionThread);
                  connectionThread.start();
               }
            }
         }
         catch (Exception e) {
            // The "socket closed" error from shutdown's close is the normal stop path and is not
            // printed; any other error is printed.
            if (! e.getMessage().toLowerCase().equals("socket closed")) {
               e.printStackTrace();
            }
            BUtil.println("web server stopped");
         }
      }
   }

   //------------------------------------------------------------
   protected Vector<Thread> threadList = new Vector<Thread>();

   //----------------------------------------------------------------
   public void startup(final InetAddress address) throws Exception {
      // The upload result pages must exist before the first POST can be answered.
      setUploadHtml();
      // The listener is tracked in threadList alongside connection threads so shutdown interrupts
      // it too.
      Thread serverThread = new ServerThread(address);
      synchronized (threadList) {
         threadList.add(serverThread);
         serverThread.start();
      }
   }

   //----------------------------------------------------------------
   private void setUploadHtml() {
      // Sent after a successful upload, whose handling has already asked for a later shutdown.
      uploadFirmware = 
         "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
         "<html>\n" +
         "\t<head>\n" + 
         "\t\t<title>Upload done</title>\n" +
         "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"BrukerStyle.css\">\n" + //$NON-NLS-1$ //$NON-NLS-2$
         "\t\t<meta http-equiv=\"expires\" content=\"0\">\n" + //$NON-NLS-1$
         "\t\t<meta http-equiv=\"content-type\" content=\"text/html; charset=iso-8859-1\">\n" + //$NON-NLS-1$
         "\t</head>\n" +
         "\t<body>\n" +
         "\t\t<h1>Upload done, installing and restarting application(s)</h1>\n" +
         "\t</body>\n" +
         "</html>\n";
      // Sent when readAndStreamContent returns false.
      uploadFailed = 
         "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
         "<html>\n" +
         "\t<head>\n" + 
         "\t\t<title>Upload failed</title>\n" +
         "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"BrukerStyle.css\">\n" + //$NON-NLS-1$ //$NON-NLS-2$
         "\t\t<meta http-equiv=\"expires\" content=\"0\">\n" + //$NON-NLS-1$
         "\t\t<meta http-equiv=\"content-type\" content=\"text/html; charset=iso-8859-1\">\n" + //$NON-NLS-1$
         "\t</head>\n" +
         "\t<body>\n" +
         "\t\t<h1>Upload failed</h1>\n" +
         "\t</body>\n" +
         "</html>\n";
   }
   
   //----------------------------------------------------------------
   private void setIndexHtml() {
      // Read on every call so the title and the file hint follow the current namespace.
      String type = WebMain.getNameSpace();

      // The form posts multipart data to uploadFirmware.html, the only POST target handleRequest
      // accepts.
      index = 
         "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" + 
         "<html>\n" +
         "\t<head>\n" + 
         "\t\t<title>Example Jac " + type + " firmware upload</title>\n" +
         "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"BrukerStyle.css\">\n" +
         "\t\t<meta http-equiv=\"expires\" content=\"0\">\n" + 
         "\t</head>\n" +
         "\t<body>\n" +
         "\t\t<h1>Example Jac " + type + " firmware upload</h1>\n" +
         "\t\t<p></p>\n" +
         "\t\t<table border=\"1\" cellpadding=\"5\" class=\"body\" >\n" +
         "\t\t\t<form method=\"post\" action=\"uploadFirmware.html\" enctype=\"multipart/form-data\">\n" +
         "\t\t\t<tr>\n" +
         "\t\t\t\t<th colspan=2>Select the file " + "jac-" + type.toLowerCase() + "*.deb or jacos-*.deb for upload</th>\n" +
         "\t\t\t</tr>\n" +
         "\t\t\t<tr>\n" +
         "\t\t\t\t<td><input type=\"file\" name=\"firmware_upload\" SIZE=\"60\"></td>\n" +
         "\t\t\t\t<td><input name=\"done\" type=\"submit\" value=\"install firmware\"></td>\n" +
         "\t\t\t\t<td>.deb only</td>\n" +
         "\t\t\t</tr>\n" +
         "\t\t\t</form>\n" +
         "\t\t</table>\n" +
         "\t</body>\n" +
         "</html>";
   }

   //----------------------------------------------------------------
   public void shutdown() {
      try {
         // close socket on which we are listening.
         if (this.serverSocket != null) {
            // Closed first so the server thread's accept fails and no new connection threads are
            // added.
            this.serverSocket.close();
         }

         // interrupt server and connection threads which should be in blocked socket read/write operation.
         synchronized (this.threadList) {
            // Iterated under the lock that ConnectionThread.run and ServerThread.run use when
            // changing the list.
            for (Thread thread : this.threadList) {
               try {
                  thread.interrupt();
               } catch (Exception e) {
                  // its ok if already terminated.
               }
            }
         }
      } catch (Exception e) {
         // Errors from closing the socket are printed and the method returns normally.
         e.printStackTrace();
      }
   }

}
