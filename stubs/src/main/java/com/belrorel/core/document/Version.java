// Stand-in of the host server: a stored version of a document.
package com.belrorel.core.document;

public class Version extends AbstractDocument {

	private static final long serialVersionUID = 1L;

	private long docId;

	private long folderId;

	public long getDocId() {
		return docId;
	}

	public void setDocId(long docId) {
		this.docId = docId;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}
}
