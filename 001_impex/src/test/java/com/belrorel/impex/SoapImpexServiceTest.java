/*
 * Boots the host, starts its Jetty server on a free port, fetches the archives list servlet, and
 * then calls each SOAP operation through SoapImpexClient. Results are checked against ArchiveDAO.
 * The server is stopped in finally.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.Version;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.impex.webservice.soap.client.SoapImpexClient;
import com.belrorel.util.Context;
import com.belrorel.web.HostStart;
import com.belrorel.webservice.WebserviceException;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The host start serves the plug-in's servlets and its SOAP service
 */
class SoapImpexServiceTest {

	@Test
	void clientCallsEveryOperation() throws Exception {
		String sid = Fixture.boot().getSid();
		int port;
		// Port 0 makes the system pick a free port. The socket is closed again so Jetty can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Server server = HostStart.serve(port);
		try {
			// The session id travels as the sid query parameter, next to mode=1.
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest
					.newBuilder(URI.create("http://localhost:" + port + "/data/archives.xml?mode=1&sid=" + sid))
					.build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			// The body must start with "<list>".
			assertTrue(response.body().startsWith("<list>"), response.body());

			SoapImpexClient client = new SoapImpexClient("http://localhost:" + port + "/services/Impex", -1, false,
					30000);
			ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
			String name = Fixture.unique("soap");
			long id = client.createExportArchive(sid, name, "by SOAP");
			assertEquals(id, client.getArchiveIdByName(sid, name));
			// A second archive with the same name is refused with a PersistenceException naming
			// it.
			PersistenceException refused = assertThrows(PersistenceException.class,
					() -> client.createExportArchive(sid, name, "again"));
			assertEquals("Archive named " + name + " already exists", refused.getMessage());
			// An unknown session id gives a WebserviceException whose message quotes it.
			assertEquals("Invalid session nosuch", assertThrows(WebserviceException.class,
					() -> client.getArchiveIdByName("nosuch", name)).getMessage());

			Document doc = Fixture.document(Fixture.folder("Default/soap"), "a.txt", "alpha", null);
			client.addDocumentToExportArchive(sid, id, doc.getId());
			assertEquals(List.of(doc.getId()), archiveDao.findById(id).getEntries().stream().map(Version::getDocId)
					.toList());
			client.closeExportArchive(sid, id);
			assertEquals(1, archiveDao.findById(id).getStatus());
			client.deleteExportArchive(sid, id);
			// After deletion, the lookup by name gives null.
			assertNull(client.getArchiveIdByName(sid, name));
		} finally {
			// Stopping in finally keeps the server from staying up when an assertion fails.
			server.stop();
		}
	}
}
