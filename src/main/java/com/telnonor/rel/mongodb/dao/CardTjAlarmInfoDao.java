/*
 * Upserts a TjAlarm record into MongoDB by id, writing to the collection named by the alarm
 * object.
 */
package com.telnonor.rel.mongodb.dao;

import com.telnonor.alarm.entity.TjAlarm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("cardTjAlarmInfoDao")
public class CardTjAlarmInfoDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Only four fields are written. An existing document keeps its other fields, and a new one is
	 * created with this _id when none matches.
	 */
	public void upsert(TjAlarm info){
		Query query = Query.query(Criteria.where("_id").is(info.getId()));
		Update update = new Update();
		update.set("ecCode", info.getEcCode());
		update.set("productCode", info.getProductCode());
		update.set("msisdn", info.getMsisdn());
		update.set("alarmType", info.getAlarmType());

		mongoTemplate.upsert(query, update, info.getCollectionName());
	}

}
