/*
 * Stand-in for the ZooKeeper ensemble: one standalone ZooKeeper server, its data folder wiped at start.
 */
package com.telnonor.stubs;

import java.io.File;
import java.util.Properties;

import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.apache.zookeeper.server.quorum.QuorumPeerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperStub {
	private static final Logger logger = LoggerFactory.getLogger(ZooKeeperStub.class);

	public static void start(String host, int port, File dataDir) throws Exception {
		StubHosts.wipe(dataDir);
		dataDir.mkdirs();
		Properties p = new Properties();
		p.setProperty("dataDir", dataDir.getAbsolutePath());
		p.setProperty("clientPort", String.valueOf(port));
		p.setProperty("clientPortAddress", host);
		p.setProperty("admin.enableServer", "false");
		QuorumPeerConfig quorumConfig = new QuorumPeerConfig();
		quorumConfig.parseProperties(p);
		final ServerConfig config = new ServerConfig();
		config.readFrom(quorumConfig);

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// runFromConfig blocks until the server stops, so start returns without
					// waiting for ZooKeeper to accept clients.
					new ZooKeeperServerMain().runFromConfig(config);
				} catch (Exception e) {
					logger.error("ZooKeeper stand-in stopped", e);
				}
			}
		}, "zookeeper");
		t.start();
		logger.info("ZooKeeper stand-in on {}:{}, data in {}", host, port, dataDir);
	}
}
