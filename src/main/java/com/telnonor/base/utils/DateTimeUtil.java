/*
 * Formats, parses and shifts java.util.Date values in the JVM default time zone and locale. Each
 * call builds its own SimpleDateFormat or Calendar, so no formatter state is shared between calls
 * or threads.
 */
package com.telnonor.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具类
 */
public class DateTimeUtil {

	/**
	 * 按格式格式化日期；date 为 null 时返回空串。
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 按格式解析日期，无法解析时抛出 IllegalArgumentException。
	 */
	public static Date getDate(String str, String pattern) {
		try {
			// Parsing is lenient and ignores trailing text, so "20170431" with yyyyMMdd becomes 1
			// May 2017; a null str throws NullPointerException.
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			throw new IllegalArgumentException("日期格式错误：" + str + "，格式：" + pattern, e);
		}
	}

	/**
	 * 加减天数
	 */
	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	/**
	 * 加减秒数
	 */
	public static Date addSeconds(Date date, int seconds) {
		return add(date, Calendar.SECOND, seconds);
	}

	/**
	 * 本月第一秒，格式 yyyyMMddHHmmss，如 20170401000000
	 */
	public static String getCurrentMonthFirstSecond() {
		// Only year and month come from the clock, so any moment in April 2017 gives
		// 20170401000000.
		return format(new Date(), "yyyyMM") + "01000000";
	}

	private static Date add(Date date, int field, int amount) {
		// Calendar.add carries into larger fields, so 31 December plus one day is 1 January of the
		// next year; a null date throws NullPointerException.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}
}
