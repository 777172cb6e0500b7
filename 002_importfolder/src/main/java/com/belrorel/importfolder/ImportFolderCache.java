package com.belrorel.importfolder;

import com.belrorel.util.StringUtil;
import com.belrorel.util.csv.CSVFileReader;
import com.belrorel.util.csv.CSVFileWriter;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a cache of text files for path to docId translations
 */
public class ImportFolderCache {

	/**
	 * Fourteen digits with second precision, so the milliseconds of an entry date are lost once
	 * written and read back.
	 */
	private static final String DATE_PATTERN = "yyyyMMddHHmmss";

	protected static Logger log = LoggerFactory.getLogger(ImportFolderCache.class);

	private File root;

	/**
	 * Entries of the folder loaded last, keyed by folder path plus file name. Only one folder is
	 * held in memory at a time.
	 */
	private Map<String, CacheEntry> lastEntries = new HashMap<String, CacheEntry>();

	private String lastFolder = null;

	/**
	 * Constructor using the cache root folder
	 * 
	 * @param root the root folder for the cache
	 */
	public ImportFolderCache(File root) {
		this.root = root;
		if (!root.exists())
			try {
				FileUtils.forceMkdir(root);
			} catch (IOException e) {
				log.error("Unable to create root: {}", root.getPath());
			}
	}

	/**
	 * Getter of the root folder
	 * 
	 * @return the folder
	 */
	public File getRoot() {
		return root;
	}

	/**
	 * Searches for a single path in the cache. Returns the entry if the path
	 * was found.
	 * 
	 * @param filePath the path to check for
	 * 
	 * @return the cache entry for the path or null
	 * 
	 * @throws IOException something goes wrong reading the file
	 */
	public CacheEntry get(String filePath) throws IOException {
		// The leading slash is dropped so the key matches CacheEntry.setPath, which stores paths
		// without it.
		String fpath = filePath;
		if (fpath.startsWith("/"))
			fpath = fpath.substring(1);
		String path = FileUtil.getPath(fpath);
		// The hash of the folder path picks the cache file, so all files of one folder share one
		// cache file.
		int hash = path.hashCode();
		File cachefile = getCacheFile(hash);
		if (!cachefile.exists())
			return null;

		// The file is reread only when switching folders, so lookups within the same folder do no
		// further I/O.
		if (!path.equals(lastFolder)) {
			lastEntries.clear();
			lastFolder = path;

			try (CSVFileReader reader = new CSVFileReader(cachefile.getPath(), ',');) {
				long lineNumber = 0;
				DateFormat df = new SimpleDateFormat(DATE_PATTERN);
				List<String> fields = reader.readFields();
				while (!fields.isEmpty()) {
					lineNumber++;
					// A malformed row is logged and skipped so the rest of the folder still loads.
					try {
						lastEntries.put(path + fields.get(0), new CacheEntry(path + fields.get(0), df.parse(fields
								.get(1)), Long.parseLong(fields.get(2))));
					} catch (Exception e) {
						log.warn("Line {} error: {}", lineNumber, e.getMessage());
					}
					fields = reader.readFields();
				}
			}
		}

		return lastEntries.get(fpath);
	}

	/**
	 * Stores a new entry to the cache or updates the data of an existing entry.
	 * 
	 * @param entry the entry to store
	 * 
	 * @throws IOException impossible to access the cache or the file
	 */
	public void put(CacheEntry entry) throws IOException {
		String path = FileUtil.getPath(entry.getPath());
		int hash = path.hashCode();
		File cachefile = getCacheFile(hash);
		if (!cachefile.exists())
			FileUtils.touch(cachefile);

		if (!path.equals(lastFolder)) {
			lastEntries.clear();
			lastFolder = path;

			try (CSVFileReader reader = new CSVFileReader(cachefile.getPath(), ',');) {
				DateFormat df = new SimpleDateFormat(DATE_PATTERN);
				List<String> fields = reader.readFields();
				while (!fields.isEmpty()) {
					try {
						CacheEntry tmp = new CacheEntry(path + fields.get(0), df.parse(fields.get(1)), Long
								.parseLong(fields.get(2)));
						lastEntries.put(tmp.getPath(), tmp);

						if (entry.getPath().equals(tmp.getPath())) {
							tmp.setDocId(entry.getDocId());
							tmp.setDate(entry.getDate());
						}
					} catch (Exception e) {
						log.error(e.getMessage());
					}
					fields = reader.readFields();
				}
			}
		}

		// The given entry replaces any loaded row with the same path.
		lastEntries.put(entry.getPath(), entry);

		// Rows go to a sibling temp file, which replaces the old cache only after the writer has
		// closed.
		File tmpFile = new File(cachefile.getParentFile(), cachefile.getName() + ".tmp");
		long count = 0;
		try (CSVFileWriter writer = new CSVFileWriter(tmpFile.getPath(), ',');) {
			for (CacheEntry item : lastEntries.values()) {
				DateFormat df = new SimpleDateFormat(DATE_PATTERN);
				List<String> fields = new ArrayList<String>();
				// Only the file name is stored. The folder comes back from which cache file is
				// read.
				fields.add(FileUtil.getName(item.getPath()));
				fields.add(df.format(item.getDate()));
				fields.add(Long.toString(item.getDocId()));
				writer.writeFields(fields);
				count++;
			}
		}
		FileUtils.forceDelete(cachefile);
		FileUtils.moveFile(tmpFile, cachefile);

		// Records which folder path produced this hash, next to its cache file.
		File pathFile = new File(cachefile.getParentFile(), hash + ".path");
		try (CSVFileWriter writer = new CSVFileWriter(pathFile.getPath(), ',');) {
			List<String> fields = new ArrayList<String>();
			fields.add(path);
			fields.add(hash + "");
			writer.writeFields(fields);
		}
		log.debug("Written {} entries", count);
	}

	/**
	 * Computes the cache file for given path hash
	 * 
	 * @param hash the hash code of the path
	 * 
	 * @return the file for the cache
	 */
	protected File getCacheFile(long hash) {
		return new File(getCacheDirectory(hash), hash + ".cache");
	}

	/**
	 * Computes the folder that should host the cache file for given path hash
	 * 
	 * @param hash the hash code of the path
	 * 
	 * @return the path of the cache directory
	 */
	protected File getCacheDirectory(long hash) {
		// Computes the variable portion of the path
		String relativePath = computeRelativePath(hash);

		return new File(root, relativePath);
	}

	/**
	 * Computes the variable portion of the path starting from the root folder
	 * 
	 * @param hash the hash code of the path
	 * 
	 * @return the relative path of the file for the cache
	 */
	protected String computeRelativePath(long hash) {
		// The decimal digits of the hash, split by StringUtil, give the subfolders under root. A
		// negative hash keeps its minus sign.
		return StringUtil.split(Long.toString(hash), '/', 3);
	}

	/**
	 * Object representing a cache entry
	 */
	public static class CacheEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private String path;

		private Date date;

		private long docId;

		/**
		 * Constructor
		 * 
		 * @param path the relative path of the file
		 * @param date the import date
		 * @param docId the document identifier
		 */
		public CacheEntry(String path, Date date, long docId) {
			setPath(path);
			this.date = date;
			this.docId = docId;
		}

		public Date getDate() {
			return this.date;
		}

		public long getDocId() {
			return this.docId;
		}

		public String getPath() {
			return this.path;
		}

		public void setPath(String path) {
			if (path.startsWith("/"))
				this.path = path.substring(1);
			else
				this.path = path;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public void setDocId(long docId) {
			this.docId = docId;
		}
	}

	/**
	 * Deletes the root with every cache file under it. A failure is only logged.
	 */
	public void empty() {
		try {
			FileUtils.forceDelete(root);
		} catch (IOException e) {
			log.error("Unable to delete cache: {}", root.getPath());
		}
	}
}
