/*
 * Task that builds the archives returned by the archive lookup. For each archive it creates the
 * archive directory, initializes its entries, writes and zips the XML and CSV indexes, copies the
 * schema, writes an HTML index, then copies each entry's stored file under docs. The counters
 * exported and errors are shared by all steps: an error stops the later steps and marks the
 * archive failed instead of finalized, and either way the closer gets a system message and an
 * email. Progress runs against the step total from count() and is advanced by next(). Steps whose
 * output files already exist are skipped, so a rerun continues an interrupted build.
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
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.core.store.Storer;
import com.belrorel.core.task.Task;
import com.belrorel.i18n.I18N;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.io.ZipUtil;
import com.logicalobjects.jlicense.license.LicenseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

/**
 * This task is responsible for building the archives. It writes the index file
 * and copies all documents in the appropriate folder.
 */
public class ArchiveBuilder extends Task {

	private static final String NAME = "ArchiveBuilder";

	private String defaultOwner = "_impex";

	/**
	 * Number of documents in all archives to build; count() fills it and it is only logged.
	 */
	private long exportCount = 0;

	/**
	 * Files actually copied in this run; files already present in an archive directory are not
	 * counted.
	 */
	private long exported = 0;

	/**
	 * Errors of the archive being built. While it is non-zero, buildArchive and copyDocuments skip
	 * the later steps. buildArchives clears it after reporting a failed archive.
	 */
	private long errors = 0;

	@Resource(name = "ArchiveDAO")
	private ArchiveDAO archiveDao;

	@Resource(name = "FolderDAO")
	private FolderDAO folderDao;

	@Resource(name = "DocumentDAO")
	private DocumentDAO documentDao;

	@Resource(name = "ArchiveManager")
	private ArchiveManager archiveManager;

	@Resource(name = "MessageTemplateDAO")
	private MessageTemplateDAO messageTemplateDao;

	@Resource(name = "Storer")
	private Storer storer;

	public ArchiveManager getArchiveManager() {
		return archiveManager;
	}

	public void setArchiveManager(ArchiveManager archiveManager) {
		this.archiveManager = archiveManager;
	}

	public ArchiveDAO getArchiveDao() {
		return archiveDao;
	}

	public void setArchiveDao(ArchiveDAO archiveDao) {
		this.archiveDao = archiveDao;
	}

	public FolderDAO getFolderDao() {
		return folderDao;
	}

	public void setFolderDao(FolderDAO folderDao) {
		this.folderDao = folderDao;
	}

	public ArchiveBuilder() {
		super(NAME);
		log = LoggerFactory.getLogger(ArchiveBuilder.class);
	}

	/**
	 * Not indeterminate: progress is reported against the step total that runTask stores in size.
	 */
	@Override
	public boolean isIndeterminate() {
		return false;
	}

	@Override
	public boolean isConcurrent() {
		return false;
	}

	@Override
	protected void runTask() {
		log.info("Start building the archives");
		// The counters are reset before count(), which adds to exportCount, so the total logged
		// next covers only this run.
		exported = 0;
		errors = 0;
		exportCount = 0;
		size = count();
		try {
			log.info("Found a total of {} documents to be exported", exportCount);
			buildArchives();
		} finally {
			log.info("Build finished");
			log.info("Exported documents: {}", exported);
			log.info("Errors: {}", errors);
		}
	}

	protected String prepareReport(Locale locale) {
		StringBuilder sb = new StringBuilder();
		sb.append(I18N.message("exporteddocs", locale) + ": ");
		sb.append(exported);
		sb.append("\n");
		sb.append(I18N.message("errors", locale) + ": ");
		sb.append(errors);
		return sb.toString();
	}

	/**
	 * This method is responsible for counting the total number of steps of this
	 * task: the documents to be added to the archives plus four steps for each
	 * archive.
	 * 
	 * @return the count of steps
	 */
	private long count() {
		long count = 0;
		// Each archive adds its document count plus four fixed steps, matching the next() calls in
		// buildArchive; two archives of 10 and 5 documents give 15 + 8 = 23 steps and an
		// exportCount of 15.
		Collection<Archive> archives = archiveDao.findByModeAndStatus(1, 1, null);
		for (Archive archive : archives) {
			long docsCount = archiveDao.findArchivedIds(archive.getId()).size();
			count = count + docsCount; // Count of the copied documents

			exportCount = exportCount + docsCount;
			count = count + 1; // Initialization
			count = count + 1; // Index creation
			count = count + 1; // Zip
			count = count + 1; // HTML index
		}
		return count;
	}

	/**
	 * Generates the archives
	 */
	public void buildArchives() {
		// Without the licensed feature nothing is built and no archive changes state.
		if (!LicenseManager.getInstance().isEnabled("Feature_4")) {
			log.error("Feature not enabled, exit building");
			return;
		}
		errors = 0;
		exported = 0;
		// Retrieve the archives to build
		Collection<Archive> archives = archiveDao.findByModeAndStatus(1, 1, null);
		log.info("Found {} archives to build", archives.size());
		for (Archive archive : archives) {
			// An interrupt is checked only between archives here; copyDocuments checks it again
			// between files.
			if (interruptRequested)
				break;

			log.info("Process archive '{}'", archive.getName());
			try {
				buildArchive(archive);

				// Unblock all locked documents
				log.info("Unlock archive documents");
				// This runs after every buildArchive that returns, whether or not it recorded
				// errors, so this archive's documents with exportStatus 1 go back to 0. If
				// buildArchive throws, the catch below skips it.
				documentDao.bulkUpdate("set exportStatus=0 where exportStatus=1 and exportId=" + archive.getId(),
						null);

				// Everything is fine
				if (errors == 0) {
					// Set the archive status to finalized
					log.info("Set archive status to 'finalized'");
					archive.setStatus(2);
					// The stored size is measured from the archive directory on disk after all
					// files are copied.
					archive.setSize(FileUtil.getFolderSize(archiveManager.getArchiveDirectory(archive)));
					// Both senders catch and log their own exceptions, so a failed notice does not
					// prevent the status from being stored afterwards.
					sendMessage(archive);
					sendEmail(archive);
					log.info("Archive closer notified");
					archiveDao.store(archive, false);
				} else {
					log.error("Unable to finalize archive {}, because some errors occurred.", archive.getName());
					// Status 4 is stored first. errors is then cleared before notifying, so the
					// count does not carry into the next archive.
					archive.setStatus(4);
					archiveDao.store(archive, false);
					// Inform the closer that the archive has failed
					errors = 0;
					sendMessage(archive);
					sendEmail(archive);
					log.info("Archive closer notified");
				}
			} catch (Exception ex) {
				log.error("Unable to process archive {}", archive.getName());
				log.error(ex.getMessage(), ex);
			}
		}
	}

	private void buildArchive(Archive archive) throws PersistenceException {
		File archiveDir = archiveManager.getArchiveDirectory(archive);
		// mkdirs creates any missing parents; the directory may already exist from an earlier run.
		archiveDir.mkdirs();
		archiveDir.mkdir();

		log.info("Initializing versions collection");
		// Initializes the archive's versions collection before getEntries() is used by the
		// progress jumps and by copyDocuments.
		archiveDao.initialize(archive);

		// Next: index file
		next();
		log.info("Index file creation");

		File xmlIndexFile = new File(archiveManager.getArchiveDirectory(archive), "index.xml");
		File xmlIndexZip = new File(archiveManager.getArchiveDirectory(archive), "index.zip");
		File csvIndexFile = new File(archiveManager.getArchiveDirectory(archive), "index.csv");
		File csvIndexZip = new File(archiveManager.getArchiveDirectory(archive), "index.csv.zip");

		// The index is written only when neither the plain nor the zipped XML or CSV index exists,
		// so a rerun does not rewrite an index left by an earlier run.
		if (!xmlIndexZip.exists() && !xmlIndexFile.exists() && !csvIndexZip.exists() && !csvIndexFile.exists()) {
			try {
				archiveManager.writeIndex(archive);
			} catch (Exception ex) {
				log.error("Unable to write index files", ex);
				errors++;
				// On failure, progress moves on by one plus the entry count, covering the document
				// copies that will not run, and the method returns with errors set.
				setProgress(getProgress() + 1 + archive.getEntries().size());
				return;
			}
		}

		// Next: zip of the index
		next();
		log.info("Index file zip");
		try (ZipUtil zipUtil = new ZipUtil()) {
			// Zipping to a .tmp name and then moving means index.zip only appears once complete.
			// The plain file is deleted afterwards. A zip left by an earlier run is kept.
			File indexZipTmp = new File(archiveManager.getArchiveDirectory(archive), "index.zip.tmp");
			if (!xmlIndexZip.exists()) {
				zipUtil.zipFile(xmlIndexFile, indexZipTmp);
				FileUtils.moveFile(indexZipTmp, xmlIndexZip);
				// The plain index is deleted only after its zip has been moved into place.
				FileUtil.strongDelete(xmlIndexFile);
			}

			indexZipTmp = new File(archiveManager.getArchiveDirectory(archive), "index.csv.zip.tmp");
			if (!csvIndexZip.exists()) {
				zipUtil.zipFile(csvIndexFile, indexZipTmp);
				FileUtils.moveFile(indexZipTmp, csvIndexZip);
				FileUtil.strongDelete(csvIndexFile);
			}
		} catch (Exception ex) {
			log.error("Unable to zip the xml index file", ex);
			errors++;
			setProgress(getProgress() + 1 + archive.getEntries().size());
			return;
		}

		next();

		// Next: HTML index
		if (errors == 0) {
			log.info("HTML file creation");
			try {
				// The schema is copied on every run, while index.html is written only when it is
				// missing.
				FileUtil.copyResource("impex.xsd", new File(archiveManager.getArchiveDirectory(archive), "impex.xsd"));
				File indexHtml = new File(archiveManager.getArchiveDirectory(archive), "index.html");
				if (!indexHtml.exists())
					archiveManager.writeHtmlIndex(archive);
			} catch (Exception ex) {
				log.error("Unable to copy xml files", ex);
				errors++;
				setProgress(getProgress() + 1 + archive.getEntries().size());
				return;
			}

			next();
		}

		// Finally, copy all the entries (files)
		if (errors == 0)
			copyDocuments(archive);
	}

	/**
	 * Copies each entry's stored file into docs plus its folder's extended path, under the
	 * version's file name. Each entry handled, whether copied, skipped or failed, advances
	 * progress by one step.
	 */
	private void copyDocuments(Archive archive) throws PersistenceException {
		log.info("Copy all files");
		for (Version version : archive.getEntries()) {
			// An interrupted copy leaves files missing, so the archive must not be finalized
			if (interruptRequested) {
				errors++;
				break;
			}

			// Mirror the folder's extended path under the docs directory
			String path = folderDao.computePathExtended(version.getFolderId());
			// An extended path such as /Default/sales gives docs/Default/sales inside the archive
			// directory.
			String archiveDocDirPath = "docs" + path;
			File archiveDocDir = new File(archiveManager.getArchiveDirectory(archive), archiveDocDirPath);
			archiveDocDir.mkdirs();
			archiveDocDir.mkdir();

			File exportFile = new File(archiveDocDir, version.getFileName());
			// A file already present from an earlier run is kept; it counts as a progress step but
			// not as exported.
			if (exportFile.exists()) {
				next();
				continue;
			}

			// The resource name is resolved for the version's file version and then streamed from
			// the storer into the export file.
			String resource = storer.getResourceName(version.getDocId(), version.getFileVersion(), null);
			try (InputStream in = storer.getStream(version.getDocId(), resource);
					OutputStream out = new FileOutputStream(exportFile);) {
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at the end of the stream, which ends the loop; the
				// try-with-resources closes both streams.
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				out.flush();
				exported++;
			} catch (Exception ex) {
				log.error("Unable to copy file {}", version.getFileName());
				log.error(ex.getMessage(), ex);
				// A failed copy counts as an error, so the archive ends in status 4, but the
				// remaining files are still copied.
				errors++;
			} finally {
				// next() sits in finally so that a failed copy still advances progress.
				next();
			}
		}
	}

	/**
	 * Prepares the message which will be sent to the user to notify about the
	 * archive.
	 */
	protected void prepareMessage(Archive archive, Message message, User user) throws PersistenceException {
		// The template receives the archive and the user's locale under the keys archive and
		// locale.
		Map<String, Object> dictionary = new HashMap<String, Object>();
		dictionary.put("archive", archive);
		dictionary.put("locale", user.getLocale());

		// The template impex.arc is looked up for the user's locale within the archive's tenant.
		// If it is missing, a PersistenceException is thrown, which both senders catch and log.
		MessageTemplate template = messageTemplateDao.findByNameAndLanguage("impex.arc", user.getLocale().toString(),
				archive.getTenantId());
		if (template == null)
			throw new PersistenceException("Unable to find template impex.arc");

		message.setSubject(template.getFormattedSubject(dictionary));
		message.setMessageText(template.getFormattedBody(dictionary));
	}

	private void sendEmail(Archive archive) {
		try {
			// The email goes as HTML to the closer's address, using the closer's tenant. Any
			// failure, including a missing template, is logged as a warning and not rethrown.
			User user = userDao.findById(archive.getCloserId());
			EMail email = new EMail();
			email.setHtml(1);
			email.setTenantId(user.getTenantId());
			email.setAccountId(-1L);
			email.setAuthor("SYSTEM");

			Recipient recipient = new Recipient();
			recipient.setAddress(user.getEmail());
			recipient.setRead(1);
			email.addRecipient(recipient);

			email.setFolder("outbox");
			email.setSentDate(new Date());

			prepareMessage(archive, email, user);

			email.setUsername(user.getUsername());
			EMailSender sender = new EMailSender(user.getTenantId());
			sender.send(email);
		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
		}
	}

	private void sendMessage(Archive archive) {
		try {
			// Stores a system message addressed to the closer's username. Like sendEmail, it logs
			// and swallows any exception.
			SystemMessageDAO smdao = Context.get().getBean(SystemMessageDAO.class);
			User user = userDao.findById(archive.getCloserId());
			Date now = new Date();

			SystemMessage sysmess = new SystemMessage();
			sysmess.setAuthor("SYSTEM");

			// Create the recipient
			Recipient recipient = new Recipient();
			recipient.setName(user.getUsername());
			recipient.setAddress(user.getUsername());
			recipient.setType(0);
			recipient.setMode("TO");
			Set<Recipient> recipients = new HashSet<Recipient>();
			recipients.add(recipient);
			recipient.setRead(1);
			sysmess.setRecipients(recipients);

			prepareMessage(archive, sysmess, user);

			sysmess.setSentDate(now);
			sysmess.setConfirmation(0);
			sysmess.setPrio(1);
			sysmess.setDateScope(10);

			smdao.store(sysmess);
		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
		}
	}

	public String getDefaultOwner() {
		return defaultOwner;
	}

	public void setDefaultOwner(String defaultOwner) {
		this.defaultOwner = defaultOwner;
	}

	public void setDocumentDao(DocumentDAO documentDao) {
		this.documentDao = documentDao;
	}

	public void setStorer(Storer storer) {
		this.storer = storer;
	}

	public void setMessageTemplateDao(MessageTemplateDAO messageTemplateDao) {
		this.messageTemplateDao = messageTemplateDao;
	}
}
