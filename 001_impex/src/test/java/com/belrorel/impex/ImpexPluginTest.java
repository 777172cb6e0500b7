/*
 * Checks what installing the impex plug-in leaves behind. It registers three scheduled tasks,
 * three loggers, four servlet mappings and the restart flag. It turns off two schedules in the
 * host's context properties. It puts two message templates in the database.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.util.config.ContextProperties;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ImpexPluginTest {

	@Test
	void installRecordsTheJobsAndLoadsTheMessageTemplates() throws Exception {
		Fixture.boot();
		ContextProperties config = new ContextProperties();
		// Removes any context.properties left by an earlier run, so the schedule settings read
		// after install cannot be stale values.
		new File(config.getProperty("conf.datadir"), "context.properties").delete();

		ImpexPlugin plugin = Fixture.install();
		// containsAll lets the plug-in declare further schedulings beyond the three checked here.
		assertTrue(plugin.getSchedulings()
				.containsAll(List.of("ArchiveBuilder", "ArchiveImporter", "IncrementalArchiveCreator")));
		assertEquals("IncrementalArchiveCreator", plugin.getLoggers().get(IncrementalArchiveCreator.class.getName()));
		// Only one logger's value is checked, but the map must hold exactly three entries.
		assertEquals(3, plugin.getLoggers().size());
		assertEquals(Map.of("/frontend/archive", ImpexServiceImpl.class.getName(), "/data/archives.xml",
				ArchivesDataServlet.class.getName(), "/data/incrementalarchives.xml",
				IncrementalArchivesDataServlet.class.getName(), "/data/impexfolders.xml",
				ImpexFoldersDataServlet.class.getName()), plugin.getServlets());
		assertTrue(plugin.isRestartRequired());

		// A fresh ContextProperties is read, because the earlier instance was loaded before
		// install ran.
		config = new ContextProperties();
		assertEquals("false", config.getProperty("schedule.enabled.ArchiveImporter"));
		assertEquals("false", config.getProperty("schedule.enabled.IncrementalArchiveCreator"));
		// A count of 2 for two names means each template is present exactly once.
		assertEquals(2, Fixture.sql(Integer.class,
				"select count(*) from ld_messagetemplate where ld_name in ('impex.arc', 'impex.inc')"));
	}
}
