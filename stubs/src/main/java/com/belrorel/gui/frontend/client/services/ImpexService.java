// Stand-in of the host server: the GUI service of the import/export archives.
package com.belrorel.gui.frontend.client.services;

import java.util.List;

import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIArchive;
import com.belrorel.gui.common.client.beans.GUIIncrementalArchive;

public interface ImpexService {

	void delete(long archiveId) throws ServerException;

	GUIArchive deleteVersions(long archiveId, List<Long> versionIds) throws ServerException;

	void setStatus(long archiveId, int status) throws ServerException;

	GUIArchive save(GUIArchive archive) throws ServerException;

	GUIArchive load(long archiveId) throws ServerException;

	void deleteIncremental(long id) throws ServerException;

	GUIIncrementalArchive loadIncremental(long id) throws ServerException;

	GUIIncrementalArchive saveIncremental(GUIIncrementalArchive incremental) throws ServerException;

	void addDocuments(long archiveId, List<Long> documentIds) throws ServerException;

	void addFolder(long archiveId, long folderId) throws ServerException;

	void deleteFolder(String folderName) throws ServerException;

	void startImport(String folderName) throws ServerException;
}
