/*
 * Reads a pipe-delimited daily increment file of group member records, turns each line into a
 * GroupMemIncrTemp and queues it on batched ibatis statements. call() opens the file, derives a
 * monthly table name from the file name and asks the database whether rows from this file are
 * already in that table. Every parsed row goes to the "insertGroupMemIncr" batch, but only goes to
 * the monthly "insertM2mGrpmem" batch when that check found nothing. The file name also picks the
 * parser: names containing "_GD_" read the area id from column 13, others from the third
 * underscore-separated part of the name. The outcome is written through TaskService as a task log,
 * success with the monthly row count or error with the exception message.
 */
package com.telnonor.boss.service3.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity3.GroupMemIncrTemp;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析 集团成员信息日增量文件 ,并转换数据进库
 *
 */
public class PNGroupMemInsertCallableService
  implements Callable<String>
{
  private static final Logger logger = LoggerFactory.getLogger(PNGroupMemInsertCallableService.class);
  private FileProperty fileProperty;
  private IbatisSearchService ibatisSearchService;
  private TaskService taskService;
  private String filePath;
  private String fileBackupPath;
  Map<String, String> validPkgs;
  /** 待分析文件的输入流  */
  private BufferedReader br = null;
  /** 文件中的当前行 */
  private String rowStr = null;
  /** 当前行的元素 */
  private String[] rowArray = null;
  /** 秒表 */
  Stopwatch sw = null;

  /**
   * Only stores the collaborators; the file is not opened until call() runs.
   */
  public PNGroupMemInsertCallableService(FileProperty fileProperty, Map<String, String> validPkgs, IbatisSearchService ibatisSearchService, TaskService taskService, String filePath, String fileBackupPath)
  {
    this.fileProperty = fileProperty;
    this.validPkgs = validPkgs;
    this.ibatisSearchService = ibatisSearchService;
    this.taskService = taskService;
    this.filePath = filePath;
    this.fileBackupPath = fileBackupPath;
  }

  @Override
  public String call()
    throws Exception
  {
    logger.info("开始处理专网专号：套餐信息文件：{}", fileProperty.getFileName());
    // Becomes true only after every line has been read and both batches flushed, and only then is
    // the success log written.
    boolean saveFlag = false;
    AstHistTask tasklog = new AstHistTask();
    tasklog.setExecuteDate(new Date());
    tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
    // Counts rows queued for the monthly table, not all parsed rows, so it stays 0 when the file
    // was already imported.
    int count = 0;
    try {
      br = FileTools.toBufferedReaderByFileCode(fileProperty);
      // When the reader reports nothing ready, the method returns before any parsing, and no task
      // log is saved; the finally block still closes the reader.
      if ( !br.ready())
      {
        return fileProperty.getFileName();
      }
      
      // 计时器 
      sw = Stopwatch.begin();
      // 解析数据，存到，数据库临时表 
      IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupMemIncr", 500);
      // Both batchers are opened with the same argument 500; the monthly batcher receives maps
      // built by separateAddQueryGrpmemInfo rather than GroupMemIncrTemp objects.
      IbatisBatcher batcher2 = ibatisSearchService.getBatcher("insertM2mGrpmem", 500);
      // Advanced for every line, including blank or rejected ones, so setRowNum stores the
      // physical line number in the file.
      long rowIndex = 1; // 当前成员信息专线文件的行号
      boolean canInsert = true;
      // 文件中导出的月份
      String month = fileProperty.getFileName().replaceFirst(".*?_\\d{4}(\\d{2})\\d{2}.*", "$1");
      // 文件导出月份对应的表名
      String tableName = new StringBuilder("FILE_M2M_GRPMEM_").append(month).toString();
      // 验证文件是否已经被导入,避免同一个数据被多次导入
     Boolean isExist = isExist(fileProperty.getFileName(),tableName);
     // 如果已经存在,提示并不再继续插入
     if(isExist){
    	 // Only the monthly insert is suppressed; the temp-table batch still receives every parsed
    	 // row.
    	 canInsert=false;
    	 logger.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！{}", fileProperty.getFileName(), "error");
     }
      while ((rowStr = br.readLine()) != null)
      {
        GroupMemIncrTemp temp = null;
        // 通过文件名判断是独立BOSS还是bss系统导出的套餐信息
        if (fileProperty.getFileName().contains("_GD_")) {
        	// 解析行数据  独立BOSS系统
           temp = convertIndepRowToTemp(rowStr, fileProperty.getFileName());
        }else{
        	// 解析行数据
            temp = convertRowToTemp(rowStr, fileProperty.getFileName());
        }
        // 数据入库 如果分析成功
        if (temp != null) {
          temp.setRowNum(rowIndex);
          batcher.update(temp);
          if(canInsert){
        	  // The boolean returned here is ignored.
        	  separateAddQueryGrpmemInfo(temp,batcher2,tableName,fileProperty.getFileName());
        	  count ++;
          }
        } 
        rowIndex++;
      }
      // 不足一批的数据也存盘
      batcher.update();
      batcher2.update();
      // 记录一下，整个文件分析成功了 
      saveFlag= true;
      logger.info("[处理专网专号卡套餐信息文件] {} 保存到临时表 耗时 {} ms", 
    		  fileProperty.getFileName() , sw.stop() );     
    } catch (Exception e) {
      // Any exception from reading, the duplicate check or the batches ends processing; saveFlag
      // stays false, so only this error log is saved.
      logger.error("分析专网专号卡套餐信息文件时发生错误："+ fileProperty.getAbsolutePath(), e);
      saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
    }finally {        
        if ( br != null ) {
          try { 
        	  br.close(); 
          } catch (IOException e) {
              // A failure while closing is swallowed and does not change the return value.
              br = null;
          }
        }
      }
    if(saveFlag){
    	// 保存到任务记录表。
         saveFileLog(fileProperty.getFileName(), "success", "插入数据"+count+"条！", tasklog);
    }
    
    return fileProperty.getFileName();
  }

  /**
   * 保存任务记录表
   *
   * @param taskParams
   * @param state
   * @param error
   * @param taskLog
   */
  private void saveFileLog(String taskParams, String state, String error,
      AstHistTask taskLog)
  {
    try
    {
      // Fills the same AstHistTask created in call(), so the execute date set there stays
      // alongside the end date set here.
      taskLog.setState(state);
      taskLog.setStep("process");
      taskLog.setEndDate(new Date());
      taskLog.setTaskParams(taskParams);
      taskLog.setReason(error);
      taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
      logger.info("保存文件处理日志：" + taskParams);
      // The file name is passed as the task-params key for the save-or-update.
      taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
    } catch (Exception e1)
    {
      logger.error("保存文件处理日志出错：" + e1.getMessage());
      e1.printStackTrace();
    }
  }
  
/**
   * 解析文件行为临时表对象：GroupMemIncrTemp  非独立BOSS系统
   *
   * @param rowStr
   * @param fileName
   * @return 解析失败时返回 null
   */
  private GroupMemIncrTemp convertRowToTemp(String rowStr , String fileName)
  {
	// Blank lines yield null, so they are skipped but still advance rowIndex in call().
	if (StringUtils.isBlank(rowStr))
      return null;
    try{
    	// splitPreserveAllTokens keeps empty fields, so "I||P" gives three elements and each
    	// column keeps its index even when a value is missing.
    	rowArray = StringUtils.splitPreserveAllTokens(rowStr,"|");
      // At least 13 columns (indices 0 to 12) are required; any extra columns are ignored.
      if (rowArray.length < 13)
      {
    	  logger.error("专网专号日增量集团成员信息文件，列数必须大于13,当前列数："+ rowArray.length+",当前行："+rowStr);
          return null;
      }
      GroupMemIncrTemp returnValue = new GroupMemIncrTemp();
      // With fewer than three underscore-separated parts, index 2 throws, the catch below logs it
      // and the row is skipped.
      String [] fileNameStr = fileName.split("_");
      String areaId = fileNameStr[2];
      String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
      returnValue.setAreaId(areaId);
      returnValue.setAreaCode(areaCode);
      returnValue.setOprType(rowArray[0].trim());
      // A blank EC code leaves the field unset instead of storing an empty string.
      if(StringUtils.isNotBlank(rowArray[1])) returnValue.setEcCode(rowArray[1].trim());
      returnValue.setProductCode(rowArray[2].trim());
      returnValue.setMsisdn(rowArray[3].trim());
      returnValue.setApnName(rowArray[4].trim());
      if(StringUtils.isNotBlank(rowArray[5])) {
          // Timestamps are expected as yyyyMMddHHmmss, for example 14 digits; blank fields leave
          // the date unset.
          Date addTime = Tools.stringToDate(rowArray[5].trim(),"yyyyMMddHHmmss");
          returnValue.setAddTime(addTime);
      }
      returnValue.setPackageCode(rowArray[6].trim());
      returnValue.setPackageName(rowArray[7].trim());
      returnValue.setSubsprodid(rowArray[8].trim());
      if(StringUtils.isNotBlank(rowArray[9])) {
     	  Date startDate = Tools.stringToDate(rowArray[9].trim(),"yyyyMMddHHmmss");
          returnValue.setStartDate(startDate);
      }
      if(StringUtils.isNotBlank(rowArray[10])) {
          Date endDate = Tools.stringToDate(rowArray[10].trim(),"yyyyMMddHHmmss");
          returnValue.setEndDate(endDate);
      }
      // The status code is stored only in its mapped form, not as the raw text from the file.
      returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[11].trim()));    
      if(StringUtils.isNotBlank(rowArray[12])) {
          Date recDate = Tools.stringToDate(rowArray[12].trim(),"yyyyMMddHHmmss");
          returnValue.setRecDate(recDate);
      }
      returnValue.setUserType("PN");
      returnValue.setDataSource(fileName);
      return returnValue;
     
    }catch(Exception ex){
      logger.error("专网专号日增量集团成员信息文件，解析行信息出错：{}",rowStr); 
      ex.printStackTrace();
    }
    
    return null;
  }
  
  /**
   * 解析文件行为临时表对象：GroupMemIncrTemp   独立BOSS系统
   *
   * @param rowStr
   * @param fileName
   * @return 解析失败时返回 null
   */
  private GroupMemIncrTemp convertIndepRowToTemp(String rowStr,String fileName)
  {
	if (StringUtils.isBlank(rowStr))
      return null;
    try{
      rowArray = StringUtils.splitPreserveAllTokens(rowStr,"|");
      // Needs at least 14 columns because column 13 carries the area id that the other parser
      // takes from the file name.
      if (rowArray.length < 14)
      {
    	  logger.error("独立BOSS专网专号日增量集团成员信息文件，列数必须大于14,当前列数："+ rowArray.length+",当前行："+rowStr);
          return null;
      }
      GroupMemIncrTemp returnValue = new GroupMemIncrTemp();
      returnValue.setOprType(rowArray[0].trim());
      if(StringUtils.isNotBlank(rowArray[1])) returnValue.setEcCode(rowArray[1].trim());
      returnValue.setProductCode(rowArray[2].trim());
      returnValue.setMsisdn(rowArray[3].trim());
      returnValue.setApnName(rowArray[4].trim());
      if(StringUtils.isNotBlank(rowArray[5])) {
          Date addTime = Tools.stringToDate(rowArray[5].trim(),"yyyyMMddHHmmss");
          returnValue.setAddTime(addTime);
      }
      returnValue.setPackageCode(rowArray[6].trim());
      returnValue.setPackageName(rowArray[7].trim());
      returnValue.setSubsprodid(rowArray[8].trim());
      if(StringUtils.isNotBlank(rowArray[9])) {
     	  Date startDate = Tools.stringToDate(rowArray[9].trim(),"yyyyMMddHHmmss");
          returnValue.setStartDate(startDate);
      }
      if(StringUtils.isNotBlank(rowArray[10])) {
          Date endDate = Tools.stringToDate(rowArray[10].trim(),"yyyyMMddHHmmss");
          returnValue.setEndDate(endDate);
      }
      returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[11].trim()));    
      if(StringUtils.isNotBlank(rowArray[12])) {
          Date recDate = Tools.stringToDate(rowArray[12].trim(),"yyyyMMddHHmmss");
          returnValue.setRecDate(recDate);
      }
      String areaId = rowArray[13].trim();
      String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
      returnValue.setAreaId(areaId);
      returnValue.setAreaCode(areaCode);
      returnValue.setUserType("PN");
      returnValue.setDataSource(fileName);
      return returnValue;
     
    }catch(Exception ex){
      logger.error("独立BOSS专网专号日增量集团成员信息文件，解析行信息出错：{}", rowStr); 
      ex.printStackTrace();
    }
    
    return null;
  }
    
  /**
   * 专网专号日增量集团成员信息文件状态表  验证文件是否已存在
   *
   * @return
   */
  private Boolean isExist(String dataSource,String tableName){
	  Map<String,Object> map = new HashMap<>();
	  // 文件名
	  map.put("dataSource", dataSource);
	  // 表名
	  map.put("tableName", tableName);
	  // The file name and table name are passed together, so the statement can look in the monthly
	  // table chosen by call().
	  List<Object> list = ibatisSearchService.find("isExistInTable", map);
	  // Any returned row, even one, counts as already imported.
	  if(list.size()>0){
		  return true;
	  }
	  return false;
  }
  /**
   * 将集团成员信息加入按月分表的批量插入
   * @param groupMemIncrTemp
   */
  private boolean separateAddQueryGrpmemInfo(GroupMemIncrTemp groupMemIncrTemp,IbatisBatcher batcher,String tableName,String fileName)  {
	  // Keys are upper-case column names used by the "insertM2mGrpmem" statement, apart from
	  // tableName, which selects the monthly table.
	  Map<String,Object> map = new HashMap<>();
	  map.put("OPR_TYPE", groupMemIncrTemp.getOprType());
	  map.put("EC_CODE", groupMemIncrTemp.getEcCode());
	  map.put("PRODUCT_CODE", groupMemIncrTemp.getProductCode());
	  map.put("MSISDN", groupMemIncrTemp.getMsisdn());
	  map.put("APN_NAME", groupMemIncrTemp.getApnName());
	  map.put("ADD_TIME", groupMemIncrTemp.getAddTime());
	  map.put("PACKAGE_CODE", groupMemIncrTemp.getPackageCode());
	  map.put("PACKAGE_NAME", groupMemIncrTemp.getPackageName());
	  map.put("SUBSPRODID", groupMemIncrTemp.getSubsprodid());
	  map.put("START_DATE", groupMemIncrTemp.getStartDate());
	  map.put("END_DATE", groupMemIncrTemp.getEndDate());
	  map.put("STATUS", groupMemIncrTemp.getStatus());
	  map.put("REC_DATE", groupMemIncrTemp.getRecDate());
	  map.put("AREA_CODE", groupMemIncrTemp.getAreaCode()); // 地市
	  map.put("ADD_TIME", groupMemIncrTemp.getAddTime());
	  map.put("START_DATE", groupMemIncrTemp.getStartDate());
	  map.put("END_DATE", groupMemIncrTemp.getEndDate());
	  map.put("REC_DATE", groupMemIncrTemp.getRecDate());
	  // A random UUID with hyphens removed gives a 32-character ID, so a re-imported file would
	  // get fresh IDs; repeats are only caught by the DATA_SOURCE check in isExist.
	  String uuid = UUID.randomUUID().toString().replace("-", "");
	  map.put("ID", uuid);
	  map.put("DATA_SOURCE", fileName);
	  map.put("tableName", tableName);
	  batcher.update(map);
	  // Returns false whatever happens; the map is only queued here and written when the batcher
	  // flushes.
	  return false;
  }
}
