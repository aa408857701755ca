/*
 * Holds one record of customer, area, product and apnId/apnName values plus three Date fields as
 * plain mutable bean properties. Values are stored unchecked and every field starts null. Several
 * names and types match other entities, so UtilsEntity.copyEntity can spread one record across
 * them. A copy into EnterpriseCustomer fills ecCode and ecName, into Areas fills areaId, and into
 * Company fills companyId.
 */
package com.telnonor.boss.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Title: 集团-产品信息临时表
 * </p>
 */
public class GroupIncrTemp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * oprType is free text; nothing in this class restricts its values.
	 */
	private String oprType;
	private String ecCode;
	private String ecName;
	private String ecLevel;
	/**
	 * Boxed Long, null until set, with the same name and type as Areas.areaId so copyEntity
	 * transfers it.
	 */
	private Long areaId;
	private String tradeName;
	private String productCode;
	private String productName;
	private String apnId;
	private String apnName;
	private String ipDstrb;
	/**
	 * effDate, startDate and endDate are independent; no ordering among them is enforced.
	 */
	private Date effDate;
	private Date startDate;
	private Date endDate;
	/**
	 * Boxed Long, null until set, matching Company.companyId by name and type.
	 */
	private Long companyId;
	private String dataSource;

	public String getOprType() {
		return oprType;
	}

	public void setOprType(String oprType) {
		this.oprType = oprType;
	}

	public String getEcCode() {
		return ecCode;
	}

	public void setEcCode(String ecCode) {
		this.ecCode = ecCode;
	}

	public String getEcName() {
		return ecName;
	}

	public void setEcName(String ecName) {
		this.ecName = ecName;
	}

	public String getEcLevel() {
		return ecLevel;
	}

	public void setEcLevel(String ecLevel) {
		this.ecLevel = ecLevel;
	}

	public Long getAreaId() {
		return areaId;
	}

	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}

	public String getTradeName() {
		return tradeName;
	}

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getApnId() {
		return apnId;
	}

	public void setApnId(String apnId) {
		this.apnId = apnId;
	}

	public String getApnName() {
		return apnName;
	}

	public void setApnName(String apnName) {
		this.apnName = apnName;
	}

	public String getIpDstrb() {
		return ipDstrb;
	}

	public void setIpDstrb(String ipDstrb) {
		this.ipDstrb = ipDstrb;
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

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
}
