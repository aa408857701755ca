/*
 * Exercises the flow jobs against a local FTP root, a local HDFS folder, MongoDB and the database.
 * Download tests seed a per-family version in a Redis sorted set, poll a handler, check the stored
 * version and the queued AST_TASK row, then call TaskEngine.run(). Operator tests insert the
 * AST_TASK row themselves with task(). Afterwards each test checks the task state, table rows,
 * HDFS text, Mongo documents and the backup copy. clean() empties the flow tasks, the 1390000000
 * test rows and the local folders before each test, so single-row lookups on flow tasks find one
 * row.
 */
package com.telnonor.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.bson.Document;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.TaskEngine;

import redis.clients.jedis.Jedis;

/**
 * The flow jobs from their starts: the download polls, and the task engine on the rows they (or an operator) made.
 */
public class FlowJobsTest extends DaqTestBase {

	/**
	 * Files written here are the ones the download polls list and fetch.
	 */
	private static final String FTP_ROOT = "/tmp/daq/ftp";
	/**
	 * HDFS output for BI card GPRS; files land under a yyyyMM folder and temp, named like the
	 * source without its .Z suffix.
	 */
	private static final String HDFS_BI = "/tmp/daq/hdfs/biCardGprs/";

	@Autowired
	private DownloadHandler biCardGprsDownloadHandler;

	@Autowired
	private DownloadHandler biSnCardGprsDownloadHandler;

	@Autowired
	private DownloadHandler bossMonthPkgGprsDownloadHandler;

	@Autowired
	private TaskEngine taskEngine;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Before
	public void clean() throws Exception {
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'flow'");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'flow'");
		// Every test MSISDN starts with 1390000000, so the LIKE removes only rows these tests
		// made.
		jdbc.update("DELETE FROM CARD_CDR_INFO WHERE MSISDN LIKE '1390000000%'");
		jdbc.update("DELETE FROM RPT_GPRSCDR_MONTH_STAT WHERE MSISDN LIKE '1390000000%'");
		jdbc.update("DELETE FROM EC_MEMBER WHERE EC_CODE = 'M3EC'");
		jdbc.update("DELETE FROM EC_FTP_INFO WHERE EC_CODE = 'M3EC'");
		for (String folder : new String[] { Constants.COMMON_DAY_FLOW_LOCAL_SRCPATH, Constants.COMMON_DAY_FLOW_LOCAL_BACKPATH,
				Constants.BI_SN_CARD_GROUP_MEM_GPRS_SRCPATH, Constants.BI_SN_CARD_GROUP_MEM_GPRS_BACKPATH,
				Constants.BOSS_PACKAGE_FLOW_LOCAL_SRCPATH, Constants.BOSS_PACKAGE_FLOW_LOCAL_BACKPATH }) {
			FileUtils.deleteDirectory(new File(folder));
		}
	}

	@Test
	public void biCardGprsDownloadCreatesTaskThatEngineWritesToHdfsAndMongo() throws Exception {
		String name = "BI_ITMMS_STAT_ZM_T_N.20240726.Z";
		// The source family is compressed, so the line is packed with z() before it is served.
		FileUtils.writeByteArrayToFile(new File(FTP_ROOT, name), z("20240726|13900000001|100|200\n"));
		// Seed 20240101 is below the file's date, so the poll fetches it and the family's version
		// becomes 20240726.
		download(biCardGprsDownloadHandler, name, "BI_ITMMS_STAT_ZM_T_N", 20240101, 20240726);
		assertEquals("biCardGprsImportHandler", jdbc.queryForObject("SELECT TASK_HANDLER FROM AST_TASK WHERE TASK_APPLICATION = 'flow'", String.class));
		assertEquals(73L, jdbc.queryForObject("SELECT BUSINESS_ID FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'flow'", Long.class).longValue());

		taskEngine.run();

		assertState("success");
		// The HDFS line keeps the four fields and gains a trailing separator.
		assertEquals("20240726|13900000001|100|200|\n", read(HDFS_BI + "202407/temp/BI_ITMMS_STAT_ZM_T_N.20240726"));
		// Documents are keyed by MSISDN followed by the day (13900000001 and 20240726) in a
		// per-month collection, here cardCdrInfo07; removing it before asserting leaves nothing
		// behind if an assert fails.
		Document doc = mongoTemplate.findById("1390000000120240726", Document.class, "cardCdrInfo07");
		mongoTemplate.remove(doc, "cardCdrInfo07");
		assertEquals(Long.valueOf(100), doc.get("gprsDataAmount"));
		assertEquals(Long.valueOf(200), doc.get("gprs4GDataAmount"));
		assertTrue(new File(Constants.COMMON_DAY_FLOW_LOCAL_BACKPATH, name).exists());
	}

	@Test
	public void biSnCardGprsDownloadCreatesTaskThatEngineWritesToTableHdfsAndMongo() throws Exception {
		String name = "BI_SN_CARD_GROUP_MEM_GPRS.20240229.Z";
		// In this layout the MSISDN is field 3; the asserts below show field 4 stored as
		// GPRS_DATA_AMOUNT, field 9 as VOICE_DATA_AMOUNT and field 11 as SMS_DOWN_AMOUNT.
		FileUtils.writeByteArrayToFile(new File(FTP_ROOT, name), z("20240229|x|13900000002|1024|4|5|6|7|8|9|10\n"));
		download(biSnCardGprsDownloadHandler, name, "BI_SN_CARD_GROUP_MEM_GPRS", 20240101, 20240229);
		assertEquals("biSnCardGprsImportHandler", jdbc.queryForObject("SELECT TASK_HANDLER FROM AST_TASK WHERE TASK_APPLICATION = 'flow'", String.class));

		taskEngine.run();

		assertState("success");
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM CARD_CDR_INFO WHERE MSISDN = '13900000002'");
		assertEquals(1024L, ((Number) row.get("GPRS_DATA_AMOUNT")).longValue());
		assertEquals(8L, ((Number) row.get("VOICE_DATA_AMOUNT")).longValue());
		assertEquals(10L, ((Number) row.get("SMS_DOWN_AMOUNT")).longValue());
		assertEquals(name, row.get("SRC_FILE_NAME"));
		// The HDFS line keeps date, MSISDN and GPRS amount and writes 0 in the fourth column.
		assertEquals("20240229|13900000002|1024|0|\n", read(HDFS_BI + "202402/temp/BI_SN_CARD_GROUP_MEM_GPRS.20240229"));
		Document doc = mongoTemplate.findById("1390000000220240229", Document.class, "cardCdrInfo02");
		mongoTemplate.remove(doc, "cardCdrInfo02");
		assertEquals(Long.valueOf(1024), doc.get("gprsDataAmount"));
		assertTrue(new File(Constants.BI_SN_CARD_GROUP_MEM_GPRS_BACKPATH, name).exists());
	}

	@Test
	public void bossMonthPkgGprsDownloadCreatesTaskThatEngineWritesToHdfs() throws Exception {
		String name = "WLW_TC_FLOW_769_20240303000.unl";
		// A blank line sits between two data rows; the output numbers them 1 and 2, so the blank
		// line is skipped and not counted.
		write(FTP_ROOT, name, "a|b|c|d|e|f|g\n\nh|i|j|k|l|m|n\n");
		// A family with no version yet is downloaded.
		download(bossMonthPkgGprsDownloadHandler, name, "WLW_TC_FLOW_769", null, 20240303000d);
		assertEquals("bossMonthPkGprsImportHandler", jdbc.queryForObject("SELECT TASK_HANDLER FROM AST_TASK WHERE TASK_APPLICATION = 'flow'", String.class));

		taskEngine.run();

		assertState("success");
		// Each output line is the file name, a running row number, the source fields and a
		// trailing separator.
		assertEquals(name + "|1|a|b|c|d|e|f|g|\n" + name + "|2|h|i|j|k|l|m|n|\n",
				read("/tmp/daq/hdfs/bossCardGprs/202403/temp/" + name));
		assertTrue(new File(Constants.BOSS_PACKAGE_FLOW_LOCAL_BACKPATH, name).exists());
	}

	@Test
	public void operatorTaskImportsMonthlyGprs() throws Exception {
		String name = "BI_SN_CARD_GROUP_MEM_GPRS.20240201.Z";
		File file = new File(Constants.BI_SN_CARD_GROUP_MEM_GPRS_SRCPATH, name);
		// Monthly rows carry a yyyyMM date and a possibly fractional total: 202402 is stored as
		// STAT_DATE 2024-02 and 12.5 is kept exactly.
		FileUtils.writeByteArrayToFile(file, z("202402|x|13900000003|12.5\n202402|x|13900000004|3\n"));
		// For this import the task parameter is just the source path.
		task("biSnCardMonthGprsImportHandler", file.getPath());

		taskEngine.run();

		assertState("success");
		assertEquals(12.5, jdbc.queryForObject("SELECT TOTAL_MONTH_STREAM FROM RPT_GPRSCDR_MONTH_STAT WHERE MSISDN = '13900000003' AND STAT_DATE = '2024-02'", Double.class), 0);
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM RPT_GPRSCDR_MONTH_STAT WHERE MSISDN LIKE '1390000000%'", Integer.class).intValue());
		assertTrue(new File(Constants.BI_SN_CARD_GROUP_MEM_GPRS_BACKPATH, name).exists());
	}

	@Test
	public void operatorTaskFiltersEnterpriseMembersToItsFtp() throws Exception {
		File file = new File(Constants.COMMON_DAY_FLOW_LOCAL_SRCPATH, "BI_SN_CARD_GROUP_MEM_GPRS.20240310.Z");
		// Of the two MSISDNs only 13900000005 is inserted as an M3EC member, so only its line
		// should reach the enterprise folder.
		FileUtils.writeByteArrayToFile(file, z("20240310|x|13900000005|1\n20240310|x|13900000006|2\n"));
		jdbc.update("INSERT INTO EC_MEMBER (EC_CODE, MSISDN) VALUES ('M3EC', '13900000005')");
		// Remote folder /m3ec on the local FTP server is ecDir below.
		jdbc.update("INSERT INTO EC_FTP_INFO VALUES ('M3EC', '127.0.0.1', '2121', 'daq', 'daq', '/m3ec', 'commonDayFlowNotifyHandler')");
		File ecDir = new File(FTP_ROOT, "m3ec");
		ecDir.mkdirs();
		// Filter task parameters are the source path and the enterprise code joined by "|".
		task("biCardGprsDataFilterHandler", file.getPath() + "|M3EC");
		try {
			taskEngine.run();

			assertState("success");
			// The uploaded name carries today's date, not the file's, so it is built from the
			// clock when asserting.
			String uploaded = "BI_ITMMS_STAT_M3EC_T_N." + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".Z";
			assertEquals("20240310|x|13900000005|1\n", read(new File(ecDir, uploaded).getPath()));
		} finally {
			// Removed in finally so a failed assert does not leave the folder for the next run.
			FileUtils.deleteDirectory(ecDir);
		}
	}

	@Test
	public void enterpriseWithoutMembersFailsTheFilterTask() throws Exception {
		File file = new File(Constants.COMMON_DAY_FLOW_LOCAL_SRCPATH, "BI_SN_CARD_GROUP_MEM_GPRS.20240311.Z");
		FileUtils.writeByteArrayToFile(file, z("20240311|x|13900000005|1\n"));
		// clean() removed every M3EC member, so the filter has no one to keep.
		task("biCardGprsDataFilterHandler", file.getPath() + "|M3EC");

		taskEngine.run();

		assertState("error");
		// The reason text checked here says that the enterprise has no members.
		assertTrue(jdbc.queryForObject("SELECT REASON FROM AST_TASK WHERE TASK_APPLICATION = 'flow'", String.class).contains("下属无成员"));
	}

	@Test
	public void badRowFailsBiSnAndBiCardImportsKeepsSourcesAndDropsHdfsFiles() throws Exception {
		String name = "BI_SN_CARD_GROUP_MEM_GPRS.20240228.Z";
		File file = new File(Constants.BI_SN_CARD_GROUP_MEM_GPRS_SRCPATH, name);
		// The second row stops after the MSISDN, so that task fails once the first row has been
		// handled.
		FileUtils.writeByteArrayToFile(file, z("20240228|x|13900000007|5|4|5|6|7|8|9|10\n20240228|x|13900000008\n"));
		task("biSnCardGprsImportHandler", file.getPath());
		File dayFile = new File(Constants.COMMON_DAY_FLOW_LOCAL_SRCPATH, "BI_ITMMS_STAT_ZM_T_N.20240725.Z");
		// The third field "x" is not a number, so the day import fails too.
		FileUtils.writeByteArrayToFile(dayFile, z("20240725|13900000009|x|200\n"));
		task("biCardGprsImportHandler", dayFile.getPath());

		taskEngine.run();

		// Both tasks end in error; STRING_AGG joins their states in one value.
		assertEquals("error,error", jdbc.queryForObject("SELECT STRING_AGG(STATE, ',') FROM AST_TASK WHERE TASK_APPLICATION = 'flow'", String.class));
		// A failed import leaves its source in place and leaves no HDFS file behind, for either
		// handler.
		assertTrue(file.exists());
		assertFalse(new File(HDFS_BI + "202402/temp/BI_SN_CARD_GROUP_MEM_GPRS.20240228").exists());
		assertTrue(dayFile.exists());
		assertFalse(new File(HDFS_BI + "202407/temp/BI_ITMMS_STAT_ZM_T_N.20240725").exists());
		// No CARD_CDR_INFO row stays from the failed file, unlike the Mongo document checked
		// below.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM CARD_CDR_INFO WHERE MSISDN LIKE '1390000000%'", Integer.class).intValue());
		// The row before the bad one was upserted already, and stays.
		Document doc = mongoTemplate.findById("1390000000720240228", Document.class, "cardCdrInfo02");
		mongoTemplate.remove(doc, "cardCdrInfo02");
		assertEquals(Long.valueOf(5), doc.get("gprsDataAmount"));
	}

	@Test
	public void downloadFiltersCompareVersionsPerFamily() {
		Jedis jedis = JredisClient.getConn();
		try {
			// Versions are seeded directly; filter only reads them and does not poll.
			jedis.zadd(Constants.ZKEYS_IOT_FLOW_FILES, 20240726, "BI_ITMMS_STAT_ZM_T_N");
			jedis.zadd(Constants.ZKEYS_IOT_FLOW_FILES, 20240000000d, "WLW_TC_FLOW_769");
			// An equal date is refused; only a strictly newer one passes.
			assertFalse(biCardGprsDownloadHandler.filter(file("BI_ITMMS_STAT_ZM_T_N.20240726.Z")));
			assertTrue(biCardGprsDownloadHandler.filter(file("BI_ITMMS_STAT_ZM_T_N.20240727.Z")));
			// Family ZQ has no version here and is refused, as is the .gz suffix on a known
			// family.
			assertFalse(biCardGprsDownloadHandler.filter(file("BI_ITMMS_STAT_ZQ_T_N.20240727.Z")));
			assertFalse(biCardGprsDownloadHandler.filter(file("BI_ITMMS_STAT_ZM_T_N.20240727.gz")));
			// A seven-digit date does not fit the name, so the file is refused.
			assertFalse(biSnCardGprsDownloadHandler.filter(file("BI_SN_CARD_GROUP_MEM_GPRS.2024022.Z")));
			// The BOSS family's version is the number after its last "_": 20230303000 is below the
			// seed 20240000000 and refused, 20240303000 is above it and passes.
			assertFalse(bossMonthPkgGprsDownloadHandler.filter(file("WLW_TC_FLOW_769_20230303000.unl")));
			assertTrue(bossMonthPkgGprsDownloadHandler.filter(file("WLW_TC_FLOW_769_20240303000.unl")));
		} finally {
			// Both seeded families are removed so later tests start without them.
			jedis.zrem(Constants.ZKEYS_IOT_FLOW_FILES, "BI_ITMMS_STAT_ZM_T_N", "WLW_TC_FLOW_769");
			JredisClient.closeConn(jedis);
		}
	}

	/** Seeds the family's version (none if null), polls, checks the stored version and the local copy. */
	private void download(DownloadHandler handler, String name, String family, Integer seed, double version) throws Exception {
		Jedis jedis = JredisClient.getConn();
		try {
			// Clears the family first so a version left by another test cannot block or shape the
			// poll.
			jedis.zrem(Constants.ZKEYS_IOT_FLOW_FILES, family);
			if (seed != null) {
				jedis.zadd(Constants.ZKEYS_IOT_FLOW_FILES, seed, family);
			}
			handler.download();
			// zscore gives the stored version as a Double, so the expected value is boxed the same
			// way.
			assertEquals(Double.valueOf(version), jedis.zscore(Constants.ZKEYS_IOT_FLOW_FILES, family));
		} finally {
			jedis.zrem(Constants.ZKEYS_IOT_FLOW_FILES, family);
			JredisClient.closeConn(jedis);
			// The served copy is deleted in finally so later polls never see it.
			new File(FTP_ROOT, name).delete();
		}
		// Checked after the finally so the FTP copy is already gone; getLocalPatch is the
		// handler's local target folder.
		assertTrue(new File(handler.getLocalPatch(), name).exists());
	}

	/** An AST_TASK row as an operator inserts it. */
	private void task(String handler, String params) {
		// ID comes from SEQ_AST_TASK and STATE is left to its default, which the engine then runs.
		jdbc.update("INSERT INTO AST_TASK (ID, TASK_APPLICATION, TASK_HANDLER, TASK_PARAMS, CREATE_DATE) VALUES (NEXTVAL('SEQ_AST_TASK'), 'flow', ?, ?, NOW())",
				handler, params);
	}

	private void assertState(String state) {
		// queryForObject needs a single flow task, which clean() and one task per test provide.
		assertEquals(state, jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE TASK_APPLICATION = 'flow'", String.class));
	}

	private static String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	private static FTPFile file(String name) {
		FTPFile file = new FTPFile();
		file.setName(name);
		return file;
	}

	/** Unix compress (.Z) of a short text: 9-bit literal codes only, valid while the text stays under 250 bytes. */
	private static byte[] z(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1f);
		out.write(0x9d);
		// Writes the three-byte header of the compress format.
		out.write(0x90);
		int bits = 0;
		int n = 0;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// Appends the byte's eight bits above the n bits still pending, which makes a 9-bit
			// literal code.
			bits |= (b & 0xff) << n;
			// Emits whole bytes while 8 or more bits are pending; for the first byte n goes 0 to
			// 9, one byte is written, and 1 bit (zero) stays pending, and after 8 bytes exactly 72
			// bits are out with n back at 0.
			for (n += 9; n >= 8; n -= 8, bits >>>= 8) {
				out.write(bits & 0xff);
			}
		}
		// Any 1 to 7 bits still pending go out as a last partial byte.
		if (n > 0) {
			out.write(bits);
		}
		return out.toByteArray();
	}
}
