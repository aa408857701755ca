/*
 * Runs the invalid-package cleanup job by querying the disabled package rows. For each row it
 * copies the member into a temp table, deletes the matching subscription rows, writes a conflict
 * row when any were deleted, and deletes the package row. A failure on one row is caught, so the
 * loop goes on with the next. One task history record covering the whole run is then saved through
 * the task service.
 */
package com.telnonor.sharepool.service.impl;

import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.sharepool.service.DeleteInvalidPackageService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("deleteInvalidPackageServiceImpl")
@Transactional
public class DeleteInvalidPackageServiceImpl implements
		DeleteInvalidPackageService {
	
	private static final Logger logger = LoggerFactory.getLogger(DeleteInvalidPackageServiceImpl.class);

	@Autowired
	IbatisSearchService ibatisSearchService;
	
	@Autowired
	private TaskService taskService;

	//删除无效的订单配置关系
	@Override
	public void deleteInvalidPackage() {
		
		logger.info("获取上个月流量月套餐失效号码");
		
		// Each row map must carry the MSISDN, SUBSPRODID and PACKAGE_CODE columns read below. An
		// empty list skips the loop, so no state is set on the log before it is saved.
		List<Map<String,Object>> list = ibatisSearchService.queryHandlerForList("queryM2dPackageDisable");
		
		// One log entry covers the whole run. Once a row fails the state stays at error;
		// otherwise it is success.
		AstHistTask tasklog = new AstHistTask();
		boolean failed = false;
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		
		for(Map<String,Object> o : list){
			String msisdn = (String) o.get("MSISDN");
			String subsprodid = (String) o.get("SUBSPRODID");
			String packageCode = (String) o.get("PACKAGE_CODE");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("msisdn", msisdn);
			map.put("subsprodid", subsprodid);
			map.put("packageCode", packageCode);	
			try {
				ibatisSearchService.insertObject("insertFluxPoolMemTemp", map);
				int i = ibatisSearchService.deleteObject("delFluxPoolMemDisBySubId", map);
				if(i > 0){
					ibatisSearchService.insertObject("insertFluxPoolMemConflict", map);
				}
				ibatisSearchService.deleteObject("delM2dPackageDis", map);
				if(!failed){
					tasklog.setState("success");
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				tasklog.setState("error");
				// The reason is overwritten on each failure, so the saved log keeps only the
				// message of the last failing row.
				tasklog.setReason(e.getMessage());
			}
		}
		logger.info("当天号码入库结束");
		saveTaskLog(tasklog);
	}
	
	/**
	 * 保存新的任务日志
	 * @param taskLog
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		// Fills the fields shared by every record of this job and saves it. A save failure is
		// logged and swallowed here, so it never reaches the caller.
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("deleteInvalidPackageHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：deleteInvalidPackageHandler");
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错：" + e1.getMessage());
			e1.printStackTrace();
		}
	}
}
