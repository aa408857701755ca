/*
 * Serializable record of one number's monthly GPRS figures: a statistics date and two Double
 * volumes.
 */
package com.telnonor.flow.entity;

import java.io.Serializable;

public class RptGprscdrMonthStat implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Held as a String, so its format is whatever the caller sets.
	 */
	private String statDate;
	private String msisdn;
	/**
	 * Both volumes are boxed, so an unset value reads as null rather than 0.
	 */
	private Double monthStreamMeasure;
	private Double totalMonthStream;
	public String getStatDate() {
		return statDate;
	}
	public void setStatDate(String statDate) {
		this.statDate = statDate;
	}
	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public Double getMonthStreamMeasure() {
		return monthStreamMeasure;
	}
	public void setMonthStreamMeasure(Double monthStreamMeasure) {
		this.monthStreamMeasure = monthStreamMeasure;
	}
	public Double getTotalMonthStream() {
		return totalMonthStream;
	}
	public void setTotalMonthStream(Double totalMonthStream) {
		this.totalMonthStream = totalMonthStream;
	}
	
}
