/*
 * Stand-in for the HTTP peers (alarm push, calculation dispatch): answers 200 "ok" to every request and
 * appends each one as a line "METHOD path?query body" to a log file that tests read.
 */
package com.telnonor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpPeerStub {
	private static final Logger logger = LoggerFactory.getLogger(HttpPeerStub.class);

	public static HttpServer start(String host, int port, final File requestLog) throws IOException {
		requestLog.getParentFile().mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
				String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
						+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
						+ " " + body.replace("\r", " ").replace("\n", " ") + "\n";
				record(requestLog, line);
				byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			}
		});
		server.start();
		logger.info("HTTP peer stand-in on {}:{}, requests logged to {}", host, port, requestLog);
		return server;
	}

	private static synchronized void record(File requestLog, String line) throws IOException {
		requestLog.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(requestLog, true)) {
			out.write(line.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
