/*
 * The tests write files under FTP_ROOT and call download on three DownloadHandler beans, then
 * check which files arrived in the local folders. Order and EC package files are split between two
 * handlers by name prefix, and one name matches neither of them. The ICCID/IMSI handler compares
 * the date in a file's name with a score in a Redis sorted set. It downloads the file only when
 * that date is higher, and then raises the score, queues an AST_TASK for the import handler and
 * logs a "download" history step. clean runs only after each test.
 */
package com.telnonor.bossIndep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;

import redis.clients.jedis.Jedis;

/**
 * The independent BOSS download polls: order and EC package files are only fetched, ICCID/IMSI files
 * are fetched by version and queued for the ICCID/IMSI import.
 */
public class BossIndepDownloadTest extends DaqTestBase {

	/**
	 * The folder the tests write remote files into, from which the handlers are expected to fetch
	 * them.
	 */
	private static final String FTP_ROOT = "/tmp/daq/ftp";

	/**
	 * Indexes 0 to 3 should be fetched by the order handler and index 4, the ALL_GROUP file, by
	 * the EC package handler; index 5 has a prefix that neither handler takes.
	 */
	private static final String[] ORDER_FILES = { "IOT_M2M_GRPSUBS_GD_20240705.txt", "M2M_GRPMEM_GD_20240705.txt",
			"IOT_M2M_PERSON_GD_20240705.txt", "IOT_BOSS_M2MUSERSTATUS_20240705.txt", "IOT_M2MALL_GROUP_GD_20240705.txt",
			"IOT_M2M_OTHER_GD_20240705.txt" };

	/**
	 * The file's version is the date 20240706 in its name; in the sorted set it is keyed by the
	 * name without that date.
	 */
	private static final String ICCID_FILE = "IOT_BOSS_M2M_ICCID_IMSI_20240706_GD.txt";

	@Autowired
	private DownloadHandler bossIndepOrderInfoDownloadHandler;

	@Autowired
	private DownloadHandler bossIndepEcPkgDownloadHandler;

	@Autowired
	private DownloadHandler bossIndepIccidImsiInfoDownloadHandler;

	@After
	public void clean() {
		for (String name : ORDER_FILES) {
			new File(FTP_ROOT, name).delete();
			new File(Constants.COMMON_ORDER_REL_LOCAL_DOWNPATH, name).delete();
		}
		new File(FTP_ROOT, ICCID_FILE).delete();
		new File(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, ICCID_FILE).delete();
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'iccidAndImsi'");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'iccidAndImsi'");
	}

	@Test
	public void orderAndEcPackageFilesAreFetchedByPrefix() throws Exception {
		for (String name : ORDER_FILES) {
			write(FTP_ROOT, name, "x\n");
		}
		bossIndepOrderInfoDownloadHandler.download();
		// After the order handler alone the ALL_GROUP file is still missing, which shows the EC
		// package handler is the one that fetches it.
		assertFalse(new File(Constants.COMMON_ORDER_REL_LOCAL_DOWNPATH, ORDER_FILES[4]).exists());
		bossIndepEcPkgDownloadHandler.download();

		for (int i = 0; i < 5; i++) {
			assertTrue(ORDER_FILES[i], new File(Constants.COMMON_ORDER_REL_LOCAL_DOWNPATH, ORDER_FILES[i]).exists());
		}
		assertFalse(new File(Constants.COMMON_ORDER_REL_LOCAL_DOWNPATH, ORDER_FILES[5]).exists());
	}

	@Test
	public void iccidImsiFileOfNewerVersionIsQueuedForImport() throws Exception {
		write(FTP_ROOT, ICCID_FILE, "14700000091|89860000000000000091|460000000000091\n");
		Jedis jedis = JredisClient.getConn();
		try {
			// With the score equal to the file's date, 20240706, the file is not newer, so nothing
			// is downloaded.
			jedis.zadd(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, 20240706, "IOT_BOSS_M2M_ICCID_IMSI_GD");
			bossIndepIccidImsiInfoDownloadHandler.download();
			assertFalse(new File(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, ICCID_FILE).exists());

			// Lowering the score to 20240101 makes the file newer, and after the download the
			// score is raised to the file's date.
			jedis.zadd(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, 20240101, "IOT_BOSS_M2M_ICCID_IMSI_GD");
			bossIndepIccidImsiInfoDownloadHandler.download();
			assertEquals(Double.valueOf(20240706), jedis.zscore(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, "IOT_BOSS_M2M_ICCID_IMSI_GD"));
		} finally {
			JredisClient.closeConn(jedis);
		}
		assertTrue(new File(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, ICCID_FILE).exists());
		Map<String, Object> task = jdbc.queryForMap("SELECT * FROM AST_TASK WHERE TASK_APPLICATION = 'iccidAndImsi'");
		assertEquals("bossIccidAndImsiImportHandler", task.get("TASK_HANDLER"));
		assertEquals(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH + ICCID_FILE, task.get("TASK_PARAMS"));
		// The history row points to the queued task through BUSINESS_ID, which holds the task's
		// ID.
		assertEquals("download", jdbc.queryForObject("SELECT STEP FROM AST_HIST_TASK WHERE BUSINESS_ID = ?", String.class, task.get("ID")));
	}
}
