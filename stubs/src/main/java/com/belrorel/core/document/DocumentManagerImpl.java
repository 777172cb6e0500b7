// Stand-in of the host server: the documents' life cycle, a version row per change and the files
// in the Storer.
package com.belrorel.core.document;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.store.Storer;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import javax.annotation.Resource;

public class DocumentManagerImpl implements DocumentManager {

	@Resource(name = "DocumentDAO")
	private DocumentDAO documentDao;

	@Resource(name = "VersionDAO")
	private VersionDAO versionDao;

	@Resource(name = "Storer")
	private Storer storer;

	@Override
	public Document create(File file, Document document, DocumentHistory transaction) throws PersistenceException {
		if (document.getDate() == null)
			document.setDate(new Date());
		document.setVersion("1.0");
		setFile(document, file, document.getFileName(), "1.0");
		documentDao.store(document);
		storeFile(document, file, transaction);
		return document;
	}

	@Override
	public void checkin(long docId, File file, String fileName, boolean release, AbstractDocument docVO,
			DocumentHistory transaction) throws PersistenceException {
		// A docVO that is the stored document (it has a version) carries its changes; any other is
		// only a value object, and the stored document is loaded
		Document document = docVO instanceof Document && docVO.getId() == docId && docVO.getVersion() != null
				? (Document) docVO
				: documentDao.findById(docId);
		String[] version = document.getVersion().split("\\.");
		int major = Integer.parseInt(version[0]);
		int minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
		document.setVersion(release ? (major + 1) + ".0" : major + "." + (minor + 1));
		document.setDate(new Date());
		setFile(document, file, fileName, document.getVersion());
		documentDao.store(document);
		storeFile(document, file, transaction);
	}

	@Override
	public void update(Document document, Document docVO, DocumentHistory transaction) throws PersistenceException {
		document.setCustomId(docVO.getCustomId());
		document.setTags(docVO.getTags());
		document.setColor(docVO.getColor());
		document.setTemplate(docVO.getTemplate());
		document.setAttributes(new HashMap<>(docVO.getAttributes()));
		document.setLanguage(docVO.getLanguage());
		document.setImmutable(docVO.getImmutable());
		document.setPublished(docVO.getPublished());
		document.setStartPublishing(docVO.getStartPublishing());
		document.setStopPublishing(docVO.getStopPublishing());
		document.setOcrTemplateId(docVO.getOcrTemplateId());
		document.setBarcodeTemplateId(docVO.getBarcodeTemplateId());
		if (docVO.getFolder() != null)
			document.setFolder(docVO.getFolder());
		String[] version = document.getVersion().split("\\.");
		document.setVersion(version[0] + "." + (version.length > 1 ? Integer.parseInt(version[1]) + 1 : 1));
		documentDao.store(document);
		storeVersion(document, transaction);
	}

	private void setFile(Document document, File file, String fileName, String fileVersion) {
		document.setFileName(fileName);
		document.setFileVersion(fileVersion);
		document.setFileSize(file.length());
		document.setDigest(FileUtil.computeDigest(file));
		document.setType(FileUtil.getExtension(fileName));
	}

	private void storeFile(Document document, File file, DocumentHistory transaction) throws PersistenceException {
		try {
			storer.store(file, document.getId(), storer.getResourceName(document.getId(), document.getFileVersion(), null));
		} catch (Exception e) {
			throw new PersistenceException("Unable to store the file of document " + document.getId(), e);
		}
		storeVersion(document, transaction);
	}

	/**
	 * Records the current state of the document as a version and the transaction in its history
	 */
	private void storeVersion(Document document, DocumentHistory transaction) throws PersistenceException {
		Version version = new Version();
		version.setTenantId(document.getTenantId());
		version.setDocId(document.getId());
		version.setFolderId(document.getFolder() != null ? document.getFolder().getId() : 0);
		version.setFileName(document.getFileName());
		version.setFileSize(document.getFileSize());
		version.setCustomId(document.getCustomId());
		version.setDate(document.getDate());
		version.setCreation(document.getCreation());
		version.setVersion(document.getVersion());
		version.setFileVersion(document.getFileVersion());
		version.setTemplate(document.getTemplate());
		version.setOcrTemplateId(document.getOcrTemplateId());
		version.setBarcodeTemplateId(document.getBarcodeTemplateId());
		version.setLanguage(document.getLanguage());
		version.setStatus(document.getStatus());
		version.setImmutable(document.getImmutable());
		version.setPublished(document.getPublished());
		version.setStartPublishing(document.getStartPublishing());
		version.setStopPublishing(document.getStopPublishing());
		version.setColor(document.getColor());
		version.setTags(document.getTags());
		version.setAttributes(new HashMap<>(document.getAttributes()));
		version.setDigest(document.getDigest());
		version.setType(document.getType());
		version.setCreator(document.getCreator());
		version.setCreatorId(document.getCreatorId());
		version.setPublisher(document.getPublisher());
		version.setPublisherId(document.getPublisherId());
		version.setSigned(document.getSigned());
		if (transaction != null) {
			version.setComment(transaction.getComment());
			versionDao.store(version);
			documentDao.saveDocumentHistory(document, transaction);
		} else {
			versionDao.store(version);
		}
	}
}
