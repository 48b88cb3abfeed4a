/*
 * Parses an HTTP request from an input stream into public fields: the request line yields the
 * method and resource, and header lines up to the first empty line yield host, content length and
 * a multipart divider. read then loads the whole body into content, while readWithoutContent keeps
 * the stream so the body can be read later, either whole via readContent or as a multipart upload
 * via readAndStreamContent. That upload path parses the part headers, checks the part's names,
 * streams its bytes to a file up to the divider and drains the rest. A shared BIntHolder counts
 * the body bytes consumed between these steps.
 */
package ch.bruker.jac.webserver;

import ch.bruker.util.BIntHolder;
import ch.bruker.util.BUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/****************************************************************************************************
 * HTTPRequest is a class which reads an HTTP-request from an InputStream and stores the parsed data.
 *
 *******************************************************************************************************/
public class HTTPRequest {
    //----- Constant data ----------------------------------------------------------------
    private static final int BUFFER_SIZE = 65536;

    //----- Definitions ------------------------------------------------------------------
    public enum HTTPRequestMethod {
        GET,
        POST,
        HEAD,
        PUT,
        TRACE,
        /**
         * Kept when the first request-line token is not exactly one of the names above; the match
         * is case-sensitive, so both "get" and "DELETE" end up here.
         */
        UNKNOWN
    }

    //----- Members ----------------------------------------------------------------------
    public HTTPRequestMethod httpRequestMethod = HTTPRequestMethod.UNKNOWN;
    /**
     * Resource path without its leading slash, with "/" mapped to index.html; any query string
     * stays part of it.
     */
    public String requestedResource = "";
    public String host = "";
    /**
     * Stays 0 when the Content-Length header is missing or not a valid int; a value of 0 or less
     * means no body is read.
     */
    public int contentLength = 0;
    /**
     * Boundary value from a multipart Content-Type header, empty for other types;
     * findContentDelimiter needs it to hold at least three characters.
     */
    public String contentDivider = "";
    /**
     * Null until the body is loaded into memory by read or readContent.
     */
    public byte[] content = null;
    /**
     * Set by readContentHeaderLines from the part's filename, with any directory part removed.
     */
    public String contentFileName = "";
    public String contentInputName = "";
    /**
     * Set only by readWithoutContent; the later content readers do nothing while it is null.
     */
    private InputStream inputStream = null;


    //----- Constructor/Destructor --------------------------------------------------------

    private HTTPRequest() {

    }

    //----- Own Module methods -----------------------------------------------------------

    public static HTTPRequest read(final InputStream istream) throws Exception {
        // Request line, headers and body must be read in this order, because each step consumes
        // the stream exactly up to where the next one begins.
        HTTPRequest request = new HTTPRequest();

        //read initial line
        readInitialLine(istream, request);

        //read header lines
        readHeaderLines(istream, request);

        //read content
        readContent(istream, request);

        // inputStream stays null here, so readContent and readAndStreamContent do no reading for a
        // request built this way.
        return request;
    }

    public static HTTPRequest readWithoutContent( final InputStream istream ) throws Exception {
        HTTPRequest request = new HTTPRequest();
        // Saving the stream lets the body, which is left unread on it, be consumed later by
        // readContent or readAndStreamContent.
        request.inputStream = istream;

        //read initial line
        readInitialLine(istream, request);

        //read header lines
        readHeaderLines(istream, request);
        return request;
    }

    private static void readInitialLine(final InputStream istream, final HTTPRequest request) throws Exception {
        //e.g.
        //PUT /flash/MKUSB_TFS.zMk2 HTTP/1.1
        String line = readTextLine(istream);
        // Tokens are split on whitespace; for example "PUT /flash/a.bin HTTP/1.1" gives method PUT
        // and, after the slash is stripped below, resource "flash/a.bin".
        Vector<String> tokenList = getTokenList(line);

        if (tokenList.size() > 0) {
            try {
                // valueOf throws for any unknown or differently cased name; the exception is
                // swallowed and the method stays UNKNOWN.
                request.httpRequestMethod = HTTPRequestMethod.valueOf(tokenList.get(0));
            }
            catch (Exception ex) {
                //ignore else
            }
        }

        if (tokenList.size() > 1) {
            request.requestedResource = tokenList.get(1);
            if ( request.requestedResource.equals("/") ) {
                //default is index.html
                request.requestedResource = "index.html";
            }
            else if (request.requestedResource.startsWith("/")) {
                //strip /
                request.requestedResource = request.requestedResource.substring(1);
            }
            BUtil.println( "HTTP " + request.httpRequestMethod.toString() + ": " + request.requestedResource);
        }
        else {
            // An empty or one-token request line leaves requestedResource empty.
            BUtil.println( "HTTP " + request.httpRequestMethod.toString() );
        }
    }

    /**
     * Reads header lines until one has no tokens, which is the blank line after the headers; an
     * end of stream before that throws EOFException from readTextLine. Names are matched ignoring
     * case as whole tokens including the colon, and only the first whitespace-separated token of
     * each value is used.
     */
    private static void readHeaderLines(final InputStream istream, final HTTPRequest request) throws Exception {
        //e.g.
        //User-Agent: curl/7.38.0
        //Host: 192.168.41.196
        //Accept: */*
        //Expect: 100-continue

        while (true) {
            String line = readTextLine(istream);
            Vector<String> tokenList = getTokenList(line);

            if (tokenList.size() > 0) {
                String entryName = tokenList.get(0);
                String entryValue;
                if (tokenList.size() > 1) {
                    entryValue = tokenList.get(1);
                }
                else {
                    entryValue = "";
                }

                if (entryName.equalsIgnoreCase("Host:")) {
                    request.host = entryValue;
                }
                else if (entryName.equalsIgnoreCase("Content-Length:")) {
                    try {
                        // An unparsable value is ignored, so contentLength keeps its previous
                        // value, which is 0 unless an earlier Content-Length line set it.
                        request.contentLength = Integer.parseInt(entryValue);
                    }
                    catch (Exception ex) {
                        //ignore else
                    }
                }
                else if (entryName.equalsIgnoreCase("Content-Type:")) {
                    try {
                        // Only multipart form-data is examined, and the divider is the third
                        // token: "multipart/form-data; boundary=abc" yields the tokens
                        // "Content-Type:", "multipart/form-data;" and "boundary=abc", and
                        // splitting the last on "=" gives "abc".
                        if (entryValue.equalsIgnoreCase("multipart/form-data;")) {
                            //multipart/form-data; boundary=------------------------693606473fe68389
                            //we have to further parse the divider
                            String token = null;
                            if (tokenList.size() > 2) {
                                token = tokenList.get(2);
                            }
                            if (token != null) {
                                String[] s = token.split("=");
                                // A token without "=" makes s[1] throw; the catch below then
                                // leaves contentDivider empty.
                                request.contentDivider = s[1];
                            }
                        }
                    }
                    catch (Exception ex) {
                        //ignore else
                    }
                }
            }
            else {
                //end of request reached
                break;
            }
        }
    }

    /**
     * Used only by read; the body must be contentLength bytes long, otherwise readBytes throws on
     * the early end of stream.
     */
    private static void readContent(final InputStream istream, final HTTPRequest request) throws Exception {
        //simply read whole content in memory
        if (request.contentLength > 0) {
            request.content = readBytes(istream, request.contentLength);
        }
    }

    /**
     * Reads exactly length bytes in pieces of at most 64 KiB and collects them; for example length
     * 100000 uses a 65536-byte buffer and needs at least two reads. An end of stream before length
     * bytes throws EOFException.
     */
    private static byte[] readBytes(final InputStream istream, final int length) throws IOException {
        byte[] buffer = new byte[Math.min(length, BUFFER_SIZE)];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(buffer.length);
        int bytesLeft = length;
        while (bytesLeft > 0) {
            // read may return fewer bytes than asked for, so the loop repeats until bytesLeft
            // reaches 0.
            int rdBytes = istream.read(buffer, 0, Math.min(bytesLeft, buffer.length));
            if (rdBytes < 0) {
                throw new EOFException("Unexpected end of content");
            }
            bout.write(buffer, 0, rdBytes);
            bytesLeft -= rdBytes;
        }
        return bout.toByteArray();
    }

    /**
     * Instance method that acts on its argument: it loads the body left on a stream saved by
     * readWithoutContent, and does nothing without a positive length or a saved stream.
     */
    public void readContent( final HTTPRequest request ) throws Exception {
        //simply read whole content in memory
        if ((request.contentLength > 0) && (request.inputStream != null)) {
            request.content = readBytes(request.inputStream, request.contentLength);
        }
    }

    /**
     * Reads the part header lines at the start of a multipart body up to the first blank line; the
     * boundary line itself is read here too and ignored because it matches no header name. Every
     * byte read is added to contentBytesAlreadyRead. Only a Content-Disposition line, matched
     * case-sensitively, is used, and its input name and file name are stored on this object.
     */
    private void readContentHeaderLines(InputStream istream, BIntHolder contentBytesAlreadyRead) throws Exception {
        while (true) {
            String line = readTextLine(istream, contentBytesAlreadyRead);
            Vector<String> tokenList = getTokenList(line);

            if (tokenList.size() > 0) {
                String entryName = tokenList.get(0);
                String entryValue;
                if (tokenList.size() > 1) {
                    entryValue = tokenList.get(1);
                }
                else {
                    entryValue = "";
                }
                //form-data; name="file1"; filename="MKUSB_BIS.bin"
                if (entryName.equals("Content-Disposition:")) {
                    try {
                        if (entryValue.equals("form-data;")) {
                            //form-data; name="file1"; filename="MKUSB_BIS.bin"
                            //we have to further parse the name
                            String[] s = line.split(";");
                            if (s.length >= 3) {
                                String[] s2 = s[1].split("=");
                                String str = s2[1];
                                str = str.substring(1, str.length() - 1); //strip away \"
                                this.contentInputName = str;

                                String[] s3 = s[2].split("=");
                                String filenameString = s3[1];
                                filenameString = filenameString.substring(1, filenameString.length() - 1); //strip away \"
                                //browsers may send not only the filename, but a complete path,
                                //so: extract filename only
                                int k = filenameString.lastIndexOf('\\');
                                if (k >= 0) {
                                    filenameString = filenameString.substring(k + 1, filenameString.length());
                                }
                                File file = new File(filenameString);
                                this.contentFileName = file.getName();

                                BUtil.println("Reading content of: "+this.contentFileName);
                            }
                        }
                    }
                    catch (Exception ex) {
                        // On any parse failure the error is printed, and both names keep their
                        // previous values, which are empty on a fresh request.
                        BUtil.println("Parse error");
                        ex.printStackTrace();
                    }
                }
            }
            else {
                //end of request reached
                break;
            }
        }
    }


    /**
     * Writes the part's bytes to dirPath + contentFileName after deleting any existing file;
     * because dirPath is concatenated directly, it needs a trailing separator. The previous chunk
     * is written only after the divider search across its seam with the current one. Reading stops
     * after a chunk shorter than BUFFER_SIZE, either because fewer bytes remain under
     * contentLength or because the stream ended.
     */
    private void readAndStreamUntilDelimiter(HTTPRequest request, String dirPath, BIntHolder contentBytesAlreadyRead) throws Exception {

        OutputStream ostream = null;
        try {
            File file = new File(dirPath + this.contentFileName);
            if (file.exists()) {
                file.delete();
            }
            ostream = new FileOutputStream(file);

            //read alternately into two chunk buffers of up to 64k each; the seam between the previous
            //and the current chunk is copied into a combined array so that a divider spanning both
            //chunks is found as well
            int maxReadLengthLeft = Math.min(request.contentLength - contentBytesAlreadyRead.value, BUFFER_SIZE);
            // Both chunk buffers and the seam array are sized from the first remaining count;
            // later counts only shrink, so they always fit.
            byte[][] b = new byte[2][maxReadLengthLeft];
            byte[] bBoundary = new byte[2 * maxReadLengthLeft];
            int[] bytesRead = new int[2];

            //init:
            boolean lastReadReached = false;
            boolean firstRound = true;
            int chunkToWrite = 0;
            while (!lastReadReached) {
                bytesRead[chunkToWrite] = 0;
                // Fills the current chunk fully unless the stream ends first, so a chunk shorter
                // than maxReadLengthLeft occurs only at end of stream.
                while (bytesRead[chunkToWrite] < maxReadLengthLeft) {
                    int rdBytes = request.inputStream.read(b[chunkToWrite], bytesRead[chunkToWrite], maxReadLengthLeft - bytesRead[chunkToWrite]);
                    if (rdBytes < 0) {
                        break;
                    }
                    bytesRead[chunkToWrite] += rdBytes;
                }
                // Keeps the shared count of consumed body bytes in step, so that the next chunk
                // size is taken from what remains of contentLength.
                contentBytesAlreadyRead.value += bytesRead[chunkToWrite];

                //a chunk shorter than the buffer or a short read means the end of the content
                if ((maxReadLengthLeft < BUFFER_SIZE) || (bytesRead[chunkToWrite] < maxReadLengthLeft)) {
                    //we have reached last read
                    lastReadReached = true;
                }

                int pos = 0;
                // The whole remaining body fit into one chunk, so the search covers just the bytes
                // read, and the file gets everything before the divider.
                if (firstRound && lastReadReached) {
                    //in this case no seam array in between
                    pos = findContentDelimiter(request, b[chunkToWrite], bytesRead[chunkToWrite]);
                    if (pos >= 0) {
                        ostream.write(b[chunkToWrite], 0, pos);
                        ostream.flush();
                        break;
                    }
                    throw new Exception("Error: Could not find delimiter in content");
                }
                else if (firstRound) {
                    // In a first full chunk only its first half is searched here; the rest is
                    // covered by the next round's seam search, which starts at BUFFER_SIZE / 2
                    // minus the divider length in this chunk.
                    pos = findContentDelimiter(request, b[chunkToWrite], BUFFER_SIZE / 2);
                    if (pos >= 0) {
                        //we found the divider
                        ostream.write(b[chunkToWrite], 0, pos);
                        ostream.flush();
                        break;
                    }
                }
                else if (lastReadReached) {
                    // The other buffer holds the previous chunk, which has not been written yet.
                    int nonWriteChunkIndex = (chunkToWrite + 1) % 2;
                    //copy the second half of the last chunk and the current chunk into
                    //the combined array where we can run the delimiter detection
                    System.arraycopy(b[nonWriteChunkIndex], BUFFER_SIZE / 2 - request.contentDivider.length(), bBoundary, 0, BUFFER_SIZE / 2 + request.contentDivider.length());
                    // With a 16-character divider, the seam takes 32784 bytes starting at offset
                    // 32752 of the previous chunk, and the final chunk's bytes follow from seam
                    // offset 32784.
                    System.arraycopy(b[chunkToWrite], 0, bBoundary, BUFFER_SIZE / 2 + request.contentDivider.length(), bytesRead[chunkToWrite]);
                    pos = findContentDelimiter(request, bBoundary, BUFFER_SIZE + bytesRead[chunkToWrite]);
                    if (pos >= 0) {
                        //we found the end delimiter
                        //write the first part of the last chunk, then the combined array up to the divider
                        ostream.write(b[nonWriteChunkIndex], 0, BUFFER_SIZE / 2 - request.contentDivider.length());
                        // Seam offset 0 corresponds to BUFFER_SIZE / 2 minus the divider length in
                        // the previous chunk, so writing that much of it first and then pos seam
                        // bytes keeps the data in order up to the divider.
                        ostream.write(bBoundary, 0, pos);
                    }
                    else {
                        throw new Exception("Error: Could not find delimiter in content");
                    }
                } else {
                    //copy the second half of the last chunk and the start of the current chunk into
                    //the combined array where we can run the delimiter detection
                    int nonWriteChunkIndex = (chunkToWrite + 1) % 2;
                    System.arraycopy(b[nonWriteChunkIndex], BUFFER_SIZE / 2 - request.contentDivider.length(),
                            bBoundary, 0, BUFFER_SIZE / 2 + request.contentDivider.length());
                    System.arraycopy(b[chunkToWrite], 0, bBoundary, BUFFER_SIZE / 2 + request.contentDivider.length(), BUFFER_SIZE / 2 + request.contentDivider.length());
                    // In a middle chunk the seam holds the previous chunk's tail plus the divider
                    // length more bytes from the current chunk, and the search stops there, so a
                    // divider starting in the previous chunk is found before that chunk is
                    // written.
                    pos = findContentDelimiter(request, bBoundary, BUFFER_SIZE + 2 * request.contentDivider.length());
                    // Without a divider, the previous chunk is written whole, while the current
                    // one waits in its buffer for the next round's seam search.
                    if (pos < 0) {
                        //no delimiter found, write the whole last chunk
                        ostream.write(b[nonWriteChunkIndex], 0, BUFFER_SIZE);
                    }
                    else {
                        //we found the end delimiter
                        //write the first part of the last chunk, then the combined array up to the divider
                        ostream.write(b[nonWriteChunkIndex], 0, BUFFER_SIZE / 2 - request.contentDivider.length());
                        ostream.write(bBoundary, 0, pos);
                        ostream.flush();
                        break;
                    }

                }

                //setup again for next load
                //switch between the chunk buffers
                firstRound = false;
                // Swaps the buffers so the chunk just read becomes the previous one; for example,
                // with 149800 body bytes still unread, the rounds read 65536, 65536 and then 18728
                // bytes, and the short last read ends the loop.
                chunkToWrite = (chunkToWrite + 1) % 2;
                maxReadLengthLeft = Math.min(request.contentLength - contentBytesAlreadyRead.value, BUFFER_SIZE);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            // The file is closed on every exit, including the exceptions thrown for a missing
            // divider.
            BUtil.closeIgnoringExceptions(ostream);
        }
    }

    /**
     * Returns the index where the data before the divider ends, or -1. Bytes are compared with the
     * divider's chars cast to byte, checking the first three before the rest, so the divider must
     * have at least three characters. The scan stops once i plus the divider length reaches
     * bytesToCheck, so a match must end before that limit; the first match wins.
     */
    private int findContentDelimiter(HTTPRequest request, byte[] b, int bytesToCheck) {

        byte b0 = (byte) request.contentDivider.charAt(0);
        byte b1 = (byte) request.contentDivider.charAt(1);
        byte b2 = (byte) request.contentDivider.charAt(2);

        boolean found = false;
        int pos = 0;
        for (int i = 0; i + request.contentDivider.length() < bytesToCheck; i++) {
            if ((b[i] == b0) && (b[i + 1] == b1) && (b[i + 2] == b2)) {
                //maybe found
                found = true;
                for (int j = 3; j < request.contentDivider.length(); j++) {
                    if (b[i + j] != (byte) request.contentDivider.charAt(j)) {
                        //nope, not found
                        found = false;
                        break;
                    }
                }
                //we have found the first divider
                if (found) {
                    pos = i;
                    break;
                }
            }
        }
        if (found) {
            // The four bytes before a found divider are the CR, LF and two dashes that precede it
            // in multipart framing; for example a divider at index 1004 gives 1000, and the caller
            // then writes bytes 0 to 999.
            return pos-4; //4 == \r\n--
        }
        return -1;
    }

    /**
     * Discards the body bytes still left under contentLength so that the stream is positioned past
     * the body. It stops early at end of stream and does nothing once the shared count has reached
     * contentLength; the count itself is not updated.
     */
    private void readRestOfContent(HTTPRequest request, BIntHolder contentBytesAlreadyRead) throws IOException {
        byte[] b = new byte[BUFFER_SIZE];
        int bytesLeft = request.contentLength - contentBytesAlreadyRead.value;
        int maxReadLengthLeft = Math.min(request.contentLength - contentBytesAlreadyRead.value, BUFFER_SIZE);
        int bytesRead = 0;
        while (bytesRead < bytesLeft) {
            int rdBytes = request.inputStream.read(b, 0, maxReadLengthLeft);
            if (rdBytes < 0) {
                break;
            }
            bytesRead += rdBytes;
        }
    }

    /**
     * Handles a multipart upload on a request built by readWithoutContent whose body is not
     * loaded. The part is accepted only if its input name equals inputName ignoring case, its file
     * name contains fileExtension anywhere ignoring case, and, when filenameStarts is not null,
     * the name starts with one of its entries; an empty list rejects every name. An accepted part
     * is streamed into dirPath, and a rejected one makes the result false. Part names are read
     * into this object, while the stream and length come from request.
     */
    public boolean readAndStreamContent(HTTPRequest request, String dirPath, String inputName,
                                        Vector<String> filenameStarts, String fileExtension) throws Exception {

        boolean result = true;
        BIntHolder contentBytesAlreadyRead = new BIntHolder();

        // Returns true without reading anything when there is no body or no saved stream, or when
        // the body is already in memory.
        if ((request.contentLength > 0) && (request.inputStream != null) && (request.content == null)) {
            readContentHeaderLines(request.inputStream, contentBytesAlreadyRead);
            if (this.contentInputName.equalsIgnoreCase(inputName)
                    && this.contentFileName.toLowerCase().toLowerCase().contains(fileExtension.toLowerCase())) {
                boolean startOk = (filenameStarts == null);
                if (filenameStarts != null) {
                    for (String filenameStart : filenameStarts) {
                        if (this.contentFileName.toLowerCase().startsWith(filenameStart.toLowerCase())) {
                            startOk = true;
                        }
                    }
                }
                if (startOk) {
                    //confirmed, read content and stream to file
                    readAndStreamUntilDelimiter(request, dirPath, contentBytesAlreadyRead);
                }
                else {
                    result = false;
                }
            }
            else {
                // The part is rejected, but the rest of the body is still drained below, just as
                // for an accepted part.
                result = false;
            }
            //in case not all bytes have been read yet, read the rest...! else we are in the tcp stream afterwards...
            readRestOfContent(request, contentBytesAlreadyRead);
        }
        return result;
    }

    //--------------------------------------------------------------------------------------------
    private static String readTextLine(final InputStream istream) throws Exception {
        // Uses a throwaway counter, because request-line and header bytes do not count toward the
        // body.
        return HTTPRequest.readTextLine(istream, new BIntHolder());
    }

    /**
     * Reads one byte at a time up to LF. Every byte, CR and LF included, adds 1 to the counter, CR
     * bytes are dropped from the text, and each other byte becomes one char. An end of stream
     * before LF throws EOFException.
     */
    private static String readTextLine(final InputStream istream, BIntHolder contentBytesAlreadyRead) throws Exception {
        StringBuffer strb = new StringBuffer(200);
        while (true) {
            int c = istream.read();
            if (c < 0) {
                throw new EOFException("Unexpected end of stream");
            }
            byte b = (byte) c;
            contentBytesAlreadyRead.value++;
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                strb.append((char) b);
            }
        }
        return strb.toString();
    }

    //--------------------------------------------------------------------------------------------
    private static Vector<String> getTokenList(final String line) {
        // Splits on StringTokenizer's default whitespace; an empty line gives an empty list, which
        // the header readers take as the end of the headers.
        StringTokenizer t = new StringTokenizer(line);
        Vector<String> tokenList = new Vector<String>();
        while (t.hasMoreElements()) {
            tokenList.add(t.nextToken());
        }
        return tokenList;
    }

}
