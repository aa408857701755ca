/*
 * Persistence contract for tasks and their history rows; TaskEngine uses it to fetch pending work
 * and record each outcome.
 */
package com.telnonor.task.service;

import java.util.Date;
import java.util.List;

import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;

/**
 * 任务服务
 */
public interface TaskService {

	AstTask getTask(Long id);

	/** 保存任务，返回带主键的任务 */
	AstTask saveTask(AstTask task);

	/**
	 * TaskEngine calls it once per task, after setting the final step, state, reason and end date.
	 */
	void updateTask(AstTask task);

	void saveHistTask(AstHistTask histTask);

	/** 按任务参数（文件名）更新日志，没有则新增 */
	void saveOrUpdateByTaskParams(String taskParams, AstHistTask histTask);

	/** 应用下未结束的任务，按主键顺序，最多 size 条 */
	List<AstTask> getTodoTasks(int size, String application);

	/** 应用下在 date 及以后成功结束的历史任务 */
	List<AstHistTask> getHistTasks(String application, Date date);
}
