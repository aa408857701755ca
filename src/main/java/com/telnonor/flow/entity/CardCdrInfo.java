/*
 * Serializable record of one access number's usage over a period: start and end times, volumes in
 * KB per usage type, and the name of the file the record came from.
 */
package com.telnonor.flow.entity;

import java.io.Serializable;
import java.util.Date;

public class CardCdrInfo implements Serializable {

	private String msisdn;// 接入号码
	private Date startTime;// 业务开始时间(按月)
	/**
	 * End of the period, set independently of startTime; nothing here checks that it comes after
	 * startTime.
	 */
	private Date endTime;
	/**
	 * The amounts are boxed Long values, so an amount that was never set reads as null rather than
	 * 0.
	 */
	private Long gprsDataAmount;// GPRS 上网流量 (KB)
	private Long gprs4GDataAmount;// 4GPRS 上网流量 (KB)，cdr直接已经是KB
	private Long voiceDataAmount;// 通话流量 (KB)
	private Long smsDataAmount;// 短信流量 (KB)
	private Long smsDownAmount;// 短信接收流量 (KB)
	private String srcFileName;// 原文件名
	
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
	public Long getSmsDataAmount() {
		return smsDataAmount;
	}
	public void setSmsDataAmount(Long smsDataAmount) {
		this.smsDataAmount = smsDataAmount;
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
	/**
	 * The parameter's name differs in case from the field, so the bare name on the left resolves
	 * to the field.
	 */
	public void setGprs4GDataAmount(Long gprs4gDataAmount) {
		gprs4GDataAmount = gprs4gDataAmount;
	}
	public Long getVoiceDataAmount() {
		return voiceDataAmount;
	}
	public void setVoiceDataAmount(Long voiceDataAmount) {
		this.voiceDataAmount = voiceDataAmount;
	}
	public Long getSmsDownAmount() {
		return smsDownAmount;
	}
	public void setSmsDownAmount(Long smsDownAmount) {
		this.smsDownAmount = smsDownAmount;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public String getSrcFileName() {
		return srcFileName;
	}
	public void setSrcFileName(String srcFileName) {
		this.srcFileName = srcFileName;
	}
	
}
