package com.telnonor.boss.service3;

/**
 * 成员状态变更任务插入
 * 
 */
public interface BossMemStatusInsertServicev3 {

	/**
	 * 处理NGBOSS成员状态信息文件
	 */
	public void analyseGroupMemStatusFiles();

}
