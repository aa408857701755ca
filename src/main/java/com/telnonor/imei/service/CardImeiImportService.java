package com.telnonor.imei.service;

/**
 * 
 * <p>Description: 全量IMEI信息导入(BI_CARD_IMEI)：接口</p>
 * 
 */
public interface CardImeiImportService {
	/**
	 * @Title: importImeiDayInfo 
	 * @Description: IMEI（每日）信息导入
	 */
	public void importImeiDayInfo();
}
