/*
 * Keeps a map of string keys to string values mirrored in a two-column CSV file. The constructor
 * creates the file if it is missing. read() replaces the map with the file's rows, write() writes
 * every entry, and append() adds only the entry most recently put. The overridden put records that
 * key, so append() must follow the put it is meant to save.
 */
package com.belrorel.impex;

import com.belrorel.util.csv.CSVFileReader;
import com.belrorel.util.csv.CSVFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map of archive entries persisted in a CSV file
 */
public class ArchiveCache extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	protected static Logger log = LoggerFactory.getLogger(ArchiveCache.class);

	private File file;

	/**
	 * Key of the latest put, including puts done by read(); null until the first put.
	 */
	private String lastId = null;

	public ArchiveCache(File file) throws IOException {
		this.file = file;
		
		if (!file.exists()) {
			// Touching the file means a later read() on a fresh cache finds an empty file and
			// loads nothing.
			FileUtils.touch(file);
		}
	}

	public File getFile() {
		return file;
	}

	public void read() throws IOException {
		// Clearing first makes read() replace the contents instead of merging them.
		clear();
		try (CSVFileReader reader = new CSVFileReader(file.getPath(), ',')) {
			List<String> fields = reader.readFields();
			long line = 0;
			// Reading stops at the first call that returns no fields.
			while (!fields.isEmpty()) {
				try {
					// A row with a single field throws on get(1); it is logged with its zero-based
					// line number and skipped.
					put(fields.get(0), fields.get(1));
				} catch (Exception ex) {
					log.error("Line {}: Unparseable id {} skip gridRecord", line, fields.get(0));
				}
				fields = reader.readFields();
				line++;
			}
		}
		logWrittenEntries();
	}

	public synchronized void write() throws IOException {
		// Opened without the append flag that append() passes.
		try (CSVFileWriter writer = new CSVFileWriter(file.getPath(), ',')) {
			for (Map.Entry<String, String> entry : this.entrySet()) {				
				List<String> fields = new ArrayList<String>();
				fields.add(entry.getKey());
				fields.add(entry.getValue());
				writer.writeFields(fields);
			}
		}
		logWrittenEntries();
	}
	
	public synchronized void append() throws IOException {
		try (CSVFileWriter writer = new CSVFileWriter(file.getPath(), ',', true)) {
			List<String> fields = new ArrayList<String>();
			fields.add(lastId);
			fields.add(get(lastId));
			writer.writeFields(fields);
		}
		logWrittenEntries();
	}

	@Override
	public String put(String key, String value) {
		lastId = key;
		return super.put(key, value);
	}
	
	private void logWrittenEntries() {
		log.info("Written {} entries", this.size());
	}
}
