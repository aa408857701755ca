/*
 * Parses, formats and does month arithmetic on java.util.Date in the JVM default time zone. Unlike
 * DateTimeUtil, blank input parses to null and a null date formats to null rather than to an empty
 * string.
 */
package com.telnonor.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 日期工具类
 */
public class DateUtils {

	/**
	 * 按格式解析日期；空串返回 null，无法解析时抛出 IllegalArgumentException。
	 */
	public static Date parseDate(String str, String pattern) {
		// isBlank also treats whitespace-only text as missing.
		if (StringUtils.isBlank(str)) {
			return null;
		}
		try {
			// Lenient like any default SimpleDateFormat: out-of-range fields roll over and
			// trailing text is ignored.
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			throw new IllegalArgumentException("日期格式错误：" + str + "，格式：" + pattern, e);
		}
	}

	/**
	 * 按格式格式化日期；date 为 null 时返回 null。
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 当前日期，格式 yyyyMMdd
	 */
	public static String getCurrDate() {
		return format(new Date(), "yyyyMMdd");
	}

	/**
	 * 当前月份，格式 MM
	 */
	public static String getCurrMonth() {
		return format(new Date(), "MM");
	}

	/**
	 * 今天是否为本月第一天
	 */
	public static boolean isFirstDayOfMonth() {
		// Evaluated against the default time zone at the moment of the call.
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1;
	}

	/**
	 * 所在月份的最后一天
	 */
	public static Date getLastDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// getActualMaximum follows month length and leap years, so any day in February 2020 gives
		// 29 February, keeping the input's time of day.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	/**
	 * 往后推 months 个月的日期
	 */
	public static Date getMonthAfter(Date date, int months) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// A day past the end of the target month is clamped, so 31 January 2021 plus one month is
		// 28 February 2021; negative months go back.
		cal.add(Calendar.MONTH, months);
		return cal.getTime();
	}
}
