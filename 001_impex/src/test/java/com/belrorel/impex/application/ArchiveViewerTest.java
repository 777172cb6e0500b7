/*
 * Builds a status 1 archive of two documents, writes its index, and loads it into the viewer's
 * Database the way opening it does. The tests drive SearchPanel through its own buttons and combo
 * boxes and read the results from Database. The anonymous viewer records the panel it is asked to
 * show instead of showing a frame. All state is static and shared between tests, and load restores
 * it after the test that inserts extra rows.
 */
package com.belrorel.impex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.enterprise.search.Criterion;
import com.belrorel.impex.Archive;
import com.belrorel.impex.ArchiveManager;
import com.belrorel.impex.ArchiveVerifier;
import com.belrorel.impex.Fixture;
import com.belrorel.impex.IndexVersion;
import com.belrorel.util.Context;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Opens an exported archive folder the way ArchiveViewer.open does once the folder is chosen, and
 * searches it through the search panel without showing a frame
 */
class ArchiveViewerTest {

	static Archive archive;

	static Document a;

	static Document b;

	/**
	 * The last panel handed to the viewer. search sets it to null before each press.
	 */
	static JPanel shown;

	/**
	 * Overrides showContentPanel so results are captured without any window.
	 */
	static ArchiveViewer viewer = new ArchiveViewer() {
		@Override
		public void showContentPanel(JPanel panel) {
			shown = panel;
		}
	};

	@BeforeAll
	static void open() throws Exception {
		Fixture.boot();
		Folder folder = Fixture.folder("Default/viewer");
		Template template = Fixture.template(Fixture.unique("tpl"));
		a = Fixture.document(folder, "a.txt", "alpha", template);
		b = Fixture.document(folder, "b.txt", "beta", null);
		archive = Fixture.archive(1, a, b);
		ArchiveManager manager = Context.get().getBean(ArchiveManager.class);
		manager.writeIndex(archive);
		// The archive directory is set before load, which reads it.
		ArchiveViewer.setArchiveDir(manager.getArchiveDirectory(archive));
		load();
	}

	/**
	 * The calls of open and initVerifier after the chooser
	 */
	static void load() throws Exception {
		Database database = Database.getInstance();
		database.createSchema();
		// The index comes from an ArchiveVerifier built on the archive directory with a
		// DatabaseHandler.
		ArchiveViewer.setIndex(ArchiveVerifier.getInstance(ArchiveViewer.getArchiveDir(), new DatabaseHandler()).getIndex());
		// A search with an empty clause fills the results that openedArchiveIsInTheDatabase reads.
		database.search("");
		database.collectTemplates();
		database.collectLanguages();
		// Clearing the search panel makes the next getInstance build a fresh one.
		SearchPanel.clean();
	}

	@Test
	void openedArchiveIsInTheDatabase() {
		assertEquals(archive.getName(), ArchiveViewer.getIndex().getArchive().getName());
		assertEquals(2, Database.getInstance().countDocuments());
		// Results come in the order a, b.
		assertEquals(List.of(a.getId(), b.getId()), ids());
		IndexVersion readA = Database.getInstance().getResults().get(0);
		assertEquals("docs/Default/viewer/a.txt", readA.getDiskPath());
		assertEquals("INV-a.txt", readA.getAttribute("invoice").getStringValue());
		// Templates are keyed by name and keep their attributes, here invoice.
		assertTrue(Database.getInstance().getTemplates().get(readA.getTemplateName()).getAttributes().containsKey("invoice"));
	}

	@Test
	void searchOnStandardFields() {
		SearchPanel panel = panel(1);
		SearchLine line = find(panel.getLinesPanel(), SearchLine.class).get(0);
		// a new line searches on the id with equals
		line.getCriterion().setStringValue(Long.toString(b.getId()));
		assertEquals(List.of(b.getId()), search(panel));
		assertInstanceOf(BrowsePanel.class, shown);
		// b was created after a and is expected to have the larger id.
		choose(line, "id", "greaterthan", Long.toString(a.getId()));
		assertEquals(List.of(b.getId()), search(panel));

		button(panel, "Add").doClick(0);
		List<SearchLine> lines = find(panel.getLinesPanel(), SearchLine.class);
		// "B." matches "b.txt", so contains ignores case here.
		choose(lines.get(1), "fileName", "contains", "B.");
		select(lines.get(1).getCompositionComboBox(), "and");
		assertEquals(List.of(b.getId()), search(panel));
		// the date has fewer operators than the id; the other line keeps its own
		choose(lines.get(0), "date", "greaterthan", "2000-01-01");
		assertEquals(List.of(b.getId()), search(panel));
		choose(lines.get(0), "date", "lessthan", "2999-01-01");
		assertEquals(List.of(b.getId()), search(panel));
	}

	@Test
	void searchOnTemplateAttribute() {
		SearchPanel panel = panel(0);
		// The first combo box of the panel is the template chooser.
		select(find(panel, JComboBox.class).get(0), a.getTemplate().getName());
		button(panel, "Add").doClick(0);
		button(panel, "Add").doClick(0);
		// the first line is left blank and does not count
		List<SearchLine> lines = find(panel.getLinesPanel(), SearchLine.class);
		// A blank value line is left out of the search.
		choose(lines.get(0), "invoice type:0", "equals", "");
		// "inv-a.TXT" matches "INV-a.txt", so equals on this attribute ignores case.
		choose(lines.get(1), "invoice type:0", "equals", "inv-a.TXT");
		select(lines.get(1).getCompositionComboBox(), "and");
		assertEquals(List.of(a.getId()), search(panel));

		// no template: its attribute's line goes, and so does the template's criterion
		select(find(panel, JComboBox.class).get(0), "");
		assertEquals(List.of(a.getId(), b.getId()), search(panel));
	}

	@Test
	void numberAttributesReadBackWithTheirValues() throws Exception {
		List<Version> versions = new ArrayList<>();
		// Counts 5, null, 0 and -3 go to doc ids -1, -2, -3 and -4, since the id is -1 minus the
		// list size. The search by A.ld_id < 0 in descending order reads them back in the same
		// order.
		for (Long count : Arrays.asList(5L, null, 0L, -3L)) {
			IndexVersion version = new IndexVersion();
			version.setDocId(-1 - versions.size());
			version.setDate(new Date());
			version.setCreation(new Date());
			Attribute attribute = new Attribute();
			attribute.setType(Attribute.TYPE_INT);
			attribute.setIntValue(count);
			version.setAttribute("count", attribute);
			versions.add(version);
		}
		// the last also has a double attribute and a string attribute with no value
		Attribute rate = new Attribute();
		rate.setType(Attribute.TYPE_DOUBLE);
		rate.setDoubleValue(-1.5);
		versions.get(3).setAttribute("rate", rate);
		// A string attribute without any value must not break the insert.
		versions.get(3).setAttribute("note", new Attribute());
		try {
			Database.getInstance().insert(versions);
			List<IndexVersion> read = Database.getInstance().search("where A.ld_id < 0 order by A.ld_id desc");
			assertEquals(4, read.size());
			assertEquals(5L, read.get(0).getAttribute("count").getIntValue());
			assertNull(read.get(1).getAttribute("count").getIntValue());
			assertEquals(0L, read.get(2).getAttribute("count").getIntValue());
			assertEquals(-3L, read.get(3).getAttribute("count").getIntValue());
			assertEquals(-1.5, read.get(3).getAttribute("rate").getDoubleValue());
		} finally {
			// load runs again whatever the outcome, reloading the archive's index as after
			// opening.
			load();
		}
	}

	@Test
	void nonNumericIdIsReported() {
		SearchPanel panel = panel(1);
		Criterion criterion = find(panel.getLinesPanel(), SearchLine.class).get(0).getCriterion();
		criterion.setStringValue("abc");
		// checkCriterion collects its messages into getSearchErrors, each ending with a newline.
		panel.checkCriterion(criterion);
		assertEquals("The value of ID is not a valid integer number\n", panel.getSearchErrors());
	}

	/**
	 * A new search panel with the given number of lines
	 */
	static SearchPanel panel(int lines) {
		SearchPanel.clean();
		SearchPanel panel = SearchPanel.getInstance(viewer);
		for (int i = 0; i < lines; i++)
			button(panel, "Add").doClick(0);
		return panel;
	}

	/**
	 * Presses Search and gives the ids of the documents found
	 */
	static List<Long> search(SearchPanel panel) {
		// Cleared so that a panel from an earlier search cannot satisfy a later assertion.
		shown = null;
		button(panel, "Search").doClick(0);
		// Any search error fails the test before the ids are read.
		assertEquals("", panel.getSearchErrors());
		return ids();
	}

	/**
	 * Picks the field and the operator of a line as a user does, then types the value
	 */
	static void choose(SearchLine line, String field, String operator, String value) {
		// The field is chosen before the operator, because the operator list depends on the field.
		select(line.getFieldComboBox(), field);
		select(line.getOperatorComboBox(), operator);
		line.getCriterion().setStringValue(value);
	}

	static void select(JComboBox<?> box, String value) {
		// Matches on each Item's value. With no match the selection stays as it was, and with
		// several the last one wins.
		for (int i = 0; i < box.getItemCount(); i++)
			if (((Item) box.getItemAt(i)).getValue().equals(value))
				box.setSelectedIndex(i);
	}

	static AbstractButton button(Container container, String text) {
		// The first button with exactly this text. get throws NoSuchElementException when there is
		// none.
		return find(container, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst()
				.get();
	}

	static <T> List<T> find(Container container, Class<T> type) {
		// Depth-first in component order. A matching container is returned without searching
		// inside it.
		return Arrays.stream(container.getComponents()).flatMap(
				(Component child) -> type.isInstance(child) ? List.of(type.cast(child)).stream()
						: child instanceof Container ? find((Container) child, type).stream() : List.<T>of().stream())
				.collect(Collectors.toList());
	}

	static List<Long> ids() {
		// Document ids in the order of the current results.
		return Database.getInstance().getResults().stream().map(IndexVersion::getDocId).collect(Collectors.toList());
	}
}
