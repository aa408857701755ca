/*
 * Reads one partition of relation rows from the database and passes them, row by row, to a
 * RelationRowHandler built around the relation DAO.
 */
package com.telnonor.rel.exe.handler;

import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.rel.mongodb.dao.RalationInfoDao;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("fullSyncRelationHandler")
@Scope("prototype")
public class FullSyncRelationHandler extends AbstractDispatchHandler{

	private static Logger log = LoggerFactory.getLogger(FullSyncRelationHandler.class);
	private Map<String, String> params;
	@Autowired IbatisSearchDao ibatisSearchDao;
	@Autowired RalationInfoDao ralationInfoDao;

	
	public FullSyncRelationHandler() {
	}
	
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/*
	 * MongoDB关系组的全量快照
	 */
	public void process() throws Exception {
		// 关系组表的键值对
		Map<String, Object> dataParam = new HashMap<String, Object>();
		// The partition comes straight from the map given to setParams, so that must be called
		// first. No blank check is made, so a missing part is passed as null.
		dataParam.put("part", params.get("part"));
	
		RelationRowHandler rh = new RelationRowHandler(ralationInfoDao);
		// There is no try block and no task log, so any failure from the query or the handler
		// propagates to the caller.
		ibatisSearchDao.queryWithRowHandler("queryRelationInfoByPartition", dataParam, rh);
	}
	
	
	
	
}
