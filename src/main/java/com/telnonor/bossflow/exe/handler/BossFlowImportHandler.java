/*
 * Turns one local text file into queue messages. prepare looks up the task by taskId and takes its
 * parameter string as the file path, so it must run before process. process then reads the file
 * line by line and publishes each non-blank line to the flowStat topic. Each message is prefixed
 * with a transaction id built from the file name and a running line count.
 */
package com.telnonor.bossflow.exe.handler;

import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.kafka.producer.MQ;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("bossFlowImportHandler")
@Scope("prototype")
public class BossFlowImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BossFlowImportHandler.class);

	@Autowired
	private TaskService taskService;
	
	@Autowired
	IbatisSearchService ibatisSearchService;
	
	File taskFile;
	BufferedReader br;
	FSDataOutputStream out;
	String rowStr;
	String[] rowArray;
	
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

		this.splitDataContent(taskFile);
	}
	
	private void splitDataContent(File taskFile) throws UnsupportedEncodingException, FileNotFoundException, Exception{
		// The file is decoded as GBK; the reader is kept in a field but closed by the finally
		// block below.
		this.br = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(taskFile)), "GBK"));
		try {
		String dateToSerialNumStr = dateToSerialNum(taskFile);
		// Counts only non-blank lines, so ids start at 1 and stay consecutive even when blank
		// lines are skipped.
		int i = 0;
		while ((this.rowStr = this.br.readLine()) !=null) {
			if(StringUtils.isBlank(this.rowStr)){
				continue;
			}
			i++;
			String tranId = new StringBuilder(dateToSerialNumStr).append("-").append(i).append("|").toString();
    		// With serial "abc" and a third kept line "x;y", the message is "abc-3|xy", because
    		// every semicolon in the row is removed.
    		String msg = new StringBuilder(tranId).append(this.rowStr.replace(";", "")).toString();
    		//发送至mq
			MQ.init();
			MQ.send("flowStat", msg);
		}
		} finally {
			this.br.close();
		}
	}
	
	/**
	 * Removes the literal texts "IOT_GPRS_" and ".txt" wherever they occur in the name, so
	 * "IOT_GPRS_abc.txt" gives "abc".
	 */
	private String dateToSerialNum(File taskFile){
		return taskFile.getName().replace("IOT_GPRS_", "").replace(".txt", "");
	}
	
	public static void main(String[] args) {
		
	}
}
