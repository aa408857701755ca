/*
 * Runs the procedure statement callProcByDisPersonalPkg once, with no Redis work, and records the
 * outcome. process times the call, marks the AstHistTask success or error, and saves it from the
 * finally block through saveTaskLog.
 */
package com.telnonor.rel.exe.handler_separate;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("disPersonalPkgSeparateHandler")
@Scope("prototype")
public class DisPersonalPkgSeparateHandler extends AbstractDispatchHandler{
    private static Logger logger = LoggerFactory.getLogger(DisPersonalPkgSeparateHandler.class);

    @Autowired
    IbatisSearchService ibatisSearchService;
    @Autowired
    private TaskService taskService;

    /**
     * Parameters are ignored; the statement always gets an empty map.
     */
    @Override
    public void setParams(Map<String, String> params) {
        
    }

    /**
     * 调用存储过程 PROC_UPDATE_FORPKG_JOB
     * （1）个人套餐过期跑批
     * @throws Exception
     */
    @Override
    public void process() throws Exception {
        AstHistTask tasklog = new AstHistTask();//用来保存任务日志
        tasklog.setCreateDate(new Date());//任务创建时间
        try {
            logger.info("过期个人套餐处理，调用存储过程：PROC_UPDATE_FORPKG_JOB");
            Stopwatch sw = Stopwatch.begin();
            // The returned object is discarded; the call is made for the procedure's effect and
            // its timing.
            ibatisSearchService.queryForObject("callProcByDisPersonalPkg", new HashMap<String, Object>());
            logger.info("调用存储过程:PROC_UPDATE_FORPKG_JOB {} ms", sw.stop());
            tasklog.setState("success");//处理成功的日志
        } catch (Exception e) {
            // Passing the exception to the logger records its stack trace along with the message.
            logger.error("调用存储过程:PROC_UPDATE_FORPKG_JOB出错！", e);
            tasklog.setState("error");//处理错误的日志
            tasklog.setReason(e.getMessage());
        }finally{
            // Saving in finally writes the log even when an error that is not an Exception escapes
            // the catch; that error still propagates after the save.
            saveTaskLog(tasklog);
        }
    }
    /**
     * Sets the shared fields and this handler's component name, then saves; save failures are
     * logged and not rethrown.
     */
    private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());//结束时间
			
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("disPersonalPkgSeparateHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：disPersonalPkgSeparateHandler");
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}
	}
}
