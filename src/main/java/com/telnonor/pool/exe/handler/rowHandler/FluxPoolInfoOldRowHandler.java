/*
 * Turns each row into fields of a Redis hash keyed by EC code, product code and month, queued on a
 * shared pipeline. The two expansion-pack flags are written as "false" on every row, and the total
 * stream defaults to "0". The pipeline is synced whenever the Flusher decides a flush is due.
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

public class FluxPoolInfoOldRowHandler implements RowHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolInfoOldRowHandler.class);
	private JedisClusterPipeline p;
	private Flusher redisFlusher;
	private String taskType;

	/**
	 * Refreshes the shared pipeline's cluster view when the handler is built; the Flusher created
	 * with 10000L decides when doFlush runs.
	 */
	public FluxPoolInfoOldRowHandler(JedisClusterPipeline p,String taskType) throws Exception {
		this.p = p;
		this.p.refreshCluster();
		this.taskType = taskType;
		this.redisFlusher = new Flusher(10000L);
	}

	@Override
	public void handleRow(Object arg0) {

		Map<String, Object> map = (Map<String, Object>) arg0;

		// EC_CODE and PRODUCT_CODE must be non-null, or toString throws NullPointerException
		// out of handleRow. A null PACKAGE_CODE only skips its hash field.
		String ecCode = map.get("EC_CODE").toString();
		String productCode = map.get("PRODUCT_CODE").toString();

		String packageCode = (map.get("PACKAGE_CODE") != null) ? map.get("PACKAGE_CODE").toString() : null;
		// A hyphenated year-month is reparsed and written as six digits without the hyphen. A null
		// STAT_MONTH stays null, and the key then ends in the text "null".
		String statMonth = map.get("STAT_MONTH")!=null?DateUtils.format(
				DateUtils.parseDate(map.get("STAT_MONTH").toString(), "yyyy-MM"), "yyyyMM"):null;
		String totalStream = map.get("TOTAL_STREAM")!=null?map.get("TOTAL_STREAM").toString():"0";
		//默认都是否
		String commonExpansionPack = "false";
		String specialExpansionPack = "false";
		
		String key = Constants.HKEYS_EC_MSISDN_FLUX_POOL_INFO_OLD_REL + ecCode + ":"
				+ productCode + ":" + statMonth;
		// With no package code the field is left untouched, so an older value on the same hash
		// stays.
		if (packageCode != null) {
			p.hset(key, "packageCode", packageCode);
		}
		if (totalStream != null) {
			p.hset(key, "totalStream", totalStream);
		}
		if (commonExpansionPack != null) {
			p.hset(key, "commonExpansionPack", commonExpansionPack);
		}
		if (specialExpansionPack != null) {
			p.hset(key, "specialExpansionPack", specialExpansionPack);
		}

        // A sync error is rethrown, so a failed batch stops the query and skips the timing log.
        redisFlusher.flushIfNeed(new Flusher.FlushCallback(){
            @Override
            public void doFlush() {
                // Times only the sync, so the logged milliseconds cover just sending the queued
                // batch.
                Stopwatch sw = Stopwatch.begin();
                try {
                    p.sync();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                log.info(new StringBuilder("【").append(taskType)
                        .append("】[集团编码、产品编码、通用扩容包、专用扩容包、总流量、月份] redis pipelined sync in ")
                        .append(sw.stop()).append("ms").toString());
            }
        });
        
	
	}

}
