/*
 * Declares two no-argument jobs for member incremental and full archive files.
 */
package com.telnonor.boss.service;

public interface GroupMemberIncrService {
    /**
     * 处理成员日增量档案信息文件
     */
    public void analyseGroupMemberFiles();
    
    /**
     * 处理成员全量档案信息文件
     */
    public void analyseGroupMemberFullFiles();


}
