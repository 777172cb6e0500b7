// Stand-in of the host server: the e-mail sender. It sends nothing over SMTP: it logs and records
// the messages it is given, the last ones first.
package com.belrorel.core.communication;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMailSender {

	private static final Logger log = LoggerFactory.getLogger(EMailSender.class);

	/**
	 * The e-mails given to the sender
	 */
	public static final Deque<EMail> SENT = new ConcurrentLinkedDeque<>();

	public EMailSender(long tenantId) {
	}

	public void send(EMail email) throws Exception {
		log.info("E-mail '{}' to {} recipients", email.getSubject(), email.getRecipients().size());
		SENT.addFirst(email);
	}
}
