/*
 * Drives the rel sync jobs end to end and checks what each one writes. Each test seeds member or
 * package rows through jdbc, launches one handler with dispatch from RelTestBase, then checks the
 * Redis keys, Mongo documents or table columns the job wrote, and the STATE of that job's newest
 * AST_HIST_TASK row. All rows and keys use the numbers A, B and C and the EC codes that
 * RelTestBase clears around every test. The full and incremental package tests share pkgRows and
 * assertPkgKeys, so both jobs must leave identical keys for A.
 */
package com.telnonor.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.telnonor.daq.common.Constants;
import com.telnonor.rel.mongodb.entity.RelationInfo;

/**
 * The rel jobs over the member and package tables, each started by its dispatch URL.
 */
public class RelSyncJobsTest extends RelTestBase {

	/**
	 * Used only by the relation test, to read RelationInfo documents by number and to remove them
	 * afterwards.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Builds the single "part" parameter the partitioned jobs read; the full person test shows it
	 * recorded in TASK_PARAMS as "part:P9".
	 */
	private static Map<String, String> part(String part) {
		return Collections.singletonMap("part", part);
	}

	/**
	 * Seeds two rows for A, both in part P9 and modified now so the incremental job takes them as
	 * well. The group-member row K1 has a product, start date and APN; the personal row K2 has
	 * none of these.
	 */
	private void pkgRows() {
		jdbc.update("INSERT INTO M2M_GRPMEM (MSISDN, PRODUCT_CODE, PACKAGE_CODE, PACKAGE_NAME, START_DATE, STATE, SUBSPRODID, APN_NAME, PART, MODIFY_DATE)"
				+ " VALUES (?, 'PR1', 'K1', 'pool', TIMESTAMP '2024-01-01 00:00:00', '1', 'S1', 'cmiot', 'P9', NOW())", A);
		jdbc.update("INSERT INTO M2M_PER_PKG (MSISDN, PACKAGE_CODE, STATE, SUBSPRODID, PART, MODIFY_DATE) VALUES (?, 'K2', '1', 'S2', 'P9', NOW())", A);
	}

	/**
	 * Each package lands under two hash keys: the old key's field is product:package:start, or
	 * package:start for a personal row, and the new key's field uses the package and SUBSPRODID. A
	 * missing column shows as "null" in fields and as "null" or empty in the pipe-joined value, as
	 * the K2 row gives "K2||1|null|null|S2|". The APN goes into a sorted set with score 0, and the
	 * product-code list ends with two entries for the two rows.
	 */
	private void assertPkgKeys() {
		assertEquals("K1|pool|1|20240101000000|null|S1|cmiot", redis.hget(Constants.HKEYS_MSISDN_PACKAGES_REL + A, "PR1:K1:20240101000000"));
		assertEquals("K1|pool|1|20240101000000|null|S1|cmiot", redis.hget(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + A, "PR1:K1:S1"));
		assertEquals("K2||1|null|null|S2|", redis.hget(Constants.HKEYS_MSISDN_PACKAGES_REL + A, "K2:null"));
		assertEquals("K2||1|null|null|S2|", redis.hget(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + A, "K2:S2"));
		assertEquals(Double.valueOf(0), redis.zscore(Constants.ZKEYS_MSISDN_APNS_REL + A, "cmiot"));
		assertEquals(2L, redis.llen(Constants.LPUSH_MSISDN_PRODUCT_CODE_REL + A).longValue());
	}

	/**
	 * Only the member flagged DUAL_FLAG '1' joins the dual-card set; B, active in the same EC,
	 * stays out.
	 */
	@Test
	public void dealSomethingPutsDualCardsInTheSet() {
		person("M2M_PERSON", A, "EC9901", "1");
		person("M2M_PERSON", B, "EC9901", "1");
		jdbc.update("UPDATE M2M_PERSON SET DUAL_FLAG = '1' WHERE MSISDN = ?", A);

		dispatch("dealSomethingHandler");

		assertTrue(redis.sismember(DUAL_KEY, A));
		assertFalse(redis.sismember(DUAL_KEY, B));
		assertEquals("success", histState("dealSomethingHandler"));
	}

	/**
	 * Only active members of part P9 stay in the EC's sorted set. B is disabled and its stale
	 * entry is removed, and C lies outside the part. The info hash gets openTime as OPEN_TIME
	 * formatted yyyyMMddHHmmss, plus runCode and ecCode.
	 */
	@Test
	public void fullSyncPersonWritesThePartitionMembers() {
		person("M2M_PERSON", A, "EC9901", "1");
		person("M2M_PERSON", B, "EC9901", "DISABLED");
		person("M2M_PERSON", C, "EC9901", "1");
		jdbc.update("UPDATE M2M_PERSON SET PART = 'P9' WHERE MSISDN IN (?, ?)", A, B);
		// A stale entry lets the test show that the job removes disabled members rather than
		// merely skipping them.
		redis.zadd(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", 1, B);

		dispatch("fullSyncM2mPersonToRedisHandler", part("P9"));

		// The score is the number itself read as a double.
		assertEquals(Double.valueOf(A), redis.zscore(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", A));
		assertNull(redis.zscore(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", B));
		assertNull(redis.zscore(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", C));
		assertEquals("20240102030405", redis.hget(Constants.HKEYS_MSISDN_INFO + A, "openTime"));
		assertEquals("00", redis.hget(Constants.HKEYS_MSISDN_INFO + A, "runCode"));
		assertEquals("EC9901", redis.hget(Constants.HKEYS_MSISDN_INFO + A, "ecCode"));
		assertEquals("part:P9", jdbc.queryForObject("SELECT TASK_PARAMS FROM AST_HIST_TASK WHERE TASK_HANDLER = 'fullSyncM2mPersonToRedisHandler'", String.class));
		assertEquals("success", histState("fullSyncM2mPersonToRedisHandler"));

		// Without a part every member is taken.
		dispatch("fullSyncM2mPersonToRedisHandler", part(" "));
		// A part of a single space counts as blank, so C, which has no part, is now added.
		assertEquals(Double.valueOf(C), redis.zscore(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", C));
	}

	@Test
	public void fullSyncPersonFailsOnANumberThatIsNoNumber() {
		person("M2M_PERSON", "1990000000x", "EC9902", "1");

		dispatch("fullSyncM2mPersonToRedisHandler", part(""));

		assertEquals("error", histState("fullSyncM2mPersonToRedisHandler"));
		jdbc.update("DELETE FROM M2M_PERSON WHERE MSISDN = '1990000000x'");
	}

	@Test
	public void fullSyncPkgWritesGroupAndPersonalPackages() {
		pkgRows();

		dispatch("fullSyncM2mPkgToRedisHandler", part("P9"));

		assertPkgKeys();
		assertEquals("success", histState("fullSyncM2mPkgToRedisHandler"));
	}

	@Test
	public void relationSyncsUpsertOneDocumentPerNumber() {
		person("M2M_PERSON", A, "EC9901", "1");
		person("M2M_PERSON", B, "EC9902", "1");
		jdbc.update("UPDATE M2M_PERSON SET PART = 'P9'");
		jdbc.update("UPDATE M2M_PERSON SET MODIFY_DATE = NOW() - INTERVAL '10 days' WHERE MSISDN = ?", B);
		try {
			dispatch("incrSyncRelationHandler");
			assertEquals("EC9901", mongoTemplate.findById(A, RelationInfo.class).getEcId());
			assertNull(mongoTemplate.findById(B, RelationInfo.class));

			jdbc.update("UPDATE M2M_PERSON SET RUN_CODE = '04' WHERE MSISDN = ?", A);
			dispatch("fullSyncRelationHandler", part("P9"));
			RelationInfo info = mongoTemplate.findById(A, RelationInfo.class);
			assertEquals("04", info.getRunCode());
			assertEquals("EC9902", mongoTemplate.findById(B, RelationInfo.class).getEcId());
		} finally {
			mongoTemplate.remove(Query.query(Criteria.where("_id").in(A, B)), RelationInfo.class);
		}
	}

	@Test
	public void incrSyncPersonTakesTheLastSevenDays() {
		person("M2M_PERSON", A, "EC9901", "1");
		person("M2M_PERSON", B, "EC9901", "1");
		jdbc.update("UPDATE M2M_PERSON SET MODIFY_DATE = NOW() - INTERVAL '10 days' WHERE MSISDN = ?", B);

		dispatch("incrSyncM2mPersonToRedisHandler");

		assertEquals(Double.valueOf(A), redis.zscore(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", A));
		assertNull(redis.zscore(Constants.ZKEYS_EC_MSISDN_REL + "EC9901", B));
		assertEquals("success", histState("incrSyncM2mPersonToRedisHandler"));
	}

	@Test
	public void incrSyncPkgClearsExpiredAndWritesRecentPackages() {
		pkgRows();
		jdbc.update("INSERT INTO M2M_PER_PKG (MSISDN, PACKAGE_CODE, START_DATE, END_DATE, STATE, SUBSPRODID, MODIFY_DATE)"
				+ " VALUES (?, 'K3', TIMESTAMP '2023-01-01 00:00:00', NOW() - INTERVAL '1 day', '1', 'S3', NOW() - INTERVAL '30 days')", B);
		redis.hset(Constants.HKEYS_MSISDN_PACKAGES_REL + B, "K3:20230101000000", "old");
		redis.hset(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + B, "K3:S3", "old");

		dispatch("incrSyncM2mPkgToRedisHandler");

		assertFalse(redis.exists(Constants.HKEYS_MSISDN_PACKAGES_REL + B));
		assertFalse(redis.exists(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + B));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM M2M_PER_PKG WHERE MSISDN = ?", Integer.class, B).intValue());
		assertPkgKeys();
		assertEquals("success", histState("incrSyncM2mPkgToRedisHandler"));
	}

	@Test
	public void iccidImsiFillsEmptyColumnsFromRedis() {
		jdbc.update("INSERT INTO M2M_PERSON (MSISDN, IMSI) VALUES (?, '460000000000001')", A);
		jdbc.update("INSERT INTO MAC_CARD (MSISDN, ICCID) VALUES (?, '')", A);
		jdbc.update("INSERT INTO PER_MEMBER_INFO (MSISDN) VALUES (?)", B);
		redis.hset(Constants.HKEYS_MSISDN_INFO + A, "iccid", "89860000000000000001");
		redis.hset(Constants.HKEYS_MSISDN_INFO + A, "imsi", "460000000000009");
		redis.hset(Constants.HKEYS_MSISDN_INFO + B, "imsi", "460000000000002");

		dispatch("iccidImsiRedisToOracleHandler");

		Map<String, Object> person = jdbc.queryForMap("SELECT ICCID, IMSI FROM M2M_PERSON WHERE MSISDN = ?", A);
		assertEquals("89860000000000000001", person.get("ICCID"));
		assertEquals("460000000000001", person.get("IMSI"));
		assertEquals("89860000000000000001", jdbc.queryForObject("SELECT ICCID FROM MAC_CARD WHERE MSISDN = ?", String.class, A));
		Map<String, Object> member = jdbc.queryForMap("SELECT ICCID, IMSI FROM PER_MEMBER_INFO WHERE MSISDN = ?", B);
		assertNull(member.get("ICCID"));
		assertEquals("460000000000002", member.get("IMSI"));
		assertEquals("success", histState("iccidImsiRedisToOracleHandler"));
	}
}
