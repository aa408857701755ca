/*
 * Reads a '|'-delimited text file of per-number records, turns each line into a
 * GroupMemberIncrTemp, and hands every parsed row to one batcher ("insertPNPersonMemberIncr"). It
 * also builds a column map for a second batcher ("insertM2mPerson"), but only when the month table
 * derived from the file name holds no record for this file yet. call drives the whole run: it
 * opens the reader, works out the table name, runs the existence check, picks a parser per line by
 * whether the name contains "_GD_", calls update() on both batchers, and then writes a task log
 * through saveFileLog. The reader, current line and split columns live in instance fields that
 * call and both parsers share.
 */
package com.telnonor.boss.service3.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity3.GroupMemberIncrTemp;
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
 * 专网专号个人日增量号码信息
 *
 */
public class PNPersonMemberInsertCallableService implements Callable<String> {
	private static final Logger logger = LoggerFactory.getLogger(PNPersonMemberInsertCallableService.class);
	private FileProperty fileProperty;
	private IbatisSearchService ibatisSearchService;
	private TaskService taskService;
	private String filePath;
	//文件备份路径
	private String fileBackupPath;
	private Map<String, String> validPkgs;
	/**
	 * These are fields rather than locals, so call and both parsers read and overwrite the same
	 * values. One instance therefore must not run call on two threads at once.
	 */
	private BufferedReader br = null;
	private String rowStr = null;
	private String[] rowArray = null;
	Stopwatch sw = null;
	public PNPersonMemberInsertCallableService(FileProperty fileProperty, Map<String, String> validPkgs, IbatisSearchService ibatisSearchService,TaskService taskService, String filePath, String fileBackupPath) {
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
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
		// Counts only the rows passed to separateAddIotM2mPersonInfo. When the file was already
		// recorded, the success log reports 0.
		int count=0;
		GroupMemberIncrTemp temp = null;
        try {
        	//根据文件编码转换BufferedReader
        	br = FileTools.toBufferedReaderByFileCode(fileProperty);
        	// When the reader is not ready, call returns before any table is touched and without
        	// saving a task log.
        	if (!br.ready()) {
				return fileProperty.getFileName();
			}
        	sw = Stopwatch.begin();
        	//先插入临时表
        	IbatisBatcher batcher = ibatisSearchService.getBatcher("insertPNPersonMemberIncr", 500);	//设置批量更新：总表
        	IbatisBatcher batcher2 = ibatisSearchService.getBatcher("insertM2mPerson", 500);	//设置批量更新：iot系统用表
        	// Increments for every physical line, including blank or rejected ones, so each stored
        	// row number is that line's position in the file.
        	long rowIndex = 1;
        	boolean canInsert=true;
        	 //拿到file表名
			String month = fileProperty.getFileName().replaceFirst(".*?_\\d{4}(\\d{2})\\d{2}.*", "$1");
			String tableName =  new StringBuilder("FILE_M2M_PERSON_").append(month).toString();
			//(防止多次跑批次)判断原文件记录表file_m2m_person_00是否存在此文件的记录,不存在进行插入
			boolean isExist = isExist(fileProperty.getFileName(),tableName);
			// Even when the file is already recorded, rows still go to the first batcher. Only the
			// second batcher is skipped.
			if(isExist){
				canInsert=false;
				logger.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", fileProperty.getFileName());
			}
			
        	// Names containing "_GD_" use the parser that reads the area from the last column. All
        	// other names take the area from the file name.
        	while ((rowStr = br.readLine()) != null) {
        		//数据解析转换成临时对象
        		if(fileProperty.getFileName().contains("_GD_")){
        			temp = this.convertIndepRowToTemp(rowStr,fileProperty.getFileName());       			
        		}else{
        			temp = this.convertRowToTemp(rowStr,fileProperty.getFileName());
        		}
				if (temp != null) {
					temp.setRowNum(rowIndex);	//手动设置行号
					//插入新临时表
					batcher.update(temp);
					//插入两张表[file_m2m_person_00,iot.m2m_person]
					if(canInsert){
						this.separateAddIotM2mPersonInfo(temp,batcher2,tableName,fileProperty.getFileName());
						count++;
					}
				}

				rowIndex++;
			}	
        	//执行方法 批量插入iot.m2m_person表中
        	batcher2.update();
        	//执行方法 批量插入file_m2m_person_00表中
			batcher.update();

			// This is reached only if reading, parsing and both update() calls finish without
			// throwing.
			saveFlag  = true;
			logger.info("[处理专网专号个人信息文件{}] 保存到临时表 耗时 {} ms", fileProperty.getFileName(), sw.stop());
         } catch (Exception e) {
 			logger.error("分析专网专号个人信息文件时发生错误："+fileProperty.getAbsolutePath(), e);
 			// e.getMessage() becomes the log reason. Because saveFlag stays false, no success log
 			// overwrites it.
 			saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
 			
 		} finally {
             if (br != null) {
                 try {
                     br.close();
                 } catch (IOException e) {
                     br = null;
                 }
             }		
             temp = null;
         }

		// The success log is written after the finally block, so the reader is already closed when
		// it is saved.
		if(saveFlag){
			saveFileLog(fileProperty.getFileName(), "success", "插入数据" + count + "条！", tasklog);
		}
		
		return fileProperty.getFileName();
	}

	/**
	 * Fills the shared AstHistTask and saves it keyed by taskParams, which is the file name. A
	 * later run on the same file therefore updates that entry. Failures here are only logged, so
	 * they never escape call.
	 */
	private void saveFileLog(String taskParams, String state, String error, AstHistTask taskLog) {
		try {
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(taskParams);
			taskLog.setReason(error);
			taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
			logger.info(new StringBuilder("保存文件处理日志：").append(taskParams).toString());
			taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
		} catch (Exception e1) {
			logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}
	
	/**
	 * 将行数据转换成临时对象
	 * 
	 * @param rowStr 行数据
	 * @return GroupMemberIncrTemp
	 */
	private GroupMemberIncrTemp convertRowToTemp(String rowStr,String fileName) {
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		try{
			// splitPreserveAllTokens keeps empty tokens: "a||b" gives three columns, the middle
			// one empty. An empty field therefore does not shift later columns.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			/**
			 * 校验列数
			 */
			if(rowArray.length != 15){
				logger.error(new StringBuilder("专网专号日增量个人号码信息，列数必须为15,")
						.append("当前列数：").append(rowArray.length)
						.append(",当前行：").append(rowStr)
						.toString());
				return null;
			}
			
			GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();
			//地市编码取自文件名的第三段
			String[] fileNameStr = fileName.split("_");
			// The area is the third '_' segment: "PN_DAY_571_x" gives "571". With fewer than three
			// segments the index error is caught below and the line is dropped.
			String areaId = fileNameStr[2];
			String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
			returnValue.setAreaId(areaId);
			returnValue.setAreaCode(areaCode);
			
			returnValue.setOptType(rowArray[0].trim());
			// A blank number rejects the row, even though optType and the area are already set on
			// the discarded object.
			if(StringUtils.isBlank(rowArray[1].trim())){
				return null;
			}
			returnValue.setMsisdn(rowArray[1].trim());
			returnValue.setApnName(rowArray[2].trim());
			returnValue.setPackageCode(rowArray[3].trim());
			returnValue.setPackageName(rowArray[4].trim());
			returnValue.setSubsprodid(rowArray[5].trim());
			
			if (StringUtils.isNotBlank(rowArray[6])) {
				// Any exception from date parsing falls to the catch below, so one bad timestamp
				// drops the whole line rather than only that field.
				Date startDate = Tools.stringToDate(rowArray[6].trim(), "yyyyMMddHHmmss");
				returnValue.setStartDate(startDate);
			}
			
			if (StringUtils.isNotBlank(rowArray[7])) {
				Date endDate = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");
				returnValue.setEndDate(endDate);
			}
			//将status转成PKG_STATUS(NGBossConstants->PKG_STATUS_MAPPING)
			returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[8].trim()));
			
			if (StringUtils.isNotBlank(rowArray[9])) {
				Date recDate = Tools.stringToDate(rowArray[9].trim(), "yyyyMMddHHmmss");
				returnValue.setRecDate(recDate);
			}
			
			if (StringUtils.isNotBlank(rowArray[10])) {
				Date openTime = Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss");
				returnValue.setOpenTime(openTime);
			}
			
			if (StringUtils.isNotBlank(rowArray[11])) {
				Date activateDate = Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss");
				returnValue.setActivateDate(activateDate);
			}
			
			returnValue.setRunCode(rowArray[12].trim());
			
			if (StringUtils.isNotBlank(rowArray[13])) {
				Date runCodeTime = Tools.stringToDate(rowArray[13].trim(), "yyyyMMddHHmmss");
				returnValue.setRunCodeTime(runCodeTime);
			}
			
			// Both parsers set the same user type and use the file name as the data source. This
			// lets isExist find the rows by file name later.
			returnValue.setUserType("PN");
			returnValue.setDataSource(fileName);
			return returnValue;
			
		} catch(Exception e) {
			//打印异常行
			logger.error("专网专号日增量个人号码信息，解析行信息出错：{}",rowStr);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 将行数据转换成临时对象
	 * 
	 * @param rowStr 行数据
	 * @return GroupMemberIncrTemp
	 */
	private GroupMemberIncrTemp convertIndepRowToTemp(String rowStr,String fileName) {
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		try{
			// This check needs at least 15 columns, not exactly 15, so extra trailing columns are
			// ignored.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			/**
			 * 校验列数
			 */
			if(rowArray.length < 15){
				logger.error(new StringBuilder("独立BOSS-专网专号日增量个人号码信息，列数必须大于15,")
						.append("当前列数：").append(rowArray.length)
						.append(",当前行：").append(rowStr)
						.toString());
				return null;
			}
			
			GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();
			
			returnValue.setOptType(rowArray[0].trim());
			if(StringUtils.isBlank(rowArray[1].trim())){
				return null;
			}
			returnValue.setMsisdn(rowArray[1].trim());
			returnValue.setApnName(rowArray[2].trim());
			returnValue.setPackageCode(rowArray[3].trim());
			returnValue.setPackageName(rowArray[4].trim());
			returnValue.setSubsprodid(rowArray[5].trim());
			
			if (StringUtils.isNotBlank(rowArray[6])) {
				Date startDate = Tools.stringToDate(rowArray[6].trim(), "yyyyMMddHHmmss");
				returnValue.setStartDate(startDate);
			}
			
			if (StringUtils.isNotBlank(rowArray[7])) {
				Date endDate = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");
				returnValue.setEndDate(endDate);
			}
			//将status转成PKG_STATUS(NGBossConstants->PKG_STATUS_MAPPING)
			returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[8].trim()));
			
			if (StringUtils.isNotBlank(rowArray[9])) {
				Date recDate = Tools.stringToDate(rowArray[9].trim(), "yyyyMMddHHmmss");
				returnValue.setRecDate(recDate);
			}
			
			if (StringUtils.isNotBlank(rowArray[10])) {
				Date openTime = Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss");
				returnValue.setOpenTime(openTime);
			}
			
			if (StringUtils.isNotBlank(rowArray[11])) {
				String actDate = rowArray[11].trim();
				Date activateDate = null;
				// When the field is exactly "20290101000000", the activate date is set to null
				// instead of being parsed. This and the area source are the only ways this parser
				// differs from convertRowToTemp.
				if(!"20290101000000".equals(actDate)){
					activateDate = Tools.stringToDate(actDate, "yyyyMMddHHmmss");
				}
				returnValue.setActivateDate(activateDate);
			}
			
			returnValue.setRunCode(rowArray[12].trim());
			
			if (StringUtils.isNotBlank(rowArray[13])) {
				Date runCodeTime = Tools.stringToDate(rowArray[13].trim(), "yyyyMMddHHmmss");
				returnValue.setRunCodeTime(runCodeTime);
			}
			
			//地市编码取自第15列
			String areaId = rowArray[14].trim();
			// The area comes from the 15th column (index 14), which the length check guarantees is
			// present.
			String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
			returnValue.setAreaId(areaId);
			returnValue.setAreaCode(areaCode);
			
			returnValue.setUserType("PN");
			returnValue.setDataSource(fileName);
			return returnValue;
			
		} catch(Exception e) {
			//打印异常行
			logger.error("专网专号日增量个人号码信息，解析行信息出错：{}",rowStr);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Runs the "isExistInTable" query with the file name and the table name. Any returned row
	 * means this file was already loaded.
	 */
	private Boolean isExist(String dataSource, String tableName){
		HashMap<String,Object>map = new HashMap<String,Object>();
		map.put("dataSource", dataSource);
		map.put("tableName", tableName);
		List<Object>list = ibatisSearchService.find("isExistInTable", map);
		if(list.size() > 0) {
			return true; 
		}else
			return false;
	}
	
	/**
	 * 把临时数据对象转成字段映射，加入批量插入
	 * @param temp 临时数据对象
	 * @param batcher2 批量更新对象iot.m2m_person
	 * @param tableName file_m2m_person_00表名
	 * @param fileName 源文件名称
	 * @return false
	 */
	private boolean separateAddIotM2mPersonInfo(GroupMemberIncrTemp temp,IbatisBatcher batcher2,String tableName,String fileName) {
		//iot.m2m_person表对象
		Map<String ,Object>map = new HashMap<String,Object>();
		
		//数据来源表,file_m2m_person_00 所有字段
		map.put("OPT_TYPE",temp.getOptType());
		map.put("MSISDN",temp.getMsisdn());
		map.put("APN_NAME",temp.getApnName());
		map.put("PACKAGE_CODE",temp.getPackageCode());
		map.put("PACKAGE_NAME",temp.getPackageName());
		map.put("SUBSPRODID",temp.getSubsprodid());
		map.put("START_DATE",temp.getStartDate());
		map.put("END_DATE",temp.getEndDate());
		map.put("STATUS",temp.getStatus());	
		map.put("REC_DATE",temp.getRecDate());
		map.put("OPEN_TIME",temp.getOpenTime());
		map.put("ACTIVATE_DATE",temp.getActivateDate());
		map.put("RUN_CODE",temp.getRunCode());
		map.put("RUN_CODE_TIME",temp.getRunCodeTime());
		map.put("AREA_CODE",temp.getAreaCode());
		//数据来源表,iot.m2m_person 字段
		map.put("START_DATE",temp.getStartDate());
		map.put("END_DATE",temp.getEndDate());
		map.put("REC_DATE",temp.getRecDate());
		map.put("OPEN_TIME",temp.getOpenTime());
		map.put("ACTIVATE_DATE",temp.getActivateDate());
		map.put("RUN_CODE_TIME",temp.getRunCodeTime());
		//数据来源
		String uuid = UUID.randomUUID().toString().replace("-", "");
		// A random UUID with its dashes removed gives a 32-character hex ID, so a reloaded row
		// never reuses an ID.
		map.put("ID",uuid);
		map.put("DATA_SOURCE",fileName);
		// The target table name travels inside the same parameter map as the column values.
		map.put("tableName",tableName);
		//进行批处理任务
		batcher2.update(map);
		// Always returns false, and call ignores the result.
		return false;
	}
}
