/*
 * Loads one GBK-encoded, pipe-delimited monthly member fee file, named by the current task, into
 * the database row by row, and may then run a statistics stored procedure. prepare reads the task
 * to locate the file and derive the area code. process streams each valid line into a new CardBill
 * for an IbatisBatcher, then checks today's task counts to decide whether to run the procedure.
 * cleanup closes the reader and, only on success, moves the file to the backup directory. Bad
 * lines are logged and skipped, but an unparseable amount ends the whole run.
 */
package com.telnonor.bill.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.bill.entity.CardBill;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("biCardBillImportHandler")
@Scope("prototype")
/**
 * @功能 : 集团成员月费用话单导入
 */
public class BiCardBillImportHandler extends AbstractDaqHandler{

	private static Logger log = LoggerFactory.getLogger(BiCardBillImportHandler.class);
	
	@Autowired 
	private TaskService taskService;
	
	@Autowired
	IbatisSearchService ibatisSearchService;
	
	/**
	 * Opened in splitDataContent and kept as a field so that cleanup can close it.
	 */
	BufferedReader br;
	
	private Map<String, CardBill> billMap = null;
	
	String[] rowArray;
	String rowStr; 
	
	File taskFile ;
	/** 区域代码 */
	String areaCode = null;
	
	/**
	 * Must run before process, which reads the taskFile and areaCode set here.
	 */
	@Override
	public void prepare() throws Exception {
		super.prepare();
		
		billMap = new HashMap<String, CardBill>();
		
		//获取文件路径
		AstTask task = taskService.getTask(taskId);
		// The task parameter is used as the full local file path. The area code needs a '.' after
		// the last '_' in the name: FEE_AB.001.unl gives substring(4, 6) = AB. A name with no '.',
		// or with its first '.' before the last '_', makes substring throw.
		String path = task.getTaskParams();
		//打开本地任务文件
		taskFile = new File(path);
		//区域编码：文件名中最后一个"_"与第一个"."之间的部分
		areaCode = taskFile.getName().substring(taskFile.getName().lastIndexOf("_") + 1, taskFile.getName().indexOf("."));
	}
	
	/**
	 * Parsing and inserting finish before the procedure check, so the check is reached only when
	 * the whole file was read without an exception.
	 */
	@Override
	public void process() throws Exception {
		super.process();

		//获取文本文件内容并解析到bean里
		splitDataContent();
		//当天文件全部入库后统计集团月费用
		callDBProcedure("callCardBillStat", "PACK_CDR_STAT.PROC_CARD_BILL_STAT");
	}
	
	/**
	 * Invalid lines are logged at info level and skipped, so a file of only bad lines inserts
	 * nothing and still counts as a success.
	 */
	private void splitDataContent() throws UnsupportedEncodingException, FileNotFoundException, Exception {
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "GBK"));
		
		CardBill bill = new CardBill();
		
		String statMonth=null;
		String msisdn = null;
		String productCode = null;
		String itemNo = null;
		Double totalAmt = 0.0;
		String itemName = null;
		String payMode=null;
		 
		// Each valid row goes to update(bill) under the insertCardBill statement with a batch size
		// of 1000. The no-argument update() is called once after the loop to finish the batch.
		IbatisBatcher batcher = new IbatisBatcher("insertCardBill", 1000);
		batcher.setService(ibatisSearchService);
		
		while ((rowStr = br.readLine()) != null) {

			if (StringUtils.isBlank(rowStr)) {
				continue;
			}
			// Columns are 0 month, 1 msisdn, 2 product code, 3 total amount, 4 item number, 5 item
			// name, 6 item amount and 7 pay mode. splitPreserveAllTokens keeps empty fields, so
			// 'a||b' gives three fields and positions stay fixed. Fields past the eighth are
			// ignored.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if (rowArray.length < 8) {
				log.info("NGBOSS集团成员费用信息：列数必须为8，{}", rowStr);
				continue;
			}
			statMonth = rowArray[0].trim();
			if (StringUtils.isBlank(statMonth)) {
				log.info("NGBOSS集团成员费用信息：统计月份为空，{}", rowStr);
				continue;
			}
			// A month longer than six characters keeps only characters 0 to 5, so an 8-character
			// value loses its last two. Shorter values are kept unchanged.
			if(statMonth.length()>6){//取前6位
				statMonth=statMonth.substring(0, 6);
			}
			msisdn = rowArray[1].trim();
			if (StringUtils.isBlank(msisdn)) {
				log.info("NGBOSS集团成员费用信息：成员号码为空，{}", rowStr);
				continue;
			}
			productCode = rowArray[2].trim();
		 
			// A blank amount becomes 0.0. Any other text goes to Double.parseDouble, and its
			// NumberFormatException is not caught, so it stops the import.
			totalAmt =StringUtils.isBlank(rowArray[3].trim())?0:Double.parseDouble(rowArray[3].trim());
			itemNo = rowArray[4].trim();
			if (StringUtils.isBlank(itemNo)) {
				log.info("NGBOSS集团成员费用信息：费项编码为空，{}", rowStr);
				continue;
			}
			itemName = rowArray[5].trim();
			
			double itemAmt =StringUtils.isBlank(rowArray[6].trim())?0:Double.parseDouble(rowArray[6].trim());
			
			payMode=rowArray[7].trim();
			
			// isPN is never set here, so every inserted object carries 0.
			bill = new CardBill();
			
			bill.setStatMonth(statMonth);
			bill.setMsisdn(msisdn);
			bill.setItemNo(itemNo);
			bill.setAreaCode(areaCode);
			bill.setTotalAmt(totalAmt);
			bill.setItemName(itemName);
			bill.setItemAmt(itemAmt);
			bill.setProductCode(productCode);
			bill.setPayMode(payMode);

			batcher.update(bill);
		}
		
		batcher.update();
	}  
	 
	 /**
	  * Runs the mapped statement sqlName only when today's finished 'bill' history tasks number
	  * exactly 41 and exactly one 'bill' task is pending, out of at most 100 fetched. Any other
	  * counts, such as 40 and 2, return without action or error. procedureName is used only in log
	  * and exception text.
	  */
	 private void callDBProcedure(String sqlName,String procedureName) throws Exception{
		List<AstHistTask> histList = taskService.getHistTasks("bill", DateUtils.parseDate(DateUtils.getCurrDate(), "yyyyMMdd"));//获取当天已经执行完的任务
		 List<AstTask> taskList = taskService.getTodoTasks(100, "bill");	 

		 if(histList.size()==41&&taskList.size()==1){ //当天已执行完41个任务且只剩一个待执行任务时，执行存储过程
			    Map<String, Object> dataParam = new HashMap<String, Object>();
			    // Both keys are put with null values. The returned map's errCode is then checked:
			    // a null value becomes "null", and parseInt throws NumberFormatException; a
			    // nonzero value throws an Exception carrying errDes.
			    dataParam.put("errCode", null);
			    dataParam.put("errDes", null);

				log.info("统计集团月费用，开始调用存储过程："+procedureName);
				Stopwatch sw = Stopwatch.begin();
				Map<String, Object> resultMap = ibatisSearchService.queryForObject(sqlName, dataParam);
				Object errCode = resultMap.get("errCode");
				if(Integer.parseInt(String.valueOf(errCode))!=0){//返回非0，说明执行错误
					log.error("存储过程"+procedureName+"调用出错");
					throw new Exception("存储过程"+procedureName+"执行错误："+resultMap.get("errDes"));
				}
				log.info("调用存储过程"+procedureName+"耗时 {} ms", sw.stop());
		 }
	}
	
	/**
	 * Closes the reader and swallows an IOException on close. Only when e is null is the file,
	 * found by the task file's name, moved from the configured source directory to the backup
	 * directory. It expects prepare to have run, since a null billMap throws here.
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

	/**
	 * Standalone helper that writes, for each listed file name, an ast_task insert, an
	 * ast_hist_task insert and a commit to a local text file. task_params is the directory plus
	 * the file name, which is the value prepare reads as the path. The history row takes
	 * S_AST_TASK.CURRVAL, so each history insert must follow its task insert in the same session.
	 */
	public static void main(String[] args) throws Exception {
		FileOutputStream out1 = null;
		out1 = new FileOutputStream(new File("D:/DATA/insert_bill_task_oracle.txt")); 
		String fileNames="PN_ITMMS_MONTHFEE_CZ.20170905172413.unl,PN_ITMMS_MONTHFEE_DG.20170905172413.unl,PN_ITMMS_MONTHFEE_FS.20170905172413.unl,PN_ITMMS_MONTHFEE_GZ.20170905172413.unl,PN_ITMMS_MONTHFEE_HY.20170905172413.unl,PN_ITMMS_MONTHFEE_HZ.20170905172413.unl,PN_ITMMS_MONTHFEE_JM.20170905172413.unl,PN_ITMMS_MONTHFEE_JY.20170905172413.unl,PN_ITMMS_MONTHFEE_MM.20170905172413.unl,PN_ITMMS_MONTHFEE_MZ.20170905172413.unl,PN_ITMMS_MONTHFEE_QY.20170905172413.unl,PN_ITMMS_MONTHFEE_SG.20170905172413.unl,PN_ITMMS_MONTHFEE_ST.20170905172413.unl,PN_ITMMS_MONTHFEE_SW.20170905172413.unl,PN_ITMMS_MONTHFEE_SZ.20170905172413.unl,PN_ITMMS_MONTHFEE_YF.20170905172413.unl,PN_ITMMS_MONTHFEE_YJ.20170905172413.unl,PN_ITMMS_MONTHFEE_ZH.20170905172413.unl,PN_ITMMS_MONTHFEE_ZJ.20170905172413.unl,PN_ITMMS_MONTHFEE_ZQ.20170905172413.unl,PN_ITMMS_MONTHFEE_ZS.20170905172413.unl";
		String[] fileName = fileNames.split(",");
		String taskApplication="bill";
		String taskHandler="biCardBillImportHandler";
		String filePath="/opt2/analysis/MonthFee/data/"; 
		System.out.println("fileName.length:"+fileName.length);
		for (String namestr : fileName) {
			String insert1 = "insert into ast_task(id,task_application,task_handler,task_params,create_date,execute_date,step) values(S_AST_TASK.NEXTVAL,'"+taskApplication+"','"+taskHandler+"','"+filePath+namestr+"',sysdate,sysdate,'download');\r\n"; 
			String insert2 = "insert into ast_hist_task(id,task_application,task_handler,task_params,business_id,create_date,execute_date,org_id,step) values(S_AST_HIST_TASK.NEXTVAL,'"+taskApplication+"','"+taskHandler+"','"+filePath+namestr+"',S_AST_TASK.CURRVAL,sysdate,sysdate,S_AST_TASK.CURRVAL,'download');\r\n";
		 
			String insert3 ="commit;\r\n";
			out1.write(insert1.getBytes());
			out1.write(insert2.getBytes());
			out1.write(insert3.getBytes());
		}
		out1.close();
	}

	public Map<String, CardBill> getBillMap() {
		return billMap;
	}

	public void setBillMap(Map<String, CardBill> billMap) {
		this.billMap = billMap;
	}

}
