/*
 * Collects the ASCII digits 0 to 9 of a string in order, skipping every other character, and
 * returns an empty string for null or digit-free input.
 */
package com.telnonor.base.utils;

/**
 * 通用工具类
 */
public class Utils {

	/**
	 * 取出字符串中的全部数字，按原顺序拼接，如 "M2M_20180925.txt" 得到 "220180925"。
	 */
	public static String getNumFromStr(String str) {
		StringBuilder sb = new StringBuilder();
		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
