/*
 * Drives the two flux pool file families end to end. Files are written to the FTP root, and the
 * download handler is polled against versions seeded in a Redis sorted set. The fetched files
 * become pool tasks, and taskEngine.run executes them against the pool tables. Each test starts
 * from the @Before state: pool tasks and pool tables emptied, and two packages seeded. A member
 * file whose version is the last day of the month also queues a procedure task, which only the
 * next engine run executes, so the month end test calls run twice.
 */
package com.telnonor.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.TaskEngine;

import redis.clients.jedis.Jedis;

/**
 * The flux pool files from the download poll through the task engine: pool import, member import
 * and the member procedures that the member import queues at month end.
 */
public class PoolFileJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";
	private static final String POOL = "BI_SN_CARD_CORP_FLUXPOOL";
	private static final String MEM = "BI_SN_CARD_CORP_FLUXPOOL_MEM";

	@Autowired
	private DownloadHandler biFluxPoolDownloadHandler;

	@Autowired
	private TaskEngine taskEngine;

	/**
	 * Last day of the current month as yyyyMMdd, used as the file version so that the member
	 * import takes the month end path; JUnit creates the instance per test, so the date is taken
	 * as each test starts.
	 */
	private final String monthEnd = DateUtils.format(DateUtils.getLastDayOfMonth(new Date()), "yyyyMMdd");
	/**
	 * Current month as yyyy-MM, the form the procedures write to STAT_MONTH.
	 */
	private final String month = DateUtils.format(new Date(), "yyyy-MM");

	@Before
	public void clean() throws Exception {
		// Local source and backup folders are removed so the file existence checks see only what
		// this test fetched.
		FileUtils.deleteDirectory(new File(Constants.BI_FLUXPOOL_MEM_LOCAL_SRCPATH));
		FileUtils.deleteDirectory(new File(Constants.BI_FLUXPOOL_MEM_LOCAL_BACKPATH));
		// Every row of the listed tables is deleted, not only rows of this test, so these tables
		// must not hold data another suite relies on.
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'pool'");
		for (String table : new String[] { "IOT_FLUX_POOL_GROUP", "IOT_FLUX_PACKAGE", "IOT_FLUX_POOL_MEM", "IOT_FLUX_POOL_MEM_SNAPSHOOT",
				"IOT_FLUX_POOL_INFO_OLD" }) {
			jdbc.update("DELETE FROM " + table);
		}
		// Package units drive the member stream conversion: PK1 is 2 G and PK2 is 1536 KB; a
		// member whose package is absent here is skipped.
		jdbc.update("INSERT INTO IOT_FLUX_PACKAGE (PACKAGE_CODE, FLOW, PACKAGE_UNIT) VALUES ('PK1', 2, 'G'), ('PK2', 1536, 'KB')");
	}

	/** Seeds the versions of both file families, polls the FTP server, and gives the files it fetched. */
	private void download(String version, String poolContent, String memContent) throws Exception {
		// Names follow FAMILY.version.txt; the family before the first dot is what the sorted set
		// scores.
		String poolName = POOL + "." + version + ".txt";
		String memName = MEM + "." + version + ".txt";
		write(FTP_ROOT, poolName, poolContent);
		write(FTP_ROOT, memName, memContent);
		Jedis jedis = JredisClient.getConn();
		try {
			// Both families are seeded at 20240101, so any later version, such as the month end
			// date or 20240102, counts as newer and is fetched.
			jedis.zadd(Constants.ZKEYS_IOT_POOL_FILES, 20240101, POOL);
			jedis.zadd(Constants.ZKEYS_IOT_POOL_FILES, 20240101, MEM);
			biFluxPoolDownloadHandler.download();
			// The member family's score must now equal the file version, e.g. "20240102" becomes
			// 2.0240102E7; only the member family is checked.
			assertEquals(Double.valueOf(version), jedis.zscore(Constants.ZKEYS_IOT_POOL_FILES, MEM));
		} finally {
			// The finally removes the FTP copies even when the assertion fails; the seeded scores
			// stay in Redis until the next seed overwrites them.
			JredisClient.closeConn(jedis);
			new File(FTP_ROOT, poolName).delete();
			new File(FTP_ROOT, memName).delete();
		}
	}

	@Test
	public void downloadedFilesAreImportedAndMonthEndRunsTheProcedures() throws Exception {
		// Pool rows: the second has nothing after the underscore in its group code and the fourth
		// has too few fields, so both are dropped, while the third repeats EC1 and its name wins.
		// Member rows: the third names an unseeded package and the fourth has the empty group
		// code, leaving two members.
		download(monthEnd, "0871|0871_EC1|B1|P1|Pool one\n0871|0871_|B1|P2|bad ec\n0871|0871_EC1|B1|P1|Pool one again\nshort|row\n",
				"0871|0871_EC1|P1|13900000001|20240701|PK1|pk one|20240701000000|20991231235959|x\n"
						+ "0871|0871_EC1|P1|13900000002|20240701|PK2|pk two|20240701000000||x\n"
						+ "0871|0871_EC1|P1|13900000003|20240701|NOPK|unknown|20240701000000||x\n"
						+ "0871|0871_|P1|13900000004|20240701|PK1|bad ec|20240701000000||x\n");
		// Ordering by handler name gives the pool import before the member import, whatever order
		// they were inserted in.
		List<Map<String, Object>> tasks = jdbc.queryForList("SELECT TASK_HANDLER FROM AST_TASK WHERE TASK_APPLICATION = 'pool' ORDER BY TASK_HANDLER");
		assertEquals(2, tasks.size());
		assertEquals("biFluxPoolImportHandler", tasks.get(0).get("TASK_HANDLER"));
		assertEquals("biFluxPoolMemImportHandler", tasks.get(1).get("TASK_HANDLER"));

		taskEngine.run();

		assertEquals("Pool one again", jdbc.queryForObject("SELECT PRODUCT_NAME FROM IOT_FLUX_POOL_GROUP WHERE EC_CODE = 'EC1'", String.class));
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_GROUP", Integer.class).intValue());
		// 2 G is 2048 M, 1536 KB is 1 M; the unknown package and the bad group code are skipped.
		assertEquals(2048L, jdbc.queryForObject("SELECT STREAM FROM IOT_FLUX_POOL_MEM WHERE MSISDN = '13900000001'", Long.class).longValue());
		// 1536 / 1024 is 1.5; the fraction is dropped.
		assertEquals(1L, jdbc.queryForObject("SELECT STREAM FROM IOT_FLUX_POOL_MEM WHERE MSISDN = '13900000002'", Long.class).longValue());
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_MEM", Integer.class).intValue());
		// A blank end date stays blank, whatever the row before held.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_MEM WHERE MSISDN = '13900000002' AND END_DATE IS NULL", Integer.class).intValue());
		assertTrue(new File(Constants.BI_FLUXPOOL_MEM_LOCAL_BACKPATH, MEM + "." + monthEnd + ".txt").exists());
		assertTrue(new File(Constants.BI_FLUXPOOL_MEM_LOCAL_BACKPATH, POOL + "." + monthEnd + ".txt").exists());
		// After the first run the procedure task exists but reads processing; the second run
		// completes it.
		assertEquals("processing", jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE TASK_HANDLER = 'biFluxPoolMemProcedureHandler'", String.class));

		taskEngine.run();

		// One snapshot row per imported member, two here.
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_MEM_SNAPSHOOT WHERE STAT_MONTH = ?", Integer.class, month).intValue());
		Map<String, Object> old = jdbc.queryForMap("SELECT * FROM IOT_FLUX_POOL_INFO_OLD WHERE STAT_MONTH = ?", month);
		assertEquals("EC1", old.get("EC_CODE"));
		// 2048 from PK1 plus 1 from PK2 gives 2049, summed for the one group EC1.
		assertEquals(2049L, ((Number) old.get("TOTAL_STREAM")).longValue());
		// No pool task, the queued procedure task included, is left in any state but success.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM AST_TASK WHERE TASK_APPLICATION = 'pool' AND STATE <> 'success'", Integer.class).intValue());
	}

	@Test
	public void memberFileBeforeMonthEndQueuesNoProcedure() throws Exception {
		String version = "20240102";
		// 20240102 is not a month end, so the member import runs but queues no procedure.
		download(version, "0871|0871_EC2|B2|P2|Pool two\n", "0871|0871_EC2|P2|13900000005|20240701|PK1|pk one|20240701000000|20240731235959|x\n");
		taskEngine.run();
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_MEM WHERE EC_CODE = 'EC2'", Integer.class).intValue());
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM AST_TASK WHERE TASK_HANDLER = 'biFluxPoolMemProcedureHandler'", Integer.class).intValue());
		// The imported member file no longer sits in the source folder.
		assertFalse(new File(Constants.BI_FLUXPOOL_MEM_LOCAL_SRCPATH, MEM + "." + version + ".txt").exists());
	}

	@Test
	public void onlyNewerVersionsOfSeededFamiliesAreFetched() throws Exception {
		// Same version as its seed, 20240105, so not newer.
		String same = POOL + ".20240105.txt";
		String unseeded = MEM + ".20240106.txt";
		write(FTP_ROOT, same, "0871|0871_EC3|B3|P3|Pool three\n");
		write(FTP_ROOT, unseeded, "");
		Jedis jedis = JredisClient.getConn();
		try {
			jedis.zadd(Constants.ZKEYS_IOT_POOL_FILES, 20240105, POOL);
			// With no score for the member family, its file is not fetched either.
			jedis.zrem(Constants.ZKEYS_IOT_POOL_FILES, MEM);
			biFluxPoolDownloadHandler.download();
		} finally {
			JredisClient.closeConn(jedis);
			new File(FTP_ROOT, same).delete();
			new File(FTP_ROOT, unseeded).delete();
		}
		// Neither file produced a task.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM AST_TASK WHERE TASK_APPLICATION = 'pool'", Integer.class).intValue());
		assertFalse(new File(Constants.BI_FLUXPOOL_MEM_LOCAL_SRCPATH, same).exists());
	}

	@Test
	public void taskWithoutItsFileEndsInError() {
		jdbc.update("INSERT INTO IOT_FLUX_POOL_GROUP (EC_CODE, PRODUCT_CODE) VALUES ('EC1', 'P1')");
		for (String handler : new String[] { "biFluxPoolImportHandler", "biFluxPoolMemImportHandler" }) {
			// Tasks are inserted directly with step download and state success, as the poll would
			// leave them, but both point at a file that does not exist.
			jdbc.update("INSERT INTO AST_TASK (ID, TASK_APPLICATION, TASK_HANDLER, TASK_PARAMS, STEP, STATE) VALUES (NEXTVAL('SEQ_AST_TASK'), 'pool', ?, ?, 'download', 'success')",
					handler, Constants.BI_FLUXPOOL_MEM_LOCAL_SRCPATH + MEM + ".missing.txt");
		}
		taskEngine.run();
		// Both imports fail on the missing file and end in error.
		assertEquals("error,error", jdbc.queryForObject("SELECT STRING_AGG(STATE, ',') FROM AST_TASK WHERE TASK_APPLICATION = 'pool'", String.class));
		// A failed member import queues no procedure task.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM AST_TASK WHERE TASK_HANDLER = 'biFluxPoolMemProcedureHandler'", Integer.class).intValue());
		// The pools already loaded stay.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_GROUP", Integer.class).intValue());
	}
}
