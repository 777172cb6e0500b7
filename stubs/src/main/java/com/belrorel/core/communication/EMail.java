// Stand-in of the host server: an e-mail message.
package com.belrorel.core.communication;

import java.util.HashSet;
import java.util.Set;

public class EMail extends Message {

	private static final long serialVersionUID = 1L;

	private int html;

	private long accountId;

	private Set<Recipient> recipients = new HashSet<>();

	private String folder;

	private String username;

	public void setHtml(int html) {
		this.html = html;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void addRecipient(Recipient recipient) {
		recipients.add(recipient);
	}

	public Set<Recipient> getRecipients() {
		return recipients;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
