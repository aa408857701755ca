/*
 * Reads a compressed, GBK-encoded, pipe-delimited file and keeps the rows whose third field is a
 * member number of one enterprise code. It uploads the kept rows to that enterprise's FTP server
 * and then runs the enterprise's notify bean. process reads "path|ecCode" from the task and hands
 * both to splitDataContent. That method looks up members and FTP details through named Ibatis
 * queries and calls uploadFile. The notify bean runs only after uploadFile reports success.
 */
package com.telnonor.flow.exe.handler;

import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.flow.notify.handler.CommonDayFlowNotifyHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 按企业编码筛选成员数据，并上传到企业的FTP
 * 
 */
@Deprecated
@Component("biCardGprsDataFilterHandler")
@Scope("prototype")
public class BiCardGprsDataFilterHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BiCardGprsDataFilterHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	private IbatisSearchService ibatisSearchService;
	/**
	 * 获取某一行数据
	 */
	private String rowStr = "";
	/**
	 * 包含除换行符之外的所有数据的字符串数组
	 */
	private String[] rowArray = null;
	/**
	 * Shared by every instance; format reapplies the pattern on each call, so one formatter serves
	 * any pattern.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat();
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
	}
	
	@Override
	public void process() throws Exception {
		// 解析获取待处理的文件
		AstTask task = taskService.getTask(taskId);
		// Task params must contain at least two '|'-separated parts; with fewer, indexing throws
		// before any work starts.
		String[] paramsArrays = task.getTaskParams().split("\\|");
		splitDataContent(paramsArrays[0], paramsArrays[1]);
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
	}
	
	private void splitDataContent(String path, String ecCode) throws UnsupportedEncodingException, FileNotFoundException, Exception {
		/**
		 * 获得同一组ecCode下的成员号码
		 */
		HashMap<String, String> params = new HashMap<>();
		params.put("ecCode", ecCode);
		List<Object> list = ibatisSearchService.find("findEcMumber", params);
		// With no members, the method stops before the file is opened.
		if(list.size() < 1){
			log.error("企业编码为：{} 下属无成员", ecCode);
			throw new NullPointerException("企业编码为："+ecCode+" 下属无成员");
		}
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(path)), "GBK"))) {
			while ((rowStr = br.readLine()) != null) {
				if (StringUtils.isBlank(rowStr)) {
					continue;
				}
				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				// Rows are split with empty tokens kept, so a row with fewer than three fields
				// throws here.
				if(list.contains(rowArray[2])){
					// Matching rows keep their original text and are joined by "\n"; if none
					// match, an empty stream is still uploaded.
					sb.append(rowStr+"\n");
				}
			}
		}
		//TODO 压缩，并命名为BI_ITMMS_STAT_XX_T_N.20160101.Z
		String name = String.format("BI_ITMMS_STAT_%s_T_N.%s.Z", ecCode, format(new Date(), "yyyyMMdd"));
		list = ibatisSearchService.find("findEcFtpInfoAndNotifyBean", params);
		if(list.size() < 1){
			log.error("企业编码为：{} 无相关ftp信息", ecCode);
			throw new NullPointerException("企业编码为："+ecCode+"  无相关ftp信息");
		}
		// Only the first result row is used; it supplies the FTP_* and NOTIFY_BEAN keys read
		// below.
		params.putAll((Map<String, String>) list.get(0));
		// The input is read as GBK, and the bytes here are written as GBK as well.
		InputStream in = new ByteArrayInputStream(sb.toString().getBytes("GBK"));
		// The port comes from the FTP_POST value and must parse as an integer.
		boolean uploadFalg = uploadFile(params.get("FTP_IP").toString(), Integer.parseInt(params.get("FTP_POST").toString()), 
				params.get("FTP_USER").toString(), 
				params.get("FTP_PWD").toString(), 
				params.get("FTP_PATH").toString(), 
				name, 
				in);
		if(!uploadFalg){
			log.error("任务id为：{} 上传失败", taskId);
			throw new Exception("任务id为："+taskId +"  上传失败");
		}
		
		// The notify bean is looked up by the name stored for the enterprise and must be a
		// CommonDayFlowNotifyHandler.
		CommonDayFlowNotifyHandler commonDayFlowNotifyHandler = (CommonDayFlowNotifyHandler)this.getApplicationContext().getBean(params.get("NOTIFY_BEAN").toString());
		commonDayFlowNotifyHandler.execute();
	}
	
	public static String format(Date date, String pattern){
		sdf.applyPattern(pattern);
		return sdf.format(date);
	}
	
	/**
	 * 上传到FTP服务器，登录后应答非成功时返回false
	 */
	public static boolean uploadFile(String ip, int port, String name, String pwd, String path, 
			String filename, InputStream in) throws SocketException, IOException{
		FTPClient ftp = new FTPClient();
		// connect sits outside the try, so a failed connection throws without reaching the finally
		// block.
		ftp.connect(ip, port);// 连接FTP服务器
		try {
			ftp.login(name, pwd);// 登录
			// The reply after login, the directory change and the upload are checked. On success
			// the method returns true and the stream is closed.
			int reply = ftp.getReplyCode();
			// A login reply outside the 2xx range makes the method report failure.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return false;
			}
			// storeFile is attempted only when the directory change succeeds.
			if (!ftp.changeWorkingDirectory(path) || !ftp.storeFile(filename, in)) {
				return false;
			}
			in.close();
			ftp.logout();
			return true;
		} finally {
			// Runs on every exit from the try, including the failure returns and exceptions, so
			// the connection is closed in each case.
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
		}
	}
}
