// Stand-in of the host server: the collector of the events for the listeners; the stand-in has
// none, so events are only logged.
package com.belrorel.core.communication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCollector {

	private static final Logger log = LoggerFactory.getLogger(EventCollector.class);

	private static final EventCollector INSTANCE = new EventCollector();

	public static EventCollector get() {
		return INSTANCE;
	}

	public void newEvent(Object event) {
		log.debug("New event {}", event);
	}
}
