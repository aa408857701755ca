/*
 * Handles the daily M2M_GRPSUBS_ and M2M_GRPMEM_ files and the M2M_PERSON_ and M2MALL_PERSON_
 * files. Each name prefix gets a version in the sorted set ZKEYS_BOSS_ORDER_REL_FILES, read and
 * written through one Jedis connection the bean holds from init to destory. filter admits a file
 * only if the connection exists, its prefix has a stored score, and the name's timestamp is
 * larger. downloadSucc saves an AstHistTask for bossDayOrderInfoImportHandler, then writes the
 * file's timestamp as the new score under the same prefix.
 */
package com.telnonor.boss.dl.handler;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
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

/**
 文件名称：
 M2M号码级变更信息表(M2M_PERSON)：M2M_PERSON_XX_YYYYMMDDHHMI.NNNN if month: M2MALL_PERSON
 M2M群日全量成员信息查询结果集(M2M.GRPMEM)：M2M_GRPMEM_XX_YYYYMMDDHHMISS.NNNN
 M2M群日全量号码信息查询结果集(M2M.GRPSUBS)：M2M_GRPSUBS_XX_YYYYMMDDHHMISS.NNNN
 */
@Component("bossPNDayGroupInfoDownloadHandler")
public class BossPNDayGroupInfoDownloadHandler extends DownloadHandler{
	
	private static Logger log = LoggerFactory.getLogger(BossPNDayGroupInfoDownloadHandler.class);
	
	private static String FILE_PREFIX1 = "M2M_GRPSUBS_";
	private static String FILE_PREFIX2 = "M2M_GRPMEM_";
	private static String FILE_PREFIX3 = "M2M_PERSON_";
	private static String FILE_PREFIX4 = "M2MALL_PERSON_";
	
	/**
	 * Set only in init. filter and downloadSucc both use this one connection.
	 */
	private Jedis jedis;
	
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init() {
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destory() {
		JredisClient.closeConn(jedis);
	}
	
	@Override
	public void downloadError(FTPFile file, String reason) {
		log.error(new StringBuilder("文件").append(file.getName()).append("下载失败：").append(reason).toString());
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());
		
		//9.增加下载任务
		log.debug("记录文件{}下载日志！",file.getName());
		AstHistTask astHistTask = new AstHistTask();
		astHistTask.setTaskApplication(TaskConstants.ORDEREL_TASK);
		astHistTask.setTaskHandler("bossDayOrderInfoImportHandler");
		astHistTask.setTaskParams(file.getName());
		astHistTask.setCreateDate(new Date());
		astHistTask.setExecuteDate(new Date());
		astHistTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astHistTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		try {
			// The version is written only after this save. A failed save is logged, and the file
			// does not count as downloaded.
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstHistTask时出错", e);
			e.printStackTrace();
			return;
		}
		//8.记录版本
		String filePrefix = file.getName().substring(0, file.getName().lastIndexOf("_"));
		// zadd overwrites the member's score on this bean's own connection, whereas the 9105
		// handlers go through the JredisClient helpers.
		jedis.zadd(Constants.ZKEYS_BOSS_ORDER_REL_FILES, version(file),filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		//1、判断文件名称是否符合规则
		if(!file.getName().startsWith(FILE_PREFIX1) && !file.getName().startsWith(FILE_PREFIX2) && !file.getName().startsWith(FILE_PREFIX3)  && !file.getName().startsWith(FILE_PREFIX4)) {
			return false;
		}
		
		//2、查看对应文件的持久化版本是多少
		if (jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}
		String filePrefix = file.getName().substring(0, file.getName().lastIndexOf("_"));
		Double oldVersion = jedis.zscore(Constants.ZKEYS_BOSS_ORDER_REL_FILES, filePrefix);
		// Null means the prefix has never been seeded in the set, so its files wait until a
		// version is set by hand.
		if (oldVersion == null) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}
		
		//3、判断待筛选版本是否大于已持久化版本
		Double version = version(file);
		// The check is strictly greater, so a file whose timestamp equals the stored score, such
		// as the one last recorded, is skipped.
		if (version > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_ORDER_REL_LOCAL_DOWNPATH;
	}
	
	/**
	 * Returns the segment between the last "_" and the last "." as a double, for example
	 * 20170112175563.0 for the sample in main. A name with no "." or with a non-numeric segment
	 * throws.
	 */
	public Double version(FTPFile file) {
		String str = file.getName();
		return Double.parseDouble(str.substring(str.lastIndexOf("_") + 1, str.lastIndexOf(".")));
	}
	
	/**
	 * Prints "M2MALL_PERSON_758" and then 2.0170112175563E13, the version as Double prints it.
	 */
	public static void main(String[] args) {
		String fileName = "M2MALL_PERSON_758_20170112175563.0000";
		System.out.println(fileName.substring(0, fileName.lastIndexOf("_")));
		System.out.println(Double.parseDouble(fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."))));
	}
}
