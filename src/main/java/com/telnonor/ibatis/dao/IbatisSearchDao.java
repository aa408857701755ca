/*
 * Every public method wraps one iBATIS call in a callback that execute runs. execute borrows the
 * connection Spring's DataSourceUtils gives for the current thread, opens a SqlMapSession on it,
 * runs the callback, and turns a SQLException into Spring's DataAccessException. Under a Spring
 * transaction that connection is the transaction's own, so several calls share its commit or
 * rollback.
 */
package com.telnonor.ibatis.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.stereotype.Repository;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapSession;
import com.ibatis.sqlmap.client.event.RowHandler;

/**
 * iBATIS 数据访问：每次调用在 Spring 管理的连接上打开会话，@Transactional 的事务因此生效
 */
@Repository("ibatisSearchDao")
@SuppressWarnings("unchecked")
public class IbatisSearchDao {

	@Autowired
	private SqlMapClient sqlMapClient;

	@Autowired
	private DataSource dataSource;

	/**
	 * One iBATIS action on an open session; execute supplies the session and the cleanup.
	 */
	private interface SessionCallback<T> {
		T doInSession(SqlMapSession session) throws SQLException;
	}

	private <T> T execute(SessionCallback<T> callback) {
		Connection con = DataSourceUtils.getConnection(dataSource);
		SqlMapSession session = sqlMapClient.openSession(con);
		try {
			return callback.doInSession(session);
		} catch (SQLException e) {
			// The translator maps vendor error codes to Spring exception types; when it returns
			// null, the error still surfaces as UncategorizedSQLException.
			DataAccessException ex = new SQLErrorCodeSQLExceptionTranslator(dataSource).translate("SqlMapClient operation", null, e);
			throw ex != null ? ex : new UncategorizedSQLException("SqlMapClient operation", null, e);
		} finally {
			// The session closes first, then the connection is released; releaseConnection leaves
			// a transaction-bound connection open for the transaction.
			session.close();
			DataSourceUtils.releaseConnection(con, dataSource);
		}
	}

	public <T> List<T> queryList(final String id, final Object param) {
		return execute(new SessionCallback<List<T>>() {
			public List<T> doInSession(SqlMapSession session) throws SQLException {
				return session.queryForList(id, param);
			}
		});
	}

	public <T> List<T> queryForList(String id, Object param) {
		return queryList(id, param);
	}

	public <T> T queryForObject(final String id, final Object param) {
		return execute(new SessionCallback<T>() {
			public T doInSession(SqlMapSession session) throws SQLException {
				// Unchecked cast, so a wrong T surfaces as a ClassCastException where the caller
				// assigns the result.
				return (T) session.queryForObject(id, param);
			}
		});
	}

	public int queryCount(String id, Object param) {
		Number count = queryForObject(id, param);
		// The statement must return a Number; no row gives 0.
		return count == null ? 0 : count.intValue();
	}

	public Map<String, Object> queryForMap(final String id, final Object param, final String key, final String value) {
		return execute(new SessionCallback<Map<String, Object>>() {
			public Map<String, Object> doInSession(SqlMapSession session) throws SQLException {
				return session.queryForMap(id, param, key, value);
			}
		});
	}

	public void queryWithRowHandler(final String id, final Object param, final RowHandler rowHandler) {
		execute(new SessionCallback<Object>() {
			public Object doInSession(SqlMapSession session) throws SQLException {
				// Rows reach the handler one at a time while the session and connection stay open.
				session.queryWithRowHandler(id, param, rowHandler);
				return null;
			}
		});
	}

	public Object insertObject(final String id, final Object param) {
		return execute(new SessionCallback<Object>() {
			public Object doInSession(SqlMapSession session) throws SQLException {
				return session.insert(id, param);
			}
		});
	}

	public int updateObject(final String id, final Object param) {
		return execute(new SessionCallback<Integer>() {
			public Integer doInSession(SqlMapSession session) throws SQLException {
				return session.update(id, param);
			}
		});
	}

	public int deleteObject(final String id, final Object param) {
		return execute(new SessionCallback<Integer>() {
			public Integer doInSession(SqlMapSession session) throws SQLException {
				return session.delete(id, param);
			}
		});
	}

	/** 以 JDBC 批处理执行同一语句，返回影响行数 */
	public int batchUpdate(final String id, final List<?> params) {
		// Returns early, without taking a connection, when there is nothing to run.
		if (params.isEmpty()) {
			return 0;
		}
		return execute(new SessionCallback<Integer>() {
			public Integer doInSession(SqlMapSession session) throws SQLException {
				// Between startBatch and executeBatch the updates are queued, not run;
				// executeBatch sends them together and returns the row count iBATIS reports.
				session.startBatch();
				for (Object param : params) {
					session.update(id, param);
				}
				return session.executeBatch();
			}
		});
	}
}
