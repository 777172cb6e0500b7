/*
 * Gives the import-folder crawler access to a remote FTP or FTPS directory: it lists candidate
 * files, downloads them to temp files for import or checkin, reads an index.xml or index.csv,
 * counts documents and deletes remote entries. Every public operation opens its own connection
 * through getFTPClient and closes it in a finally block through logout, so no client lives between
 * calls. Remote entries travel as FtpFile wrappers carrying the full remote path, which list
 * builds and the other methods cast back from Object. downloadFile does every transfer, and its
 * callers own the temp file it returns.
 */
package com.belrorel.importfolder.ftp;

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
import com.belrorel.util.io.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Helper class to deal with FTP protocol implementation
 */
public class FTPHelper extends CrawlerHelper {

	/**
	 * Names starting with a dot are dropped, and directories are kept so the crawl can descend.
	 * Files must pass the folder's name rule, size limit and start date: with a max size of 1000,
	 * a 1500-byte file is rejected, and a max size of null or 0 means no limit.
	 */
	private class ImportFolderFTPFileFilter implements FTPFileFilter {
		private ImportFolder importFolder;

		public ImportFolderFTPFileFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(FTPFile file) {
			// Skip the files starting with a dot
			if (file.getName().startsWith("."))
				return false;

			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0
					&& file.getSize() > importFolder.getMaxSize())
				accepted = false;
			// A file stamped exactly at the start date passes, because after is strict.
			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(file.getTimestamp().getTime()))
				accepted = false;
			return accepted;
		}
	}

	protected static Logger log = LoggerFactory.getLogger(FTPHelper.class);

	public FTPHelper(ImportFolder importFolder, ImportFolderCrawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		// The temp copy and the connection are released even when checkin throws.
		FtpFile f = (FtpFile) file;
		FTPClient ftp = getFTPClient();
		File tmp = null;

		try {
			tmp = downloadFile(f, ftp);
			checkin(file, docId, owner, f.getName(), f.getPath(), tmp);
		} finally {
			if (tmp != null) {
				FileUtil.strongDelete(tmp);
			}
			logout(ftp);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp) throws IOException,
			PersistenceException {
		FtpFile f = (FtpFile) file;
		FTPClient ftp = getFTPClient();
		File tmp = null;

		try {
			tmp = downloadFile(f, ftp);
			// A missing or empty file counts as a failed download, because downloadFile only logs
			// transfer errors.
			if (!tmp.exists() || tmp.length() <= 0)
				throw new IOException("Unable to download remote file");
			return create(file, folder, owner, timestamp, f.getName(), f.getPath(), tmp);
		} catch (SocketException se) {
			throw new IOException(se.getMessage(), se);
		} finally {
			FileUtil.strongDelete(tmp);
			logout(ftp);
		}
	}

	/**
	 * Lists one level, starting at the import folder path when parent is null, and descends depth
	 * more levels. With depth 0 only the root entries are listed, and with depth 1 each
	 * subdirectory is listed too. Each recursive call opens its own connection while the parent's
	 * stays open.
	 */
	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws IOException {
		FTPClient ftp = getFTPClient();
		try {
			String remoteRootDir = importFolder.getPath();
			FtpFile remoteParent = new FtpFile(remoteRootDir, null);
			if (parent != null) {
				remoteParent = (FtpFile) parent;
				remoteRootDir = remoteParent.getPath();
			}

			FTPFile[] ftpFiles = ftp.listFiles(remoteRootDir, new ImportFolderFTPFileFilter(importFolder));

			// Empty folder
			if (ArrayUtils.isEmpty(ftpFiles))
				return;

			list(ftpFiles, folders, files, remoteRootDir, max, cache, depth);
		} finally {
			logout(ftp);
		}
	}

	/**
	 * Directories always go into folders, after their own contents have been listed. Files go into
	 * files only if toBeImported accepts them and fewer than max are held, where 0 or less means
	 * no limit. The first file met once max is reached ends this level's loop.
	 */
	private void list(FTPFile[] ftpFiles, List<Object> folders, List<Object> files, String remoteRootDir, long max,
			ImportFolderCache cache, int currentDepth) throws IOException {
		for (FTPFile ftpFile : ftpFiles) {
			FtpFile file = getFullPathFile(remoteRootDir, ftpFile);
			listNotEmptyDir(file, folders, files, max, cache, currentDepth);
			if (ftpFile.isDirectory()) {
				folders.add(file);
			} else if (max <= 0 || files.size() < max) {
				if (toBeImported(file, cache)) {
					files.add(file);
					log.debug("Listing file {}", file.getPath());
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Recursively explores a folder to get the masses of files to be imported
	 */
	private void listNotEmptyDir(FtpFile f, List<Object> folders, List<Object> files, long max, ImportFolderCache cache,
			int currentDepth) {
		// Recursion stops at depth 0. Any failure below is logged and swallowed, so one unreadable
		// subdirectory does not abort listing its siblings.
		if (f.isDirectory() && currentDepth >= 1)
			try {
				list(f, currentDepth - 1, folders, files, max, cache);
			} catch (Exception e) {
				log.error("Access denied on {}", f.getName());
			}
	}

	/**
	 * Adds a slash only when the parent lacks one: "/in" and "a.pdf" give "/in/a.pdf", and "/"
	 * gives "/a.pdf".
	 */
	private FtpFile getFullPathFile(String parentPath, FTPFile f) {
		String folderPath = parentPath;
		if (!folderPath.endsWith("/"))
			folderPath += "/";
		folderPath += f.getName();
		return new FtpFile(folderPath, f);
	}

	/**
	 * A failed transfer is only logged, and the temp file of a failed or refused one is deleted,
	 * so callers must check that it exists and its length. The caller owns the temp file and must
	 * delete it.
	 */
	private File downloadFile(FtpFile f, FTPClient ftp) throws IOException {
		log.debug("Downloading remote file {}", f.getPath());
		File tmp = FileUtil.createTempFile("ftp-", null);

		boolean retrieved = false;
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(tmp), 1024 * 10);) {
			retrieved = ftp.retrieveFile(f.getPath(), output);
		} catch (IOException e) {
			// Any transfer IOException lands here, not only a missing file, and it leaves
			// retrieved false.
			log.warn("File {} not found", f.getPath());
		}
		if (!retrieved)
			FileUtil.strongDelete(tmp);

		return tmp;
	}

	@Override
	public String getName(Object file) {
		FtpFile f = (FtpFile) file;
		return f.getName();
	}

	@Override
	public String getPath(Object file) {
		FtpFile f = (FtpFile) file;
		// Strips the import folder prefix: with path "/in", the remote file "/in/a/b.pdf" yields
		// "/a/b.pdf". This relies on every path having been built from the import folder path.
		return f.getPath().substring(importFolder.getPath().length());
	}

	@Override
	public Date getLastModified(Object file) {
		// Any failure, such as a missing timestamp or wrapped file, falls back to the current
		// time.
		try {
			return ((FtpFile) file).getTimestamp().getTime();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		return getLastModified(file);
	}

	/**
	 * Templates are keyed by name, and the tenant's workspaces are loaded. Then index.xml is
	 * parsed if it downloads non-empty, and otherwise index.csv is tried. If neither is present,
	 * nothing is imported.
	 */
	@Override
	public void importUsingIndex(ImportFolderCrawler crawler) throws IOException, PersistenceException,
			ParserConfigurationException, SAXException {
		FTPClient ftp = getFTPClient();
		File xmlTmp = null;

		try {
			TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
			List<Template> allTemplates = templateDao.findAll();
			Map<String, Template> templates = new HashMap<String, Template>();
			for (Template template : allTemplates)
				templates.put(template.getName(), template);

			FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
			List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

			FtpFile indexFile = new FtpFile(importFolder.getPath() + "/index.xml", null);
			xmlTmp = downloadFile(indexFile, ftp);
			if (xmlTmp.exists() && xmlTmp.length() > 0) {
				log.debug("Analyzing index file: {}", xmlTmp.getName());
				ImportFolderIndexHandler indexHandler = new ImportFolderIndexHandler(importFolder, crawler, templates,
						workspaces, tenant);
				new Index(FileUtils.readFileToByteArray(xmlTmp), indexHandler);
			} else {
				// The empty xml temp file is deleted before the variable is reused, since finally
				// only sees the last file.
				FileUtil.strongDelete(xmlTmp);
				indexFile = new FtpFile(importFolder.getPath() + "/index.csv", null);
				xmlTmp = downloadFile(indexFile, ftp);
				if (xmlTmp.exists() && xmlTmp.length() > 0) {
					log.debug("Analyzing index file: {}", xmlTmp.getName());
					try (IndexCSV index = new IndexCSV(crawler, importFolder, templates, workspaces, xmlTmp);) {
						index.importDocuments();
					}
				}
			}
		} finally {
			if (xmlTmp != null)
				FileUtil.strongDelete(xmlTmp);
			logout(ftp);
		}
	}

	/**
	 * Returns the count from the index.xml header, or from index.csv when the xml is missing or
	 * empty, cast to int. Returns -1 when neither has content.
	 */
	@Override
	public int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException,
			SAXException {
		FTPClient ftp = getFTPClient();
		File xmlTmp = null;

		try {
			FtpFile indexFile = new FtpFile(importFolder.getPath() + "/index.xml", null);
			xmlTmp = downloadFile(indexFile, ftp);
			if (xmlTmp.exists() && xmlTmp.length() > 0) {
				IndexHeaderHandler handler = new IndexHeaderHandler();
				Index index = new Index(FileUtils.readFileToByteArray(xmlTmp), handler);
				return (int) index.getCount();
			}

			FileUtil.strongDelete(xmlTmp);
			indexFile = new FtpFile(importFolder.getPath() + "/index.csv", null);
			xmlTmp = downloadFile(indexFile, ftp);
			if (xmlTmp.exists() && xmlTmp.length() > 0) {
				try (IndexCSV index = new IndexCSV(importFolder, xmlTmp);) {
					return (int) index.count();
				}
			}
		} finally {
			FileUtil.strongDelete(xmlTmp);
			logout(ftp);
		}

		return -1;
	}

	/**
	 * Returns false only when connecting or the remote call throws.
	 */
	@Override
	public boolean deleteFile(Object file) {
		FtpFile f = (FtpFile) file;
		FTPClient ftp = null;
		try {
			ftp = getFTPClient();
			if (f.isDirectory())
				ftp.removeDirectory(f.getPath());
			else
				ftp.deleteFile(f.getPath());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			logout(ftp);
		}
		return true;
	}

	/**
	 * Logout and disconnect are tried separately, so a failed logout still closes the socket. A
	 * null client, left when getFTPClient threw, is ignored.
	 */
	private void logout(FTPClient ftp) {
		if (ftp != null) {
			try {
				ftp.logout();
			} catch (@SuppressWarnings("unused") Exception e) {
				// Ignore any error
			}
			try {
				ftp.disconnect();
			} catch (@SuppressWarnings("unused") Exception e) {
				// Ignore any error
			}
		}
	}

	/**
	 * Uses plain FTP when the provider is "ftp" and otherwise explicit FTPS over TLS with server
	 * certificate validation. A null or non-positive port means the default port, and a
	 * non-numeric port throws NumberFormatException. After login it sets passive mode and binary
	 * transfers, then checks the reply to the last command sent, here the TYPE command.
	 */
	private FTPClient getFTPClient() throws IOException {
		FTPClient ftp = null;
		if ("ftp".equals(importFolder.getProvider()))
			ftp = new FTPClient();
		else {
			// Activate FTPS Over TLS
			FTPSClient ftps = new FTPSClient("TLS");
			ftp = ftps;
			ftps.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
		}

		FTPClientConfig config = new FTPClientConfig();
		ftp.configure(config);

		int port = -1;
		if (importFolder.getPort() != null)
			port = Integer.parseInt(importFolder.getPort());
		if (port > 0)
			ftp.connect(importFolder.getHost(), port);
		else
			ftp.connect(importFolder.getHost());
		log.debug("Connected to {} on {}", importFolder.getHost(), port > 0 ? port : ftp.getDefaultPort());

		if (!ftp.login(importFolder.getUsername(),
				ImportFolder.decryptPassword(importFolder.getPassword()))) {
			logout(ftp);
			throw new IOException("FTP acces denied");
		}

		log.debug("Remote system is {}", ftp.getSystemType());
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);

		int reply = ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftp.disconnect();
			throw new IOException("FTP server refused connection");
		}
		return ftp;
	}

	@Override
	public boolean testConnection() {
		FTPClient ftp = null;
		try {
			ftp = getFTPClient();
			ftp.listFiles(importFolder.getPath());
		} catch (Exception t) {
			return false;
		} finally {
			logout(ftp);
		}
		return true;
	}

	@Override
	public Object getFile(String path) {
		FTPClient ftp = null;
		try {
			ftp = getFTPClient();
			// The path is relative to the import folder, like the index paths
			String remotePath = importFolder.getPath() + "/" + path;
			FTPFile f = ftp.mlistFile(remotePath);
			return f != null ? new FtpFile(remotePath, f) : null;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			logout(ftp);
		}
	}

	/**
	 * The returned temp file may not exist if the transfer failed, and the caller must check it
	 * and delete it. Null comes back only when connecting or creating the temp file throws.
	 */
	@Override
	public File getContentFile(String path) {
		FTPClient ftp = null;
		try {
			ftp = getFTPClient();
			return downloadFile(new FtpFile(importFolder.getPath() + "/" + path, null), ftp);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			logout(ftp);
		}
	}
}
