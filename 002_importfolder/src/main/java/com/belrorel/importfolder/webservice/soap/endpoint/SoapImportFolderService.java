/*
 * Server side of the import folder SOAP service, where each operation works through the
 * ImportFolderDAO bean looked up from the application context. Every call first checks that the
 * session belongs to an administrator. list and store then resolve the session user to scope work
 * to that user's tenant, and they check license features. store either inserts a new folder or
 * overwrites the fields of an existing one, and it normalises smb paths before saving.
 */
package com.belrorel.importfolder.webservice.soap.endpoint;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.user.User;
import com.belrorel.enterprise.license.FeatureNotEnabledException;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderDAO;
import com.belrorel.importfolder.webservice.model.WSImportFolder;
import com.belrorel.importfolder.webservice.soap.ImportFolderService;
import com.belrorel.util.Context;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.WebserviceException;
import com.logicalobjects.jlicense.license.LicenseManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements import folder SOAP services.
 */
public class SoapImportFolderService extends AbstractService implements ImportFolderService {

	protected static Logger log = LoggerFactory.getLogger(SoapImportFolderService.class);

	@Override
	public List<WSImportFolder> list(String sid) throws FeatureNotEnabledException, WebserviceException,
			PersistenceException {
		checkAdministrator(sid);
		User user = validateSession(sid);

		// Listing is refused only when both features are disabled, so either one of them is
		// enough.
		if (!LicenseManager.getInstance().isEnabled("Feature_1") && !LicenseManager.getInstance().isEnabled("Feature_61"))
			throw new FeatureNotEnabledException();

		List<WSImportFolder> folders = new ArrayList<>();

		ImportFolderDAO dao = Context.get().getBean(ImportFolderDAO.class);
		// Only folders of the caller's tenant are returned, each converted to its web service
		// form.
		for (ImportFolder s : dao.findAll(user.getTenantId()))
			folders.add(WSImportFolder.fromImportFolder(s));
		return folders;
	}

	@Override
	public long store(String sid, WSImportFolder wsImportFolder)
			throws WebserviceException, PersistenceException,
			FeatureNotEnabledException {
		checkAdministrator(sid);
		User user = validateSession(sid);

		// The provider must be non-null here because equals is called on it; providers other than
		// smb and file pass without any license check.
		if (wsImportFolder.getProvider().equals("smb") && !LicenseManager.getInstance().isEnabled("Feature_1"))
			throw new FeatureNotEnabledException();
		
		if (wsImportFolder.getProvider().equals("file") && !LicenseManager.getInstance().isEnabled("Feature_61"))
			throw new FeatureNotEnabledException();

		ImportFolderDAO dao = Context.get().getBean(ImportFolderDAO.class);

		// An ID of 0 means a new folder, which is saved as converted. Any other ID loads the
		// stored folder and copies the incoming fields onto it, taking the tenant from the session
		// user rather than from the request.
		ImportFolder importFolder = wsImportFolder.toImportFolder();
		if (wsImportFolder.getId() != 0) {
			importFolder = dao.findById(wsImportFolder.getId());
			importFolder.setDelImport(wsImportFolder.getDelImport());
			importFolder.setDepth(wsImportFolder.getDepth());
			importFolder.setDomain(wsImportFolder.getDomain());
			importFolder.setEnabled(wsImportFolder.getEnabled());
			importFolder.setExcludes(wsImportFolder.getExcludes());
			importFolder.setHost(wsImportFolder.getHost());
			importFolder.setIncludes(wsImportFolder.getIncludes());
			importFolder.setLanguage(wsImportFolder.getLanguage());
			importFolder.setMaxSize(wsImportFolder.getMaxSize());
			importFolder.setPassword(wsImportFolder.getPassword());
			importFolder.setPath(wsImportFolder.getPath());
			importFolder.setPort(wsImportFolder.getPort());
			importFolder.setProvider(wsImportFolder.getProvider());
			importFolder.setTags(wsImportFolder.getTags());
			importFolder.setTargetFolderId(wsImportFolder.getTargetFolderId());
			importFolder.setTemplateId(wsImportFolder.getTemplateId());
			importFolder.setOcrTemplateId(wsImportFolder.getOcrTemplateId());
			importFolder.setBarcodeTemplateId(wsImportFolder.getBarcodeTemplateId());
			importFolder.setUsername(wsImportFolder.getUsername());
			importFolder.setTenantId(user.getTenantId());
			importFolder.setInheritRights(wsImportFolder.getInheritRights());
			importFolder.setPreventDuplications(wsImportFolder.getPreventDuplications());
		}

		/*
		 * IF necessary Translate the backslash in slash into the path
		 */
		if ("smb".equals(importFolder.getProvider()))
			importFolder.setPath(importFolder.getPath().replace("\\", "/").trim());

		// Above, an smb path such as " \\host\share " becomes "//host/share".
		dao.store(importFolder);
		// Returns the ID read from the entity after dao.store, so for a new folder this is
		// whatever store set on it.
		return importFolder.getId();
	}

	@Override
	public void delete(String sid, long folderId) throws PersistenceException, WebserviceException {
		checkAdministrator(sid);
		ImportFolderDAO dao = Context.get().getBean(ImportFolderDAO.class);
		// Deletion needs only the administrator check; it makes no session lookup and no license
		// check.
		dao.delete(folderId);
	}
}
