package com.telnonor.imei.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One number with the IMEI of its device on a day, read from a BI IMEI file.
 */
public class ImeiInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date stat_date;
	private String msisdn;
	private String imei;

	public Date getStat_date() {
		return stat_date;
	}
	public void setStat_date(Date stat_date) {
		this.stat_date = stat_date;
	}
	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
}
