/*
 * Runs the ftp provider against an Apache FtpServer started inside the test JVM, on a loopback
 * address and a free port. The server has one user whose home is the shared root folder. start and
 * stop override the base class's lifecycle hooks, and importFolder points the provider at
 * localhost, the chosen port and /in under that home.
 */
package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.importfolder.ftp.FtpFile;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;

/**
 * The ftp provider against an FTP server in the test's JVM
 */
class FtpHelperTest extends RemoteHelperTest {

	FtpServer server;

	/**
	 * The port actually bound, read after start because the listener asks for port 0.
	 */
	int port;

	/**
	 * A started server with the listener and the user, whose home is the root folder
	 */
	FtpServer serve(ListenerFactory listener) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		// The listener is registered as "default", the name port() looks up.
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(root.getAbsolutePath());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer ftpServer = factory.createServer();
		ftpServer.start();
		return ftpServer;
	}

	static int port(FtpServer ftpServer) {
		// Only once the server has started does the listener report the bound port instead of 0.
		return ((DefaultFtpServer) ftpServer).getListener("default").getPort();
	}

	ListenerFactory listener() throws Exception {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; FtpsHelperTest overrides this method to add
		// TLS.
		listener.setPort(0);
		return listener;
	}

	@Override
	void start() throws Exception {
		server = serve(listener());
		port = port(server);
	}

	@Override
	void stop() {
		// Null when start failed before the server was made.
		if (server != null)
			server.stop();
	}

	@Test
	void closesTheConnectionOfEachOperation() throws Exception {
		CrawlerHelper helper = helper(PASSWORD);
		// Compares the process's open file descriptors before and after 20 connection tests. A
		// socket left open by each test would add 20, well past the allowance of 10 for unrelated
		// files the JVM opens. The cast needs a Unix JVM.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++)
			assertTrue(helper.testConnection());
		assertTrue(os.getOpenFileDescriptorCount() < open + 10, "sockets left open");
	}

	@Test
	void aFileEqualsItself() {
		// Built with an empty FTPFile; contains goes through equals, so this checks that an
		// FtpFile equals itself.
		FtpFile file = new FtpFile("/in/a.txt", new FTPFile());
		assertTrue(List.of(file).contains(file));
	}

	@Override
	ImportFolder importFolder() {
		ImportFolder importFolder = new ImportFolder();
		importFolder.setProvider("ftp");
		importFolder.setHost("localhost");
		// The port of the running server, so start must have run before this is called.
		importFolder.setPort(Integer.toString(port));
		importFolder.setPath("/in");
		return importFolder;
	}
}
