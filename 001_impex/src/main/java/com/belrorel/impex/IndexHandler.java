/*
 * Turns an import index XML into an Archive. SAX startElement on the impex root copies its
 * attributes onto the archive and a few header fields, and each document start tag begins a new
 * IndexVersion that carries the archive's tenant id. characters collects text into a shared
 * buffer. endElement passes the closing tag name through a chain of read methods, each acting only
 * on its own tag, and then empties the buffer. A closed document is appended to the archive
 * entries, and the elements that follow a name element fill the Attribute that the name created.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.util.io.FileUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IndexHandler extends DefaultHandler {

	protected static Logger log = LoggerFactory.getLogger(IndexHandler.class);

	/**
	 * Holds the header data and, through endDocumentElement, every parsed document; getArchive
	 * returns it.
	 */
	protected Archive archive = new Archive();

	/**
	 * This is the document being filled, replaced at each document start tag and read by the
	 * element readers. It is null until the first document start tag.
	 */
	protected AbstractDocument currentDocument;

	/**
	 * Set by a name element and cleared at each document start, so valuetype, value and flag
	 * elements must follow a name inside the same document.
	 */
	protected Attribute currentAttribute;

	/**
	 * These header values are kept on the handler rather than on the archive and are exposed only
	 * through the getters.
	 */
	protected long count;

	protected String sizeDisplay;

	/**
	 * Holds the text gathered since the last end tag other than impex, attributes or attribute;
	 * the readers trim it before use.
	 */
	protected StringBuilder buffer = new StringBuilder();

	protected String programVersion;

	protected String archiveVersion;

	public IndexHandler() {
		super();
	}

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// Header attributes are read only when the root carries some; equalsIgnoreCase means IMPEX
		// matches too.
		if (localname.equalsIgnoreCase("impex") && attributes.getLength() != 0)
			readArchiveAttributes(attributes);

		if (localname.equalsIgnoreCase("document")) {
			// Every document becomes an IndexVersion, and the casts elsewhere in this class rely
			// on that.
			currentDocument = new IndexVersion();
			currentDocument.setTenantId(archive.getTenantId());
			// Keeps the attribute elements of the new document from writing into the previous
			// document's last attribute.
			currentAttribute = null;
			if (attributes.getLength() != 0)
				setVersionAttributes(attributes);
		}
	}

	private void readArchiveAttributes(Attributes attributes) {
		int length = attributes.getLength();
		// Each attribute is offered to every reader in turn, and each reader acts only on its own
		// names, so the order of attributes does not matter and unknown names are ignored.
		for (int attributeIndex = 0; attributeIndex < length; attributeIndex++) {
			String attributeName = attributes.getQName(attributeIndex);
			String attributeValue = attributes.getValue(attributeIndex);

			readIndexId(attributeName, attributeValue);

			if (attributeName.equals("description"))
				archive.setDescription(attributeValue);

			readIndexDates(attributeName, attributeValue);

			readCreator(attributeName, attributeValue);

			readIndexCloser(attributeName, attributeValue);

			// An empty size is skipped and the archive keeps its default, whereas an empty id,
			// count, creatorid or closerid throws NumberFormatException out of startElement.
			if (attributeName.equals("size") && StringUtils.isNotEmpty(attributeValue))
				archive.setSize(Long.parseLong(attributeValue));

			if (attributeName.equals("sizedisplay"))
				sizeDisplay = attributeValue;

			if (attributeName.equals("count"))
				count = Long.parseLong(attributeValue);

			readIndexType(attributeName, attributeValue);

			readIndexVersion(attributeName, attributeValue);

		}
	}

	private void readIndexId(String attributeName, String attributeValue) {
		if (attributeName.equals("id"))
			archive.setId(Long.parseLong(attributeValue));
		if (attributeName.equals("name"))
			archive.setName(attributeValue);
	}

	private void readIndexType(String attributeName, String attributeValue) {
		if (attributeName.equals("type"))
			archive.setType(attributeValue.equals("default") ? 0 : 1);
	}

	private void readIndexVersion(String attributeName, String attributeValue) {
		if (attributeName.equals("programversion"))
			programVersion = attributeValue;

		if (attributeName.equals("archiveversion"))
			archiveVersion = attributeValue;
	}

	private void readIndexCloser(String attributeName, String attributeValue) {
		if (attributeName.equals("closerid"))
			archive.setCloserId(Long.parseLong(attributeValue));
		if (attributeName.equals("closer"))
			archive.setCloserName(attributeValue);
	}

	private void readCreator(String attributeName, String attributeValue) {
		if (attributeName.equals("creatorid"))
			archive.setCreatorId(Long.parseLong(attributeValue));
		if (attributeName.equals("creator"))
			archive.setCreatorName(attributeValue);
	}

	private void readIndexDates(String attributeName, String attributeValue) {
		// An unparseable creation or closure value is dropped without a log, and the archive field
		// keeps its previous value.
		DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (attributeName.equals("creation")) {
			try {
				archive.setCreation(df1.parse(attributeValue));
			} catch (ParseException e) {
				//nop
			}
		}
		if (attributeName.equals("closure")) {
			try {
				archive.setClosure(df1.parse(attributeValue));
			} catch (ParseException e) {
				//nop
			}
		}
	}

	/**
	 * Copies the start tag's id into the IndexVersion doc id and customid into the custom id; a
	 * missing id leaves the doc id untouched.
	 */
	private void setVersionAttributes(Attributes attributes) {
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			if (attributes.getQName(i).equals("id")) {
				((IndexVersion) currentDocument).setDocId(Long.parseLong(attributes.getValue(i)));
			}
			if (attributes.getQName(i).equals("customid"))
				currentDocument.setCustomId(attributes.getValue(i));
		}
	}

	/**
	 * Runs at the document end tag. The document stays in currentDocument until the next document
	 * start tag.
	 */
	protected void endDocumentElement() {
		archive.getEntries().add((IndexVersion) currentDocument);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// These container tags carry no value of their own. Returning here also keeps the buffer,
		// so whitespace before them reaches the next reader, which trims it.
		if ("impex".equals(localName) || "attributes".equals(localName) || "attribute".equals(localName))
			return;

		// The document is added before the other readers run, and none of them matches the
		// document tag.
		if ("document".equals(localName))
			endDocumentElement();

		readPath(localName);

		readImmutable(localName);

		readVersions(localName);

		readDates(localName);

		readUsers(localName);

		readStatus(localName);

		readLanguage(localName);

		readFileName(localName);

		readFileSize(localName);

		readColor(localName);

		readSigned(localName);

		if ("tags".equals(localName))
			currentDocument.setTgs(buffer.toString().trim());

		if ("comment".equals(localName))
			currentDocument.setComment(buffer.toString().trim());

		if ("digest".equals(localName))
			currentDocument.setDigest(buffer.toString().trim());

		// For example, /docs/a.pdf becomes docs/a.pdf. Only one leading slash is stripped, so //a
		// becomes /a.
		if ("path".equals(localName)) {
			IndexVersion currentVersion = (IndexVersion) currentDocument;
			currentVersion.setDiskPath(buffer.toString().trim());
			if (currentVersion.getDiskPath().startsWith("/"))
				currentVersion.setDiskPath(currentVersion.getDiskPath().substring(1));
		}

		readPublished(localName);

		// A PersistenceException from a template lookup is logged and parsing continues without
		// that template id.
		try {
			readTemplates(localName);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}

		readExtendedAttributes(localName);

		// A fresh builder for each handled end tag keeps one element's text from leaking into the
		// next reader.
		buffer = new StringBuilder();
	}

	/**
	 * The signed, published, status, immutable and filesize readers log a warning on bad numbers
	 * and keep the previous value instead of aborting the parse.
	 */
	protected void readSigned(String localName) {
		if ("signed".equals(localName)) {
			try {
				currentDocument.setSigned(Integer.parseInt(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
	}

	protected void readColor(String localName) {
		if ("color".equals(localName))
			currentDocument.setColor(buffer.toString().trim());
	}

	protected void readPublished(String localName) {
		if ("published".equals(localName)) {
			try {
				currentDocument.setPublished(Integer.parseInt(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
	}

	protected void readUsers(String localName) {
		if ("creator".equals(localName))
			currentDocument.setCreator(buffer.toString().trim());
		// Unlike the readers that catch errors, a non-numeric creatorid or publisherid here is not
		// caught and ends the parse.
		if ("creatorid".equals(localName))
			currentDocument.setCreatorId(Long.parseLong(buffer.toString().trim()));
		if ("publisher".equals(localName))
			currentDocument.setPublisher(buffer.toString().trim());
		if ("publisherid".equals(localName))
			currentDocument.setPublisherId(Long.parseLong(buffer.toString().trim()));
	}

	protected void readExtendedAttributes(String localName) {
		// The formats are rebuilt on every end tag and passed only to the value reader that needs
		// them.
		NumberFormat decimalFormat = new DecimalFormat("####################.#####");
		NumberFormat integerFormat = new DecimalFormat("####################");
		// Each reader checks its own tag. A name tag creates currentAttribute, which the later
		// tags of that attribute fill.
		readExtendedAttribute(localName);
		readExtendedAttributeEditor(localName);
		readExtendedAttributeSetId(localName);
		readExtendedAttributeFlags(localName);
		readExtendedAttributeParent(localName);
		readExtendedAttributeType(localName);
		// Only one value branch runs. Type -1 means not yet known, so a value element sets the
		// type from its tag only if no earlier valuetype element set it.
		if ("stringvalue".equals(localName))
			readExtendedAttributeStringValue();
		else if ("intvalue".equals(localName))
			readExtendedAttributeIntValue(localName, integerFormat);
		else if ("doublevalue".equals(localName))
			readExtendedAttributeDoubleValue(localName, decimalFormat);
		else if ("datevalue".equals(localName))
			readExtendedAttributeDateValue(localName);
	}

	private void readExtendedAttributeType(String localName) {
		if ("valuetype".equals(localName))
			currentAttribute.setType(Integer.parseInt(buffer.toString().trim()));
	}

	private void readExtendedAttributeParent(String localName) {
		if ("parent".equals(localName))
			currentAttribute.setParent(buffer.toString().trim());
	}

	private void readExtendedAttributeFlags(String localName) {
		if ("hidden".equals(localName)) {
			try {
				currentAttribute.setHidden(Integer.parseInt(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
		if ("readonly".equals(localName)) {
			try {
				currentAttribute.setReadonly(Integer.parseInt(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
		if ("multiple".equals(localName)) {
			try {
				currentAttribute.setMultiple(Integer.parseInt(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
	}

	private void readExtendedAttributeEditor(String localName) {
		if ("editor".equals(localName))
			currentAttribute.setEditor(Integer.parseInt(buffer.toString().trim()));
	}

	private void readExtendedAttribute(String localName) {
		if ("name".equals(localName)) {
			// Type -1 marks the type as not yet known until a valuetype or value element sets it.
			currentAttribute = new Attribute();
			currentAttribute.setType(-1);
			currentDocument.getAttributes().put(buffer.toString().trim(), currentAttribute);
		}
	}

	private void readExtendedAttributeDateValue(String localName) {
		if (currentAttribute.getType() == -1)
			currentAttribute.setType(Attribute.TYPE_DATE);
		DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// An empty date stores no value but still sets the type to date if the type was
			// unknown.
			if (StringUtils.isNotEmpty(buffer.toString().trim()))
				currentAttribute.setDateValue(df1.parse(buffer.toString().trim()));
		} catch (ParseException e) {
			logCustomAttributeError(localName, e);
		}
	}

	private void readExtendedAttributeDoubleValue(String localName, NumberFormat decimalFormat) {
		if (currentAttribute.getType() == -1)
			currentAttribute.setType(Attribute.TYPE_DOUBLE);
		try {
			if (StringUtils.isNotEmpty(buffer.toString().trim()))
				currentAttribute.setDoubleValue(decimalFormat.parse(buffer.toString().trim()).doubleValue());
		} catch (ParseException e) {
			logCustomAttributeError(localName, e);
		}
	}

	private void readExtendedAttributeIntValue(String localName, NumberFormat integerFormat) {
		if (currentAttribute.getType() == -1)
			currentAttribute.setType(Attribute.TYPE_INT);
		try {
			if (StringUtils.isNotEmpty(buffer.toString().trim()))
				currentAttribute.setIntValue(integerFormat.parse(buffer.toString().trim()).longValue());
		} catch (ParseException e) {
			logCustomAttributeError(localName, e);
		}
	}

	private void readExtendedAttributeStringValue() {
		if (currentAttribute.getType() == -1)
			currentAttribute.setType(Attribute.TYPE_STRING);
		currentAttribute.setStringValue(buffer.toString().trim());
	}

	private void readExtendedAttributeSetId(String localName) {
		// An empty setid is skipped; a non-numeric one throws NumberFormatException.
		if ("setid".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim()))
			currentAttribute.setSetId(Long.parseLong(buffer.toString().trim()));
	}

	protected void readFileSize(String localName) {
		if ("filesize".equals(localName)) {
			try {
				currentDocument.setFileSize(Long.parseLong(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
	}

	protected void readFileName(String localName) {
		if ("filename".equals(localName)) {
			currentDocument.setFileName(buffer.toString().trim());
			// The document type comes from FileUtil.getExtension applied to the file name, so it
			// is set only when a filename element is seen.
			currentDocument.setType(FileUtil.getExtension(currentDocument.getFileName()));
		}
	}

	protected void readLanguage(String localName) {
		if ("language".equals(localName))
			currentDocument.setLanguage(buffer.toString().trim());
	}

	protected void readStatus(String localName) {
		if ("status".equals(localName)) {
			try {
				currentDocument.setStatus(Integer.parseInt(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
	}

	protected void readTemplates(String localName) throws PersistenceException {
		if ("template".equals(localName))
			currentDocument.setTemplateName(buffer.toString().trim());

		if ("ocrTemplate".equals(localName))
			currentDocument.setOcrTemplateId(Index.getOcrTemplateId(buffer.toString().trim()));

		if ("barcodeTemplate".equals(localName))
			currentDocument.setBarcodeTemplateId(Index.getBarcodeTemplateId(buffer.toString().trim()));
	}

	protected void readDates(String localName) {
		// Element dates use yyyy-MM-dd'T'HH:mm:ss, unlike the yyyy-MM-dd HH:mm of the header and
		// the yyyy-MM-dd of attribute date values.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// An empty date element logs a warning, whereas empty creation and publishing dates are
		// skipped without a log.
		if ("date".equals(localName)) {
			try {
				currentDocument.setDate(df.parse(buffer.toString().trim()));
			} catch (ParseException e) {
				logElementError(localName, e);
			}
		}
		if ("creation".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim())) {
			try {
				currentDocument.setCreation(df.parse(buffer.toString().trim()));
			} catch (ParseException e) {
				logElementError(localName, e);
			}
		}
		readPublishingDates(localName, df);
	}

	protected void readPublishingDates(String localName, DateFormat df) {
		if ("startpublishing".equals(localName)) {
			try {
				if (buffer != null && StringUtils.isNotEmpty(buffer.toString().trim()))
					currentDocument.setStartPublishing(df.parse(buffer.toString().trim()));
			} catch (ParseException e) {
				logElementError(localName, e);
			}
		}
		if ("stoppublishing".equals(localName)) {
			try {
				if (buffer != null && StringUtils.isNotEmpty(buffer.toString().trim()))
					currentDocument.setStopPublishing(df.parse(buffer.toString().trim()));
			} catch (ParseException e) {
				logElementError(localName, e);
			}
		}
	}

	protected void readVersions(String localName) {
		if ("version".equals(localName))
			currentDocument.setVersion(buffer.toString().trim());
		if ("fileversion".equals(localName))
			currentDocument.setFileVersion(buffer.toString().trim());
	}

	protected void readImmutable(String localName) {
		if ("immutable".equals(localName)) {
			try {
				currentDocument.setImmutable(Integer.parseInt(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
	}

	private void readPath(String localName) {
		if ("pathextended".equals(localName)) {
			try {
				((IndexVersion) currentDocument).setPath(buffer.toString().trim());
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
	}

	private void logCustomAttributeError(String localName, ParseException e) {
		log.warn("custom attribute {}: {}", localName, e.getMessage());
	}

	private void logElementError(String localName, Exception e) {
		log.warn("element <{}>: {}", localName, e.getMessage());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls, so each chunk is appended rather than
		// assigned.
		for (int i = 0; i < length; i++)
			buffer.append(ch[i + start]);
	}

	public Archive getArchive() {
		return archive;
	}

	public long getCount() {
		return count;
	}

	public String getSizeDisplay() {
		return sizeDisplay;
	}

	public String getProgramVersion() {
		return programVersion;
	}

	public String getArchiveVersion() {
		return archiveVersion;
	}

	public AbstractDocument getCurrentDocument() {
		return currentDocument;
	}
}
