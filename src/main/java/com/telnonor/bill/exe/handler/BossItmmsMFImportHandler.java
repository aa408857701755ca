/*
 * Imports one pipe-delimited, GBK-encoded billing file into MongoDB, an HDFS file and a batched
 * iBatis insert, and may then queue a monthly fee statistics task. The file's local path comes
 * from the task's parameters. prepare resolves the file and a Redis cluster connection, and
 * process runs insertData and then startFeeStat. insertData sets the shared month field from the
 * first row with eight or more fields, and the HDFS path and the new task's parameter both depend
 * on it. cleanup closes the streams and the connection, and onException removes the partly written
 * HDFS file.
 */
package com.telnonor.bill.exe.handler;

import com.google.common.base.Joiner;
import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.bill.mongodb.dao.CardBillDao;
import com.telnonor.bill.mongodb.entity.CardBillInfo;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.hdfs.utils.HdfsUtils;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisCluster;

/**
 * Prototype scope gives each lookup its own instance, which the fields below need because they
 * hold one task's reader, current row and month.
 */
@Component("bossItmmsMFImportHandler")
@Scope("prototype")
public class BossItmmsMFImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory
			.getLogger(BossItmmsMFImportHandler.class);

	@Autowired
	private TaskService taskService;
    @Autowired
	private CardBillDao cardBillDao;
    @Autowired
    IbatisSearchService ibatisSearchService;
	File taskFile;
	BufferedReader br;
	String[]  rowArray;//当前行的字段
	String rowStr;
	/**
	 * Billing month read from the data; it stays null until the first pass of insertData, so
	 * getFileTempPath and fileStorePath must not run before that.
	 */
	String month;
	JedisCluster jedis;
	FSDataOutputStream out;
	@Override
	public void prepare() throws Exception {
		super.prepare();
		// The task parameter string is used directly as the local path of the file to import.
		AstTask task = taskService.getTask(taskId);
		String path = task.getTaskParams();
		taskFile = new File(path);
		jedis = JedisClusterDataSource.getJedisClusterConnections();
	}

	@Override
	public void process() throws Exception {
		super.process();
		log.info("执行文件{}", taskFile.getName());
		insertData();
		log.info("文件录入到mongodb和hive成功："+taskFile.getName());
		startFeeStat();
	}

	private void insertData() throws Exception {
		br = new BufferedReader(new InputStreamReader(new FileInputStream(
				taskFile), "GBK"));
		//获取月帐期
		//分批插入
		IbatisBatcher batcher=new IbatisBatcher("insertCardBill",1000);
		batcher.setService(ibatisSearchService);
		// The first pass only finds the month: it stops at the first row with at least eight
		// fields, cuts a field 0 longer than six characters to its first six, and keeps a shorter
		// one whole.
		while ((rowStr = br.readLine()) != null) {
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if(rowArray.length<8){
				continue;
			}
			if(rowArray[0].length()>6){
				month = rowArray[0].substring(0, 6);//帐期
			}else{
				month=rowArray[0];//帐期
			}
			log.info("【月费用入库】入库"+month+"费用数据:"+taskFile.getName());
			break;
			
		}
		//创建mongodb collections
		cardBillDao.createCollectionAndIndex("cardBill"+month.substring(4, 6));
	
		// The HDFS directory is the month-specific temp path, and the output file inside it takes
		// the task file's name.
		HdfsUtils.mkdir( getFileTempPath());
		out=HdfsUtils.createHDFSFile(this.fileStorePath());
		// The reader is closed and reopened so the second pass starts again at the first line,
		// including the row already read for the month.
		IOUtils.closeQuietly(br);
		br = new BufferedReader(new InputStreamReader(new FileInputStream(
				taskFile), "GBK"));

		while ((rowStr = br.readLine()) != null) {
			if(StringUtils.isBlank(rowStr)){
				continue;
			}
			// Blank lines and rows with fewer than eight fields are skipped, and field 3 is never
			// read.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr,"|");
			if(rowArray.length<8){
				continue;
			}
			CardBillInfo info = new CardBillInfo();
            info.setDataSource(taskFile.getName());
			if(rowArray[0].length()>6){
				info.setMonth(rowArray[0].substring(0, 6));
			}else{
				info.setMonth(rowArray[0]);
			}
			String msisdn = rowArray[1];
			info.setMsisdn(msisdn);//号码
			info.setProductCode(rowArray[2]);//产品编码
			info.setItemNo(rowArray[4]);//费用项编码
			info.setItemDesc(rowArray[5]);//费用项名称
			// parseDouble throws on a non-numeric amount, which ends the import part-way;
			// onException then deletes the HDFS file.
			info.setItemAmt(Double.parseDouble(rowArray[6]));
			// Only the exact text 个付 maps to PER; every other value, including an empty one,
			// becomes ANO.
			String itemType=rowArray[7].equals("个付")?"PER":"ANO";
            info.setItemType(itemType);//个付or集付
			
			
			// Each row picks its collection from its own month: index 4 to 6 of a yyyyMM value is
			// the two-digit MM, so the same month in different years shares one collection, and
			// month needs at least six characters.
			String collectionName = "cardBill"+info.getMonth().substring(4, 6);
			cardBillDao.insert(info, collectionName);
			
			// Joiner also puts a separator before the trailing newline, so the row a|b|c|d|e|f|g|h
			// is written as a|b|c|e|g|ANO|\n, with fields 3, 5 and 7 dropped.
			String hdfsRow = Joiner.on("|").join(rowArray[0],rowArray[1],rowArray[2],rowArray[4],rowArray[6],itemType,"\n");
				
	        out.writeBytes(hdfsRow);
	        // The same record goes to MongoDB above and to the insertCardBill statement through
	        // the batcher, which was built with 1000 as its size argument.
	        batcher.update(info);

		}
		batcher.update();
	}
	//启动包月统计任务
	private void startFeeStat() throws Exception {
		// The history query uses the month from the file name, while the new task's parameter uses
		// the month read from the data.
		String fileNameMonth = this.fileMonth();
		List<AstHistTask> histList=taskService.getHistTasks("bill", DateUtils.parseDate(fileNameMonth,"yyyyMM"));
		List<AstTask> taskList=taskService.getTodoTasks(100, "bill");
		// A statistics task is created only when exactly 20 bill history tasks are returned for
		// that month and exactly one bill task is still pending.
		if(histList.size()==20&&taskList.size()==1){
			AstTask astTask=new AstTask();
			
			//新建任务
			astTask.setTaskApplication("spark");
			astTask.setTaskHandler("monthFeeStatHandler");
			astTask.setTaskParams(month);
			astTask.setCreateDate(new Date());
			astTask.setExecuteDate(new Date());
			astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
			astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
			AstHistTask astHistTask = new AstHistTask();
			// The history copy is taken before the task is saved; the id that saveTask assigns is
			// then set as its business id and org id.
			UtilsEntity.copyEntity(astTask, astHistTask);
			try {
				astTask=taskService.saveTask(astTask);
				astHistTask.setBusinessId(astTask.getId());
				astHistTask.setOrgId(astTask.getId());
				taskService.saveHistTask(astHistTask);
				log.info("【月费用入库】创建"+month+"-monthFeeStatHandler任务:"+taskFile.getName());
			} catch (Exception e) {
				log.info("【月费用入库】创建"+month+"-monthFeeStatHandler任务时出错",e);
				e.printStackTrace();
				// The error is logged and rethrown, so a failure here fails the handler even
				// though the rows were already written.
				throw e;
			}
		}
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		IOUtils.closeQuietly(br);
		if (rowArray != null) {
			rowArray = null;
		}
		IOUtils.closeQuietly(out);
		if (jedis != null) {
			jedis.close();
		}
	}

	@Override
	public void onException(Throwable e) {
		super.onException(e);
		// The delete runs only for a non-null throwable, and a failed delete is printed rather
		// than rethrown.
		if (e != null) {
			try {
				HdfsUtils.deleteHDFSFile(this.fileStorePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private String getFileTempPath() {
		return Constants.ITMMS_MONTHFEE_HDFS_SRCPATH + month;
	}
	//返回文件名中的月份
	private String fileMonth(){
		// Takes the six characters right after the first dot, so NAME.abcdefgh gives abcdef. With
		// no dot, indexOf returns -1 and the first six characters are taken, and a name that is
		// too short throws.
		int startIndex =taskFile.getName().indexOf(".") +1;
		int endIndex = startIndex+6;
		return taskFile.getName().substring(startIndex, endIndex);
	}
	private String fileStorePath() {
		String pathStr = getFileTempPath() + "/"+taskFile.getName();
		log.info("文件HDFS存储位置："+pathStr);
		return pathStr;
	}
	
	
	//生成批量导入任务的SQL脚本
	public static void main(String[] args) throws Exception {
		
		// Writes an SQL script that queues one import task per listed file. Each file gets an
		// ast_task insert whose parameter is the directory plus the name, then an ast_hist_task
		// insert that uses S_AST_TASK.CURRVAL to point at the row just inserted, then a commit.
		FileOutputStream out=null;
		out = new FileOutputStream(new File("D:/DATA/bill10.sql"));
		String fileNames="IOT_PN_ITMMS_MONTHFEE_GD_20181105084359,IOT_PN_ITMMS_MONTHFEE_GD.20181105230114,PN_ITMMS_MONTHFEE_CZ_20181105051135,PN_ITMMS_MONTHFEE_DG_20181105060033,PN_ITMMS_MONTHFEE_FS_20181105053642,PN_ITMMS_MONTHFEE_GZ_20181105055910,PN_ITMMS_MONTHFEE_HY_20181105051007,PN_ITMMS_MONTHFEE_HZ_20181105052619,PN_ITMMS_MONTHFEE_JM_20181105083009,PN_ITMMS_MONTHFEE_JY_20181105050945,PN_ITMMS_MONTHFEE_MM_20181105060547,PN_ITMMS_MONTHFEE_MZ_20181105051358,PN_ITMMS_MONTHFEE_QY_20181105051325,PN_ITMMS_MONTHFEE_SG_20181105051026,PN_ITMMS_MONTHFEE_ST_20181105052634,PN_ITMMS_MONTHFEE_SW_20181105050829,PN_ITMMS_MONTHFEE_SZ_20181105060316,PN_ITMMS_MONTHFEE_YF_20181105050621,PN_ITMMS_MONTHFEE_YJ_20181105054926,PN_ITMMS_MONTHFEE_ZH_20181105053010,PN_ITMMS_MONTHFEE_ZJ_20181105055249,PN_ITMMS_MONTHFEE_ZQ_20181105050946,PN_ITMMS_MONTHFEE_ZS_20181105053059";
		String fileName[]=fileNames.split(",");
		String taskApplication="bill";
		String taskHandler="bossItmmsMFImportHandler";
		String filePath="/data/boss/bill/data/";
		System.out.println("fileName.length:"+fileName.length);
		for(String namestr:fileName){
			String insert1="insert into ast_task(id,task_application,task_handler,task_params,create_date,execute_date,step) values(S_AST_TASK.NEXTVAL,'"+taskApplication+"','"+taskHandler+"','"+filePath+namestr+"',sysdate,sysdate,'download');\r\n";
			String insert2="insert into ast_hist_task(id,task_application,task_handler,task_params,business_id,create_date,execute_date,org_id,step) values(S_AST_HIST_TASK.NEXTVAL,'"+taskApplication+"','"+taskHandler+"','"+filePath+namestr+"',S_AST_TASK.CURRVAL,sysdate,sysdate,S_AST_TASK.CURRVAL,'download');\r\n";
			String insert3="commit;\r\n";
			out.write(insert1.getBytes());
			out.write(insert2.getBytes());
			out.write(insert3.getBytes());
		}		
		out.close();
	}
}
