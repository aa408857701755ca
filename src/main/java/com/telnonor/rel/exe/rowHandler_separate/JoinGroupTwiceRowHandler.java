/*
 * Moves a number that has rejoined a group, read row by row from a pending table, to its new EC in
 * both the database and the Redis caches. The same row map is passed as the parameter object to
 * every SQL statement, and each step adds keys that later steps need, such as tableName,
 * pkgTableName, areaCode, UUID and channel. The steps run in this order: route lookup, card check,
 * closing the old main package and group membership, the EC switch, pool joining, and finally
 * deleting the pending row. A missing route or card record, or any exception, stores an error
 * reason through updateErrorReasonByFail instead, and the pending row stays in place. Redis writes
 * queue on two pipelines, and one shared Flusher syncs them.
 */
package com.telnonor.rel.exe.rowHandler_separate;

import com.telnonor.base.utils.AESUtil;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.util.CardTypeUtils;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 二次加入集团
 */
public class JoinGroupTwiceRowHandler implements RowHandler {
	private final static Logger LOG = LoggerFactory.getLogger(JoinGroupTwiceRowHandler.class);
	private  IbatisSearchDao ibatisSearchDao;
	
	private  JedisClusterPipeline p700x;
	private  JedisClusterPipeline p600x;
	private  Flusher redisFlusher ;
	
	/**
	 * Both pipelines are refreshed before any row queues commands. The flusher is shared by
	 * newEcReplaceOverEc and insertJoinPoolMem.
	 */
	public JoinGroupTwiceRowHandler(IbatisSearchDao ibatisSearchDao, JedisClusterPipeline p700x, JedisClusterPipeline p600x) {
		this.ibatisSearchDao = ibatisSearchDao;

		this.p700x = p700x;
		this.p700x.refreshCluster();
		
		this.p600x = p600x;
		this.p600x.refreshCluster();
		
		redisFlusher = new Flusher(10000l);
	}

	/*
	 * 二次加入集团
	 * @see com.ibatis.sqlmap.client.event.RowHandler#handleRow(java.lang.Object)
	 */
	public void handleRow(Object arg0) {
		Map<String, Object> newCodeMap = (Map<String, Object>) arg0;
		String msisdn = newCodeMap.get("MSISDN").toString();
		try{
			// The encrypted number is stored under its own key so the SQL statements can match
			// encrypted columns.
			newCodeMap.put("encryMsisdn", AESUtil.Encrypt16(msisdn,Constants.AES_KEY));
			
			//根据手机号查询所在表名
			String tableName=CardTypeUtils.getTable(msisdn);
			if(StringUtils.isBlank(tableName)){//表中无记录
				LOG.warn("号码{}查无卡类型！", msisdn);
				newCodeMap.put("errorReason", "路由表中缺少该号码或缺少主体套餐编码信息");
				updateReasonByBreak(newCodeMap);
				return;
			}else{
				newCodeMap.put("tableName", tableName);//卡表名
			}
			
			//查询卡表记录
			Map<String,String> cardInfoMap=getCardInfo(newCodeMap);
			// A null result means the CARD_9105 path has already deleted the pending row. That
			// case is not an error, so no reason is written.
			if(cardInfoMap == null){
				return;
			}
			if(cardInfoMap.isEmpty()){
				LOG.warn("号码{}查在卡表中无记录！", msisdn);
				newCodeMap.put("errorReason", "卡表中没有该号码信息");
				updateReasonByBreak(newCodeMap);
				return;
			}
			
			//补充解除集团成员记录
			suppleGroupByDisabled(newCodeMap);
			//换档处理
			newEcReplaceOverEc(newCodeMap);
			//判断是否需要入池
			joinPoolMem(newCodeMap);
			
			//删除临时表数据
			delJoinGroup(newCodeMap);
			
		}catch(Exception e){
			// SLF4J fills the two placeholders from the first two elements and logs the trailing
			// exception with its stack trace.
			LOG.error("号码：{} 二次加入集团错误。 错误信息：{}", new Object [] {msisdn, e.getMessage(), e});
			newCodeMap.put("errorReason", e.getMessage());
			updateReasonByBreak(newCodeMap);
		}
	}
	
	/**
	 * 换档处理
	 * @param newCodeMap
	 */
	private void newEcReplaceOverEc(Map<String, Object> newCodeMap){
		String msisdn = newCodeMap.get("MSISDN").toString();
		
		String newEc=newCodeMap.get("ECCODE").toString();
		//查询区域编码
		String areaCode=findAreaCode(newCodeMap);
		newCodeMap.put("areaCode", areaCode); 
		// A random UUID without hyphens, 32 hex characters, is put in the map for the SQL
		// statements that follow.
		String uuid=UUID.randomUUID().toString().replace("-", "");
		newCodeMap.put("UUID", uuid); 
		
		//判断是否已存在集团
		int count=findGroupBySame(newCodeMap);
		// A new group row is inserted only when no matching group exists, so processing the same
		// EC again does not duplicate it.
		if(count<=0){//不存在则新增
			insertNewGroup(newCodeMap);
		}
		
		//更新卡表EC和产品编码
		updateCardInfo(newCodeMap);
		//更新号码路由表EC
		updateEcByRouteNum(newCodeMap);
		//更新个人用户EC，并维护中转表
		updatEcByPerConsumerInsure(newCodeMap);
		//根据MSISDN更新加密实名信息EC
		updateEncryRealNameEcByMsisdn(newCodeMap);
		
		// 重建号码与EC的关系缓存
		p700x.del(Constants.ZKEYS_IOT_RELSNAP_MSISDN + msisdn);
		// The EC code is both the score and the member. For example, ECCODE "1234" gives score
		// 1234.0 and member "1234". A non-numeric EC throws NumberFormatException, which handleRow
		// records as the error reason. Deleting the key first leaves the set holding only the new
		// EC.
		p700x.zadd(Constants.ZKEYS_IOT_RELSNAP_MSISDN + msisdn, Double.parseDouble(newEc), newEc);
		
		// using flush call back to check if need flush.
		redisFlusher.flushIfNeed(
			new Flusher.FlushCallback() {
				public void doFlush() {
					Stopwatch sw = Stopwatch.begin();
					try {
						p700x.sync();
						p600x.sync();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					LOG.info("[二次加入集团] redis pipelined sync in " + sw.stop() + "ms");
				}
			}
		);
	}
	
	/**
	 * 查询旧主体套餐，存在则删除其缓存，并补充解除功能包及集团成员记录
	 * @param param
	 */
	private void suppleGroupByDisabled(Map<String, Object> param){
		String msisdn = param.get("MSISDN").toString();
		//根据号码获取套餐表名
		String othPkgTable=CardTypeUtils.getOthPkgTable(msisdn);
		param.put("pkgTableName", othPkgTable);//套餐表名
		
		//查询主体套餐编码、主产品编码
		Map<String,String> mainPkgMap= findOldMainPackByCard(param);
		// An empty map means no old main package was found, so nothing is cleared.
		if(!mainPkgMap.isEmpty()){
			String mainSubId = mainPkgMap.get("SUBSPRODID");
			String mainPkgCode =mainPkgMap.get("PACKAGECODE");
			String mainProdCode = mainPkgMap.get("PRODUCTCODE");
			
			//删除旧主体套餐缓存
			String filed =  new StringBuilder(String.valueOf(mainProdCode))
			.append(":")
			.append(mainPkgCode)
			.append(":")
			.append(mainSubId).toString();
			
			p700x.hdel(Constants.HKEYS_MSISDN_PACKAGES_REL_NEW + msisdn, filed);
			
			//补充解除功能包
			updatePkgDisable(msisdn, mainSubId, othPkgTable);
			
			//补充解除集团成员
			updateGroupDisable(msisdn, mainSubId);
		}
	}
	
	/**
	 * 判断是否需要入池
	 * 根据集团的入池包决定使用哪种入池方式
	 * @param newCodeMap
	 */
	private void joinPoolMem(Map<String, Object> newCodeMap){
		String msisdn = newCodeMap.get("MSISDN").toString();
		
		//查询成员所在集团的入池包
		 List<Object> groupPoolPkgs=findPoolPkgByGroup(newCodeMap);
		 // Each pool package the group has is tested separately, so one group can trigger both
		 // modes.
		 if(!groupPoolPkgs.isEmpty()){
			 for(Object pkg : groupPoolPkgs){
				 String groupPoolPkg=(String) pkg;
				 // Membership is tested as a substring search in the comma-joined code list. For
				 // example, "I00010300047" matches here, while "I00010300045" does not and falls
				 // to the second list.
				 if("I00010300040,I00010300047,I00010111843,I00010111844,I00010101843,I00010101844".indexOf(groupPoolPkg)>=0){
					 //入池方式一
					 joinPoolByModeOne(msisdn, groupPoolPkg, newCodeMap);
				 }
				 if("I00010300045,I00010300046,I00010300048,I00010101845,I00010101846,I00010111845,I00010111846".indexOf(groupPoolPkg)>=0){
					 //入池方式二
					 joinPoolByModeTwo(msisdn, groupPoolPkg, newCodeMap);
				 }
			 }
		 }
	}
	
	/**
	 * 入池方式一：将成员可入池的套餐写入入池成员记录
	 */
	private void joinPoolByModeOne(String msisdn,String groupPoolPkg,Map<String, Object> newCodeMap){
		String newProdC=newCodeMap.get("PRODUCTCODE").toString();
		String newEc=newCodeMap.get("ECCODE").toString();
		newCodeMap.put("pkgTableName", CardTypeUtils.getPriPkgTable(msisdn));//套餐表名
		
		List<Object> poolPkgs=findJoinPoolPkgByMsisdn(newCodeMap);
		if(!poolPkgs.isEmpty()){
			for(Object pkg : poolPkgs){
				Map<String, Object> pkgMap=(Map<String, Object>)pkg;
				// A missing CANSHARE value becomes an empty string, so it counts as not shareable.
				String canShare=pkgMap.get("CANSHARE")!=null?pkgMap.get("CANSHARE").toString():"";
				String isOldPackage=(String)pkgMap.get("OLD_PACKAGE");
				//1表示老码
				if("1".equals(isOldPackage)){
					insertJoinPoolMem(pkgMap, newEc, newProdC, msisdn, groupPoolPkg);
				}else if("1".equals(canShare)){//可共享
					insertJoinPoolMem(pkgMap, newEc, newProdC, msisdn, groupPoolPkg);
				}
			}
		}
	}
	
	/**
	 * 入池方式二：按入池包查询功能包并写入池记录
	 */
	private void joinPoolByModeTwo(String msisdn,String groupPoolPkg,Map<String, Object> newCodeMap){
		// The function-package table and the pool package are added to the shared map so that
		// findPoolFor906 can read them.
		newCodeMap.put("funPkgTableName", CardTypeUtils.getFunPkgTable(msisdn));//功能包表名
		newCodeMap.put("poolPackge", groupPoolPkg);//入池包
		List<Object> pkgList=ibatisSearchDao.queryList("findPoolFor906", newCodeMap);
		if(pkgList.size()>0){
			for(Object map : pkgList){
				Map<String,Object> pkgMap=(Map<String,Object>) map;
				// For each function package returned, its dates, APN, subscription and code
				// overwrite the same map keys, and one pool row is inserted per package.
				newCodeMap.put("startDate", (Date)pkgMap.get("START_DATE"));
				newCodeMap.put("endDate", (Date)pkgMap.get("END_DATE"));
				newCodeMap.put("apnName", (String)pkgMap.get("APN_NAME"));
				newCodeMap.put("channel", pkgMap.get("CHANNEL"));
				newCodeMap.put("subsid", (String)pkgMap.get("SUBSPRODID"));
				newCodeMap.put("dataSource", "二次加入集团");
				newCodeMap.put("packageCode", (String)pkgMap.get("PACKAGE_CODE"));
				// For the four listed pool packages, channel becomes 1. For every other mode-two
				// package it becomes 2, replacing the CHANNEL value copied above.
				if("I00010300046,I00010300048,I00010101846,I00010111846".indexOf(groupPoolPkg)>=0){
					newCodeMap.put("channel", 1);
				}else{
					newCodeMap.put("channel", 2);
				}
				ibatisSearchDao.insertObject("insertForPool", newCodeMap);
			}
		}
	}
	
	
	/**
	 * 查询卡表信息，CARD_9105卡表则删除临时表记录并返回null
	 */
	private Map<String,String> getCardInfo(Map<String,Object> param) {
		Map<String,String> resultMap = null;
		String tableName = (String) param.get("tableName");
		// For the CARD_9105 table, the pending row is deleted and null is returned. For any other
		// table, the card row is looked up.
		if ("CARD_9105".equals(tableName)) {
			removeBy9105(param);
		} else {
			resultMap = findOldByCard(param);
		}
		return resultMap;
	}
	
	/**
	 * 查询卡表记录
	 * @param param
	 * @return
	 */
	private Map<String,String> findOldByCard(Map<String,Object> param){
		// Only the first row is used. An empty map signals that no card record exists.
		List<Object> list=ibatisSearchDao.queryList("queryCardByMsisdn",param);
		if(!list.isEmpty()){
			return (Map<String,String>)list.get(0);
		}
		return new HashMap<String,String>();
	}
	
	/**
	 * Returns the first main-package row, or an empty map when none exists, so the caller can test
	 * isEmpty instead of null.
	 */
	private Map<String,String> findOldMainPackByCard(Map<String,Object> param){
		List<Object> list=ibatisSearchDao.queryList("queryMainPkgByMsisdn",param);
		if(!list.isEmpty()){
			return (Map<String,String>)list.get(0);
		}
		return new HashMap<String,String>();
	}
	
	/**
	 * 查区域编码
	 * @param param
	 * @return
	 */
	private String findAreaCode(Map<String,Object> param){
		List<Object> list=ibatisSearchDao.queryList("queryAreaCode",param);
		if(!list.isEmpty()){
			return (String )list.get(0);
		}
		return "";
	}
	
	/**
	 * 解除之前的功能包订购记录
	 */
	private  void updatePkgDisable(String msisdn,String subsprodId,String pkgTableName){
		// A separate map is built here, so these updates see only the number, the subscription ID
		// and the table name, not the row map.
		Map<String,String> param = new HashMap<String,String>(2);
		param.put("MSISDN", msisdn);
		param.put("SUBSPRODID", subsprodId);
		param.put("pkgTableName", pkgTableName);
		ibatisSearchDao.updateObject("updatePkgDis", param);
	}
	
	/**
	 * 补充解除集团成员记录
	 */
	private void updateGroupDisable(String msisdn,String subsprodId){
		Map<String,String> param = new HashMap<String,String>(2);
		param.put("MSISDN", msisdn);
		param.put("SUBSPRODID", subsprodId);
		ibatisSearchDao.updateObject("updateGroupDis", param);
	}
	
	
	/**
	 * 写入或更新入池成员记录，并更新流量池成员缓存
	 * @param param
	 */
	private void insertJoinPoolMem(Map<String, Object> param,String ecCode,String productCode,String msisdn,String poolPkg){
		param.put("msisdn", msisdn);
		param.put("ecCode", ecCode);
		param.put("productCode", productCode);
		param.put("poolpkg", poolPkg);
		//已入池则更新，否则插入
		int count=findPoolMemBySame(param);
		// An existing pool member is updated rather than inserted again, so repeated processing
		// leaves one record per match.
		if(count==0){
			ibatisSearchDao.insertObject("insertJoinPoolMem",param);
		} else {
			ibatisSearchDao.updateObject("updateJoinPoolMem",param);
		}
		
		// 更新流量池成员缓存
		String startDateStr = DateUtils.format((Date)param.get("START_DATE"), "yyyyMMddHHmmss");
		String endDateStr = DateUtils.format((Date)param.get("END_DATE"), "yyyyMMddHHmmss");
		String key = new StringBuilder(Constants.HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL).append(msisdn).toString();
		if (ecCode != null) {
			p600x.hset(key, "ecCode", ecCode);
		}
		if (productCode != null) {
			p600x.hset(key, "productCode", productCode);
		}
		if (startDateStr != null) {
			p600x.hset(key, "startDate", startDateStr);
		}
		if (endDateStr != null) {
			p600x.hset(key, "endDate", endDateStr);
		}
		
		if (endDateStr != null) {
			p600x.hset(key, "packageCode", (String)param.get("PACKAGE_CODE"));
		}
		
		// poolDate and poolPackageCode are set without a null check, unlike the fields above.
		p600x.hset(key, "poolDate", startDateStr);
		p600x.hset(key, "poolPackageCode", poolPkg);
		
		redisFlusher.flushIfNeed(
			new Flusher.FlushCallback() {
				public void doFlush() {
					Stopwatch sw = Stopwatch.begin();
					try {
						p700x.sync();
						p600x.sync();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					LOG.info("[二次加入集团] redis pipelined sync in " + sw.stop() + "ms");
				}
			}
		);
	}
	
	private void removeBy9105(Map<String,Object> param){
		ibatisSearchDao.deleteObject("deleteJoinGroup",param);
	}
	
	/**
	 * 查询相同集团记录数
	 * @param param
	 */
	private int findGroupBySame(Map<String,Object> param){
		return ibatisSearchDao.queryCount("findGroupBySame",param);
	}
	
	/**
	 * 集团表插入新集团信息
	 * @param param
	 */
	private void insertNewGroup(Map<String,Object> param){
		ibatisSearchDao.insertObject("insertGroup",param);
	}
	
	//更新卡表EC 产品编码
	private void updateCardInfo(Map<String, Object> param){
		ibatisSearchDao.updateObject("updateCardEcAndProdByMsisdn", param);
	}
	
	//根据MSISDN更新加密实名信息EC
	private int updateEncryRealNameEcByMsisdn(Map<String, Object> param) {
		return ibatisSearchDao.updateObject("updateEncryRealNameEcByMsisdn", param);
	}
	
	//更新号码路由表EC
	private void updateEcByRouteNum(Map<String, Object> param){
		ibatisSearchDao.updateObject("updateEcByNumRoute", param);
	}
	//更新个人用户EC，中转表更新不到则插入
	private void updatEcByPerConsumerInsure(Map<String, Object> param){
		// Updating the user's EC is followed by an upsert of the transfer table: an insert runs
		// only when the update touched zero rows.
		ibatisSearchDao.updateObject("updatEcByPerConsumerInsure", param);
		if(updatePerConsumerEcComboTrack(param))
			insertPerConsumerEcComboTrack(param);
	}
	//更新中转表中数据，未更新到任何记录时返回true
	private boolean updatePerConsumerEcComboTrack(Map<String, Object> param){
		// A return value of true means no row was updated, which tells the caller to insert.
		return ibatisSearchDao.updateObject("updatePerConsumerEcComboTrack", param)==0;
	}
	//插入数据到中转表
	private void insertPerConsumerEcComboTrack(Map<String, Object> param){
		ibatisSearchDao.insertObject("insertPerConsumerEcComboTrack", param);
	}
	
	/**
	 * 更新失败原因
	 * @param param
	 */
	private void updateReasonByBreak(Map<String,Object> param){
		// The error reason is read from the errorReason key that the caller put in the map.
		ibatisSearchDao.updateObject("updateErrorReasonByFail", param);
	}
	
	/**
	 * 删除临时表
	 * @param param
	 */
	private void delJoinGroup(Map<String,Object> param){
		ibatisSearchDao.deleteObject("deleteJoinGroup",param);
	}
	
	/**
	 * 查询成员所在集团所有入池包
	 * @param param
	 */
	private List<Object> findPoolPkgByGroup(Map<String,Object> param){
		return ibatisSearchDao.queryList("findPoolPkgByGroup",param);
	}
	
	/**
	 * 查询成员可入池的套餐
	 */
	@SuppressWarnings("unchecked")
	private List<Object> findJoinPoolPkgByMsisdn(Map<String,Object> param){
		return ibatisSearchDao.queryList("findJoinPoolPkgByMsisdn",param);
	}
	
	/**
	 * A count of 0 means the member has no pool record yet. insertJoinPoolMem uses this to choose
	 * between insert and update.
	 */
	private int findPoolMemBySame(Map<String, Object> param) {
		return ibatisSearchDao.queryCount("findPoolMemBySame",param);
	}

}
