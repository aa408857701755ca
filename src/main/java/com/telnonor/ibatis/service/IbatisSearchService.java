/*
 * Thin Spring service over IbatisSearchDao: each method passes the statement id and parameter
 * straight through, so errors arrive as the dao's DataAccessException.
 */
package com.telnonor.ibatis.service;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.dao.IbatisSearchDao;

/**
 * ibatis 搜索服务
 */
@Service("ibatisSearchService")
public class IbatisSearchService {

	@Autowired
	private IbatisSearchDao ibatisSearchDao;

	public <T> List<T> find(String id, Object param) {
		return ibatisSearchDao.queryList(id, param);
	}

	public List<Map<String, Object>> queryHandlerForList(String id) {
		// Runs the statement with a null parameter; the element type is assumed, not checked.
		return ibatisSearchDao.queryList(id, null);
	}

	public <T> T queryForObject(String id, Object param) {
		return ibatisSearchDao.queryForObject(id, param);
	}

	public Map<String, Object> queryForMap(String id, Object param, String key, String value) {
		return ibatisSearchDao.queryForMap(id, param, key, value);
	}

	public Object insertObject(String id, Object param) {
		return ibatisSearchDao.insertObject(id, param);
	}

	public int updateObject(String id, Object param) {
		return ibatisSearchDao.updateObject(id, param);
	}

	public int deleteObject(String id, Object param) {
		return ibatisSearchDao.deleteObject(id, param);
	}

	public int batchUpdate(String id, List<?> params) {
		return ibatisSearchDao.batchUpdate(id, params);
	}

	/** 每 batchSize 条执行一次批处理的批处理器 */
	public IbatisBatcher getBatcher(String id, int batchSize) {
		// The batcher calls back into this service's batchUpdate, so each full group and the final
		// update() run as one batch through the dao.
		IbatisBatcher batcher = new IbatisBatcher(id, batchSize);
		batcher.setService(this);
		return batcher;
	}
}
