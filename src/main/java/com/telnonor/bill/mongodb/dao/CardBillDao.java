/*
 * Writes CardBillInfo records into a named MongoDB collection and ensures an index on it; the
 * import handler calls createCollectionAndIndex once before inserting its rows.
 */
package com.telnonor.bill.mongodb.dao;

import com.telnonor.bill.mongodb.entity.CardBillInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.stereotype.Component;

/**
 *  @desc 账单MongoDB dao
 */

@Component("cardBillDao")
public class CardBillDao {
	
	@Autowired
	private MongoTemplate mongoTemplate;
	/**
	 * 写入数据
	 * @param billInfo
	 * @param collectionName
	 */
	public void insert(CardBillInfo billInfo,String collectionName) {
		mongoTemplate.insert(billInfo, collectionName);
	}
	/**
	 * 建立索引
	 * @param collectionName
	 */
	public void createCollectionAndIndex(String collectionName) {
		IndexOperations io = mongoTemplate.indexOps(collectionName);
		Index index = new Index();
		// Compound key of msisdn ascending, then itemAmt descending; MongoDB creates the
		// collection when it builds the index if the collection is absent.
		index.on("msisdn", Sort.Direction.ASC);//升序
		index.on("itemAmt", Sort.Direction.DESC);//降序
		io.ensureIndex(index);
	}

}
