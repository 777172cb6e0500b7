/*
 * Read-only view of one SMB entry that pairs the given path and name with its FileAllInformation
 * record; size, directory flag and dates are not stored but read from that record on each call.
 */
package com.belrorel.importfolder.smb3;

import com.hierynomus.msfscc.fileinformation.FileAllInformation;

import java.util.Date;

public class SMB3File {

	private String name;

	private String path;

	private FileAllInformation wrappedEntry;

	public SMB3File(String path, String name, FileAllInformation wrappedEntry) {
		super();
		this.path = path;
		this.name = name;
		this.wrappedEntry = wrappedEntry;
	}

	public String getPath() {
		return path;
	}

	public FileAllInformation getWrappedEntry() {
		return wrappedEntry;
	}

	public boolean isDirectory() {
		return wrappedEntry.getStandardInformation().isDirectory();
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		// Size is the end-of-file position from the standard information.
		return wrappedEntry.getStandardInformation().getEndOfFile();
	}

	public Date getLastModified() {
		return wrappedEntry.getBasicInformation().getChangeTime().toDate();
	}

	public Date getCreation() {
		return wrappedEntry.getBasicInformation().getCreationTime().toDate();
	}
}
