/*
 * Loads the full monthly BI ICCID file into a temp table and then merges it through a stored
 * procedure. The temp table is cleared first so that only this run's rows are merged. The
 * procedure's errCode decides whether the run succeeds.
 */
package com.telnonor.iccidAndImsi.exe.handler;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Timer;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.iccidAndImsi.service.CardIccidImportService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("biIccidMonthImportHandler")
@Scope("prototype")
public class BiIccidMonthImportHandler extends AbstractDispatchHandler{
	private static Logger logger = LoggerFactory.getLogger(BiIccidMonthImportHandler.class);
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	CardIccidImportService cardIccidImportService;
	/**
	 * Stored as given by the dispatcher and not read in process.
	 */
	private Map<String, String> params;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * Errors while truncating or importing are logged and rethrown, so the merge procedure does not
	 * run on whatever the temp table holds.
	 */
	@Override
	public void process() throws Exception{
		try {
			logger.info("开始解析BI全量集团ICCID信息文件!");
			Timer.start();
			// 清空临时表
			ibatisSearchService.deleteObject("truncateTempIccidInfo", null);
			cardIccidImportService.importIccidMonthInfo();
			Timer.end("解析BI全量ICCID信息文件");
		} catch (Exception e) {
			logger.error("解析BI全量ICCID信息文件时发生错误!", e);
			throw e;
		}
		// The call gets an empty parameter map, and its outcome is read from the keys of the
		// returned map.
		Map<String, Object> dataParam = new HashMap<String, Object>();
		logger.info("BI全量ICCID信息入库，调用存储过程：PACK_CDR_STAT_M2M_VER.PROC_ICCID_INFO_MERGE");
		Stopwatch sw = Stopwatch.begin();
		// A nonzero errCode in the procedure's result fails the run, as do other failures here.
		Map<String, Object> resultMap = ibatisSearchService.queryForObject("callProcMonthIccid", dataParam);
		logger.info("BI全量ICCID信息入库，调用存储过程：PACK_CDR_STAT_M2M_VER.PROC_ICCID_INFO_MERGE耗时 {} ms", sw.stop());
		// A missing errCode becomes the string "null", so parseInt throws and the run fails just
		// as with a nonzero code.
		if (Integer.parseInt(String.valueOf(resultMap.get("errCode"))) != 0) {
			throw new Exception("存储过程PACK_CDR_STAT_M2M_VER.PROC_ICCID_INFO_MERGE执行错误：" + resultMap.get("errDes"));
		}
	}
}
