/*
 * Exposes archive operations over SOAP, and every method first passes the session id to
 * checkAdministrator. The create and lookup methods resolve the user from the session and query
 * ArchiveDAO by name within that user's tenant. The add, close and delete methods hand the work to
 * a new ImpexServiceImpl, passing the session found by sid. They rewrap its ServerException as
 * WebserviceException. An archive created here can later be found by name, and while it exists it
 * blocks a second archive of that name in the same tenant.
 */
package com.belrorel.impex.webservice.soap.endpoint;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.user.User;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.impex.Archive;
import com.belrorel.impex.ImpexServiceImpl;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.impex.webservice.soap.ImpexService;
import com.belrorel.util.Context;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.WebserviceException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the WebService implementation of
 * {@link com.belrorel.impex.webservice.soap.ImpexService}
 */
public class SoapImpexService extends AbstractService implements ImpexService {

	protected static Logger log = LoggerFactory.getLogger(SoapImpexService.class);

	@Override
	public long createExportArchive(String sid, String name, String description)
			throws WebserviceException, PersistenceException {
		checkAdministrator(sid);

		User user = validateSession(sid);
		ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
		// Names are unique only within the caller's tenant, so the same name in another tenant
		// does not block creation.
		Archive arc = archiveDao.findByName(name, user.getTenantId());
		if (arc != null)
			throw new PersistenceException("Archive named " + name + " already exists");

		arc = new Archive();
		arc.setName(name);
		arc.setDescription(description);
		arc.setTenantId(user.getTenantId());
		arc.setCreatorId(user.getId());
		arc.setCreatorName(user.getFullName());
		// Type, status and mode are fixed at these values for every archive made here;
		// closeExportArchive later changes the status to 1.
		arc.setType(0);
		arc.setStatus(0);
		arc.setMode(1);
		archiveDao.store(arc);
		return arc.getId();
	}

	@Override
	public void addDocumentToExportArchive(String sid, long archiveId, long docId)
			throws WebserviceException, PersistenceException {
		checkAdministrator(sid);

		// A new ImpexServiceImpl is created on each call rather than shared.
		ImpexServiceImpl service = new ImpexServiceImpl();
		try {
			// The single docId is wrapped in a one-element list to fit the list parameter of
			// addDocuments.
			service.addDocuments(SessionManager.get().get(sid), archiveId, List.of(docId));
		} catch (ServerException e) {
			// Keeps the message and the original cause, so callers see only the declared exception
			// types.
			throw new WebserviceException(e.getMessage(), e);
		}
	}

	@Override
	public void closeExportArchive(String sid, long archiveId) throws WebserviceException, PersistenceException {
		checkAdministrator(sid);

		ImpexServiceImpl service = new ImpexServiceImpl();
		try {
			service.setStatus(SessionManager.get().get(sid), archiveId, 1);
		} catch (ServerException e) {
			throw new WebserviceException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteExportArchive(String sid, long archiveId) throws WebserviceException, PersistenceException {
		checkAdministrator(sid);

		ImpexServiceImpl service = new ImpexServiceImpl();
		try {
			service.delete(SessionManager.get().get(sid), archiveId);
		} catch (ServerException e) {
			throw new WebserviceException(e.getMessage(), e);
		}
	}

	@Override
	public Long getArchiveIdByName(String sid, String name) throws WebserviceException, PersistenceException {
		checkAdministrator(sid);

		User user = validateSession(sid);
		ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
		Archive arc = archiveDao.findByName(name, user.getTenantId());
		if (arc != null) {
			return arc.getId();
		}
		// Returns null instead of throwing when the tenant has no archive of that name, which is
		// why the return type is a boxed Long.
		return null;
	}
}
