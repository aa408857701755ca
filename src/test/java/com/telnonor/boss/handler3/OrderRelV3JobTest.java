/*
 * Runs the third-version day order relation handler through LaunchHandler. It checks that each
 * BOSS file lands in its monthly FILE_<family>_<MM> table, moves to the backup folder, is logged
 * as a successful task, and reaches the order tables and statistics. One method is both setup and
 * teardown. It resets the source path constant, empties the monthly tables for month 08 and for
 * today's and yesterday's months, and deletes the test rows by their EC9, 1380000100 and SP9 keys.
 * It also deletes files with any listed prefix from the source, first-run and backup folders. run
 * builds the parameter map and launches the handler.
 */
package com.telnonor.boss.handler3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;

/**
 * The day increment of the order relations, third version, from its start (the dispatch URL): the
 * BOSS files waiting in the order relation folder go to the temporary tables and the monthly file
 * tables, then PROC_DAY_ORDER_REL_V3 and the statistics apply them.
 */
public class OrderRelV3JobTest extends DaqTestBase {

	private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("daqConfig");
	/**
	 * Read from the bundle so clean can put the constant back to this value after a first run has
	 * moved it.
	 */
	private static final String SRC = SETTINGS.getString("order.rel.srcPath");
	private static final String FIRST = SETTINGS.getString("order.rel.first.srcPath");
	private static final String BACK = SETTINGS.getString("order.rel.backPath");
	/**
	 * Every file name the tests write starts with one of these, so clean removes the test files
	 * and leaves other files in the three folders.
	 */
	private static final String[] PREFIXES = { "QUERY_GRPSUBS_", "IOT_M2M_GRPSUBS_GD_", "QUERY_GRPMEM_", "M2M_GRPMEM_",
			"QUERY_GRPPERSON_", "IOT_M2M_PERSON_GD_", "IOT_BOSS_M2MUSERSTATUS_", "IOT_M2MALL_GROUP_GD_", "M2M_GRPSUBS_",
			"M2MALL_GROUP_", "M2M_PERSON_", "BOSS_M2MUSERSTATUS_" };
	/**
	 * Order matters: entry i is the family of files[i] in the first test, and each name plus a
	 * two-digit month names a monthly table.
	 */
	private static final String[] FAMILIES = { "QUERY_GRPSUBS", "M2M_GRPSUBS", "QUERY_GRPMEM", "M2M_GRPMEM", "QUERY_GRPPERSON",
			"M2M_PERSON", "M2MUSERSTATUS", "M2MALL_GROUP" };
	/**
	 * Taken once when the class loads so TODAY and YESTERDAY agree in every test.
	 */
	private static final Date NOW = new Date();
	private static final String TODAY = DateFormatUtils.format(NOW, "yyyyMMdd");
	private static final String YESTERDAY = DateFormatUtils.format(DateUtils.addDays(NOW, -1), "yyyyMMdd");

	@Before
	@After
	public void clean() {
		// A first run leaves the first-run folder as the source of every later run in this JVM.
		Constants.COMMON_ORDER_REL_LOCAL_SRCPATH = SRC;
		for (String family : FAMILIES) {
			// Month 08 covers the August-dated files; today's and yesterday's months cover the
			// first-run files, which differ only on the first of a month, and a repeated month is
			// just emptied twice.
			for (String month : new String[] { "08", TODAY.substring(4, 6), YESTERDAY.substring(4, 6) }) {
				jdbc.update("DELETE FROM FILE_" + family + "_" + month);
			}
		}
		jdbc.update("DELETE FROM ENTERPRISE_CUSTOMER WHERE EC_CODE LIKE 'EC9%'");
		jdbc.update("DELETE FROM EC_PRODUCT WHERE EC_CODE LIKE 'EC9%'");
		jdbc.update("DELETE FROM ORDER_REL WHERE MSISDN LIKE '1380000100%'");
		jdbc.update("DELETE FROM MEMBER_STATUS WHERE MSISDN LIKE '1380000100%'");
		jdbc.update("DELETE FROM EC_ORDER WHERE SUBS_PROD_ID LIKE 'SP9%'");
		jdbc.update("DELETE FROM ORDER_REL_STAT WHERE EC_CODE LIKE 'EC9%'");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'orderRel'");
		jdbc.update("DELETE FROM SYS_DICT_DATA WHERE DICT_TYPE_CODE = 'ACCOUNT_STATUS'");
		// Emptied entirely, not by key, so the single trade the first test adds is the only one.
		jdbc.update("DELETE FROM IOT_TRADE");
		for (String folder : new String[] { SRC, FIRST, BACK }) {
			// listFiles returns null for a missing folder, and the loop condition stops at once in
			// that case.
			File[] files = new File(folder).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				for (String prefix : PREFIXES) {
					if (files[i].getName().startsWith(prefix)) {
						files[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Keys and values alternate as in params; an odd count throws at the last key, and no
	 * arguments launch the handler with an empty map.
	 */
	private static void run(String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		new LaunchHandler("bossDayOrderRelImportHandlerv3", params).run();
	}

	/**
	 * A single-row integer query; a missing row throws, and a null value would fail on intValue.
	 */
	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args).intValue();
	}

	@Test
	public void dayFilesReachMonthlyTablesAndOrderRelations() throws Exception {
		// Maps the status text used by the group-member and person rows to run code US10.
		jdbc.update("INSERT INTO SYS_DICT_DATA VALUES ('ACCOUNT_STATUS', 'US10', '正常')");
		// The group row of EC9002 gives this trade name as its trade, which the import resolves to
		// trade id T9.
		jdbc.update("INSERT INTO IOT_TRADE VALUES ('T9', 'PN', '农业')");
		String[][] files = {
				{ "QUERY_GRPSUBS_200_20240805.txt",
						"1|EC9001|Group A|A|200|01农业|P9105|Prod|APN1|cmiot|IPV4|20240101000000|20240102000000||T|apply|20240805101010|" },
				{ "IOT_M2M_GRPSUBS_GD_20240805.txt", "1|EC9002|Group B|A|755|农业|P9002|Prod|20240101000000|20240102000000|20991231000000|20240805101010|" },
				{ "QUERY_GRPMEM_200_20240805.txt",
						"1|EC9001|P9105|13800001001|10.0.0.1|20240805101010|T1|SP91|PK91|Pkg|20240801000000|20991231000000|normal|正常|B1|20240805101010|" },
				{ "M2M_GRPMEM_GD_20240805.txt",
						"1|EC9002|P9002|13800001002|cmiot|20240801000000|PK92|Pkg2|SP92|20240801000000||生效|20240805101010|755|" },
				{ "QUERY_GRPPERSON_200_20240805.txt", "EC9001|P9105|13800001001|B1|20240101000000|20240102000000|正常|20240805101010|" },
				{ "IOT_M2M_PERSON_GD_20240805.txt",
						"1|13800001003|cmiot|PK93|Pkg3|SP93|20240101000000||生效|20240805101010|20240101000000|20240102000000|US30|20240805101010|755|" },
				{ "IOT_BOSS_M2MUSERSTATUS_20240805_GD.txt", "13800001004|US40|20240805101010|200|" },
				{ "IOT_M2MALL_GROUP_GD_20240805.txt", "P9002|PK92|SP91|Pkg2|20240101000000|20991231000000|1|GZ|" } };
		// Each file holds one row, so each monthly table check below expects exactly one row.
		for (String[] file : files) {
			write(SRC, file[0], file[1] + "\n");
		}

		run();

		for (int i = 0; i < files.length; i++) {
			// The file name is the DATA_SOURCE key, tying each monthly row to the file it came
			// from.
			assertEquals(files[i][0], 1, count("SELECT COUNT(*) FROM FILE_" + FAMILIES[i] + "_08 WHERE DATA_SOURCE = ?", files[i][0]));
			assertTrue(files[i][0], new File(BACK, files[i][0]).exists());
			assertFalse(files[i][0], new File(SRC, files[i][0]).exists());
			assertEquals(files[i][0], "success",
					jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_PARAMS = ?", String.class, files[i][0]));
		}
		assertEquals("T9", jdbc.queryForObject("SELECT TRADE_ID FROM GROUP_INCR_TEMP WHERE EC_CODE = 'EC9002'", String.class));
		assertEquals("P9105", jdbc.queryForObject("SELECT PRODUCT_CODE FROM FILE_QUERY_GRPMEM_08", String.class));
		assertEquals(2, count("SELECT COUNT(*) FROM ENTERPRISE_CUSTOMER WHERE EC_CODE IN ('EC9001', 'EC9002')"));
		// The group rows carry an order and a cancel date: they are the product's start and end.
		assertEquals("2024-01-02 2099-12-31", jdbc.queryForObject(
				"SELECT TO_CHAR(START_DATE, 'YYYY-MM-DD') || ' ' || TO_CHAR(END_DATE, 'YYYY-MM-DD') FROM EC_PRODUCT WHERE EC_CODE = 'EC9002'", String.class));
		assertEquals("PK91", jdbc.queryForObject("SELECT PACKAGE_CODE FROM ORDER_REL WHERE MSISDN = '13800001001'", String.class));
		assertEquals("N", jdbc.queryForObject("SELECT STATUS FROM ORDER_REL WHERE MSISDN = '13800001002'", String.class));
		assertEquals("US10", jdbc.queryForObject("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800001001'", String.class));
		assertEquals("US30", jdbc.queryForObject("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800001003'", String.class));
		assertEquals("US40", jdbc.queryForObject("SELECT RUN_CODE FROM MEMBER_STATUS WHERE MSISDN = '13800001004'", String.class));
		assertEquals("PK92", jdbc.queryForObject("SELECT PACKAGE_CODE FROM EC_ORDER WHERE SUBS_PROD_ID = 'SP91'", String.class));
		// No dateStr was given, so the statistics are dated today; EC9001 has one member.
		assertEquals(1, count("SELECT MEMBER_COUNT FROM ORDER_REL_STAT WHERE EC_CODE = 'EC9001' AND STAT_DATE = CURRENT_DATE"));
	}

	@Test
	public void fileAlreadyInItsMonthlyTableStillFeedsTheDay() throws Exception {
		String name = "QUERY_GRPMEM_200_20240806.txt";
		// A row already keyed by this file name makes the file count as loaded into its monthly
		// table.
		jdbc.update("INSERT INTO FILE_QUERY_GRPMEM_08 (ID, DATA_SOURCE) VALUES ('x', ?)", name);
		write(SRC, name, "1|EC9003|P9105|13800001005||||SP95|PK95|Pkg|20240801000000|||US10|B1||\n");

		run();

		// Still one row, so the file is not loaded again into the monthly table, though its rows
		// reach ORDER_REL below.
		assertEquals(1, count("SELECT COUNT(*) FROM FILE_QUERY_GRPMEM_08"));
		assertEquals("PK95", jdbc.queryForObject("SELECT PACKAGE_CODE FROM ORDER_REL WHERE MSISDN = '13800001005'", String.class));
		// The status has no dictionary entry: the member is kept with US10.
		assertEquals("US10", jdbc.queryForObject("SELECT RUN_CODE FROM GROUP_MEM_INCR_TEMP WHERE MSISDN = '13800001005'", String.class));
		assertTrue(new File(BACK, name).exists());
	}

	@Test
	public void dateStrBackfillsThatDayAndSupplySkipsTheStatistics() throws Exception {
		// The cancel date of this group order row is blank.
		write(SRC, "IOT_M2MALL_GROUP_GD_20240807.txt", "P9002|PK96|SP96|Pkg6|20240101000000||1|GZ|\n");

		// dateStr sets the update date the order gets; supply=1 leaves no statistics row for that
		// day.
		run("dateStr", "20240102", "supply", "1");

		assertEquals("2024-01-02", jdbc.queryForObject("SELECT UPDATE_DATE FROM EC_ORDER WHERE SUBS_PROD_ID = 'SP96'", String.class));
		assertEquals(0, count("SELECT COUNT(*) FROM ORDER_REL_STAT WHERE STAT_DATE = DATE '2024-01-02'"));
	}

	@Test
	public void failedProcedureSkipsStatistics() throws Exception {
		// Gives the statistics a member of EC9009 to count, so a zero afterwards comes from the
		// failed procedure.
		jdbc.update("INSERT INTO ORDER_REL (MSISDN, EC_CODE) VALUES ('13800001009', 'EC9009')");
		// The procedure is set aside for this run, so its call fails.
		jdbc.execute("ALTER FUNCTION PROC_DAY_ORDER_REL_V3(DATE) RENAME TO PROC_DAY_ORDER_REL_V3_KEPT");
		try {
			run();
		} finally {
			// Restored in finally so a throwing run still leaves the procedure for later tests.
			jdbc.execute("ALTER FUNCTION PROC_DAY_ORDER_REL_V3_KEPT(DATE) RENAME TO PROC_DAY_ORDER_REL_V3");
		}
		assertEquals(0, count("SELECT COUNT(*) FROM ORDER_REL_STAT WHERE EC_CODE = 'EC9009'"));
	}

	@Test
	public void firstRunTakesOnlyTheAreasWhoseFilesAreCompleteAndLoadsTheBssNames() throws Exception {
		// 755 (SZ) has both interfaces, 756 (ZH) only one; GD is never taken.
		String[][] complete = {
				{ "M2M_GRPSUBS_755_" + TODAY + ".txt", "1|EC9004|Group D|A|755|农业|P9004|Prod|20240101000000|20240102000000||20240805101010|" },
				{ "M2MALL_GROUP_755_" + YESTERDAY + ".txt", "P9004|PK94|SP94|Pkg4|20240101000000|20991231000000|1|SZ|" } };
		// Area 756 has only its group file, and the GD files belong to no numbered area; all three
		// must stay in SRC.
		String[] kept = { "M2M_GRPSUBS_756_" + TODAY + ".txt", "M2M_GRPSUBS_GD_" + TODAY + ".txt", "M2MALL_GROUP_GD_" + YESTERDAY + ".txt" };
		for (String[] file : complete) {
			write(SRC, file[0], file[1] + "\n");
		}
		for (String name : kept) {
			write(SRC, name, "");
		}
		// The member files of the area are read from the first-run folder as they are.
		String[][] members = {
				{ "M2M_GRPMEM_755_" + TODAY + ".txt",
						"1|EC9004|P9004|13800001006|cmiot|20240801000000|PK94|Pkg4|SP94|20240801000000||生效|20240805101010|755|" },
				{ "M2M_PERSON_755_" + TODAY + ".txt",
						"1|13800001007|cmiot|PK94|Pkg4|SP94|20240101000000||生效|20240805101010|20240101000000|20240102000000|US30|20240805101010|" },
				{ "BOSS_M2MUSERSTATUS_" + TODAY + "_SZ.txt", "13800001008|US40|20240805101010|755|" } };
		for (String[] file : members) {
			// Written to FIRST, not SRC; only SRC's group files decide which areas are complete.
			write(FIRST, file[0], file[1] + "\n");
		}

		// count=first switches the shared source path to the first-run folder; clean puts it back
		// after the test.
		run("count", "first");

		for (String[] file : complete) {
			assertFalse(file[0], new File(SRC, file[0]).exists());
			assertTrue(file[0], new File(BACK, file[0]).exists());
		}
		String[][] loaded = { complete[0], complete[1], members[0], members[1], members[2] };
		String[] families = { "M2M_GRPSUBS", "M2MALL_GROUP", "M2M_GRPMEM", "M2M_PERSON", "M2MUSERSTATUS" };
		for (int i = 0; i < loaded.length; i++) {
			// Entry 1 is the group order file named with yesterday, so its monthly table is
			// yesterday's month; the others use today's.
			String month = (i == 1 ? YESTERDAY : TODAY).substring(4, 6);
			assertEquals(loaded[i][0], 1, count("SELECT COUNT(*) FROM FILE_" + families[i] + "_" + month + " WHERE DATA_SOURCE = ?", loaded[i][0]));
		}
		for (String name : kept) {
			assertTrue(name, new File(SRC, name).exists());
		}
	}
}
