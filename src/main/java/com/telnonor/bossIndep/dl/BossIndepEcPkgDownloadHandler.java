/*
 * Accepts remote files whose names start with one fixed group prefix and places them in the local
 * order-relation folder, which BossIndepOrderInfoDownloadHandler also uses. Download results are
 * only logged, and the init and destroy hooks do nothing.
 */
package com.telnonor.bossIndep.dl;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("bossIndepEcPkgDownloadHandler")
public class BossIndepEcPkgDownloadHandler extends DownloadHandler{

	private static Logger log = LoggerFactory.getLogger(BossIndepEcPkgDownloadHandler.class);
	
	private static String FILE_PREFIX = "IOT_M2MALL_GROUP_GD_"; 
	
	
	@PostConstruct
	public void init(){
		
	}
	
	@PreDestroy
	public void destory(){
	}
	
	@Override
	public void downloadError(FTPFile ftpFile, String errorMessage) {
		log.error("文件"+ftpFile.getName()+"下载失败！"+errorMessage);
		
	}

	@Override
	public void downloadSucc(FTPFile ftpFile) {
		log.debug("文件{}下载成功！",ftpFile.getName());
		
	}

	/**
	 * The check is a case-sensitive prefix match with no version or duplicate check, so a matching
	 * name passes on every call.
	 */
	@Override
	public boolean filter(FTPFile ftpFile) {
		//判断文件名首字是否一致
		if(ftpFile.getName().startsWith(FILE_PREFIX)){
			log.info(ftpFile.getName()+"通过验证，开始下载！");
			return true;
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_ORDER_REL_LOCAL_DOWNPATH;
	}

	public static void main(String[] args) {
	}


}
