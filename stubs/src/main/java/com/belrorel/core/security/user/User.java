// Stand-in of the host server: a user account.
package com.belrorel.core.security.user;

import com.belrorel.core.PersistentObject;
import com.belrorel.util.LocaleUtil;

import java.util.Locale;

public class User extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String username;

	private String firstName;

	private String name;

	private String email;

	private String language = "en";

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return ((firstName != null ? firstName + " " : "") + (name != null ? name : "")).trim();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Locale getLocale() {
		return LocaleUtil.toLocale(language);
	}
}
