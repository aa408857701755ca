/*
 * A prototype-scoped dispatch handler that runs the service call which marks stale batch orders as
 * failed. It times the call and logs its start and end.
 */
package com.telnonor.batchOrderTask.exe.handler;

import com.telnonor.base.utils.Timer;
import com.telnonor.batchOrderTask.service.BatchOrderTaskService;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 方法描述：批量订单数据库中时间大于两小时状态修改 <br>
 */
@Component("batchOrderTaskHandler")
@Scope(value = "prototype")
public class BatchOrderTaskHandler extends AbstractDispatchHandler {

    //日志打印类
    private static Logger logger = LoggerFactory.getLogger(BatchOrderTaskHandler.class);
    @Autowired
    private BatchOrderTaskService batchOffOnService;
    /**
     * Incoming parameters are ignored; the service call takes none.
     */
    @Override
    public void setParams(Map<String, String> paramMap) {
    }

    @Override
    public void process() throws Exception {
        // Any exception from the service is logged and swallowed, so callers of process never see
        // it despite the throws clause.
        try {
            logger.info("开始修改数据库中时间大于两小时的批量订单状态!");
            Timer.start();
            batchOffOnService.updateBatchOrderState();
            Timer.end("修改数据库中时间大于两小时的批量订单状态");
            logger.info("结束修改数据库中时间大于两小时的批量订单状态!");
        } catch (Exception e) {
            logger.error("修改数据库中时间大于两小时的批量订单状态发生错误!",e);
        }
    }

}
