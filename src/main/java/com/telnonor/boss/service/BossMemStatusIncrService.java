package com.telnonor.boss.service;

/**
 * 解析NGBOSS成员日增量档案信息
 *
 */
public interface BossMemStatusIncrService {
    /**
     * 处理成员状态日增量档案信息文件
     */
    public void analyseGroupMemStatusFiles();


}
