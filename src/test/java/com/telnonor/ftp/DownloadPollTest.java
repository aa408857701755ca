/*
 * Checks DownloadHandler.download() through an anonymous subclass whose four callbacks record what
 * happens: filter chooses which FTP names are fetched, getLocalPatch gives the target folder, and
 * downloadSucc and downloadError add names to two lists. Both lists belong to the test instance,
 * so both polls of the test add to the same lists. The handler is wired by hand from the test
 * context because it is not a declared bean.
 */
package com.telnonor.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import com.telnonor.DaqTestBase;
import com.telnonor.ftp.handler.DownloadHandler;

/**
 * The poll fetches only what filter passes, and a failed transfer reaches downloadError.
 */
public class DownloadPollTest extends DaqTestBase {

	@Autowired
	private ApplicationContext context;

	/**
	 * Shared by every handler the test builds, so the second poll's results add to the first's.
	 */
	private final List<String> fetched = new ArrayList<String>();
	private final List<String> failed = new ArrayList<String>();

	private DownloadHandler handler(final String localPath) {
		DownloadHandler handler = new DownloadHandler() {
			public boolean filter(FTPFile file) {
				// Only POLLTEST_ names pass, and any name containing "skip" is refused.
				return file.getName().startsWith("POLLTEST_") && !file.getName().contains("skip");
			}

			public String getLocalPatch() {
				return localPath;
			}

			public void downloadSucc(FTPFile file) {
				fetched.add(file.getName());
			}

			public void downloadError(FTPFile file, String reason) {
				failed.add(file.getName());
			}
		};
		// Injects the handler's annotated dependencies from the test context.
		context.getAutowireCapableBeanFactory().autowireBean(handler);
		return handler;
	}

	@Test
	public void fetchesWhatFilterPassesAndReportsFailedTransfers() throws Exception {
		// Relative to the working folder, and deleted first so earlier runs leave no files.
		File local = new File("target/poll/");
		FileUtils.deleteDirectory(local);
		write("/tmp/daq/ftp", "POLLTEST_a.txt", "a");
		write("/tmp/daq/ftp", "POLLTEST_skip.txt", "b");
		try {
			handler(local.getAbsolutePath() + "/").download();
			assertEquals("[POLLTEST_a.txt]", fetched.toString());
			assertTrue(new File(local, "POLLTEST_a.txt").exists());
			assertFalse(new File(local, "POLLTEST_skip.txt").exists());

			// The local folder lies below a plain file, so the transfer cannot be written.
			write("target/poll", "blocker", "x");
			handler(new File(local, "blocker").getAbsolutePath() + "/").download();
			// POLLTEST_a passes the filter again and is the only name reported as failed, while
			// fetched keeps its single entry.
			assertEquals("[POLLTEST_a.txt]", failed.toString());
		} finally {
			// Removes the served files even when an assert fails.
			new File("/tmp/daq/ftp/POLLTEST_a.txt").delete();
			new File("/tmp/daq/ftp/POLLTEST_skip.txt").delete();
		}
	}
}
