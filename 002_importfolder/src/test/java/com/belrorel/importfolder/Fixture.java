/*
 * Shared helpers for the integration tests. They boot the host once and bind its session, then
 * build real import folders on disk under target/importfolders, each with a fresh target folder in
 * the repository. They also write source files, run the crawler's import step directly, and read
 * back documents, stored content and history events. Names come from unique, so tests never share
 * folders or paths, and importFolder clears the cache so each first crawl sees every file as new.
 */
package com.belrorel.importfolder;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.store.Storer;
import com.belrorel.util.Context;
import com.belrorel.web.HostStart;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Boots the host and makes the import folders, files and documents the tests work on
 */
class Fixture {

	/**
	 * Static so the host is booted once per JVM for all test classes; the service test also reads
	 * its sid for servlet requests.
	 */
	static Session session;

	/**
	 * Binds the session on every call, even when another test class already booted the host, so
	 * each caller runs with it bound.
	 */
	static Session boot() throws Exception {
		if (session == null)
			session = HostStart.boot();
		SessionManager.get().bind(session);
		return session;
	}

	/**
	 * Appends the first eight characters of a random UUID, so "if" becomes something like
	 * "if3f2a9c1b" and folder names and paths differ across tests and reruns.
	 */
	static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * A stored import folder of provider file on a new folder under target, importing into a new
	 * folder of the workspace Default, recording its history, with an empty cache
	 */
	static ImportFolder importFolder() throws Exception {
		ImportFolder importFolder = new ImportFolder();
		importFolder.setProvider(ImportFolder.PROVIDER_FILE);
		// An absolute path, so it does not depend on the directory the crawler resolves against;
		// the directory is created before the folder is stored and crawled.
		importFolder.setPath(new File("target/importfolders", unique("if")).getAbsolutePath());
		new File(importFolder.getPath()).mkdirs();
		importFolder.setTargetFolderId(folder(unique("Default/if")).getId());
		// Turns on history recording, which histories() and the data servlet test depend on.
		importFolder.setRecordHistory(1);
		Context.get().getBean(ImportFolderDAO.class).store(importFolder);
		// The cache is keyed by the id, which exists only after store; clearing it keeps entries
		// left under that id from making the first crawl skip files.
		Context.get().getBean(ImportFolderCacheManager.class).deleteCache(importFolder.getId());
		return importFolder;
	}

	static File file(ImportFolder importFolder, String path, String content) throws Exception {
		File file = new File(importFolder.getPath(), path);
		// Creates missing parent directories, so paths such as "sub/b.txt" or "d1/d2/e.txt" can be
		// written in one call; Files.writeString writes UTF-8, matching content().
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	/**
	 * Runs the crawler's licensed step on the import folder
	 */
	static void crawl(ImportFolder importFolder) throws Exception {
		// Looks the step up by name and opens it with setAccessible, skipping run(), which imports
		// nothing in these tests. An exception from the crawler is unwrapped, so the test sees the
		// crawler's own failure and not the reflection wrapper.
		Method step = ImportFolderCrawler.class.getDeclaredMethod("crawlImportFolder", ImportFolder.class);
		step.setAccessible(true);
		try {
			step.invoke(Context.get().getBean(ImportFolderCrawler.class), importFolder);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/**
	 * The folder at the path under the root
	 */
	static Folder folder(String path) throws Exception {
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		// The tests call this both to create a target folder and to find it again later.
		return folderDao.createPath(folderDao.findRoot(1L), path, true, null);
	}

	/**
	 * The folder at the path under the import folder's target
	 */
	static Folder folder(ImportFolder importFolder, String path) throws Exception {
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		// With "" the tests get the import folder's target itself; with "sub" or "d1/d2" they get
		// the subfolder the crawler mirrors from the source tree.
		return folderDao.createPath(folderDao.findById(importFolder.getTargetFolderId()), path, true, null);
	}

	/**
	 * The documents of a folder by file name
	 */
	static Map<String, Document> documents(Folder folder) throws Exception {
		// Keyed by file name, so two documents with one name in the folder collapse to a single
		// entry, the one found later winning.
		Map<String, Document> docs = new HashMap<>();
		for (Document doc : Context.get().getBean(DocumentDAO.class).findByWhere("_entity.folder.id=" + folder.getId(),
				null, null))
			docs.put(doc.getFileName(), doc);
		return docs;
	}

	static Document document(Folder folder, String fileName, int status) throws Exception {
		// A temp file holding "stored" becomes the document's content, so tests can prove a later
		// crawl left it untouched; the crawler test passes status 1 to get a locked document.
		File file = Files.createTempFile("doc", ".txt").toFile();
		Files.writeString(file.toPath(), "stored");
		Document doc = new Document();
		doc.setFileName(fileName);
		doc.setFolder(folder);
		doc.setStatus(status);
		doc.setDate(new Date(0));
		DocumentHistory transaction = new DocumentHistory();
		transaction.setEvent(DocumentEvent.STORED.toString());
		return Context.get().getBean(DocumentManager.class).create(file, doc, transaction);
	}

	/**
	 * Reads the row again, since check-ins change the version and file version of the stored
	 * document, not of the test's copy.
	 */
	static Document reload(Document doc) throws Exception {
		return Context.get().getBean(DocumentDAO.class).findById(doc.getId());
	}

	/**
	 * The content of the document's current file version
	 */
	static String content(Document doc) throws Exception {
		// Opens the stored file of the current file version, decodes it as UTF-8 and closes the
		// stream through try-with-resources.
		try (InputStream in = Context.get().getBean(Storer.class).getStream(doc.getId(), doc.getFileVersion())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static List<ImportFolderHistory> histories(ImportFolder importFolder, String event) throws Exception {
		return Context.get().getBean(ImportFolderHistoryDAO.class).findByImportFolderId(importFolder.getId(), event);
	}
}
