/*
 * Tests the ICCID/IMSI jobs through their entry points: the BOSS download poll, AST_TASK rows run
 * by TaskEngine, and LaunchHandler runs that dispatch by handler name. Rows go from the local
 * source folders into TEMP_ICCID_IMSI_INFO and the month table FILE_ICCID_IMSI_07, a merge fills
 * IOT_ICCID_IMSI_INFO and the cluster hash of each MSISDN, and the file moves to backup. Whether
 * an OSS import merges depends on how many successful iccidAndImsi runs AST_HIST_TASK holds, which
 * seedHist sets. clean() runs before and after each test.
 */
package com.telnonor.iccidAndImsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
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
 * The ICCID/IMSI jobs from their starts: the BOSS download poll and its import task, the OSS import
 * task with its merge, and the dispatch URLs of the daily BOSS file and the BI monthly ICCID files.
 */
public class IccidAndImsiJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";

	@Autowired
	private DownloadHandler bossIccidAndImsiDownloadHandler;

	@Autowired
	private TaskEngine taskEngine;

	/**
	 * Cluster client shared by the tests to read and clear the hashes of each MSISDN.
	 */
	private final JedisCluster cluster = JedisClusterDataSource.getJedisClusterConnections();

	@Before
	@After
	public void clean() throws Exception {
		for (String path : new String[] { Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, Constants.COMMON_ICCID_IMSI_LOCAL_BACKPATH,
				Constants.ICCID_LOCAL_SRCPATH, Constants.ICCID_LOCAL_BACKPATH }) {
			FileUtils.deleteDirectory(new File(path));
		}
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'iccidAndImsi'");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION IN ('iccidAndImsi', 'dealIccidImsi')");
		jdbc.update("DELETE FROM FILE_ICCID_IMSI_07");
		jdbc.update("DELETE FROM IOT_ICCID_IMSI_INFO WHERE MSISDN LIKE '147000000%'");
		jdbc.update("TRUNCATE TEMP_ICCID_IMSI_INFO, TEMP_ICCID_INFO");
		// Test MSISDNs run from 14700000001 to 14700000042, so their hashes are deleted one by
		// one.
		for (int i = 1; i <= 42; i++) {
			cluster.del(Constants.HKEYS_MSISDN_INFO + (14700000000L + i));
		}
	}

	@Test
	public void downloadCreatesTaskThatEngineImports() throws Exception {
		String name = "BOSS_M2M_ICCID_IMSI_20240705_GD.txt";
		// Only the first two rows are well formed; the short row and the one with no MSISDN are
		// dropped, as the counts of 2 show. The empty ICCID of 14700000002 stays null in the merge
		// and gets no iccid hash field.
		write(FTP_ROOT, name, "14700000001|89860000000000000001|460000000000001|GD\n14700000002||460000000000002\n"
				+ "short|row\n|8986|4600\n");
		Jedis jedis = JredisClient.getConn();
		try {
			// The family key is the name without its date; seed 20240101 is below 20240705, so the
			// file is fetched.
			jedis.zadd(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, 20240101, "BOSS_M2M_ICCID_IMSI_GD");
			bossIccidAndImsiDownloadHandler.download();
			assertEquals(Double.valueOf(20240705), jedis.zscore(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, "BOSS_M2M_ICCID_IMSI_GD"));
		} finally {
			JredisClient.closeConn(jedis);
			new File(FTP_ROOT, name).delete();
		}
		Map<String, Object> task = jdbc.queryForMap("SELECT * FROM AST_TASK WHERE TASK_APPLICATION = 'iccidAndImsi'");
		assertEquals("bossIccidAndImsiImportHandler", task.get("TASK_HANDLER"));
		// TASK_PARAMS is the local source folder followed by the file name.
		assertEquals(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH + name, task.get("TASK_PARAMS"));

		taskEngine.run();

		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE TASK_APPLICATION = 'iccidAndImsi'", String.class));
		// FILE_NAME_DATE holds the date from the file name.
		assertEquals(2, count("SELECT COUNT(*) FROM TEMP_ICCID_IMSI_INFO WHERE FILE_NAME_DATE = '20240705'"));
		assertEquals(2, count("SELECT COUNT(*) FROM FILE_ICCID_IMSI_07 WHERE DATA_SOURCE = '" + name + "'"));
		Map<String, Object> merged = jdbc.queryForMap("SELECT * FROM IOT_ICCID_IMSI_INFO WHERE MSISDN = '14700000002'");
		assertNull(merged.get("ICCID"));
		assertEquals("460000000000002", merged.get("IMSI"));
		assertEquals("89860000000000000001", cluster.hget(Constants.HKEYS_MSISDN_INFO + "14700000001", "iccid"));
		assertEquals("460000000000001", cluster.hget(Constants.HKEYS_MSISDN_INFO + "14700000001", "imsi"));
		assertFalse(cluster.hexists(Constants.HKEYS_MSISDN_INFO + "14700000002", "iccid"));
		assertTrue(new File(Constants.COMMON_ICCID_IMSI_LOCAL_BACKPATH, name).exists());
	}

	@Test
	public void ossImportMergesWhenTheDaysLastFileIsIn() throws Exception {
		// With 20 successful runs recorded, this import merges and empties the temp table; with
		// 19, below, it does not.
		seedHist(20);
		File file = write(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, "OSS_ICCID_IMSI_20240705_01.txt",
				"14700000011|89860000000000000011|460000000000011\n14700000012\n");
		addTask("ossBossIccidAndImsiImportHandler", file);

		taskEngine.run();

		assertEquals("89860000000000000011", jdbc.queryForObject("SELECT ICCID FROM IOT_ICCID_IMSI_INFO WHERE MSISDN = '14700000011'", String.class));
		assertEquals(0, count("SELECT COUNT(*) FROM TEMP_ICCID_IMSI_INFO"));
		assertTrue(new File(Constants.COMMON_ICCID_IMSI_LOCAL_BACKPATH, file.getName()).exists());
	}

	@Test
	public void ossImportOnlyFillsTheTempTableWhileFilesAreMissing() throws Exception {
		// One seeded run fewer than above, so the merge is skipped and the row waits in the temp
		// table.
		seedHist(19);
		File file = write(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, "OSS_ICCID_IMSI_20240705_02.txt",
				"14700000013|89860000000000000013|460000000000013\n");
		addTask("ossBossIccidAndImsiImportHandler", file);

		taskEngine.run();

		assertEquals(1, count("SELECT COUNT(*) FROM TEMP_ICCID_IMSI_INFO WHERE MSISDN = '14700000013'"));
		assertEquals(0, count("SELECT COUNT(*) FROM IOT_ICCID_IMSI_INFO WHERE MSISDN = '14700000013'"));
	}

	@Test
	public void dispatchLoadsDailyFileOnce() throws Exception {
		String name = "IOT_BOSS_M2M_ICCID_IMSI_20240708_GD.txt";
		// Only this name pattern is dispatched, so OTHER_ stays in the folder; the fourth field is
		// stored as AREA_CODE, and the blank and short lines are skipped.
		write(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, name, "14700000021|89860000000000000021|460000000000021|200\n\nx|y\n");
		write(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, "OTHER_20240708.txt", "14700000022|8986|4600\n");

		// run() is called directly, so the handler's work is done when it returns.
		new LaunchHandler("iotBossM2mIccidImsiHandler", Collections.<String, String>emptyMap()).run();

		assertEquals("200", jdbc.queryForObject("SELECT AREA_CODE FROM FILE_ICCID_IMSI_07 WHERE DATA_SOURCE = ?", String.class, name));
		assertTrue(new File(Constants.COMMON_ICCID_IMSI_LOCAL_BACKPATH, name).exists());
		assertTrue(new File(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, "OTHER_20240708.txt").exists());
		// Each dispatch run leaves a dealIccidImsi row in AST_HIST_TASK.
		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'dealIccidImsi'", String.class));

		// The same file again is refused: its rows are in the month table already.
		write(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, name, "14700000021|89860000000000000021|460000000000021\n");
		new LaunchHandler("iotBossM2mIccidImsiHandler", Collections.<String, String>emptyMap()).run();

		assertEquals(1, count("SELECT COUNT(*) FROM FILE_ICCID_IMSI_07"));
		// The refused second run is recorded as an error, adds no month-table row and leaves its
		// file in the source folder.
		assertEquals(1, count("SELECT COUNT(*) FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'dealIccidImsi' AND STATE = 'error'"));
		assertTrue(new File(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, name).exists());
	}

	@Test
	public void dispatchLoadsMonthlyIccidFilesAndMerges() throws Exception {
		String name = "BI_9105_GROUP_MEM_ICCID_202407.txt.Z";
		// The compressed monthly file comes from test resources and holds the rows for 14700000041
		// and 14700000042.
		FileUtils.copyFile(new File("src/test/resources/data/iccidMonth.txt.Z"), new File(Constants.ICCID_LOCAL_SRCPATH, name));

		new LaunchHandler("biIccidMonthImportHandler", Collections.<String, String>emptyMap()).run();

		List<String> iccids = jdbc.queryForList("SELECT ICCID FROM IOT_ICCID_IMSI_INFO WHERE MSISDN LIKE '1470000004%' ORDER BY MSISDN", String.class);
		assertEquals(java.util.Arrays.asList("89860000000000000041", "89860000000000000042"), iccids);
		assertEquals("89860000000000000042", cluster.hget(Constants.HKEYS_MSISDN_INFO + "14700000042", "iccid"));
		assertTrue(new File(Constants.ICCID_LOCAL_BACKPATH, name).exists());
	}

	private void seedHist(int n) {
		// Inserts n success rows ending now, so the import sees n successful runs recorded.
		jdbc.update("INSERT INTO AST_HIST_TASK (ID, TASK_APPLICATION, STATE, END_DATE) SELECT NEXTVAL('SEQ_AST_HIST_TASK'), 'iccidAndImsi', 'success', NOW() FROM generate_series(1, ?)", n);
	}

	private void addTask(String handler, File file) {
		// Task parameter is just the file path.
		jdbc.update("INSERT INTO AST_TASK (ID, TASK_APPLICATION, TASK_HANDLER, TASK_PARAMS, CREATE_DATE) VALUES (NEXTVAL('SEQ_AST_TASK'), 'iccidAndImsi', ?, ?, NOW())",
				handler, file.getPath());
	}

	private int count(String sql) {
		return jdbc.queryForObject(sql, Integer.class);
	}
}
