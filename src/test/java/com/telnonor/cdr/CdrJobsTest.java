/*
 * The download handler fetches a compressed SMS/voice file whose monthly version in Redis is
 * older, raises that version, and queues a cdr task. TaskEngine.run unpacks the .Z file into a
 * month=yyyyMM folder under the HDFS path. After a single load no spark task exists. The second
 * test seeds 41 earlier successful cdr loads and one waiting task, and after the engine runs a
 * spark month task for 202407 is expected. clean runs before each test and empties both folders
 * and all cdr and spark task rows.
 */
package com.telnonor.cdr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.TaskEngine;

import redis.clients.jedis.Jedis;

/**
 * The SMS/voice record jobs from their starts: the download poll, and the task engine writing the
 * .Z file's rows to HDFS; then the month task once the month's files are all in.
 */
public class CdrJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";
	/**
	 * A compressed sample whose rows, once unpacked, the tests expect to equal ROWS exactly.
	 */
	private static final File DATA = new File("src/test/resources/data/smsVoice.txt.Z");
	private static final String ROWS = "13900000131|SMS|20240701|1|2|3|\n13900000132|VOICE|20240702|4|5|6|\n";

	@Autowired
	private DownloadHandler biSmsVoiceDownloadHandler;

	@Autowired
	private TaskEngine taskEngine;

	@Before
	public void clean() throws Exception {
		FileUtils.deleteDirectory(new File(Constants.COMMON_MONTH_CDR_LOCAL_SRCPATH));
		FileUtils.deleteDirectory(new File(Constants.BI_CARD_SMS_VOICE_HDFS_SRCPATH));
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION IN ('cdr', 'spark')");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION IN ('cdr', 'spark')");
	}

	private String hdfsFile(String name) throws Exception {
		// The partition folder is named month=<yyyyMM>, and the written file keeps the download
		// name without ".Z".
		return FileUtils.readFileToString(new File(Constants.BI_CARD_SMS_VOICE_HDFS_SRCPATH + "month=202407/" + name), "UTF-8");
	}

	private int sparkTasks() {
		return jdbc.queryForObject("SELECT COUNT(*) FROM AST_TASK WHERE TASK_APPLICATION = 'spark'", Integer.class);
	}

	@Test
	public void downloadedRecordsGoToTheMonthPartition() throws Exception {
		String name = "BI_9105_GROUP_MEM_SMS_ZZ.202407.Z";
		FileUtils.copyFile(DATA, new File(FTP_ROOT, name));
		Jedis jedis = JredisClient.getConn();
		try {
			// The stored version 202401 is older than the file's 202407, so the file is fetched,
			// and the version is raised to 202407.
			jedis.zadd(Constants.ZKEYS_IOT_CDR_FILES, 202401, "BI_9105_GROUP_MEM_SMS_ZZ");
			biSmsVoiceDownloadHandler.download();
			assertEquals(Double.valueOf(202407), jedis.zscore(Constants.ZKEYS_IOT_CDR_FILES, "BI_9105_GROUP_MEM_SMS_ZZ"));
		} finally {
			jedis.zrem(Constants.ZKEYS_IOT_CDR_FILES, "BI_9105_GROUP_MEM_SMS_ZZ");
			JredisClient.closeConn(jedis);
			new File(FTP_ROOT, name).delete();
		}
		assertEquals("cdrSmsVoiceImportHandler", jdbc.queryForObject("SELECT TASK_HANDLER FROM AST_TASK WHERE TASK_APPLICATION = 'cdr'", String.class));

		taskEngine.run();

		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE TASK_APPLICATION = 'cdr'", String.class));
		assertEquals(ROWS, hdfsFile("BI_9105_GROUP_MEM_SMS_ZZ.202407"));
		// One finished load is not enough to start the month task.
		assertEquals(0, sparkTasks());
	}

	@Test
	public void monthTaskStartsWhenTheMonthsFilesAreIn() throws Exception {
		String name = "BI_SN_CARD_GROUP_MEM_SMS_ZZ.202407.Z";
		FileUtils.copyFile(DATA, new File(Constants.COMMON_MONTH_CDR_LOCAL_SRCPATH, name));
		// generate_series adds 41 successful cdr history rows; together with the load this test
		// runs, that is the count at which the spark task is expected to start.
		jdbc.update("INSERT INTO AST_HIST_TASK (ID, TASK_APPLICATION, STATE, END_DATE) SELECT NEXTVAL('SEQ_AST_HIST_TASK'), 'cdr', 'success', NOW() FROM generate_series(1, 41)");
		// The task is inserted at step "download", where the download handler leaves it, with the
		// full local path as TASK_PARAMS.
		jdbc.update("INSERT INTO AST_TASK (ID, TASK_APPLICATION, TASK_HANDLER, TASK_PARAMS, CREATE_DATE, STEP) VALUES (NEXTVAL('SEQ_AST_TASK'), 'cdr', 'cdrSmsVoiceImportHandler', ?, NOW(), 'download')",
				Constants.COMMON_MONTH_CDR_LOCAL_SRCPATH + name);

		taskEngine.run();

		assertEquals(ROWS, hdfsFile("BI_SN_CARD_GROUP_MEM_SMS_ZZ.202407"));
		Map<String, Object> spark = jdbc.queryForMap("SELECT * FROM AST_TASK WHERE TASK_APPLICATION = 'spark'");
		assertEquals("smsVoiceStatHandler", spark.get("TASK_HANDLER"));
		assertEquals("202407", spark.get("TASK_PARAMS"));
	}
}
