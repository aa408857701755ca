/*
 * Writes each personal-package row into Redis on a shared cluster pipeline: the MSISDN's APN
 * sorted set, an old and a new package hash, and a package-code list. Unlike the group-member
 * handler, the hash fields carry no product code. Commands are only queued here; the Flusher,
 * built with 10000L, decides when flushIfNeed calls the callback that sends them with sync.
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

public class M2mPerPkgRowHandler implements RowHandler {
    private static Logger log = LoggerFactory.getLogger(M2mPerPkgRowHandler.class);

    private JedisClusterPipeline p;
    private Flusher redisFlusher;
    private String taskType;

    public M2mPerPkgRowHandler(JedisClusterPipeline p, String taskType) throws Exception {
        this.p = p;
        // Construction fails if refreshCluster on the pipeline throws.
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
        // PACKAGE_CODE defaults to an empty string, which the isNotBlank checks below treat as no
        // package.
        String packageCode = (map.get("PACKAGE_CODE") != null) ? map.get("PACKAGE_CODE").toString() : "";
        String packageName = (map.get("PACKAGE_NAME") != null) ? map.get("PACKAGE_NAME").toString() : "";
        String startDateStr = (map.get("START_DATE") != null) ? DateTimeUtil.format((Date) map.get("START_DATE"), "yyyyMMddHHmmss") : null;
        String endDateStr = (map.get("END_DATE") != null) ? DateTimeUtil.format((Date) map.get("END_DATE"), "yyyyMMddHHmmss") : null;
        // STATE and MSISDN are required; a null in either throws before any command is queued.
        String state = map.get("STATE").toString();
        String subsprodid = (map.get("SUBSPRODID") != null) ? map.get("SUBSPRODID").toString() : "";

        String apnName = (map.get("APN_NAME") != null) ? map.get("APN_NAME").toString() : "";


        /**
         * 号码-APN
         */
        if (map.get("APN_NAME") != null) {
            // NX with score 0 adds the APN only when it is not already a member.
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
            // For example, package K2 with subscription S9 gives K2:S9 in the new hash. A missing
            // START_DATE makes the old field K2:null, the same text the removal handler builds for
            // that row.
            field = packageCode + ":" + startDateStr;
            fieldNew = packageCode + ":" + subsprodid;

            // This builds the same seven-part value as the group-member handler: code, name,
            // state, start, end, subscription id and APN.
            pkgInfoStr = packageCode + "|" + packageName + "|" + state + "|" + startDateStr + "|" + endDateStr + "|" + subsprodid + "|" + apnName;
            p.hset(key, field, pkgInfoStr);
            p.hset(keyNew, fieldNew, pkgInfoStr);
        }

        /**
         * 号码-套餐列表
         */
        if (StringUtils.isNotBlank(packageCode)) {
            key = Constants.LPUSH_MSISDN_PRODUCT_CODE_REL + msisdn;
            // Each row pushes again, so the list can hold repeats of a code.
            p.lpush(key, packageCode);
        }


        redisFlusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush() {
                Stopwatch sw = Stopwatch.begin();

                try {
                    // A failed sync is rethrown, so row handling stops.
                    p.sync();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                log.info("【" + taskType + "】[号码-成员套餐、号码-APN、号码-成员套餐列表] redis pipelined sync in " + sw.stop() + "ms");
            }
        });
    }
}
