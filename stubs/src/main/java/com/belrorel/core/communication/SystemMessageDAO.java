// Stand-in of the host server: the data access of the system messages.
package com.belrorel.core.communication;

import com.belrorel.core.PersistentObjectDAO;

public interface SystemMessageDAO extends PersistentObjectDAO<SystemMessage> {
}
