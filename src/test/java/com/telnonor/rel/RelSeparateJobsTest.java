/*
 * Checks the separate rel jobs, each started through dispatch by its bean name and recorded in the
 * history table with state success. Each test seeds rows for the numbers A, B and C in the per
 * card type tables and Redis keys, then runs one job. It then checks what the job changed for the
 * target number and what it left alone for the others. Incremental package sync also calls further
 * dispatch URLs, counted in an HTTP request log.
 */
package com.telnonor.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.telnonor.base.utils.AESUtil;
import com.telnonor.daq.common.Constants;

/**
 * The separate (per card type tables) rel jobs, each started by its dispatch URL.
 */
public class RelSeparateJobsTest extends RelTestBase {

	/**
	 * Request log appended to by the dispatch calls; the test reads only what was added during its
	 * run.
	 */
	private static final File HTTP_LOG = new File("/tmp/daq/http/requests.log");

	/**
	 * Inserts a package row with STATUS 1, start 2024-01-01 and the given end date, which may be
	 * null and stays null through CAST; UPDATE_DATE is now, so incremental jobs see the row.
	 */
	private void pkg(String table, String msisdn, String source, String product, String pkg, String subsprodid, String endDate) {
		jdbc.update("INSERT INTO " + table + " (MSISDN, PKG_SOURCE, PRODUCT_CODE, PACKAGE_CODE, SUBSPRODID, STATUS, START_DATE, END_DATE, UPDATE_DATE)"
				+ " VALUES (?, ?, ?, ?, ?, '1', TIMESTAMP '2024-01-01 00:00:00', CAST(? AS TIMESTAMP), NOW())", msisdn, source, product, pkg, subsprodid, endDate);
	}

	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args).intValue();
	}

	@Test
	public void cancellationClearsTheNumbersKeysAndRows() {
		// A is cancelled; B is seeded the same way but not cancelled, as the control.
		jdbc.update("INSERT INTO CANCEL_MSISDN (MSISDN, CANCEL_DATE) VALUES (?, NOW())", A);
		person("NB_CARD", A, "EC9901", "1");
		person("NB_CARD", B, "EC9901", "1");
		pkg("NB_OTH_PKG", A, "1", null, "K1", "S1", "2099-01-01");
		redis.zadd(Constants.ZKEYS_MSISDN_APNS_REL + A, 0, "cmiot");
		redis.hset(Constants.HKEYS_MSISDN_PACKAGES_REL + A, "K1:x", "v");
		redis.hset(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + A, "K1:S1", "v");
		redis.hset(Constants.HKEYS_MSISDN_INFO + A, "runCode", "00");
		redis.hset(Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL + A, "ecCode", "EC9901");
		redis.zadd(Constants.ZKEYS_IOT_RELSNAP_MSISDN + A, 1, "EC9901");
		redis.hset(Constants.HKEYS_MSISDN_INFO + B, "runCode", "00");

		dispatch("cancellationCodeSeparateHandler");

		// Each of the six key families of A must be gone after cancellation.
		for (String prefix : new String[] { Constants.ZKEYS_MSISDN_APNS_REL, Constants.HKEYS_MSISDN_PACKAGES_REL, Constants.HKEYS_MSISDN_PACKAGES_REL_NEW,
				Constants.HKEYS_MSISDN_INFO, Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL, Constants.ZKEYS_IOT_RELSNAP_MSISDN }) {
			assertFalse(prefix, redis.exists(prefix + A));
		}
		// B's info hash stays.
		assertTrue(redis.exists(Constants.HKEYS_MSISDN_INFO + B));
		assertEquals(0, count("SELECT COUNT(*) FROM NB_CARD WHERE MSISDN = ?", A));
		assertEquals(0, count("SELECT COUNT(*) FROM NB_OTH_PKG WHERE MSISDN = ?", A));
		assertEquals(1, count("SELECT COUNT(*) FROM NB_CARD WHERE MSISDN = ?", B));
		// The cancellation list entry itself is removed once handled.
		assertEquals(0, count("SELECT COUNT(*) FROM CANCEL_MSISDN WHERE MSISDN = ?", A));
		assertEquals("success", histState("cancellationCodeSeparateHandler"));
	}

	@Test
	public void dealSomethingSeparatePutsDualCardsOfAllCardTablesInTheSet() {
		person("NB_CARD", A, "EC9901", "1");
		person("IOV_CARD", B, "EC9901", "1");
		// Only A carries the dual flag, so only A may join the set.
		jdbc.update("UPDATE NB_CARD SET DUAL_FLAG = '1' WHERE MSISDN = ?", A);

		dispatch("dealSomethingSepareteHandler");

		assertTrue(redis.sismember(DUAL_KEY, A));
		assertFalse(redis.sismember(DUAL_KEY, B));
		assertEquals("success", histState("dealSomethingSepareteHandler"));
	}

	@Test
	public void disPersonalPkgMovesExpiredPersonalPackagesOut() {
		pkg("MAC_OTH_PKG", A, "1", null, "K1", "S1", "2020-01-01");
		pkg("MAC_OTH_PKG", B, "2", "PR1", "K2", "S2", "2020-01-01");
		// A is personal (source 1) and expired, B is expired but from source 2, and C is personal
		// but ends in 2099.
		pkg("MAC_OTH_PKG", C, "1", null, "K3", "S3", "2099-01-01");

		dispatch("disPersonalPkgSeparateHandler");

		// Only A's package moves to the removed-packages table.
		assertEquals("K1", jdbc.queryForObject("SELECT PACKAGE_CODE FROM SEPARATE_DIS_PKG_INFO WHERE MSISDN LIKE '199000000%'", String.class));
		assertEquals(0, count("SELECT COUNT(*) FROM MAC_OTH_PKG WHERE MSISDN = ?", A));
		// B and C stay where they were.
		assertEquals(2, count("SELECT COUNT(*) FROM MAC_OTH_PKG WHERE MSISDN IN (?, ?)", B, C));
		assertEquals("success", histState("disPersonalPkgSeparateHandler"));
	}

	@Test
	public void incrSyncPersonSeparateTakesRecentCards() {
		person("IOV_CARD", A, "EC9901", "1");
		person("WLW_CARD", B, "EC9901", "1");
		// B was modified eight days ago, outside the window the incremental job takes.
		jdbc.update("UPDATE WLW_CARD SET MODIFY_DATE = NOW() - INTERVAL '8 days' WHERE MSISDN = ?", B);

		dispatch("incrSyncM2mPersonToRedisSeparateHandler");

		// The score is the number itself, A read as a Double.
		assertEquals(Double.valueOf(A), redis.zscore(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", A));
		assertNull(redis.zscore(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", B));
		assertEquals("EC9901", redis.hget(Constants.HKEYS_MSISDN_INFO + A, "ecCode"));
		assertEquals("success", histState("incrSyncM2mPersonToRedisSeparateHandler"));
	}

	@Test
	public void incrSyncPkgSeparateClearsExpiredWritesRecentAndCallsThePeers() throws Exception {
		// A row in the removed-packages table describes A's PR1 K1 subscription S1 started
		// 2023-01-01; the job must clear both hash forms of it.
		jdbc.update("INSERT INTO SEPARATE_DIS_PKG_INFO (MSISDN, PRODUCT_CODE, PACKAGE_CODE, START_DATE, SUBSPRODID, PKG_SOURCE)"
				+ " VALUES (?, 'PR1', 'K1', TIMESTAMP '2023-01-01 00:00:00', 'S1', '2')", A);
		// Old form field: product, package and start time.
		redis.hset(Constants.HKEYS_MSISDN_PACKAGES_REL + A, "PR1:K1:20230101000000", "old");
		// New form field: product, package and subscription id; PR1:K9:S9 has no removed row and
		// must survive.
		redis.hset(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + A, "PR1:K1:S1", "old");
		redis.hset(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + A, "PR1:K9:S9", "kept");
		pkg("MAC_OTH_PKG", B, "1", null, "K2", "S2", "2099-01-01");
		pkg("MAC_PRI_PKG", B, "2", "PR3", "K3", "S3", "2099-01-01");
		// Remembers the log size so only requests of this run are counted.
		long logSize = HTTP_LOG.length();

		dispatch("incrSyncM2mPkgToRedisSeparateHandler");

		assertFalse(redis.exists(Constants.HKEYS_MSISDN_PACKAGES_REL + A));
		// Only PR1:K9:S9 remains.
		assertEquals(1L, redis.hlen(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + A).longValue());
		assertEquals(0, count("SELECT COUNT(*) FROM SEPARATE_DIS_PKG_INFO WHERE MSISDN = ?", A));
		// B's K2 has no product, so the field is K2:S2 and the value runs package, empty product,
		// source 1, start and end compacted to yyyyMMddHHmmss, then S2.
		assertEquals("K2||1|20240101000000|20990101000000|S2|", redis.hget(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + B, "K2:S2"));
		// A package with a product is written under both field forms.
		assertTrue(redis.hexists(Constants.HKEYS_MSISDN_PACKAGES_REL + B, "PR3:K3:20240101000000"));
		assertTrue(redis.hexists(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + B, "PR3:K3:S3"));
		assertEquals("success", histState("incrSyncM2mPkgToRedisSeparateHandler"));
		String requests = FileUtils.readFileToString(HTTP_LOG, StandardCharsets.UTF_8).substring((int) logSize);
		// Split with limit -1 keeps empty trailing parts, so parts minus one equals matches: a
		// string with two URLs splits into three parts. Eleven peer dispatch calls are expected.
		assertEquals(11, requests.split("/IOT-GPRS-DAQ/dispatch/dispatch[A-Za-z]+TaskHandler\\?cur_min=\\d{12}", -1).length - 1);
	}

	@Test
	public void increImeiMergesTheDailyImeiRows() {
		jdbc.update("INSERT INTO TEMP_IMEI_INFO2 (STAT_DATE, MSISDN, IMEI) VALUES (TIMESTAMP '2024-07-01 00:00:00', ?, '860000000000001')", A);
		try {
			dispatch("increImeiSeparateHandler");

			assertEquals("860000000000001", jdbc.queryForObject("SELECT IMEI FROM IOT_IMEI_INFO WHERE MSISDN = ?", String.class, A));
			assertEquals("success", histState("increImeiSeparateHandler"));
		} finally {
			// Removes the merged row even when an assertion failed, so later runs start without
			// it.
			jdbc.update("DELETE FROM IOT_IMEI_INFO WHERE MSISDN = ?", A);
		}
	}

	@Test
	public void joinGroupTwiceMovesTheNumberToTheNewGroup() {
		String ec = "990200";
		// Both A and B are queued to join EC 990200 with product PR2; only A has a route row.
		jdbc.update("INSERT INTO IOT_JOIN_GROUP_TEMP (MSISDN, ECCODE, PRODUCTCODE) VALUES (?, ?, 'PR2'), (?, ?, 'PR2')", A, ec, B, ec);
		jdbc.update("INSERT INTO IOT_NUM_ROUTE (MSISDN, CARD_TYPE) VALUES (?, 'MAC')", A);
		person("MAC_CARD", A, "EC9901", "1");
		// Area code 200 of the card is expected in the new group's EC_GROUP_INFO row.
		jdbc.update("UPDATE MAC_CARD SET AREA_CODE = '200' WHERE MSISDN = ?", A);
		pkg("MAC_OTH_PKG", A, "2", "PR1", "K1", "S1", "2099-01-01");
		// C's group package expired in 2020; the job's procedure removes it.
		pkg("MAC_OTH_PKG", C, "2", "PR1", "K7", "S7", "2020-01-01");
		pkg("MAC_PRI_PKG", A, "1", null, "K5", "S5", "2099-01-01");
		// A's private package K5 is shareable, so it joins the EC's pool package as a member.
		jdbc.update("UPDATE MAC_PRI_PKG SET CAN_SHARE = '1' WHERE MSISDN = ?", A);
		jdbc.update("INSERT INTO M2M_GRPMEM (MSISDN, PRODUCT_CODE, PACKAGE_CODE, STATE, SUBSPRODID) VALUES (?, 'PR1', 'K1', '1', 'S1')", A);
		jdbc.update("INSERT INTO EC_POOL_PKG (EC_CODE, POOL_PACKAGE_CODE) VALUES (?, 'I00010300040')", ec);
		jdbc.update("INSERT INTO PER_CONSUMER_INSURE (MSISDN, EC_CODE) VALUES (?, 'EC9901')", A);
		String encry = AESUtil.Encrypt16(A, Constants.AES_KEY);
		// ON CONFLICT DO NOTHING keeps the insert from failing if the encrypted number row already
		// exists.
		jdbc.update("INSERT INTO IOT_ENCRY_REALNAME (ENCRY_MSISDN) VALUES (?) ON CONFLICT DO NOTHING", encry);
		redis.hset(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + A, "PR1:K1:S1", "old");
		try {
			dispatch("joinGroupTwiceSepareteHandler");

			// The procedure ran first: the expired group package left its table.
			assertEquals(0, count("SELECT COUNT(*) FROM MAC_OTH_PKG WHERE MSISDN = ?", C));
			// A's still valid group package is marked DISABLED rather than removed.
			assertEquals("DISABLED", jdbc.queryForObject("SELECT STATUS FROM MAC_OTH_PKG WHERE MSISDN = ?", String.class, A));
			assertEquals("DISABLED", jdbc.queryForObject("SELECT STATE FROM M2M_GRPMEM WHERE MSISDN = ?", String.class, A));
			assertFalse(redis.exists(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + A));
			Map<String, Object> card = jdbc.queryForMap("SELECT EC_CODE, PRODUCT_CODE FROM MAC_CARD WHERE MSISDN = ?", A);
			assertEquals(ec, card.get("EC_CODE"));
			assertEquals("PR2", card.get("PRODUCT_CODE"));
			assertEquals(ec, jdbc.queryForObject("SELECT EC_CODE FROM IOT_NUM_ROUTE WHERE MSISDN = ?", String.class, A));
			assertEquals(ec, jdbc.queryForObject("SELECT EC_CODE FROM PER_CONSUMER_INSURE WHERE MSISDN = ?", String.class, A));
			assertEquals(ec, jdbc.queryForObject("SELECT EC_CODE FROM PER_CONSUMER_EC_COMBO_TRACK WHERE MSISDN = ?", String.class, A));
			assertEquals(ec, jdbc.queryForObject("SELECT EC_CODE FROM IOT_ENCRY_REALNAME WHERE ENCRY_MSISDN = ?", String.class, encry));
			assertEquals("200", jdbc.queryForObject("SELECT AREA_CODE FROM EC_GROUP_INFO WHERE EC_CODE = ? AND PRODUCT_CODE = 'PR2'", String.class, ec));
			// The snapshot set scores the new EC code as a number.
			assertEquals(Double.valueOf(ec), redis.zscore(Constants.ZKEYS_IOT_RELSNAP_MSISDN + A, ec));
			assertEquals("K5", jdbc.queryForObject("SELECT PACKAGE_CODE FROM EC_POOL_MEM WHERE MSISDN = ? AND POOL_PACKAGE_CODE = 'I00010300040'", String.class, A));
			assertEquals(ec, redis.hget(Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL + A, "ecCode"));
			// poolDate is A's package start, 2024-01-01, compacted.
			assertEquals("20240101000000", redis.hget(Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL + A, "poolDate"));
			// The joined number leaves the list; the number without a route stays with the reason.
			List<Map<String, Object>> left = jdbc.queryForList("SELECT MSISDN, ERROR_REASON FROM IOT_JOIN_GROUP_TEMP WHERE MSISDN LIKE '199000000%'");
			assertEquals(1, left.size());
			// B, which has no route row, is the one left.
			assertEquals(B, left.get(0).get("MSISDN"));
			assertEquals("路由表中缺少该号码或缺少主体套餐编码信息", left.get(0).get("ERROR_REASON"));
			assertEquals("success", histState("joinGroupTwiceSepareteHandler"));
		} finally {
			// Removes the encrypted number row even when an assertion failed.
			jdbc.update("DELETE FROM IOT_ENCRY_REALNAME WHERE ENCRY_MSISDN = ?", encry);
		}
	}

	@Test
	public void perConsumeServMakesOnePolicyAMonth() {
		jdbc.update("INSERT INTO PER_CONSUMER_INSURE (MSISDN, EC_CODE, PRODUCT_CODE) VALUES (?, 'EC9901', 'PR1')", A);

		dispatch("perConsumeServSeparateHandler");
		// A second run in the same month must not add a second policy.
		dispatch("perConsumeServSeparateHandler");

		// INSURE_MONTH is the current month as YYYYMM.
		assertEquals(1, count("SELECT COUNT(*) FROM PER_CONSUMER_INSURE_MONTH WHERE MSISDN = ? AND INSURE_MONTH = TO_CHAR(NOW(), 'YYYYMM')", A));
		assertEquals("success", histState("perConsumeServSeparateHandler"));
	}
}
