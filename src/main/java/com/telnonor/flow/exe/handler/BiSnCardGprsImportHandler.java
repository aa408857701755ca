/*
 * Imports one compressed, GBK-encoded, pipe-delimited file named by a task, and sends each
 * non-blank row to three sinks: a batched iBatis insert, a trimmed line in an HDFS file, and an
 * upsert through cardCdrInfoDao. prepare resolves the file and creates the HDFS month directory.
 * process streams the rows. cleanup closes both streams, then either deletes the HDFS file on
 * failure or moves the source file to the backup directory on success. The phases share the
 * reader, the HDFS stream and taskFile through fields, so prepare must run before the other two.
 */
package com.telnonor.flow.exe.handler;

import com.google.common.base.Joiner;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.flow.entity.CardCdrInfo;
import com.telnonor.hdfs.utils.HdfsUtils;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.rel.mongodb.dao.CardCdrInfoDao;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("biSnCardGprsImportHandler")
@Scope("prototype")
public class BiSnCardGprsImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BiSnCardGprsImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	CardCdrInfoDao cardCdrInfoDao;
	BufferedReader br;
	String[] rowArray;
	String rowStr;
	File taskFile;
	
	FSDataOutputStream out;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		// 获取task执行文件内容
		AstTask task = taskService.getTask(taskId);
		String path = task.getTaskParams();
		// taskFile must be set before the mkdir below, because getFileTempPath derives the month
		// from its name.
		taskFile = new File(path);
		HdfsUtils.mkdir(getFileTempPath());
	}

	@Override
	public void process() throws Exception {
		super.process();
		log.info("执行文件{}", taskFile.getName());
		splitDataContent();

	}


	/**
	 * 数据切分
	 */
	@SuppressWarnings("resource")
	private void splitDataContent() throws UnsupportedEncodingException, FileNotFoundException, Exception {
		// 解压
		br =
			new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(taskFile)),"GBK"));
		// 存储至HDFS
		out = HdfsUtils.createHDFSFile(fileStorePath());
		IbatisBatcher batcher = new IbatisBatcher("insertCardCdrInfo", 1000);
		batcher.setService(ibatisSearchService);
		// 重新构造HDFS文件
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr))
				continue;
			// splitPreserveAllTokens keeps empty fields, so "a||b" gives ["a","","b"] and column
			// indexes stay fixed. Columns up to index 10 are read, so a row with fewer than 11
			// fields throws and aborts the run.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				// Column 0 is a yyyyMMdd day, and it is used as both the start and end time.
				Date startTime = DateUtils.parseDate(rowArray[0].trim(),"yyyyMMdd");
				CardCdrInfo cardCdrInfo = new CardCdrInfo();
				cardCdrInfo.setStartTime(startTime);
				cardCdrInfo.setEndTime(startTime);
				cardCdrInfo.setMsisdn(rowArray[2]);
				// Each numeric column is parsed as a long, so a blank or non-numeric value throws
				// NumberFormatException.
				cardCdrInfo.setGprsDataAmount(Long.parseLong(rowArray[3]));
				cardCdrInfo.setGprs4GDataAmount(0L);
				cardCdrInfo.setVoiceDataAmount(Long.parseLong(rowArray[8]));
				cardCdrInfo.setSmsDataAmount(Long.parseLong(rowArray[9]));
				cardCdrInfo.setSmsDownAmount(Long.parseLong(rowArray[10]));
				cardCdrInfo.setSrcFileName(taskFile.getName());
				batcher.update(cardCdrInfo);
				
				// Passing "\n" as the last joined element makes each line end in "|\n". For
				// example, a row with date 20160229, msisdn M and amount 1024 becomes
				// "20160229|M|1024|0|\n".
				String hdfsRow = Joiner.on("|").join(rowArray[0],rowArray[2],rowArray[3],"0","\n");
				out.writeBytes(hdfsRow);
				com.telnonor.rel.mongodb.entity.CardCdrInfo cci = new com.telnonor.rel.mongodb.entity.CardCdrInfo();
				// The id joins the msisdn and the trimmed day, so repeated rows for the same card
				// and day upsert one entry rather than adding duplicates.
				cci.setId(rowArray[2] + rowArray[0].trim());
				cci.setStartTime(startTime);
				cci.setMsisdn(rowArray[2]);
				cci.setGprsDataAmount(Long.parseLong(rowArray[3]));
				cci.setGprs4GDataAmount(0L);
				// Characters 4 to 6 of the day pick the collection, so 20160229 goes to
				// cardCdrInfo02, and the same month of different years shares one collection.
				cci.setCollectionName("cardCdrInfo" + rowArray[0].trim().substring(4, 6));
				cardCdrInfoDao.upsert(cci);
		}
		
		//批量提交数据
		batcher.update();
		
	}

	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		IOUtils.closeQuietly(br);
		IOUtils.closeQuietly(out);
		// Deleting on failure and backing up on success are exclusive, so a failed source file
		// stays in place to be processed again.
		if (e != null)
			// 出现异常,删除hdfs上的文件
			HdfsUtils.deleteHDFSFile(fileStorePath());
		if (e == null) {
			// 只有在无异常的情况下才备份文件
			// 备份数据源文件
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(
					Constants.BI_SN_CARD_GROUP_MEM_GPRS_SRCPATH,
					Constants.BI_SN_CARD_GROUP_MEM_GPRS_BACKPATH,
					taskFile.getName(), true);
		}
		if (rowArray != null)
			rowArray = null;
	}

	
	/**
	 * Local helper that runs the same FileTools.moveAll call as cleanup, on one fixed sample file.
	 */
	public static void main(String[] args) throws IOException {
		String path="C:\\opt\\BiSnCardGprs\\data\\BI_SN_CARD_GROUP_MEM_GPRS.20160229.Z";
		FileTools.moveAll("C:\\opt\\BiSnCardGprs\\data\\","C:\\opt\\BiSnCardGprs\\backup\\","BI_SN_CARD_GROUP_MEM_GPRS.20160308.Z",true);
	}
	
	private String getFileTempPath() {
		return Constants.BI_CARD_GPRS_HDFS_SRCPATH + fileMonth() + "/temp";
	}

	private String fileMonth() {
		// Takes the text between the first and last dots and drops its last two characters. For
		// example, BI_SN_CARD_GROUP_MEM_GPRS.20160229.Z gives 20160229, which becomes 201602.
		return taskFile.getName().substring(taskFile.getName().indexOf(".") + 1, taskFile.getName().lastIndexOf(".") - 2);
	}

	private String fileStorePath() {
		// Strips only the last extension, so the example name is stored at the month temp
		// directory plus /BI_SN_CARD_GROUP_MEM_GPRS.20160229. Because the path depends only on the
		// name, the cleanup call resolves to the same file.
		String pathStr = getFileTempPath() + "/"
				+ taskFile.getName().substring(0, taskFile.getName().lastIndexOf("."));
		log.info("文件HDFS存储位置：" + pathStr);
		return pathStr;
	}
}
