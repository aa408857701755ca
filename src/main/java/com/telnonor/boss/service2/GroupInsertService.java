package com.telnonor.boss.service2;

import java.util.List;

/**
 * 分析集团信息文件并保存到库中
 */
public interface GroupInsertService {
	
	/**
	 * 分析NGBOSS日增量集团信息文件并保存到临时表，并转移到临时备份表
	 * @return 已处理文件的路径及名称列表
	 */
	public List<String> analyseNGBOSSEcInfoFiles();	
	/**
	 * 分析PN日增量集团信息文件并保存到临时表，并转移到临时备份表
	 * @return 已处理文件的路径及名称列表
	 */
	public List<String> analysePNEcInfoIncrFiles();

	/**
	 * 分析NGBOSS月全量(黑名单)集团信息文件并保存到临时表，并转移到临时备份表
	 * @return 已处理文件的路径及名称列表
	 */
	public List<String> analyseNGBOSSEcInfoFullFiles();	
	
	/**
	 * 分析PN月全量集团信息文件并保存到临时表，并转移到临时备份表
	 * @return 已处理文件的路径及名称列表
	 */
	public List<String> analysePNEcInfoFullFiles();
	
    
	/**
	 * 解析TEMP表集团的集团用户及用户的套餐、成员信息到正式库
	 * 根据SYS_CODE(1002|1003|1004)的不同，分别调用不同的方法解析
	 * @param allowSyscodeGroups 支持的集团SYSOCODE，现在支持1002，1003，1004
	 * @throws Exception
	 */
	public void createNewUsers(List<String> allowSyscodeGroups)throws Exception;

	
	/**
	 * 分析PN日增量套餐信息文件并保存到临时表，并转移到临时备份表
	 */
	public void analysePNGroupPkgIncrFiles();
}
