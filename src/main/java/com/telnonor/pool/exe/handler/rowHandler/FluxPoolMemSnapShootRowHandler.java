/*
 * Writes each pool member's relation into a Redis hash keyed by MSISDN, queued on the shared
 * pipeline and synced whenever the Flusher calls for it. EC code and product code are always
 * written. Pool package, package code and the three dates are written only when the row has them.
 */
package com.telnonor.pool.exe.handler.rowHandler;

import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FluxPoolMemSnapShootRowHandler implements RowHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolMemSnapShootRowHandler.class);
	private JedisClusterPipeline p;
	private Flusher redisFlusher;
	private String taskType;

	/**
	 * Refreshes the pipeline's cluster view at construction; the Flusher built with 10000L decides
	 * when doFlush runs.
	 */
	public FluxPoolMemSnapShootRowHandler(JedisClusterPipeline p,String taskType) throws Exception {
		this.p = p;
		this.p.refreshCluster();
		this.taskType = taskType;
		this.redisFlusher = new Flusher(10000L);
	}

	@Override
	public void handleRow(Object arg0) {

		Map<String, Object> map = (Map<String, Object>) arg0;

		// MSISDN, EC_CODE and PRODUCT_CODE must be non-null, or toString throws out of handleRow.
		String msisdn = map.get("MSISDN").toString();
		String key = Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL + msisdn;
        
  		Object poolpkg = map.get("POOL_PACKAGE");
          if (poolpkg != null)
              p.hset(key, "poolPackageCode", poolpkg.toString());

          String ecCode =  map.get("EC_CODE").toString();
          p.hset(key, "ecCode", ecCode);
          String productCode =  map.get("PRODUCT_CODE").toString();
          p.hset(key, "productCode", productCode);
          

          Object packageCode = map.get("PACKAGE_CODE");
          if (packageCode != null)
              p.hset(key, "packageCode", packageCode.toString());
  
          
          
          // The date columns are cast to Date, so a value of any other type throws
          // ClassCastException. EFF_DATE is stored as poolDate in the separated form yyyy-MM-dd
          // HH:mm:ss.
          Object effDate = map.get("EFF_DATE");
          if (effDate != null)
              p.hset(key, "poolDate",
                      DateTimeUtil.format((Date)effDate, "yyyy-MM-dd HH:mm:ss"));
          
          // Start and end dates use the compact fourteen-digit form yyyyMMddHHmmss, unlike
          // poolDate.
          Object startDate = map.get("START_DATE");
          if (startDate != null)
              p.hset(key, "startDate", DateTimeUtil.format((Date)startDate, "yyyyMMddHHmmss"));
          
          Object endDate = map.get("END_DATE");
          if (endDate != null)
              p.hset(key, "endDate", DateTimeUtil.format((Date)endDate, "yyyyMMddHHmmss"));
        
        // A sync error is rethrown, so a failed batch stops the query.
        redisFlusher.flushIfNeed(new Flusher.FlushCallback(){
            @Override
            public void doFlush() {
                // Times only the sync of the queued batch.
                Stopwatch sw = Stopwatch.begin();
                try {
                    p.sync();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                log.info(new StringBuilder("【").append(taskType)
                        .append("】[集团编码、产品编码、生效时间、失效时间、月份] redis pipelined sync in ")
                        .append(sw.stop()).append("ms").toString());
            }
        });
	
	}

}
