package com.telnonor.boss.entity3;

/**
 * The third version's view of {@link com.telnonor.boss.entity.EnterpriseCustomer}: the shared find statements return
 * this class, so the casts of every version hold.
 */
public class EnterpriseCustomer extends com.telnonor.boss.entity.EnterpriseCustomer {

	private static final long serialVersionUID = 1L;
}
