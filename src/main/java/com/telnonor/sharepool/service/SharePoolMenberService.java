/*
 * Contract for the job that tallies member data for pool group orders.
 */
package com.telnonor.sharepool.service;

public interface SharePoolMenberService {
	
	//统计池集团订单信息
	void statisticsPoolMenber();
	
}
