/*
 * Loads group subscription text files from the shared source directory into monthly tables.
 * process lists the files, keeps names starting with IOT_M2M_GRPSUBS_GD_, picks FILE_M2M_GRPSUBS_
 * plus the month from the name, and skips files that Handler4ImportUtil.isExist reports for that
 * table. dealData parses each 13-column row into a map, hands it to a batcher, then writes a task
 * log and moves the file to the backup directory through cleanup. State such as fileName,
 * tableName, beginTime and the reader lives in instance fields, so process must set fileName and
 * tableName before dealData reads them.
 */
package com.telnonor.boss.exe.handler4;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.AESUtil;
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

@Component("m2mGrpsubsHandler")
@Scope("prototype")
public class M2mGrpsubsHandler extends AbstractDispatchHandler {
	private final static Logger logger = LoggerFactory.getLogger(M2mGrpsubsHandler.class);
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	private TaskService taskService;
	private BufferedReader br = null;
	private String rowStr = null;
	private String[] rowArray = null;
	private String tableName = "";
	private String fileName = null;
	private Date beginTime = null;
	private Map<String, String> params;

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		// 数据源路径
		String fileBakPath = Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
		List<FileProperty> fileList = FileTools.listFile(fileBakPath, 0);
		if (fileList != null) {
			for (FileProperty fileInfo : fileList) {
				// 截取文件名
				String[] fileNameArr = StringUtils.splitPreserveAllTokens(fileInfo.getFileName(), "-");
				// Only the part before the first "-" is kept. The prefix check, month and
				// DATA_SOURCE use it; the file move uses the whole name.
				fileName = fileNameArr[0];
				if (!fileName.startsWith("IOT_M2M_GRPSUBS_GD_") || fileName.length() < 25) {
					continue;
				}
				// The prefix is 19 characters long, so characters 23–24 are taken as the month,
				// and month "07" selects FILE_M2M_GRPSUBS_07. A name shorter than 25 characters
				// is skipped above.
				String month = fileName.substring(23, 25);
				tableName = new StringBuilder("FILE_M2M_GRPSUBS_").append(month).toString();
				// 按文件名判断是否已导入
				Boolean exists = Handler4ImportUtil.isExist(fileName, tableName);
				if (exists) {
					// 记录任务日志
					beginTime = new Date();
					// beginTime is set here because saveTaskLog records it as the create time;
					// without this it would keep the previous file's start.
					saveTaskLog(fileName, "该文件已录入相关数据到数据库，请核查或清理数据再录入！", "error");
					continue;
				}
				dealData(fileInfo);
			}
		}
	}

	private void dealData(FileProperty fileInfo) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertM2mGrpsubs", 200);

		logger.info("开始处理专网专号集团信息文件入库：{}", fileInfo.getFileName());
		beginTime = new Date();
		try {
			br = FileTools.toBufferedReaderByFileCode(fileInfo);
			// 逐行读取文件信息，分解字串，并将该行的文件信息插入相应的文件表中
			int num = 0;
			while ((rowStr = br.readLine()) != null) {
				// num also counts blank and wrong-width lines that are skipped, so the logged
				// total is lines read rather than rows inserted.
				num += 1;
				if (StringUtils.isBlank(rowStr)) {
					continue;
				}

				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				// Empty fields are kept by splitPreserveAllTokens, so a line needs exactly 12
				// separators to give 13 tokens.
				if (rowArray.length != 13) {
					logger.error(new StringBuilder("开始处理专网专号集团信息文件，列数必须为13,当前列数：").append(rowArray.length).append(",当前行：")
							.append(rowStr).toString());
					continue;
				}
				// 操作类型
				String oprType = rowArray[0].trim();
				// 集团编号
				String ecCode = rowArray[1].trim();
				// 集团名称
				String ecName = rowArray[2].trim();
				// 集团级别
				String ecLevel = rowArray[3].trim();
				// 集团归属地市编码
				String areaCode = rowArray[4].trim();
				// 所属行业
				String trade = rowArray[5].trim();
				// 产品编码
				String productCode = rowArray[6].trim();
				// 产品名称
				String productName = rowArray[7].trim();
				// 产品生效时间
				String openDate = rowArray[8].trim();
				// 订购时间
				String orderDate = rowArray[9].trim();
				// 产品取消时间
				String cancelDate = rowArray[10].trim();
				// 记录更新时间
				String recDate = rowArray[11].trim();

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("OPR_TYPE", oprType);
				map.put("EC_CODE", ecCode);
				// Only the group name is passed through AESUtil.Encrypt16 with Constants.AES_KEY
				// before storing; every other column is stored as trimmed text.
				map.put("EC_NAME", AESUtil.Encrypt16(ecName, Constants.AES_KEY));
				map.put("EC_LEVEL", ecLevel);
				map.put("AREA_CODE", areaCode);
				map.put("TRADE", trade);
				map.put("PRODUCT_CODE", productCode);
				map.put("PRODUCT_NAME", productName);
				// Each date key starts as null, so an empty field reaches the insert as null.
				map.put("OPEN_DATE", null);
				map.put("ORDER_DATE", null);
				map.put("CANCEL_DATE", null);
				map.put("REC_DATE", null);
				// A ParseException only prints its trace: the row is still inserted, with the date
				// that failed and any checked after it left null. SimpleDateFormat is lenient by
				// default, so out-of-range parts roll over instead of failing.
				try {
					if (openDate != null && !"".equals(openDate)) {
						Date openDateValue = sdf.parse(openDate);
						map.put("OPEN_DATE", openDateValue);
					}
					if (orderDate != null && !"".equals(orderDate)) {
						Date orderDateValue = sdf.parse(orderDate);
						map.put("ORDER_DATE", orderDateValue);
					}
					if (cancelDate != null && !"".equals(cancelDate)) {
						Date cancelDateValue = sdf.parse(cancelDate);
						map.put("CANCEL_DATE", cancelDateValue);
					}
					if (recDate != null && !"".equals(recDate)) {
						Date recDateValue = sdf.parse(recDate);
						map.put("REC_DATE", recDateValue);
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The ID is a 32-character hex string, a 36-character UUID with its 4 hyphens
				// removed.
				String uuid = UUID.randomUUID().toString().replace("-", "");
				map.put("ID", uuid);
				// The map holds the twelve named columns plus ID, DATA_SOURCE and tableName; no
				// CREATE_DATE is set for these rows.
				map.put("DATA_SOURCE", fileName);
				map.put("tableName", tableName);
				batcher.update(map);
			}
			// The no-argument call runs once after the last line has been handed to the batcher
			// (batch size 200); success is logged and the file moved only after it returns.
			batcher.update();
			String msg = new StringBuilder("插入数据").append(num).append("条!").toString();
			logger.info(new StringBuilder("专网专号集团信息文件接口").append(msg).toString());
			// 记录任务日志
			saveTaskLog(fileName, msg, "success");
			// 备份文件并删除源文件
			cleanup(fileInfo.getFileName());
			logger.info(new StringBuilder("文件:").append(fileName).append("入库完成！").toString());
		} catch (Exception e) {
			// An exception stops the file: an error log with the exception message is saved and
			// the reader closed here, since cleanup is skipped and the file stays in the source
			// directory.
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
		// All exceptions are swallowed and logged so a failed log write does not interrupt the
		// loop over files.
		try {
			AstHistTask taskLog = new AstHistTask();
			taskLog.setState(state);
			taskLog.setCreateDate(beginTime);
			taskLog.setTaskParams(fileName);
			taskLog.setReason(errInfo);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("dealM2mGrpsubs");
			taskLog.setTaskHandler("m2mGrpsubsHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：" + "m2mGrpsubsHandler");
		} catch (Exception e1) {
			logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}

	/**
	 * Closes the reader, then moves the file by its untrimmed name from the source to the backup
	 * directory.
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
