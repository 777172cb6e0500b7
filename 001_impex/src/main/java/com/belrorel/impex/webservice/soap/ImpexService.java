/*
 * Declares the SOAP contract for export archives: create one and get its id, add documents to it,
 * close it, delete it, and look up an archive id by name. Each operation takes a sid as its first
 * parameter. The WSDoc annotations supply the published descriptions, and the Long return of the
 * name lookup can carry null.
 */
package com.belrorel.impex.webservice.soap;

import com.belrorel.core.PersistenceException;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.webservice.WebserviceException;
import com.belrorel.webservice.doc.WSDoc;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * This interface provides the SOAP corresponding methods for the
 * Impex Services operations
 */
@WebService(name = "Impex", serviceName = "Impex", targetNamespace = "http://ws.belrorel.com")
@WSDoc(description = "handling of import/export archives [Commercial editions only]")
public interface ImpexService {

	/**
	 * The description parameter is accepted but marked as undocumented in the generated docs.
	 */
	@WebResult(name = "archiveId")
	@WebMethod
	@WSDoc(description = "creates a new export archive; returns the identifier of the newly created archive")
	public long createExportArchive(@WebParam(name = "sid") String sid, @WebParam(name = "name") String name,
			@WSDoc(documented = false) @WebParam(name = "description") String description)
					throws WebserviceException, PersistenceException;

	/**
	 * Unlike the other operations, this one can also throw ServerException.
	 */
	@WebMethod
	@WSDoc(description = "adds a document to an existing export archive")
	public void addDocumentToExportArchive(@WebParam(name = "sid") String sid,
			@WebParam(name = "archiveId") long archiveId, @WebParam(name = "docId") long docId)
					throws WebserviceException, PersistenceException, ServerException;

	@WebMethod
	@WSDoc(description = "closes an existing export archive")
	public void closeExportArchive(@WebParam(name = "sid") String sid, @WebParam(name = "archiveId") long archiveId)
			throws WebserviceException, PersistenceException;

	@WebMethod
	@WSDoc(description = "deletes an existing export archive")
	public void deleteExportArchive(@WebParam(name = "sid") String sid, @WebParam(name = "archiveId") long archiveId)
			throws WebserviceException, PersistenceException;

	@WebResult(name = "archiveId")
	@WebMethod
	@WSDoc(description = "Retrieves the identifier of an existing archive")
	public Long getArchiveIdByName(@WebParam(name = "sid") String sid, @WebParam(name = "name") String name)
			throws WebserviceException, PersistenceException;
}
