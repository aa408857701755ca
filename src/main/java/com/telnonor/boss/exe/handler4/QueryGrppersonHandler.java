/*
 * Loads group-member personal status files from the local source folder into monthly database
 * tables. process scans the folder, keeps names starting with QUERY_GRPPERSON_, picks the table
 * from the month in the name and passes each file not yet recorded to dealData. dealData turns
 * each 9-column pipe-delimited row into a column map with a looked-up status code, parsed dates, a
 * generated key and file-level values, and feeds that map to a batcher. Each outcome is saved as a
 * task history record. The current file's name, table, reader and start time are instance fields
 * that process sets before dealData reads them.
 */
package com.telnonor.boss.exe.handler4;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateUtils;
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
 * 
 * @ClassName: QueryGrppersonHandler
 * @Description: 集团成员个人状态信息文件接口
 *
 */
@Component("queryGrppersonHandler")
@Scope("prototype")
public class QueryGrppersonHandler extends AbstractDispatchHandler {
	private static final Logger logger = LoggerFactory.getLogger(QueryGrppersonHandler.class);
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	private TaskService taskService;
	/**
	 * Reader opened by dealData for the current file. It is closed by cleanup after a successful
	 * load, or by the catch block in dealData.
	 */
	private BufferedReader br = null;
	private String rowStr = null;
	private String[] rowArray = null;

	/**
	 * Set by process for each file before dealData runs, and read by dealData and by the task log
	 * calls.
	 */
	private String tableName = "";
	private String fileName = null;

	private Date beginTime = null;
	private Date createDate = null;// 整个文件数据创建时间

	private Map<String, String> params;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void process() throws Exception {
		String fileBakPath = Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
		List<FileProperty> fileList = FileTools.listFile(fileBakPath, 0);
		if (fileList != null) {
			for (FileProperty fileInfo : fileList) {
				// Only the part before the first "-" is kept as the file name. That part is used
				// for the prefix check, the table, the duplicate check and the task log.
				String[] fileNameArr = StringUtils.splitPreserveAllTokens(fileInfo.getFileName(), "-");
				fileName = fileNameArr[0];
				// The prefix is 16 characters, followed by 4 more and the 8-digit date, so 28 is
				// the shortest name for which the substrings here and in dealData stay in range.
				if (!fileName.startsWith("QUERY_GRPPERSON_") || fileName.length() < 28)
					continue;
				// The name carries a yyyyMMdd date at index 20, so characters 24-25 are its month:
				// "03" gives FILE_QUERY_GRPPERSON_03. A name shorter than 28 characters is
				// skipped above.
				String month = fileName.substring(24, 26);
				tableName = "FILE_QUERY_GRPPERSON_" + month;
				// 根据当前文件名、表名，查询数据库文件记录是否存在
				Boolean fla = Handler4ImportUtil.isExist(fileName, tableName);
				// A file already recorded is neither loaded nor moved, so it stays in the source
				// folder and only an error task log is written.
				if (fla) {
					beginTime = new Date();
					saveTaskLog(fileName, "该文件已录入相关数据到数据库，请核查或清理数据再录入！", "error");// 存入任务日志
				} else {
					dealData(fileInfo);
				}
			}
		}
	}

	private void dealData(FileProperty fileInfo) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertQueryGrpperson", 200);
		logger.info("物联网成员个人状态信息文件入库：{}", fileInfo.getFileName());
		// 记录日志辅助参数
		beginTime = new Date();
		// The same eight characters whose month chose the table are parsed as the file's creation
		// date, which is stamped as CREATE_DATE on every row.
		String createDateStr = fileName.substring(20, 28);
		createDate = DateUtils.parseDate(createDateStr, "yyyyMMdd");
		try {
			br = FileTools.toBufferedReaderByFileCode(fileInfo);
			int num = 0;
			while ((rowStr = br.readLine()) != null) {
				// num counts only the rows passed to the batcher, and it is the count reported
				// as inserted.
				if (StringUtils.isBlank(rowStr)) {
					continue;
				}
				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				// splitPreserveAllTokens keeps empty fields, so a row needs exactly 8 separators.
				// The ninth column must be present for the row to pass this check, but it is not
				// read or stored.
				if (rowArray.length != 9) {
					logger.error(new StringBuilder("物联网成员个人状态信息文件，列数必须为9,当前列数：")
							.append(rowArray.length).append(",当前行：").append(rowStr).toString());
					continue;
				}
				String str0 = rowArray[0].trim();//EC用户编码
				String str1 = rowArray[1].trim();// 集团产品编码	
				String str2 = rowArray[2].trim();// 成员号码
				String str3 = rowArray[3].trim();// 成员品牌编码	
				String str4 = rowArray[4].trim();// 开户时间	
				String str5 = rowArray[5].trim();// 激活时间
				String str6 = rowArray[6].trim();// 成员状态编码	
				String str7 = rowArray[7].trim();// 成员状态生效时间	
				
				//处理字段
				Map<String, String> accountStatusMap = Handler4ImportUtil.getAccountStatusMap();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("EC_CODE", str0);
				map.put("PRODUCT_CODE", str1);
				map.put("MSISDN", str2);
				map.put("BRAND", str3);
				// The status code from column 6 is not stored as written: RUN_CODE gets the value
				// that the lookup map holds for that code.
				map.put("RUN_CODE", accountStatusMap.get(str6));
				
				// The date keys start as null, so an empty date stays null. A parse failure skips
				// the row.
				map.put("OPEN_TIME", null);
                map.put("ACTIVATE_DATE", null);
                map.put("RUN_CODE_TIME", null);
                try {
                	if(str4!=null&&!"".equals(str4)){
                		Date s4 = sdf.parse(str4);
                		map.put("OPEN_TIME", s4);
                	}
                	if(str5!=null&&!"".equals(str5)){
                		Date s5 = sdf.parse(str5);
                		map.put("ACTIVATE_DATE", s5);
                	}
                	if(str7!=null&&!"".equals(str7)){
                		Date s7 = sdf.parse(str7);
                		map.put("RUN_CODE_TIME", s7);
                	}
                } catch (ParseException e) {
					logger.error(new StringBuilder("日期格式错误，当前行：").append(rowStr).toString());
					e.printStackTrace();
					continue;
				}
                String uuid = UUID.randomUUID().toString().replace("-", "");
                // A random UUID's 36 characters minus its 4 dashes give a 32-character hex key,
                // stored here under ID.
                map.put("ID", uuid);
				// File-level values, the same for every row of this file; tableName travels in the
				// row map next to the column values.
				map.put("DATA_SOURCE", fileName);
				map.put("tableName", tableName);
				map.put("CREATE_DATE", createDate);
				batcher.update(map);
				num++;
			}

			// The no-argument update runs once after the last row. If it or any read throws,
			// control goes to the catch block and no success log is written.
			batcher.update();
			
			String msg = new StringBuilder("插入数据").append(num).append("条!").toString();
			logger.info(new StringBuilder("物联网成员个人状态信息文件接口").append(msg).toString());
			saveTaskLog(fileName, msg, "success");
			// Only a fully read file is moved to the backup path. On failure it is closed but
			// stays in the source folder.
			cleanup(fileInfo.getFileName());
			logger.info(new StringBuilder("文件:").append(fileName).append("入库完成！").toString());

		} catch (Exception e) {
			// cleanup is not called on failure, so the reader is closed here instead; a close
			// error only clears the field.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					br = null;
				}
			}
			saveTaskLog(fileName, e.getMessage(), "error");
			logger.info(new StringBuilder("文件:").append(fileName).append("入库失败！").toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes one AstHistTask record with beginTime as its start and the current time as its end.
	 * An exception while saving is logged and swallowed, so it does not stop the file loop in
	 * process.
	 */
	private void saveTaskLog(String fileName, String errInfo, String state) {
		try {
			AstHistTask taskLog = new AstHistTask();
			taskLog.setState(state);
			taskLog.setCreateDate(beginTime);
			taskLog.setTaskParams(fileName);
			taskLog.setReason(errInfo);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("dealQueryGrpperson");
			taskLog.setTaskHandler("queryGrppersonHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：queryGrppersonHandler");
		} catch (Exception e1) {
			logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}

	/**
	 * Closes the shared reader if one was opened, then moves the file by its full name, including
	 * any "-" part, from the source folder to the backup folder.
	 */
	public void cleanup(String fileName) {
		if (br != null) {
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		FileTools.moveFile(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH,
				Constants.COMMON_ORDER_REL_LOCAL_BACKPATH, fileName, true);
	}
	
}
