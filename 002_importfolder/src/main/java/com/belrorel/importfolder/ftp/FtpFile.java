/*
 * Carries a remote entry's full path next to the FTPFile from a listing, so FTPHelper can pass
 * entries through its untyped API and still reach both. Every inherited accessor and mutator
 * forwards to the wrapped instance, leaving the superclass's own fields unused.
 */
package com.belrorel.importfolder.ftp;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Wrapper for FTPFile in order to add some utility methods
 * 
 */
public class FtpFile extends FTPFile {

	private static final long serialVersionUID = 1L;

	private String path;

	/**
	 * Null for the import root and index files built by FTPHelper. Then only getPath and
	 * getWrappedFile work, because every forwarded method dereferences it.
	 */
	private FTPFile wrappedFile;

	public FtpFile(String path, FTPFile wrappedFile) {
		this.path = path;
		this.wrappedFile = wrappedFile;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality follows the wrapped file only, so wrappers around one FTPFile are equal even
		// with different paths.
		return obj instanceof FtpFile && wrappedFile.equals(((FtpFile) obj).wrappedFile);
	}

	@Override
	public String getGroup() {
		return wrappedFile.getGroup();
	}

	@Override
	public int getHardLinkCount() {
		return wrappedFile.getHardLinkCount();
	}

	@Override
	public String getLink() {
		return wrappedFile.getLink();
	}

	@Override
	public String getName() {
		return wrappedFile.getName();
	}

	@Override
	public String getRawListing() {
		return wrappedFile.getRawListing();
	}

	@Override
	public long getSize() {
		return wrappedFile.getSize();
	}

	@Override
	public Calendar getTimestamp() {
		return wrappedFile.getTimestamp();
	}

	@Override
	public int getType() {
		return wrappedFile.getType();
	}

	@Override
	public String getUser() {
		return wrappedFile.getUser();
	}

	@Override
	public boolean hasPermission(int access, int permission) {
		return wrappedFile.hasPermission(access, permission);
	}

	@Override
	public int hashCode() {
		// Hashes the wrapped file to stay consistent with equals, and the path plays no part.
		return wrappedFile.hashCode();
	}

	@Override
	public boolean isDirectory() {
		return wrappedFile.isDirectory();
	}

	@Override
	public boolean isFile() {
		return wrappedFile.isFile();
	}

	@Override
	public boolean isSymbolicLink() {
		return wrappedFile.isSymbolicLink();
	}

	@Override
	public boolean isUnknown() {
		return wrappedFile.isUnknown();
	}

	@Override
	public boolean isValid() {
		return wrappedFile.isValid();
	}

	@Override
	public void setGroup(String group) {
		wrappedFile.setGroup(group);
	}

	@Override
	public void setHardLinkCount(int links) {
		wrappedFile.setHardLinkCount(links);
	}

	@Override
	public void setLink(String link) {
		wrappedFile.setLink(link);
	}

	/**
	 * Renaming changes only the wrapped name, and path keeps the old name.
	 */
	@Override
	public void setName(String name) {
		wrappedFile.setName(name);
	}

	@Override
	public void setPermission(int access, int permission, boolean value) {
		wrappedFile.setPermission(access, permission, value);
	}

	@Override
	public void setRawListing(String rawListing) {
		wrappedFile.setRawListing(rawListing);
	}

	@Override
	public void setSize(long size) {
		wrappedFile.setSize(size);
	}

	@Override
	public void setTimestamp(Calendar date) {
		wrappedFile.setTimestamp(date);
	}

	@Override
	public void setType(int type) {
		wrappedFile.setType(type);
	}

	@Override
	public void setUser(String user) {
		wrappedFile.setUser(user);
	}

	@Override
	public String toFormattedString() {
		return wrappedFile.toFormattedString();
	}

	@Override
	public String toFormattedString(String timezone) {
		return wrappedFile.toFormattedString(timezone);
	}

	@Override
	public String toString() {
		return wrappedFile.toString();
	}

	/**
	 * This is the full remote path including the import folder, while getName gives only the entry
	 * name.
	 */
	public String getPath() {
		return path;
	}

	public FTPFile getWrappedFile() {
		return wrappedFile;
	}
}
