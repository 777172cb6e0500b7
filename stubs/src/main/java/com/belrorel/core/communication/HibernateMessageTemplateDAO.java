// Stand-in of the host server: Hibernate data access of the message templates.
package com.belrorel.core.communication;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import java.util.List;
import java.util.Map;

public class HibernateMessageTemplateDAO extends HibernatePersistentObjectDAO<MessageTemplate>
		implements MessageTemplateDAO {

	public HibernateMessageTemplateDAO() {
		super(MessageTemplate.class);
	}

	@Override
	public MessageTemplate findByNameAndLanguage(String name, String language, long tenantId)
			throws PersistenceException {
		List<MessageTemplate> templates = findByWhere(ENTITY + ".name = :name and " + ENTITY + ".tenantId = :tenantId"
				+ " and " + ENTITY + ".language in (:language, 'en')", Map.of("name", name, "tenantId", tenantId,
						"language", language), "order by case when " + ENTITY + ".language = 'en' then 1 else 0 end",
				1);
		return templates.isEmpty() ? null : templates.get(0);
	}
}
