/*
 * Stand-in for the outside hosts of the data acquisition program (MongoDB, the FTP servers, ZooKeeper,
 * Kafka and the HTTP peers), all started in this one JVM on 127.0.0.1 for local runs and tests.
 * PostgreSQL and Redis are real servers started by start-hosts.sh.
 */
package com.telnonor.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubHosts {
	private static final Logger logger = LoggerFactory.getLogger(StubHosts.class);

	public static final String BASE_DIR = "/tmp/daq";
	public static final String HOST = "127.0.0.1";

	/**
	 * @param args args[0]: the main program's settings file (daqConfig.properties); the FTP keys are read from it.
	 */
	public static void main(String[] args) {
		try {
			start(args.length > 0 ? args[0] : null);
		} catch (Exception e) {
			// a host that cannot start stops them all, so that start-hosts.sh sees it at once
			logger.error("stand-in hosts could not start", e);
			System.exit(1);
		}
	}

	private static void start(String settingsPath) throws Exception {
		Properties settings = loadSettings(settingsPath);

		MongoStub.start(HOST, 27017);
		FtpStub.start(settings.getProperty("ftp.host", HOST).trim(),
				Integer.parseInt(settings.getProperty("ftp.port", "2121").trim()),
				settings.getProperty("ftp.username", "daq").trim(),
				settings.getProperty("ftp.password", "daq").trim(),
				settings.getProperty("ftp.root", BASE_DIR + "/ftp").trim());
		ZooKeeperStub.start(HOST, 2181, new File(BASE_DIR, "zk"));
		KafkaStub.start(HOST, 9092, 9093, new File(BASE_DIR, "kafka"));
		HttpPeerStub.start(HOST, 18080, new File(BASE_DIR, "http/requests.log"));
		logger.info("all stand-in hosts started");
	}

	private static Properties loadSettings(String path) throws IOException {
		Properties p = new Properties();
		if (path != null && new File(path).isFile()) {
			try (InputStream in = new FileInputStream(path)) {
				p.load(in);
			}
			logger.info("settings read from {}", path);
		} else {
			logger.info("settings file {} not found, FTP defaults used", path);
		}
		return p;
	}

	static void wipe(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				wipe(f);
			}
		}
		dir.delete();
	}
}
