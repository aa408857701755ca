/*
 * Writes per-day and per-month package data usage documents to MongoDB as upserts keyed on the
 * entity id, into whatever collection the entity names. Each method $sets the listed fields and
 * leaves any other fields in the document untouched. When no document matches, a new one is
 * created holding the _id and these fields.
 */
package com.telnonor.flow.mongodb.dao;

import com.telnonor.flow.mongodb.entity.CardPkgGprsDayInfo;
import com.telnonor.flow.mongodb.entity.CardPkgGprsMonthInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("cardPkgGprsDao")
public class CardPkgGprsDao {

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * collectionName only picks the target collection and is not written as a field. The day
     * document gets dayStr, where the month document gets monthStr.
     */
    public void upsertDay(CardPkgGprsDayInfo info){
        Query query = Query.query(Criteria.where("_id").is(info.getId()));
        Update update = new Update();
        update.set("msisdn",info.getMsisdn());
        update.set("productCode",info.getProductCode());
        update.set("totalGprs",info.getTotalGprs());
        update.set("packageCode",info.getPackageCode());
        update.set("usePkgGprs",info.getUsePkgGprs());
        update.set("leftPkgGprs",info.getLeftPkgGprs());
        update.set("lastGprsTime",info.getLastGprsTime());
        update.set("dayStr",info.getDayStr());
        mongoTemplate.upsert(query,update,info.getCollectionName());
    }

    public void upsertMonth(CardPkgGprsMonthInfo info){
        Query query = Query.query(Criteria.where("_id").is(info.getId()));
        Update update = new Update();
        update.set("msisdn",info.getMsisdn());
        update.set("productCode",info.getProductCode());
        update.set("totalGprs",info.getTotalGprs());
        update.set("packageCode",info.getPackageCode());
        update.set("usePkgGprs",info.getUsePkgGprs());
        update.set("leftPkgGprs",info.getLeftPkgGprs());
        update.set("lastGprsTime",info.getLastGprsTime());
        update.set("monthStr",info.getMonthStr());
        mongoTemplate.upsert(query,update,info.getCollectionName());
    }
}
