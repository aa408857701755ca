/*
 * Checks IbatisBatcher as returned by getBatcher with a size of 2: update(map) queues a row and
 * writes the batch once 2 rows are queued, and the no-argument update() writes whatever is still
 * queued.
 */
package com.telnonor.ibatis;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.telnonor.DaqTestBase;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;

/**
 * The batcher runs a JDBC batch every N rows and the rest on update().
 */
public class IbatisBatcherTest extends DaqTestBase {

	@Autowired
	private IbatisSearchService ibatisSearchService;

	@Test
	public void batchRunsEveryNRowsAndTheRestOnUpdate() {
		jdbc.update("DELETE FROM FILE_BSMODE_12");
		// Batch size 2 on the insertIotM2mBSMode statement; each map's tableName picks the target
		// table.
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertIotM2mBSMode", 2);
		for (int i = 0; i < 3; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", "batch" + i);
			map.put("msisdn", "1380000000" + i);
			map.put("tableName", "FILE_BSMODE_12");
			map.put("dataSource", "batchTest");
			batcher.update(map);
			// After row 0 nothing is written (0); row 1 fills the batch and writes 2; row 2 is
			// only queued, so the count stays 2.
			assertEquals(i < 1 ? 0 : 2, count());
		}
		// Writes the third, still queued row.
		batcher.update();
		assertEquals(3, count());
	}

	private int count() {
		return jdbc.queryForObject("SELECT COUNT(*) FROM FILE_BSMODE_12 WHERE DATA_SOURCE = 'batchTest'", Integer.class);
	}
}
