/*
 * Each operation is one or two IbatisSearchDao calls that name a mapped statement and pass either
 * the entity or a map of named parameters.
 */
package com.telnonor.task.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

/**
 * 任务服务：AST_TASK、AST_HIST_TASK 的 iBATIS 实现
 */
@Service("taskService")
public class TaskServiceImpl implements TaskService {

	@Autowired
	private IbatisSearchDao ibatisSearchDao;

	@Override
	public AstTask getTask(Long id) {
		return ibatisSearchDao.queryForObject("getTask", id);
	}

	@Override
	public AstTask saveTask(AstTask task) {
		ibatisSearchDao.insertObject("insertTask", task);
		// Returns the argument itself, not a reloaded row.
		return task;
	}

	@Override
	public void updateTask(AstTask task) {
		ibatisSearchDao.updateObject("updateTask", task);
	}

	@Override
	public void saveHistTask(AstHistTask histTask) {
		ibatisSearchDao.insertObject("insertHistTask", histTask);
	}

	@Override
	public void saveOrUpdateByTaskParams(String taskParams, AstHistTask histTask) {
		// Overwriting taskParams makes the update match on this value and makes a fallback insert
		// store it too.
		histTask.setTaskParams(taskParams);
		// Zero updated rows means none matched, so the history row is inserted instead; the first
		// call for a file inserts and later ones update.
		if (ibatisSearchDao.updateObject("updateHistTaskByTaskParams", histTask) == 0) {
			saveHistTask(histTask);
		}
	}

	@Override
	public List<AstTask> getTodoTasks(int size, String application) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("size", size);
		param.put("application", application);
		return ibatisSearchDao.queryList("getTodoTasks", param);
	}

	@Override
	public List<AstHistTask> getHistTasks(String application, Date date) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("application", application);
		param.put("date", date);
		// State is fixed to success, so failed history rows are never returned.
		param.put("state", TaskConstants.TASK_STATE_SUCCESS);
		return ibatisSearchDao.queryList("getHistTasks", param);
	}
}
