package com.telnonor.redisCluster.cluster;

import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Opens connections to the two Redis clusters: the main one (redis.cluster.nodes) and the flow
 * one (redis.cluster.flow.nodes), each a comma-separated host:port list in the daqConfig bundle.
 * redis.cluster.timeout (milliseconds) is optional. Each call gives a new JedisCluster that the
 * caller owns and may close.
 */
public class JedisClusterDataSource {
	private static Logger log = LoggerFactory.getLogger(JedisClusterDataSource.class);

	private static final Set<HostAndPort> nodes;
	private static final Set<HostAndPort> flowNodes;
	private static final int timeout;

	static {
		ResourceBundle bundle = ResourceBundle.getBundle("daqConfig");
		nodes = parseNodes(bundle.getString("redis.cluster.nodes"));
		flowNodes = parseNodes(bundle.getString("redis.cluster.flow.nodes"));
		timeout = bundle.containsKey("redis.cluster.timeout") ? Integer.parseInt(bundle.getString("redis.cluster.timeout").trim()) : 2000;
	}

	private static Set<HostAndPort> parseNodes(String value) {
		Set<HostAndPort> result = new HashSet<HostAndPort>();
		for (String node : value.split(",")) {
			node = node.trim();
			if (node.isEmpty()) {
				continue;
			}
			int colon = node.lastIndexOf(':');
			result.add(new HostAndPort(node.substring(0, colon), Integer.parseInt(node.substring(colon + 1))));
		}
		return result;
	}

	/**
	 * A connection to the main cluster.
	 */
	public static JedisCluster getJedisClusterConnections() {
		log.debug("连接redis集群 {}", nodes);
		return new JedisCluster(nodes, timeout, timeout, 5, new JedisPoolConfig());
	}

	/**
	 * A connection to the flow cluster.
	 */
	public static JedisCluster getJedisClusterConnectionsByFlow() {
		log.debug("连接流量redis集群 {}", flowNodes);
		return new JedisCluster(flowNodes, timeout, timeout, 5, new JedisPoolConfig());
	}
}
