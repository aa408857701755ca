package com.telnonor.boss.service2;

/**
 * 分析集团成员状态信息集团私有化产品信息文件并保存到临时表
 */
public interface BossMemStatusInsertService {
    /**
     * 分析物联卡用户状态信息日增量文件并保存到临时表
     */
	public void analyseGroupMemStatusFiles();
	
}
