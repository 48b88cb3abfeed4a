/*
 * Tests BFileUtil's zip, unzip, copy, text and name-filter helpers on files in a JUnit temporary
 * folder. Each test gets a new folder that is deleted afterwards, so no files pass between tests
 * and fixed names such as "a.txt" are reused without clashes.
 */
package ch.bruker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BFileUtilTest {

    /**
     * JUnit creates this folder before each test and deletes it, with its contents, after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * newFile fails if the name already exists in this test's folder, so each name can be used
     * only once per test.
     */
    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        BFileUtil.writeTextFile(f, text);
        return f;
    }

    @Test
    public void zipAndUnzipKeepNamesFoldersOrderAndReportProgress() throws Exception {
        File a = file("a.txt", "alpha");
        File b = file("b.txt", "beta");
        File zip = new File(tmp.getRoot(), "logs.zip");
        List<Integer> progress = new ArrayList<Integer>();
        // Entry names come from the second array by index, so a is stored as dir/Header.xml.
        // Progress is reported in percent after each file: 50 after the first of two, then 100.
        BFileUtil.zipFiles(zip, new File[] { a, b }, new String[] { "dir/Header.xml", "dir/Data.bin" }, progress::add);
        assertEquals(Arrays.asList(50, 100), progress);

        File out = tmp.newFolder("out");
        // The folders in the entry names are created under out, and the files come back in the
        // order they were zipped.
        List<File> files = BFileUtil.unzipFiles(zip, out);
        assertEquals(Arrays.asList(new File(out, "dir/Header.xml"), new File(out, "dir/Data.bin")), files);
        // Index 1 is dir/Data.bin, which holds the contents of b.
        assertEquals("beta", BFileUtil.readTextFile(files.get(1)));
    }

    @Test
    public void copyOfZipGetsTheAddedFileAndTheOriginalStays() throws Exception {
        File jar = new File(tmp.getRoot(), "app.jar");
        BFileUtil.zipFiles(jar, new File[] { file("Main.class", "code") });
        File folder = tmp.newFolder("client");
        File address = new File(folder, "serveraddress.txt");
        BFileUtil.writeTextFile(address, "192.0.2.1");
        File clientJar = new File(tmp.getRoot(), "appClient.jar");

        // Entries are named relative to folder, so the address file is stored as
        // serveraddress.txt. The result goes to clientJar while jar is only read, and the last
        // argument may be null.
        BFileUtil.addFilesToExistingZip(jar, clientJar, new File[] { address }, folder, null);

        // Both zip files are opened in the try header so both are closed, even when an assertion
        // fails.
        try (ZipFile original = new ZipFile(jar); ZipFile copy = new ZipFile(clientJar)) {
            assertEquals(1, original.size());
            assertEquals(2, copy.size());
            assertTrue(copy.getEntry("serveraddress.txt") != null);
        }
        // Adding the file to the zip leaves it in place, and the first line comes back without a
        // line ending.
        assertEquals("192.0.2.1", BFileUtil.readFirstLineOfFile(address));
    }

    @Test
    public void endingFilterListsOnlyMatchingNames() throws Exception {
        file("0000000010_0000000020.zip", "");
        file("time_refs.bin", "");
        // The filter matches on the end of the name, so time_refs.bin is left out.
        String[] names = tmp.getRoot().list(new BFileUtil.FileEndingFilter(".zip"));
        assertArrayEquals(new String[] { "0000000010_0000000020.zip" }, names);
    }

    @Test
    public void copyFileReplacesTheDestination() throws Exception {
        File dst = file("dst", "old");
        // dst already holds "old", and copyFile overwrites it.
        BFileUtil.copyFile(file("src", "new"), dst);
        assertEquals("new", new String(Files.readAllBytes(dst.toPath())));
    }
}
