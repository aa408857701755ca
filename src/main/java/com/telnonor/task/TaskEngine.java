/*
 * Runs each configured application's pending tasks one by one on the caller's thread. execute
 * looks up the handler bean the task names, drives it through prepare and process, routes any
 * throwable to onException, and always calls cleanup with the outcome; finish then saves the
 * result and inserts a history copy.
 */
package com.telnonor.task;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.telnonor.base.Base;
import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.handler.impl.DefaultTaskHandler;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

/**
 * 任务引擎：轮询配置中各应用未结束的任务，交给 task_handler 指定的处理器执行，结束后记入任务表与历史表
 */
@Component("taskEngine")
public class TaskEngine {

	private static Logger log = LoggerFactory.getLogger(TaskEngine.class);

	@Autowired
	private TaskService taskService;

	@Value("${task.applications}")
	private String applications;

	@Value("${task.batchSize}")
	private int batchSize;

	public void run() {
		for (String application : StringUtils.split(applications, ',')) {
			for (AstTask task : taskService.getTodoTasks(batchSize, application.trim())) {
				execute(task);
			}
		}
	}

	public void execute(AstTask task) {
		Throwable error = null;
		DefaultTaskHandler handler = null;
		try {
			// A bean that is not a DefaultTaskHandler throws ClassCastException here and leaves
			// handler null, so the task ends as an error with its own step kept.
			handler = (DefaultTaskHandler) Base.getSpringObject(task.getTaskHandler());
			handler.setTaskId(task.getId());
			handler.prepare();
			handler.process();
		} catch (Throwable t) {
			error = t;
			log.error("任务" + task.getId() + "执行失败", t);
			if (handler != null) {
				try {
					handler.onException(t);
				} catch (Throwable e) {
					log.error("任务" + task.getId() + "异常处理出错", e);
				}
			}
		} finally {
			if (handler != null) {
				try {
					handler.cleanup(error);
				} catch (Throwable e) {
					log.error("任务" + task.getId() + "清理出错", e);
				}
			}
		}
		// finish sits outside the try, so a failure while saving escapes execute and stops run for
		// the remaining tasks.
		finish(task, handler == null ? task.getStep() : handler.getStep(), error);
	}

	private void finish(AstTask task, String step, Throwable error) {
		task.setStep(step);
		task.setState(error == null ? TaskConstants.TASK_STATE_SUCCESS : TaskConstants.TASK_STATE_ERROR);
		task.setReason(error == null ? null : StringUtils.left(String.valueOf(error), 1000));
		task.setEndDate(new Date());
		taskService.updateTask(task);
		AstHistTask histTask = new AstHistTask();
		UtilsEntity.copyEntity(task, histTask);
		// A null id lets the insert give the history row its own key, while businessId and orgId
		// both point back to the task.
		histTask.setId(null);
		histTask.setBusinessId(task.getId());
		histTask.setOrgId(task.getId());
		taskService.saveHistTask(histTask);
	}
}
