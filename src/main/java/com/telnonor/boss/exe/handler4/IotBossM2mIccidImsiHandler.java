/*
 * Loads ICCID/IMSI daily files from the configured source directory into monthly tables, one row
 * per line. process filters file names, derives the target table, and either logs a duplicate file
 * as an error task or passes the file to dealData. dealData batch-inserts each row, writes a task
 * log and, on success, calls cleanup to close the reader and move the file to the backup path. The
 * reader, current file name, table name and start time are instance fields shared by these
 * methods, so each file must finish before the next begins; prototype scope gives each dispatch
 * its own instance.
 */
package com.telnonor.boss.exe.handler4;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.boss.util.Handler4ImportUtil;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.IOException;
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

@Component("iotBossM2mIccidImsiHandler")
@Scope(value="prototype")
public class IotBossM2mIccidImsiHandler extends AbstractDispatchHandler{
	private static final Logger logger = LoggerFactory.getLogger(IotBossM2mIccidImsiHandler.class);
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	private TaskService taskService;
	private Map<String, String> params;
	/**
	 * Opened in dealData; closed by cleanup on success or in dealData's catch on failure.
	 */
	private BufferedReader br = null;
	private String rowStr = null;
	private String rowArray[] = null;
	private String tableName = "";
	private String fileName = null;
	/**
	 * Becomes the task log's create date; it is reset before each file and before each duplicate
	 * log.
	 */
	private Date beginTime = null;
	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
		
	}

	@Override
	public void process() throws Exception {
		String filePath = Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH;
		List<FileProperty> fileList = FileTools.listFile(filePath, 0);
		// A null listing processes nothing.
		if(null != fileList) {
			fileloop:for(FileProperty fileInfo: fileList) {
				// Only the part of the file name before the first '-' is kept. That part is used
				// for the duplicate check and as data_source.
				String[] fileNameArr = StringUtils.splitPreserveAllTokens(fileInfo.getFileName(), "-");
				fileName = fileNameArr[0];
				if(!fileName.startsWith("IOT_BOSS_M2M_ICCID_IMSI_") || fileName.length() < 30) {
					continue fileloop;
				}else {
					// Characters 28–29 follow the 24-character prefix and pick the
					// FILE_ICCID_IMSI_ table suffix. A matching name shorter than 30 characters
					// is skipped above.
					String month = fileName.substring(28,30);
					tableName = "FILE_ICCID_IMSI_"+month;
					// A file already recorded is logged as an error and left in the source
					// directory, since cleanup is not called.
					Boolean flag = Handler4ImportUtil.isExist(fileName,tableName);
					if(flag) {
						beginTime = new Date();
						saveTaskLog(fileName,"该文件已录入相关数据到数据库，请核查！","error");
						continue fileloop;
					}
					dealData(fileInfo);
					
				}
			}
			
		}
		
	}

	private void dealData(FileProperty fileInfo) {
		// 200 is passed as the batch size; the no-argument update after the loop follows the last
		// row.
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertIotBossM2mIccidImsi", 200);
		logger.info("开始处理集团信息文件入库：{}", fileInfo.getFileName());
		
		beginTime = new Date();
		try {
			br = FileTools.toBufferedReaderByFileCode(fileInfo);
			int num = 0;
			while((rowStr = br.readLine()) != null){
				if(StringUtils.isBlank(rowStr))
					continue;
				// splitPreserveAllTokens keeps empty fields, so "a||c" gives three fields with an
				// empty ICCID. Extra fields after the fourth are ignored.
				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				if(rowArray.length < 3) {
					logger.error("物联卡ICCID及IMSI信息日增量文件，列数必须为3,当前列数："+rowArray.length+",当前行："+rowStr);
					continue;
				}
				String str0 = rowArray[0].trim();//物联网卡接入号码
				String str1 = rowArray[1].trim();//物联网卡ICCID
				String str2 = rowArray[2].trim();//物联网卡IMSI
				// A three-field line such as "a|b|c" stores an empty area code.
				String str3 = rowArray.length > 3 ? rowArray[3].trim() : "";//地市号
				HashMap<String, Object> map = new HashMap<String,Object>();
				// A 32-character hex id: the random UUID with its hyphens removed.
				map.put("id", UUID.randomUUID().toString().replace("-", ""));
				map.put("msisdn", str0);
				map.put("iccid", str1);
				map.put("imsi", str2);
				map.put("area_code", str3);
				map.put("data_source", fileName);
				// The table name goes with every row so the insert statement can target the
				// monthly table.
				map.put("tableName", tableName);
				batcher.update(map);
				// Counts rows handed to the batcher, which is the number reported in the success
				// log.
				num++;
				
			}
			batcher.update();
			
			String msg = "插入数据"+num+"条!";
			logger.info("物联卡ICCID及IMSI信息日增量文件接口"+msg);
			saveTaskLog(fileName,msg,"success");
			// Only reached on success; a failed file stays in the source directory for a later
			// run.
			this.cleanup(fileInfo.getFileName());
			logger.info("文件:"+fileName+"入库完成！");
		} catch (Exception e) {
			// The exception message becomes the task log reason, and the error is not rethrown, so
			// the loop goes on to the next file.
			saveTaskLog(fileName,e.getMessage(),"error");
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					br = null;
				}
			}
			logger.info("文件:"+fileName+"入库失败！");
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Errors while saving are logged and swallowed, so a logging failure never interrupts the file
	 * loop.
	 */
	private void saveTaskLog(String fileName,String errInfo,String state) {
		try {
			AstHistTask taskLog = new AstHistTask();
			taskLog.setState(state);
			taskLog.setCreateDate(beginTime);
			taskLog.setTaskParams(fileName);
			taskLog.setReason(errInfo);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("dealIccidImsi");
			taskLog.setTaskHandler("iotBossM2mIccidImsiHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：iotBossM2mIccidImsiHandler");
		}catch (Exception e1) {
			logger.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}
	}
	
	public void cleanup(String fileName) {
		if (br != null) {
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		FileTools.moveFile( Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH,
				Constants.COMMON_ICCID_IMSI_LOCAL_BACKPATH, fileName, true);
	}

}
