/*
 * Copies an uncompressed, UTF-8, pipe-delimited file to HDFS, prefixing each non-blank line with
 * the source file name and a running line number. No database is written. prepare derives the
 * month from the file name and creates that month's HDFS temp directory. storeDatas streams the
 * rows out. cleanup closes both streams and deletes the HDFS file if an exception occurred. It
 * then moves the source file to backup whether or not processing failed.
 */
package com.telnonor.flow.exe.handler;

import com.google.common.base.Joiner;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.hdfs.utils.HdfsUtils;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("bossMonthPkGprsImportHandler")
@Scope("prototype")
public class BossMonthPkGprsImportHandler extends AbstractDaqHandler{
	private static Logger log = LoggerFactory.getLogger(BossMonthPkGprsImportHandler.class);
	@Autowired
	private TaskService taskService;
	private String month;
	private String fileName;
	File taskFile;
	BufferedReader br;
	String[] rowArray;
	String rowStr;
	FSDataOutputStream out; 
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		// 获取task执行文件内容
		AstTask task = taskService.getTask(taskId);
		String path = task.getTaskParams();
		taskFile = new File(path);
		// month must be set before getFileTempPath is called below, since that method reads this
		// field rather than the name.
		month = fileMonth();
		fileName = taskFile.getName();
		
		HdfsUtils.mkdir(getFileTempPath());
	}
	
	@Override
	public void process() throws Exception {
		super.process();
		log.info("执行文件{}", taskFile.getName());
		storeDatas();

	}

	private void storeDatas() throws UnsupportedEncodingException, FileNotFoundException, Exception {
		br =new BufferedReader(new InputStreamReader(new FileInputStream(taskFile),"UTF-8"));
		// 存储至HDFS
		out = HdfsUtils.createHDFSFile(fileStorePath());
		// lineNo counts only lines that are written, because blank lines are skipped before the
		// increment. Numbering therefore starts at 1 among non-blank lines.
		int lineNo = 1 ;
		// 重新构造HDFS文件
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr))
				continue;
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			//存储至HDFS
			String hdfsRow =
				Joiner.on("|").join(fileName,lineNo,rowArray[0],
					rowArray[1],rowArray[2],rowArray[3],rowArray[4],rowArray[5],rowArray[6],"\n");
			out.writeBytes(hdfsRow);
			lineNo++;
		}
			
	
	}

	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		IOUtils.closeQuietly(br);
		if (rowArray != null)
			rowArray = null;
		IOUtils.closeQuietly(out);
		if (e != null)
			// 出现异常,删除hdfs上的文件
			HdfsUtils.deleteHDFSFile(fileStorePath());
		// 备份数据源文件
		log.info("备份文件{}", taskFile.getName());
		// This move happens even after a failure, so a failed file is not left in the source
		// directory to be picked up again.
		FileTools.moveAll(
				Constants.BOSS_PACKAGE_FLOW_LOCAL_SRCPATH,
				Constants.BOSS_PACKAGE_FLOW_LOCAL_BACKPATH,
				taskFile.getName(), true);
		
	}

	public static void main(String[] args) throws Exception {
		
		String fileName = "WLW_TC_FLOW_200_20161214001.unl";
		// Prints the eight characters after the last underscore, 20161214, which is the same slice
		// fileDay takes.
		System.out.println(fileName.substring(fileName.lastIndexOf("_")+1,fileName.lastIndexOf("_")+9));
	}
	
	/**
	 * 根据文件名获取文件存放的月路径
	 */
	private String getFileTempPath() {
		return Constants.BOSS_CARD_GPRS_HDFS_SRCPATH + month + "/temp";
	}

	/**
	 * 根据文件名获取文件月份: yyyyMM
	 */
	private String fileMonth() {
		// Takes six characters after the last underscore. For example,
		// WLW_TC_FLOW_200_20161214001.unl gives 201612, while a name too short after its last
		// underscore throws StringIndexOutOfBoundsException.
		return taskFile.getName().substring(
				taskFile.getName().lastIndexOf("_")+1, taskFile.getName().lastIndexOf("_")+7);
	}

	/**
	 * 根据文件名获取文件日期: yyyyMMdd
	 */
	@SuppressWarnings("unused")
	private String fileDay() {
		return taskFile.getName().substring(
				taskFile.getName().lastIndexOf("_")+1, taskFile.getName().lastIndexOf("_")+9);
	}
	
	/**
	 * 文件要存储的位置
	 */
	private String fileStorePath(){
		// The full file name, extension included, becomes the HDFS file name under the month temp
		// directory.
		String pathStr = getFileTempPath() + "/"+fileName;
		log.info("文件HDFS存储位置：" + pathStr);
		return pathStr;
	}

}
