// Stand-in of the host server: the automation scripts, run with Apache Velocity.
package com.belrorel.core.automation;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Automation {

	private static final Logger log = LoggerFactory.getLogger(Automation.class);

	private static final VelocityEngine engine = new VelocityEngine();

	private final String context;

	private final Locale locale;

	private final long tenantId;

	public Automation(String context, Locale locale, long tenantId) {
		this.context = context;
		this.locale = locale;
		this.tenantId = tenantId;
	}

	/**
	 * Runs the script with the dictionary and "locale" as variables; the output goes to the
	 * debug log and errors are only logged
	 */
	public void evaluate(String script, Map<String, Object> dictionary) {
		if (script == null || script.isEmpty())
			return;

		try {
			// initializes the shared engine on the first call only
			engine.init();

			Map<String, Object> variables = new HashMap<String, Object>();
			if (dictionary != null)
				variables.putAll(dictionary);
			variables.put("locale", locale);

			StringWriter writer = new StringWriter();
			engine.evaluate(new VelocityContext(variables), writer, context, script);
			log.debug("Automation {} of tenant {} gave: {}", context, tenantId, writer);
		} catch (Exception e) {
			log.error("Error in the automation {} of tenant {}: {}", context, tenantId, e.getMessage(), e);
		}
	}
}
