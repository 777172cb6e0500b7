package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.util.Context;
import com.belrorel.util.io.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.SAXException;

/**
 * The index of an archive, the file index.xml: written from an archive, or read with a SAX
 * handler.
 */
public class Index {

	public static final String PROGRAM_VERSION = "8.7.2";

	public static final String ARCHIVE_VERSION = "1";

	private File file;

	private Archive archive;

	private IndexHandler handler;

	/**
	 * Prepares the writing of the index into a file
	 */
	public Index(File file) {
		this.file = file;
	}

	/**
	 * Prepares the writing of the index of an archive
	 */
	public Index(Archive archive) {
		this.archive = archive;
	}

	/**
	 * Reads an index file with the given handler
	 */
	public Index(File file, IndexHandler handler) throws ParserConfigurationException, SAXException, IOException {
		this.file = file;
		try (InputStream in = new FileInputStream(file)) {
			parse(in, handler);
		}
	}

	/**
	 * Reads the content of an index with the given handler
	 */
	public Index(byte[] content, IndexHandler handler) throws ParserConfigurationException, SAXException, IOException {
		parse(new ByteArrayInputStream(content), handler);
	}

	private void parse(InputStream in, IndexHandler handler)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(in, handler);
		this.handler = handler;
		this.archive = handler.getArchive();
	}

	public Archive getArchive() {
		return archive;
	}

	public void setArchive(Archive archive) {
		this.archive = archive;
	}

	/**
	 * The number of documents the header declares, or of the archive's entries when written
	 */
	public long getCount() {
		return handler != null ? handler.getCount() : archive.getEntries().size();
	}

	/**
	 * Writes the index in the file
	 */
	public void marshall() throws IOException, PersistenceException {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			marshall(writer);
		}
	}

	public void marshall(Writer writer) throws IOException, PersistenceException {
		DateFormat headerDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<impex");
		writeAttribute(writer, "id", Long.toString(archive.getId()));
		writeAttribute(writer, "name", archive.getName());
		writeAttribute(writer, "description", archive.getDescription());
		writeAttribute(writer, "creation", format(headerDate, archive.getCreation()));
		writeAttribute(writer, "closure", format(headerDate, archive.getClosure()));
		writeAttribute(writer, "creatorid", Long.toString(archive.getCreatorId()));
		writeAttribute(writer, "creator", archive.getCreatorName());
		writeAttribute(writer, "closerid", Long.toString(archive.getCloserId()));
		writeAttribute(writer, "closer", archive.getCloserName());
		writeAttribute(writer, "size", Long.toString(archive.getSize()));
		writeAttribute(writer, "sizedisplay", FileUtil.getDisplaySize(archive.getSize(), "en"));
		writeAttribute(writer, "count", Integer.toString(archive.getEntries().size()));
		writeAttribute(writer, "type", archive.getType() == 0 ? "default" : "paperdematerialization");
		writeAttribute(writer, "programversion", PROGRAM_VERSION);
		writeAttribute(writer, "archiveversion", ARCHIVE_VERSION);
		writer.write(">\n");

		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		for (Version version : archive.getEntries())
			writeDocument(writer, version, folderDao.computePathExtended(version.getFolderId()));
		writer.write("</impex>\n");
	}

	private void writeDocument(Writer writer, Version version, String pathExtended) throws IOException {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		writer.write(" <document");
		writeAttribute(writer, "id", Long.toString(version.getDocId()));
		writeAttribute(writer, "customid", version.getCustomId());
		writer.write(">\n");
		// the file is copied under docs mirroring the folder's path
		writeElement(writer, "path", ("docs/" + pathExtended + "/" + version.getFileName()).replaceAll("/+", "/"));
		writeElement(writer, "pathextended", pathExtended);
		writeElement(writer, "filename", version.getFileName());
		writeElement(writer, "filesize", Long.toString(version.getFileSize()));
		writeElement(writer, "version", version.getVersion());
		writeElement(writer, "fileversion", version.getFileVersion());
		writeElement(writer, "date", format(df, version.getDate()));
		writeElement(writer, "creation", format(df, version.getCreation()));
		writeElement(writer, "startpublishing", format(df, version.getStartPublishing()));
		writeElement(writer, "stoppublishing", format(df, version.getStopPublishing()));
		writeElement(writer, "creator", version.getCreator());
		writeElement(writer, "creatorid", Long.toString(version.getCreatorId()));
		writeElement(writer, "publisher", version.getPublisher());
		writeElement(writer, "publisherid", Long.toString(version.getPublisherId()));
		writeElement(writer, "status", Integer.toString(version.getStatus()));
		writeElement(writer, "language", version.getLanguage());
		writeElement(writer, "color", version.getColor());
		writeElement(writer, "signed", Integer.toString(version.getSigned()));
		writeElement(writer, "immutable", Integer.toString(version.getImmutable()));
		writeElement(writer, "published", Integer.toString(version.getPublished()));
		writeElement(writer, "tags", version.getTagsString());
		writeElement(writer, "comment", version.getComment());
		writeElement(writer, "digest", version.getDigest());
		writeElement(writer, "template", version.getTemplateName());
		if (version.getOcrTemplateId() != null)
			writeElement(writer, "ocrTemplate", getTemplateName(version.getOcrTemplateId(), false));
		if (version.getBarcodeTemplateId() != null)
			writeElement(writer, "barcodeTemplate", getTemplateName(version.getBarcodeTemplateId(), true));
		writeAttributes(writer, version);
		writer.write(" </document>\n");
	}

	private void writeAttributes(Writer writer, Version version) throws IOException {
		if (version.getAttributeNames().isEmpty())
			return;
		writer.write("  <attributes>\n");
		for (String name : version.getAttributeNames()) {
			Attribute attribute = version.getAttribute(name);
			writer.write("   <attribute>");
			writeElement(writer, "name", name);
			writeElement(writer, "valuetype", Integer.toString(attribute.getType()));
			writeElement(writer, "editor", Integer.toString(attribute.getEditor()));
			writeElement(writer, "setid", Long.toString(attribute.getSetId()));
			writeElement(writer, "hidden", Integer.toString(attribute.getHidden()));
			writeElement(writer, "readonly", Integer.toString(attribute.getReadonly()));
			writeElement(writer, "multiple", Integer.toString(attribute.getMultiple()));
			writeElement(writer, "parent", attribute.getParent());
			switch (attribute.getType()) {
			case Attribute.TYPE_INT:
			case 4:
			case 6:
			case 7:
				writeElement(writer, "intvalue", attribute.getIntValue() != null ? attribute.getIntValue().toString() : "");
				break;
			case 5:
				writeElement(writer, "intvalue",
						attribute.getBooleanValue() != null ? (attribute.getBooleanValue() ? "1" : "0") : "");
				break;
			case Attribute.TYPE_DOUBLE:
				writeElement(writer, "doublevalue", attribute.getDoubleValue() != null
						? new DecimalFormat("####################.#####").format(attribute.getDoubleValue())
						: "");
				break;
			case Attribute.TYPE_DATE:
				writeElement(writer, "datevalue", format(new SimpleDateFormat("yyyy-MM-dd"), attribute.getDateValue()));
				break;
			default:
				writeElement(writer, "stringvalue", attribute.getStringValue());
			}
			writer.write("</attribute>\n");
		}
		writer.write("  </attributes>\n");
	}

	private static String format(DateFormat format, Date date) {
		return date != null ? format.format(date) : null;
	}

	private static void writeAttribute(Writer writer, String name, String value) throws IOException {
		if (value != null)
			writer.write(" " + name + "=\"" + StringEscapeUtils.escapeXml(value) + "\"");
	}

	private static void writeElement(Writer writer, String name, String value) throws IOException {
		if (value != null)
			writer.write("<" + name + ">" + StringEscapeUtils.escapeXml(value) + "</" + name + ">");
	}

	/**
	 * The id of the template with the given name, or null
	 */
	public static Long getOcrTemplateId(String name) throws PersistenceException {
		return getTemplateId(name);
	}

	public static Long getBarcodeTemplateId(String name) throws PersistenceException {
		return getTemplateId(name);
	}

	private static Long getTemplateId(String name) throws PersistenceException {
		if (name == null || name.isEmpty())
			return null;
		TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
		for (Template template : templateDao.findAll())
			if (name.equals(template.getName()))
				return template.getId();
		return null;
	}

	/**
	 * The name of the template with the given id, or null
	 */
	public static String getTemplateName(Long templateId, boolean barcode) {
		try {
			Template template = Context.get().getBean(TemplateDAO.class).findById(templateId);
			return template != null ? template.getName() : null;
		} catch (PersistenceException e) {
			return null;
		}
	}
}
