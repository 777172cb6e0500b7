package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.importfolder.fs.FSHelper;
import com.belrorel.importfolder.ftp.FTPHelper;
import com.belrorel.importfolder.sftp.SFTPHelper;
import com.belrorel.importfolder.smb.SMBHelper;
import com.belrorel.importfolder.smb3.SMB3Helper;
import com.belrorel.util.Context;
import com.belrorel.util.TagUtil;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Abstract helper class providing operations specific for a provider.
 */
public abstract class CrawlerHelper {

	protected static Logger log = LoggerFactory.getLogger(CrawlerHelper.class);

	protected ImportFolder importFolder;

	protected ImportFolderCrawler crawler;

	protected DocumentManager documentManager;

	protected DocumentDAO documentDao;

	protected Tenant tenant;

	/**
	 * Retrieves the correct provider instance
	 * 
	 * @param importFolder descriptor of the import folder
	 * @param crawler utility class for the import process
	 * 
	 * @return a new instance of the subclass
	 * 
	 * @throws PersistenceException error at the persistence layer
	 */
	public static final CrawlerHelper getInstance(ImportFolder importFolder, ImportFolderCrawler crawler)
			throws PersistenceException {
		// Providers are matched case-sensitively. "smb2" and "smb3" share one helper, as do "ftp"
		// and "ftps". Any other value, including "SMB" in upper case, returns null, so callers
		// must check the result.
		if ("smb".equals(importFolder.getProvider()))
			return new SMBHelper(importFolder, crawler);
		else if ("smb2".equals(importFolder.getProvider()) || "smb3".equals(importFolder.getProvider()))
			return new SMB3Helper(importFolder, crawler);
		else if ("ftp".equals(importFolder.getProvider()) || "ftps".equals(importFolder.getProvider()))
			return new FTPHelper(importFolder, crawler);
		else if ("sftp".equals(importFolder.getProvider()))
			return new SFTPHelper(importFolder, crawler);
		else if ("file".equals(importFolder.getProvider()))
			return new FSHelper(importFolder, crawler);
		else
			return null;
	}

	/**
	 * The DAOs come from the application context. The tenant is looked up once here, and create()
	 * later uses its name to parse the configured tags.
	 */
	protected CrawlerHelper(ImportFolder importFolder, ImportFolderCrawler crawler) throws PersistenceException {
		this.importFolder = importFolder;
		this.crawler = crawler;
		this.documentDao = Context.get().getBean(DocumentDAO.class);
		this.documentManager = Context.get().getBean(DocumentManager.class);
		TenantDAO tenantDao = Context.get().getBean(TenantDAO.class);
		this.tenant = tenantDao.findById(importFolder.getTenantId());
	}

	/**
	 * Test the connection to the repository
	 * 
	 * @return true if the connection is opened
	 */
	public abstract boolean testConnection();

	/**
	 * Collects all children of a folder recursively.
	 * 
	 * @param remoteFolder the folder to be listed
	 * @param depth the maximum depth to go in the tree
	 * @param accumulator the list where to append all encountered directories
	 * @param files the list where to append all the files
	 * @param max the maximum number of files to list, 0 or less for no limit
	 * @param cache the cache of previously imported files
	 * 
	 * @throws IOException generic I/O error
	 */
	public abstract void list(Object remoteFolder, int depth, List<Object> accumulator, List<Object> files, long max,
			ImportFolderCache cache) throws IOException;

	/**
	 * Performs the importing of a remote file into the repository
	 * 
	 * @param file the file to import
	 * @param folder the folder where to import the file
	 * @param importUser the user performing the import
	 * @param timestamp true to add a timestamp to the file name
	 * 
	 * @return the generated document
	 * 
	 * @throws PersistenceException error on the repository
	 * @throws IOException error in the file download
	 */
	public abstract Document importFile(Object file, Folder folder, User importUser, boolean timestamp)
			throws PersistenceException, IOException;

	public abstract void checkinFile(Object file, long docId, User importUser) throws IOException, PersistenceException;

	public abstract String getPath(Object file) throws IOException;

	public abstract String getName(Object file);

	public abstract Date getLastModified(Object file);

	public abstract Date getCreationDate(Object file);

	/**
	 * A file is imported when the cache has no entry for its path, or when the cached date is
	 * strictly earlier than its last modification. Equal timestamps count as unchanged, so the
	 * file is skipped.
	 */
	public boolean toBeImported(Object file, ImportFolderCache cache) throws IOException {
		String path = getPath(file);
		Date lastModified = getLastModified(file);
		ImportFolderCache.CacheEntry entry = cache.get(path);
		if (entry == null)
			return true;
		else
			return entry.getDate().before(lastModified);
	}

	/**
	 * Records a new document for a file already downloaded to localFile. Its date and creation
	 * come from the remote file's timestamps, while locale and templates come from the import
	 * folder settings.
	 */
	protected Document create(Object file, Folder folder, User owner, boolean timestamp, String remoteFileName,
			String remoteFilePath, File localFile) throws PersistenceException, IOException {
		// If the tag property is defined, we must set it
		Set<String> tags = null;
		// Tags are parsed only when the import folder defines some. Otherwise null is passed to
		// the document.
		if (StringUtils.isNotEmpty(importFolder.getTags()))
			tags = TagUtil.extractTags(tenant.getName(), importFolder.getTags());

		DocumentHistory transaction = new DocumentHistory();
		transaction.setTenantId(folder.getTenantId());
		transaction.setEvent(DocumentEvent.STORED.toString());
		transaction.setComment("");
		transaction.setUser(owner);

		Document doc = new Document();
		doc.setTenantId(folder.getTenantId());
		doc.setFileName(remoteFileName);
		doc.setFolder(folder);
		doc.setLocale(importFolder.getLocale());
		doc.setTemplateId(importFolder.getTemplateId());
		doc.setOcrTemplateId(importFolder.getOcrTemplateId());
		doc.setBarcodeTemplateId(importFolder.getBarcodeTemplateId());
		doc.setDate(getLastModified(file));
		doc.setCreation(getCreationDate(file));
		doc.setTagsFromWords(tags);

		// The timestamp name is built from the local file's name and the current time, not from
		// remoteFileName or the file's dates. For example, "report.pdf" becomes
		// "report_<yyyyMMdd_HHmmss>.pdf". A name without an extension gets no trailing dot.
		if (timestamp) {
			// Change the file name, adding a timestamp suffix
			DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String title = FileUtil.getBaseName(localFile.getName()) + "_" + df.format(new Date());
			doc.setFileName(title
					+ (StringUtils.isNotEmpty(FileUtil.getExtension(localFile.getName()))
							? ("." + FileUtil.getExtension(localFile.getName()))
							: ""));
		}

		String path = getPath(file);
		// The hook runs before the document is persisted, so any change it makes to doc or the
		// transaction is stored with it.
		ImportFolderCrawler.beforeDocumentImported(importFolder, doc, path, transaction);
		doc = documentManager.create(localFile, doc, transaction);
		log.info("Imported new file {} into document {}", path, doc.getFileName());
		// True marks a newly created document. checkin() passes false for an update of an existing
		// one.
		crawler.afterDocumentImported(importFolder, doc, path, true);
		return doc;
	}

	/**
	 * Adds a new version to an existing document. The downloaded file must exist and be non-empty.
	 * A zero-byte or missing download raises IOException and never replaces content.
	 */
	protected void checkin(Object file, long docId, User owner, String remoteFileName, String remoteFilePath,
			File localFile) throws IOException, PersistenceException {

		// Check the downloaded file
		if (localFile.exists() && localFile.length() > 0) {

			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.CHECKEDIN.toString());
			transaction.setComment("remote file changed");
			transaction.setUser(owner);

			Version v = new Version();

			Document doc = documentDao.findById(docId);
			documentDao.initialize(doc);

			String path = getPath(file);
			ImportFolderCrawler.beforeDocumentImported(importFolder, doc, path, transaction);
			documentManager.checkin(docId, localFile, remoteFileName, true, v, transaction);
			log.info("Updated document from file {}", path);
			// The document is read again after checkin, so the remote dates are applied to the
			// record produced by checkin rather than to the copy loaded before it.
			doc = documentDao.findById(docId);
			documentDao.initialize(doc);
			doc.setDate(getLastModified(file));
			doc.setCreation(getCreationDate(file));
			documentDao.store(doc);
			crawler.afterDocumentImported(importFolder, doc, path, false);
		} else
			throw new IOException("Unable to download remote file");
	}

	/**
	 * Import the contents of the remote repository using an indexing system
	 * 
	 * @param crawler the crawler launching the import
	 * 
	 * @throws PersistenceException error in the repository
	 * @throws IOException error in the I/O
	 * @throws ParserConfigurationException error parsing the index
	 * @throws SAXException error parsing the index
	 */
	public abstract void importUsingIndex(ImportFolderCrawler crawler)
			throws PersistenceException, IOException, ParserConfigurationException, SAXException;

	/**
	 * Count the documents that can be imported
	 * 
	 * @return the files count
	 * 
	 * @throws IOException I/O error
	 * @throws PersistenceException error in the repository
	 * @throws ParserConfigurationException error parsing the index
	 * @throws SAXException error parsing the index
	 */
	public abstract int importDocumentsCount()
			throws IOException, PersistenceException, ParserConfigurationException, SAXException;

	public abstract boolean deleteFile(Object remoteFile);

	public abstract Object getFile(String path);

	public abstract File getContentFile(String path);
}
