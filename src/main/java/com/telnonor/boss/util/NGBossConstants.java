/*
 * Holds fixed values for the NGBOSS file exchange: configuration keys with default paths,
 * file-name prefixes for each kind of data file, field separators, and lookup maps filled once in
 * static initialisers. The maps translate area codes to city abbreviations, abbreviations to
 * company names, and enterprise-level codes, operation codes and package status names to their
 * labels or codes. Some prefixes nest. Every name starting with M2M_GRPMEM_GD_ also starts with
 * M2M_GRPMEM_, so a startsWith test on the shorter prefix alone matches both kinds of file.
 */
package com.telnonor.boss.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 常量类
 * 
 *
 */
public final class NGBossConstants {
	/**
	 * The private constructor, together with the final class, makes this a holder of static
	 * members that cannot be instantiated.
	 */
	private NGBossConstants() {
	}

	// =======================Start=======================
	/**
	 * NGBOSS结果文件路径配置
	 */
	public static final String NGBOSS_RESULT_FILE_PATH = "NGBOSS_RESULT_FILE_PATH";
	/**
	 * NGBOSS结果文件路径默认值
	 */
	public static final String DEFAULT_NGBOSS_RESULT_FILE_PATH = "/data/boss/orderRel/data";
	/**
	 * NGBOSS结果文件备份路径配置
	 */
	public static final String NGBOSS_RESULT_BACKUP_PATH = "NGBOSS_RESULT_BACKUP_PATH";
	/**
	 * NGBOSS结果文件备份路径默认值
	 */
	public static final String DEFAULT_RESULT_NGBOSS_BACKUP_PATH = "/data/boss/orderRel/backup";

	/**
	 * 9105集团闭合用户信息系列单位 前缀：QUERY_GRPSUBS
	 */
	public static final String NGBOSS_QUERY_GRPSUBS_PREFIX = "QUERY_GRPSUBS";

	/**
	 * 9105集团成员信息接口 前缀：QUERY_GRPMEM
	 */
	public static final String NGBOSS_QUERY_GRPMEM_REFIX = "QUERY_GRPMEM";
	
	/**
	 * 9105集团成员个人信息接口 前缀：QUERY_GRPPERSON
	 */
	public static final String NGBOSS_QUERY_GRPPERSON_REFIX = "QUERY_GRPPERSON";

	/**
	 * NGBOSS 目标BI系统配置项 前缀：BI_SN_CARD_CORP
	 */
	public static final String BI_SN_CARD_CORP_PREFIX = "BI_SN_CARD_CORP.";

	/**
	 * NGBOSS 目标BI系统配置项 前缀：SN_CARD_GROUP_MEM
	 */
	public static final String BI_SN_CARD_GROUP_MEM_PREFIX = "BI_SN_CARD_GROUP_MEM.";

	/**
	 * NGBOSS 目标BI系统配置项 前缀：SN_CARD_GROUP_MEMBER
	 */
	public static final String BI_SN_CARD_GROUP_MEMBER_PREFIX = "BI_SN_CARD_GROUP_MEMBER.";

	/**
	 * NGBOSS入参 前缀：M2M_GRPSUBS_
	 */
	public static final String BOSS_SN_CARD_CORP_PREFIX = "M2M_GRPSUBS_";

	/**
	 * NGBOSS 入参 前缀：M2M_GRPMEM_
	 */
	public static final String BOSS_SN_CARD_GROUP_MEM_PREFIX = "M2M_GRPMEM_";

	/**
	 * NGBOSS入参 前缀：M2M_PERSON_
	 */
	public static final String BOSS_SN_CARD_GROUP_MEMBER_PREFIX = "M2M_PERSON_";
	
	/**
	 * NGBOSS(BOSS)入参  前缀：BOSS_M2MUSERSTATUS_
	 */
	public static final String BOSS_M2M_USER_STATUS_PREFIX = "BOSS_M2MUSERSTATUS_";
	
	/**
	 * NGBOSS入参 前缀：9105ALL_GRPSUBS_
	 */
	public static final String NGBOSS_9105_ALL_GRPSUBS_PREFIX = "9105ALL_GRPSUBS_";
	
	/**
	 * NGBOSS入参 前缀：M2MALL_GRPSUBS_
	 */
	public static final String NGBOSS_PN_ALL_GRPSUBS_PREFIX = "M2MALL_GRPSUBS_";
	
	/**
	 * NGBOSS入参 前缀：9105ALL_GRPMEMPERSON_
	 */
	public static final String NGBOSS_9105_ALL_GRPMEM_PREFIX = "9105ALL_GRPMEMPERSON_";
	
	/**
	 * NGBOSS入参 前缀：M2MALL_GRPMEMPERSON_
	 */
	public static final String NGBOSS_PN_ALL_GRPMEM_PREFIX = "M2MALL_GRPMEMPERSON_";
	
	/**
	 * NGBOSS入参 前缀：M2MALL_PERSON_
	 */
	public static final String NGBOSS_PER_ALL_GRPMEM_PREFIX = "M2MALL_PERSON_";
	
	/**
	 * 独立NGBOSS入参 前缀：IOT_M2M_GRPSUBS_GD_
	 */
	public static final String INDEP_BOSS_SN_CARD_CORP_PREFIX = "IOT_M2M_GRPSUBS_GD_";

	/**
	 * 独立NGBOSS 入参 前缀：M2M_GRPMEM_GD_
	 */
	public static final String INDEP_BOSS_SN_CARD_GROUP_MEM_PREFIX = "M2M_GRPMEM_GD_";

	/**
	 * 独立NGBOSS入参 前缀：IOT_M2M_PERSON_GD_
	 */
	public static final String INDEP_BOSS_SN_CARD_GROUP_MEMBER_PREFIX = "IOT_M2M_PERSON_GD_";
	
	/**
	 * 独立单网关boss 入参BOSS_M2MUSERSTATUS  前缀：IOT_BOSS_M2MUSERSTATUS_
	 */

	public static final String INDEP_BOSS_M2M_USER_STATUS_PREFIX = "IOT_BOSS_M2MUSERSTATUS_";

	
	/**
	 *独立单网关boss 入参M2MALL_GROUP   前缀：IOT_M2MALL_GROUP_GD_
	 */
	public static final String INDEP_BOSS_GROUP_PKG_PREFIX = "IOT_M2MALL_GROUP_GD_";
	/**
	 * 独立单网关boss 入参IOT_BOSS_M2M_ICCID_IMSI_GD   前缀：IOT_BOSS_M2M_ICCID_IMSI_
	 */
	public static final String INDEP_BOSS_ICCID_IMSI_PREFIX = "IOT_BOSS_M2M_ICCID_IMSI_";

	/**
	 * These five carry no trailing dot, unlike the BI_ prefixes above. The dot matters there:
	 * BI_SN_CARD_GROUP_MEM without it would be a prefix of BI_SN_CARD_GROUP_MEMBER and of
	 * BI_SN_CARD_GROUP_MEM_SMS, while BI_SN_CARD_GROUP_MEM. matches neither.
	 */
	public static final String BI_9105_GROUP_MEM_SMS_PREFIX = "BI_9105_GROUP_MEM_SMS";

	public static final String BI_SN_CARD_GROUP_MEM_SMS_PREFIX = "BI_SN_CARD_GROUP_MEM_SMS";
	
	public static final String BI_9105_GROUP_MEM_ICCID_PREFIX = "BI_9105_GROUP_MEM_ICCID";

	public static final String BI_SN_CARD_GROUP_MEM_ICCID_PREFIX = "BI_SN_CARD_GROUP_MEM_ICCID";

	public static final String BI_CARD_GROUP_MEM_IMEI_PREFIX = "BI_WLW_IMEI_RELAT";




	/**
	 * When splitting on this with String.split, quote it first (Pattern.quote or \\|). As a
	 * regular expression a lone | matches the empty string, so "a|b" would split into a, | and b.
	 */
	public static final String SEPARATOR_VERTICAL_BAR="|";
	public static final String SEPARATOR_ACROSS_LINE="-";

	/**
	 * Only a configuration key name; unlike the result-file keys above, no default value is
	 * defined alongside it.
	 */
	public static final String NGBOSS_PROVINCE_INCOMING_PATH = "NGBOSS_PROVINCE_INCOMING_PATH";
	
	/** 地区编码到地市简称映射 */
	public static final Map<String, String> AREA_MAPPING = new HashMap<String, String>();
	static {
		// Keys are area codes and values are abbreviations; 999 maps to the province-wide GD and
		// 200 to GZ, and any unlisted code returns null.
		AREA_MAPPING.put("999", "GD");
		AREA_MAPPING.put("200", "GZ");
		AREA_MAPPING.put("755", "SZ");
		AREA_MAPPING.put("756", "ZH");
		AREA_MAPPING.put("757", "FS");
		AREA_MAPPING.put("754", "ST");
		AREA_MAPPING.put("752", "HZ");
		AREA_MAPPING.put("759", "ZJ");
		AREA_MAPPING.put("750", "JM");
		AREA_MAPPING.put("758", "ZQ");
		AREA_MAPPING.put("751", "SG");
		AREA_MAPPING.put("753", "MZ");
		AREA_MAPPING.put("769", "DG");
		AREA_MAPPING.put("760", "ZS");
		AREA_MAPPING.put("668", "MM");
		AREA_MAPPING.put("660", "SW");
		AREA_MAPPING.put("768", "CZ");
		AREA_MAPPING.put("663", "JY");
		AREA_MAPPING.put("662", "YJ");
		AREA_MAPPING.put("763", "QY");
		AREA_MAPPING.put("762", "HY");
		AREA_MAPPING.put("766", "YF");
	}
	
	/**
	 * Keys mix one area code, 200, with the abbreviations produced by AREA_MAPPING. Chaining the
	 * two works for city codes: 755 gives SZ, then the SZ entry. However, 999 gives GD, which has
	 * no entry here and returns null. Also, 200 looked up directly gives a different name from 200
	 * through GZ.
	 */
	public static final Map<String, String> COMPANY_NAME_MAPPING = new HashMap<String, String>();
	static {
		COMPANY_NAME_MAPPING.put("200", "广东移动");
		COMPANY_NAME_MAPPING.put("GZ", "广州移动");
		COMPANY_NAME_MAPPING.put("SZ", "深圳移动");
		COMPANY_NAME_MAPPING.put("ZH", "珠海移动");
		COMPANY_NAME_MAPPING.put("FS", "佛山移动");
		COMPANY_NAME_MAPPING.put("ST", "汕头移动");
		COMPANY_NAME_MAPPING.put("HZ", "惠州移动");
		COMPANY_NAME_MAPPING.put("ZJ", "湛江移动");
		COMPANY_NAME_MAPPING.put("JM", "江门移动");
		COMPANY_NAME_MAPPING.put("ZQ", "肇庆移动");
		COMPANY_NAME_MAPPING.put("SG", "韶关移动");
		COMPANY_NAME_MAPPING.put("MZ", "梅州移动");
		COMPANY_NAME_MAPPING.put("DG", "东莞移动");
		COMPANY_NAME_MAPPING.put("ZS", "中山移动");
		COMPANY_NAME_MAPPING.put("MM", "茂名移动");
		COMPANY_NAME_MAPPING.put("SW", "汕尾移动");
		COMPANY_NAME_MAPPING.put("CZ", "潮州移动");
		COMPANY_NAME_MAPPING.put("JY", "揭阳移动");
		COMPANY_NAME_MAPPING.put("YJ", "阳江移动");
		COMPANY_NAME_MAPPING.put("QY", "清远移动");
		COMPANY_NAME_MAPPING.put("HY", "河源移动");
		COMPANY_NAME_MAPPING.put("YF", "云浮移动");
	}

	/*企业信息*/
	/** 企业级别 */
	public static final Map<String, String> ENTERPRISE_LEVEL_MAPPING = new HashMap<String, String>();
	static {
		// Six levels keyed by the digits 0 to 5; any other code returns null.
		ENTERPRISE_LEVEL_MAPPING.put("0", "A+类集团");
		ENTERPRISE_LEVEL_MAPPING.put("1", "A1类集团");
		ENTERPRISE_LEVEL_MAPPING.put("2", "A2类集团");
		ENTERPRISE_LEVEL_MAPPING.put("3", "B1类集团");
		ENTERPRISE_LEVEL_MAPPING.put("4", "B2类集团");
		ENTERPRISE_LEVEL_MAPPING.put("5", "C类集团");
	}

	// ========================End========================
	/*订单信息*/
	/** 订单状态 */
	public static final Map<String, String> OPT_STATE_MAPPING = new HashMap<String, String>();
	static {
		// Operation codes I, U and O mean ENABLED, and S and D mean DISABLED; any other letter,
		// including lowercase, returns null.
		OPT_STATE_MAPPING.put("I", "ENABLED");
		OPT_STATE_MAPPING.put("U", "ENABLED");
		OPT_STATE_MAPPING.put("O", "ENABLED");
		OPT_STATE_MAPPING.put("S", "DISABLED");
		OPT_STATE_MAPPING.put("D", "DISABLED");
	}

    /**
     * Ten package status names collapse to three codes: eight map to N, 作废 to R and 已退订 to D. Keys
     * are matched on exact text, so an unlisted status returns null.
     */
    public static final Map<String, String> PKG_STATUS_MAPPING = new HashMap<String, String>();
    static {
    	PKG_STATUS_MAPPING.put("被动暂停", "N");
    	PKG_STATUS_MAPPING.put("预恢复", "N");
    	PKG_STATUS_MAPPING.put("预暂停", "N");
    	PKG_STATUS_MAPPING.put("预退订", "N");
    	PKG_STATUS_MAPPING.put("暂停", "N");
    	PKG_STATUS_MAPPING.put("生效", "N");
    	PKG_STATUS_MAPPING.put("预订购", "N");
    	PKG_STATUS_MAPPING.put("预生成", "N");
    	PKG_STATUS_MAPPING.put("作废", "R");
    	PKG_STATUS_MAPPING.put("已退订", "D");
    }
}
