package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.core.store.Storer;
import com.belrorel.util.Context;
import com.belrorel.web.HostStart;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestInstance.Lifecycle;

/**
 * One flow for every remote provider: a subclass starts a server on localhost serving the folder
 * root, whose subfolder in is the import folder, and tells how an import folder reaches it.
 */
@TestInstance(Lifecycle.PER_CLASS)
abstract class RemoteHelperTest {

	static final String USER = System.getProperty("user.name");

	static final String PASSWORD = "Secret-42";

	File root;

	File in;

	Folder workspace;

	abstract void start() throws Exception;

	abstract void stop() throws Exception;

	/**
	 * An import folder of the provider on the started server, its path pointing at root/in
	 */
	abstract ImportFolder importFolder();

	@BeforeAll
	void setUp() throws Exception {
		SessionManager.get().bind(HostStart.boot());
		workspace = Context.get().getBean(FolderDAO.class).findWorkspaces(1L).get(0);
		root = Files.createTempDirectory("remote").toFile();
		in = new File(root, "in");
		start();
	}

	@AfterAll
	void tearDown() throws Exception {
		stop();
		FileUtils.deleteQuietly(root);
	}

	CrawlerHelper helper(String password) throws Exception {
		ImportFolder importFolder = importFolder();
		importFolder.setUsername(USER);
		importFolder.setPassword(ImportFolder.encryptPassword(password));
		importFolder.setTenantId(1L);
		importFolder.setTargetFolderId(workspace.getId());
		importFolder.setIncludes("*.txt");
		importFolder.setDepth(1);
		Context.get().getBean(ImportFolderDAO.class).store(importFolder);
		// the cache of an import folder with the same id may be left by an earlier run
		Context.get().getBean(ImportFolderCacheManager.class).deleteCache(importFolder.getId());
		return CrawlerHelper.getInstance(importFolder, Context.get().getBean(ImportFolderCrawler.class));
	}

	void write(String path, String content) throws Exception {
		FileUtils.writeStringToFile(new File(in, path), content, StandardCharsets.UTF_8);
	}

	static String content(long docId) throws Exception {
		Storer storer = Context.get().getBean(Storer.class);
		try (InputStream stream = storer.getStream(docId, storer.getResourceName(docId, null, null))) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The documents named fileName that the index import put in the workspace folder of the given
	 * path
	 */
	List<Document> imported(String path, String fileName) throws Exception {
		Folder folder = Context.get().getBean(FolderDAO.class).createPath(workspace, path, true, null);
		return Context.get().getBean(DocumentDAO.class).findByFileNameAndParentFolderId(folder.getId(), fileName,
				null, 1L, null);
	}

	@Test
	void importsChecksInAndImportsIndexes() throws Exception {
		write("a.txt", "alpha");
		write("skip.bin", "excluded by the includes");
		write("sub/b.txt", "beta");
		write("sub/deep/c.txt", "below the depth");
		CrawlerHelper helper = helper(PASSWORD);
		assertTrue(helper.testConnection());

		// depth 1 and the includes keep a.txt and sub/b.txt
		List<Object> folders = new ArrayList<>();
		List<Object> files = new ArrayList<>();
		ImportFolderCache cache = Context.get().getBean(ImportFolderCacheManager.class)
				.getCache(helper.importFolder.getId());
		helper.list(null, 1, folders, files, 0, cache);
		Set<String> paths = new TreeSet<>();
		Object a = null;
		for (Object file : files) {
			paths.add(helper.getPath(file).replaceFirst("^/", ""));
			if ("a.txt".equals(helper.getName(file)))
				a = file;
		}
		assertEquals(Set.of("a.txt", "sub/b.txt"), paths);

		User owner = Context.get().getBean(UserDAO.class).findByUsername("_importfolder");
		Document doc = helper.importFile(a, workspace, owner, false);
		assertEquals("a.txt", doc.getFileName());
		assertEquals("alpha", content(doc.getId()));

		write("a.txt", "alpha changed");
		helper.checkinFile(a, doc.getId(), owner);
		assertEquals("2.0", Context.get().getBean(DocumentDAO.class).findById(doc.getId()).getVersion());
		assertEquals("alpha changed", content(doc.getId()));

		File b = helper.getContentFile("sub/b.txt");
		assertEquals("beta", FileUtils.readFileToString(b, StandardCharsets.UTF_8));
		b.delete();
		assertTrue(helper.deleteFile(helper.getFile("sub/b.txt")));
		assertFalse(new File(in, "sub/b.txt").exists());

		// index.xml as the impex index writes it, its paths relative to the import folder
		String dir = helper.importFolder.getProvider();
		write("index.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<impex count=\"1\" type=\"default\">"
				+ "<document><path>" + dir + "/x.txt</path><filename>x.txt</filename></document></impex>\n");
		importIndexTwice(helper, dir, "x.txt");

		// index.csv when there is no index.xml
		new File(in, "index.xml").delete();
		write("index.csv", "path;filename\n" + dir + "/y.txt;y.txt\n");
		importIndexTwice(helper, dir, "y.txt");

		// with delImport the index.xml import deletes the source file it imported
		helper.importFolder.setDelImport(1);
		write("index.xml", "<impex><document><path>" + dir + "/z.txt</path><filename>z.txt</filename></document></impex>");
		write(dir + "/z.txt", "imported, then deleted");
		helper.importUsingIndex(Context.get().getBean(ImportFolderCrawler.class));
		assertEquals(1, imported(dir, "z.txt").size());
		assertFalse(new File(in, dir + "/z.txt").exists());
	}

	/**
	 * Imports the index, then again once the file it names changed on the server: the document
	 * gets the new content as a new version
	 */
	void importIndexTwice(CrawlerHelper helper, String dir, String name) throws Exception {
		ImportFolderCrawler crawler = Context.get().getBean(ImportFolderCrawler.class);
		write(dir + "/" + name, "indexed");
		assertEquals(1, helper.importDocumentsCount());
		helper.importUsingIndex(crawler);
		List<Document> docs = imported(dir, name);
		assertEquals(1, docs.size());
		assertEquals("indexed", content(docs.get(0).getId()));

		write(dir + "/" + name, "indexed and changed");
		new File(in, dir + "/" + name).setLastModified(System.currentTimeMillis() + 60000);
		helper.importUsingIndex(crawler);
		docs = imported(dir, name);
		assertEquals(1, docs.size());
		assertEquals("2.0", docs.get(0).getVersion());
		assertEquals("indexed and changed", content(docs.get(0).getId()));
	}

	@Test
	void refusesAWrongPasswordAndAMissingFile() throws Exception {
		assertFalse(helper("wrong").testConnection());

		write("gone.txt", "listed, then removed");
		CrawlerHelper helper = helper(PASSWORD);
		List<Object> files = new ArrayList<>();
		helper.list(null, 0, new ArrayList<>(), files, 0,
				Context.get().getBean(ImportFolderCacheManager.class).getCache(helper.importFolder.getId()));
		Object gone = files.stream().filter(f -> "gone.txt".equals(helper.getName(f))).findFirst().get();
		new File(in, "gone.txt").delete();
		User owner = Context.get().getBean(UserDAO.class).findByUsername("_importfolder");
		assertThrows(Exception.class, () -> helper.importFile(gone, workspace, owner, false));
		assertTrue(Context.get().getBean(DocumentDAO.class)
				.findByFileNameAndParentFolderId(workspace.getId(), "gone.txt", null, 1L, null).isEmpty());
		// nor does a missing file give an empty copy as its content
		File content = helper.getContentFile("gone.txt");
		assertTrue(content == null || !content.exists());
	}
}
