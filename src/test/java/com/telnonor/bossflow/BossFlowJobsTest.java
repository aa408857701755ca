/*
 * The download handler reads a per-year Redis sorted set that holds, for each node, a number built
 * from the last file's month, day and sequence. It fetches only files of a known node that are
 * newer than that number, raises the stored value, and queues a bossflow task. TaskEngine.run then
 * sends each non-blank line of the file to the Kafka topic flowStat, and received reads those
 * messages back with a new consumer. The second test calls filter directly with bare FTPFile
 * names.
 */
package com.telnonor.bossflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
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
 * The BOSS flow jobs from their starts: the download poll, then the task engine sending each row to Kafka.
 */
public class BossFlowJobsTest extends DaqTestBase {

	private static final String FTP_ROOT = "/tmp/daq/ftp";
	/**
	 * The sorted set has one key per year; 2024 is the year in the tests' file names.
	 */
	private static final String KEY = Constants.ZKEYS_IOT_BOSS_FLOW_FILES + ":2024";

	@Autowired
	private DownloadHandler bossFlowDownloadHandler;

	@Autowired
	private TaskEngine taskEngine;

	@Before
	public void clean() {
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION = 'bossflow'");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'bossflow'");
	}

	@Test
	public void downloadCreatesTaskThatEngineSendsToKafka() throws Exception {
		String name = "IOT_GPRS_20240715_M3NODE_002.txt";
		// The file holds a semicolon-separated line, a blank line and a second line.
		write(FTP_ROOT, name, "a;b\n\n13900000001;100\n");
		Jedis jedis = JredisClient.getConn();
		try {
			// As the scores here show, the value joins month-day 0715 with sequence 001 and is
			// read as a number, 715001; the file's sequence 002 gives 715002.
			jedis.zadd(KEY, 715001, "M3NODE");
			bossFlowDownloadHandler.download();
			assertEquals(Double.valueOf(715002), jedis.zscore(KEY, "M3NODE"));
		} finally {
			jedis.zrem(KEY, "M3NODE");
			JredisClient.closeConn(jedis);
			new File(FTP_ROOT, name).delete();
		}
		assertTrue(new File(Constants.COMMON_BOSS_FLOW_LOCAL_SRCPATH, name).exists());
		assertEquals("bossFlowImportHandler", jdbc.queryForObject("SELECT TASK_HANDLER FROM AST_TASK WHERE TASK_APPLICATION = 'bossflow'", String.class));
		// Month "07" joined with ten-day region "2" (day 15).
		assertEquals(72L, jdbc.queryForObject("SELECT BUSINESS_ID FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'bossflow' AND END_DATE IS NULL", Long.class).longValue());

		taskEngine.run();

		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE TASK_APPLICATION = 'bossflow'", String.class));
		// Each message is the file name without "IOT_GPRS_" and ".txt", then "-" and a line number
		// that counts only non-blank lines, then "|" and the line with its semicolons removed.
		List<String> sent = received("20240715_M3NODE_002-", 2);
		assertEquals("20240715_M3NODE_002-1|ab", sent.get(0));
		assertEquals("20240715_M3NODE_002-2|13900000001100", sent.get(1));
		new File(Constants.COMMON_BOSS_FLOW_LOCAL_SRCPATH, name).delete();
	}

	@Test
	public void filterTakesOnlyNewerFilesOfSeededNodes() {
		Jedis jedis = JredisClient.getConn();
		try {
			jedis.zadd(KEY, 715002, "M3NODE");
			// Sequence 002 equals the stored 715002, so the file is not newer.
			assertFalse(bossFlowDownloadHandler.filter(file("IOT_GPRS_20240715_M3NODE_002.txt")));
			assertTrue(bossFlowDownloadHandler.filter(file("IOT_GPRS_20240715_M3NODE_003.txt")));
			// M3OTHER is not in the set, so its files are refused even with a later date.
			assertFalse(bossFlowDownloadHandler.filter(file("IOT_GPRS_20240716_M3OTHER_001.txt")));
			// The node is known but the file type is SMS rather than GPRS, so the file is refused.
			assertFalse(bossFlowDownloadHandler.filter(file("IOT_SMS_20240716_M3NODE_001.txt")));
		} finally {
			jedis.zrem(KEY, "M3NODE");
			JredisClient.closeConn(jedis);
		}
	}

	/**
	 * Only the name is set, since that is all filter is given in these tests.
	 */
	private static FTPFile file(String name) {
		FTPFile file = new FTPFile();
		file.setName(name);
		return file;
	}

	/** Reads topic flowStat from its start until count messages with the prefix came, in order. */
	private static List<String> received(String prefix, int count) {
		Properties p = new Properties();
		p.setProperty("bootstrap.servers", "127.0.0.1:9092");
		// A random group has no committed offsets, so with auto.offset.reset set to earliest the
		// consumer reads the topic from its first message; the prefix check skips the other
		// messages on the topic.
		p.setProperty("group.id", "m3-test-" + UUID.randomUUID());
		p.setProperty("auto.offset.reset", "earliest");
		KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(p, new StringDeserializer(), new StringDeserializer());
		List<String> found = new ArrayList<String>();
		try {
			consumer.subscribe(Collections.singletonList("flowStat"));
			// After 30 seconds the method returns whatever it has found, and the caller's get
			// calls then fail on a list that is too short.
			long end = System.currentTimeMillis() + 30000;
			while (found.size() < count && System.currentTimeMillis() < end) {
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
					if (r.value().startsWith(prefix)) {
						found.add(r.value());
					}
				}
			}
		} finally {
			consumer.close();
		}
		return found;
	}
}
