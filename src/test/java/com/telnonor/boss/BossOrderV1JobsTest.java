/*
 * Runs the first-version day and month order imports through LaunchHandler on files written into
 * the shared source folder. It then checks the order tables, member status, download log rows,
 * Redis cluster keys and which files moved to the backup folder. cleanOrderTables empties both
 * folders and the order tables, and it seeds one ACCOUNT_STATUS entry that maps NORMAL67 to US67.
 * The other test classes in this package call it from their own setup. The after-method deletes
 * the cluster keys the day import writes. SRC, BACK and params are also used by the download and
 * second-version tests.
 */
package com.telnonor.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;

import redis.clients.jedis.JedisCluster;

/**
 * The first version's order imports from the dispatch URL: order files in order.rel.srcPath go through the
 * temporary tables and the day or month procedure into the order relations, with snapshots in the Redis cluster.
 */
public class BossOrderV1JobsTest extends DaqTestBase {

	/**
	 * Read once when the class loads, so later changes to the constant, such as by a first run, do
	 * not change SRC here.
	 */
	static final String SRC = Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
	static final String BACK = Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;

	@Before
	public void clean() throws Exception {
		cleanOrderTables(jdbc);
	}

	@After
	public void cleanRedis() throws Exception {
		// The connection is closed in finally so a failing delete does not leave it open.
		JedisCluster cluster = JedisClusterDataSource.getJedisClusterConnections();
		try {
			cluster.hdel(Constants.KEYS_PRODUCT_APN_REL, "P67001");
			for (String key : new String[] { "ec:msisdns:EC67001", "msisdn:info:13800670001", "msisdn:info:13800670002",
					"msisdn:packages:13800670001:P67001", "msisdn:packages:13800670006:P67001", "msisdn:apns:13800670006" }) {
				cluster.del(key);
			}
		} finally {
			cluster.close();
		}
	}

	static void cleanOrderTables(JdbcTemplate jdbc) throws Exception {
		// FileUtils.deleteDirectory returns quietly when the folder is missing, so a first test
		// run needs no existing folders.
		FileUtils.deleteDirectory(new File(SRC));
		FileUtils.deleteDirectory(new File(BACK));
		// The table names come from this fixed list only; every row is removed, not just the
		// test's own rows.
		for (String table : new String[] { "ORDER_REL", "EC_PRODUCT", "MEMBER_STATUS", "ENTERPRISE_CUSTOMER", "ORDER_REL_STAT", "EC_ORDER" }) {
			jdbc.update("DELETE FROM " + table);
		}
		// Only the orderRel download log is cleared, so the success counts in the tests see this
		// run's rows alone.
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'orderRel'");
		// Deleting before inserting keeps exactly one ACCOUNT_STATUS row however many tests run;
		// NORMAL67 is the status text the member files use and US67 the run code it maps to.
		jdbc.update("DELETE FROM SYS_DICT_DATA WHERE DICT_TYPE_CODE = 'ACCOUNT_STATUS'");
		jdbc.update("INSERT INTO SYS_DICT_DATA VALUES ('ACCOUNT_STATUS', 'US67', 'NORMAL67')");
	}

	/**
	 * Pairs the arguments in order as key then value: params("dateStr", "20240705") gives one
	 * entry, params() an empty map, and an odd count throws ArrayIndexOutOfBoundsException at the
	 * last key.
	 */
	static Map<String, String> params(String... kv) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		return params;
	}

	/**
	 * Single row, single column, read as a string; zero or several rows make Spring throw, which
	 * fails the test.
	 */
	String one(String sql, Object... args) {
		return jdbc.queryForObject(sql, String.class, args);
	}

	@Test
	public void dayImportFillsOrderRelations() throws Exception {
		// The second line has two fields only, so the import must pass over a malformed row
		// without stopping the file.
		write(SRC, "QUERY_GRPSUBS_200_20240705.txt",
				"A|EC67001|Group67|1|200|IT|P67001|Prod67|APN67|apn67.gd|dynamic|20240101000000|20240101000000|20991231235959|a|b|c\nbad|row\n");
		write(SRC, "QUERY_GRPMEM_200_20240705.txt",
				"A|EC67001|P67001|13800670001|10.0.0.1|20240101000000|1|x|PKG67|Pkg67|20240101000000|20991231235959|A|NORMAL67|GOTONE|x\n");
		// The status text in this row is the one the import turns into STATUS N in ORDER_REL, as
		// the check below shows.
		write(SRC, "M2M_GRPMEM_200_20240705.0001", "A|EC67001|P67001|13800670006|apn67pn|20240101000000|PKG67E|Pkg67e|20240101000000||生效|x\n");
		// This person row gives NORMAL67 as its status, which the seeded dictionary maps to run
		// code US67.
		write(SRC, "QUERY_GRPPERSON_200_20240705.txt", "EC67001|P67001|13800670002|GOTONE|20240101000000|20240102000000|NORMAL67|20240103000000|x\n");
		write(SRC, "BOSS_M2MUSERSTATUS_20240705_GZ.txt", "13800670001|US30|20240705101010|x\n");

		// run is called on this thread, so all tables, keys and folders below are already updated;
		// dateStr sets the UPDATE_DATE the order rows get.
		new LaunchHandler("bossDayOrderInfoImportHandler", params("dateStr", "20240705")).run();

		assertEquals("2", one("SELECT COMPANY_ID FROM ENTERPRISE_CUSTOMER WHERE EC_CODE = 'EC67001' AND AREA_ID = 200"));
		assertEquals("apn67.gd", one("SELECT APN_NAME FROM EC_PRODUCT WHERE EC_CODE = 'EC67001' AND PRODUCT_CODE = 'P67001'"));
		assertEquals("2024-07-05", one("SELECT UPDATE_DATE FROM ORDER_REL WHERE MSISDN = '13800670001' AND PACKAGE_CODE = 'PKG67'"));
		// The status file comes after the member files, so its run code wins.
		assertEquals("US30", one("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800670001'"));
		assertEquals("US67", one("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800670002'"));
		assertEquals("N", one("SELECT STATUS FROM ORDER_REL WHERE MSISDN = '13800670006' AND PACKAGE_CODE = 'PKG67E'"));
		// Five success rows, one for each file written above.
		assertEquals(5, jdbc.queryForObject("SELECT COUNT(*) FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'orderRel' AND STATE = 'success'",
				Integer.class).intValue());
		JedisCluster cluster = JedisClusterDataSource.getJedisClusterConnections();
		try {
			assertEquals("apn67.gd", cluster.hget(Constants.KEYS_PRODUCT_APN_REL, "P67001"));
			assertNotNull(cluster.zscore("ec:msisdns:EC67001", "13800670001:P67001"));
			assertNotNull(cluster.zscore("msisdn:apns:13800670006", "apn67pn"));
			assertEquals("US30", cluster.hget("msisdn:info:13800670001", "runCode"));
			assertEquals("US67", cluster.hget("msisdn:info:13800670002", "runCode"));
		} finally {
			cluster.close();
		}
		// All five files leave SRC for BACK, including the one holding a bad row.
		assertEquals(5, new File(BACK).list().length);
		assertEquals(0, new File(SRC).list().length);
	}

	@Test
	public void monthImportReplacesOrderRelations() throws Exception {
		// This row belongs to no file, so its absence afterwards shows the month run replaces
		// ORDER_REL instead of merging into it.
		jdbc.update("INSERT INTO ORDER_REL (MSISDN, EC_CODE, PACKAGE_CODE) VALUES ('13800679999', 'EC67000', 'OLD')");
		// The fourth field, the area, is left blank here.
		write(SRC, "9105ALL_GRPSUBS_755_20240701000000.0001",
				"EC67002|Group67b|2||IT|P67002|Prod67b|APN67|apn67b.gd|static|20240101000000|20240101000000|20991231235959|a|b|c\n");
		write(SRC, "9105ALL_GRPMEMPERSON_755_20240701000000.0001",
				"EC67002|P67002|13800670003|10.0.0.3|20240101000000|PKG67B|Pkg67b|20240101000000|20991231235959|生效|20240101000000|20240102000000|US10|x\n");
		write(SRC, "M2MALL_PERSON_755_20240701000000.0001", "13800670004|APN67|PKG67C|Pkg67c|20240101000000||生效|20240101000000||US20|x\n");

		// No dateStr is passed, so the update date comes from the month alone.
		new LaunchHandler("bossMonthOrderInfoImportHandler", params()).run();

		// A blank area falls back to the area id in the file name (755, SZ).
		assertEquals("755", one("SELECT AREA_ID FROM ENTERPRISE_CUSTOMER WHERE EC_CODE = 'EC67002'"));
		assertEquals("N", one("SELECT STATUS FROM ORDER_REL WHERE MSISDN = '13800670003' AND PACKAGE_CODE = 'PKG67B'"));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM ORDER_REL WHERE PACKAGE_CODE = 'OLD'", Integer.class).intValue());
		// Without dateStr the month starts on its first day.
		assertTrue(one("SELECT UPDATE_DATE FROM EC_PRODUCT WHERE EC_CODE = 'EC67002'").endsWith("-01"));
		assertEquals("US10", one("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800670003'"));
		assertEquals("US20", one("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800670004'"));
		assertEquals(3, new File(BACK).list().length);
	}

	@Test
	public void unknownStatusAndWrongRowsAreSkipped() throws Exception {
		// UNKNOWN has no ACCOUNT_STATUS entry, and the second line is too short to be a person
		// row.
		write(SRC, "QUERY_GRPPERSON_200_20240705.txt", "EC67001|P67001|13800670002|GOTONE|||UNKNOWN||x\nshort|row\n");
		// The first member row has an unknown status; the second is a D row whose number has 12
		// digits.
		write(SRC, "QUERY_GRPMEM_200_20240705.txt",
				"A|EC67001|P67001|13800670001|ip||1|x|PKG67|Pkg67|||A|UNKNOWN|GOTONE|x\nD|EC67001|P67001|138006700011|ip||1|x|PKG68|Pkg68|||A||GOTONE|x\n");
		write(SRC, "M2M_GRPSUBS_200_20240705.0001",
				"short|row\nA|EC67003|Group67c|1|200|IT|P67003|Prod67c|20240101000000|20240101000000|20991231235959|x\n");

		// A four-character dateStr is given on purpose to take the fallback to today.
		new LaunchHandler("bossDayOrderInfoImportHandler", params("dateStr", "2024")).run();

		// A group row of the wrong width is skipped and the rows after it are still read.
		assertEquals("P67003", one("SELECT PRODUCT_CODE FROM GROUP_INCR_TEMP WHERE EC_CODE = 'EC67003'"));
		// A member file row with an unknown status is dropped; a package row keeps the default run code.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM MEMBER_STATUS", Integer.class).intValue());
		assertEquals("US10", one("SELECT RUN_CODE FROM GROUP_MEM_INCR_TEMP WHERE MSISDN = '13800670001'"));
		// Numbers longer than 11 digits are left out; a dateStr that is not 8 long means today.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM ORDER_REL", Integer.class).intValue());
		// The date is compared inside the database against CURRENT_DATE, so the test needs no date
		// of its own.
		assertEquals(Boolean.TRUE, jdbc.queryForObject("SELECT UPDATE_DATE = CURRENT_DATE FROM ORDER_REL", Boolean.class));
	}
}
