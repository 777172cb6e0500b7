// Stand-in of the host server: the events recorded in the documents' history.
package com.belrorel.core.document;

public enum DocumentEvent {
	STORED("event.stored"), CHECKEDIN("event.checkedin"), EXPORTED("event.exported");

	private final String event;

	DocumentEvent(String event) {
		this.event = event;
	}

	@Override
	public String toString() {
		return event;
	}
}
