/*
 * Accepts any remote file whose name starts with one of four prefixes and places it in the local
 * order-relation folder, which BossIndepEcPkgDownloadHandler also uses. Download results are only
 * logged, and nothing records which files were taken, so a file can be fetched again.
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

@Component("bossIndepOrderInfoDownloadHandler")
public class BossIndepOrderInfoDownloadHandler extends DownloadHandler{

	private static Logger log = LoggerFactory.getLogger(BossIndepOrderInfoDownloadHandler.class);

	private static String FILE_PREFIX1 = "IOT_M2M_GRPSUBS_GD_"; 
	private static String FILE_PREFIX2 = "M2M_GRPMEM_GD_"; 
	private static String FILE_PREFIX3 = "IOT_M2M_PERSON_GD_"; 
	private static String FILE_PREFIX5 = "IOT_BOSS_M2MUSERSTATUS_";
	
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
	 * Matching is a case-sensitive prefix test with no version check. FILE_PREFIX2 has no IOT_
	 * start, so names beginning M2M_GRPMEM_GD_ are accepted directly.
	 */
	@Override
	public boolean filter(FTPFile ftpFile) {
		//判断文件名首字是否一致
		if(ftpFile.getName().startsWith(FILE_PREFIX1) || ftpFile.getName().startsWith(FILE_PREFIX2)
				|| ftpFile.getName().startsWith(FILE_PREFIX3) || ftpFile.getName().startsWith(FILE_PREFIX5)){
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
