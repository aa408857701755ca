/*
 * Runs the bill jobs. The BI card bill, BI group bill and BOSS month fee download handlers, or the
 * poller, create bill tasks, and TaskEngine imports them into CARD_BILL, GROUP_CARD_CDR_INFO, the
 * MongoDB collection cardBill07 and a month folder under MONTHFEE_HDFS. offer writes a GBK file
 * into an FTP folder, seeds its family in a Redis key and records the file and key in parallel
 * lists, which the @After method walks to delete both. task inserts a task row for a local file
 * directly. finishedToday adds finished history rows, so the month steps' count conditions can be
 * met or missed on purpose.
 */
package com.telnonor.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.DownloadPoller;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.TaskEngine;

import redis.clients.jedis.Jedis;

/**
 * The bill jobs from their starts: the three download polls and the task engine on the tasks they
 * make; then the month steps that run once the files are all in.
 */
public class BillJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";
	private static final String FTP_BOSS = "/tmp/daq/ftp/boss";
	private static final String MONTHFEE_HDFS = Constants.ITMMS_MONTHFEE_HDFS_SRCPATH;

	@Autowired
	private DownloadHandler biCardBillDownloadHandler;

	@Autowired
	private DownloadHandler biGroupCardBillDownloadHandler;

	@Autowired
	private DownloadHandler bossMonthFeeDownloadHandler;

	@Autowired
	private DownloadPoller downloadPoller;

	@Autowired
	private TaskEngine taskEngine;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private IbatisSearchService ibatisSearchService;

	/**
	 * Holds the last name passed to offer; asserts use it for backup and data source checks.
	 */
	private String name;
	/**
	 * offered and keys grow together, so index i in one matches index i in the other.
	 */
	private final List<File> offered = new ArrayList<File>();
	private final List<String> keys = new ArrayList<String>();

	@Before
	public void clean() throws Exception {
		FileUtils.deleteDirectory(new File(Constants.COMMON_MONTH_BILL_LOCAL_SRCPATH));
		FileUtils.deleteDirectory(new File(Constants.COMMON_MONTH_BILL_LOCAL_BACKPATH));
		FileUtils.deleteDirectory(new File(MONTHFEE_HDFS));
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION IN ('bill', 'spark')");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION IN ('bill', 'spark')");
		jdbc.update("DELETE FROM CARD_BILL");
		jdbc.update("DELETE FROM GROUP_CARD_CDR_INFO");
		jdbc.update("DELETE FROM CARD_BILL_MONTH_STAT");
		// Only documents whose msisdn starts with 139000001 are removed, which covers the numbers
		// these tests load.
		mongoTemplate.remove(Query.query(Criteria.where("msisdn").regex("^139000001")), "cardBill07");
	}

	@After
	public void removeFtpFileAndVersion() {
		Jedis jedis = JredisClient.getConn();
		try {
			for (int i = 0; i < offered.size(); i++) {
				offered.get(i).delete();
				// The member is the name up to the first dot, as offer seeded it, so
				// PN_ITMMS_MONTHFEE_ZV.20240805101010.unl gives PN_ITMMS_MONTHFEE_ZV.
				jedis.zrem(keys.get(i), offered.get(i).getName().substring(0, offered.get(i).getName().indexOf('.')));
			}
		} finally {
			JredisClient.closeConn(jedis);
		}
	}

	/** Puts a GBK file on the FTP server and seeds its family's version, as the operators do. */
	private void offer(String folder, String key, String name, String content) throws Exception {
		this.name = name;
		offered.add(new File(folder, name));
		keys.add(key);
		FileUtils.writeStringToFile(new File(folder, name), content, "GBK");
		JredisClient.addVersion(key, 20240101000000d, name.substring(0, name.indexOf('.')));
	}

	private String handlerOfTheTask() {
		// queryForObject needs exactly one bill task, so the tests that call this create a single
		// one.
		return jdbc.queryForObject("SELECT TASK_HANDLER FROM AST_TASK WHERE TASK_APPLICATION = 'bill'", String.class);
	}

	private String stateOfTheTask() {
		return jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE TASK_APPLICATION = 'bill'", String.class);
	}

	/** Finished tasks of an application today, as the engine leaves them. */
	private void finishedToday(String application, int count) {
		// generate_series(1, count) yields count rows, so e.g. 41 inserts 41 success rows, each
		// ending now with a new id from SEQ_AST_HIST_TASK.
		jdbc.update("INSERT INTO AST_HIST_TASK (ID, TASK_APPLICATION, STATE, END_DATE) SELECT NEXTVAL('SEQ_AST_HIST_TASK'), ?, 'success', NOW() FROM generate_series(1, ?)",
				application, count);
	}

	/** A task row for a file already in the local folder, as an operator inserts it. */
	private void task(String handler, String file, String content) throws Exception {
		FileUtils.writeStringToFile(new File(Constants.COMMON_MONTH_BILL_LOCAL_SRCPATH, file), content, "GBK");
		// TASK_PARAMS holds the full local path of the file, and STEP is set to download.
		jdbc.update("INSERT INTO AST_TASK (ID, TASK_APPLICATION, TASK_HANDLER, TASK_PARAMS, CREATE_DATE, STEP) VALUES (NEXTVAL('SEQ_AST_TASK'), 'bill', ?, ?, NOW(), 'download')",
				handler, Constants.COMMON_MONTH_BILL_LOCAL_SRCPATH + file);
	}

	@Test
	public void biMemberBillsAreStored() throws Exception {
		offer(FTP_ROOT, Constants.ZKEYS_IOT_BILL_FILES, "PN_ITMMS_MONTHFEE_ZZ.20240805101010",
				"20240731|13900000101|P01|30.5|I01|月租|20|1\n202407|13900000101|P01||I02|流量|10.5|1\n"
						+ "202407||P02|5|I01|x|5|2\n202407|13900000103|P02|5|I01\n");

		biCardBillDownloadHandler.download();
		assertEquals("biCardBillImportHandler", handlerOfTheTask());
		taskEngine.run();

		assertEquals("success", stateOfTheTask());
		List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM CARD_BILL ORDER BY ITEM_NO");
		assertEquals(2, rows.size());
		assertEquals("202407", rows.get(0).get("STAT_MONTH"));
		assertEquals("ZZ", rows.get(0).get("AREA_CODE"));
		assertEquals("月租", rows.get(0).get("ITEM_NAME"));
		assertEquals(0, new BigDecimal("30.50").compareTo((BigDecimal) rows.get(0).get("TOTAL_AMT")));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rows.get(1).get("TOTAL_AMT")));
		// the day's files are not all in: no month statistics
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM CARD_BILL_MONTH_STAT", Integer.class).intValue());
		assertTrue(new File(Constants.COMMON_MONTH_BILL_LOCAL_BACKPATH, name).exists());
	}

	@Test
	public void biGroupBillsKeepTheLastAmountOfAKey() throws Exception {
		offer(FTP_ROOT, Constants.ZKEYS_IOT_GROUP_BILL_FILES, "PN_ITMMS_EC_MONTHFEE_ZZ.20240805101010",
				"202407|EC01|P01|集团一|I01|月租|10\n202407|EC01|P01|集团二|I01|月租|5\n202407|EC01|P01|集团一|I02|流量|\n202407|EC02|P01|x|I01|y\n");

		biGroupCardBillDownloadHandler.download();
		assertEquals("biGroupBillImportHandler", handlerOfTheTask());
		taskEngine.run();

		List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM GROUP_CARD_CDR_INFO ORDER BY ITEM_NO");
		assertEquals(2, rows.size());
		assertEquals("集团一", rows.get(0).get("EC_NAME"));
		assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) rows.get(0).get("ITEM_AMT")));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rows.get(1).get("ITEM_AMT")));
		assertEquals("ZZ", rows.get(1).get("AREA_CODE"));
		assertTrue(new File(Constants.COMMON_MONTH_BILL_LOCAL_BACKPATH, name).exists());
	}

	@Test
	public void bossMonthFeesGoToMongoHdfsAndTheBillTable() throws Exception {
		offer(FTP_BOSS, Constants.ZKEYS_IOT_BILL_FILES, "PN_ITMMS_MONTHFEE_ZX.20240805101010.unl",
				"short|row\n20240731|13900000111|P01|0|I01|月租|12.5|个付\n20240731|13900000112|P01|0|I01|月租|3|集付\n");

		bossMonthFeeDownloadHandler.download();
		assertEquals("bossItmmsMFImportHandler", handlerOfTheTask());
		taskEngine.run();

		assertEquals("success", stateOfTheTask());
		Document doc = mongoTemplate.findOne(Query.query(Criteria.where("msisdn").is("13900000111")), Document.class, "cardBill07");
		assertEquals("202407", doc.get("month"));
		assertEquals("PER", doc.get("itemType"));
		assertEquals(12.5, doc.get("itemAmt"));
		assertEquals(name, doc.get("dataSource"));
		assertEquals(2, mongoTemplate.count(Query.query(Criteria.where("dataSource").is(name)), "cardBill07"));
		assertEquals("20240731|13900000111|P01|I01|12.5|PER|\n20240731|13900000112|P01|I01|3|ANO|\n",
				FileUtils.readFileToString(new File(MONTHFEE_HDFS + "202407/" + name), "UTF-8"));
		assertEquals("ANO", jdbc.queryForObject("SELECT PAY_MODE FROM CARD_BILL WHERE MSISDN = '13900000112' AND DATA_SOURCE = ?", String.class, name));
		// No history rows were added in this test, so no spark task is created.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM AST_TASK WHERE TASK_APPLICATION = 'spark'", Integer.class).intValue());
	}

	@Test
	public void bothMonthFeeFormsAreFetchedInOneRoundEachFromItsFolder() throws Exception {
		offer(FTP_ROOT, Constants.ZKEYS_IOT_BILL_FILES, "PN_ITMMS_MONTHFEE_ZW.20240805101010", "x\n");
		// Both forms share ZKEYS_IOT_BILL_FILES; only the .unl name sits in the BOSS folder, and
		// it goes to the BOSS month fee handler.
		offer(FTP_BOSS, Constants.ZKEYS_IOT_BILL_FILES, "PN_ITMMS_MONTHFEE_ZV.20240805101010.unl", "x\n");

		downloadPoller.poll();

		assertEquals(Arrays.asList("biCardBillImportHandler", "bossItmmsMFImportHandler"),
				jdbc.queryForList("SELECT TASK_HANDLER FROM AST_TASK WHERE TASK_APPLICATION = 'bill' ORDER BY TASK_HANDLER", String.class));
		assertTrue(new File(Constants.COMMON_MONTH_BILL_LOCAL_SRCPATH, "PN_ITMMS_MONTHFEE_ZW.20240805101010").exists());
		assertTrue(new File(Constants.COMMON_MONTH_BILL_LOCAL_SRCPATH, "PN_ITMMS_MONTHFEE_ZV.20240805101010.unl").exists());
	}

	@Test
	public void monthStepsRunOnlyWhenTheOtherFilesAreIn() throws Exception {
		// BI member bills: the statistics procedure once 41 files of today are in and this is the last
		task("biCardBillImportHandler", "PN_ITMMS_MONTHFEE_ZY.20240805101010", "202407|13900000121|P01|1|I01|a|7|1\n202407|13900000122|P01|1|I01|a|3|1\n");
		// With 41 finished rows already today, this import ends the run. The statistics cover two
		// MSISDNs with amounts 7 + 3 = 10.
		finishedToday("bill", 41);
		taskEngine.run();
		Map<String, Object> stat = jdbc.queryForMap("SELECT * FROM CARD_BILL_MONTH_STAT");
		assertEquals(2, stat.get("MSISDN_NUM"));
		assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) stat.get("ITEM_AMT")));

		// BOSS month fees: a spark task for the month once 20 files of the file's month are in;
		// 41 + 1 finished now, so not here, and then with 20 it is
		task("bossItmmsMFImportHandler", "PN_ITMMS_MONTHFEE_ZY.20240805101011.unl", "20240731|13900000123|P01|0|I01|a|1|个付\n");
		taskEngine.run();
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM AST_TASK WHERE TASK_APPLICATION = 'spark'", Integer.class).intValue());
		// Clearing the bill history and inserting 20 rows dated now sets up the count that the
		// next import must meet.
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'bill'");
		finishedToday("bill", 20);
		task("bossItmmsMFImportHandler", "PN_ITMMS_MONTHFEE_ZY.20240805101012.unl", "20240731|13900000124|P01|0|I01|a|1|个付\n");
		taskEngine.run();
		Map<String, Object> spark = jdbc.queryForMap("SELECT * FROM AST_TASK WHERE TASK_APPLICATION = 'spark'");
		assertEquals("monthFeeStatHandler", spark.get("TASK_HANDLER"));
		// TASK_PARAMS is the month 202407, derived from the day 20240731 in the file.
		assertEquals("202407", spark.get("TASK_PARAMS"));
	}

	@Test
	public void insertCardBillSkipsTheNullRowsOfOtherCallers() throws Exception {
		// Two null elements are passed; the statement must insert nothing for them and must not
		// fail.
		ibatisSearchService.batchUpdate("insertCardBill", Arrays.asList((Object) null, null));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM CARD_BILL", Integer.class).intValue());
	}

	@Test
	public void eachBillPollTakesOnlyItsOwnFamilies() throws Exception {
		// Each family is seeded under the key of a handler it must not be taken by, except the
		// first, so the filter's name-form check alone decides the results.
		JredisClient.addVersion(Constants.ZKEYS_IOT_BILL_FILES, 1d, "BOSS_ITMMS_MONTHFEE_ZX");
		JredisClient.addVersion(Constants.ZKEYS_IOT_BILL_FILES, 1d, "PN_ITMMS_EC_MONTHFEE_ZX");
		JredisClient.addVersion(Constants.ZKEYS_IOT_GROUP_BILL_FILES, 1d, "PN_ITMMS_MONTHFEE_ZX");
		Jedis jedis = JredisClient.getConn();
		try {
			// The BI card bill handler takes a BOSS_ITMMS_MONTHFEE name; the BOSS month fee
			// handler refuses that family even with .unl; the BI card handler refuses the EC month
			// fee form; and the group handler refuses the member form.
			assertTrue(biCardBillDownloadHandler.filter(ftpFile("BOSS_ITMMS_MONTHFEE_ZX.20240805101010")));
			assertFalse(bossMonthFeeDownloadHandler.filter(ftpFile("BOSS_ITMMS_MONTHFEE_ZX.20240805101010.unl")));
			assertFalse(biCardBillDownloadHandler.filter(ftpFile("PN_ITMMS_EC_MONTHFEE_ZX.20240805101010")));
			assertFalse(biGroupCardBillDownloadHandler.filter(ftpFile("PN_ITMMS_MONTHFEE_ZX.20240805101010")));
		} finally {
			jedis.zrem(Constants.ZKEYS_IOT_BILL_FILES, "BOSS_ITMMS_MONTHFEE_ZX", "PN_ITMMS_EC_MONTHFEE_ZX");
			jedis.zrem(Constants.ZKEYS_IOT_GROUP_BILL_FILES, "PN_ITMMS_MONTHFEE_ZX");
			JredisClient.closeConn(jedis);
		}
	}

	private static FTPFile ftpFile(String name) {
		FTPFile file = new FTPFile();
		file.setName(name);
		return file;
	}
}
