/*
 * Drives the DPI service code job from the poll to the engine: the poll fetches a dated file,
 * stores its date as the family's version and queues a dpiServiceCode task, and runTasks executes
 * it. The import replaces the whole table with the file's rows and moves the file to backup.
 * clean() runs first so the source folders are empty, a stale 0999 row is present and no older
 * dpiServiceCode task is left.
 */
package com.telnonor.dpiServiceCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.indicator.IndicatorTestBase;
import com.telnonor.task.entity.AstTask;

/**
 * The DPI service code files: download poll, and the task the engine runs for them: the list of the file replaces the table.
 */
public class DpiServiceCodeJobsTest extends IndicatorTestBase {

	@Autowired
	private DownloadHandler dpiServiceCodeDownloadHandler;

	@Before
	public void clean() throws Exception {
		clean(Constants.DPI_SERVICECODE_LOCAL_SRCPATH, Constants.DPI_SERVICECODE_LOCAL_BACKPATH);
		// Seeds a row the import must remove; the count of 2 below only holds if the file's list
		// replaces the table instead of adding to it.
		jdbc.update("INSERT INTO IOT_DPI_SERVICE_CODE (SERVICE_CODE, SERVICE_NAME) VALUES ('0999', 'old')");
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'dpiServiceCode'");
	}

	@Test
	public void downloadCreatesTaskThatEngineFinishes() throws Exception {
		String name = "IOT_DPISERVCODE_20240705.txt";
		// The seed 20240101 is below the file's date 20240705, so the poll passes the file and
		// stores 20240705 as the family's new version.
		Double version = download(dpiServiceCodeDownloadHandler, Constants.ZKEYS_IOT_DPISERVCODE_FILES, "IOT_DPISERVCODE",
				20240101d, name, "1001|video\n\n1002|music\n1003\n");
		assertEquals(Double.valueOf(20240705), version);
		assertFetched(Constants.DPI_SERVICECODE_LOCAL_SRCPATH, name, "dpiServiceCode", "dpiServiceCodeImportHandler");
		List<AstTask> tasks = todo("dpiServiceCode");

		runTasks("dpiServiceCode");

		assertEquals("success", state(tasks.get(0).getId()));
		assertEquals(1, count("SELECT COUNT(*) FROM AST_HIST_TASK WHERE BUSINESS_ID = ? AND END_DATE IS NOT NULL", tasks.get(0).getId()));
		// Of the file's four lines, the blank one and "1003" with no name leave no row, and the
		// seeded 0999 row is gone, which leaves only 1001 and 1002.
		assertEquals(2, count("SELECT COUNT(*) FROM IOT_DPI_SERVICE_CODE"));
		assertEquals("music", row("SELECT * FROM IOT_DPI_SERVICE_CODE WHERE SERVICE_CODE = '1002'").get("SERVICE_NAME"));
		// Each stored row keeps the source file name in DATA_SOURCE.
		assertEquals(name, row("SELECT * FROM IOT_DPI_SERVICE_CODE WHERE SERVICE_CODE = '1001'").get("DATA_SOURCE"));
		assertTrue(new File(Constants.DPI_SERVICECODE_LOCAL_BACKPATH, name).exists());
	}
}
