/*
 * Holds one customer record as plain mutable bean properties. ecId and deptsId are boxed Longs,
 * null until set. copyEntity from a GroupIncrTemp fills ecCode and ecName and leaves the other
 * three fields untouched.
 */
package com.telnonor.boss.entity;

import java.io.Serializable;

/**
 * <p>
 * Title: 集团客户
 * </p>
 */
public class EnterpriseCustomer implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long ecId;
	private String ecCode;
	private String ecName;
	private String customerName;
	/**
	 * A bare id with no lookup or check here; it stays null unless a caller sets it.
	 */
	private Long deptsId;

	public Long getEcId() {
		return ecId;
	}

	public void setEcId(Long ecId) {
		this.ecId = ecId;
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

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public Long getDeptsId() {
		return deptsId;
	}

	public void setDeptsId(Long deptsId) {
		this.deptsId = deptsId;
	}
}
