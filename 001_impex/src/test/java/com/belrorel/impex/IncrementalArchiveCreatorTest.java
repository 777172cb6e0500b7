/*
 * Runs the IncrementalArchiveCreator bean three times for one configuration that watches a folder
 * and a template. The first run opens an archive holding the current version of the matching
 * document. The second adds new versions and documents to that same archive. The third comes after
 * the archive's creation has been backdated beyond the frequency. It closes the archive, mails and
 * records a notice, and opens an empty successor. Archives are found by their name prefix.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.communication.EMailSender;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Template;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIIncrementalArchive;
import com.belrorel.gui.common.client.beans.GUITemplate;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class IncrementalArchiveCreatorTest {

	private final ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);

	private final VersionDAO versionDao = Context.get().getBean(VersionDAO.class);

	/**
	 * The archives of the prefix, oldest first
	 */
	private List<Archive> archives(String prefix) throws Exception {
		// In SQL LIKE, '_' matches one character and '%' any run, so this finds names of the
		// prefix followed by at least one character. Ordering by id keeps the oldest archive
		// first.
		return archiveDao.findByWhere("_entity.name like '" + prefix + "_%'", "order by _entity.id", null);
	}

	private Set<Long> currentVersionIds(Document... docs) throws Exception {
		Set<Long> ids = new HashSet<>();
		for (Document doc : docs)
			ids.add(versionDao.findByDocId(doc.getId()).get(0).getId());
		return ids;
	}

	@Test
	void runsFillTheOpenArchiveThenCloseItAndStartTheNext() throws Exception {
		Fixture.boot();
		Fixture.install();
		Folder folder = Fixture.folder(Fixture.unique("Default/incremental"));
		Template template = Fixture.template(Fixture.unique("tpl"));
		Document a = Fixture.document(folder, "a.txt", "alpha", template);
		// without the template it is not taken
		Fixture.document(folder, "b.txt", "beta", null);

		GUIIncrementalArchive incremental = new GUIIncrementalArchive();
		String prefix = Fixture.unique("inc");
		incremental.setPrefix(prefix);
		incremental.setFrequency(1);
		GUIFolder guiFolder = new GUIFolder();
		guiFolder.setId(folder.getId());
		incremental.setFolder(guiFolder);
		GUITemplate guiTemplate = new GUITemplate();
		guiTemplate.setId(template.getId());
		incremental.setTemplates(List.of(guiTemplate));
		// The configuration is saved through the service, the same path the other service test
		// covers.
		new ImpexServiceImpl().saveIncremental(incremental);
		IncrementalArchiveCreator creator = Context.get().getBean(IncrementalArchiveCreator.class);

		creator.run();
		Archive open = archives(prefix).get(0);
		assertEquals(0, open.getStatus());
		Set<Long> expected = currentVersionIds(a);
		// Entries are compared by version id, so two versions of the same document count
		// separately.
		assertEquals(expected, open.getEntries().stream().map(Version::getId).collect(Collectors.toSet()));

		// a new version and a new document are added to the same archive
		File file = Files.createTempFile("doc", ".txt").toFile();
		Files.writeString(file.toPath(), "alpha 2");
		Context.get().getBean(DocumentManager.class).checkin(a.getId(), file, "a.txt", false, null,
				new DocumentHistory());
		Document c = Fixture.document(folder, "c.txt", "gamma", template);
		// Adds a's checked-in version and c's version to a's first version, giving three ids,
		// which matches the size checked after closing.
		expected.addAll(currentVersionIds(a, c));
		creator.run();
		// The frequency has not elapsed, so the second run adds to the open archive instead of
		// starting another.
		assertEquals(1, archives(prefix).size());
		open = archives(prefix).get(0);
		assertEquals(expected, open.getEntries().stream().map(Version::getId).collect(Collectors.toSet()));

		// the frequency has elapsed: the archive is closed, its closer notified, and a new one started
		open.setCreation(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
		archiveDao.store(open);
		// Clearing the sent list makes getFirst the mail of this run.
		EMailSender.SENT.clear();
		creator.run();
		List<Archive> archives = archives(prefix);
		assertEquals(2, archives.size());
		Archive closed = archives.get(0);
		assertEquals(1, closed.getStatus());
		// The three entries are a's two versions and c's one.
		assertEquals(3, closed.getEntries().size());
		assertEquals(Fixture.session.getUser().getFullName(), closed.getCloserName());
		assertNotNull(closed.getClosure());
		assertEquals(0, archives.get(1).getStatus());
		assertTrue(archives.get(1).getEntries().isEmpty());
		String subject = "Incremental archive " + closed.getName();
		assertEquals(subject, EMailSender.SENT.getFirst().getSubject());
		// The same subject is also stored once as a system message.
		assertEquals(1, Fixture.sql(Integer.class, "select count(*) from ld_systemmessage where ld_subject = ?", subject));
	}
}
