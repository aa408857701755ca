/*
 * Extends com.telnonor.boss.entity.GroupMemberIncrTemp with a record date, an area id, an area
 * code and a subsprodid; the accessors store values unchanged, and every added field is null until
 * set.
 */
package com.telnonor.boss.entity3;

import java.util.Date;

/**
 * 集团成员信息增量临时表 (third version: area and record date of the file, subscription id)
 */
public class GroupMemberIncrTemp extends com.telnonor.boss.entity.GroupMemberIncrTemp {

	/**
	 * Serialization checks each class's id on its own, so the subclass declares its own.
	 */
	private static final long serialVersionUID = 1L;

	private Date recDate;
	private String areaId;
	private String areaCode;
	private String subsprodid;

	public Date getRecDate() {
		return recDate;
	}

	public void setRecDate(Date recDate) {
		this.recDate = recDate;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getSubsprodid() {
		return subsprodid;
	}

	public void setSubsprodid(String subsprodid) {
		this.subsprodid = subsprodid;
	}
}
