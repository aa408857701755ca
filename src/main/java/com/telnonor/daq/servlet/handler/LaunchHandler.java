/*
 * Runs one dispatch handler on its own thread. It looks the handler up by bean name, passes it the
 * parameter map, calls process, and logs any exception from process instead of rethrowing it.
 */
package com.telnonor.daq.servlet.handler;

import com.telnonor.base.Base;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchHandler implements Runnable{
	private static Logger log = LoggerFactory.getLogger(LaunchHandler.class);
	private String handlerName;
	private Map<String,String> params;
	
	public LaunchHandler(String handlerName,Map<String,String> params){
		this.handlerName = handlerName;
		this.params = params;
	}

	@Override
	public void run() {
		log.info("参数："+params);
		// The lookup and cast sit outside the try, so a wrong bean name or type is not caught by
		// the catch below.
		AbstractDispatchHandler handler = (AbstractDispatchHandler)Base.getSpringObject(handlerName);
		handler.setParams(params);
		try {
			handler.process();
		} catch (Exception e) {
			log.error("执行方法异常！",e);
			e.printStackTrace();
		}
	}
}
