/*
 * Loads a system log made of an XML header and a compact body, read either from two entries of a
 * zip archive or from two separate files. The header is parsed first because the body parser takes
 * it as input. Any failure during parsing, including a checksum mismatch on zip entries, is raised
 * as SystemLogParseException. Logs can be joined with append once version and hardware ID match,
 * or split at a hardware time with truncate. Timestamp and length queries read the first data row.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.logger.AbstractLoggedParam;
import ch.bruker.jac.logger.XmlHeader;
import ch.bruker.jac.servicegui.SGUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Wrapper class for all relevant data from a system log. Automatically parses the XML header 
 * and Compact body during construction.
 */
public class SystemLog {
	private final XmlHeader xmlHeader;
	private final CompactBody compactBody;
	
	public static class SystemLogParseException extends Exception {
		private static final long serialVersionUID = -8572446345626958756L;
		public SystemLogParseException() { }
		public SystemLogParseException(Throwable t) {
			super(t);
		}
	}
	
	private SystemLog(XmlHeader xmlHeader, CompactBody compactBody) {
		this.xmlHeader = xmlHeader;
		this.compactBody = compactBody;		
	}
	
	public SystemLog(ZipFile zipFile) throws SystemLogParseException {
		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
		// Only the first two entries are read, and the one whose name ends in ".xml" is the
		// header. With fewer than two entries, nextElement throws NoSuchElementException, and it
		// is not wrapped because this runs before the try block.
		ZipEntry first = zipEntries.nextElement();
		ZipEntry second = zipEntries.nextElement();
		
		ZipEntry xmlZipEntry = first.getName().endsWith(".xml") ? first : second;
		ZipEntry compactZipEntry = first.getName().endsWith(".xml") ? second : first;
		
		// Each CheckedInputStream updates a CRC32 over every byte read through it, so the computed
		// checksum covers only what the parsers actually consumed.
		try (CheckedInputStream xmlHeaderIS = new CheckedInputStream(zipFile.getInputStream(xmlZipEntry), new CRC32());
			 CheckedInputStream compactBodyIS = new CheckedInputStream(zipFile.getInputStream(compactZipEntry), new CRC32())) {
			xmlHeader = new XmlHeader(xmlHeaderIS);
			compactBody = new CompactBody(compactBodyIS, xmlHeader);
			
			// check CRC
			long xmlComputedCrc = xmlHeaderIS.getChecksum().getValue();
			long xmlStoredCrc = xmlZipEntry.getCrc();
			
			long compactComputedCrc = compactBodyIS.getChecksum().getValue();
			long compactStoredCrc = compactZipEntry.getCrc();
			
			// ZipEntry.getCrc returns -1 when no CRC is known, so such an entry skips the
			// comparison. Because && binds tighter than ||, each side checks one entry.
			if(xmlStoredCrc != -1 && xmlComputedCrc != xmlStoredCrc ||
			   compactStoredCrc != -1 && compactComputedCrc != compactStoredCrc) {
				SGUtils.println("Error: Corrupt zip file content detected: CRC "+xmlComputedCrc+" <=> "+ xmlStoredCrc+", " + compactComputedCrc + " <=> "+compactStoredCrc);
				// This is thrown inside the try block, so the catch below wraps it in
				// SystemLogParseException.
				throw new Exception("Corrupt zip file. CRC not matching.");
			}
		} catch(Exception e) {
			throw new SystemLogParseException(e);
		}
	}
	
	public SystemLog(File xmlHeaderFile, File compactBodyFile) throws SystemLogParseException {
		try (InputStream xmlHeaderIS = new FileInputStream(xmlHeaderFile);
			 InputStream compactBodyIS = new FileInputStream(compactBodyFile)) {
			xmlHeader = new XmlHeader(xmlHeaderIS);
			compactBody = new CompactBody(compactBodyIS, xmlHeader);
		} catch(Exception e) {
			throw new SystemLogParseException(e);
		}				
	}
	
	public void append(SystemLog other) {
		if(!isCompatibleWith(other)) {
			throw new RuntimeException("Trying to append an incompatible system log");
		} else {
			this.compactBody.append(other.compactBody);
		}
	}
	
	// truncates this log at the given time and returns the remainder
	public SystemLog truncate(long hwTime) {
		CompactBody compactBodyRemainder = this.compactBody.truncate(hwTime);
		// The remainder shares this log's header object, so both halves keep the same version,
		// hardware ID and parameters.
		SystemLog systemLogRemainder = new SystemLog(xmlHeader, compactBodyRemainder);
		return systemLogRemainder;
	}
	
	public boolean isCompatibleWith(SystemLog other) {
		if(getVersion().equals(other.getVersion()) &&
		   getHardwareID().equals(other.getHardwareID())) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isEmpty(){
		// Only the first data row is checked, so a log counts as empty when that row has no
		// points, even if other rows do.
		if(getDataRows().length == 0) {
			return true;
		} else if (getDataRows()[0].getLength() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public List<ErrorMessage> getErrorMessages() {
		return compactBody.getErrorMessages();
	}
	
	public ParameterChangeEvent getParameterChangeEvent(long hwTicks) {
		return compactBody.getParameterChangeEvent(hwTicks);
	}
	
	public AbstractLoggedParam[] getAllLoggedParams() {
		return xmlHeader.getAllLoggedParams().toArray(new AbstractLoggedParam[0]);
	}
	
	public DataRow[] getDataRows() {
		return compactBody.getDataRows();
	}
	
	public String getSystemInfo() {
		return compactBody.getSystemInfo();
	}
	
	public String getVersion() {
		return xmlHeader.getVersion();
	}
	
	public String getHardwareID() {
		return xmlHeader.getHardwareID();
	}
	
	public String getGenerator() {
		return xmlHeader.getGenerator();
	}
	
	public String[] getGuiGroups() {
		return xmlHeader.getGuiGroups();
	}
	
	/**
	 * With no data rows, this and the two getters below throw ArrayIndexOutOfBoundsException, so
	 * call isEmpty first.
	 */
	public long getFirstTimestamp() {
		return getDataRows()[0].getFirstTimestamp();
	}
	
	public long getLastTimestamp() {
		return getDataRows()[0].getLastTimestamp();
	}
	
	public int getLength() {
		return getDataRows()[0].getLength();
	}
}
