/*
 * Imports one downloaded BSMode file, whose path the download handler put in the task params.
 * prepare loads the task and resolves the file. process reads the file line by line in
 * number|mode|time form and feeds each valid row to three batched statements. cleanup closes the
 * reader and moves the file to the backup directory only when no error was passed in. The
 * per-table insert is skipped for the whole file when rows for that file name already exist.
 * Prototype scope gives each task its own instance, so the reader and row fields are not shared
 * between tasks.
 */
package com.telnonor.BSMode.exe;

import com.telnonor.base.utils.AESUtil;
import com.telnonor.base.utils.FileTools;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings({ "rawtypes", "unchecked" })
@Component(value = "bSModeImportHandler")
@Scope(value = "prototype")
public class BSModeImportHandler extends AbstractDaqHandler {

	private static Logger log = LoggerFactory.getLogger(BSModeImportHandler.class);
    
    // Kept as a field so that cleanup can close it even when process throws partway through the
    // file.
    private BufferedReader br;
	
	@Autowired
	private TaskService taskService;

	@Autowired
	IbatisSearchService ibatisSearchService;

	private String[] rowArray;
	private String rowStr;

	private File taskFile;
	String path = null;

	// Sets path and taskFile, which process and cleanup both use, so it has to run before them.
	@Override
	public void prepare() throws Exception {
		super.prepare();
		AstTask task = taskService.getTask(taskId);
		path = task.getTaskParams();
		taskFile = new File(path);
	}

	@Override
	public void process() throws Exception {
		super.process();

		// 构建批处理入库
		IbatisBatcher bsmodeDatas = new IbatisBatcher("insertBSMode", 200);
		bsmodeDatas.setService(ibatisSearchService);
		
		// 构建批处理入库数据
		IbatisBatcher bsmodes = new IbatisBatcher("insertIotM2mBSMode", 200);
		bsmodes.setService(ibatisSearchService);
		
		// 构建批处理更新
		IbatisBatcher bsmodeup = new IbatisBatcher("updateEncryRealnameBSMode", 200);
		bsmodeup.setService(ibatisSearchService);	
				
		// Keeps the leading '/', so the value logged here is the file name with a slash in front
		// rather than the bare name.
		String fileName = path.substring(path.lastIndexOf('/'));
		boolean canInsert = true;
		
        // 文件名
        String fileNameRlt = taskFile.getName();
        // 截取月份（表名）
        String month = fileNameRlt.substring(19, 21);
        // Characters 19 and 20 of the file name choose the table; for example, a name with "07" at
        // those positions targets FILE_BSMODE_07.
        String tableName = "FILE_BSMODE_" + month;
        // Checked once per file. If the table already holds rows for this file name, no per-table
        // rows are added and num stays 0, but the other two batches still get every row.
        boolean isExist = isExist(fileNameRlt, tableName);      
        if (isExist) {
           log.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", fileName);
           canInsert = false;
        }
		
		int num = 0;
		Date createDate = new Date();
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "UTF-8"));
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr)) {
				continue;
			}
			// splitPreserveAllTokens keeps empty fields, so "123||" gives three tokens and passes
			// the column check, while a line with a fourth field gives four tokens and is skipped.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if (rowArray.length != 3) {
				log.info("运营模式每行内容格式：号码|运营模式|更新时间 ，列数必须为3：{}", rowStr);
				continue;
			}
			String msisdn = rowArray[0].trim();
			if (StringUtils.isBlank(msisdn)) {
				log.info("BSMode运营模式信息：成员号码为空：{}", rowStr);
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();

			String mode = rowArray[1].trim();
			String modChanTime = rowArray[2].trim();
					
			// A time that is not in yyyyMMddHHmmss form throws ParseException, which stops the
			// whole file rather than skipping only this line.
			Date DateStart = new SimpleDateFormat("yyyyMMddHHmmss")
					.parse(modChanTime);
			String DateEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(DateStart);
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(DateEnd);

			map.put("msisdn", msisdn);
			// Msisdn加密
			map.put("encryMsisdn", AESUtil.Encrypt16(msisdn, Constants.AES_KEY));
			map.put("flag", mode);
			map.put("stateTime", date);
			map.put("dataResource", path.substring(path.lastIndexOf('/')));

			// 批处理入库
			bsmodeDatas.update(map);

			// separateAddInfo adds id, dataSource and tableName to this same map, so the update
			// batch below also receives those keys whenever inserting is enabled.
			if (canInsert) {
				// 批处理入库
				separateAddInfo(map, bsmodes, tableName, fileNameRlt);
				num++;
			}
			
			// 批处理更新
			bsmodeup.update(map);
		}
		
		// 清空缓存数据
		bsmodeDatas.update();
		
		bsmodes.update();
		
		bsmodeup.update();
		
		// The log is saved after the final no-argument update calls, so an error in those calls
		// leaves no success entry.
		saveTaskLog(fileNameRlt, "插入数据" + num + "条!", "success", createDate);
		
		log.info("BSMode运营模式文件:" + fileName + ",录入成功");
	}

	@Override
	public void cleanup(Throwable t) throws Exception {
		super.cleanup(t);
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				br = null;
			}
		}

		// A failed file stays in the source directory, so it is neither backed up nor removed
		// here.
		if (t == null) { //只备份入库成功的文件
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(Constants.BSMODE_LOCAL_SRCPATH, Constants.BSMODE_LOCAL_BACKPATH, taskFile.getName(), true);
		}

		if (rowArray != null) {
			rowArray = null;
		}
	}

	/**
	 * 判断是否已录入相关数据
	 * 
	 * @param dataSource
	 *            文件名
	 * @param tableName
	 *            表名
	 */
	private Boolean isExist(String dataSource, String tableName) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("dataSource", dataSource);
		map.put("tableName", tableName);
		// Any row returned counts as a match; the table name is passed to the statement as a
		// parameter alongside the file name.
		List<Object> list = ibatisSearchService.find("isExistInTable", map);
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 批处理添加额外属性值：主键、数据来源、存入数据表名
	 */
	private void separateAddInfo(HashMap<String, Object> map,
			IbatisBatcher iotM2mActiveCust, String tableName, String fileName) {
		// 添加内容，判重时使用
		String uuid = UUID.randomUUID().toString().replace("-", "");
		// A new 32-character hex id for each row, because the dashes are stripped from the UUID.
		map.put("id", uuid);
		map.put("dataSource", fileName);
		map.put("tableName", tableName);
		iotM2mActiveCust.update(map);
	}

	/**
	 * 保存文件处理日志
	 * 
	 * @param fileName
	 *            文件名
	 * @param errInfo
	 *            处理信息
	 * @param state
	 *            更新状态
	 * */
	private void saveTaskLog(String fileName, String errInfo, String state,
			Date createDate) {
		// Errors are logged and swallowed, so a failed history save does not fail the task or
		// block the backup in cleanup.
		try {
			AstHistTask taskLog = new AstHistTask();
			taskLog.setState(state);
			taskLog.setStep("process"); // process 执行
			taskLog.setCreateDate(createDate);
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(fileName);
			taskLog.setTaskApplication("BSMode");
			taskLog.setTaskHandler("bSModeImportHandler");
			taskLog.setReason(errInfo);

			taskService.saveHistTask(taskLog);

			log.info("保存任务日志成功：" + "bSModeImportHandler");
		} catch (Exception e1) {
			log.error("保存文件处理日志出错：" + e1.getMessage());
			e1.printStackTrace();
		}

	}
}
