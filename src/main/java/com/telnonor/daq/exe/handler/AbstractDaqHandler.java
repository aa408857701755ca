/*
 * Sets the task step to init in prepare and to process in process, so subclasses calling super
 * record their progress.
 */
package com.telnonor.daq.exe.handler;

import com.telnonor.task.handler.impl.DefaultTaskHandler;
import com.telnonor.task.utils.TaskConstants;

public class AbstractDaqHandler extends DefaultTaskHandler {
	
	@Override
	public void prepare() throws Exception{
		setStep(TaskConstants.TASK_STEP_INIT);
	}
	
	
	@Override
	public void process() throws Exception{
		setStep(TaskConstants.TASK_STEP_PROCESS);
	}
}
