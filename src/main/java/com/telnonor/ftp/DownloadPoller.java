/*
 * Runs every DownloadHandler bean that Spring injects, one after another on the calling thread.
 */
package com.telnonor.ftp;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.telnonor.ftp.handler.DownloadHandler;

/**
 * 下载轮询：依次执行每个下载处理器
 */
@Component("downloadPoller")
public class DownloadPoller {

	private static Logger log = LoggerFactory.getLogger(DownloadPoller.class);

	@Autowired
	private List<DownloadHandler> handlers;

	public void poll() {
		for (DownloadHandler handler : handlers) {
			// Only RuntimeException is caught, so one failing handler is logged and the rest still
			// run, while an Error stops the loop.
			try {
				handler.download();
			} catch (RuntimeException e) {
				log.error("下载处理器执行出错", e);
			}
		}
	}
}
