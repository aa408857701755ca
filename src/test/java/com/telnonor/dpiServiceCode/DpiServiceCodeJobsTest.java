package com.telnonor.dpiServiceCode;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.indicator.IndicatorTestBase;
import com.telnonor.task.entity.AstTask;

/**
 * The DPI service code files: download poll, and the task the engine runs for them (its import reads nothing yet).
 */
public class DpiServiceCodeJobsTest extends IndicatorTestBase {

	@Autowired
	private DownloadHandler dpiServiceCodeDownloadHandler;

	@Before
	public void clean() throws Exception {
		clean(Constants.DPI_SERVICECODE_LOCAL_SRCPATH);
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'dpiServiceCode'");
	}

	@Test
	public void downloadCreatesTaskThatEngineFinishes() throws Exception {
		String name = "IOT_DPISERVCODE_20240705.txt";
		Double version = download(dpiServiceCodeDownloadHandler, Constants.ZKEYS_IOT_DPISERVCODE_FILES, "IOT_DPISERVCODE",
				20240101d, name, "1001|video\n");
		assertEquals(Double.valueOf(20240705), version);
		assertFetched(Constants.DPI_SERVICECODE_LOCAL_SRCPATH, name, "dpiServiceCode", "dpiServiceCodeImportHandler");
		List<AstTask> tasks = todo("dpiServiceCode");

		runTasks("dpiServiceCode");

		assertEquals("success", state(tasks.get(0).getId()));
		assertEquals(1, count("SELECT COUNT(*) FROM AST_HIST_TASK WHERE BUSINESS_ID = ? AND END_DATE IS NOT NULL", tasks.get(0).getId()));
	}
}
