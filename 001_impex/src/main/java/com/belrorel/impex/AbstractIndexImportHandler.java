/*
 * Handles the closing tags of a legacy index during import. On each element end it first closes
 * the document when needed, then passes the element name to a chain of readers that fill the
 * current document from the buffered text. For a pathextended element it places the document in a
 * folder path, created if needed, under a known workspace or under /Default. The tenant,
 * workspaces and import owner fields must be set before elements are processed, because tag
 * extraction, workspace matching and folder creation read them.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.Context;
import com.belrorel.util.TagUtil;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractIndexImportHandler extends IndexHandler {

	protected Tenant tenant;

	protected Collection<Folder> workspaces;

	protected String importOwner;

	/**
	 * In some cases the Legacy index may have some Document-Folders attributes
	 */
	protected void endElementLegacyAttributes(String localName) throws PersistenceException {
		if ("document".equals(localName))
			endDocumentElement();

		readImmutable(localName);
		readVersions(localName);
		readDates(localName);
		readUsers(localName);
		readStatus(localName);
		readLanguage(localName);
		readFileName(localName);
		readFileSize(localName);
		readColor(localName);
		readSigned(localName);

		// Tag words come from the trimmed buffer text and are extracted by TagUtil using the
		// tenant's name.
		if ("tags".equals(localName))
			currentDocument.setTagsFromWords(TagUtil.extractTags(tenant.getName(), buffer.toString().trim()));

		readPublished(localName);
		readTemplates(localName);
		readExtendedAttributes(localName);
		readPathExtended(localName);
	}

	private void readPathExtended(String localName) throws PersistenceException {
		if ("pathextended".equals(localName)) {
			String pathExtended = buffer.toString().trim();
			// A missing leading slash is added so the workspace match and the later substringAfter
			// both see a path rooted at /; for example sales/q1 becomes /sales/q1.
			if (!pathExtended.startsWith("/"))
				pathExtended = "/" + pathExtended;

			// Check whether the path begins with the name of a known workspace
			Folder workspace = null;
			// The first workspace whose name is the path's top folder wins.
			for (Folder candidate : workspaces)
				if ((pathExtended + "/").startsWith("/" + candidate.getName() + "/")) {
					// Appending a slash to both sides means only a whole first segment matches:
					// /Defaults/x does not match a workspace named Default, while /Default and
					// /Default/x do.
					workspace = candidate;
					break;
				}
			// With workspaces {Default}, the path /sales/q1 matches none and becomes
			// /Default/sales/q1.
			if (workspace == null) {
				log.debug("Forcing path {} to /Default {}", pathExtended, pathExtended);
				pathExtended = "/Default" + pathExtended;
			}

			FolderDAO folderDAO = Context.get().getBean(FolderDAO.class);
			Folder root = folderDAO.findRoot(currentDocument.getTenantId());
			FolderHistory transaction = new FolderHistory();
			// The path gets created on behalf of the import owner
			UserDAO userDao = Context.get().getBean(UserDAO.class);
			User owner = userDao.findByUsername(importOwner);
			transaction.setUser(owner);
			// The leading slash is dropped, so createPath receives Default/sales/q1 and builds it
			// from the tenant's root folder, with a history transaction whose user is the import
			// owner; the resulting folder becomes the document's folder.
			Folder docFolder = folderDAO.createPath(root, StringUtils.substringAfter(pathExtended, "/"), true,
					transaction);
			currentDocument.setFolder(docFolder);
		}
	}
}
