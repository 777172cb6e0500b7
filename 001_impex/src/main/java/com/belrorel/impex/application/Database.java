/*
 * Keeps imported document versions in an in-memory HSQLDB database so they can be queried and
 * summarised. One shared instance opens a single connection and builds two tables: one row per
 * version, and one row per extended attribute keyed by the version's document id and the attribute
 * name. insert writes versions in one transaction. search reads them back with a caller-supplied
 * WHERE clause and a row cap. The results of the last search then feed collectTemplates and
 * collectLanguages, which build name-sorted maps of the templates and languages found in them.
 */
package com.belrorel.impex.application;

import com.belrorel.core.document.Version;
import com.belrorel.core.i18n.Language;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.impex.IndexVersion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class Database {

	/**
	 * The single connection that every method uses; it stays null if loading the driver or
	 * connecting fails in the constructor.
	 */
	private Connection con;

	private static Database instance = null;

	/**
	 * Replaced, not cleared, by each search; getResults, collectTemplates and collectLanguages all
	 * read it, so they reflect only the most recent search.
	 */
	private List<IndexVersion> results = new ArrayList<IndexVersion>();

	/**
	 * Keyed by template name and kept sorted by the TreeMap; rebuilt by collectTemplates.
	 */
	private Map<String, Template> templates = new TreeMap<String, Template>();

	/**
	 * Keyed by language code and kept sorted by the TreeMap; rebuilt by collectLanguages.
	 */
	private Map<String, Language> languages = new TreeMap<String, Language>();

	/**
	 * Cap on the rows search returns; search reads one row beyond it only to set
	 * thereAreMoreResults.
	 */
	private int maxResults = 1000;

	// Indicates if there are more results than the maximum allowed
	private boolean thereAreMoreResults = false;

	/**
	 * Lazily creates the shared instance with an empty password on first call; every later call
	 * gets the same connection and stored data.
	 */
	public static Database getInstance() {
		if (instance == null) {
			instance = new Database("");
		}
		return instance;
	}

	private Database(String password) {
		try {
			// Loading the driver class registers it with DriverManager, so the hsqldb URL below
			// can be resolved.
			Class.forName("org.hsqldb.jdbcDriver");
			// The mem: URL keeps all data in this JVM's memory, so nothing persists after the
			// process ends.
			this.con = DriverManager.getConnection("jdbc:hsqldb:mem:aname", "sa", password);
			createSchema();
		} catch (Exception e) {
			// The error is only printed; the instance is still created.
			e.printStackTrace();
		}

	}

	/**
	 * Public, so calling it again on a live instance drops both tables along with every stored
	 * version and attribute.
	 */
	public void createSchema() {
		// Drop the tables (if they exist)
		try (Statement stmt = con.createStatement();) {
			stmt.executeUpdate("DROP TABLE ld_version");
			stmt.executeUpdate("DROP TABLE ld_version_ext");
		} catch (SQLException e) {
			// On a fresh database the table is missing and DROP fails; the error is printed and
			// the create step below still runs.
			e.printStackTrace();
		}

		// Create the tables
		try (Statement stmt = con.createStatement();) {
			// Versions table
			String sqlVersion = "CREATE TABLE ld_version (ld_id BIGINT, ld_documentid BIGINT, ld_version VARCHAR(10), "
					+ "ld_fileversion VARCHAR(10), ld_username VARCHAR(255), ld_userid BIGINT, ld_versiondate timestamp, ld_comment VARCHAR(4000), "
					+ "ld_lastmodified timestamp null, ld_deleted INTEGER, ld_immutable INTEGER, ld_creation timestamp, "
					+ "ld_publisherid BIGINT, ld_indexed INTEGER, ld_signed INTEGER, ld_status INTEGER, ld_filesize BIGINT, "
					+ "ld_folderid BIGINT, ld_creator VARCHAR(255), ld_creatorid BIGINT, ld_templatename VARCHAR(4000), ld_filename VARCHAR(255), "
					+ "ld_customid VARCHAR(255), ld_diskpath VARCHAR(255), ld_foldername VARCHAR(4000), ld_publisher VARCHAR(255), ld_type VARCHAR(255), "
					+ "ld_language VARCHAR(255), ld_digest VARCHAR(255), ld_tgs varchar(1000), primary key (ld_id))";
			// ld_id is the primary key, and insert fills it from the document id, so two versions
			// with the same document id cannot both be stored.
			stmt.executeUpdate(sqlVersion);

			// Versions extended attributes table
			String sqlVersionExt = "CREATE TABLE ld_version_ext (ld_versionid BIGINT, ld_stringvalue VARCHAR(4000), ld_intvalue INTEGER, "
					+ "ld_doublevalue float, ld_datevalue timestamp null, ld_name VARCHAR(255), primary key (ld_versionid, ld_name))";
			// The composite key allows one value per attribute name per version.
			stmt.executeUpdate(sqlVersionExt);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every version and its extended attributes as two JDBC batches and commits them
	 * together. Each element must be an IndexVersion. A failed cast or an SQL error is printed,
	 * the commit is skipped, and the method returns normally.
	 */
	public void insert(Collection<Version> versions) {
		// With auto-commit off, the rows become visible only at the commit below rather than row
		// by row.
		disableAutoCommit();

		// The id column is filled from the document id, the same value the attribute rows use as
		// ld_versionid, which is how search links them. Several columns take fixed values instead
		// of fields of the version.
		String sqlVersion = "INSERT INTO ld_version (ld_id, ld_documentid, ld_version, ld_fileversion, "
				+ "ld_username, ld_userid, ld_versiondate, ld_comment, ld_lastmodified, ld_deleted, ld_immutable, ld_creation, ld_publisherid, "
				+ "ld_indexed, ld_signed, ld_status, ld_filesize, ld_folderid, ld_creator, ld_creatorid, ld_templatename, "
				+ "ld_filename, ld_customid, ld_diskpath, ld_foldername, ld_publisher, ld_type, ld_language, ld_digest, ld_tgs) "
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		String sqlVersionExt = "INSERT INTO ld_version_ext (ld_versionid, ld_stringvalue, ld_intvalue, "
				+ "ld_doublevalue, ld_datevalue, ld_name) VALUES(?,?,?,?,?,?)";

		try (PreparedStatement versionStatement = con.prepareStatement(sqlVersion);
				PreparedStatement insertVersionExtPreparedStatement = con.prepareStatement(sqlVersionExt);) {
			// Set once any attribute row is queued, so the second batch runs only when it has
			// rows.
			boolean insertVersionExtPreparedStatementBatch = false;

			for (Version baseVersion : versions) {
				// A Version that is not an IndexVersion throws here, before any batch is sent.
				IndexVersion version = (IndexVersion) baseVersion;
				// id
				versionStatement.setLong(1, version.getDocId());
				// Mandatory documentId property
				versionStatement.setLong(2, version.getDocId());
				// Mandatory version property
				versionStatement.setString(3, version.getVersion());
				// Mandatory fileVersion property
				versionStatement.setString(4, version.getFileVersion());
				// Mandatory username property
				versionStatement.setString(5, version.getUsername());
				// Mandatory userId property
				versionStatement.setLong(6, 1000);
				// Mandatory versionDate property
				versionStatement.setTimestamp(7, new Timestamp(version.getVersionDate().getTime()));
				// Mandatory comment property
				versionStatement.setString(8, "");
				// Mandatory lastModified property
				versionStatement.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				// Mandatory deleted property
				versionStatement.setInt(10, 0);
				// Mandatory immutable property
				versionStatement.setInt(11, version.getImmutable());
				// Mandatory creation property
				versionStatement.setTimestamp(12, new Timestamp(version.getCreation().getTime()));
				// Mandatory publisherId property
				versionStatement.setLong(13, 1000);
				// Mandatory indexed property
				versionStatement.setInt(14, 0);
				// Mandatory signed property
				versionStatement.setInt(15, version.getSigned());
				// Mandatory status property
				versionStatement.setInt(16, version.getStatus());
				// Mandatory fileSize property
				versionStatement.setLong(17, version.getFileSize());
				// Mandatory folderId property
				versionStatement.setLong(18, 1000);
				// Mandatory creator property
				versionStatement.setString(19, version.getCreator());
				// Mandatory creatorId property
				versionStatement.setLong(20, 1000);
				// Mandatory templateName property
				versionStatement.setString(21, StringUtils.trimToEmpty(version.getTemplateName()));
				// Mandatory fileName property
				versionStatement.setString(22, version.getFileName());
				// Mandatory customid property
				versionStatement.setString(23, version.getCustomId());
				// Mandatory diskpath property
				versionStatement.setString(24, version.getDiskPath());
				// Mandatory path property
				versionStatement.setString(25, version.getPath());
				// Mandatory publisher property
				versionStatement.setString(26, version.getPublisher());
				// Mandatory type property
				versionStatement.setString(27, version.getType());
				// Mandatory language property
				versionStatement.setString(28, version.getLanguage());
				// Mandatory digest property
				versionStatement.setString(29, version.getDigest());
				// Mandatory tgs property
				versionStatement.setString(30, version.getTgs());
				// Only queues the row; nothing reaches the database until executeBatch below.
				versionStatement.addBatch();

				// A version with no attribute names adds no rows to the second batch.
				if (CollectionUtils.isNotEmpty(version.getAttributeNames()))
					insertVersionExtPreparedStatementBatch = insertExtendedAttributes(insertVersionExtPreparedStatement,
							insertVersionExtPreparedStatementBatch, version);
			}

			// Version rows are sent before attribute rows, and both are committed together.
			versionStatement.executeBatch();
			versionStatement.clearBatch();

			if (insertVersionExtPreparedStatementBatch) {
				insertVersionExtPreparedStatement.executeBatch();
				insertVersionExtPreparedStatement.clearBatch();
			}

			con.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues one ld_version_ext row per attribute name. Returns true if it queued any; if the name
	 * collection is empty it returns the incoming flag unchanged, so a true from an earlier
	 * version is kept.
	 */
	private boolean insertExtendedAttributes(PreparedStatement insertVersionExtPreparedStatement,
			boolean insertVersionExtPreparedStatementBatch, IndexVersion version) throws SQLException {
		for (String attributeName : version.getAttributeNames()) {
			// Mandatory versionId property
			insertVersionExtPreparedStatement.setLong(1, version.getDocId());
			// Fills the value columns 2 to 5 according to the attribute type; column 1 above and
			// column 6 below complete the row.
			insertAttributeValue(insertVersionExtPreparedStatement, version, attributeName);
			// Mandatory name property
			insertVersionExtPreparedStatement.setString(6, attributeName);
			insertVersionExtPreparedStatement.addBatch();
			insertVersionExtPreparedStatementBatch = true;
		}
		return insertVersionExtPreparedStatementBatch;
	}

	/**
	 * Puts the value in the column that matches the attribute type and nulls the other value
	 * columns. Non-string types store a single space in the string column; search's isNotBlank
	 * treats that as empty and falls through to the numeric or date column. Types 4, 6 and 7 fill
	 * both the string and integer columns.
	 */
	private void insertAttributeValue(PreparedStatement insertVersionExtPreparedStatement, IndexVersion version,
			String attributeName) throws SQLException {
		// Optional stringValue property
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_STRING) {
			insertVersionExtPreparedStatement.setString(2,
					version.getAttributes().get(attributeName).getStringValue());

			// Optional intValue property
			insertVersionExtPreparedStatement.setNull(3, Types.INTEGER);

			// Optional doubleValue property
			insertVersionExtPreparedStatement.setNull(4, Types.DOUBLE);

			// Optional dateValue property
			insertVersionExtPreparedStatement.setDate(5, null);
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_INT) {
			// Optional stringValue property
			insertVersionExtPreparedStatement.setString(2, " ");

			// Optional intValue property
			if (version.getAttributes().get(attributeName).getIntValue() != null)
				insertVersionExtPreparedStatement.setLong(3,
						version.getAttributes().get(attributeName).getIntValue());
			else
				insertVersionExtPreparedStatement.setNull(3, Types.INTEGER);

			// Optional doubleValue property
			insertVersionExtPreparedStatement.setNull(4, Types.DOUBLE);

			// Optional dateValue property
			insertVersionExtPreparedStatement.setDate(5, null);
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_DOUBLE) {
			// Optional stringValue property
			insertVersionExtPreparedStatement.setString(2, " ");

			// Optional intValue property
			insertVersionExtPreparedStatement.setNull(3, Types.INTEGER);

			// Optional doubleValue property
			if (version.getAttributes().get(attributeName).getDoubleValue() != null)
				insertVersionExtPreparedStatement.setDouble(4,
						version.getAttributes().get(attributeName).getDoubleValue());
			else
				insertVersionExtPreparedStatement.setNull(4, Types.DOUBLE);

			// Optional dateValue property
			insertVersionExtPreparedStatement.setDate(5, null);
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_DATE) {
			// Optional stringValue property
			insertVersionExtPreparedStatement.setString(2, " ");

			// Optional intValue property
			insertVersionExtPreparedStatement.setNull(3, Types.INTEGER);

			// Optional doubleValue property
			insertVersionExtPreparedStatement.setNull(4, Types.DOUBLE);

			// Optional dateValue property
			Date date = version.getAttributes().get(attributeName).getDateValue();
			// A null date is stored as SQL NULL. search then finds columns 2 to 4 all empty and
			// still decodes the row as a date, with a null value.
			if (date != null)
				insertVersionExtPreparedStatement.setDate(5, new java.sql.Date(date.getTime()));
			else
				insertVersionExtPreparedStatement.setDate(5, null);
		} else if (version.getAttribute(attributeName).getType() == 4
				|| version.getAttribute(attributeName).getType() == 6
				|| version.getAttribute(attributeName).getType() == 7) {
			// Optional stringValue property
			insertVersionExtPreparedStatement.setString(2,
					version.getAttributes().get(attributeName).getStringValue());

			// Optional intValue property
			if (version.getAttributes().get(attributeName).getIntValue() != null)
				insertVersionExtPreparedStatement.setLong(3,
						version.getAttributes().get(attributeName).getIntValue());
			else
				insertVersionExtPreparedStatement.setNull(3, Types.INTEGER);

			// Optional doubleValue property
			insertVersionExtPreparedStatement.setNull(4, Types.DOUBLE);

			// Optional dateValue property
			insertVersionExtPreparedStatement.setDate(5, null);
		}
	}

	/**
	 * A failure is only printed, and insert carries on to its batches.
	 */
	private void disableAutoCommit() {
		try {
			con.setAutoCommit(false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the caller's text unchanged after "from ld_version A ", so an empty string selects
	 * every version. Each row is rebuilt into an IndexVersion together with its attributes. The
	 * list and flag are reset first, so a failing query returns only the rows read before the
	 * error.
	 */
	public List<IndexVersion> search(String where) {
		this.results = new ArrayList<>();
		this.thereAreMoreResults = false;

		try (Statement stmt = con.createStatement(); Statement attributesStmt = con.createStatement();) {

			String versionQuery = new StringBuilder("select distinct(A.*) from ld_version A ").append(where)
					.toString();
			ResultSet versionResultSet = stmt.executeQuery(versionQuery);

			IndexVersion version = null;
			Map<String, Attribute> attributes = null;

			int i = 0;
			while (versionResultSet.next()) {
				version = new IndexVersion();
				version.setId(versionResultSet.getLong(1));
				version.setDocId(versionResultSet.getLong(2));
				version.setVersion(versionResultSet.getString(3));
				version.setFileVersion(versionResultSet.getString(4));
				version.setUsername(versionResultSet.getString(5));
				version.setUserId(versionResultSet.getLong(6));
				// getTimestamp returns null for SQL NULL, and getTime would then throw; insert
				// always writes columns 7, 9 and 12, so rows stored through it are read without
				// error.
				version.setVersionDate(new Date(versionResultSet.getTimestamp(7).getTime()));
				// The version date also becomes the general date.
				version.setDate(new Date(versionResultSet.getTimestamp(7).getTime()));
				version.setComment(versionResultSet.getString(8));
				version.setLastModified(new Date(versionResultSet.getTimestamp(9).getTime()));
				version.setDeleted(versionResultSet.getInt(10));
				version.setImmutable(versionResultSet.getInt(11));
				version.setCreation(new Date(versionResultSet.getTimestamp(12).getTime()));
				version.setPublisherId(versionResultSet.getLong(13));
				version.setIndexed(versionResultSet.getInt(14));
				version.setSigned(versionResultSet.getInt(15));
				version.setStatus(versionResultSet.getInt(16));
				version.setFileSize(versionResultSet.getLong(17));
				version.setFolderId(versionResultSet.getLong(18));
				version.setCreator(versionResultSet.getString(19));
				version.setCreatorId(versionResultSet.getLong(20));
				version.setTemplateName(versionResultSet.getString(21));
				version.setFileName(versionResultSet.getString(22));
				version.setCustomId(versionResultSet.getString(23));
				version.setDiskPath(versionResultSet.getString(24));
				version.setPath(versionResultSet.getString(25));
				version.setFolderName(versionResultSet.getString(25));
				version.setPublisher(versionResultSet.getString(26));
				version.setType(versionResultSet.getString(27));
				version.setLanguage(versionResultSet.getString(28));
				version.setDigest(versionResultSet.getString(29));
				version.setTgs(versionResultSet.getString(30));

				// Retrieve the attributes (on a separate statement to keep the versions result set open)
				String attributeVersionQuery = new StringBuilder(
						"select B.* from ld_version_ext B where B.ld_versionid = ").append(versionResultSet.getLong(1))
								.toString();
				ResultSet attributesResultSet = attributesStmt.executeQuery(attributeVersionQuery);
				attributes = new HashMap<String, Attribute>();
				while (attributesResultSet.next()) {
					Attribute attribute = new Attribute();
					// Only the column of the attribute's own type holds a number, the others are null
					if (StringUtils.isNotBlank(attributesResultSet.getString(2))) {
						attribute.setType(Attribute.TYPE_STRING);
						attribute.setStringValue(attributesResultSet.getString(2));
					} else if (attributesResultSet.getObject(3) != null) {
						attribute.setType(Attribute.TYPE_INT);
						attribute.setIntValue(attributesResultSet.getLong(3));
					} else if (attributesResultSet.getObject(4) != null) {
						attribute.setType(Attribute.TYPE_DOUBLE);
						attribute.setDoubleValue(attributesResultSet.getDouble(4));
					} else {
						attribute.setType(Attribute.TYPE_DATE);
						attribute.setDateValue(attributesResultSet.getDate(5));
					}

					// Column 6 is the attribute name, which the table key makes unique within one
					// version.
					attributes.put(attributesResultSet.getString(6), attribute);
				}

				version.setAttributes(attributes);

				// With maxResults 2, rows 1 and 2 are added (i is 0, then 1). Row 3 is not added,
				// i becomes 3, which exceeds 2, so the flag is set and the loop stops. Only one
				// row past the cap is ever read.
				if (i < this.maxResults)
					results.add(version);

				i++;
				if (i > this.maxResults) {
					this.thereAreMoreResults = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Counts the stored versions; since ld_id is the primary key, distinct rows equal rows.
	 * Returns 0 if the query fails.
	 */
	public int countDocuments() {
		int num = 0;
		try (Statement stmt = con.createStatement();) {

			String docsNumberQuery = "select count(distinct(A.*)) from ld_version A";
			ResultSet docsNumberResultSet = stmt.executeQuery(docsNumberQuery);

			docsNumberResultSet.next();
			num = docsNumberResultSet.getInt(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return num;
	}

	/**
	 * Returns the list built by the last search itself, not a copy.
	 */
	public List<IndexVersion> getResults() {
		return results;
	}

	/**
	 * Retrieves the list of available templates and their attributes
	 */
	public void collectTemplates() {
		// Built only from the last search's results, not the whole table. For each template name,
		// the first document that carries an attribute decides that attribute's type.
		templates.clear();
		for (IndexVersion doc : results) {
			// Versions without a template are skipped; insert stores a missing name as empty via
			// trimToEmpty.
			if (StringUtils.isEmpty(doc.getTemplateName().trim()))
				continue;
			Template template = templates.get(doc.getTemplateName());
			if (template == null) {
				template = new Template();
				template.setName(doc.getTemplateName());
				templates.put(doc.getTemplateName(), template);
			}

			for (String attribute : doc.getAttributeNames()) {
				if (!template.getAttributes().containsKey(attribute)) {
					Attribute extAttribute = new Attribute();
					extAttribute.setType(doc.getAttributes().get(attribute).getType());
					template.getAttributes().put(attribute, extAttribute);
				}
			}
		}
	}

	/**
	 * Builds one Language per distinct code in the last search's results. A code whose Language
	 * cannot be built is silently left out. Because nothing is stored for such a code,
	 * construction is tried again for each later document with the same code.
	 */
	public void collectLanguages() {
		languages.clear();
		for (IndexVersion doc : results) {
			if (StringUtils.isEmpty(doc.getLanguage().trim()))
				continue;
			Language language = languages.get(doc.getLanguage());
			if (language == null) {
				try {
					language = new Language(new Locale(doc.getLanguage()));
					languages.put(doc.getLanguage(), language);
				} catch (Exception t) {
				}
			}
		}
	}

	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * Takes effect at the next search; the current results are not trimmed.
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * True only if the last search found at least one row beyond maxResults.
	 */
	public boolean isThereAreMoreResults() {
		return thereAreMoreResults;
	}

	public Map<String, Template> getTemplates() {
		return templates;
	}

	public Map<String, Language> getLanguages() {
		return languages;
	}
}
