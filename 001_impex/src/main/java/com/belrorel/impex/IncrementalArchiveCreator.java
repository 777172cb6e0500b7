/*
 * Runs as a background task that keeps a rolling sequence of automatic archives for each stored
 * configuration of type GENERIC_TYPE. For each configuration, processConfig finds the newest open
 * archive whose name starts with the configured prefix, and mustCreateNew decides from that
 * archive's creation day and the frequency in days whether to roll over. On rollover, pending
 * versions are appended to the old archive, it is closed and stored, and its closer is notified by
 * system message and email; then a new open archive is stored. Otherwise pending versions are
 * appended to the current archive. The closed, created and errors counters are reset by runTask
 * and read by prepareReport.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.communication.EMail;
import com.belrorel.core.communication.EMailSender;
import com.belrorel.core.communication.Message;
import com.belrorel.core.communication.MessageTemplate;
import com.belrorel.core.communication.MessageTemplateDAO;
import com.belrorel.core.communication.Recipient;
import com.belrorel.core.communication.SystemMessage;
import com.belrorel.core.communication.SystemMessageDAO;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.generic.Generic;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.core.task.Task;
import com.belrorel.i18n.I18N;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.LoggerFactory;

/**
 * This is a background process that manages sequences of automatic archives.
 */
public class IncrementalArchiveCreator extends Task {
	public static final String NAME = "IncrementalArchiveCreator";

	/**
	 * Type of the Generic records that hold the configurations; IncrementalArchivesDataServlet
	 * reads the same records to list them.
	 */
	public static final String GENERIC_TYPE = "incremental_archive";

	@Resource(name = "GenericDAO")
	private GenericDAO genericDao;

	@Resource(name = "TemplateDAO")
	private TemplateDAO templateDao;

	@Resource(name = "ArchiveDAO")
	private ArchiveDAO archiveDao;

	@Resource(name = "ArchiveManager")
	private ArchiveManager archiveManager;

	@Resource(name = "VersionDAO")
	private VersionDAO versionDao;

	@Resource(name = "FolderDAO")
	private FolderDAO folderDao;

	@Resource(name = "MessageTemplateDAO")
	private MessageTemplateDAO messageTemplateDao;

	private static final String DATE_PATTERN = "yyyyMMdd-HHmmss";

	public IncrementalArchiveCreator() {
		super(NAME);
		log = LoggerFactory.getLogger(IncrementalArchiveCreator.class);
	}

	/**
	 * Progress is determinate because runTask sets size to the number of configurations and calls
	 * next() after each one.
	 */
	@Override
	public boolean isIndeterminate() {
		return false;
	}

	@Override
	public boolean isConcurrent() {
		return false;
	}

	/**
	 * Per-run counters filled by processConfig and the error trap, then read by the final log
	 * lines and by prepareReport.
	 */
	private long closed = 0;

	private long created = 0;

	private long errors = 0;

	@Override
	protected void runTask() {
		log.info("Start creation of incremental archives");

		// Reset at every start so the log and the report count only the current run.
		closed = 0L;
		errors = 0L;
		created = 0L;

		try {
			List<Generic> incrementalConfigs = genericDao.findByTypeAndSubtype(GENERIC_TYPE, null, null, null);
			size = incrementalConfigs.size();
			log.info("Found a total of {} configurations to be processed", size);

			for (Generic config : incrementalConfigs) {
				// The interrupt is checked only between configurations, so a configuration already
				// in progress always completes, and the finally block still logs the totals.
				if (interruptRequested)
					return;

				// Failures in one configuration are trapped and counted so the remaining
				// configurations are still processed.
				processConfigurationWithTrapping(config);
				next();
			}
		} catch (PersistenceException pe) {
			log.error(pe.getMessage(), pe);
		} finally {
			log.info("Process finished");
			log.info("Created archives: {}", created);
			log.info("Closed archives: {}", closed);
			log.info("Errors: {}", errors);
		}
	}

	@Override
	protected String prepareReport(Locale locale) {
		StringBuilder sb = new StringBuilder();
		sb.append(I18N.message("createdarchives", locale) + ": ");
		sb.append(created);
		sb.append("\n");

		sb.append(I18N.message("closedarchives", locale) + ": ");
		sb.append(closed);
		sb.append("\n");

		sb.append(I18N.message("errors", locale) + ": ");
		sb.append(errors);
		return sb.toString();
	}

	private void processConfigurationWithTrapping(Generic config) {
		try {
			processConfig(config);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			errors++;
		}
	}

	/**
	 * Reads the configuration fields: subtype is the archive name prefix, integer1 the archive
	 * type, integer2 the frequency in days, string2 and double1 the creator's name and id, string1
	 * comma-separated template ids, and the "folder" value a folder id. A null numeric field
	 * throws here and is counted as an error by the caller.
	 */
	private void processConfig(Generic config) throws PersistenceException {
		genericDao.initialize(config);
		String prefix = config.getSubtype();
		int type = config.getInteger1().intValue();
		int frequency = config.getInteger2().intValue();
		String creatorName = config.getString2();
		// The creator id is stored as a double and truncated to a long.
		long creatorId = (long) config.getDouble1().doubleValue();

		Folder folder = null;
		if (config.getValue("folder") != null)
			folder = folderDao.findFolder(Long.parseLong((String) config.getValue("folder")));

		List<Template> templates = new ArrayList<Template>();
		// A template id that matches no template is skipped, except "0", which adds a blank
		// Template so that addTemplateCondition can add the clause for versions without a
		// template. If every id is skipped, the list is empty and no template filter is applied.
		StringTokenizer st = new StringTokenizer(config.getString1(), ",", false);
		while (st.hasMoreTokens()) {
			String id = st.nextToken();
			Template template = templateDao.findById(Long.parseLong(id));
			if (template == null && "0".equals(id))
				template = new Template();
			if (template != null)
				templates.add(template);
		}

		// Search for the latest open archive for the current configuration
		List<Archive> lastArchives = new ArrayList<Archive>();
		try {
			// Looks for open (status 0) archives in mode 1 named after the prefix, newest first.
			// If this query fails, the error is only logged and processing continues as if no open
			// archive existed, so a new archive is created.
			lastArchives = archiveDao
					.findByWhere("_entity.name like '" + escapeQuotes(prefix) + "_%' and " + "_entity"
							+ ".status=0 and " + "_entity" + ".mode=1", "order by _entity.creation desc", null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}
		Archive lastArchive = null;
		if (CollectionUtils.isNotEmpty(lastArchives)) {
			lastArchive = lastArchives.get(0);
			archiveDao.initialize(lastArchive);
		}

		// A null last archive always leads here, so the else branch only runs with an existing
		// open archive.
		if (mustCreateNew(lastArchive, frequency)) {
			log.info("Elapsed more than {} from the last export", frequency);

			/*
			 * We must create a new archive so we may close the previous
			 * archive.
			 */
			if (lastArchive != null) {
				/*
				 * Append any new entries to the current 'open' archive. Note
				 * that actually only those versions not yet archived will be
				 * added.
				 */
				appendEntries(lastArchive, prefix, templates, folder);

				// Status 1 marks the archive closed. The closer is set to the archive's creator,
				// so the notifications below go to that user.
				lastArchive.setStatus(1);
				lastArchive.setCloserId(lastArchive.getCreatorId());
				lastArchive.setCloserName(lastArchive.getCreatorName());
				lastArchive.setClosure(new Date());
				closed++;
				log.info("Closed archive {}", lastArchive.getName());

				// The closure is stored before the notifications. Both notifications catch and log
				// their own failures, so a failed message never undoes the closure.
				archiveDao.store(lastArchive);
				log.info("Send a system message to the archive closer");
				sendMessage(lastArchive);

				log.info("Send the email to the archive closer");
				sendEmail(lastArchive);
			}

			/*
			 * Prepares a new archive
			 */
			Archive newArchive = new Archive();
			SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN);
			// The name is the prefix, an underscore and the creation time in DATE_PATTERN. This is
			// the name the next run's prefix query matches to find the open archive.
			newArchive.setName(prefix + "_" + df.format(newArchive.getCreation()));
			newArchive.setType(type);
			newArchive.setMode(1);
			newArchive.setStatus(0);
			newArchive.setCreatorName(creatorName);
			newArchive.setCreatorId(creatorId);

			/*
			 * If there was no existing archive in 'open' status, we append the
			 * matching entries to this new archive
			 */
			if (lastArchive == null)
				appendEntries(newArchive, prefix, templates, folder);

			archiveDao.store(newArchive);
			created++;
			log.info("Created new archive {}", newArchive.getName());
		} else {
			// Append any entries missing to the current archive.
			if (lastArchive != null) {
				appendEntries(lastArchive, prefix, templates, folder);
				archiveDao.store(lastArchive);
			}
		}
	}

	/**
	 * Doubles the single quotes so the value can be safely placed inside a
	 * quoted query literal
	 */
	private static String escapeQuotes(String value) {
		return value != null ? value.replace("'", "''") : null;
	}

	/**
	 * Unions two selects of version ids. The first covers documents matched directly. The second
	 * covers documents reached through a non-deleted shortcut REF whose ld_docref points at them,
	 * with the folder checked on the shortcut. Each id is then added through archiveManager with
	 * the archive creator as the user.
	 */
	private void appendEntries(Archive archive, String prefix, List<Template> templates, Folder folder)
			throws PersistenceException {
		StringBuilder query = new StringBuilder("select E.ld_id from ld_document A, ld_version E ");
		appendWhereClause(false, prefix, templates, folder, query);

		/*
		 * Retrieve also the shortcuts
		 */
		query.append(" union select E.ld_id from ld_document A, ld_version E, ld_document REF ");
		appendWhereClause(true, prefix, templates, folder, query);

		List<Long> ids = new ArrayList<Long>();
		try {
			ids = versionDao.queryForList(query.toString(), null, Long.class, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			// the archive must not be closed or created without its entries
			throw e;
		}

		for (Long id : ids) {
			User creator = userDao.findById(archive.getCreatorId());
			Version version = versionDao.findById(id);
			archiveManager.addEntry(archive, version, creator, null);
		}
		log.info("Added {} entries to archive {}", ids.size(), archive.getName());
	}

	/**
	 * Appends the where condition
	 * 
	 * @param query the query to populate
	 */
	private void appendWhereClause(boolean searchShortcut, String prefix, List<Template> templates, Folder folder,
			StringBuilder query) {
		String tableAlias = "A";
		// The alias names the row whose folder is checked: the shortcut for the second union
		// branch, otherwise the version.
		if (searchShortcut) {
			tableAlias = "REF";
		}

		if (folder != null)
			query.append(", ld_folder F ");

		// Joining on the document's version label and id restricts E to each document's current
		// version.
		query.append(" where A.ld_version=E.ld_version ");

		query.append(" and A.ld_id=E.ld_documentid ");

		query.append(" and A.ld_deleted=0 and E.ld_deleted=0 ");

		if (searchShortcut)
			query.append(" and " + tableAlias + ".ld_deleted=0 and " + tableAlias + ".ld_docref = A.ld_id ");

		appendFolderCondition(query, folder, searchShortcut, tableAlias);

		addTemplateCondition(query, templates);

		// Excludes versions already in any non-deleted archive whose name starts with the prefix,
		// so each version enters the sequence only once.
		query.append(
				" and E.ld_id not in ( select B.ld_versionid from ld_archive_entry B, ld_archive C, ld_version D ");
		query.append(" where B.ld_archiveid=C.ld_id ");
		query.append(" and B.ld_versionid=D.ld_id ");
		query.append(" and C.ld_deleted=0 and D.ld_deleted=0 ");
		query.append(" and C.ld_name like '");
		query.append(escapeQuotes(prefix));
		query.append("%') ");
	}

	/**
	 * For example, template ids 5 and 0 produce "and ((E.ld_templateid in (5,0)) or
	 * (E.ld_templateid is null))". An empty list adds no condition.
	 */
	private void addTemplateCondition(StringBuilder query, List<Template> templates) {
		if (!templates.isEmpty()) {
			query.append(" and ((E.ld_templateid in (");
			boolean first = true, foundNoTemplate = false;
			for (Template template : templates) {
				if (!first)
					query.append(",");
				if (template.getId() == 0L)
					foundNoTemplate = true;
				query.append(Long.toString(template.getId()));
				first = false;
			}
			query.append(")) ");

			if (foundNoTemplate) {
				query.append(" or (E.ld_templateid is null) ");
			}
			query.append(") ");
		}
	}

	/**
	 * Matches only the configured folder itself and not its subfolders. Direct documents are
	 * tested on the version's folder and shortcuts on the shortcut's folder.
	 */
	private void appendFolderCondition(StringBuilder query, Folder folder, boolean searchShortcut, String tableAlias) {
		if (folder != null) {
			if (searchShortcut)
				query.append(" and F.ld_id=" + tableAlias + ".ld_folderid and F.ld_deleted=0 ");
			else
				query.append(" and F.ld_id=E.ld_folderid and F.ld_deleted=0 ");
			query.append(" and F.ld_id=" + folder.getId() + " ");
		}
	}

	/**
	 * A missing archive or a frequency of 0 or less always triggers creation, so a zero frequency
	 * rolls over on every run. Otherwise, the creation time is truncated to midnight and frequency
	 * days are added. For example, an archive created at 23:50 with frequency 1 rolls over from
	 * the next midnight, ten minutes later.
	 */
	private boolean mustCreateNew(Archive lastArchive, int frequency) {
		if (lastArchive == null || frequency <= 0)
			return true;

		Calendar cal = new GregorianCalendar();
		cal.setTime(lastArchive.getCreation());
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.add(Calendar.DAY_OF_MONTH, frequency);
		Date nextCreation = cal.getTime();

		Date now = Calendar.getInstance().getTime();
		if (now.compareTo(nextCreation) >= 0)
			return true;
		else
			return false;
	}

	public void setGenericDao(GenericDAO genericDao) {
		this.genericDao = genericDao;
	}

	public void setArchiveDao(ArchiveDAO archiveDao) {
		this.archiveDao = archiveDao;
	}

	public void setVersionDao(VersionDAO versionDao) {
		this.versionDao = versionDao;
	}

	public void setArchiveManager(ArchiveManager archiveManager) {
		this.archiveManager = archiveManager;
	}

	/**
	 * Sends an email to the closer
	 */
	private void sendEmail(Archive archive) {
		try {
			// If the user is not found, the exception is caught below and only logged, so no email
			// is sent.
			User user = userDao.findById(archive.getCloserId());

			EMail email = new EMail();
			email.setTenantId(archive.getTenantId());
			email.setAccountId(-1L);
			email.setAuthor("SYSTEM");

			Recipient recipient = new Recipient();
			recipient.setRead(1);
			recipient.setAddress(user.getEmail());
			email.addRecipient(recipient);
			email.setFolder("outbox");
			email.setSentDate(new Date());

			prepareMessage(archive, email, user);

			email.setUsername(user.getUsername());

			EMailSender sender = new EMailSender(archive.getTenantId());
			sender.send(email);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Fills subject and body from the "impex.inc" template in the user's locale for the archive's
	 * tenant, passing the archive and locale to the template. A missing template throws, and both
	 * callers log that as a warning.
	 */
	protected void prepareMessage(Archive archive, Message message, User user) throws PersistenceException {
		Map<String, Object> dictionary = new HashMap<>();
		dictionary.put("archive", archive);
		dictionary.put("locale", user.getLocale());

		MessageTemplate template = messageTemplateDao.findByNameAndLanguage("impex.inc", user.getLocale().toString(),
				archive.getTenantId());
		if (template == null)
			throw new PersistenceException("Unable to find template impex.inc");

		message.setSubject(template.getFormattedSubject(dictionary));
		message.setMessageText(template.getFormattedBody(dictionary));
	}

	/**
	 * Sends a message to the closer
	 */
	private void sendMessage(Archive archive) {
		try {
			// The system message is stored through a DAO fetched from the application context
			// rather than an injected field.
			SystemMessageDAO smdao = Context.get().getBean(SystemMessageDAO.class);

			User user = userDao.findById(archive.getCloserId());

			Date now = new Date();

			SystemMessage sysmess = new SystemMessage();
			sysmess.setAuthor("SYSTEM");

			Recipient recipient = new Recipient();
			recipient.setName(user.getUsername());
			recipient.setAddress(user.getUsername());
			recipient.setType(0);
			recipient.setMode("");
			recipient.setRead(1);

			Set<Recipient> recipients = new HashSet<Recipient>();
			recipients.add(recipient);
			sysmess.setRecipients(recipients);

			prepareMessage(archive, sysmess, user);

			sysmess.setSentDate(now);
			sysmess.setConfirmation(0);
			sysmess.setPrio(1);
			sysmess.setDateScope(10);
			smdao.store(sysmess);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	public void setFolderDao(FolderDAO folderDao) {
		this.folderDao = folderDao;
	}

	public void setTemplateDao(TemplateDAO templateDao) {
		this.templateDao = templateDao;
	}

	public void setMessageTemplateDao(MessageTemplateDAO messageTemplateDao) {
		this.messageTemplateDao = messageTemplateDao;
	}
}
