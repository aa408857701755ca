/*
 * Handles each row from an iBATIS row-handler query through the DAO given at construction. It
 * copies the row into a temp table and deletes the matching subscription rows. If any were deleted
 * it writes a conflict row, and it then removes the package row.
 */
package com.telnonor.sharepool.exe.rowHandler;

import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.HashMap;
import java.util.Map;

public class InvalidRowHandler implements RowHandler{
	
	IbatisSearchDao ibatisSearchDao;


	public InvalidRowHandler(IbatisSearchDao dao) throws Exception {
		this.ibatisSearchDao = dao;
	}

	@Override
	public void handleRow(Object o) {

		HashMap hm = (HashMap) o;		
		
		String msisdn = (String) hm.get("MSISDN");
		String subsprodid = (String) hm.get("SUBSPRODID");
		String packageCode = (String) hm.get("PACKAGE_CODE");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msisdn", msisdn);
		map.put("subsprodid", subsprodid);
		map.put("packageCode", packageCode);
		
		
		ibatisSearchDao.insertObject("insertFluxPoolMemTemp", map);
		int i = ibatisSearchDao.deleteObject("delFluxPoolMemDisBySubId", map);
		// The conflict insert depends on the delete count, so it must follow the delete.
		if(i > 0){
			ibatisSearchDao.insertObject("insertFluxPoolMemConflict", map);
		}
		//所有数据处理完了，直接删掉
		ibatisSearchDao.deleteObject("delM2dPackageDis", map);
	}

	
}
