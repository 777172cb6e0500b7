// Stand-in of the host server: a store keeping the documents' files in folders on disk.
package com.belrorel.core.store;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.util.config.ContextProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;

public class FSStorer implements Storer {

	@Resource(name = "ContextProperties")
	private ContextProperties config;

	@Resource(name = "DocumentDAO")
	private DocumentDAO documentDao;

	@Override
	public String getResourceName(long docId, String fileVersion, String suffix) {
		String version = fileVersion;
		if (version == null)
			try {
				Document document = documentDao.findById(docId);
				version = document.getFileVersion();
			} catch (Exception e) {
				throw new IllegalArgumentException("Unknown document " + docId, e);
			}
		return suffix != null ? version + "-" + suffix : version;
	}

	@Override
	public InputStream getStream(long docId, String resource) throws IOException {
		return new FileInputStream(getFile(docId, resource));
	}

	@Override
	public void store(File file, long docId, String resource) throws IOException {
		FileUtils.copyFile(file, getFile(docId, resource));
	}

	private File getFile(long docId, String resource) {
		return new File(new File(config.getProperty("store.dir"), Long.toString(docId)), resource);
	}
}
