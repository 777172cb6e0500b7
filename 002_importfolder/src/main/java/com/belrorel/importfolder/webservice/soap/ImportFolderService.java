package com.belrorel.importfolder.webservice.soap;

import com.belrorel.core.PersistenceException;
import com.belrorel.enterprise.license.FeatureNotEnabledException;
import com.belrorel.importfolder.webservice.model.WSImportFolder;
import com.belrorel.webservice.WebserviceException;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Interface for Import Folder WebService (SOAP).
 */
@WebService(name = "ImportFolder", targetNamespace = "http://ws.belrorel.com", serviceName = "ImportFolder")
public interface ImportFolderService {

	/**
	 * Lists the Import Folders of the session user's tenant. The session must belong to an
	 * administrator, and FeatureNotEnabledException is thrown when neither import folder feature
	 * is licensed.
	 */
	@WebResult(name = "folders")
	List<WSImportFolder> list(@WebParam(name = "sid") String sid)
			throws FeatureNotEnabledException, WebserviceException, PersistenceException;

	/**
	 * Stores an Import Folder
	 * 
	 * @param sid session ID
	 * @param wsImportFolder the Import Folder
	 * 
	 * @throws WebserviceException Error happened
	 * @throws PersistenceException Error happened
	 * @throws FeatureNotEnabledException The feature is not enabled
	 * 
	 * @return the Import Folder ID
	 */
	@WebResult(name = "id")
	long store(@WebParam(name = "sid") String sid, @WebParam(name = "folder") WSImportFolder wsImportFolder)
			throws WebserviceException, PersistenceException, FeatureNotEnabledException;

	/**
	 * Delete an item.
	 * 
	 * @param sid session ID
	 * @param folderId the ID of the folder to delete
	 * 
	 * @throws WebserviceException an error happened
	 * @throws PersistenceException an error happened
	 */
	void delete(@WebParam(name = "sid") String sid, @WebParam(name = "folderId") long folderId)
			throws PersistenceException, WebserviceException;
}
