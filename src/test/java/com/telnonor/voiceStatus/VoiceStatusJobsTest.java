/*
 * Tests the voice switch state file flow through two entry points. One test fetches a file with
 * the download handler and checks the returned version and the voiceStatus task it creates; it
 * then runs that application's tasks and checks the tables and the backup copy. The other test
 * writes a file straight into the source directory and runs the dispatch handler. Before each
 * test, clean empties both directories, the voiceStatus tasks and every voice table.
 */
package com.telnonor.voiceStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.indicator.IndicatorTestBase;

/**
 * The voice switch state files: download poll, task engine with the state procedure, dispatch URL.
 */
public class VoiceStatusJobsTest extends IndicatorTestBase {

	private static final String SRC = Constants.VOICE_STATUS_LOCAL_SRCPATH;
	private static final String BACK = Constants.VOICE_STATUS_LOCAL_BACKPATH;

	@Autowired
	private DownloadHandler voiceStatusDownloadHandler;

	@Before
	public void clean() throws Exception {
		clean(SRC, BACK);
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'voiceStatus'");
		for (String table : new String[] { "FILE_VOICE_STATUS_07", "VOICE_STATUS_BAK", "VOICE_STATUS_PN", "VOICE_STATUS_9105", "VOICE_STATUS" }) {
			jdbc.update("DELETE FROM " + table);
		}
	}

	@Test
	public void downloadCreatesTaskThatEngineImports() throws Exception {
		String name = "IOT_M2M_VoiceStatus_20240705_07_001.txt";
		// The returned version is the file name's yyyyMMdd field as a double, above the starting
		// version passed in.
		Double version = download(voiceStatusDownloadHandler, Constants.IOT_M2M_VOICE_STATUS_FILES, "IOT_M2M_VoiceStatus_07",
				20240101d, name, "13800000001|V1|P002|0|20240705101010\n13800000002|V2|1032|1|20240705101010\n");
		assertEquals(Double.valueOf(20240705), version);
		assertFetched(SRC, name, "voiceStatus", "voiceStatusImportHandler");

		runTasks("voiceStatus");

		// Both records reach the backup and file tables, but only 13800000002 reaches
		// VOICE_STATUS_9105. In VOICE_STATUS the first record's source gets "_per" and the
		// second's "_GRPMEM".
		assertEquals(2, count("SELECT COUNT(*) FROM VOICE_STATUS_BAK WHERE DATA_SOURCE = ?", name));
		assertEquals(1, count("SELECT COUNT(*) FROM VOICE_STATUS_9105 WHERE MSISDN = '13800000002'"));
		assertEquals(2, count("SELECT COUNT(*) FROM FILE_VOICE_STATUS_07 WHERE DATA_SOURCE = ?", name));
		assertEquals(name + "_per", row("SELECT DATA_SOURCE FROM VOICE_STATUS WHERE MSISDN = '13800000001'").get("DATA_SOURCE"));
		assertEquals(name + "_GRPMEM", row("SELECT DATA_SOURCE FROM VOICE_STATUS WHERE MSISDN = '13800000002'").get("DATA_SOURCE"));
		assertTrue(new File(BACK, name).exists());
	}

	@Test
	public void dispatchLoadsWaitingFiles() throws Exception {
		String name = "IOT_M2M_VoiceStatus_20240706_07_002.txt";
		write(SRC, name, "13800000003|V3|P002|1|20240706101010\n");

		// Loads files already in the source directory without any task, then moves them to the
		// backup directory.
		new LaunchHandler("iotM2mVoiceStatusHandler", Collections.<String, String>emptyMap()).run();

		assertEquals("V3", row("SELECT SUBSPROD_ID FROM FILE_VOICE_STATUS_07 WHERE DATA_SOURCE = ?", name).get("SUBSPROD_ID"));
		assertTrue(new File(BACK, name).exists());
	}
}
