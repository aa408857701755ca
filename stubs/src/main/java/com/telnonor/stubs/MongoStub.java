/*
 * Stand-in for MongoDB: mongo-java-server with its in-memory backend (data is lost when the JVM stops).
 */
package com.telnonor.stubs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {
	private static final Logger logger = LoggerFactory.getLogger(MongoStub.class);

	public static MongoServer start(String host, int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(host, port);
		logger.info("MongoDB stand-in on {}:{}", host, port);
		return server;
	}
}
