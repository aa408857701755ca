/*
 * Imports one SMS switch-status file, found through the current task's parameters, into database
 * tables and then calls a stored procedure. prepare resolves the file. process reads it line by
 * line and hands each valid row to up to three of four batchers. cleanup closes the reader and,
 * only after a run without errors, moves the file to the backup path. The reader and row fields
 * are instance state shared by these steps, and the bean is prototype-scoped, so each lookup gets
 * its own instance.
 */
package com.telnonor.SMSStatus.exe;

import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

 /**
 * <p>
 * 短信状态task
 * </p>
 */
@Component("sMSStatusImportHandler")
@Scope("prototype")
public class SMSStatusImportHandler extends AbstractDaqHandler {

	private static Logger log = LoggerFactory.getLogger(SMSStatusImportHandler.class);
	

	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;

	private BufferedReader br;
	private String[] rowArray;
	private String rowStr;

	private File taskFile;
	
	String path =null;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
	     AstTask task=taskService.getTask(taskId);
	     path=task.getTaskParams();
	     taskFile=new File(path);
	}

	@Override
	public void process() throws Exception {
		super.process();
		
		// 初始化batch
		IbatisBatcher batcher = new IbatisBatcher("insertSMSStatusBak", 200);
		// Every row goes to the Bak batcher, then to exactly one of the PN or 9105 batchers, and
		// to the IoT batcher only when canInsert holds.
		IbatisBatcher batcherPN = new IbatisBatcher("insertSMSStatusPN", 200);
		IbatisBatcher batcher9105 = new IbatisBatcher("insertSMSStatus9105", 200);
		IbatisBatcher batcher2 = new IbatisBatcher("insertIotM2mSmsStatus", 200);
	
		batcher.setService(ibatisSearchService);
		batcherPN.setService(ibatisSearchService);
		batcher9105.setService(ibatisSearchService);
		batcher2.setService(ibatisSearchService);
		
		String fileName=path.substring(path.lastIndexOf('/')+1);
		boolean canInsert = true;
		String fileName1 = taskFile.getName();
		// Characters 22–23 of the file name choose the monthly table, so "07" there gives
		// FILE_SMSSTATUS_07. A name shorter than 24 characters throws here, before the file is
		// opened.
		String month = fileName1.substring(22, 24);
		String tableName="FILE_SMSSTATUS_"+month;
		// If that table already holds rows for this file, IoT inserts are skipped for the whole
		// file, while the other batchers still get every row.
		if(this.isExist(fileName1,tableName)){
			canInsert = false;
		}
		//记录短信信息个数
		int num = 0;
		Date createDate=new Date();
		br=new BufferedReader(new InputStreamReader(new FileInputStream(taskFile),"UTF-8"));
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr)) {
				continue;
			}

			// Empty fields are kept, so "a||c|0|t" gives five tokens and is accepted. A trailing
			// "|" adds a sixth token, so that row is skipped.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if (rowArray.length != 5) {
				log.info("短信状态每行内容格式：号码|功能套餐订购实例ID|套餐编码|开关状态：0开，1关|开关状态的最后操作时间，列数必须为5: {}",rowStr);
				continue;
			}
			
			// 手机号码
			String msisdn=rowArray[0].trim();
			if(StringUtils.isBlank(msisdn)){
				log.info("短信状态信息：成员号码为空: {}",rowStr);
				continue;
			}
			
			// 功能套餐订购实例ID
			String subsprodId=rowArray[1].trim();
			// 套餐编码
			String pkgCode=rowArray[2].trim();
			// 开关状态：0开，1关
			String status=rowArray[3].trim();
			// 开关状态的最后操作时间
			String sTime=rowArray[4].trim();
			// A time that cannot be parsed is printed and left null, and the row is still
			// submitted.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date changeTime = null;
			try {
				changeTime = sdf.parse(sTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// 提交数据
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("msisdn", msisdn);
			map.put("subsprodId", subsprodId);
			map.put("pkgCode", pkgCode);
			map.put("status", status);
			map.put("changeTime", changeTime);
			map.put("dataSource", path.substring(path.lastIndexOf('/')+1));
			batcher.update(map);
			// Only "AppendAttr.9105" and "1032" go to the 9105 batcher; any other code, even an
			// empty one, goes to PN.
			if(pkgCode.equals("AppendAttr.9105") || pkgCode.equals("1032")){
				batcher9105.update(map);
			}
			else{
				batcherPN.update(map);
			}
			if(canInsert){
				// num counts only rows sent to the IoT table, so it stays 0 when the file was
				// already there.
				separateAddInfo(map, batcher2, tableName, fileName1);
				num ++;
			}
		}
		batcher.update();
		batcher9105.update();
		batcherPN.update();
		batcher2.update();
		//保存日志
		saveTaskLog(fileName1, "插入数据"+num+"条!", "success", createDate);
		
		log.info("短信状态文件:"+fileName+",录入成功");
		callDBProcedure("updateSMSStatus",fileName);
		
	}

	/**
	 * <p>
	 * 资源释放
	 * </p>
	 */
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		if (br != null) {
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		if (e == null) {
			log.debug("备份文件{}", taskFile.getName());
			// Runs only when no exception reached cleanup, so a failed file stays in the source
			// directory.
			FileTools.moveAll(Constants.SMSS_STATUS_LOCAL_SRCPATH, Constants.SMSS_STATUS_LOCAL_BACKPATH,taskFile.getName(), true);
		}
		if(rowArray!=null){
			rowArray=null;
		}
	}
   
	private Boolean isExist(String dataSource,String tableName) {
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("dataSource", dataSource);
		map.put("tableName", tableName);
		List<Object> list=ibatisSearchService.find("isExistInTable",map);
		if(list.size()>0){
			return true;
		}
		return false;
	}
	/**
	 * 存入原始文件表
	 * 
	 * @param map
	 * @param batcher
	 * @param tableName
	 * @param fileName
	 */
	private void separateAddInfo(Map<String, Object> map, IbatisBatcher batcher, String tableName, String fileName) {
		// Adds a 32-character hex id (a UUID without its four dashes) and overwrites dataSource
		// and tableName on the same map instance the other batchers were given.
		map.put("id", UUID.randomUUID().toString().replace("-", ""));
		map.put("dataSource", fileName);
		map.put("tableName", tableName);
		batcher.update(map);
	}
	
	/**
	 * <p>
	 * 执行公共存储过程
	 * </p>
	 * @param sqlName
	 * @param fileName
	 */
	private void callDBProcedure(String sqlName ,String fileName){
		 // Besides the file name, the procedure gets two derived names: for "a.txt" these are
		 // "a.txt_per" and "a.txt_GRPMEM".
		 Map<String, Object> dataParam = new HashMap<String, Object>();
		 dataParam.put("dataSource", fileName);
		 dataParam.put("dataSourcePer", fileName+"_per");
		 dataParam.put("dataSourcePerson", fileName+"_GRPMEM");
		 log.info("语音状态文件["+fileName+"]入库，开始调用存储过程：SMSS_STATUS_UPDATE");
			Stopwatch sw = Stopwatch.begin();
			ibatisSearchService.queryForObject(sqlName, dataParam);
			log.info("调用存储过程SMSS_STATUS_UPDATE,耗时 {} ms,录入文件："+fileName, sw.stop());
	}
	
	/**
	 * Errors are logged and not rethrown, so a failed history save does not stop process before
	 * the procedure call.
	 */
	private void saveTaskLog(String fileName,String errInfo,String state,Date createDate){
		//保存文件处理日志
		try {
			//生成日志，记入数据库
			AstHistTask taskLog = new AstHistTask();
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setCreateDate(createDate);
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(fileName);
			taskLog.setTaskApplication("SMSStatus");
			taskLog.setTaskHandler("sMSStatusImportHandler");
			taskLog.setReason(errInfo);
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：sMSStatusImportHandler");
		} catch (Exception e) {
			log.error("保存文件处理日志出错：" + e.getMessage());
			e.printStackTrace();
		}
	}
}
