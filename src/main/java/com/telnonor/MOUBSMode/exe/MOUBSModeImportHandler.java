/*
 * Imports a monthly full operating-mode file, pipe-delimited UTF-8, into a table whose name ends
 * with a month taken from the file name. prepare loads the task and takes its parameter as the
 * file path, which process relies on. process first asks the database, through "isExistInTable",
 * whether rows tagged with this file name are already in that table. If so, it still reads every
 * line but batches nothing. Otherwise each valid row becomes a map of number, mode flag and time,
 * is tagged by separateAddInfo with an id, the file name and the table name, and goes through the
 * "insertIotM2mMouBSMode" batcher. cleanup closes the reader and moves the file to backup when no
 * exception was passed in.
 */
package com.telnonor.MOUBSMode.exe;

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
 * Prototype scope keeps the reader, file and path fields separate for each run.
 */
@Component("mOUBSModeImportHandler")
@Scope("prototype")
public class MOUBSModeImportHandler extends AbstractDaqHandler {

	private static Logger log = LoggerFactory.getLogger(MOUBSModeImportHandler.class);

	@Autowired
	private TaskService taskService;

	@Autowired
	IbatisSearchService ibatisSearchService;

	private BufferedReader br; // 文件读取流
	private String[] rowArray; // 按“|”分割后的字符串数组
	private String rowStr; // 每行字符串
	private File taskFile; // 处理文件

	String path = null;

	public void prepare() throws Exception {
		super.prepare();

		AstTask task = taskService.getTask(taskId);
		path = task.getTaskParams();
		taskFile = new File(path);
	}

	@Override
	public void process() throws Exception {
		super.process();
		IbatisBatcher batcher2 = new IbatisBatcher("insertIotM2mMouBSMode", 200);
		batcher2.setService(ibatisSearchService);

		// Kept in a field so cleanup can close it even when process throws.
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "UTF-8"));

		// Unlike the bare file name below, this keeps the leading '/': "/data/in/x.txt" gives
		// "/x.txt"; a path with no '/' makes substring(-1) throw.
		String fileName = path.substring(path.lastIndexOf('/'));

		boolean canInsert = true;
		//获取文件名字
		String fileName1 = taskFile.getName();
		
		//获取月份
		String month = fileName1.substring(22,24) ;
		
		//FILE_MOU_BSMODE_05
		String tableName =  "FILE_MOU_BSMODE_" + month;
			
		// The check uses the bare file name, the same value separateAddInfo stores as dataSource,
		// so rerunning the same file into the same month's table is detected.
		Boolean isExist = isExist(fileName1,tableName);
		if (isExist) {
			log.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", fileName);
			// The loop still runs, and so do the final update, the success logs and cleanup's
			// backup move; only the batching is skipped.
			canInsert = false;
		}
		
		log.info("开始处理月全量运营模式文件:{}入库", fileName);
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr)) {
				continue;
			}
			/* 手机号码|运营模式|更新时间 */
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			
			if (rowArray.length != 3) {
				log.info("运营模式每行内容格式：号码|运营模式|更新时间 ，列数必须为3：{}", rowStr);
				continue;
			}

			String msisdn = rowArray[0].trim();
			if (StringUtils.isBlank(msisdn)) {
				log.info("MOUBSMode运营模式信息：成员号码为空：{}", rowStr);
				continue;
			}
			// 下一字段：运营模式
			HashMap<String, Object> map = new HashMap<String, Object>();
			String mode = rowArray[1].trim();
			String modChanTime = rowArray[2].trim();
			// A time not in yyyyMMddHHmmss form is logged and that row is skipped, so reading
			// goes on with the next row.
			Date date;
			try {
				// The text is parsed, formatted and parsed again, ending as a Date; the default
				// lenient parsing applies to the first parse.
				Date DateStart = new SimpleDateFormat("yyyyMMddHHmmss").parse(modChanTime);
				String DateEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateStart);
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DateEnd);
			} catch (ParseException pe) {
				log.info("MOUBSMode运营模式信息：更新时间格式错误 {}", rowStr);
				continue;
			}
			
			map.put("msisdn", msisdn);
			map.put("flag", mode);
			map.put("stateTime", date);
			// This key carries the slash-prefixed name, while separateAddInfo also adds dataSource
			// with the bare name, so both keys reach the batcher.
			map.put("dataResource", path.substring(path.lastIndexOf('/')));

			if (canInsert) {
				separateAddInfo(map, batcher2,tableName,fileName1);
			}
		}

		// Called after the loop for the rows still held by the batcher, including when canInsert
		// is false.
		batcher2.update();
		log.info("处理月全量运营模式文件:{}入库完成", fileName);

		log.info("MOUBSMode运营模式文件:" + fileName + ",录入成功");
	}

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
		// The move uses the file's name with the fixed source and backup directory constants, so
		// it relies on the file sitting in MOUBSMODE_LOCAL_SRCPATH.
		if (e == null) { // e为空认为没有发生异常
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(Constants.MOUBSMODE_LOCAL_SRCPATH, Constants.MOUBSMODE_LOCAL_BACKPATH, taskFile.getName(),
					true);
		}

		if (rowArray != null) {
			rowArray = null;
		}
	}
	
	/**
	 * 根据dataSource查询tableName中是否存在相关数据
	 * 
	 * @param dataSource
	 * @param tableName
	 * @return
	 */
	private Boolean isExist(String dataSource,String tableName) {
		// Returns true when the query gives back at least one row; the random id is sent along
		// with the data source and table name.
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("dataSource", dataSource);
		map.put("tableName", tableName);
		String uuid = UUID.randomUUID().toString().replace("-", "");
		map.put("id", uuid);

		List<Object> list = ibatisSearchService.find("isExistInTable", map);

		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * 用于分批次存储数据
	 * 
	 * @param map
	 *            元素
	 * @param batch
	 *            ibatis批处理模板
	 */
	private void separateAddInfo(Map<String, Object> map, IbatisBatcher batch, String tableName,String fileName) {
		// The caller's map is changed in place, and each row gets a new 32-character id.
		String uuid = UUID.randomUUID().toString().replace("-", "");
		map.put("id", uuid);
		map.put("dataSource", fileName);
		map.put("tableName", tableName);
		batch.update(map);
	}

}
