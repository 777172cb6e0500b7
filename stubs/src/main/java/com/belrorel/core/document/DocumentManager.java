// Stand-in of the host server: the manager of the documents' life cycle.
package com.belrorel.core.document;

import com.belrorel.core.PersistenceException;

import java.io.File;

public interface DocumentManager {

	/**
	 * Stores a new document with the file as its first version
	 */
	Document create(File file, Document document, DocumentHistory transaction) throws PersistenceException;

	/**
	 * Stores the file as a new version of the document, a new release or a new sub-version; a
	 * Document passed as docVO with the same id gives the metadata to keep
	 */
	void checkin(long docId, File file, String fileName, boolean release, AbstractDocument docVO,
			DocumentHistory transaction) throws PersistenceException;

	/**
	 * Updates the metadata of the document but its file name from docVO
	 */
	void update(Document document, Document docVO, DocumentHistory transaction) throws PersistenceException;
}
