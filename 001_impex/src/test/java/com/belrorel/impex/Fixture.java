/*
 * Static helpers shared by the impex tests: they boot the host once, bind its session, and then
 * create folders, templates, documents and archives through the host's beans taken from Context.
 * The static session is set by boot and read by archive, so boot has to run before archive is
 * called. Every name and custom id gets a random suffix, so repeated runs against the same
 * database do not clash. Documents get an invoice value derived from their file name, which later
 * tests read back.
 */
package com.belrorel.impex;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;
import com.belrorel.util.plugin.PluginRegistry;
import com.belrorel.web.HostStart;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Boots the host and makes the documents and archives the tests work on
 */
public class Fixture {

	/**
	 * The session shared by every test in the JVM. It stays null until the first boot, and later
	 * boots reuse it.
	 */
	static Session session;

	/**
	 * The host starts only on the first call. Binding is repeated on every call, so a later caller
	 * gets the session bound again without a second start.
	 */
	public static Session boot() throws Exception {
		if (session == null)
			session = HostStart.boot();
		SessionManager.get().bind(session);
		return session;
	}

	/**
	 * The plug-in as the registry gives it, installed
	 */
	static ImpexPlugin install() throws Exception {
		// The cast fails with a ClassCastException if the registry's plug-in under this id is not
		// an ImpexPlugin.
		ImpexPlugin plugin = (ImpexPlugin) PluginRegistry.getInstance().getManager().getPlugin("belrorel-impex");
		plugin.install();
		return plugin;
	}

	/**
	 * The single value an SQL query gives on the host's database
	 */
	static <T> T sql(Class<T> type, String sql, Object... args) {
		// A new JdbcTemplate is built on the host's DataSource for each call. Spring's
		// queryForObject expects exactly one row with one column and throws when the query gives
		// none or several.
		return new JdbcTemplate(Context.get().getBean(DataSource.class)).queryForObject(sql, type, args);
	}

	public static String unique(String prefix) {
		// The first 8 characters of a random UUID are hex digits, so unique("arc") gives something
		// like "arc3f2a9c1d".
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	public static Folder folder(String path) throws Exception {
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		// Creates whichever folders of a slash-separated path such as "Default/service/sub" are
		// missing, under the root that findRoot(1L) returns, and returns the last one.
		return folderDao.createPath(folderDao.findRoot(1L), path, true, null);
	}

	/**
	 * A template with the single string attribute invoice, the attribute that document fills in
	 * and that the index and viewer tests read back.
	 */
	public static Template template(String name) throws Exception {
		Template template = new Template();
		template.setName(name);
		Attribute invoice = new Attribute();
		invoice.setType(Attribute.TYPE_STRING);
		template.getAttributes().put("invoice", invoice);
		Context.get().getBean(TemplateDAO.class).store(template);
		return template;
	}

	/**
	 * A document created through the host's document manager, with the attribute invoice when it
	 * has a template
	 */
	public static Document document(Folder folder, String fileName, String content, Template template) throws Exception {
		// The content goes through a temporary file because the document manager's create takes a
		// File.
		File file = Files.createTempFile("doc", ".txt").toFile();
		Files.writeString(file.toPath(), content);
		Document doc = new Document();
		doc.setFileName(fileName);
		doc.setFolder(folder);
		// A distinct custom id per document, which IndexTest compares after reading the index
		// back.
		doc.setCustomId(unique("cid-"));
		if (template != null) {
			doc.setTemplate(template);
			Attribute invoice = new Attribute();
			// The value is "INV-" plus the file name, so "a.txt" gets "INV-a.txt", the value the
			// index and viewer tests look for.
			invoice.setStringValue("INV-" + fileName);
			doc.getAttributes().put("invoice", invoice);
		}
		DocumentHistory transaction = new DocumentHistory();
		transaction.setEvent(DocumentEvent.STORED.toString());
		// Returns the document the manager gives back, whose id the other helpers and tests use.
		return Context.get().getBean(DocumentManager.class).create(file, doc, transaction);
	}

	/**
	 * An export archive holding the current versions of the documents
	 */
	public static Archive archive(int status, Document... docs) throws Exception {
		Archive archive = new Archive();
		archive.setName(unique("arc"));
		archive.setMode(1);
		archive.setStatus(status);
		// Reads the static session, so boot must have run first, or this line throws a
		// NullPointerException.
		archive.setCreatorId(session.getUserId());
		archive.setCreatorName(session.getUser().getFullName());
		archive.setCloserId(session.getUserId());
		VersionDAO versionDao = Context.get().getBean(VersionDAO.class);
		for (Document doc : docs)
			archive.addEntry(versionDao.findByDocId(doc.getId()).get(0));
		// Stored once, after all entries have been added, so the entries are persisted together
		// with the archive.
		Context.get().getBean(ArchiveDAO.class).store(archive);
		return archive;
	}
}
