/*
 * Stand-in for the Kafka cluster: one KRaft broker+controller in this JVM, topics created on first use,
 * its log folder wiped and formatted at start.
 */
package com.telnonor.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

public class KafkaStub {
	private static final Logger logger = LoggerFactory.getLogger(KafkaStub.class);

	public static KafkaRaftServer start(String host, int port, int controllerPort, File logDir) throws Exception {
		// Wiping the log folder drops all topics, messages and committed offsets from earlier
		// runs, so each start begins with an empty cluster.
		StubHosts.wipe(logDir);
		logDir.mkdirs();
		Properties p = new Properties();
		p.setProperty("process.roles", "broker,controller");
		p.setProperty("node.id", "1");
		p.setProperty("controller.quorum.voters", "1@" + host + ":" + controllerPort);
		p.setProperty("listeners", "PLAINTEXT://" + host + ":" + port + ",CONTROLLER://" + host + ":" + controllerPort);
		p.setProperty("advertised.listeners", "PLAINTEXT://" + host + ":" + port);
		p.setProperty("controller.listener.names", "CONTROLLER");
		p.setProperty("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		p.setProperty("log.dirs", logDir.getAbsolutePath());
		// Topics are created on first use with one partition and replication factor 1, since this
		// broker is the only node.
		p.setProperty("auto.create.topics.enable", "true");
		p.setProperty("num.partitions", "1");
		p.setProperty("offsets.topic.replication.factor", "1");
		p.setProperty("offsets.topic.num.partitions", "1");
		p.setProperty("transaction.state.log.replication.factor", "1");
		p.setProperty("transaction.state.log.min.isr", "1");
		p.setProperty("group.initial.rebalance.delay.ms", "0");

		File configFile = new File(logDir.getParentFile(), "kafka-server.properties");
		try (OutputStream out = new FileOutputStream(configFile)) {
			p.store(out, "written by KafkaStub");
		}
		int rc = StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c",
				configFile.getAbsolutePath() });
		if (rc != 0) {
			throw new IllegalStateException("formatting " + logDir + " failed: " + rc);
		}

		KafkaRaftServer server = new KafkaRaftServer(KafkaConfig.fromProps(p, false), Time.SYSTEM);
		server.startup();
		logger.info("Kafka stand-in on {}:{}, logs in {}", host, port, logDir);
		return server;
	}
}
