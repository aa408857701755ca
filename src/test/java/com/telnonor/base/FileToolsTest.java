/*
 * Checks FileTools listing and moving in a scratch folder under target, and reading a Unix
 * compress (.Z) resource through UncompressInputStream, decoded as GBK.
 */
package com.telnonor.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.utils.UncompressInputStream;

/**
 * Listing and moving files, and reading Unix .Z files, as the import handlers do.
 */
public class FileToolsTest {

	/**
	 * The path is relative to the working directory, and the listing test deletes it first so
	 * earlier runs leave nothing behind.
	 */
	private final File dir = new File("target/fileTools");

	@Test
	public void listsFolderFilesAndMovesOne() throws Exception {
		FileUtils.deleteDirectory(dir);
		FileUtils.writeStringToFile(new File(dir, "src/B.txt"), "b", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "src/A.txt"), "a", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "src/sub/C.txt"), "c", StandardCharsets.UTF_8);

		// C.txt in the sub folder is not counted: only the two direct files are listed, with A.txt
		// first even though B.txt was written first. A missing folder gives an empty list rather
		// than an exception.
		List<FileProperty> files = FileTools.listFile(new File(dir, "src").getPath() + "/", 0);
		assertEquals(2, files.size());
		assertEquals("A.txt", files.get(0).getFileName());
		assertTrue(FileTools.listFile(new File(dir, "none").getPath(), 0).isEmpty());

		String src = new File(dir, "src").getPath() + "/";
		String back = new File(dir, "back").getPath() + "/";
		// A successful move returns true and leaves no source file; a name missing from the source
		// returns false.
		assertTrue(FileTools.moveFile(src, back, "A.txt", true));
		assertFalse(new File(dir, "src/A.txt").exists());
		assertEquals("a", FileUtils.readFileToString(new File(dir, "back/A.txt"), StandardCharsets.UTF_8));
		assertFalse(FileTools.moveFile(src, back, "missing.txt", true));
	}

	@Test
	public void readsUnixCompressedFile() throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new UncompressInputStream(new FileInputStream("src/test/resources/data/flow.txt.Z")), "GBK"));
		try {
			String first = br.readLine();
			assertArrayEquals(new String[] { "13800000001", "GBK行", "100" }, first.split("\\|"));
			// The first line has already been read, so the count starts at one; the resource must
			// hold four lines in all.
			int rows = 1;
			while (br.readLine() != null) {
				rows++;
			}
			assertEquals(4, rows);
		} finally {
			br.close();
		}
	}
}
