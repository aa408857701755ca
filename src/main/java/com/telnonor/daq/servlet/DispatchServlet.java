/*
 * Handles GET by starting a LaunchHandler on a fresh thread, one per request, and replying with
 * plain text at once, before the handler finishes or fails.
 */
package com.telnonor.daq.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.telnonor.daq.servlet.handler.LaunchHandler;

/**
 * 调度入口：/dispatch/处理器名?参数，在新线程中执行处理器并立即应答
 */
public class DispatchServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// No path info gives an empty name; otherwise the leading slash is cut, so /reload becomes
		// reload.
		String handlerName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			// Keeps only the first value of a repeated parameter: a=1&a=2 gives a=1.
			params.put(entry.getKey(), entry.getValue()[0]);
		}
		new Thread(new LaunchHandler(handlerName, params)).start();
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write("started " + handlerName);
	}
}
