/*
 * Seeds a stored version below the file's date, polls, runs the engine, and checks the loaded rows
 * and the moved file, using IndicatorTestBase helpers.
 */
package com.telnonor.HYKActiveTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.indicator.IndicatorTestBase;

/**
 * The industry card activation time files: download poll, task engine.
 */
public class HYKActiveTimeJobsTest extends IndicatorTestBase {

	private static final String SRC = Constants.HYK_ACT_TIME_LOCAL_SRCPATH;
	private static final String BACK = Constants.HYK_ACT_TIME_LOCAL_BACKPATH;

	@Autowired
	private DownloadHandler hYKActiveTimeDownloadHandler;

	@Before
	public void clean() throws Exception {
		clean(SRC, BACK);
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'HYKActiveTime'");
		jdbc.update("DELETE FROM IOT_HYK_ACTIVE_TIME");
	}

	@Test
	public void downloadCreatesTaskThatEngineImports() throws Exception {
		String name = "CRM2WLY_HYKActiveTime_20240705_01.txt";
		// The stored 20240704 is one day below the file's 20240705, so the file counts as newer
		// and is fetched; the returned score is checked next.
		Double version = download(hYKActiveTimeDownloadHandler, Constants.HYK_ACT_TIME_FILES, "CRM2WLY_HYKActiveTime_01",
				20240704d, name, "13800000001|20240101080000|20240102090000\n13800000002|20240101080000|\n13800000003|x\n");
		assertEquals(Double.valueOf(20240705), version);
		assertFetched(SRC, name, "HYKActiveTime", "hYKActiveTimeImportHandler");

		runTasks("HYKActiveTime");

		Map<String, Object> active = row("SELECT * FROM IOT_HYK_ACTIVE_TIME WHERE MSISDN = '13800000001'");
		assertEquals(name, active.get("DATA_SOURCE"));
		// ACTIVE_DATE comes from the third field, 20240102090000, read as year, month, day, hour,
		// minute, second.
		assertEquals("2024-01-02 09:00:00.0", String.valueOf(active.get("ACTIVE_DATE")));
		// An activation time that does not parse is kept as empty.
		assertNull(row("SELECT ACTIVE_DATE FROM IOT_HYK_ACTIVE_TIME WHERE MSISDN = '13800000002'").get("ACTIVE_DATE"));
		assertEquals(2, count("SELECT COUNT(*) FROM IOT_HYK_ACTIVE_TIME"));
		assertTrue(new File(BACK, name).exists());
	}
}
