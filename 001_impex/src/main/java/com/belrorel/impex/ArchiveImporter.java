package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.task.Task;
import com.belrorel.core.task.TaskException;
import com.belrorel.i18n.I18N;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.io.ZipUtil;
import com.logicalobjects.jlicense.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * This is a task that performs the import of documents from a folders structure
 * that are described in an XML file.
 */
public class ArchiveImporter extends Task {

	private static final String INDEX_XML = "index.xml";

	private static final String INDEX_ZIP = "index.zip";

	public static final String NAME = "ArchiveImporter";

	@Resource(name = "TenantDAO")
	private TenantDAO tenantDao;

	@Resource(name = "ArchiveDAO")
	private ArchiveDAO archiveDao;

	@Resource(name = "ArchiveManager")
	private ArchiveManager archiveManager;

	@Resource(name = "DocumentManager")
	private DocumentManager documentManager;

	@Resource(name = "ArchiveCacheManager")
	private ArchiveCacheManager cacheManager;

	@Resource(name = "DocumentDAO")
	private DocumentDAO documentDao;

	@Resource(name = "FolderDAO")
	private FolderDAO folderDao;

	// The documents count
	private long importCount = 0;

	// The number of imported documents
	private long imported = 0;

	// The number of updated documents
	private long updated = 0;

	// The number of errors in the import process
	private long errors = 0;

	protected String defaultOwner = "_impex";

	public String getDefaultOwner() {
		return defaultOwner;
	}

	public ArchiveDAO getArchiveDao() {
		return archiveDao;
	}

	public void setArchiveDao(ArchiveDAO archiveDao) {
		this.archiveDao = archiveDao;
	}

	public ArchiveManager getArchiveManager() {
		return archiveManager;
	}

	public void setArchiveManager(ArchiveManager archiveManager) {
		this.archiveManager = archiveManager;
	}

	public DocumentManager getDocumentManager() {
		return documentManager;
	}

	public void setDocumentManager(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}

	public ArchiveCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(ArchiveCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public ArchiveImporter() {
		super(NAME);
		log = LoggerFactory.getLogger(ArchiveImporter.class);
	}

	@Override
	public boolean isIndeterminate() {
		return false;
	}

	@Override
	public boolean isConcurrent() {
		return false;
	}

	public long getImported() {
		return imported;
	}

	public long getUpdated() {
		return updated;
	}

	public long getErrors() {
		return errors;
	}

	/**
	 * Step total for the progress bar: each archive adds its document count plus three steps
	 * (verify, index, finalize). Example: archives of 10 and 5 documents give 13 + 8 = 21 steps
	 * and an importCount of 15.
	 */
	private long count() throws PersistenceException {
		long count = 0;
		// Same selection as importArchives, so the step total covers the archives it processes.
		Collection<Archive> archives = archiveDao.findByModeAndStatus(0, 0, null);
		for (Archive archive : archives) {
			long docsCount = archive.getSize();
			// A stored size of 0 makes the index be read again. An archive with no index file
			// keeps 0.
			if (docsCount == 0)
				docsCount = updateSizeAndType(archive);
			
			count += docsCount;
			importCount += docsCount;

			// add the per-archive steps
			count++;
			count++;
			count++;
		}
		return count;
	}

	@Override
	protected void runTask() throws TaskException {
		log.info("Start importing of all archives");
		// Counters restart on every run. count() then adds to importCount and may add to errors.
		imported = 0;
		updated = 0;
		errors = 0;
		importCount = 0;
		try {
			// Compute the number of the steps.
			size = count();
			log.info("Found a total of {} documents", importCount);

			importArchives();
		} catch (PersistenceException e) {
			throw new TaskException(e.getMessage(), e);
		} finally {
			log.info("Import finished");
			log.info("Imported documents: {}", imported);
			log.info("Updated Documents: {}", updated);
			log.info("Errors: {}", errors);
		}
	}

	@Override
	protected String prepareReport(Locale locale) {
		StringBuilder sb = new StringBuilder();
		sb.append(I18N.message("importeddocs", locale) + ": ");
		sb.append(imported);
		sb.append("\n");
		sb.append(I18N.message("updateddocs", locale) + ": ");
		sb.append(updated);
		sb.append("\n");
		sb.append(I18N.message("errors", locale) + ": ");
		sb.append(errors);

		return sb.toString();
	}

	/**
	 * Executes the importing of all the archives waiting to be imported.
	 * 
	 * @throws PersistenceException something went wrong
	 */
	public void importArchives() throws PersistenceException {
		// Abort if the feature is not enabled
		if (!LicenseManager.getInstance().isEnabled("Feature_4")) {
			// Nothing is imported and no archive status changes.
			log.error("Feature not enabled, exit building");
			return;
		}

		imported = 0;
		updated = 0;
		// Errors of the count phase must not stop the first archive
		errors = 0;

		// Retrieve all the archives in import mode with status 0
		Collection<Archive> archives = archiveDao.findByModeAndStatus(0, 0, null);

		log.info("Found {} archives to import", archives.size());

		for (Archive archive : archives) {
			// Interruption is honoured only between archives.
			if (interruptRequested)
				break;

			// Retrieve the import/export directory of the archive tenant
			Tenant tenant = tenantDao.findById(archive.getTenantId());

			log.info("Process archive {}", archive.getName());

			try {
				importArchive(archive);

				// Only an archive with no counted error gets status 2 and its import entry
				// deleted; otherwise it gets status 4.
				if (errors == 0L) {
					// Update the archive status on the database
					log.info("Set the {} as finalized", archive.getName());
					archive.setStatus(2);
					archiveDao.store(archive, false);

					// Removes the tenant's import entry named <name>.archive.<id>.
					FileUtil.strongDelete(new File(
							ImpexServiceImpl.getImportDirectory(tenant.getName()).getPath() + File.separator
									+ archive.getName() + ".archive." + archive.getId()));

					// The import process finished
					next();
				} else {
					// There are errors,archive import cannot be completed
					archive.setStatus(4);
					archiveDao.store(archive, false);
					// errors counts the failures of the current archive; resetting it lets the
					// next archive be finalized.
					errors = 0;
					log.error("Unable to finalize archive {}, because some errors occurred.", archive.getName());
				}
			} catch (Exception e) {
				// A failure marks the archive as failed, like counted errors do.
				log.error("Unable to process archive {}", archive.getName(), e);
				archive.setStatus(4);
				archiveDao.store(archive, false);
				errors = 0;
			}
		}
	}

	/**
	 * Package-private access to next() for classes in this package.
	 */
	void following() {
		super.next();
	}

	/**
	 * Fully imports one archive
	 * 
	 * @param archive The archive to import
	 * 
	 * @throws IOException Input/Output error
	 * @throws PersistenceException Error in the database
	 * @throws ParserConfigurationException Error in the parsing of the index file
	 * @throws SAXException Error in the parsing of the index file
	 */
	private void importArchive(Archive archive) throws IOException, PersistenceException, ParserConfigurationException,
			SAXException {

		// Retrieve the import/export directory of the archive tenant
		Tenant tenant = tenantDao.findById(archive.getTenantId());

		// Archive folder
		File archiveDir = getArchiveManager().getArchiveDirectory(archive);
		if (!archiveDir.exists()) {
			log.error("The archive directory not exists");
			errors++;
			// to compensate for missing indexing ( and for the missing finalizing step)
			setProgress(getProgress() + 1 + archive.getSize());
			return;
		}

		log.info("Initialize the archive {}", archive.getName());
		archiveDao.initialize(archive);

		log.info("Verify the archive");
		boolean valid = true;
		ArchiveVerifier verifier = null;
		// Only type 0 archives are verified. For other types, valid stays true and verifier stays
		// null.
		if (archive.getType() == 0) {
			log.info("The archive is 'Default'");
			verifier = ArchiveVerifier.getInstance(archiveDir);
			valid = verifier.verify();
		}

		if (!valid) {
			log.error("The archive is not valid");
			errors++;
			// Skips the archive's remaining steps as in the missing-directory case. An archive of
			// 10 documents moves progress by 11.
			setProgress(getProgress() + 1 + archive.getSize());
			for (String line : verifier.getReport())
				log.warn(line);
			return;
		} else {
			log.info("The archive is valid");
		}

		next();

		// Errors counted earlier for this archive also stop it here, before status 1 is stored.
		if (errors > 0)
			return;

		// Once status 1 is stored, the archive no longer matches the mode 0, status 0 query, so a
		// later exception leaves it in this status.
		archive.setStatus(1);
		archiveDao.store(archive, false);
		log.info("The archive {} has been closed", archive.getName());

		Index index = null;
		IndexImportHandler handler = null;

		// Prepare the handler to incorporate documents metadata
		if (archive.getImportTemplate() == 1) {
			// Initialize handler to look for templates and custom fields for recognition

			TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
			List<Template> allTemplates = templateDao.findAll(archive.getTenantId());

			Map<String, Template> templates = new HashMap<>();
			for (Template template : allTemplates) {
				// Templates are keyed by name, so a later duplicate name replaces an earlier one.
				templates.put(template.getName(), template);
			}

			handler = new IndexImportHandler(archive, this, templates, folderDao.findWorkspaces(archive.getTenantId()),
					tenant);
		} else if (archive.getImportTemplate() == 0) {
			// Initialize handler to ignore templates and custom fields
			handler = new IndexImportHandler(archive, this, null, folderDao.findWorkspaces(archive.getTenantId()),
					tenant);
		}

		// Reached when the import template setting is neither 0 nor 1.
		if (handler == null) {
			log.error("Unable to initialize the handler for the index file");
			errors++;
			setProgress(getProgress() + 1 + archive.getSize());
			return;
		}

		log.info("Initialize the index");
		index = initializeIndex(archive, archiveDir, index, handler);

		// Also null for archives whose type is not 0, since initializeIndex loads nothing for
		// them.
		if (index == null) {
			log.error("Unable to read the index file");
			errors++;
			// to compensate for missing indexing steps
			setProgress(getProgress() + 1 + archive.getSize());
			return;
		}

		next();
	}

	/**
	 * Initializes the index starting from the XML file
	 * 
	 * @param archive The archive to import
	 * @param archiveDir The folder of the archive
	 * @param index The Index descriptor
	 * @param handler The SAX handler
	 * 
	 * @return the Index descriptor
	 * 
	 * @throws IOException Input/Output error
	 * @throws ParserConfigurationException Error in the parsing of the index file
	 * @throws SAXException Error in the parsing of the index file
	 */
	private Index initializeIndex(Archive archive, File archiveDir, Index index, IndexImportHandler handler)
			throws IOException, ParserConfigurationException, SAXException {
		// Load the index descriptor
		if (archive.getType() == 0) {
			// The zipped index is preferred over index.xml. If neither exists, the read below
			// throws an IOException.
			if (new File(archiveDir, INDEX_ZIP).exists()) {
				try (ZipUtil zipUtil = new ZipUtil();) {
					index = new Index(zipUtil.getEntryBytes(new File(archiveDir, INDEX_ZIP), INDEX_XML), handler);
				}
			} else {
				index = new Index(FileUtils.readFileToByteArray(new File(archiveDir, INDEX_XML)), handler);
			}
		}
		return index;
	}

	public void setDefaultOwner(String owner) {
		this.defaultOwner = owner;
	}

	public DocumentDAO getDocumentDao() {
		return documentDao;
	}

	public void setDocumentDao(DocumentDAO documentDao) {
		this.documentDao = documentDao;
	}

	public Logger getLog() {
		return log;
	}

	public void setImported(long imported) {
		this.imported = imported;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	/**
	 * Updates the size and the type of an archive retrieving them from the index
	 * descriptor
	 * 
	 * @param archive The archive to update
	 * 
	 * @return the number of documents in the archive
	 * 
	 * @throws PersistenceException Error in the database
	 */
	public long updateSizeAndType(Archive archive) throws PersistenceException {
		log.info("Get the total number of documents into the archive {}", archive.getName());
		IndexHeaderHandler handler = new IndexHeaderHandler();
		Index index = null;
		File indexFileZip = null;
		File rootDir = getArchiveManager().getArchiveDirectory(archive);
		try (ZipUtil zipUtil = new ZipUtil();) {

			if (new File(rootDir, INDEX_ZIP).exists()) {
				// Let's consider the zip version first
				indexFileZip = new File(rootDir, INDEX_ZIP);
				index = new Index(zipUtil.getEntryBytes(indexFileZip, INDEX_XML), handler);
			} else if (new File(rootDir, INDEX_XML).exists()) {
				// Otherwise use the plain XML version
				index = new Index(FileUtils.readFileToByteArray(new File(rootDir, INDEX_XML)), handler);
			}

			// Store the size and the type of the archive
			archiveDao.initialize(archive);
			// With no index file the size is stored as 0, so count() reads the index again on the
			// next run.
			archive.setSize(index != null ? index.getCount() : 0);
			archive.setType(handler.getType());
			this.archiveDao.store(archive, false);

		} catch (Exception e) {
			log.error("Error retrieving the documents count of the archive {}", archive.getName());
			log.error(e.getMessage(), e);
			errors++;
		}
		// Returns 0 when the index is missing or could not be read.
		return index != null ? index.getCount() : 0;
	}
	public void setFolderDao(FolderDAO folderDao) {
		this.folderDao = folderDao;
	}

	public void setTenantDao(TenantDAO tenantDao) {
		this.tenantDao = tenantDao;
	}
}
