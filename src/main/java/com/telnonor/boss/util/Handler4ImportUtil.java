/*
 * Offers account-status and table-existence lookups as static methods backed by a Spring-managed
 * IbatisSearchService. Spring injects the service into an instance field, and init() copies it
 * into a static field after injection. Both static methods read that static field, so calling them
 * before this bean is initialised throws NullPointerException.
 */
package com.telnonor.boss.util;

import com.telnonor.ibatis.service.IbatisSearchService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Handler4ImportUtil {
    @Autowired
    // 这里定义一个新的变量，自动装配
    private IbatisSearchService ibatisSearchServiceTemp;

    private static IbatisSearchService ibatisSearchService;

    //初始化ibatisSearchService ，接口
    @PostConstruct
    public void init() {
        ibatisSearchService = ibatisSearchServiceTemp;
    }

    /**
     * 获取账号所有状态映射
     *
     * @return
     */
    public static Map<String, String> getAccountStatusMap() {
        // 初始化账户状态 key值：账户状态，value状态编码
        Map<String, Object> param = new HashMap<>();
        param.put("dictTypeCode", "ACCOUNT_STATUS");
        // Same ACCOUNT_STATUS query and name-to-code mapping as the service's private helper, so a
        // repeated name resolves the same way: the later row wins.
        List list = ibatisSearchService.find("getDictDataAsMap", param);
        // 构造新账户状态
        Map<String, String> newAccountStatusMap = new HashMap<>();
        for (Object obj : list) {
            Map<String, String> map = (Map<String, String>) obj;
            newAccountStatusMap.put(map.get("DICT_DATA_NAME")
                    , map.get("DICT_DATA_CODE"));
        }
        return newAccountStatusMap;
    }

    /**
     * Returns true when the isExistInTable query returns at least one row for the given dataSource
     * and tableName; an empty list gives false.
     */
    public static Boolean isExist(String dataSource, String tableName) {
        HashMap map = new HashMap();
        map.put("dataSource", dataSource);
        map.put("tableName", tableName);
        List list = ibatisSearchService.find("isExistInTable", map);
        if (list.size() > 0) return true;
        return false;
    }


}
