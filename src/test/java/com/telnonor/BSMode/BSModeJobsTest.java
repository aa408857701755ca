/*
 * Drives the BSMode jobs end to end against the running database and Redis: the first test seeds
 * an FTP file and a family version, runs the download poll and then the task engine, and checks
 * rows, task state and file moves; the second drops files in the local source folder and runs the
 * dispatch handler. clean empties the folders and tables both tests check before each test.
 */
package com.telnonor.BSMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.base.utils.AESUtil;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.TaskEngine;

import redis.clients.jedis.Jedis;

/**
 * The BSMode jobs from their starts: the download poll, the task engine and the dispatch URL.
 */
public class BSModeJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";

	@Autowired
	private DownloadHandler bSModeDownloadHandler;

	@Autowired
	private TaskEngine taskEngine;

	@Before
	public void clean() throws Exception {
		FileUtils.deleteDirectory(new File(Constants.BSMODE_LOCAL_SRCPATH));
		FileUtils.deleteDirectory(new File(Constants.BSMODE_LOCAL_BACKPATH));
		// Only this application's tasks are deleted, so the size check below counts just the task
		// the poll creates.
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'BSMode'");
		jdbc.update("DELETE FROM FILE_BSMODE_07");
		jdbc.update("DELETE FROM IOT_M2M_BSMODE");
	}

	@Test
	public void downloadCreatesTaskThatEngineImports() throws Exception {
		String name = "IOT_M2M_BSMode_20240705_07_001.txt";
		// Two well-formed pipe-separated records and one bad line, which the row counts below
		// expect to be dropped.
		write(FTP_ROOT, name, "13800000001|1|20240705101010\n13800000002|2|20240705111111\nbad line\n");
		// The number is stored encrypted; ON CONFLICT DO NOTHING tolerates an existing row, whose
		// BS_MODE the import should set to the first record's second field, 1.
		jdbc.update("INSERT INTO IOT_ENCRY_REALNAME (ENCRY_MSISDN) VALUES (?) ON CONFLICT DO NOTHING",
				AESUtil.Encrypt16("13800000001", Constants.AES_KEY));
		Jedis jedis = JredisClient.getConn();
		try {
			// The family's version is seeded by hand, as operators do.
			jedis.zadd(Constants.IOT_M2M_BSMODE_FILES, 20240101, "IOT_M2M_BSMode_07");
			// The seeded 20240101 is older than 20240705 in the file name, so the poll fetches the
			// file and raises the stored score to 20240705.
			bSModeDownloadHandler.download();
			assertEquals(Double.valueOf(20240705), jedis.zscore(Constants.IOT_M2M_BSMODE_FILES, "IOT_M2M_BSMode_07"));
		} finally {
			JredisClient.closeConn(jedis);
			new File(FTP_ROOT, name).delete();
		}
		assertTrue(new File(Constants.BSMODE_LOCAL_SRCPATH, name).exists());
		List<Map<String, Object>> tasks = jdbc.queryForList("SELECT * FROM AST_TASK WHERE TASK_APPLICATION = 'BSMode'");
		assertEquals(1, tasks.size());
		assertEquals("bSModeImportHandler", tasks.get(0).get("TASK_HANDLER"));

		taskEngine.run();

		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM FILE_BSMODE_07 WHERE DATA_SOURCE = ?", Integer.class, name).intValue());
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_M2M_BSMODE", Integer.class).intValue());
		assertEquals("1", jdbc.queryForObject("SELECT BS_MODE FROM IOT_ENCRY_REALNAME WHERE ENCRY_MSISDN = ?", String.class,
				AESUtil.Encrypt16("13800000001", Constants.AES_KEY)));
		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE TASK_APPLICATION = 'BSMode'", String.class));
		assertTrue(new File(Constants.BSMODE_LOCAL_BACKPATH, name).exists());
		// Moved, not copied: present in the back folder and gone from the source folder.
		assertFalse(new File(Constants.BSMODE_LOCAL_SRCPATH, name).exists());
	}

	@Test
	public void dispatchLoadsWaitingFiles() throws Exception {
		String name = "IOT_M2M_BSMode_20240706_07_002.txt";
		write(Constants.BSMODE_LOCAL_SRCPATH, name, "13800000003|3|20240706101010\n");
		// A file outside the BSMode name pattern must be left where it is.
		write(Constants.BSMODE_LOCAL_SRCPATH, "OTHER_20240706.txt", "13800000004|3|20240706101010\n");

		new LaunchHandler("iotM2mBSModeHandler", java.util.Collections.<String, String>emptyMap()).run();

		assertEquals("3", jdbc.queryForObject("SELECT FLAG FROM FILE_BSMODE_07 WHERE DATA_SOURCE = ?", String.class, name));
		assertTrue(new File(Constants.BSMODE_LOCAL_BACKPATH, name).exists());
		assertTrue(new File(Constants.BSMODE_LOCAL_SRCPATH, "OTHER_20240706.txt").exists());
	}
}
