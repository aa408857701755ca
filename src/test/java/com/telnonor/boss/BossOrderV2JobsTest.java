/*
 * Runs the second-version day and full month order relation handlers through LaunchHandler and
 * checks the order tables, the daily statistics, the backup folder and, for the day import, a
 * ZooKeeper path. Setup reuses the first-version table cleanup and also empties the first-run
 * folder. After each test the shared source path constant is set back to the configured value,
 * because a run with count=first changes it. Two tests depend on the day procedure: one renames it
 * so its call fails, then renames it back in finally so later tests find it.
 */
package com.telnonor.boss;

import static com.telnonor.boss.BossOrderV1JobsTest.BACK;
import static com.telnonor.boss.BossOrderV1JobsTest.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.telnonor.DaqTestBase;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;

/**
 * The second version's order relation imports from the dispatch URL, the day one holding a ZooKeeper node
 * while its procedure runs.
 */
public class BossOrderV2JobsTest extends DaqTestBase {

	/**
	 * Loaded from daqConfig on the classpath; a missing key throws MissingResourceException and
	 * the class fails to load.
	 */
	static final ResourceBundle CONFIG = ResourceBundle.getBundle("daqConfig");
	/**
	 * Taken from the bundle, not the constant, so it keeps the configured path even after a first
	 * run has changed the constant.
	 */
	static final String SRC = CONFIG.getString("order.rel.srcPath");
	static final String FIRST = CONFIG.getString("order.rel.first.srcPath");

	@Before
	public void clean() throws Exception {
		BossOrderV1JobsTest.cleanOrderTables(jdbc);
		FileUtils.deleteDirectory(new File(FIRST));
	}

	@After
	public void restoreSourcePath() {
		// A first run points the shared source path at the first-run folder.
		Constants.COMMON_ORDER_REL_LOCAL_SRCPATH = SRC;
	}

	String one(String sql) {
		return jdbc.queryForObject(sql, String.class);
	}

	@Test
	public void dayImportFillsOrderRelationsAndStatistics() throws Exception {
		write(SRC, "QUERY_GRPSUBS_200_20240705.txt",
				"A|EC67001|Group67|1|200|IT|P67001|Prod67|APN67|apn67.gd|dynamic|20240101000000|20240101000000|20991231235959|a|b|c\n");
		write(SRC, "QUERY_GRPMEM_200_20240705.txt",
				"A|EC67001|P67001|13800670001|10.0.0.1|20240101000000|1|x|PKG67|Pkg67|20240101000000|20991231235959|A|NORMAL67|GOTONE|x\n");
		write(SRC, "QUERY_GRPPERSON_200_20240705.txt", "EC67001|P67001|13800670002|GOTONE|20240101000000|20240102000000|NORMAL67|20240103000000|x\n");
		// This name carries a 12-digit date and time, not the 8 digits of the other day files.
		write(SRC, "M2M_PERSON_200_202407050000.0001", "A|13800670005|APN67|PKG67D|Pkg67d|20240101000000||生效|20240101000000||US40|x\n");
		// The status and group order files are dated a day before dateStr, as in the supply test,
		// where these two interfaces are named with yesterday.
		write(SRC, "BOSS_M2MUSERSTATUS_20240704_GZ.txt", "13800670001|US30|20240705101010|x\n");
		write(SRC, "M2MALL_GROUP_200_20240704.0001", "P67001|GPKG67|SUB67001|GroupPkg67|20240101000000|20991231235959|A\n");

		new LaunchHandler("bossDayOrderRelImportHandler", params("dateStr", "20240705")).run();

		assertEquals("apn67.gd", one("SELECT APN_NAME FROM EC_PRODUCT WHERE EC_CODE = 'EC67001'"));
		assertEquals("PKG67", one("SELECT PACKAGE_CODE FROM ORDER_REL WHERE MSISDN = '13800670001'"));
		assertEquals("US30", one("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800670001'"));
		assertEquals("US67", one("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800670002'"));
		assertEquals("US40", one("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800670005'"));
		assertEquals("GPKG67", one("SELECT PACKAGE_CODE FROM EC_ORDER WHERE SUBS_PROD_ID = 'SUB67001'"));
		assertEquals("9105", one("SELECT USER_TYPE FROM GROUP_MEM_INCR_TEMP WHERE MSISDN = '13800670001'"));
		// The statistics row is dated with dateStr and counts the single member row of EC67001.
		assertEquals("1", one("SELECT MEMBER_COUNT FROM ORDER_REL_STAT WHERE STAT_DATE = '2024-07-05' AND EC_CODE = 'EC67001'"));
		// Six files written, six in the backup folder.
		assertEquals(6, new File(BACK).list().length);
		// The node was made under the namespace on the configured ZooKeeper, and removed after the procedure.
		CuratorFramework zk = CuratorFrameworkFactory.newClient(CONFIG.getString("zookeeper.connect"), new RetryOneTime(500));
		zk.start();
		try {
			assertNotNull(zk.checkExists().forPath("/demo/example"));
			assertNull(zk.checkExists().forPath("/demo/example/test"));
		} finally {
			zk.close();
		}
	}

	@Test
	public void supplyRunSkipsStatisticsAndFirstRunTakesCompleteAreas() throws Exception {
		// Names use the real current date, so the first-run selection, which works on today's
		// files, sees them.
		String today = DateTimeUtil.format(new Date(), "yyyyMMdd");
		String yesterday = DateTimeUtil.format(DateTimeUtil.addDays(new Date(), -1), "yyyyMMdd");
		// Area 200 (GZ) gets all five interfaces; three are dated today, and the status and group
		// order files are dated yesterday.
		String[] complete = { "M2M_GRPSUBS_200_" + today + ".0001", "M2M_GRPMEM_200_" + today + ".0001", "M2M_PERSON_200_" + today + ".0001",
				"BOSS_M2MUSERSTATUS_" + yesterday + "_GZ.txt", "M2MALL_GROUP_200_" + yesterday + ".0001" };
		for (String name : complete) {
			// Contents are empty because only the names decide which areas are taken.
			write(SRC, name, "");
		}
		write(SRC, "M2M_GRPSUBS_755_" + today + ".0001", "");
		// Gives the statistics something to count, so the zero count below comes from supply=1 and
		// not from an empty ORDER_REL.
		jdbc.update("INSERT INTO ORDER_REL (MSISDN, EC_CODE) VALUES ('13800670009', 'EC67009')");

		// count=first selects complete areas and switches the source path to the first-run folder;
		// supply=1 skips the statistics.
		new LaunchHandler("bossDayOrderRelImportHandler", params("count", "first", "supply", "1")).run();

		// GZ has all five interfaces and is read from the first-run folder; SZ has one and stays.
		for (String name : complete) {
			assertTrue(name, new File(BACK, name).exists());
		}
		assertTrue(new File(SRC, "M2M_GRPSUBS_755_" + today + ".0001").exists());
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM ORDER_REL_STAT", Integer.class).intValue());
	}

	@Test
	public void failedProcedureSkipsStatistics() throws Exception {
		// Gives the statistics a row to count, so a zero afterwards comes from the failed
		// procedure.
		jdbc.update("INSERT INTO ORDER_REL (MSISDN, EC_CODE) VALUES ('13800670009', 'EC67009')");
		// The procedure is set aside for this run, so its call fails.
		jdbc.execute("ALTER FUNCTION PROC_DAY_ORDER_REL_V2(DATE) RENAME TO PROC_DAY_ORDER_REL_V2_KEPT");
		try {
			new LaunchHandler("bossDayOrderRelImportHandler", params()).run();
		} finally {
			// Restored in finally so a throwing run still leaves the procedure in place for the
			// tests that follow.
			jdbc.execute("ALTER FUNCTION PROC_DAY_ORDER_REL_V2_KEPT(DATE) RENAME TO PROC_DAY_ORDER_REL_V2");
		}
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM ORDER_REL_STAT", Integer.class).intValue());
	}

	@Test
	public void monthImportReplacesOrderRelations() throws Exception {
		jdbc.update("INSERT INTO ORDER_REL (MSISDN, EC_CODE, PACKAGE_CODE) VALUES ('13800679999', 'EC67000', 'OLD')");
		write(SRC, "9105ALL_GRPSUBS_755_20240701000000.0001",
				"EC67002|Group67b|2||IT|P67002|Prod67b|APN67|apn67b.gd|static|20240101000000|20240101000000|20991231235959|a|b|c\n");
		write(SRC, "9105ALL_GRPMEMPERSON_755_20240701000000.0001",
				"EC67002|P67002|13800670003|10.0.0.3|20240101000000|PKG67B|Pkg67b|20240101000000|20991231235959|生效|20240101000000|20240102000000|US10|x\n");
		write(SRC, "M2MALL_PERSON_755_20240701000000.0001", "13800670004|APN67|PKG67C|Pkg67c|20240101000000||生效|20240101000000||US20|x\n");

		// The dateStr given here becomes the UPDATE_DATE of the new order rows.
		new LaunchHandler("bossMonthFullOrderRelImportHandler", params("dateStr", "20240701")).run();

		assertEquals("755", one("SELECT AREA_ID FROM ENTERPRISE_CUSTOMER WHERE EC_CODE = 'EC67002'"));
		assertEquals("2024-07-01", one("SELECT UPDATE_DATE FROM ORDER_REL WHERE MSISDN = '13800670003' AND PACKAGE_CODE = 'PKG67B'"));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM ORDER_REL WHERE PACKAGE_CODE = 'OLD'", Integer.class).intValue());
		assertEquals("US20", one("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800670004'"));
		assertEquals(3, new File(BACK).list().length);
	}
}
