/*
 * String values stored in the task tables' application, step and state columns.
 */
package com.telnonor.task.utils;

/**
 * 任务常量：应用、步骤、状态
 */
public class TaskConstants {

	/** 订单关系文件入库的任务应用 */
	public static final String ORDEREL_TASK = "orderRel";

	public static final String TASK_STEP_DOWNLOAD = "download";
	public static final String TASK_STEP_INIT = "init";
	public static final String TASK_STEP_PROCESS = "process";
	public static final String TASK_STEP_PROCEDURE = "procedure";

	/**
	 * TaskEngine itself writes only the success and error states; processing is not set there.
	 */
	public static final String TASK_STATE_PROCESSING = "processing";
	public static final String TASK_STATE_SUCCESS = "success";
	public static final String TASK_STATE_ERROR = "error";
}
