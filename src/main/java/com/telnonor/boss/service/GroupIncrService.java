/*
 * Declares group info jobs: four analyse methods, for incremental and full NGBOSS and PN files,
 * each return a list of strings, and createNewUsers takes group ids.
 */
package com.telnonor.boss.service;

import java.util.List;

public interface GroupIncrService {

    /**
     * 获取新增集团用户信息
     */
    public List<String> analyseNGBOSSEcInfoFiles();

    
    public List<String> analysePNEcInfoIncrFiles();
    
    
    public List<String> analyseNGBOSSEcInfoFullFiles();
    
    
    public List<String> analysePNEcInfoFullFiles();
    
    /**
     * 根据集团ID列表创建新用户
     * @param newGroupIdList
     * @throws Exception
     */
    public void createNewUsers(List<String> newGroupIdList) throws Exception;
    
}
