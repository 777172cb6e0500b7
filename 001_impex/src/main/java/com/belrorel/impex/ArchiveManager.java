package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.RunLevel;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.i18n.I18N;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.io.ResourceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper object to manage archives.
 * 
 * @see Index
 */
public class ArchiveManager {
	/**
	 * Shared by all instances; used to log failures that are swallowed in writeHtmlIndex and
	 * addEntry.
	 */
	protected static Logger log = LoggerFactory.getLogger(ArchiveManager.class);

	@Resource(name = "ContextProperties")
	private ContextProperties config;

	@Resource(name = "ArchiveDAO")
	private ArchiveDAO archiveDao;

	@Resource(name = "TenantDAO")
	private TenantDAO tenantDao;

	@Resource(name = "DocumentDAO")
	private DocumentDAO documentDao;

	@Resource(name = "FolderDAO")
	private FolderDAO folderDao;

	/**
	 * Return a File object representation of the archive directory
	 * 
	 * @param archive The archive we are considering
	 * @return the folder in disk where the archive files are accessible
	 * @throws PersistenceException Error in the database layer
	 */
	public File getArchiveDirectory(Archive archive) throws PersistenceException {
		return getArchiveDirectory(archive.getMode(), archive.getName(), Long.toString(archive.getId()),
				archive.getTenantId());
	}

	/**
	 * Return a File object representation of the archive directory
	 * 
	 * @param mode Mode of the archive (Import or Export)
	 * @param archiveName Name of the archive
	 * @param id Database identifier of the archive
	 * @param tenantId Identifier of the tenant
	 * @return the folder in disk where the archive files are
	 * @throws PersistenceException Error in the database layer
	 */
	public File getArchiveDirectory(int mode, String archiveName, String id, long tenantId) throws PersistenceException {
		return getArchiveDirectory(mode, archiveName, id, tenantDao.getTenantName(tenantId));
	}

	/**
	 * Return a File object representation of the archive directory
	 * 
	 * @param mode Mode of the archive (Import or Export)
	 * @param archiveName Name of the archive
	 * @param id Database identifier of the archive
	 * @param tenantName Name of the tenant
	 * @return the folder in disk where the archive files are
	 */
	public File getArchiveDirectory(int mode, String archiveName, String id, String tenantName) {
		File archiveDir = null;

		// Mode 0 is an import folder named "<name>.archive.<id>" and mode 1 an export folder named
		// "<name>". Any other mode creates nothing and returns null.
		if (mode == 0) {
			String importDir = config.getProperty("conf.importdir");

			// With importdir "/imp", tenant "t1", name "A" and id "5" this is
			// "/imp/t1/A.archive.5".
			archiveDir = new File(importDir + File.separator + tenantName + File.separator + archiveName
					+ ".archive." + id);
			// The containment check runs before mkdirs, so a name that climbs out of the tenant
			// folder with ".." is rejected before any directory exists on disk.
			requireInside(new File(importDir + File.separator + tenantName), archiveDir);
			// The mkdirs result is ignored, so an already existing archive folder is reused
			// without error.
			archiveDir.mkdirs();
			archiveDir.mkdir();
		} else if (mode == 1) {
			String exportDir = config.getProperty("conf.exportdir");

			archiveDir = new File(exportDir + File.separator + tenantName + File.separator + archiveName);
			requireInside(new File(exportDir + File.separator + tenantName), archiveDir);
			archiveDir.mkdirs();
			archiveDir.mkdir();
		}
		return archiveDir;
	}

	/**
	 * Both paths are made absolute and normalized, so "a/../../x" is resolved before the test.
	 * Path.startsWith compares whole name elements, so "/imp/t10" does not count as inside
	 * "/imp/t1".
	 */
	private static void requireInside(File baseDir, File dir) {
		Path basePath = baseDir.toPath().toAbsolutePath().normalize();
		Path dirPath = dir.toPath().toAbsolutePath().normalize();
		if (!dirPath.startsWith(basePath))
			throw new IllegalArgumentException("Invalid archive name, the folder " + dir.getPath()
					+ " is outside of " + baseDir.getPath());
	}

	/**
	 * Creates the particular representation for the specified archive object.
	 * Creates an index about its documents. The index is heavy dependent upon
	 * the archive object.
	 * 
	 * @param archive Where to save the index
	 * @throws IOException Error in the file system
	 * @throws PersistenceException Error in the database layer
	 */
	public void writeIndex(Archive archive) throws IOException, PersistenceException {

		/*
		 * Define file handler that will operate on disk
		 */
		File indexFileTmp = new File(getArchiveDirectory(archive), "index.xml.tmp");
		// createNewFile returns false when the file already exists, so a leftover index.xml.tmp
		// from an interrupted run stops the index from being written.
		boolean created = indexFileTmp.createNewFile();
		if (!created)
			throw new IOException("Cannot create file " + indexFileTmp.getAbsolutePath());
		/*
		 * Generate the index XML
		 */
		log.info("Generating index file index.xml");
		// The XML is written to the .tmp file first and then moved, so index.xml only appears once
		// it is complete.
		Index index = new Index(indexFileTmp);
		index.setArchive(archive);
		index.marshall();
		log.info("Index file index.xml completed");

		File indexFile = new File(getArchiveDirectory(archive), "index.xml");
		// FileUtils.moveFile throws if index.xml already exists, so an archive folder can be
		// indexed only once.
		FileUtils.moveFile(indexFileTmp, indexFile);
		indexFileTmp = new File(getArchiveDirectory(archive), "index.csv.tmp");
		created = indexFileTmp.createNewFile();
		if (!created)
			throw new IOException("Cannot create file " + indexFileTmp.getAbsolutePath());

		/*
		 * Generate the index CSV
		 */
		log.info("Generating index file index.csv");
		// try-with-resources closes the CSV writer before the move below, so the moved file is
		// fully flushed.
		try (IndexCSV csv = new IndexCSV(indexFileTmp, archive);) {
			csv.marshall();
		}
		log.info("Index file index.csv completed");

		indexFile = new File(getArchiveDirectory(archive), "index.csv");
		FileUtils.moveFile(indexFileTmp, indexFile);
	}

	/**
	 * Creates the particular representation for the specified archive object.
	 * Creates an index about its documents. The index is heavy dependent upon
	 * the archive object.
	 * 
	 * @param archive Where to save the index
	 * @param writer Writer where to write the index
	 * @throws IOException Error in the file system
	 * @throws PersistenceException Error in the database layer
	 */
	public void writeIndex(Archive archive, Writer writer) throws IOException, PersistenceException {
		// Writes to the caller's writer only; nothing is created in the archive directory.
		Index index = new Index(archive);
		index.marshall(writer);
	}

	/**
	 * Generates an html version of the index that can be searched through a
	 * browser.
	 * 
	 * @param archive The archive to be listed
	 * @throws IOException Error in the file system
	 */
	public void writeHtmlIndex(Archive archive) throws IOException {
		// Any exception, from templates, formatting or the database, is only logged here. The
		// caller never sees it and index.html may be left partial.
		try (Writer writer = new BufferedWriter(
				new PrintWriter(new File(getArchiveDirectory(archive), "index.html"), "UTF-8"), 4096);) {
			// retrieve the impex parameters for the html
			Object[] impexParams = getImpexParams(archive);
			String impexTemplate = ResourceUtil.readAsString("/templates/impex_template.html");
			// MessageFormat fills {0}..{11} of the template from the positions of impexParams.
			// Single quotes in the template are treated as MessageFormat quoting.
			String impexHtml = MessageFormat.format(impexTemplate, impexParams);
			writer.write(impexHtml);

			// now, cycle on the Archive entries
			for (Version version : archive.getEntries()) {
				Object[] docParams = getDocumentParams(version);
				String docTemplate = ResourceUtil.readAsString("/templates/document_template.html");
				String docHtml = MessageFormat.format(docTemplate, docParams);
				writer.write(docHtml);
			}
			// These closing tags end the table and body opened by the two templates, so they must
			// stay in step with the template markup.
			writer.write("\n            </tbody>");
			writer.write("\n           </table>");
			writer.write("\n         </td>");
			writer.write("\n       </tr>");
			writer.write("\n     </tbody>");
			writer.write("\n   </table>");
			writer.write("\n </body>");
			writer.write("\n</html>");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	/**
	 * Collects the parameters that will be inserted in the document table.
	 * 
	 * @param version The version to inspect
	 * @return The values array for the html template
	 * @throws PersistenceException Error in the database layer
	 */
	private Object[] getDocumentParams(Version version) throws PersistenceException {
		// SimpleDateFormat is not thread-safe, so a new instance is made per call instead of a
		// shared field.
		DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// The seven positions map to {0}..{6} of document_template.html: doc id, custom id, file
		// name, version, creation, size and path. Null strings become "".
		Object[] docParams = new Object[7];
		for (int i = 0; i < docParams.length; i++) {
			Object value = null;
			switch (i) {
			case 0:
				value = Long.toString(version.getDocId());
				break;
			case 1:
				value = StringUtils.trimToEmpty(version.getCustomId());
				break;
			case 2:
				value = StringUtils.trimToEmpty(version.getFileName());
				break;
			case 3:
				value = StringUtils.trimToEmpty(version.getVersion());
				break;
			case 4:
				value = version.getCreation() != null ? df1.format(version.getCreation()) : "";
				break;
			case 5:
				value = getFileSize(version);
				break;
			case 6:
				value = getPath(version);
				break;
			}
			docParams[i] = value;
		}
		return docParams;
	}

	/**
	 * Formats the file size of a version
	 * 
	 * @param version The version to inspect
	 * @return The file size in a human readable form
	 */
	private String getFileSize(Version version) {
		return StringUtils.isNotEmpty(Long.toString(version.getFileSize()))
				? FileUtil.getDisplaySize(version.getFileSize(), "en")
				: "";
	}

	/**
	 * Retrieves the path of a given version as a String
	 * 
	 * @param version The version to inspect
	 * @return The version path
	 * @throws PersistenceException Error in the database layer
	 */
	private String getPath(Version version) throws PersistenceException {
		// If File.separator is "/", folder path "/A/B" and file "x.pdf" give "docs/A/B/x.pdf".
		String path = new StringBuilder("docs").append(folderDao.computePathExtended(version.getFolderId()))
				.append(File.separator).append(version.getFileName()).toString();
		if (path.startsWith("//"))
			path = path.substring(2);
		else if (path.startsWith("/"))
			path = path.substring(1);
		// Collapses doubled separators produced when the computed folder path ends or starts with
		// "/".
		path = path.replace("//", "/");

		return path;
	}

	/**
	 * Collects archive info as the parameters for an html template
	 * 
	 * @param archive The archive to be inspected
	 * @return The values array for the html template
	 * @throws IOException Error in the file system
	 */
	private Object[] getImpexParams(Archive archive) throws IOException {
		ContextProperties context = new ContextProperties();
		// Positions 0..11 map to {0}..{11} of impex_template.html, in the order of the switch
		// below.
		Object[] impexParams = new Object[12];
		for (int i = 0; i < impexParams.length; i++) {
			Object value = null;
			switch (i) {
			case 0:
				value = Long.toString(archive.getId());
				break;
			case 1:
				value = archive.getName();
				break;
			case 2:
				value = context.getProperty("product.release");
				break;
			case 3:
				value = Index.PROGRAM_VERSION;
				break;
			case 4:
				// Type 0 gets the "default" label and every other type gets
				// "paperdematerialization", both in the JVM default locale.
				value = archive.getType() == 0 ? I18N.message("default", Locale.getDefault())
						: I18N.message("paperdematerialization", Locale.getDefault());
				break;
			case 5:
				value = FileUtil.getDisplaySize(archive.getSize(), "en");
				break;
			case 6:
				// Counts the archived ids stored in the database, not the in-memory archive
				// entries.
				value = Integer.toString(archiveDao.findArchivedIds(archive.getId()).size());
				break;
			case 7:
				value = archive.getCreatorName();
				break;
			case 8:
				value = archive.getCreation();
				break;
			case 9:
				value = archive.getCloserName();
				break;
			case 10:
				value = archive.getClosure();
				break;
			case 11:
				// A null or empty description is shown as "-".
				value = (!StringUtils.isEmpty(archive.getDescription())) ? archive.getDescription() : "-";
				break;
			}
			impexParams[i] = value;
		}
		return impexParams;
	}

	public void setConfig(ContextProperties config) {
		this.config = config;
	}

	/**
	 * Adds the specified document version to the archive. Add an opportune
	 * record in the history as well
	 * 
	 * @param archive The archive to update
	 * @param version The version to be added as entry
	 * @param user The current user
	 * @param sid Id of the current session
	 * @return true if insertion was successful
	 */
	public boolean addEntry(Archive archive, Version version, User user, String sid) {
		return addEntry(archive, version, user,
				I18N.message("archivecommentadded", user.getLocale(),
						new Object[] { version.getVersion(), archive.getName() }),
				sid);
	}

	/**
	 * Adds the specified document to the archive, with opportune entry comment.
	 * Add an opportune record in the history as well
	 * 
	 * @param archive The archive to update
	 * @param version The version to be added as entry
	 * @param user The current user
	 * @param comment The comment that will be recorded in the history entry.
	 * @param sid Id of the current session
	 * @return true if insertion was successful
	 */
	public boolean addEntry(Archive archive, Version version, User user, String comment, String sid) {
		// When archive.addEntry refuses the version, nothing is persisted and false is returned.
		// An exception below is logged, the entry taken out again and false returned.
		boolean added = archive.addEntry(version);
		if (added) {
			try {
				Document doc = documentDao.findById(version.getDocId());
				documentDao.initialize(doc);
				// exportStatus 1 marks the document as held by this archive. closeArchive and
				// delete reset it to 0.
				doc.setExportStatus(1);
				doc.setExportId(archive.getId());
				doc.setExportName(archive.getName());
				doc.setExportVersion(version.getVersion());

				documentDao.store(doc);

				added = true;

				// The history entry is written before the archive is stored. It is skipped
				// entirely when the run level disables saveHistory.
				createHistoryEntry(doc.getId(), user, DocumentEvent.EXPORTED.toString(), comment, sid);
				archiveDao.store(archive, true);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				archive.getEntries().remove(version);
				added = false;
			}
		}
		return added;
	}

	/**
	 * Removes an archive from the persistence layer
	 * 
	 * @param archiveId Identifier of the archive to be deleted
	 * @param user the requesting user
	 * @param comment the comment of the deletion
	 * @throws PersistenceException Error in the database layer
	 */
	public void delete(long archiveId, User user, String comment) throws PersistenceException {
		/*
		 * Update all corresponding documents
		 */
		documentDao.bulkUpdate("set exportStatus=0 where exportStatus=1 and exportId=" + archiveId, null);

		/*
		 * Now we can delete the archive
		 */
		archiveDao.delete(archiveId);
	}

	public void setArchiveDao(ArchiveDAO archiveDao) {
		this.archiveDao = archiveDao;
	}

	public void setDocumentDao(DocumentDAO documentDao) {
		this.documentDao = documentDao;
	}

	/**
	 * Saves the document history entry if the {@link RunLevel} configuration
	 * allows this.
	 * 
	 * @param docId The document that was manipulated
	 * @param user The user that triggered the action
	 * @param eventType Type of event that must be reported in the history entry
	 * @param reason Motivation of the action
	 * @param sid Session ID
	 * @throws PersistenceException Error in the database
	 */
	private void createHistoryEntry(long docId, User user, String eventType, String reason, String sid)
			throws PersistenceException {
		// When the saveHistory aspect is off, no lookup or write happens at all.
		if (!RunLevel.current().aspectEnabled("saveHistory"))
			return;

		DocumentHistory history = new DocumentHistory();
		history.setDocId(docId);

		// docId must refer to an existing document with a folder; the result is dereferenced
		// without a null check.
		Document doc = documentDao.findById(docId);
		history.setDocument(doc);
		history.setPath(folderDao.computePathExtended(doc.getFolder().getId()));

		history.setDate(new Date());
		history.setUser(user);
		history.setEvent(eventType);
		history.setComment(reason);

		if (sid != null)
			history.setSessionId(sid);

		// A failed history save is only a warning, so addEntry still goes on to store the archive.
		try {
			documentDao.saveDocumentHistory(doc, history);
		} catch (PersistenceException e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Closes the given archive and resets all enclosed documents export status
	 * 
	 * @param id Archive identifier
	 * @param user The closing user
	 * @throws PersistenceException Error in the database layer
	 */
	public void closeArchive(long id, User user) throws PersistenceException {
		Map<String, Object> params = new HashMap<>();
		// Status 1 marks the archive closed, stamped with the closing user and the current time.
		params.put("status", 1);
		params.put("closerId", user.getId());
		params.put("closerName", user.getFullName());
		params.put("closure", new Date());
		params.put("id", id);

		archiveDao.bulkUpdate("SET status = :status, closerId = :closerId, closerName = :closerName, "
				+ "closure = :closure where id = :id", params);

		Map<String, Object> params2 = new HashMap<>();
		params2.put("exportStatus", 0);
		params2.put("id", id);

		// Resets every document exported to this archive, whatever its current exportStatus.
		documentDao.bulkUpdate("SET exportStatus = :exportStatus where exportId = :id", params2);
	}

	public void setFolderDao(FolderDAO folderDao) {
		this.folderDao = folderDao;
	}

	public void setTenantDao(TenantDAO tenantDao) {
		this.tenantDao = tenantDao;
	}
}
