package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.junit.jupiter.api.Test;

/**
 * The ftps provider against the FTP server with explicit TLS, its certificate made by keytool. The
 * helper's trust manager checks the certificate's validity dates, not its issuer, so the test
 * sets no trust store.
 */
class FtpsHelperTest extends FtpHelperTest {

	/**
	 * A listener with TLS on a new self-signed certificate, keytool's validity options given
	 */
	ListenerFactory listener(String... validity) throws Exception {
		File keystore = File.createTempFile("ftps", ".p12", root);
		keystore.delete();
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool")
				.toString(), "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", PASSWORD));
		command.addAll(List.of(validity));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystorePassword(PASSWORD);
		ssl.setKeystoreType("PKCS12");
		ListenerFactory listener = super.listener();
		listener.setSslConfiguration(ssl.createSslConfiguration());
		return listener;
	}

	@Override
	ListenerFactory listener() throws Exception {
		return listener("-validity", "2");
	}

	@Override
	ImportFolder importFolder() {
		ImportFolder importFolder = super.importFolder();
		importFolder.setProvider("ftps");
		return importFolder;
	}

	@Test
	void refusesAnExpiredCertificate() throws Exception {
		FtpServer expired = serve(listener("-startdate", "-3d", "-validity", "1"));
		int valid = port;
		try {
			port = port(expired);
			assertFalse(helper(PASSWORD).testConnection());
		} finally {
			port = valid;
			expired.stop();
		}
	}
}
