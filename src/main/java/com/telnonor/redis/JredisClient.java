package com.telnonor.redis;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Access to the single (non-cluster) Redis through one connection pool. Settings come from the
 * daqConfig bundle: redis.host, redis.port, and optionally redis.password (empty means none),
 * redis.timeout, redis.pool.maxTotal and redis.pool.maxWaitMillis.
 */
public class JredisClient {
	private static Logger log = LoggerFactory.getLogger(JredisClient.class);

	private static final JedisPool pool;

	static {
		ResourceBundle bundle = ResourceBundle.getBundle("daqConfig");
		String host = bundle.getString("redis.host").trim();
		int port = Integer.parseInt(bundle.getString("redis.port").trim());
		String password = getOptional(bundle, "redis.password", "");
		int timeout = Integer.parseInt(getOptional(bundle, "redis.timeout", "2000"));

		JedisPoolConfig config = new JedisPoolConfig();
		// Many download handlers keep one connection for their whole life, so the pool must hold
		// more than all of them together.
		config.setMaxTotal(Integer.parseInt(getOptional(bundle, "redis.pool.maxTotal", "100")));
		config.setMaxWaitMillis(Long.parseLong(getOptional(bundle, "redis.pool.maxWaitMillis", "10000")));
		pool = new JedisPool(config, host, port, timeout, password.isEmpty() ? null : password);
		log.info("redis连接池 {}:{}", host, port);
	}

	private static String getOptional(ResourceBundle bundle, String key, String defaultValue) {
		return bundle.containsKey(key) ? bundle.getString(key).trim() : defaultValue;
	}

	/**
	 * Takes a connection from the pool; null when none can be had.
	 */
	public static Jedis getConn() {
		try {
			return pool.getResource();
		} catch (Exception e) {
			log.error("获取redis连接出错", e);
			return null;
		}
	}

	/**
	 * Gives a connection back to the pool; a null connection is ignored.
	 */
	public static void closeConn(Jedis jedis) {
		if (jedis == null) {
			return;
		}
		try {
			jedis.close();
		} catch (Exception e) {
			log.error("释放redis连接出错", e);
		}
	}

	/**
	 * The version recorded for a file family: the score of the member in the sorted set, or null
	 * when the member was never recorded.
	 */
	public static Double getOldVersion(String key, String member) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.zscore(key, member);
		} finally {
			jedis.close();
		}
	}

	/**
	 * Records the version of a file family as the score of the member in the sorted set.
	 */
	public static void addVersion(String key, Double version, String member) {
		Jedis jedis = pool.getResource();
		try {
			jedis.zadd(key, version, member);
		} finally {
			jedis.close();
		}
	}
}
