/*
 * Imports one compressed, GBK-encoded, pipe-delimited daily usage file into HDFS and MongoDB.
 * prepare reads the local path from the task and makes sure the HDFS temp directory for the file's
 * month exists, switching to the backup filesystem once if the primary rejects the call. process
 * streams the rows, writing the first four fields of each to one HDFS file and upserting a
 * CardCdrInfo into a collection named by month. cleanup closes both streams, then either deletes
 * the HDFS file after an error or moves the local file to the backup directory.
 */
package com.telnonor.flow.exe.handler;

import com.google.common.base.Joiner;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.hdfs.utils.HdfsUtils;
import com.telnonor.rel.mongodb.dao.CardCdrInfoDao;
import com.telnonor.rel.mongodb.entity.CardCdrInfo;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.ipc.StandbyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 卡流量数据导入HDFS与mongodb（日粒度）
 * 
 */
@Component("biCardGprsImportHandler")
@Scope("prototype")
public class BiCardGprsImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BiCardGprsImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	private CardCdrInfoDao cardCdrInfoDao;
	
	/**
	 * Set in prepare; fileMonth and fileStorePath derive their paths from its name, so they need
	 * prepare to have run.
	 */
	File taskFile;
	BufferedReader br;
	String[] rowArray;
	String rowStr;
	FSDataOutputStream out;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		// 解析获取待处理的文件
		AstTask task = taskService.getTask(taskId);
		String path = task.getTaskParams();
		// 解析获取待处理的文件
		this.taskFile = new File(path);
		try {
			// On RemoteException or StandbyException, the handler switches filesystems and retries
			// mkdir once; a second failure propagates.
			HdfsUtils.mkdir(getFileTempPath());
		} catch (RemoteException remoteException) {
			HdfsUtils.switchToBackUpFileFileSystem();
			HdfsUtils.mkdir(getFileTempPath());
		} catch (StandbyException standbyException) {
			HdfsUtils.switchToBackUpFileFileSystem();
			HdfsUtils.mkdir(getFileTempPath());
		}
	}
	
	@Override
	public void process() throws Exception {
		super.process();
		log.info("执行文件{}", taskFile.getName() );
		insertData();
	}
	
	private void insertData() throws UnsupportedEncodingException, FileNotFoundException, Exception{
		br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(this.taskFile)), "GBK"));
		out = HdfsUtils.createHDFSFile(fileStorePath());
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr)) {
				continue;
			}
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			//mongodb
			Date startTime = DateUtils.parseDate(rowArray[0].trim(), "yyyyMMdd");
			//hdfs
			String hdfsRow = Joiner.on("|").join(rowArray[0],rowArray[1],rowArray[2],rowArray[3], "\n");
			out.writeBytes(hdfsRow);
			//存入mongodb
			CardCdrInfo info = new CardCdrInfo();
			// The id is the number followed by the date, so rerunning the same file overwrites the
			// same documents instead of duplicating them.
			info.setId(rowArray[1] + rowArray[0]);
			info.setStartTime(startTime);
			info.setMsisdn(rowArray[1]);
			// Blank amounts are stored as 0; any other non-numeric text throws and aborts the
			// import.
			info.setGprsDataAmount(StringUtils.isBlank(rowArray[2]) ? 0 : Long.parseLong(rowArray[2]));
			info.setGprs4GDataAmount(StringUtils.isBlank(rowArray[3]) ? 0 : Long.parseLong(rowArray[3]));
			// Characters 4 to 6 of the date are the month, e.g. 20160307 gives cardCdrInfo03.
			info.setCollectionName("cardCdrInfo" + rowArray[0].trim().substring(4, 6));
			cardCdrInfoDao.upsert(info);
		}
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		IOUtils.closeQuietly(br);
		if(rowArray != null){
			rowArray = null;
		}
		IOUtils.closeQuietly(out);
		// After a failure, the partially written HDFS file is deleted so that a retry starts
		// clean.
		if(e != null){
			HdfsUtils.deleteHDFSFile(fileStorePath());
		}
		if(e == null){
			log.info("备份文件{}", taskFile.getName());
			// Only a successful run moves the source file to the backup directory.
			FileTools.moveAll(Constants.COMMON_DAY_FLOW_LOCAL_SRCPATH, Constants.COMMON_DAY_FLOW_LOCAL_BACKPATH, taskFile.getName(), true);
		}
	}
	
	/**
	 * Prints the store file name, the month and the path separator derived from a sample file
	 * name.
	 */
	public static void main(String[] args) throws Exception {
		File taskFile = new File("C:\\opt\\BiSnCardGprs\\data\\BI_SN_CARD_GROUP_MEM_GPRS.20160307.Z");
		//目标文件名,对应为BI_SN_CARD_GROUP_MEM_GPRS.20160307
		System.out.println(taskFile.getName().substring(0, taskFile.getName().lastIndexOf(".")));
		//文件月份,为201603
		System.out.println(taskFile.getName().substring(taskFile.getName().indexOf(".")+1, taskFile.getName().lastIndexOf(".")-2));
		//文件分隔符
		System.out.println(File.separator);
		
	}
	
	private String getFileTempPath(){
		return Constants.BI_CARD_GPRS_HDFS_SRCPATH  + fileMonth()+"/temp";
	}
	
	private String fileMonth(){
		// Takes the text after the first '.' and drops the last two characters before the final
		// '.'; BI_SN_CARD_GROUP_MEM_GPRS.20160307.Z gives 201603.
		return this.taskFile.getName().substring(this.taskFile.getName().indexOf(".")+1, this.taskFile.getName().lastIndexOf(".")-2);
	}
	
	private String fileStorePath(){
		// Removes only the final extension, e.g.
		// .../201603/temp/BI_SN_CARD_GROUP_MEM_GPRS.20160307.
		String pathStr = getFileTempPath()+"/"+taskFile.getName().substring(0, taskFile.getName().lastIndexOf("."));
		log.info("文件HDFS存储位置："+pathStr);
		return pathStr;
	}
}
