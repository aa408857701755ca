/*
 * Template for FTP pulls, where each download call opens and closes its own connection. download
 * connects, logs in, switches to passive binary mode and lists one remote folder. For each plain
 * file the subclass's filter accepts, fetch writes the file under getLocalPatch and then calls
 * downloadSucc, or calls downloadError if the transfer fails. Spring injects the server settings
 * and the bean name.
 */
package com.telnonor.ftp.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ResourceBundle;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Value;

/**
 * FTP 下载处理器：登录配置的 FTP 服务器，列出远程目录（ftp.remotePath.<bean 名>，没有时取 ftp.remotePath），
 * filter 通过的文件下载到 getLocalPatch()，成功调用 downloadSucc，失败调用 downloadError
 */
public abstract class DownloadHandler implements BeanNameAware {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Value("${ftp.host}")
	private String host;

	@Value("${ftp.port}")
	private int port;

	@Value("${ftp.username}")
	private String username;

	@Value("${ftp.password}")
	private String password;

	@Value("${ftp.remotePath}")
	private String remotePath;

	private String beanName;

	public void setBeanName(String name) {
		beanName = name;
	}

	public abstract boolean filter(FTPFile file);

	public abstract String getLocalPatch();

	public abstract void downloadSucc(FTPFile file) throws Exception;

	public abstract void downloadError(FTPFile file, String reason);

	/** 文件版本，默认取文件修改时间 */
	public Double version(FTPFile file) {
		// Returns the server-reported modification time as epoch milliseconds, boxed in a Double.
		return (double) file.getTimestamp().getTimeInMillis();
	}

	public void download() {
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(host, port);
			// A negative connect reply or a rejected login ends the run without listing; the
			// finally block still disconnects.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(username, password)) {
				logger.error("登录FTP服务器{}:{}失败：{}", host, port, ftp.getReplyString());
				return;
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ResourceBundle bundle = ResourceBundle.getBundle("daqConfig");
			// For a bean named csvHandler, the key ftp.remotePath.csvHandler wins over
			// ftp.remotePath when the bundle has it.
			String folder = bundle.containsKey("ftp.remotePath." + beanName) ? bundle.getString("ftp.remotePath." + beanName) : remotePath;
			for (FTPFile file : ftp.listFiles(folder)) {
				if (file.isFile() && filter(file)) {
					// An IOException on one file goes to downloadError, and the loop moves on to
					// the next file.
					try {
						fetch(ftp, folder, file);
					} catch (IOException e) {
						downloadError(file, e.toString());
					}
				}
			}
			ftp.logout();
		} catch (IOException e) {
			logger.error("FTP下载出错", e);
		} finally {
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					logger.warn("断开FTP连接出错", e);
				}
			}
		}
	}

	private void fetch(FTPClient ftp, String folder, FTPFile file) throws IOException {
		File local = new File(getLocalPatch(), file.getName());
		local.getParentFile().mkdirs();
		boolean done = false;
		// Opening the stream truncates any earlier local copy with the same name.
		OutputStream out = new FileOutputStream(local);
		try {
			done = ftp.retrieveFile(folder + "/" + file.getName(), out);
		} finally {
			// Runs even if retrieveFile throws, so no partial file is left behind.
			out.close();
			if (!done) {
				local.delete();
			}
		}
		if (!done) {
			local.delete();
			downloadError(file, ftp.getReplyString());
			return;
		}
		// Exceptions from downloadSucc are only logged; downloadError is not called for them.
		try {
			downloadSucc(file);
		} catch (Exception e) {
			logger.error("文件" + file.getName() + "下载后处理出错", e);
		}
	}
}
