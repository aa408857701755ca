/*
 * Bean for one flux-pool member row, with plain accessors, no checks and every field starting
 * null. Unlike the boss and gprs entities, it does not implement Serializable.
 */
package com.telnonor.pool.entity;

import java.util.Date;

/**
 * One row of the flux-pool member file: area code, EC code, member number, product code, package
 * code and name, its dates and the package stream in M.
 */
public class FluxPoolMem {

	private String areaCode;
	private String ecCode;
	private String msisdn;
	private String productCode;
	private String packageCode;
	private String packageName;
	/**
	 * effDate, startDate and endDate keep the caller's Date instances, and nothing enforces that
	 * the start comes before the end.
	 */
	private Date effDate;
	private Date startDate;
	private Date endDate;
	/**
	 * Boxed Long: an absent stream value is null, and unboxing it into a long would throw
	 * NullPointerException.
	 */
	private Long stream;

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getEcCode() {
		return ecCode;
	}

	public void setEcCode(String ecCode) {
		this.ecCode = ecCode;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getPackageCode() {
		return packageCode;
	}

	public void setPackageCode(String packageCode) {
		this.packageCode = packageCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Date getEffDate() {
		return effDate;
	}

	public void setEffDate(Date effDate) {
		this.effDate = effDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getStream() {
		return stream;
	}

	public void setStream(Long stream) {
		this.stream = stream;
	}
}
