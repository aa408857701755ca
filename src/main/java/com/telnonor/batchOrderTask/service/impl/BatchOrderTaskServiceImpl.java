/*
 * Marks stale batch orders as failed through two named update statements. The detail rows are
 * updated first. Because the class is transactional, both updates share one transaction per call.
 */
package com.telnonor.batchOrderTask.service.impl;

import com.telnonor.batchOrderTask.service.BatchOrderTaskService;
import com.telnonor.ibatis.service.IbatisSearchService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("batchOrderTaskServiceImpl")
@Transactional
public class BatchOrderTaskServiceImpl implements BatchOrderTaskService {
    private static final Logger logger = LoggerFactory.getLogger(BatchOrderTaskServiceImpl.class);
    @Autowired
    IbatisSearchService ibatisSearchService;
    @Override
    public void updateBatchOrderState() {
        // The same map feeds both statements: a failure state, result code "1" and a message
        // saying no result file was received from the billing side within two hours.
        Map<String, Object> params = new HashMap<>();
        params.put("state", "BUSINESS_FAIL");
        params.put("resultCode", "1");
        params.put("result", "订单超过两小时未获取到BOSS返回结果文件！");
        int orderDetailNum = ibatisSearchService.updateObject("updateBusinessOrderDetailState", params);
        // The master rows are updated only when at least one detail row changed. With zero detail
        // updates, the second statement is never run.
        if (orderDetailNum > 0) {
            logger.info("订单详情表{}条数据状态已更新", orderDetailNum);
            int orderMasterNum = ibatisSearchService.updateObject("updateBusinessOrderMasterState",params);
            logger.info("订单表{}条数据状态已更新", orderMasterNum);
        }
    }
}
