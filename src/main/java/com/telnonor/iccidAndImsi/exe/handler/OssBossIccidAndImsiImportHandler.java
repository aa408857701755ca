/*
 * Imports one pipe-delimited MSISDN/ICCID/IMSI file into the database, then may run a merge stored
 * procedure. prepare must run first, because it resolves the file path from the task's parameters
 * into taskFile. process then reads that file line by line and feeds the batched insert
 * "insertIccidImsiInfo". The reader and row fields are shared across the lifecycle methods so that
 * cleanup can close the stream. On success, cleanup also moves the file to the backup directory.
 */
package com.telnonor.iccidAndImsi.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.iccidAndImsi.entity.IccidAndImsiInfo;
import com.telnonor.task.entity.AstHistTask;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, which the mutable per-run fields below
 * depend on.
 */
@Component("ossBossIccidAndImsiImportHandler")
@Scope("prototype")
public class OssBossIccidAndImsiImportHandler extends AbstractDaqHandler {

	private static Logger log = LoggerFactory.getLogger(OssBossIccidAndImsiImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;

	/**
	 * Per-run parsing state, opened in importIccidAndImsiInfo and released in cleanup.
	 */
	private BufferedReader br;
	private String[] rowArray;
	private String rowStr;

	private File taskFile;

	@Override
	public void prepare() throws Exception {
		super.prepare();

		AstTask task = taskService.getTask(taskId);
		// The task's parameter string is used directly as the path of the file to import.
		String path = task.getTaskParams();
		taskFile = new File(path);
	}

	@Override
	public void process() throws Exception {
		super.process();

		// 解析导入信息
		importIccidAndImsiInfo();
		// 调用存储过程
		callDBProcedure("ossCallIccidImsiMergeProcedure", "PACK_CDR_STAT.PROC_ICCID_IMSI_INFO_MERGE");
		
	}

	private void importIccidAndImsiInfo() throws UnsupportedEncodingException, FileNotFoundException, Exception {
		// 当文件名含.Z时，使用UncompressInputStream
		if (taskFile.getName().indexOf(".Z") > -1) {
			br = new BufferedReader(
					new InputStreamReader(new UncompressInputStream(new FileInputStream(taskFile)), "UTF-8"));
		} else {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "UTF-8"));
		}

		// Rows are queued 1000 per batch, and the argument-less update after the loop is called
		// once to submit whatever remains.
		IbatisBatcher batcher = new IbatisBatcher("insertIccidImsiInfo", 1000);
		batcher.setService(ibatisSearchService);

		String msisdn = null;
		String iccid = null;
		String imsi = null;
		while ((rowStr = br.readLine()) != null){
			if (StringUtils.isBlank(rowStr) ) {
				continue;
			}

			// Empty fields are kept, so "13800000000||" splits into three tokens with blank ICCID
			// and IMSI and is still imported; columns past the third are ignored.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if (rowArray.length < 3) {
				log.info("BOSS-ICCID、IMSI信息：列数必须为3：{}", rowStr);
				continue;
			}
			msisdn=rowArray[0].trim();
			// Only the MSISDN must be non-blank; blank ICCID or IMSI values are stored as they
			// are.
			if (StringUtils.isBlank(msisdn)) {
				log.info("BOSS-ICCID、IMSI信息：成员号码为空：{}", rowStr);
				continue;
			}
			iccid=rowArray[1].trim();
			imsi=rowArray[2].trim();

			IccidAndImsiInfo info = new IccidAndImsiInfo();
			info.setImsi(imsi);
			info.setIccid(iccid);
			info.setMsisdn(msisdn);

			batcher.update(info);
		}
		batcher.update();

	}

	private void callDBProcedure(String sqlName, String procedureName) throws Exception {
		// The procedure runs only when today's history holds exactly 20 "iccidAndImsi" tasks and
		// exactly one such task is still pending (at most 100 are fetched); otherwise it is
		// silently skipped.
		List<AstHistTask> histList = taskService.getHistTasks("iccidAndImsi", DateUtils.parseDate(DateUtils.getCurrDate(), "yyyyMMdd"));
		List<AstTask> taskList = taskService.getTodoTasks(100, "iccidAndImsi");
		if(histList.size()== 20 && taskList.size()==1){
			Map<String, Object> dataParam = new HashMap<String, Object>();
			// Both outputs start as null and are read back from the returned map.
			dataParam.put("errCode", null);
			dataParam.put("errDes", null);

			log.info(new StringBuilder().append("iccidAndImsi入库，开始调用存储过程：").append(procedureName)
					.toString());
			Stopwatch sw = Stopwatch.begin();
			Map<String, Object> resultMap = ibatisSearchService.queryForObject(sqlName, dataParam);
			Object errCode = resultMap.get("errCode");
			// A null errCode becomes the string "null", and parseInt then throws
			// NumberFormatException instead of the custom error.
			if (Integer.parseInt(String.valueOf(errCode)) != 0) {
				log.error(new StringBuilder().append("存储过程").append(procedureName)
						.append("调用出错").toString());
				throw new Exception(new StringBuilder().append("存储过程").append(procedureName).append("执行错误：")
						.append(resultMap.get("errDes")).toString());
			}
			log.info(new StringBuilder().append("调用存储过程").append(procedureName)
					.append("耗时 {} ms").toString(), Long.valueOf(sw.stop()));
		}
		
		
	}

	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);

		// Close failures are swallowed so that the backup step below still runs.
		if (br != null) {
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}

		if (e == null) {
			log.debug("备份文件{}", taskFile.getName());
			// The file is moved by name from the configured source directory, not from the
			// directory of the path held in taskFile.
			FileTools.moveAll(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, Constants.COMMON_ICCID_IMSI_LOCAL_BACKPATH, taskFile.getName(),
					true);
		}

		if (rowArray != null) {
			rowArray = null;
		}
	}

	public static void main(String[] args) throws IOException {
		String statMonth = "20160400";
		// Prints 8, then the first six characters "201604".
		System.out.println(statMonth.length());
		statMonth = statMonth.substring(0, 6);
		System.out.println(statMonth);
	}

}
