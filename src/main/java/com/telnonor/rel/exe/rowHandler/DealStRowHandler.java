/*
 * Adds each row's MSISDN to one Redis set through a shared cluster pipeline, and lets a Flusher
 * decide when the queued commands are sent with sync. Rows with a missing or empty MSISDN queue
 * nothing, but they still give the flusher a chance to flush.
 */
package com.telnonor.rel.exe.rowHandler;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DealStRowHandler implements RowHandler {
    private static Logger log = LoggerFactory.getLogger(DealStRowHandler.class);
    JedisClusterPipeline p;
    private Flusher redisFlusher;

    public DealStRowHandler(JedisClusterPipeline p) {
        this.p = p;
        redisFlusher = new Flusher(10000L);
    }

    public void handleRow(Object obj) {
        Map<String, Object> map = (Map<String, Object>) obj;
        // A null column stays null rather than becoming the text "null", so the check below can
        // skip it; the set itself drops a repeated MSISDN.
        String msisdn = map.get("MSISDN") == null ? null : map.get("MSISDN").toString();
        String key = "";

        if (msisdn != null && !"".equals(msisdn)) {
            key = "iot:dualflow:msisdn:tab";
            p.sadd(key, msisdn);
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

                // Elapsed time is logged only after a successful sync.
                log.info("两地卡数据到redis:" + sw.stop() + "ms");
            }
        });
    }
}
