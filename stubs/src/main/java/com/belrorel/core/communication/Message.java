// Stand-in of the host server: the common part of its messages.
package com.belrorel.core.communication;

import com.belrorel.core.PersistentObject;

import java.util.Date;

public abstract class Message extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String subject;

	private String messageText;

	private String author;

	private Date sentDate;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
}
