/*
 * Writes the index of a status 1 archive of two documents and checks the CSV header and an
 * attribute value. It then reads index.xml back through Index and IndexHandler and compares each
 * version's fields with the documents that were stored.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Template;
import com.belrorel.util.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndexTest {

	@BeforeAll
	static void boot() throws Exception {
		Fixture.boot();
	}

	@Test
	void writtenIndexReadsBack() throws Exception {
		// A fixed folder path, because the disk and folder paths asserted below are built from it.
		Folder folder = Fixture.folder("Default/index");
		Template template = Fixture.template(Fixture.unique("tpl"));
		Document a = Fixture.document(folder, "a.txt", "alpha", template);
		// A file name with an ampersand and spaces must come back unchanged from the written XML.
		Document b = Fixture.document(folder, "b & c.txt", "beta", null);
		Archive archive = Fixture.archive(1, a, b);

		ArchiveManager manager = Context.get().getBean(ArchiveManager.class);
		manager.writeIndex(archive);
		File dir = manager.getArchiveDirectory(archive);
		assertTrue(new File(dir, "index.csv").exists());
		String csv = Files.readString(new File(dir, "index.csv").toPath());
		// The CSV begins with a semicolon-separated header starting with id, customid and
		// filename.
		assertTrue(csv.startsWith("id;customid;filename"), csv);
		assertTrue(csv.contains("INV-a.txt"), csv);

		IndexHandler handler = new IndexHandler();
		Index index = new Index(new File(dir, "index.xml"), handler);
		assertEquals(2, index.getCount());
		assertEquals(archive.getName(), index.getArchive().getName());
		assertEquals(archive.getId(), index.getArchive().getId());
		assertEquals(0, index.getArchive().getType());

		Map<String, IndexVersion> read = new HashMap<>();
		for (Version version : index.getArchive().getEntries())
			read.put(version.getFileName(), (IndexVersion) version);
		IndexVersion readA = read.get("a.txt");
		assertEquals(a.getId(), readA.getDocId());
		assertEquals(a.getCustomId(), readA.getCustomId());
		// The disk path is "docs/" plus the folder path without its leading slash plus the file
		// name. getPath keeps the leading slash.
		assertEquals("docs/Default/index/a.txt", readA.getDiskPath());
		assertEquals("/Default/index", readA.getPath());
		assertEquals(template.getName(), readA.getTemplateName());
		assertEquals("INV-a.txt", readA.getAttribute("invoice").getStringValue());
		// A freshly created document's only version reads back as "1.0".
		assertEquals("1.0", readA.getVersion());
		assertEquals(a.getDigest(), readA.getDigest());
		assertEquals(b.getCustomId(), read.get("b & c.txt").getCustomId());
	}
}
