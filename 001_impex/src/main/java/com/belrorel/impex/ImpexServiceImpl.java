/*
 * Serves the front end's archive requests: creating, loading, saving, closing and deleting
 * archives, filling them with document versions, and keeping incremental archive settings. Each
 * interface method first validates the session, and several then delegate to an overload that
 * takes the session directly. Archives go through ArchiveDAO or ArchiveManager, while incremental
 * settings live in a Generic record whose generic columns hold the form's fields. Failures are
 * passed to throwServerException, and the cast on its result matches the declared return type.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.generic.Generic;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.core.security.Session;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIArchive;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIIncrementalArchive;
import com.belrorel.gui.common.client.beans.GUITemplate;
import com.belrorel.gui.frontend.client.services.ImpexService;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.io.FileUtil;
import com.belrorel.web.service.AbstractRemoteService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ImpexService
 * 
 */
public class ImpexServiceImpl extends AbstractRemoteService implements ImpexService {

	private static final long serialVersionUID = 1L;

	protected static Logger log = LoggerFactory.getLogger(ImpexServiceImpl.class);

	/**
	 * Deletion goes through ArchiveManager rather than the DAO, and a persistence failure is
	 * rewrapped with a readable message before it is reported.
	 */
	public void delete(Session session, long archiveId) throws ServerException {
		try {
			ArchiveManager manager = Context.get().getBean(ArchiveManager.class);
			manager.delete(archiveId, session.getUser(), null);
		} catch (PersistenceException pe) {
			throwServerException(session, log, new PersistenceException("Archive has not been deleted", pe));
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void delete(long archiveId) throws ServerException {
		Session session = validateSession();
		delete(session, archiveId);
	}

	@Override
	public GUIArchive deleteVersions(long archiveId, List<Long> versionIds) throws ServerException {
		Session session = validateSession();
		try {
			ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
			// Duplicate ids collapse in the set. A false result from the DAO is turned into an
			// exception, so the caller gets an error instead of an unchanged archive.
			boolean stored = archiveDao.removeVersions(archiveId, versionIds.stream().collect(Collectors.toSet()));
			if (!stored)
				throw new PersistenceException("Elements have not been removed");

			GUIArchive arc = new GUIArchive();

			Archive archive = archiveDao.findById(archiveId);
			archiveDao.initialize(archive);

			// The size is recomputed from the remaining entries; for example, entries of 100 and
			// 250 bytes give 350. No store call follows, so the value reaches the caller only
			// through the copied bean.
			long size = 0;
			for (AbstractDocument entry : archive.getEntries())
				size += entry.getFileSize();
			archive.setSize(size);

			arc.setId(archiveId);
			arc.setCloserId(archive.getCloserId());
			arc.setCloserName(archive.getCloserName());
			arc.setClosure(archive.getClosure());
			arc.setCreation(archive.getCreation());
			arc.setCreatorId(archive.getCreatorId());
			arc.setCreatorName(archive.getCreatorName());
			arc.setDescription(archive.getDescription());
			arc.setImportCustomId(archive.getImportCustomId());
			arc.setImportTemplate(archive.getImportTemplate());
			arc.setMode(archive.getMode());
			arc.setName(archive.getName());
			arc.setSize(archive.getSize());
			arc.setStatus(archive.getStatus());
			arc.setType(archive.getType());

			return arc;
		} catch (Exception t) {
			return (GUIArchive) throwServerException(session, log, t);
		}
	}

	public void setStatus(Session session, long archiveId, int status) throws ServerException {
		try {
			// status 1 closes the archive
			if (status == 1) {
				ArchiveManager manager = Context.get().getBean(ArchiveManager.class);
				manager.closeArchive(archiveId, session.getUser());
			} else {
				// Any other status is written straight onto the record, without going through the
				// manager's closing logic.
				ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
				Archive archive = archiveDao.findById(archiveId);
				archiveDao.initialize(archive);
				archive.setStatus(status);
				archiveDao.store(archive, false);
			}
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void setStatus(long archiveId, int status) throws ServerException {
		Session session = validateSession();
		setStatus(session, archiveId, status);
	}

	@Override
	public GUIArchive save(GUIArchive archive) throws ServerException {
		Session session = validateSession();

		try {
			ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);

			// When no record is found, a fresh Archive is built. All listed fields are then
			// overwritten from the bean, and the generated id is copied back so the client can
			// address the new record.
			Archive arc = archiveDao.findById(archive.getId());
			if (arc != null)
				archiveDao.initialize(arc);
			else
				arc = new Archive();
			arc.setTenantId(session.getTenantId());
			arc.setName(archive.getName());
			arc.setCloserId(archive.getCloserId());
			arc.setCloserName(archive.getCloserName());
			arc.setClosure(archive.getClosure());
			arc.setCreatorId(archive.getCreatorId());
			arc.setCreatorName(archive.getCreatorName());
			arc.setDescription(archive.getDescription());
			arc.setImportCustomId(archive.getImportCustomId());
			arc.setImportTemplate(archive.getImportTemplate());
			arc.setMode(archive.getMode());
			arc.setStatus(archive.getStatus());
			arc.setType(archive.getType());

			archiveDao.store(arc);
			archive.setId(arc.getId());

			return archive;
		} catch (PersistenceException pe) {
			// The message says updated for a nonzero incoming id and stored for 0, so it reflects
			// whether the client sent a new archive.
			return (GUIArchive) throwServerException(session, log, new PersistenceException(
					String.format("Archive has not been %s", archive.getId() != 0 ? "updated" : "stored"), pe));
		} catch (Exception t) {
			return (GUIArchive) throwServerException(session, log, t);
		}
	}

	@Override
	public void deleteIncremental(long id) throws ServerException {
		Session session = validateSession();
		GenericDAO dao = Context.get().getBean(GenericDAO.class);
		Generic generic = null;
		try {
			generic = dao.findById(id);
			dao.initialize(generic);
			// The type is suffixed with the record's id before deletion, so type T with id 42
			// becomes T.42. The deleted row then no longer carries the type that saveIncremental
			// assigns.
			generic.setType(new StringBuilder(String.valueOf(generic.getType())).append(".").append(generic.getId())
					.toString());
			dao.store(generic);
			dao.delete(generic.getId());
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public GUIIncrementalArchive loadIncremental(long id) throws ServerException {
		Session session = validateSession();
		try {
			GUIIncrementalArchive incremental = new GUIIncrementalArchive();
			incremental.setId(id);

			GenericDAO dao = Context.get().getBean(GenericDAO.class);
			Generic generic = dao.findById(id);
			dao.initialize(generic);

			// This reverses the mapping in saveIncremental. subtype holds the prefix, integer1 the
			// type and integer2 the frequency. double2 holds the optional manager id, the folder
			// value holds the folder id as text, and string1 holds the comma-separated template
			// ids.
			incremental.setPrefix(generic.getSubtype());
			incremental.setType(generic.getInteger1().intValue());
			incremental.setFrequency(generic.getInteger2().intValue());
			if (generic.getDouble2() != null)
				incremental.setAosManagerId(generic.getDouble2().longValue());

			Long fid = Long.parseLong((String) generic.getValue("folder"));
			FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
			Folder storedFolder = folderDao.findFolder(fid);

			GUIFolder folder = new GUIFolder();
			folder.setId(storedFolder.getId());
			folder.setName(storedFolder.getName());
			incremental.setFolder(folder);
			String templateEntries = generic.getString1();
			// A value of 5,7 yields two templates with ids 5 and 7, and only the id is set on
			// each. An empty or null string leaves the templates unset.
			if (StringUtils.isNotEmpty(templateEntries)) {
				String[] tokens = templateEntries.split(",");
				List<GUITemplate> templates = new ArrayList<GUITemplate>();
				for (int i = 0; i < tokens.length; i++) {
					GUITemplate template = new GUITemplate();
					template.setId(Long.parseLong(tokens[i]));
					templates.add(template);
				}
				incremental.setTemplates(templates);
			}

			return incremental;
		} catch (Exception t) {
			return (GUIIncrementalArchive) throwServerException(session, log, t);
		}
	}

	@Override
	public GUIIncrementalArchive saveIncremental(GUIIncrementalArchive incremental) throws ServerException {
		Session session = validateSession();

		try {
			GenericDAO dao = Context.get().getBean(GenericDAO.class);

			Generic generic = dao.findById(incremental.getId());
			if (generic != null)
				dao.initialize(generic);
			else
				generic = new Generic();
			// Even on update, the record is re-typed to GENERIC_TYPE and its tenant is set to the
			// session's tenant.
			generic.setTenantId(session.getTenantId());
			generic.setType(IncrementalArchiveCreator.GENERIC_TYPE);
			generic.setSubtype(incremental.getPrefix());
			generic.setInteger1((long) incremental.getType());
			generic.setInteger2((long) incremental.getFrequency());

			// Template ids 5 and 7 are joined to 5,7, and an empty list stores an empty string.
			generic.setString1(incremental.getTemplateIds().stream().map(id -> Long.toString(id))
					.collect(Collectors.joining(",")));

			generic.setValue("folder", Long.toString(incremental.getFolder().getId()));
			// The saving user's id and full name are stored with the record. Ids are held as
			// doubles, converted through their decimal text.
			generic.setDouble1(Double.parseDouble(session.getUserId() + ""));
			generic.setString2(session.getUser().getFullName());

			if (incremental.getAosManagerId() != null)
				generic.setDouble2(Double.parseDouble(incremental.getAosManagerId() + ""));

			dao.store(generic);
			incremental.setId(generic.getId());

			return incremental;
		} catch (PersistenceException pe) {
			return (GUIIncrementalArchive) throwServerException(session, log,
					new PersistenceException(String.format("Incremental Archive has not been %s",
							incremental.getId() != 0 ? "updated" : "stored"), pe));
		} catch (Exception t) {
			return (GUIIncrementalArchive) throwServerException(session, log, t);
		}
	}

	/**
	 * The work runs through executeLongRunningOperation, so this method can return before any
	 * entry is added, and per-document failures are only logged. The catch here covers only the
	 * scheduling.
	 */
	@SuppressWarnings("resource")
	public void addDocuments(Session session, long archiveId, List<Long> documentIds) throws ServerException {
		try {
			Runnable runnable = () -> {
				VersionDAO versionDao = Context.get().getBean(VersionDAO.class);
				ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
				ArchiveManager manager = Context.get().getBean(ArchiveManager.class);
				try {
					Archive archive = archiveDao.findById(archiveId);
					archiveDao.initialize(archive);

					// For each document, the first element of findByDocId's list is archived, and
					// a document with no versions is skipped with a warning. A
					// PersistenceException inside the try ends the loop for all remaining
					// documents.
					for (long id : documentIds) {
						List<Version> versions = versionDao.findByDocId(id);
						if (versions != null && !versions.isEmpty()) {
							Version version = versions.get(0);
							boolean stored = manager.addEntry(archive, version, session.getUser(), session.getSid());
							if (!stored)
								log.error("Documents have not been added");
						} else
							log.warn("No versions found for document {}. Was this document deleted?", id);
					}

					return;
				} catch (PersistenceException e) {
					log.error(e.getMessage(), e);
				}
			};

			executeLongRunningOperation("Add documents to export archive", runnable, session);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void addDocuments(long archiveId, List<Long> documentIds) throws ServerException {
		Session session = validateSession();
		addDocuments(session, archiveId, documentIds);
	}

	@Override
	public void addFolder(long archiveId, long rootId) throws ServerException {
		Session session = validateSession();

		// The folder walk runs through executeLongRunningOperation. Each folder's documents are
		// then handed to addDocuments, which starts another long-running operation per folder.
		Runnable runnable = () -> {
			try {
				addFolder(archiveId, rootId, session);
			} catch (PersistenceException e) {
				log.error(e.getMessage(), e);
			}
		};

		executeLongRunningOperation("Add folder to export archive", runnable, session);
	}

	private void addFolder(long archiveId, long rootId, Session session) throws PersistenceException {
		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		Folder root = folderDao.findFolder(rootId);
		Collection<Long> folderIds = folderDao.findFolderIdInTree(root.getId(), false);

		// Folders the user may not read and folders without documents are skipped. A failure in
		// one folder is logged as a warning and the walk moves on.
		for (long id : folderIds) {
			if (!folderDao.isReadAllowed(id, session.getUserId()))
				continue;
			try {
				List<Long> docIds = documentDao.findDocIdByFolder(id, null);
				if (docIds.isEmpty())
					continue;
				addDocuments(session, archiveId, docIds);
			} catch (Exception t) {
				log.warn(t.getMessage(), t);
			}
		}
	}

	@Override
	public void deleteFolder(String folderName) throws ServerException {
		Session session = validateSession();
		try {
			File importDir = getImportDirectory(session.getTenantName());
			File[] files = importDir.listFiles();
			// Only the first direct subdirectory with exactly this name is removed. Plain files
			// are ignored, and a name that matches nothing does nothing.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() && files[i].getName().equals(folderName)) {
					FileUtil.strongDelete(files[i]);
					break;
				}
			}
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void startImport(String name) throws ServerException {
		Session session = validateSession();
		// Check that the import archive is single
		ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
		// Mode 0 is the mode startImport gives imported archives. This check sits outside the try,
		// so its ServerException reaches the client directly.
		if (CollectionUtils.isNotEmpty(archiveDao.findByModeAndName(0, name, session.getTenantId())))
			throw new ServerException("An imported archive with name '" + name + "' already exists.");

		try {
			Archive archive = new Archive();
			archive.setTenantId(session.getTenantId());
			archive.setName(name);
			archive.setMode(0);
			archive.setSize(0L);
			archive.setType(0);
			archive.setCreatorId(session.getUserId());
			archive.setCreatorName(session.getUser().getFullName());
			// The archive is stored before the directory rename because the generated id becomes
			// part of the new directory name.
			archiveDao.store(archive, false);

			File importDir = getImportDirectory(session.getTenantName());
			File[] files = importDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() && files[i].getName().equals(archive.getName())) {
					// A directory named batch for an archive with id 12 becomes batch.archive.12.
					// A failed rename is only logged, and the stored archive record stays.
					File renamedDir = new File(files[i] + ".archive." + archive.getId());
					boolean renamed = files[i].renameTo(renamedDir);
					if (!renamed)
						log.warn("Cannot rename dir to {}", renamedDir.getAbsolutePath());
					break;
				}
			}
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	public static File getImportDirectory(String tenantName) {
		ContextProperties config = Context.get().getProperties();
		// The path is the configured conf.importdir plus the tenant name, and it is created with
		// its parents when it does not exist yet.
		File importDir = new File(config.getProperty("conf.importdir") + File.separator + tenantName);
		if (!importDir.exists()) {
			importDir.mkdirs();
			importDir.mkdir();
		}
		return importDir;
	}

	@Override
	public GUIArchive load(long archiveId) throws ServerException {
		Session session = validateSession();
		try {
			ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
			GUIArchive arc = new GUIArchive();
			// Fields are copied from the record as findById returns it, without an initialize
			// call, and the bean carries the requested id.
			Archive archive = archiveDao.findById(archiveId);

			arc.setId(archiveId);
			arc.setCloserId(archive.getCloserId());
			arc.setCloserName(archive.getCloserName());
			arc.setClosure(archive.getClosure());
			arc.setCreation(archive.getCreation());
			arc.setCreatorId(archive.getCreatorId());
			arc.setCreatorName(archive.getCreatorName());
			arc.setDescription(archive.getDescription());
			arc.setImportCustomId(archive.getImportCustomId());
			arc.setImportTemplate(archive.getImportTemplate());
			arc.setMode(archive.getMode());
			arc.setName(archive.getName());
			arc.setSize(archive.getSize());
			arc.setStatus(archive.getStatus());
			arc.setType(archive.getType());

			return arc;
		} catch (Exception t) {
			return (GUIArchive) throwServerException(session, log, t);
		}
	}
}
