/*
 * Parses every batch stop/start result file in the source directory into order-detail updates,
 * then rolls up the master order state. For each matching file, the first non-blank line settles
 * the order number and business type. Every line then goes to the detail batcher, reserve types
 * also write a reserve record at once, and successful stops mark the number's stop type. After
 * each file the batcher is flushed, detail states are checked, and the master order may be
 * updated. Matching files are moved to backup even when parsing failed.
 */
package com.telnonor.offOn.service.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.offOn.service.BatchOffOnService;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 停开机信息Service
 */
@Service("batchOffOnServiceImpl")
@Transactional
public class BatchOffOnServiceImpl implements BatchOffOnService {
	private static final Logger logger = LoggerFactory.getLogger(BatchOffOnServiceImpl.class);
	private static Pattern filePattern = Pattern.compile("M2MBatch_OpenandStop_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	@Autowired
	IbatisSearchService ibatisSearchService;

	/**
	 * The reader and the current row are kept in fields so that closeBufferedReader() in the
	 * finally block can reach the reader of the file being read.
	 */
	private BufferedReader br = null;
	private String rowStr = null;
	private String[] rowArray = null;

	/**
	 * 停开机文件处理
	 **/
	public void analyseOffOnInfoFiles() {
		//获取停开机文件路径
		String custFilePath = getOffOnFilePath();
		logger.info("获取停开机文件路径：{}", custFilePath);
		//获取停开机文件备份路径
		String custFileBackupPath = getOffOnBackupPath();
		logger.info("获取停开机信息文件备份路径：{}", custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的停开机文件!");
			return;
		}
		//循环处理需要处理的文件
		IbatisBatcher batcher = ibatisSearchService.getBatcher("update_BUSINESS_ORDER_DETAIL", 500);
		String opreType = "";
		Map<String, Object> map = null;
		String orderNO = "";//订购订单号，
		String businessType = "";//业务类型
		for (FileProperty fileProperty : custFileList) {
			// These values are reset per file, so a file never inherits the previous file's order
			// number or business type.
			opreType = "";
			map = new HashMap();
			orderNO = "";
			businessType = "";
			//判断文件格式是否正确
			if (!filePattern.matcher(fileProperty.getFileName()).matches()) {
				// Non-matching files are skipped here and are not moved by this loop.
				continue;
			}
			logger.info("开始处理停开机信息文件：{}", fileProperty.getFileName());
			try {
				br = FileTools.toBufferedReaderByFileCode(fileProperty);
				// num only advances after the order lookup succeeds. If the lookup throws, the
				// per-line catch logs it and the next line retries with num still 0.
				int num = 0;
				while ((rowStr = br.readLine()) != null) {
					try {
						if (StringUtils.isBlank(rowStr)) {
							continue;
						}
						// Empty fields are kept, so "a||b" yields three tokens and column
						// positions stay fixed. Column 0 is the number, 1 the action code, 2 the
						// result code, 3 the BOSS order, and 5 the result text.
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						//只在第一行查询订单号和业务类型
						if (num == 0) {
							String fileDate = fileDate(fileProperty.getFileName());
							Map<String, Object> params = new HashMap<String, Object>();
							//记录的查询参数
							// 文件名中含有文件生成日期，格式为YYYYMMDDhh24miss
							params.put("fileDate", fileDate);
							//查询批量文件对应的订单号
							List<Object> list = ibatisSearchService.find("queryMasterOrderByFileDate", params);
							if (list.size() > 0) {
								Map<String, Object> fileOrderMap = (Map<String, Object>) list.get(0);
								orderNO = (String) fileOrderMap.get("MASTER_ORDER_NO");
								String[] orderNoArr = {orderNO};
								Map<String, Object> orderMap = (Map<String, Object>) ibatisSearchService.find("queryMasterOrderByNo", orderNoArr).get(0);
								businessType = (String) orderMap.get("BUSINESS_TYPE");
							} else {
								// Action code 0 or 2 gives ON, otherwise OFF. For the reserve
								// candidate, only 0 gives ONRESERVE. Code 2 therefore queries
								// B_OI_CARDON_S and B_OI_CARDOFFRESERVE_S, and the first returned
								// row decides.
								String tempPrderNO = getOrderNo(fileProperty.getFileName(), (rowArray[1].trim().equals("0") || rowArray[1].trim().equals("2")) ? "ON" : "OFF");
								String temporderNOServe = getOrderNo(fileProperty.getFileName(), (rowArray[1].trim().equals("0") ? "ONRESERVE" : "OFFRESERVE"));
								String[] orderNoArr = {tempPrderNO, temporderNOServe};
								Map<String, Object> orderMap = (Map<String, Object>) ibatisSearchService.find("queryMasterOrderByNo", orderNoArr).get(0);
								orderNO = (String) orderMap.get("MASTER_ORDER_NO");
								businessType = (String) orderMap.get("BUSINESS_TYPE");
							}
							num++;
							logger.error(fileProperty.getFileName() + "==查询的订单号：" + orderNO + ",==业务类型" + businessType);
						}

						// Immediate types write one batched detail row. Reserve types write a
						// detail row plus a direct reserve update. Any other type skips the line.
						if ("CARD_OFF".equals(businessType) || "CARD_ON".equals(businessType)) {
							map = new HashMap();
							map.put("parent_No", orderNO);
							map.put("msisdn", rowArray[0].trim());

							if (rowArray[1].trim().equals("0") || rowArray[1].trim().equals("2")) {
								opreType = "ON";
							} else {
								opreType = "OFF";
							}
							map.put("resultCode", rowArray[2].trim());
							// Result code "0" maps to EXECUTED; any other value maps to
							// BUSINESS_FAIL.
							map.put("state", rowArray[2].trim().equals("0") ? "EXECUTED" : "BUSINESS_FAIL");
							map.put("result", rowArray[5].trim());
							batcher.update(map);
						} else if ("CARD_OFF_RESERVE".equals(businessType) || "CARD_ON_RESERVE".equals(businessType)) {
							//预约处理规则
							map = new HashMap();
							map.put("parent_No", orderNO);
							map.put("msisdn", rowArray[0].trim());
							map.put("resultCode", rowArray[2].trim());
							map.put("state", rowArray[2].trim().equals("0") ? "EXECUTED" : "BUSINESS_FAIL");
							map.put("result", rowArray[5].trim());
							batcher.update(map);

							map = new HashMap<String, Object>();
							map.put("parent_No", orderNO);
							map.put("msisdn", rowArray[0].trim());
							// The reserve record gets state "2" on result code "0" and "3"
							// otherwise. It is written immediately, while the detail row above
							// waits in the batcher.
							map.put("STATE", rowArray[2].trim().equals("0") ? "2" : "3");
							map.put("BOSS_TRAN_ORDER", rowArray[3]);//上报boss订单号
							map.put("result", rowArray[5].trim());
							ibatisSearchService.updateObject("update_business_reserve", map); //预约生效记录
						} else {
							logger.error("停开机信息文件，列数必须为4或6,当前列数：" + rowArray.length + ",当前行：" + rowStr);
							continue;
						}

						//停机成功的号码更新停机类型
						if (!("CARD_OFF".equals(businessType) || "CARD_OFF_RESERVE".equals(businessType)) || !rowArray[2].trim().equals("0")) {
							continue;
						}
						//停开机记录
						Map<String, Object> stopMap = new HashMap<String, Object>();
						stopMap.put("msisdn", rowArray[0].trim());
						stopMap.put("stopType", "1");//1停机
						ibatisSearchService.updateObject("updateMsisdnStopType", stopMap);
					} catch (Exception e) {
						logger.error("停开机信息文件，解析行信息出错：{}", rowStr);
						e.printStackTrace();
					}
				}
				// Pending batched updates are flushed first, so findOrderState sees this file's
				// detail rows.
				batcher.update();
				//更新主订单状态
				map = new HashMap();
				map.put("parent_No", orderNO);
				//该订单的所有明细的状态
				String orderState = (String) ibatisSearchService.find("findOrderState", map).get(0);
				// The detail states are searched as '|'-delimited tokens, and the rollup runs only
				// when none is UNCOMMITTED or COMMITTED. For example, "|EXECUTED|EXECUTED|" gives
				// EXECUTED, and "|EXECUTED|BUSINESS_FAIL|" or an empty token "||" gives
				// BUSINESS_FAIL.
				if (orderState.indexOf("|UNCOMMITTED|") < 0 && orderState.indexOf("|COMMITTED|") < 0) { //是否有未提交或已提交
					//是否有提交失败
					if (orderState.indexOf("||") < 0 && orderState.indexOf("|VALIDATE_FAILED|") < 0 && orderState.indexOf("|COMMITED_TIME_OUT|") < 0 && orderState.indexOf("|COMMITTED_FAIL|") < 0 && orderState.indexOf("|BUSINESS_FAIL|") < 0) {
						map.put("state", "EXECUTED");
					} else {
						map.put("state", "BUSINESS_FAIL");
					}
					//拼接文件名称
					map.put("downFileNames", fileProperty.getFileName() + "|");
					ibatisSearchService.updateObject("update_business_order_master", map);
				}
			} catch (FileNotFoundException fe) {
				// A failure here is logged per file. The reader is still closed and the file is
				// still moved after the finally block.
				logger.error("集团信息文件不存在：" + fileProperty.getAbsolutePath(), fe);
			} catch (Exception e) {
				logger.error("分析集团信息文件时发生错误：" + fileProperty.getAbsolutePath(), e);
			} finally {
				closeBufferedReader();
			}
			//移动到处理过的文件目录~
			FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
		}
		for (FileProperty fileProperty : custFileList) {

			if (fileProperty.getFileName().startsWith("M2MBatch_OpenandStop_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
	}

	/**
	 * 获取停开机信息文件路径
	 */
	private String getOffOnFilePath() {
		return Constants.OFFON_BUSINESS_LOCAL_SRCPATH;
	}

	/**
	 * 获取停开机信息文件备份路径
	 */
	private String getOffOnBackupPath() {
		return Constants.OFFON_BUSINESS_LOCAL_BACKPATH;
	}

	/**
	 * 根据文件名称生成订购的订单号
	 *
	 * @param paramfileName
	 * @return
	 */
	public static String getOrderNo(String paramfileName, String state) {
		// M2MBatch_OpenandStop_20170216000001_00001.xx ======> B_OI_CARDON_20170216000001
		String fileName = paramfileName;
		// For "M2MBatch_OpenandStop_S_N.XX" with state "ON", this keeps "OpenandStop_S" and the
		// next line returns "B_OI_CARDON_S".
		fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
		fileName = "B_OI_CARD" + state + "_" + fileName.substring(fileName.indexOf("_") + 1, fileName.length());
		return fileName;
	}

	//提取远程文件生成的时间
	public static String fileDate(String paramfileName) {
		//  M2MBatch_OpenandStop_20170216000001_00001.xx   返回：20170216000001
		String fileName = paramfileName;
		// The same two cuts as getOrderNo: "OpenandStop_S" and then S, the timestamp text used as
		// the query parameter.
		fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
		fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.length());

		return fileName;
	}

	/**
	 * 关闭 {@link java.io.BufferedReader}
	 */
	private void closeBufferedReader() {
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				// If close fails, the reference is dropped. After a normal close, br keeps
				// pointing at the closed reader until the next file reassigns it.
				br = null;
			}
		}
	}

	public static void main(String[] args) {

	}

}
