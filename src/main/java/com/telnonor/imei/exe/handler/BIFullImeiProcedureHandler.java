/*
 * Runs the IMEI merge stored procedure once enough of today's "imei" history entries exist, and
 * writes one history record of its own describing the outcome. No Exception leaves process: too
 * few entries, a failed call or a nonzero result code all end as state "error" with a reason. The
 * finally block hands the record to saveTaskLog, which catches its own failures too.
 */
package com.telnonor.imei.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 
 * @ClassName: BIFullImeiProcedureHandler 
 * @Description:  BI全量Imei数据合并调用存储过程:PACK_CDR_STAT_M2M_VER.PROC_IMEI_INFO_MERGE
 */
@Component ("bIFullImeiProcedureHandler")
@Scope ("prototype")
public class BIFullImeiProcedureHandler extends AbstractDispatchHandler {

	private static Logger log = LoggerFactory
			.getLogger(BIFullImeiProcedureHandler.class);

	@Autowired
	private TaskService taskService;

	@Autowired
	IbatisSearchService ibatisSearchService;

	private Map<String, String> params;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}



	@Override
	public void process() throws Exception {
		AstHistTask taskLog = new AstHistTask();
		try {
			taskLog.setCreateDate(new Date());
			taskLog.setExecuteDate(new Date());
			// Entries are looked up by task type "imei" and by today's date as DateUtils gives it,
			// parsed back with the yyyyMMdd pattern.
			List<AstHistTask> histList = taskService.getHistTasks("imei",DateUtils.parseDate(DateUtils.getCurrDate(), "yyyyMMdd"));//bi全量Imei部分地市文件
			if(histList.size()>=21){//有部分地市文件成功导入临时表，可执行过程
				Map<String,Object> dataParam= new HashMap<String,Object>();
				// errCode and errDes go in as null entries, and the map returned by the call is
				// read for the same two keys.
				dataParam.put("errCode", null);
				dataParam.put("errDes", null);
				log.info("BI_IMEI入库，开始调用存储过程：PACK_CDR_STAT_M2M_VER.PROC_IMEI_INFO_MERGE");
				Stopwatch sw = Stopwatch.begin();
				Map<String,Object> resultMap = (Map<String, Object>) ibatisSearchService.queryForObject("callImeiMerge", dataParam);
				Object errCode = resultMap.get("errCode");//结果标识
				// errCode passes through String.valueOf and Integer.parseInt, so a missing code
				// becomes "null" and throws NumberFormatException; that and the explicit throw
				// both land in the catch below and record state error.
				if(Integer.parseInt(String.valueOf(errCode)) != 0){//存储过程执行错误输出错误信息
					log.error("存储过程【PACK_CDR_STAT_M2M_VER.PROC_IMEI_INFO_MERGE】调用出错");
					throw new Exception("存储过程【PACK_CDR_STAT_M2M_VER.PROC_IMEI_INFO_MERGE】执行错误："+resultMap.get("errDes"));
				}
				log.info("调用存储过程【PACK_CDR_STAT_M2M_VER.PROC_IMEI_INFO_MERGE】耗时 {} ms", sw.stop());
				taskLog.setState("success");
			}else{//暂不执行过程
				log.info("【BI全量IMEI】部分地市文件未入库到临时表，暂不执行存储过程！");
				taskLog.setState("error");
				taskLog.setReason("部分地市文件未入库到临时表，暂不执行存储过程！");
			}
		} catch (Exception e) {//存储过程调用失败
			log.info("【BI全量IMEI】存储过程调用失败");
			taskLog.setState("error");
			taskLog.setReason("【BI全量IMEI】存储过程调用失败："+e.getMessage());
		} finally {
			saveTaskLog(taskLog);
		}
	}
	
	// Fills the fields shared by every record of this handler, stamps the end time and saves; a
	// save failure is only logged, so it cannot replace the outcome of process.
	private void saveTaskLog(AstHistTask taskLog){
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("proc");
			taskLog.setTaskHandler("bIFullImeiProcedureHandler");				
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：bIFullImeiProcedureHandler");
		} catch (Exception e1) {
			log.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		String startDateStr = "20170412";
		System.out.println(new java.sql.Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));
	}

}
