/*
 * Runs the second stage of the member import for the current calendar month: first the snapshot
 * procedure, then the statistics procedure. Each call throws with the procedure's error text when
 * errCode is non-zero, so the statistics step does not run after a failed snapshot.
 */
package com.telnonor.pool.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * @Description 集团流量池成员信息：调用存储过程
 * 
 */
@Component("biFluxPoolMemProcedureHandler")
@Scope("prototype")
public class BiFluxPoolMemProcedureHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BiFluxPoolMemProcedureHandler.class);
	
	@Autowired
    private TaskService taskService;
	
	@Autowired
	IbatisSearchService ibatisSearchService;
	
	private AstTask task;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
        // 从数据库查询出任务实例（包括任务参数，范围）
        task = taskService.getTask(taskId);
	}
	@Override
	public void process() throws Exception {
		super.process();
		
		//调用存储过程，更新专网专号集团流量池成员快照表
		callDBProcedure("updateFluxPoolMemSnapShootPro","PACK_FLUX_POOL_STAT.PROC_FLUX_POOL_MEM_SNAPSHOOT");
		
		//调用存储过程，统计专网专号集团流量池成员信息
		callDBProcedure("updateFluxPoolMemStatPro","PACK_FLUX_POOL_STAT.PROC_FLUX_POOL_MEM_STAT");
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
	}
	
	/**
	 * inStatMonth is formatted from the system clock as yyyy-MM on each call, so a run in March
	 * passes the year followed by "-03"; errCode and errDes go in as null and come back as output
	 * values in the returned map.
	 */
	private Map<String, Object> callDBProcedure(String sqlName,String procedureName) throws Exception{
		//存储过程参数
		Map<String, Object> dataParam = new HashMap<String, Object>();

		//调用当前系统日期所在月份
		String inStatMonth = DateUtils.format(new Date(), "yyyy-MM");
		dataParam.put("inStatMonth", inStatMonth);
		dataParam.put("errCode",null);//出参数
		dataParam.put("errDes",null);//出参数
				
		log.info("开始调用存储过程："+procedureName);
    	Stopwatch sw = Stopwatch.begin();
    	Map<String, Object> resultMap = ibatisSearchService.queryForObject(sqlName, dataParam);
    	Object errCode = resultMap.get("errCode");
    	// A null errCode becomes "null", and parseInt then throws NumberFormatException rather
    	// than the procedure's error message.
    	if(Integer.parseInt(String.valueOf(errCode)) != 0){
    		log.error("存储过程"+procedureName+"调用出错");
    		throw new Exception("存储过程"+procedureName+"执行错误："+resultMap.get("errDes"));
    	}
    	log.info("调用存储过程"+procedureName+"耗时 {} ms", sw.stop());
    	return resultMap;
		
	}
	    
    /**
     * @return the task
     */
    public AstTask getTask() {
        return task;
    }

    /**
     * @param task the task to set
     */
    public void setTask(AstTask task) {
        this.task = task;
    }

}
