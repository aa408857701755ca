/*
 * Checks TaskEngine.run over a queue of AST_TASK rows, and the TaskService query and save rules
 * the handlers use. The task helper saves through saveTask so each row gets an ID; tests then run
 * the engine or query the service and read both task tables through jdbc. FailingTestHandler is a
 * prototype bean the engine finds by the name in TASK_HANDLER, and it records its task ID in the
 * static CLEANED list, which clean empties before each test.
 */
package com.telnonor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

/**
 * The task engine and the task service rules the handlers count on.
 */
public class TaskEngineTest extends DaqTestBase {

	/**
	 * Static so handler instances made by the container can report back to the test.
	 */
	static final List<Long> CLEANED = new ArrayList<Long>();

	/** A handler whose process fails, recording that cleanup ran. */
	@Component("failingTestHandler")
	@Scope("prototype")
	public static class FailingTestHandler extends AbstractDaqHandler {
		@Override
		public void process() throws Exception {
			// The base process runs first, then the throw, so the failure is logged at step
			// "process".
			super.process();
			throw new IllegalStateException("boom");
		}

		@Override
		public void cleanup(Throwable t) throws Exception {
			// Records only the task ID, so the test can check cleanup ran for the failing task.
			CLEANED.add(taskId);
		}
	}

	@Autowired
	private TaskEngine taskEngine;

	@Autowired
	private TaskService taskService;

	@Before
	public void clean() {
		// BSMode rows are removed too, since the engine would also run any pending ones left
		// there.
		jdbc.update("DELETE FROM AST_TASK WHERE TASK_APPLICATION IN ('BSMode', 'engineTest', 'engineTest2')");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION IN ('engineTest', 'engineTest2')");
		CLEANED.clear();
	}

	private AstTask task(String application, String handler, String params) {
		AstTask task = new AstTask();
		task.setTaskApplication(application);
		task.setTaskHandler(handler);
		task.setTaskParams(params);
		task.setCreateDate(new Date());
		return taskService.saveTask(task);
	}

	/**
	 * Three tasks in one run. The unknown handler ends as error with an END_DATE, and the failing
	 * one as error at step process with "boom" in REASON, its cleanup called and a history row
	 * whose BUSINESS_ID and ORG_ID are its ID. The BSMode import after them still succeeds and
	 * moves its file to the backup path, so one failure does not stop the queue.
	 */
	@Test
	public void failedTaskIsFinishedWithErrorAndTheNextOneStillRuns() throws Exception {
		String name = "IOT_M2M_BSMode_20240801_08_001.txt";
		File file = write(Constants.BSMODE_LOCAL_SRCPATH, name, "13800000009|1|20240801101010\n");
		AstTask unknown = task("BSMode", "noSuchHandler", "x");
		AstTask failing = task("BSMode", "failingTestHandler", "y");
		AstTask good = task("BSMode", "bSModeImportHandler", file.getPath());

		taskEngine.run();

		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM AST_TASK WHERE ID = ?", unknown.getId());
		assertEquals("error", row.get("STATE"));
		assertTrue(row.get("END_DATE") != null);
		row = jdbc.queryForMap("SELECT * FROM AST_TASK WHERE ID = ?", failing.getId());
		assertEquals("error", row.get("STATE"));
		assertEquals("process", row.get("STEP"));
		assertTrue(((String) row.get("REASON")).contains("boom"));
		assertEquals(failing.getId(), CLEANED.get(0));
		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_TASK WHERE ID = ?", String.class, good.getId()));
		assertEquals("error", jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE BUSINESS_ID = ? AND ORG_ID = ?",
				String.class, failing.getId(), failing.getId()));
		assertTrue(new File(Constants.BSMODE_LOCAL_BACKPATH, name).exists());
	}

	/**
	 * getTodoTasks returns the application's tasks with no END_DATE in the order they were saved,
	 * capped by its first argument: two of the four engineTest tasks, or one with a limit of 1.
	 */
	@Test
	public void todoTasksAreTheUnfinishedOnesOfTheApplication() {
		AstTask first = task("engineTest", "h", "1");
		AstTask second = task("engineTest", "h", "2");
		task("engineTest2", "h", "3");
		AstTask done = task("engineTest", "h", "4");
		done.setEndDate(new Date());
		taskService.updateTask(done);

		List<AstTask> todo = taskService.getTodoTasks(100, "engineTest");
		assertEquals(2, todo.size());
		assertEquals(first.getId(), todo.get(0).getId());
		assertEquals(second.getId(), todo.get(1).getId());
		assertEquals(1, taskService.getTodoTasks(1, "engineTest").size());
	}

	/**
	 * getHistTasks keeps only success rows of the application ended on or after the date. Of five
	 * rows only the first qualifies; the error, yesterday, null end date and other-application
	 * rows are dropped.
	 */
	@Test
	public void histTasksAreTheSuccessfulOnesEndedSinceTheDate() {
		// Midnight today, so rows ended earlier today still count.
		Date today = DateUtils.truncate(new Date(), java.util.Calendar.DATE);
		hist("engineTest", "success", new Date());
		hist("engineTest", "error", new Date());
		hist("engineTest", "success", DateUtils.addDays(today, -1));
		hist("engineTest", "success", null);
		hist("engineTest2", "success", new Date());

		List<AstHistTask> list = taskService.getHistTasks("engineTest", today);
		assertEquals(1, list.size());
		assertEquals("success", list.get(0).getState());
	}

	@Test
	public void histTaskIsUpdatedByTaskParamsOrAdded() {
		AstHistTask log = new AstHistTask();
		log.setTaskApplication("engineTest");
		log.setState("error");
		taskService.saveOrUpdateByTaskParams("file_a", log);
		log.setState("success");
		taskService.saveOrUpdateByTaskParams("file_a", log);
		taskService.saveOrUpdateByTaskParams("file_b", log);

		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_PARAMS = 'file_a'", String.class));
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'engineTest'", Integer.class).intValue());
		assertNull(taskService.getTask(-1L));
	}

	private void hist(String application, String state, Date endDate) {
		AstHistTask hist = new AstHistTask();
		hist.setTaskApplication(application);
		hist.setState(state);
		hist.setEndDate(endDate);
		taskService.saveHistTask(hist);
	}
}
