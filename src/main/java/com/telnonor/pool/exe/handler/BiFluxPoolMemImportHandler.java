/*
 * Loads a pipe-delimited, GBK-encoded flux pool member file into a temporary table and merges it
 * through a stored procedure; the file may be .Z compressed. prepare must run first: it reads the
 * file path from the task parameters, caches the package records by code and truncates the
 * temporary table. process then parses each row and drops rows that fail validation or name an
 * unknown package. It batches the remaining rows as FluxPoolMem inserts, calls the merge procedure
 * and, when the file name carries the month's last day, saves a follow-up procedure task. cleanup
 * closes the reader and moves the file to the backup directory only after a run with no error.
 */
package com.telnonor.pool.exe.handler;

import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.pool.entity.FluxPoolMem;
import com.telnonor.pool.entity.FluxPoolPackage;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * @Description 专网专号集团流量池成员信息：导入文件数据
 * 
 */
@Component("biFluxPoolMemImportHandler")
@Scope("prototype")
public class BiFluxPoolMemImportHandler extends AbstractDaqHandler {
	
	private static Logger log = LoggerFactory.getLogger(BiFluxPoolMemImportHandler.class);
	
	@Autowired
    private TaskService taskService;
	
	@Autowired
	IbatisSearchService ibatisSearchService;
	
	//输入数据源
	BufferedReader br;
	
	//目标数据实例
	private Map<String, FluxPoolMem> poolMap = null;
	
	//流量套餐实例
	private Map<String, FluxPoolPackage> packageMap = null;
	
	//数据数组
	String[] rowArray; 
	//一行字符串
	String rowStr;
	
	//采集文件
	File taskFile;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		 poolMap = new HashMap<String, FluxPoolMem>();
		
		// The task parameters hold the absolute path of the file to import; taskFile is reused by
		// process and cleanup, so prepare has to run before either of them.
		AstTask task = taskService.getTask(taskId);
		
        //任务相关参数，文件目录(绝对路径)
        String path = task.getTaskParams();
        //文件实例
        taskFile = new File(path);
        log.info("专网专号集团流量池成员信息：获取专网专号流量套餐列表",rowStr);
        // Packages are keyed by package code, so a duplicate code in the query result keeps the
        // last record; an empty result leaves the map empty, and every data row is then skipped.
        packageMap = findStreamPackage();
        //清空专网专号集团流量池成员信息临时表
        log.info("专网专号集团流量池成员信息：清空集团流量池成员信息临时表",rowStr);
        // The table is truncated before any row is read, so the temporary table holds only this
        // file's rows when the merge procedure runs.
        ibatisSearchService.deleteObject("truncateTempFluxPoolMem", null);
	}
	
	/**
	 * 获取套餐值
	 * @return
	 */
	private Map<String, FluxPoolPackage> findStreamPackage(){
		Map<String, FluxPoolPackage> result = new HashMap<String, FluxPoolPackage>();//专网专号流量套餐列表
        List<Object> packageList = ibatisSearchService.find("findStreamPackageCode", null);
        if(CollectionUtils.isNotEmpty(packageList)){
        	for(Object packageInfo : packageList){
        		FluxPoolPackage fluxPoolPackage = (FluxPoolPackage)packageInfo;
        		result.put(fluxPoolPackage.getPackageCode(), fluxPoolPackage);
        	}
        }else{
        	return result;
        }
        return result;
	}
	
	@Override
	public void process() throws Exception {
		super.process();
		
		//拆分收到的数据内容
		splitDataContent();
		
		//调用存储过程，合并集团流量池成员信息
		callDBProcedure("updateFluxPoolMemPro","PACK_FLUX_POOL_STAT.PROC_FLUX_POOL_MEM_MERGE");
		
		//创建存储过程任务，放入任务实例和任务日志实例
		createDBProcedureHandler(taskFile);
        
	}
	
	private void callDBProcedure(String sqlName,String procedureName) throws Exception{
		//存储过程参数
		Map<String, Object> dataParam = new HashMap<String, Object>();
		// errCode and errDes are sent as null and read back from the returned map as output values
		// of the procedure.
		dataParam.put("errCode",null);
		dataParam.put("errDes",null);
				
		log.info("开始调用存储过程："+procedureName);
    	Stopwatch sw = Stopwatch.begin();
    	Map<String, Object> resultMap = ibatisSearchService.queryForObject(sqlName, dataParam);
    	Object errCode = resultMap.get("errCode");
    	// Any non-zero code fails the import with the procedure's errDes text; if errCode comes
    	// back null, String.valueOf yields "null" and parseInt throws NumberFormatException
    	// instead.
    	if(Integer.parseInt(String.valueOf(errCode)) != 0){
    		log.error("存储过程"+procedureName+"调用出错");
    		throw new Exception("存储过程"+procedureName+"执行错误："+resultMap.get("errDes"));
    	}
    	log.info("调用存储过程"+procedureName+"耗时 {} ms", sw.stop());
	}
	
	/**
     * 数据拆分
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     */
    @SuppressWarnings("unused")
	private void splitDataContent() throws UnsupportedEncodingException,
            FileNotFoundException, Exception {
    	//文件解压
        if (taskFile.getName().indexOf(".Z") > -1) {
            // The check matches ".Z" anywhere in the file name, not only as a suffix; in both
            // branches the bytes are decoded as GBK.
            br = new BufferedReader(new InputStreamReader(new UncompressInputStream(
                    new FileInputStream(taskFile)),"GBK"));
        } else {
            br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(taskFile),"GBK"));
        }
        
        String areaCode = null;//数据行业务地州编号
        String areaEcCode = null;//集团信息
        String msisdn = null;//用户号码
        String ecCode = null;//集团编码
        String packageCode = null;//套餐标识
        String productCode = null;//产品号
        String packageName = null;//套餐名称
        Date effDate = null;//生效日期
        Date startDate = null;//开始日期
        Date endDate = null;//结束日期
        
        //读取一行数据并处理
        IbatisBatcher batcher = new IbatisBatcher("insertTempFluxPoolMem", 1000);//BatchUpdate容器 维护
        
        batcher.setService(ibatisSearchService);
        while ((rowStr = br.readLine()) != null) {
        	//空行跳过
        	if(StringUtils.isBlank(rowStr)){
        		continue;
        	}
        	// splitPreserveAllTokens keeps empty fields, so "a||b" gives three columns and column
        	// positions stay fixed even when a value is blank.
        	rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
        	// At least ten columns are required, but only indices 0 to 8 are read, and longer rows
        	// are accepted as they are.
        	if(rowArray.length < 10){
        		log.info("专网专号集团流量池成员信息：列数必须为10：{}", rowStr);
        		continue;
        	}
        	// A blank date column leaves the row's date empty, not the previous row's.
        	effDate = null;
        	startDate = null;
        	endDate = null;
        	areaCode = rowArray[0].trim();//业务地州编号
        	
        	areaEcCode = rowArray[1].trim();//集团编码//地州区号_集团编码格式
        	// The group field must split on "_" into exactly two parts: "X_Y" yields ecCode "Y",
        	// while "Y" alone or "X_Y_Z" skips the row without logging.
        	if(StringUtils.isBlank(areaEcCode) || (areaEcCode.split("_").length != 2)){
        		continue;
        	}
        	ecCode = areaEcCode.split("_")[1];//集团编码
        	
        	productCode = rowArray[2].trim();//产品号
        	if(StringUtils.isBlank(productCode)){
        		continue;
        	}
        	
        	msisdn = rowArray[3].trim();//用户号码
        	if(StringUtils.isBlank(msisdn)){
        		continue;
        	}
        	
        	//生效日期
        	if(StringUtils.isNotBlank(rowArray[4].trim())){
        		// The effective date has day precision (yyyyMMdd), while the start and end dates
        		// below carry a time as yyyyMMddHHmmss.
        		effDate = DateUtils.parseDate(rowArray[4].trim(), "yyyyMMdd");
        	}
        	
        	packageCode = rowArray[5].trim();//套餐标识
        	// A package code that is missing from packageMap drops the row silently, unlike a
        	// short row, which is logged.
        	if(StringUtils.isBlank(packageCode) || !packageMap.containsKey(packageCode)){
        		continue;
        	}
        	FluxPoolPackage packageInfo = packageMap.get(packageCode);
        	
        	// The stream value comes from the cached package record, converted to MB, and not from
        	// any column of the row.
        	Long flow = getPackageStream(packageInfo);//流量值统一转换为M单位
           
        	// The package name is taken from the file, not from the package record.
        	packageName = rowArray[6].trim();//套餐名称
        	
        	//开始结束日期
        	if(StringUtils.isNotBlank(rowArray[7].trim())){
        		startDate = DateUtils.parseDate(rowArray[7].trim(), "yyyyMMddHHmmss");
        	}
        	if(StringUtils.isNotBlank(rowArray[8].trim())){
        		endDate = DateUtils.parseDate(rowArray[8].trim(), "yyyyMMddHHmmss");
        	}
        	
            //实例化一个流量池成员实例
            FluxPoolMem pool = new FluxPoolMem();
            
            pool.setAreaCode(areaCode);
            pool.setEcCode(ecCode);
            pool.setMsisdn(msisdn);
            pool.setProductCode(productCode);
            pool.setPackageCode(packageCode);
            pool.setPackageName(packageName);
            pool.setEffDate(effDate);
            pool.setStartDate(startDate);
            pool.setEndDate(endDate);
            pool.setStream(flow);
            batcher.update(pool);
        }
        batcher.update();
    }
    
    /**
     * 流量套餐值统一转换为M单位
     * @param packageInfo
     * @return
     */
    @SuppressWarnings("deprecation")
	private Long getPackageStream(FluxPoolPackage packageInfo){
    	// Units are compared case-insensitively, and each check is independent, so any unit that
    	// is not listed, including null, returns 0. For example, flow 2 with unit "g" gives 2*1024
    	// = 2048, 1536 with "KB" gives 1 because long division truncates, and 500 with "B" gives
    	// 0.
    	Long flow = 0L;
    	if("B".equalsIgnoreCase(packageInfo.getPackageUnit())){
    		flow = packageInfo.getFlow()/1024/1024;
    	}
    	if("KB".equalsIgnoreCase(packageInfo.getPackageUnit()) || "K".equalsIgnoreCase(packageInfo.getPackageUnit())){
    		flow = packageInfo.getFlow()/1024;
    	}
    	if("MB".equalsIgnoreCase(packageInfo.getPackageUnit()) || "M".equalsIgnoreCase(packageInfo.getPackageUnit())){
    		flow = packageInfo.getFlow();
    	}
    	if("GB".equalsIgnoreCase(packageInfo.getPackageUnit()) || "G".equalsIgnoreCase(packageInfo.getPackageUnit())){
    		flow = packageInfo.getFlow()*1024;
    	}
    	if("TB".equalsIgnoreCase(packageInfo.getPackageUnit()) || "T".equalsIgnoreCase(packageInfo.getPackageUnit())){
    		flow = packageInfo.getFlow()*1024*1024;
    	}
    	return flow;
    }
    
    private void insertData(Map<String, FluxPoolMem> poolMap) throws Exception{
    	IbatisBatcher batcher = new IbatisBatcher("insertTempFluxPoolMem", 500);//BatchUpdate容器 维护
    	batcher.setService(ibatisSearchService);
    	for (FluxPoolMem entity : poolMap.values()) {
    		batcher.update(entity);
    	}
    	batcher.update();	 	
    }
    
    /**
     * 创建数据库同步任务实例
     */
    private void createDBProcedureHandler(File taskFile){
        
        // The date is taken from the second dot-separated segment of the absolute path, so a file
        // like pool.yyyyMMdd.Z matches its date part; a dot in a directory name shifts which
        // segment is compared.
        String path = taskFile.getAbsolutePath();
        // The last day is computed from the current system date, not from the file, so only a file
        // handled within the month its name dates schedules the task.
        String lastDayOfMonth = DateUtils.format(DateUtils.getLastDayOfMonth(new Date()), "yyyyMMdd");
        if(path != null
        		&& path.split("\\.").length > 1
        		&& lastDayOfMonth.equals(path.split("\\.")[1])){
        	AstTask astTask = new AstTask();
        	astTask.setTaskApplication("pool");
        	astTask.setCreateDate(new Date());
        	astTask.setTaskParams(taskFile.getAbsolutePath());
        	astTask.setExecuteDate(new Date());
        	// The follow-up task is saved already in the procedure step and processing state,
        	// naming biFluxPoolMemProcedureHandler, which runs the snapshot and statistics
        	// procedures.
        	astTask.setStep(TaskConstants.TASK_STEP_PROCEDURE);
        	astTask.setState(TaskConstants.TASK_STATE_PROCESSING);
	        astTask.setTaskHandler("biFluxPoolMemProcedureHandler");
	        
	        // 新建任务日志实例
	        AstHistTask astHistTask = new AstHistTask();
	        // The history copy is made before saveTask, so its business and org ids are set
	        // afterwards from the id of the saved task.
	        UtilsEntity.copyEntity(astTask, astHistTask);
	        
	        try {
				// 保存此任务实例
		        astTask = taskService.saveTask(astTask);
		        
		        // 保存相应任务日志
		        astHistTask.setBusinessId(astTask.getId());
		        astHistTask.setOrgId(astTask.getId());
				taskService.saveHistTask(astHistTask);
			} catch (Exception e) {
				// A failed save fails the import, so the file stays in the source directory.
				log.error("保存AstTask时出错",e);
				throw new RuntimeException("保存AstTask时出错", e);
			}
        }
    }
    
    /**
	 * 关闭任务及任务日志实例，关闭流
	 */
	@Override
	public void cleanup(Throwable e) throws Exception{
		super.cleanup(e);
		
		// 关闭流
        if (br != null) {
            try {
                // A failure to close is swallowed, so the backup move and the clearing below still
                // run.
                br.close();
            } catch (IOException ioe) {
                br = null;
            }
        }
			
		// Only a run with no error moves the file, by its name, from the fixed source directory to
		// the backup directory; any error passed in leaves the file where it is.
		if(e == null){
			//备份文件
			log.debug("备份文件{}", taskFile.getName());
			//移动到备份文件目录Constants.BI_FLUXPOOL_MEM_LOCAL_BACKPATH
			FileTools.moveAll(Constants.BI_FLUXPOOL_MEM_LOCAL_SRCPATH, Constants.BI_FLUXPOOL_MEM_LOCAL_BACKPATH, taskFile.getName(), true);
		}
		
		if(rowArray != null){
			rowArray = null;
		}
		
		if(!poolMap.isEmpty()){
			poolMap.clear();
			poolMap = null;
		}
	}
	
	public static void main(String[] args) throws IOException {
	}

	public Map<String, FluxPoolMem> getPoolMap() {
		return poolMap;
	}

	public void setPoolMap(Map<String, FluxPoolMem> poolMap) {
		this.poolMap = poolMap;
	}
}
