/*
 * Captures a start time at creation; stop never resets it, so repeated calls return growing
 * totals.
 */
package com.telnonor.base.utils;

/**
 * 计时器：Stopwatch.begin() 开始，stop() 返回经过的毫秒数。
 */
public class Stopwatch {
	private final long start;

	private Stopwatch() {
		this.start = System.currentTimeMillis();
	}

	/**
	 * 开始计时
	 */
	public static Stopwatch begin() {
		return new Stopwatch();
	}

	/**
	 * 自 begin 起经过的毫秒数
	 */
	public long stop() {
		return System.currentTimeMillis() - start;
	}
}
