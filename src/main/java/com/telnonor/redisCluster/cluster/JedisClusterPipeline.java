package com.telnonor.redisCluster.cluster;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedisCluster;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisSlotBasedConnectionHandler;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.params.sortedset.ZAddParams;
import redis.clients.util.JedisClusterCRC16;

/**
 * Pipelining over a JedisCluster. Each command goes to the pipeline of the node that owns its
 * key's slot; sync() sends and reads every node's pipeline and gives the connections back to the
 * cluster's pools, so a later command takes a connection again. close() syncs what is still queued
 * and gives the connections back. Not thread-safe.
 */
public class JedisClusterPipeline {
	private static Logger log = LoggerFactory.getLogger(JedisClusterPipeline.class);

	private static final Field CONNECTION_HANDLER_FIELD;

	static {
		try {
			CONNECTION_HANDLER_FIELD = BinaryJedisCluster.class.getDeclaredField("connectionHandler");
			CONNECTION_HANDLER_FIELD.setAccessible(true);
		} catch (NoSuchFieldException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final JedisSlotBasedConnectionHandler connectionHandler;

	/** node (host:port) -> its connection */
	private final Map<String, Jedis> nodeJedis = new LinkedHashMap<String, Jedis>();
	/** node (host:port) -> the pipeline on its connection */
	private final Map<String, Pipeline> nodePipelines = new LinkedHashMap<String, Pipeline>();
	/** slot -> pipeline of the node that owns it, filled as slots are used */
	private final Pipeline[] slotPipelines = new Pipeline[BinaryJedisCluster.HASHSLOTS];

	private JedisClusterPipeline(JedisSlotBasedConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	public static JedisClusterPipeline pipelined(JedisCluster cluster) {
		try {
			return new JedisClusterPipeline((JedisSlotBasedConnectionHandler) CONNECTION_HANDLER_FIELD.get(cluster));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reloads the slot-to-node map of the cluster; commands queued afterwards go by the new map.
	 */
	public void refreshCluster() {
		connectionHandler.renewSlotCache();
		for (int i = 0; i < slotPipelines.length; i++) {
			slotPipelines[i] = null;
		}
	}

	private Pipeline pipelineFor(String key) {
		int slot = JedisClusterCRC16.getSlot(key);
		Pipeline pipeline = slotPipelines[slot];
		if (pipeline != null) {
			return pipeline;
		}
		Jedis jedis = connectionHandler.getConnectionFromSlot(slot);
		String node = jedis.getClient().getHost() + ":" + jedis.getClient().getPort();
		pipeline = nodePipelines.get(node);
		if (pipeline == null) {
			pipeline = jedis.pipelined();
			nodeJedis.put(node, jedis);
			nodePipelines.put(node, pipeline);
		} else {
			// This node already has a connection in use here.
			jedis.close();
		}
		slotPipelines[slot] = pipeline;
		return pipeline;
	}

	public Response<Long> hset(String key, String field, String value) {
		return pipelineFor(key).hset(key, field, value);
	}

	public Response<Long> hdel(String key, String... field) {
		return pipelineFor(key).hdel(key, field);
	}

	public Response<Long> del(String key) {
		return pipelineFor(key).del(key);
	}

	public Response<Long> lpush(String key, String... string) {
		return pipelineFor(key).lpush(key, string);
	}

	public Response<Long> sadd(String key, String... member) {
		return pipelineFor(key).sadd(key, member);
	}

	public Response<Long> zadd(String key, double score, String member) {
		return pipelineFor(key).zadd(key, score, member);
	}

	public Response<Long> zadd(String key, double score, String member, ZAddParams params) {
		return pipelineFor(key).zadd(key, score, member, params);
	}

	public Response<Long> zrem(String key, String... member) {
		return pipelineFor(key).zrem(key, member);
	}

	/**
	 * Sends every node's queued commands and reads their replies, then gives the connections back.
	 * Every node is synced even if one fails; the first failure is thrown afterwards.
	 */
	public void sync() {
		RuntimeException failure = null;
		for (Map.Entry<String, Pipeline> entry : nodePipelines.entrySet()) {
			try {
				entry.getValue().sync();
			} catch (RuntimeException e) {
				log.error("redis集群节点{} pipeline sync出错", entry.getKey(), e);
				if (failure == null) {
					failure = e;
				}
			}
		}
		release();
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Syncs what is still queued and gives the connections back; a failure is only logged.
	 */
	public void close() {
		try {
			sync();
		} catch (RuntimeException e) {
			log.error("关闭redis集群pipeline出错", e);
		}
	}

	private void release() {
		for (Jedis jedis : nodeJedis.values()) {
			try {
				// A connection that failed is marked broken and is dropped by its pool.
				jedis.close();
			} catch (RuntimeException e) {
				log.error("归还redis集群连接出错", e);
			}
		}
		nodeJedis.clear();
		nodePipelines.clear();
		for (int i = 0; i < slotPipelines.length; i++) {
			slotPipelines[i] = null;
		}
	}
}
