/*
 * Loads group-member record files from the local source folder into monthly database tables.
 * process scans the folder, keeps names starting with QUERY_GRPMEM_, picks the table from the
 * month in the name, and passes each file not yet recorded to dealData. dealData reads the file
 * line by line. It turns each 17-column pipe-delimited row into a column map with parsed dates, a
 * generated key and file-level values, and feeds that map to a batcher. Each outcome becomes a
 * task history record, and the current file's name, table, reader and start time are instance
 * fields that process sets before dealData reads them.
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
 * @ClassName: QueryGrpmemHandler
 * @Description: 集团成员信息文件接口
 *
 */
@Component("queryGrpmemHandler")
@Scope("prototype")
public class QueryGrpmemHandler extends AbstractDispatchHandler {
	private static final Logger logger = LoggerFactory.getLogger(QueryGrpmemHandler.class);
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
				// The prefix is 13 characters, followed by 4 more and the 8-digit date, so 25 is
				// the shortest name for which the substrings here and in dealData stay in range.
				if (!fileName.startsWith("QUERY_GRPMEM_") || fileName.length() < 25)
					continue;
				// The name carries a yyyyMMdd date at index 17, so characters 21-22 are its month
				// and pick the monthly table: "03" gives FILE_QUERY_GRPMEM_03. A name shorter than
				// 25 characters is skipped above.
				String month = fileName.substring(21, 23);
				tableName = "FILE_QUERY_GRPMEM_" + month;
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
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertQueryGrpmem", 200);
		logger.info("开始处理集团成员信息文件入库：{}", fileInfo.getFileName());
		// 记录日志辅助参数
		beginTime = new Date();
		// The same eight characters whose month chose the table are parsed as the file's creation
		// date, which is stamped as CREATE_DATE on every row.
		String createDateStr = fileName.substring(17, 25);
		createDate = DateUtils.parseDate(createDateStr, "yyyyMMdd");
		try {
			br = FileTools.toBufferedReaderByFileCode(fileInfo);
			// Counts only rows handed to the batcher. Blank, wrong-width and bad-date rows are
			// skipped without being counted, and this count is reported as inserted.
			int num = 0;
			while ((rowStr = br.readLine()) != null) {
				if (StringUtils.isBlank(rowStr)) {
					continue;
				}
				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				// splitPreserveAllTokens keeps empty fields, so a row needs exactly 16 separators.
				// "a||b" gives 3 columns, and a trailing "|" after the 17th value makes 18, which
				// is logged and skipped.
				if (rowArray.length != 17) {
					logger.error(new StringBuilder("开始处理集团成员信息文件，列数必须为17,当前列数：")
							.append(rowArray.length).append(",当前行：").append(rowStr).toString());
					continue;
				}
				String str0 = rowArray[0].trim();//操作类型
				String str1 = rowArray[1].trim();// EC用户编码	
				String str2 = rowArray[2].trim();// 集团产品编码
				String str3 = rowArray[3].trim();// 成员号码	
				String str4 = rowArray[4].trim();// 成员IP地址
				String str5 = rowArray[5].trim();// 配置时间
				String str6 = rowArray[6].trim();// 产品类型	
				String str7 = rowArray[7].trim();// 产品实例ID
				String str8 = rowArray[8].trim();// 成员产品编码	
				String str9 = rowArray[9].trim();// 成员产品名称
				String str10 = rowArray[10].trim();// 生效时间
				String str11 = rowArray[11].trim();// 失效时间	
				String str12 = rowArray[12].trim();// 成员状态		
				String str13 = rowArray[13].trim();// 成员状态编码	
				String str14 = rowArray[14].trim();// 用户品牌
				String str15 = rowArray[15].trim();// 记录时间	
				String str16 = rowArray[16].trim();// 预留字段		
				
				//处理字段
				Map<String, Object> map = new HashMap<String, Object>();
				// Column 5 and the date columns 10, 11 and 15 are added in the parse block below;
				// column 16 is read but not put in the map.
				map.put("OPR_TYPE", str0);
				map.put("EC_CODE", str1);
				map.put("PRODUCT_CODE", str2);
				map.put("MSISDN", str3);
				map.put("IP_ADDRESS", str4);
				map.put("PACKAGE_TYPE", str6);
				map.put("SUBSPRODID", str7);
				map.put("PACKAGE_CODE", str8);
				map.put("PACKAGE_NAME", str9);
				map.put("STATUS", str12);
				map.put("RUN_CODE", str13);
				map.put("BRAND", str14);
                // An empty date is stored as null. If one date fails to parse, the row is skipped.
                try {
                	if(str5!=null&&!"".equals(str5)){
                		Date s5 = sdf.parse(str5);
                		map.put("ADD_TIME", s5);
                	}else{
                		map.put("ADD_TIME", null);
                	}
                	if(str10!=null&&!"".equals(str10)){
                		Date s10 = sdf.parse(str10);
                		map.put("START_DATE", s10);
                	}else{
                		map.put("START_DATE", null);
                	}
                	if(str11!=null&&!"".equals(str11)){
                		Date s11 = sdf.parse(str11);
                		map.put("END_DATE", s11);
                	}else{
                		map.put("END_DATE", null);
                	}
                	if(str15!=null&&!"".equals(str15)){
                		Date s15 = sdf.parse(str15);
                		map.put("REC_DATE", s15);
                	}else{
                		map.put("REC_DATE", null);
                	}
				} catch (ParseException e) {
					logger.error(new StringBuilder("日期格式错误，当前行：").append(rowStr).toString());
					e.printStackTrace();
					continue;
				}
                // A random UUID's 36 characters minus its 4 dashes give a 32-character hex key for
                // each row.
                String uuid = UUID.randomUUID().toString().replace("-", "");
                map.put("UUID", uuid);
				// File-level values, the same for every row of this file; tableName travels in the
				// row map next to the column values.
				map.put("DATA_SOURCE", fileName);
				map.put("tableName", tableName);
				map.put("CREATE_DATE", createDate);
				batcher.update(map);
				num++;
			}

			// The no-argument update runs once after the last row. If it or any read throws,
			// control goes to the catch block, so no success log is written and the file is not
			// moved.
			batcher.update();
			
			String msg = new StringBuilder("插入数据").append(num).append("条!").toString();
			logger.info(new StringBuilder("物联网集团成员信息文件接口").append(msg).toString());
			saveTaskLog(fileName, msg, "success");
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
			taskLog.setCreateDate(beginTime);
			taskLog.setState(state);
			taskLog.setTaskParams(fileName);
			taskLog.setReason(errInfo);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("dealQueryGrpmem");
			taskLog.setTaskHandler("queryGrpmemHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：queryGrpmemHandler");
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
