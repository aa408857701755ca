/*
 * Each test drives one BOSS interface file job end to end: it writes a pipe-delimited file into
 * the order relation source folder, starts the named handler bean through LaunchHandler, and reads
 * the loaded row back from the family's "_07" table by DATA_SOURCE, which holds the file name.
 * assertLoaded then checks that the file moved to the backup folder and that AST_HIST_TASK holds a
 * success row for that file and job. Every file name here is dated in July, matching the "_07"
 * tables that clean empties. The last four tests cover rows that are skipped, a suffixed name, a
 * file loaded twice and a bad date.
 */
package com.telnonor.boss.handler4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.telnonor.DaqTestBase;
import com.telnonor.base.utils.AESUtil;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;

/**
 * The BOSS interface file jobs (handler4) from their start, the dispatch URL: each loads the files of
 * its family waiting in the order relation folder into the family's monthly table.
 */
public class Handler4JobsTest extends DaqTestBase {

	/**
	 * Table name stems; clean empties FILE_<stem>_07 for each one, and the tests read the same
	 * tables.
	 */
	private static final String[] FAMILIES = { "QUERY_GRPMEM", "QUERY_GRPPERSON", "QUERY_GRPSUBS", "M2M_GRPMEM", "M2M_GRPSUBS",
			"M2M_PERSON", "M2MUSERSTATUS", "M2MALL_GROUP" };
	/**
	 * Name prefixes of the files these tests write; clean deletes any file in either folder that
	 * starts with one of them.
	 */
	private static final String[] PREFIXES = { "QUERY_GRPMEM_", "QUERY_GRPPERSON_", "QUERY_GRPSUBS_", "M2M_GRPMEM_GD_",
			"IOT_M2M_GRPSUBS_GD_", "IOT_M2M_PERSON_GD_", "IOT_BOSS_M2MUSERSTATUS_", "IOT_M2MALL_GROUP_GD_" };

	/**
	 * Running clean both before and after each test means data left by a crashed earlier run
	 * cannot affect the first test, and each test leaves nothing behind for the next.
	 */
	@Before
	@After
	public void clean() {
		for (String family : FAMILIES) {
			jdbc.update("DELETE FROM FILE_" + family + "_07");
		}
		// The eight job names listed here are exactly the ones the tests pass to assertLoaded.
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION IN ('dealQueryGrpmem', 'dealQueryGrpperson', 'dealQueryGrpsubs',"
				+ " 'dealM2mGrpmem', 'dealM2mGrpsubs', 'dealM2mPerson', 'dealM2mUserStatus', 'dealIotM2mAllGroup')");
		// The dictionary is emptied so that the only status mapping is the one the grpperson test
		// inserts itself.
		jdbc.update("DELETE FROM SYS_DICT_DATA WHERE DICT_TYPE_CODE = 'ACCOUNT_STATUS'");
		for (String folder : new String[] { Constants.COMMON_ORDER_REL_LOCAL_SRCPATH, Constants.COMMON_ORDER_REL_LOCAL_BACKPATH }) {
			// listFiles returns null when the folder does not exist, and the null check in the
			// loop condition covers that case.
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

	/** Puts the file in the source folder and starts the job as the dispatch URL does. */
	private void dispatch(String bean, String name, String content) throws Exception {
		write(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH, name, content);
		// run is called on this thread, and the assertions that follow expect the load to be
		// finished when it returns.
		new LaunchHandler(bean, Collections.<String, String>emptyMap()).run();
	}

	/** The file was moved to the backup folder and its load logged as a success. */
	private void assertLoaded(String name, String application) {
		assertTrue(new File(Constants.COMMON_ORDER_REL_LOCAL_BACKPATH, name).exists());
		assertFalse(new File(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH, name).exists());
		// queryForObject throws unless exactly one row matches, so a duplicate history row for the
		// same file and job also fails the test.
		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_PARAMS = ? AND TASK_APPLICATION = ?",
				String.class, name, application));
	}

	private Map<String, Object> row(String table, String name) {
		// queryForMap also needs exactly one matching row; Spring returns a case-insensitive map,
		// so the upper-case column keys used by the tests match whatever case the database
		// reports.
		return jdbc.queryForMap("SELECT * FROM " + table + " WHERE DATA_SOURCE = ?", name);
	}

	@Test
	public void queryGrpmemLoadsMembers() throws Exception {
		String name = "QUERY_GRPMEM_200_20240705.txt";
		dispatch("queryGrpmemHandler", name,
				"1|EC01|P01|13800000001|10.0.0.1|20240705101010|T1|SP01|PK01|Pkg|20240701000000||normal|US10|B1|20240705101010|\n");
		Map<String, Object> row = row("FILE_QUERY_GRPMEM_07", name);
		assertEquals("13800000001", row.get("MSISDN"));
		assertEquals("US10", row.get("RUN_CODE"));
		// Only the length of the generated ID is checked, since its value differs on every run.
		assertEquals(32, ((String) row.get("ID")).length());
		// The expected value is midnight of 2024-07-05, the day given both in the file name and in
		// the row's 20240705101010 field, so the time of day is not kept in this column.
		assertEquals("2024-07-05 00:00:00.0", row.get("CREATE_DATE").toString());
		assertEquals("2024-07-01 00:00:00.0", row.get("START_DATE").toString());
		// END_DATE comes from the empty field after 20240701000000; an empty field is stored as
		// NULL rather than as an empty string.
		assertNull(row.get("END_DATE"));
		assertLoaded(name, "dealQueryGrpmem");
	}

	@Test
	public void queryGrppersonMapsStatusThroughDictionary() throws Exception {
		// This maps the file's status "00" to the run code US10.
		jdbc.update("INSERT INTO SYS_DICT_DATA VALUES ('ACCOUNT_STATUS', 'US10', '00')");
		String name = "QUERY_GRPPERSON_200_20240705.txt";
		// The second row has status 99, which the dictionary does not hold, and its date fields
		// are empty.
		dispatch("queryGrppersonHandler", name,
				"EC01|P01|13800000002|B1|20240101000000|20240102000000|00|20240103000000|\n"
						+ "EC01|P01|13800000003|B1|||99||\n");
		assertEquals("US10", jdbc.queryForObject("SELECT RUN_CODE FROM FILE_QUERY_GRPPERSON_07 WHERE MSISDN = '13800000002'", String.class));
		// A status the dictionary does not know leaves RUN_CODE empty.
		assertNull(jdbc.queryForObject("SELECT RUN_CODE FROM FILE_QUERY_GRPPERSON_07 WHERE MSISDN = '13800000003'", String.class));
		assertLoaded(name, "dealQueryGrpperson");
	}

	@Test
	public void queryGrpsubsStoresGroupNameEncrypted() throws Exception {
		String name = "QUERY_GRPSUBS_200_20240705.txt";
		dispatch("queryGrpsubsHandler", name,
				"1|EC01|Group one|A|200|T01|P01|Prod|APN1|cmiot|IPV4|20240101000000|20240102000000||T|apply|20240705101010|\n");
		Map<String, Object> row = row("FILE_QUERY_GRPSUBS_07", name);
		// The assertion holds only if Encrypt16 gives the same output every time for the same
		// input and key.
		assertEquals(AESUtil.Encrypt16("Group one", Constants.AES_KEY), row.get("EC_NAME"));
		assertEquals("cmiot", row.get("APN_NAME"));
		// CANCEL_DATE comes from the empty field that follows the two dates 20240101000000 and
		// 20240102000000.
		assertNull(row.get("CANCEL_DATE"));
		assertLoaded(name, "dealQueryGrpsubs");
	}

	@Test
	public void m2mGrpmemLoadsMembers() throws Exception {
		String name = "M2M_GRPMEM_GD_20240705.txt";
		dispatch("m2mGrpmemHandler", name,
				"1|EC01|P01|13800000004|cmiot|20240101000000|PK01|Pkg|SP01|20240101000000||1|20240705101010|GZ|\n");
		Map<String, Object> row = row("FILE_M2M_GRPMEM_07", name);
		assertEquals("cmiot", row.get("APN_NAME"));
		assertEquals("GZ", row.get("AREA_CODE"));
		assertEquals("2024-07-05 00:00:00.0", row.get("CREATE_DATE").toString());
		assertLoaded(name, "dealM2mGrpmem");
	}

	@Test
	public void m2mGrpsubsLoadsGroups() throws Exception {
		String name = "IOT_M2M_GRPSUBS_GD_20240705.txt";
		dispatch("m2mGrpsubsHandler", name, "1|EC01|Group one|A|GZ|T01|P01|Prod|20240101000000|20240102000000||20240705101010|\n");
		Map<String, Object> row = row("FILE_M2M_GRPSUBS_07", name);
		assertEquals(AESUtil.Encrypt16("Group one", Constants.AES_KEY), row.get("EC_NAME"));
		// ORDER_DATE is the second of the two dates in the row, 20240102000000.
		assertEquals("2024-01-02 00:00:00.0", row.get("ORDER_DATE").toString());
		assertLoaded(name, "dealM2mGrpsubs");
	}

	@Test
	public void m2mPersonLoadsNumbers() throws Exception {
		String name = "IOT_M2M_PERSON_GD_20240705.txt";
		dispatch("m2mPersonHandler", name,
				"1|13800000005|cmiot|PK01|Pkg|SP01|20240101000000||1|20240705101010|20240101000000|20240102000000|US10|20240103000000|GZ|\n");
		Map<String, Object> row = row("FILE_M2M_PERSON_07", name);
		assertEquals("13800000005", row.get("MSISDN"));
		// RUN_CODE_TIME comes from 20240103000000, the field right after the run code US10.
		assertEquals("2024-01-03 00:00:00.0", row.get("RUN_CODE_TIME").toString());
		assertLoaded(name, "dealM2mPerson");
	}

	@Test
	public void m2mUserStatusLoadsStatuses() throws Exception {
		String name = "IOT_BOSS_M2MUSERSTATUS_20240705.txt";
		dispatch("m2mUserStatusHandler", name, "13800000006|US30|20240705101010|GZ|\n");
		Map<String, Object> row = row("FILE_M2MUSERSTATUS_07", name);
		assertEquals("US30", row.get("RUN_CODE"));
		// Unlike CREATE_DATE in the other tables, this column keeps the time of day from
		// 20240705101010.
		assertEquals("2024-07-05 10:10:10.0", row.get("RUN_CODE_TIME").toString());
		assertLoaded(name, "dealM2mUserStatus");
	}

	@Test
	public void iotM2mAllGroupLoadsOrders() throws Exception {
		String name = "IOT_M2MALL_GROUP_GD_20240705.txt";
		// Rows of this family have no leading sequence field, so SUBSPRODID is the third field.
		dispatch("iotM2mAllGroupHandler", name, "P01|PK01|SP01|Pkg|20240101000000||1|GZ|\n");
		Map<String, Object> row = row("FILE_M2MALL_GROUP_07", name);
		assertEquals("SP01", row.get("SUBSPRODID"));
		assertNull(row.get("END_DATE"));
		assertLoaded(name, "dealIotM2mAllGroup");
	}

	@Test
	public void rowsOfWrongWidthAndBlankLinesAreSkipped() throws Exception {
		String name = "IOT_BOSS_M2MUSERSTATUS_20240706.txt";
		// The first line has four fields and is loaded, the blank line is skipped, and the last
		// line has three fields because its time is missing, so it is skipped as well. The file is
		// dated the 6th but still lands in the _07 table.
		dispatch("m2mUserStatusHandler", name, "13800000007|US30|20240706101010|GZ|\n\n13800000008|US30|GZ|\n");
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM FILE_M2MUSERSTATUS_07", Integer.class).intValue());
		// The count logged is the rows loaded.
		assertEquals("插入数据1条!", jdbc.queryForObject("SELECT REASON FROM AST_HIST_TASK WHERE TASK_PARAMS = ?", String.class, name));
	}

	@Test
	public void fileNamedWithASuffixIsMovedUnderItsWholeName() throws Exception {
		// The "-01" after the date has to stay part of the name when the file is moved to the
		// backup folder.
		String name = "IOT_M2MALL_GROUP_GD_20240709-01.txt";
		dispatch("iotM2mAllGroupHandler", name, "P01|PK01|SP01|Pkg|20240101000000||1|GZ|\n");
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM FILE_M2MALL_GROUP_07", Integer.class).intValue());
		assertTrue(new File(Constants.COMMON_ORDER_REL_LOCAL_BACKPATH, name).exists());
		assertFalse(new File(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH, name).exists());
	}

	@Test
	public void fileLoadedBeforeIsRefusedAndLeftInPlace() throws Exception {
		String name = "IOT_M2MALL_GROUP_GD_20240707.txt";
		// A row that already carries this file name as its DATA_SOURCE marks the file as loaded
		// before.
		jdbc.update("INSERT INTO FILE_M2MALL_GROUP_07 (ID, DATA_SOURCE) VALUES ('x', ?)", name);
		dispatch("iotM2mAllGroupHandler", name, "P01|PK01|SP01|Pkg|20240101000000||1|GZ|\n");
		// The count is still one, the seeded row, so the refused file added nothing.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM FILE_M2MALL_GROUP_07", Integer.class).intValue());
		assertEquals("error", jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_PARAMS = ?", String.class, name));
		assertTrue(new File(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH, name).exists());
	}

	@Test
	public void badDateFailsTheWholeAllGroupFile() throws Exception {
		String name = "IOT_M2MALL_GROUP_GD_20240708.txt";
		// "2024-01-01" does not fit the 14-digit date form used by the other rows.
		dispatch("iotM2mAllGroupHandler", name, "P01|PK01|SP01|Pkg|2024-01-01||1|GZ|\n");
		// A count of zero shows that no row from the failed file is kept, and the file stays in
		// the source folder so it can be loaded again.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM FILE_M2MALL_GROUP_07", Integer.class).intValue());
		assertEquals("error", jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_PARAMS = ?", String.class, name));
		assertTrue(new File(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH, name).exists());
	}
}
