/*
 * Collects the versions built while parsing an import file and stores them in the shared Database
 * in groups of 100. The remainder is flushed when the closing impex element is reached, so 250
 * documents give inserts of 100, 100 and 50.
 */
package com.belrorel.impex.application;

import com.belrorel.core.document.Version;
import com.belrorel.impex.IndexHandler;
import com.belrorel.impex.IndexVersion;

import java.util.ArrayList;
import java.util.Collection;

public class DatabaseHandler extends IndexHandler {

	// Base collection used to group documents
	private Collection<Version> buff = new ArrayList<Version>();

	private static final int BATCH_SIZE = 100;

	@Override
	protected void endDocumentElement() {
		buff.add((IndexVersion) currentDocument);
		if (buff.size() >= BATCH_SIZE) {
			Database.getInstance().insert(buff);
			buff.clear();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		super.endElement(uri, localName, name);
		if ("impex".equals(localName)) {
			Database.getInstance().insert(buff);
			buff.clear();
		}
	}
}
