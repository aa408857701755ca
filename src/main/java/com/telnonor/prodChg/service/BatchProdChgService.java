package com.telnonor.prodChg.service;

/**
 * 批量gprs、套餐修改、套餐叠加服务接口
 * 
 *
 */
public interface BatchProdChgService {

    /**
     * 解析gprs、套餐修改、套餐叠加文件
     * 
     */
    public void analyseProdChgInfoFiles();
	
}
