/*
 * Fills in a row's missing ICCID or IMSI from the Redis hash of its MSISDN, then passes the same
 * row map to six IbatisBatcher instances. Redis is read directly here, not through a pipeline, so
 * each missing value costs its own lookup. The map is changed in place, so every batcher below
 * sees the values taken from Redis.
 */
package com.telnonor.rel.exe.rowHandler;

import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Map;

import redis.clients.jedis.JedisCluster;

public class IccidImsiRowHandler implements RowHandler {
    JedisCluster jedis;
    IbatisBatcher batcher;
    IbatisBatcher batcher2;
    IbatisBatcher batcher3;
    IbatisBatcher batcher4;
    IbatisBatcher batcher5;
    IbatisBatcher batcher6;

    public IccidImsiRowHandler(JedisCluster jedis, IbatisBatcher batcher, IbatisBatcher batcher2, IbatisBatcher batcher3, IbatisBatcher batcher4, IbatisBatcher batcher5, IbatisBatcher batcher6){
        this.jedis = jedis;
        this.batcher = batcher;
        this.batcher2 = batcher2;
        this.batcher3 = batcher3;
        this.batcher4 = batcher4;
        this.batcher5 = batcher5;
        this.batcher6 = batcher6;
    }

    @Override
    public void handleRow(Object row) {
        Map<String, Object> map = (Map<String, Object>) row;
        String iccid = (map.get("ICCID") != null) ? map.get("ICCID").toString() : null;
        String imsi = (map.get("IMSI") != null) ? map.get("IMSI").toString() : null;

        // MSISDN is required: a null column throws here before any lookup.
        String msisdn = map.get("MSISDN").toString();

        Boolean isRedisQuery = false;

        if (iccid == null || "".equals(iccid)) {
            String rIccid = jedis.hget(Constants.HKEYS_MSISDN_INFO + msisdn, "iccid");

            if (rIccid != null && !"".equals(rIccid)) {
                map.put("ICCID", rIccid);
                isRedisQuery = true;
            }
        }

        if (imsi == null || "".equals(imsi)) {
            String rImsi = jedis.hget(Constants.HKEYS_MSISDN_INFO + msisdn, "imsi");

            if (rImsi != null && !"".equals(rImsi)) {
                map.put("IMSI", rImsi);
                isRedisQuery = true;
            }
        }

        // The first batcher gets the row only when at least one value came from Redis; a Redis
        // miss or an empty value leaves the column as it was and does not count.
        if (isRedisQuery) {
            batcher.update(map);
        }

        batcher2.update(map);
        batcher3.update(map);
        batcher4.update(map);
        batcher5.update(map);
        batcher6.update(map);
    }
}
