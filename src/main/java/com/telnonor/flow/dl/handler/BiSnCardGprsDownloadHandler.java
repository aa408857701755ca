/*
 * Picks up daily member-traffic files that have one fixed prefix and a date, and downloads only
 * those dated later than the single version stored in Redis under that prefix. It then queues an
 * import task for biSnCardGprsImportHandler and advances the stored version. The Jedis connection
 * is opened after construction, closed before destruction, and shared by filter and downloadSucc.
 * The history record's business id combines the month of the file date with a ten-day period
 * number.
 */
package com.telnonor.flow.dl.handler;

import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

@Component("biSnCardGprsDownloadHandler")
public class BiSnCardGprsDownloadHandler extends DownloadHandler {

private static Logger log = LoggerFactory.getLogger(BiSnCardGprsDownloadHandler.class);
	
	private static String FILE_PREFIX = "BI_SN_CARD_GROUP_MEM_GPRS";
	private Jedis jedis;
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init(){
		jedis = JredisClient.getConn();     // 获取Redis
	}
	
	
	@PreDestroy
	public void destory(){
		log.info("释放redis资源");
		JredisClient.closeConn(jedis);
	}
	
	/**
	 * BI_SN_CARD_GROUP_MEM_GPRS.20160226.Z  
	 * @param file
	 * @return
	 */
	@Override
	public boolean filter(FTPFile file) {
		
		// The prefix is 25 characters, so a length of 36 leaves exactly enough room for a dot, an
		// eight-digit date and ".Z".
		if(file.getName().length()==36&&file.getName().startsWith(FILE_PREFIX)){    //文件名长度和前缀
			/**
			 * 版本对比
			 */
			if(jedis == null){
				log.error("连接redis发生异常！");
				return false;
			}
			
			// Always reads the FILE_PREFIX member, so every accepted file advances the same single
			// version.
			Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_FLOW_FILES, FILE_PREFIX);  //redis中存储的版本
			if(oldVersion == null){
				log.warn("请初始化版本！！！");
				return false;
			}else{
				Double version = version(file);
				// A file whose date equals the stored one is refused, so a recorded file is not
				// downloaded twice.
				if(version > oldVersion){  //新的大于旧的
					log.debug("通过，即将下载...");     //新文件版本比redis中的大，就通过，准备下载
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 设置版本号，导入服务器成功后
	 */
	@Override
	public void downloadSucc(FTPFile file) throws Exception {
		log.info("文件{}下载成功！",file.getName());
		
		String path = getLocalPatch() + file.getName();
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("flow");
		astTask.setTaskHandler("biSnCardGprsImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		
		try {
			astTask = taskService.saveTask(astTask);
			
			// intValue turns 2.0160226E7 back into the digits 20160226, with no decimal part.
			String version = new StringBuilder().append(version(file).intValue()).toString();  //文件名的日期 int
			
			// For 20160211 the month is 02 and day 11 falls in region 2, so the text "022" parses
			// to the id 22.
			long businessId = Long.parseLong(new StringBuilder().append(getMonth(version)).append(getRegion(version)).toString());
			log.info("文件：{}，bussinessId：{}",file.getName(),businessId);
			astHistTask.setBusinessId(businessId);//business_id
			
			
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错",e);
			e.printStackTrace();
			return;
		}
		// Reached only when the task was saved; a failed save returns in the catch above, so the
		// version is not stored and the file passes the filter again.
		jedis.zadd(Constants.ZKEYS_IOT_FLOW_FILES, version(file), FILE_PREFIX);
	}

	@Override
	public void downloadError(FTPFile file, String errorMessage) {
		log.error("文件：{} 下载失败！失败原因：{}",file.getName(),errorMessage);
		
	}

	
	@Override
	public String getLocalPatch() {
		return Constants.BI_SN_CARD_GROUP_MEM_GPRS_SRCPATH;
	}
	
	public Double version(FTPFile file){
		String fileName = file.getName();
		// Reads the text between the first and last dots as a double, for example 20160226 from
		// BI_SN_CARD_GROUP_MEM_GPRS.20160226.Z.
		return Double.parseDouble(fileName.substring(fileName.indexOf(".")+1, fileName.lastIndexOf(".")));
	}
	
	
	/**
	 * Mx 月，
	 * @param version  20160211 , type:int
	 * @return  02
	 */
	private String getMonth(String version){
		return version.substring(4, 6);
	}
	
	/**
	 * 1:1~10
	 * 2:11~20
	 * 3:others
	 * @param version
	 */
	private String getRegion(String version){ 
		String day = version.substring(6, 8);
		int intDay = Integer.parseInt(day);
		// Day 20 gives 19/10+1 = 2, and day 31 gives 4, which returns "3" through the default.
		int intRegion = (intDay - 1) / 10 + 1;  // 1：日期1~10
		
		switch (intRegion) {
		case 1:
			return "1";
		case 2:
			return "2";
		default:
			return "3";
		}
	}
	
	/**
	 * Prints the date text cut from a sample name, which is 20160226.
	 */
	public static void main(String[] args) {
		String s = "BI_SN_CARD_GROUP_MEM_GPRS.20160226.Z";
		String returnValue = s.substring(s.indexOf(".") + 1,s.lastIndexOf("."));
		System.out.println(returnValue);
	}
}
