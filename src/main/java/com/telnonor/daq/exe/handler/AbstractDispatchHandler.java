/*
 * The contract LaunchHandler relies on: it receives a parameter map, then is run by process.
 */
package com.telnonor.daq.exe.handler;

import java.util.Map;

public abstract class AbstractDispatchHandler {
	
	public abstract void setParams(Map<String, String> params);
	
	public abstract void process() throws Exception;
}
