package com.belrorel.impex;

import com.belrorel.core.document.Version;
import com.belrorel.i18n.I18N;
import com.belrorel.impex.application.Database;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Abstract class that aims to verify an archive individually. Provides the
 * common part of Archive verification.
 */
public abstract class ArchiveVerifier {

	/**
	 * Message keys localized with logsLocale for the final line of each check.
	 */
	private static final String PASSED = "passed";

	private static final String FAILED = "failed";

	protected static Logger log = LoggerFactory.getLogger(ArchiveVerifier.class);

	/**
	 * Checks start enabled and are switched off as they fail, so later checks can test them.
	 */
	protected boolean checkResources = true;

	protected boolean checkDocsNumber = true;

	protected boolean checkDocs = true;

	protected boolean checkHashes = true;

	protected boolean valid = true;

	protected File rootDir;

	protected Locale logsLocale = Locale.getDefault();
	
	// contains the log info
	private List<String> report = new ArrayList<>();

	protected Index index;

	// map between file relativePath and digests
	protected Map<String, String> digestMap = new HashMap<>();

	/**
	 * Returns true if validation functionality of resources is active
	 * 
	 * @return the check resources
	 */
	public boolean isCheckResources() {
		return checkResources;
	}

	/**
	 * Returns true if validation functionality of documents number is active
	 * 
	 * @return the checkDocs number
	 */
	public boolean isCheckDocsNumber() {
		return checkDocsNumber;
	}

	/**
	 * Returns true if validation functionality of documents existence is active
	 * 
	 * @return the document existence check
	 */
	public boolean isCheckDocs() {
		// Existence is reported as active only while the count check still holds.
		return checkDocsNumber && checkDocs;
	}

	/**
	 * Returns true if validation functionality of documents hashes is active
	 * 
	 * @return the document hashes check
	 */
	public boolean isCheckHashes() {
		// Hash checking depends on both earlier checks; a failure upstream disables it.
		return checkDocsNumber && checkDocs && checkHashes;
	}

	/**
	 * Gets a new instance for a specific archive
	 * 
	 * @param archiveDir the folder where the archive was exported into
	 * @return A new instance
	 * @throws ParserConfigurationException Error in the XML parser
	 * @throws SAXException Error parsing the XML
	 * @throws IOException Error in the file system
	 */
	static public ArchiveVerifier getInstance(File archiveDir)
			throws ParserConfigurationException, SAXException, IOException {
		return getInstance(archiveDir, new IndexHandler());
	}

	/**
	 * Gets a new instance for a specific archive
	 * 
	 * @param archiveDir the folder where the archive was exported into
	 * @param indexHandler an alternative index handler
	 * @return A new instance
	 * @throws ParserConfigurationException Error in the XML parser
	 * @throws SAXException Error parsing the XML
	 * @throws IOException Error in the file system
	 */
	static public ArchiveVerifier getInstance(File archiveDir, IndexHandler indexHandler)
			throws ParserConfigurationException, SAXException, IOException {
		// The folder must exist and hold index.zip or index.xml. Otherwise
		// IllegalArgumentException is thrown before any parsing.
		if (archiveDir == null || !archiveDir.isDirectory())
			throw new IllegalArgumentException("Not a valid folder");
		if (!new File(archiveDir, "index.zip").exists() && !new File(archiveDir, "index.xml").exists())
			throw new IllegalArgumentException(
					"The folder " + archiveDir.getPath() + " is not recognized as an archive folder");
		// Always returns a DefaultVerifier, whichever handler is passed.
		return new DefaultVerifier(archiveDir, indexHandler);
	}

	/**
	 * @return true if the resource is valid
	 */
	public abstract boolean verify();

	/**
	 * Utility method that add info messages to internal log and log's file
	 * through logger format.
	 * 
	 * @param messageKey the messageKey from properties
	 */
	protected void addLocalizedInfo(String messageKey) {
		addLocalizedInfo(messageKey, null);
	}

	/**
	 * Utility method that add info messages to internal log and log's file
	 * through logger format.
	 * 
	 * @param messageKey the messageKey from properties
	 * @param param1 parameter to pass to MessageFormat
	 */
	protected void addLocalizedInfo(String messageKey, String param1) {
		// With no parameter, null is passed as {0}.
		String message = I18N.message(messageKey, logsLocale, new Object[] { param1 });
		log.info(message);
		report.add(message);
	}

	/**
	 * Utility method that add error messages to internal log and log's file
	 * through logger format.
	 * 
	 * @param messageKey the messageKey from properties
	 */
	protected void addLocalizedError(String messageKey) {
		addLocalizedError(messageKey, null);
	}

	/**
	 * Utility method that add error messages to internal log and log's file
	 * through logger format.
	 * 
	 * @param messageKey the messageKey from properties
	 * @param param1 parameter to pass to MessageFormat
	 */
	protected void addLocalizedError(String messageKey, String param1) {
		String message = I18N.message(messageKey, logsLocale, new Object[] { param1 });
		log.info(message);
		// Errors go to the logger at info level but carry the localized "error" prefix in the
		// report.
		report.add(I18N.message("error", logsLocale) + ": " + message);
	}

	/**
	 * @return true if the archive is considered valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @return the file path to document's folder
	 */
	public File getDocsDir() {
		return new File(rootDir, "docs");
	}

	/**
	 * Set the digest map with all the files inside the given parent and their
	 * computed digests
	 * 
	 * @param parent base dir where to start look for files
	 */
	protected void initFilesMap(File parent) {
		File[] filesArray = null;

		// parent must be a readable directory; listFiles returns null otherwise, and the loop
		// would throw.
		filesArray = parent.listFiles();
		for (int i = 0; i < filesArray.length; i++) {
			if (filesArray[i].isDirectory())
				initFilesMap(filesArray[i]);
			else {
				// Keys are relative to rootDir and use "/". With rootDir "/x/arch" (length 7) the
				// cut is at 8, so "/x/arch/docs/a.pdf" becomes "docs/a.pdf".
				int basepathLength = rootDir.getPath().length() + 1;
				digestMap.put(filesArray[i].getPath().replace("\\", "/").substring(basepathLength),
						FileUtil.computeDigest(filesArray[i]));
			}
		}
	}

	/**
	 * Verifies that the number of documents in the index is equal to the
	 * documents folder.
	 */
	protected void validateDocsNumber() {
		addLocalizedInfo("checkdocsnumstart");
		long count = index.getCount();

		int entriesCount = 0;
		if (index.getArchive() != null && CollectionUtils.isNotEmpty(index.getArchive().getEntries())) {
			entriesCount = index.getArchive().getEntries().size();
		} else {
			// When the index carries no entries, the expected count comes from the Database
			// instance instead.
			entriesCount = Database.getInstance().countDocuments();
		}

		if (count != entriesCount) {
			addLocalizedError("checkdocsnumindexarchive");
			checkDocsNumber = false;
		}

		// A mismatch with the files on disk is reported. Files the index does not list fail the
		// check; fewer files are left to validateDocs, since versions of one document share a file.
		if (digestMap.size() != count) {
			addLocalizedError("checkdocsnumindexdocs");
			if (digestMap.size() > count)
				checkDocsNumber = false;
		}

		if (checkDocsNumber)
			addLocalizedInfo("checkdocsnum", I18N.message(PASSED, logsLocale));
		else
			addLocalizedError("checkdocsnum", I18N.message(FAILED, logsLocale));
	}

	/**
	 * Verifies that all expected archived files exist
	 */
	protected void validateDocs() {
		addLocalizedInfo("checkdocsexistencestart");
		for (Version entry : index.getArchive().getEntries()) {
			IndexVersion indexEntry = (IndexVersion) entry;
			// getDiskPath must use the same relative, "/"-separated form as the digestMap keys.
			if (!digestMap.containsKey(indexEntry.getDiskPath())) {
				addLocalizedError("checkfilenotfound", "'" + indexEntry.getDiskPath() + "'");
				checkDocs = false;
			}
		}

		if (checkDocsNumber && checkDocs)
			addLocalizedInfo("checkdocsexistence", I18N.message(PASSED, logsLocale));
		else
			addLocalizedError("checkdocsexistence", I18N.message(FAILED, logsLocale));
	}

	/**
	 * Verifies that each archived file hash is the same we find in index
	 */
	protected void validateHashes() {
		addLocalizedInfo("checkhashesstart");
		for (Version entry : index.getArchive().getEntries()) {
			IndexVersion indexEntry = (IndexVersion) entry;
			String digest = indexEntry.getDigest();
			// The indexed digest must be non-null. A file missing from digestMap yields null here
			// and is reported as altered.
			if (!digest.equals(digestMap.get(indexEntry.getDiskPath()))) {
				addLocalizedError("checkhashesfilealtered", "'" + indexEntry.getFileName() + "'");
				checkHashes = false;
			}
		}

		if (checkDocsNumber && checkDocs && checkHashes)
			addLocalizedInfo("checkhashes", I18N.message(PASSED, logsLocale));
		else
			addLocalizedError("checkhashes", I18N.message(FAILED, logsLocale));
	}

	public List<String> getReport() {
		// Returns the live list, so callers see messages added later.
		return report;
	}

	public void setReport(List<String> messages) {
		this.report = messages;
	}

	public void setLogsLocale(Locale logsLocale) {
		this.logsLocale = logsLocale;
	}

	public String getArchiveName() {
		return index.getArchive().getName();
	}

	public Index getIndex() {
		return index;
	}
}
