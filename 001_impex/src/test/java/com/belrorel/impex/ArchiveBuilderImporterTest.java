package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.task.Task;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licensed work of the builder and the importer is reached through their private steps
 */
class ArchiveBuilderImporterTest {

	private final ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);

	private final ArchiveManager manager = Context.get().getBean(ArchiveManager.class);

	private final ArchiveCacheManager cacheManager = Context.get().getBean(ArchiveCacheManager.class);

	private final ArchiveBuilder builder = Context.get().getBean(ArchiveBuilder.class);

	private final ArchiveImporter importer = Context.get().getBean(ArchiveImporter.class);

	private final DocumentDAO documentDao = Context.get().getBean(DocumentDAO.class);

	private final FolderDAO folderDao = Context.get().getBean(FolderDAO.class);

	@TempDir
	private File temp;

	private String path;

	private Template template;

	private Document a;

	private Document b;

	private Archive builtArchive;

	@BeforeAll
	static void boot() throws Exception {
		Fixture.boot();
	}

	private static void invoke(Object task, String method, Archive archive) throws Exception {
		Method step = task.getClass().getDeclaredMethod(method, Archive.class);
		step.setAccessible(true);
		try {
			step.invoke(task, archive);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/**
	 * The folder of a built, closed export archive of two documents, one of a template
	 */
	private File built() throws Exception {
		path = "/" + Fixture.unique("Default/exp");
		Folder folder = Fixture.folder(path);
		template = Fixture.template(Fixture.unique("tpl"));
		a = Fixture.document(folder, "a.txt", "alpha", template);
		b = Fixture.document(folder, "b.txt", "beta", null);
		builtArchive = Fixture.archive(1, a, b);
		// the archive holds version 1.0 of a, which is at 2.0 when the archive is built
		File changed = new File(temp, "a2.txt");
		Files.writeString(changed.toPath(), "alpha changed");
		Context.get().getBean(DocumentManager.class).checkin(a.getId(), changed, "a.txt", true, null, null);
		invoke(builder, "buildArchive", builtArchive);
		return manager.getArchiveDirectory(builtArchive);
	}

	/**
	 * An import archive holding a copy of a built archive; its documents, their folder and template
	 * were deleted since
	 */
	private Archive importable() throws Exception {
		File built = built();
		documentDao.delete(a.getId());
		documentDao.delete(b.getId());
		folderDao.delete(a.getFolder().getId());
		Context.get().getBean(TemplateDAO.class).delete(template.getId());

		Archive archive = new Archive();
		archive.setName(Fixture.unique("import"));
		archive.setMode(0);
		archive.setImportTemplate(1);
		archive.setImportCustomId(1);
		archiveDao.store(archive);
		// <conf.importdir>/<tenant>/<name>.archive.<id>
		FileUtils.copyDirectory(built, manager.getArchiveDirectory(archive));
		cacheManager.deleteCache(archive);
		importer.setErrors(0);
		return archive;
	}

	@Test
	void builtArchiveIsVerifiedAndAlterationsAreReported() throws Exception {
		File dir = built();
		assertEquals(Set.of("index.zip", "index.csv.zip", "index.html", "impex.xsd", "docs"), Set.of(dir.list()));
		assertTrue(new File(dir, "docs" + path + "/a.txt").isFile());
		assertTrue(Files.readString(new File(dir, "index.html").toPath()).contains("b.txt"));
		assertTrue(ArchiveVerifier.getInstance(dir).verify());

		File altered = new File(temp, "altered");
		FileUtils.copyDirectory(dir, altered);
		Files.writeString(new File(altered, "docs" + path + "/a.txt").toPath(), "changed");
		ArchiveVerifier verifier = ArchiveVerifier.getInstance(altered);
		assertFalse(verifier.verify());
		assertTrue(verifier.getReport().contains("Error: The file 'a.txt' has been altered"), verifier.getReport()
				.toString());

		File missing = new File(temp, "missing");
		FileUtils.copyDirectory(dir, missing);
		Files.delete(new File(missing, "docs" + path + "/b.txt").toPath());
		verifier = ArchiveVerifier.getInstance(missing);
		assertFalse(verifier.verify());
		assertTrue(verifier.getReport().contains("Error: File 'docs" + path + "/b.txt' not found"), verifier
				.getReport().toString());

		File extra = new File(temp, "extra");
		FileUtils.copyDirectory(dir, extra);
		Files.writeString(new File(extra, "docs" + path + "/c.txt").toPath(), "not in the index");
		assertFalse(ArchiveVerifier.getInstance(extra).verify());
	}

	@Test
	void interruptedCopyFailsTheBuildAndARerunCompletesIt() throws Exception {
		File file = new File(built(), "docs" + path + "/b.txt");
		Files.delete(file.toPath());
		Field errors = ArchiveBuilder.class.getDeclaredField("errors");
		errors.setAccessible(true);
		Field interrupt = Task.class.getDeclaredField("interruptRequested");
		interrupt.setAccessible(true);
		interrupt.set(builder, true);
		try {
			invoke(builder, "buildArchive", builtArchive);
			assertEquals(1L, errors.get(builder));
		} finally {
			interrupt.set(builder, false);
			errors.set(builder, 0L);
		}

		// the rerun finds index.zip and no index.xml
		invoke(builder, "buildArchive", builtArchive);
		assertEquals(0L, errors.get(builder));
		assertTrue(file.isFile());
	}

	@Test
	void importCreatesTheArchivedDocuments() throws Exception {
		Archive archive = importable();
		assertEquals(2, importer.updateSizeAndType(archive));
		assertEquals(2, archiveDao.findById(archive.getId()).getSize());
		assertEquals(0, archiveDao.findById(archive.getId()).getType());

		invoke(importer, "importArchive", archive);
		assertEquals(0, importer.getErrors());
		assertEquals(1, archiveDao.findById(archive.getId()).getStatus());
		Document imported = documentDao.findByCustomId(a.getCustomId(), 1L);
		assertNotEquals(a.getId(), imported.getId());
		assertEquals(a.getDigest(), imported.getDigest());
		assertNotEquals(a.getFolder().getId(), imported.getFolder().getId());
		assertEquals(path, folderDao.computePathExtended(imported.getFolder().getId()));
		assertNotEquals(template.getId(), imported.getTemplate().getId());
		assertEquals(template.getName(), imported.getTemplate().getName());
		assertTrue(imported.getTemplate().getAttributes().containsKey("invoice"));
		assertEquals("INV-a.txt", imported.getAttribute("invoice").getStringValue());
		assertEquals("b.txt", documentDao.findByCustomId(b.getCustomId(), 1L).getFileName());

		ArchiveCache cache = cacheManager.getCache(archive);
		cache.read();
		assertEquals(Set.of(a.getCustomId(), b.getCustomId()), cache.keySet());
	}

	@Test
	void documentInTheArchiveCacheIsSkipped() throws Exception {
		Archive archive = importable();
		ArchiveCache cache = cacheManager.getCache(archive);
		cache.put(a.getCustomId(), a.getCustomId());
		cache.append();

		invoke(importer, "importArchive", archive);
		assertNull(documentDao.findByCustomId(a.getCustomId(), 1L));
		assertNotNull(documentDao.findByCustomId(b.getCustomId(), 1L));
	}

	@Test
	void missingOrInvalidFolderIsNotImported() throws Exception {
		Archive missing = new Archive();
		missing.setName(Fixture.unique("missing"));
		missing.setMode(0);
		archiveDao.store(missing);
		assertThrows(IllegalArgumentException.class, () -> invoke(importer, "importArchive", missing));

		Archive invalid = importable();
		Files.writeString(new File(manager.getArchiveDirectory(invalid), "docs" + path + "/a.txt").toPath(), "x");
		invoke(importer, "importArchive", invalid);
		assertEquals(1, importer.getErrors());
		assertEquals(0, archiveDao.findById(invalid.getId()).getStatus());
		assertNull(documentDao.findByCustomId(b.getCustomId(), 1L));
	}

	@Test
	void runsStopAtTheLicenceCheck() throws Exception {
		Archive imported = importable();
		Archive closed = Fixture.archive(1, Fixture.document(Fixture.folder(path), "c.txt", "gamma", null));

		builder.run();
		importer.run();
		assertEquals(1, archiveDao.findById(closed.getId()).getStatus());
		assertEquals(0, manager.getArchiveDirectory(closed).list().length);
		assertEquals(0, archiveDao.findById(imported.getId()).getStatus());
		assertNull(documentDao.findByCustomId(a.getCustomId(), 1L));
	}
}
