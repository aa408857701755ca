/*
 * Upserts a traffic alarm record into MongoDB by id, in a collection that the alarm object itself
 * names.
 */
package com.telnonor.rel.mongodb.dao;

import com.telnonor.alarm.entity.GprsAlarm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("cardGprsAlarmInfoDao")
public class CardGprsAlarmInfoDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Sets six fields on the document whose _id equals the alarm id, creating it with those fields
	 * if absent; fields not listed here stay untouched on an existing document.
	 */
	public void upsert(GprsAlarm info){
		Query query = Query.query(Criteria.where("_id").is(info.getId()));
		Update update = new Update();
		update.set("ecCode", info.getEcCode());
		update.set("productCode", info.getProductCode());
		update.set("msisdn", info.getMsisdn());
		update.set("alarmType", info.getAlarmType());
		update.set("stream", info.getStream());
		update.set("overStream", info.getOverStream());

		mongoTemplate.upsert(query, update, info.getCollectionName());
	}

}
