/*
 * Checks that the download poller fetches each form of batch result file from its FTP folder into
 * the local source folder and records a member in a Redis sorted set. Each test calls
 * assertFetches with the remote subfolder, the file name, the key, the expected member and the
 * local folder. The member and any local copy are removed first, so a leftover from an earlier run
 * cannot make the check pass. The finally block removes the FTP file and the member again.
 */
package com.telnonor.batchOrder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.DownloadPoller;
import com.telnonor.redis.JredisClient;

import redis.clients.jedis.Jedis;

/**
 * The batch business download jobs: a new result file on the FTP server is fetched by the poll into
 * its folder and its name recorded in Redis.
 */
public class BatchOrderDownloadTest extends DaqTestBase {

	@Autowired
	private DownloadPoller downloadPoller;

	/** Puts the file in the FTP folder (below the root) of the handler and runs the download poll. */
	private void assertFetches(String remote, String name, String key, String member, String folder) throws Exception {
		Jedis jedis = JredisClient.getConn();
		try {
			jedis.zrem(key, member);
			new File(folder, name).delete();
			write("/tmp/daq/ftp" + remote, name, "13900000001|1|0|B1||ok\n");
			downloadPoller.poll();
			assertTrue(new File(folder, name).exists());
			// zscore returns null for an absent member, so a non-null score shows the name was
			// recorded.
			assertNotNull(jedis.zscore(key, member));
		} finally {
			new File("/tmp/daq/ftp" + remote, name).delete();
			jedis.zrem(key, member);
			JredisClient.closeConn(jedis);
		}
	}

	@Test
	public void offOn() throws Exception {
		// The member is the file name without .DA.
		assertFetches("", "M2MBatch_OpenandStop_20240301000001_1.DA", Constants.ZKEYS_IOT_OFFON_FILES,
				"M2MBatch_OpenandStop_20240301000001_1", Constants.OFFON_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossOffOn() throws Exception {
		// The file sits in the same root folder with the same name form as in offOn, but the
		// expected member carries the ALONEBOSS_ prefix.
		assertFetches("", "M2MBatch_OpenandStop_20240301000002_1.DA", Constants.ZKEYS_IOT_OFFON_FILES,
				"ALONEBOSS_M2MBatch_OpenandStop_20240301000002_1", Constants.OFFON_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossStopStart() throws Exception {
		assertFetches("/aloneBoss/stopStart", "M2MBatch_OpenandStop_20240301000003_1.DA", Constants.ZKEYS_IOT_OFFON_FILES,
				"ALONEBOSS_M2MBatch_OpenandStop_20240301000003_1", Constants.OFFON_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void prodChg() throws Exception {
		assertFetches("", "bsacADC_BatProdChgForText_20240301000004_1.DA", Constants.ZKEYS_IOT_PRODCHG_FILES,
				"bsacADC_BatProdChgForText_20240301000004_1", Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossProdChg() throws Exception {
		assertFetches("/aloneBoss/prodChg", "bsacADC_CSBatchProductAttrChange_20240301000005_1.DA",
				Constants.ZKEYS_IOT_PRODCHG_FILES, "ALONEBOSS_bsacADC_CSBatchProductAttrChange_20240301000005_1",
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossProdOrder() throws Exception {
		assertFetches("/aloneBoss/prodOrder", "bsacADC_CSBatchM2MServiceChange_20240301000006_1.DA",
				Constants.ZKEYS_IOT_PRODCHG_FILES, "ALONEBOSS_bsacADC_CSBatchM2MServiceChange_20240301000006_1",
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossLifeCycle() throws Exception {
		assertFetches("", "bsacADC_CSBatchM2MPeriodChange_20240301000007_1.DA",
				Constants.ZKEYS_IOT_PRODCHG_FILES, "ALONEBOSS_bsacADC_CSBatchM2MPeriodChange_20240301000007_1",
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossGrpmemMgr() throws Exception {
		// GroupMemberMgrMod files are expected under the product change key and in the product
		// change source folder.
		assertFetches("", "GroupMemberMgrMod_20240301000008_1.DA", Constants.ZKEYS_IOT_PRODCHG_FILES,
				"ALONEBOSS_GroupMemberMgrMod_20240301000008_1", Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossPropertyChange() throws Exception {
		assertFetches("/aloneBoss/propertyChange", "GroupMemberMgrMod_20240301000009_1.DA",
				Constants.ZKEYS_IOT_PRODCHG_FILES, "ALONEBOSS_GroupMemberMgrMod_20240301000009_1",
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}
}
