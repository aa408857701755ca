package com.telnonor.indicator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.TaskEngine;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import redis.clients.jedis.Jedis;

/**
 * What the indicator file tests share: a file fetched by a download poll, and the tasks of one application run
 * by the engine.
 */
public abstract class IndicatorTestBase extends DaqTestBase {

	protected static final String FTP_ROOT = "/tmp/daq/ftp";

	@Autowired
	protected TaskEngine taskEngine;

	@Autowired
	protected TaskService taskService;

	/**
	 * Puts the file on the FTP server, seeds its family with {@code seed} in {@code zkey} (or leaves it unseeded
	 * when null), runs the handler's poll and returns the version stored afterwards; the family and file are
	 * removed again.
	 */
	protected Double download(DownloadHandler handler, String zkey, String family, Double seed, String name,
			String content) throws Exception {
		write(FTP_ROOT, name, content);
		Jedis jedis = JredisClient.getConn();
		try {
			if (seed != null) {
				jedis.zadd(zkey, seed, family);
			}
			handler.download();
			return jedis.zscore(zkey, family);
		} finally {
			jedis.zrem(zkey, family);
			JredisClient.closeConn(jedis);
			new File(FTP_ROOT, name).delete();
		}
	}

	/** The unfinished tasks of the application, as the engine sees them. */
	protected List<AstTask> todo(String application) {
		return taskService.getTodoTasks(10, application);
	}

	/** Runs the unfinished tasks of one application through the engine, as its poll does. */
	protected void runTasks(String application) {
		for (AstTask task : todo(application)) {
			taskEngine.execute(task);
		}
	}

	/** Inserts a task for the file, as an operator may, and returns it. */
	protected AstTask task(String application, String handler, File file) {
		AstTask task = new AstTask();
		task.setTaskApplication(application);
		task.setTaskHandler(handler);
		task.setTaskParams(file.getPath());
		return taskService.saveTask(task);
	}

	protected String state(Long taskId) {
		return jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE ID = ?", String.class, taskId);
	}

	protected int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args).intValue();
	}

	protected Map<String, Object> row(String sql, Object... args) {
		return jdbc.queryForMap(sql, args);
	}

	protected static void clean(String... folders) throws Exception {
		for (String folder : folders) {
			FileUtils.deleteDirectory(new File(folder));
		}
	}

	protected void assertFetched(String folder, String name, String application, String handler) {
		assertEquals(true, new File(folder, name).exists());
		List<AstTask> tasks = todo(application);
		assertEquals(1, tasks.size());
		assertEquals(handler, tasks.get(0).getTaskHandler());
		assertEquals(new File(folder, name).getPath(), new File(tasks.get(0).getTaskParams()).getPath());
	}
}
