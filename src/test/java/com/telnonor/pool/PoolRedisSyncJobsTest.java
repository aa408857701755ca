/*
 * Checks the dispatch jobs that copy flux pool data from the database into the Redis cluster. Each
 * test seeds rows for the current month, starts one job through LaunchHandler by its bean name and
 * reads back the hashes. Pool keys are a prefix plus EC code, product code and the month as
 * yyyyMM. Keys of the fixed EC codes and numbers are deleted before and after each test, and the
 * pool tables are emptied before, so each test sees only its own rows.
 */
package com.telnonor.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.telnonor.DaqTestBase;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.servlet.handler.LaunchHandler;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;

import redis.clients.jedis.JedisCluster;

/**
 * The dispatch jobs that copy the pools and their members of this month into the Redis cluster.
 */
public class PoolRedisSyncJobsTest extends DaqTestBase {

	/**
	 * Database form of the month, e.g. 2024-07, matched against STAT_MONTH.
	 */
	private final String month = DateUtils.format(new Date(), "yyyy-MM");
	/**
	 * Redis key form of the same month, e.g. 202407; using the other form would miss the keys.
	 */
	private final String keyMonth = DateUtils.format(new Date(), "yyyyMM");
	private JedisCluster cluster;

	private static final String[] MSISDNS = { "13911110001", "13911110002", "13911110003" };

	@Before
	public void clean() {
		for (String table : new String[] { "IOT_FLUX_PACKAGE", "IOT_FLUX_POOL_MEM", "IOT_FLUX_POOL_MEM_SNAPSHOOT", "IOT_FLUX_POOL_INFO",
				"IOT_FLUX_POOL_INFO_APN", "IOT_FLUX_POOL_INFO_OLD", "IOT_CREATE_POOL_TASK" }) {
			// All rows of these tables are deleted, not only those of the test EC codes.
			jdbc.update("DELETE FROM " + table);
		}
		// The jobs record their run in AST_HIST_TASK; earlier runs are removed so each state query
		// finds one row.
		jdbc.update("DELETE FROM AST_HIST_TASK WHERE TASK_APPLICATION = 'sync' AND TASK_HANDLER LIKE 'fluxPool%'");
		// Must come before deleteKeys, which uses this connection.
		cluster = JedisClusterDataSource.getJedisClusterConnections();
		deleteKeys();
	}

	@After
	public void deleteKeys() {
		for (String ec : new String[] { "M5EC1", "M5EC2" }) {
			cluster.del(infoKey(ec));
			// The old-pool key uses the same EC, product and month layout under its own prefix.
			cluster.del(Constants.HKEYS_EC_MSISDN_FLUX_POOL_INFO_OLD_REL + ec + ":P1:" + keyMonth);
		}
		for (String msisdn : MSISDNS) {
			cluster.del(Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL + msisdn);
		}
	}

	private String infoKey(String ec) {
		return Constants.HKEYS_EC_MSISDN_FLUX_POOL_INFO_REL + ec + ":P1:" + keyMonth;
	}

	private Map<String, String> mem(String msisdn) {
		return cluster.hgetAll(Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL + msisdn);
	}

	private void dispatch(String bean) {
		// Calling run directly executes the job on the test thread, so its writes are visible once
		// this returns; the empty map passes no parameters.
		new LaunchHandler(bean, Collections.<String, String>emptyMap()).run();
	}

	/** A pool of EC1 updated today with one APN, and one of EC2 updated earlier without. */
	private void pools() {
		// EC1 has both package codes and streams and is updated now; EC2 has no special package or
		// stream and was updated two days ago, which the day job must skip.
		jdbc.update("INSERT INTO IOT_FLUX_POOL_INFO (EC_CODE, PRODUCT_CODE, STAT_MONTH, COMMON_PACKAGE_CODE, SPECIAL_PACKAGE_CODE, COMMON_TOTAL_STREAM,"
				+ " SPECIAL_TOTAL_STREAM, UPDATE_DATE) VALUES ('M5EC1', 'P1', ?, 'C1', 'S1', 100, 30, NOW()), ('M5EC2', 'P1', ?, 'C2', NULL, 50, NULL, NOW() - INTERVAL '2 days')",
				month, month);
		jdbc.update("INSERT INTO IOT_FLUX_POOL_INFO_APN (EC_CODE, PRODUCT_CODE, STAT_MONTH, APN_NAME) VALUES ('M5EC1', 'P1', ?, 'apn.one')", month);
	}

	@Test
	public void poolsOfTheMonthGoToRedis() {
		pools();
		dispatch("fluxPoolInfoSyncToRedisHandler");
		Map<String, String> one = cluster.hgetAll(infoKey("M5EC1"));
		assertEquals("C1", one.get("commonPackageCode"));
		assertEquals("S1", one.get("specialPackageCode"));
		assertEquals("100", one.get("commonTotalStream"));
		// The APN name from IOT_FLUX_POOL_INFO_APN becomes a field holding the special total
		// stream, 30 here.
		assertEquals("30", one.get("apn.one"));
		Map<String, String> two = cluster.hgetAll(infoKey("M5EC2"));
		// A null special package code is written as an empty string.
		assertEquals("", two.get("specialPackageCode"));
		// With no APN row, the hash gets a field named 0 holding 0.
		assertEquals("0", two.get("0"));
		assertEquals("success", jdbc.queryForObject("SELECT STATE FROM AST_HIST_TASK WHERE TASK_HANDLER = 'fluxPoolInfoSyncToRedisHandler'", String.class));
	}

	@Test
	public void dayJobTakesOnlyPoolsUpdatedToday() {
		pools();
		dispatch("fluxPoolInfoSyncToRedisDayHandler");
		assertEquals("C1", cluster.hget(infoKey("M5EC1"), "commonPackageCode"));
		// EC2 was updated two days ago, so no key exists for it.
		assertFalse(cluster.exists(infoKey("M5EC2")));
	}

	@Test
	public void oldPoolsGoToRedis() {
		jdbc.update("INSERT INTO IOT_FLUX_POOL_INFO_OLD (EC_CODE, PRODUCT_CODE, STAT_MONTH, PACKAGE_CODE, TOTAL_STREAM) VALUES ('M5EC1', 'P1', ?, 'PK1', 2048)", month);
		dispatch("fluxPoolInfoOldSyncToRedisHandler");
		Map<String, String> old = cluster.hgetAll(Constants.HKEYS_EC_MSISDN_FLUX_POOL_INFO_OLD_REL + "M5EC1:P1:" + keyMonth);
		assertEquals("PK1", old.get("packageCode"));
		assertEquals("2048", old.get("totalStream"));
		// The hash also carries commonExpansionPack, false for a row that sets nothing for it.
		assertEquals("false", old.get("commonExpansionPack"));
	}

	@Test
	public void waitingPoolTaskBuildsThePoolFromItsMembers() {
		// C1 is a common package and S1 a special one tied to an APN; member streams are summed
		// into the common or special total by this type.
		jdbc.update("INSERT INTO IOT_FLUX_PACKAGE (PACKAGE_CODE, PACKAGE_TYPE, APN_NAME) VALUES ('C1', 'common', NULL), ('S1', 'special', 'apn.one')");
		jdbc.update("INSERT INTO IOT_FLUX_POOL_MEM (EC_CODE, MSISDN, PRODUCT_CODE, PACKAGE_CODE, STREAM) VALUES ('M5EC1', '13911110001', 'P1', 'C1', 1024),"
				+ " ('M5EC1', '13911110002', 'P1', 'S1', 30), ('M5EC1', '13911110003', 'P1', 'C1', 1024)");
		// An old-pool row of the same EC but another product, P0, whose OVER_FLAG the build sets.
		jdbc.update("INSERT INTO IOT_FLUX_POOL_INFO_OLD (EC_CODE, PRODUCT_CODE, STAT_MONTH, PACKAGE_CODE, TOTAL_STREAM) VALUES ('M5EC1', 'P0', ?, 'C1', 1)", month);
		jdbc.update("INSERT INTO IOT_CREATE_POOL_TASK (EC_CODE, PRODUCT_CODE, POOL_PACKAGE, DATA_SOURCE, START_DATE) VALUES ('M5EC1', 'P1', 'POOLPK', 'crm', NOW())");

		dispatch("fluxPoolInfoSyncToRedisByEcCodeHandler");

		// The task moves to state 1 once its pool is built.
		assertEquals("1", jdbc.queryForObject("SELECT STATE FROM IOT_CREATE_POOL_TASK", String.class));
		// All three members of EC1 and P1 are snapshotted under the task's pool package.
		assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM IOT_FLUX_POOL_MEM_SNAPSHOOT WHERE POOL_PACKAGE = 'POOLPK' AND STAT_MONTH = ?", Integer.class,
				month).intValue());
		assertEquals("1", jdbc.queryForObject("SELECT OVER_FLAG FROM IOT_FLUX_POOL_INFO_OLD", String.class));
		Map<String, String> pool = cluster.hgetAll(infoKey("M5EC1"));
		assertEquals("C1", pool.get("commonPackageCode"));
		assertEquals("S1", pool.get("specialPackageCode"));
		// Two C1 members of 1024 each give 2048; the one S1 member gives the special 30.
		assertEquals("2048", pool.get("commonTotalStream"));
		assertEquals("30", pool.get("specialTotalStream"));
	}

	@Test
	public void poolTaskWithoutDataSourceWaitsWhileTheNextIsBuilt() {
		jdbc.update("INSERT INTO IOT_FLUX_PACKAGE (PACKAGE_CODE, PACKAGE_TYPE) VALUES ('C1', 'common')");
		jdbc.update("INSERT INTO IOT_FLUX_POOL_MEM (EC_CODE, MSISDN, PRODUCT_CODE, PACKAGE_CODE, STREAM) VALUES ('M5EC1', '13911110001', 'P1', 'C1', 1024)");
		// The EC2 task has no data source and is an hour older; the EC1 task has one.
		jdbc.update("INSERT INTO IOT_CREATE_POOL_TASK (EC_CODE, PRODUCT_CODE, POOL_PACKAGE, DATA_SOURCE, START_DATE, CREATE_DATE) VALUES"
				+ " ('M5EC2', 'P2', 'POOLPK2', NULL, NOW(), NOW() - INTERVAL '1 hour'), ('M5EC1', 'P1', 'POOLPK', 'crm', NOW(), NOW())");

		dispatch("fluxPoolInfoSyncToRedisByEcCodeHandler");

		// Ordered by creation, the older task stays at 0 and the newer reaches 1, so a task
		// without a data source does not hold up the one after it.
		assertEquals("0,1", jdbc.queryForObject("SELECT STRING_AGG(STATE, ',' ORDER BY CREATE_DATE) FROM IOT_CREATE_POOL_TASK", String.class));
		// Built from the single C1 member of 1024.
		assertEquals("1024", cluster.hgetAll(infoKey("M5EC1")).get("commonTotalStream"));
	}

	@Test
	public void memberSnapshotLeavesOutQuitMembersAndRewritesChangedOnes() {
		// Only PK2 has a package row, with channel 0.
		jdbc.update("INSERT INTO IOT_FLUX_PACKAGE (PACKAGE_CODE, PACKAGE_CHANNEL) VALUES ('PK2', '0')");
		String insert = "INSERT INTO IOT_FLUX_POOL_MEM_SNAPSHOOT (STAT_MONTH, EC_CODE, PRODUCT_CODE, POOL_PACKAGE, MSISDN, PACKAGE_CODE, EFF_DATE, START_DATE, END_DATE)"
				+ " VALUES (?, ?, 'P1', 'POOLPK', ?, ?, '2024-07-01 08:00:00', '2024-07-01 00:00:00', CAST(? AS TIMESTAMP))";
		// All rows share EFF_DATE and START_DATE; a null end date means no end.
		jdbc.update(insert, month, "M5EC1", "13911110001", "PK1", null);
		jdbc.update(insert, month, "M5EC1", "13911110002", "PK1", "2024-07-02 00:00:00");
		jdbc.update(insert, month, "M5EC1", "13911110003", "PK1", "2024-07-02 00:00:00");
		// 13911110003 has an ended EC1 row and a current EC2 row, so its hash must come from EC2.
		jdbc.update(insert, month, "M5EC2", "13911110003", "PK2", null);

		dispatch("fluxPoolSyncMemSnapShootToRedisHandler");

		Map<String, String> kept = mem("13911110001");
		assertEquals("M5EC1", kept.get("ecCode"));
		assertEquals("POOLPK", kept.get("poolPackageCode"));
		// EFF_DATE is written as yyyy-MM-dd HH:mm:ss, while startDate below is compacted to
		// yyyyMMddHHmmss.
		assertEquals("2024-07-01 08:00:00", kept.get("poolDate"));
		assertEquals("20240701000000", kept.get("startDate"));
		// The member whose only row ended on 2024-07-02 gets no hash at all.
		assertTrue(mem("13911110002").isEmpty());
		Map<String, String> changed = mem("13911110003");
		// The rewritten hash names the EC field ec_code and, unlike the kept one, has no ecCode
		// field.
		assertEquals("M5EC2", changed.get("ec_code"));
		assertEquals("PK2", changed.get("packageCode"));
		assertEquals("true", changed.get("oldOrNewFlag"));
		assertEquals("2024-07-01 08:00:00", changed.get("poolDate"));
		assertFalse(changed.containsKey("ecCode"));
	}

	@Test
	public void timeSnapshotTakesMembersValidNow() {
		String insert = "INSERT INTO IOT_FLUX_POOL_MEM_SNAPSHOOT (STAT_MONTH, EC_CODE, PRODUCT_CODE, MSISDN, PACKAGE_CODE, START_DATE, END_DATE)"
				+ " VALUES (?, 'M5EC1', 'P1', ?, 'PK1', '2024-07-01 00:00:00', CAST(? AS TIMESTAMP))";
		jdbc.update(insert, month, "13911110001", "2999-12-31 00:00:00");
		jdbc.update(insert, month, "13911110002", "2024-07-02 00:00:00");

		dispatch("fluxPoolMemTimeSyncSnapShootToRedisHandler");

		// End date after now, so the member is kept and the date written compact.
		assertEquals("29991231000000", mem("13911110001").get("endDate"));
		// Ended on 2024-07-02, so not valid now and not written.
		assertTrue(mem("13911110002").isEmpty());
	}
}
