/*
 * Imports a pipe-delimited UTF-8 file of user numbers with opening and activation times, one
 * database insert per usable line. prepare loads the task by taskId and takes its parameter string
 * as the file path, which process relies on. process reads the file line by line and passes each
 * row map to a batcher for the statement "insertHYKActTime". cleanup closes the reader and, only
 * when no exception was passed in, moves the file from the source directory to the backup
 * directory.
 */
package com.telnonor.HYKActiveTime.exe;

import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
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
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the per-run fields below are not shared
 * between runs.
 */
@Component("hYKActiveTimeImportHandler")
@Scope("prototype")
public class HYKActiveTimeImportHandler extends AbstractDaqHandler{
	
	private static Logger log = LoggerFactory.getLogger(HYKActiveTimeImportHandler.class);
		
	@Autowired
    private TaskService taskService;
	
	@Autowired
	IbatisSearchService ibatisSearchService;

	private BufferedReader br;			//文件读取流
	private String[] rowArray;			//按“|”分割后的字符串数组
	private String rowStr;				//每行字符串
	private File taskFile; 				//处理文件

	/**
	 * Task parameter string, used as the file path and, after its last '/', as the data source
	 * name.
	 */
	String path = null;
	
	public void prepare() throws Exception {
		super.prepare();
		
		AstTask task = taskService.getTask(taskId);
        path = task.getTaskParams();
        taskFile = new File(path);
	}
	
	public void process() throws Exception {
		super.process();
		IbatisBatcher batcher = new IbatisBatcher("insertHYKActTime", 200);	
        batcher.setService(ibatisSearchService);
        
		// Kept in a field so cleanup can close it even when process throws midway.
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "UTF-8"));
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr)) {
                continue;
            }
            /*用户号码|开户时间|激活时间*/
            rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
            
            if(rowArray.length != 3){
            	log.info("文件格式[每行]: 用户号码|开户时间|激活时间，列数必须为3：{}", rowStr);
            	continue;
            }
            
            String msisdn = rowArray[0].trim();
            if (StringUtils.isBlank(msisdn)) {
                continue;
            }
            
            String createDateS = rowArray[1].trim();
            String activeDateS = rowArray[2].trim();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
            Date createDate = null;
            Date activeDate = null;    
        
            // A date that does not parse as yyyyMMddHHmmss only prints a stack trace and stays
            // null, so the row is still batched with a null date rather than skipped.
            try {
            	createDate = sdf.parse(createDateS);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
            try {
            	activeDate = sdf.parse(activeDateS);
			} catch (ParseException e) {
				e.printStackTrace();
			}
            HashMap<String, Object> map = new HashMap<String, Object>();
            // A random UUID with its hyphens removed gives a 32-character hex id per row.
            String id = UUID.randomUUID().toString().replace("-", "");
            map.put("id", id);
            map.put("msisdn", msisdn);
            map.put("createDate", createDate);
            map.put("activeDate", activeDate);
            // For "/data/in/a.txt" this yields "a.txt"; with no '/' lastIndexOf returns -1 and the
            // whole path is used.
            map.put("dataSource", path.substring(path.lastIndexOf('/') + 1));
            batcher.update(map);
		}
        // The no-argument call after the loop handles the rows still held by the batcher.
        batcher.update();
		
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		log.info("动力100行业卡激活时间同步文件:" + fileName + ",录入成功");
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		// An IOException on close is swallowed and only the reference is dropped.
		if (br != null) {
            try {
                br.close();
            } catch (IOException ioe) {
                br = null;
            }
        }
        // The move uses the file's name with the fixed source and backup directory constants, not
        // the path it was read from, so it relies on the file sitting in
        // HYK_ACT_TIME_LOCAL_SRCPATH.
        if (e == null) {		//e为空认为没有发生异常
            log.debug("备份文件{}", taskFile
                    .getName());
            FileTools.moveAll(Constants.HYK_ACT_TIME_LOCAL_SRCPATH, Constants.HYK_ACT_TIME_LOCAL_BACKPATH, taskFile
                    .getName(), true);
        }
        
        if (rowArray != null) {
            rowArray = null;
        }
	}

}
