// Stand-in of the host server: the store of the documents' files.
package com.belrorel.core.store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface Storer {

	/**
	 * The name of a document's file resource; a null fileVersion means the current one
	 */
	String getResourceName(long docId, String fileVersion, String suffix);

	InputStream getStream(long docId, String resource) throws IOException;

	void store(File file, long docId, String resource) throws IOException;
}
