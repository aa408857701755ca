/*
 * Runs the batch order handlers through LaunchHandler dispatch, without the task engine. Before
 * each test, clean empties the order, reserve, rule, package, card and virtual group tables and
 * deletes the open/stop and product change folders. The order helper inserts a committed master,
 * one committed detail per MSISDN and one CARD_9105 row per MSISDN. Each test then writes a result
 * file or sets dates, dispatches a handler and reads the resulting states.
 */
package com.telnonor.batchOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;

/**
 * The batch business order jobs (open/stop, product change, timed-out orders, virtual groups) from the dispatch URL.
 */
public class BatchOrderJobsTest extends DaqTestBase {

	@Before
	public void clean() throws Exception {
		for (String table : new String[] { "BUSINESS_ORDER_MASTER", "BUSINESS_ORDER_DETAIL", "BUSINESS_RESERVE", "WARNING_RULE",
				"PRO_PACKAGE_INFO", "CARD_9105", "VIRTUAL_GROUP" }) {
			// The table names are fixed literals concatenated into each DELETE.
			jdbc.update("DELETE FROM " + table);
		}
		for (String folder : new String[] { Constants.OFFON_BUSINESS_LOCAL_SRCPATH, Constants.OFFON_BUSINESS_LOCAL_BACKPATH,
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH, Constants.PRODCHG_BUSINESS_LOCAL_BACKPATH }) {
			FileUtils.deleteDirectory(new File(folder));
		}
	}

	/**
	 * Every detail gets NEW_PACKAGE_CODE W1; the warning rule test inserts a rule with that same
	 * number.
	 */
	private void order(String no, String type, String fileDate, String... msisdns) {
		jdbc.update("INSERT INTO BUSINESS_ORDER_MASTER (MASTER_ORDER_NO, BUSINESS_TYPE, STATE, FILE_DATE) VALUES (?, ?, 'COMMITTED', ?)", no, type, fileDate);
		for (String msisdn : msisdns) {
			jdbc.update("INSERT INTO BUSINESS_ORDER_DETAIL (PARENT_NO, MSISDN, TYPE, NEW_PACKAGE_CODE, STATE) VALUES (?, ?, ?, 'W1', 'COMMITTED')",
					no, msisdn, type);
			jdbc.update("INSERT INTO CARD_9105 (MSISDN) VALUES (?)", msisdn);
		}
	}

	private String state(String table, String where) {
		// table and where are pasted into the SQL, and callers pass only literals. queryForObject
		// throws unless exactly one row matches, so each where must select a single row.
		return jdbc.queryForObject("SELECT STATE FROM " + table + " WHERE " + where, String.class);
	}

	private void dispatch(String handler) {
		// run() executes in the test thread, so all effects are visible when dispatch returns.
		new LaunchHandler(handler, Collections.<String, String>emptyMap()).run();
	}

	@Test
	public void offOnResultFileUpdatesTheOrder() throws Exception {
		// FILE_DATE equals the timestamp in the result file name.
		order("O1", "CARD_OFF", "20240101000001", "13900000001", "13900000002");
		String name = "M2MBatch_OpenandStop_20240101000001_1.DA";
		// The second row has 9 in its third field where the first has 0. The first detail becomes
		// EXECUTED and the second BUSINESS_FAIL, and that single failed detail makes the master
		// BUSINESS_FAIL.
		write(Constants.OFFON_BUSINESS_LOCAL_SRCPATH, name, "13900000001|1|0|B1||ok\n13900000002|1|9|B2||failed\n");

		dispatch("batchOffOnImportHandler");

		assertEquals("EXECUTED", state("BUSINESS_ORDER_DETAIL", "MSISDN = '13900000001'"));
		assertEquals("BUSINESS_FAIL", state("BUSINESS_ORDER_DETAIL", "MSISDN = '13900000002'"));
		assertEquals("BUSINESS_FAIL", state("BUSINESS_ORDER_MASTER", "MASTER_ORDER_NO = 'O1'"));
		// DOWN_FILE_NAMES holds the file name followed by a bar.
		assertEquals(name + "|", jdbc.queryForObject("SELECT DOWN_FILE_NAMES FROM BUSINESS_ORDER_MASTER", String.class));
		assertEquals("1", jdbc.queryForObject("SELECT STOP_TYPE FROM CARD_9105 WHERE MSISDN = '13900000001'", String.class));
		assertNull(jdbc.queryForObject("SELECT STOP_TYPE FROM CARD_9105 WHERE MSISDN = '13900000002'", String.class));
		assertTrue(new File(Constants.OFFON_BUSINESS_LOCAL_BACKPATH, name).exists());
	}

	@Test
	public void offOnReserveOrderFoundByFileNameWritesTheReserve() throws Exception {
		// No order has the file's date, so the order number is built from the name and the operation.
		order("B_OI_CARDONRESERVE_20240101000002", "CARD_ON_RESERVE", null, "13900000003");
		jdbc.update("INSERT INTO BUSINESS_RESERVE (PARENT_NO, MSISDN) VALUES ('B_OI_CARDONRESERVE_20240101000002', '13900000003')");
		write(Constants.OFFON_BUSINESS_LOCAL_SRCPATH, "M2MBatch_OpenandStop_20240101000002_1.DA", "13900000003|0|0|B3||ok\n");

		dispatch("batchOffOnImportHandler");

		assertEquals("EXECUTED", state("BUSINESS_ORDER_MASTER", "MASTER_ORDER_NO = 'B_OI_CARDONRESERVE_20240101000002'"));
		// The reserve state becomes 2, and the reserve takes B3, the row's fourth field, as its
		// BOSS order.
		assertEquals("2", state("BUSINESS_RESERVE", "MSISDN = '13900000003'"));
		assertEquals("B3", jdbc.queryForObject("SELECT BOSS_TRAN_ORDER FROM BUSINESS_RESERVE", String.class));
	}

	@Test
	public void prodChgResultFileUpdatesOrderAndWarningRule() throws Exception {
		// The order type is WARNING_RULE_DELETE, and the rule W1 matches the detail's package
		// code; after the import the rule is DISABLED.
		order("P1", "WARNING_RULE_DELETE", "20240102000001", "13900000004");
		jdbc.update("INSERT INTO WARNING_RULE (WARNING_NO, STATE) VALUES ('W1', 'ENABLED')");
		String name = "bsacADC_BatProdChgForText_20240102000001_1.DA";
		write(Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH, name, "13900000004|x|BOSS4|1|ok\n");

		dispatch("batchProdChgImportHandler");

		assertEquals("EXECUTED", state("BUSINESS_ORDER_DETAIL", "MSISDN = '13900000004'"));
		assertEquals("BOSS4", jdbc.queryForObject("SELECT BOSS_ORDER_NO FROM BUSINESS_ORDER_DETAIL", String.class));
		assertEquals("EXECUTED", state("BUSINESS_ORDER_MASTER", "MASTER_ORDER_NO = 'P1'"));
		assertEquals("DISABLED", state("WARNING_RULE", "WARNING_NO = 'W1'"));
		assertTrue(new File(Constants.PRODCHG_BUSINESS_LOCAL_BACKPATH, name).exists());
	}

	@Test
	public void prodChgRepeatedNumberFailsUnlessBothRowsSucceed() throws Exception {
		order("P2", "PKG_ADD", "20240102000002", "13900000005");
		jdbc.update("INSERT INTO PRO_PACKAGE_INFO (MSISDN, FILE_DATE) VALUES ('13900000005', '20240102000002')");
		// The same MSISDN appears twice, once succeeding and once failing. The detail fails, its
		// RESULT joins the two messages as errok, and the PRO_PACKAGE_INFO row with the order's
		// file date is removed.
		write(Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH, "bsacADC_BatProdChgForText_20240102000002_1.DA",
				"13900000005|x|BOSS5|1|ok\n13900000005|x|BOSS6|0|err\n");

		dispatch("batchProdChgImportHandler");

		assertEquals("BUSINESS_FAIL", state("BUSINESS_ORDER_DETAIL", "MSISDN = '13900000005'"));
		assertEquals("errok", jdbc.queryForObject("SELECT RESULT FROM BUSINESS_ORDER_DETAIL", String.class));
		assertEquals("BUSINESS_FAIL", state("BUSINESS_ORDER_MASTER", "MASTER_ORDER_NO = 'P2'"));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM PRO_PACKAGE_INFO", Integer.class).intValue());
	}

	@Test
	public void ordersCommittedOverTwoHoursAgoFail() {
		order("T1", "CARD_OFF", null, "13900000006");
		order("T2", "CARD_OFF", null, "13900000007");
		// Only T1 is moved three hours back, on both master and detail, so only T1 is past the two
		// hour limit.
		jdbc.update("UPDATE BUSINESS_ORDER_MASTER SET COMMIT_DATE = NOW() - INTERVAL '3 hours' WHERE MASTER_ORDER_NO = 'T1'");
		jdbc.update("UPDATE BUSINESS_ORDER_DETAIL SET COMMIT_DATE = NOW() - INTERVAL '3 hours' WHERE PARENT_NO = 'T1'");
		jdbc.update("UPDATE BUSINESS_ORDER_MASTER SET COMMIT_DATE = NOW() WHERE MASTER_ORDER_NO = 'T2'");

		dispatch("batchOrderTaskHandler");

		assertEquals("BUSINESS_FAIL", state("BUSINESS_ORDER_MASTER", "MASTER_ORDER_NO = 'T1'"));
		assertEquals("BUSINESS_FAIL", state("BUSINESS_ORDER_DETAIL", "PARENT_NO = 'T1'"));
		assertEquals("COMMITTED", state("BUSINESS_ORDER_MASTER", "MASTER_ORDER_NO = 'T2'"));
		assertEquals("COMMITTED", state("BUSINESS_ORDER_DETAIL", "PARENT_NO = 'T2'"));
	}

	@Test
	public void virtualGroupCardsAreDisabled() {
		// Only V1 is listed in VIRTUAL_GROUP, so only its card becomes DISABLED, and E1's card
		// keeps a null state.
		jdbc.update("INSERT INTO CARD_9105 (MSISDN, EC_CODE) VALUES ('13900000008', 'V1'), ('13900000009', 'E1')");
		jdbc.update("INSERT INTO VIRTUAL_GROUP (EC_CODE) VALUES ('V1')");

		dispatch("virtualGroupCardTableDeleteHandler");

		assertEquals("DISABLED", state("CARD_9105", "MSISDN = '13900000008'"));
		assertNull(state("CARD_9105", "MSISDN = '13900000009'"));
		// The open/stop source folder deleted in clean must not exist afterwards.
		assertFalse(new File(Constants.OFFON_BUSINESS_LOCAL_SRCPATH).exists());
	}
}
