/*
 * Pairs a companyId with a companyCode as a mutable bean; companyId is a boxed Long, null until
 * set. UtilsEntity.copyEntity fills it from any source with a Long companyId, such as
 * GroupIncrTemp.
 */
package com.telnonor.boss.entity;

import java.io.Serializable;

/**
 * <p>
 * Title: 分公司
 * </p>
 */
public class Company implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long companyId;
	private String companyCode;

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
}
