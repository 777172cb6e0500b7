package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * The smb provider against Samba, started with a configuration of its own in a temporary folder:
 * the root folder as the share, a user with the test's password, on 127.0.0.1 port 445 (run as
 * root). Skipped where Samba is not installed.
 */
class SmbHelperTest extends RemoteHelperTest {

	Process smbd;

	File samba;

	static File sbin(String name) {
		for (String dir : (System.getenv("PATH") + ":/usr/sbin:/usr/bin").split(":"))
			if (new File(dir, name).canExecute())
				return new File(dir, name);
		return null;
	}

	@Override
	void start() throws Exception {
		assumeTrue(sbin("smbd") != null, "Samba is not installed");
		samba = Files.createTempDirectory("samba").toFile();
		File conf = new File(samba, "smb.conf");
		String dir = samba.getAbsolutePath();
		FileUtils.writeStringToFile(conf, "[global]\nserver role = standalone server\ninterfaces = 127.0.0.1\n"
				+ "bind interfaces only = yes\nsmb ports = 445\ndisable netbios = yes\n"
				+ "passdb backend = tdbsam:" + dir + "/passdb.tdb\nprivate dir = " + dir + "\nlock directory = " + dir
				+ "\nstate directory = " + dir + "\ncache directory = " + dir + "\npid directory = " + dir
				+ "\nncalrpc dir = " + dir + "/ncalrpc\nlog file = " + dir + "/log\nload printers = no\n"
				+ "disable spoolss = yes\n[share]\npath = " + root.getAbsolutePath() + "\nread only = no\n",
				StandardCharsets.UTF_8);

		Process smbpasswd = new ProcessBuilder(sbin("smbpasswd").getPath(), "-c", conf.getPath(), "-a", "-s", USER)
				.redirectErrorStream(true).redirectOutput(new File(samba, "smbpasswd.out")).start();
		smbpasswd.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
		smbpasswd.getOutputStream().close();
		assertEquals(0, smbpasswd.waitFor());

		// Without --no-process-group smbd leads a process group of its own, and stopping it ends
		// that group, not the test's
		smbd = new ProcessBuilder(sbin("smbd").getPath(), "--foreground", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(samba, "smbd.out")).start();
		for (int i = 0;; i++)
			try (Socket socket = new Socket("127.0.0.1", 445)) {
				break;
			} catch (IOException e) {
				assertTrue(smbd.isAlive() && i < 100, "Samba does not start");
				Thread.sleep(100);
			}
	}

	@Override
	void stop() throws Exception {
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor();
		}
		FileUtils.deleteQuietly(samba);
	}

	@Override
	ImportFolder importFolder() {
		ImportFolder importFolder = new ImportFolder();
		importFolder.setProvider("smb");
		importFolder.setHost("127.0.0.1");
		importFolder.setPath("/share/in");
		return importFolder;
	}
}
