// Stand-in of the host server: a message template, its subject and body written for Velocity.
package com.belrorel.core.communication;

import com.belrorel.core.PersistentObject;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class MessageTemplate extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;

	private String language;

	private String subject;

	private String body;

	public String getFormattedSubject(Map<String, Object> dictionary) {
		return format(subject, dictionary);
	}

	public String getFormattedBody(Map<String, Object> dictionary) {
		return format(body, dictionary);
	}

	private String format(String text, Map<String, Object> dictionary) {
		StringWriter writer = new StringWriter();
		Velocity.evaluate(new VelocityContext(dictionary), writer, name, text);
		return writer.toString();
	}
}
