package com.telnonor.boss.entity3;

/**
 * The third version's EC order, with the area code of its file.
 */
public class EcOrderInfo extends com.telnonor.boss.entity.EcOrderInfo {

	private static final long serialVersionUID = 1L;

	private String areaCode;

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
}
