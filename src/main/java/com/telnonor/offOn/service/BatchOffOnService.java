package com.telnonor.offOn.service;

/**
 * 停开机信息Service
 */
public interface BatchOffOnService {
	/**
	 * 处理停开机文件并存储到数据库中
	 * 
	 */
	public void analyseOffOnInfoFiles();
}
