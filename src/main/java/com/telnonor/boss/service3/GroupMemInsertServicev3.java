package com.telnonor.boss.service3;

/**
 * 成员信息插入
 * 
 */
public interface GroupMemInsertServicev3 {
	
	/**
	 * 处理NGBOSS成员信息文件 <br>
	 */
	public void analyseGroupMemFiles();
	
	/**
	 * 处理专网下发的成员信息变更全量文件 <br>
	 */
	public void analyseGroupMemFullFiles();
}
