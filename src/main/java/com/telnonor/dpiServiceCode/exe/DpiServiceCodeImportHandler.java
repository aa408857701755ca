/*
 * Loads a downloaded service-code file into the database as a full replacement. prepare reads the
 * file path from the task's parameters, and process clears the table and inserts each two-column
 * line through a batcher of 200. cleanup closes the reader and, only when no error was passed in,
 * moves the file to the backup directory. The fields carry state across these three calls, so
 * prepare must run before process.
 */
package com.telnonor.dpiServiceCode.exe;

import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("dpiServiceCodeImportHandler")
@Scope("prototype")
public class DpiServiceCodeImportHandler extends AbstractDaqHandler{
	private static Logger log = LoggerFactory.getLogger(DpiServiceCodeImportHandler.class);
	
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;
	private BufferedReader br ;
	private String[] rowArray;
	private String rowStr;
	private File taskFile;
	String path = null;
	
	@Override
	public void prepare() throws Exception{
		super.prepare();
		path = taskService.getTask(taskId).getTaskParams();
		taskFile = new File(path);
	}
	
	@Override
	public void process() throws Exception{
		super.process();
		// 文件是某日的全量业务编码，先清空再录入
		ibatisSearchService.deleteObject("truncDpiServiceCode", null);
		IbatisBatcher batcher = new IbatisBatcher("insertDpiServiceCode", 200);
		batcher.setService(ibatisSearchService);
		String fileName = taskFile.getName();
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "UTF-8"));
		while ((rowStr = br.readLine()) != null) {
			if (StringUtils.isBlank(rowStr)) {
				continue;
			}
			/*业务编码|业务名称*/
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			// splitPreserveAllTokens keeps empty fields, so "A|" gives two columns with an empty
			// name, while "A|B|C" gives three and is skipped.
			if (rowArray.length != 2) {
				log.info("文件格式[每行]: 业务编码|业务名称，列数必须为2：{}", rowStr);
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("serviceCode", rowArray[0].trim());
			map.put("serviceName", rowArray[1].trim());
			map.put("dataSource", fileName);
			map.put("createDate", new Date());
			batcher.update(map);
		}
		// Flushes any rows still held in the batcher after the last full batch of 200.
		batcher.update();
		log.info("DPI业务编码文件:" + fileName + ",录入成功");
	}
	
	/****
	 * 出现异常释放资源
	 */
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		
		if(br != null){
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		
		if (e == null) {		//e为空认为没有发生异常
			// The file moves only on success, so after a failed load it stays in the source
			// directory.
			FileTools.moveAll(Constants.DPI_SERVICECODE_LOCAL_SRCPATH, Constants.DPI_SERVICECODE_LOCAL_BACKPATH, taskFile.getName(), true);
		}
		
		if(rowArray != null){
			rowArray = null;
		}
	}
}
