/*
 * Holds one billing item as plain mutable bean properties with no logic; setters store values
 * unchecked and every field starts null.
 */
package com.telnonor.bill.mongodb.entity;

import java.io.Serializable;

/**
 * One month fee row of a BOSS month fee file: a document of the cardBill<MM> collection
 * (CardBillDao) and a row of insertCardBill.
 */
public class CardBillInfo implements Serializable {

	/**
	 * Changing this value breaks deserialization of instances serialized with the old one.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * month is text, so its format is whatever the caller stored; nothing here checks it.
	 */
	private String month;
	private String msisdn;
	private String productCode;
	private String itemNo;
	private String itemDesc;
	/**
	 * Boxed, so a missing amount is null and unboxing it throws NullPointerException; binary
	 * floating point holds most decimal amounts inexactly, as 0.1 + 0.2 gives 0.30000000000000004.
	 */
	private Double itemAmt;
	private String itemType;
	private String dataSource;

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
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

	public String getItemNo() {
		return itemNo;
	}

	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public Double getItemAmt() {
		return itemAmt;
	}

	public void setItemAmt(Double itemAmt) {
		this.itemAmt = itemAmt;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
}
