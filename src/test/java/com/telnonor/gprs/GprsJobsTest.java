/*
 * Tests the GPRS status job in two parts: download() on the MsisdnGprsInfoDownloadHandler bean
 * fetches the two BOSS status families into MSISDN_GPRS_LOCAL_SRCPATH, and run() inserts an import
 * task for a local file and hands that one task to TaskEngine.execute. The import reads each
 * file's rows into IOT_MSISDN_GPRS_INFO with a user type per family and moves the file to backup.
 * clean() runs before and after each test so the folders and the 147000000 rows never leak between
 * tests.
 */
package com.telnonor.gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.task.TaskEngine;
import com.telnonor.task.service.TaskService;

/**
 * The GPRS status jobs: the download poll and the import task an operator adds for a fetched file.
 */
public class GprsJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";

	/**
	 * Looked up by bean name, which here starts with a capital letter.
	 */
	@Resource(name = "MsisdnGprsInfoDownloadHandler")
	private DownloadHandler msisdnGprsInfoDownloadHandler;

	@Autowired
	private TaskEngine taskEngine;

	@Autowired
	private TaskService taskService;

	@Before
	@After
	public void clean() throws Exception {
		FileUtils.deleteDirectory(new File(Constants.MSISDN_GPRS_LOCAL_SRCPATH));
		FileUtils.deleteDirectory(new File(Constants.MSISDN_GPRS_LOCAL_BACKPATH));
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'gprs'");
		jdbc.update("DELETE FROM IOT_MSISDN_GPRS_INFO WHERE MSISDN LIKE '147000000%'");
	}

	@Test
	public void downloadFetchesBothFamilies() throws Exception {
		// The third name belongs to neither family and must stay on the server.
		String[] names = { "BOSS_M2MGPRSSTATUS_20240705101010.txt", "BOSS_IOTGPRSSTATUS_20240705101010.txt", "BOSS_OTHERSTATUS_20240705.txt" };
		for (String name : names) {
			write(FTP_ROOT, name, "14700000081|1|0|20240705101010|\n");
		}
		try {
			msisdnGprsInfoDownloadHandler.download();
		} finally {
			for (String name : names) {
				new File(FTP_ROOT, name).delete();
			}
		}
		assertTrue(new File(Constants.MSISDN_GPRS_LOCAL_SRCPATH, names[0]).exists());
		assertTrue(new File(Constants.MSISDN_GPRS_LOCAL_SRCPATH, names[1]).exists());
		assertFalse(new File(Constants.MSISDN_GPRS_LOCAL_SRCPATH, names[2]).exists());
	}

	@Test
	public void importTaskStoresRowsOfEachLayout() throws Exception {
		// Of each file's rows only the first is stored, as the size of 2 below shows; the blank
		// line adds nothing.
		File m2m = write(Constants.MSISDN_GPRS_LOCAL_SRCPATH, "BOSS_M2MGPRSSTATUS_20240705101010.txt",
				"14700000081|GPRS|0|20240705101010|\n14700000082|GPRS|1|2024070510|\n\n");
		File pn = write(Constants.MSISDN_GPRS_LOCAL_SRCPATH, "BOSS_IOTGPRSSTATUS_20240705101010.txt",
				"14700000083|GPRS||1|20240705111111|\n14700000084|GPRS|S1|1|20240705111111\n");
		run(m2m);
		run(pn);

		List<Map<String, Object>> rows = jdbc.queryForList("SELECT MSISDN, STATUS, USER_TYPE, TO_CHAR(CHANGE_TIME, 'YYYYMMDDHH24MISS') AS T"
				+ " FROM IOT_MSISDN_GPRS_INFO WHERE MSISDN LIKE '147000000%' ORDER BY MSISDN");
		assertEquals(2, rows.size());
		assertEquals("14700000081", rows.get(0).get("MSISDN"));
		// The M2M file's row gets USER_TYPE 9105 and the IOT file's row gets PN.
		assertEquals("9105", rows.get(0).get("USER_TYPE"));
		// CHANGE_TIME keeps the file's full yyyyMMddHHmmss value.
		assertEquals("20240705101010", rows.get(0).get("T"));
		assertEquals("14700000083", rows.get(1).get("MSISDN"));
		assertEquals("PN", rows.get(1).get("USER_TYPE"));
		assertTrue(new File(Constants.MSISDN_GPRS_LOCAL_BACKPATH, pn.getName()).exists());
	}

	private void run(File file) {
		// RETURNING ID yields the new task's id in the same statement, so only that task is loaded
		// and executed.
		Long id = jdbc.queryForObject("INSERT INTO AST_TASK (ID, TASK_APPLICATION, TASK_HANDLER, TASK_PARAMS, CREATE_DATE)"
				+ " VALUES (NEXTVAL('SEQ_AST_TASK'), 'gprs', 'msisdnGprsInfoImportHandler', ?, NOW()) RETURNING ID", Long.class, file.getPath());
		// The state is read right after execute returns, so the task must be finished by then.
		taskEngine.execute(taskService.getTask(id));
		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE ID = ?", String.class, id));
	}
}
