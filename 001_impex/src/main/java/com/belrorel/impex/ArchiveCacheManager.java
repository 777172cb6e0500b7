package com.belrorel.impex;

import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that takes care of managing the cache files of the archives.
 */
public class ArchiveCacheManager {
	
	protected static Logger log = LoggerFactory.getLogger(ArchiveCacheManager.class);
	
	/**
	 * Retrieves the cache for a specific archive
	 * 
	 * @param archive The target archive
	 * 
	 * @return The requested cache
	 */
	public ArchiveCache getCache(Archive archive) throws IOException {
		// One file per archive, e.g. id 42 maps to cache-42.txt. Constructing the cache creates
		// the file if missing.
		File cacheFile = new File(getCacheDirectory(), "cache-" + archive.getId() + ".txt");
		return new ArchiveCache(cacheFile);
	}
	
	/**
	 * Deletes the cache file for a specific archive
	 * 
	 * @param archive The target archive
	 */
	public void deleteCache(Archive archive) throws IOException {
		File cacheFile = new File(getCacheDirectory(), "cache-" + archive.getId() + ".txt");
		if (cacheFile.exists()) {
			FileUtils.forceDelete(cacheFile);
		}
	}
	
	/**
	 * Resolves the plugin's "cache" data directory. If that fails, the error is logged and new
	 * File(".") is returned, the working directory. mkdir creates only the last directory level.
	 */
	private File getCacheDirectory() {
		File file = new File(".");
		try {
			BelroRelPlugin impexPlugin = (BelroRelPlugin) PluginRegistry.getInstance().getManager()
					.getPlugin("belrorel-impex");
			file = impexPlugin.resolveDataPath("cache");
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return file;
	}
}
