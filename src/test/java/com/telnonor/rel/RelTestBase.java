/*
 * Shared setup for the rel job tests. A JedisCluster connection is opened before each test and
 * closed after it. The same clean runs at both ends and deletes the SQL rows, task logs and Redis
 * keys the jobs may write for the fixed numbers and EC codes. Helpers launch a handler through
 * LaunchHandler, read the newest task-log state and insert a member row.
 */
package com.telnonor.rel;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;

import redis.clients.jedis.JedisCluster;

/**
 * The rel jobs work on numbers 1990000000x, EC codes EC9901, EC9902 and 990200 and their Redis keys; all are cleared
 * before and after each test.
 */
public abstract class RelTestBase extends DaqTestBase {

	/**
	 * All three numbers match the prefix in clean's LIKE '199000000%'.
	 */
	protected static final String A = "19900000001";
	protected static final String B = "19900000002";
	protected static final String C = "19900000003";
	/**
	 * Redis set of dual-card numbers that dealSomethingHandler fills.
	 */
	protected static final String DUAL_KEY = "iot:dualflow:msisdn:tab";

	/**
	 * Each table here is filtered by an MSISDN column in clean.
	 */
	private static final String[] TABLES = { "M2M_PERSON", "PER_MEMBER_INFO", "M2M_GRPMEM", "M2M_PER_PKG", "SEPARATE_DIS_PKG_INFO",
			"CANCEL_MSISDN", "IOT_JOIN_GROUP_TEMP", "EC_POOL_MEM", "PER_CONSUMER_INSURE", "PER_CONSUMER_EC_COMBO_TRACK",
			"PER_CONSUMER_INSURE_MONTH", "IOT_NUM_ROUTE", "MAC_CARD", "NB_CARD", "IOV_CARD", "CARD_9105", "WLW_CARD", "MAC_OTH_PKG",
			"MAC_PRI_PKG", "MAC_FUNC_PKG", "NB_OTH_PKG" };

	/**
	 * Spliced as a quoted list into an IN clause; only these handlers' logs under application
	 * 'sync' are deleted.
	 */
	private static final String HANDLERS = "'dealSomethingHandler', 'fullSyncM2mPersonToRedisHandler', 'fullSyncM2mPkgToRedisHandler',"
			+ " 'iccidImsiRedisToOracleHandler', 'incrSyncM2mPersonToRedisHandler', 'incrSyncM2mPkgToRedisHandler', 'cancellationCodeSeparateHandler',"
			+ " 'dealSomethingSepareteHandler', 'disPersonalPkgSeparateHandler', 'incrSyncM2mPersonToRedisSeparateHandler',"
			+ " 'incrSyncM2mPkgToRedisSeparateHandler', 'increImeiSeparateHandler', 'joinGroupTwiceSepareteHandler', 'perConsumeServSeparateHandler'";

	protected JedisCluster redis;

	@Before
	public void cleanBefore() {
		// The connection must exist before clean, which uses it for the Redis deletions.
		redis = JedisClusterDataSource.getJedisClusterConnections();
		clean();
	}

	@After
	public void cleanAfter() throws Exception {
		clean();
		// Closed only after the second clean, which still needs it.
		redis.close();
	}

	/**
	 * Runs before and after each test, so a test that fails midway leaves nothing for the next
	 * one.
	 */
	private void clean() {
		for (String table : TABLES) {
			jdbc.update("DELETE FROM " + table + " WHERE MSISDN LIKE '199000000%'");
		}
		jdbc.update("DELETE FROM EC_GROUP_INFO WHERE EC_CODE IN ('EC9901', 'EC9902', '990200')");
		jdbc.update("DELETE FROM EC_POOL_PKG WHERE EC_CODE IN ('EC9901', 'EC9902', '990200')");
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'sync' AND TASK_HANDLER IN (" + HANDLERS + ")");
		for (String msisdn : new String[] { A, B, C }) {
			for (String prefix : new String[] { Constants.HKEYS_MSISDN_INFO, Constants.HKEYS_MSISDN_PACKAGES_REL,
					Constants.HKEYS_MSISDN_PACKAGES_REL_NEW, Constants.ZKEYS_MSISDN_APNS_REL, Constants.LPUSH_MSISDN_PRODUCT_CODE_REL,
					Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL, Constants.ZKEYS_IOT_RELSNAP_MSISDN }) {
				redis.del(prefix + msisdn);
			}
			redis.srem(DUAL_KEY, msisdn);
		}
		for (String ec : new String[] { "EC9901", "EC9902" }) {
			// EC sorted sets are keyed by EC code rather than by number, so they are deleted
			// separately, and only for EC9901 and EC9902.
			redis.del(Constants.ZKEYS_EC_MSISDN_REL + ec);
		}
	}

	/** Starts a job as the dispatch URL does. */
	protected static void dispatch(String bean, Map<String, String> params) {
		// Calls run directly on the test thread instead of starting a thread.
		new LaunchHandler(bean, params).run();
	}

	protected static void dispatch(String bean) {
		dispatch(bean, Collections.<String, String>emptyMap());
	}

	/** State of the last task log the job wrote. */
	protected String histState(String handler) {
		// The highest ID wins, so a test that dispatches one handler twice reads the later run.
		return jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_HANDLER = ? ORDER BY ID DESC LIMIT 1", String.class, handler);
	}

	/** A member row of a card or member table, modified now. */
	protected void person(String table, String msisdn, String ec, String state) {
		// Every row gets product PR1, RUN_CODE '00', a fixed OPEN_TIME and MODIFY_DATE now, so
		// incremental jobs take it.
		jdbc.update("INSERT INTO " + table + " (MSISDN, EC_CODE, PRODUCT_CODE, STATE, RUN_CODE, OPEN_TIME, MODIFY_DATE)"
				+ " VALUES (?, ?, 'PR1', ?, '00', TIMESTAMP '2024-01-02 03:04:05', NOW())", msisdn, ec, state);
	}
}
