/*
 * Checks an unpacked export archive directory. The constructor loads the index, preferring the
 * index.xml entry inside index.zip and falling back to a loose index.xml. verify then runs the
 * resource check, followed by the inherited file-map, document-count, document and hash checks.
 * Each check records its verdict in a flag, and verify stores and returns the AND of the four
 * flags. The private helpers only add localized messages and clear checkResources, so they must
 * run before verify reads that flag.
 */
package com.belrorel.impex;

import com.belrorel.i18n.I18N;
import com.belrorel.util.io.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Default implementation of #ArchiveVerifier for the LDOC export archive
 */
public class DefaultVerifier extends ArchiveVerifier {

	private static final String INDEX_XML = "index.xml";

	private static final String INDEX_ZIP = "index.zip";

	/**
	 * When index.zip exists, the index is parsed from the bytes of its index.xml entry, so a
	 * directory holding both files uses the zipped copy and ignores the loose one.
	 */
	public DefaultVerifier(File dir, IndexHandler handler) throws ParserConfigurationException, SAXException, IOException {
		this.rootDir = dir;

		if (new File(dir, INDEX_ZIP).exists()) {
			try (ZipUtil zipUtil = new ZipUtil()) {
				index = new Index(zipUtil.getEntryBytes(new File(dir, INDEX_ZIP), INDEX_XML), handler);
			}
		} else {
			index = new Index(new File(dir, INDEX_XML), handler);
		}
	}

	/**
	 * Call if you want to start the exported archive verification.
	 * 
	 * @return true if archive verified, false otherwise
	 */
	@Override
	public boolean verify() {
		checkResources();
		initFilesMap(getDocsDir());
		validateDocsNumber();
		validateDocs();
		validateHashes();
		this.valid = checkResources && checkDocsNumber && checkDocs && checkHashes;

		return valid;
	}

	private void checkResources() {
		addLocalizedInfo("checkresourcesstart");

		checkIndexFileExistence();
		checkDocsFolderExistence();

		// Exactly four top-level entries are expected. Any other count logs an error and starts a
		// per-entry scan, and that scan decides whether unknown names clear the flag.
		if (rootDir.listFiles().length != 4) {
			addLocalizedError("checkresourcesnumber");
			checkPresenceOfUnknownResources();
		}

		if (checkResources)
			addLocalizedInfo("checkresources", I18N.message("passed", logsLocale));
		else
			addLocalizedError("checkresources", I18N.message("failed", logsLocale));
	}

	private void checkPresenceOfUnknownResources() {
		// A directory is accepted only under the name docs, and a file only when its name is in
		// this list.
		List<String> attendedFileNames = Arrays.asList(INDEX_XML, INDEX_ZIP, "index.html", "impex.xsd", "index.csv.zip");
		for (File f : rootDir.listFiles()) {
			// If we have folder, it must be named "docs"
			if (f.isDirectory()) {
				if (!f.getName().equals("docs")) {
					addLocalizedError("checkfoldererror", f.getName());
					checkResources = false;
				}
			} else if (!attendedFileNames.contains(f.getName())) {
				addLocalizedError("checkfileerror", f.getName());
				checkResources = false;
			}
		}
	}

	private void checkDocsFolderExistence() {
		File file = new File(rootDir, "docs");
		if (!file.exists() || !file.isDirectory()) {
			addLocalizedError("checkfoldernotfound", "'docs'");
			checkResources = false;
		}
	}

	private void checkIndexFileExistence() {
		File file = new File(rootDir, INDEX_ZIP);
		// index.zip is tried first, and the error naming index.xml is raised only when neither
		// file exists as a regular file.
		if (!file.exists() || !file.isFile()) {
			file = new File(rootDir, INDEX_XML);
			if (!file.exists() || !file.isFile()) {
				addLocalizedError("checkfilenotfound", INDEX_XML);
				checkResources = false;
			}
		}
	}
}
