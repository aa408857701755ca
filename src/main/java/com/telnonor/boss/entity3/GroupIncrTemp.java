/*
 * Subclass that adds a trade id, open, order, cancel and record dates, thingsNetType,
 * thingsNetApply and a type to the group record it inherits, so one object carries both sets of
 * columns.
 */
package com.telnonor.boss.entity3;

import java.util.Date;

/**
 * 集团信息增量临时表 (third version: trade id, open/order/cancel dates, IoT application, record date, type)
 */
public class GroupIncrTemp extends com.telnonor.boss.entity.GroupIncrTemp {

	/**
	 * Declared again here because serialization checks the id of each class in the hierarchy
	 * separately.
	 */
	private static final long serialVersionUID = 1L;

	private String tradeId;
	/**
	 * Each Date is stored as the caller's own instance and may stay null; nothing here orders the
	 * open, order and cancel dates against each other.
	 */
	private Date openDate;
	private Date orderDate;
	private Date cancelDate;
	private String thingsNetType;
	private String thingsNetApply;
	private Date recDate;
	private String type;

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
