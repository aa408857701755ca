/*
 * Serializable bean holding one group-member record. It carries a row number, an operation type,
 * and codes for the EC, product, run state and package. It also holds the member's number, brand,
 * APN, status, user type and data source, plus six Date fields for opening, activation, the
 * run-code change and the package's start and end. There is only a default constructor and plain
 * accessors, with no validation or defaults, so every field stays null until something sets it.
 */
package com.telnonor.boss.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Title: 集团成员信息临时表
 * </p>
 */
public class GroupMemberIncrTemp implements Serializable {

	/**
	 * Fixed at 1L, so serialized copies stay readable after fields are added; removing a field or
	 * changing its type still breaks matching with older streams.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so a missing row number reads back as null rather than 0.
	 */
	private Long rowNum;
	private String optType;
	private String ecCode;
	private String productCode;
	private String msisdn;
	/**
	 * The Date setters keep the caller's own Date object and the getters hand back that same
	 * object, so changing it later also changes this record.
	 */
	private Date openTime;
	private Date activateDate;
	private String runCode;
	private Date runCodeTime;
	private String brand;
	private String apnName;
	private String packageCode;
	private String packageName;
	private Date startDate;
	private Date endDate;
	private String status;
	private String userType;
	private String dataSource;

	public Long getRowNum() {
		return rowNum;
	}

	public void setRowNum(Long rowNum) {
		this.rowNum = rowNum;
	}

	public String getOptType() {
		return optType;
	}

	public void setOptType(String optType) {
		this.optType = optType;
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

	public Date getOpenTime() {
		return openTime;
	}

	public void setOpenTime(Date openTime) {
		this.openTime = openTime;
	}

	public Date getActivateDate() {
		return activateDate;
	}

	public void setActivateDate(Date activateDate) {
		this.activateDate = activateDate;
	}

	public String getRunCode() {
		return runCode;
	}

	public void setRunCode(String runCode) {
		this.runCode = runCode;
	}

	public Date getRunCodeTime() {
		return runCodeTime;
	}

	public void setRunCodeTime(Date runCodeTime) {
		this.runCodeTime = runCodeTime;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getApnName() {
		return apnName;
	}

	public void setApnName(String apnName) {
		this.apnName = apnName;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
}
