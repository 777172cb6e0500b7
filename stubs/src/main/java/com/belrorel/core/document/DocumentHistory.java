// Stand-in of the host server: an event in a document's history.
package com.belrorel.core.document;

import com.belrorel.core.PersistentObject;
import com.belrorel.core.security.user.User;

import java.util.Date;

public class DocumentHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long docId;

	private String event;

	private String comment;

	private Long userId;

	private String username;

	private Date date = new Date();

	private String path;

	private String sessionId;

	public long getDocId() {
		return docId;
	}

	public void setDocId(long docId) {
		this.docId = docId;
	}

	public void setDocument(Document document) {
		this.docId = document.getId();
		setTenantId(document.getTenantId());
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUser(User user) {
		this.userId = user != null ? user.getId() : null;
		this.username = user != null ? user.getUsername() : null;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
