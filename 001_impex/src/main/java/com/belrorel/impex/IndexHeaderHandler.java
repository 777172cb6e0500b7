/*
 * Reads only the count, type, program version and archive version attributes of the impex root tag
 * and skips all document content, so no entries are built.
 */
package com.belrorel.impex;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Specific handler that only reads the header of the index
 */
public class IndexHeaderHandler extends IndexHandler {
	/**
	 * The type is kept here instead of on the archive: default gives 0 and any other value 1, with
	 * case ignored, unlike in IndexHandler.
	 */
	protected int type;

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// The parent is not called, so no IndexVersion is created and the archive receives no
		// header values.
		if (localname.equalsIgnoreCase("impex") && attributes.getLength() != 0)
			readHeaderAttributes(attributes);
	}

	private void readHeaderAttributes(Attributes attributes) {
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {

			if (attributes.getQName(i).equals("count"))
				count = Long.parseLong(attributes.getValue(i));

			if (attributes.getQName(i).equals("type"))
				type = attributes.getValue(i).equalsIgnoreCase("default") ? 0 : 1;

			if (attributes.getQName(i).equals("programversion"))
				programVersion = attributes.getValue(i);

			if (attributes.getQName(i).equals("archiveversion"))
				archiveVersion = attributes.getValue(i);

		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		// only the header attributes are of interest, element contents are ignored
	}

	public int getType() {
		return type;
	}
}
