/*
 * Covers the monthly operation-mode family four ways: a newer file polled and imported, unseeded
 * or equal versions skipped by the poll, an already-loaded file and a file with a bad time
 * imported, and the dispatch handler run twice on one file. Before each test, the folders, this
 * application's tasks, the dispatch's history rows and the target table are emptied.
 */
package com.telnonor.MOUBSMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.indicator.IndicatorTestBase;
import com.telnonor.task.entity.AstTask;

/**
 * The monthly operation mode files: download poll, task engine, dispatch URL.
 */
public class MOUBSModeJobsTest extends IndicatorTestBase {

	private static final String SRC = Constants.MOUBSMODE_LOCAL_SRCPATH;
	private static final String BACK = Constants.MOUBSMODE_LOCAL_BACKPATH;

	@Autowired
	private DownloadHandler mOUBSModeDownloadHandler;

	@Before
	public void clean() throws Exception {
		clean(SRC, BACK);
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'MOUBSMode'");
		// The dispatch records runs under application dealMouBSMode, not MOUBSMode, so its history
		// rows are cleared separately.
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'dealMouBSMode'");
		jdbc.update("DELETE FROM FILE_MOU_BSMODE_07");
	}

	@Test
	public void downloadCreatesTaskThatEngineImports() throws Exception {
		String name = "IOT_M2M_MOUBSMode_202407_07_001.txt";
		Double version = download(mOUBSModeDownloadHandler, Constants.IOT_M2M_MOU_BSMODE_FILES, "IOT_M2M_MOUBSMode_07",
				202401d, name, "13800000001|1|20240705101010\n13800000002|2|20240705111111\n1|2\n");
		assertEquals(Double.valueOf(202407), version);
		assertFetched(SRC, name, "MOUBSMode", "mOUBSModeImportHandler");

		runTasks("MOUBSMode");

		assertEquals(2, count("SELECT COUNT(*) FROM FILE_MOU_BSMODE_07 WHERE DATA_SOURCE = ?", name));
		assertEquals("2", row("SELECT FLAG FROM FILE_MOU_BSMODE_07 WHERE MSISDN = '13800000002'").get("FLAG"));
		// The engine run leaves no pending MOUBSMode task.
		assertEquals(0, todo("MOUBSMode").size());
		assertTrue(new File(BACK, name).exists());
		assertFalse(new File(SRC, name).exists());
	}

	@Test
	public void pollFetchesOnlySeededNewerFamilies() throws Exception {
		// Unseeded family: the operators have not set its version yet.
		assertNull(download(mOUBSModeDownloadHandler, Constants.IOT_M2M_MOU_BSMODE_FILES, "IOT_M2M_MOUBSMode_08", null,
				"IOT_M2M_MOUBSMode_202408_08_001.txt", "13800000001|1|20240805101010\n"));
		// Same version as the stored one.
		assertEquals(Double.valueOf(202408), download(mOUBSModeDownloadHandler, Constants.IOT_M2M_MOU_BSMODE_FILES,
				"IOT_M2M_MOUBSMode_08", 202408d, "IOT_M2M_MOUBSMode_202408_08_002.txt", "13800000001|1|20240805101010\n"));
		// Neither call fetched a file, so the source folder that clean deleted was never
		// recreated.
		assertFalse(new File(SRC).exists());
		assertEquals(0, todo("MOUBSMode").size());
	}

	@Test
	public void loadedFileAddsNoRowsAndBadTimeRowIsSkipped() throws Exception {
		String name = "IOT_M2M_MOUBSMode_202407_07_002.txt";
		// A row already carrying this file name as DATA_SOURCE makes the import add nothing, yet
		// the task still ends in success.
		jdbc.update("INSERT INTO FILE_MOU_BSMODE_07 (ID, MSISDN, DATA_SOURCE) VALUES ('x', '1', ?)", name);
		AstTask loaded = task("MOUBSMode", "mOUBSModeImportHandler", write(SRC, name, "13800000001|1|20240705101010\n"));
		// The first record's time 2024-07 is not 14 digits, so only that row is expected to be
		// skipped while the second still loads.
		AstTask bad = task("MOUBSMode", "mOUBSModeImportHandler",
				write(SRC, "IOT_M2M_MOUBSMode_202407_07_003.txt", "13800000001|1|2024-07\n13800000002|2|20240705101010\n"));

		runTasks("MOUBSMode");

		assertEquals(1, count("SELECT COUNT(*) FROM FILE_MOU_BSMODE_07 WHERE DATA_SOURCE = '" + name + "'"));
		assertEquals("success", state(loaded.getId()));
		assertTrue(new File(BACK, name).exists());
		assertEquals("success", state(bad.getId()));
		assertEquals(1, count("SELECT COUNT(*) FROM FILE_MOU_BSMODE_07 WHERE MSISDN = '13800000002'"));
		assertTrue(new File(BACK, "IOT_M2M_MOUBSMode_202407_07_003.txt").exists());
	}

	@Test
	public void dispatchLoadsWaitingFilesOnce() throws Exception {
		String name = "IOT_M2M_MOUBSMode_202407_07_004.txt";
		write(SRC, name, "13800000003|3|20240706101010\n");

		// The first dispatch loads the file, moves it to the back folder and writes a success
		// history row.
		new LaunchHandler("iotM2mMouBSModeHandler", Collections.<String, String>emptyMap()).run();

		assertEquals("3", row("SELECT FLAG FROM FILE_MOU_BSMODE_07 WHERE DATA_SOURCE = ?", name).get("FLAG"));
		assertTrue(new File(BACK, name).exists());
		assertEquals("success", row("SELECT STATE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'dealMouBSMode'").get("STATE"));

		// The same file again: refused, recorded as an error, left in place.
		write(SRC, name, "13800000004|4|20240706101010\n");
		new LaunchHandler("iotM2mMouBSModeHandler", Collections.<String, String>emptyMap()).run();

		// Only the first run's row exists, the second content was not loaded, and the refusal
		// shows as one error history row.
		assertEquals(1, count("SELECT COUNT(*) FROM FILE_MOU_BSMODE_07"));
		assertEquals(1, count("SELECT COUNT(*) FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'dealMouBSMode' AND STATE = 'error'"));
		assertTrue(new File(SRC, name).exists());
	}
}
