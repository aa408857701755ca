package com.telnonor.dpiServiceCode.exe;

import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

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
	}
	
	@Override
	public void process() throws Exception{
	}
	
	/****
	 * 出现异常释放资源
	 */
	@Override
	public void cleanup(Throwable e) throws Exception {
		// Base cleanup runs first, then local resources are released.
		super.cleanup(e);
		
		// Closing is best effort; if close fails the reference is dropped and cleanup continues.
		if(br != null){
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		
		if(rowArray != null){
			rowArray = null;
		}
	}
}
