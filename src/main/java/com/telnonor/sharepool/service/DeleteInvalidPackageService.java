/*
 * Contract for removing pool package order relations that are no longer valid.
 */
package com.telnonor.sharepool.service;

public interface DeleteInvalidPackageService {
	
	//删除无效的池包订单关系
	void deleteInvalidPackage();
	
}
