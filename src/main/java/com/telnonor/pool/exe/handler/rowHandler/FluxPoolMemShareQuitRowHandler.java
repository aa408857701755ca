/*
 * Deletes the whole member hash of each number that left its pool, queuing the deletes on the
 * shared pipeline and syncing whenever the Flusher calls for it. In the sync handler it runs after
 * the snapshot query, so its deletes follow the snapshot writes for the same numbers.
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

public class FluxPoolMemShareQuitRowHandler implements RowHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolMemShareQuitRowHandler.class);
	private JedisClusterPipeline p;
	private Flusher redisFlusher;
	private String taskType;

	/**
	 * Refreshes the pipeline's cluster view at construction; the Flusher built with 10000L decides
	 * when doFlush runs.
	 */
	public FluxPoolMemShareQuitRowHandler(JedisClusterPipeline p,String taskType) throws Exception {
		this.p = p;
		this.p.refreshCluster();
		this.taskType = taskType;
		this.redisFlusher = new Flusher(10000L);
	}

	@Override
	public void handleRow(Object arg0) {

		Map<String, Object> map = (Map<String, Object>) arg0;

		// MSISDN must be non-null, or toString throws out of handleRow.
		String msisdn = map.get("MSISDN").toString();
		String key = Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL + msisdn;
		// Removes every field of the hash at once, not only the fields this job wrote.
		p.del(key);
        
        // A sync error is rethrown out of handleRow, so the task fails rather than reporting success.
        redisFlusher.flushIfNeed(new Flusher.FlushCallback(){
            @Override
            public void doFlush() {
                Stopwatch sw = Stopwatch.begin();
                try {
                    p.sync();
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("【" + taskType + "】[退池号码] redis pipelined sync failed", e);
                    throw new RuntimeException(e);
                }
                log.info(new StringBuilder("【").append(taskType)
                        .append("】[退池号码] redis pipelined sync in ")
                        .append(sw.stop()).append("ms").toString());
            }
        });
								
	}

}
