/*
 * Central store of the module's string constants: Redis keys and key prefixes, file-name prefixes
 * and regexes for recognising downloads, separators, product-ID lists, and URLs and local, HDFS
 * and Hive locations read from the daqConfig resource bundle. The URL fields are filled by their
 * own initializers, and then the closing static block loads the path fields from one bundle
 * lookup, in that textual order. If the bundle or any key read here is absent, class
 * initialisation fails and the class stays unusable for the run. Reading a static final String set
 * from a literal is a constant-variable access and does not start that initialisation, but reading
 * a non-final field does.
 */
package com.telnonor.daq.common;

import java.util.ResourceBundle;

/**
 * 类说明 常量类
 */
public class Constants {
	
	/**
	 * 以下是需要存入redis集合的KEY
	 */
	//采集流程存入集合或流程文件名队列KEY
	public static String ZKEYS_IOT_FLOW_FILES = "iot:flow:files";
	//采集出账单存入集合或流程文件名队列KEY
	public static String ZKEYS_IOT_BILL_FILES = "iot:bill:files";
	//出话单存入集合或流程文件名队列KEY
	public static String ZKEYS_IOT_CDR_FILES = "iot:cdr:files";
	//资源池数据队列KEY
	public static String ZKEYS_IOT_POOL_FILES = "iot:pool:files";
	//采集组月话费出账KEY
	public static String ZKEYS_IOT_GROUP_BILL_FILES = "iot:group:bill";
	//采集告警数据存入集合队列KEY
	public static String ZKEYS_IOT_ALARM_FILES = "iot:alarm:files";
	//采集终端数据存入集合队列KEY
	public static String ZKEYS_IOT_IMEI_FILES = "iot:imei:files";
	//采集终端数据关联卡数据存入队列KEY
	public static String ZKEYS_IOT_ICCID_IMSI_FILES = "iot:iccidAndImsi:files";
	
	/**
	 * 传入的流程及BOSS文件集合KEY
	 */
	//boss订单关系文件
	public static String ZKEYS_BOSS_ORDER_REL_FILES = "iot:boss:order:files";

	//采集卡归集范围内的快照数据存入集合队列KEY
	public static String ZKEYS_IOT_SNAPSHOOT_MSISDNS_FILES = "iot:snapshoot:msisdns";
	//采集出价停机状态队列KEY
	public static String ZKEYS_IOT_OFFON_FILES= "iot:offon:files";
	//采集产品属性快照队列KEY
	public static String ZKEYS_IOT_PRODCHG_FILES= "iot:prodchg:files";

	

	
	/**
	 * BOSS需要存入集合或队列的key
	 */
	//流程文件按时间、卡、资源池存入集合KEY
	public static String ZKEYS_IOT_BOSS_FLOW_FILES = "iot:boss:flow:files";
	
	//中转存储BOSS集团用户清单动作KEY
	public static String ZKEYS_IOT_EC_ORDER_FILES = "iot:ec:order:files";
	
	
	/**
	 * 以下是新增指标所需文件的队列KEY
	 */
	//基站模式文件缓存队列key
	public static String IOT_M2M_BSMODE_FILES = "iot:m2m:bsmode:files";
	//山东用户黑名单文件缓存队列key
	public static String IOT_M2M_MOU_BSMODE_FILES = "iot:m2m:moubsmode:files";
	//山东通知名单用户文件缓存队列key
	public static String IOT_M2M_MOU_DUTYUSER_FILES = "iot:m2m:moudutyuser:files";
	//语音通话时长信息缓存队列key
	public static String IOT_M2M_VOICE_STATUS_FILES = "iot:m2m:voiSta:files";
	//短信状态信息缓存队列key
	public static String IOT_M2M_SMSS_STATUS_FILES = "iot:m2m:SMSSta:files";
	//行业卡生效时间队列key
	public static String HYK_ACT_TIME_FILES = "hyk:act:time:files";
	//产品属性快照缓存队列key
	public static String ZKEYS_IOT_PRODATTR_FILES= "iot:prodAttr:files";
	//词条配置缓存队列key
	public static String ZKEYS_IOT_DPISERVCODE_FILES= "iot:dpiServiceCode:files";
	
	 
	/**
	 * 附加参数
	 */
	//附加参数key-1：记录月资源APN的缓存key
	public static final String APPEND_APN_NAME = "APNNAME";
	//附加参数key-2：采集与共享标记参数key
	public static final String APPEND_CANSHARE = "CanShare";
	//附加参数key-3：折扣率key
	public static final String APPEND_DISCOUNT = "discount";
	//附加参数key-4：Limit值key
	public static final String APPEND_LIMIT_VALUE = "LimitValue";
	//附加参数key-5：开关机处理参数key
	public static final String APPEND_M2M_STOP_OR_RESUME = "M2M_StopOrResume";
	//附加参数key-6：卡状态key1
	public static final String APPEND_SERVICE_USAGE_STATE1="ServiceUsageState1";
	//附加参数key-7：卡状态key2
	public static final String APPEND_SERVICE_USAGE_STATE2="ServiceUsageState2";
	
	//附加参数key-8：BottomPrice
	public static final String APPEND_BOTTOM_PRICE="BottomPrice";
	
	//附加参数key-9：附加指标参数
	public static final String APPEND_ACTIVETIMER="ACTIVETIMER";
	//附加参数key-10：附加指标参数
	public static final String APPEND_RAUTAUTIMER="RAUTAUTIMER";
	//附加参数key-11：附加指标参数
	public static final String APPEND_LOWPOWERMODE="LOWPOWERMODE";

	//IOT状态，报文，0开1停
	public static final String IOT_STATUS_ON = "0";
	/**
	 * The two status schemes disagree on "1": it means stop here but resume under NGBOSS below.
	 * Converting an IOT stop ("1") to NGBOSS gives "2", and an IOT start ("0") gives "1", so
	 * compare a status only against constants of its own scheme.
	 */
	public static final String IOT_STATUS_OFF = "1";
	//NGBOSS状态，报文，1复机2停机
	public static final String NGBOSS_STATUS_ON = "1";
	public static final String NGBOSS_STATUS_OFF = "2";
	//hold数据以及与BOSS关系数据存入集合的KEY
	public static String ZKEYS_EC_MSISDN_REL = "ec:msisdns:";
	
	/**
	 * Ends in a colon, unlike the file-queue keys above, so appending a suffix X gives keys such
	 * as msisdn:apns:X. Editing this text moves every such key into a new namespace, and data
	 * already stored under the old one is no longer found.
	 */
	public static String ZKEYS_MSISDN_APNS_REL = "msisdn:apns:";
	//用户套餐关系,每月保存一份
	public static String HKEYS_MSISDN_PACKAGES_REL = "msisdn:packages:";
    //用户套餐关系,中间表
    public static String HKEYS_MSISDN_PACKAGES_REL_NEW = "msisdn:package:products:";
    //用户信息
    public static String HKEYS_MSISDN_INFO = "msisdn:info:";
    //产品与apn关系,已去除
    public static String KEYS_PRODUCT_APN_REL ="product:apn";
    //用户所有产品
    public static String LPUSH_MSISDN_PRODUCT_CODE_REL ="msisdn:product:code";
	//IOT项目增muc队列，用于存储快照数据key
    public static String ZKEYS_IOT_RELSNAP_MSISDN = "iot:relsnap:msisdn:";
	//流量池关系
    public static String HKEYS_EC_MSISDN_FLUX_POOL_MEM_REL = "ec:msisdns:fluxPool:";
	/**
	 * Redis glob patterns match by prefix text, so a pattern such as ec:apn:fluxPool:* also
	 * matches the ec:apn:fluxPool:old: keys below. Likewise ec:msisdns:* covers the
	 * ec:msisdns:fluxPool: keys, which makes the order of pattern checks matter.
	 */
	public static String HKEYS_EC_MSISDN_FLUX_POOL_INFO_REL = "ec:apn:fluxPool:";
	//刚同步关系与修改过的
	public static String HKEYS_EC_MSISDN_FLUX_POOL_INFO_OLD_REL = "ec:apn:fluxPool:old:";

	//本地存储group文件文件名前缀
	public final static String GRPSUBS_9105_DAY_FILE_NAME_FORMAT = "QUERY_GRPSUBS_";
	/**
	 * Daily local group files come in pairs. The 9105 source uses the QUERY_ lead and the PN
	 * source uses M2M_, for example QUERY_GRPSUBS_ against M2M_GRPSUBS_.
	 */
	public final static String GRPSUBS_PN_DAY_FILE_NAME_FORMAT = "M2M_GRPSUBS_";
	public final static String GRPMEM_9105_DAY_FILE_NAME_FORMAT = "QUERY_GRPMEM_";
	public final static String GRPMEM_PN_DAY_FILE_NAME_FORMAT = "M2M_GRPMEM_";
	public final static String GRPPERSON_9105_DAY_FILE_NAME_FORMAT = "QUERY_GRPPERSON_";
	/**
	 * The PN person prefix is M2M_PERSON_, without the GRP that its 9105 partner QUERY_GRPPERSON_
	 * carries, so the two are not symmetric renamings of each other.
	 */
	public final static String GRPPERSON_PN_DAY_FILE_NAME_FORMAT = "M2M_PERSON_";
	
	//新增 用户状态文件
    public final static String USER_STATUS_FILE_DAY_NAME_FORMAT="BOSS_M2MUSERSTATUS_";
    /**
     * Java string comparison is case-sensitive, so mixed-case prefixes such as IOT_M2M_MOUBSMode_
     * must match the incoming file names letter for letter.
     */
    public final static String MOUDUTYUSER_FILE_NAME_FORMAT = "IOT_M2M_MOUDUTYUSER_";
    public final static String MOUBSMode_FILE_NAME_FORMAT = "IOT_M2M_MOUBSMode_";
    public final static String BSMode_FILE_NAME_FORMAT = "IOT_M2M_BSMode_";
    public final static String VOICE_STATUS_FILE_NAME_FORMAT = "IOT_M2M_VoiceStatus_";
    public final static String SMSS_STATUS_FILE_NAME_FORMAT = "IOT_M2M_SMSStatus_";
    public final static String ACT_TIME_FILE_NAME_FORMAT = "CRM2WLY_HYKActiveTime_";
    public final static String PROD_ATTR_FILE_NAME_FORMAT = "IOT_M2M_DAYPRODATTR_";
    public final static String DPI_SERVICECODE_FILE_FORMAT = "IOT_DPISERVCODE_";
    
	//月末要做历史退订，按照本地文件名格式排列
	public final static String GRPSUBS_9105_MONTH_FILE_NAME_FORMAT = "9105ALL_GRPSUBS_";
	/**
	 * Month-end full files use 9105ALL_ or M2MALL_ leads. Member and person data share one
	 * GRPMEMPERSON prefix per source, and the only separate month person prefix is the PN one
	 * below.
	 */
	public final static String GRPSUBS_PN_MONTH_FILE_NAME_FORMAT = "M2MALL_GRPSUBS_";
	public final static String GRPMEM_9105_MONTH_FILE_NAME_FORMAT = "9105ALL_GRPMEMPERSON_";
	public final static String GRPMEM_PN_MONTH_FILE_NAME_FORMAT = "M2MALL_GRPMEMPERSON_";
	public final static String GRPPERSON_PN_MONTH_FILE_NAME_FORMAT = "M2MALL_PERSON_";
	
	//下载时名称格式
	public final static String COMMON_DAY_FLOW_FILE_NAME_FORMAT = "BI_ITMMS_STAT_[A-Z][A-Z]_T_N.20[1-9][0-9][0-1][0-9][0-3][0-9].Z";
	/**
	 * These are literal prefixes, not regexes like the day-flow pattern above. Formatting
	 * NEWFILE_NAME_PATTREN below with a two-letter code and an eight-digit value starting 20
	 * yields a name of the shape that pattern accepts. The EC bill variants put EC_ before
	 * MONTHFEE_, so the personal prefix is never a prefix of the group one.
	 */
	public final static String COMMON_MONTH_BILL_FILE_NAME_FORMAT = "BOSS_ITMMS_MONTHFEE_";
	public final static String PN_MONTH_BILL_FILE_NAME_FORMAT = "PN_ITMMS_MONTHFEE_";
	public final static String COMMON_GROUP_MONTH_BILL_FILE_NAME_FORMAT = "BOSS_ITMMS_EC_MONTHFEE_";
	public final static String PN_GROUP_MONTH_BILL_FILE_NAME_FORMAT = "PN_ITMMS_EC_MONTHFEE_";
	/**
	 * As a startsWith prefix, the trailing dot keeps this from matching the _MEM file on the next
	 * line. Read as a regex, though, the dot matches any character, including the underscore of
	 * BI_SN_CARD_CORP_FLUXPOOL_MEM.
	 */
	public final static String BI_GROUP_FLUXPOOL_FILE_NAME_FORMAT = "BI_SN_CARD_CORP_FLUXPOOL.";
	public final static String BI_GROUP_FLUXPOOL_MEM_FILE_NAME_FORMAT = "BI_SN_CARD_CORP_FLUXPOOL_MEM.";
	
	//解压后名称格式
	public static final String NEWFILE_NAME_PATTREN = "BI_ITMMS_STAT_%s_T_N.%s.Z";

	/**
	 * 下载文件类型解析名称
	 */
	//告警
	public final static String COMMON_TJ_ALARM_FILE_NAME_FORMAT = "(PN|BOSS)_ITMMS_TJALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]";
	//告警
	public final static String COMMON_GPRS_ALARM_FILE_NAME_FORMAT = "(PN|BOSS)_ITMMS_GPRSALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]";
	//终端
	public final static String IMEI_FILE_NAME_FORMAT = "BI_WLW_IMEI_RELAT_";
	//ICCID IMSI
	public final static String ICCID_IMSI_FILE_NAME_FORMAT = "BOSS_M2M_ICCID_IMSI_";
	//关系
	public final static String BI_PN_GROUP_MEM_SMS_FILE_NAME_FORMAT = "BI_SN_CARD_GROUP_MEM_SMS_";
	/**
	 * The 9105 partner of BI_SN_CARD_GROUP_MEM_SMS_ above. The two share only the BI_ lead, so
	 * each prefix selects files of one source.
	 */
	public final static String BI_9105_GROUP_MEM_SMS_FILE_NAME_FORMAT = "BI_9105_GROUP_MEM_SMS_";
	
	//开关机业务匹配
	public final static String OFFON_BUESSNES_FILE_NAME_FORMAT = "M2MBatch_OpenandStop_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}";
	//套餐业务匹配-BOSS
	public final static String PRODCHG_BUESSNES_FILE_NAME_FORMAT = "bsacADC_BatProdChgForText_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}";
	//套餐业务匹配-GPRS CRM
	public final static String PRODCHG_BUESSNES_FILE_NAME_FORMAT_GPRS_CRM = "bsacADC_CSBatchProductAttrChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}";
	//套餐业务匹配-GPRS 100
	public final static String PRODCHG_BUESSNES_FILE_NAME_FORMAT_GPRS_100 = "bsacADC_CSBatchM2MServiceChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}";
	//套餐业务匹配-GPRS ESOP
	public final static String PRODCHG_BUESSNES_FILE_NAME_FORMAT_GPRS_ESOP = "GroupMemberMgrMod_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}";
	//套餐业务匹配-GPRS 转变套餐周期，视为套餐变更处理
	public final static String PRODCHG_BUESSNES_FILE_NAME_FORMAT_CYCLE= "bsacADC_CSBatchM2MPeriodChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}";
	//流程
	public final static String COMMON_BOSS_FLOW_FILE_NAME_FORMAT = "IOT_GPRS[\\d\\D]*";
	//组订单文件
	public final static String BOSS_M2MALL_GROUP_FILE_NAME_FORMAT = "M2MALL_GROUP_";


	//北六地市结算文件
	public final static String COMMON_GRPS_ACCT_FILE_NAME_FORMAT = "ACCT_ITMMS_GPRSALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]";
	//主要是全国3G集团信息
	public final static String COMMON_GPRS_ITMMS_FILE_NAME_FORMAT = "PN_ITMMS_GPRSALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]";
	//30省市结算文件
	public final static String COMMON_TJ_BOSS_FILE_NAME_FORMAT = "BOSS_ITMMS_TJALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]";
	//全国3G集团信息
	public final static String COMMON_TJ_ITMMS_FILE_NAME_FORMAT = "PN_ITMMS_TJALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]";

	//北六地市结算文件
	public final static String BOSS_GPRS_ACCT_LILE_NAME_FORMAT = "ACCT_ITMMS_GPRSALARM_";
	//全国3G 主要是集团信息
	public final static String BOSS_GPRS_ITMMS_FILE_NAME_FORMAT = "PN_ITMMS_GPRSALARM_";
	//30省市结算文件
	public final static String BOSS_TJ_BOSS_FILE_NAME_FORMAT = "BOSS_ITMMS_TJALARM_";
	//全国3G集团信息
	public final static String BOSS_TJ_ITMMS_FILE_NAME_FORMAT = "PN_ITMMS_TJALARM_";
	
	// 全网手机GPRS用户状态文件
	public final static String BOSS_M2MGPRSSTATUS_FILE_NAME_FORMAT = "BOSS_M2MGPRSSTATUS_";
	
	// 全网手机GPRS用户状态 广东文件
	public final static String BOSS_IOTGPRSSTATUS_FILE_NAME_FORMAT = "BOSS_IOTGPRSSTATUS_";
	
	//	广东省公司iccid号码与PCS订单关系
	public final static String BOSS_M2M_GRPSUBS_GD_FILE_NAME_FORMAT= "IOT_M2M_GRPSUBS_GD_";
	/**
	 * M2M_GRPMEM_GD_ begins with GRPMEM_PN_DAY_FILE_NAME_FORMAT (M2M_GRPMEM_), so a startsWith
	 * test on the PN prefix also accepts these GD files unless the GD test runs first.
	 */
	public final static String BOSS_M2M_GRPMEM_GD_FILE_NAME_FORMAT = "M2M_GRPMEM_GD_";
	public final static String BOSS_M2M_PERSON_GD_FILE_NAME_FORMAT = "IOT_M2M_PERSON_GD_";
	/**
	 * The IOT_ lead stops startsWith on the plain prefixes from matching these GD names. A
	 * contains test would still match: IOT_BOSS_M2M_ICCID_IMSI_ contains BOSS_M2M_ICCID_IMSI_, and
	 * IOT_M2MALL_GROUP_GD_ contains M2MALL_GROUP_.
	 */
	public final static String BOSS_M2M_ICCID_IMSI_GD_FILE_NAME_FORMAT = "IOT_BOSS_M2M_ICCID_IMSI_";
	public final static String BOSS_M2MUSERSTATUS_GD_FILE_NAME_FORMAT = "IOT_BOSS_M2MUSERSTATUS_";
	public final static String BOSS_EC_PKG_GD_FILE_NAME_FORMAT = "IOT_M2MALL_GROUP_GD_";
	
	//文件连接符
	public final static String SEPARATOR_VERTICAL_BAR = "|";
	/**
	 * String.split takes a regex, and a bare "|" is alternation of two empty patterns, which
	 * splits between every character. Pass this value through Pattern.quote, or escape it, before
	 * splitting on it.
	 */
	public final static String SEPARATOR_COMMA_SYMBOL = ",";
	public final static String DEFAULT_ACROSS_BAR = "-";
	
	/**     流量、呼叫计算URL    **/
	public final static String FLOW_CALCULATE_URL_1 = ResourceBundle.getBundle("daqConfig").getString("flow.calculate.url.1");
	/**
	 * Each URL is read by its own field initializer. These run before the static block because
	 * they appear earlier in the class, so a missing flow.calculate key stops initialisation
	 * before any path is loaded.
	 */
	public final static String FLOW_CALCULATE_URL_2 = ResourceBundle.getBundle("daqConfig").getString("flow.calculate.url.2");
	public final static String FLOW_CALCULATE_URL_3 = ResourceBundle.getBundle("daqConfig").getString("flow.calculate.url.3");
	public final static String FLOW_CALCULATE_URL_4 = ResourceBundle.getBundle("daqConfig").getString("flow.calculate.url.4");
	public final static String FLOW_CALCULATE_URL_5 = ResourceBundle.getBundle("daqConfig").getString("flow.calculate.url.5");
	public final static String FLOW_CALCULATE_URL_6 = ResourceBundle.getBundle("daqConfig").getString("flow.calculate.url.6");

	public final static String ROAM_CALCULATE_URL = ResourceBundle.getBundle("daqConfig").getString("roam.calculate.url");
	public final static String VOICE_CALCULATE_URL = ResourceBundle.getBundle("daqConfig").getString("voice.calculate.url");
	public final static String SMS_CALCULATE_URL = ResourceBundle.getBundle("daqConfig").getString("sms.calculate.url");

	//9105汇总片单
	public final static String FLOW_CALCULATE_9105_URL_1 = ResourceBundle.getBundle("daqConfig").getString("flow.calculate.9105.url.1");
	/**
	 * For a .properties bundle, getString returns the value with trailing spaces kept, so stray
	 * whitespace in the config entry becomes part of the URL.
	 */
	public final static String FLOW_CALCULATE_9105_URL_2 = ResourceBundle.getBundle("daqConfig").getString("flow.calculate.9105.url.2");

	/**     入库前敏感字段(号码、集团名称)的AES加密密钥, 由各环境在daqConfig中设置    **/
	public final static String AES_KEY = ResourceBundle.getBundle("daqConfig").getString("aes.key");

	/**     附加参数    **/

	//七、附加参数 文件名
	public final static String FILE_PN_GRPMEM_SUFFIX = "FILE_M2M_GRPMEM_";
	/**
	 * Each value here is a download prefix with FILE_ in front. For example, M2M_GRPMEM_ becomes
	 * FILE_M2M_GRPMEM_ and QUERY_GRPSUBS_ becomes FILE_QUERY_GRPSUBS_. No download prefix in this
	 * class begins with FILE_, so these never match a raw file name by prefix.
	 */
	public final static String FILE_PN_PERSON_SUFFIX = "FILE_M2M_PERSON_";
	/**
	 * Built from the user-status prefix without its BOSS_ lead.
	 */
	public final static String FIlE_USER_STATUS_SUFFIX = "FILE_M2MUSERSTATUS_";
	public final static String FILE_9105_GRPMEM_SUFFIX = "FILE_QUERY_GRPMEM_";
	public final static String FILE_9105_STATUS_SUFFIX = "FILE_QUERY_GRPPERSON_";
	public final static String FILE_9105_GRPSUB_SUFFIX = "FILE_QUERY_GRPSUBS_";
	public final static String FILE_PN_GRPSUBS_SUFFIX = "FILE_M2M_GRPSUBS_";
	public final static String FILE_SMS_STATUS_SUFFIX = "FILE_SMSSTATUS_";
	public final static String FILE_VOICE_STATUS_SUFFIX = "FILE_VOICE_STATUS_";
	public final static String FILE_ALL_GROUP_SUFFIX = "FILE_M2MALL_GROUP_";
	public final static String FILE_ICCIC_IMSI_SUFFIX = "FILE_ICCID_IMSI_";

	//八、关注地市 名称

	public final static String FILE_MOU_BSMODE_SUFFIX = "FILE_MOU_BSMODE_";
	/**
	 * Same FILE_ scheme for the base-station and duty-user files. The duty value ends
	 * FILE_MOU_DUTY_ rather than repeating the full MOUDUTYUSER token.
	 */
	public final static String FILE_BSMODE_SUFFIX = "FILE_BSMODE_";
	public final static String FILE_MOU_DUTYUSER_SUFFIX = "FILE_MOU_DUTY_";

	/** 固定流量及流量池产品ID,
	 * 标记是否是流量独享，否则默认共享
	 */
	public final static String SHARE_FLUX_PRODS="I00010300040,I00010300047,I00010111843,I00010111844,I00010101843,I00010101844";
	/**
	 * These are comma-joined product IDs, seven in all. None of them appears in the share list
	 * above, and each of the four IDs in the special list below is one of them, so an ID can be
	 * both pool and special but never both pool and share.
	 */
	public final static String FLUX_POOL_PRODS="I00010300045,I00010300046,I00010300048,I00010101845,I00010101846,I00010111845,I00010111846";
	//陕西，江苏，天津的流量池
	public final static String SPEC_FLUX_POOL_PRODS="I00010300046,I00010300048,I00010101846,I00010111846";

	/**
	 * Non-final and null until the closing static block assigns it. Any outside access first
	 * forces class initialisation, so other classes see the loaded value; only code running during
	 * initialisation could see null.
	 */
	public static String BI_SN_CARD_GROUP_MEM_GPRS_SRCPATH;
	public static String BI_SN_CARD_GROUP_MEM_GPRS_BACKPATH;
	public static String COMMON_DAY_FLOW_LOCAL_SRCPATH;
	public static String COMMON_DAY_FLOW_LOCAL_BACKPATH;
	public static String COMMON_MONTH_BILL_LOCAL_SRCPATH;
	public static String COMMON_MONTH_BILL_LOCAL_BACKPATH;
	//浙江提供的异常耗尽流量FLUX数据
	public static String COMMON_MONTH_CDR_LOCAL_SRCPATH;
	public static String COMMON_MONTH_CDR_LOCAL_BACKPATH;
	//北六流量池
	public static String BI_FLUXPOOL_MEM_LOCAL_SRCPATH;
	public static String BI_FLUXPOOL_MEM_LOCAL_BACKPATH;

	public static String COMMON_ALARM_LOCAL_SRCPATH;
	public static String COMMON_ALARM_LOCAL_BACKPATH;
	public static String COMMON_IMEI_LOCAL_SRCPATH;
	public static String COMMON_IMEI_LOCAL_BACKPATH;
	public static String COMMON_ICCID_IMSI_LOCAL_SRCPATH;
	public static String COMMON_ICCID_IMSI_LOCAL_BACKPATH;
	/**
	 * DOWNPATH and SRCPATH both read order.rel.srcPath in the static block, so they always hold
	 * the same string. Changing that one entry moves both.
	 */
	public static String COMMON_ORDER_REL_LOCAL_DOWNPATH;
	public static String COMMON_ORDER_REL_LOCAL_SRCPATH;
	public static String COMMON_ORDER_REL_LOCAL_BACKPATH;
	//boss流程文件，
	public static String BOSS_PACKAGE_FLOW_LOCAL_SRCPATH;
	public static String BOSS_PACKAGE_FLOW_LOCAL_BACKPATH;

	//异常耗尽流量回调url后ICCID存到本地文件，下一个指标组定时任务查询开销和达到5G的ICCID，新开关机业务恢复流量池用户
	public static String ICCID_LOCAL_SRCPATH;
	public static String ICCID_LOCAL_BACKPATH;


	/**
	 * Only a source path is loaded for the BOSS flow files. The next four fields are read from
	 * keys containing hdfs, and none of them has a backup partner.
	 */
	public static String COMMON_BOSS_FLOW_LOCAL_SRCPATH;
	public static String BI_CARD_GPRS_HDFS_SRCPATH;
	public static String ITMMS_MONTHFEE_HDFS_SRCPATH;
	public static String BOSS_CARD_GPRS_HDFS_SRCPATH;
	public static String BI_CARD_SMS_VOICE_HDFS_SRCPATH;

	//开关机业务文件
	public static String OFFON_BUSINESS_LOCAL_BACKPATH;
	public static String OFFON_BUSINESS_LOCAL_SRCPATH;

	//新增每月产品变更求和参数
	public static String PRODCHG_BUSINESS_LOCAL_BACKPATH;
	public static String PRODCHG_BUSINESS_LOCAL_SRCPATH;

	//存储流程文件的MSISDN
	public static String MSISDN_GPRS_LOCAL_SRCPATH;
	public static String MSISDN_GPRS_LOCAL_BACKPATH;

	//hive连接配置
	public static final String HIVE2_HOST;
	/**
	 * These two are blank finals. Java requires the static block to assign each exactly once,
	 * which it does in a single assignment, and no code can change them later.
	 */
	public static final String HIVE_DB_HDFS_PATH;


	/**     以下为新增指标     **/
	public static String BSMODE_LOCAL_SRCPATH;
	/**
	 * Source and backup directory pairs for the newer indicator files, loaded together near the
	 * end of the static block.
	 */
	public static String BSMODE_LOCAL_BACKPATH;
	public static String MOUBSMODE_LOCAL_SRCPATH;
	public static String MOUBSMODE_LOCAL_BACKPATH;
	public static String MOUDUTYUSER_LOCAL_SRCPATH;
	public static String MOUDUTYUSER_LOCAL_BACKPATH;
	public static String VOICE_STATUS_LOCAL_SRCPATH;
	public static String VOICE_STATUS_LOCAL_BACKPATH;
	public static String SMSS_STATUS_LOCAL_SRCPATH;
	public static String SMSS_STATUS_LOCAL_BACKPATH;
	public static String HYK_ACT_TIME_LOCAL_SRCPATH;
	public static String HYK_ACT_TIME_LOCAL_BACKPATH;
	public static String PROD_ATTR_LOCAL_SRCPATH;
	public static String PROD_ATTR_LOCAL_BACKPATH;
	public static String DPI_SERVICECODE_LOCAL_SRCPATH;
	public static String DPI_SERVICECODE_LOCAL_BACKPATH;

	static{
		// A single getBundle call serves the whole block. If the bundle, or any key passed to
		// getString, cannot be found, a MissingResourceException escapes, the JVM wraps it in
		// ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
		ResourceBundle bundel=ResourceBundle.getBundle("daqConfig");
		BI_SN_CARD_GROUP_MEM_GPRS_SRCPATH = bundel.getString("biSnCardGprs.srcPath");
		BI_SN_CARD_GROUP_MEM_GPRS_BACKPATH = bundel.getString("biSnCardGprs.backPath");

		COMMON_DAY_FLOW_LOCAL_SRCPATH = bundel.getString("commonDayFlow.srcPath");
		COMMON_DAY_FLOW_LOCAL_BACKPATH = bundel.getString("commonDayFlow.backPath");

		COMMON_MONTH_BILL_LOCAL_SRCPATH = bundel.getString("commonMonthFee.srcPath");
		COMMON_MONTH_BILL_LOCAL_BACKPATH = bundel.getString("commonMonthFee.backPath");

		COMMON_MONTH_CDR_LOCAL_SRCPATH = bundel.getString("commonMonthCdr.srcPath");
		COMMON_MONTH_CDR_LOCAL_BACKPATH = bundel.getString("commonMonthCdr.backPath");

		BI_FLUXPOOL_MEM_LOCAL_SRCPATH = bundel.getString("fluxPool.srcPath");
		BI_FLUXPOOL_MEM_LOCAL_BACKPATH =bundel.getString("fluxPool.backPath");

		COMMON_ALARM_LOCAL_SRCPATH = bundel.getString("commonAlarm.srcPath");
		COMMON_ALARM_LOCAL_BACKPATH = bundel.getString("commonAlarm.backPath");

		COMMON_IMEI_LOCAL_SRCPATH = bundel.getString("imei.srcPath");
		COMMON_IMEI_LOCAL_BACKPATH =bundel.getString("imei.backPath");

		// Three HDFS source locations, loaded without backup counterparts, unlike most of the
		// local paths around them.
		BI_CARD_GPRS_HDFS_SRCPATH = bundel.getString("biCardGprs.hdfs.srcPath");
		BOSS_CARD_GPRS_HDFS_SRCPATH = bundel.getString("bossCardGprs.hdfs.srcPath");
		ITMMS_MONTHFEE_HDFS_SRCPATH = bundel.getString("itmmsMonthFee.hdfs.srcPath");

		COMMON_ICCID_IMSI_LOCAL_SRCPATH = bundel.getString("iccidAndImsi.srcPath");
		COMMON_ICCID_IMSI_LOCAL_BACKPATH = bundel.getString("iccidAndImsi.backPath");

		// This line and the next both read order.rel.srcPath, while the backup path has its own
		// key.
		COMMON_ORDER_REL_LOCAL_DOWNPATH = bundel.getString("order.rel.srcPath");
		COMMON_ORDER_REL_LOCAL_SRCPATH = bundel.getString("order.rel.srcPath");
		COMMON_ORDER_REL_LOCAL_BACKPATH = bundel.getString("order.rel.backPath");

		BI_CARD_SMS_VOICE_HDFS_SRCPATH =bundel.getString("cardSmsVoice.hdfs.srcPath");

		BOSS_PACKAGE_FLOW_LOCAL_SRCPATH =bundel.getString("package.flow.srcPath");
		BOSS_PACKAGE_FLOW_LOCAL_BACKPATH =bundel.getString("package.flow.backPath");

		OFFON_BUSINESS_LOCAL_BACKPATH=bundel.getString("offon.business.backPath");
		OFFON_BUSINESS_LOCAL_SRCPATH=bundel.getString("offon.business.srcPath");
		PRODCHG_BUSINESS_LOCAL_BACKPATH=bundel.getString("prodchg.business.backPath");
		PRODCHG_BUSINESS_LOCAL_SRCPATH=bundel.getString("prodchg.business.srcPath");

		// Source and backup directories for the card ICCID files, each with its own key under
		// card.iccid.
		ICCID_LOCAL_SRCPATH=bundel.getString("card.iccid.srcPath");
		ICCID_LOCAL_BACKPATH=bundel.getString("card.iccid.backPath");

		COMMON_BOSS_FLOW_LOCAL_SRCPATH= bundel.getString("commonBossFlow.srcPath");

		MSISDN_GPRS_LOCAL_SRCPATH=bundel.getString("msisdn.gprs.srcPath");
		MSISDN_GPRS_LOCAL_BACKPATH=bundel.getString("msisdn.gprs.backPath");


		// This is the one place where the two final Hive fields get their values. Moving these
		// lines elsewhere would break Java's rule that a blank final is assigned exactly once.
		HIVE2_HOST=bundel.getString("hive2.host");
		HIVE_DB_HDFS_PATH=bundel.getString("hive.db.hdfs.path");

		BSMODE_LOCAL_SRCPATH = bundel.getString("BSMode.srcPath");
		BSMODE_LOCAL_BACKPATH =bundel.getString("BSMode.backPath");

		MOUBSMODE_LOCAL_SRCPATH = bundel.getString("MOUBSMode.srcPath");
		MOUBSMODE_LOCAL_BACKPATH =bundel.getString("MOUBSMode.backPath");

		MOUDUTYUSER_LOCAL_SRCPATH = bundel.getString("MOUDUTYUSER.srcPath");
		MOUDUTYUSER_LOCAL_BACKPATH =bundel.getString("MOUDUTYUSER.backPath");

		VOICE_STATUS_LOCAL_SRCPATH = bundel.getString("voiceStatus.srcPath");
		VOICE_STATUS_LOCAL_BACKPATH =bundel.getString("voiceStatus.backPath");

		SMSS_STATUS_LOCAL_SRCPATH = bundel.getString("SMSStatus.srcPath");
		SMSS_STATUS_LOCAL_BACKPATH =bundel.getString("SMSStatus.backPath");

		HYK_ACT_TIME_LOCAL_SRCPATH = bundel.getString("HYKActTime.srcPath");
		HYK_ACT_TIME_LOCAL_BACKPATH =bundel.getString("HYKActTime.backPath");

		PROD_ATTR_LOCAL_SRCPATH = bundel.getString("prodAttr.srcPath");
		PROD_ATTR_LOCAL_BACKPATH =bundel.getString("prodAttr.backPath");

		// These are the last loads in the block. A path field added to the class needs its own
		// assignment here, since a field this block leaves out stays null.
		DPI_SERVICECODE_LOCAL_SRCPATH = bundel.getString("dpiServCode.srcPath");
		DPI_SERVICECODE_LOCAL_BACKPATH =bundel.getString("dpiServCode.backPath");
	}

}
