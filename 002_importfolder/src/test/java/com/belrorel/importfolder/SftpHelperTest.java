package com.belrorel.importfolder;

import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The sftp provider against an SSH server in the test's JVM, with password login and the root
 * folder as its file system. The helper does not check the host key, so no known hosts are needed.
 */
class SftpHelperTest extends RemoteHelperTest {

	SshServer server;

	@Override
	void start() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((username, password, session) -> USER.equals(username)
				&& PASSWORD.equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.start();
	}

	@Override
	void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Override
	ImportFolder importFolder() {
		ImportFolder importFolder = new ImportFolder();
		importFolder.setProvider("sftp");
		importFolder.setHost("127.0.0.1");
		importFolder.setPort(Integer.toString(server.getPort()));
		importFolder.setPath("/in");
		return importFolder;
	}
}
