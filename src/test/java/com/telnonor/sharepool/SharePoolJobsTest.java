/*
 * Tests the two shared-pool dispatch jobs on SQL tables alone. Before each test, clean empties
 * every pool table and both handlers' task logs. Each test inserts rows, runs the handler through
 * LaunchHandler, then reads back the pool, snapshot and discard tables and the log's state and
 * reason. The month field holds the current yyyy-MM, which the pool job is expected to write as
 * STAT_MONTH.
 */
package com.telnonor.sharepool;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.telnonor.DaqTestBase;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.daq.servlet.handler.LaunchHandler;

/**
 * The shared-pool dispatch jobs: the pools ordered yesterday, and the members of packages that ended.
 */
public class SharePoolJobsTest extends DaqTestBase {

	/**
	 * Computed when each test instance is created.
	 */
	private final String month = DateUtils.format(new Date(), "yyyy-MM");

	@Before
	public void clean() {
		for (String table : new String[] { "IOT_FLUX_PACKAGE", "IOT_FLUX_POOL_MEM", "IOT_FLUX_POOL_MEM_SNAPSHOOT", "IOT_FLUX_POOL_INFO",
				"IOT_FLUX_POOL_INFO_APN", "IOT_FLUX_POOL_INFO_OLD", "IOT_SHARE_POOL_ORDER", "IOT_M2D_PACKAGE_DIS", "IOT_FLUX_POOL_MEM_DIS",
				"IOT_FLUX_POOL_MEM_DIS_TEMP", "IOT_FLUX_POOL_MEM_CONFLICT" }) {
			// Whole tables are emptied rather than filtered by key, so these tests expect them to
			// hold only their own rows.
			jdbc.update("DELETE FROM " + table);
		}
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_HANDLER IN ('sharePoolMenberHandler', 'deleteInvalidPackageHandler')");
	}

	private String histReason(String handler) {
		// Joins STATE and REASON with a colon, turning a null reason into empty, so a plain
		// success reads "success:". The query expects a single log row per handler, which clean
		// and the mid-test delete ensure.
		return jdbc.queryForObject("SELECT STATE || ':' || COALESCE(REASON, '') FROM AST_HIST_TASK WHERE TASK_HANDLER = ?", String.class, handler);
	}

	@Test
	public void poolOrderedYesterdayIsCountedFromItsMembers() {
		jdbc.update("INSERT INTO IOT_FLUX_PACKAGE (PACKAGE_CODE, PACKAGE_TYPE, APN_NAME) VALUES ('C1', 'common', NULL), ('S1', 'special', 'apn.one')");
		jdbc.update("INSERT INTO IOT_FLUX_POOL_MEM (EC_CODE, MSISDN, PRODUCT_CODE, PACKAGE_CODE, STREAM) VALUES ('M5EC1', '13922220001', 'P1', 'C1', 100),"
				+ " ('M5EC1', '13922220002', 'P1', 'S1', 30), ('M5EC1', '13922220003', 'P1', 'S1', 20)");
		jdbc.update("INSERT INTO IOT_FLUX_POOL_INFO_APN (EC_CODE, PRODUCT_CODE, STAT_MONTH, APN_NAME) VALUES ('M5EC1', 'P0', ?, 'apn.old')", month);
		// Ordered yesterday from the 15th, so the group's old pools end too; a group ordered today waits.
		jdbc.update("INSERT INTO IOT_SHARE_POOL_ORDER (EC_CODE, PRODUCT_CODE, POOL_PACKAGE, START_DATE, CREATE_DATE) VALUES"
				+ " ('M5EC1', 'P1', 'POOLPK', DATE_TRUNC('month', NOW()) + INTERVAL '14 days', NOW() - INTERVAL '1 day'),"
				+ " ('M5EC2', 'P1', 'POOLPK', NOW(), NOW())");

		new LaunchHandler("sharePoolMenberHandler", Collections.<String, String>emptyMap()).run();

		// queryForMap demands exactly one pool row for the month.
		Map<String, Object> pool = jdbc.queryForMap("SELECT * FROM IOT_FLUX_POOL_INFO WHERE STAT_MONTH = ?", month);
		assertEquals("M5EC1", pool.get("EC_CODE"));
		assertEquals("C1", pool.get("COMMON_PACKAGE_CODE"));
		assertEquals(100L, ((Number) pool.get("COMMON_TOTAL_STREAM")).longValue());
		assertEquals(50L, ((Number) pool.get("SPECIAL_TOTAL_STREAM")).longValue());
		assertEquals(50L, jdbc.queryForObject("SELECT SPECIAL_TOTAL_STREAM FROM IOT_FLUX_POOL_INFO_APN WHERE APN_NAME = 'apn.one'", Long.class).longValue());
		assertEquals("1", jdbc.queryForObject("SELECT OVER_FLAG FROM IOT_FLUX_POOL_INFO_APN WHERE APN_NAME = 'apn.old'", String.class));
		assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_MEM_SNAPSHOOT WHERE POOL_PACKAGE = 'POOLPK'", Integer.class).intValue());
		// Checks the exact state and reason text, whose count is the one pool built.
		assertEquals("success:本次先有成员后组池成功，本次参与组池的池编码有1个", histReason("sharePoolMenberHandler"));

		// A second run finds the pool of the month already there and counts nothing again.
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_HANDLER IN ('sharePoolMenberHandler', 'deleteInvalidPackageHandler')");
		new LaunchHandler("sharePoolMenberHandler", Collections.<String, String>emptyMap()).run();
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_INFO", Integer.class).intValue());
		assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_MEM_SNAPSHOOT", Integer.class).intValue());
	}

	@Test
	public void endedPackagesLeaveThePoolAndConflictsAreKept() {
		jdbc.update("INSERT INTO IOT_M2D_PACKAGE_DIS (MSISDN, SUBSPRODID, PACKAGE_CODE, STATE_TIME) VALUES ('13933330001', 'SUB1', 'PK1', DATE_TRUNC('month', NOW()) - INTERVAL '1 day'),"
				+ " ('13933330002', 'SUB2', 'PK1', DATE_TRUNC('month', NOW()) - INTERVAL '1 day'), ('13933330003', 'SUB3', 'PK1', NOW() + INTERVAL '1 month')");
		jdbc.update("INSERT INTO IOT_FLUX_POOL_MEM_DIS (MSISDN, SUBSPRODID, PACKAGE_CODE) VALUES ('13933330001', 'SUB1', 'PK1'), ('13933330003', 'SUB3', 'PK1')");

		new LaunchHandler("deleteInvalidPackageHandler", Collections.<String, String>emptyMap()).run();

		assertEquals("13933330003", jdbc.queryForObject("SELECT STRING_AGG(MSISDN, ',') FROM IOT_M2D_PACKAGE_DIS", String.class));
		assertEquals("13933330003", jdbc.queryForObject("SELECT STRING_AGG(MSISDN, ',') FROM IOT_FLUX_POOL_MEM_DIS", String.class));
		assertEquals("13933330001,13933330002", jdbc.queryForObject("SELECT STRING_AGG(MSISDN, ',' ORDER BY MSISDN) FROM IOT_FLUX_POOL_MEM_DIS_TEMP", String.class));
		assertEquals("SUB1", jdbc.queryForObject("SELECT STRING_AGG(SUBSPRODID, ',') FROM IOT_FLUX_POOL_MEM_CONFLICT", String.class));
		assertEquals("success:", histReason("deleteInvalidPackageHandler"));
	}
}
