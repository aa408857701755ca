/*
 * Loads group-member text files from the shared source directory into monthly tables. process
 * lists the files, keeps names starting with M2M_GRPMEM_GD_, picks FILE_M2M_GRPMEM_ plus the month
 * from the name, and skips any file that Handler4ImportUtil.isExist reports for that table.
 * dealData reads each remaining file line by line, turns each 15-column row into a column map for
 * the batcher, then writes a task log and moves the file to the backup directory through cleanup.
 * The methods share per-file state through instance fields, so process must set fileName and
 * tableName before calling dealData.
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
 * With prototype scope Spring builds a new instance for each lookup, so separately obtained
 * handlers do not share these mutable per-file fields.
 */
@Component("m2mGrpmemHandler")
@Scope("prototype")
public class M2mGrpmemHandler extends AbstractDispatchHandler {
	private final static Logger logger = LoggerFactory.getLogger(M2mGrpmemHandler.class);
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	private TaskService taskService;
	private BufferedReader br;
	private String rowStr;
	private String[] rowArray;;
	private String tableName;
	private String fileName;
	private Date beginTime;
	private Date createDate;
	private Map<String, String> params;

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {

		// Every run on the first day of the month empties the current month's table, including
		// rows an earlier run loaded that day; tables for other months are untouched.
		if (DateUtils.isFirstDayOfMonth()) {
			tableName = new StringBuilder("FILE_M2M_GRPMEM_").append(DateUtils.getCurrMonth()).toString();
			ibatisSearchService.deleteObject("truncateM2mGrpmem", tableName);
		}
		// 数据源路径
		String fileBakPath = Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
		List<FileProperty> fileList = FileTools.listFile(fileBakPath, 0);
		if (fileList != null) {
			for (FileProperty fileInfo : fileList) {
				// 截取文件名
				String[] fileNameArr = StringUtils.splitPreserveAllTokens(fileInfo.getFileName(), "-");
				// Only the part before the first "-" is kept. The prefix check, month, date and
				// DATA_SOURCE use it; the file move uses the whole name.
				fileName = fileNameArr[0];
				if (!fileName.startsWith("M2M_GRPMEM_GD_") || fileName.length() < 22) {
					continue;
				}
				// The prefix is 14 characters long. Characters 14–21 are read as yyyyMMdd, and
				// 18–19 are the month, so month "07" selects FILE_M2M_GRPMEM_07. A name shorter
				// than 22 characters is skipped above.
				String month = fileName.substring(18, 20);
				tableName = new StringBuilder("FILE_M2M_GRPMEM_").append(month).toString();
				// 按文件名判断是否已导入
				Boolean exists = Handler4ImportUtil.isExist(fileName, tableName);
				if (exists) {
					// 记录任务日志
					beginTime = new Date();
					// beginTime is reset here because saveTaskLog uses it as the log's create
					// time; otherwise it would carry the previous file's start.
					saveTaskLog(fileName, "该文件已录入相关数据到数据库，请核查或清理数据再录入！", "error");
					continue;
				}
				dealData(fileInfo);
			}
		}
	}

	private void dealData(FileProperty fileInfo) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertM2mGrpmem", 200);
		logger.info("开始处理专网专号集团成员信息文件入库：{}", fileInfo.getFileName());
		beginTime = new Date();
		// 从文件名截取文件日期
		String createDateStr = fileName.substring(14, 22);
		createDate = DateUtils.parseDate(createDateStr, "yyyyMMdd");
		try {
			br = FileTools.toBufferedReaderByFileCode(fileInfo);
			// 逐行读取文件信息，分解字串，并将该行的文件信息插入相应的文件表中
			int num = 0;
			while ((rowStr = br.readLine()) != null) {
				// num counts every line read, including blank, wrong-width and bad-date lines that
				// are skipped, so the logged "inserted" figure is the line count.
				num += 1;
				if (StringUtils.isBlank(rowStr)) {
					continue;
				}
				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				// splitPreserveAllTokens keeps empty fields, so a line with 14 separators gives 15
				// tokens even when fields are empty or trailing, while "a||b" gives 3.
				if (rowArray.length != 15) {
					logger.error(
							new StringBuilder("开始专网专号集团成员信息文件，列数必须为15,当前列数：").append(rowArray.length).append(",当前行：").append(rowStr).toString());
					continue;
				}
				// 操作类型
				String oprType = rowArray[0].trim();
				// 集团编号
				String ecCode = rowArray[1].trim();
				// 产品编码
				String productCode = rowArray[2].trim();
				// 号码
				String msisdn = rowArray[3].trim();
				// APN名称
				String apnName = rowArray[4].trim();
				// 生效时间
				String addTime = rowArray[5].trim();
				// 产品包编码
				String packageCode = rowArray[6].trim();
				// 专号对应的归属计费套餐名称
				String packageName = rowArray[7].trim();
				// 服务实例标识
				String subsProdId = rowArray[8].trim();
				// 开通时间
				String startDate = rowArray[9].trim();
				// 取订时间
				String endDate = rowArray[10].trim();
				// 状态
				String status = rowArray[11].trim();
				// 数据更新时间
				String recDate = rowArray[12].trim();
				// 区域编号
				String areaCode = rowArray[13].trim();

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("OPR_TYPE", oprType);
				map.put("EC_CODE", ecCode);
				map.put("PRODUCT_CODE", productCode);
				map.put("MSISDN", msisdn);
				map.put("APN_NAME", apnName);
				// The date keys are preset to null, so an empty value reaches the insert as null.
				map.put("ADD_TIME", null);
				map.put("PACKAGE_CODE", packageCode);
				map.put("PACKAGE_NAME", packageName);
				map.put("SUBSPRODID", subsProdId);
				map.put("START_DATE", null);
				map.put("END_DATE", null);
				map.put("STATUS", status);
				map.put("REC_DATE", null);
				map.put("AREA_CODE", areaCode);
				try {
					// A ParseException skips the row. SimpleDateFormat is lenient by default,
					// so out-of-range parts roll over instead of failing.
					if (addTime != null && !"".equals(addTime)) {
						Date addTimeValue = sdf.parse(addTime);
						map.put("ADD_TIME", addTimeValue);
					}
					if (startDate != null && !"".equals(startDate)) {
						Date startDateValue = sdf.parse(startDate);
						map.put("START_DATE", startDateValue);
					}
					if (endDate != null && !"".equals(endDate)) {
						Date endDateValue = sdf.parse(endDate);
						map.put("END_DATE", endDateValue);
					}
					if (recDate != null && !"".equals(recDate)) {
						Date recDateValue = sdf.parse(recDate);
						map.put("REC_DATE", recDateValue);
					}
				} catch (ParseException e) {
					logger.error(new StringBuilder("日期格式错误，当前行：").append(rowStr).toString());
					e.printStackTrace();
					continue;
				}
				// A random UUID is 36 characters; removing its 4 hyphens leaves a 32-character hex
				// ID per row.
				String uuid = UUID.randomUUID().toString().replace("-", "");
				map.put("ID", uuid);
				map.put("DATA_SOURCE", fileName);
				// The target table travels inside the map, so insertM2mGrpmem receives the month's
				// table together with the column values.
				map.put("tableName", tableName);
				map.put("CREATE_DATE", createDate);
				batcher.update(map);
			}
			// The no-argument call runs once, after every row has been handed to the batcher
			// (batch size 200); only after it returns are success logged and the file moved.
			batcher.update();

			String msg = new StringBuilder("插入数据").append(num).append("条!").toString();
			logger.info(new StringBuilder("专网专号集团成员信息文件接口").append(msg).toString());
			// 记录任务日志
			saveTaskLog(fileName, msg, "success");
			// 备份文件并删除源文件
			cleanup(fileInfo.getFileName());
			logger.info(new StringBuilder("文件:").append(fileName).append("入库完成！").toString());
		} catch (Exception e) {
			// Any exception ends the whole file: an error log with the exception message is
			// written and the reader closed here, because cleanup is not reached, so the file is
			// not moved out of the source directory.
			saveTaskLog(fileName, e.getMessage(), "error");
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					br = null;
				}
			}
			logger.info(new StringBuilder("文件:").append(fileName).append("入库失败！").toString());
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 保存任务处理日志
	 * 
	 * @param fileName
	 * @param errInfo
	 * @param state
	 */
	private void saveTaskLog(String fileName, String errInfo, String state) {
		// Every exception is caught and logged, so a failed log write never stops process from
		// moving on to the next file.
		try {
			AstHistTask taskLog = new AstHistTask();
			taskLog.setState(state);
			taskLog.setCreateDate(beginTime);
			taskLog.setTaskParams(fileName);
			taskLog.setReason(errInfo);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("dealM2mGrpmem");
			taskLog.setTaskHandler("m2mGrpmemHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：" + "m2mGrpmemHandler");
		} catch (Exception e1) {
			logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}

	/**
	 * Closes the reader left open by dealData, then moves the file by its full name, not the
	 * trimmed fileName, from the source to the backup directory.
	 */
	public void cleanup(String fileName) {
		if (br != null) {
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		FileTools.moveFile(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH, Constants.COMMON_ORDER_REL_LOCAL_BACKPATH,
				fileName, true);
	}
}
