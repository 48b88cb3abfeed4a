package ch.bruker.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * utility for manipulating files and zip files including jar files
 */
public class BFileUtil {

	public static final String PATH_SEPARATOR = "/";
	
    /**
     * adds one or more files to an existing zip, jar or war file. The files can be directories.
     * if a file is a directory, all the files within that directory will be added to the zip file.
     * @param zipFile	the existing zip file
     * @param files		array of files to be added
     * @param pathToBeRemoved	optional. If given, the specified path will be removed from the beginning of each file
     * @param pathToBeAdded	optional. If given, the specified path will be added to the beginning of each file
     * @throws Exception if anything goes wrong
     */
    public static void addFilesToExistingZip(File zipFile, File[] files, 
    		File pathToBeRemoved, File pathToBeAdded) throws Exception {
      
      // get a temp file
        File tempFile = null;

    	ZipInputStream zin = null;
    	ZipOutputStream out = null;
		InputStream in = null;
		boolean renamed = false;
		
		// The archive is moved aside and rebuilt under its own name. New files are written first,
		// then the old entries are copied. A second entry with an existing name is rejected, so a
		// new file replaces an old entry of the same name.
		try {
			// createTempFile only supplies a unique name in the temp directory. The file is
			// deleted next so the rename target is free.
			tempFile = File.createTempFile(zipFile.getName(), null);
			// the zip file is renamed to this name, so it must not exist yet
			tempFile.delete();
			
			// rename the zip file in order to work on it:
			boolean renameOk = false;
			try {
				renameOk = zipFile.renameTo(tempFile);
			} catch (Exception e) {
				// we need to continue
				renameOk = false;
			}
			
			// renameTo can fail, for instance when the temp directory is on another file system.
			// The fallback name sits next to the archive, e.g. "lib.jar.tmp", and is deleted first
			// so a leftover does not block the rename.
			if (renameOk == false) {
				// try again with .tmp as extension:
				try {
					tempFile = new File(zipFile.getPath() + ".tmp");
					tempFile.delete();
					renameOk = zipFile.renameTo(tempFile);	
				} catch (Exception e) {
					renameOk = false;
				}
			}
			
			if (renameOk == false) {
				// we could not rename the file, give up
				throw new IOException("could not rename the file " + zipFile.getAbsolutePath() + " to " + tempFile.getAbsolutePath());
			}
			renamed = true;
			
			byte[] buf = new byte[1024];
		
			// zipFile no longer exists at this point, so opening the output creates it fresh.
			zin = new ZipInputStream(new FileInputStream(tempFile));
			out = new ZipOutputStream(new FileOutputStream(zipFile));
	
			// New files go in before the old entries. Swapping these two loops would let old
			// entries win over the new ones.
			for (int i = 0; i < files.length; i++) {
				addFileOrDireytroyToZip(out, files[i], pathToBeRemoved, pathToBeAdded);
			}
	
			ZipEntry entry = zin.getNextEntry();
			
			while (entry != null) {
			    String name = entry.getName();
	
			    // Only the name is carried over, so time stamps, comments and extra fields of old
			    // entries are not kept.
			    try {
			    	// Add ZIP entry to output stream.
			    	out.putNextEntry(new ZipEntry(name));
				} catch (ZipException e) {
					 // this could be a duplicate entry, so just ignore it and continue
					entry = zin.getNextEntry();
					// The skipped entry's data is left unread; getNextEntry moves past it.
					continue;
				}
	
				// Transfer bytes from the ZIP file to the output file
				int len;
				// read returns -1 at the end of the current entry, not at the end of the archive.
				while ((len = zin.read(buf)) > 0) {
				    out.write(buf, 0, len);
				}
	
				// Complete the entry
				out.closeEntry();
				entry = zin.getNextEntry();
			}
			
		} catch (Exception e) {
			if (renamed) {
				// put the original archive back in place of the partial one
				BUtil.closeIgnoringExceptions(out);
				BUtil.closeIgnoringExceptions(zin);
				zipFile.delete();
				tempFile.renameTo(zipFile);
				tempFile = null;
			}
			throw e;
		} finally {
			// The output is closed first so the archive is finished. Closing tolerates streams
			// that are still null because an earlier step threw.
			BUtil.closeIgnoringExceptions(out);
			BUtil.closeIgnoringExceptions(zin);
			BUtil.closeIgnoringExceptions(in);
			// The renamed original is deleted unless it was moved back after a failure.
			if (tempFile != null) {
				tempFile.delete();
			}
		}
    }

    /**
     * add a file or all files within a directory (wtih recurssion) to the ZipOutputStream
     * @param out		the zip output stream to add to
     * @param file		the file or directory to be added (it will be recurssevly traversed).
     * @param pathToBeRemoved	optional. If given, the specified path will be removed from the beginning of each file
     * @param pathToBeAdded	optional. If given, the specified path will be added to the beginning of each file
     * @throws Exception if anything goes wrong
     */
    private static void addFileOrDireytroyToZip(ZipOutputStream out, File file, 
    		File pathToBeRemoved, File pathToBeAdded) throws Exception {
    	// Directories are only recursed into and get no entry of their own, so an empty directory
    	// leaves nothing in the archive. When two files map to the same entry name, the first one
    	// added is kept.
    	FileInputStream in = null;
    	
    	if (file.isDirectory()) {
    		if (file.getName().equals(".svn")) {
    			// never add the .svn directories
    			return;
    		}
    		File[] dirList = file.listFiles();
    		for (int i = 0; i < dirList.length; i++) {
				addFileOrDireytroyToZip(out, dirList[i], pathToBeRemoved, pathToBeAdded);
			}
    		
    		return;
    	}
    	
		byte[] buf = new byte[1024];
	
		try {
			// Associate a file input stream for the current file
			in = new FileInputStream(file);
	
			try {
				// Add ZIP entry to output stream.
			    // we need always the '/' separator!
				String name = file.getPath().replace(File.separator, "/");
				
				if (pathToBeRemoved != null) {
					String newPathToBeRemoved = pathToBeRemoved.getPath().replace(File.separator, "/");
					// lastIndexOf matches the last occurrence anywhere in the path, not only a
					// leading one. Example: "/tmp/build/a/B.class" with "/tmp/build" gives
					// "/a/B.class", then "a/B.class".
					int begin = name.lastIndexOf(newPathToBeRemoved);
					// An empty path to remove leaves the name unchanged.
					if (begin >= 0 && newPathToBeRemoved.length() > 0) {
						name = name.substring(begin + newPathToBeRemoved.length());
						// Strips the separator left at the front by the cut, so the entry name
						// stays relative.
						File newFile = cleanRelativeFilePath(new File(name));
						name = newFile.getPath().replace(File.separator, "/");
					}
				}
				
				if (pathToBeAdded != null) {
					String newPathToBeAdded = pathToBeAdded.getPath().replace(File.separator, "/");
					if (newPathToBeAdded.length() > 0) {
						// The prefix is applied after removal. Example: "WEB-INF/lib" and "a.jar"
						// give "WEB-INF/lib/a.jar".
						name = newPathToBeAdded + "/" + name;
					}
				}
				
				// A ZipException here, such as for a duplicate name, skips this one file without
				// failing the whole call.
				out.putNextEntry(new ZipEntry(name));
			} catch (ZipException e) {
				// this could be a duplicate entry, so just ignore it and continue
			    BUtil.closeIgnoringExceptions(in);
				return;
			}

			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
	
			// Complete the entry
			out.closeEntry();
				
		} catch (Exception e) {
			throw e;
		} finally {
			BUtil.closeIgnoringExceptions(in);
		}
		
    }

    /**
     * Removes at most one leading separator, either the platform one or '/'. Example: "/a/b"
     * becomes "a/b".
     */
    private static File cleanRelativeFilePath(File file) {
    	File newFile = file;
    	String path = file.getPath();
		if (path.startsWith(File.separator)) {
			newFile = new File(path.substring(File.separator.length(), path.length()));
		} else if (path.startsWith("/")) {
			newFile = new File(path.substring(1, path.length()));
		} 
		
		return newFile;
    }
    
    /**
     * reads a text file and returns it as a string
     * @param filename the file to read (full path name
     * @return the file as text string
     * @throws Exception if anything goes wrong
     */
    public static String readTextFile(String filename) throws Exception {
        return readTextFile(new File(filename));
    }
        
    /**
     * reads a text file and returns it as a string
     * @param file the file object to read
     * @return the file as text string
     * @throws Exception if anything goes wrong
     */
    public static String readTextFile(File file) throws Exception {
    	// FileReader decodes with the platform default charset.
    	BufferedReader reader = new BufferedReader(new FileReader(file));
    	
    	StringBuffer text = new StringBuffer(256);
    	String line = null;
    	try {
        	// readLine drops line terminators and none are added back, so "a\nb" is returned as
        	// "ab". An empty file gives "".
        	while((line = reader.readLine()) != null){
        		text.append(line);
        	}
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		BUtil.closeIgnoringExceptions(reader);
    	}
    	
        return text.toString();
        
    }
    
    /**
     * writes a string to a text file
     *
     * @param filename the name of the file to write (full path name)
     * @param cont the content the string to be written
     * @throws Exception if anything goes wrong
     */
    public static void writeTextFile(String filename, String cont)
        throws Exception {
        writeTextFile(new File(filename), cont);
    }

    /**
     * writes a string to a text file
     *
     * @param file the File to write (full path name)
     * @param cont the content the string to be written
     * @throws Exception if anything goes wrong
     */
    public static void writeTextFile(File file, String cont)
        throws Exception {
        FileWriter fos = null;

        try {
            // FileWriter truncates an existing file and encodes with the platform default charset.
            fos = new FileWriter(file);
            fos.write(cont);
            fos.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            BUtil.closeIgnoringExceptions(fos);
        }
    }
    
    /**
     * reads a file and returns the content as a byte array
     * @param filename the file to read (full path name
     * @return a byte array containing the data in the file
     * @throws Exception if anything goes wrong
     */
    public static byte[] readFile(String filename) throws Exception {
        return readFile(new File(filename));
    }
    
    /**
     * reads a file and returns the content as a byte array
     *
     * @param file the File to read 
     * @return the byte which representes the content of the file
     * @throws Exception if anything goes wrong
     */
    public static byte[] readFile(File file) throws Exception {
        FileInputStream inStream = null;
        
        try {
        	inStream = new FileInputStream(file);
        	// The array is sized from the file length at the moment of the call.
        	byte data[] = new byte[(int)file.length()];
        	inStream.read(data);
            return data;
        } catch (Exception e) {
            throw e;
        } finally {
        	BUtil.closeIgnoringExceptions(inStream);
        }
    }

    /**
     * writes the given content to the specified file
     *
     * @param filename the name of the file to write to
     * @param data the data to write into the file
     * @throws Exception if anything goes wrong
     */
    public static void writeFile(String filename, byte[] data)
        throws Exception {
        writeFile(new File(filename), data);
    }
    
    /**
     * writes the given content to the specified file
     *
     * @param file the name of the file to write to
     * @param data the data to write into the file
     * @throws Exception if anything goes wrong
     */
    public static void writeFile(File file, byte[] data)
        throws Exception {
        FileOutputStream outStream = null;

        try {
        	// An existing file is overwritten, not appended to.
        	outStream  = new FileOutputStream(file);
        	outStream.write(data);
        } catch (Exception e) {
            throw e;
        } finally {
        	BUtil.closeIgnoringExceptions(outStream);
        }
    }
    
    /**
     * Forces reading of the given length of data unless the end is reached.
     * @param is     the InputStream from which to read
     * @param bytes  the destination array (used also to determine how many bytes to read)
     * @return       returns either the number of bytes read or <code>-1</code> if the end of file
     *               is reached before the data array is filled up.
     */
    public static int forceRead(InputStream is, byte[] bytes) throws IOException {
        // Repeats read until the array is full. If the stream ends first, -1 is returned even when
        // some bytes arrived. Example: a 10-byte array on a stream with 4 bytes left reads 4, gets
        // -1 and returns -1. An empty array returns 0 without reading.
        int offset   = 0;
        int nRead = 0;

        int toRead = bytes.length;

        while( (offset < bytes.length) && (nRead >= 0) ) {
            // toRead shrinks as offset grows, so offset + toRead stays equal to bytes.length.
            nRead = is.read(bytes, offset, toRead);
            offset += nRead;
            toRead -= nRead;
        }
        
        return nRead == -1 ? -1 : offset;
    }

    /**
     * zip a list of files into one zip file
     * the names of the content within the zip file will be the same as the name of the actual file, minus the path
     * @param zipFile name of the zip file
     * @param filesToZip a list of files to be added to the zip
     * @throws IOException if anything goes wrong
     */
    public static void zipFiles(File zipFile, File[] filesToZip) throws IOException {
    	// A fresh array holds only nulls, so every entry gets the file's base name. Two files with
    	// the same base name make putNextEntry throw.
    	zipFiles(zipFile, filesToZip, new String[filesToZip.length]);
    }
    
    /**
     * zip a list of files into one zip file
     * @param zipFile name of the zip file
     * @param filesToZip a list of files to be added to the zip
     * @param names the content of the file within the zip file. If a value is null, then the actual file name will be used.
     * @throws IOException if anything goes wrong
     */
    public static void zipFiles(File zipFile, File[] filesToZip, String[] names) throws IOException {
    	zipFiles(zipFile, filesToZip, names, null);
    }

    /**
     * zip a list of files into one zip file, telling the progress after each file
     * @param listener told the share of files done in percent, may be null
     */
    public static void zipFiles(File zipFile, File[] filesToZip, String[] names, ProgressListener listener) throws IOException {
    	// names must be at least as long as filesToZip, matched by index. An existing zipFile is
    	// overwritten.
    	ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
    	FileInputStream fis = null;
    	try {

    	int nameIndex = -1;
    	for (File file : filesToZip) {
    		nameIndex++;
    		String filename = (names[nameIndex] == null) ? file.getName() : names[nameIndex];
    		
	        ZipEntry entry = new ZipEntry(filename);
	        // A duplicate entry name throws ZipException, which is not caught here.
	        zipOutputStream.putNextEntry(entry);
	        
	        // open the file we like to add to the archive
	        fis = new FileInputStream(file);

            int len = 0;
            byte[] buffer = new byte[8192];
            
            while ((len = fis.read(buffer)) > 0) { 
                zipOutputStream.write(buffer, 0, len); 
            } 
	        
	        // close the current file stream
	        fis.close();
	        // close the current zip entry
	        zipOutputStream.closeEntry();
	        if (listener != null) {
	        	listener.progressChanged(100 * (nameIndex + 1) / filesToZip.length);
	        }
		}
        
        // close the zip file
        zipOutputStream.close();
    	} finally {
    		BUtil.closeIgnoringExceptions(fis);
    		BUtil.closeIgnoringExceptions(zipOutputStream);
    	}
    }

    /**
     * Receives the progress of a long file operation.
     */
    public interface ProgressListener {
    	void progressChanged(int percent);
    }

    /**
     * accepts the file names with the given ending
     */
    public static class FileEndingFilter implements FilenameFilter {
    	private final String ending;

    	public FileEndingFilter(String ending) {
    		this.ending = ending;
    	}

    	@Override
    	public boolean accept(File dir, String name) {
    		return name.endsWith(ending);
    	}
    }

    /**
     * copies a file, replacing the destination if it exists
     */
    public static void copyFile(File source, File destination) throws IOException {
    	Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the first line of a text file, null if it is empty
     */
    public static String readFirstLineOfFile(File file) throws IOException {
    	try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
    		return reader.readLine();
    	}
    }

    /**
     * writes a copy of a zip, jar or war file with one or more files added to it
     * @param zipFile	the existing zip file, left as it is
     * @param newZipFile	the zip file to write
     * @see #addFilesToExistingZip(File, File[], File, File)
     */
    public static void addFilesToExistingZip(File zipFile, File newZipFile, File[] files,
    		File pathToBeRemoved, File pathToBeAdded) throws Exception {
    	copyFile(zipFile, newZipFile);
    	addFilesToExistingZip(newZipFile, files, pathToBeRemoved, pathToBeAdded);
    }

    /**
     * extracts a zip file into a folder, creating the folders its entries name
     * @return the extracted files in the order of the archive
     */
    public static List<File> unzipFiles(File zipFile, File destination) throws IOException {
    	List<File> files = new ArrayList<File>();
    	try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
    		for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
    			File file = new File(destination, entry.getName());
    			if (!file.getCanonicalFile().toPath().startsWith(destination.getCanonicalFile().toPath())) {
    				throw new IOException("zip entry lies outside the destination folder: " + entry.getName());
    			}
    			if (entry.isDirectory()) {
    				file.mkdirs();
    				continue;
    			}
    			file.getParentFile().mkdirs();
    			Files.copy(zin, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    			files.add(file);
    		}
    	}
    	return files;
    }
}
