/*
 * Tests the IMEI jobs: the BI download poll with its Redis version, tasks for biImeiImportHandler
 * and ossBiImeiImportHandler run by TaskEngine, and the bIFullImeiProcedureHandler dispatch
 * through LaunchHandler. Imports fill TEMP_IMEI_INFO and the cluster hash of each MSISDN; the
 * merge moves temp rows into IOT_IMEI_INFO and empties the temp tables, but only once
 * AST_HIST_TASK holds enough successful imei runs, which seedHist sets. clean() runs before and
 * after each test.
 */
package com.telnonor.imei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.task.TaskEngine;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * The IMEI jobs from their starts: the BI download poll, the two import tasks and the merge's
 * dispatch URL.
 */
public class ImeiJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";

	@Autowired
	private DownloadHandler biImeiDownloadHandler;

	@Autowired
	private TaskEngine taskEngine;

	private final JedisCluster cluster = JedisClusterDataSource.getJedisClusterConnections();

	@Before
	@After
	public void clean() throws Exception {
		FileUtils.deleteDirectory(new File(Constants.COMMON_IMEI_LOCAL_SRCPATH));
		FileUtils.deleteDirectory(new File(Constants.COMMON_IMEI_LOCAL_BACKPATH));
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'imei'");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION IN ('imei', 'proc')");
		jdbc.update("DELETE FROM IOT_IMEI_INFO WHERE MSISDN LIKE '147000000%'");
		jdbc.update("TRUNCATE TEMP_IMEI_INFO, TEMP_IMEI_INFO2");
		// Only these two MSISDNs get hashes in these tests.
		cluster.del(Constants.HKEYS_MSISDN_INFO + "14700000051");
		cluster.del(Constants.HKEYS_MSISDN_INFO + "14700000052");
	}

	@Test
	public void downloadFetchesNewerVersion() throws Exception {
		String name = "BI_WLW_IMEI_RELAT_01.20240705.txt";
		write(FTP_ROOT, name, "20240705|14700000051|861234567890123\n");
		Jedis jedis = JredisClient.getConn();
		try {
			// The family key is the name before the date; seed 20240101 is below 20240705, so the
			// file is fetched and the version moves up.
			jedis.zadd(Constants.ZKEYS_IOT_IMEI_FILES, 20240101, "BI_WLW_IMEI_RELAT_01");
			biImeiDownloadHandler.download();
			assertEquals(Double.valueOf(20240705), jedis.zscore(Constants.ZKEYS_IOT_IMEI_FILES, "BI_WLW_IMEI_RELAT_01"));
		} finally {
			JredisClient.closeConn(jedis);
			new File(FTP_ROOT, name).delete();
		}
		assertTrue(new File(Constants.COMMON_IMEI_LOCAL_SRCPATH, name).exists());
	}

	@Test
	public void importTaskCachesImeiAndMergesWhenTheDaysLastFileIsIn() throws Exception {
		// With 20 successful runs recorded, this import merges right away.
		seedHist(20);
		File file = write(Constants.COMMON_IMEI_LOCAL_SRCPATH, "BI_WLW_IMEI_RELAT_02.20240705.txt",
				"20240705|14700000051|861234567890123\n|14700000052|abc\n20240705||861234567890124\nbad\n");
		addTask("biImeiImportHandler", file);

		taskEngine.run();

		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE TASK_APPLICATION = 'imei'", String.class));
		// The import writes each IMEI into its MSISDN's cluster hash.
		assertEquals("861234567890123", cluster.hget(Constants.HKEYS_MSISDN_INFO + "14700000051", "imei"));
		// A row without a date keeps the previous row's; a non-numeric IMEI is kept as "-".
		Map<String, Object> merged = jdbc.queryForMap("SELECT IMEI, TO_CHAR(STAT_DATE, 'YYYYMMDD') AS DAY FROM IOT_IMEI_INFO WHERE MSISDN = '14700000052'");
		assertEquals("-", merged.get("IMEI"));
		assertEquals("20240705", merged.get("DAY"));
		// The merge leaves the second temp table empty.
		assertEquals(0, count("SELECT COUNT(*) FROM TEMP_IMEI_INFO2"));
		assertTrue(new File(Constants.COMMON_IMEI_LOCAL_BACKPATH, file.getName()).exists());
	}

	@Test
	public void ossImportTaskCompletesFourteenDigitImei() throws Exception {
		File file = write(Constants.COMMON_IMEI_LOCAL_SRCPATH, "BI_WLW_IMEI_RELAT_03.20240705.txt",
				"20240705|14700000061|49015420323751\n20240705|14700000062|861234567890123\nx|y\n");
		addTask("ossBiImeiImportHandler", file);

		taskEngine.run();

		assertEquals("490154203237518", jdbc.queryForObject("SELECT IMEI FROM TEMP_IMEI_INFO WHERE MSISDN = '14700000061'", String.class));
		assertEquals("861234567890123", jdbc.queryForObject("SELECT IMEI FROM TEMP_IMEI_INFO WHERE MSISDN = '14700000062'", String.class));
		assertTrue(new File(Constants.COMMON_IMEI_LOCAL_BACKPATH, file.getName()).exists());
	}

	@Test
	public void dispatchMergesOnceEnoughFilesAreIn() throws Exception {
		// A pending temp row that the merge should move.
		jdbc.update("INSERT INTO TEMP_IMEI_INFO (STAT_DATE, MSISDN, IMEI) VALUES ('2024-07-05', '14700000071', '861234567890171')");

		seedHist(20);
		// With 20 recorded runs the dispatch records an error and leaves the temp row in place.
		new LaunchHandler("bIFullImeiProcedureHandler", Collections.<String, String>emptyMap()).run();
		assertEquals("error", jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'proc'", String.class));
		assertEquals(1, count("SELECT COUNT(*) FROM TEMP_IMEI_INFO"));

		seedHist(1);
		// A 21st run lets the dispatch merge: one success row, the IMEI in IOT_IMEI_INFO, and an
		// empty temp table.
		new LaunchHandler("bIFullImeiProcedureHandler", Collections.<String, String>emptyMap()).run();
		assertEquals(1, count("SELECT COUNT(*) FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'proc' AND STATE = 'success'"));
		assertEquals("861234567890171", jdbc.queryForObject("SELECT IMEI FROM IOT_IMEI_INFO WHERE MSISDN = '14700000071'", String.class));
		assertEquals(0, count("SELECT COUNT(*) FROM TEMP_IMEI_INFO"));
	}

	private void seedHist(int n) {
		// Inserts n success rows ending now, the run count that the import and the dispatch see.
		jdbc.update("INSERT INTO AST_HIST_TASK (ID, TASK_APPLICATION, STATE, END_DATE) SELECT NEXTVAL('SEQ_AST_HIST_TASK'), 'imei', 'success', NOW() FROM generate_series(1, ?)", n);
	}

	private void addTask(String handler, File file) {
		// Task parameter is just the file path.
		jdbc.update("INSERT INTO AST_TASK (ID, TASK_APPLICATION, TASK_HANDLER, TASK_PARAMS, CREATE_DATE) VALUES (NEXTVAL('SEQ_AST_TASK'), 'imei', ?, ?, NOW())",
				handler, file.getPath());
	}

	private int count(String sql) {
		return jdbc.queryForObject(sql, Integer.class);
	}
}
