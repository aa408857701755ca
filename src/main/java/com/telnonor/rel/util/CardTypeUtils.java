/*
 * Maps a card type, or a subscriber number whose card type is looked up in the database, to the
 * names of the tables that hold that type's card, package, connection, voice and SMS data. Five
 * card types (9105, NB, IOV, MAC, COMP) each have a parallel set of names, with COMP using the
 * WLW-prefixed ones. The per-number getters call getCardType, which runs the queryCardType query
 * through a static search service that init fills from the Spring-injected field, so they work
 * only after Spring has created this component. An unrecognised type yields an empty string, an
 * empty list or null depending on the method.
 */
package com.telnonor.rel.util;

import com.telnonor.ibatis.service.IbatisSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CardTypeUtils {
	// 获取表名
    // MAC
	public static String[] macPkgTables =new String[]{"MAC_FUNC_PKG","MAC_OTH_PKG","MAC_PRI_PKG"};
	// 获取表名
	// 9105
	public static String[] tradePkgTables = new String[]{"FUNC_PKG_9105","OTH_PKG_9105","PRI_PKG_9105"};
	// 获取表名
	// NB
	public static String[] nbiotPkgTables = new String[]{"NB_FUNC_PKG","NB_OTH_PKG","NB_PRI_PKG"};
	// 获取表名
	// IOV
	public static String[] iovPkgTables = new String[]{"IOV_FUNC_PKG","IOV_OTH_PKG","IOV_PRI_PKG"};
	// 获取表名
	// WLW
	public static String[] wlwPkgTables = new String[]{"WLW_FUNC_PKG","WLW_OTH_PKG","WLW_PRI_PKG"};
	 //mac套餐表
    public static final String MAC_CARD = "MAC_CARD" ;
    public static final String MAC_CONNECT_INFO = "MAC_CONNECT_INFO" ;
    public static final String MAC_FUNC_PKG = "MAC_FUNC_PKG" ;
    public static final String MAC_OTH_PKG = "MAC_OTH_PKG" ;
    public static final String MAC_PRI_PKG = "MAC_PRI_PKG" ;
    public static final String MAC_VOICE_INFO = "MAC_VOICE_INFO";
    public static final String MAC_SMS_INFO = "MAC_SMS_INFO";
    
    //9105套餐表
    public static final String CARD_9105 = "CARD_9105" ;
    public static final String CONNECT_INFO_9105 = "CONNECT_INFO_9105" ;
    public static final String FUNC_PKG_9105 = "FUNC_PKG_9105" ;
    public static final String OTH_PKG_9105 = "OTH_PKG_9105" ;
    public static final String PRI_PKG_9105 = "PRI_PKG_9105" ;    
    public static final String M2M_VOICE_INFO_9105 = "M2M_VOICE_INFO_9105";
    public static final String M2M_SMS_INFO_9105 = "M2M_SMS_INFO_9105";
    
    //nb套餐表
    public static final String NB_CARD = "NB_CARD" ;
    public static final String NB_CONNECT_INFO = "NB_CONNECT_INFO" ;
    public static final String NB_FUNC_PKG = "NB_FUNC_PKG" ;
    public static final String NB_OTH_PKG = "NB_OTH_PKG" ;
    public static final String NB_PRI_PKG = "NB_PRI_PKG" ;
    public static final String NB_VOICE_INFO = "NB_VOICE_INFO";
    public static final String NB_SMS_INFO = "NB_SMS_INFO";
    
    //iov套餐表
    public static final String IOV_CARD = "IOV_CARD" ;
    public static final String IOV_CONNECT_INFO = "IOV_CONNECT_INFO" ;
    public static final String IOV_FUNC_PKG = "IOV_FUNC_PKG" ;
    public static final String IOV_OTH_PKG = "IOV_OTH_PKG" ;
    public static final String IOV_PRI_PKG = "IOV_PRI_PKG" ;
    public static final String IOV_VOICE_INFO = "IOV_VOICE_INFO";
    public static final String IOV_SMS_INFO = "IOV_SMS_INFO"; 
    
    //wlw套餐表
    public static final String WLW_CARD = "WLW_CARD" ;
    public static final String WLW_CONNECT_INFO = "WLW_CONNECT_INFO" ;
    public static final String WLW_FUNC_PKG = "WLW_FUNC_PKG" ;
    public static final String WLW_OTH_PKG = "WLW_OTH_PKG" ;
    public static final String WLW_PRI_PKG = "WLW_PRI_PKG" ;
    public static final String WLW_VOICE_INFO = "WLW_VOICE_INFO";
    public static final String WLW_SMS_INFO = "WLW_SMS_INFO"; 
    
    //套餐分类
    public static final String PKG_TYPE_VOICE = "VOICE";
    public static final String PKG_TYPE_SMS = "SMS" ;
    public static final String PKG_TYPE_FLOW = "FLOW";
    //电话卡类型
    public static final String CARD_TYPE_MAC = "MAC" ;
    public static final String CARD_TYPE_NB = "NB" ;
    public static final String CARD_TYPE_IOV = "IOV";
    public static final String CARD_TYPE_9105 = "9105" ;
    /**
     * The COMP card type is served by the WLW-prefixed tables in every lookup below.
     */
    public static final String CARD_TYPE_COMP = "COMP";
    /**
     * Injected per instance; static methods cannot read it, so init copies it into
     * ibatisSearchService.
     */
    @Autowired
    public IbatisSearchService searchService;
    public static IbatisSearchService ibatisSearchService;
    @PostConstruct
    public void init() {
        // Until this runs, ibatisSearchService is null and every static lookup that goes through
        // getCardType fails with a NullPointerException.
        ibatisSearchService = searchService;
    }
    /**
     *获取套餐表
     * 
     * @param cardType 卡类型 
     * @return list 
     */
	public static List<String> getPkgTables(String cardType) {
		// Matching ignores case, so "nb" and "NB" both give [NB_FUNC_PKG, NB_OTH_PKG, NB_PRI_PKG],
		// always in function, other, priced order; a null cardType throws. Arrays.asList returns a
		// fixed-size view of the shared static array, so callers cannot add or remove entries, and
		// a set on the result changes the array for every later caller.
		if (cardType.equalsIgnoreCase(CARD_TYPE_9105))
			return Arrays.asList(tradePkgTables);
		else if (cardType.equalsIgnoreCase(CARD_TYPE_NB))
			return Arrays.asList(nbiotPkgTables);
		else if (cardType.equalsIgnoreCase(CARD_TYPE_IOV))
			return Arrays.asList(iovPkgTables);
		else if (cardType.equalsIgnoreCase(CARD_TYPE_MAC))
			return Arrays.asList(macPkgTables);
		else if (cardType.equalsIgnoreCase(CARD_TYPE_COMP))
			return Arrays.asList(wlwPkgTables);
		else
			return new ArrayList<>();
    }
	
	/**
	 * 根据用户号码获取卡表
	 * @param msisdn
	 * @return
	 */
	public static String getTable(String msisdn) {
		// Costs one database query per call; an unknown number gives an empty card type, so an
		// empty table name comes back. Unlike getPkgTables, the comparison here is case-sensitive,
		// so the stored card type must match the constant exactly.
		String cardType = getCardType(msisdn);
		if(cardType.equals(CARD_TYPE_9105))
			return CARD_9105;
		else if(cardType.equals(CARD_TYPE_NB))
			return NB_CARD;
		else if(cardType.equals(CARD_TYPE_IOV))
			return IOV_CARD;
		else if(cardType.equals(CARD_TYPE_MAC))
			return MAC_CARD;
		else if(cardType.equals(CARD_TYPE_COMP))
			return WLW_CARD;
		return "";
	} 
	
	/**
	 * 根据用户号码获取功能包表
	 * @param msisdn
	 * @return
	 */
	public static String getFunPkgTable(String msisdn) {
		// Same lookup and empty-string fallback as getTable; calling several of these getters for
		// one number repeats the queryCardType query each time.
		String cardType = getCardType(msisdn);
		if(cardType.equals(CARD_TYPE_9105))
			return FUNC_PKG_9105;
		else if(cardType.equals(CARD_TYPE_NB))
			return NB_FUNC_PKG;
		else if(cardType.equals(CARD_TYPE_IOV))
			return IOV_FUNC_PKG;
		else if(cardType.equals(CARD_TYPE_MAC))
			return MAC_FUNC_PKG;
		else if(cardType.equals(CARD_TYPE_COMP))
			return WLW_FUNC_PKG;
		return "";
	}
	
	/**
	 * 根据用户号码获取非重叠包表
	 * @param msisdn
	 * @return
	 */
	public static String getOthPkgTable(String msisdn) {
		// Same exact-match lookup as getTable, returning the other-package table name or an empty
		// string.
		String cardType = getCardType(msisdn);
		if(cardType.equals(CARD_TYPE_9105))
			return OTH_PKG_9105;
		else if(cardType.equals(CARD_TYPE_NB))
			return NB_OTH_PKG;
		else if(cardType.equals(CARD_TYPE_IOV))
			return IOV_OTH_PKG;
		else if(cardType.equals(CARD_TYPE_MAC))
			return MAC_OTH_PKG;
		else if(cardType.equals(CARD_TYPE_COMP))
			return WLW_OTH_PKG;
		return "";
	}
	
	/**
	 * 根据用户号码获取按量计费包表
	 * @param msisdn
	 * @return
	 */
	public static String getPriPkgTable(String msisdn) {
		// Same exact-match lookup as getTable, returning the priced-package table name or an empty
		// string.
		String cardType = getCardType(msisdn);
		if(cardType.equals(CARD_TYPE_9105))
			return PRI_PKG_9105;
		else if(cardType.equals(CARD_TYPE_NB))
			return NB_PRI_PKG;
		else if(cardType.equals(CARD_TYPE_IOV))
			return IOV_PRI_PKG;
		else if(cardType.equals(CARD_TYPE_MAC))
			return MAC_PRI_PKG;
		else if(cardType.equals(CARD_TYPE_COMP))
			return WLW_PRI_PKG;
		return "";
	}
	
	
	/**
	 * 获取用户号码属于的卡类型
	 * @param msisdn 用户号码
	 * @return
	 */
	public static String getCardType(String msisdn) {
		// Only the first row is used, so extra rows for a number are ignored, and the cast assumes
		// that row maps to a String. No rows gives the empty string, which every caller treats as
		// no match.
		List<Object> list = ibatisSearchService.find("queryCardType", msisdn);
		if(!list.isEmpty())
			return (String)list.get(0);
		return "";
	}
	
	/**
     * 获取所有套餐表 去除某个元素
     * 
     * @param tableName 要去除的表名
     * @param cardType 卡类型
     * @return list 该卡类型的其余套餐表
     */
	public static List<String> removeTable(String tableName,String cardType) {
		// Copies into an ArrayList because the list from getPkgTables is fixed-size and would
		// reject remove. remove deletes the first equal entry and leaves the list unchanged when
		// tableName is absent, e.g. ("NB_OTH_PKG", "NB") gives [NB_FUNC_PKG, NB_PRI_PKG]; an
		// unknown cardType gives an empty list.
		List<String> resultList = new ArrayList<>(getPkgTables(cardType));
		resultList.remove(tableName);
		return resultList;
    }
	
	/**
	 * 根据电话卡类型 套餐分类(语音、短信、流量) ，套餐类型（功能包、非重叠、按量)获取包表
	 * @param cardType 卡类型 
	 * @param busType 业务类型
	 * @param pkgType  套餐类型
	 * @return
	 */
	public static String comboTable(String cardType,String busType,String pkgType) {
	   // cardType must match exactly, while busType and pkgType are compared ignoring case. VOICE
	   // and SMS return one table; FLOW returns two names joined by a comma: connection and
	   // function tables when pkgType is PKG_CAT_FUNC, otherwise, including a null pkgType, the
	   // other and priced package tables. For example ("IOV", "flow", "pkg_cat_func") gives
	   // "IOV_CONNECT_INFO,IOV_FUNC_PKG".
	   if(cardType.equals(CARD_TYPE_9105)) {
		   //语音子分类
		   if(PKG_TYPE_VOICE.equalsIgnoreCase(busType)) {
		       return M2M_VOICE_INFO_9105;
		   }else if(PKG_TYPE_SMS.equalsIgnoreCase(busType)) {
		       return M2M_SMS_INFO_9105;
		   }else if(PKG_TYPE_FLOW.equalsIgnoreCase(busType)) {
		   		if("PKG_CAT_FUNC".equalsIgnoreCase(pkgType))
		   			return CONNECT_INFO_9105 + "," +FUNC_PKG_9105;
		   		else//按量、非重叠包
		   			return OTH_PKG_9105 + "," +PRI_PKG_9105;
		   }
		   // A known card type with an unrecognised or null busType returns null, not an empty
		   // string.
		   return null;
	   }else if(cardType.equals(CARD_TYPE_NB)) {
		   if(PKG_TYPE_VOICE.equalsIgnoreCase(busType)) {
		       return NB_VOICE_INFO;
		   }else if(PKG_TYPE_SMS.equalsIgnoreCase(busType)) {
		       return NB_SMS_INFO;
		   }else if(PKG_TYPE_FLOW.equalsIgnoreCase(busType)) {
		   		if("PKG_CAT_FUNC".equalsIgnoreCase(pkgType))
		   			return NB_CONNECT_INFO + "," +NB_FUNC_PKG;
		   		else//按量、非重叠包
		   			return NB_OTH_PKG + "," +NB_PRI_PKG;
		   }
		   return null;
	   }else if(cardType.equals(CARD_TYPE_IOV)) {
		   if(PKG_TYPE_VOICE.equalsIgnoreCase(busType)) {
		       return IOV_VOICE_INFO;
		   }else if(PKG_TYPE_SMS.equalsIgnoreCase(busType)) {
		       return IOV_SMS_INFO;
		   }else if(PKG_TYPE_FLOW.equalsIgnoreCase(busType)) {
		   		if("PKG_CAT_FUNC".equalsIgnoreCase(pkgType))
		   			return IOV_CONNECT_INFO + "," +IOV_FUNC_PKG;
		   		else//按量和非重叠包
		   			return IOV_OTH_PKG + "," +IOV_PRI_PKG;
		   }
		   return null;
	   }else if(cardType.equals(CARD_TYPE_MAC)) {
		   if(PKG_TYPE_VOICE.equalsIgnoreCase(busType)) {
		       return MAC_VOICE_INFO;
		   }else if(PKG_TYPE_SMS.equalsIgnoreCase(busType)) {
		       return MAC_SMS_INFO;
		   }else if(PKG_TYPE_FLOW.equalsIgnoreCase(busType)) {
		   		if("PKG_CAT_FUNC".equalsIgnoreCase(pkgType))
		   			return MAC_CONNECT_INFO + "," +MAC_FUNC_PKG;
		   		else//按量和非重叠包
		   			return MAC_OTH_PKG + "," +MAC_PRI_PKG;
		   }
		   return null;
	   }else if(cardType.equals(CARD_TYPE_COMP)) {
		   if(PKG_TYPE_VOICE.equalsIgnoreCase(busType)) {
		       return WLW_VOICE_INFO;
		   }else if(PKG_TYPE_SMS.equalsIgnoreCase(busType)) {
		       return WLW_SMS_INFO;
		   }else if(PKG_TYPE_FLOW.equalsIgnoreCase(busType)) {
		   		if("PKG_CAT_FUNC".equalsIgnoreCase(pkgType))
		   			return WLW_CONNECT_INFO + "," +WLW_FUNC_PKG;
		   		else//按量和非重叠包
		   			return WLW_OTH_PKG + "," +WLW_PRI_PKG;
		   }
		   return null;
	   }
	   // An unrecognised card type returns an empty string, so callers must handle both null and
	   // empty results.
	   return "";
	}



}
