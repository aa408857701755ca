package com.telnonor.boss.entity3;

import java.io.Serializable;
import java.util.Date;

/**
 * 集团信息增量临时表
 */
public class GroupIncrTemp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String oprType;
	private String ecCode;
	private String ecName;
	private String ecLevel;
	private Long areaId;
	private String tradeId;
	private String tradeName;
	private String productCode;
	private String productName;
	private String apnId;
	private String apnName;
	private String ipDstrb;
	private Date openDate;
	private Date orderDate;
	private Date cancelDate;
	private Long companyId;
	private String thingsNetType;
	private String thingsNetApply;
	private Date recDate;
	private String dataSource;
	private String type;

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

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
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

	public Date getOpenDate() {
		return openDate;
	}

	public void setOpenDate(Date openDate) {
		this.openDate = openDate;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	public void setCancelDate(Date cancelDate) {
		this.cancelDate = cancelDate;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getThingsNetType() {
		return thingsNetType;
	}

	public void setThingsNetType(String thingsNetType) {
		this.thingsNetType = thingsNetType;
	}

	public String getThingsNetApply() {
		return thingsNetApply;
	}

	public void setThingsNetApply(String thingsNetApply) {
		this.thingsNetApply = thingsNetApply;
	}

	public Date getRecDate() {
		return recDate;
	}

	public void setRecDate(Date recDate) {
		this.recDate = recDate;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
