/*
 * Syncs dual-location card data from the split tables into the Redis cluster in one run. process
 * opens a pipeline, streams querySepareteSometing through a DealStRowHandler holding it, syncs
 * once, closes the pipeline and saves an AstHistTask tagged with the run's date.
 */
package com.telnonor.rel.exe.handler_separate;

import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler.DealStRowHandler;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisCluster;

@Component("dealSomethingSepareteHandler")
@Scope("prototype")
public class DealSomehingSepareteHandler extends AbstractDispatchHandler{

    private static Logger log = LoggerFactory.getLogger(DealSomehingSepareteHandler.class);
    @Autowired
    IbatisSearchDao ibatisSearchDao;

    @Autowired
    private TaskService taskService;

    /**
     * Parameters are ignored; the query always runs with an empty map.
     */
    @Override
    public void setParams(Map<String, String> params) {
    }

    @Override
    public void process() throws Exception {
        log.info("【dealSomethingSepareteHandler】两地卡分表分库数据开始同步到REDIS！");
        // Obtained before the try, so a failure here propagates and no task log is saved.
        JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
        final JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
        AstHistTask tasklog = new AstHistTask();//用来保存任务日志
        tasklog.setCreateDate(new Date());//任务创建时间
        tasklog.setExecuteDate(new Date());//执行日期

        // Formatted with the pattern yyyyMMdd in the default time zone, so the task params hold
        // eight digits, year then month then day, for the day the run started.
        Date time = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String timeStr = sdf.format(time);

        tasklog.setTaskParams(timeStr);
        try {
            DealStRowHandler obj = new DealStRowHandler(p);
            Map<String, Object> dataParam = new HashMap<String, Object>();
            ibatisSearchDao.queryWithRowHandler("querySepareteSometing", dataParam, obj);
            // A single sync after the query sends everything the row handler left in the pipeline.
            p.sync();
            log.info("DealSomethingSepareteHandler分表分库数据同步到redis成功！");
            tasklog.setState("success");
        } catch (Exception e) {
            // Any exception from the query or the sync is caught and recorded as error with its
            // message, so process returns normally.
            e.printStackTrace();
            log.error("两地卡分表分库数据同步到redis出错！");
            tasklog.setState("error");
            tasklog.setReason(e.getMessage());
        }finally{
            p.close();
        }
        saveTaskLog(tasklog);
    }
    /**
     * Adds step, end time, application and this handler's component name, then saves; a save
     * failure is only logged.
     */
    private void saveTaskLog(AstHistTask taskLog) {
        try {
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());//结束时间

            taskLog.setTaskApplication("sync");
            taskLog.setTaskHandler("dealSomethingSepareteHandler");
            taskService.saveHistTask(taskLog);
            log.info("保存任务日志成功：dealSomethingSepareteHandler");
        } catch (Exception e1) {
            log.error("保存文件处理日志出错："+e1.getMessage());
            e1.printStackTrace();
        }
    }
}
