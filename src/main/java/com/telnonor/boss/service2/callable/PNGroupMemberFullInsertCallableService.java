/*
 * Loads one pipe-delimited monthly full snapshot file of member package records into a staging
 * table and returns the file name. call opens the file through FileTools and passes each line to
 * convertRowToTemp. Each accepted row goes to a batcher for the insertM2MPNPersonFull statement,
 * and the outcome is then stored through saveFileLog under the file name. The reader, the current
 * line and the split columns are instance fields shared by call and convertRowToTemp, so an
 * instance should serve only one call at a time. main is a standalone helper that writes an SQL
 * script registering task rows for a list of file names.
 */
package com.telnonor.boss.service2.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemberIncrTemp;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @ClassName PNGroupMemberFullInsertCallableService 
 * @Description 全量专网专号月快照文件导入服务类
 */
public class PNGroupMemberFullInsertCallableService implements Callable<String> {
	
	private static final Logger logger = LoggerFactory.getLogger(PNGroupMemberFullInsertCallableService.class);
	
	//待导入的文件
	private FileProperty fileProperty;
	
	//BOSS有效产品包
	private Map<String,String> validPkgs;
	
	//读取文件的输入流
	private BufferedReader br = null;
	
	//当前正在读取的行
	private String rowStr = null;
	
	//数据行数组
	private String[] rowArray = null;
	
	//数据库操作服务类
	private IbatisSearchService ibatisSearchService;
	
	//文件任务数据库操作服务类
	private TaskService taskService;
	
	//待处理的文件存放的路径
	private String filePath;
	
	//文件处理成功后备份的路径
	private String fileBackupPath;
	
	//响应时间统计类
	Stopwatch sw = null;
	
	/**
	 * 构造函数
	 * @param fileProperty 文件属性
	 * @param validPkgs 有效产品包
	 * @param ibatisSearchService 数据库操作服务类
	 * @param taskService 文件任务数据库操作服务类
	 * @param filePath 待处理的文件存放的路径
	 * @param fileBackupPath 文件处理成功后备份的路径
	 */
	public PNGroupMemberFullInsertCallableService(FileProperty fileProperty, Map<String,String> validPkgs, IbatisSearchService ibatisSearchService,
			TaskService taskService, String filePath, String fileBackupPath){
		// The constructor only stores references; no file or database work happens until call
		// runs.
		this.fileProperty = fileProperty;
		this.validPkgs = validPkgs;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
	}
	
	@Override
	public String call() throws Exception {
		logger.info("开始处理全量专网专号个人信息文件：{}", fileProperty.getFileName());
		boolean saveFlag = false;
		// The task record is created before reading so its execute date marks the start of the
		// run; saveFileLog later fills in the end date, state and reason.
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new java.util.Date());
		tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
		try {
			//读取文件
			br = FileTools.toBufferedReaderByFileCode(fileProperty);
			//判断是否有数据
			if(!br.ready()){
				//直接返回文件名称
				return fileProperty.getFileName();
			}
			//开始计时
			sw = Stopwatch.begin();
			// The second argument is the batch size handed to the batcher; every converted row
			// goes through update(temp) inside the loop.
			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertM2MPNPersonFull", 500);
			long rowIndex = 1;
			for(;(rowStr=br.readLine()) != null; rowIndex++){
				GroupMemberIncrTemp temp = convertRowToTemp(rowStr, fileProperty.getFileName());
				if(temp != null){
					temp.setRowNum(rowIndex);
					batcher.update(temp);
				}
			}
			// The argument-free update runs once after the loop and before saveFlag is set, so an
			// exception here still makes the run an error.
			batcher.update();
			// saveFlag is set only when reading and batching finished without an exception; the
			// success log is written after the finally block, so it comes after the reader is
			// closed.
			saveFlag = true;
			//输出耗时
			logger.info("[处理专网专号成员状态信息文件{}] 保存到临时表 耗时 {} ms", fileProperty.getFileName(), sw.stop());
		}catch(Exception e){
			// An exception from reading or batching is logged with the full path and saved as an
			// error task log with its message; call does not rethrow and still returns the file
			// name.
			logger.error(new StringBuilder("分析专网专号成员状态信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
			saveFileLog(fileProperty.getFileName(),"error", e.getMessage(), tasklog);
		}finally{
			//关闭流
			if(br != null){
				try{
					br.close();
				}catch(IOException e){
					// A failed close is not propagated; the field is only cleared.
					br = null;
				}
			}
			//置为空
		}
		//保存处理记录
		if(saveFlag){
			saveFileLog(fileProperty.getFileName(),"success", "", tasklog);
		}
		// Every path ends by returning the file name, so success or failure shows only in the task
		// log, and an early return for a file with no ready data writes no log at all.
		return fileProperty.getFileName();
	}
	
	/**
	 * 保存文件已处理日志
	 * @param taskParams
	 * @param state
	 * @param error
	 * @param taskLog
	 */
	private void saveFileLog(String taskParams, String state,String error, AstHistTask taskLog){
		// Completes the task record with state, reason, end time, the process step and the
		// ORDEREL_TASK application, then saves or updates it keyed by the file name; any exception
		// is caught and logged, so a logging failure never changes the result of call.
		try {
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setEndDate(new java.util.Date());
			taskLog.setTaskParams(taskParams);
			taskLog.setReason(error);
			taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
			logger.info("保存文件处理日志：" + taskParams);
			taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错：" + e1.getMessage());
			e1.printStackTrace();
		}
	}
	
	/**
	 * 将一条行记录转换成成员临时对象
	 * @param rowStr 当前行
	 * @param fileName 处理的文件名
	 * @return
	 */
	private GroupMemberIncrTemp convertRowToTemp(String rowStr, String fileName){
		// Null, empty or whitespace-only lines yield null, which call skips without logging an
		// error.
		if(StringUtils.isBlank(rowStr)){
			return null;
		}
		// splitPreserveAllTokens keeps empty fields, so "a||b" gives three columns and trailing
		// separators still count; a valid row has exactly 11 columns, that is 10 separators,
		// otherwise it is logged and dropped.
		try{
			//初始化
			rowArray = StringUtils.splitPreserveAllTokens(rowStr,"|");; 
			//判断个数（必须：11）
			if(rowArray.length != 11){
				logger.error("专网专号月全量个人信息文件，列数必须为11,当前列数："+rowArray.length+",当前行："+rowStr);
				return null;
			}else{
				GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();
				// Columns 0 to 3 are copied trimmed; the eleventh column, index 10, is never read.
				returnValue.setMsisdn(rowArray[0].trim());
				returnValue.setApnName(rowArray[1].trim());
				returnValue.setPackageCode(rowArray[2].trim());
				returnValue.setPackageName(rowArray[3].trim());
				// Date columns are optional: a blank value leaves the date unset, and a non-blank
				// one is parsed with the 14-character pattern yyyyMMddHHmmss.
				if (StringUtils.isNotBlank(rowArray[4])) {
					Date startDate = Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");
					returnValue.setStartDate(startDate);
				}
				if (StringUtils.isNotBlank(rowArray[5])) {
					Date endDate = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");
					returnValue.setEndDate(endDate);
				}
				// The raw status code is translated through PKG_STATUS_MAPPING; under the Map
				// contract a code with no entry gives null.
				returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[6].trim()));
				if (StringUtils.isNotBlank(rowArray[7])) {
					Date openTime = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");
					returnValue.setOpenTime(openTime);
				}
				if (StringUtils.isNotBlank(rowArray[8])) {
					Date activateDate = Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss");
					returnValue.setActivateDate(activateDate);
				}
				returnValue.setRunCode(rowArray[9].trim());
				// The data source records the file name so staged rows can be traced back to their
				// file.
				returnValue.setDataSource(fileName);
				return returnValue;
			}
		}catch(Exception e){
			// Any exception while building the object drops only this row; call carries on with
			// the next line.
			logger.error("专网专号月全量个人信息:解析行信息出错："+rowStr);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Writes an SQL script holding, for each comma-separated file name, an ast_task insert, an
	 * ast_hist_task insert and a commit, with task_params set to the fixed directory plus the file
	 * name.
	 */
	public static void main(String[] args) throws Exception{
        FileOutputStream out1 = null;
        out1 = new FileOutputStream(new File("D:/DATA/iccid_imsi_task_20170703.txt"));
		String fileNames = "" +
				"BOSS_M2M_ICCID_IMSI_20170702_CZ.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_DG.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_FS.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_GZ.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_HY.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_HZ.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_JM.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_JY.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_MM.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_MZ.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_QY.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_SG.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_ST.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_SW.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_SZ.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_YF.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_YJ.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_ZH.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_ZJ.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_ZQ.txt,"+
				"BOSS_M2M_ICCID_IMSI_20170702_ZS.txt";
        // The printed length is the number of file names, and therefore the number of statement
        // triples written.
        String[] fileName = fileNames.split(",");
		String taskApplication = "iccidAndImsi";
		String  taskHandler = "bossIccidAndImsiImportHandler";
		String filePath = "/data/boss/iccidAndImsi/data/";
		System.out.println("fileName.length:" + fileName.length);
        for(String namestr:fileName){
            String insert1 = "insert into ast_task(id,task_application,task_handler,task_params,create_date,execute_date,step) values(S_AST_TASK.NEXTVAL,'"+taskApplication+"','"+taskHandler+"','"+filePath+namestr+"',sysdate,sysdate,'download');\r\n";
            // business_id and org_id take S_AST_TASK.CURRVAL, so this insert must run after
            // insert1 in the same session to point the history row at the task just created.
            String insert2 = "insert into ast_hist_task(id,task_application,task_handler,task_params,business_id,create_date,execute_date,org_id,step) values(S_AST_HIST_TASK.NEXTVAL,'"+taskApplication+"','"+taskHandler+"','"+filePath+namestr+"',S_AST_TASK.CURRVAL,sysdate,sysdate,S_AST_TASK.CURRVAL,'download');\r\n";
            String insert3= "commit;\r\n";
			// getBytes uses the platform default charset, so the script's encoding depends on the
			// machine that runs main.
			out1.write(insert1.getBytes());
			out1.write(insert2.getBytes());
			out1.write(insert3.getBytes());
		}
		out1.close();
	}
	
}
