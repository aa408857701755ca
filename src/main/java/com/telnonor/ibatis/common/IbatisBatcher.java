/*
 * Collects parameters for one statement and hands them to the service in groups; nothing is
 * synchronised, so use one thread per batcher.
 */
package com.telnonor.ibatis.common;

import java.util.ArrayList;
import java.util.List;

import com.telnonor.ibatis.service.IbatisSearchService;

/**
 * 批处理器：缓存 update(参数) 的调用，每 batchSize 条以 JDBC 批处理执行一次，update() 执行剩余部分
 */
public class IbatisBatcher {

	private final String statementId;
	private final int batchSize;
	private final List<Object> params = new ArrayList<Object>();
	private IbatisSearchService service;

	public IbatisBatcher(String statementId, int batchSize) {
		this.statementId = statementId;
		this.batchSize = batchSize;
	}

	public void setService(IbatisSearchService service) {
		this.service = service;
	}

	public void update(Object param) {
		params.add(param);
		// With batchSize 500, the 500th call sends the group; a size of 0 or less sends on every
		// call.
		if (params.size() >= batchSize) {
			update();
		}
	}

	public void update() {
		service.batchUpdate(statementId, params);
		params.clear();
	}
}
