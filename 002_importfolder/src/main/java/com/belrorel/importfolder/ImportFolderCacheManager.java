package com.belrorel.importfolder;

import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages one or more instances of ImportFolderCache
 */
public class ImportFolderCacheManager {
	protected static Logger log = LoggerFactory.getLogger(ImportFolderCacheManager.class);

	/**
	 * Gets the cache for a single import folder
	 * 
	 * @param importFolderId the id of the import folder
	 * 
	 * @return the cache related to the specified import folder
	 */
	public ImportFolderCache getCache(long importFolderId) {
		// Each call returns a fresh instance, so callers never share loaded folder entries.
		File root = new File(getCacheDirectory(), importFolderId + "");
		return new ImportFolderCache(root);
	}

	public void deleteCache(long importFolderId) {
		File root = new File(getCacheDirectory(), importFolderId + "");
		// Constructing the cache recreates a missing root just before it is deleted.
		ImportFolderCache cache = new ImportFolderCache(root);
		cache.empty();
	}

	protected File getCacheDirectory() {
		File file = new File("cache");
		try {
			BelroRelPlugin importFolderPlugin = (BelroRelPlugin) PluginRegistry.getInstance().getManager()
					.getPlugin("belrorel-importfolder");
			file = importFolderPlugin.resolveDataPath("cache");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		if (!file.exists())
			file.mkdir();
		return file;
	}
}
