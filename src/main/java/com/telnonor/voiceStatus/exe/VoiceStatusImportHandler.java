/*
 * Imports one pipe-delimited UTF-8 file of voice switch status rows, located through the task's
 * parameters, into several batched insert targets and then runs a database procedure. prepare
 * resolves the file, process reads and routes every line, and cleanup closes the reader and moves
 * the file to the backup directory when no error was passed in. The reader and file live in fields
 * so cleanup can reach what process opened, and prepare must run first because process needs path
 * and taskFile.
 */
package com.telnonor.voiceStatus.exe;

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
 * 导入语音状态信息
 */
@Component("voiceStatusImportHandler")
@Scope("prototype")
public class VoiceStatusImportHandler extends AbstractDaqHandler{
	private static Logger log = LoggerFactory.getLogger(VoiceStatusImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;

	/**
	 * Opened in process and closed in cleanup, so the stream is closed even when process throws.
	 */
	private BufferedReader br;
	private String[] rowArray;
	private String rowStr;
	private File taskFile;
	String path = null;

	public VoiceStatusImportHandler() {
		super();
	}

	/**
	 * 根据任务参数定位待导入文件
	 */
	@Override
	public void prepare() throws Exception {
		super.prepare();
		AstTask task = taskService.getTask(taskId);
		// The task parameter string is used as the full file path.
		path = task.getTaskParams();
		taskFile = new File(path);
	}

	/**
	 * 语音状态信息录入操作
	 */
	@Override
	public void process() throws Exception {
		super.process();
		//新增流水插入表和批量插入对象
		IbatisBatcher batcher = new IbatisBatcher("insertVoiceStatusBak",200);
		//新增剔除AppendAttr.9105流水插入表和批量插入对象
		IbatisBatcher batcherPN = new IbatisBatcher("insertVoiceStatusPN",200);
		//新增剔除非AppendAttr.9105流水插入表和批量插入对象
		IbatisBatcher batcher9105 = new IbatisBatcher("insertVoiceStatus9105",200);
		//新增明细表插入数据和批量插入对象
		IbatisBatcher batcher2 = ibatisSearchService.getBatcher("insertIotM2mVoiceStatus",200);
		batcher.setService(ibatisSearchService);
		batcherPN.setService(ibatisSearchService);
		batcher9105.setService(ibatisSearchService);
		batcher2.setService(ibatisSearchService);
		// Takes the part after the last '/', e.g. "/data/in/abc.txt" gives "abc.txt"; without any
		// '/' lastIndexOf is -1 and the whole path is kept.
		String fileName = path.substring(path.lastIndexOf('/')+1);
		
		boolean canInsert = true;
		String fileName1 = taskFile.getName();
		//文件名中的月份决定明细表名
		String month = fileName1.substring(24,26);
		String tableName = "FILE_VOICE_STATUS_"+month;
		 // When this file name is already in that table, only the detail inserts are skipped; the
		 // other three batchers still get every row.
		 if (isExist(fileName1,tableName)) {
    		canInsert = false;
    	}
		int num = 0;
		Date createTime = new Date();
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "UTF-8"));
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr)) {
				continue;
			}
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			// splitPreserveAllTokens keeps empty fields, so "a||c|d|e" still has five columns; any
			// other count is logged and the line skipped.
			if (rowArray.length != 5) {
				log.info("语音状态每行内容格式：号码|功能套餐订购实例ID|套餐编码|开关状态：0开，1关|开关状态的最后操作时间，列数必须为5：{}", rowStr);
				continue;
			}
			String msisdn = rowArray[0].trim();
			if (StringUtils.isBlank(msisdn)) {
				log.info("语音状态信息：成员号码为空：{}", rowStr);
				continue;
			}
			String subsprodId = rowArray[1].trim();
			String pkgCode = rowArray[2].trim();
			String status = rowArray[3].trim();
			String sTime = rowArray[4].trim();
			//日期格式转换
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date changeTime = null;
			try {
			   changeTime = sdf.parse(sTime);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("msisdn", msisdn);
			map.put("subsprodId", subsprodId);
			map.put("pkgCode", pkgCode);
			map.put("status", status);
			map.put("changeTime", changeTime);
			map.put("dataSource", path.substring(path.lastIndexOf('/')+1));
			// Every valid row goes to this batcher and then to exactly one of the 9105 or PN
			// batchers, chosen by package code.
			batcher.update(map);
			if(pkgCode.equals("AppendAttr.9105") || pkgCode .equals("1032"))
			{
				//AppendAttr.9105及1032套餐编码的数据
				batcher9105.update(map);
			}else
			{
				//其余套餐编码的数据
				batcherPN.update(map);
			}
			// num counts only rows sent to the detail table, so the log reports 0 for a file
			// already imported.
			if (canInsert) {
				// separateAddInfo changes this same map after the other batchers were given it,
				// replacing dataSource and adding id and tableName.
				separateAddInfo(map, batcher2, tableName,fileName1);
				num ++;
			}
		}
		// Each batcher is called once more without a row after the last line, before the task log
		// and the procedure call.
		batcher.update();
		batcher9105.update();
		batcherPN.update();
		batcher2.update();
		saveTaskLog(fileName1, "插入数据"+num+"条!", "success", createTime);
		log.info("语音状态文件:"+ fileName +",录入成功");
		// Runs only when the whole loop and all batchers finished; an earlier exception skips it.
		callDBProcedure("updateVoiceStatus",fileName);
	}

	/**
	 * 关闭文件读取，处理成功后将文件移入备份目录
	 */
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);

		if (br != null) {
			try {
				// A close failure is swallowed and only clears the field.
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		
		// The file is moved by name from the configured source directory, not from path, and a
		// failed file stays where it is.
		if (e == null) {
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(Constants.VOICE_STATUS_LOCAL_SRCPATH,
					Constants.VOICE_STATUS_LOCAL_BACKPATH, taskFile.getName(),true);
		}
		if (rowArray != null) {
			rowArray = null;
		}
	}
	/**
	 * 调用存储过程
	 * @param sqlName
	 * @param fileName
	 */
	private void callDBProcedure(String sqlName,String fileName)
	{
		Map<String, Object> dataParam = new HashMap<String, Object>();
		dataParam.put("dataSource",fileName );
		// E.g. "abc.txt" gives "abc.txt_per" and "abc.txt_GRPMEM".
		dataParam.put("dataSourcePer",fileName+"_per" );
		dataParam.put("dataSourcePerson",fileName+"_GRPMEM" );
		log.info("语音状态文件[" + fileName + "]入库，开始调用存储过程：VOICE_STATUS_UPDATE");
		Stopwatch sw = Stopwatch.begin();
		// The returned object is ignored; the call is made for its effect.
		ibatisSearchService.queryForObject(sqlName, dataParam);
		log.info("调用存储过程VOICE_STATUS_UPDATE,耗时 {} ms,录入文件："+fileName,sw.stop());
	}
	
	/**
	 * 检查文件是否已导入到指定表
	 * @return
	 */
	private Boolean isExist(String dataSource,String tableName){
    	Map<String, Object> map = new HashMap<String,Object>();
    	map.put("dataSource", dataSource);
    	map.put("tableName", tableName);
    	List<Object> list =  ibatisSearchService.find("isExistInTable", map);
    	// Any matching row means the file counts as imported.
    	if (list.size()>0) {
    		return true;
    	}
    	return false;
    }
	/**
	 * 插入明细表数据
	 * @param map 数据参数
	 * @param ibatisBatcher 批量操作表对象
	 * @param tableName 表名
	 * @param fileName 文件名
	 */
	private void separateAddInfo(Map<String,Object>map,IbatisBatcher ibatisBatcher,String tableName,String fileName) {
    	// A new 32-character hex id per row, from a UUID with its dashes removed.
    	map.put("id", UUID.randomUUID().toString().replace("-", ""));
    	map.put("dataSource", fileName);
    	map.put("tableName", tableName);
    	ibatisBatcher.update(map);
    }
	
	/** 
     * 保存任务处理日志信息
     * @param fileName
     * @param errInfo
     * @param state
     * @param createDate
     */
    private void saveTaskLog(String fileName, String errInfo, String state, Date createDate) {
        try {
        	AstHistTask taskLog = new AstHistTask();
            taskLog.setState(state);
            taskLog.setStep("process");
            taskLog.setCreateDate(createDate);
    	    taskLog.setEndDate(new Date());
        	taskLog.setTaskParams(fileName);
            taskLog.setTaskApplication("voiceStatus");
            taskLog.setTaskHandler("voiceStatusImportHandler");
            taskLog.setReason(errInfo);
            taskService.saveHistTask(taskLog);
            log.info("保存任务日志成功：" + "voiceStatusImportHandler");
    		}catch (Exception e1) {
    			log.error("保存文件处理日志出错："+e1.getMessage());
    			e1.printStackTrace();
    		}
    }
}
