package com.telnonor.boss.entity3;

/**
 * The third version's view of {@link com.telnonor.boss.entity.SmsNotify}.
 */
public class SmsNotify extends com.telnonor.boss.entity.SmsNotify {

	private static final long serialVersionUID = 1L;

}
