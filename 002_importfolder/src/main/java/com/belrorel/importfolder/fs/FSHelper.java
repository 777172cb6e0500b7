/*
 * Crawls an import folder on the local disk, treating each crawled item as a java.io.File. list
 * walks the tree from the configured root, filters entries by the folder's name rules, size limit
 * and start date, and fills the caller's folder and file lists up to a maximum count. importFile
 * and checkinFile hand the file's name, path and the file itself to the inherited create and
 * checkin. getPath turns files into paths relative to the root, and getFile rebuilds files from
 * such paths. Index-driven imports read index.xml and fall back to index.csv.
 */
package com.belrorel.importfolder.fs;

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
import com.belrorel.util.SystemUtil;
import com.belrorel.util.exception.SkipException;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.ArrayUtils;
import org.xml.sax.SAXException;

/**
 * A local file-system based implementation of the {@link CrawlerHelper}
 * 
 * <p>
 * The import folder is where the crawler search for documents on the
 * file-system
 * </p>
 */
public class FSHelper extends CrawlerHelper {

	public FSHelper(ImportFolder importFolder, ImportFolderCrawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		File currentfile = (File) file;
		checkin(file, docId, owner, currentfile.getName(), currentfile.getPath(), currentfile);
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp)
			throws PersistenceException, IOException {
		File currentfile = (File) file;
		return create(file, folder, owner, timestamp, currentfile.getName(), currentfile.getPath(), currentfile);
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) {

		// A max of zero or less means no limit; otherwise stop as soon as the shared files list
		// has reached it.
		if (max > 0 && files.size() >= max)
			return;
		File parentFolder = getParentFolder(parent);

		File[] parentChildren = null;

		try {
			// listFiles applies the filter to each entry and yields null when the folder can't be
			// read; failures that throw are logged and end this level only.
			parentChildren = parentFolder.listFiles(new ImportFolderFilter(importFolder));
		} catch (Exception e) {
			log.error("Access denied on {}", parentFolder.getPath());
			return;
		}

		// Covers both a null result and a folder with no accepted entries.
		if (ArrayUtils.isEmpty(parentChildren))
			return;

		// Process the children entries
		for (int i = 0; i < parentChildren.length; i++) {

			try {
				File child = parentChildren[i];

				// SkipException from a nested call never reaches here, because the recursive list
				// catches it and returns, so only a file found after the limit stops this loop.
				listChild(child, depth, folders, files, cache, max);
			} catch (Exception e) {
				// A failure on a child is logged and the listing goes on with the next one. A
				// SkipException means the max was reached, so it ends the loop without logging.
				if (!(e instanceof SkipException)) {
					log.error("Access denied on {}", parentFolder.getPath());
					continue;
				} else {
					return;
				}
			}
		}

	}

	private void listChild(File child, int depth, List<Object> folders, List<Object> files, ImportFolderCache cache,
			long max) throws SkipException, IOException {
		// With depth 0, subdirectories are not entered. With depth 1, a subdirectory is listed
		// with depth 0, so its files are collected but its own subdirectories are not. Every entry
		// that is not a regular file goes into folders, whether or not it was entered.
		if (child.isDirectory() && depth >= 1)
			list(child, depth - 1, folders, files, max, cache); // Recourse
		// Otherwise add the file to the candidate import list
		if (child.isFile()) {

			// With max 10 and ten files already listed, the eleventh file throws, and the
			// enclosing list call catches it and returns.
			if (max > 0 && files.size() >= max)
				throw new SkipException(String.format("Alrteady listed %d entries", max));

			// If the candidate is modified with respect to the history then it
			// is elegible to be imported
			if (toBeImported(child, cache)) {
				files.add(child);
			}
		} else {
			// Also folders are collected
			folders.add(child);
		}
	}

	/**
	 * Gets the folder where to proceed with the recourse
	 */
	private File getParentFolder(Object parent) {
		File parentFile = null;
		if (parent == null) {
			// A null parent is the first call, so listing starts at the configured import folder
			// path.
			parentFile = new File(importFolder.getPath());
		} else {
			parentFile = (File) parent;
		}
		return parentFile;
	}

	/**
	 * Filters the files accepted from the Crawler.
	 */
	private class ImportFolderFilter implements FileFilter {

		private ImportFolder importFolder;

		public ImportFolderFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(File file) {
			// Directories always pass so that recursion isn't blocked by rules meant for files.
			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());

			// A null or non-positive max size disables the check; with a max size of 1000, a
			// 1500-byte file is rejected.
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize().intValue() > 0
					&& file.length() > importFolder.getMaxSize().intValue())
				accepted = false;
			// Files last modified before the start date are rejected; a null start date accepts
			// all.
			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(new Date(file.lastModified())))
				accepted = false;

			return accepted;
		}
	}

	@Override
	public String getPath(Object file) {
		File currentFile = (File) file;
		File root = new File(importFolder.getPath());
		// The root path's length is cut off, so root /data/in and file /data/in/a/b.pdf give
		// /a/b.pdf, then a/b.pdf after the leading slash is dropped.
		String path = currentFile.getPath().substring(root.getPath().length());
		path = (SystemUtil.isWindows()) == true ? path.replace('\\', '/') : path;
		if (path.startsWith("/"))
			path = path.length() > 1 ? path.substring(1) : "";
		return path;
	}

	@Override
	public String getName(Object file) {
		File currentFile = (File) file;
		return currentFile.getName();
	}

	@Override
	public Date getLastModified(Object file) {
		return new Date(((File) file).lastModified());
	}

	@Override
	public Date getCreationDate(Object file) {
		try {
			File currentFile = (File) file;
			Path p = Paths.get(currentFile.getAbsolutePath());
			BasicFileAttributeView view = Files.getFileAttributeView(p, BasicFileAttributeView.class);
			BasicFileAttributes attributes = view.readAttributes();

			return new Date(attributes.creationTime().toMillis());
		} catch (Exception t) {
			// Any failure reading the creation time falls back to the last-modified time.
			return getLastModified(file);
		}

	}

	@Override
	public void importUsingIndex(ImportFolderCrawler crawler) throws PersistenceException, IOException,
			ParserConfigurationException, SAXException {
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
		List<Template> allTemplates = templateDao.findAll();
		// Templates are keyed by name; when two share a name, the later one in findAll order wins.
		Map<String, Template> templates = new HashMap<String, Template>();
		for (Template template : allTemplates) {
			templates.put(template.getName(), template);
		}

		// Check the presence of XML index file
		File indexFile = new File(importFolder.getPath(), "index.xml");
		// The XML index takes precedence, and a zero-length file counts as absent, so index.csv is
		// read only when index.xml is missing or empty.
		if (indexFile.exists() && indexFile.length() > 0) {
			log.info("Analyzing index file: {}", indexFile.getName());

			ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler, templates,
					folderDao.findWorkspaces(importFolder.getTenantId()), tenant);
			new Index(indexFile, handler);
		} else {
			// Check the presence of CSV index file
			indexFile = new File(importFolder.getPath(), "index.csv");
			if (indexFile.exists() && indexFile.length() > 0) {
				log.info("Analyzing index file: {}", indexFile.getName());

				// The CSV index is closed by try-with-resources even if the import throws.
				try (IndexCSV index = new IndexCSV(crawler, importFolder, templates,
						folderDao.findWorkspaces(importFolder.getTenantId()), indexFile)) {
					index.importDocuments();
				}
			}
		}
	}

	@Override
	public int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException,
			SAXException {
		// Check the presence of XML index file
		File indexFile = new File(importFolder.getPath(), "index.xml");
		// Only existence is tested here, so the first index file found is used for the count.
		if (indexFile.exists()) {
			IndexHeaderHandler handler = new IndexHeaderHandler();
			Index index = new Index(indexFile, handler);
			return (int) index.getCount();
		}

		// Check the presence of CSV index file
		indexFile = new File(importFolder.getPath(), "index.csv");
		if (indexFile.exists()) {
			try (IndexCSV index = new IndexCSV(importFolder, indexFile)) {
				return (int) index.count();
			}
		}

		// -1 tells the caller that no index file exists.
		return -1;
	}

	@Override
	public boolean deleteFile(Object file) {
		File localFile = (File) file;
		try {
			if (localFile != null)
				FileUtil.strongDelete(localFile);
			// Reports success only when the file is gone afterwards; a null file gives false.
			return localFile != null && !localFile.exists();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean testConnection() {
		File dir = new File(importFolder.getPath());
		// The check passes if the root folder is readable.
		return dir.canRead();
	}

	@Override
	public File getContentFile(String path) {
		return getFile(path);
	}

	@Override
	public File getFile(String path) {
		// Expects a path relative to the import folder root, such as the values getPath returns.
		return new File(importFolder.getPath() + File.separator + path);
	}
}
