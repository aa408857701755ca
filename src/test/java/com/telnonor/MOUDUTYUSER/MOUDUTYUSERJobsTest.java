/*
 * Drives the MOUDUTYUSER job three ways: a download through its handler that creates an import
 * task, the task engine running queued MOUDUTYUSER tasks, and a direct dispatch of
 * iotM2mMouDutyUserHandler through LaunchHandler. Before each test the source and backup folders
 * are cleaned, the MOUDUTYUSER tasks are removed and both target tables are emptied. Each test
 * then checks the loaded rows and that the file ends up in the backup folder.
 */
package com.telnonor.MOUDUTYUSER;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.base.utils.AESUtil;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.indicator.IndicatorTestBase;
import com.telnonor.task.entity.AstTask;

/**
 * The monthly number user files: download poll, task engine, dispatch URL.
 */
public class MOUDUTYUSERJobsTest extends IndicatorTestBase {

	private static final String SRC = Constants.MOUDUTYUSER_LOCAL_SRCPATH;
	private static final String BACK = Constants.MOUDUTYUSER_LOCAL_BACKPATH;

	@Autowired
	private DownloadHandler mOUDUTYUSERDownloadHandler;

	@Before
	public void clean() throws Exception {
		clean(SRC, BACK);
		// Only this application's tasks are deleted, so task rows of other jobs in the same
		// database stay.
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'MOUDUTYUSER'");
		jdbc.update("DELETE FROM FILE_MOU_DUTY_07");
		jdbc.update("DELETE FROM IOT_M2M_MOUDUTYUSER");
	}

	@Test
	public void downloadCreatesTaskThatEngineImports() throws Exception {
		String name = "IOT_M2M_MOUDUTYUSER_202407_07_001.txt";
		// The asserts below expect version 202407, which is the period in the file name. They also
		// expect two loaded rows from three lines, so the line with an empty first field is not
		// loaded.
		Double version = download(mOUDUTYUSERDownloadHandler, Constants.IOT_M2M_MOU_DUTYUSER_FILES,
				"IOT_M2M_MOUDUTYUSER_07", 202406d, name,
				"13800000001|571|13900000001|1|20240701080000\n13800000002|572|13900000002|0|\n|571|1|1|1\n");
		assertEquals(Double.valueOf(202407), version);
		assertFetched(SRC, name, "MOUDUTYUSER", "mOUDUTYUSERImportHandler");

		runTasks("MOUDUTYUSER");

		Map<String, Object> user = row("SELECT * FROM IOT_M2M_MOUDUTYUSER WHERE MSISDN = '13800000001'");
		// The bind phone is stored encrypted with Constants.AES_KEY, so the expected value is
		// built with the same call.
		assertEquals(AESUtil.Encrypt16("13900000001", Constants.AES_KEY), user.get("BIND_PHONE"));
		// DATA_RESOURCE holds the file name with a leading slash.
		assertEquals("/" + name, user.get("DATA_RESOURCE"));
		assertEquals(2, count("SELECT COUNT(*) FROM IOT_M2M_MOUDUTYUSER"));
		assertEquals(2, count("SELECT COUNT(*) FROM FILE_MOU_DUTY_07 WHERE DATA_SOURCE = ?", name));
		assertTrue(new File(BACK, name).exists());
	}

	@Test
	public void loadedFileGoesToMainTableOnly() throws Exception {
		String name = "IOT_M2M_MOUDUTYUSER_202407_07_002.txt";
		// A row with this file name already in FILE_MOU_DUTY_07 marks the file as loaded. The task
		// still succeeds and fills the main table, while the file table keeps only this one row.
		jdbc.update("INSERT INTO FILE_MOU_DUTY_07 (ID, MSISDN, DATA_SOURCE) VALUES ('x', '1', ?)", name);
		AstTask task = task("MOUDUTYUSER", "mOUDUTYUSERImportHandler",
				write(SRC, name, "13800000001|571|13900000001|1|20240701080000\n"));

		runTasks("MOUDUTYUSER");

		assertEquals("success", state(task.getId()));
		assertEquals(1, count("SELECT COUNT(*) FROM IOT_M2M_MOUDUTYUSER"));
		assertEquals(1, count("SELECT COUNT(*) FROM FILE_MOU_DUTY_07"));
	}

	@Test
	public void dispatchLoadsWaitingFiles() throws Exception {
		String name = "IOT_M2M_MOUDUTYUSER_202407_07_003.txt";
		write(SRC, name, "13800000003|573|13900000003|1|20240702080000\n");

		// run() is called in the test thread with no parameters, so the waiting file is loaded
		// without any AST_TASK row.
		new LaunchHandler("iotM2mMouDutyUserHandler", Collections.<String, String>emptyMap()).run();

		assertEquals("573", row("SELECT AREA FROM FILE_MOU_DUTY_07 WHERE DATA_SOURCE = ?", name).get("AREA"));
		assertTrue(new File(BACK, name).exists());
	}
}
