// Stand-in of the host server: Hibernate data access of the templates.
package com.belrorel.core.metadata;

import com.belrorel.core.HibernatePersistentObjectDAO;

public class HibernateTemplateDAO extends HibernatePersistentObjectDAO<Template> implements TemplateDAO {

	public HibernateTemplateDAO() {
		super(Template.class);
	}
}
