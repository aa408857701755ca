/*
 * Loads a pool business file into a table, run as a task with prepare, process and cleanup steps.
 * prepare looks up the task by taskId and takes its parameter as the file path. process parses the
 * whole file into a map, truncates the table, then batch inserts the map. cleanup closes the
 * reader, moves the file to a backup folder when there was no error, and drops the parsed rows.
 * The reader, last row and map are instance fields so cleanup can reach them, and the prototype
 * scope gives each lookup of the bean its own instance.
 */
package com.telnonor.pool.exe.handler;

import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.pool.entity.FluxPool;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 集团专网专号流量池业务信息
 * 
 */
@Component("biFluxPoolImportHandler")
@Scope("prototype")
public class BiFluxPoolImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BiFluxPoolImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;

	BufferedReader br;
	private Map<String, FluxPool> poolMap = null;
	String[] rowArray;
	String rowStr;
	File taskFile;

	public void prepare() throws Exception {
		super.prepare();
		poolMap = new HashMap<String, FluxPool>();
		// The path was built by the download handler as its local folder plus the file name.
		AstTask task = taskService.getTask(this.taskId);
		// 取得文件路径
		String path = task.getTaskParams();
		taskFile = new File(path);
	}

	public void process() throws Exception {
		super.process();
		poolMap = splitDataContent();
		// The table is emptied only after the whole file is parsed, so a missing or unreadable
		// file leaves the old rows in place.
		if(taskFile !=null){
			//清空表格
			this.ibatisSearchService.deleteObject("truncateFluxPoolGroup",null);
		}
		insertData(poolMap);
	}

	private Map<String, FluxPool> splitDataContent() throws UnsupportedEncodingException, FileNotFoundException,
			Exception {
		// 获取数据源 UncompressInputStream
		String areaCode=null;//地域编码
		String areaEcCode=null;//地域+ _ +EC编码 
		String ecCode=null;
		String bassProductCode=null;
		String productCode=null;
		String productName=null ; 
		
		// Any name containing .Z is read through the decompressing stream; both branches decode
		// the text as GBK.
		if (taskFile.getName().indexOf(".Z") > -1) {
			br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(taskFile)),
					"GBK"));
		} else {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "GBK"));
		}

		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr)) {
				continue;
			}
			// Empty columns are kept so positions stay fixed: a||b splits to a, an empty string
			// and b; columns past the fifth are ignored.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if (rowArray.length < 5) {
				log.info("专网专号集团流量池业务信息：列数必须为5：{}", rowStr);
				continue;
			}
			//取得地域编码
			areaCode=rowArray[0].trim();
			// 取得地域+EC编码
			areaEcCode = rowArray[1].trim();
			if(StringUtils.isBlank(areaEcCode)){
				log.info("专网专号集团流量池业务信息：企业编码为空：{}", rowStr);
				continue;
			}
			// Column two must be exactly two parts around an underscore: 01_123 gives ecCode 123,
			// while 01_123_4 or 01 is skipped; a trailing underscore also fails, because split
			// drops the empty last part.
			if(areaEcCode.split("_").length!=2){
				log.info("专网专号集团流量池业务信息：企业编码格式错误：{}", rowStr);
				continue;
			}
			ecCode=areaEcCode.split("_")[1];
			
			bassProductCode=rowArray[2].trim();
			productCode=rowArray[3].trim();
			
			if(StringUtils.isBlank(productCode)){
				log.info("专网专号集团流量池业务信息：产品编码为空：{}", rowStr);
				continue;
			}
			productName=rowArray[4].trim();
		
			// A later row with the same EC and product codes replaces the earlier one in the map.
			FluxPool pool=new FluxPool();
			pool.setAreaCode(areaCode);
			pool.setEcCode(ecCode);
			pool.setBassProductCode(bassProductCode);
			pool.setProductCode(productCode);
			pool.setProductName(productName);
			//使用EC编码和产品编码做唯一关键字
			poolMap.put(ecCode+"&"+productCode, pool);
		}
		return poolMap;
	}
	
	private void insertData(Map<String, FluxPool> poolMap) throws Exception{
		IbatisBatcher batcher = new IbatisBatcher("insertFluxPoolGroup",500);
		batcher.setService(ibatisSearchService);
		
		// Insert order follows HashMap iteration, not file order.
		for (FluxPool entity : poolMap.values()) {
			batcher.update(entity);
		}
		batcher.update();
	}

	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		if (br != null)
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		// Only a run without error moves the file out of the source folder, which is the same
		// folder the download handler saves into.
		if (e == null) {
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(Constants.BI_FLUXPOOL_MEM_LOCAL_SRCPATH, Constants.BI_FLUXPOOL_MEM_LOCAL_BACKPATH,
					taskFile.getName(), true);
		}
		if (rowArray != null) {
			rowArray = null;
		}
		if (!poolMap.isEmpty()) {
			poolMap.clear();
			poolMap = null;
		}
	}

	public static void main(String[] args) throws IOException {

	}

	/**
	 * Returns null once cleanup has cleared a non-empty map.
	 */
	public Map<String, FluxPool> getPoolMap() {
		return poolMap;
	}

	public void setPoolMap(Map<String, FluxPool> poolMap) {
		this.poolMap = poolMap;
	}

}
