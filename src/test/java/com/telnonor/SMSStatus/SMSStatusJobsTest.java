/*
 * Drives the SMSStatus job: a download handler that creates an import task, the task engine that
 * runs it, and a direct dispatch of iotM2mSmsStatusHandler. Before each test the source and backup
 * folders are cleaned, the SMSStatus tasks are removed and five tables are emptied. The asserts
 * check how rows split across the backup, PN, 9105, file and state tables, and which file name and
 * suffix each state row records.
 */
package com.telnonor.SMSStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.indicator.IndicatorTestBase;

/**
 * The SMS switch state files: download poll, task engine with the state procedure, dispatch URL.
 */
public class SMSStatusJobsTest extends IndicatorTestBase {

	private static final String SRC = Constants.SMSS_STATUS_LOCAL_SRCPATH;
	private static final String BACK = Constants.SMSS_STATUS_LOCAL_BACKPATH;

	@Autowired
	private DownloadHandler sMSStatusDownloadHandler;

	@Before
	public void clean() throws Exception {
		clean(SRC, BACK);
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'SMSStatus'");
		// The table names are fixed literals, so the concatenated DELETE runs only for these five
		// tables.
		for (String table : new String[] { "FILE_SMSSTATUS_07", "SMSS_STATUS_BAK", "SMSS_STATUS_PN", "SMSS_STATUS_9105", "SMSS_STATUS" }) {
			jdbc.update("DELETE FROM " + table);
		}
	}

	@Test
	public void downloadCreatesTaskThatEngineImports() throws Exception {
		String name = "IOT_M2M_SMSStatus_20240705_07_001.txt";
		Double version = download(sMSStatusDownloadHandler, Constants.IOT_M2M_SMSS_STATUS_FILES, "IOT_M2M_SMSStatus_07",
				20240101d, name, "13800000001|S1|P001|0|20240705101010\n13800000002|S2|AppendAttr.9105|1|20240705101010\n"
						+ "13800000003|S3|1032|0|20240705101010\n13800000004|S4|P001|0\n");
		assertEquals(Double.valueOf(20240705), version);
		assertFetched(SRC, name, "SMSStatus", "sMSStatusImportHandler");

		runTasks("SMSStatus");

		assertEquals(3, count("SELECT COUNT(*) FROM SMSS_STATUS_BAK WHERE DATA_SOURCE = ?", name));
		assertEquals(1, count("SELECT COUNT(*) FROM SMSS_STATUS_PN"));
		assertEquals(2, count("SELECT COUNT(*) FROM SMSS_STATUS_9105"));
		assertEquals(3, count("SELECT COUNT(*) FROM FILE_SMSSTATUS_07 WHERE DATA_SOURCE = ?", name));
		assertEquals(name + "_per", row("SELECT DATA_SOURCE FROM SMSS_STATUS WHERE MSISDN = '13800000001'").get("DATA_SOURCE"));
		Map<String, Object> grp = row("SELECT * FROM SMSS_STATUS WHERE MSISDN = '13800000002'");
		assertEquals(name + "_GRPMEM", grp.get("DATA_SOURCE"));
		assertEquals("1", grp.get("STATUS"));
		assertTrue(new File(BACK, name).exists());
	}

	@Test
	public void stateTableKeepsLatestOfEachSubscription() throws Exception {
		String first = "IOT_M2M_SMSStatus_20240706_07_002.txt";
		String again = "IOT_M2M_SMSStatus_20240707_07_003.txt";
		// Both files carry the same MSISDN and subscription. The second file holds two changes:
		// status 1 at 20240707101010 and status 0 at the earlier 20240707090000. The state row
		// must keep status 1 and the second file's name, while all three lines stay in
		// SMSS_STATUS_BAK.
		task("SMSStatus", "sMSStatusImportHandler", write(SRC, first, "13800000001|S1|P001|0|20240706101010\n"));
		task("SMSStatus", "sMSStatusImportHandler", write(SRC, again,
				"13800000001|S1|P001|1|20240707101010\n13800000001|S1|P001|0|20240707090000\n"));

		runTasks("SMSStatus");

		Map<String, Object> state = row("SELECT * FROM SMSS_STATUS WHERE MSISDN = '13800000001'");
		assertEquals("1", state.get("STATUS"));
		assertEquals(again + "_per", state.get("DATA_SOURCE"));
		assertEquals(3, count("SELECT COUNT(*) FROM SMSS_STATUS_BAK"));
	}

	@Test
	public void dispatchLoadsWaitingFiles() throws Exception {
		String name = "IOT_M2M_SMSStatus_20240708_07_004.txt";
		// The change time field is empty, and the loaded row must hold null for it.
		write(SRC, name, "13800000005|S5|P001|1|\n");

		new LaunchHandler("iotM2mSmsStatusHandler", Collections.<String, String>emptyMap()).run();

		Map<String, Object> loaded = row("SELECT * FROM FILE_SMSSTATUS_07 WHERE DATA_SOURCE = ?", name);
		assertEquals("S5", loaded.get("SUBSPROD_ID"));
		assertEquals(null, loaded.get("CHANGE_TIME"));
		assertTrue(new File(BACK, name).exists());
	}
}
