/*
 * Mutable bean with no logic, only getters and setters; Spring Data's @Id marks id as the document
 * key, and the other fields map by name.
 */
package com.telnonor.rel.mongodb.entity;

import java.util.Date;

import org.springframework.data.annotation.Id;

/**
 * 按照msisdn+日期记录的每日卡流量数据（mongodb），collectionName为所在集合，不作为字段保存
 */
public class CardCdrInfo {
	@Id
	private String id;
	private String msisdn;
	/**
	 * Date holds an instant, so which day a record falls on depends on the time zone used to read
	 * it.
	 */
	private Date startTime;
	/**
	 * Boxed Long, so an amount may be null, which is not the same as zero.
	 */
	private Long gprsDataAmount;// GPRS 上网流量 (KB)
	private Long gprs4GDataAmount;// 4G 上网流量 (KB)
	private String collectionName;// 集合名称

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Long getGprsDataAmount() {
		return gprsDataAmount;
	}

	public void setGprsDataAmount(Long gprsDataAmount) {
		this.gprsDataAmount = gprsDataAmount;
	}

	public Long getGprs4GDataAmount() {
		return gprs4GDataAmount;
	}

	public void setGprs4GDataAmount(Long gprs4GDataAmount) {
		this.gprs4GDataAmount = gprs4GDataAmount;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
}
