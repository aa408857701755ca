/*
 * Plain holder of an order's EC code, product code, pool package and start date, all kept as
 * strings.
 */
package com.telnonor.pool.entity;

public class SharePoolOrder {
	 private String ec_code;
	 private String product_code;
	 private String POOL_PACKAGE;
	 private String START_DATE;
	public String getEc_code() {
		return ec_code;
	}
	public void setEc_code(String ec_code) {
		this.ec_code = ec_code;
	}
	public String getProduct_code() {
		return product_code;
	}
	public void setProduct_code(String product_code) {
		this.product_code = product_code;
	}
	public String getPOOL_PACKAGE() {
		return POOL_PACKAGE;
	}
	/**
	 * The setters for the upper-case fields assign them without this, since the parameter names
	 * differ from the field names.
	 */
	public void setPOOL_PACKAGE(String pOOL_PACKAGE) {
		POOL_PACKAGE = pOOL_PACKAGE;
	}
	public String getSTART_DATE() {
		return START_DATE;
	}
	public void setSTART_DATE(String sTART_DATE) {
		START_DATE = sTART_DATE;
	}

	
}
