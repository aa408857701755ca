/*
 * Checks that commands queued on a cluster pipeline reach Redis only when it is synced or closed,
 * using fixed test keys removed before and after.
 */
package com.telnonor.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;

import redis.clients.jedis.JedisCluster;

/**
 * Pipelined commands reach the cluster on sync, as the sync handlers use them.
 */
public class JedisClusterPipelineTest {

	@Test
	public void commandsReachTheClusterOnSync() throws Exception {
		JedisCluster cluster = JedisClusterDataSource.getJedisClusterConnections();
		try {
			cluster.del("test:pipe:a");
			cluster.del("test:pipe:b");
			JedisClusterPipeline pipeline = JedisClusterPipeline.pipelined(cluster);
			pipeline.hset("test:pipe:a", "f", "1");
			pipeline.zadd("test:pipe:b", 3, "m");
			// Still null: the hset is only queued until sync.
			assertNull(cluster.hget("test:pipe:a", "f"));
			pipeline.sync();
			assertEquals("1", cluster.hget("test:pipe:a", "f"));
			assertEquals(Double.valueOf(3), cluster.zscore("test:pipe:b", "m"));
			pipeline.del("test:pipe:a");
			// Closing sends the queued del, so the field is gone afterwards.
			pipeline.close();
			assertNull(cluster.hget("test:pipe:a", "f"));
		} finally {
			cluster.del("test:pipe:b");
			cluster.close();
		}
	}
}
