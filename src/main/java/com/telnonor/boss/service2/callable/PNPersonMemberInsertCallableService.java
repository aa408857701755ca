/*
 * Loads one pipe-delimited daily incremental file of personal member records into a staging table
 * and returns the file name. The flow matches the monthly full import: call reads each line,
 * convertRowToTemp builds a GroupMemberIncrTemp, and a batcher for insertPNPersonMemberIncr stores
 * it. saveFileLog then records the outcome keyed by file name. Rows here carry a leading operation
 * type and need a non-blank number, and every staged row is tagged with user type PN. The reader,
 * line and column fields are shared between call and convertRowToTemp, so an instance should
 * handle only one call at a time.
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
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @ClassName PNPersonMemberInsertCallableService 
 * @Description 专网专号日增量个人号码信息文件导入服务类
 */
public class PNPersonMemberInsertCallableService implements Callable<String> {
	
	private static final Logger logger = LoggerFactory.getLogger(PNPersonMemberInsertCallableService.class);
	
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
	public PNPersonMemberInsertCallableService(FileProperty fileProperty, Map<String,String> validPkgs, IbatisSearchService ibatisSearchService,
			TaskService taskService, String filePath, String fileBackupPath){
		this.fileProperty = fileProperty;
		this.validPkgs = validPkgs;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
	}
	
	@Override
	public String call() throws Exception {
		logger.info("开始处理专网专号个人信息文件：{}", fileProperty.getFileName());
		boolean saveFlag = false;
		// The record's execute date is taken before reading, and saveFileLog adds the end date, so
		// together they span the whole run.
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new java.util.Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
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
			// 500 is the batch size given to the batcher; each accepted row goes through
			// update(temp).
			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertPNPersonMemberIncr", 500);
			// rowIndex advances for every line read, rejected ones included, so rowNum always
			// equals the line's position in the file.
			long rowIndex = 1;
			for(;(rowStr=br.readLine()) != null; rowIndex++){
				GroupMemberIncrTemp temp = convertRowToTemp(rowStr, fileProperty.getFileName());
				if(temp != null){
					temp.setRowNum(rowIndex);
					batcher.update(temp);
				}
			}
			// The final argument-free update comes before saveFlag is set, so an exception here is
			// logged as an error run rather than a success.
			batcher.update();
			saveFlag = true;
			//输出耗时
			logger.info("[处理专网专号个人信息文件{}] 保存到临时表 耗时 {} ms", fileProperty.getFileName(), sw.stop());
		}catch(Exception e){
			// Read or batch failures become an error task log carrying the exception message; call
			// swallows the exception and returns the file name.
			logger.error(new StringBuilder("分析专网专号个人信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
			saveFileLog(fileProperty.getFileName(),"error", e.getMessage(), tasklog);
		}finally{
			//关闭流
			if(br != null){
				try{
					br.close();
				}catch(IOException e){
					// A close failure is swallowed and only clears the field.
					br = null;
				}
			}
			//置为空
		}
		//保存处理记录
		if(saveFlag){
			saveFileLog(fileProperty.getFileName(),"success", "", tasklog);
		}
		// The return value is the file name on success, error and early exit alike; only the task
		// log tells the outcomes apart.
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
		// Sets state, reason, end time, step and application on the shared record, then saves or
		// updates it by file name; errors while saving are caught and logged so call is not
		// affected.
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
		// Blank lines produce null and are skipped silently by call.
		if(StringUtils.isBlank(rowStr)){
			return null;
		}
		// Empty fields are kept by the split, so a valid row needs exactly 12 columns (11
		// separators); any other count is logged and the row dropped.
		try{
			//初始化
			rowArray = StringUtils.splitPreserveAllTokens(rowStr,"|");; 
			//判断个数（必须：12）
			if(rowArray.length != 12){
				logger.error("专网专号日增量个人号码信息，列数必须为12,当前列数："+rowArray.length+",当前行："+rowStr);
				return null;
			}else{
				GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();
				// Column 0 is the operation type; the number moves to column 1 and every later
				// field shifts right by one compared with the monthly full layout.
				returnValue.setOptType(rowArray[0].trim());	
				// A row whose number column is blank is dropped without logging.
				if(StringUtils.isBlank(rowArray[1].trim())){
					return null;
				}
				returnValue.setMsisdn(rowArray[1].trim());
				returnValue.setApnName(rowArray[2].trim());
				returnValue.setPackageCode(rowArray[3].trim());
				returnValue.setPackageName(rowArray[4].trim());
				if (StringUtils.isNotBlank(rowArray[5])) {
					Date startDate = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");
					returnValue.setStartDate(startDate);
				}
				if (StringUtils.isNotBlank(rowArray[6])) {
					Date endDate = Tools.stringToDate(rowArray[6].trim(), "yyyyMMddHHmmss");
					returnValue.setEndDate(endDate);
				}
				// Status codes go through PKG_STATUS_MAPPING; a code missing from the mapping
				// gives null.
				returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[7].trim()));
				if (StringUtils.isNotBlank(rowArray[8])) {
					Date openTime = Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss");
					returnValue.setOpenTime(openTime);
				}
				if (StringUtils.isNotBlank(rowArray[9])) {
					Date activateDate = Tools.stringToDate(rowArray[9].trim(), "yyyyMMddHHmmss");
					returnValue.setActivateDate(activateDate);
				}
				// Column 10 is the last one read; column 11 is accepted by the count check but
				// ignored.
				returnValue.setRunCode(rowArray[10].trim());
				// Every row built here is marked as user type PN.
				returnValue.setUserType("PN");
				returnValue.setDataSource(fileName);
				return returnValue;
			}
		}catch(Exception e){
			// An exception while parsing, such as a bad date, drops only this row and processing
			// continues with the next line.
			logger.error("专网专号日增量个人号码信息，解析行信息出错：{}",rowStr);
			e.printStackTrace();
			return null;
		}
	}
	
}
