/*
 * Plain data holder for one member of a shared package pool: the member number, package code and
 * instance id, start and expiry dates, pool source and parent product code. Every field starts
 * null and each setter stores its argument without checks.
 */
package com.telnonor.sharepool.entity;

import java.util.Date;

/**
 * 共享套餐池成员
 *
 */
public class PackageDisMem{
	/**成员号码**/
	private String msisdn = null;
	/**套餐编码**/
	private String packageCode = null;
	/**套餐实例号**/
	private String subsprodid = null;
	/**生效时间**/
	private Date startDate = null;
	/**失效时间**/
	private Date stateTime = null;
	/**共享池来源**/
	private String pkgSource = null;
	/**母体产品编码**/
	private String productCode = null;
	
	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public String getPackageCode() {
		return packageCode;
	}
	public void setPackageCode(String packageCode) {
		this.packageCode = packageCode;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	/**
	 * Returns the stored Date object itself, so a caller that modifies it changes this member's
	 * expiry time too; the same holds for getStartDate.
	 */
	public Date getStateTime() {
		return stateTime;
	}
	public void setStateTime(Date stateTime) {
		this.stateTime = stateTime;
	}
	public String getPkgSource() {
		return pkgSource;
	}
	public void setPkgSource(String pkgSource) {
		this.pkgSource = pkgSource;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public String getSubsprodid() {
		return subsprodid;
	}
	public void setSubsprodid(String subsprodid) {
		this.subsprodid = subsprodid;
	}
}
