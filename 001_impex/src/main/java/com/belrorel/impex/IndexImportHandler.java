/*
 * Imports an archive index read by SAX as documents, one per document element. The content of the
 * template and path child elements sets the current document's template and its source file
 * (docFile) as each closes. endDocumentElement checks a per-archive cache keyed by custom ID, then
 * imports a new document, adds a new version to one with the same custom ID, creates another, or
 * skips it, depending on the archive's importCustomId. Results are counted on the importer as
 * imported, updated and errors, and newly created templates are stored and added to the shared
 * templates map.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.Context;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SAX Handler that imports an archive index as BelroRel documents.
 */
public class IndexImportHandler extends AbstractIndexImportHandler {

	protected static Logger log = LoggerFactory.getLogger(IndexImportHandler.class);

	/**
	 * Templates by name, shared with the importer; new or extended templates are put here so later
	 * documents in the same run reuse them.
	 */
	protected Map<String, Template> templates;

	/**
	 * Source file of the current document, set when a path element closes; it must be set before
	 * the document element ends, since createDocument and checkin read it.
	 */
	protected File docFile;

	protected ArchiveImporter importer;

	public IndexImportHandler(Archive archive, ArchiveImporter importer, Map<String, Template> templates,
			Collection<Folder> workspaces, Tenant tenant) {

		this.archive = archive;
		this.importer = importer;
		this.templates = templates;
		this.tenant = tenant;
		this.workspaces = workspaces;
		this.importOwner = importer.getDefaultOwner();
	}

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// Each document element starts a fresh Document and clears the current attribute, so
		// nothing carries over from the previous entry.
		if (localname.equalsIgnoreCase("document")) {
			currentDocument = new Document();
			currentDocument.setTenantId(archive.getTenantId());
			currentAttribute = null;
			if (attributes.getLength() != 0)
				setDocumentAttributes(attributes);
		}
	}

	private void setDocumentAttributes(Attributes attributes) {
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			// The customid attribute is read only when importCustomId is non-zero; with zero the
			// document keeps no custom ID from the index.
			if (archive.getImportCustomId() != 0 && attributes.getQName(i).equals("customid")) {
				currentDocument.setCustomId(attributes.getValue(i));
			}
		}
	}

	@Override
	protected void endDocumentElement() {
		try {
			ArchiveCacheManager cacheManager = Context.get().getBean(ArchiveCacheManager.class);
			ArchiveCache cache = cacheManager.getCache(archive);
			cache.read();

			importer.getLog().info("Importing document '{}'", currentDocument.getFileName());
			// A custom ID already in the cache means an earlier run handled it, so the document is
			// only logged and not touched.
			if (cache.containsKey(currentDocument.getCustomId())) {
				importer.getLog().info("The document '{}' has already been imported", currentDocument.getFileName());
			} else
				importNewDocument(cache);
		} catch (Exception e) {
			// Failures inside importNewDocument are caught there, so this catch covers getting and
			// reading the cache.
			importer.getLog().error("Error reading cache for archive '{}'", archive.getName(), e);
		} finally {
			// Runs in finally, so the importer is told once for every document element, whatever
			// the outcome.
			importer.following();
		}
	}

	private void importNewDocument(ArchiveCache cache) {
		try {
			DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
			// A stored document with the same custom ID in the tenant selects the update path
			// instead of a plain create.
			Document document = documentDao.findByCustomId(currentDocument.getCustomId(),
					currentDocument.getTenantId());
			UserDAO userDao = Context.get().getBean(UserDAO.class);
			User owner = userDao.findByUsername(importer.getDefaultOwner());

			if (document != null)
				document = endDocumentElementExistingCustomId(document, owner);
			else {
				DocumentHistory transaction = new DocumentHistory();
				transaction.setEvent(DocumentEvent.STORED.toString());
				transaction.setComment("");
				transaction.setUser(owner);
				transaction.setTenantId(archive.getTenantId());

				updateTemplate((Document) currentDocument);

				document = createDocument(transaction);
				document.setCustomId(currentDocument.getCustomId());
				documentDao.store(document);
				importer.setImported(importer.getImported() + 1);
			}
			// Maps the index custom ID to the stored document's custom ID and appends the cache,
			// so a later run skips this entry at the check in endDocumentElement.
			cache.put(currentDocument.getCustomId(), document.getCustomId());
			cache.append();
		} catch (Exception e) {
			// Any failure counts one error and skips the cache write, so the entry is tried again
			// next run.
			importer.setErrors(importer.getErrors() + 1);
			importer.getLog().error("Error importing document '{}'", currentDocument.getFileName(), e);
		}
	}

	private Document endDocumentElementExistingCustomId(Document document, User owner) throws PersistenceException {
		DocumentManager documentManager = Context.get().getBean(DocumentManager.class);
		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		documentDao.initialize(document);

		// Mode 3 ignores the existing match and creates a second document; the returned document
		// is then the new one.
		if (archive.getImportCustomId() == 3) {
			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.STORED.toString());
			transaction.setComment("");
			transaction.setUser(owner);
			transaction.setTenantId(archive.getTenantId());

			updateTemplate((Document) currentDocument);

			document = createDocument(transaction);
			importer.setImported(importer.getImported() + 1);
		} else {
			// The document is immutable
			if (document.getImmutable() == 1) {
				importer.getLog().warn("The document '{}' is immutable, so the document '{}' cannot be imported",
						document.getFileName(), currentDocument.getFileName());
			} else {
				DocumentHistory transaction = new DocumentHistory();
				transaction.setEvent(DocumentEvent.CHECKEDIN.toString());
				transaction.setUser(owner);
				transaction.setTenantId(archive.getTenantId());

				// Modes 1 and 2 differ only in the checkin flag (true for a release, false for a
				// sub-version) and the comment; any other mode does nothing here.
				if (archive.getImportCustomId() == 1) { // new document release if the custom ID
					// already exists
					transaction.setComment("new document release version");
					documentManager.checkin(document.getId(), docFile, document.getFileName(), true, null, transaction);
					importer.setUpdated(importer.getUpdated() + 1);
					importer.getLog().info("The document '{}' has a new release with document '{}'",
							document.getFileName(), currentDocument.getFileName());
				}
				if (archive.getImportCustomId() == 2) { // new document sub-version if the
					// custom ID already exists
					transaction.setComment("new document sub-version");
					documentManager.checkin(document.getId(), docFile, document.getFileName(), false, null, transaction);
					importer.setUpdated(importer.getUpdated() + 1);
					importer.getLog().info("The document '{}' has a new subversion with document '{}'",
							document.getFileName(), currentDocument.getFileName());
				}
			}
		}

		return document;
	}

	protected Document createDocument(DocumentHistory transaction) throws PersistenceException {
		Document doc = new Document();
		doc.setTenantId(currentDocument.getTenantId());
		doc.setFileName(docFile.getName());
		doc.setTenantId(currentDocument.getTenantId());
		doc.setFolder(currentDocument.getFolder());
		doc.setLocale(currentDocument.getLocale());
		doc.setTags(currentDocument.getTags());
		doc.setTemplate(currentDocument.getTemplate());
		doc.setAttributes(currentDocument.getAttributes());
		doc.setLanguage(currentDocument.getLanguage());
		doc.setPublished(currentDocument.getPublished());
		doc.setStartPublishing(currentDocument.getStartPublishing());
		doc.setStopPublishing(currentDocument.getStopPublishing());
		doc.setColor(currentDocument.getColor());

		DocumentManager documentManager = Context.get().getBean(DocumentManager.class);
		Document document = documentManager.create(docFile, doc, transaction);
		importer.getLog().info("The document '{}' has been imported", currentDocument.getFileName());

		return document;
	}

	/**
	 * Adds to the document's template each attribute the document has but the template lacks,
	 * skipping attributes with a parent and using the name as label when none is set. For example,
	 * document attributes a and b against a template holding a adds b, then stores the template.
	 * With no template or nothing new, nothing is stored.
	 */
	private void updateTemplate(Document doc) throws PersistenceException {
		Template template = doc.getTemplate();
		if (template == null)
			return;

		TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
		templateDao.initialize(template);

		boolean updated = false;
		for (String name : doc.getAttributeNames()) {
			if (!template.getAttributes().containsKey(name)) {
				Attribute extAttribute = new Attribute(doc.getAttributes().get(name));
				if (StringUtils.isNotEmpty(extAttribute.getParent()))
					continue;

				if (StringUtils.isEmpty(extAttribute.getLabel()))
					extAttribute.setLabel(extAttribute.getName());
				template.getAttributes().put(name, extAttribute);
				updated = true;
			}
		}
		if (updated) {
			templateDao.store(template);
			templates.put(template.getName(), template);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		try {
			// These three elements return before the buffer reset at the end, so their text is not
			// cleared here.
			if ("impex".equals(localName))
				return;

			if ("attributes".equals(localName))
				return;

			if ("attribute".equals(localName))
				return;

			endElementLegacyAttributes(localName);

			if ("template".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim())) {
				TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
				Template template = null;
				// The trimmed element text is the template name; if it is unknown and
				// importTemplate is not 1, template stays null and the document gets no template.
				if (templates.keySet().contains(buffer.toString().trim()))
					template = templates.get(buffer.toString().trim());
				else if (archive.getImportTemplate() == 1) {
					template = new Template();
					template.setTenantId(archive.getTenantId());
					template.setName(buffer.toString().trim());
					template.setDescription("");
					templateDao.store(template);
					templates.put(buffer.toString().trim(), template);
				}
				currentDocument.setTemplate(template);
			}

			if ("path".equals(localName)) {
				// Cleared first so a rejected or failing path leaves no file from the previous
				// document.
				docFile = null;
				ArchiveManager archiveManager = Context.get().getBean(ArchiveManager.class);
				File archiveDir = archiveManager.getArchiveDirectory(archive);
				File file = new File(archiveDir, buffer.toString().trim());
				// Comparing canonical paths resolves ".." segments and symbolic links, so only
				// files inside the archive directory are accepted.
				if (!file.getCanonicalFile().toPath().startsWith(archiveDir.getCanonicalFile().toPath()))
					throw new IOException("The path '" + buffer.toString().trim()
							+ "' is outside the archive directory");
				docFile = file;
			}
		} catch (Exception e) {
			// Errors are logged and parsing goes on; the buffer is still reset below.
			importer.getLog().error(
					new StringBuilder("Error retrieving values of document '").append(currentDocument.getFileName())
							.append("'").toString(), e);
		}
		buffer = new StringBuilder();
	}
}
