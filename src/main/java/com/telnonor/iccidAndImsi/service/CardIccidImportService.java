/*
 * Declares a single operation that imports monthly ICCID information.
 */
package com.telnonor.iccidAndImsi.service;

/**
 * 导入数据库
 */
public interface CardIccidImportService {
	
	public void importIccidMonthInfo();

}
