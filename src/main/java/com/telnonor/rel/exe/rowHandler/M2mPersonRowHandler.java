/*
 * Writes each member row into Redis on a shared cluster pipeline: it keeps the enterprise's sorted
 * set of MSISDNs in step with the row's state and sets several fields in the MSISDN info hash.
 * Commands are only queued per row; the Flusher, built with 10000L, decides when flushIfNeed runs
 * the callback that sends them with sync. A failed sync is logged and rethrown, which ends row
 * handling.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M2mPersonRowHandler implements RowHandler {
    private static Logger log = LoggerFactory.getLogger(M2mPersonRowHandler.class);

    private JedisClusterPipeline p;
    private Flusher redisFlusher;
    private String taskType;

    public M2mPersonRowHandler(JedisClusterPipeline p, String taskType) throws Exception {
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
        // EC_CODE, MSISDN and STATE are required; a null in any of them throws before anything is
        // queued.
        String ecCode = map.get("EC_CODE").toString();
        // PRODUCT_CODE must be present
        map.get("PRODUCT_CODE").toString();
        String state = map.get("STATE").toString();
        String runCode = (map.get("RUN_CODE") != null) ? map.get("RUN_CODE").toString() : "";
        String runCodeTimeStr = (map.get("RUN_CODE_TIME") != null) ? DateTimeUtil.format((Date) map.get("RUN_CODE_TIME"), "yyyyMMddHHmmss") : "";
        String opentimeStr = (map.get("OPEN_TIME") != null) ? DateTimeUtil.format((Date) map.get("OPEN_TIME"), "yyyyMMddHHmmss") : null;
        String activateDateStr = (map.get("ACTIVATE_DATE") != null) ? DateTimeUtil.format((Date) map.get("ACTIVATE_DATE"), "yyyyMMddHHmmss") : "";
        String lifeCycle = (map.get("LIFE_CYCLE") != null) ? map.get("LIFE_CYCLE").toString() : "";

        String mainProdCode = (map.get("EC_MAIN_PROD_ID") != null) ? map.get("EC_MAIN_PROD_ID").toString() : "";

        String lowPowerMode = (map.get("LOWPOWERMODE") != null) ? map.get("LOWPOWERMODE").toString() : "";
        String rautauTimer = (map.get("RAUTAUTIMER") != null) ? map.get("RAUTAUTIMER").toString() : "";


        /**
         * 集团-号码
         */
        String key = Constants.ZKEYS_EC_MSISDN_REL + ecCode;
        String member = msisdn;
        // The MSISDN itself is the score, so members sort numerically; e.g. 13800000000 gives
        // 1.38E10, exact because a double holds integers up to 2^53. A non-numeric MSISDN throws
        // NumberFormatException here, before the set or hash writes.
        Double score = Double.parseDouble(msisdn);
        // A DISABLED member is removed from the enterprise set; any other state adds it or updates
        // its score.
        if ("DISABLED".equals(state)) {
            p.zrem(key, member);
        } else {
            p.zadd(key, score, member);
        }

        /**
         * 号码信息
         */
        p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "runCode", runCode);

        // Absent columns default to empty strings above, so these fields are written as empty and
        // overwrite older values; openTime is the only one whose null check can skip the write.
        if (runCodeTimeStr != null) {
            p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "runCodeTime", runCodeTimeStr);
        }

        if (opentimeStr != null) {
            p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "openTime", opentimeStr);
        }

        if (activateDateStr != null) {
            p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "activateDate", activateDateStr);
        }

        if (lifeCycle != null) {
            p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "lifeCycle", lifeCycle);
        }
        if (mainProdCode != null) {
            p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "mainProdCode", mainProdCode);
        }
        if (lowPowerMode != null) {
            p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "lowPowerMode", lowPowerMode);
        }

        if (rautauTimer != null) {
            p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "rautauTimer", rautauTimer);
        }

        // ecCode comes from a required column, so this field is set on every row.
        if (ecCode != null) {
            p.hset(Constants.HKEYS_MSISDN_INFO + msisdn, "ecCode", ecCode);
        }


        redisFlusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush() {
                Stopwatch sw = Stopwatch.begin();
                try {
                    p.sync();
                } catch (Exception e) {
                    log.error("【" + taskType + "】 redis pipelined sync failed", e);
                    throw new RuntimeException(e);
                }
                // The timing is logged only when sync returns normally.
                log.info("【" + taskType + "】[集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI] redis pipelined sync in " + sw.stop() + "ms");
            }
        });
    }
}
