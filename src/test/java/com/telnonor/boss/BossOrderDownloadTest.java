/*
 * Drives the BOSS order download handlers against files written into a local FTP root. For each
 * handler it checks which files are fetched into the shared order source folder, which version
 * score is left in Redis and which import handler is logged. Each test seeds a family's last
 * version as a sorted-set score, writes files with put, calls download once, then reads back the
 * files, the scores and the AST_HIST_TASK row. Setup clears the order tables and folders through
 * BossOrderV1JobsTest and opens a Jedis connection. Teardown deletes the files named in names,
 * removes the seeded members and closes the connection.
 */
package com.telnonor.boss;

import static com.telnonor.boss.BossOrderV1JobsTest.SRC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;

import redis.clients.jedis.Jedis;

/**
 * The BOSS order download polls: a file of a seeded family with a higher version is fetched into
 * order.rel.srcPath, its version kept in Redis and (for the group and member files) a download log written
 * for the import handler that takes it.
 */
public class BossOrderDownloadTest extends DaqTestBase {

	/**
	 * Files put here are the ones the handlers find; the assertions then look for them under SRC.
	 */
	private static final String FTP_ROOT = "/tmp/daq/ftp";

	/**
	 * Sorted set of last fetched versions: each member is a file family and its score is the
	 * version number taken from the file name.
	 */
	private static final String REL = Constants.ZKEYS_BOSS_ORDER_REL_FILES;

	/**
	 * Each handler is the Spring bean of the given name, and the tests call only download on it.
	 */
	@Autowired
	@Qualifier("bossEcOrderDownloadHandler")
	private DownloadHandler ecOrder;

	@Autowired
	@Qualifier("boss9105DayGroupInfoDownloadHandler")
	private DownloadHandler day9105;

	@Autowired
	@Qualifier("boss9105MonthGroupInfoDownloadHandler")
	private DownloadHandler month9105;

	@Autowired
	@Qualifier("bossPNDayGroupInfoDownloadHandler")
	private DownloadHandler dayPN;

	@Autowired
	@Qualifier("bossPNUserStatusDayInfoDownloadHandler")
	private DownloadHandler userStatus;

	private Jedis jedis;

	/**
	 * Starts empty so cleanUp deletes nothing when a test never calls put; put replaces the array,
	 * so only the files of the last put are removed.
	 */
	private String[] names = {};

	@Before
	public void clean() throws Exception {
		BossOrderV1JobsTest.cleanOrderTables(jdbc);
		// A new connection per test; cleanUp closes it.
		jedis = JredisClient.getConn();
	}

	@After
	public void cleanUp() {
		for (String name : names) {
			new File(FTP_ROOT, name).delete();
		}
		// Every family a test seeds or expects to be written is removed, so a score left by one
		// test cannot make another test's file look not newer.
		jedis.zrem(Constants.ZKEYS_IOT_EC_ORDER_FILES, "M2MALL_GROUP_667");
		jedis.zrem(REL, "QUERY_GRPSUBS_667", "QUERY_GRPPERSON_667", "QUERY_GRPMEM_668", "9105ALL_GRPSUBS_667", "M2M_GRPMEM_667",
				"BOSS_M2MUSERSTATUS_Z67", "BOSS_M2MUSERSTATUS_M_Z67");
		JredisClient.closeConn(jedis);
	}

	/**
	 * Each file gets one line, "x\n", because only the name drives the fetch; the names are kept
	 * for cleanup and for the names[0] and names[1] checks.
	 */
	private void put(String... files) throws Exception {
		names = files;
		for (String name : files) {
			write(FTP_ROOT, name, "x\n");
		}
	}

	/**
	 * Reads the handler named by the successful download row for one file; Spring's queryForObject
	 * throws when there is no such row or more than one.
	 */
	private String handlerLoggedFor(String name) {
		return jdbc.queryForObject("SELECT TASK_HANDLER FROM AST_HIST_TASK WHERE TASK_PARAMS = ? AND TASK_APPLICATION = 'orderRel'"
				+ " AND STEP = 'download' AND STATE = 'success'", String.class, name);
	}

	@Test
	public void ecOrderFileIsFetchedAndVersioned() throws Exception {
		put("M2MALL_GROUP_667_20240705.0001");
		// The seeded score is a few days below the date in the file name, so the file counts as
		// newer and the score is replaced by that date.
		jedis.zadd(Constants.ZKEYS_IOT_EC_ORDER_FILES, 20240701, "M2MALL_GROUP_667");
		ecOrder.download();
		assertTrue(new File(SRC, "M2MALL_GROUP_667_20240705.0001").exists());
		assertEquals(Double.valueOf(20240705), jedis.zscore(Constants.ZKEYS_IOT_EC_ORDER_FILES, "M2MALL_GROUP_667"));
	}

	@Test
	public void day9105FileIsFetchedForTheDayImport() throws Exception {
		put("QUERY_GRPSUBS_667_20240705101010.0001");
		// Day 9105 names carry a 14-digit timestamp, so the seed uses the same width; midnight of
		// the day before is lower than the file's timestamp.
		jedis.zadd(REL, 20240704000000d, "QUERY_GRPSUBS_667");
		day9105.download();
		assertTrue(new File(SRC, names[0]).exists());
		assertEquals(Double.valueOf(20240705101010d), jedis.zscore(REL, "QUERY_GRPSUBS_667"));
		assertEquals("bossDayOrderInfoImportHandler", handlerLoggedFor(names[0]));
	}

	@Test
	public void month9105FileIsFetchedForTheMonthImport() throws Exception {
		put("9105ALL_GRPSUBS_667_20240701000000.0001");
		jedis.zadd(REL, 20240601000000d, "9105ALL_GRPSUBS_667");
		month9105.download();
		assertTrue(new File(SRC, names[0]).exists());
		assertEquals("bossMonthOrderInfoImportHandler", handlerLoggedFor(names[0]));
	}

	@Test
	public void dayPNFileIsFetchedForTheDayImport() throws Exception {
		put("M2M_GRPMEM_667_20240705101010.0001");
		jedis.zadd(REL, 20240704000000d, "M2M_GRPMEM_667");
		dayPN.download();
		assertTrue(new File(SRC, names[0]).exists());
		assertEquals("bossDayOrderInfoImportHandler", handlerLoggedFor(names[0]));
	}

	@Test
	public void userStatusFileIsVersionedWithoutItsDate() throws Exception {
		// One name has an eight-digit date and one a six-digit month; both drop the date from the
		// family key, and the monthly one is kept under a family with M inserted.
		put("BOSS_M2MUSERSTATUS_20240705_Z67.txt", "BOSS_M2MUSERSTATUS_202406_Z67.txt");
		jedis.zadd(REL, 20240704, "BOSS_M2MUSERSTATUS_Z67");
		jedis.zadd(REL, 202405, "BOSS_M2MUSERSTATUS_M_Z67");
		userStatus.download();
		assertTrue(new File(SRC, names[0]).exists());
		assertEquals(Double.valueOf(20240705), jedis.zscore(REL, "BOSS_M2MUSERSTATUS_Z67"));
		assertEquals("bossDayOrderInfoImportHandler", handlerLoggedFor(names[0]));
		// The monthly file keeps a version of its own, so the later daily one does not hold it back.
		assertTrue(new File(SRC, names[1]).exists());
		assertEquals(Double.valueOf(202406), jedis.zscore(REL, "BOSS_M2MUSERSTATUS_M_Z67"));
	}

	@Test
	public void unseededFamiliesAndVersionsNotHigherAreLeft() throws Exception {
		put("QUERY_GRPPERSON_667_20240705101010.0001", "QUERY_GRPMEM_668_20240705101010.0001");
		// This family's score equals the file's version, so it is not higher; the 668 family is
		// never seeded, so its file is left and no score is made for it.
		jedis.zadd(REL, 20240705101010d, "QUERY_GRPPERSON_667");
		day9105.download();
		assertFalse(new File(SRC, names[0]).exists());
		assertFalse(new File(SRC, names[1]).exists());
		assertEquals(null, jedis.zscore(REL, "QUERY_GRPMEM_668"));
	}
}
