/*
 * Accepts only files named PN_ITMMS_MONTHFEE_ with a version newer than the one held for their
 * name prefix in the same Redis sorted set that the single-card handler reads and writes, so a
 * version stored by either handler is the baseline for the other. Once a file is downloaded, it
 * saves an import task for bossItmmsMFImportHandler and a history row, and only then records the
 * version. Versions are read from between the first and last dot of names carrying an extension. A
 * Jedis connection opened in init and closed in destory is shared by filter and downloadSucc.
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
 * 下载BOSS_IOT卡月租费信息
 *
 */
@Component("bossMonthFeeDownloadHandler")
public class BossMonthFeeDownloadHandler  extends DownloadHandler {

	private static Logger log = LoggerFactory.getLogger(BossMonthFeeDownloadHandler.class);
	private static String FILE_PREFIX2 = "PN_ITMMS_MONTHFEE_"; // ITMMS文件规格格式
	/**
	 * Obtained in init; filter answers false for all files while it is null.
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
		// The directory constant is concatenated with no separator added, so it must end in one;
		// this path is what the import task receives.
		String path = getLocalPatch() + file.getName();
		// 2.1新增AST_TASK，无论之前是否生成过
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("bill");
		astTask.setTaskHandler("bossItmmsMFImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		AstHistTask astHistTask = new AstHistTask();
		// Copied before saving, so the history row's business and org ids are both set below from
		// the saved task's id.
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
		// zadd replaces the score of an existing member. This runs only after the task is saved,
		// so a failed save lets the file through the filter again.
		jedis.zadd(Constants.ZKEYS_IOT_BILL_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
			// Only this prefix is checked here, while the single-card handler also accepts it, so
			// both judge these files against the same sorted-set entry.
			if(file.getName().startsWith(FILE_PREFIX2)){
				if (jedis == null) {
					log.error("连接redis发生异常！");
					return false;
				}
				// 注意，IOT文件的版本管理粒度是到每个文件的，所以此处不是固定KEY
				String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
				Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_BILL_FILES, filePrefix);//老文件版本号
				// A prefix with no stored score is refused until a starting version is placed in
				// the set by hand.
				if (oldVersion == null) {//首次下载
					log.warn("请手动初始化版本:{}", file.getName());
					return false;
				}
				Double version = version(file);//新文件版本号
				// Only a strictly higher version passes; an equal one returns false.
				if (version > oldVersion) {
					log.debug("通过，即将下载...");
					return true;
				} else {
					return false;
				}
			}else{
				return false;
			}
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_MONTH_BILL_LOCAL_SRCPATH;
	}

	@Override
	public Double version(FTPFile file) {
		// Version is the text between the first and last dot, 20170818142413 for the name in the
		// comment below; a name with a single dot gives an end index below the start, so substring
		// throws.
		String fileName = file.getName();
        //PN_ITMMS_MONTHFEE_CZ.20170818142413.unl
        return Double.parseDouble(fileName.substring(fileName.indexOf(".")+1,fileName.lastIndexOf(".")));
	}
	
	public static void main(String[] args) {
	    // Prints the same slice version takes, without the Double conversion.
	    String fileName = "PN_ITMMS_MONTHFEE_CZ.20170818142413.unl";
	    System.out.println(fileName.substring(fileName.indexOf(".")+1,fileName.lastIndexOf(".")));
    }

}
