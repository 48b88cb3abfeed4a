package ch.bruker.jac.server.web;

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

public class HTTPRequest {
	public enum HTTPRequestMethod{GET, POST, HEAD, PUT, TRACE, UNKNOWN};
	
	public HTTPRequestMethod httpRequestMethod;
	public String requestedResource;
	public String host;
	public int contentLength;
	public String contentDivider;
	public byte[] content;
	
	public String contentFileName;
	public String contentInputName;
	/** the user:password of an "Authorization: Basic" header, base64 encoded, or null */
	public String basicCredentials;
	
	private InputStream inputStream;
	
	private static final int BUFFER_SIZE = 65536;

	private HTTPRequest() {
		httpRequestMethod = HTTPRequestMethod.UNKNOWN;
		requestedResource = "";
		host = "";
		contentLength = 0;
		content = null;
		inputStream = null;
		contentDivider = "";
		contentFileName = "";
		contentInputName = "";
	}
	
	
	public static HTTPRequest read(InputStream inputStream) throws Exception
	{
		boolean debug = false;
		
		if (debug) {
			// print request to system.out for debugging
			int read = 0;
			byte bytes[] = new byte[1024];
			while ((read = inputStream.read(bytes)) != -1) {
				System.out.write(bytes, 0, read);
			}
		}
		
		HTTPRequest request = new HTTPRequest();
		
		readInitialLine(inputStream, request);
		readHeaderLines(inputStream, request);
		readContent(inputStream, request);
			
		return request;
	}

	public static HTTPRequest readWithoutContent(InputStream inputStream) throws Exception
	{
		HTTPRequest request = new HTTPRequest();
		request.inputStream = inputStream;
		
		readInitialLine(inputStream, request);
		readHeaderLines(inputStream, request);

		return request;
	}
	
	private static void readInitialLine(InputStream inputStream, HTTPRequest request) throws Exception {
		String line;
		line = readTextLine(inputStream);
		
		Vector<String> tokenList = getTokenList(line);

		if(tokenList.size() > 0)
		{
			try
			{
				request.httpRequestMethod = HTTPRequestMethod.valueOf(tokenList.get(0));
			} catch(Exception exc) {
			}
		}
		if(tokenList.size() > 1)
		{
			request.requestedResource = tokenList.get(1);
			
			if(request.requestedResource.equals("/"))
				request.requestedResource = "index.html";
			else if(request.requestedResource.startsWith("/"))
				request.requestedResource = request.requestedResource.substring(1);
			
			BUtil.println("HTTP " + request.httpRequestMethod.toString() + ": " + request.requestedResource);
		}
		else
			BUtil.println("HTTP " + request.httpRequestMethod.toString());
	}
	
	private static void readHeaderLines(InputStream inputStream, HTTPRequest request) throws Exception {
		// read header lines
		String line;
		while(true)
		{
			line = readTextLine(inputStream);
			Vector<String> tokenList = getTokenList(line);
			if(tokenList.size() <= 0)
				break;
			String entryName =  tokenList.get(0);
			String entryValue = tokenList.size() > 1 ? tokenList.get(1) : "";
			
			if(entryName.equalsIgnoreCase("Host:"))
				request.host = entryValue;
			else if(entryName.equalsIgnoreCase("Authorization:") && entryValue.equalsIgnoreCase("Basic") && tokenList.size() > 2)
				request.basicCredentials = tokenList.get(2);
			else if(entryName.equalsIgnoreCase("Content-Length:"))
			{
				try {
					request.contentLength = Integer.parseInt(entryValue);
				}
				catch(Exception exc)
				{
				}
			} else if (entryName.equalsIgnoreCase("Content-Type:")) {
				try {
	                if (entryValue.toLowerCase().startsWith("multipart/form-data;")) {
	                    String boundary = entryValue.length() > "multipart/form-data;".length() ? entryValue.substring("multipart/form-data;".length()) : (tokenList.size() > 2 ? tokenList.get(2) : null);
	                    if (boundary != null) {
	                        String[] tempStrings = boundary.split("=");
	                        request.contentDivider = tempStrings[1];
	                    }
	                }
				} catch (Exception e) {
				}
			}
		}
	}
	
	private static void readContent(InputStream inputStream, HTTPRequest request) throws Exception {
		// read body of content
		if((request.contentLength > 0))
		{
			request.content = readBytes(inputStream, request.contentLength);
		}
	}

	private static byte[] readBytes(InputStream inputStream, int length) throws IOException {
		byte[] buffer = new byte[Math.min(length, BUFFER_SIZE)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while (remaining > 0) {
			int read = inputStream.read(buffer, 0, Math.min(remaining, buffer.length));
			if (read < 0)
				throw new EOFException("Content ended before Content-Length was reached");
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	public void readContent(HTTPRequest request) throws Exception {
		if((request.contentLength > 0) && (request.inputStream != null))
		{
			request.content = readBytes(request.inputStream, request.contentLength);
		}
	}

	
	private void readContentHeaderLines(InputStream inputStream, final BIntHolder bytesRead) throws Exception {
		String line;
		while(true)
		{
			line = readTextLine(inputStream, bytesRead);
			Vector<String> tokenList = getTokenList(line);
			if(tokenList.size() <= 0)
				break;
			String entryName =  tokenList.get(0);
			String entryValue = tokenList.size() > 1 ? tokenList.get(1) : "";
			
			if(entryName.equals("Content-Disposition:"))
			{
				try {
	                if (entryValue.equals("form-data;")) {
	                    String[] tempStrings = line.split(";");
	                    if (tempStrings.length >= 3) {
	                        String[] tempStrings2 = tempStrings[1].split("=");
	                        String temp2 = tempStrings2[1];
	                        String temp3 = temp2.substring(1, temp2.length()-1);
	                        this.contentInputName = temp3;

	                        tempStrings2 = tempStrings[2].split("=");
	                        temp2 = tempStrings2[1];
	                        temp3 = temp2.substring(1, temp2.length()-1);
	                        String temp4 = temp3;
	                        int pos = temp4.lastIndexOf( '\\' );
	                        if (pos >= 0){
	                        	temp4 = temp4.substring( pos + 1, temp4.length() );
	                        }
	                        File temp5 = new File(temp4);
	                        String temp6 = temp5.getName();
	                        this.contentFileName = temp6;
	                        BUtil.println("Reading content of: " + this.contentFileName);
	                    }
	                }
				} catch (Exception e) {
					BUtil.println("Parse error");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the request content in chunks and writes it into a file named after the
	 * uploaded file in the given path, until the content delimiter is found or the
	 * content is fully read. Two alternating buffers are used so that a delimiter
	 * spanning the border of two chunks can be detected.
	 */
	private void readAndStreamUntilDelimiter(HTTPRequest request, final String filePath, final BIntHolder contentBytesAlreadyRead) throws Exception {

        OutputStream out = null;

        try {
            File file = new File(filePath + contentFileName);
            if (file.exists()) {
                file.delete();
            }
            out = new FileOutputStream(file);

            int chunkSize = Math.min(request.contentLength - contentBytesAlreadyRead.value, BUFFER_SIZE);
            byte[][] bytesRead = new byte[2][chunkSize];
            byte[] bytesToBeWritten = new byte[2 * chunkSize];
            int[] arrayPosCounter = new int[2];
            boolean eof = false;
            boolean first = true;
            int index = 0;

            while (!eof) {
                // read chunk
                arrayPosCounter[index] = 0;
                int read = 0;
                while (arrayPosCounter[index] < chunkSize) {
                    read = request.inputStream.read(bytesRead[index], arrayPosCounter[index], chunkSize - arrayPosCounter[index]);
                    if (read >= 0) {
                        arrayPosCounter[index] += read;
                    } else {
                        break;
                    }
                }
                contentBytesAlreadyRead.value += arrayPosCounter[index];

                // check for end of stream
                if ((chunkSize < BUFFER_SIZE) || (arrayPosCounter[index] < chunkSize)) {
                    eof = true;
                }

                int pddTraverser = -1;
                // the buffer holding the previous chunk
                int tempIndex = (index + 1) % 2;

                // First and last chunk at once: the whole content is in
                // the current buffer, so only this buffer is searched.
                if (first && eof) {
                    pddTraverser = findContentDelimiter(request, bytesRead[index], arrayPosCounter[index]);
                    if (pddTraverser < 0) {
                        throw new Exception("Error: Could not find delimiter in content");
                    }
                    // write the chunk up to the delimiter
                    out.write(bytesRead[index], 0, pddTraverser);
                    out.flush();
                }
                // first chunk with more to come: search its first half for
                // the delimiter, if found write up to it and stop
                else if (first) {
                    pddTraverser = findContentDelimiter(request, bytesRead[index], BUFFER_SIZE / 2);
                    if (pddTraverser >= 0) {
                        out.write(bytesRead[index], 0, pddTraverser);
                        out.flush();
                        eof = true;
                    }
                }
                // last chunk after previous ones: combine the end of the
                // previous chunk with the current chunk and search there
                else if (eof) {
                    System.arraycopy(bytesRead[tempIndex], (BUFFER_SIZE / 2) - request.contentDivider.length(), bytesToBeWritten, 0, (BUFFER_SIZE / 2) + request.contentDivider.length());
                    System.arraycopy(bytesRead[index], 0, bytesToBeWritten, (BUFFER_SIZE / 2) + request.contentDivider.length(), arrayPosCounter[index]);
                    pddTraverser = findContentDelimiter(request, bytesToBeWritten, BUFFER_SIZE + arrayPosCounter[index]);
                    if (pddTraverser < 0) {
                        throw new Exception("Error: Could not find delimiter in content");
                    }
                    out.write(bytesRead[tempIndex], 0, (BUFFER_SIZE / 2) - request.contentDivider.length());
                    out.write(bytesToBeWritten, 0, pddTraverser);
                }
                // intermediate chunk: search the border region between the
                // previous and the current chunk for the delimiter
                else {
                    System.arraycopy(bytesRead[tempIndex], (BUFFER_SIZE / 2) - request.contentDivider.length(), bytesToBeWritten, 0, (BUFFER_SIZE / 2) + request.contentDivider.length());
                    System.arraycopy(bytesRead[index], 0, bytesToBeWritten, (BUFFER_SIZE / 2) + request.contentDivider.length(), (BUFFER_SIZE / 2) + request.contentDivider.length());
                    pddTraverser = findContentDelimiter(request, bytesToBeWritten, BUFFER_SIZE + 2 * request.contentDivider.length());
                    if(pddTraverser < 0) {
                        // delimiter not found, so the previous chunk is written as a whole
                        out.write(bytesRead[tempIndex], 0, BUFFER_SIZE);
                    }
                    else {
                        // delimiter found, write up to it
                        out.write(bytesRead[tempIndex], 0, (BUFFER_SIZE / 2) - request.contentDivider.length());
                        out.write(bytesToBeWritten, 0, pddTraverser);
                        out.flush();
                        eof = true;
                    }
                }

                // indicate that we're not in the first loop anymore
                first = false;

                // switch to the other buffer for the next chunk
                if (!eof) {
                    index++;
                    index %= 2;
                    chunkSize = Math.min(request.contentLength - contentBytesAlreadyRead.value, BUFFER_SIZE);
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            BUtil.closeIgnoringExceptions(out);
        }
    }

    /**
     * Searches the supplied buffer for the content divider.
     * @param request The HTTPRequest holding the content divider.
     * @param buffer The byte array to search in.
     * @param max The limit for the search within the buffer.
     * @return The position of the divider minus 4, or -1 if it is not found.
     */
    private int findContentDelimiter(HTTPRequest request, byte[] buffer, int max) {
        boolean pddFound = false;
        int pddTraverser = 0;
        byte char1 = (byte)request.contentDivider.charAt(0);
        byte char2 = (byte)request.contentDivider.charAt(1);
        byte char3 = (byte)request.contentDivider.charAt(2);
        while ((!pddFound) && (pddTraverser + request.contentDivider.length()) < max) {
            if (buffer[pddTraverser] == char1 && buffer[pddTraverser+1] == char2 && buffer[pddTraverser+2] == char3) {
                pddFound = true;
                for (int i = 3; i < request.contentDivider.length(); i++) {
                    if (buffer[pddTraverser+i] != (byte)request.contentDivider.charAt(i)) {
                        pddFound = false;
                        break;
                    }
                }
            }
            if (!pddFound) {
                pddTraverser++;
            }
        }

        if (pddFound) {
            // exclude the four bytes preceding the divider
            return pddTraverser - 4;
        }
        else {
            return -1;
        }
    }

	
	private void readRestOfContent(HTTPRequest request, final BIntHolder contentBytesAlreadyRead) throws IOException {
		
		// read and discard the remaining bytes of the content
		byte[] temp = new byte[BUFFER_SIZE];

        int bytesFetchedSoFar = 0;

        int bytesOfRestOfContent = request.contentLength - contentBytesAlreadyRead.value;
        int bytesToBeRead = Math.min(request.contentLength - contentBytesAlreadyRead.value, BUFFER_SIZE);

		while ((bytesFetchedSoFar) < bytesOfRestOfContent) {
			int read = request.inputStream.read(temp, 0, Math.min(bytesToBeRead, bytesOfRestOfContent - bytesFetchedSoFar));
			if (read >= 0) {
                bytesFetchedSoFar += read;
            }
            else {
                break;
            }
		}
	}
	
	/**
	 * Reads and discards the content, so the response reaches a client that is still sending it.
	 */
	public void skipContent() throws IOException {
		readRestOfContent(this, new BIntHolder());
	}

	public boolean readAndStreamContent(HTTPRequest request, String filePath, String inputFormName, Vector<String> allowedFileNameStrings, String allowedFileNameExtension) throws Exception {
	    boolean readInText = true;

        final BIntHolder contentBytesAlreadyRead = new BIntHolder();

		if((request.contentLength > 0) && (request.inputStream != null) && (request.content == null))
		{
			// read input data information like "Content-Disposition: form-data; name=\"fileData\"; filename=\"bootloader.bin.bdx\""
            // to get the input name and the file name
            readContentHeaderLines(request.inputStream, contentBytesAlreadyRead);

            // this will create a file of the supplied fileName in the given path
            // and write the contents of the request into it; all until the delimiter
            // is found in the document - in order not to write the junk afterwards
            if (this.contentInputName.equalsIgnoreCase(inputFormName) && this.contentFileName.toLowerCase().toLowerCase().contains(allowedFileNameExtension.toLowerCase())) {
                boolean substringFine = false;
                if (allowedFileNameStrings != null) {
                    for (String fileNameString : allowedFileNameStrings) {
                        if (this.contentFileName.toLowerCase().contains(fileNameString.toLowerCase())) {
                            substringFine = true;
                        }
                    }
                } else {
                    substringFine = true;
                }
                if (substringFine) {
                    this.readAndStreamUntilDelimiter(request, filePath, contentBytesAlreadyRead);
                } else {
                    readInText = false;
                }
            } else {
                readInText = false;
            }
            // read the rest of the request content
            readRestOfContent(request, contentBytesAlreadyRead);
		}
		return readInText;
	}

	private static String readTextLine(InputStream inputStream) throws Exception {
		BIntHolder bytesRead = new BIntHolder();
		return readTextLine(inputStream, bytesRead);
	}

	private static String readTextLine(InputStream inputStream, final BIntHolder bytesRead) throws Exception {
		StringBuffer buffer = new StringBuffer(200);
		
		// timeout
		int timer = 0;
		while(true)
		{
			if(inputStream.available() > 0)
			{
				byte b = (byte) inputStream.read();
				
				bytesRead.value++;
				
				if(b == (byte) 10) // LF
					break;
				else if(b != (byte) 13) // CR is dropped
					buffer.append((char) b);
			}
			else
			{
				if (timer >= 300) {
					throw new RuntimeException("HTTPRequest.readTextLine() timeout, read: " + buffer.toString());
				}
				timer++;
				
				Thread.sleep(100);
			}
		}
		
		return buffer.toString();
	}

	private static Vector<String> getTokenList(String line)
	{
		StringTokenizer tokenizer = new StringTokenizer(line);
		Vector<String> tokenList = new Vector<String>();
		while(tokenizer.hasMoreElements())
			tokenList.add((String)tokenizer.nextToken());
		return tokenList;
	}

	

}
