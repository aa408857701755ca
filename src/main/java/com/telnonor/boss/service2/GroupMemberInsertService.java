package com.telnonor.boss.service2;

/**
 * 分析集团成员信息文件并保存到临时表
 */
public interface GroupMemberInsertService {
    /**
     * 分析NGBOSS日增量集团成员信息文件并保存到临时表
     */
	public void analyseGroupMemberFiles();
	
	/**
     * 分析NGBOSS月全量集团成员信息文件并保存到临时表
     */
	public void analyseGroupMemberFullFiles();
	
	
	/**
	 * 分析PN日增量集团成员信息文件并保存到临时表，然后保存到资产及成员表
	 * PN日增量处理程序不同于NGBOSS
	 */
	public void analysePNPersonIncrFiles();
}
