/*
 * Implements the import-folder crawler helper for SMB shares through jCIFS. Every SmbFile built
 * from the folder URL gets a CIFS context carrying the folder's domain, username and decrypted
 * password. list walks the remote tree, filtering children through ImportFolderFilter and
 * collecting files and subfolders until the depth or import limit is hit. importFile and
 * checkinFile copy each remote file to a local temp file, pass it to the superclass create or
 * checkin, then delete it. The index-based methods try index.xml at the share root first and fall
 * back to index.csv.
 */
package com.belrorel.importfolder.smb;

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
import com.belrorel.util.exception.StopException;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * A SMB engine that is able to manipulate the remote files, folders, etc.
 */
public class SMBHelper extends CrawlerHelper {

	protected static Logger log = LoggerFactory.getLogger(SMBHelper.class);

	public SMBHelper(ImportFolder importFolder, ImportFolderCrawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		// Declared outside the try so the finally block can remove the temp copy whether checkin
		// succeeds or fails; the caller's SmbFile is closed on return.
		File localFile = null;
		try (SmbFile smbFile = (SmbFile) file) {
			localFile = downloadFile(smbFile);
			checkin(file, docId, owner, smbFile.getName(), smbFile.getPath(), localFile);
		} finally {
			FileUtil.strongDelete(localFile);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp)
			throws IOException, PersistenceException {
		File localFile = null;
		try (SmbFile smbFile = (SmbFile) file;) {
			localFile = downloadFile(smbFile);
			// A missing or zero-byte download counts as a failure, so empty remote files are never
			// imported; the temp file is still deleted below.
			if (!localFile.exists() || localFile.length() <= 0)
				throw new IOException("Unable to download remote file");
			return create(file, folder, owner, timestamp, smbFile.getName(), smbFile.getPath(), localFile);
		} finally {
			FileUtil.strongDelete(localFile);
		}
	}

	@Override
	public void list(Object folder, int depth, List<Object> subfolders, List<Object> files, long maxImports,
			ImportFolderCache cache) throws IOException {
		SmbFile dir = null;
		try {
			// A null folder means the crawl starts at the share root named by the folder URL.
			if (folder == null)
				dir = new SmbFile(importFolder.getUrl(), getSmbContext(importFolder));
			else
				dir = (SmbFile) folder;

			SmbFile[] children = null;
			try {
				children = dir.listFiles(new ImportFolderFilter(importFolder));
			} catch (SmbAuthException e) {
				log.error("Access denied on {}", getPathWithoutPassword(dir));
				return;
			}
			// A StopException from the import limit ends this loop quietly and keeps the entries
			// already collected.
			for (SmbFile file : children)
				try {
					list(file, depth, subfolders, files, cache, maxImports);
				} catch (StopException se) {
					break;
				}
		} finally {
			// The directory is closed here even when the caller passed it in.
			if (dir != null)
				dir.close();
		}
	}

	private void list(SmbFile file, int depth, List<Object> subfolders, List<Object> files, ImportFolderCache cache,
			long maxImports) throws StopException, IOException {

		// Recursion lowers depth by one and only descends while depth is at least 1. With depth 1
		// from the root, a child directory D is listed at depth 0, and D's subdirectories are
		// added to subfolders but not entered.
		if (file.isDirectory() && depth >= 1)
			list(file, depth - 1, subfolders, files, maxImports, cache);

		if (file.isFile()) {
			// The same files list is shared across the recursion, so the limit counts files at
			// every level. With maxImports 3, the next file after three collected throws. Zero or
			// less disables the limit.
			if (maxImports > 0 && files.size() >= maxImports)
				throw new StopException(String.format("Reached max %d entries", maxImports));

			// Files rejected by toBeImported are skipped. Anything that is not a file is recorded
			// as a subfolder, whatever its depth.
			if (toBeImported(file, cache))
				files.add(file);
		} else
			subfolders.add(file);

	}

	/**
	 * Downloads the remote file and puts it in a temporary file
	 * 
	 * @param remoteFile the remote file
	 * @return the temporary File
	 * 
	 * @throws IOException I/O error
	 */
	public static File downloadFile(SmbFile remoteFile) throws IOException {
		// The caller owns the returned temp file and must delete it.
		File tmp = FileUtil.createTempFile("smb", null);
		FileUtil.writeFile(remoteFile.getInputStream(), tmp.getAbsolutePath());
		return tmp;
	}

	@Override
	public File getContentFile(String path) {
		File file = null;

		// The path is appended as-is to the folder URL.
		try (SmbFile smbFile = new SmbFile(importFolder.getUrl() + path, getSmbContext(importFolder))) {
			// A missing remote file yields a temp file that does not exist. Null is returned only
			// when an exception occurs.
			file = FileUtil.createTempFile("smb", null);
			// A missing remote file yields a temp File that has been deleted and so does not
			// exist. Null is returned only when an exception occurs.
			if (smbFile.exists())
				FileUtil.writeFile(smbFile.getInputStream(), file.getAbsolutePath());
			else
				FileUtil.strongDelete(file);
		} catch (Exception t) {
			log.error(t.getMessage(), t);
			return null;
		}

		return file;
	}

	@Override
	public SmbFile getFile(String path) {
		// Stays null and is returned as null if the SmbFile cannot be built; the error is only
		// logged.
		SmbFile smbFile = null;

		try {
			smbFile = new SmbFile(importFolder.getUrl() + path, getSmbContext(importFolder));
		} catch (Exception t) {
			log.error(t.getMessage(), t);
		}

		return smbFile;
	}

	/**
	 * Internal file filter used to process the directories inside the current
	 * folder
	 */
	private class ImportFolderFilter implements SmbFileFilter {
		private ImportFolder importFolder;

		public ImportFolderFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(SmbFile file) throws SmbException {
			// Directories always pass, so the name, size and date rules never stop recursion.
			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());
			// The size limit applies only when positive. With a limit of 1000, a 1500-byte file is
			// rejected.
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0)
				if (file.length() > importFolder.getMaxSize())
					accepted = false;
			// Files last modified before the start date are rejected.
			if (importFolder.getStartDate() != null)
				if (importFolder.getStartDate().after(new Date(file.getLastModified())))
					accepted = false;
			return accepted;
		}
	}

	@Override
	public String getName(Object file) {
		return ((SmbFile) file).getName();
	}

	@Override
	public String getPath(Object file) throws IOException {
		try (SmbFile smbFile = (SmbFile) file; SmbFile root = new SmbFile(importFolder.getUrl(), getSmbContext(importFolder));) {
			// The root's UNC path is cut from the front of the file's, which assumes the file lies
			// under the root. Backslashes become slashes. The passed file is closed.
			String relPath = smbFile.getUncPath().substring(root.getUncPath().length());
			return relPath.replace("\\", "/");
		}
	}

	@Override
	public Date getLastModified(Object file) {
		try {
			// If the timestamp cannot be read, the current time is used.
			return new Date(((SmbFile) file).lastModified());
		} catch (Exception e) {
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		try {
			return new Date(((SmbFile) file).createTime());
		} catch (Exception e) {
			// Falls back to the modification date, which in turn falls back to now.
			return getLastModified(file);
		}
	}

	/**
	 * Configures a SmbContext with the imported folder information
	 * 
	 * @param importFolder the imported folder
	 * 
	 * @return the build SmbContext
	 */
	public static CIFSContext getSmbContext(ImportFolder importFolder) {
		// Each call derives a new credentialed context from the shared singleton context.
		CIFSContext baseCtx = SingletonContext.getInstance();
		CIFSContext authCtx = baseCtx.withCredentials(new NtlmPasswordAuthenticator(importFolder.getDomain(),
				importFolder.getUsername(), importFolder.getPasswordDecrypted()));
		return authCtx;
	}

	@Override
	public void importUsingIndex(ImportFolderCrawler crawler)
			throws IOException, PersistenceException, ParserConfigurationException, SAXException {
		File indexFile = null;
		try {
			TemplateDAO tdao = Context.get().getBean(TemplateDAO.class);
			List<Template> allTemplates = tdao.findAll();
			Map<String, Template> templates = new HashMap<>();
			// Templates are keyed by name; with duplicate names, the last one found wins.
			for (Template template : allTemplates)
				templates.put(template.getName(), template);

			FolderDAO fdao = Context.get().getBean(FolderDAO.class);
			List<Folder> workspaces = fdao.findWorkspaces(importFolder.getTenantId());

			// Look for the XML index
			try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.xml",
					getSmbContext(importFolder));) {
				if (indexSmbFile.exists()) {
					indexFile = downloadFile(indexSmbFile);
					if (indexFile.exists() && indexFile.length() > 0) {
						log.debug("Analyzing index file: {}", indexFile.getName());
						ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler,
								templates, workspaces, tenant);
						new Index(FileUtils.readFileToByteArray(indexFile), handler);
					}
				}
			}

			// The CSV index is consulted only when no non-empty XML index was downloaded.
			if (indexFile == null || !indexFile.exists() || indexFile.length() == 0) {
				// Look for the CSV index
				try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.csv",
						getSmbContext(importFolder));) {
					if (indexSmbFile.exists()) {
						// Removes an empty XML download before the variable is reused for the CSV
						// copy.
						FileUtil.strongDelete(indexFile);
						indexFile = downloadFile(indexSmbFile);
						if (indexFile.exists() && indexFile.length() > 0) {
							log.debug("Analyzing index file: {}", indexFile.getName());
							try (IndexCSV index = new IndexCSV(crawler, importFolder, templates,
									fdao.findWorkspaces(importFolder.getTenantId()), indexFile);) {
								index.importDocuments();
							}
						}
					}
				}
			}
		} finally {
			// Deletes whichever index copy is still held.
			FileUtil.strongDelete(indexFile);
		}
	}

	@Override
	public int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException, SAXException {
		File indexFile = null;
		// Stays -1 when neither index exists or both are empty.
		int count = -1;

		try {
			// Look for the XML index
			try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.xml",
					getSmbContext(importFolder));) {

				if (indexSmbFile.exists()) {
					indexFile = downloadFile(indexSmbFile);
					if (indexFile.exists() && indexFile.length() > 0) {
						IndexHeaderHandler handler = new IndexHeaderHandler();
						Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
						// The header count is narrowed to int.
						count = (int) index.getCount();
					}
				}
			}
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
		}

		// The CSV index is read only when the XML index gave no count.
		if (count == -1)
			try {
				// Look for the CSV index
				try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.csv",
						getSmbContext(importFolder));) {
					if (indexSmbFile.exists()) {
						indexFile = downloadFile(indexSmbFile);
						if (indexFile.exists() && indexFile.length() > 0) {
							try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
								count = (int) index.count();
							}
						}
					}
				}
			} finally {
				if (indexFile != null)
					FileUtil.strongDelete(indexFile);
			}
		return count;
	}

	@Override
	public boolean deleteFile(Object file) {
		try (SmbFile smbFile = (SmbFile) file) {
			smbFile.delete();
			// Success is judged by checking existence again after the delete. An SmbException from
			// either call is logged and gives false. The file is closed.
			return !smbFile.exists();
		} catch (SmbException e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean testConnection() {
		try (SmbFile smbFile = new SmbFile(importFolder.getUrl(), getSmbContext(importFolder));) {
			// The connection counts as good only if the root is readable and can be listed; any
			// exception gives false.
			if (!smbFile.canRead())
				throw new IOException("Can't read");
			smbFile.listFiles();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private String getPathWithoutPassword(SmbFile dir) {
		String decryptedPassword = ImportFolder.decryptPassword(importFolder.getPassword());
		String passwordEncoded = "";
		try {
			// The password is URL-encoded so that it matches the form in which it appears in the
			// SMB URL, and that occurrence is replaced by a mask.
			passwordEncoded = URLEncoder.encode(decryptedPassword, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			// Nothing to do
		}
		return dir.getPath().replace(passwordEncoded, "xxxxx");
	}
}
