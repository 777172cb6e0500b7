/*
 * Registers the impex plugin on install. After the base installation it adds three scheduled tasks
 * and writes context properties that leave the importer and the incremental creator disabled. It
 * then adds one logger per task class and four servlets with their URL paths, and marks that a
 * restart is required.
 */
package com.belrorel.impex;

import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginException;

import java.io.IOException;

/**
 * In charge of the com.belrorel.impex plugin registration.
 * 
 */
public class ImpexPlugin extends BelroRelPlugin {

	@Override
	public void install() throws PluginException {
		super.install();

		/*
		 * Register the scheduling
		 */
		addScheduling("ArchiveBuilder");
		addScheduling("ArchiveImporter");
		addScheduling("IncrementalArchiveCreator");
		// A failure while writing the properties is only logged, so installation goes on without
		// those two settings being written.
		try {
			ContextProperties pbean = new ContextProperties();
			pbean.setProperty("schedule.enabled.ArchiveImporter", "false");
			pbean.setProperty("schedule.enabled.IncrementalArchiveCreator", "false");
			pbean.write();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		/*
		 * register the specific loggers
		 */
		addLogger(ArchiveBuilder.class.getName(), "ArchiveBuilder");
		addLogger(ArchiveImporter.class.getName(), "ArchiveImporter");
		addLogger(IncrementalArchiveCreator.class.getName(), "IncrementalArchiveCreator");
		addServlet("ImpexService", ImpexServiceImpl.class.getName(), "/frontend/archive");
		addServlet("ArchivesData", ArchivesDataServlet.class.getName(), "/data/archives.xml");
		addServlet("IncrementalArchivesData", IncrementalArchivesDataServlet.class.getName(),
				"/data/incrementalarchives.xml");
		addServlet("ImpexFoldersData", ImpexFoldersDataServlet.class.getName(), "/data/impexfolders.xml");

		setRestartRequired();
	}
}
