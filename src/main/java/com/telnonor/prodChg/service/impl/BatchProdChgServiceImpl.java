/*
 * Imports downloaded result files for batch product changes. Each file whose name matches one of
 * five patterns is tied to a master order through the timestamp in its name, its rows are merged
 * per phone number, and the merged outcomes are written as order-detail updates. After a file's
 * details are written, the master order's state is recomputed from all its detail states, and a
 * warning rule is enabled or disabled when the order's first detail has a warning-rule type. Files
 * are then moved from the source directory to the backup directory, whether or not they were
 * processed without error.
 */
package com.telnonor.prodChg.service.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.prodChg.service.BatchProdChgService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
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
 * 批量gprs、套餐修改、套餐叠加文件解析实现
 * 
 *
 */
@Service("batchProdChgServiceImpl")
@Transactional
public class BatchProdChgServiceImpl implements BatchProdChgService {

	private static final Logger logger = LoggerFactory.getLogger(BatchProdChgServiceImpl.class);
	/*bsacADC_BatProdChgForText_20170216144445_49962*/
	private static Pattern filePattern1 = Pattern.compile("bsacADC_BatProdChgForText_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/*bsacADC_CSBatchProductAttrChange_20170216000002_00002*/
	private static Pattern filePattern2 = Pattern.compile("bsacADC_CSBatchProductAttrChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/*bsacADC_CSBatchM2MServiceChange_20170217000001_00001.SH*/
	private static Pattern filePattern3 = Pattern.compile("bsacADC_CSBatchM2MServiceChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/**
	 * These names have one fewer underscore than the other four patterns, which changes how the
	 * timestamp and the phone-number column are taken below.
	 */
	private static Pattern filePattern4 = Pattern.compile("GroupMemberMgrMod_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/*计费组修改  bsacADC_CSBatchM2MPeriodChange_20170118000001_00001.BG*/
	private static Pattern filePattern5 = Pattern.compile("bsacADC_CSBatchM2MPeriodChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	@Autowired
    IbatisSearchService ibatisSearchService;
	
	/**
	 * These fields hold the reader and parsing buffers rather than locals; br is opened for each
	 * file in analyseProdChgInfoFiles and closed by closeBufferedReader in its finally block.
	 */
	private BufferedReader br = null;
	private String rowStr = null;
	private String[] rowArray = null;
	private String[] tempRowArray = null;

	@Override
	public void analyseProdChgInfoFiles() {
		// 获取待处理文件路径
		String custFilePath = this.getProdChgFilePath();
		logger.info("获取gprs、套餐修改、套餐叠加文件路径：{}", custFilePath);
		String custFileBackupPath = this.getProdChgBackupPath();
		logger.info("获取gprs、套餐修改、套餐叠加文件备份路径：{}", custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的gprs、套餐修改、套餐叠加文件!");
			return;
		}
		// One batcher serves every file in the run: each merged detail row is passed to it, and
		// its no-argument update is called once per file.
		IbatisBatcher batcher = ibatisSearchService.getBatcher("update_BUSINESS_ORDER_DETAIL", 500);
		String orderNO = "";
		String msisdn = "";
		String resultcode = "";
		String resultMsg = "";
		String orderBossNo="";
		String businessType="";
		
		for (FileProperty fileProperty : custFileList) {
			// orderNO is reset for each file, so a file whose lookup returns no row is skipped
			// instead of reusing the previous file's order number; tempMap is also fresh for each
			// file.
			orderNO = "";
			Map<String, String> tempMap = new HashMap<String, String>();
			
			// Files matching none of the patterns stay in the source directory, because neither
			// this loop nor the final loop moves them.
			if(!filePattern1.matcher(fileProperty.getFileName()).matches() 
					&& !filePattern2.matcher(fileProperty.getFileName()).matches() 
					&& !filePattern3.matcher(fileProperty.getFileName()).matches()
					&& !filePattern4.matcher(fileProperty.getFileName()).matches()
					&& !filePattern5.matcher(fileProperty.getFileName()).matches()){
				continue;
			}
			
			logger.info("开始处理gprs、套餐修改、套餐叠加信息文件：{}", fileProperty.getFileName());
			try {
				HashMap<String,String> orderMap = new HashMap<String,String>();
				// 文件名称
				String fileName = fileProperty.getFileName();
				// 时间戳
				String timeStamp = "";
					// Example: GroupMemberMgrMod_20170216000001_00001.SH yields 20170216000001 in
					// one step. bsacADC_BatProdChgForText_20170216144445_49962.FS first yields
					// BatProdChgForText_20170216144445, and the second step drops everything up to
					// the remaining underscore, leaving 20170216144445.
					if(filePattern4.matcher(fileName).matches()){
						timeStamp = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
					}else{
						timeStamp = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
						timeStamp = timeStamp.substring(timeStamp.indexOf("_") + 1, timeStamp.length());
					}
				// The timestamp is the key findOrderNo uses to locate the master order; only the
				// first returned row is read.
				orderMap.put("orderNo", timeStamp);
				List list = ibatisSearchService.find("findOrderNo",orderMap);
				if(list.size()>0){
					Map<String, String> map1 = (Map<String, String>) list.get(0);
					orderNO=map1.get("MASTERORDERNO");
					businessType=map1.get("BUSINESSTYPE");
				}
				
				if("".equals(orderNO)){ // 从数据库查询订单号为空则跳出；
					logger.info("从数据库查询订单号为空：{}", fileProperty.getFileName());
					// This skips the move at the end of the loop body, but the closing loop still
					// moves the file to the backup directory.
					continue;
				}
				logger.info("从数据库查询订单号为：{}", orderNO);
				
				br = new BufferedReader(
						new InputStreamReader(new FileInputStream(fileProperty.getAbsolutePath()), "UTF-8"));
				while ((rowStr = br.readLine()) != null) {
					msisdn = "";
					resultcode = "";
					resultMsg = "";
					orderBossNo="";
					try {
						if (StringUtils.isBlank(rowStr)) {
							continue;
						}
						
						// splitPreserveAllTokens keeps empty fields, so column positions hold even
						// when values are blank; the last three columns are read as orderBossNo,
						// result code and message.
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						if(filePattern4.matcher(fileName).matches()){ //GroupMemberMgrMod文件的号码在第三列，要单独处理
							msisdn = rowArray[2];
						}else{
							msisdn = rowArray[0];
						}
						orderBossNo=rowArray[rowArray.length-3];
						resultcode = rowArray[rowArray.length-2];
						resultMsg = rowArray[rowArray.length-1]==null?"":rowArray[rowArray.length-1];
						
						/*
						 * 1、如果此号码在回执文件中已存在，仅当两次回执码都为1时记为1，否则记为0，回执信息拼接
						 * 2、如果此号码在回执文件中没有存在记录，则新增
						 * */
						if(tempMap.containsKey(msisdn)){
							// Example: rows A|x|B1|1|ok and then A|x|B2|0|err first store
							// A|1|ok|B1, then A|0|errok|B2. The code stays 1 only if both rows are
							// 1, the newer message is put in front of the stored one, and the
							// latest orderBossNo replaces the earlier one.
							String strs = tempMap.get(msisdn);
							tempRowArray = StringUtils.splitPreserveAllTokens(strs, "|");
							if("1".equals(resultcode) && "1".equals(tempRowArray[1])){	//两次回执码都为1，记为1，将其余字段拼接
								tempMap.put(msisdn, msisdn +"|"+ "1" + "|" + resultMsg+tempRowArray[2]+"|"+orderBossNo);
							}else{			//有一次回执码不为1，则记为0
								tempMap.put(msisdn, msisdn +"|"+ "0" +"|"+ resultMsg+tempRowArray[2]+"|"+orderBossNo);
							}
						}else{
							tempMap.put(msisdn, msisdn +"|"+ resultcode + "|" + resultMsg+"|"+orderBossNo);
						}
						
					} catch (Exception e) {
						
						// A row too short for the indexes used, such as one with fewer than three
						// fields, ends up here; it is skipped and the rest of the file is still
						// read.
						logger.error("gprs、套餐修改、套餐叠加信息文件，解析行信息出错rowStr:" + rowStr, e);

					}
				} 
				
				for(Map.Entry<String,String> entry : tempMap.entrySet()){
					Map<String, Object> map = new HashMap<String, Object>();
					// Each merged number becomes one detail update. A merged code of 1 gives
					// EXECUTED, and anything else, including the 0 produced by a merge, gives
					// BUSINESS_FAIL.
					tempRowArray = StringUtils.splitPreserveAllTokens( entry.getValue(), "|");
					logger.info("tempRowArray数据：{}", Arrays.toString(tempRowArray));
					map.put("msisdn", tempRowArray[0].trim());
					map.put("resultCode", tempRowArray[1].trim());
					map.put("state", tempRowArray[1].trim().equals("1")?"EXECUTED":"BUSINESS_FAIL");
					map.put("result", tempRowArray[2].trim());
					map.put("orderBossNo", tempRowArray[3].trim());
					map.put("parent_No", orderNO);
					batcher.update(map);
					
					/**
					 * 如果增值业务包（流量包）失败时，删除该用户的记录
					 */
					if(!tempRowArray[1].trim().equals("1")){
						Map<String, Object> oomap = new HashMap<String, Object>();
						// The file's timestamp is passed as fileDate so the delete is tied to this
						// file's date.
						oomap.put("msisdn", tempRowArray[0].trim());
						oomap.put("fileDate", timeStamp);
							ibatisSearchService.updateObject("deleteProPackageInfo", oomap);
					}
				}
				// This runs after all merged rows of this file have been passed to the batcher,
				// and before findOrderState reads the order's combined detail states.
				batcher.update();
				//更改订单状态，比较子订单状态，有未成功的则总状态记为 业务执行失败
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("parent_No", orderNO);
				// get(0) throws if findOrderState returns no row; the outer catch logs it, and the
				// file is still moved afterwards.
				String orderState = (String)ibatisSearchService.find("findOrderState",map).get(0);
				// While any detail is still UNCOMMITTED or COMMITTED, the master order is left
				// unchanged. Otherwise |EXECUTED|EXECUTED| gives EXECUTED, while
				// |EXECUTED|BUSINESS_FAIL|, or any string containing an empty segment ||, gives
				// BUSINESS_FAIL.
				if(orderState.indexOf("|UNCOMMITTED|")<0 && orderState.indexOf("|COMMITTED|")<0){
					if(orderState.indexOf("||")<0 
							&& orderState.indexOf("|VALIDATE_FAILED|")<0
							&& orderState.indexOf("|COMMITED_TIME_OUT|")<0
							&& orderState.indexOf("|COMMITTED_FAIL|")<0
							&& orderState.indexOf("|BUSINESS_FAIL|")<0){
						map.put("state", "EXECUTED");						// 业务已执行
					}else{
						map.put("state", "BUSINESS_FAIL");
					}
					map.put("downFileNames", fileProperty.getFileName() + "|");
					ibatisSearchService.updateObject("update_business_order_master", map);
				}
				
				// 更新告警规则(预警规则) 
				
				Map<String, String> detailMap = (Map<String, String>) ibatisSearchService.find("getOrderDetailByParentNo", map).get(0);
		        // map still holds parent_No (plus state and downFileNames when the master was
		        // updated) and serves as the query parameter here; only the first detail row's
		        // TYPE decides whether a warning rule is touched.
		        String detailType = detailMap.get("TYPE");
				if("WARNING_RULE_NEW".equals(detailType) || "WARNING_RULE_DELETE".equals(detailType) || "WARNING_RULE_ADD".equals(detailType)){
					
					// A fresh map replaces the order map, so update_warning_rule receives only
					// warning_no, taken from NEW_PACKAGE_CODE, and warning_state.
					map = new HashMap<String,Object>();
					
					
					map.put("warning_no", detailMap.get("NEW_PACKAGE_CODE"));
					if("WARNING_RULE_DELETE".equals(detailType)) {
						/*删除操作，状态改为“禁用” */
						map.put("warning_state", "DISABLED");
					}else {
						/*添加操作，状态改为“启用” */
						map.put("warning_state", "ENABLED");
					}
					logger.error("-----预警规则map:"+map.toString());
					ibatisSearchService.updateObject("update_warning_rule", map);
				}
				
			} catch (FileNotFoundException e) {
				// Any failure in this file, including a missing file, is logged and does not stop
				// the run; the remaining files are still processed.
				logger.error("gprs、套餐修改、套餐叠加文件不存在：" + fileProperty.getAbsolutePath(), e);
			} catch (Exception e) {	
				logger.error("分析gprs、套餐修改、套餐叠加文件时发生错误：" + fileProperty.getAbsolutePath(), e);
			} finally {
				this.closeBufferedReader();
			}
			
			// This sits outside the try, so the move is attempted even when processing threw, and
			// a failed file is not retried from the source directory.
			FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
		}
		
		// This second pass moves every matching file, including those already moved above and
		// those skipped for lacking an order number.
		for (FileProperty fileProperty : custFileList) {
			// 匹配成功则移动到备份目录
			if(filePattern1.matcher(fileProperty.getFileName()).matches() 
					|| filePattern2.matcher(fileProperty.getFileName()).matches() 
					|| filePattern3.matcher(fileProperty.getFileName()).matches()
					|| filePattern4.matcher(fileProperty.getFileName()).matches()
					|| filePattern5.matcher(fileProperty.getFileName()).matches()){
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
				continue;
			}else {
				continue;
			}
		}
		
	}
	
	/**
	 * @title 获取gprs、套餐修改、套餐叠加文件路径
	 * @return String
	 */
	private String getProdChgFilePath() {
		return Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH;
	}
	
	/**
	 * @title 获取gprs、套餐修改、套餐叠加文件备份路径
	 * @return String
	 */
	private String getProdChgBackupPath() {
		return Constants.PRODCHG_BUSINESS_LOCAL_BACKPATH;
	}
	
	/**
	 * 通过文件名称（时间戳）查询订单号
	 */
	public String getOrderNo(String paramfileName){
		// The key is derived as in the non-GroupMemberMgrMod branch above. For a GroupMemberMgrMod
		// name the second step finds no underscore (indexOf gives -1, so substring starts at 0),
		// keeping the whole timestamp. An empty string is returned when findOrderNo finds no row.
		String orderNo = "";
		
			HashMap<String,String> map = new HashMap<String,String>();
			
			String fileName = paramfileName;
			
			fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
			fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.length());
			map.put("orderNo", fileName);
			List list = ibatisSearchService.find("findOrderNo",map);
			if(list.size()>0){
				Map<String, String> map1 = (Map<String, String>) list.get(0);
				orderNo=map1.get("MASTERORDERNO");
			}
			
			return orderNo;
		
	}

	/**
	 * @title 关闭缓冲流
	 */
	private void closeBufferedReader() {
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				// A failed close is swallowed and the reference cleared, so the caller goes on to
				// the next file.
				br = null;
			}
		}
	}
	 
	/**
	 * Prints the three stages of the extension-bounded extraction: the sample name, then
	 * BatchGrpMemberManage_20170729073338, then 20170729073338.
	 */
	public static void main(String[] args) {
		String fileName = "Rsp_BatchGrpMemberManage_20170729073338.SZ";
		System.out.println(fileName);
		fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("."));
		System.out.println(fileName);
		fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.length());
		System.out.println(fileName);
		
	}

}
