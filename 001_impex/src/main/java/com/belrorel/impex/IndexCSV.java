/*
 * Writes an archive's document versions to a semicolon-separated CSV index, one row per version
 * after a header row. The constructor fixes the column order: the built-in column names first,
 * then every extended attribute name found on the archive's versions, in first-seen order. It also
 * caches the tenant's template names by id. marshall() then writes the header and builds each row
 * by filling cells by column position through small setter helpers that leave a cell empty when
 * its value is null.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.util.Context;
import com.belrorel.util.csv.CSVFileWriter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object represents the CSV index file to write
 */
public class IndexCSV extends CSVFileWriter {

	private static final String YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";

	private static final String TEMPLATE = "template";

	private static final String PUBLISHED = "published";

	private static final String STOPPUBLISHING = "stoppublishing";

	private static final String STARTPUBLISHING = "startpublishing";

	private static final String DATE = "date";

	private static final String CREATION = "creation";

	private static final String IMMUTABLE = "immutable";

	private static final String TAGS = "tags";

	private static final String STATUS = "status";

	private static final String LANGUAGE = "language";

	private static final String PATHEXTENDED = "pathextended";

	private static final String PATH = "path";

	private static final String FILENAME = "filename";

	private static final String CUSTOMID = "customid";

	private static final String ID = "id";

	private static final String VERSION = "version";

	private static final String FILEVERSION = "fileversion";

	private static final String FILESIZE = "filesize";

	private static final String OCRTEMPLATE = "ocrtemplate";

	private static final String BARCODETEMPLATE = "barcodetemplate";

	private static final String COLOR = "color";

	private static final String COMMENT = "comment";

	private static Logger log = LoggerFactory.getLogger(IndexCSV.class);

	/**
	 * Source of the versions to export; the constructor and marshall() both iterate its entries.
	 */
	private Archive archive;

	/**
	 * Maps a column name to its position, built from headerLine once all columns are known.
	 */
	private Map<String, Integer> header = new HashMap<>();

	/**
	 * Ordered column names used as the header row; every cell is located with indexOf on this
	 * list.
	 */
	private List<String> headerLine = new ArrayList<>();

	/**
	 * Template id to name for the archive's tenant, read by setTemplate to fill the template
	 * column.
	 */
	private Map<Long, String> templateNames = new HashMap<>();

	/**
	 * Constructor for writing
	 * 
	 * @param file The output file
	 * 
	 * @throws IOException IO error
	 * @throws PersistenceException error on the persistence layer
	 */
	public IndexCSV(File file) throws IOException, PersistenceException {
		this(file, new Archive());
	}

	/**
	 * Constructor for writing
	 * 
	 * @param file The output file
	 * @param archive The archive to export
	 * 
	 * @throws IOException IO error
	 * @throws PersistenceException error on the persistence layer
	 */
	public IndexCSV(File file, Archive archive) throws IOException, PersistenceException {
		// Fields are separated by ';' and quoted with '"'.
		super(file.getAbsolutePath(), ';', '"', false);
		this.archive = archive;

		headerLine.add(ID);
		headerLine.add(CUSTOMID);
		headerLine.add(FILENAME);
		headerLine.add(VERSION);
		headerLine.add(FILEVERSION);
		headerLine.add(FILESIZE);
		headerLine.add(DATE);
		headerLine.add(CREATION);
		headerLine.add(LANGUAGE);
		headerLine.add(STATUS);
		headerLine.add(PUBLISHED);
		headerLine.add(STARTPUBLISHING);
		headerLine.add(STOPPUBLISHING);
		headerLine.add(IMMUTABLE);
		headerLine.add(STATUS);
		headerLine.add(TAGS);
		headerLine.add(PATH);
		headerLine.add(PATHEXTENDED);
		headerLine.add(COLOR);
		headerLine.add(COMMENT);
		headerLine.add(OCRTEMPLATE);
		headerLine.add(BARCODETEMPLATE);
		headerLine.add(TEMPLATE);

		// Extract the attributes from the versions
		VersionDAO verDao = Context.get().getBean(VersionDAO.class);
		// Each version is initialized before its attribute names are read, so the header has a
		// column for any attribute that some entry carries; a name already present, built-in or
		// extended, is not added twice.
		for (Version entry : archive.getEntries()) {
			verDao.initialize(entry);
			for (String attribute : entry.getAttributeNames()) {
				if (!headerLine.contains(attribute))
					headerLine.add(attribute);
			}
		}

		// Positions follow list order, so with the 23 fixed names the first extended attribute
		// goes to index 23.
		int column = 0;
		for (String field : headerLine)
			header.put(field, column++);

		TemplateDAO tDao = Context.get().getBean(TemplateDAO.class);
		templateNames = tDao.findAll(archive.getTenantId()).stream()
				.collect(Collectors.toMap(t -> t.getId(), t -> t.getName()));
	}

	/**
	 * Writes the header row and then one row per archive entry; it relies on the constructor
	 * having already built the columns. An exception on one entry is logged and that row is
	 * skipped, so the export continues with the next entry and the row counter counts only written
	 * rows.
	 */
	public void marshall() {
		log.info("Write the CSV header");
		writeFields(headerLine);

		log.info("Iterate the archive entries");
		VersionDAO verDao = Context.get().getBean(VersionDAO.class);
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		int row = 1;

		for (Version entry : archive.getEntries()) {
			try {
				verDao.initialize(entry);

				List<String> line = new ArrayList<>();
				// Prefills the row with empty strings so that each set() below has a slot and
				// columns without a value stay empty.
				for (int i = 0; i <= header.size(); i++)
					line.add("");

				line.set(headerLine.indexOf(ID), Long.toString(entry.getDocId()));
				setCustomId(entry, line);
				setFileName(entry, line);
				setVersion(entry, line);
				line.set(headerLine.indexOf(FILESIZE), Long.toString(entry.getFileSize()));
				setDates(entry, line);
				if (entry.getLanguage() != null)
					line.set(headerLine.indexOf(LANGUAGE), entry.getLanguage());
				line.set(headerLine.indexOf(STATUS), Integer.toString(entry.getStatus()));
				line.set(headerLine.indexOf(PUBLISHED), Integer.toString(entry.getPublished()));
				line.set(headerLine.indexOf(IMMUTABLE), Integer.toString(entry.getImmutable()));
				setPublishing(entry, line);
				setTags(entry, line);

				String pathExtended = folderDao.computePathExtended(entry.getFolderId());

				/*
				 * Clean the extended path, to avoid multiple slashes
				 */
				pathExtended = pathExtended.replaceAll("/+", "/");
				// Duplicate slashes are collapsed, for example "/Default//sub" becomes
				// "/Default/sub".
				line.set(headerLine.indexOf(PATHEXTENDED), pathExtended);
				// The path is built under "docs/" and collapsed again because pathExtended can
				// start with a slash: "docs/" + "/Default/sub" + "/" + "a.pdf" gives
				// "docs//Default/sub/a.pdf", which becomes "docs/Default/sub/a.pdf".
				line.set(headerLine.indexOf(PATH),
						("docs/" + pathExtended + "/" + entry.getFileName()).replaceAll("/+", "/"));

				if (entry.getColor() != null)
					line.set(headerLine.indexOf(COLOR), entry.getColor());
				if (entry.getComment() != null)
					line.set(headerLine.indexOf(COMMENT), entry.getComment());
				setTemplate(entry, line);
				setExtendedAttributes(entry, line);
				writeFields(line);
				log.debug("Written row {}: {}", row++, entry);
			} catch (Exception e) {
				log.error("Error prrocessing entry {}", entry);
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Writes each of the entry's attributes into the column the constructor reserved for its name,
	 * using one date formatter for the whole row.
	 */
	private void setExtendedAttributes(Version entry, List<String> line) {
		if (entry.getAttributeNames() == null)
			return;
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		for (String name : entry.getAttributeNames()) {
			int column = headerLine.indexOf(name);

			Attribute attribute = entry.getAttribute(name);
			setExtendedAttribute(line, df, column, attribute);
		}
	}

	/**
	 * Converts one attribute value to text according to its type code; a null value leaves the
	 * cell empty.
	 */
	private void setExtendedAttribute(List<String> line, DateFormat df, int column, Attribute attribute) {
		switch (attribute.getType()) {
		case Attribute.TYPE_INT:
		// Type codes 4, 6 and 7 are written like integers, from the integer value.
		case 4:
		case 6:
		case 7:
			if (attribute.getIntValue() != null)
				line.set(column, attribute.getIntValue().toString());
			break;
		case Attribute.TYPE_DOUBLE:
			if (attribute.getDoubleValue() != null)
				line.set(column, attribute.getDoubleValue().toString());
			break;
		case Attribute.TYPE_DATE:
			if (attribute.getDateValue() != null)
				line.set(column, df.format(attribute.getDateValue()));
			break;
		case 5:
			if (attribute.getBooleanValue() != null)
				line.set(column, attribute.getBooleanValue() ? "1" : "0");
			break;
		default:
			// Any other type code falls back to the string value.
			if (attribute.getStringValue() != null)
				line.set(column, attribute.getStringValue());
			break;
		}
	}

	/**
	 * The OCR and barcode template names come from Index.getTemplateName, which gets false for OCR
	 * and true for barcode. The document template name comes from the cached tenant map, and an id
	 * missing from that map leaves the cell empty.
	 */
	private void setTemplate(Version entry, List<String> line) {
		if (entry.getOcrTemplateId() != null)
			line.set(headerLine.indexOf(OCRTEMPLATE), Index.getTemplateName(entry.getOcrTemplateId(), false));
		if (entry.getBarcodeTemplateId() != null)
			line.set(headerLine.indexOf(BARCODETEMPLATE), Index.getTemplateName(entry.getBarcodeTemplateId(), true));
		if (entry.getTemplateId() != null && templateNames.get(entry.getTemplateId()) != null)
			line.set(headerLine.indexOf(TEMPLATE), templateNames.get(entry.getTemplateId()));
	}

	/**
	 * Strips at most one leading and one trailing comma from the tags string: ",a,b," becomes
	 * "a,b", and ",," first becomes "," and then "".
	 */
	private void setTags(Version entry, List<String> line) {
		if (entry.getTags() != null) {
			String tags = entry.getTagsString();

			if (tags.startsWith(","))
				tags = tags.substring(1);

			if (tags.endsWith(",")) {
				if (tags.length() == 1)
					tags = "";
				else
					tags = tags.substring(0, tags.length() - 1);
			}
			line.set(headerLine.indexOf(TAGS), tags);
		}
	}

	/**
	 * Both publishing bounds use the same timestamp pattern as the other dates; each is optional.
	 */
	private void setPublishing(Version entry, List<String> line) {
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		if (entry.getStartPublishing() != null)
			line.set(headerLine.indexOf(STARTPUBLISHING), df.format(entry.getStartPublishing()));
		if (entry.getStopPublishing() != null)
			line.set(headerLine.indexOf(STOPPUBLISHING), df.format(entry.getStopPublishing()));
	}

	/**
	 * A new SimpleDateFormat is created for each call rather than shared, since that class is not
	 * thread-safe.
	 */
	private void setDates(Version entry, List<String> line) {
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		if (entry.getDate() != null)
			line.set(headerLine.indexOf(DATE), df.format(entry.getDate()));
		if (entry.getCreation() != null)
			line.set(headerLine.indexOf(CREATION), df.format(entry.getCreation()));
	}

	/**
	 * The version and the file version each fill their own column only when set.
	 */
	private void setVersion(Version entry, List<String> line) {
		if (entry.getVersion() != null)
			line.set(headerLine.indexOf(VERSION), entry.getVersion());
		if (entry.getFileVersion() != null)
			line.set(headerLine.indexOf(FILEVERSION), entry.getFileVersion());
	}

	private void setFileName(Version entry, List<String> line) {
		if (entry.getFileName() != null)
			line.set(headerLine.indexOf(FILENAME), entry.getFileName());
	}

	private void setCustomId(Version entry, List<String> line) {
		if (entry.getCustomId() != null)
			line.set(headerLine.indexOf(CUSTOMID), entry.getCustomId());
	}
}
