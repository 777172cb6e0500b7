// Stand-in of the host server: a reader of CSV files.
package com.belrorel.util.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a UTF-8 CSV file record by record. A quoted field may hold separators, line breaks and
 * doubled quotes; blank lines are skipped.
 */
public class CSVFileReader implements Closeable {

	private final BufferedReader reader;

	private final char separator;

	private final char quote;

	public CSVFileReader(String path, char separator) throws IOException {
		this(path, separator, '"');
	}

	public CSVFileReader(String path, char separator, char quote) throws IOException {
		this.reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
		this.separator = separator;
		this.quote = quote;

		// skip a byte order mark
		reader.mark(1);
		if (reader.read() != '\uFEFF')
			reader.reset();
	}

	/**
	 * The fields of the next record, an empty list at the end of the file
	 */
	public List<String> readFields() throws IOException {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean inRecord = false;

		int c;
		while ((c = reader.read()) != -1) {
			char ch = (char) c;
			if (inQuotes) {
				if (ch == quote) {
					reader.mark(1);
					if (reader.read() == quote) {
						field.append(quote);
					} else {
						reader.reset();
						inQuotes = false;
					}
				} else {
					field.append(ch);
				}
			} else if (ch == quote) {
				inQuotes = true;
				inRecord = true;
			} else if (ch == separator) {
				fields.add(field.toString());
				field.setLength(0);
				inRecord = true;
			} else if (ch == '\r' || ch == '\n') {
				if (ch == '\r') {
					reader.mark(1);
					if (reader.read() != '\n')
						reader.reset();
				}
				if (inRecord) {
					fields.add(field.toString());
					return fields;
				}
			} else {
				field.append(ch);
				inRecord = true;
			}
		}

		// last record without a line break
		if (inRecord)
			fields.add(field.toString());
		return fields;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
