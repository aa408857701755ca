package com.telnonor.batchOrder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.telnonor.DaqTestBase;
import com.telnonor.base.Base;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;

import redis.clients.jedis.Jedis;

/**
 * The batch business download jobs: a new result file on the FTP server is fetched into its folder
 * and its name recorded in Redis.
 */
public class BatchOrderDownloadTest extends DaqTestBase {

	private void assertFetches(String bean, String name, String key, String member, String folder) throws Exception {
		Jedis jedis = JredisClient.getConn();
		try {
			jedis.zrem(key, member);
			new File(folder, name).delete();
			write("/tmp/daq/ftp", name, "13900000001|1|0|B1||ok\n");
			((DownloadHandler) Base.getSpringObject(bean)).download();
			assertTrue(new File(folder, name).exists());
			assertNotNull(jedis.zscore(key, member));
		} finally {
			new File("/tmp/daq/ftp", name).delete();
			jedis.zrem(key, member);
			JredisClient.closeConn(jedis);
		}
	}

	@Test
	public void offOn() throws Exception {
		assertFetches("offOnDownloadHandler", "M2MBatch_OpenandStop_20240301000001_1.DA", Constants.ZKEYS_IOT_OFFON_FILES,
				"M2MBatch_OpenandStop_20240301000001_1", Constants.OFFON_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossOffOn() throws Exception {
		assertFetches("aloneBossOffOnDownloadHandler", "M2MBatch_OpenandStop_20240301000002_1.DA", Constants.ZKEYS_IOT_OFFON_FILES,
				"ALONEBOSS_M2MBatch_OpenandStop_20240301000002_1", Constants.OFFON_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossStopStart() throws Exception {
		assertFetches("aloneBossStopStartDownloadHandler", "M2MBatch_OpenandStop_20240301000003_1.DA", Constants.ZKEYS_IOT_OFFON_FILES,
				"ALONEBOSS_M2MBatch_OpenandStop_20240301000003_1", Constants.OFFON_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void prodChg() throws Exception {
		assertFetches("prodChgDownloadHandler", "bsacADC_BatProdChgForText_20240301000004_1.DA", Constants.ZKEYS_IOT_PRODCHG_FILES,
				"bsacADC_BatProdChgForText_20240301000004_1", Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossProdChg() throws Exception {
		assertFetches("aloneBossProdChgDownloadHandler", "bsacADC_CSBatchProductAttrChange_20240301000005_1.DA",
				Constants.ZKEYS_IOT_PRODCHG_FILES, "ALONEBOSS_bsacADC_CSBatchProductAttrChange_20240301000005_1",
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossProdOrder() throws Exception {
		assertFetches("aloneBossProdOrderDownloadHandler", "bsacADC_CSBatchM2MServiceChange_20240301000006_1.DA",
				Constants.ZKEYS_IOT_PRODCHG_FILES, "ALONEBOSS_bsacADC_CSBatchM2MServiceChange_20240301000006_1",
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossLifeCycle() throws Exception {
		assertFetches("aloneBossLifeCycleDownloadHandler", "bsacADC_CSBatchM2MPeriodChange_20240301000007_1.DA",
				Constants.ZKEYS_IOT_PRODCHG_FILES, "ALONEBOSS_bsacADC_CSBatchM2MPeriodChange_20240301000007_1",
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossGrpmemMgr() throws Exception {
		assertFetches("aloneBossGrpmemMgrDownloadHandler", "GroupMemberMgrMod_20240301000008_1.DA", Constants.ZKEYS_IOT_PRODCHG_FILES,
				"ALONEBOSS_GroupMemberMgrMod_20240301000008_1", Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}

	@Test
	public void aloneBossPropertyChange() throws Exception {
		assertFetches("aloneBossPropertyChangeDownloadHandler", "GroupMemberMgrMod_20240301000009_1.DA",
				Constants.ZKEYS_IOT_PRODCHG_FILES, "ALONEBOSS_GroupMemberMgrMod_20240301000009_1",
				Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
	}
}
