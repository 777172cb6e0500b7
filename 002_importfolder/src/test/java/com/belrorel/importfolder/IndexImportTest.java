package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.util.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Imports driven by an index file at the root of the import folder
 */
class IndexImportTest {

	@BeforeAll
	static void boot() throws Exception {
		Fixture.boot();
	}

	@Test
	void importsThroughIndexXml() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		Document ref = Fixture.document(Fixture.folder(importFolder, ""), "ref.txt", 0);
		Document noPath = Fixture.document(Fixture.folder(importFolder, ""), "nopath.txt", 0);
		String workspacePath = Fixture.unique("Default/xml");
		String template = Fixture.unique("tpl");
		Fixture.file(importFolder, "docs/a.txt", "alpha");
		Fixture.file(importFolder, "docs/ref.txt", "new content");
		Fixture.file(importFolder, "index.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<impex count=\"4\">\n"
				+ " <document id=\"0\" customid=\"" + template + "-a\"><path>docs/a.txt</path><pathextended>"
				+ workspacePath + "</pathextended><filename>a.txt</filename><template>" + template
				+ "</template><attributes><attribute><name>invoice</name><valuetype>0</valuetype>"
				+ "<stringvalue>INV-1</stringvalue></attribute></attributes></document>\n"
				+ " <document id=\"" + noPath.getId() + "\"><filename>nopath.txt</filename></document>\n"
				+ " <document id=\"" + ref.getId() + "\" customid=\"" + template + "-ref\"><path>docs/ref.txt</path>"
				+ "<filename>ref.txt</filename></document>\n"
				+ " <document id=\"0\"><path>docs/missing.txt</path><filename>missing.txt</filename></document>\n"
				+ "</impex>\n");
		Fixture.crawl(importFolder);

		// a new document in the index's path, with a template made for the unknown name
		Document a = Fixture.documents(Fixture.folder(workspacePath)).get("a.txt");
		assertEquals("alpha", Fixture.content(a));
		assertEquals(template + "-a", a.getCustomId());
		assertEquals(template, a.getTemplate().getName());
		assertEquals("INV-1", a.getAttribute("invoice").getStringValue());
		assertTrue(a.getTemplate().getAttributes().containsKey("invoice"));

		// the referenced document gets the file as a new version
		Document updated = Fixture.reload(ref);
		assertEquals("2.0", updated.getVersion());
		assertEquals("new content", Fixture.content(updated));
		assertEquals(template + "-ref", updated.getCustomId());
		// the reference without a path gets its metadata only, not the path of the one before
		assertEquals("1.1", Fixture.reload(noPath).getVersion());

		// the entry whose file is missing is an error
		List<ImportFolderHistory> errors = Fixture.histories(importFolder, "event.importfolder.error");
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getComment().contains("missing.txt"), errors.get(0).getComment());
	}

	@Test
	void importsThroughIndexCsv() throws Exception {
		ImportFolder importFolder = Fixture.importFolder();
		Folder target = Fixture.folder(importFolder, "");
		Document ref = Fixture.document(target, "ref.txt", 0);
		Template template = new Template();
		template.setName(Fixture.unique("tpl"));
		template.getAttributes().put("invoice", new Attribute());
		Context.get().getBean(TemplateDAO.class).store(template);
		Fixture.file(importFolder, "new.txt", "new");
		Fixture.file(importFolder, "sub/unknown.txt", "unknown");
		Fixture.file(importFolder, "after.txt", "after");
		Fixture.file(importFolder, "index.csv", "id;customid;filename;template;path;invoice\n"
				+ ";" + template.getName() + "-new;new.txt;" + template.getName() + ";new.txt;INV-9\n"
				+ ";;unknown.txt;NoSuchTemplate;sub/unknown.txt;\n"
				+ ref.getId() + ";" + template.getName() + "-ref;;;gone.txt;\n"
				+ ";;missing.txt;;missing.txt;\n"
				+ ";;after.txt;;after.txt;\n");
		Fixture.crawl(importFolder);

		Map<String, Document> docs = Fixture.documents(target);
		Document created = docs.get("new.txt");
		assertEquals("new", Fixture.content(created));
		assertEquals(template.getName() + "-new", created.getCustomId());
		assertEquals(template.getId(), created.getTemplate().getId());
		assertEquals("INV-9", created.getAttribute("invoice").getStringValue());
		// an unknown template is left out
		assertNull(Fixture.documents(Fixture.folder(importFolder, "sub")).get("unknown.txt").getTemplate());
		// the referenced document without a file gets the row's metadata
		Document updated = Fixture.reload(ref);
		assertEquals(template.getName() + "-ref", updated.getCustomId());
		assertEquals("1.1", updated.getVersion());
		// the row of a missing file ends the import
		assertEquals(Set.of("new.txt", "ref.txt"), docs.keySet());
	}
}
