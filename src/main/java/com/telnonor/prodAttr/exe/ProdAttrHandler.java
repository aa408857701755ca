/*
 * Copies staged product-attribute rows into the target tables. process reads every MSISDN, then
 * each of its detail rows, and splits the row's comma-separated TERMINUS_TABLES list. It then runs
 * one update per table, chosen by APPEND_ATTR. Status attributes first pass through
 * statusConvertor, which may consult strategy and service-usage rows for the same number. All
 * reads and writes go through IbatisSearchService statement names.
 */
package com.telnonor.prodAttr.exe;

import com.telnonor.ibatis.service.IbatisSearchService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 
 * <p>业务:套餐订购附加属性更新</p>
 * <p>描述:将临时表内容入到正式表内</p>
 * @ClassName: ProdAttrHandler
 */
@Component("prodAttrHandler")
@Scope("prototype")
public class ProdAttrHandler {

    private static final Logger log = LoggerFactory.getLogger(ProdAttrHandler.class);

    @Autowired
    IbatisSearchService ibatisSearchService;

    /**
     * APPEND_ATTR matching is exact and case-sensitive, and values it does not match update
     * nothing. An empty number list only logs start and end.
     */
    public void process() throws Exception {
        log.info("附加属性文件入库正式表开始");
        List<Object> msisdns = findAllByMsisdn();
        if (!msisdns.isEmpty()) {
            for(Object obj : msisdns) {
                String msisdn = (String) obj;
                List<Object> attrDetails = findAttrDetail(msisdn);
                for (Object o : attrDetails) {
                    try {
                        Map<String, Object> detailMap = (Map<String, Object>) o;
                        // Missing string columns become empty strings and a missing PRO_TIME stays
                        // null, so every update receives the same set of keys; a column of another
                        // type makes the cast throw, which the catch below logs.
                        String appendAttr = detailMap.get("APPEND_ATTR") != null ? (String) detailMap.get("APPEND_ATTR") : "";
                        String appendVal = detailMap.get("APPEND_VAL") != null ? (String) detailMap.get("APPEND_VAL") : "";
                        String subsprodId = detailMap.get("SUBSPRODID") != null ? (String) detailMap.get("SUBSPRODID") : "";
                        String tables = detailMap.get("TERMINUS_TABLES") != null ? (String) detailMap.get("TERMINUS_TABLES") : "";
                        Date proTime = detailMap.get("PRO_TIME") != null ? (Date) detailMap.get("PRO_TIME") : null;
                        String dataSource = (String) detailMap.get("DATA_SOURCE");
                        // Splitting on commas drops empty pieces, so "A,,B" yields two tables, and
                        // an empty string yields none and skips all updates.
                        String[] tableArr = StringUtils.split(tables, ",");
                        // One map serves every table of this detail row, with tableName replaced
                        // on each pass.
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("appendVal", appendVal);
                        param.put("subsprodId", subsprodId);
                        param.put("msisdn", msisdn);
                        param.put("proTime", proTime);
                        param.put("dataSource", dataSource);

                        for (String table : tableArr) {
                            param.put("tableName", table);
                            if ("APNNAME".equals(appendAttr)) {
                                updateApn(param);
                            } else if ("CanShare".equals(appendAttr)) {
                                updateCanShare(param);
                            } else if ("discount".equals(appendAttr)) {
                                updateDiscount(param);
                            } else if ("LimitValue".equals(appendAttr)) {
                                updateQuota(param);
                            } else if ("M2M_StopOrResume".equals(appendAttr)
                                    || "ServiceUsageState1".equals(appendAttr) || "ServiceUsageState2".equals(appendAttr)) {
                                // 状态只更新非PKG表
                                if (table.indexOf("PKG") < 0) {
                                    // Status is computed from the whole tables string, not the
                                    // current table, so it is the same for every non-PKG table of
                                    // the row; tables whose name contains "PKG" get no status
                                    // update.
                                    param.put("status", statusConvertor(tables, msisdn, appendVal));
                                    updateStatus(param);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // The catch covers one detail row only, so a bad cast or a failed update
                        // skips that row's remaining tables and moves on to the next row.
                        log.error("号码：{}, 附加值:{}入库发生错误,错误信息：{}", msisdn, obj.toString(), ex.getMessage(), ex);
                    }

                }
            }
        }

        log.info("附加属性文件入库正式表完成");
    }

    /**
     * <p>描述:短停和复机做特殊处理</p>
     * <p>tables包含CONNECT表且存在Strategy记录时,按ServiceUsageState的值计算状态,
     * 否则附加值为1时状态为0,其余为1</p>
     * @param tables
     * @param msisdn
     * @param appendVal
     * @return
     */
    private String statusConvertor(String tables, String msisdn, String appendVal) {
        // This is a contains check on the whole comma-separated list, so any table name containing
        // CONNECT leads to the strategy path.
        if (tables.indexOf("CONNECT") >= 0) {
            List<Object> strategyList = findStrategy(msisdn);
            if (!strategyList.isEmpty()) {
                List<Object> serviceList = findServiceUsageState(msisdn);
                if (!serviceList.isEmpty()) {
                    String serUsaS1 = "";
                    String serUsaS2 = "";
                    String serUsaS3 = "";
                    // Rows are read in list order, so a later row with the same APPEND_ATTR
                    // overwrites an earlier value; a row with a null APPEND_ATTR throws on
                    // toString, and process catches that for the current detail row.
                    for (Object obj : serviceList) {
                        Map<String, Object> serviceMap = (HashMap<String, Object>) obj;
                        String key = serviceMap.get("APPEND_ATTR").toString();
                        String value = serviceMap.get("APPEND_VAL") != null ? serviceMap.get("APPEND_VAL").toString() : "";
                        if ("ServiceUsageState1".equals(key))
                            serUsaS1 = value;
                        if ("ServiceUsageState2".equals(key))
                            serUsaS2 = value;
                        if ("ServiceUsageState3".equals(key))
                            serUsaS3 = value;
                    }
                    return getGprsStatusByStrategy(serUsaS1, serUsaS2, serUsaS3);
                }

            }
        }
        // The fallback inverts the flag: appendVal "1" gives status "0", and anything else,
        // including "", gives "1".
        return appendVal.equals("1") ? "0" : "1";
    }
    
    /**
     * Passes no parameter and returns the numbers whose detail rows process then loads one at a
     * time.
     */
    private List<Object> findAllByMsisdn() {
        return ibatisSearchService.find("queryAllByMsisdn", null);
    }

    private List<Object> findAttrDetail(String msisdn) {
        return ibatisSearchService.find("queryAttrDetailByMsisdn", msisdn);
    }

    private int updateApn(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateApnBySubsprodIdAndMsisdn", param);
    }

    private int updateCanShare(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateCanShareBySubsprodIdAndMsisdn", param);
    }

    private int updateDiscount(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateDiscountBySubsprodIdAndMsisdn", param);
    }

    private int updateQuota(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateQuotaBySubsprodIdAndMsisdn", param);
    }

    private int updateStatus(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateStatusBySubsprodIdAndMsisdn", param);
    }

    private int updateBottomPrice(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateBottomPriceBySubsprodIdAndMsisdn", param);
    }

    private int updateActiveTimer(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateActiveTimerByMsisdn", param);
    }

    private int updateLowPowerMode(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateLowPowerModeByMsidsn", param);
    }

    private int updateRautauTimer(Map<String, Object> param) {
        return ibatisSearchService.updateObject("updateRautauTimerByMsidsn", param);
    }

    /**
     * Only whether this list is empty matters: a non-empty result sends statusConvertor to the
     * service-usage rows.
     */
    private List<Object> findStrategy(String msisdn) {
        return ibatisSearchService.find("queryStrategybyMsisdn", msisdn);
    }

    private List<Object> findServiceUsageState(String msisdn) {
        return ibatisSearchService.find("queryServiceUsageStateByMsisdn", msisdn);
    }
    
    /**
     * Uses the first rule that applies. If states 1 and 2 are both set, the result is "0" only
     * when both are "1". Otherwise, if states 2 and 3 are set, state 2 decides. Otherwise the
     * first non-blank state decides, with "1" mapping to "0". If all are blank, the result is "1".
     * For example, ("1", "0", "") gives "1", and ("", "1", "0") gives "0".
     */
    private String getGprsStatusByStrategy(String servCodeStatus1, String servCodeStatus2, String servCodeStatus3) {
        if (StringUtils.isNotBlank(servCodeStatus1) && StringUtils.isNotBlank(servCodeStatus2)) {
            return ("1".equals(servCodeStatus1) && "1".equals(servCodeStatus2)) ? "0" : "1";
        } else if (StringUtils.isNotBlank(servCodeStatus2) && StringUtils.isNotBlank(servCodeStatus3)) {
            return "1".equals(servCodeStatus2) ? "0" : "1";
        } else if (StringUtils.isNotBlank(servCodeStatus1)) {
            return "1".equals(servCodeStatus1) ? "0" : "1";
        } else if (StringUtils.isNotBlank(servCodeStatus2)) {
            return "1".equals(servCodeStatus2) ? "0" : "1";
        } else if (StringUtils.isNotBlank(servCodeStatus3)) {
            return "1".equals(servCodeStatus3) ? "0" : "1";
        }
        return "1";
    }

}
