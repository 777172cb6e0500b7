/*
 * Client side of the Impex SOAP service. It implements the same interface as the server, so
 * callers use one type either way. Each method passes its arguments unchanged to the client proxy
 * inherited from SoapClient and returns whatever that proxy returns, exceptions included.
 */
package com.belrorel.impex.webservice.soap.client;

import com.belrorel.core.PersistenceException;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.impex.webservice.soap.ImpexService;
import com.belrorel.webservice.WebserviceException;
import com.belrorel.webservice.soap.client.SoapClient;

/**
 * A client of the Impex's Web Service that relies on SOAP.
 */
public class SoapImpexClient extends SoapClient<ImpexService> implements ImpexService {

	public SoapImpexClient(String endpoint, int gZipThreshold, boolean logSoap, int connectionTimeout) {
		super(endpoint, ImpexService.class, gZipThreshold, logSoap, connectionTimeout);
	}

	/**
	 * Shortcut constructor: it sets gZipThreshold and connectionTimeout to -1 and turns SOAP
	 * logging on.
	 */
	public SoapImpexClient(String endpoint) {
		super(endpoint, ImpexService.class, -1, true, -1);
	}

	@Override
	public long createExportArchive(String sid, String name, String description)
			throws WebserviceException, PersistenceException {
		return client.createExportArchive(sid, name, description);
	}

	@Override
	public void addDocumentToExportArchive(String sid, long archiveId, long docId)
			throws WebserviceException, PersistenceException, ServerException {
		client.addDocumentToExportArchive(sid, archiveId, docId);
	}

	@Override
	public void closeExportArchive(String sid, long archiveId) throws WebserviceException, PersistenceException {
		client.closeExportArchive(sid, archiveId);
	}

	@Override
	public void deleteExportArchive(String sid, long archiveId) throws WebserviceException, PersistenceException {
		client.deleteExportArchive(sid, archiveId);
	}

	@Override
	public Long getArchiveIdByName(String sid, String name) throws WebserviceException, PersistenceException {
		return client.getArchiveIdByName(sid, name);
	}
}
