package com.telnonor.boss.service2;

/**
 * 分析集团成员信息文件并保存到库中
 */
public interface GroupMemInsertService {
    /**
     * 分析9105月增全量增量文件并保存到临时表
     */
	public void analyseGroupMemFiles();
	
	  /**
     * 分析9105月增全量全量文件并保存到临时表
     */
	public void analyseGroupMemFullFiles();
}
