/*
 * Pairs an areaId with an areaCode as a mutable bean; areaId is a boxed Long, null until set.
 * UtilsEntity.copyEntity fills it from any source with a Long areaId, such as GroupIncrTemp.
 */
package com.telnonor.boss.entity;

import java.io.Serializable;

/**
 * <p>
 * Title: 区域
 * </p>
 */
public class Areas implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long areaId;
	private String areaCode;

	public Long getAreaId() {
		return areaId;
	}

	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
}
