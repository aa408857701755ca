/*
 * Holds one alarm record as plain mutable bean properties, the same set as GprsAlarm without
 * stream and overStream. Setters store values unchecked, and every field starts null except isPN,
 * which starts at 0.
 */
package com.telnonor.alarm.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One stop (TJ) alarm row of an alarm file. The import handlers fill it, CardTjAlarmInfoDao
 * upserts it into collectionName and insertCardTjAlarmInfo stores it.
 */
public class TjAlarm implements Serializable {

	/**
	 * Changing this value breaks deserialization of instances serialized with the old one.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String ecCode;
	private String productCode;
	private String msisdn;
	private String alarmType;
	private String alarmContent;
	/**
	 * Kept as raw text beside the Date alarmTime; no parsing or cross-check between the two
	 * happens here.
	 */
	private String statDate;
	private Date alarmTime;
	/**
	 * Primitive, so it can never be null and reads 0 when never set.
	 */
	private int isPN;
	/**
	 * Travels with the record as ordinary data; no member of this class derives or reads it.
	 */
	private String collectionName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEcCode() {
		return ecCode;
	}

	public void setEcCode(String ecCode) {
		this.ecCode = ecCode;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	public String getAlarmContent() {
		return alarmContent;
	}

	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}

	public String getStatDate() {
		return statDate;
	}

	public void setStatDate(String statDate) {
		this.statDate = statDate;
	}

	public Date getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(Date alarmTime) {
		this.alarmTime = alarmTime;
	}

	public int getIsPN() {
		return isPN;
	}

	public void setIsPN(int isPN) {
		this.isPN = isPN;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
}
