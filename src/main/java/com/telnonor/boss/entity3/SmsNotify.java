package com.telnonor.boss.entity3;

import java.io.Serializable;
import java.util.Date;

/**
 * 短信通知
 */
public class SmsNotify implements Serializable {

	private static final long serialVersionUID = 1L;

	private String msisdn;
	private String content;
	private Date createDate;
	private String state;
	private Date notifyDate;
	private String way;
	private Date tosendDate;

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Date getNotifyDate() {
		return notifyDate;
	}

	public void setNotifyDate(Date notifyDate) {
		this.notifyDate = notifyDate;
	}

	public String getWay() {
		return way;
	}

	public void setWay(String way) {
		this.way = way;
	}

	public Date getTosendDate() {
		return tosendDate;
	}

	public void setTosendDate(Date tosendDate) {
		this.tosendDate = tosendDate;
	}
}
