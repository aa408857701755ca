/*
 * Mutable bean with only getters and setters; because the number is the @Id, saving another object
 * with the same number addresses the same document.
 */
package com.telnonor.rel.mongodb.entity;

import org.springframework.data.annotation.Id;

/**
 * 号码与集团的关系：每个号码一个文档，RalationInfoDao 按号码 upsert
 */
public class RelationInfo {
	/**
	 * The MSISDN.
	 */
	@Id
	private String id;
	private String ecId;
	private String runCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEcId() {
		return ecId;
	}

	public void setEcId(String ecId) {
		this.ecId = ecId;
	}

	public String getRunCode() {
		return runCode;
	}

	public void setRunCode(String runCode) {
		this.runCode = runCode;
	}
}
