/*
 * Serializable holder for one row of a monthly member fee file, filled through its setters by
 * BiCardBillImportHandler and passed to that handler's batch insert. Amounts are boxed Double, so
 * an unset amount is null. isPN is a primitive int that stays 0 unless setIsPN is called, and the
 * shown import never calls it.
 */
package com.telnonor.bill.entity;

import java.io.Serializable;

public class CardBill implements Serializable{	

	private static final long serialVersionUID = 1L;
	 
	/**
	 * Holds at most six characters, because the importer cuts longer values down to their first
	 * six.
	 */
	private String statMonth;
	private String msisdn;
	private String itemNo;
	 private String itemName;
	private Double totalAmt;
	private Double itemAmt;
	/**
	 * Comes from the task file's name, not from the row, so every row of one file shares it.
	 */
	private String areaCode;
	private String productCode;
	private String payMode;
	private  int isPN;
	

	public String getItemName() {
		return itemName;
	}
		
	public String getStatMonth() {
		return statMonth;
	}
	public void setStatMonth(String statMonth) {
		this.statMonth = statMonth;
	}
	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public String getItemNo() {
		return itemNo;
	}
	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public Double getTotalAmt() {
		return totalAmt;
	}
	public void setTotalAmt(Double totalAmt) {
		this.totalAmt = totalAmt;
	}
	public Double getItemAmt() {
		return itemAmt;
	}
	public void setItemAmt(Double itemAmt) {
		this.itemAmt = itemAmt;
	}
	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public int getIsPN() {
		return isPN;
	}
	public void setIsPN(int isPN) {
		this.isPN = isPN;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public String getPayMode() {
		return payMode;
	}
	public void setPayMode(String payMode) {
		this.payMode = payMode;
	}
}
