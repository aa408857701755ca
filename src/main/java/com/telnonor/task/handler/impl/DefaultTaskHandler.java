/*
 * Base handler whose hooks do nothing by default, so a subclass overrides only the stages it
 * needs.
 */
package com.telnonor.task.handler.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import com.telnonor.base.Base;

/**
 * 任务处理器基类：任务引擎设置 taskId 后依次调用 prepare、process，失败时调用 onException，最后总是调用 cleanup
 */
public class DefaultTaskHandler {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/** 当前执行的任务主键 */
	protected Long taskId;

	/** 当前步骤，任务结束时记入任务表 */
	private String step;

	public void prepare() throws Exception {
	}

	public void process() throws Exception {
	}

	/**
	 * Whatever this throws is only logged by TaskEngine.
	 */
	public void onException(Throwable t) {
		logger.error("任务" + taskId + "执行出错", t);
	}

	public void cleanup(Throwable t) throws Exception {
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public ApplicationContext getApplicationContext() {
		return Base.getApplicationContext();
	}
}
