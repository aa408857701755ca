/*
 * Looks up virtual-group rows with an empty parameter map and runs one update for each row, keyed
 * by its MSISDN column, logging progress every ten rows. A failed lookup or a failed update is
 * logged and not rethrown.
 */
package com.telnonor.dataAnomalyRepair.handler;

import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.service.IbatisSearchService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("virtualGroupCardTableDeleteHandler")
@Scope("prototype")
@Transactional
public class virtualGroupCardTableDeleteHandler  extends AbstractDispatchHandler {
	private static Logger logger = LoggerFactory.getLogger(virtualGroupCardTableDeleteHandler.class);
	@Autowired
	IbatisSearchService ibatisSearchService;
	/**
	 * Parameters are ignored, because the lookup and the updates take no input from the caller.
	 */
	@Override
	public void setParams(Map<String, String> params) {
		
	}
	@Override
	public void process() throws Exception {
		logger.info("卡表card_9105虚拟集团disabled任务开始执行");
		HashMap virtualGroupMap = new HashMap();
		List listvirtualGroup = null;
		try {
			listvirtualGroup = this.ibatisSearchService.find("find_virtual_group",virtualGroupMap);
		} catch (Exception e) {
			logger.info("卡表card_9105虚拟集团disabled异常A{}", e);
			e.printStackTrace();
		}
		// A null list, left by a failed lookup, or an empty one ends the task before the closing
		// log line.
		if(listvirtualGroup == null || listvirtualGroup.size()<=0){
			return;
		}else{
			for(int i=0;i<listvirtualGroup.size();i++){
				// Logs at rows 0, 10, 20 and so on, with the current index and the total count.
				if(i%10==0){
					logger.info("卡表card_9105虚拟集团disabled已循环{}总共{}", i, listvirtualGroup.size());
				}
				Map<String, String> mapRes  = (Map)listvirtualGroup.get(i);
				String msisdn = mapRes.get("MSISDN");
				HashMap mapParam = new HashMap();
				mapParam.put("msisdn",msisdn);
				// Each update is caught on its own, so one failing MSISDN does not stop the rows
				// after it.
				try {
					this.ibatisSearchService.updateObject("update_virtual_group_disabled",mapParam);
				} catch (Exception e) {
					logger.info("卡表card_9105虚拟集团disabled异常B{}", e);
					e.printStackTrace();
				}
			}
		}
		logger.info("卡表card_9105虚拟集团disabled任务结束");
	}

}
