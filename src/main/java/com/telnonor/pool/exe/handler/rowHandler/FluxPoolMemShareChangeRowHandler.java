/*
 * Writes the member hash of each number that changed pool, keyed by MSISDN, on a pipeline shared
 * with the other member handlers. EC code, product code and the old-or-new flag are always
 * written. The dates, package code and pool date are written only when present. The pipeline is
 * synced whenever the Flusher calls for it.
 */
package com.telnonor.pool.exe.handler.rowHandler;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FluxPoolMemShareChangeRowHandler implements RowHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolMemShareChangeRowHandler.class);
	private JedisClusterPipeline p;
	private Flusher redisFlusher;
	private String taskType;

	/**
	 * Refreshes the pipeline's cluster view at construction; the Flusher built with 10000L decides
	 * when doFlush runs.
	 */
	public FluxPoolMemShareChangeRowHandler(JedisClusterPipeline p,String taskType) throws Exception {
		this.p = p;
		this.p.refreshCluster();
		this.taskType = taskType;
		this.redisFlusher = new Flusher(10000L);
	}

	@Override
	public void handleRow(Object arg0) {

		Map<String, Object> map = (Map<String, Object>) arg0;

		String msisdn = map.get("MSISDN").toString();
		// Uses the same key scheme as the snapshot and quit handlers, so these writes add to or
		// replace fields of the hash for this number.
		String key = Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL + msisdn;
		//非新老包默认老包
		String oldOrNewFlag="false";
		
		p.hset(key, "ec_code", map.get("EC_CODE").toString());
        p.hset(key, "productCode", map.get("PRODUCT_CODE").toString());
        
        
        Object startDate = map.get("START_DATE");
        if (startDate != null)
            p.hset(key, "startDate", startDate.toString());
        
        Object endDate = map.get("END_DATE");
        if (endDate != null)
            p.hset(key, "endDate", endDate.toString());

        Object packageCode = map.get("PACKAGE_CODE");
        if (packageCode != null)
            p.hset(key, "packageCode", packageCode.toString());

        
        // PACKAGE_CHANNEL must be non-null. Only the value "0" sets the flag to "true"; any other
        // value leaves it "false".
        String packageChannel =map.get("PACKAGE_CHANNEL").toString();
        if("0".equals(packageChannel)){
        	oldOrNewFlag="true";
        }
        p.hset(key, "oldOrNewFlag",oldOrNewFlag);
        
        
        Object poolDate = map.get("poolDate");
        if (poolDate != null)
            p.hset(key, "poolDate", poolDate.toString());
        
        // A sync error is rethrown, so the query stops.
        redisFlusher.flushIfNeed(new Flusher.FlushCallback(){
            @Override
            public void doFlush() {
                // Times only the sync of the queued batch.
                Stopwatch sw = Stopwatch.begin();
                try {
                    p.sync();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                log.info(new StringBuilder("【").append(taskType)
                        .append("】[换池号码] redis pipelined sync in ")
                        .append(sw.stop()).append("ms").toString());
            }
        });
								
	}

}
