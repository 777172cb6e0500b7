/*
 * Declares persistence for import-folder histories: lookup by import folder and event, pruning by
 * age, and storing a history tied to a document.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.core.document.Document;

import java.util.List;

public interface ImportFolderHistoryDAO extends PersistentObjectDAO<ImportFolderHistory> {

	List<ImportFolderHistory> findByImportFolderId(long importFolderId, String event) throws PersistenceException;

	void cleanOldHistories(int age) throws PersistenceException;

	void store(ImportFolderHistory transaction, Document doc) throws PersistenceException;

}
