/*
 * Serializable bean for one number's GPRS record: service and strategy flags, a status, a change
 * time and a user type, with plain accessors and no checks.
 */
package com.telnonor.gprs.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * GPRS state of a number, one row of a BOSS GPRS status file (userType 9105 or PN).
 */
public class MsisdnGprsInfo implements Serializable {

	/**
	 * Fixed id, so the serialized form stays stable while fields are only added.
	 */
	private static final long serialVersionUID = 1L;

	private String msisdn;
	private String serviceFlag;
	private String strategyFlag;
	private String status;
	/**
	 * The setter keeps the caller's Date instance, so changing that Date afterwards changes this
	 * record too.
	 */
	private Date changeTime;
	private String userType;

	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public String getServiceFlag() {
		return serviceFlag;
	}
	public void setServiceFlag(String serviceFlag) {
		this.serviceFlag = serviceFlag;
	}
	public String getStrategyFlag() {
		return strategyFlag;
	}
	public void setStrategyFlag(String strategyFlag) {
		this.strategyFlag = strategyFlag;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Date getChangeTime() {
		return changeTime;
	}
	public void setChangeTime(Date changeTime) {
		this.changeTime = changeTime;
	}
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
}
