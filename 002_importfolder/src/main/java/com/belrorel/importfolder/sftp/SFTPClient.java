/*
 * Wraps one JSch ChannelSftp and forwards nearly every call to it unchanged, so callers work
 * against this class rather than the channel itself. The session and generic channel passed in are
 * kept only so that logout can close them along with the SFTP channel. Only ls(String) and logout
 * add behavior of their own, by logging at info level, and retrieveFile is a named shortcut for
 * get into a stream. Equality, hashing and toString all follow the wrapped channel.
 */
package com.belrorel.importfolder.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.SftpStatVFS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around ChannelSFTP class
 *
 */
public class SFTPClient {

	/**
	 * Shared by all instances and protected, so subclasses log under this class's name.
	 */
	protected static Logger log = LoggerFactory.getLogger(SFTPClient.class);

	/**
	 * Used only by logout; getSession does not return this field but asks channelSftp for its
	 * session.
	 */
	private Session session = null;
	/**
	 * Used only by logout, which disconnects it after the session.
	 */
	private Channel channel = null;
	/**
	 * Target of every delegating method, so it must be non-null for them to work; only logout
	 * checks it for null.
	 */
	private ChannelSftp channelSftp = null;

	/**
	 * Stores the three handles as given, without connecting or checking them; whether the channel
	 * is already open is up to the caller, who can also call connect() afterwards.
	 */
	public SFTPClient(Session session, Channel channel, ChannelSftp channelSftp) {

		this.session = session;
		this.channel = channel;
		this.channelSftp = channelSftp;
	}

	/**
	 * Calls channelSftp's _put directly rather than one of its put overloads; mode is one of the
	 * ChannelSftp transfer modes such as OVERWRITE, RESUME or APPEND.
	 */
	public void pput(InputStream src, String dst, SftpProgressMonitor monitor, int mode) throws SftpException {
		channelSftp._put(src, dst, monitor, mode);
	}

	public void cd(String path) throws SftpException {
		channelSftp.cd(path);
	}

	public void chgrp(int gid, String path) throws SftpException {
		channelSftp.chgrp(gid, path);
	}

	public void chmod(int permissions, String path) throws SftpException {
		channelSftp.chmod(permissions, path);
	}

	public void chown(int uid, String path) throws SftpException {
		channelSftp.chown(uid, path);
	}

	/**
	 * Connects only the SFTP channel, so the session must already be connected for this to
	 * succeed.
	 */
	public void connect() throws JSchException {
		channelSftp.connect();
	}

	/**
	 * The timeout is passed straight to JSch's channel connect, which takes it in milliseconds.
	 */
	public void connect(int timeout) throws JSchException {
		channelSftp.connect(timeout);
	}

	/**
	 * Closes only the SFTP channel and leaves the session open; logout closes the session as well.
	 */
	public void disconnect() {
		channelSftp.disconnect();
	}

	@Override
	public boolean equals(Object obj) {
		// Two wrappers are equal when their wrapped channels are equal, which matches hashCode
		// below, so two wrappers of one channel count as a single entry in a hash set.
		return obj instanceof SFTPClient && channelSftp.equals(((SFTPClient) obj).channelSftp);
	}

	public void exit() {
		channelSftp.exit();
	}

	public InputStream get(String src, int mode) throws SftpException {
		return channelSftp.get(src, mode);
	}

	/**
	 * skip is a byte offset into the remote file at which copying to dst starts.
	 */
	public void get(String src, OutputStream dst, SftpProgressMonitor monitor, int mode, long skip)
			throws SftpException {
		channelSftp.get(src, dst, monitor, mode, skip);
	}

	public void get(String src, OutputStream dst, SftpProgressMonitor monitor) throws SftpException {
		channelSftp.get(src, dst, monitor);
	}

	public void get(String src, OutputStream dst) throws SftpException {
		channelSftp.get(src, dst);
	}

	public InputStream get(String src, SftpProgressMonitor monitor, int mode) throws SftpException {
		return channelSftp.get(src, monitor, mode);
	}

	/**
	 * The returned stream starts skip bytes into the remote file.
	 */
	public InputStream get(String src, SftpProgressMonitor monitor, long skip) throws SftpException {
		return channelSftp.get(src, monitor, skip);
	}

	public InputStream get(String src, SftpProgressMonitor monitor) throws SftpException {
		return channelSftp.get(src, monitor);
	}

	public void get(String src, String dst, SftpProgressMonitor monitor, int mode) throws SftpException {
		channelSftp.get(src, dst, monitor, mode);
	}

	public void get(String src, String dst, SftpProgressMonitor monitor) throws SftpException {
		channelSftp.get(src, dst, monitor);
	}

	public void get(String src, String dst) throws SftpException {
		channelSftp.get(src, dst);
	}

	public InputStream get(String src) throws SftpException {
		return channelSftp.get(src);
	}

	public int getBulkRequests() {
		return channelSftp.getBulkRequests();
	}

	public int getExitStatus() {
		return channelSftp.getExitStatus();
	}

	public InputStream getExtInputStream() throws IOException {
		return channelSftp.getExtInputStream();
	}

	public String getExtension(String key) {
		return channelSftp.getExtension(key);
	}

	public String getHome() throws SftpException {
		return channelSftp.getHome();
	}

	public int getId() {
		return channelSftp.getId();
	}

	public InputStream getInputStream() throws IOException {
		return channelSftp.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return channelSftp.getOutputStream();
	}

	public int getServerVersion() throws SftpException {
		return channelSftp.getServerVersion();
	}

	/**
	 * Read from the channel, not from the session field that logout closes.
	 */
	public Session getSession() throws JSchException {
		return channelSftp.getSession();
	}

	public void hardlink(String oldPath, String newPath) throws SftpException {
		channelSftp.hardlink(oldPath, newPath);
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals by hashing the same wrapped channel.
		return channelSftp.hashCode();
	}

	public boolean isClosed() {
		return channelSftp.isClosed();
	}

	public boolean isConnected() {
		return channelSftp.isConnected();
	}

	public boolean isEOF() {
		return channelSftp.isEOF();
	}

	public void lcd(String path) throws SftpException {
		channelSftp.lcd(path);
	}

	public String lpwd() {
		return channelSftp.lpwd();
	}

	/**
	 * Hands entries one at a time to selector instead of collecting them, and logs nothing, unlike
	 * the overload below.
	 */
	public void ls(String path, ChannelSftp.LsEntrySelector selector) throws SftpException {
		channelSftp.ls(path, selector);
	}

	/**
	 * ChannelSftp.ls returns a raw Vector, hence the unchecked conversion to LsEntry elements;
	 * every call logs the listed path at info level.
	 */
	@SuppressWarnings("unchecked")
	public Vector<ChannelSftp.LsEntry> ls(String path) throws SftpException {
		log.info("ls {}", path);
		return channelSftp.ls(path);
	}

	public SftpATTRS lstat(String path) throws SftpException {
		return channelSftp.lstat(path);
	}

	public void mkdir(String path) throws SftpException {
		channelSftp.mkdir(path);
	}

	/**
	 * mode chooses how the remote file is written, such as OVERWRITE, RESUME or APPEND.
	 */
	public void put(InputStream src, String dst, int mode) throws SftpException {
		channelSftp.put(src, dst, mode);
	}

	public void put(InputStream src, String dst, SftpProgressMonitor monitor, int mode) throws SftpException {
		channelSftp.put(src, dst, monitor, mode);
	}

	public void put(InputStream src, String dst, SftpProgressMonitor monitor) throws SftpException {
		channelSftp.put(src, dst, monitor);
	}

	public void put(InputStream src, String dst) throws SftpException {
		channelSftp.put(src, dst);
	}

	/**
	 * Returns a stream that the caller writes the upload into and must close to finish it.
	 */
	public OutputStream put(String dst, int mode) throws SftpException {
		return channelSftp.put(dst, mode);
	}

	/**
	 * skip is the byte offset in the remote file at which writing begins.
	 */
	public OutputStream put(String dst, SftpProgressMonitor monitor, int mode, long skip) throws SftpException {
		return channelSftp.put(dst, monitor, mode, skip);
	}

	public OutputStream put(String dst, SftpProgressMonitor monitor, int mode) throws SftpException {
		return channelSftp.put(dst, monitor, mode);
	}

	public void put(String src, String dst, int mode) throws SftpException {
		channelSftp.put(src, dst, mode);
	}

	public void put(String src, String dst, SftpProgressMonitor monitor, int mode) throws SftpException {
		channelSftp.put(src, dst, monitor, mode);
	}

	public void put(String src, String dst, SftpProgressMonitor monitor) throws SftpException {
		channelSftp.put(src, dst, monitor);
	}

	public void put(String src, String dst) throws SftpException {
		channelSftp.put(src, dst);
	}

	public OutputStream put(String dst) throws SftpException {
		return channelSftp.put(dst);
	}

	public String pwd() throws SftpException {
		return channelSftp.pwd();
	}

	public void quit() {
		channelSftp.quit();
	}

	public String readlink(String path) throws SftpException {
		return channelSftp.readlink(path);
	}

	public String realpath(String path) throws SftpException {
		return channelSftp.realpath(path);
	}

	public void rename(String oldPath, String newPath) throws SftpException {
		channelSftp.rename(oldPath, newPath);
	}

	public void rm(String path) throws SftpException {
		channelSftp.rm(path);
	}

	public void rmdir(String path) throws SftpException {
		channelSftp.rmdir(path);
	}

	public void run() {
		channelSftp.run();
	}

	/**
	 * Declared to throw Exception because the underlying channel's sendSignal is declared that
	 * way.
	 */
	public void sendSignal(String signal) throws Exception {
		channelSftp.sendSignal(signal);
	}

	public void setAgentForwarding(boolean enable) {
		channelSftp.setAgentForwarding(enable);
	}

	public void setBulkRequests(int bulkRequests) throws JSchException {
		channelSftp.setBulkRequests(bulkRequests);
	}

	public void setEnv(byte[] name, byte[] value) {
		channelSftp.setEnv(name, value);
	}

	public void setEnv(String name, String value) {
		channelSftp.setEnv(name, value);
	}

	public void setExtOutputStream(OutputStream out, boolean dontclose) {
		channelSftp.setExtOutputStream(out, dontclose);
	}

	public void setExtOutputStream(OutputStream out) {
		channelSftp.setExtOutputStream(out);
	}

	public void setFilenameEncoding(String encoding) throws SftpException {
		channelSftp.setFilenameEncoding(encoding);
	}

	public void setInputStream(InputStream in, boolean dontclose) {
		channelSftp.setInputStream(in, dontclose);
	}

	public void setInputStream(InputStream in) {
		channelSftp.setInputStream(in);
	}

	public void setMtime(String path, int mtime) throws SftpException {
		channelSftp.setMtime(path, mtime);
	}

	public void setOutputStream(OutputStream out, boolean dontclose) {
		channelSftp.setOutputStream(out, dontclose);
	}

	public void setOutputStream(OutputStream out) {
		channelSftp.setOutputStream(out);
	}

	public void setPty(boolean enable) {
		channelSftp.setPty(enable);
	}

	public void setPtySize(int col, int row, int wp, int hp) {
		channelSftp.setPtySize(col, row, wp, hp);
	}

	public void setPtyType(String ttype, int col, int row, int wp, int hp) {
		channelSftp.setPtyType(ttype, col, row, wp, hp);
	}

	public void setPtyType(String ttype) {
		channelSftp.setPtyType(ttype);
	}

	public void setStat(String path, SftpATTRS attrs) throws SftpException {
		channelSftp.setStat(path, attrs);
	}

	public void setTerminalMode(byte[] terminalMode) {
		channelSftp.setTerminalMode(terminalMode);
	}

	public void setXForwarding(boolean enable) {
		channelSftp.setXForwarding(enable);
	}

	public void start() throws JSchException {
		channelSftp.start();
	}

	public SftpATTRS stat(String path) throws SftpException {
		return channelSftp.stat(path);
	}

	public SftpStatVFS statVFS(String path) throws SftpException {
		return channelSftp.statVFS(path);
	}

	public void symlink(String oldPath, String newPath) throws SftpException {
		channelSftp.symlink(oldPath, newPath);
	}

	@Override
	public String toString() {
		return channelSftp.toString();
	}

	public String version() {
		return channelSftp.version();
	}
	
	/**
	 * Download a single file from the SFTP server
	 * 
	 * @param remoteFilePath path of the file on the server to be downloaded
	 * @param os output stream to receive the file's data
	 * @throws SftpException if the download fails
	 */
	public void retrieveFile(String remoteFilePath, OutputStream os) throws SftpException {
		 get(remoteFilePath, os);
	}
	
	/**
	 * Closes the session first, then the generic channel, then quits the SFTP channel, skipping
	 * any handle that is null. All three steps share one try block, so an exception from an
	 * earlier step stops the later ones; it is only logged, never rethrown.
	 */
	public void logout() {
		try {
			if (session != null) {
				session.disconnect();
			}
			if (channel != null) {
				channel.disconnect();
			}
			if (channelSftp != null) {
				channelSftp.quit();
			}
		} catch (Exception exc) {
			log.error("***   Unable to disconnect from FTP server. ***", exc);
		}
		// Logged whether or not disconnecting succeeded, since it sits outside the try block.
		log.info("***   SFTP Process Complete.   ***");
	}
}
