/*
 * Installs the import-folder plugin by registering a scheduled task named ImportFolderCrawler,
 * writing its default schedule and a history setting into the context properties, and registering
 * a logger and three servlets, one for the service and two for XML data. It then flags that a
 * restart is required.
 */
package com.belrorel.importfolder;

import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginException;

import java.io.IOException;

/**
 * The Import Folder plugin class
 */
public class ImportFolderPlugin extends BelroRelPlugin {

	@Override
	public void install() throws PluginException {
		addScheduling("ImportFolderCrawler");
		
		// A failure to write these defaults is only logged, so installation goes on and the logger
		// and servlets are still registered.
		try {
			ContextProperties pbean = new ContextProperties();
			pbean.setProperty("schedule.cron.ImportFolderCrawler", "00 00 0/5 * * ?"); 
			pbean.setProperty("schedule.length.ImportFolderCrawler", "3600"); 
			pbean.setProperty("schedule.mode.ImportFolderCrawler", "simple"); 
			pbean.setProperty("schedule.interval.ImportFolderCrawler", "1800000");
			pbean.setProperty("schedule.delay.ImportFolderCrawler", "1810000");
			pbean.setProperty("schedule.enabled.ImportFolderCrawler", "true");
			pbean.setProperty("history.importfolder.ttl", "-1");
			pbean.write();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		addLogger(ImportFolderCrawler.class.getName(), "ImportFolderCrawler");

		addServlet("ImportFolderService", ImportFolderServiceImpl.class.getName(), "/frontend/importfolders");
		
		addServlet("ImportFoldersData", ImportFoldersDataServlet.class.getName(), "/data/importfolders.xml");
		addServlet("ImportFolderHistoriesData", ImportFolderHistoriesDataServlet.class.getName(),
				"/data/importfolderhistories.xml");

		// Called last, after every registration above has been made.
		setRestartRequired();
	}

}
