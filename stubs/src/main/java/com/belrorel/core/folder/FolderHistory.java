// Stand-in of the host server: the transaction of a change to the folders.
package com.belrorel.core.folder;

import com.belrorel.core.PersistentObject;
import com.belrorel.core.security.user.User;

public class FolderHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private User user;

	public void setUser(User user) {
		this.user = user;
	}
}
