/*
 * Clears the Redis cache for each cancelled number that an iBATIS query returns, one row at a
 * time. Each row's MSISDN is appended to six key prefixes, and the resulting keys are deleted:
 * five through the p600x pipeline and one through the p700x pipeline. The deletes only queue on
 * the pipelines. A single Flusher, kept for the handler's lifetime, decides when its callback
 * syncs both pipelines and logs how long that took.
 */
package com.telnonor.rel.exe.rowHandler_separate;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 销户号码缓存清理
 */
public class CancellationCodeSeparateRowHandler implements RowHandler {
	private final static Logger logger = LoggerFactory.getLogger(CancellationCodeSeparateRowHandler.class);

	/**
	 * Pipeline that receives every delete except the relation-snapshot key, which goes through
	 * p700x.
	 */
	private JedisClusterPipeline p600x;
	private JedisClusterPipeline p700x;
	private Flusher redisFlusher ;
	
	/**
	 * Both pipelines are refreshed here, once, so cluster routing is current before the first row
	 * queues a command.
	 */
	public CancellationCodeSeparateRowHandler(JedisClusterPipeline p600x, JedisClusterPipeline p700x) {
		this.p600x = p600x;
		this.p600x.refreshCluster();
		
		this.p700x = p700x;
		this.p700x.refreshCluster();
		
		// One flusher serves every row, so the flush decision covers commands queued across many
		// rows, not just the current one.
		redisFlusher = new Flusher(10000l);
	}

	/* 
	 * 删除销户号码相关的redis缓存，使用pipeline批量提交
	 * @see com.ibatis.sqlmap.client.event.RowHandler#handleRow(java.lang.Object)
	 */
	public void handleRow(Object arg0) {
		Map<String,Object> map=(Map<String, Object>) arg0;
		// Each key below is a constant prefix followed by this value, so the same number gives the
		// same keys that the writers of these caches use.
		String mobileCode=(String) map.get("MSISDN");
		
		String s_600_relApn = new StringBuilder(Constants.ZKEYS_MSISDN_APNS_REL).append(mobileCode).toString();
		String h_600_relMsisdn = new StringBuilder(Constants.HKEYS_MSISDN_PACKAGES_REL).append(mobileCode).toString();
		String h_700_relMsisdn = new StringBuilder(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW).append(mobileCode).toString();
		String h_600_userMsisdn = new StringBuilder(Constants.HKEYS_MSISDN_INFO).append(mobileCode).toString();
		String h_600_flurMsisdn = new StringBuilder(Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL).append(mobileCode).toString();
		String s_700_relMsisdn = new StringBuilder(Constants.ZKEYS_IOT_RELSNAP_MSISDN).append(mobileCode).toString();
		
		p600x.del(s_600_relApn);
		p600x.del(h_600_relMsisdn);
		// The new-style package hash key is deleted through the 600 pipeline, although its write
		// counterpart elsewhere uses the 700 pipeline.
		p600x.del(h_700_relMsisdn);
		p600x.del(h_600_userMsisdn);
		p600x.del(h_600_flurMsisdn);
		p700x.del(s_700_relMsisdn);
		
		/* 
		 * using flush call back to check if need flush.
		 */
		redisFlusher.flushIfNeed(
			new Flusher.FlushCallback() {
				public void doFlush() {
					Stopwatch sw = Stopwatch.begin();
					// A sync failure is rethrown, so row handling stops and the timing line is
					// not logged.
					try {
						p600x.sync();
						p700x.sync();
					} catch (Exception e) {
						throw new RuntimeException("redis pipelined sync failed", e);
					}
					logger.info("【销户数据处理】redis pipelined sync in " + sw.stop() + "ms");
				}
			}
		);
	}
}
