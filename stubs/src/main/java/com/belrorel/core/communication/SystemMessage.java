// Stand-in of the host server: a message shown to users inside the application.
package com.belrorel.core.communication;

import java.util.HashSet;
import java.util.Set;

public class SystemMessage extends Message {

	private static final long serialVersionUID = 1L;

	private Set<Recipient> recipients = new HashSet<>();

	private int confirmation;

	private int prio;

	private int dateScope;

	public Set<Recipient> getRecipients() {
		return recipients;
	}

	public void setRecipients(Set<Recipient> recipients) {
		this.recipients = recipients;
	}

	public void setConfirmation(int confirmation) {
		this.confirmation = confirmation;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}

	public void setDateScope(int dateScope) {
		this.dateScope = dateScope;
	}
}
