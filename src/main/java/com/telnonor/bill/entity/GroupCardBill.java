/*
 * Serializable holder for one aggregated row of a monthly group fee file. BiGroupBillImportHandler
 * builds one per distinct month, enterprise code and item number, then inserts the collected
 * objects in batches.
 */
package com.telnonor.bill.entity;

import java.io.Serializable;

public class GroupCardBill implements Serializable{
	 
	private static final long serialVersionUID = 1L;
	private String statMonth;
	private String ecCode;
	private String productCode;
	private String ecName;
	private String itemNo;
	private String itemName;
	/**
	 * When the importer meets a repeated key, it overwrites this with the later line's amount:
	 * amounts 5 then 7 leave 7, not 12.
	 */
	private Double itemAmt;
	/**
	 * Taken from the task file's name rather than from the row.
	 */
	private String areaCode;
	
	public String getStatMonth() {
		return statMonth;
	}
	public String getEcCode() {
		return ecCode;
	}
	public String getProductCode() {
		return productCode;
	}
	public String getEcName() {
		return ecName;
	}
	public String getItemNo() {
		return itemNo;
	}
	public String getItemName() {
		return itemName;
	}
	public Double getItemAmt() {
		return itemAmt;
	}
	public String getAreaCode() {
		return areaCode;
	}
	public void setStatMonth(String statMonth) {
		this.statMonth = statMonth;
	}
	public void setEcCode(String ecCode) {
		this.ecCode = ecCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public void setEcName(String ecName) {
		this.ecName = ecName;
	}
	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public void setItemAmt(Double itemAmt) {
		this.itemAmt = itemAmt;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	} 
}
