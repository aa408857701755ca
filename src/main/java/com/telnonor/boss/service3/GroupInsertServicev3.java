/*
 * Declares six operations: four file-analysis methods that return lists of strings,
 * createNewUsers, which takes such a list and may throw any Exception, and one void analysis
 * method.
 */
package com.telnonor.boss.service3;

import java.util.List;

public interface GroupInsertServicev3 {

	/**
	 * 处理NGBOSS企业信息变更的文件
	 */
	public List<String> analyseNGBOSSEcInfoFiles();

	/**
	 *  解析专网推送企业信息变更文件<br>
	 */
	public List<String> analysePNEcInfoIncrFiles();
	
	/**
	 * 处理NGBOSS企业信息全量文件
	 */
	public List<String> analyseNGBOSSEcInfoFullFiles();
	
	/**
	 *  解析专网推送企业信息全量文件<br>
	 * 
	 */
    public List<String> analysePNEcInfoFullFiles();
    
    /**
     * 根据传入的用户信息创建对应新用户
     * @param ecAccCodeList
     * @throws Exception 
     */
    public void createNewUsers(List<String> ecAccCodeList) throws Exception;
    
    
    /**
     *  解析专网推送团组信息文件<br>
     */
    public void analysePNGroupPkgIncrFiles();
}
