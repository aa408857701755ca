package com.telnonor.iccidAndImsi.entity;

import java.io.Serializable;

/**
 * One number with its ICCID and IMSI, read from a BOSS ICCID/IMSI file or a BI monthly ICCID file.
 */
public class IccidAndImsiInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String msisdn;
	private String iccid;
	private String imsi;
	private String areaCode;
	/** yyyyMMdd of the file the row came from */
	private String fileNameDate;

	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public String getIccid() {
		return iccid;
	}
	public void setIccid(String iccid) {
		this.iccid = iccid;
	}
	public String getImsi() {
		return imsi;
	}
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public String getFileNameDate() {
		return fileNameDate;
	}
	public void setFileNameDate(String fileNameDate) {
		this.fileNameDate = fileNameDate;
	}
}
