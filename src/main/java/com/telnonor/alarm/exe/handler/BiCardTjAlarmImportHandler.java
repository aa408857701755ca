/*
 * Reads a pipe-delimited GBK file named by a task, turns each valid row into a service-stop alarm,
 * upserts it into a month-named MongoDB collection, posts it to the group code's configured URL,
 * and then batch-inserts all records through iBATIS. prepare derives the number-pool flag,
 * timestamp and area code from the file name. process then parses, upserts and pushes row by row
 * before the batch insert. cleanup closes the reader and backs up the file only on success. The
 * reader, row buffers and record list are fields shared across these calls.
 */
package com.telnonor.alarm.exe.handler;

import com.telnonor.alarm.entity.TjAlarm;
import com.telnonor.alarm.util.HttpPostRequest;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.rel.mongodb.dao.CardTjAlarmInfoDao;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *【业务卡停机告警信息导入mongodb】
 * @ClassName: BiCardTjAlarmImportHandler 
 */
@Component("biCardTjAlarmImportHandler")
@Scope("prototype")
public class BiCardTjAlarmImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BiCardTjAlarmImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;//ibatis 搜索服务接口
	@Autowired
	CardTjAlarmInfoDao cardTjAlarmInfoDao;
	/**
	 * 行读取
	 */
	BufferedReader br;
	/**
	 * 信息列表
	 */
	private List<TjAlarm> alarmList = null;
	/**
	 * 每行数据格式数组
	 */
	String[] rowArray;
	/**
	 * 每行数据内容
	 */
	String rowStr;
	
	/*源数据文件*/
	File taskFile;
	//是否PN
	String isPN = null;
	//告警时间
	String alarmTime = null;
	//集团编码对应的集团区域编码  由任务接口传入，限定任务文件必须是某一区域的号码如:PN_ITMMS_TJALARM_XX.20160418002706
	String areaCode = null;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
	    alarmList = new ArrayList<TjAlarm>();
	    
		// The task's parameter string is the path of the source file.
		AstTask task = taskService.getTask(this.taskId);
		String path = task.getTaskParams();
		// For PN_ITMMS_TJALARM_XX.20160418002706, the prefix before the first underscore gives
		// isPN = PN. The part after the first dot gives alarmTime = 20160418002706, and the part
		// between the last underscore and the first dot gives areaCode = XX.
		taskFile = new File(path);
		//获取号码池标识
		isPN = taskFile.getName().split("_")[0];
		//告警时间
		alarmTime = taskFile.getName().substring(taskFile.getName().indexOf(".")+1, taskFile.getName().length());
	    //集团编码所对应的集团区域编码  PN_ITMMS_TJALARM_XX.20160418002746
		areaCode =  taskFile.getName().substring(taskFile.getName().lastIndexOf("_")+1, taskFile.getName().indexOf("."));
	}
	
	@Override
	public void process() throws Exception {
		// The batch insert runs only after every row has been upserted and pushed, so an exception
		// while reading leaves earlier upserts and pushes in place but inserts nothing.
		super.process();
        //拆分具体的数据内容
		splitDataContent();
		//数据批量入库
		insertData(alarmList);
	}
	
	/**
	 * 拆分源数据文件中的数据内容
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	private void splitDataContent() throws UnsupportedEncodingException, FileNotFoundException, Exception{
		//查询集团编码区域及其对应的推送URL,以供告警信息推送之用
		Map<String, Object> dataParam = new HashMap<>();
		dataParam.put("areaId", areaCode);
		// The URLs for this area are read once into a map keyed by group code and reused for every
		// row.
		Map<String, Object> resultMap = ibatisSearchService.queryForMap("queryEcCodeUrlInfoByArea", dataParam, "EC_CODE", "URL");
        
		// The reader lives in a field so cleanup can close it after a failure too.
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile),
						"GBK"));
		//临时变量 
		String ecCode = null, productCode = null, msisdn = null, alarmType = null;
		TjAlarm alarm = null;
		while ((rowStr = br.readLine()) != null) {
			if(StringUtils.isBlank(rowStr)){continue;}
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			// Empty fields are kept, so positions stay fixed. Six columns are required even though
			// only the first four are read, and a row with five columns is skipped.
			if(rowArray.length<6){log.info("成员停机告警信息：列数必须为6：{}", rowStr);continue;}
			//获取源文件中的字段信息
			ecCode = rowArray[0].trim();//集团编号
			// The first four fields must each be non-blank after trimming, or the row is logged
			// and skipped.
			if(StringUtils.isBlank(ecCode)){log.info("成员停机告警信息：集团编码为空：{}", rowStr);continue;}
			productCode = rowArray[1].trim();//产品编码
			if(StringUtils.isBlank(productCode)){log.info("成员停机告警信息：产品编码为空：{}", rowStr);continue;}
			msisdn = rowArray[2].trim();//手机号码
			if(StringUtils.isBlank(msisdn)){log.info("成员停机告警信息：手机号码为空：{}", rowStr);continue;}
			alarmType = rowArray[3].trim();//告警类型
			if(StringUtils.isBlank(alarmType)){log.info("成员停机告警信息：告警类型为空：{}", rowStr);continue;}
			
			/*业务卡停机告警信息入库*/
			alarm = new TjAlarm();
			// The timestamp comes from the file name, so repeated numbers in one file produce
			// equal ids.
			alarm.setId(msisdn+alarmTime);//主键（号码+告警时间）
			alarm.setEcCode(ecCode);//集团编码
			alarm.setProductCode(productCode);//产品编码
			alarm.setMsisdn(msisdn);//手机号码
			alarm.setAlarmType(alarmType);//告警类型
			// Every stop alarm gets the same fixed content text, and this text is also what the
			// push sends as alarmContent.
			alarm.setAlarmContent("停机告警");//告警内容
			// With alarmTime 20160418002706, statDate is 2016-04, alarmTime is parsed as
			// 2016-04-18 00:27:06, and the collection is TjAlarmInfo04. The collection is keyed by
			// month only, so years share it.
			alarm.setStatDate(alarmTime.substring(0, 4)+"-" +alarmTime.substring(4, 6));//统计月份
			alarm.setAlarmTime(DateUtils.parseDate(alarmTime, "yyyyMMddHHmmss"));
			alarm.setCollectionName("TjAlarmInfo"+alarmTime.trim().substring(4, 6));
			// Only the exact prefix "PN" yields 1.
			if(isPN.equals("PN")){
				alarm.setIsPN(1);//是否PN
			}else{
				alarm.setIsPN(0);//是否PN
			}
			cardTjAlarmInfoDao.upsert(alarm);//实时入mongodb
			//告警实时推送
			String url = resultMap.containsKey(ecCode)? resultMap.get(ecCode).toString().trim() : null;
			if (url != null && !url.equals("")) {
				// 设置请求的参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("msisdn",msisdn));
				params.add(new BasicNameValuePair("alarmType",alarmType));
				params.add(new BasicNameValuePair("alarmContent",alarm.getAlarmContent()));
				params.add(new BasicNameValuePair("alarmTime",alarmTime));
				boolean result = HttpPostRequest.httpPost(url, params);
				if(result){
					log.info("集团编码{}告警推送成功",ecCode);
				}else{
					log.error("集团编码{}告警推送失败",ecCode);
				}
			} else {
				log.error("告警推送失败，未找到集团编码{}对应的URL",ecCode);
			}
			alarmList.add(alarm);
		}
	}
	
    /**
     * 数据批量入库
     * @param alarmList
     * @throws Exception
     */
	private void insertData(List<TjAlarm> alarmList) throws Exception {
		// Records go to the insertCardTjAlarmInfo statement one by one, then one no-argument
		// update call follows, even when the list is empty.
		IbatisBatcher batcher = new IbatisBatcher("insertCardTjAlarmInfo", 1000);
		batcher.setService(ibatisSearchService);
        for (TjAlarm entity : alarmList) {
            batcher.update(entity);
        }
        batcher.update();
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		// The later close is a repeat, and closing a closed BufferedReader again has no effect.
		IOUtils.closeQuietly(br);// 关闭读入流
	    if (br != null) {
	          try{br.close();}catch(IOException ioe){br = null;}
	    }
	    // On success, the file is moved by name from the common source path to the backup path;
	    // after a failure it is not moved.
	    if(e == null){//执行成功才备份文件，执行失败不备份
	    	log.debug("备份文件{}",taskFile.getName());
			FileTools.moveAll(Constants.COMMON_ALARM_LOCAL_SRCPATH, Constants.COMMON_ALARM_LOCAL_BACKPATH,taskFile.getName(), true);
		}
	    if (rowArray != null) {rowArray = null;}
	    // A list with no entries is left as is, not nulled.
	    if (CollectionUtils.isNotEmpty(alarmList)) {alarmList.clear();alarmList = null;}
	}

	public List<TjAlarm> getAlarmList() {
		return alarmList;
	}

	public void setAlarmList(List<TjAlarm> alarmList) {
		this.alarmList = alarmList;
	}
	
	/**
	 * Prints the values prepare would take from a sample name: PN, then 20160604002746, then the
	 * statDate form 2016-06.
	 */
	public static void main(String[] args) throws Exception {
		File taskFile = new File("C:\\opt\\Alarm\\data\\PN_ITMMS_GPRSALARM_FS.20160604002746");		
		System.out.println(taskFile.getName().split("_")[0]);
		System.out.println(taskFile.getName().substring(taskFile.getName().indexOf(".")+1, taskFile.getName().length()));		
		String str="20160604002746";
		System.out.println(str.substring(0, 4)+"-" +str.substring(4, 6));	
		
	}
}
