/*
 * Backs the frontend's import-folder operations, each addressed by the stored folder's id. Every
 * public method first validates the session, then takes the ImportFolderDAO or another bean from
 * the Context. save and getImportFolder translate between GUIImportFolder and ImportFolder in
 * opposite directions: the size limit is scaled by 1024, booleans become 1/0 ints, the port
 * changes between Integer and String, and the password is encrypted or decrypted. SMB paths are
 * split into host and path on save. Any exception is handed to throwServerException with the
 * session and logger.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.Session;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIImportFolder;
import com.belrorel.gui.frontend.client.services.ImportFolderService;
import com.belrorel.importfolder.fs.FSHelper;
import com.belrorel.importfolder.ftp.FTPHelper;
import com.belrorel.importfolder.sftp.SFTPHelper;
import com.belrorel.importfolder.smb.SMBHelper;
import com.belrorel.importfolder.smb3.SMB3Helper;
import com.belrorel.util.Context;
import com.belrorel.web.service.AbstractRemoteService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportFolderServiceImpl extends AbstractRemoteService implements ImportFolderService {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(ImportFolderServiceImpl.class);

	@Override
	public void delete(long id) throws ServerException {
		Session session = validateSession();

		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);
			dao.delete(id);
		} catch (PersistenceException pe) {
			// Persistence failures are rewrapped with a fixed message before being reported; any
			// other exception is reported unchanged.
			throwServerException(session, log, new PersistenceException("Import Folder has not been deleted", pe));
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	/**
	 * Builds a new ImportFolder when the GUI id is 0 or less, otherwise loads the stored one, then
	 * overwrites each mapped field from the GUI bean, so the stored values are replaced rather
	 * than merged.
	 */
	@Override
	public GUIImportFolder save(GUIImportFolder guiImportFolder) throws ServerException {
		Session session = validateSession();

		ImportFolder importFolder = new ImportFolder();

		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);

			if (guiImportFolder.getId() > 0)
				importFolder = dao.findById(guiImportFolder.getId());

			// The GUI value is in units of 1024 of the stored value, so 5 is stored as 5120; a
			// null clears the stored limit. getImportFolder divides it back.
			if (guiImportFolder.getMaxSize() == null)
				importFolder.setMaxSize(null);
			else
				importFolder.setMaxSize(guiImportFolder.getMaxSize() * 1024);

			// Matches smb, smb2 and smb3. Example: "\\server\share\dir" becomes
			// "//server/share/dir", then "server/share/dir" once the leading slashes are stripped,
			// giving host "server" and path "/share/dir".
			if (guiImportFolder.getProvider().startsWith("smb")) {
				// If smb, then the path starts with '/' and must be splitted in
				// the host name followed by the path
				String str = guiImportFolder.getPath().replace("\\", "/").trim();
				// If path starts with /, leading / must be removed
				while (str.startsWith("/"))
					str = str.substring(1);
				// If no slash follows the host, indexOf returns -1 and substring throws; that
				// exception is reported like any other.
				String host = str.substring(0, str.indexOf('/'));
				String path = str.substring(str.indexOf('/'));
				importFolder.setHost(host);
				importFolder.setPath(path);
				// SMB folders keep no port of their own.
				importFolder.setPort(null);
			} else {
				importFolder.setPath(guiImportFolder.getPath());
				importFolder.setHost(guiImportFolder.getHost());
				// The port is stored as a String; getImportFolder parses it back into an Integer.
				importFolder.setPort(guiImportFolder.getPort() != null ? Integer.toString(guiImportFolder.getPort())
						: null);
			}
			// The tenant comes from the session, not from the GUI bean.
			importFolder.setTenantId(session.getTenantId());
			importFolder.setProvider(guiImportFolder.getProvider());
			importFolder.setDomain(guiImportFolder.getDomain());
			importFolder.setUsername(guiImportFolder.getUsername());
			// Stored encrypted; getImportFolder decrypts it before sending it back.
			importFolder.setPassword(ImportFolder.encryptPassword(guiImportFolder.getPassword()));

			// Flags are persisted as 1 or 0, and read back as true only when equal to 1.
			importFolder.setDelImport(guiImportFolder.isDelImport() ? 1 : 0);
			importFolder.setImportEmpty(guiImportFolder.isImportEmpty() ? 1 : 0);

			importFolder.setEnabled(guiImportFolder.getEnabled());
			importFolder.setExcludes(guiImportFolder.getExcludes());
			importFolder.setIncludes(guiImportFolder.getIncludes());
			importFolder.setLanguage(guiImportFolder.getLanguage());
			importFolder.setDepth(guiImportFolder.getDepth());
			importFolder.setTags(guiImportFolder.getTags());
			// The GUI bean must carry a target folder, because only its id is kept here.
			importFolder.setTargetFolderId(guiImportFolder.getTarget().getId());
			importFolder.setTemplateId(guiImportFolder.getTemplateId());
			importFolder.setOcrTemplateId(guiImportFolder.getOcrTemplateId());
			importFolder.setBarcodeTemplateId(guiImportFolder.getBarcodeTemplateId());
			importFolder.setStartDate(guiImportFolder.getStartDate());
			importFolder.setUpdatePolicy(guiImportFolder.getUpdatePolicy());
			importFolder.setInheritRights(guiImportFolder.isInheritRights() ? 1 : 0);
			importFolder.setPreventDuplications(guiImportFolder.isPreventDuplications() ? 1 : 0);
			importFolder.setRecordHistory(guiImportFolder.isRecordHistory() ? 1 : 0);
			importFolder.setBatch(guiImportFolder.getBatch());
			importFolder.setAutomation(guiImportFolder.getAutomation());
			importFolder.setAutomationAfter(guiImportFolder.getAutomationAfter());

			// Save the entity bean
			store(importFolder);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}

		// For a new folder, this reads whatever id the entity holds after store.
		guiImportFolder.setId(importFolder.getId());

		return guiImportFolder;
	}

	/**
	 * Wraps any failure in a PersistenceException whose message says "updated" for a nonzero id
	 * and "stored" for id 0.
	 */
	private void store(ImportFolder importFolder) throws PersistenceException {
		try {
			ImportFolderDAO dao = Context.get().getBean(ImportFolderDAO.class);
			dao.store(importFolder);
		} catch (Exception e) {
			throw new PersistenceException(
					String.format("Import Follder has not been %s", importFolder.getId() != 0L ? "updated" : "stored"),
					e);
		}
	}

	private boolean isSMB(ImportFolder importFolder) {
		// Requires an exact provider name, unlike the startsWith check in save.
		return (importFolder.getProvider().equals("smb") || importFolder.getProvider().equals("smb2")
				|| importFolder.getProvider().equals("smb3"));
	}

	/**
	 * Maps a stored ImportFolder back into a GUIImportFolder, the reverse of save.
	 */
	@Override
	public GUIImportFolder getImportFolder(long id) throws ServerException {
		Session session = validateSession();

		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);

			ImportFolder importFolder = dao.findById(id);

			GUIImportFolder guiImportFolder = new GUIImportFolder();
			guiImportFolder.setId(importFolder.getId());
			// SMB folders are shown by getDisplayUrl, because their host and path are stored
			// separately. Other providers show the raw path.
			guiImportFolder.setPath(isSMB(importFolder) ? importFolder.getDisplayUrl() : importFolder.getPath());
			guiImportFolder.setDomain(importFolder.getDomain());
			guiImportFolder.setUsername(importFolder.getUsername());
			guiImportFolder.setPassword(ImportFolder.decryptPassword(importFolder.getPassword()));
			guiImportFolder.setHost(importFolder.getHost());
			// A stored port that is not numeric makes parseInt throw, and that is reported through
			// throwServerException.
			guiImportFolder.setPort(importFolder.getPort() != null ? Integer.parseInt(importFolder.getPort()) : null);
			guiImportFolder.setDepth(importFolder.getDepth());
			guiImportFolder.setEnabled(importFolder.getEnabled());
			guiImportFolder.setDelImport(importFolder.getDelImport() == 1);
			guiImportFolder.setImportEmpty(importFolder.getImportEmpty() == 1);
			guiImportFolder.setExcludes(importFolder.getExcludes());
			guiImportFolder.setIncludes(importFolder.getIncludes());
			
			// Integer division, so 5120 becomes 5 and 5000 becomes 4; a null limit leaves the GUI
			// value unset.
			if (importFolder.getMaxSize() != null)
				guiImportFolder.setMaxSize(importFolder.getMaxSize() / 1024);
			
			guiImportFolder.setProvider(importFolder.getProvider());
			guiImportFolder.setTags(importFolder.getTags());
			guiImportFolder.setTemplateId(importFolder.getTemplateId());
			guiImportFolder.setOcrTemplateId(importFolder.getOcrTemplateId());
			guiImportFolder.setBarcodeTemplateId(importFolder.getBarcodeTemplateId());
			guiImportFolder.setLanguage(importFolder.getLanguage());
			guiImportFolder.setStartDate(importFolder.getStartDate());
			guiImportFolder.setUpdatePolicy(importFolder.getUpdatePolicy());
			guiImportFolder.setInheritRights(importFolder.getInheritRights() == 1);
			guiImportFolder.setPreventDuplications(importFolder.getPreventDuplications() == 1);
			guiImportFolder.setRecordHistory(importFolder.getRecordHistory() == 1);
			guiImportFolder.setBatch(importFolder.getBatch());
			guiImportFolder.setAutomation(importFolder.getAutomation());
			guiImportFolder.setAutomationAfter(importFolder.getAutomationAfter());

			setTargetFolder(importFolder, guiImportFolder);

			return guiImportFolder;
		} catch (Exception t) {
			// The cast lets this method return throwServerException's result as its own.
			return (GUIImportFolder) throwServerException(session, log, t);
		}
	}

	/**
	 * Attaches a GUIFolder for the target. If the lookup throws or finds nothing, the GUIFolder is
	 * attached with no id or name set.
	 */
	private void setTargetFolder(ImportFolder importFolder, GUIImportFolder guiImportFolder)
			throws PersistenceException {
		FolderDAO fdao = Context.get().getBean(FolderDAO.class);
		GUIFolder folder = new GUIFolder();
		Folder f = null;
		try {
			f = fdao.findFolder(importFolder.getTargetFolderId());
		} catch (Exception e1) {
			// the target folder stays unset
		}
		if (f != null) {
			// Compares against the root of the folder's own tenant; the root is displayed as "/".
			long rootId = fdao.findRoot(f.getTenantId()).getId();
			folder.setId(f.getId());
			if (f.getId() == rootId)
				folder.setName("/");
			else
				folder.setName(f.getName());
		}
		guiImportFolder.setTarget(folder);
	}

	/**
	 * Picks a helper by exact provider name and checks that it can connect. Each helper receives a
	 * new ImportFolderCrawler.
	 */
	@Override
	public boolean test(long id) throws ServerException {
		Session session = validateSession();
		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);
			ImportFolder s = dao.findById(id);
			CrawlerHelper helper = null;
			if ("file".equals(s.getProvider())) {
				helper = new FSHelper(s, new ImportFolderCrawler());
			} else if ("smb".equals(s.getProvider())) {
				helper = new SMBHelper(s, new ImportFolderCrawler());
			} else if ("smb2".equals(s.getProvider()) || "smb3".equals(s.getProvider())) {
				helper = new SMB3Helper(s, new ImportFolderCrawler());
			} else if ("ftp".equals(s.getProvider()) || "ftps".equals(s.getProvider())) {
				helper = new FTPHelper(s, new ImportFolderCrawler());
			} else if ("sftp".equals(s.getProvider())) {
				helper = new SFTPHelper(s, new ImportFolderCrawler());
			}
			// An unknown or null provider leaves the helper null. This ServerException, and the
			// "Can't read" one below, are caught by the catch block and reported through
			// throwServerException.
			if (helper == null)
				throw new ServerException("No helper");
			if (!helper.testConnection())
				throw new ServerException("Can't read");
			return true;
		} catch (Exception t) {
			throwServerException(session, log, t);
			// Reached only if throwServerException returns normally.
			return false;
		}
	}

	@Override
	public void changeStatus(long id, boolean enabled) throws ServerException {
		Session session = validateSession();

		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);
			ImportFolder s = dao.findById(id);
			// The boolean is persisted as 1 or 0, matching the other flags.
			if (enabled)
				s.setEnabled(1);
			else
				s.setEnabled(0);
			dao.store(s);
		} catch (PersistenceException pe) {
			throwServerException(session, log, new PersistenceException("Import Folder has not been updated", pe));
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void resetCache(long id) throws ServerException {
		Session session = validateSession();

		try {
			ImportFolderCacheManager cacheManager = Context.get()
					.getBean(ImportFolderCacheManager.class);
			// Only the cache entries for this import folder's id are removed.
			cacheManager.deleteCache(id);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void resetCounter(long id) throws ServerException {
		Session session = validateSession();

		try {
			ImportFolderDAO dao = Context.get().getBean(ImportFolderDAO.class);
			ImportFolder importFolder = dao.findById(id);

			SequenceDAO sequenceDao = Context.get().getBean(SequenceDAO.class);
			// Sets the "ifcounter" sequence for this folder and tenant to 0.
			// ImportFoldersDataServlet reports the same sequence as the docs value.
			sequenceDao.reset("ifcounter", importFolder.getId(), importFolder.getTenantId(), 0);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}
}
