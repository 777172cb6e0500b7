/*
 * Crawls a remote SFTP import folder and feeds its files to the inherited create and checkin
 * import logic. Each remote operation opens its own JSch session and SFTP channel through
 * getFTPClient, which already sits in the import folder's path, and closes it with logout in a
 * finally block. Listing recurses through subdirectories up to a depth, drops hidden, disallowed,
 * oversize or too-old files, and stops once a maximum count is reached. Imports copy the remote
 * content to a local temp file, hand it on, and then delete it. Index-driven imports try index.xml
 * first, then index.csv.
 */
package com.belrorel.importfolder.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.impex.Index;
import com.belrorel.impex.IndexHeaderHandler;
import com.belrorel.importfolder.CrawlerHelper;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.importfolder.ImportFolderCrawler;
import com.belrorel.importfolder.ImportFolderIndexHandler;
import com.belrorel.importfolder.IndexCSV;
import com.belrorel.util.Context;
import com.belrorel.util.exception.SkipException;
import com.belrorel.util.exception.StopException;
import com.belrorel.util.io.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Every Object parameter is cast to SFTPFile, so only objects from list or getFile belong here;
 * anything else fails with ClassCastException.
 */
public class SFTPHelper extends CrawlerHelper {
	protected static Logger log = LoggerFactory.getLogger(SFTPHelper.class);

	public SFTPHelper(ImportFolder importFolder, ImportFolderCrawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	/**
	 * Downloads the content and checks it in as a new version of docId; the finally block removes
	 * the temp copy and closes the connection even when checkin throws.
	 */
	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		SFTPFile ftpFile = (SFTPFile) file;
		SFTPClient ftp = getFTPClient();
		File localFile = null;
		try {
			localFile = downloadFile(ftpFile, ftp);
			checkin(file, docId, owner, ftpFile.getName(), ftpFile.getPath(), localFile);
		} finally {
			FileUtil.strongDelete(localFile);
			logout(ftp);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp)
			throws IOException, PersistenceException {
		log.debug("SFTPHelper.importFile()");

		SFTPFile ftpFile = (SFTPFile) file;
		SFTPClient ftp = getFTPClient();
		File localFile = null;
		try {
			localFile = downloadFile(ftpFile, ftp);
			// downloadFile deletes its temp file but still returns it when the remote read fails,
			// so a missing file shows up here as non-existent; a zero-length remote file is
			// rejected the same way.
			if (localFile == null || !localFile.exists() || localFile.length() <= 0)
				throw new IOException("Unable to download remote file");

			return create(file, folder, owner, timestamp, ftpFile.getName(), ftpFile.getPath(), localFile);
		} finally {
			FileUtil.strongDelete(localFile);
			logout(ftp);
		}
	}

	/**
	 * A null parent means the import folder root, otherwise the parent's own path is listed; an
	 * empty listing adds nothing.
	 */
	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws IOException {
		SFTPClient ftp = getFTPClient();

		try {
			String dir = importFolder.getPath();

			SFTPFile ftpParent = new SFTPFile(dir, null);
			if (parent != null) {
				ftpParent = (SFTPFile) parent;
				dir = ftpParent.getPath();
			}

			// The SFTP listing includes the "." and ".." entries; validateFile skips them because
			// their names start with a dot.
			List<LsEntry> ftpFiles = ftp.ls(dir);

			if (CollectionUtils.isEmpty(ftpFiles))
				return;

			list(ftpFiles, depth, folders, files, max, cache, dir);
		} catch (SftpException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			logout(ftp);
		}
	}

	/**
	 * SkipException moves on to the next entry, while StopException ends the loop for this
	 * directory only, so an enclosing directory's loop continues and throws again on its next
	 * file.
	 */
	private void list(List<LsEntry> ftpFiles, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache, String dir) throws IOException {
		for (LsEntry ftpFile : ftpFiles) {
			try {
				SFTPFile f = getFullPathFile(dir, ftpFile);
				list(f, folders, files, depth, max, cache);
			} catch (SkipException e) {
				continue;
			} catch (StopException e) {
				break;
			}
		}
	}

	/**
	 * A directory's contents are listed before the directory itself is added, so subfolders land
	 * in folders ahead of their parents.
	 */
	private void list(SFTPFile f, List<Object> folders, List<Object> files, int depth, long max, ImportFolderCache cache)
			throws SkipException, StopException, IOException {
		validateFile(f);
		listsNotEmptyDirectory(f, folders, files, depth, max, cache);

		if (f.isDirectory()) {
			folders.add(f);
		} else {
			// The cap counts accepted files: with max 3 and three files already listed, the fourth
			// candidate stops the loop before toBeImported is asked; a max of zero or less means
			// no cap.
			if (max > 0 && files.size() >= max)
				throw new StopException();

			if (toBeImported(f, cache)) {
				files.add(f);
				log.debug("Listing file {}", f.getPath());
			}
		}
	}

	/**
	 * Hidden names are skipped for directories too, but name, size and date filters apply only to
	 * files; a null or non-positive max size means no size limit.
	 */
	private void validateFile(SFTPFile f) throws SkipException {
		if (f.getName().startsWith("."))
			throw new SkipException();

		if (!f.isDirectory()) {
			boolean accepted = importFolder.isAllowed(f.getName());
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize().intValue() > 0
					&& f.getSize() > importFolder.getMaxSize().intValue())
				accepted = false;
			// A file last modified before the configured start date is skipped.
			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(f.getLastModified()))
				accepted = false;

			if (!accepted)
				throw new SkipException();
		}
	}

	/**
	 * With depth 0 a directory is not entered; with depth 1 its children are listed with depth 0.
	 * Any failure in the subtree, including a failed connection, is logged and that subtree
	 * skipped, so the rest of the listing goes on.
	 */
	private void listsNotEmptyDirectory(SFTPFile f, List<Object> folders, List<Object> files, int depth, long max,
			ImportFolderCache cache) {
		if (f.isDirectory() && depth >= 1) {
			try {
				list(f, depth - 1, folders, files, max, cache);
			} catch (Exception e) {
				log.error("Access denied on {}", f.getName());
			}
		}
	}

	/**
	 * For "/in" and "a.txt" the result is "/in/a.txt"; a dir of "/in/" gets no second slash.
	 */
	private SFTPFile getFullPathFile(String dir, LsEntry ftpFile) {
		String fullPath = dir;
		if (!fullPath.endsWith("/"))
			fullPath += "/";
		fullPath += ftpFile.getFilename();
		return new SFTPFile(fullPath, ftpFile);
	}

	/**
	 * The caller owns the returned temp file and must delete it; IOExceptions from writing it
	 * propagate, only SftpException is turned into a deleted file.
	 */
	private File downloadFile(SFTPFile f, SFTPClient ftp) throws IOException {
		File tmpFile = FileUtil.createTempFile("ftp-", null);
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), 10240)) {
			ftp.retrieveFile(f.getPath(), os);
		} catch (SftpException e) {
			log.warn("File {} not found", f.getPath());
			FileUtil.strongDelete(tmpFile);
		}
		return tmpFile;
	}

	@Override
	public String getName(Object file) {
		SFTPFile ftpFile = (SFTPFile) file;
		return ftpFile.getName();
	}

	@Override
	public String getPath(Object file) {
		SFTPFile ftpFile = (SFTPFile) file;
		// Strips the import folder prefix by length, so "/in/sub/a.txt" under "/in" gives
		// "/sub/a.txt".
		return ftpFile.getPath().substring(importFolder.getPath().length());
	}

	@Override
	public Date getLastModified(Object file) {
		// Falls back to the current time rather than failing the import.
		try {
			return ((SFTPFile) file).getLastModified();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		// The creation date reuses the modification time.
		return getLastModified(file);
	}

	/**
	 * Loads all templates keyed by name (a later duplicate name replaces an earlier one) and the
	 * tenant's workspaces, then drives the import from whichever index file exists; with neither,
	 * nothing is imported.
	 */
	@Override
	public void importUsingIndex(ImportFolderCrawler crawler)
			throws IOException, PersistenceException, ParserConfigurationException, SAXException {
		SFTPClient ftp = getFTPClient();

		// Load all templates
		TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
		List<Template> allTemplates = templateDao.findAll();
		Map<String, Template> templates = new HashMap<String, Template>();
		for (Template template : allTemplates)
			templates.put(template.getName(), template);

		// Load all tenant's workspaces
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

		File indexFile = null;
		try {
			// Try first with XML index
			indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.xml", null), ftp);
			if (indexFile.exists() && indexFile.length() > 0) {
				log.debug("Analyzing index file: {}", indexFile.getName());

				ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler, templates,
						workspaces, tenant);
				// The handler does the importing as the XML is parsed.
				new Index(FileUtils.readFileToByteArray(indexFile), handler);
			} else {
				// Then try with CSV index
				FileUtil.strongDelete(indexFile);
				indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.csv", null), ftp);
				if (indexFile.exists() && indexFile.length() > 0) {
					log.debug("Analyzing index file: {}", indexFile.getName());

					try (IndexCSV index = new IndexCSV(crawler, importFolder, templates,
							folderDao.findWorkspaces(importFolder.getTenantId()), indexFile)) {

						index.importDocuments();
					}
				}
			}
		} finally {
			FileUtil.strongDelete(indexFile);
			logout(ftp);
		}
	}

	/**
	 * Returns the document count from the XML header or the CSV rows, or -1 when neither index
	 * file has content; the finally cleanup still runs after either return.
	 */
	@Override
	public int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException, SAXException {
		SFTPClient ftp = getFTPClient();

		File indexFile = null;
		try {
			indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.xml", null), ftp);
			if (indexFile.exists() && indexFile.length() > 0) {
				IndexHeaderHandler handler = new IndexHeaderHandler();
				Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
				return (int) index.getCount();
			} else {
				FileUtil.strongDelete(indexFile);
				indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.csv", null), ftp);
				if (indexFile.exists() && indexFile.length() > 0) {
					try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
						return (int) index.count();
					}
				}
			}
		} finally {
			FileUtil.strongDelete(indexFile);
			logout(ftp);
		}
		return -1;
	}

	/**
	 * Any failure, from connecting to the removal itself, is logged and reported as false.
	 */
	@Override
	public boolean deleteFile(Object file) {
		SFTPFile ftpFile = (SFTPFile) file;
		SFTPClient ftp = null;
		try {
			ftp = getFTPClient();
			if (ftpFile.isDirectory())
				ftp.rmdir(ftpFile.getPath());
			else
				ftp.rm(ftpFile.getPath());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			logout(ftp);
		}
		return true;
	}

	/**
	 * Swallows exceptions so cleanup in a finally block cannot hide the operation's own result or
	 * error.
	 */
	private void logout(SFTPClient ftp) {
		if (ftp != null)
			try {
				ftp.logout();
			} catch (Exception e) {
				// Nothing to do
			}
	}

	/**
	 * A null or non-positive port leaves JSch's default port; a non-numeric one raises
	 * NumberFormatException, which is wrapped below.
	 */
	private SFTPClient getFTPClient() throws IOException {
		JSch jsch = new JSch();
		Session session = null;
		Channel channel = null;
		ChannelSftp sftpChannel = null;

		try {
			int port = -1;
			if (importFolder.getPort() != null)
				port = Integer.parseInt(importFolder.getPort());
			if (port > 0)
				session = jsch.getSession(importFolder.getUsername(), importFolder.getHost(), port);
			else
				session = jsch.getSession(importFolder.getUsername(), importFolder.getHost());
			log.debug("***  SFTP Session created.   ***");
			session.setPassword(ImportFolder.decryptPassword(importFolder.getPassword()));

			Properties config = new Properties();
			// Unknown host keys are accepted without a known_hosts entry, so connecting needs no
			// prior key setup.
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);

			session.connect();
			log.debug("***   Session connected.   ***");

			log.debug("***   Opening FTP Channel.   ***");
			channel = session.openChannel("sftp");
			channel.connect();
			sftpChannel = (ChannelSftp) channel;

			log.debug("***   Changing to FTP remote dir: {}   ***", importFolder.getPath());
			// Changing into the import folder path here makes relative paths such as "." in
			// testConnection resolve against it.
			sftpChannel.cd(importFolder.getPath());
			return new SFTPClient(session, channel, sftpChannel);
		} catch (NumberFormatException | JSchException | SftpException e) {
			// Disconnecting the session on failure releases a half-opened connection before the
			// IOException is thrown.
			if (session != null)
				session.disconnect();
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public boolean testConnection() {
		SFTPClient ftp = null;
		try {
			ftp = getFTPClient();
			// Success requires connecting, entering the folder path and listing it.
			ftp.ls(".");
		} catch (Exception e) {
			return false;
		} finally {
			logout(ftp);
		}
		return true;
	}

	@Override
	public Object getFile(String path) {
		// The entry gives the file's type and dates; a missing file gives null
		SFTPClient ftp = null;
		try {
			ftp = getFTPClient();
			return new SFTPFile(path, ftp.ls(path).get(0));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			logout(ftp);
		}
	}

	@Override
	public File getContentFile(String path) {
		SFTPClient ftp = null;
		try {
			ftp = getFTPClient();
			return downloadFile(new SFTPFile(path, null), ftp);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			logout(ftp);
		}
	}
}
