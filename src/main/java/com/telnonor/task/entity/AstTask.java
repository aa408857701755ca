/*
 * Mutable bean for one task row; TaskEngine reads taskHandler to find the handler and writes step,
 * state, reason and endDate when the task finishes.
 */
package com.telnonor.task.entity;

import java.util.Date;

/**
 * 任务表 AST_TASK：结束时间为空的行为待执行任务
 */
public class AstTask {

	private Long id;
	private String taskApplication;
	/**
	 * Name of a Spring bean that must be a DefaultTaskHandler, such as bSModeImportHandler in the
	 * tests.
	 */
	private String taskHandler;
	/**
	 * saveOrUpdateByTaskParams matches history rows on this value, which its comment calls the
	 * file name.
	 */
	private String taskParams;
	private Date createDate;
	private Date executeDate;
	private Date endDate;
	private String step;
	private String state;
	/**
	 * Null on success; on failure at most 1000 characters of the throwable's class name and
	 * message.
	 */
	private String reason;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTaskApplication() {
		return taskApplication;
	}

	public void setTaskApplication(String taskApplication) {
		this.taskApplication = taskApplication;
	}

	public String getTaskHandler() {
		return taskHandler;
	}

	public void setTaskHandler(String taskHandler) {
		this.taskHandler = taskHandler;
	}

	public String getTaskParams() {
		return taskParams;
	}

	public void setTaskParams(String taskParams) {
		this.taskParams = taskParams;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getExecuteDate() {
		return executeDate;
	}

	public void setExecuteDate(Date executeDate) {
		this.executeDate = executeDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
