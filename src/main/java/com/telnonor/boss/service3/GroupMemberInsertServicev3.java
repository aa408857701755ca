package com.telnonor.boss.service3;

/**
 * 成员信息插入
 * 
 */
public interface GroupMemberInsertServicev3 {

	/**
	 * 处理NGBOSS成员状态信息文件
	 */
	public void analyseGroupMemberFiles();
	
	
	/**
	 * 处理专网下发的全量成员信息文件 <br>
	 */
	public void analyseGroupMemberFullFiles();
	
	
	/**
	 * 解析专网推送成员信息的文件 <br>
	 */
	public void analysePNPersonIncrFiles();		
}
