/*
 * Imports one compressed call-detail file into an HDFS month partition and, when the task counts
 * show the batch is complete, queues a monthly statistics task. prepare reads the file path from
 * the task's parameters. process then calls insertData, which decompresses the file, keeps six
 * fields of each row and writes them to HDFS. It next calls createStatTask, which checks the
 * counts before saving a Spark task. insertData leaves the reader and the HDFS stream open for
 * cleanup to close, and the month used for both the partition and the statistics task comes from
 * the file name.
 */
package com.telnonor.cdr.exe.handler;

import com.google.common.base.Joiner;
import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.hdfs.utils.HdfsUtils;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

@Component("cdrSmsVoiceImportHandler")
@Scope("prototype")
public class CdrSmsVoiceImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(CdrSmsVoiceImportHandler.class);

	@Autowired
	private TaskService taskService;
	
	/**
	 * These fields hold per-run state; prototype scope gives each bean lookup its own instance, so
	 * runs do not share them.
	 */
	File taskFile;
	BufferedReader br;
	String []rowArray;
	String rowStr;
	FSDataOutputStream out;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		AstTask task = taskService.getTask(taskId);
		String path = task.getTaskParams();
		this.taskFile = new File(path);
	}
	
	@Override
	public void process() throws Exception {
		super.process();
		
		log.info("执行文件{}", this.taskFile.getName());
		//读文件,插hdfs数据
		this.insertData();
		//拉起月处理任务
		this.createStatTask();
	}
	
	private String getFilePartitionPath(){
		// Appends "month=" and the month straight onto the base path constant, so month "123"
		// gives base + "month=123".
		return new StringBuilder(Constants.BI_CARD_SMS_VOICE_HDFS_SRCPATH).append("month=").append(this.fileMonth()).toString();
	}
	
	/**
	 * Returns the text between the first and last dot of the file name, so "ABC.123.Z" gives
	 * "123". createStatTask appends "01" and parses the result as yyyyMMdd, so this part is
	 * expected in yyyyMM form.
	 */
	private String fileMonth(){
		return this.taskFile.getName().substring(this.taskFile.getName().indexOf(".") + 1, this.taskFile.getName().lastIndexOf("."));
	}
	
	private void insertData() throws UnsupportedEncodingException, FileNotFoundException, Exception{
		// UncompressInputStream removes the file's compression before the GBK decoding.
		this.br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(this.taskFile)), "GBK"));
		// The target file is created at the fileStorePath location before any row is read.
		this.out = HdfsUtils.createHDFSFile(this.fileStorePath());
		while ((this.rowStr = this.br.readLine()) !=null) {
			if(StringUtils.isBlank(this.rowStr)){
				continue;
			}
			String hdfsRow;
			//拆成数组
			this.rowArray = StringUtils.splitPreserveAllTokens(this.rowStr, "|");
			// Drops field 0 and everything after field 6. Because the newline is joined as a
			// seventh element, each row ends with a separator: "a|b|c|d|e|f|g|h" becomes
			// "b|c|d|e|f|g|\n".
			hdfsRow = Joiner.on("|").join(this.rowArray[1],this.rowArray[2],this.rowArray[3],this.rowArray[4],this.rowArray[5],this.rowArray[6],"\n");
			// writeBytes writes one byte per char, keeping only its low eight bits.
			out.writeBytes(hdfsRow);
			log.info(new StringBuilder("1条BI-成员号码短信语音数据写入hive:").append(hdfsRow).toString());
		}
	}
	
	private void createStatTask() throws Exception{
		String fileNameMonth = this.fileMonth();
		// History records for the cdr application are looked up using DateUtils.getMonthAfter
		// applied to the first day of the file's month with an offset of 1.
		List<AstHistTask> histList = taskService.getHistTasks("cdr", DateUtils.getMonthAfter(DateUtils.parseDate(new StringBuilder(fileNameMonth).append("01").toString(), "yyyyMMdd"), 1));
		List<AstTask> taskList = taskService.getTodoTasks(100, "cdr");
		//判断是否拉起月份任务：1、没有其他待执行任务；2、41个文件入库成功
		if(histList.size() == 41 && taskList.size() == 1){
			AstTask astTask = new AstTask();
			astTask.setTaskApplication("spark");
			astTask.setTaskHandler("smsVoiceStatHandler");
			// The only parameter the statistics task receives is the month string.
			astTask.setTaskParams(fileNameMonth);
			astTask.setCreateDate(new Date());
			astTask.setExecuteDate(new Date());
			astTask.setStep(TaskConstants.TASK_STEP_INIT);
			AstHistTask astHistTask=new AstHistTask();
			UtilsEntity.copyEntity(astTask, astHistTask);
			
			// A failed save is logged and rethrown, so process() fails.
			try {
				astTask=taskService.saveTask(astTask);
				astHistTask.setBusinessId(astTask.getId());
				astHistTask.setOrgId(astTask.getId());
				taskService.saveHistTask(astHistTask);
				log.info(new StringBuilder("【短信语音】最后入库：").append(this.taskFile.getName()).append(",创建").append(fileNameMonth).append("-smsVoiceStatHandler任务").toString());
			} catch (Exception e) {
				log.info(new StringBuilder("【短信语音】创建").append(fileNameMonth).append("-smsVoiceStatHandler任务时出错").toString(),e); 
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		IOUtils.closeQuietly(br);
		if(rowArray != null){
			rowArray = null;
		}
		IOUtils.closeQuietly(this.out);
	}
	
	private String fileStorePath(){
		// Builds the partition path plus the file name without its last extension, so "ABC.123.Z"
		// is stored at base + "month=123/ABC.123".
		String pathStr = new StringBuilder(this.getFilePartitionPath()).append("/").append(this.taskFile.getName().substring(0, this.taskFile.getName().lastIndexOf("."))).toString();
		log.info(new StringBuilder("文件HDFS存储位置：").append(pathStr).toString());
		return pathStr;
	}
	
	@SuppressWarnings("resource")
	public static void main(String[] args) throws Exception {
		FileOutputStream out = null; 
		out = new FileOutputStream(new File("D:/DATA/sms_import_20180115.sql")); 
		String fileNames = "BI_9105_GROUP_MEM_SMS_CZ.201712.Z,BI_9105_GROUP_MEM_SMS_DG.201712.Z,BI_9105_GROUP_MEM_SMS_FS.201712.Z,BI_9105_GROUP_MEM_SMS_GZ.201712.Z,BI_9105_GROUP_MEM_SMS_HY.201712.Z,BI_9105_GROUP_MEM_SMS_HZ.201712.Z,BI_9105_GROUP_MEM_SMS_JM.201712.Z,BI_9105_GROUP_MEM_SMS_JY.201712.Z,BI_9105_GROUP_MEM_SMS_MM.201712.Z,BI_9105_GROUP_MEM_SMS_MZ.201712.Z,BI_9105_GROUP_MEM_SMS_QY.201712.Z,BI_9105_GROUP_MEM_SMS_SG.201712.Z,BI_9105_GROUP_MEM_SMS_ST.201712.Z,BI_9105_GROUP_MEM_SMS_SW.201712.Z,BI_9105_GROUP_MEM_SMS_SZ.201712.Z,BI_9105_GROUP_MEM_SMS_YF.201712.Z,BI_9105_GROUP_MEM_SMS_YJ.201712.Z,BI_9105_GROUP_MEM_SMS_ZH.201712.Z,BI_9105_GROUP_MEM_SMS_ZJ.201712.Z,BI_9105_GROUP_MEM_SMS_ZQ.201712.Z,BI_9105_GROUP_MEM_SMS_ZS.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_CZ.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_DG.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_FS.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_GZ.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_HY.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_HZ.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_JM.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_JY.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_MM.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_MZ.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_QY.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_SG.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_ST.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_SW.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_SZ.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_YF.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_YJ.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_ZH.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_ZJ.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_ZQ.201712.Z,BI_SN_CARD_GROUP_MEM_SMS_ZS.201712.Z";
		String []fileName = fileNames.split(",");
		String taskApplication = "cdr";
		String taskHandler = "cdrSmsVoiceImportHandler";
		String filePath = "/data/bi/sms_voice/data/";
		System.out.println(new StringBuilder("fileName.length:").append(fileName.length).toString());
		for (String namestr : fileName) {
			String insert1 = new StringBuilder("insert into ast_task(id,task_application,task_handler,task_params,create_date,execute_date,step) values(S_AST_TASK.NEXTVAL,'")
					.append(taskApplication).append("','").append(taskHandler).append("','").append(filePath).append(namestr).append("',sysdate,sysdate,'download');\r\n").toString();
			String insert2 = new StringBuilder("insert into ast_hist_task(id,task_application,task_handler,task_params,business_id,create_date,execute_date,org_id,step) values(S_AST_HIST_TASK.NEXTVAL,'")
					.append(taskApplication).append("','").append(taskHandler).append("','").append(filePath).append(namestr).append("',S_AST_TASK.CURRVAL,sysdate,sysdate,S_AST_TASK.CURRVAL,'download');\r\n").toString();
			String insert3 = "commit;\r\n";
			out.write(insert1.getBytes());
			out.write(insert2.getBytes());
			out.write(insert3.getBytes());
		}
		out.close();
	}
}
