// Stand-in of the host server: Hibernate data access of the folders.
package com.belrorel.core.folder;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class HibernateFolderDAO extends HibernatePersistentObjectDAO<Folder> implements FolderDAO {

	public HibernateFolderDAO() {
		super(Folder.class);
	}

	@Override
	public Folder findFolder(long folderId) throws PersistenceException {
		Folder folder = findById(folderId);
		return folder != null && folder.getDeleted() == 0 ? folder : null;
	}

	@Override
	public Folder findRoot(long tenantId) throws PersistenceException {
		List<Folder> roots = findByWhere(ENTITY + ".parentId = " + ENTITY + ".id and " + ENTITY + ".tenantId = "
				+ tenantId, null, null);
		return roots.isEmpty() ? null : roots.get(0);
	}

	@Override
	public List<Folder> findWorkspaces(long tenantId) throws PersistenceException {
		return findByWhere(ENTITY + ".type = " + Folder.TYPE_WORKSPACE + " and " + ENTITY + ".tenantId = " + tenantId,
				null, null);
	}

	@Override
	public Folder createPath(Folder parent, String path, boolean inheritSecurity, FolderHistory transaction)
			throws PersistenceException {
		Folder folder = parent;
		for (String name : path.split("/")) {
			if (name.isBlank())
				continue;
			List<Folder> children = findByWhere(ENTITY + ".parentId = :parentId and " + ENTITY + ".id <> "
					+ ENTITY + ".parentId and " + ENTITY + ".name = :name",
					Map.of("parentId", folder.getId(), "name", name), null, 1);
			if (children.isEmpty()) {
				Folder child = new Folder();
				child.setName(name);
				child.setParentId(folder.getId());
				child.setTenantId(folder.getTenantId());
				store(child);
				folder = child;
			} else {
				folder = children.get(0);
			}
		}
		return folder;
	}

	@Override
	public String computePathExtended(long folderId) throws PersistenceException {
		StringBuilder path = new StringBuilder();
		Folder folder = findById(folderId);
		while (folder != null && folder.getParentId() != folder.getId()) {
			path.insert(0, "/" + folder.getName());
			folder = findById(folder.getParentId());
		}
		return path.length() == 0 ? "/" : path.toString();
	}

	@Override
	public Collection<Long> findFolderIdInTree(long rootId, boolean includeDeleted) throws PersistenceException {
		List<Long> ids = new ArrayList<>();
		ids.add(rootId);
		for (int i = 0; i < ids.size(); i++)
			ids.addAll(queryForList("select ld_id from ld_folder where ld_parentid = :parentId and ld_id <> ld_parentid"
					+ (includeDeleted ? "" : " and ld_deleted = 0"), Map.of("parentId", ids.get(i)), Long.class, null));
		return ids;
	}

	/**
	 * The stand-in has no access rules: every folder is readable
	 */
	@Override
	public boolean isReadAllowed(long folderId, long userId) throws PersistenceException {
		return true;
	}
}
