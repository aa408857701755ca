/*
 * Stores the ecId and runCode for one phone number in MongoDB, using the number itself as the
 * document id.
 */
package com.telnonor.rel.mongodb.dao;

import com.telnonor.rel.mongodb.entity.RelationInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("ralationInfoDao")
public class RalationInfoDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Parameters are untyped Objects and are stored as given. The collection is resolved from the
	 * RelationInfo mapping, and a missing document is created.
	 */
	public void upsert(Object msisdn, Object ecId, Object runCode){
		Query query = Query.query(Criteria.where("_id").is(msisdn));
		Update update = new Update();
		update.set("ecId", ecId);
		update.set("runCode", runCode);

		mongoTemplate.upsert(query, update, RelationInfo.class);
	}
}
