/*
 * Removes personal or product package entries for each row from the two Redis package hashes,
 * using the same field layouts the package writers build. It then deletes the row in the database
 * through the statement deleteDisPackByMsisdnAndSubId. Redis commands are queued on a shared
 * cluster pipeline and sent only when the Flusher runs its sync callback, while the database
 * delete runs at once. Any exception in the row's work is logged and swallowed, so the flush check
 * still runs.
 */
package com.telnonor.rel.exe.rowHandler;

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

public class RmDisPerPkgRowHandler implements RowHandler {

    /**日志对象*/
    private static final Logger LOGGER = LoggerFactory.getLogger(RmDisPerPkgRowHandler.class);

    /**redis集群连接对象*/
    private JedisClusterPipeline p;
    /**redis管道刷新器*/
    private Flusher redisFlusher;
    /**任务类型*/
    private String taskType;

    private IbatisSearchDao ibatisSearchDao;

    /**
     * 构造方法
     * @param p redis集群连接对象
     * @param taskType 任务类型
     * @param ibatisSearchDao 数据库访问对象
     * @throws Exception 异常信息
     */
    public RmDisPerPkgRowHandler(JedisClusterPipeline p, String taskType,IbatisSearchDao ibatisSearchDao) throws Exception {
        this.p = p;
        // refreshCluster is called before any row is handled, so construction fails if it throws.
        this.p.refreshCluster();
        this.taskType = taskType;
        redisFlusher = new Flusher(10000L);
        this.ibatisSearchDao = ibatisSearchDao;
    }


    /**
     * 结果集的行处理器
     * @param obj 每一行的结果集
     */
    @Override
    public void handleRow(Object obj) {
        Map<String, Object> resultMap = (Map<String, Object>) obj;
        try {


        /**获取手机号码*/
        String msisdn = resultMap.get("MSISDN").toString();
        /**订购关系ID*/
        String subsprodid = (resultMap.get("SUBSPRODID") != null) ? resultMap.get("SUBSPRODID").toString() : "";
        /**套餐编码*/
        String packageCode =  resultMap.get("PACKAGE_CODE").toString();
        /**生效日期*/
        String startDateStr =  (resultMap.get("START_DATE") != null)? DateTimeUtil.format((Date)resultMap.get("START_DATE"), "yyyyMMddHHmmss") : null;


        /**删除来源*/
        String pkgSource =  resultMap.get("PKG_SOURCE").toString();

        String key = "",keyNew = "", field = "", newField = "";

        if (StringUtils.isNotBlank(packageCode)) {
            key = Constants.HKEYS_MSISDN_PACKAGES_REL + msisdn;
            keyNew = Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + msisdn;
            field = packageCode + ":" + startDateStr;
            newField = packageCode + ":" +  subsprodid;
            //来源为2 产品的时候特殊处理
            if("2".equals(pkgSource)) {
                // PKG_SOURCE 2 switches to the product-prefixed layout, e.g. P1:K2:S9 in the new
                // hash; the cast throws if PRODUCT_CODE is not a String, and the catch below
                // handles that exception.
                String productCode = (String) resultMap.get("PRODUCT_CODE");
                field = productCode + ":" + packageCode + ":" + startDateStr;
                newField = productCode + ":" + packageCode + ":" + subsprodid;

            }

            p.hdel(key, field);
            p.hdel(keyNew, newField);
        }



        //将套餐编码推入号码的产品列表
        if (StringUtils.isNotBlank(packageCode)) {
            key = Constants.LPUSH_MSISDN_PRODUCT_CODE_REL + msisdn;
            // The package code is pushed onto the list even though the package is being removed.
            p.lpush(key, packageCode);
        }
            // If this throws, the hdel commands already queued stay in the pipeline and are still
            // sent at the next flush.
            ibatisSearchDao.deleteObject("deleteDisPackByMsisdnAndSubId",resultMap);

        } catch (Exception e){
            // Only the message is logged, not the stack trace, and the row is not retried.
            LOGGER.error("号码{} 删除处理失败 ： {}",resultMap.get("MSISDN").toString(),e.getMessage());

        }


        redisFlusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush() {
                Stopwatch sw = Stopwatch.begin();

                try {
                    p.sync();
                } catch (Exception e) {
                    LOGGER.error("【" + taskType + "】 redis pipelined sync failed", e);
                    throw new RuntimeException(e);
                }
                LOGGER.info("【" + taskType + "】[号码-个人套餐、号码-APN、号码-个人套餐列表] redis pipelined sync in " + sw.stop() + "ms");
            }
        });
    }
}
