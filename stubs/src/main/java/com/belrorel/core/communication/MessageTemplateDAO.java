// Stand-in of the host server: the data access of the message templates.
package com.belrorel.core.communication;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

public interface MessageTemplateDAO extends PersistentObjectDAO<MessageTemplate> {

	/**
	 * The template in the language, else in English, or null
	 */
	MessageTemplate findByNameAndLanguage(String name, String language, long tenantId) throws PersistenceException;
}
