package com.belrorel.impex;

import com.belrorel.core.document.Version;

import java.util.Date;

/**
 * A version as read from an archive index, with where its file lies in the archive
 */
public class IndexVersion extends Version {

	private static final long serialVersionUID = 1L;

	/**
	 * Path of the file relative to the archive folder
	 */
	private String diskPath;

	/**
	 * The extended path of the document's folder
	 */
	private String path;

	private String username;

	private long userId;

	private Date lastModified;

	private int indexed;

	private String folderName;

	public String getDiskPath() {
		return diskPath;
	}

	public void setDiskPath(String diskPath) {
		this.diskPath = diskPath;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * The version date is the date of the version
	 */
	public Date getVersionDate() {
		return getDate();
	}

	public void setVersionDate(Date date) {
		setDate(date);
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public void setIndexed(int indexed) {
		this.indexed = indexed;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
}
