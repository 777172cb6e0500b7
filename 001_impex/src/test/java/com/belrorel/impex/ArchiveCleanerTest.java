package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;

import java.io.File;

import org.junit.jupiter.api.Test;

class ArchiveCleanerTest {

	@Test
	void deletedArchivesLoseTheirRowsAndFolders() throws Exception {
		Fixture.boot();
		ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
		ArchiveManager manager = Context.get().getBean(ArchiveManager.class);
		Document doc = Fixture.document(Fixture.folder(Fixture.unique("Default/clean")), "a.txt", "alpha", null);
		Archive deleted = Fixture.archive(2, doc);
		Archive kept = Fixture.archive(2, doc);
		File deletedDir = manager.getArchiveDirectory(deleted);
		File keptDir = manager.getArchiveDirectory(kept);
		manager.delete(deleted.getId(), Fixture.session.getUser(), null);
		// a deleted archive of blank name, and one whose name a new archive has again, leave the
		// tenant's folder and the new archive's folder
		Archive blank = Fixture.archive(2, doc);
		blank.setName("");
		archiveDao.store(blank);
		manager.delete(blank.getId(), Fixture.session.getUser(), null);
		Archive reused = Fixture.archive(2, doc);
		manager.delete(reused.getId(), Fixture.session.getUser(), null);
		Archive again = Fixture.archive(2, doc);
		again.setName(reused.getName());
		archiveDao.store(again);
		File againDir = manager.getArchiveDirectory(again);

		new ArchiveCleaner().clean();
		assertTrue(againDir.isDirectory());
		assertNull(archiveDao.findById(deleted.getId()));
		assertEquals(0, Fixture.sql(Integer.class, "select count(*) from ld_archive_entry where ld_archiveid = ?",
				deleted.getId()));
		assertFalse(deletedDir.exists());
		assertNotNull(archiveDao.findById(kept.getId()));
		assertTrue(keptDir.isDirectory());
	}
}
