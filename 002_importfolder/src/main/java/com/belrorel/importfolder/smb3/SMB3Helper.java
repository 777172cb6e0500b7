/*
 * Carries out the crawler's file operations on an SMB share through the smbj library: listing
 * folders, reading dates, downloading content into local temp files, deleting remote entries and
 * reading index.xml or index.csv files for index-driven imports. getShareAndPath splits the
 * configured path into a share name and a path inside that share. Remote work runs inside a
 * client, connection, authenticated session and share that the method opens and closes itself; the
 * recursive listing helpers reuse the share passed to them. Files move between methods as SMB3File
 * objects whose paths are relative to the share root.
 */
package com.belrorel.importfolder.smb3;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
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

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no SMB connection between calls; every remote call reconnects with the import folder's
 * host, username, password and domain.
 */
public class SMB3Helper extends CrawlerHelper {

	/**
	 * Both index names are looked up directly inside the configured folder, not in its subfolders.
	 */
	private static final String INDEX_CSV = "index.csv";

	private static final String INDEX_XML = "index.xml";

	protected static Logger log = LoggerFactory.getLogger(SMB3Helper.class);

	public SMB3Helper(ImportFolder importFolder, ImportFolderCrawler importFolderCrawler) throws PersistenceException {
		super(importFolder, importFolderCrawler);
	}

	/**
	 * Expects an SMB3File and hands its name, share-relative path and downloaded copy to checkin.
	 * The temp copy is deleted whether checkin succeeds or throws. Unlike importFile, an empty
	 * download is not rejected.
	 */
	@Override
	public void checkinFile(Object file, long docId, User user) throws IOException, PersistenceException {
		File tmpFile = null;

		try {
			SMB3File smbFile = (SMB3File) file;

			tmpFile = downloadFile(smbFile);
			checkin(file, docId, user, smbFile.getName(), smbFile.getPath(), tmpFile);
		} finally {
			// tmpFile stays null when downloadFile throws, because downloadFile has already
			// removed its own temp file.
			if (tmpFile != null)
				FileUtil.strongDelete(tmpFile);
		}
	}

	/**
	 * Creates a document in the given folder from the downloaded SMB3File. A missing or
	 * zero-length download raises IOException, so empty remote files are never imported through
	 * this method.
	 */
	@Override
	public Document importFile(Object file, Folder folder, User user, boolean timestamp)
			throws IOException, PersistenceException {
		File tmpFile = null;

		try {
			SMB3File smbFile = (SMB3File) file;

			tmpFile = downloadFile(smbFile);
			if (tmpFile.exists() && tmpFile.length() > 0) {
				return create(file, folder, user, timestamp, smbFile.getName(), smbFile.getPath(), tmpFile);
			} else
				throw new IOException("Unable to download remote file");
		} finally {
			FileUtil.strongDelete(tmpFile);
		}
	}

	/**
	 * Every download opens its own client, connection and session. The try-with-resources blocks
	 * close them in reverse order. The caller owns the returned temp file and must delete it; a
	 * failed download deletes it.
	 */
	private File downloadFile(SMB3File smbFile) throws IOException {
		// The temp file is created before connecting so that the catch below can remove it
		// whatever step fails.
		File tmpFile = FileUtil.createTempFile("smb3-", null);

		try (SMBClient client = getSMBClient()) {
			try (Connection connection = client.connect(importFolder.getHost());) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
				// Index 0 is the share to connect to; smbFile.getPath() is already relative to
				// that share.
				String[] shareAndPath = getShareAndPath();
				try (Session session = connection.authenticate(ac); DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {
					com.hierynomus.smbj.share.File remoteFile = null;
					try {
						// The file is opened read-only with shared read access and FILE_OPEN, so a
						// missing path makes the call fail instead of creating a file.
						remoteFile = share.openFile(smbFile.getPath(),
								new HashSet<>(Arrays.asList(AccessMask.GENERIC_READ)),
								new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL)),
								new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_READ)),
								SMB2CreateDisposition.FILE_OPEN,
								new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_DIRECTORY_FILE)));
						FileUtil.writeFile(remoteFile.getInputStream(), tmpFile.getAbsolutePath());
					} finally {
						// The handle is released while the session and share are still open,
						// before the try-with-resources closes them.
						if (remoteFile != null)
							remoteFile.close();
					}
				}
			}
		} catch (Exception e) {
			// With a catch of Exception, Java's precise rethrow still lets the method declare only
			// IOException.
			FileUtil.strongDelete(tmpFile);
			throw e;
		}
		return tmpFile;
	}

	@Override
	public String getName(Object file) {
		SMB3File smbFile = (SMB3File) file;
		return smbFile.getName();
	}

	/**
	 * Returns the path relative to the configured folder instead of the share root. Example:
	 * configured \docs\in\scans becomes docs/in/scans, then in/scans/ once the share name is
	 * dropped, so in/scans/a/b.pdf yields a/b.pdf. A path outside that prefix is returned
	 * unchanged.
	 */
	@Override
	public String getPath(Object file) {
		String path = ((SMB3File) file).getPath();

		// Remove the first folder (the share name) from the import folder
		// path
		String importFolderPath = importFolder.getPath().replace("\\", "/");
		if (importFolderPath.startsWith("/"))
			importFolderPath = importFolderPath.substring(1);
		// When the configured path is only a share name, indexOf returns -1 and the whole name is
		// kept. So docs becomes the prefix docs/, which root-level files do not start with.
		importFolderPath = importFolderPath.substring(importFolderPath.indexOf('/') + 1);

		if (importFolderPath.startsWith("/"))
			importFolderPath = importFolderPath.substring(1);
		// The trailing slash stops in/scans from also stripping a sibling such as in/scansold/x.
		if (!importFolderPath.endsWith("/"))
			importFolderPath = importFolderPath + "/";
		if (path.startsWith(importFolderPath))
			path = path.substring(importFolderPath.length());

		return path;
	}

	/**
	 * Falls back to the current time if the cast or the date lookup throws.
	 */
	@Override
	public Date getLastModified(Object file) {
		try {
			return ((SMB3File) file).getLastModified();
		} catch (Exception t) {
			return new Date();
		}
	}

	/**
	 * Falls back to the last-modified date, which in turn falls back to the current time.
	 */
	@Override
	public Date getCreationDate(Object file) {
		try {
			return ((SMB3File) file).getCreation();
		} catch (Exception t) {
			return getLastModified(file);
		}
	}

	/**
	 * Imports the documents listed in index.xml and then in index.csv, reading each from a local
	 * download. Templates are mapped by name and the tenant's workspaces are loaded first.
	 * Exceptions are only logged. A failure in the XML pass skips the CSV pass, because both
	 * passes share one catch.
	 */
	@Override
	public void importUsingIndex(ImportFolderCrawler importFolderCrawler) {
		File tmpFile = null;
		try {
			// Prepare the maps with current templates and workspaces
			TemplateDAO tDao = Context.get().getBean(TemplateDAO.class);
			List<Template> templates = tDao.findAll();
			Map<String, Template> tmplMap = new HashMap<String, Template>();
			// If two templates share a name, the one later in findAll's order wins.
			for (Template t : templates)
				tmplMap.put(t.getName(), t);
			FolderDAO fDao = Context.get().getBean(FolderDAO.class);
			List<Folder> workspaces = fDao.findWorkspaces(importFolder.getTenantId());

			// First attempt to search for an index.xml file
			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost());) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac);
							DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {

						// index.xml is tried first and index.csv second. If both are present, both
						// are imported in the same run. The index is inside the configured path,
						// which at the share root is empty.
						String indexPath = (shareAndPath[1] + "/" + INDEX_XML).replaceFirst("^/", "");
						// Try to locate the index file.
						if (share.fileExists(indexPath)) {
							SMB3File indexFile = new SMB3File(indexPath, INDEX_XML,
									share.getFileInformation(indexPath));
							tmpFile = downloadFile(indexFile);

							// Seek in the list of files the index
							if (tmpFile.exists() && tmpFile.length() > 0) {
								log.debug("Analyzing index file: {}", tmpFile.getName());
								ImportFolderIndexHandler indexHandler = new ImportFolderIndexHandler(importFolder,
										importFolderCrawler, tmplMap, workspaces, tenant);

								// The Index instance is discarded. The handler carries the import
								// folder, crawler, templates, workspaces and tenant for processing
								// the parsed bytes.
								new Index(FileUtils.readFileToByteArray(tmpFile), indexHandler);
							}
						}
					}
				}
			}

			// Second attempt to look for a index.csv file
			try (SMBClient client = getSMBClient()) {
				// A second connection is opened because the one used for index.xml was closed at
				// the end of its block.
				try (Connection connection = client.connect(importFolder.getHost());) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac);
							DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {
						// Try to locate the index file.
						String indexPath = (shareAndPath[1] + "/" + INDEX_CSV).replaceFirst("^/", "");
						if (share.fileExists(indexPath)) {
							SMB3File indexFile = new SMB3File(indexPath, INDEX_CSV,
									share.getFileInformation(indexPath));
							// The copy of index.xml, if any, is no longer needed
							FileUtil.strongDelete(tmpFile);
							tmpFile = downloadFile(indexFile);

							// Seek in the list of files the index
							if (tmpFile.exists() && tmpFile.length() > 0) {
								log.debug("Analyzing index file: {}", tmpFile.getName());
								// Workspaces are queried again instead of reusing the earlier
								// list. The try block closes the IndexCSV once importDocuments
								// returns or throws.
								try (IndexCSV index = new IndexCSV(importFolderCrawler, importFolder, tmplMap,
										fDao.findWorkspaces(importFolder.getTenantId()), tmpFile);) {
									index.importDocuments();
								}
							}
						}
					}
				}
			}
		} catch (Exception t) {
			// The caller is never told of a failure; only the log records it.
			log.error(t.getMessage(), t);
		} finally {
			// Deletes whichever index copy was downloaded last, XML or CSV.
			if (tmpFile != null)
				FileUtil.strongDelete(tmpFile);
		}
	}

	/**
	 * Asks index.csv only when index.xml gives zero or less, and passes that value as the CSV
	 * default. Example: with no index.xml the count is -1, and with no index.csv either it stays
	 * -1. If index.xml reports 5, the CSV is never read.
	 */
	@Override
	public int importDocumentsCount() {
		int count = importDocumentsCountWithIndexXML();

		if (count <= 0)
			count = importDocumentsCountWithIndexCSV(count);
		return count;
	}

	/**
	 * Returns defaultValue when index.csv is absent or empty, and -1 on any error. Counting uses
	 * the two-argument IndexCSV, which takes no crawler, templates or workspaces.
	 */
	private int importDocumentsCountWithIndexCSV(int defaultValue) {
		File tmpFile = null;
		int count = defaultValue;
		try {

			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost());) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac);
							DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {
						// Try to locate the index file.
						String indexPath = (shareAndPath[1] + "/" + INDEX_CSV).replaceFirst("^/", "");
						if (share.fileExists(indexPath)) {
							SMB3File indexFile = new SMB3File(indexPath, INDEX_CSV,
									share.getFileInformation(indexPath));
							tmpFile = downloadFile(indexFile);

							// Seek in the list of files the index
							if (tmpFile.exists() && tmpFile.length() > 0) {
								try (IndexCSV index = new IndexCSV(importFolder, tmpFile);) {
									// The long count is narrowed to int, so a count above
									// Integer.MAX_VALUE would wrap.
									count = (int) index.count();
								}
							}
						}
					}
				}
			}
		} catch (Exception t) {
			log.error(t.getMessage(), t);
			count = -1;
		} finally {
			FileUtil.strongDelete(tmpFile);
		}
		return count;
	}

	/**
	 * Returns -1 when index.xml is absent, empty or unreadable, which makes importDocumentsCount
	 * fall back to the CSV.
	 */
	private int importDocumentsCountWithIndexXML() {
		int count = -1;
		File tmpFile = null;
		try {
			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost());) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac);
							DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {

						// An empty inner path gives /index.xml, and replaceFirst removes the
						// leading slash so the lookup happens at the share root.
						String indexPath = (shareAndPath[1] + "/" + INDEX_XML).replaceFirst("^/", "");
						// Try to locate the index file.
						if (share.fileExists(indexPath)) {
							SMB3File indexFile = new SMB3File(indexPath, INDEX_XML,
									share.getFileInformation(indexPath));
							tmpFile = downloadFile(indexFile);

							// Seek in the list of files the index
							if (tmpFile.exists() && tmpFile.length() > 0) {
								// Parsed with IndexHeaderHandler instead of the import handler, so
								// this pass involves no import folder, crawler or templates.
								IndexHeaderHandler indexHandler = new IndexHeaderHandler();
								Index index = new Index(FileUtils.readFileToByteArray(tmpFile), indexHandler);
								count = (int) index.getCount();
							}
						}
					}
				}
			}
		} catch (Exception t) {
			log.error(t.getMessage(), t);
			count = -1;
		} finally {
			FileUtil.strongDelete(tmpFile);
		}
		return count;
	}

	/**
	 * Removes a directory recursively, or a single file, at the SMB3File's share-relative path.
	 * Returns false on any failure, including an argument of the wrong type.
	 */
	@Override
	public boolean deleteFile(Object file) {
		try {
			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost());) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac);
							DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {
						SMB3File smbFile = (SMB3File) file;
						if (smbFile.isDirectory())
							share.rmdir(smbFile.getPath(), true);
						else
							share.rm(smbFile.getPath());
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Lists the children of object, or of the configured folder when object is null. Subfolders go
	 * to folders and importable files to files. Errors are only logged, so the lists may be left
	 * partly filled.
	 */
	@Override
	public void list(Object object, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) {
		try {
			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost());) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
					String[] shareAndPath = getShareAndPath();

					try (Session session = connection.authenticate(ac);
							DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {
						SMB3File parentSmb = getParent(object, shareAndPath, share);
						// The private overloads take files before folders, so the two lists are
						// passed in swapped order here.
						list(parentSmb, files, folders, max, depth, cache, share);
					}
				}
			}
		} catch (Exception t) {
			log.error(t.getMessage(), t);
		}
	}

	/**
	 * Reads one directory level. Skipping names that start with a dot also drops the . and ..
	 * entries. Each kept entry costs one extra getFileInformation call.
	 */
	private void list(SMB3File parentSmb, List<Object> files, List<Object> folders, long max, int depth,
			ImportFolderCache cache, DiskShare share) throws IOException {
		List<FileIdBothDirectoryInformation> conts = share.list(parentSmb.getPath());

		for (FileIdBothDirectoryInformation cont : conts) {
			if (cont.getFileName().startsWith("."))
				continue;

			String fullPath = getFullPath(parentSmb, cont);
			FileAllInformation fileInfo = share.getFileInformation(fullPath);
			SMB3File file = new SMB3File(fullPath, cont.getFileName(), fileInfo);

			if (validateFile(file, cont))
				list(file, files, folders, max, depth, cache);
		}
	}

	/**
	 * A directory with depth of at least 1 is descended through the public list, which reconnects,
	 * with depth reduced by one. At depth 0 it is recorded but not entered. Directories are added
	 * after their children; files are added only if toBeImported accepts them against the cache.
	 */
	private void list(SMB3File file, List<Object> files, List<Object> folders, long max, int depth,
			ImportFolderCache cache) throws IOException {

		if (file.isDirectory() && depth >= 1)
			list(file, depth - 1, folders, files, max, cache);

		if (file.isDirectory())
			folders.add(file);
		else if (toBeImported(file, cache))
			files.add(file);
	}

	/**
	 * Directories always pass. A file must have an allowed name, be no larger than maxSize when
	 * maxSize is positive, and be modified no earlier than startDate when one is set. Example:
	 * maxSize 1000 rejects a 1001-byte file, while maxSize 0 disables the limit.
	 */
	private boolean validateFile(SMB3File file, FileIdBothDirectoryInformation cont) {
		boolean valid = true;
		if (!file.isDirectory()) {
			valid = importFolder.isAllowed(cont.getFileName());
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize().intValue() > 0
					&& file.getSize() > importFolder.getMaxSize().intValue())
				valid = false;

			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(file.getLastModified()))
				valid = false;
		}
		return valid;
	}

	/**
	 * At the share root the parent path is empty, giving /name, so the leading slash is removed to
	 * keep paths share-relative.
	 */
	private String getFullPath(SMB3File smbFile, FileIdBothDirectoryInformation cont) {
		String filePath = smbFile.getPath() + "/" + cont.getFileName();
		if (filePath.startsWith("/"))
			filePath = filePath.substring(1);
		return filePath;
	}

	/**
	 * A null object starts the listing at the configured folder, represented by an SMB3File with
	 * an empty name.
	 */
	private SMB3File getParent(Object object, String[] shareAndPath, DiskShare share) {
		SMB3File parentSmb = null;
		if (object == null) {
			FileAllInformation fileInfo = share.getFileInformation(shareAndPath[1]);
			parentSmb = new SMB3File(shareAndPath[1], "", fileInfo);
		} else {
			parentSmb = (SMB3File) object;
		}
		return parentSmb;
	}

	/**
	 * Returns true only if the host accepts the connection and credentials, the share opens and
	 * the configured folder can be listed with *.*. Any failure is logged and returns false.
	 */
	@Override
	public boolean testConnection() {
		try (SMBClient client = getSMBClient()) {
			try (Connection connection = client.connect(importFolder.getHost());) {
				String[] shareAndPath = getShareAndPath();
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				try (Session session = connection.authenticate(ac);
						DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {
					share.list(shareAndPath[1], "*.*");
				}
			}
			return true;
		} catch (Exception t) {
			log.error(t.getMessage(), t);
			return false;
		}
	}

	private SMBClient getSMBClient() {
		// Both the protocol timeouts and the socket timeout are 180 seconds, so a stalled server
		// can hold a call that long before it fails.
		SmbConfig config = SmbConfig.builder().withTimeout(180, TimeUnit.SECONDS) // read, write and transact timeouts
				.withSoTimeout(180, TimeUnit.SECONDS) // socket timeout
				.build();
		return new SMBClient(config);
	}

	/**
	 * Normalises backslashes, drops one leading slash and splits at the first remaining slash.
	 * Example: \docs\in\scans gives docs and in/scans, while docs alone gives docs and an empty
	 * path.
	 */
	private String[] getShareAndPath() {
		String path = "";
		String shareName = importFolder.getPath().replace("\\", "/");
		if (shareName.startsWith("/"))
			shareName = shareName.substring(1);

		if (shareName.contains("/")) {
			path = shareName.substring(shareName.indexOf("/") + 1);
			shareName = shareName.substring(0, shareName.indexOf("/"));
		}
		return new String[] { shareName, path };
	}

	@Override
	public Object getFile(String path) {
		try (SMBClient client = getSMBClient()) {
			try (Connection connection = client.connect(importFolder.getHost());) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
				String[] shareAndPath = getShareAndPath();

				try (Session session = connection.authenticate(ac);
						DiskShare share = (DiskShare) session.connectShare(shareAndPath[0]);) {
					// Prefixing the configured inner path undoes what getPath strips, so paths
					// returned by getPath resolve back to the same share-relative file.
					path = shareAndPath[1] + "/" + path;
					if (path.startsWith("/"))
						path = path.substring(1);
					FileAllInformation fileInfo = share.getFileInformation(path);
					return new SMB3File(path, FileUtil.getName(path), fileInfo);
				}
			}
		} catch (Exception t) {
			log.error(t.getMessage(), t);
			return null;
		}
	}

	/**
	 * Returns a temp copy that the caller must delete, or null on failure. A null from getFile
	 * makes downloadFile throw on getPath, and that exception is caught here.
	 */
	@Override
	public File getContentFile(String path) {
		try {
			SMB3File file = (SMB3File) getFile(path);
			return downloadFile(file);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
