/*
 * Keeps one start time per thread in a ThreadLocal, so threads do not interfere, but a second
 * start on one thread overwrites the first.
 */
package com.telnonor.base.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按线程计时：start() 开始，end(name) 记录该步骤的耗时日志。
 */
public class Timer {
	private static Logger log = LoggerFactory.getLogger(Timer.class);

	private static final ThreadLocal<Long> START = new ThreadLocal<Long>();

	/**
	 * 开始计时
	 */
	public static void start() {
		START.set(Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * 结束计时并记录日志
	 */
	public static void end(String name) {
		Long begin = START.get();
		// Removed before logging, so an end without a fresh start logs only the step name.
		START.remove();
		if (begin == null) {
			log.info("{} 结束", name);
			return;
		}
		log.info("{} 耗时 {} ms", name, System.currentTimeMillis() - begin.longValue());
	}
}
