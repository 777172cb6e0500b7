// Stand-in of the host server: the GUI service of the import folders.
package com.belrorel.gui.frontend.client.services;

import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIImportFolder;

public interface ImportFolderService {

	void delete(long id) throws ServerException;

	GUIImportFolder save(GUIImportFolder folder) throws ServerException;

	GUIImportFolder getImportFolder(long id) throws ServerException;

	boolean test(long id) throws ServerException;

	void changeStatus(long id, boolean enabled) throws ServerException;

	void resetCache(long id) throws ServerException;

	void resetCounter(long id) throws ServerException;
}
