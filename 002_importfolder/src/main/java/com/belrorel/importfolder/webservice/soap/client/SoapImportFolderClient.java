/*
 * SOAP client for the import folder service; each method passes its arguments unchanged to the
 * proxy that SoapClient builds for the ImportFolderService interface and returns the proxy's
 * result.
 */
package com.belrorel.importfolder.webservice.soap.client;

import com.belrorel.core.PersistenceException;
import com.belrorel.enterprise.license.FeatureNotEnabledException;
import com.belrorel.importfolder.webservice.model.WSImportFolder;
import com.belrorel.importfolder.webservice.soap.ImportFolderService;
import com.belrorel.webservice.WebserviceException;
import com.belrorel.webservice.soap.client.SoapClient;

import java.util.List;

public class SoapImportFolderClient extends SoapClient<ImportFolderService> implements ImportFolderService {

	public SoapImportFolderClient(String endpoint, int gzipThreshold, boolean log, int timeout) {
		super(endpoint, ImportFolderService.class, gzipThreshold, log, timeout);
	}

	/**
	 * Convenience form that passes -1 as both the gzip threshold and the timeout, and turns
	 * logging on.
	 */
	public SoapImportFolderClient(String endpoint) {
		super(endpoint, ImportFolderService.class, -1, true, -1);
	}

	@Override
	public List<WSImportFolder> list(String sid) throws FeatureNotEnabledException, WebserviceException,
			PersistenceException {
		// The sid must belong to an administrator session, because the endpoint checks this before
		// it lists anything.
		return client.list(sid);
	}

	@Override
	public long store(String sid, WSImportFolder importFolder)
			throws WebserviceException, PersistenceException,
			FeatureNotEnabledException {
		return client.store(sid, importFolder);
	}

	@Override
	public void delete(String sid, long id) throws PersistenceException, WebserviceException {
		client.delete(sid, id);
	}

}
