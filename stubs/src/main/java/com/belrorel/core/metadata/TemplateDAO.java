// Stand-in of the host server: the data access of the templates.
package com.belrorel.core.metadata;

import com.belrorel.core.PersistentObjectDAO;

public interface TemplateDAO extends PersistentObjectDAO<Template> {
}
