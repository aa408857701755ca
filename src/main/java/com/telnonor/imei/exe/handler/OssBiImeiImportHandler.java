/*
 * Loads a pipe-delimited, GBK-encoded IMEI file, whose path comes from the task's parameters, into
 * a temporary table in batches. prepare resolves the file, process reads and inserts each valid
 * row, and cleanup closes the reader and, only when no error was passed in, moves the file by name
 * from the configured IMEI source directory to the backup directory. The reader and current-row
 * fields are instance state so cleanup can reach them, and prototype scope gives each lookup its
 * own instance.
 */
package com.telnonor.imei.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.imei.entity.ImeiInfo;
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
import java.util.Date;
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
 * 
 * <p>Description: 全量IMEI信息导入(BI生成)</p>
 * 
 */
@Component("ossBiImeiImportHandler")
@Scope("prototype")
public class OssBiImeiImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(OssBiImeiImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;
	
	private BufferedReader br;       //IMEI文件BufferedReader对象
	private String[] rowArray;		//IMEI文件行分割后的数组
	private String rowStr;			//IMEI文件行的字符串
	private File taskFile; 			//任务参数中指定的IMEI文件
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		// The task's parameter string is used unchanged as the file path, and prepare must run
		// before process because importImeiInfo reads taskFile.
		AstTask task = taskService.getTask(taskId);
		String path = task.getTaskParams();
		taskFile = new File(path);
		
	}

	@Override
	public void process() throws Exception {
		super.process();
		// 全量IMEI信息导入逻辑
		importImeiInfo();
	}

	private void importImeiInfo() throws UnsupportedEncodingException, FileNotFoundException, Exception {
		// The name only has to contain ".Z" somewhere, not end with it, to choose the
		// decompressing stream; both branches decode as GBK.
		if(taskFile.getName().indexOf(".Z")>-1){
			br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(taskFile)), "GBK"));
		}else{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "GBK"));
		}
		// Rows go to insertImeiInfoToTemp one at a time through update(row), with a batch size of
		// 1000; the argumentless update() follows once the last row has been passed in.
		IbatisBatcher batcher = new IbatisBatcher("insertImeiInfoToTemp",1000);
		batcher.setService(ibatisSearchService);
		String msisdn = null;
		String imei = null;
		Date day = null;
		
		while((rowStr=br.readLine())!=null){
			try {
				ImeiInfo imeiInfo = new ImeiInfo();
				if(StringUtils.isBlank(rowStr)){
					continue;
				}
				// splitPreserveAllTokens keeps empty fields, so "20160401||x" gives three tokens
				// with a blank second one, which the number check rejects; columns after the third
				// are ignored.
				rowArray=StringUtils.splitPreserveAllTokens(rowStr,"|");
				if(rowArray.length<3){
					log.info("BI-IMEI信息：列数必须为3：{}", rowStr);
					continue;
				}
				// A date not in yyyyMMdd form throws here, and the catch below logs the row and
				// goes on to the next.
				day = DateUtils.parseDate(rowArray[0].trim(), "yyyyMMdd");
				
				msisdn=rowArray[1].trim();
					
				if(StringUtils.isBlank(msisdn)){
					log.info("BI-IMEI信息：成员号码为空：{}", rowStr);
					continue;
				}
				
				imei = rowArray[2].trim();
				// Only a 14-character value gets a check digit appended; any other length is
				// stored unchanged.
				if(imei.length()==14){
					imei = get15iImei(rowArray[2].trim());
				}
				if(StringUtils.isBlank(imei)){
					log.info("BI-IMEI信息：imei为空：{}", rowStr);
					continue;
				}
				
				imeiInfo.setImei(imei);
				imeiInfo.setStat_date(day);
				imeiInfo.setMsisdn(msisdn);
				batcher.update(imeiInfo);
				
			} catch (Exception e) {
				// Any failure on a row, such as a non-digit in a 14-character IMEI, is logged and
				// that row skipped, so one bad line does not stop the import.
				logger.error(new StringBuilder("BI-IMEI信息,解析行信息出错,当前行：").append(rowStr).toString());
				logger.error(e.getMessage());
			}			
		}
		batcher.update();
	}
	
	/**
	 * 
	 * @Title: callDBProcedure
	 * @Description: 调用存储过程
	 * @param sqlName sql名称
	 * @param procedureName 存储过程名称                                                                
	 */
	private void callDBProcedure(String sqlName,String procedureName) throws Exception {
		//判断导入的BI_IMEI标签数据是否完整，不完整不进行跑批
		List<AstHistTask> histList = taskService.getHistTasks("imei",DateUtils.parseDate(DateUtils.getCurrDate(), "yyyyMMdd"));
		List<AstTask> taskList = taskService.getTodoTasks(100, "imei");
		// The procedure runs only when today's history holds exactly 20 imei tasks and exactly one
		// imei task is still to do.
		if(histList.size() == 20 && taskList.size() == 1){
			Map<String,Object> dataParam=new HashMap<String,Object>();
			// Both keys start as null and are read back from the returned map; an errCode other
			// than 0 raises an exception carrying errDes.
			dataParam.put("errCode", null);
			dataParam.put("errDes", null);
			log.info(new StringBuilder("BI_IMEI入库，开始调用存储过程：").append(procedureName).toString());
			Stopwatch sw = Stopwatch.begin();
			Map<String,Object> resultMap=ibatisSearchService.queryForObject(sqlName, dataParam);
			Object errCode = resultMap.get("errCode");
			if(Integer.parseInt(String.valueOf(errCode))!=0){
				log.error(new StringBuilder("存储过程").append(procedureName).append("调用出错").toString());
				throw new Exception(new StringBuilder("存储过程").append(procedureName)
						.append("执行错误：").append(resultMap.get("errDes")).toString());
			}
			log.info(new StringBuilder("调用存储过程").append(procedureName).append("耗时 {} ms").toString(), sw.stop());
		}
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		if(br != null){
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		if(e == null) {
			// 任务成功,备份DAQ输入文件
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(Constants.COMMON_IMEI_LOCAL_SRCPATH,Constants.COMMON_IMEI_LOCAL_BACKPATH,taskFile.getName(),true);
		}
		if(rowArray != null){
			rowArray = null;
		}
	}
	
	/**
	 * 
	 * @Title: get15iImei
	 * @Description: 将14位imei 扩展到15位
	 * @param imeiString 14位imei
	 * @return 追加校验位后的15位imei
	 */
	private String get15iImei(String imeiString){
		// Luhn check digit: each digit at an even index is added as is, each at an odd index is
		// doubled and reduced by 9 when 10 or more. For 49015420323751 the sum is 52, 52 % 10 = 2,
		// so 8 is appended, giving 490154203237518. Each pass reads two digits, so the length must
		// be even.
		char[] imeiChar = imeiString.toCharArray();
		
		int resultInt = 0;
		for (int i = 0; i < imeiChar.length; i++) {
			int a = Integer.parseInt(String.valueOf(imeiChar[i]));
			i++;
			final int temp = Integer.parseInt(String.valueOf(imeiChar[i])) * 2;
			final int b = temp < 10 ? temp : temp - 9;
			resultInt += a + b;
		}
		resultInt %= 10;
		resultInt = resultInt == 0 ? 0 : 10 - resultInt;
		
		return new StringBuilder(String.valueOf(imeiString)).append(resultInt).toString();
	}
	
	public static void main(String[] args) throws IOException {
		String statMonth = "20160400" ;
		System.out.println(statMonth.length());
		statMonth = statMonth.substring(0, 6);
		System.out.println(statMonth);
	}
}
