/*
 * Imports pipe-delimited three-column monthly files from the MOU BS mode source directory into a
 * month-suffixed table. process lists the directory, keeps names whose part before the first "-"
 * starts with IOT_M2M_MOUBSMode_, works out tableName and skips files already loaded. dealData
 * then turns each row into a map with a number, a flag and a timestamp and queues it on a batched
 * iBatis insert. The fields fileName, tableName, beginTime and br carry state from process into
 * dealData, saveTaskLog and cleanup. A loaded file is moved to the backup directory; a skipped or
 * failed one is left in place.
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

@Component("iotM2mMouBSModeHandler")
@Scope("prototype")
public class IotM2mMouBSModeHandler extends AbstractDispatchHandler{
	private static final Logger logger = LoggerFactory.getLogger(IotM2mMouBSModeHandler.class);
	@Autowired
	IbatisSearchService ibatisSearchService;
	
	@Autowired
	private TaskService taskService;
	/**
	 * Reader for the file being imported; closed by cleanup after a successful load or by the
	 * catch block in dealData on failure.
	 */
	private BufferedReader br = null;
	private String rowStr = null;					//处理当前行
	private String []rowArray = null; 				//行拆分列
	private String tableName = "";					// 表名
	private String fileName = null;					// 拆分之后的要导入记录表的文件名
	private Date beginTime = null;
	private Map<String, String> params;

	@Override
	public void setParams(Map<String, String> params){
		this.params = params;
	}
	
	@Override
	public void process() throws Exception {
		String fileBakPath = Constants.MOUBSMODE_LOCAL_SRCPATH;
		List<FileProperty> fileList = FileTools.listFile(fileBakPath,0);
		if(fileList != null){
			for (FileProperty fileInfo : fileList) {
				String[] fileNameArr = StringUtils.splitPreserveAllTokens(fileInfo.getFileName(), "-");
				// Only the text before the first "-" is kept, so that part alone drives the prefix
				// check, the month suffix and the stored dataSource.
				fileName = fileNameArr[0];
				// 过滤以XX开头的文件
				if(!fileName.startsWith("IOT_M2M_MOUBSMode_") || fileName.length() < 24){
					 // The length check guarantees that substring(22, 24) below cannot throw.
					 continue;
				 }
				// 获取月份作为表的后缀
				String month = fileName.substring(22, 24);
				// The prefix IOT_M2M_MOUBSMode_ is 18 characters, so characters 22 and 23 (the two
				// after the next four) give the suffix; "05" there sends rows to
				// FILE_MOU_BSMODE_05.
				tableName = new StringBuilder("FILE_MOU_BSMODE_").append(month).toString();
				// A true result writes only an error task log entry; the file is neither read nor
				// moved, so it stays in the source directory.
				Boolean fla = Handler4ImportUtil.isExist(fileName, tableName);
				if(fla){
					beginTime = new Date();
					saveTaskLog(fileName, "该文件已录入相关数据到数据库，请核查！", "error");
					continue;
				}
				dealData(fileInfo);
			}
		}
	}

	private void dealData(FileProperty fileInfo) {
		
		// Batcher for insertIotM2mMouBSMode with a batch size of 200.
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertIotM2mMouBSMode", 200);
		logger.info("开始处理月全量运营模式文件入库：{}", fileInfo.getFileName());
		beginTime=new Date();
		try {
			br = FileTools.toBufferedReaderByFileCode(fileInfo);
			int num = 0;
			while ((rowStr = br.readLine()) != null) {
				// num counts every line read, including blank lines, lines with the wrong column
				// count and lines with a blank time, so the success message can exceed the rows
				// inserted.
				num+=1;
				//跳过空行
				if(StringUtils.isBlank(rowStr)){
					continue;
				}
				// 获取的是行的列数。判断列数是否符合标准
				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				// splitPreserveAllTokens keeps empty fields, so a line such as "123||" gives three
				// tokens and passes this check with an empty flag and time. Rows with another
				// count are logged and skipped without ending the file.
				if(rowArray.length!=3){
					logger.error(new StringBuilder().append("月全量运营模式文件，列数必须为3").append(",当前列数：").append(rowArray.length).append(",当前行：").append(rowStr).toString());
					continue;
				}
				String str0 = rowArray[0].trim();
				String str1 = rowArray[1].trim();
				String str2 = rowArray[2].trim();
				Map<String,Object> map = new HashMap<String,Object>();
				// A random UUID with its dashes removed gives a 32-character hex id for each row.
				map.put("id", UUID.randomUUID().toString().replace("-", ""));
				map.put("msisdn", str0);							// 号码
				map.put("flag", str1);								// 标志
				// The third column must match yyyyMMddHHmmss. A blank value is logged and the row
				// is skipped. The parse is lenient by default, so out-of-range fields roll over
				// instead of failing. The format-and-parse round trip gives back the same instant,
				// to the second.
				if(StringUtils.isBlank(str2)){
					logger.error(new StringBuilder().append("月全量运营模式文件，时间列为空").append(",当前行：").append(rowStr).toString());
					continue;
				}
				// A time that cannot be parsed throws ParseException, which leaves the loop for
				// the catch block: the remaining lines are not read, the file stays in the source
				// directory and the task log gets the exception message.
				Date DateStart = new SimpleDateFormat("yyyyMMddHHmmss").parse(str2);
				String DateEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateStart);
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DateEnd);
				map.put("stateTime", date);							// 运营日期
				map.put("dataSource", fileName); 					// 数据源
				map.put("tableName", tableName);					// 表名
				batcher.update(map);
			}
			// 执行剩余
			batcher.update();
			String msg =  new StringBuilder().append("插入数据").append(num).append("条!").toString();
			logger.info(new StringBuilder().append("月全量运营模式文件接口").append(msg).toString());
			// If cleanup then throws, the catch block adds an error entry after this success
			// entry.
			saveTaskLog(fileName, msg, "success");
			// 清空监听目录文件
			cleanup(fileInfo.getFileName());
			logger.info(new StringBuilder().append("文件:").append(fileName).append("入库完成！").toString());
		} catch (Exception e) {
			saveTaskLog(fileName, e.getMessage(), "error");
			logger.info(new StringBuilder().append("文件:").append(fileName).append("入库失败！").toString());
			e.printStackTrace();
			// The reader is closed only on this failure path; on success cleanup has already
			// closed it, and the file is not moved here, so it stays in the source directory.
			try{ if(br != null){ br.close(); } }catch(IOException ioe){ br = null; }
		}
	} 

	/**
	 * Exceptions here are only logged, so a task log failure never aborts an import. beginTime
	 * is set by dealData, or just before the entry for an already-loaded file.
	 */
	private void saveTaskLog(String fileName, String errInfo,String state){
		try{
			AstHistTask taskLog=new AstHistTask();
			taskLog.setState(state);
			taskLog.setCreateDate(beginTime);
			taskLog.setTaskParams(fileName);
			taskLog.setReason(errInfo);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("dealMouBSMode");
			taskLog.setTaskHandler("iotM2mMouBSModeHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：iotM2mMouBSModeHandler");
		}catch(Exception e1){
			logger.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}
	
	/**
	 * Takes the full listed file name, not the fileName field, which holds only the part before
	 * the first dash.
	 */
	public void cleanup(String fileName){
		if(br != null){
			try{
				br.close();
			}catch(IOException ioe){
				br = null;
			}
		}
		FileTools.moveFile(Constants.MOUBSMODE_LOCAL_SRCPATH, Constants.MOUBSMODE_LOCAL_BACKPATH, fileName, true);
	}
}
