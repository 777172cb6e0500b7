/*
 * Drives ImpexServiceImpl directly against the booted host through three cases: the life of an
 * export archive from creation to deletion, taking over an import folder, and saving and deleting
 * an incremental configuration. What the service leaves behind is read back through ArchiveDAO and
 * plain SQL on the document and history tables. The host boots once before all tests.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.generic.Generic;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.core.metadata.Template;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIArchive;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIIncrementalArchive;
import com.belrorel.gui.common.client.beans.GUITemplate;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImpexServiceImplTest {

	private final ImpexServiceImpl service = new ImpexServiceImpl();

	private final ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);

	@BeforeAll
	static void boot() throws Exception {
		Fixture.boot();
	}

	/**
	 * The document's ld_exportstatus column. The tests expect 1 while the document sits in an open
	 * archive, and 0 once it is removed or the archive is closed.
	 */
	private static int exportStatus(Document doc) {
		return Fixture.sql(Integer.class, "select ld_exportstatus from ld_document where ld_id = ?", doc.getId());
	}

	private Set<Long> entries(long archiveId) throws Exception {
		Archive archive = archiveDao.findById(archiveId);
		// Entries are reduced to a set of document ids, so their order does not matter.
		return archive.getEntries().stream().map(Version::getDocId).collect(Collectors.toSet());
	}

	@Test
	void exportArchiveIsFilledClosedAndDeleted() throws Exception {
		// A unique path gives fresh folders each run, so addFolder only finds this test's
		// documents.
		String path = Fixture.unique("Default/service");
		Folder folder = Fixture.folder(path);
		Document a = Fixture.document(folder, "a.txt", "alpha", null);
		// b lives in a subfolder, so finding it after addFolder shows that the whole subtree is
		// walked.
		Document b = Fixture.document(Fixture.folder(path + "/sub"), "b.txt", "beta", null);

		GUIArchive gui = new GUIArchive();
		gui.setName(Fixture.unique("svc"));
		gui.setDescription("by the service");
		gui.setMode(1);
		gui.setCreatorId(Fixture.session.getUserId());
		long id = service.save(gui).getId();
		GUIArchive loaded = service.load(id);
		assertEquals(gui.getName(), loaded.getName());
		assertEquals("by the service", loaded.getDescription());
		// A newly saved archive loads with status 0.
		assertEquals(0, loaded.getStatus());

		service.addDocuments(id, List.of(a.getId()));
		assertEquals(Set.of(a.getId()), entries(id));
		// Adding a document sets its export status to 1, its export id to the archive, and writes
		// one 'event.exported' history row.
		assertEquals(1, exportStatus(a));
		assertEquals(id, Fixture.sql(Long.class, "select ld_exportid from ld_document where ld_id = ?", a.getId()));
		assertEquals(1, Fixture.sql(Integer.class,
				"select count(*) from ld_history where ld_docid = ? and ld_event = 'event.exported'", a.getId()));

		// the folder's tree adds b; a is already in
		service.addFolder(id, folder.getId());
		assertEquals(Set.of(a.getId(), b.getId()), entries(id));
		assertEquals(1, exportStatus(b));

		// deleteVersions takes version ids, so b's version is looked up by its document id first.
		Version versionB = archiveDao.findById(id).getEntries().stream().filter(v -> v.getDocId() == b.getId())
				.findFirst().get();
		assertEquals(gui.getName(), service.deleteVersions(id, List.of(versionB.getId())).getName());
		assertEquals(Set.of(a.getId()), entries(id));
		// Removing b's version puts its export status back to 0, while a stays in.
		assertEquals(0, exportStatus(b));

		// Status 3 is stored and loaded back as given. Setting 1 afterwards records the session
		// user as closer and resets a's export status to 0.
		service.setStatus(id, 3);
		assertEquals(3, service.load(id).getStatus());
		service.setStatus(id, 1);
		loaded = service.load(id);
		assertEquals(1, loaded.getStatus());
		assertEquals(Fixture.session.getUser().getFullName(), loaded.getCloserName());
		assertEquals(0, exportStatus(a));

		service.delete(id);
		// After delete the archive row is still found, with its deleted flag set to 1.
		assertEquals(1, archiveDao.findById(id).getDeleted());
	}

	@Test
	void importFolderIsTakenByAnImportArchive() throws Exception {
		// The import directory depends on the tenant name of the session.
		File importDir = ImpexServiceImpl.getImportDirectory(Fixture.session.getTenantName());
		String name = Fixture.unique("imp");
		assertTrue(new File(importDir, name).mkdirs());

		// startImport on the folder name creates a mode 0 archive with status 0 under that name.
		// It renames the folder to name + ".archive." + id, for example "imp1a2b3c4d.archive.42".
		service.startImport(name);
		Archive archive = archiveDao.findByModeAndName(0, name, 1L).get(0);
		assertEquals(0, archive.getStatus());
		assertFalse(new File(importDir, name).exists());
		assertTrue(new File(importDir, name + ".archive." + archive.getId()).isDirectory());
		// The folder no longer exists under its plain name, and a second call with that name
		// throws ServerException.
		assertThrows(ServerException.class, () -> service.startImport(name));

		String other = Fixture.unique("other");
		assertTrue(new File(importDir, other).mkdirs());
		// deleteFolder takes the bare folder name inside the import directory.
		service.deleteFolder(other);
		assertFalse(new File(importDir, other).exists());
	}

	@Test
	void incrementalConfigurationIsSavedLoadedAndDeleted() throws Exception {
		Folder folder = Fixture.folder(Fixture.unique("Default/inc"));
		Template template = Fixture.template(Fixture.unique("tpl"));
		GUIIncrementalArchive incremental = new GUIIncrementalArchive();
		incremental.setPrefix(Fixture.unique("pre"));
		incremental.setType(1);
		incremental.setFrequency(7);
		GUIFolder guiFolder = new GUIFolder();
		guiFolder.setId(folder.getId());
		incremental.setFolder(guiFolder);
		GUITemplate guiTemplate = new GUITemplate();
		guiTemplate.setId(template.getId());
		// The template is referenced by id only.
		incremental.setTemplates(List.of(guiTemplate));
		long id = service.saveIncremental(incremental).getId();

		GUIIncrementalArchive loaded = service.loadIncremental(id);
		assertEquals(incremental.getPrefix(), loaded.getPrefix());
		assertEquals(1, loaded.getType());
		assertEquals(7, loaded.getFrequency());
		assertEquals(folder.getId(), loaded.getFolder().getId());
		// getTemplateIds gives the ids of the saved templates as a list.
		assertEquals(List.of(template.getId()), loaded.getTemplateIds());

		service.deleteIncremental(id);
		GenericDAO genericDao = Context.get().getBean(GenericDAO.class);
		// The incremental configuration is a Generic sharing the returned id. Its type is
		// GENERIC_TYPE + "." + id, and deleting it only sets the deleted flag.
		Generic generic = genericDao.findById(id);
		assertEquals(1, generic.getDeleted());
		assertEquals(IncrementalArchiveCreator.GENERIC_TYPE + "." + id, generic.getType());
	}
}
