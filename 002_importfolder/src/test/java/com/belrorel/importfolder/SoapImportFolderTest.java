package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belrorel.enterprise.license.FeatureNotEnabledException;
import com.belrorel.importfolder.webservice.model.WSImportFolder;
import com.belrorel.importfolder.webservice.soap.client.SoapImportFolderClient;
import com.belrorel.util.Context;
import com.belrorel.web.HostStart;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host start serving the SOAP service and the data servlets on localhost
 */
class SoapImportFolderTest {

	private static Server server;

	private static String url;

	private static SoapImportFolderClient client;

	@BeforeAll
	static void serve() throws Exception {
		Fixture.boot();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = HostStart.serve(port);
		url = "http://localhost:" + port;
		client = new SoapImportFolderClient(url + "/services/ImportFolder", -1, false, 10000);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void listIsRefusedByTheLicence() {
		assertThrows(FeatureNotEnabledException.class, () -> client.list(Fixture.session.getSid()));
	}

	@Test
	void storesAndDeletesImportFolders() throws Exception {
		WSImportFolder folder = new WSImportFolder();
		folder.setProvider(ImportFolder.PROVIDER_SFTP);
		folder.setHost("localhost");
		folder.setPath("/in");
		folder.setTargetFolderId(Fixture.folder("Default").getId());
		long id = client.store(Fixture.session.getSid(), folder);
		ImportFolderDAO dao = Context.get().getBean(ImportFolderDAO.class);
		assertEquals("/in", dao.findById(id).getPath());

		folder.setId(id);
		folder.setPath("/out");
		assertEquals(id, client.store(Fixture.session.getSid(), folder));
		assertEquals("/out", dao.findById(id).getPath());

		client.delete(Fixture.session.getSid(), id);
		assertEquals(1, dao.findById(id).getDeleted());
	}

	@Test
	void servesTheDataServlets() throws Exception {
		for (String servlet : new String[] { "importfolders.xml", "importfolderhistories.xml" }) {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					url + "/data/" + servlet + "?sid=" + Fixture.session.getSid()).openConnection();
			assertEquals(200, connection.getResponseCode());
			try (InputStream in = connection.getInputStream()) {
				assertEquals("list", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getDocumentElement().getTagName());
			}
		}
	}
}
