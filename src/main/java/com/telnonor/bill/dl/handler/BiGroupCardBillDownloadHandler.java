/*
 * Selects group monthly-fee files named BOSS_ITMMS_EC_MONTHFEE_ or PN_ITMMS_EC_MONTHFEE_ whose
 * version beats the one stored for their name prefix in the group sorted set. After a download, it
 * records an import task for biGroupBillImportHandler with a history row, and only once both are
 * saved does it store the file's version. filter and downloadSucc share a single Jedis connection
 * that init opens and destory closes. version reads the number after the first dot.
 */
package com.telnonor.bill.dl.handler;

import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * 下载ITMMS集团用户卡月租费信息
 */
@Component("biGroupCardBillDownloadHandler")
public class BiGroupCardBillDownloadHandler  extends DownloadHandler {

	private static Logger log = LoggerFactory.getLogger(BiGroupCardBillDownloadHandler.class);
	private static String FILE_PREFIX1 = "BOSS_ITMMS_EC_MONTHFEE_"; // ITMMS文件规格格式
	private static String FILE_PREFIX2 = "PN_ITMMS_EC_MONTHFEE_"; // ITMMS文件规格格式
	/**
	 * Opened in init and released in destory; filter rejects every file while it is null.
	 */
	private Jedis jedis;
	@Autowired
	private TaskService taskService;
	List<Object> ecList = null;
	@PostConstruct
	public void init() {
		jedis = JredisClient.getConn();
	}
	@PreDestroy
	public void destory() {
		JredisClient.closeConn(jedis);
	}
	@Override
	public void downloadError(FTPFile file, String message) {
		System.out.println("downloadError");

	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());
		// 2、设置文件入库任务
		log.debug("设置文件{}入库任务！", file.getName());
		// Plain concatenation, so the local directory constant must end with a separator; the
		// resulting path is passed to the import task as its parameters.
		String path = getLocalPatch() + file.getName();
		// 2.1新增AST_TASK，无论之前是否生成过
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("bill");
		astTask.setTaskHandler("biGroupBillImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		// The task is stored at the download step with a success state.
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		AstHistTask astHistTask = new AstHistTask();
		// The history entity is copied before the task is saved, so both of its ids are set
		// afterwards to the id of the task returned by saveTask.
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			astTask = taskService.saveTask(astTask);// 保存任务
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);// 保存任务历史
		} catch (Exception e) {
			log.info("保存AstTask时出错", e);
			e.printStackTrace();
			return;
		}
		// 1、设置ZKEYS，记录已下载版本
		String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
		// Group versions live in their own sorted set, apart from the single-card files. zadd
		// replaces an existing score. This runs only after the task is saved, so a failed save
		// lets the file through the filter again.
		jedis.zadd(Constants.ZKEYS_IOT_GROUP_BILL_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		// Every file offered is logged, whatever its name.
		log.debug("正在过滤文件：{}", file.getName());
			if (file.getName().startsWith(FILE_PREFIX1) || file.getName().startsWith(FILE_PREFIX2)) {
				if (jedis == null) {
					log.error("连接redis发生异常！");
					return false;
				}
				// 注意，IOT文件的版本管理粒度是到每个文件的，所以此处不是固定KEY
				String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
				Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_GROUP_BILL_FILES, filePrefix);//老文件版本号
				// No score yet means the prefix was never initialised, and the file is skipped
				// until a starting version is added to the set manually.
				if (oldVersion == null) {//首次下载
					log.warn("请手动初始化版本:{}", file.getName());
					return false;
				}
				Double version = version(file);//新文件版本号
				// Strictly greater: a file whose version equals the stored one is treated as
				// expired, so re-uploading the same version is not fetched again.
				if (version > oldVersion) {
					log.debug("通过，即将下载...");
					return true;
				} else {
					log.debug("已过期，无需下载！");
					return false;
				}
			}
			else{
				log.debug("文件：{} 格式不正确！", file.getName());
				return false;
			}
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_MONTH_BILL_LOCAL_SRCPATH;
	}

	@Override
	public Double version(FTPFile file) {
		String fileName = file.getName();
		// Parses the whole tail after the first dot, so NAME.20170818142413 gives
		// 20170818142413.0, and any extra suffix after the number makes parseDouble throw
		// NumberFormatException.
		return Double.parseDouble(fileName.substring(fileName.indexOf(".") + 1, fileName.length()));
	}
	
	public static void main(String[] args) {
		
	}

}
