/*
 * Decides which alarm files on the FTP server to download and, after each download, queues an
 * import task for it. filter accepts only names that match one of two patterns and whose version
 * suffix is strictly above the one stored for the name's prefix in a Redis sorted set.
 * downloadSucc raises that stored version once the task is saved. One Redis connection is obtained
 * when the bean is initialised and closed when it is destroyed, and both filter and downloadSucc
 * use it.
 */
package com.telnonor.alarm.dl.handler;

import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

@Component("biCardAlarmDownloadHandler")
public class BiCardAlarmDownloadHandler extends DownloadHandler {
	private static Logger log = LoggerFactory.getLogger(BiCardAlarmDownloadHandler.class);
	/** 通信超标提醒数据文件格式 */
	private static Pattern tjPattern = Pattern.compile("(PN|BOSS)_ITMMS_TJALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]");
	/** 流量超标提醒数据文件格式 */
	private static Pattern gprsPattern = Pattern.compile("(PN|BOSS)_ITMMS_GPRSALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]");

	private Jedis jedis;

	@Autowired
	private TaskService taskService;

	@PostConstruct
	public void init() {
		jedis = JredisClient.getConn();
	}

	@PreDestroy
	public void destory() {
		log.info("释放redis资源");
		JredisClient.closeConn(jedis);
	}

	@Override
	public boolean filter(FTPFile file) {
		Matcher tjMatcher = tjPattern.matcher(file.getName());
		Matcher gprsMatcher = gprsPattern.matcher(file.getName());
		// 判断文件名格式是否符合，不符合不下载，避免脏数据
		if (!tjMatcher.matches() && !gprsMatcher.matches()) {
			return false;
		}

		if (null == jedis) {
			log.error("连接redis发生异常！");
			return false;
		}
		// A prefix with no score in the set is rejected until it is seeded by hand, and so is any
		// version not strictly greater than the stored one.
		String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
		Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_ALARM_FILES, filePrefix);
		if (null == oldVersion) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}

		Double fileVersion = version(file);
		if (fileVersion > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void downloadSucc(FTPFile file) throws Exception {
		log.debug("文件{}下载成功！", file.getName());
		log.debug("设置文件{}入库任务！", file.getName());
		String path = getLocalPatch() + file.getName();

		AstTask astTask = new AstTask();
		astTask.setTaskApplication("alarm");
		// Any name not matching the TJ pattern gets the GPRS import handler.
		if (tjPattern.matcher(file.getName()).matches()) {
			astTask.setTaskHandler("biCardTjAlarmImportHandler");
		} else {
			astTask.setTaskHandler("biCardGprsAlarmImportHandler");
		}
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		AstHistTask astHistTask = new AstHistTask();
		// The history copy is made before saving, so it has no id yet. The saved task's id is then
		// set as both its businessId and orgId.
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			astTask = taskService.saveTask(astTask);
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错", e);
			e.printStackTrace();
			return;
		}
		String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
		// The version is recorded only after the task is saved. If saving the task fails, the error
		// is logged and nothing is recorded, so the same file passes filter again.
		jedis.zadd(Constants.ZKEYS_IOT_ALARM_FILES, version(file), filePrefix);
	}

	@Override
	public void downloadError(FTPFile file, String errorMessage) {
		log.error("文件：{} 下载失败！失败原因：{}", file.getName(), errorMessage);
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_ALARM_LOCAL_SRCPATH;
	}

	@Override
	public Double version(FTPFile file) {
		String fileName = file.getName();
		// The text after the first dot becomes the version. 14-digit integers fit a double
		// exactly, so the comparison in filter stays exact.
		return Double.parseDouble(fileName.substring(fileName.indexOf(".") + 1, fileName.length()));
	}

}
