/*
 * Imports one GBK-encoded, pipe-delimited monthly group fee file named by the current task.
 * prepare resolves the path and area code from the task. process reads the whole file into
 * billMap, folding lines with the same month, enterprise code and item number into one
 * GroupCardBill, then sends the map's values in batches of 500 through insertGroupCardCdrInfo.
 * cleanup closes the reader, moves the file to the backup directory on success and clears the map.
 * Nothing is inserted until every line has been parsed.
 */
package com.telnonor.bill.exe.handler;

import com.telnonor.base.utils.FileTools;
import com.telnonor.bill.entity.GroupCardBill;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("biGroupBillImportHandler")
@Scope("prototype")
/** 
 * @功能 : 集团月费用话单导入
 */
public class BiGroupBillImportHandler extends AbstractDaqHandler{

	private static Logger log = LoggerFactory.getLogger(BiGroupBillImportHandler.class);
	
	@Autowired 
	private TaskService taskService;
	
	@Autowired
	IbatisSearchService ibatisSearchService;
	
	BufferedReader br;
	
	/**
	 * Created in prepare, then filled and returned as the same instance by splitDataContent. Keys
	 * join month, enterprise code and item number with '&', as in M1&E1&I1.
	 */
	private Map<String, GroupCardBill> billMap = null;
	
	String[] rowArray;
	String rowStr; 
	
	File taskFile ;
	/** 区域代码 */
	String areaCode = null;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		
		billMap = new HashMap<String, GroupCardBill>();
		
		//获取文件路径
		AstTask task = taskService.getTask(taskId);
		// Same path and area-code rule as BiCardBillImportHandler: the file name needs a '.' after
		// its last '_'.
		String path = task.getTaskParams();
		//打开本地任务文件
		taskFile = new File(path);
		//区域编码：文件名中最后一个"_"与第一个"."之间的部分
		areaCode = taskFile.getName().substring(taskFile.getName().lastIndexOf("_") + 1, taskFile.getName().indexOf("."));
	}
	
	@Override
	public void process() throws Exception {
		super.process();

		//获取文本文件内容并解析到bean里
		billMap = splitDataContent();
		//批量入库
		insertData(billMap);
	}
	
	/**
	 * Columns are 0 month, 1 enterprise code, 2 product code, 3 enterprise name, 4 item number, 5
	 * item name and 6 amount. Lines with fewer than 7 fields, or with a blank month, enterprise
	 * code or item number, are logged and skipped. The month is kept at full length.
	 */
	private Map<String, GroupCardBill> splitDataContent() throws UnsupportedEncodingException, FileNotFoundException, Exception {
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "GBK"));
		
		String statMonth=null;
		String ecCode = null;
		String productCode = null;
		String ecName = null;
		String itemNo = null;
		String itemName = null;
		double itemAmt = 0.0;
		while ((rowStr = br.readLine()) != null) {

			if (StringUtils.isBlank(rowStr)) {
				continue;
			}
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if (rowArray.length < 7) {
				log.info("NGBOSS集团费用信息：列数必须为7 {}", rowStr);
				continue;
			}
			statMonth = rowArray[0].trim();
			if (StringUtils.isBlank(statMonth)) {
				log.info("NGBOSS集团费用信息：统计月份为空 {}", rowStr);
				continue;
			}
			ecCode = rowArray[1].trim();
			if (StringUtils.isBlank(ecCode)) {
				log.info("NGBOSS集团费用信息：企业编码为空 {}", rowStr);
				continue;
			}
			productCode = rowArray[2].trim();
			ecName = rowArray[3].trim();
			itemNo = rowArray[4].trim();
			if (StringUtils.isBlank(itemNo)) {
				log.info("NGBOSS集团费用信息：费项编码为空 {}", rowStr);
				continue;
			}
			itemName = rowArray[5].trim();
			
			// A blank amount becomes 0.0. Other non-numeric text throws NumberFormatException,
			// which stops the import before any insert.
			itemAmt =StringUtils.isBlank(rowArray[6].trim())?0:Double.parseDouble(rowArray[6].trim());
			
			// For a repeated key only the amount is replaced, so the last line wins. Product code
			// and names stay as first read.
			GroupCardBill bill = billMap.get(statMonth+"&"+ecCode+"&"+itemNo);
			if (bill != null) {
				bill.setItemAmt(itemAmt);	
			}
			else{
				bill = new GroupCardBill();
				
				bill.setStatMonth(statMonth);
				bill.setEcCode(ecCode);
				bill.setItemNo(itemNo);
				bill.setAreaCode(areaCode);
				bill.setEcName(ecName);
				bill.setItemName(itemName);
				bill.setItemAmt(itemAmt);
				bill.setProductCode(productCode);
			}

			billMap.put(statMonth+"&"+ecCode + "&" + itemNo, bill);
		}
		
		return billMap;
	}  
	//基础行批量入库
	private void insertData(Map<String, GroupCardBill> billMap) throws Exception{
		// HashMap iteration order is unspecified, so the insert order has no fixed relation to
		// file order. The closing no-argument update() finishes the batch.
		IbatisBatcher batcher = new IbatisBatcher("insertGroupCardCdrInfo", 500);

		batcher.setService(ibatisSearchService);
		Iterator<GroupCardBill> it = billMap.values().iterator();
		while(it.hasNext()){
			GroupCardBill entity = it.next();
			batcher.update(entity);
		}
		batcher.update();
	}
	
	/**
	 * Closes the reader, backs up the file only when e is null, then clears billMap. It expects
	 * prepare to have run, so that billMap is not null.
	 */
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		 
		// 关闭文件流
		if (null != br) {
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		
		//如果执行成功，对文件进行备份
		if(e == null){
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(Constants.COMMON_MONTH_BILL_LOCAL_SRCPATH, Constants.COMMON_MONTH_BILL_LOCAL_BACKPATH, taskFile.getName(), true);
		}
		
		if(rowArray != null){
			rowArray = null;
		}
		
		if(!billMap.isEmpty()){
			billMap.clear();
			billMap = null;
		}
		
	}

	public static void main(String[] args) throws IOException {
	}

	public Map<String, GroupCardBill> getBillMap() {
		return billMap;
	}

	public void setBillMap(Map<String, GroupCardBill> billMap) {
		this.billMap = billMap;
	}

}
