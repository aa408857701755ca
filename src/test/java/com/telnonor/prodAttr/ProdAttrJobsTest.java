/*
 * Checks the package attribute files from the download poll through the import task. A file
 * fetched by the poll becomes a prodAttr task. Running it stages the rows and writes each
 * attribute into the tables that hold the subscription for the number's card type, then moves the
 * file to the backup folder. The @Before method empties those tables and the local folders and
 * seeds two packages.
 */
package com.telnonor.prodAttr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.indicator.IndicatorTestBase;

/**
 * The package attribute files: download poll, and the task that applies them to the tables of the card type.
 */
public class ProdAttrJobsTest extends IndicatorTestBase {

	private static final String SRC = Constants.PROD_ATTR_LOCAL_SRCPATH;
	private static final String BACK = Constants.PROD_ATTR_LOCAL_BACKPATH;
	/**
	 * Every table the tests write or read; all their rows are deleted before each test.
	 */
	private static final String[] TABLES = { "CONNECT_INFO_9105", "FUNC_PKG_9105", "M2M_SMS_INFO_9105", "NB_CONNECT_INFO",
			"NB_FUNC_PKG", "IOT_NUM_ROUTE", "IOT_SUBSPROD", "IOT_PACKAGE_INFO", "PROD_ATTR_TEMP" };

	@Autowired
	private DownloadHandler prodAttrDownloadHandler;

	@Before
	public void clean() throws Exception {
		clean(SRC, BACK);
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'prodAttr'");
		for (String table : TABLES) {
			jdbc.update("DELETE FROM " + table);
		}
		// FLOW1 is a flow function package and SMS1 an SMS one, so their subscriptions sit in
		// different tables.
		jdbc.update("INSERT INTO IOT_PACKAGE_INFO (PACKAGE_CODE, BUS_CATEGORY, PKG_CATEGORY) VALUES ('FLOW1', 'FLOW', 'PKG_CAT_FUNC'), ('SMS1', 'SMS', NULL)");
	}

	/** A number of the card type with one subscription to the package, in the tables the package belongs to. */
	private void card(String msisdn, String cardType, String subsprodId, String packageCode, String... tables) {
		// ON CONFLICT DO NOTHING lets a second call for the same number add a subscription without
		// failing on its route row.
		jdbc.update("INSERT INTO IOT_NUM_ROUTE (MSISDN, CARD_TYPE) VALUES (?, ?) ON CONFLICT DO NOTHING", msisdn, cardType);
		jdbc.update("INSERT INTO IOT_SUBSPROD (SUBSPRODID, MSISDN, PACKAGE_CODE) VALUES (?, ?, ?)", subsprodId, msisdn, packageCode);
		for (String table : tables) {
			jdbc.update("INSERT INTO " + table + " (MSISDN, SUBSPRODID, PACKAGE_CODE) VALUES (?, ?, ?)", msisdn, subsprodId, packageCode);
		}
	}

	@Test
	public void downloadCreatesTaskThatEngineApplies() throws Exception {
		card("13800000001", "9105", "S1", "FLOW1", "CONNECT_INFO_9105", "FUNC_PKG_9105");
		card("13800000001", "9105", "S2", "SMS1", "M2M_SMS_INFO_9105");
		String name = "IOT_M2M_DAYPRODATTR_20240705101010_01.txt";
		String times = "|20240705101010|20240705000000|20991231000000\n";
		// The family is the name without its timestamp; seeded at 20240101000000, so the file's
		// 20240705101010 is newer and becomes the stored version.
		Double version = download(prodAttrDownloadHandler, Constants.ZKEYS_IOT_PRODATTR_FILES, "IOT_M2M_DAYPRODATTR_01",
				20240101000000d, name, "13800000001|S1|APNNAME|cmiot" + times + "13800000001|S1|M2M_StopOrResume|1" + times
						+ "13800000001|S2|discount|80" + times + "13800000001|S9|APNNAME|other" + times + "13800000001|S1|APNNAME\n");
		assertEquals(Double.valueOf(20240705101010d), version);
		assertFetched(SRC, name, "prodAttr", "prodAttrImportHandler");

		runTasks("prodAttr");

		// Three of the five rows are staged, under a data source made of the name up to its date.
		assertEquals(3, count("SELECT COUNT(*) FROM PROD_ATTR_TEMP WHERE DATA_SOURCE = 'IOT_M2M_DAYPRODATTR_20240705'"));
		Map<String, Object> connect = row("SELECT * FROM CONNECT_INFO_9105");
		assertEquals("cmiot", connect.get("APN_NAME"));
		// M2M_StopOrResume 1 gives STATUS 0 in the connection table.
		assertEquals("0", connect.get("STATUS"));
		Map<String, Object> pkg = row("SELECT * FROM FUNC_PKG_9105");
		assertEquals("cmiot", pkg.get("APN_NAME"));
		// The function package table takes the APN but not the status.
		assertEquals(null, pkg.get("STATUS"));
		assertEquals("80", row("SELECT DISCOUNT FROM M2M_SMS_INFO_9105").get("DISCOUNT"));
		// After the import the file sits in the backup folder.
		assertTrue(new File(BACK, name).exists());
	}

	@Test
	public void stateFollowsServiceUsageWhenNumberHasStrategy() throws Exception {
		card("13800000002", "NB", "S3", "FLOW1", "NB_CONNECT_INFO", "NB_FUNC_PKG");
		card("13800000003", "NB", "S4", "FLOW1", "NB_CONNECT_INFO", "NB_FUNC_PKG");
		String times = "|20240706000000|20991231000000\n";
		// The stop/resume attribute comes last, so without the strategy its value alone would decide.
		String file = "13800000002|S3|Strategy|1|20240706100000" + times + "13800000002|S3|ServiceUsageState1|1|20240706100000" + times
				+ "13800000002|S3|ServiceUsageState2|0|20240706100000" + times + "13800000002|S3|M2M_StopOrResume|1|20240706110000" + times
				+ "13800000003|S4|ServiceUsageState1|1|20240706100000" + times;
		// Written straight into the source folder and queued as a task, so no poll is involved.
		task("prodAttr", "prodAttrImportHandler", write(SRC, "IOT_M2M_DAYPRODATTR_20240706101010_01.txt", file));

		runTasks("prodAttr");

		// With a strategy both usage states must be on (1) for the state to be on (0).
		assertEquals("1", row("SELECT STATUS FROM NB_CONNECT_INFO WHERE MSISDN = '13800000002'").get("STATUS"));
		// Without one the attribute value alone decides, inverted.
		assertEquals("0", row("SELECT STATUS FROM NB_CONNECT_INFO WHERE MSISDN = '13800000003'").get("STATUS"));
		// The function package table gets no status for either number.
		assertEquals(0, count("SELECT COUNT(*) FROM NB_FUNC_PKG WHERE STATUS IS NOT NULL"));
	}
}
