/*
 * Writes each row from an iBatis row callback into Redis for one phone number: an APN sorted set,
 * two package hashes with different field layouts, and a package-code list. handleRow only queues
 * commands on the shared cluster pipeline, and the queued commands are sent when
 * redisFlusher.flushIfNeed decides a sync is due. The constructor refreshes the cluster on that
 * pipeline, so it must run before any row arrives. A failed sync is thrown out of handleRow, which
 * stops the row stream.
 */
package com.telnonor.rel.exe.rowHandler_separate;

import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.params.sortedset.ZAddParams;

/**
 * M2M用户包开分离
 *
 */
public class M2mPkgSeparateRowHandler implements RowHandler {
    private static Logger log = LoggerFactory.getLogger(M2mPkgSeparateRowHandler.class);

    /**
     * Caller-supplied pipeline; commands pile up here across rows until a sync sends them.
     */
    private JedisClusterPipeline pipeline;
    private Flusher redisFlusher;
    private String taskType;

    public M2mPkgSeparateRowHandler(JedisClusterPipeline pipeline, String taskType) throws Exception {
        this.pipeline = pipeline;
        this.pipeline.refreshCluster();
        this.taskType = taskType;
        this.redisFlusher = new Flusher(10000L);
    }

    @Override
    public void handleRow(Object object) {
        // MSISDN, PACKAGE_CODE, STATE and PKG_SOURCE are read without null checks, so a null in
        // any of them throws NullPointerException and ends the row stream.
        Map<String, Object> map = (Map<String, Object>) object;
        // 1、先处理redis中的M2M套餐信息
        String msisdn;
        String packageCode;
        String packageName;
        String startDateStr;
        String endDateStr;
        String state;
        String subsprodid;
        String apnName;
        String pkgSource;
        String productCode;
        msisdn = map.get("MSISDN").toString();
        packageCode = map.get("PACKAGE_CODE").toString();
        packageName = map.get("PACKAGE_NAME")!=null?map.get("PACKAGE_NAME").toString():"";
        // A missing date stays null, and string concatenation below then writes the literal text
        // "null" into both hash fields and values.
        startDateStr = map.get("START_DATE")!=null?DateTimeUtil.format((Date)map.get("START_DATE"), "yyyyMMddHHmmss"):null;
        endDateStr = map.get("END_DATE")!=null?DateTimeUtil.format((Date)map.get("END_DATE"), "yyyyMMddHHmmss"):null;
        state = map.get("STATE").toString();
        subsprodid = map.get("SUBSPRODID")!=null?map.get("SUBSPRODID").toString():"";
        apnName = map.get("APN_NAME")!=null?map.get("APN_NAME").toString():"";
        pkgSource = map.get("PKG_SOURCE").toString();  	
        productCode = map.get("PRODUCT_CODE")!=null?map.get("PRODUCT_CODE").toString():"";  
        //号码-apn
        if (map.get("APN_NAME")!=null) {
			// Score 0 with NX adds the APN only when it is not already a member, so repeated rows
			// leave the set unchanged.
			pipeline.zadd(Constants.ZKEYS_MSISDN_APNS_REL + msisdn, 0, map.get("APN_NAME").toString(),
					ZAddParams.zAddParams().nx());
		}
        // 处理单个号码的成员套餐信息
        if(StringUtils.isNotBlank(packageCode)){
            // Only PKG_SOURCE "1" omits the product code; any other value prefixes it. For
            // example, packageCode "P1" and subsprodid "S9" give fieldNew "P1:S9", or "X:P1:S9"
            // with productCode "X".
            if(pkgSource.equals("1")){
                String key = Constants.HKEYS_MSISDN_PACKAGES_REL + msisdn;
                String keyNew = Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + msisdn;
                String field = packageCode + ":" + startDateStr;
                String fieldNew = packageCode + ":" + subsprodid;
                // Seven pipe-separated parts; absent optional columns become empty segments, but
                // absent dates become "null".
                String pkgInfoStr = packageCode+"|"+packageName+"|"+state+"|"+startDateStr+"|"+endDateStr+"|"+subsprodid+"|"+apnName;
                pipeline.hset(key, field, pkgInfoStr);
                pipeline.hset(keyNew, fieldNew, pkgInfoStr);
            }else{
                String key = Constants.HKEYS_MSISDN_PACKAGES_REL + msisdn;
                String keyNew = Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + msisdn;
                String field = productCode+":" + packageCode + ":" + startDateStr;
                String fieldNew = productCode+":" + packageCode + ":" + subsprodid;
                String pkgInfoStr = packageCode+"|"+packageName+"|"+state+"|"+startDateStr+"|"+endDateStr+"|"+subsprodid+"|"+apnName;
                pipeline.hset(key, field, pkgInfoStr);
                pipeline.hset(keyNew, fieldNew, pkgInfoStr);
            }
        }

        //处理单个号码的M2M成员套餐code
        if(StringUtils.isNotBlank(packageCode)){
            String key = Constants.LPUSH_MSISDN_PRODUCT_CODE_REL + msisdn;
            pipeline.lpush(key, packageCode);
        }

        // Runs the callback only when the flusher decides, so rows queued since the last sync
        // reach Redis together.
        redisFlusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush() {
                Stopwatch sw = Stopwatch.begin();
                try {
                    // A failed sync is logged and rethrown, so row handling stops and the task
                    // fails. The timing is logged only after a successful sync.
                    pipeline.sync();
                } catch (Exception e) {
                    log.error("【"+taskType+"】redis pipelined sync failed", e);
                    throw new RuntimeException(e);
                }
                log.info("【"+taskType+"】[号码-成员套餐、号码-APN、号码-成员套餐列表] redis pipelined sync in "+sw.stop()+"ms");
            }
        });
    }

}
