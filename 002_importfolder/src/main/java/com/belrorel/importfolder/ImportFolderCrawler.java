/*
 * Runs as a task that brings files from configured import folders into the document repository.
 * runTask resets the counters, sets the progress total from count(), then calls
 * crawlImportFolders. That method walks the enabled folders the licence allows and passes each one
 * to crawlImportFolder. crawlImportFolder either delegates to an index-file import, or lists files
 * through a provider-specific CrawlerHelper, builds the target folder skeleton and imports or
 * updates each file. A per-folder cache keyed by relative path stores when each file was last
 * imported and which document it became, so later runs only reimport files modified since then.
 * The instance counters imported, updated and errors are fed by afterDocumentImported and onError
 * and read by prepareReport.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.automation.Automation;
import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.security.authorization.PermissionException;
import com.belrorel.core.security.user.User;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.core.task.Task;
import com.belrorel.i18n.I18N;
import com.belrorel.importfolder.ImportFolderCache.CacheEntry;
import com.belrorel.util.Context;
import com.belrorel.util.exception.SkipException;
import com.belrorel.util.io.FileUtil;
import com.logicalobjects.jlicense.license.LicenseManager;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * This task looks for new files in the import folder.
 */
public class ImportFolderCrawler extends Task {

	/**
	 * Task name handed to the superclass constructor.
	 */
	public static final String NAME = "ImportFolderCrawler";

	@Resource(name = "ImportFolderCacheManager")
	private ImportFolderCacheManager cacheManager;

	@Resource(name = "DocumentDAO")
	private DocumentDAO documentDao;

	@Resource(name = "SequenceDAO")
	private SequenceDAO sequenceDao;

	@Resource(name = "ImportFolderDAO")
	private ImportFolderDAO importFolderDao;

	@Resource(name = "ImportFolderHistoryDAO")
	private ImportFolderHistoryDAO importFolderHistoryDao;

	/**
	 * Run counter, reset at the start of runTask and crawlImportFolders and read by prepareReport;
	 * imported and updated grow in afterDocumentImported, errors grows in onError.
	 */
	private long imported = 0L;

	private long updated = 0L;

	private long errors = 0L;

	/**
	 * Tallies of enabled remote folders (provider other than "file") and local folders, built by
	 * count() and only used for logging.
	 */
	private int remoteCount = 0;

	private int localCount = 0;

	/**
	 * Entries handled in the folder being crawled; reset per folder, advanced once per source
	 * file, and compared with the folder's batch size both to stop early and to top up progress.
	 */
	private long currentImportFolderCount = 0L;

	/**
	 * Username that owns imported documents and created folders; it is looked up again on every
	 * crawlImportFolder and prepareFolder call.
	 */
	protected String defaultOwner = "_importfolder";

	/**
	 * Sequence advanced once per imported or updated document, keyed by import folder id and
	 * tenant.
	 */
	public static final String COUNTER_SEQUENCE = "ifcounter";

	public ImportFolderCrawler() {
		super(NAME);
		// Replaces the inherited logger so messages are attributed to this class.
		log = LoggerFactory.getLogger(ImportFolderCrawler.class);
	}

	public ImportFolderCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(ImportFolderCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public DocumentDAO getDocumentDao() {
		return documentDao;
	}

	public void setDocumentDao(DocumentDAO documentDao) {
		this.documentDao = documentDao;
	}

	/**
	 * Crawl the Import Folders
	 */
	public void crawlImportFolders() {
		// isFeatureEnabled returns true when neither licence feature is on, so this branch ends
		// the crawl when no provider type is licensed.
		if (isFeatureEnabled()) {
			log.error("Feature not enabled, exit crawling");
			return;
		}

		errors = 0L;
		imported = 0L;
		updated = 0L;
		// Only folders stored with enabled='1' come back; a failed query yields an empty
		// collection and nothing is crawled.
		Collection<ImportFolder> importFolders = getImportFolders();

		log.info("Found {} folders to import: {} remote and {} local", importFolders.size(), getRemoteCount(),
				getLocalCount());

		for (ImportFolder importFolder : importFolders) {
			// Interruption is checked between folders; a folder already in progress stops at the
			// per-file check in processSourceFiles.
			if (interruptRequested) {
				break;
			}

			boolean skip = false;
			if (importFolder.getEnabled() < 1)
				skip = true;

			/*
			 * If the feature is not available, skip remote import folders
			 */
			if (!LicenseManager.getInstance().isEnabled("Feature_1") && !"file".equals(importFolder.getProvider()))
				skip = true;

			/*
			 * If the feature is not available, skip local import folders
			 */
			if (!LicenseManager.getInstance().isEnabled("Feature_61") && "file".equals(importFolder.getProvider()))
				skip = true;

			if (skip)
				continue;

			// Feature_1 governs remote providers and Feature_61 the "file" provider, so a folder
			// reaches this call only if its own provider type is licensed.
			processImportFolder(importFolder);
		}
	}

	private void processImportFolder(ImportFolder importFolder) {
		log.info("Process folder {}", importFolder.getDisplayUrl());
		try {
			crawlImportFolder(importFolder);
		} catch (Exception e) {
			log.error("Unable to process folder {}", importFolder.getDisplayUrl());
			log.error(e.getMessage(), e);
		} finally {
			// Tops up progress by the unused part of the batch, so a folder that stops early or
			// fails still accounts for its full batch estimate from count(). Example: batch 100
			// with 30 files handled adds 70 here.
			if (currentImportFolderCount < importFolder.getBatch())
				setProgress(getProgress() + (importFolder.getBatch() - currentImportFolderCount));
		}
	}

	private Collection<ImportFolder> getImportFolders() {
		Collection<ImportFolder> importFolders = new ArrayList<ImportFolder>();
		try {
			importFolders = importFolderDao.findByWhere("_entity.enabled='1'", null, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}
		return importFolders;
	}

	/**
	 * Returns true only when both Feature_1 and Feature_61 are disabled; the caller treats true as
	 * the signal to stop.
	 */
	private boolean isFeatureEnabled() {
		if (LicenseManager.getInstance().isEnabled("Feature_1") || LicenseManager.getInstance().isEnabled("Feature_61"))
			return false;
		else
			return true;
	}

	private void crawlImportFolder(final ImportFolder importFolder) throws IOException, PersistenceException {
		// Reset before any early return, so the progress top-up in processImportFolder uses this
		// folder's count and not the previous one's.
		currentImportFolderCount = 0L;

		// A null helper means the provider has no implementation; nothing is imported, and
		// processImportFolder still adds the whole batch to progress.
		CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, this);

		if (helper == null) {
			log.error("Implementation not found for provider {}", importFolder.getProvider());
			return;
		}

		// The owner is passed unchanged to every helper call below.
		User owner = userDao.findByUsername(defaultOwner);

		/*
		 * Verify if there is the index file to import
		 */
		boolean importFromIndex = checkExistenceIndexFile(helper);

		/*
		 * If an import index exists, all of the documents will be imported
		 * using that index
		 */
		if (importFromIndex) {
			// Index import failures are only logged; the method returns either way, so a folder
			// with an index is never listed file by file.
			try {
				helper.importUsingIndex(this);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			return;
		}

		/*
		 * Prepare the folders structure under the root folder corresponding to
		 * the config directory
		 */

		ImportFolderCache cache = cacheManager.getCache(importFolder.getId());

		// Retrieve files and folders
		List<Object> sourceFiles = new ArrayList<Object>();
		// The helper fills the folder and file lists, receiving the folder depth, the batch size
		// and the cache.
		List<Object> sourceFolders = new ArrayList<Object>();
		// A listing failure is logged, and whatever was gathered before it is still processed.
		try {
			helper.list(null, importFolder.getDepth(), sourceFolders, sourceFiles, importFolder.getBatch(), cache);
			log.info("Listed {} files inside the tree {}", sourceFiles.size(), importFolder.getPath());
		} catch (Exception t) {
			log.error(t.getMessage(), t);
		}

		// importFromIndex is always false here because the index branch already returned, so the
		// skeleton depends only on the import-empty setting.
		createFoldersSkeleton(importFolder, helper, importFromIndex, sourceFolders);

		processSourceFiles(sourceFiles, importFolder, helper, owner, cache);
	}

	/*
	 * Loops over source files to import them as documents
	 */
	private void processSourceFiles(List<Object> sourceFiles, ImportFolder importFolder, CrawlerHelper helper,
			User owner, ImportFolderCache cache) {
		for (Object sourceFile : sourceFiles) {
			// Checked before each file, so at most batch files are handled per run; the finally
			// below counts a file even when its import failed or was skipped.
			if (interruptRequested || currentImportFolderCount >= importFolder.getBatch()) {
				log.info("Reached {} processed entries in import folder {}", importFolder.getBatch(),
						importFolder.getDisplayUrl());
				break;
			}

			try {
				log.debug("Inspecting file {}", sourceFile);
				processSourceFile(sourceFile, importFolder, helper, owner, cache);
			} catch (Exception t) {
				log.error(t.getMessage(), t);
			} finally {
				currentImportFolderCount++;
				// next() is called once per file, including failed and skipped ones.
				next();
			}
		}
	}

	/*
	 * Imports/reimports a single source file
	 */
	private void processSourceFile(Object sourceFile, ImportFolder importFolder, CrawlerHelper helper, User owner,
			ImportFolderCache cache) throws PersistenceException, IOException {
		// The helper's relative path keys both the cache lookup and the choice of target folder.
		String sourceRelativePath = helper.getPath(sourceFile);

		// The target folder is created before the cache check, so it exists even when the file
		// turns out unchanged.
		Folder parentFolder = prepareDocumentTargetFolder(importFolder, sourceRelativePath);

		// A cached file is reimported only if it was modified after the recorded import time.
		// Example: cached 10:00 and modified 10:05 gives compareTo < 0, so it is reimported;
		// modified 09:59 does nothing and logs nothing.
		if (cache.get(sourceRelativePath) != null) {
			CacheEntry entry = cache.get(sourceRelativePath);
			Date lastImported = entry.getDate();

			if (lastImported.compareTo(helper.getLastModified(sourceFile)) < 0) {
				reimportExistingDocument(sourceFile, sourceRelativePath, parentFolder, importFolder, helper, owner,
						cache, entry);
			}
		} else {
			processSourceFileNotInCache(sourceFile, sourceRelativePath, parentFolder, importFolder, helper, owner,
					cache);
		}
	}

	/*
	 * Updates an existing document
	 */
	private void reimportExistingDocument(Object sourceFile, String sourceRelativePath, Folder parentFolder,
			ImportFolder importFolder, CrawlerHelper helper, User owner, ImportFolderCache cache, CacheEntry entry)
			throws PersistenceException {
		// If the cached id no longer finds a document, the file is imported as new (flag false).
		Document document = documentDao.findById(entry.getDocId());

		try {
			if (document != null) {
				// The new-version policy checks the file in onto the existing document, which must
				// be unlocked; any other policy calls importFile with the flag true.
				if (importFolder.getUpdatePolicy() == ImportFolder.POLICY_NEW_VERSION) {
					if (document.getStatus() != AbstractDocument.DOC_UNLOCKED)
						throw new PermissionException(
								String.format("The document %s is locked or checked out", document.getFileName()));
					helper.checkinFile(sourceFile, entry.getDocId(), owner);
				} else {
					document = helper.importFile(sourceFile, parentFolder, owner, true);
				}
			} else {
				document = helper.importFile(sourceFile, parentFolder, owner, false);
			}

			/*
			 * Delete the source file if so configured
			 */
			deleteImportedFile(sourceFile, sourceRelativePath, helper, importFolder);

			/*
			 * Update the cache
			 */
			cache.put(new CacheEntry(sourceRelativePath, new Date(), document.getId()));
		} catch (Exception e) {
			// Any failure, including the lock check, goes to onError and leaves the cache entry
			// unchanged, so the file is tried again on later runs while it is still newer than the
			// cached date.
			onError(importFolder, document, sourceRelativePath, e);
		}
	}

	/**
	 * Handles a file with no cache entry: it looks for a non-deleted document with the same file
	 * name in the target folder, updates it if the file is newer, and imports a new document if
	 * none exists.
	 */
	private void processSourceFileNotInCache(Object sourceFile, String sourceRelativePath, Folder parentFolder,
			ImportFolder importFolder, CrawlerHelper helper, User owner, ImportFolderCache cache) {
		Document document = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("folderId", parentFolder.getId());
			params.put("fileName", helper.getName(sourceFile));
			// Only id, date, status and file name are mapped, which is all the checks below read;
			// rows with ld_deleted other than 0 are excluded.
			List<Document> docs = documentDao.query(
					"select ld_id, ld_date, ld_status, ld_filename from ld_document where ld_deleted=0 and ld_folderid = :folderId and ld_filename = :fileName ",
					params, new RowMapper<Document>() {
						@Override
						public Document mapRow(ResultSet rs, int rowNum) throws SQLException {
							Document doc = new Document();
							doc.setId(rs.getLong(1));
							doc.setDate(rs.getTimestamp(2));
							doc.setStatus(rs.getInt(3));
							doc.setFileName(rs.getString(4));
							return doc;
						}
					}, null);

			/*
			 * Verify if there is a document with the same name in the same
			 * folder
			 */
			if (!docs.isEmpty()) {
				// If several documents share the name, only the first returned row is considered.
				document = docs.iterator().next();
				// Locked or checked-out documents are left untouched; the PermissionException ends
				// up in onError.
				if (document.getStatus() != AbstractDocument.DOC_UNLOCKED)
					throw new PermissionException(
							String.format("The document %s is locked or checked out", document.getFileName()));

				// round the modification dates
				GregorianCalendar cal = new GregorianCalendar();
				// Milliseconds are cleared on both dates, so times that differ only below one
				// second count as equal and lead to a skip. Example: document 10:00:00.900 and
				// file 10:00:00.100 both become 10:00:00, which is not before, so the file is
				// skipped.
				cal.setTime(document.getDate());
				cal.set(GregorianCalendar.MILLISECOND, 0);
				Date documentDate = cal.getTime();
				cal.setTime(helper.getLastModified(sourceFile));
				cal.set(GregorianCalendar.MILLISECOND, 0);
				Date fileDate = cal.getTime();

				if (documentDate.before(fileDate)) {
					if (importFolder.getUpdatePolicy() == ImportFolder.POLICY_NEW_VERSION)
						helper.checkinFile(sourceFile, document.getId(), owner);
					else {
						document = helper.importFile(sourceFile, parentFolder, owner, true);
					}
				} else {
					// A file that is not newer throws SkipException, which is logged at info level
					// only; no cache entry is written, so this name lookup repeats on later runs.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					throw new SkipException(String.format(
							"The document %s dated %s is newer than file %s dated %s", document
									.getFileName(), df.format(documentDate), sourceRelativePath, df.format(fileDate)));
				}
			} else {
				document = helper.importFile(sourceFile, parentFolder, owner, false);
			}

			// The entry stores the import time, not the file's modification time, and it is
			// written before deleteImportedFile runs.
			cache.put(new CacheEntry(sourceRelativePath, new Date(), document.getId()));

			/*
			 * Delete the source file if so configured
			 */
			deleteImportedFile(sourceFile, sourceRelativePath, helper, importFolder);

		} catch (SkipException e) {
			log.info(e.getMessage());
		} catch (Exception e) {
			onError(importFolder, document, sourceRelativePath, e);
		}
	}

	private void deleteImportedFile(Object sourceFile, String sourceRelativePath, CrawlerHelper helper,
			ImportFolder importFolder) {
		// Deletion happens only when delImport is 1; a failed delete is logged as a warning and is
		// not counted as an error.
		if (importFolder.getDelImport() == 1) {
			boolean deleted = helper.deleteFile(sourceFile);
			if (deleted)
				log.warn("Deleted file: {}", sourceRelativePath);
			else
				log.warn("Unable to delete file: {}", sourceRelativePath);
		}
	}

	/*
	 * Prepares the descendant folder where to import the file
	 */
	private Folder prepareDocumentTargetFolder(ImportFolder importFolder, String sourceRelativePath)
			throws PersistenceException {
		// The target directory is the part before the last slash, prefixed by "/". Example:
		// "a/b/c.pdf" gives "/a/b"; "c.pdf" and "/c.pdf" (slash at index 0) both give "/".
		String dir = "/";
		int lastSlash = sourceRelativePath.lastIndexOf("/");
		if (lastSlash > 0)
			dir += sourceRelativePath.substring(0, lastSlash);
		return prepareFolder(importFolder, dir);
	}

	/*
	 * Creates the folders skeleton
	 */
	private void createFoldersSkeleton(ImportFolder importFolder, CrawlerHelper helper, boolean importFromIndex,
			List<Object> folders) {
		// Prepare the folders first if required
		if (importFolder.getImportEmpty() == 1 && !importFromIndex) {
			// Runs only when importEmpty is 1; each listed folder path is recreated under the
			// target folder, and a failure for one folder is ignored.
			for (Object fld : folders)
				try {
					prepareFolder(importFolder, helper.getPath(fld));

					// The counter is not advanced while folders are prepared, so this stops only
					// on interruption or when the batch is zero or less; at least one folder is
					// prepared first.
					if (interruptRequested || currentImportFolderCount >= importFolder.getBatch()) {
						log.info("Reached {} processed entries in import folder {}", importFolder.getBatch(),
								importFolder.getDisplayUrl());
						break;
					}
				} catch (Exception e) {
					// ignore and go on with the next folder
				}
		}
	}

	/*
	 * Check if the index file exists and in this case needs to be used
	 */
	private boolean checkExistenceIndexFile(CrawlerHelper helper) {
		// An index counts as present when importDocumentsCount returns zero or more; a negative
		// result or an exception means normal crawling.
		boolean importFromIndex = false;
		int indexCount = 0;
		try {
			indexCount = helper.importDocumentsCount();
			if (indexCount >= 0) {
				importFromIndex = true;
				log.info("Index file index.xml or index.csv found");
				log.info("{} documents declared in the header of the index file", indexCount);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return importFromIndex;
	}

	/**
	 * This routine applies the automation script before the document is
	 * imported
	 */
	public static void beforeDocumentImported(ImportFolder importFolder, AbstractDocument document,
			String originalPath, DocumentHistory transaction) {
		// Runs only when the folder has a before-import script; the script receives the folder,
		// the document, the original path and the history transaction under those four keys.
		if (StringUtils.isNotEmpty(importFolder.getAutomation())) {
			Map<String, Object> dictionary = new HashMap<String, Object>();
			dictionary.put("importFolder", importFolder);
			dictionary.put("document", document);
			dictionary.put("path", originalPath);
			dictionary.put("event", transaction);

			Automation script = new Automation("importfolder", importFolder.getLocale(), importFolder.getTenantId());
			script.evaluate(importFolder.getAutomation(), dictionary);
		}
	}

	/**
	 * This routine applies the automation script once the document has been
	 * imported
	 */
	public void afterDocumentImported(ImportFolder importFolder, Document document, String originalPath,
			boolean newFile) {
		// newFile picks which counter grows; the sequence below advances in both cases.
		if (newFile)
			imported++;
		else
			updated++;

		/*
		 * Update the import folder counter
		 */
		sequenceDao.next(COUNTER_SEQUENCE, importFolder.getId(), importFolder.getTenantId());

		log.debug("Imported/Updated document {} from {}", document, originalPath);

		// The history object is created even when recording is off, because the after-import
		// script receives it as "event" anyway, unfilled in that case.
		ImportFolderHistory history = new ImportFolderHistory();
		if (importFolder.getRecordHistory() == 1) {
			history.setTenantId(importFolder.getTenantId());
			history.setImportFolderId(importFolder.getId());
			history.setEvent(newFile ? "event.importfolder.imported" : "event.importfolder.updated");
			history.setPathOld(FileUtil.getPath(originalPath));
			history.setFilenameOld(FileUtil.getName(originalPath));

			try {
				// History is stored only for a non-null document; a store failure is logged as a
				// warning and the import still counts.
				if (document != null)
					importFolderHistoryDao.store(history, document);
			} catch (Exception e) {
				log.warn("Cannot save history for document {} from import folder {}", document.getFileName(),
						importFolder.getDisplayUrl(), e);
			}
		}

		// The after-import script gets the same four keys as the before-import one, with the
		// import history as "event".
		if (StringUtils.isNotEmpty(importFolder.getAutomationAfter())) {
			Map<String, Object> dictionary = new HashMap<String, Object>();
			dictionary.put("importFolder", importFolder);
			dictionary.put("document", document);
			dictionary.put("path", originalPath);
			dictionary.put("event", history);

			Automation script = new Automation("importfolder-after", importFolder.getLocale(),
					importFolder.getTenantId());
			script.evaluate(importFolder.getAutomationAfter(), dictionary);
		}

	}

	/**
	 * Invoked when an error occurs
	 */
	public void onError(ImportFolder importFolder, Document document, String originalPath, Throwable error) {
		// errors grows on every call, whether or not history is recorded.
		errors++;
		log.error("Error importing {}", originalPath);
		log.error(error.getMessage(), error);

		// Error history is written only when recordHistory is 1.
		if (importFolder.getRecordHistory() != 1)
			return;

		ImportFolderHistory history = new ImportFolderHistory();
		history.setTenantId(importFolder.getTenantId());
		history.setImportFolderId(importFolder.getId());
		history.setEvent("event.importfolder.error");
		history.setPathOld(FileUtil.getPath(originalPath));
		history.setFilenameOld(FileUtil.getName(originalPath));
		// The message is cut to at most 4000 characters; StringUtils.abbreviate ends cut text with
		// "...".
		history.setComment(StringUtils.abbreviate(error.getMessage(), 4000));

		try {
			// Without a document no error row is stored, even when recording is on.
			if (document != null)
				importFolderHistoryDao.store(history, document);
		} catch (Exception e) {
			log.warn("Cannot save history for document {} from import folder {}", document.getFileName(),
					importFolder.getDisplayUrl(), e);
		}
	}

	/**
	 * Resolves dirPath beneath the folder's target folder through createPath, with rights
	 * inherited when inheritRights is 1, and records the default owner as the transaction user;
	 * returns null if the target folder is not found.
	 */
	protected Folder prepareFolder(ImportFolder importFolder, String dirPath) throws PersistenceException {
		FolderHistory transaction = new FolderHistory();
		User owner = userDao.findByUsername(defaultOwner);
		transaction.setUser(owner);
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		Folder folder = folderDao.findFolder(importFolder.getTargetFolderId());
		Folder f = null;
		if (folder != null) {
			f = folderDao.createPath(folder, dirPath, importFolder.getInheritRights() == 1, transaction);
		}
		log.debug("Prepared folder {}", dirPath);
		return f;
	}

	@Override
	public boolean isIndeterminate() {
		// Progress is determinate, measured against the size set from count().
		return false;
	}

	@Override
	public boolean isConcurrent() {
		// The task does not run alongside another instance of itself.
		return false;
	}

	/**
	 * Estimates the total entries for progress: each enabled folder adds its index count when one
	 * is reported, otherwise its batch size. Unlike the crawl, this uses findAll and does not
	 * apply the licence checks.
	 */
	private long count() {
		long count = 0;
		Collection<ImportFolder> importFolders = new ArrayList<ImportFolder>();
		try {
			importFolders = importFolderDao.findAll();
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}

		for (ImportFolder importFolder : importFolders) {
			if (importFolder.getEnabled() < 1)
				continue;

			/*
			 * If there exists the index file, the expected number of files to
			 * be imported is extracted from it
			 */
			try {
				int indexCount = countDocsInIndexFile(importFolder);
				// Example: folders with batch 50 (no index) and batch 100 whose index declares 20
				// give 50 + 20 = 70.
				count += indexCount >= 0 ? indexCount : importFolder.getBatch();
			} catch (PersistenceException e) {
				log.warn(e.getMessage(), e);
			}

			// The remote/local tally runs even when the count lookup failed.
			if (!"file".equals(importFolder.getProvider())) {
				remoteCount++;
				continue;
			}

			if ("file".equals(importFolder.getProvider()))
				localCount++;
		}

		return count;
	}

	private int countDocsInIndexFile(ImportFolder importFolder) throws PersistenceException {
		// A missing helper or any failure leaves -1, so the caller falls back to the batch size.
		CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, this);
		int indexCount = -1;
		try {
			indexCount = helper.importDocumentsCount();
		} catch (Exception e) {
			log.warn(e.getMessage(), 2);
		}
		return indexCount;
	}

	protected void runTask() {
		log.info("Start crawling of all folders");

		imported = 0L;
		updated = 0L;
		errors = 0L;
		remoteCount = 0;
		localCount = 0;

		try {
			// size is set before crawling so that progress has its total.
			size = count();
			log.info("Found a total of possible {} files to process", size);

			crawlImportFolders();
		} finally {
			// The totals are logged even if crawling throws.
			log.info("Crawl finished");
			log.info("Imported documents: {}", imported);
			log.info("Updated documents: {}", updated);
			log.info("Errors: {}", errors);
		}
	}

	/**
	 * Builds a three-line summary with localized labels and the counters from the last run.
	 */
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

	public void setDefaultOwner(String defaultOwner) {
		this.defaultOwner = defaultOwner;
	}

	public int getRemoteCount() {
		return remoteCount;
	}

	public int getLocalCount() {
		return localCount;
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

	public String getDefaultOwner() {
		return defaultOwner;
	}

	/**
	 * Public entry point to the inherited next() step.
	 */
	public void following() {
		super.next();
	}

	/**
	 * Exposes the task logger, which the constructor replaced with this class's logger.
	 */
	public Logger getLog() {
		return log;
	}

	public ImportFolderDAO getImportFolderDao() {
		return importFolderDao;
	}

	public void setImportFolderDao(ImportFolderDAO importFolderDao) {
		this.importFolderDao = importFolderDao;
	}

	public void setSequenceDao(SequenceDAO sequenceDao) {
		this.sequenceDao = sequenceDao;
	}

	public void setImportFolderHistoryDao(ImportFolderHistoryDAO importFolderHistoryDao) {
		this.importFolderHistoryDao = importFolderHistoryDao;
	}
}
