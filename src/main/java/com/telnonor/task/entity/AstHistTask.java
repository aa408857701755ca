/*
 * Inherits every task column and adds two ids; TaskEngine fills both with the finished task's id
 * after clearing the inherited id.
 */
package com.telnonor.task.entity;

/**
 * 任务历史表 AST_HIST_TASK：任务及文件处理日志
 */
public class AstHistTask extends AstTask {

	private Long businessId;
	private Long orgId;

	public Long getBusinessId() {
		return businessId;
	}

	public void setBusinessId(Long businessId) {
		this.businessId = businessId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
