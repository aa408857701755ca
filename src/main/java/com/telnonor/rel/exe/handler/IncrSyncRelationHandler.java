/*
 * Upserts relation records changed in the last seven days through RalationInfoDao. process builds
 * the cutoff date, runs queryModifyRelationInfo with it, and hands each row to a
 * RelationRowHandler; no task log is written and any exception propagates to the caller.
 */
package com.telnonor.rel.exe.handler;

import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.rel.mongodb.dao.RalationInfoDao;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("incrSyncRelationHandler")
@Scope("prototype")
public class IncrSyncRelationHandler extends AbstractDispatchHandler{
	
	private static Logger log = LoggerFactory.getLogger(IncrSyncRelationHandler.class);

	private Map<String, String> params;
	
	@Autowired
	IbatisSearchDao ibatisSearchDao;
	
	@Autowired
	RalationInfoDao ralationInfoDao;
	
	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		Map<String, Object> dataParam = new HashMap<String, Object>();
		// Today's local date minus seven days, as midnight of that day in the default time zone; a
		// run on the 10th gives the 3rd at 00:00.
		Date syncDate = new LocalDate().minusDays(7).toDate();
		dataParam.put("modifyDate",syncDate);
		
		RelationRowHandler rh = new RelationRowHandler(ralationInfoDao);
		ibatisSearchDao.queryWithRowHandler("queryModifyRelationInfo", dataParam, rh);
	}
	
}
