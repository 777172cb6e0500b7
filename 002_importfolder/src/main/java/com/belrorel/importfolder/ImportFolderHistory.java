package com.belrorel.importfolder;

import com.belrorel.core.document.DocumentHistory;

/**
 * An event of an import folder: a file imported, updated or in error
 */
public class ImportFolderHistory extends DocumentHistory {

	private static final long serialVersionUID = 1L;

	private long importFolderId;

	private String filename;

	private long fileSize;

	private String color;

	private Long folderId;

	/**
	 * The folder and the name of the source file
	 */
	private String pathOld;

	private String filenameOld;

	/**
	 * 1 until the event has been seen
	 */
	private int isNew = 1;

	public void setImportFolderId(long importFolderId) {
		this.importFolderId = importFolderId;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public void setPathOld(String pathOld) {
		this.pathOld = pathOld;
	}

	public void setFilenameOld(String filenameOld) {
		this.filenameOld = filenameOld;
	}
}
