package com.telnonor.boss.entity3;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Title: 物联卡用户状态同步流水表
 * </p>
 * <p>
 * Description:
 * </p>
 */
public class BossMemStatusIncrTemp implements Serializable {

	/**
	 * @fieldName: serialVersionUID
	 * @fieldType: long
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so an unset row number stays null rather than 0.
	 */
	private Long rowNum;

	private String msisdn;

	private String runCode;

	/**
	 * The getter returns and the setter keeps this same Date object, so a caller that changes it
	 * also changes this record.
	 */
	private Date runCodeTime;

	private String dataSource;

	/**
	 * This field is the only one not also on the same-named class in the entity package, so code
	 * that sets it must import this package's class.
	 */
	private String areaCode;

	/**
	 * @return the rowNum
	 */
	public Long getRowNum() {
		return rowNum;
	}

	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * @return the runCode
	 */
	public String getRunCode() {
		return runCode;
	}

	/**
	 * @return the runCodeTime
	 */
	public Date getRunCodeTime() {
		return runCodeTime;
	}

	/**
	 * @param rowNum
	 *            the rowNum to set
	 */
	public void setRowNum(Long rowNum) {
		this.rowNum = rowNum;
	}

	/**
	 * @param msisdn
	 *            the msisdn to set
	 */
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * @param runCode
	 *            the runCode to set
	 */
	public void setRunCode(String runCode) {
		this.runCode = runCode;
	}

	/**
	 * @param runCodeTime
	 *            the runCodeTime to set
	 */
	public void setRunCodeTime(Date runCodeTime) {
		this.runCodeTime = runCodeTime;
	}

	/**
	 * @return the dataSource
	 */
	public String getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource
	 *            the dataSource to set
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return the areaCode
	 */
	public String getAreaCode() {
		return areaCode;
	}

	/**
	 * @param areaCode
	 *            the areaCode to set
	 */
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

}
