/*
 * Imports documents described by a semicolon-separated, double-quoted CSV index file into the
 * repository. The constructor reads the header row into a column-name-to-index map and resolves
 * the target folder and tenant. importDocuments then reads one row at a time: per-column readers
 * turn the row into a Document, the folder is resolved, CrawlerHelper fetches the content, and the
 * document is created, checked in as a new version, or updated. An import-folder cache, keyed by
 * the row's path, records when each path was imported and into which document, so an
 * already-cached path is re-imported only when its source is newer. The fields docFile and
 * sourceFile carry per-row state between processRow and its helpers.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.impex.Index;
import com.belrorel.importfolder.ImportFolderCache.CacheEntry;
import com.belrorel.importfolder.ftp.FtpFile;
import com.belrorel.importfolder.sftp.SFTPFile;
import com.belrorel.importfolder.smb3.SMB3File;
import com.belrorel.util.Context;
import com.belrorel.util.TagUtil;
import com.belrorel.util.csv.CSVFileReader;
import com.belrorel.util.io.FileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexCSV extends CSVFileReader implements Closeable {

	private static final String ERROR_PARSING_DATE = "Error parsing date {}";

	/**
	 * The constants from here on are header column names. Header lookups are exact map lookups, so
	 * a column is recognised only when spelled exactly as written here, in lower case.
	 */
	private static final String TEMPLATE = "template";

	private static final String OCRTEMPLATE = "ocrtemplate";

	private static final String BARCODETEMPLATE = "barcodetemplate";

	private static final String PUBLISHED = "published";

	private static final String STOPPUBLISHING = "stoppublishing";

	private static final String STARTPUBLISHING = "startpublishing";

	private static final String DATE = "date";

	private static final String CREATION = "creation";

	private static final String IMMUTABLE = "immutable";

	private static final String SIGNED = "signed";

	private static final String TAGS = "tags";

	private static final String STATUS = "status";

	private static final String LANGUAGE = "language";

	private static final String PATHEXTENDED = "pathextended";

	private static final String PATH = "path";

	private static final String FILENAME = "filename";

	private static final String CUSTOMID = "customid";

	private static final String COLOR = "color";

	private static final String ID = "id";

	/**
	 * Replaced by the crawler's logger in the constructor when a crawler is given, so row messages
	 * go to the crawler's log.
	 */
	private Logger log = LoggerFactory.getLogger(IndexCSV.class);

	private File inputFile;

	/**
	 * Maps each header cell to its zero-based column index. Every field reader looks its column up
	 * here, and a field whose column is absent is skipped.
	 */
	private Map<String, Integer> header = new HashMap<>();

	/**
	 * Keyed by template name and looked up with the raw cell of the template column. May be null
	 * when the short constructor is used.
	 */
	private Map<String, Template> templates;

	/**
	 * Candidate top-level folders for the pathextended column. A path that starts with none of
	 * their names is placed under /Default.
	 */
	private Collection<Folder> workspaces;

	private ImportFolderCrawler crawler;

	private ImportFolder importFolder;

	/**
	 * Set the first time an interrupt is seen, so the warning is logged once.
	 */
	private boolean interruptRequested = false;

	/**
	 * Base folder for rows without pathextended. Resolved in the constructor, which fails if it
	 * does not exist.
	 */
	private Folder targetFolder;

	/**
	 * Content file for the current row as returned by the helper. Reassigned per row and removed
	 * by deleteDocumentFile.
	 */
	private File docFile;

	/**
	 * Provider-specific handle of the current row's source (File, SmbFile, SMB3File, FtpFile or
	 * SFTPFile), used for timestamps and deletion.
	 */
	private Object sourceFile;

	private Tenant tenant;

	// Number of data rows read so far
	private int rowCounter = 0;

	/**
	 * Supplies no crawler, templates or workspaces; the parsing setup is otherwise the same.
	 */
	public IndexCSV(ImportFolder importFolder, File inputFile) throws IOException, PersistenceException {
		this(null, importFolder, null, null, inputFile);
	}

	public IndexCSV(ImportFolderCrawler crawler, ImportFolder importFolder, Map<String, Template> templates,
			Collection<Folder> workspaces, File inputFile) throws IOException, PersistenceException {
		// Fields are separated by ';' and quoted with '"'. count reopens the file with the same
		// settings.
		super(inputFile.getAbsolutePath(), ';', '"');

		this.inputFile = inputFile;
		this.importFolder = importFolder;
		this.crawler = crawler;
		this.templates = templates;
		this.workspaces = workspaces;

		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		this.targetFolder = folderDao.findFolder(importFolder.getTargetFolderId());
		// The reader is closed before throwing, so a failed construction does not leave the file
		// open.
		if (targetFolder == null) {
			close();
			throw new IOException("Target Folder " + importFolder.getTargetFolderId() + " not found.");
		}

		TenantDAO tenantDao = Context.get().getBean(TenantDAO.class);
		tenant = tenantDao.findById(importFolder.getTenantId());

		// Each template is initialized up front so its attribute names and definitions can be read
		// while rows are parsed.
		if (templates != null) {
			TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
			for (Template template : templates.values())
				templateDao.initialize(template);
		}

		// The first row is always treated as the header, so data rows start with the next
		// readFields call.
		List<String> row = readFields();
		int column = 0;
		// If a name repeats, the later column wins. For example, two tags columns at 3 and 7 leave
		// tags mapped to 7.
		for (String name : row)
			header.put(name, column++);

		if (crawler != null)
			log = crawler.getLog();

		if (log.isInfoEnabled())
			log.info("Extreacted header line: {}", row.stream().collect(Collectors.joining(",")));
	}

	/**
	 * Counts data rows with a separate reader, so the main reader's position is not moved.
	 * Example: a header, three rows, then end of file gives 3; counting also stops at the first
	 * empty row.
	 */
	public long count() throws IOException {
		long count = 0L;
		try (CSVFileReader csv = new CSVFileReader(inputFile.getAbsolutePath(), ';', '"')) {
			List<String> row = csv.readFields();
			while (!row.isEmpty()) {
				row = csv.readFields();
				if (!row.isEmpty())
					count++;
			}
		}
		return count;
	}

	/**
	 * Builds one Document from a row by calling the field readers in a fixed order. Each reader
	 * returns its column name, so a failure can be logged against the field being processed.
	 * Returns null for a null or empty row.
	 */
	private Document readLine(List<String> row, User owner) throws IOException {
		if (row == null || row.isEmpty())
			return null;

		// Pattern for every date column and date attribute in the row, such as creation, date and
		// the publishing bounds.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		String currentField = null;
		Document doc = new Document();
		// The tenant is set before readId, because a row with an id replaces this object with the
		// stored document.
		doc.setTenantId(tenant.getId());

		// Try to load the referenced document by ID only if the ID was found
		doc = readId(row, doc);

		// currentField is updated as each reader returns, so the catch below can name the field
		// that failed. Order matters: readTemplate must run before the extended attributes are
		// read.
		try {
			// Get customId
			currentField = readCustomID(row, doc);

			// Get document filename
			currentField = readFileName(row, doc);

			// Get the document Language
			currentField = readLanguage(row, doc);

			// Get the document Template
			currentField = readTemplate(row, doc);

			// Get the document OCR Template
			currentField = readOcrTemplate(row, doc);

			// Get the document Barcode Template
			currentField = readBarcodeTemplate(row, doc);

			// Get the document Tags
			currentField = readTags(row, doc);

			// Get the document Color
			currentField = readColor(row, doc);

			// Get the document Status
			currentField = readStatus(row, doc);

			// Get the document Signed flag
			currentField = readSigned(row, doc);

			// Get the document Immutable flag
			currentField = readImmutable(row, doc);

			// Get the document Published
			currentField = readPublished(row, doc);

			// Get the document Creation
			currentField = readCreation(row, df, doc);

			// Get the document Date
			currentField = readDate(row, df, doc);

			// Get the document Start-Publishing
			currentField = readStartPublishing(row, df, doc);

			// Get the document Stop-Publishing
			currentField = readStopPublishing(row, df, doc);

			// Get the document Path Extended
			currentField = readPathExtended(row, owner, doc);

			// We found at least a template, we have to read attributes
			if (doc.getTemplate() != null && templates.containsKey(doc.getTemplate().getName()))
				// Get the document extended attributes
				currentField = readExtendedAttributes(row, df, doc);

		} catch (Exception ioe) {
			// currentField holds the last reader that returned, not necessarily the one that
			// threw.
			if (currentField != null)
				log.error("Error processing field {}", currentField);
			// Any failure, including a NumberFormatException from an integer column, fails the
			// whole row as an IOException.
			throw new IOException(ioe);
		}
		return doc;
	}

	/**
	 * For each attribute name of the document's template, reads the column with the same header
	 * name and parses it by the attribute's type. The last attribute name visited is returned as
	 * the current field.
	 */
	private String readExtendedAttributes(List<String> row, DateFormat df, Document doc) {
		String currentField = null;
		for (String attName : doc.getTemplate().getAttributeNames()) {
			currentField = attName;

			Integer headerIndex = header.get(attName);
			// Attributes without a column are left as they are, so a referenced document keeps its
			// existing value.
			if (headerIndex == null)
				continue;

			String val = row.get(headerIndex);
			// An empty cell also leaves the attribute untouched; the row cannot clear an
			// attribute.
			if (StringUtils.isNotEmpty(val)) {
				Attribute att = doc.getTemplate().getAttribute(attName);
				if (att != null) {
					try {
						Attribute attribute = new Attribute(att);
						switch (attribute.getType()) {
						case Attribute.TYPE_INT:
							attribute.setIntValue(Long.parseLong(val.trim()));
							break;
						case Attribute.TYPE_DOUBLE:
							attribute.setDoubleValue(Double.parseDouble(val.trim()));
							break;
						case Attribute.TYPE_DATE:
							attribute.setDateValue(df.parse(val.trim()));
							break;
						case 4: // user
							attribute.setIntValue(Long.parseLong(val.trim()));
							break;
						case 5: // boolean
							// Only the exact text "1" after trimming gives true. For example,
							// "true" or "yes" give false.
							attribute.setBooleanValue("1".equals(val.trim()));
							break;
						default:
							attribute.setStringValue(val.trim());
							break;
						}
						doc.setAttribute(attName, attribute);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}
		return currentField;
	}

	/**
	 * Creates the folder path named in the pathextended column, starting from the tenant root, and
	 * assigns it as the document's folder. Because this runs inside readLine, setTargetFolder
	 * later sees a folder and keeps it.
	 */
	private String readPathExtended(List<String> row, User owner, Document doc) throws PersistenceException {
		String currentField = PATHEXTENDED;
		if (header.containsKey(currentField)) {
			String pathExtended = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(pathExtended)) {
				// Example: "Invoices/2023" becomes "/Invoices/2023". Only paths without a leading
				// slash are trimmed here.
				if (!pathExtended.startsWith("/"))
					pathExtended = "/" + pathExtended.trim();
				Folder workspace = null;

				// Matches on a plain string prefix; the first workspace in iteration order whose
				// name follows the slash is taken.
				for (Folder w : workspaces) {
					if (pathExtended.startsWith("/" + w.getName())) {
						workspace = w;
						break;
					}
				}

				// Example: with no workspace named Invoices, "/Invoices/2023" becomes
				// "/Default/Invoices/2023".
				if (workspace == null) {
					log.debug("Forcing path {} to /Default{}", pathExtended, pathExtended);
					pathExtended = "/Default" + pathExtended;
				}

				FolderDAO folderDAO = Context.get().getBean(FolderDAO.class);
				Folder root = folderDAO.findRoot(doc.getTenantId());
				FolderHistory transaction = new FolderHistory();
				transaction.setUser(owner);
				// The leading slash is stripped, so createPath receives "Default/Invoices/2023"
				// relative to the root.
				Folder docFolder = folderDAO.createPath(root, StringUtils.substringAfter(pathExtended, "/"), true,
						transaction);
				doc.setFolder(docFolder);
			}
		}
		return currentField;
	}

	/**
	 * Like the other date readers, a value that cannot be parsed is only logged: the field stays
	 * unset and the row continues.
	 */
	private String readStopPublishing(List<String> row, DateFormat df, Document doc) {
		String currentField = STOPPUBLISHING;
		if (header.containsKey(currentField)) {
			String stoppublishing = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(stoppublishing)) {
				try {
					doc.setStopPublishing(df.parse(stoppublishing.trim()));
				} catch (ParseException e) {
					log.error(ERROR_PARSING_DATE, stoppublishing);
				}
			}
		}
		return currentField;
	}

	/**
	 * Parsed with the shared row pattern; a parse error is logged and the row continues.
	 */
	private String readStartPublishing(List<String> row, DateFormat df, Document doc) {
		String currentField = STARTPUBLISHING;
		if (header.containsKey(currentField)) {
			String startpublishing = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(startpublishing)) {
				try {
					doc.setStartPublishing(df.parse(startpublishing.trim()));
				} catch (ParseException e) {
					log.error(ERROR_PARSING_DATE, startpublishing);
				}
			}
		}
		return currentField;
	}

	/**
	 * Sets the document date. importNewDocument and reimportDocument copy it only when it is
	 * non-null.
	 */
	private String readDate(List<String> row, DateFormat df, Document doc) {
		String currentField = DATE;
		if (header.containsKey(currentField)) {
			String date = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(date)) {
				try {
					doc.setDate(df.parse(date.trim()));
				} catch (ParseException e) {
					log.error(ERROR_PARSING_DATE, date);
				}
			}
		}
		return currentField;
	}

	/**
	 * Sets the creation date. A parse failure leaves it null, so the created document keeps its
	 * own value.
	 */
	private String readCreation(List<String> row, DateFormat df, Document doc) {
		String currentField = CREATION;
		if (header.containsKey(currentField)) {
			String creation = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(creation)) {
				try {
					doc.setCreation(df.parse(creation.trim()));
				} catch (ParseException e) {
					log.error(ERROR_PARSING_DATE, creation);
				}
			}
		}
		return currentField;
	}

	/**
	 * Unlike the date readers, a non-integer value throws here and fails the whole row through
	 * readLine.
	 */
	private String readPublished(List<String> row, Document doc) {
		String currentField = PUBLISHED;
		if (header.containsKey(currentField)) {
			String published = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(published))
				doc.setPublished(Integer.parseInt(published.trim()));
		}
		return currentField;
	}

	/**
	 * Integer column. The import paths apply it to new documents only when it is zero or greater.
	 */
	private String readImmutable(List<String> row, Document doc) {
		String currentField = IMMUTABLE;
		if (header.containsKey(currentField)) {
			String immutable = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(immutable))
				doc.setImmutable(Integer.parseInt(immutable.trim()));
		}
		return currentField;
	}

	/**
	 * Integer column. Non-numeric text fails the row.
	 */
	private String readSigned(List<String> row, Document doc) {
		String currentField = SIGNED;
		if (header.containsKey(currentField)) {
			String signed = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(signed))
				doc.setSigned(Integer.parseInt(signed.trim()));
		}
		return currentField;
	}

	/**
	 * Integer column. Non-numeric text fails the row.
	 */
	private String readStatus(List<String> row, Document doc) {
		String currentField = STATUS;
		if (header.containsKey(currentField)) {
			String status = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(status))
				doc.setStatus(Integer.parseInt(status.trim()));
		}
		return currentField;
	}

	/**
	 * Unlike the other readers, the cell is assigned even when it is empty, so a present color
	 * column always overwrites the document's color.
	 */
	private String readColor(List<String> row, Document doc) {
		String currentField = COLOR;
		if (header.containsKey(currentField)) {
			String color = row.get(header.get(currentField));
			doc.setColor(color);
		}
		return currentField;
	}

	/**
	 * Splits the cell into tag words using the tenant's tag rules, replacing the document's tags.
	 */
	private String readTags(List<String> row, Document doc) {
		String currentField = TAGS;
		if (header.containsKey(currentField)) {
			String tags = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(tags))
				doc.setTagsFromWords(TagUtil.extractTags(tenant.getName(), tags.trim()));
		}
		return currentField;
	}

	/**
	 * The #del# marker clears the barcode template. Any other non-empty value is resolved by name
	 * through Index.
	 */
	private String readBarcodeTemplate(List<String> row, Document doc) throws PersistenceException {
		String currentField = BARCODETEMPLATE;
		if (header.containsKey(currentField)) {
			String barcodeTemplate = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(barcodeTemplate)) {
				if (isDelete(barcodeTemplate))
					doc.setBarcodeTemplateId(null);
				else
					doc.setBarcodeTemplateId(Index.getBarcodeTemplateId(barcodeTemplate));
			}
		}
		return currentField;
	}

	/**
	 * The #del# marker clears the OCR template. Any other value is resolved by name through Index.
	 */
	private String readOcrTemplate(List<String> row, Document doc) throws PersistenceException {
		String currentField = OCRTEMPLATE;
		if (header.containsKey(currentField)) {
			String ocrTemplate = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(ocrTemplate)) {
				if (isDelete(ocrTemplate))
					doc.setOcrTemplateId(null);
				else
					doc.setOcrTemplateId(Index.getOcrTemplateId(ocrTemplate));
			}
		}
		return currentField;
	}

	/**
	 * The #del# marker clears the template, its id and its name. A name missing from the templates
	 * map is ignored, so the document keeps its current template.
	 */
	private String readTemplate(List<String> row, Document doc) {
		String currentField = TEMPLATE;
		if (header.containsKey(currentField)) {
			String template = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(template)) {
				if (isDelete(template)) {
					doc.setTemplate(null);
					doc.setTemplateId(null);
					doc.setTemplateName(null);
				} else {
					if (templates.get(template) != null) {
						doc.setTemplate(templates.get(template));
						doc.setTemplateId(doc.getTemplate().getId());
						doc.setTemplateName(doc.getTemplate().getName());

					}
				}
			}
		}
		return currentField;
	}

	/**
	 * Stored trimmed as given; an empty cell leaves the language unchanged.
	 */
	private String readLanguage(List<String> row, Document doc) {
		String currentField = LANGUAGE;
		if (header.containsKey(currentField)) {
			String language = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(language))
				doc.setLanguage(language.trim());
		}
		return currentField;
	}

	/**
	 * When empty, the import paths fall back to the content file's name.
	 */
	private String readFileName(List<String> row, Document doc) {
		String currentField = FILENAME;
		if (header.containsKey(currentField)) {
			String fileName = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(fileName))
				doc.setFileName(fileName.trim());
		}
		return currentField;
	}

	/**
	 * The #del# marker clears the custom id; otherwise the trimmed value is used.
	 */
	private String readCustomID(List<String> row, Document doc) {
		String currentField = CUSTOMID;
		if (header.containsKey(CUSTOMID)) {
			String customId = row.get(header.get(currentField));
			if (StringUtils.isNotEmpty(customId)) {
				if (isDelete(customId))
					doc.setCustomId(null);
				else
					doc.setCustomId(customId.trim());
			}
		}
		return currentField;
	}

	/**
	 * Parses the id column when present and non-empty. A non-numeric id throws
	 * NumberFormatException here, outside readLine's try, and is caught by processRow.
	 */
	private Document readId(List<String> row, Document doc) throws IOException {
		if (header.get(ID) != null && StringUtils.isNotEmpty(row.get(header.get(ID))))
			doc.setId(Long.parseLong(row.get(header.get(ID)).trim()));

		// An id of 0 means no referenced document, so the fresh Document is kept and the row
		// becomes a new import.
		if (doc.getId() != 0L) {
			DocumentDAO docDAO = Context.get().getBean(DocumentDAO.class);
			try {
				Document referencedDocument = docDAO.findById(doc.getId());
				if (referencedDocument == null)
					throw new IOException("referenced document not found");
				docDAO.initialize(referencedDocument);
				doc = referencedDocument;
			} catch (Exception e) {
				// Any lookup or initialization failure, including the not-found case above, is
				// reported as the same not-found IOException.
				throw new IOException("Referenced document " + doc.getId() + " not found");
			}
		}
		return doc;
	}

	/**
	 * True only when the trimmed value is exactly the #del# marker. Example: " #del# " matches,
	 * but "#DEL#" does not.
	 */
	private boolean isDelete(String val) {
		if (val != null && "#del#".equals(val.trim()))
			return true;
		else
			return false;
	}

	/**
	 * Imports rows until processRow returns false or the crawler asks to stop. The crawler must be
	 * non-null, since its default owner and hooks are used.
	 */
	public void importDocuments() throws PersistenceException {
		// Retrieve the import status if it exists
		ImportFolderCacheManager cacheManager = Context.get()
				.getBean(ImportFolderCacheManager.class);
		ImportFolderCache cache = cacheManager.getCache(importFolder.getId());

		// Get the default owner
		UserDAO userDao = Context.get().getBean(UserDAO.class);
		// This user owns the folders created and the history entries written for every row.
		User owner = userDao.findByUsername(crawler.getDefaultOwner());

		CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, crawler);

		// The interrupt check runs after each row, so the current row always finishes before the
		// loop stops.
		while (processRow(cache, helper, owner)) {
			if (checkInterruptRequest())
				break;
		}

	}

	/**
	 * Processes the next row and returns whether reading should continue. Errors inside a row are
	 * reported through the crawler and logged, and true is still returned so the next row is
	 * tried.
	 */
	private boolean processRow(ImportFolderCache cache, CrawlerHelper helper, User owner) {
		Document currentDocument = null;
		// Keeps the previous count, so an exception from readFields is still logged with a row
		// number.
		int rowIndex = rowCounter;
		try {
			List<String> row = readFields();
			// Incremented before the empty check, so row numbers in the log match data rows
			// starting at 1.
			rowIndex = ++rowCounter;

			// An empty row ends the import.
			if (CollectionUtils.isEmpty(row))
				return false;

			currentDocument = readLine(row, owner);
			if (currentDocument == null) {
				log.warn("Unable read line {}", rowIndex);
				return false;
			}

			log.debug("Row {}: Inspecting document {}", rowIndex, currentDocument.getFileName());

			String currentPath = readPath(row);
			// Any path segment equal to ".." fails the row before the path is used for folders or
			// files.
			if (currentPath != null && containsParentReference(currentPath))
				throw new IOException("Invalid path " + currentPath);

			// Assign the target folder if the document has none
			setTargetFolder(currentDocument, currentPath, owner);
			// By this point the document has a folder: either pathextended, the path's directory
			// under the target folder, or the target folder itself.
			log.debug("currentPath: {}", currentPath);

			// Retrieve the file
			docFile = helper.getContentFile(currentPath);
			// A new document needs content. A row with an id can proceed without a file and only
			// update metadata.
			boolean documentFileExists = docFile != null && docFile.exists();
			// Returning false here ends the whole import loop, not just this row.
			if (currentDocument.getId() == 0L && !documentFileExists) {
				log.warn("Unable to find the file for document {}", currentDocument.getFileName());
				return false;
			}

			// Fetched even for metadata-only updates; it is used for timestamps and optional
			// deletion.
			sourceFile = helper.getFile(currentPath);
			log.debug("originalFile: {}", sourceFile);

			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.STORED.toString());
			transaction.setComment("");
			transaction.setUser(owner);

			// Only new-document rows whose path is already cached go through the timestamp check.
			// Rows with an id always update directly.
			if (currentDocument.getId() == 0L && cache.get(currentPath) != null) {
				processDocumentInCache(currentDocument, currentPath, rowIndex, transaction, cache);
			} else {
				processDocumentNotInCache(currentDocument, currentPath, documentFileExists, rowIndex, transaction,
						cache);
			}

			// Runs only when the row did not throw, so a failed row leaves its source in place.
			deleteSourceFileIfRequired(helper);

		} catch (Exception t) {
			// An empty path is passed here because the failure may precede path resolution.
			crawler.onError(importFolder, currentDocument, "", t);
			log.error("Row {}: Error importing document '{}'", rowIndex,
					currentDocument != null ? currentDocument.getFileName() : "", t);
		} finally {
			// following runs for every row, including failed ones. The content file is deleted
			// even when processing threw.
			crawler.following();
			deleteDocumentFile();
		}
		return true;
	}

	/**
	 * Deletes the source only when the folder's delImport setting is 1. A failed delete is logged
	 * as a warning and does not fail the row.
	 */
	private void deleteSourceFileIfRequired(CrawlerHelper helper) {
		try {
			if (importFolder.getDelImport() == 1)
				helper.deleteFile(sourceFile);
		} catch (Exception e) {
			log.warn("Unable to delete file: {}", sourceFile);
		}
	}

	/**
	 * Updates a referenced document or creates a new one, then records the path in the cache with
	 * the current time and resulting document id. Errors are reported and logged here, not
	 * rethrown to processRow.
	 */
	private void processDocumentNotInCache(Document currentDocument, String currentPath, boolean docFileExists,
			int rowIndex, DocumentHistory transaction, ImportFolderCache cache) {
		try {
			if (currentDocument.getId() != 0L)
				updateExistingDocument(currentDocument, currentPath, docFileExists, transaction);
			else
				currentDocument = importNewDocument(currentDocument, currentPath, transaction);

			// Rows without a path column are never cached, so they always take this branch.
			if (currentPath != null)
				cache.put(new CacheEntry(currentPath, new Date(), currentDocument.getId()));
		} catch (Exception e) {
			crawler.onError(importFolder, currentDocument, currentPath, e);
			log.error("Row {}: Error importing {}", rowIndex, currentPath);
			log.error(e.getMessage(), e);
		} finally {
			deleteDocumentFile();
		}
	}

	/**
	 * Creates a new document from the row's metadata and the current content file. The custom id,
	 * immutable flag, date and creation date are applied after creation and then stored.
	 */
	private Document importNewDocument(Document currentDocument, String currentPath, DocumentHistory transaction)
			throws PersistenceException {
		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		DocumentManager documentManager = Context.get().getBean(DocumentManager.class);

		// The document is new
		Document doc = new Document();
		// Example: with no filename column, content "scan01.pdf" yields the file name
		// "scan01.pdf".
		if (StringUtils.isNotEmpty(currentDocument.getFileName()))
			doc.setFileName(currentDocument.getFileName());
		else
			doc.setFileName(docFile.getName());

		doc.setFolder(currentDocument.getFolder());
		doc.setLocale(currentDocument.getLocale());
		doc.setTags(currentDocument.getTags());
		doc.setOcrTemplateId(currentDocument.getOcrTemplateId());
		doc.setBarcodeTemplateId(currentDocument.getBarcodeTemplateId());
		doc.setTemplate(currentDocument.getTemplate());
		doc.setAttributes(currentDocument.getAttributes());

		// The hook runs before creation, with the same transaction that create records.
		ImportFolderCrawler.beforeDocumentImported(importFolder, doc, currentPath, transaction);

		Document document = documentManager.create(docFile, doc, transaction);
		documentDao.initialize(document);

		// Set the custom id only if no other document already uses it
		if (documentDao.findByCustomId(currentDocument.getCustomId(), currentDocument.getTenantId()) == null)
			document.setCustomId(currentDocument.getCustomId());

		// Apply the immutable flag if specified
		if (currentDocument.getImmutable() >= 0)
			document.setImmutable(currentDocument.getImmutable());

		// Apply the date if specified
		if (currentDocument.getDate() != null)
			document.setDate(currentDocument.getDate());

		// Apply the creation date if specified
		if (currentDocument.getCreation() != null)
			document.setCreation(currentDocument.getCreation());

		// Saves the fields set after create, which create itself did not receive.
		documentDao.store(document);

		// The true flag marks a newly created document, and false marks an update elsewhere in
		// this class.
		crawler.afterDocumentImported(importFolder, document, currentPath, true);
		currentDocument = document;
		return currentDocument;
	}

	/**
	 * Uses docFile for the check-in content and the path's last segment as the new file name.
	 */
	private void updateExistingDocument(Document currentDocument, String currentPath, boolean docFileExists,
			DocumentHistory transaction) throws PersistenceException {
		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		DocumentManager documentManager = Context.get().getBean(DocumentManager.class);

		// With a file, the content is checked in as a new release carrying the row's metadata and
		// the source file's name. Without one, only the metadata is updated against the stored
		// document.
		if (docFileExists) {
			transaction.setComment("new document release version");
			documentManager.checkin(currentDocument.getId(), docFile, FileUtil.getName(currentPath), true,
					currentDocument, transaction);
		} else {
			transaction.setComment("metadata updated");
			documentManager.update(documentDao.findById(currentDocument.getId()), currentDocument, transaction);
		}

		crawler.afterDocumentImported(importFolder, currentDocument, currentPath, false);
	}

	/**
	 * Compares the cached import time with the source's last-modified time, read per provider.
	 * Only a strictly newer source triggers a re-import; otherwise the row is skipped silently.
	 */
	private void processDocumentInCache(Document currentDocument, String currentPath, int rowIndex,
			DocumentHistory transaction, ImportFolderCache cache) throws IOException, PersistenceException {
		CacheEntry entry = cache.get(currentPath);
		Date lastImported = entry.getDate();

		long sourceFileTimeMillis = 0;
		// Unknown providers, or a null source handle, leave the timestamp at 0.
		if ("smb".equals(importFolder.getProvider())) {
			sourceFileTimeMillis = getSMBSourceFileLastModified(sourceFileTimeMillis);
		} else if (isRecentSMB()) {
			sourceFileTimeMillis = getSMB3SourceFileLastModified(sourceFileTimeMillis);
		} else if ("ftp".equals(importFolder.getProvider()) || "ftps".equals(importFolder.getProvider())) {
			sourceFileTimeMillis = getFTPSourceFileLastModified(sourceFileTimeMillis);
		} else if (isSecureFTP()) {
			sourceFileTimeMillis = getSecureFTPSourceFileLastModified(sourceFileTimeMillis);
		} else if ("file".equals(importFolder.getProvider())) {
			sourceFileTimeMillis = ((File) sourceFile).lastModified();
		}

		// Example: a source modified at 1000 ms after a cached import at 900 ms is re-imported.
		// With a timestamp of 0 the source counts as older than any later import time, so nothing
		// happens.
		if (lastImported.compareTo(new Date(sourceFileTimeMillis)) < 0) {
			reImportExistingDocument(currentDocument, currentPath, rowIndex, transaction, cache, entry);
		}
	}

	/**
	 * Reads the modification time from the SFTP handle. When the handle is null, the error is
	 * logged and the passed-in value is returned unchanged.
	 */
	private long getSecureFTPSourceFileLastModified(long sourceFileTimeMillis) {
		SFTPFile ftpFile = ((SFTPFile) sourceFile);
		log.debug("ftpFile: {}", ftpFile);
		if (ftpFile == null)
			log.error("ftpFile IS NULL");
		else {
			log.debug("ftpFile.getLastModified(): {}", ftpFile.getLastModified());
			sourceFileTimeMillis = ftpFile.getLastModified().getTime();
		}
		return sourceFileTimeMillis;
	}

	/**
	 * The FTP timestamp is a Calendar, converted to epoch milliseconds.
	 */
	private long getFTPSourceFileLastModified(long sourceFileTimeMillis) {
		FtpFile ftpFile = ((FtpFile) sourceFile);
		if (ftpFile == null)
			log.error("ftpFile IS NULL");
		else {
			log.debug("ftpFile.getTimestamp(): {}", ftpFile.getTimestamp().getTimeInMillis());
			sourceFileTimeMillis = ftpFile.getTimestamp().getTimeInMillis();
		}
		return sourceFileTimeMillis;
	}

	/**
	 * SMB2 and SMB3 handles expose a Date, converted to epoch milliseconds.
	 */
	private long getSMB3SourceFileLastModified(long sourceFileTimeMillis) {
		SMB3File smbFile = (SMB3File) sourceFile;
		if (smbFile == null)
			log.error("smbFile IS NULL");
		else {
			log.debug("smbFile.getLastModified(): {}", smbFile.getLastModified().getTime());
			sourceFileTimeMillis = smbFile.getLastModified().getTime();
		}
		return sourceFileTimeMillis;
	}

	/**
	 * The jcifs handle can throw SmbException, which propagates out of processDocumentInCache and
	 * fails the row.
	 */
	private long getSMBSourceFileLastModified(long sourceFileTimeMillis) throws SmbException {
		SmbFile smbFile = (SmbFile) sourceFile;
		if (smbFile == null)
			log.error("smbFile IS NULL");
		else {
			log.debug("smbFile.lastModified(): {}", smbFile.lastModified());
			sourceFileTimeMillis = smbFile.lastModified();
		}
		return sourceFileTimeMillis;
	}

	private boolean isSecureFTP() {
		return "sftp".equals(importFolder.getProvider());
	}

	private boolean isRecentSMB() {
		return ("smb2".equals(importFolder.getProvider()) || "smb3".equals(importFolder.getProvider()));
	}

	/**
	 * Checks in new content for the document recorded in the cache entry. If that document is
	 * gone, imports the row as a new document instead. The cache entry is refreshed with the
	 * current time and the resulting id.
	 */
	private void reImportExistingDocument(Document currentDocument, String currentPath, int rowIndex,
			DocumentHistory transaction, ImportFolderCache cache, CacheEntry entry) throws PersistenceException {
		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		Document document = documentDao.findById(entry.getDocId());

		try {
			if (document != null) {
				transaction.setComment("new document release version");
				ImportFolderCrawler.beforeDocumentImported(importFolder, document, currentPath, transaction);
				DocumentManager documentManager = Context.get().getBean(DocumentManager.class);
				documentManager.checkin(entry.getDocId(), docFile, FileUtil.getName(currentPath), true, currentDocument,
						transaction);
				crawler.afterDocumentImported(importFolder, document, currentPath, false);
			} else {
				// Appears to be deleted from the archive, reimport it
				document = reimportDocument(currentDocument, currentPath, transaction);
			}
			// If reimportDocument throws, document stays null and onError receives null.
			cache.put(new CacheEntry(currentPath, new Date(), document.getId()));
		} catch (Exception e) {
			crawler.onError(importFolder, document, currentPath, e);
			log.error("Row {}: Error importing {}", rowIndex, currentPath);
			log.error(e.getMessage(), e);
		} finally {
			deleteDocumentFile();
		}
	}

	/**
	 * Builds a new document like importNewDocument, but also copies status, immutable and signed
	 * into the creation request. The tenant is taken from the target folder.
	 */
	private Document reimportDocument(Document currentDocument, String currentPath, DocumentHistory transaction)
			throws PersistenceException {
		DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);
		DocumentManager documentManager = Context.get().getBean(DocumentManager.class);
		// The document is new
		Document doc = new Document();
		// A new Document has no tenant, so it is taken from the target folder rather than from the
		// row.
		doc.setTenantId(targetFolder.getTenantId());

		if (StringUtils.isNotEmpty(currentDocument.getFileName()))
			doc.setFileName(currentDocument.getFileName());
		else
			doc.setFileName(docFile.getName());

		doc.setFolder(currentDocument.getFolder());
		doc.setLocale(currentDocument.getLocale());
		doc.setTags(currentDocument.getTags());
		doc.setOcrTemplateId(currentDocument.getOcrTemplateId());
		doc.setBarcodeTemplateId(currentDocument.getBarcodeTemplateId());
		doc.setTemplate(currentDocument.getTemplate());
		doc.setStatus(currentDocument.getStatus());
		doc.setImmutable(currentDocument.getImmutable());
		doc.setSigned(currentDocument.getSigned());
		doc.setAttributes(currentDocument.getAttributes());

		ImportFolderCrawler.beforeDocumentImported(importFolder, doc, currentPath, transaction);

		Document document = documentManager.create(docFile, doc, transaction);

		// Set the custom id only if no other document already uses it
		if (documentDao.findByCustomId(currentDocument.getCustomId(), targetFolder.getTenantId()) == null)
			document.setCustomId(currentDocument.getCustomId());

		// Apply the immutable flag if specified
		if (currentDocument.getImmutable() >= 0)
			document.setImmutable(currentDocument.getImmutable());

		// Apply the date if specified
		if (currentDocument.getDate() != null)
			document.setDate(currentDocument.getDate());

		// Apply the creation date if specified
		if (currentDocument.getCreation() != null)
			document.setCreation(currentDocument.getCreation());

		documentDao.store(document);

		crawler.afterDocumentImported(importFolder, document, currentPath, true);
		return document;
	}

	/**
	 * Only assigns a folder when the row did not resolve one through pathextended.
	 */
	private void setTargetFolder(Document currentDocument, String currentPath, User owner) throws PersistenceException {
		// in case the document has the min information or an invalid
		// information
		// we have to store it in the targetFolder, maybe with a path
		// extended
		if (currentDocument.getFolder() == null) {
			String docPathInBelroRel = currentPath;
			// Example: path "a/b/x.pdf" creates "a/b" under the target folder. A bare "x.pdf" or a
			// null path uses the target folder itself.
			if (docPathInBelroRel != null && docPathInBelroRel.contains("/")) {
				docPathInBelroRel = currentPath.substring(0, currentPath.lastIndexOf('/'));
				FolderHistory transaction = new FolderHistory();
				transaction.setUser(owner);
				FolderDAO folderDAO = Context.get().getBean(FolderDAO.class);
				currentDocument
						.setFolder(folderDAO.createPath(targetFolder, docPathInBelroRel, true, transaction));
			} else
				currentDocument.setFolder(targetFolder);
		}
	}

	/**
	 * Returns the raw path cell, untrimmed, or null when there is no path column.
	 */
	private String readPath(List<String> row) {
		String currentPath = null;
		if (header.get(PATH) != null)
			currentPath = row.get(header.get(PATH));
		return currentPath;
	}

	/**
	 * Splits on both slash and backslash. Example: "a\..\b" gives segments a, .., b and is
	 * rejected; "a/..b" is accepted.
	 */
	private static boolean containsParentReference(String path) {
		for (String segment : path.split("[/\\\\]"))
			if ("..".equals(segment.trim()))
				return true;
		return false;
	}

	/**
	 * Reports the crawler's interrupt state and records that it was seen.
	 */
	private boolean checkInterruptRequest() {
		if (crawler.isInterruptRequested()) {
			if (!interruptRequested) {
				log.warn("Interrupt was requested, the elaboration of the index file has been stopped");
				interruptRequested = true;
			}
			return true;
		} else
			return false;
	}

	/**
	 * Deletes the content file unless it is the source File itself. Example: with a local provider
	 * returning the same File, it is kept and left to deleteSourceFileIfRequired; a separate copy
	 * is always removed.
	 */
	private void deleteDocumentFile() {
		if (docFile != null && (!(sourceFile instanceof File) || !docFile.equals(sourceFile)))
			FileUtil.strongDelete(docFile);
	}
}
