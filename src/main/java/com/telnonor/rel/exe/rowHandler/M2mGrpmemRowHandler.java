/*
 * Turns each group-member package row into Redis writes on a shared cluster pipeline: an APN set
 * member, an old and a new package hash keyed by MSISDN, and a package-code list. Commands are
 * only queued per row; a Flusher built with 10000L decides when flushIfNeed runs the callback that
 * sends them with sync. Because the pipeline is shared, the writes are queued in the order the
 * rows arrive.
 */
package com.telnonor.rel.exe.rowHandler;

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

public class M2mGrpmemRowHandler implements RowHandler {
    private static Logger log = LoggerFactory.getLogger(M2mGrpmemRowHandler.class);

    private JedisClusterPipeline p;
    private Flusher redisFlusher;
    private String taskType;

    /**
     * refreshCluster is called on the pipeline before any row is handled; if it throws,
     * construction fails.
     */
    public M2mGrpmemRowHandler(JedisClusterPipeline p, String taskType) throws Exception {
        this.p = p;
        this.p.refreshCluster();
        this.taskType = taskType;
        redisFlusher = new Flusher(10000L);
    }

    @Override
    public void handleRow(Object obj) {
        Map<String, Object> map = (Map<String, Object>) obj;

        /**
         * 号码
         */
        String msisdn = map.get("MSISDN").toString();
        // MSISDN, PRODUCT_CODE and STATE are required; a null in any of them throws before
        // anything is queued.
        String productCode = map.get("PRODUCT_CODE").toString();
        String packageCode = (map.get("PACKAGE_CODE") != null) ? map.get("PACKAGE_CODE").toString() : null;
        String packageName = (map.get("PACKAGE_NAME") != null) ? map.get("PACKAGE_NAME").toString() : "";
        String startDateStr = (map.get("START_DATE") != null) ? DateTimeUtil.format((Date) map.get("START_DATE"), "yyyyMMddHHmmss") : null;
        String endDateStr = (map.get("END_DATE") != null) ? DateTimeUtil.format((Date) map.get("END_DATE"), "yyyyMMddHHmmss") : null;
        String state = map.get("STATE").toString();
        String subsprodid = (map.get("SUBSPRODID") != null) ? map.get("SUBSPRODID").toString() : "";

        String apnName = (map.get("APN_NAME") != null) ? map.get("APN_NAME").toString() : "";


        /**
         * 号码-APN
         */
        if (map.get("APN_NAME") != null) {
            // The score is always 0 and NX only adds a missing member, so a repeated APN leaves
            // the set unchanged.
            p.zadd(Constants.ZKEYS_MSISDN_APNS_REL + msisdn, 0, map.get("APN_NAME").toString(), ZAddParams.zAddParams().nx());
        }

        String key = "";
        String keyNew = "";
        String field = "";
        String fieldNew = "";
        String pkgInfoStr = "";
        /**
         * 【成员套餐】保存旧数据
         */
        if (StringUtils.isNotBlank(packageCode)) {
            key = Constants.HKEYS_MSISDN_PACKAGES_REL + msisdn;
            keyNew = Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + msisdn;
            // The old hash is keyed by start date and the new one by subscription id, e.g. product
            // P1, package K2 and subscription S9 give field P1:K2:S9 in the new hash; a missing
            // START_DATE is concatenated as the text null.
            field = productCode + ":" + packageCode + ":" + startDateStr;
            fieldNew = productCode + ":" + packageCode + ":" + subsprodid;

            // Seven pipe-separated parts, with empty strings for a missing name, subscription id
            // or APN, e.g. K2||A|null|null|| when only package K2 and state A are set.
            pkgInfoStr = packageCode + "|" + packageName + "|" + state + "|" + startDateStr + "|" + endDateStr + "|" + subsprodid + "|" + apnName;
            p.hset(key, field, pkgInfoStr);
            p.hset(keyNew, fieldNew, pkgInfoStr);
        }

        /**
         * 号码-成员套餐列表
         */
        if (StringUtils.isNotBlank(packageCode)) {
            key = Constants.LPUSH_MSISDN_PRODUCT_CODE_REL + msisdn;
            // lpush adds to the list on every row, so a package code seen twice appears twice.
            p.lpush(key, packageCode);
        }


        redisFlusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush() {
                Stopwatch sw = Stopwatch.begin();

                try {
                    p.sync();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("【" + taskType + "】 redis pipelined sync failed", e);
                }
                log.info("【" + taskType + "】[号码-成员套餐、号码-APN、号码-成员套餐列表] redis pipelined sync in " + sw.stop() + "ms");
            }
        });
    }
}
