/*
 * Writes one Redis hash per EC code, product code and month from each pool info row, queued on a
 * shared pipeline and synced whenever the Flusher calls for it. Every value gets a default before
 * it is written: package codes become an empty string, and streams and the APN name become "0".
 * Because of these defaults, each hset below runs on every row.
 */
package com.telnonor.pool.exe.handler.rowHandler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FluxPoolInfoRowHandler implements RowHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolInfoRowHandler.class);
	private JedisClusterPipeline p;
	private Flusher redisFlusher;
	private String taskType;

	/**
	 * Refreshes the pipeline's cluster view at construction; the Flusher built with 10000L decides
	 * when doFlush runs.
	 */
	public FluxPoolInfoRowHandler(JedisClusterPipeline p,String taskType) throws Exception {
		this.p = p;
		this.p.refreshCluster();
		this.taskType = taskType;
		this.redisFlusher = new Flusher(10000L);
	}

	@Override
	public void handleRow(Object arg0) {

		Map<String, Object> map = (Map<String, Object>) arg0;

		// EC_CODE and PRODUCT_CODE must be non-null, since toString on a missing value throws out
		// of handleRow.
		String ecCode = map.get("EC_CODE").toString();
		String productCode = map.get("PRODUCT_CODE").toString();

		String specialPackageCode = map.get("SPECIAL_PACKAGE_CODE")==null?"":map.get("SPECIAL_PACKAGE_CODE").toString();
		String commonPackageCode = map.get("COMMON_PACKAGE_CODE")==null?"":map.get("COMMON_PACKAGE_CODE").toString();
		// The year-month is reparsed from the hyphenated form and written as six digits. With no
		// STAT_MONTH, the key ends in the text "null".
		String statMonth = map.get("STAT_MONTH")!=null?DateUtils.format(
				DateUtils.parseDate(map.get("STAT_MONTH").toString(), "yyyy-MM"), "yyyyMM"):null;
		String commonTotalStream = map.get("COMMON_TOTAL_STREAM")==null?"0":map.get("COMMON_TOTAL_STREAM").toString();
		String specialTotalStream = map.get("SPECIAL_TOTAL_STREAM")==null?"0":map.get("SPECIAL_TOTAL_STREAM").toString();
		String apnName = map.get("APN_NAME")==null?"0":map.get("APN_NAME").toString();
		
		// Rows with the same EC code, product code and month share one hash, so a later row
		// overwrites the fields of an earlier one.
		String key = Constants.HKEYS_EC_MSISDN_FLUX_POOL_INFO_REL + ecCode + ":"
				+ productCode + ":" + statMonth;
		if (specialPackageCode != null) {
			p.hset(key, "specialPackageCode", specialPackageCode);
		}
		if (commonPackageCode != null) {
			p.hset(key, "commonPackageCode", commonPackageCode);
		}
		if (commonTotalStream != null) {
			p.hset(key, "commonTotalStream", commonTotalStream);
		}
		if (specialTotalStream != null) {
			p.hset(key, "specialTotalStream", specialTotalStream);
		}
		if (apnName != null) {
			p.hset(key, apnName, specialTotalStream);
		}

        // A sync error is rethrown so the caller sees that the batch was not written.
        redisFlusher.flushIfNeed(new Flusher.FlushCallback(){
            @Override
            public void doFlush() {
                // Times only the sync, so the logged milliseconds cover just sending the queued
                // batch.
                Stopwatch sw = Stopwatch.begin();
                try {
                    p.sync();
                } catch (Exception e) {
                    throw new RuntimeException("redis pipelined sync failed for " + taskType, e);
                }
                log.info(new StringBuilder("【").append(taskType)
                        .append("】[集团编码、产品编码、通用扩容包、专用扩容包、通用总流量、专用总流量、月份] redis pipelined sync in ")
                        .append(sw.stop()).append("ms").toString());
            }
        });
        
	}

}
