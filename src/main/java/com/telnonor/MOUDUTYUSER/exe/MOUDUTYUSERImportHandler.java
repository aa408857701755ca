/*
 * Loads one downloaded user file into the database as a task. prepare reads the file path from the
 * task the download handler saved. process splits each pipe-separated line and queues it into two
 * batched inserts. cleanup closes the reader and, on success, moves the file to the backup
 * directory. Every valid line goes to the main table; it also goes to a table named FILE_MOU_DUTY_
 * plus two characters of the file name, unless a query finds rows from this file already there.
 */
package com.telnonor.MOUDUTYUSER.exe;

import com.telnonor.base.utils.AESUtil;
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
 * 使用人信息月全量处理handler MOUDUTYUSERImportHandler
 */
@Component("mOUDUTYUSERImportHandler")
@Scope("prototype")
public class MOUDUTYUSERImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(MOUDUTYUSERImportHandler.class);
	
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;
		
	/**
	 * Prototype scope gives each bean instance its own reader and row fields, so these are not
	 * shared between instances.
	 */
	private BufferedReader br; 									//缓存读文件对象
	private String []  rowArray;								//每行内容的数组
	private String   rowStr;									//每行内容的String
	private File taskFile;
	String path = null;//文件路径

	@Override
	public void prepare() throws Exception {
		super.prepare();
		// 使用人信息月全量文件整个路径
		AstTask task = taskService.getTask(this.taskId);
		// The full local path that the download handler stored as task params.
		path = task.getTaskParams();
		taskFile = new File(path);
	}
	
	@Override
	public void process() throws Exception {
		super.process();
		
		IbatisBatcher userBatcher = new IbatisBatcher("insertMOUDUTYUSER", 200);	//短信使用人信息月全量主表 批量保存对象，每批200条
		userBatcher.setService(ibatisSearchService);
		
		IbatisBatcher iotBatcher = new IbatisBatcher("insertIotM2mMouDutyUser", 200);	//短信使用人信息月全量分表 批量保存对象，每批200条
		iotBatcher.setService(ibatisSearchService);

		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "UTF-8"));//缓存读文本
		//判断file是否入库
		boolean canInsert = true;//默认可以入库
		String taskFileName = taskFile.getName();
		// Characters 24–25 of the file name choose the table, e.g. 07 there writes to
		// FILE_MOU_DUTY_07; names shorter than 26 characters throw.
		String month = taskFileName.substring(24,26);//月份
		String tableName = "FILE_MOU_DUTY_"+month;//表名
		
		boolean isExist = isExist(taskFileName, tableName);
		// A file already present only skips the separate table; the main table still receives
		// every line.
		if(isExist){
			log.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", taskFileName);
			canInsert = false;//不可再入库
		}
		
		while((rowStr=br.readLine())!= null){
			if(StringUtils.isBlank(rowStr)) 								//判断空行
				continue;
			//切分文本 受理号码|地区|绑定手机号码|实名状态|实名认证时间
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");		//以"|"切分每行字符串，形成字符串数组
			if (rowArray.length != 5){		
				log.info("使用人信息月全量每行内容格式：受理号码|地区|绑定手机号码|实名状态|实名认证时间 ，列数必须为5：{}", rowStr);
				continue;
			}
			
			//受理号码
			String msisdn = rowArray[0].trim();
			if(StringUtils.isBlank(msisdn)){
				log.info("MOUDUTYUSER使用人信息月全量信息：受理号码为空：{}", rowStr);
				continue;
			}
			//处理每行数据
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("msisdn", msisdn);
			//地区
			String area = rowArray[1].trim();
			//绑定手机号码
			String bindPhone = rowArray[2].trim();//加密
			//实名状态
			String state = rowArray[3].trim();
			//实名认证时间
			String realTime = rowArray[4].trim();
			
			map.put("area", area);
			//入库前加密
			map.put("bindPhone", AESUtil.Encrypt16(bindPhone,Constants.AES_KEY));
			map.put("state", state);
			map.put("realTime", realTime);
			//文件名
			map.put("dataResource", path.substring(path.lastIndexOf("/")));
			userBatcher.update(map);//入库
			//判断file是否入库
			if(canInsert){
				//月份表分表入库，表名：FILE_MOU_DUTY_+月份
				separateAddInfo(map ,iotBatcher, tableName,taskFileName);
			}
		}
		
		userBatcher.update();//缓冲区数据入库
		iotBatcher.update();//缓冲区数据入库
		//日志提示
		String fileName = path.substring(path.lastIndexOf("/"));
		log.info("MOUDUTYUSER使用人信息月全量文件:"+fileName+",录入成功");
	}

	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
			
		if (br != null) {//关闭文件流
			try {  
				br.close();  
			} catch (IOException ioe) {
				br = null;
			}
		}  

		// The file is backed up only when process ended without error, so after a failed run it
		// stays in the source directory.
		if(e==null){
			log.debug("备份文件{}", taskFile.getName());
			//备份
			FileTools.moveAll(Constants.MOUDUTYUSER_LOCAL_SRCPATH, Constants.MOUDUTYUSER_LOCAL_BACKPATH, taskFile.getName(), true);
		}
		if(rowArray!=null){
			rowArray = null;
		}
	}
	
	/**
	 * 判断file是否已经录入数据
	 * @param dataSource
	 * @param tableName
	 * @return
	 */
	private Boolean isExist(String dataSource, String tableName){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("dataSource",dataSource);
		map.put("tableName",tableName);
		@SuppressWarnings("rawtypes")
		List statementIds = ibatisSearchService.find("isExistInTable", map);
		// Any returned row counts as existing; the query receives the file name and the table name
		// as parameters.
		if(statementIds.size()>0){
			return true;
		}
		return false;
	}

	/**
	 * 处理使用人信息月全量分表信息
	 * @param map
	 * @param batcher
	 * @param tableName
	 * @param fileName 
	 */
	private boolean separateAddInfo (Map<String, Object> map,IbatisBatcher batcher,String tableName, String fileName){	
		// Each row in the separate table gets a fresh 32-character id, a random UUID with its
		// dashes removed.
		map.put("id", UUID.randomUUID().toString().replace("-", ""));
		map.put("dataSource", fileName);
		map.put("tableName", tableName);
		batcher.update(map);//入库
		logger.info("处理使用人信息文件入库完成");
 		return false;
	}
}
