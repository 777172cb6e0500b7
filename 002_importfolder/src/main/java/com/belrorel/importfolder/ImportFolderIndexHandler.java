/*
 * Processes an index file as a SAX stream to import or update documents into an import folder's
 * target folder. A document element starts a new Document or loads the referenced existing one.
 * Child elements fill in template, path, and OCR and barcode settings through endElement, using
 * the text gathered by characters. endDocumentElement then decides between creating, checking in
 * and updating. It consults the folder's cache of already imported paths and compares modification
 * times. The per-document fields are reset at each document start, and the crawler's interrupt
 * flag stops all further handling.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.impex.AbstractIndexImportHandler;
import com.belrorel.impex.Index;
import com.belrorel.importfolder.ftp.FtpFile;
import com.belrorel.importfolder.sftp.SFTPFile;
import com.belrorel.importfolder.smb3.SMB3File;
import com.belrorel.util.Context;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jcifs.smb.SmbFile;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses an impex index file.
 */
public class ImportFolderIndexHandler extends AbstractIndexImportHandler {

	/**
	 * Supplies the default owner, the log and the import and error callbacks used throughout.
	 */
	protected ImportFolderCrawler crawler;

	/**
	 * Shared name-to-template map; new or extended templates are added to it so later documents
	 * reuse them.
	 */
	protected Map<String, Template> templates;

	/**
	 * Root under which documents without a folder are placed and sub-folders from the path are
	 * created.
	 */
	protected Folder targetFolder;

	protected ImportFolder importFolder;

	/**
	 * Local copy of the document content obtained from the path element; deleted after each
	 * document unless it is the source file itself.
	 */
	protected File documentFile;

	/**
	 * Provider-specific handle of the source (SmbFile, SMB3File, FtpFile, SFTPFile or File), cast
	 * according to importFolder's provider.
	 */
	protected Object sourceFile;

	private String currentPath;

	/**
	 * Ensures the interrupt warning is logged only once, while every later callback still returns
	 * early.
	 */
	private boolean interruptRequested = false;

	/**
	 * Result of the lookup in startElement; when a non-zero id had no match, endDocumentElement
	 * skips the document.
	 */
	private boolean referencedDocumentExists = true;

	/**
	 * Constructs a handler.
	 * 
	 * @param importFolder the import folder definition
	 * @param crawler the current crawler
	 * @param templates list of existing templates
	 * @param workspaces the list of current workspaces
	 * @param tenant the tenant
	 * 
	 * @throws PersistenceException error in the data layer
	 */
	public ImportFolderIndexHandler(ImportFolder importFolder, ImportFolderCrawler crawler,
			Map<String, Template> templates, Collection<Folder> workspaces, Tenant tenant) throws PersistenceException {
		super();
		this.importFolder = importFolder;
		this.crawler = crawler;
		this.templates = templates;
		this.workspaces = workspaces;
		this.tenant = tenant;
		// Fails construction when the target folder id does not resolve, so targetFolder is never
		// null afterwards.
		this.importOwner = crawler.getDefaultOwner();

		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		this.targetFolder = folderDao.findFolder(importFolder.getTargetFolderId());
		if (targetFolder == null)
			throw new PersistenceException("Target Folder " + importFolder.getTargetFolderId() + " not found.");
	}

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		if (checkInterruptRequest())
			return;

		if (localname.equalsIgnoreCase("document")) {
			currentDocument = new Document();
			// Per-document state is cleared here so values from the previous document never leak
			// into this one.
			getCurrentDocument().setTenantId(targetFolder.getTenantId());
			currentAttribute = null;
			currentPath = null;
			documentFile = null;

			if (attributes.getLength() != 0) {
				setDocumentAttributes(attributes);
			}

			// Identify reference (existing document)
			try {
				DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
				Document existingDocument = null;

				// An id of 0 means no reference, so no lookup happens; for example id="42" with no
				// stored document 42 logs a warning and the document is later skipped.
				if (currentDocument.getId() != 0) {
					existingDocument = documentDao.findById(currentDocument.getId());
					if (existingDocument == null) {
						crawler.getLog().warn("cannot find referenced document ID: {}", currentDocument.getId());
					}
				}

				referencedDocumentExists = existingDocument != null;

				if (referencedDocumentExists) {
					documentDao.initialize(existingDocument);
					if (StringUtils.isNotEmpty(currentDocument.getCustomId()))
						existingDocument.setCustomId(currentDocument.getCustomId());
					// The existing, initialized document replaces the parsed one, keeping only a
					// non-empty customid from the index.
					currentDocument = existingDocument;
				}
			} catch (PersistenceException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Attribute names are matched exactly, so only lower-case "id" and "customid" are read.
	 */
	private void setDocumentAttributes(Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			if (attributes.getQName(i).equals("id"))
				currentDocument.setId(Long.parseLong(attributes.getValue(i)));
			if (attributes.getQName(i).equals("customid"))
				currentDocument.setCustomId(attributes.getValue(i));
		}
	}

	/**
	 * Returns true on every call once the crawler reports an interrupt, not just the first.
	 */
	private boolean checkInterruptRequest() {
		if (crawler != null && crawler.isInterruptRequested()) {
			if (!interruptRequested) {
				crawler.getLog().warn("Interrupt was requested, the elaboration of the index file has been stopped");
				interruptRequested = true;
			}

			return true;
		} else
			return false;
	}

	/**
	 * Does all the necessary post logic as soon as the definition of the document
	 * is complete
	 */
	protected void endDocumentElement() {
		ImportFolderCacheManager cacheManager = Context.get()
				.getBean(ImportFolderCacheManager.class);
		// The cache is per import folder and maps an imported path to the document id and import
		// time.
		ImportFolderCache cache = cacheManager.getCache(importFolder.getId());

		UserDAO userDao = Context.get().getBean(UserDAO.class);
		try {
			User owner = userDao.findByUsername(crawler.getDefaultOwner());

			crawler.getLog().debug("Inspecting document {}({}) - {}", getCurrentDocument().getId(),
					getCurrentDocument().getCustomId(), getCurrentDocument().getFileName());

			// Skip the document if doesn't exist in the repository
			if (currentDocument.getId() != 0 && !referencedDocumentExists) {
				// Reached when the index referenced an id that startElement could not find.
				crawler.getLog().debug("Skip referenced document {}({}) - {} because not found in the repository",
						getCurrentDocument().getId(), getCurrentDocument().getCustomId(),
						getCurrentDocument().getFileName());
				return;
			}

			// Must run before the duplicate lookup and creation, which read the document's folder.
			fixCurrentDocumentTargetFolder(owner);

			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.STORED.toString());
			transaction.setComment("");
			transaction.setUser(owner);

			// A path already in the cache is re-imported only if its source changed; otherwise the
			// document goes through create, duplicate check or reference update.
			if (currentPath != null && cache.get(currentPath) != null)
				endDocumentElementWithPathInCache(cache, transaction);
			else
				endDocumentElementWithoutPathInCache(cache, transaction);

			// Runs only when the import steps above did not throw to this method's catch.
			deleteSourceFile();
		} catch (Exception t) {
			crawler.onError(importFolder, (Document) currentDocument, currentPath, t);
			crawler.getLog().error("Error importing document '{}'", getCurrentDocument().getFileName());
		} finally {
			// Runs even after an error, so the crawler always advances and the temporary content
			// file is removed.
			crawler.following();
			deleteDocumentFile();
		}
	}

	private void endDocumentElementWithoutPathInCache(ImportFolderCache cache, DocumentHistory transaction) {
		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		try {
			if (currentDocument.getId() != 0) {
				// Document reference
				transaction.setDocument((Document) currentDocument);
				checkinOrUpdateDocument(transaction);
			} else if (importFolder.getPreventDuplications() == 1) {
				// With duplicate prevention on, a document with the same file name in the same
				// folder is updated instead; only the first match is used.
				List<Document> existingDocs = documentDao.findByFileNameAndParentFolderId(
						currentDocument.getFolder().getId(), currentDocument.getFileName(), null,
						currentDocument.getTenantId(), null);
				if (existingDocs.isEmpty()) {
					createDocument(transaction);
				} else {
					transaction.setDocument(existingDocs.get(0));
					checkinOrUpdateDocument(transaction);
				}
			} else {
				createDocument(transaction);
			}

			// Records the id current after import; createDocument replaces currentDocument, so new
			// documents are cached under their stored id.
			if (currentPath != null)
				cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(), currentDocument.getId()));
		} catch (Exception e) {
			crawler.onError(importFolder, (Document) currentDocument, currentPath, e);
			crawler.getLog().error("Error importing {}", currentPath, e);
		}
	}

	private void endDocumentElementWithPathInCache(ImportFolderCache cache, DocumentHistory transaction)
			throws IOException, PersistenceException {
		// Document already imported (path is in the cache)
		ImportFolderCache.CacheEntry entry = cache.get(currentPath);
		Date lastImported = entry.getDate();

		// The time comes from the provider's file object when content is available, otherwise from
		// the document date, else stays 0.
		long sourceFileTimeMillis = 0;
		if (isDocFileAvailable() && sourceFile != null) {
			if ("smb".equals(importFolder.getProvider())) {
				SmbFile smbFile = (SmbFile) sourceFile;
				sourceFileTimeMillis = smbFile.lastModified();
			} else if ("smb2".equals(importFolder.getProvider()) || "smb3".equals(importFolder.getProvider())) {
				SMB3File smbFile = (SMB3File) sourceFile;
				sourceFileTimeMillis = smbFile.getLastModified().getTime();
			} else if ("ftp".equals(importFolder.getProvider()) || "ftps".equals(importFolder.getProvider())) {
				FtpFile ftpFile = (FtpFile) sourceFile;
				sourceFileTimeMillis = ftpFile.getTimestamp().getTimeInMillis();
			} else if ("sftp".equals(importFolder.getProvider())) {
				SFTPFile ftpFile = (SFTPFile) sourceFile;
				sourceFileTimeMillis = ftpFile.getLastModified().getTime();
			} else if ("file".equals(importFolder.getProvider())) {
				sourceFileTimeMillis = ((File) sourceFile).lastModified();
			}
		} else if (currentDocument.getDate() != null)
			sourceFileTimeMillis = currentDocument.getDate().getTime();

		// Re-imports only when the last import is older than the source: imported at 10:00 and
		// modified at 10:05 triggers it, modified at 9:55 does not. A time of 0 never triggers it.
		if (!(lastImported.compareTo(new Date(sourceFileTimeMillis)) >= 0))
			reimportExistingEntry(entry, cache, transaction);
	}

	private void reimportExistingEntry(ImportFolderCache.CacheEntry entry, ImportFolderCache cache,
			DocumentHistory transaction) throws PersistenceException {
		// We must again import the document because in the
		// meanwhile its source file changed
		currentDocument.setId(entry.getDocId());
		// The cached id decides between updating the stored document and creating a new one if it
		// was removed.
		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		Document existingDocument = documentDao.findById(entry.getDocId());

		try {
			if (existingDocument != null) {
				// This is an update
				transaction.setDocument(existingDocument);
				checkinOrUpdateDocument(transaction);
			} else {
				// This is a new document
				createDocument(transaction);
			}

			// Refreshes the cache time to now so the same unchanged source is not re-imported on
			// the next pass.
			cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(),
					(existingDocument != null) ? existingDocument.getId() : currentDocument.getId()));
		} catch (Exception e) {
			crawler.onError(importFolder, existingDocument, currentPath, e);
			crawler.getLog().error("Error importing {}", currentPath, e);
		}
	}

	private void fixCurrentDocumentTargetFolder(User owner) throws PersistenceException {
		if (getCurrentDocument().getFolder() == null) {
			String path = currentPath;
			// For "a/b/c.pdf" the folder path "a/b" is created under targetFolder if needed; a
			// bare "c.pdf" goes straight into targetFolder.
			if (path.contains("/")) {
				path = path.substring(0, path.lastIndexOf('/'));
				FolderHistory transaction = new FolderHistory();
				transaction.setUser(owner);
				FolderDAO folderDAO = Context.get().getBean(FolderDAO.class);
				getCurrentDocument().setFolder(folderDAO.createPath(targetFolder, path, true, transaction));
			} else
				getCurrentDocument().setFolder(targetFolder);
		}
	}

	private void deleteSourceFile() {
		try {
			// Requires deletion to be enabled and a non-empty content file; failures only log a
			// warning.
			if (importFolder.getDelImport() == 1 && isDocFileAvailable()) {
				CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, crawler);
				helper.deleteFile(sourceFile);
			}
		} catch (Exception e) {
			crawler.getLog().warn("Unable to delete file: {}", sourceFile);
		}
	}

	private boolean isDocFileAvailable() {
		// A zero-length file counts as unavailable, which turns check-ins into metadata-only
		// updates.
		if (documentFile == null || !documentFile.exists() || documentFile.length() <= 0)
			return false;
		else
			return true;
	}

	private void createDocument(DocumentHistory transaction) throws PersistenceException {
		// A new document needs its content file; references (non-zero id) may proceed without one.
		if (currentDocument.getId() == 0L && (documentFile == null || !documentFile.exists()))
			throw new PersistenceException(
					"Unable to find the file for document " + getCurrentDocument().getFileName());

		// Adds any attribute the template lacks before the document is created with it.
		updateTemplate((Document) currentDocument);

		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		DocumentManager documentManager = Context.get().getBean(DocumentManager.class);

		Document doc = new Document();

		// The index file name wins; otherwise the name of the content file is used.
		if (StringUtils.isNotEmpty(getCurrentDocument().getFileName()))
			doc.setFileName(getCurrentDocument().getFileName());
		else
			doc.setFileName(documentFile.getName());

		doc.setFolder(getCurrentDocument().getFolder());
		doc.setLocale(getCurrentDocument().getLocale());
		doc.setTags(getCurrentDocument().getTags());
		doc.setColor(getCurrentDocument().getColor());
		doc.setOcrTemplateId(getCurrentDocument().getOcrTemplateId());
		doc.setBarcodeTemplateId(getCurrentDocument().getBarcodeTemplateId());

		if (getCurrentDocument().getTemplate() != null) {
			TemplateDAO tDao = Context.get().getBean(TemplateDAO.class);
			// The template is reloaded by id and initialized so the new document gets a fully
			// loaded instance.
			Template currentDocTemplate = tDao.findById(getCurrentDocument().getTemplate().getId());
			tDao.initialize(currentDocTemplate);
			doc.setTemplate(currentDocTemplate);
		}

		doc.setAttributes(getCurrentDocument().getAttributes());
		ImportFolderCrawler.beforeDocumentImported(importFolder, doc, currentPath, transaction);
		Document document = documentManager.create(documentFile, doc, transaction);
		documentDao.initialize(document);

		// The custom id is applied only if no document in the tenant already has it; otherwise it
		// stays unset.
		Document existingCustomId = documentDao.findByCustomId(getCurrentDocument().getCustomId(),
				getCurrentDocument().getTenantId());
		if (existingCustomId == null)
			document.setCustomId(getCurrentDocument().getCustomId());

		// Negative immutable values mean not specified and keep the default.
		if (getCurrentDocument().getImmutable() >= 0) {
			document.setImmutable(getCurrentDocument().getImmutable());
		}

		if (getCurrentDocument().getDate() != null) {
			document.setDate(getCurrentDocument().getDate());
		}

		documentDao.store(document);
		// The true flag marks a newly created document, unlike the false passed after check-in or
		// update.
		crawler.afterDocumentImported(importFolder, document, currentPath, true);

		// Replacing currentDocument makes its stored id visible to the cache update in the caller.
		currentDocument = document;
	}

	private void checkinOrUpdateDocument(DocumentHistory transaction) throws PersistenceException {

		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		DocumentManager documentManager = Context.get().getBean(DocumentManager.class);

		// Callers must have set the transaction's document, since getDocId below identifies the
		// target.
		ImportFolderCrawler.beforeDocumentImported(importFolder, (Document) currentDocument, currentPath, transaction);

		if (isDocFileAvailable()) {
			// With content available a new version is checked in, named after the source path's
			// file name rather than the downloaded copy.
			transaction.setComment("imported new file version");
			// We have to store the new file in the document history, named as the source file and
			// not as its downloaded copy
			documentManager.checkin(transaction.getDocId(), documentFile, FileUtil.getName(currentPath), true,
					(Document) currentDocument, transaction);
		} else {
			// We don't have the file, let's only update all metadata
			// except the file name
			transaction.setComment("updated new metadata");
			// Without content, the stored document is reloaded and updated from the parsed
			// metadata.
			documentManager.update(documentDao.findById(transaction.getDocId()),
					(Document) currentDocument, transaction);
		}

		crawler.afterDocumentImported(importFolder, (Document) currentDocument, currentPath, false);
	}

	/**
	 * Checks if the current template has new attributes. If so it will store it.
	 * 
	 * @throws PersistenceException Error during persistence layer access
	 */
	private void updateTemplate(Document doc) throws PersistenceException {
		Template template = doc.getTemplate();
		if (template == null)
			return;

		TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
		templateDao.initialize(template);
		boolean updated = false;
		// Only names missing from the template are added; existing attribute definitions are never
		// changed.
		for (String name : doc.getAttributeNames()) {
			if (template.getAttributes().containsKey(name))
				continue;
			Attribute extAttribute = new Attribute();
			// An empty label falls back to the attribute name.
			if (StringUtils.isNotEmpty(doc.getAttributes().get(name).getLabel()))
				extAttribute.setLabel(doc.getAttributes().get(name).getLabel());
			else
				extAttribute.setLabel(name);
			extAttribute.setMandatory(doc.getAttributes().get(name).getMandatory());
			extAttribute.setHidden(doc.getAttributes().get(name).getHidden());
			extAttribute.setReadonly(doc.getAttributes().get(name).getReadonly());
			extAttribute.setType(doc.getAttributes().get(name).getType());

			template.getAttributes().put(name, extAttribute);
			updated = true;
		}

		// Stores and republishes the template only when at least one attribute was added.
		if (updated) {
			templateDao.store(template);
			templates.put(template.getName(), template);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (checkInterruptRequest())
			return;

		try {
			if (currentDocument == null)
				return;

			// Container elements carry no document value, so they return before any per-field
			// handling.
			if ("impex".equals(localName))
				return;
			else if ("attributes".equals(localName))
				return;
			else if ("attribute".equals(localName))
				return;

			// Legacy attribute elements are handled before the template and path checks below.
			endElementLegacyAttributes(localName);

			Template template = null;
			if ("template".equals(localName)) {
				TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
				if (StringUtils.isNotEmpty(buffer.toString().trim())) {
					// Template names are trimmed and matched exactly; an unknown name creates and
					// stores an empty template in the target folder's tenant.
					if (templates.keySet().contains(buffer.toString().trim())) {
						template = templates.get(buffer.toString().trim());
					} else {
						template = new Template();
						template.setTenantId(targetFolder.getTenantId());
						template.setName(buffer.toString().trim());
						template.setDescription("");
						templateDao.store(template);
						templates.put(buffer.toString().trim(), template);
					}
					getCurrentDocument().setTemplate(template);
				}
			}

			if ("path".equals(localName)) {
				String path = buffer.toString().trim();
				currentPath = path;

				CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, crawler);
				// The content file is a local copy used for import, while sourceFile is the
				// provider handle used for timestamps and deletion.
				documentFile = helper.getContentFile(path);
				sourceFile = helper.getFile(path);
			}

			if ("ocrTemplate".equals(localName))
				getCurrentDocument().setOcrTemplateId(Index.getOcrTemplateId(buffer.toString().trim()));

			if ("barcodeTemplate".equals(localName))
				getCurrentDocument().setBarcodeTemplateId(Index.getBarcodeTemplateId(buffer.toString().trim()));

		} catch (Exception e) {
			crawler.getLog().error("Error retrieving values of document '{}'", getCurrentDocument().getFileName(), e);
		}
		// Clears the text gathered for this element so the next element starts empty.
		buffer = new StringBuilder();
	}

	/**
	 * Removes the current document file if it's temporal file
	 */
	private void deleteDocumentFile() {
		if (documentFile != null) {
			// Non-File sources always yield a temporary copy; for File sources the file is deleted
			// only when it differs from the source.
			if (!(sourceFile instanceof File))
				FileUtil.strongDelete(documentFile);
			else if (!documentFile.equals(sourceFile))
				FileUtil.strongDelete(documentFile);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so text accumulates until
		// endElement resets the buffer.
		for (int i = 0; i < length; i++) {
			buffer.append(ch[i + start]);
		}
	}
}
