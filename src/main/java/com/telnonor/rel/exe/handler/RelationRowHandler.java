/*
 * Receives each row of an iBatis query as a map keyed by column name and forwards its MSISDN,
 * EC_ID and RUN_CODE values to the DAO's upsert, one call per row.
 */
package com.telnonor.rel.exe.handler;

import com.telnonor.rel.mongodb.dao.RalationInfoDao;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Map;

public class RelationRowHandler implements RowHandler{

	private RalationInfoDao ralationInfoDao;
	
	public RelationRowHandler(RalationInfoDao ralationInfoDao) {
		this.ralationInfoDao = ralationInfoDao;
	}

	public void handleRow(Object row) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>)row;
		ralationInfoDao.upsert(map.get("MSISDN"), map.get("EC_ID"), map.get("RUN_CODE"));
	}

}
