/*
 * Exercises the import folder plug-in through its own entry points on the booted host. install
 * registers the scheduled crawler and the servlets. The RPC service converts between the GUI bean
 * and the stored ImportFolder, tests a local path, and resets counter and cache. The two data
 * servlets answer XML read through mock requests, and the cleaner removes old history rows. Import
 * folders come from Fixture or from gui(), which gives each one its own target folder under
 * Default.
 */
package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIImportFolder;
import com.belrorel.util.Context;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.plugin.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in's install, its RPC service, data servlets and cleaner
 */
class ImportFolderServiceTest {

	/**
	 * Made directly with new instead of being fetched from the context; all tests share it.
	 */
	private static final ImportFolderServiceImpl service = new ImportFolderServiceImpl();

	private static ImportFolderDAO dao;

	@BeforeAll
	static void boot() throws Exception {
		Fixture.boot();
		dao = Context.get().getBean(ImportFolderDAO.class);
	}

	@Test
	void installRegistersTheCrawlerAndTheServlets() throws Exception {
		// Looked up by its plug-in id in the registry and installed again here. The test then
		// checks the crawler's scheduling, three servlet paths mapped to class names, and a crawl
		// interval of 1800000 ms, that is 30 minutes.
		ImportFolderPlugin plugin = (ImportFolderPlugin) PluginRegistry.getInstance().getManager()
				.getPlugin("belrorel-importfolder");
		plugin.install();
		assertTrue(plugin.getSchedulings().contains(ImportFolderCrawler.NAME));
		assertEquals(ImportFolderServiceImpl.class.getName(), plugin.getServlets().get("/frontend/importfolders"));
		assertEquals(ImportFoldersDataServlet.class.getName(), plugin.getServlets().get("/data/importfolders.xml"));
		assertEquals(ImportFolderHistoriesDataServlet.class.getName(),
				plugin.getServlets().get("/data/importfolderhistories.xml"));
		assertEquals("1800000", new ContextProperties().getProperty("schedule.interval.ImportFolderCrawler"));
	}

	@Test
	void savesReadsAndChangesImportFolders() throws Exception {
		// A UNC path to share\docs on localhost, its backslashes doubled in the Java literal.
		// Saving splits it into host localhost and path /share/docs, stores maxSize 2 as 2048 (2 ×
		// 1024), and stores a password that differs from the one given. Reading it back rebuilds
		// the UNC path, returns the original password and turns the size back into 2.
		GUIImportFolder smb = gui("smb", "\\\\localhost\\share\\docs");
		smb.setPassword("secret");
		smb.setMaxSize(2);
		long id = service.save(smb).getId();
		ImportFolder stored = dao.findById(id);
		assertEquals("localhost", stored.getHost());
		assertEquals("/share/docs", stored.getPath());
		assertEquals(2048, stored.getMaxSize());
		// the bean's default batch lets the crawler import
		assertEquals(10000L, stored.getBatch());
		assertNotEquals("secret", stored.getPassword());

		GUIImportFolder read = service.getImportFolder(id);
		assertEquals("\\\\localhost\\share\\docs", read.getPath());
		assertEquals("secret", read.getPassword());
		assertEquals(2, read.getMaxSize());
		assertEquals(stored.getTargetFolderId(), read.getTarget().getId());

		// changeStatus maps false to enabled 0 and true to 1.
		service.changeStatus(id, false);
		assertEquals(0, dao.findById(id).getEnabled());
		service.changeStatus(id, true);
		assertEquals(1, dao.findById(id).getEnabled());

		// Deletion marks the row deleted 1, and findById still returns it.
		service.delete(id);
		assertEquals(1, dao.findById(id).getDeleted());
	}

	@Test
	void testsLocalFolders() throws Exception {
		// An existing local folder tests true, while a missing one throws ServerException instead
		// of returning false.
		assertTrue(service.test(service.save(gui("file", Fixture.importFolder().getPath())).getId()));
		long missing = service.save(gui("file", "target/no-such-folder")).getId();
		assertThrows(ServerException.class, () -> service.test(missing));
	}

	@Test
	void resetsCacheAndCounter() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		Fixture.file(importFolder, "a.txt", "alpha");
		Fixture.crawl(importFolder);
		SequenceDAO sequenceDao = Context.get().getBean(SequenceDAO.class);
		// One import leaves the counter at 1. The two resets are independent: resetCounter brings
		// the counter to 0 but keeps the cache entry for a.txt, which only resetCache removes.
		assertEquals(1, sequenceDao.getCurrentValue(ImportFolderCrawler.COUNTER_SEQUENCE, importFolder.getId(), 1L));

		service.resetCounter(importFolder.getId());
		assertEquals(0, sequenceDao.getCurrentValue(ImportFolderCrawler.COUNTER_SEQUENCE, importFolder.getId(), 1L));
		assertNotNull(cache(importFolder).get("a.txt"));
		service.resetCache(importFolder.getId());
		assertNull(cache(importFolder).get("a.txt"));
	}

	@Test
	void dataServletsAnswerXml() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		Fixture.file(importFolder, "a.txt", "alpha");
		Fixture.crawl(importFolder);
		Document a = Fixture.documents(Fixture.folder(importFolder, "")).get("a.txt");

		// The listing holds every import folder, so this one is picked out by its id child. For
		// the file provider the type reads Local folder, and docs counts the one imported
		// document.
		Element folder = find(get(new ImportFoldersDataServlet(), Map.of()), "folder", importFolder.getId());
		assertEquals(importFolder.getPath(), text(folder, "src"));
		assertEquals("Local folder", text(folder, "type"));
		assertEquals("1", text(folder, "docs"));
		assertEquals("0", text(folder, "eenabled"));

		// Filtered by the import folder's id, the histories list holds only the import of a.txt.
		// new reads true because ImportFolderHistory starts with isNew 1 and nothing has marked
		// the event seen.
		NodeList histories = get(new ImportFolderHistoriesDataServlet(),
				Map.of("importFolderId", Long.toString(importFolder.getId()))).getElementsByTagName("history");
		assertEquals(1, histories.getLength());
		Element history = (Element) histories.item(0);
		assertEquals("event.importfolder.imported", text(history, "event"));
		assertEquals("a.txt", text(history, "filename"));
		assertEquals("true", text(history, "new"));
		assertEquals(Long.toString(a.getId()), text(history, "docId"));
	}

	@Test
	void cleanerRemovesHistoriesOlderThanTheTtl() throws Exception {
		ImportFolderHistoryDAO historyDao = Context.get().getBean(ImportFolderHistoryDAO.class);
		long importFolderId = Fixture.importFolder().getId();
		// Two histories, dated now and ten days ago; with a TTL of 5 set through a system
		// property, only the ten-day one is past it.
		for (long age : new long[] { 0, 10 }) {
			ImportFolderHistory history = new ImportFolderHistory();
			history.setImportFolderId(importFolderId);
			history.setEvent("event.importfolder.imported");
			history.setDate(new Date(System.currentTimeMillis() - age * 24 * 3600 * 1000L));
			historyDao.store(history);
		}

		// Cleared in finally so the TTL does not leak into other tests if clean throws.
		System.setProperty("history.importfolder.ttl", "5");
		try {
			new ImportFolderCleaner().clean();
		} finally {
			System.clearProperty("history.importfolder.ttl");
		}
		// The raw count through JdbcTemplate sees every row of the table for this import folder,
		// so it would still be 2 if the old history were only marked deleted; the DAO query with a
		// null event agrees.
		assertEquals(1, new JdbcTemplate(Context.get().getBean(DataSource.class)).queryForObject(
				"select count(*) from ld_importfolder_history where ld_importfolderid = ?", Integer.class,
				importFolderId));
		assertEquals(1, historyDao.findByImportFolderId(importFolderId, null).size());
	}

	/**
	 * Enabled, with a fresh target folder under Default named by unique, so saved folders never
	 * share a target.
	 */
	private static GUIImportFolder gui(String provider, String path) throws Exception {
		GUIImportFolder gui = new GUIImportFolder();
		gui.setProvider(provider);
		gui.setPath(path);
		gui.setEnabled(1);
		GUIFolder target = new GUIFolder();
		target.setId(Fixture.folder(Fixture.unique("Default/gui")).getId());
		gui.setTarget(target);
		return gui;
	}

	private static ImportFolderCache cache(ImportFolder importFolder) {
		return Context.get().getBean(ImportFolderCacheManager.class).getCache(importFolder.getId());
	}

	/**
	 * The XML answered by the servlet to the administrator with the given parameters
	 */
	private static org.w3c.dom.Document get(HttpServlet servlet, Map<String, String> parameters) throws Exception {
		// Sends the booted session's sid so the servlet answers for that session; the response
		// bytes are parsed as a DOM document.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("sid", Fixture.session.getSid());
		request.addParameters(new HashMap<>(parameters));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

	/**
	 * Scans the elements with the tag for one whose first id child matches; when none does, an
	 * AssertionError names the tag and id.
	 */
	private static Element find(org.w3c.dom.Document xml, String tag, long id) {
		NodeList elements = xml.getElementsByTagName(tag);
		for (int i = 0; i < elements.getLength(); i++)
			if (text((Element) elements.item(i), "id").equals(Long.toString(id)))
				return (Element) elements.item(i);
		throw new AssertionError("No " + tag + " " + id);
	}

	private static String text(Element element, String tag) {
		// Text of the first descendant with the tag; if the tag is missing, item(0) returns null
		// and the call throws.
		return element.getElementsByTagName(tag).item(0).getTextContent();
	}
}
