/*
 * Drives the crawler against local import folders built by Fixture, on a host booted once for the
 * class. Each test makes its own import folder and files, runs the import step one or more times,
 * and checks the resulting documents, versions, counters, cache, history events and error count.
 * Later crawls within a test rely on the cache and file timestamps left by earlier ones.
 */
package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.util.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportFolderCrawlerTest {

	/**
	 * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000, computed as a long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@BeforeAll
	static void boot() throws Exception {
		Fixture.boot();
	}

	@Test
	void runStopsAtTheLicence() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		Fixture.file(importFolder, "a.txt", "alpha");
		Context.get().getBean(ImportFolderCrawler.class).run();
		assertTrue(Fixture.documents(Fixture.folder(importFolder, "")).isEmpty());
	}

	@Test
	void importsNewFilesIntoTheTargetTree() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		Fixture.file(importFolder, "a.txt", "alpha");
		Fixture.file(importFolder, "sub/b.txt", "beta");
		Fixture.crawl(importFolder);

		Document a = Fixture.documents(Fixture.folder(importFolder, "")).get("a.txt");
		assertEquals("alpha", Fixture.content(a));
		Document b = Fixture.documents(Fixture.folder(importFolder, "sub")).get("b.txt");
		assertEquals("beta", Fixture.content(b));
		// The counter sequence of this import folder reads 2 after the two imports.
		assertEquals(2, Context.get().getBean(SequenceDAO.class).getCurrentValue(ImportFolderCrawler.COUNTER_SEQUENCE,
				importFolder.getId(), 1L));
		List<ImportFolderHistory> histories = Fixture.histories(importFolder, "event.importfolder.imported");
		// Compared as sets because the order in which the DAO returns histories is not fixed here.
		assertEquals(Set.of(a.getId(), b.getId()), Set.of(histories.get(0).getDocId(), histories.get(1).getDocId()));
	}

	@Test
	void listingFollowsIncludesExcludesDepthSizeAndStartDate() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		// Traced: a.txt passes; b.doc fails *.txt; skip.txt matches skip*; d1/c.txt sits at depth
		// 1 and passes; d1/d2/e.txt sits at depth 2 and is left out. big.txt holds 19 bytes
		// against the limit of 10, while "small" holds 5. old.txt was modified two days ago,
		// before the start date one day back.
		importFolder.setIncludes("*.txt");
		importFolder.setExcludes("skip*");
		importFolder.setDepth(1);
		importFolder.setMaxSize(10);
		importFolder.setStartDate(new Date(System.currentTimeMillis() - DAY));
		for (String name : new String[] { "a.txt", "b.doc", "skip.txt", "d1/c.txt", "d1/d2/e.txt" })
			Fixture.file(importFolder, name, "small");
		Fixture.file(importFolder, "big.txt", "more than ten bytes");
		Fixture.file(importFolder, "old.txt", "small").setLastModified(System.currentTimeMillis() - 2 * DAY);
		Fixture.crawl(importFolder);

		assertEquals(Set.of("a.txt"), Fixture.documents(Fixture.folder(importFolder, "")).keySet());
		assertEquals(Set.of("c.txt"), Fixture.documents(Fixture.folder(importFolder, "d1")).keySet());
		assertTrue(Fixture.documents(Fixture.folder(importFolder, "d1/d2")).isEmpty());
	}

	@Test
	void changedFileIsCheckedInOrImportedAsNewDocument() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		File file = Fixture.file(importFolder, "a.txt", "one");
		Fixture.crawl(importFolder);
		Folder target = Fixture.folder(importFolder, "");
		Document a = Fixture.documents(target).get("a.txt");

		// update policy 0: a new version of the same document
		Files.writeString(file.toPath(), "two");
		// Moves the modification time a minute ahead, so the crawler sees the file as changed even
		// if it was rewritten within the same second. Under update policy 0 the change is checked
		// in, giving version 2.0 and one updated event.
		file.setLastModified(System.currentTimeMillis() + 60000);
		Fixture.crawl(importFolder);
		assertEquals(1, Fixture.documents(target).size());
		assertEquals("2.0", Fixture.reload(a).getVersion());
		assertEquals("two", Fixture.content(Fixture.reload(a)));
		assertEquals(1, Fixture.histories(importFolder, "event.importfolder.updated").size());

		// update policy 1: a new document named with a timestamp
		importFolder.setUpdatePolicy(ImportFolder.POLICY_NEW_DOCUMENT);
		// The new policy is set only on the in-memory object, which is what crawl hands to the
		// crawler, so nothing needs storing.
		Files.writeString(file.toPath(), "three");
		// Two minutes ahead, later than the previous minute, so the file counts as changed again;
		// this time a second document is created and a stays at 2.0.
		file.setLastModified(System.currentTimeMillis() + 120000);
		Fixture.crawl(importFolder);
		Map<String, Document> docs = Fixture.documents(target);
		assertEquals(2, docs.size());
		String name = docs.keySet().stream().filter(n -> !n.equals("a.txt")).findFirst().get();
		// The new name is the base name, an underscore, eight digits, an underscore, six digits
		// and the extension.
		assertTrue(name.matches("a_\\d{8}_\\d{6}\\.txt"), name);
		assertEquals("three", Fixture.content(docs.get(name)));
		assertEquals("2.0", Fixture.reload(a).getVersion());
	}

	@Test
	void importedFilesAreDeletedWhenAsked() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		// With delImport 1 the source file is removed after import, while its content survives in
		// the store.
		importFolder.setDelImport(1);
		File file = Fixture.file(importFolder, "a.txt", "alpha");
		Fixture.crawl(importFolder);
		assertFalse(file.exists());
		assertEquals("alpha", Fixture.content(Fixture.documents(Fixture.folder(importFolder, "")).get("a.txt")));
	}

	@Test
	void cacheSkipsUnchangedFiles() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		Fixture.file(importFolder, "a.txt", "alpha");
		Fixture.crawl(importFolder);
		Folder target = Fixture.folder(importFolder, "");
		// Deleting the document does not touch the cache, so the next crawl still skips the
		// unchanged file; only after deleteCache is it imported again.
		Context.get().getBean(DocumentDAO.class).delete(Fixture.documents(target).get("a.txt").getId());

		Fixture.crawl(importFolder);
		assertTrue(Fixture.documents(target).isEmpty());

		Context.get().getBean(ImportFolderCacheManager.class).deleteCache(importFolder.getId());
		Fixture.crawl(importFolder);
		assertEquals(Set.of("a.txt"), Fixture.documents(target).keySet());
	}

	@Test
	void lockedDocumentIsAnError() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		// A document named a.txt with status 1 already sits in the target, so importing a.txt
		// fails. The error counter grows by one, and one error event names that document with a
		// comment mentioning the lock. Its content stays "stored".
		Document locked = Fixture.document(Fixture.folder(importFolder, ""), "a.txt", 1);
		Fixture.file(importFolder, "a.txt", "alpha");
		ImportFolderCrawler crawler = Context.get().getBean(ImportFolderCrawler.class);
		// The crawler bean is shared by all tests, so the error count is compared as a difference.
		long errors = crawler.getErrors();
		Fixture.crawl(importFolder);

		assertEquals(errors + 1, crawler.getErrors());
		List<ImportFolderHistory> histories = Fixture.histories(importFolder, "event.importfolder.error");
		assertEquals(1, histories.size());
		assertEquals(locked.getId(), histories.get(0).getDocId());
		assertTrue(histories.get(0).getComment().contains("locked"), histories.get(0).getComment());
		assertEquals("stored", Fixture.content(Fixture.reload(locked)));

		// nor is a cached file checked in that changed while its document is locked
		File file = Fixture.file(importFolder, "b.txt", "beta");
		Fixture.crawl(importFolder);
		Document b = Fixture.documents(Fixture.folder(importFolder, "")).get("b.txt");
		// b is locked after it was imported and cached, and then its source changes; the next
		// crawl must still leave the stored content "beta".
		b.setStatus(1);
		Context.get().getBean(DocumentDAO.class).store(b);
		Files.writeString(file.toPath(), "changed");
		file.setLastModified(System.currentTimeMillis() + 60000);
		Fixture.crawl(importFolder);
		assertEquals("beta", Fixture.content(Fixture.reload(b)));
	}
}
