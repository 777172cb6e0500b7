// Stand-in of the host server: its document entity.
package com.belrorel.core.document;

public class Document extends AbstractDocument {

	private static final long serialVersionUID = 1L;

	/**
	 * 1 while the document is held by an open export archive
	 */
	private int exportStatus = 0;

	private Long exportId;

	private String exportName;

	private String exportVersion;

	/**
	 * The document a shortcut points to
	 */
	private Long docRef;

	public void setExportStatus(int exportStatus) {
		this.exportStatus = exportStatus;
	}

	public void setExportId(long exportId) {
		this.exportId = exportId;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public void setExportVersion(String exportVersion) {
		this.exportVersion = exportVersion;
	}
}
