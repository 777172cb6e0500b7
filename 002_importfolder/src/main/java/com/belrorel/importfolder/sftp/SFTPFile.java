/*
 * Pairs a caller-given path with one JSch listing entry and reads name, size, type and
 * modification time from that entry's attributes on each call, with no copies kept.
 */
package com.belrorel.importfolder.sftp;

import com.jcraft.jsch.ChannelSftp;

import java.util.Date;

/**
 * A bean that represents the properties of a SFTP file
 *
 */
public class SFTPFile {
	private String path;
	private ChannelSftp.LsEntry wrappedEntry;

	public SFTPFile(String path, ChannelSftp.LsEntry wrappedEntry) {
		this.path = path;
		this.wrappedEntry = wrappedEntry;
	}

	public String getPath() {
		return path;
	}

	public ChannelSftp.LsEntry getWrappedEntry() {
		return wrappedEntry;
	}

	public boolean isDirectory() {
		return wrappedEntry.getAttrs().isDir();
	}

	public String getName() {
		return wrappedEntry.getFilename();
	}

	public long getSize() {
		return wrappedEntry.getAttrs().getSize();
	}

	public Date getLastModified() {
		// getMTime is in seconds; multiplying by the long 1000L widens before multiplying, so
		// 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow.
		return new Date(wrappedEntry.getAttrs().getMTime() * 1000L);
	}
}
