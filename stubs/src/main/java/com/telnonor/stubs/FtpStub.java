/*
 * Stand-in for the FTP servers the download handlers poll: Apache FtpServer serving a local folder,
 * one user with write permission, passive mode on ports 30000-30100.
 */
package com.telnonor.stubs;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpStub {
	private static final Logger logger = LoggerFactory.getLogger(FtpStub.class);

	public static FtpServer start(String host, int port, String username, String password, String root) throws Exception {
		new File(root).mkdirs();

		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassivePorts("30000-30100");
		data.setPassiveAddress(host);
		data.setPassiveExternalAddress(host);

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(host);
		listener.setPort(port);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(username);
		user.setPassword(password);
		user.setHomeDirectory(root);
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0),
				new TransferRatePermission(0, 0)));
		userManager.save(user);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(userManager);
		FtpServer server = factory.createServer();
		server.start();
		logger.info("FTP stand-in on {}:{}, user {}, root {}", host, port, username, root);
		return server;
	}
}
