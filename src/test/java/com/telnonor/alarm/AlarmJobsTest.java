/*
 * Runs the alarm jobs end to end against a local FTP folder, Redis, the database, MongoDB and an
 * HTTP request log. Each test calls offer to place files in an FTP folder and seed each file's
 * family version in the alarm sorted set. It then starts a BI or BOSS download handler or the
 * poller, which creates AST_TASK rows, and TaskEngine.run imports them. The fields folder, names
 * and families remember what was offered, so the @After method can delete those FTP files and
 * remove the families from Redis. The @Before method empties the local folders and the tables.
 */
package com.telnonor.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.DownloadPoller;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.TaskEngine;

import redis.clients.jedis.Jedis;

/**
 * The alarm jobs from their starts: the BI and BOSS download polls, and the task engine on the
 * tasks they make (MongoDB, HTTP push to the EC's URL, alarm tables, backup of the file).
 */
public class AlarmJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";
	private static final String FTP_BOSS = "/tmp/daq/ftp/boss";
	/**
	 * The test reads only the part of this log written after the length it records before the run,
	 * so requests from earlier tests are ignored.
	 */
	private static final File REQUEST_LOG = new File("/tmp/daq/http/requests.log");

	@Autowired
	private DownloadHandler biCardAlarmDownloadHandler;

	@Autowired
	private DownloadHandler bossCardAlarmDownloadHandler;

	@Autowired
	private DownloadPoller downloadPoller;

	@Autowired
	private TaskEngine taskEngine;

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Set by offer and read by removeFtpFilesAndVersions. Because names and families start empty,
	 * cleanup deletes nothing for a test that never calls offer. The filter test sets families
	 * directly, so its seeded members are removed too.
	 */
	private String folder;
	private String[] names = {};
	private String[] families = {};

	@Before
	public void clean() throws Exception {
		FileUtils.deleteDirectory(new File(Constants.COMMON_ALARM_LOCAL_SRCPATH));
		FileUtils.deleteDirectory(new File(Constants.COMMON_ALARM_LOCAL_BACKPATH));
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'alarm'");
		jdbc.update("DELETE FROM CARD_GPRS_ALARM_INFO");
		jdbc.update("DELETE FROM CARD_TJ_ALARM_INFO");
		jdbc.update("DELETE FROM EC_CODE_URL_INFO");
	}

	@After
	public void removeFtpFilesAndVersions() {
		for (String name : names) {
			new File(folder, name).delete();
		}
		Jedis jedis = JredisClient.getConn();
		try {
			// Removing the seeded members means a later test starts with these families unseeded.
			jedis.zrem(Constants.ZKEYS_IOT_ALARM_FILES, families);
		} finally {
			JredisClient.closeConn(jedis);
		}
	}

	/** Puts the files on the FTP server and seeds their families' versions, as the operators do. */
	private void offer(String folder, String... nameAndContent) throws Exception {
		this.folder = folder;
		// Arguments come as name and content pairs; the integer division ignores an odd trailing
		// argument, so four arguments give two files.
		names = new String[nameAndContent.length / 2];
		families = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = nameAndContent[2 * i];
			// The family is the name up to the first dot, e.g. PN_ITMMS_GPRSALARM_ZZ from
			// PN_ITMMS_GPRSALARM_ZZ.20240705101010. A name without a dot makes indexOf return -1,
			// and substring then throws.
			families[i] = names[i].substring(0, names[i].indexOf('.'));
			write(folder, names[i], nameAndContent[2 * i + 1]);
			// Seeding 20240101000000 gives each family a version below the timestamps in these
			// names, so the newer-version check in the filter can pass.
			JredisClient.addVersion(Constants.ZKEYS_IOT_ALARM_FILES, 20240101000000d, families[i]);
		}
	}

	private List<Map<String, Object>> tasks() {
		// Ordering by handler name puts each GPRS task before its TJ task, which the index-based
		// asserts rely on.
		return jdbc.queryForList("SELECT * FROM AST_TASK WHERE TASK_APPLICATION = 'alarm' ORDER BY TASK_HANDLER");
	}

	@Test
	public void biAlarmsAreStoredAndPushedToTheEcUrl() throws Exception {
		String gprs = "PN_ITMMS_GPRSALARM_ZZ.20240705101010", tj = "BOSS_ITMMS_TJALARM_ZZ.20240705111111";
		// The third GPRS row has only four fields, and the second TJ row has an empty EC code.
		// Neither is expected to load: the tables end with two GPRS rows and one TJ row.
		offer(FTP_ROOT, gprs, "EC01|P01|13900000071|G1|1024|0\nEC02|P02|13900000072|G2|100|512\nEC01|P01|13900000079|G1\n",
				tj, "EC01|P01|13900000073|T1|x|y\n|P01|13900000074|T1|x|y\n");
		jdbc.update("INSERT INTO EC_CODE_URL_INFO (EC_CODE, AREA_ID, URL) VALUES ('EC01', 'ZZ', 'http://127.0.0.1:18080/alarm/EC01')");
		long logStart = REQUEST_LOG.length();

		biCardAlarmDownloadHandler.download();

		// After the download, the family's stored version is the timestamp taken from the file
		// name.
		assertEquals(Double.valueOf(20240705101010d), JredisClient.getOldVersion(Constants.ZKEYS_IOT_ALARM_FILES, "PN_ITMMS_GPRSALARM_ZZ"));
		List<Map<String, Object>> tasks = tasks();
		assertEquals(2, tasks.size());
		assertEquals("biCardGprsAlarmImportHandler", tasks.get(0).get("TASK_HANDLER"));
		assertEquals("biCardTjAlarmImportHandler", tasks.get(1).get("TASK_HANDLER"));

		taskEngine.run();

		assertEquals(2, jdbc.queryForList("SELECT * FROM AST_TASK WHERE TASK_APPLICATION = 'alarm' AND STATE = 'success' AND END_DATE IS NOT NULL").size());
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM CARD_GPRS_ALARM_INFO WHERE MSISDN = '13900000071'");
		assertEquals("流量已用完", row.get("ALARM_CONTENT"));
		assertEquals("2024-07", row.get("STAT_DATE"));
		assertEquals(1, row.get("IS_PN"));
		assertEquals("剩余流量：512", jdbc.queryForObject("SELECT ALARM_CONTENT FROM CARD_GPRS_ALARM_INFO WHERE MSISDN = '13900000072'", String.class));
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM CARD_GPRS_ALARM_INFO", Integer.class).intValue());
		assertEquals(0, jdbc.queryForObject("SELECT IS_PN FROM CARD_TJ_ALARM_INFO WHERE MSISDN = '13900000073'", Integer.class).intValue());
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM CARD_TJ_ALARM_INFO", Integer.class).intValue());

		// Document ids are the MSISDN followed by the file timestamp, e.g. 13900000071 and
		// 20240705101010.
		Document doc = mongoTemplate.findById("1390000007120240705101010", Document.class, "GprsAlarmInfo07");
		assertEquals("EC01", doc.get("ecCode"));
		assertEquals("0", doc.get("overStream"));
		assertEquals("T1", mongoTemplate.findById("1390000007320240705111111", Document.class, "TjAlarmInfo07").get("alarmType"));

		// Only the rows of the EC that has a URL are pushed.
		String pushed = new String(FileUtils.readFileToByteArray(REQUEST_LOG), StandardCharsets.UTF_8).substring((int) logStart);
		assertTrue(pushed.contains("POST /alarm/EC01 msisdn=13900000071&alarmType=G1"));
		assertTrue(pushed.contains("msisdn=13900000073&alarmType=T1"));
		// 13900000072 belongs to EC02, which has no EC_CODE_URL_INFO row, so nothing is posted for
		// it.
		assertFalse(pushed.contains("13900000072"));

		assertTrue(new File(Constants.COMMON_ALARM_LOCAL_BACKPATH, gprs).exists());
		assertTrue(new File(Constants.COMMON_ALARM_LOCAL_BACKPATH, tj).exists());
	}

	@Test
	public void bossAlarmsGetTheirTypeFromTheRow() throws Exception {
		// Both forms are BI names too: in the BOSS folder only the BOSS poll sees them.
		String gprs = "PN_ITMMS_GPRSALARM_ZZ.20240706101010", tj = "BOSS_ITMMS_TJALARM_ZZ.20240706111111";
		// The GPRS rows carry a positive, a zero and a negative last field, and the expected types
		// PREINSTALL, DEPLETE and OVER follow that order. The content shows the value divided by
		// 1024 in megabytes: 2048 gives 2.00M and -512 gives -.50M.
		offer(FTP_BOSS, gprs, "EC01|P01|13900000081|G|100|2048\nEC01|P01|13900000082|G|100|0\nEC01|P01|13900000083|G|100|-512\n",
				tj, "EC01|P01|13900000084|21000000|x|y\nEC01|P01|13900000085|01000000|x|y\nEC01|P01|13900000086|0001|x|y\n");

		// The poller runs the registered download handlers in one round. Both tasks must come from
		// the BOSS handlers, because the files sit in the BOSS folder.
		downloadPoller.poll();

		List<Map<String, Object>> tasks = tasks();
		assertEquals(2, tasks.size());
		assertEquals("bossCardGprsAlarmImportHandler", tasks.get(0).get("TASK_HANDLER"));
		assertEquals("bossCardTjAlarmImportHandler", tasks.get(1).get("TASK_HANDLER"));

		taskEngine.run();

		List<Map<String, Object>> gprsRows = jdbc.queryForList("SELECT ALARM_TYPE, ALARM_CONTENT, IS_PN FROM CARD_GPRS_ALARM_INFO ORDER BY MSISDN");
		assertEquals("PREINSTALL", gprsRows.get(0).get("ALARM_TYPE"));
		assertEquals("套餐剩余流量：2.00M", gprsRows.get(0).get("ALARM_CONTENT"));
		assertEquals("DEPLETE", gprsRows.get(1).get("ALARM_TYPE"));
		assertEquals("OVER", gprsRows.get(2).get("ALARM_TYPE"));
		assertEquals("套餐超出流量：-.50M", gprsRows.get(2).get("ALARM_CONTENT"));
		assertEquals(1, gprsRows.get(0).get("IS_PN"));
		List<Map<String, Object>> tjRows = jdbc.queryForList("SELECT ALARM_TYPE, IS_PN FROM CARD_TJ_ALARM_INFO ORDER BY MSISDN");
		assertEquals("ARREARAGE", tjRows.get(0).get("ALARM_TYPE"));
		assertEquals("HALFFORCE", tjRows.get(1).get("ALARM_TYPE"));
		assertEquals("UNKNOWN", tjRows.get(2).get("ALARM_TYPE"));
		assertEquals(0, tjRows.get(0).get("IS_PN"));
		assertTrue(new File(Constants.COMMON_ALARM_LOCAL_BACKPATH, gprs).exists());
	}

	@Test
	public void nonNumericTrafficRowIsSkippedAndTheRestIsLoaded() throws Exception {
		String gprs = "ACCT_ITMMS_GPRSALARM_ZZ.20240707101010";
		// The first row's traffic field is not numeric. The task still ends in success, the file
		// is backed up and only the second row is loaded.
		offer(FTP_BOSS, gprs, "EC01|P01|13900000091|G|100|lots\nEC01|P01|13900000092|G|100|2048\n");
		bossCardAlarmDownloadHandler.download();

		taskEngine.run();

		Map<String, Object> task = tasks().get(0);
		assertEquals("success", task.get("STATE"));
		assertTrue(new File(Constants.COMMON_ALARM_LOCAL_BACKPATH, gprs).exists());
		assertEquals("13900000092", jdbc.queryForObject("SELECT MSISDN FROM CARD_GPRS_ALARM_INFO", String.class));
	}

	@Test
	public void filterTakesOnlyNewerVersionsOfSeededFamiliesInTheNamedForms() throws Exception {
		// families is assigned before seeding, so @After removes these members even if an assert
		// fails partway through.
		families = new String[] { "PN_ITMMS_TJALARM_ZY", "ACCT_ITMMS_GPRSALARM_ZY", "BOSS_ITMMS_GPRSALARM_ZY" };
		JredisClient.addVersion(Constants.ZKEYS_IOT_ALARM_FILES, 20240705101010d, families[0]);
		// A name passes only when its timestamp is above its family's seeded version:
		// 20240705101011 passes, while the equal 20240705101010 does not.
		assertTrue(biCardAlarmDownloadHandler.filter(file("PN_ITMMS_TJALARM_ZY.20240705101011")));
		assertTrue(bossCardAlarmDownloadHandler.filter(file("PN_ITMMS_TJALARM_ZY.20240705101011")));
		assertFalse(biCardAlarmDownloadHandler.filter(file("PN_ITMMS_TJALARM_ZY.20240705101010")));
		// never seeded
		assertFalse(biCardAlarmDownloadHandler.filter(file("PN_ITMMS_TJALARM_ZX.20240705101011")));
		// ACCT names are BOSS only, BOSS GPRS names BI only, a lower case area never passes
		JredisClient.addVersion(Constants.ZKEYS_IOT_ALARM_FILES, 1d, families[1]);
		JredisClient.addVersion(Constants.ZKEYS_IOT_ALARM_FILES, 1d, families[2]);
		assertFalse(biCardAlarmDownloadHandler.filter(file("ACCT_ITMMS_GPRSALARM_ZY.20240705101011")));
		assertTrue(bossCardAlarmDownloadHandler.filter(file("ACCT_ITMMS_GPRSALARM_ZY.20240705101011")));
		assertTrue(biCardAlarmDownloadHandler.filter(file("BOSS_ITMMS_GPRSALARM_ZY.20240705101011")));
		assertFalse(bossCardAlarmDownloadHandler.filter(file("BOSS_ITMMS_GPRSALARM_ZY.20240705101011")));
		assertFalse(biCardAlarmDownloadHandler.filter(file("PN_ITMMS_TJALARM_zy.20240705101011")));
	}

	/**
	 * Only the name and the current time are set; the version compared by the filter comes from
	 * the name.
	 */
	private static FTPFile file(String name) {
		FTPFile file = new FTPFile();
		file.setName(name);
		file.setTimestamp(Calendar.getInstance());
		return file;
	}
}
