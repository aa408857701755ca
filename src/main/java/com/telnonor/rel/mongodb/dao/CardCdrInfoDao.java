/*
 * Upserts call-detail totals for one card into MongoDB, keyed by the entity's id. The target
 * collection comes from the entity, so different records can go to different collections.
 */
package com.telnonor.rel.mongodb.dao;

import com.telnonor.rel.mongodb.entity.CardCdrInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("cardCdrInfoDao")
public class CardCdrInfoDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Matches on _id. If no document matches, the upsert inserts one with that _id and the four
	 * fields; otherwise only those fields are overwritten and any other fields are kept.
	 */
	public void upsert(CardCdrInfo info){
		Query query = Query.query(Criteria.where("_id").is(info.getId()));
		Update update = new Update();
		update.set("startTime", info.getStartTime());
		update.set("msisdn", info.getMsisdn());
		update.set("gprsDataAmount", info.getGprsDataAmount());
		update.set("gprs4GDataAmount", info.getGprs4GDataAmount());
		mongoTemplate.upsert(query, update, info.getCollectionName());
	}

}
