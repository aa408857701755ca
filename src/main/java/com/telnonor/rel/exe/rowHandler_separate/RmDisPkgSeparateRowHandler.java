/*
 * Removes per-number package entries from the two Redis package hashes, pushes the package code
 * onto the number's code list, and deletes the source row through the DAO. Redis commands are
 * queued on a shared pipeline and sent only when the flusher triggers a sync. The database delete
 * is issued at once for each row. The field names are rebuilt the same way they were written, so
 * the date format and the separators must match for hdel to hit.
 */
package com.telnonor.rel.exe.rowHandler_separate;

import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 个人套餐分离的清理
 *
 */
public class RmDisPkgSeparateRowHandler implements RowHandler{
    private static final Logger LOGGER = LoggerFactory.getLogger(RmDisPkgSeparateRowHandler.class);

    private JedisClusterPipeline pipeline;
    private Flusher redisFlusher;
    private String taskType;
    /**
     * Used once per row to delete the row just handled, with the row map as parameters.
     */
    private IbatisSearchDao ibatisSearchDao;
    
    public RmDisPkgSeparateRowHandler(JedisClusterPipeline pipeline, String taskType, IbatisSearchDao ibatisSearchDao) throws Exception {
        this.pipeline = pipeline;
        this.pipeline.refreshCluster();
        this.taskType = taskType;
        this.redisFlusher = new Flusher(10000L);
        this.ibatisSearchDao = ibatisSearchDao;
    }

	@Override
	public void handleRow(Object object) {

        Map<String, Object> resultMap = (Map<String, Object>) object;

        String msisdn = resultMap.get("MSISDN").toString();
        String subsprodid = resultMap.get("SUBSPRODID")!=null?resultMap.get("SUBSPRODID").toString():"";
        String packageCode = resultMap.get("PACKAGE_CODE").toString();
        // Must use the same yyyyMMddHHmmss pattern as the writer, or the rebuilt field will not
        // match the stored one.
        String startDateStr = resultMap.get("START_DATE")!=null?DateTimeUtil.format((Date)resultMap.get("START_DATE"), "yyyyMMddHHmmss"):null;
        String pkgSource = resultMap.get("PKG_SOURCE").toString();

        // 清理单个号码的成员套餐信息
        if(StringUtils.isNotBlank(packageCode)){
            String key = Constants.HKEYS_MSISDN_PACKAGES_REL + msisdn;
            String newKey = Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + msisdn;
            String field = packageCode +":"+ startDateStr;
            String newField = packageCode + ":" + subsprodid;
            
            // Only "2" gets the product-code prefix; every other value keeps the plain
            // packageCode-based fields.
            if ("2".equals(pkgSource)) {// PKG_SOURCE为2时，产品编码也需要放入field中
                String productCode = (String) resultMap.get("PRODUCT_CODE");
                field = productCode +":"+packageCode+":"+ startDateStr;
                newField = productCode + ":" + packageCode + ":" + subsprodid;
            }
            
            // HDEL of a field that is not present does nothing, so replayed rows are harmless
            // here.
            pipeline.hdel(key, field);
            pipeline.hdel(newKey, newField);
        }
        //处理单个号码的套餐code
        if(StringUtils.isNotBlank(packageCode)){
            String key = Constants.LPUSH_MSISDN_PRODUCT_CODE_REL + msisdn;
            pipeline.lpush(key,packageCode);
        }

        // Runs immediately, while the Redis deletes above wait for the next pipeline sync.
        this.ibatisSearchDao.deleteObject("deleteSeparateDisPackByMsisdnAndSubId", resultMap);
        redisFlusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush() {
                Stopwatch sw = Stopwatch.begin();
                try {
                    // Sync errors are logged and rethrown, so row handling stops and no further
                    // rows are deleted.
                    pipeline.sync();
                } catch (Exception e) {
                    LOGGER.error("【"+taskType+"】redis pipelined sync failed", e);
                    throw new RuntimeException(e);
                }
                LOGGER.info("【"+taskType+"】[号码-个人套餐、号码-APN、号码-个人套餐列表] redis pipelined sync in "+sw.stop()+"ms");
            }
        });
	}

}
