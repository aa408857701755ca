/*
 * Loads a compressed, GBK-encoded, pipe-delimited monthly usage file into RptGprscdrMonthStat
 * rows. process first parses every non-blank line into an in-memory list, and only then inserts
 * the whole list through an iBatis batcher in batches of 500. Because parsing finishes before
 * inserting starts, a bad line anywhere stops the run before any row is inserted. cleanup closes
 * the reader and moves the source to backup only when no exception occurred, then drops the list.
 */
package com.telnonor.flow.exe.handler;

import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.flow.entity.RptGprscdrMonthStat;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("biSnCardMonthGprsImportHandler")
@Scope("prototype")
public class BiSnCardMonthGprsImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BiSnCardMonthGprsImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;
	BufferedReader br;
	private List<RptGprscdrMonthStat> entityList;
	String[] rowArray;
	String rowStr;
	File taskFile;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		// The list is created here, so process depends on prepare having run first.
		entityList=new ArrayList<RptGprscdrMonthStat>();
		// 获取task执行文件内容
		AstTask task = taskService.getTask(taskId);
		String filePath = task.getTaskParams();
		//获取input文件
		taskFile = new File(filePath);
	}

	@Override
	public void process() throws Exception {
		super.process();
		splitDataContent();
		insertData();
	}


	/**
	 * 数据切分
	 */
	@SuppressWarnings("resource")
	private void splitDataContent() throws UnsupportedEncodingException, FileNotFoundException, Exception {
		// 解压
		br =
			new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(taskFile)),"GBK"));
		RptGprscdrMonthStat entity;
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr))
				continue;
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			//拼接日期
			String statDate = rowArray[0];
			entity = new RptGprscdrMonthStat();
			// Column 0 is expected as yyyyMM, and a dash is inserted after the year, so 201602
			// becomes 2016-02. A value shorter than four characters throws.
			entity.setStatDate(statDate.substring(0, 4)+"-"+statDate.substring(4));
			entity.setMsisdn(rowArray[2]);
			entity.setMonthStreamMeasure(Double.parseDouble(rowArray[3]));
			// The same column 3 value fills both the monthly measure and the monthly total.
			entity.setTotalMonthStream(Double.parseDouble(rowArray[3]));
			entityList.add(entity);
		}
		
	}
	
	/**
	 * The no-argument update after the loop is the batcher's final call, covering rows left over
	 * after the last full batch of 500.
	 */
	private void insertData() throws Exception{
		IbatisBatcher batcher = new IbatisBatcher("insertRptGprscdrMonthStat", 500);
		batcher.setService(ibatisSearchService);
		for (RptGprscdrMonthStat bean : entityList) {
			batcher.update(bean);
		}
		batcher.update();
	}
	
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		// A failing close is swallowed, and only the reference is cleared, so cleanup goes on to
		// the backup step.
		if (br != null)
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		if (e == null) {
			// 备份数据源文件
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(
					Constants.BI_SN_CARD_GROUP_MEM_GPRS_SRCPATH,
					Constants.BI_SN_CARD_GROUP_MEM_GPRS_BACKPATH,
					taskFile.getName(), true);
		}
		if (rowArray != null)
			rowArray = null;
		if (CollectionUtils.isNotEmpty(entityList)) {
			entityList.clear();
			entityList = null;
		}
	}


	/**
	 * Prints the date reformatting that splitDataContent applies, using a sample value.
	 */
	public static void main(String[] args) {
		
		String testStr = "201602";
		System.out.println(testStr.substring(0, 4) + "-" +testStr.substring(4));
	}
	
}
