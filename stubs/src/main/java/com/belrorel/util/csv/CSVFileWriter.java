// Stand-in of the host server: a writer of CSV files.
package com.belrorel.util.csv;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes a UTF-8 CSV file one record per line. A field is quoted only when it holds the
 * separator, the quote or a line break; the quotes inside are doubled.
 */
public class CSVFileWriter implements Closeable {

	private final Writer writer;

	private final char separator;

	private final char quote;

	public CSVFileWriter(String path, char separator) throws IOException {
		this(path, separator, '"', false);
	}

	public CSVFileWriter(String path, char separator, boolean append) throws IOException {
		this(path, separator, '"', append);
	}

	public CSVFileWriter(String path, char separator, char quote, boolean append) throws IOException {
		this.writer = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8));
		this.separator = separator;
		this.quote = quote;
	}

	/**
	 * Writes the fields as one line; a null field is written empty
	 */
	public void writeFields(List<String> fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0)
				line.append(separator);
			String field = fields.get(i) != null ? fields.get(i) : "";
			// a record of one empty field is quoted, otherwise it would be a blank line
			if (needsQuotes(field) || (fields.size() == 1 && field.isEmpty())) {
				String doubled = String.valueOf(quote) + quote;
				line.append(quote).append(field.replace(String.valueOf(quote), doubled)).append(quote);
			} else {
				line.append(field);
			}
		}
		line.append('\n');

		try {
			writer.write(line.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private boolean needsQuotes(String field) {
		return field.indexOf(separator) >= 0 || field.indexOf(quote) >= 0 || field.indexOf('\n') >= 0
				|| field.indexOf('\r') >= 0;
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}
}
