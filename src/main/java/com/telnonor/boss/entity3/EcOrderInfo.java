package com.telnonor.boss.entity3;

import java.io.Serializable;
import java.util.Date;

/**
 * 集团订购套餐信息（专网专号集团订购套餐日增量文件的一行）
 */
public class EcOrderInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String productCode;
	private String packageCode;
	private String subsProdId;
	private String packageName;
	private Date startDate;
	private Date endDate;
	private String status;
	private String areaCode;
	private String data_source;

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

	public String getSubsProdId() {
		return subsProdId;
	}

	public void setSubsProdId(String subsProdId) {
		this.subsProdId = subsProdId;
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

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getData_source() {
		return data_source;
	}

	public void setData_source(String data_source) {
		this.data_source = data_source;
	}
}
