// Stand-in of the host server: the base of its database cleaners.
package com.belrorel.enterprise.cleaner;

import com.belrorel.util.Context;
import com.belrorel.util.io.ResourceUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Cleaner {

	protected static Logger log = LoggerFactory.getLogger(Cleaner.class);

	protected Connection connection;

	private String dbScript;

	public Cleaner() {
	}

	public Cleaner(Connection connection) {
		this.connection = connection;
	}

	protected void setDbScript(String resource) {
		this.dbScript = resource;
	}

	/**
	 * Runs beforeDbUpdate, the statements of the SQL script separated by ";", then afterDbUpdate;
	 * without a connection of its own it uses one of the host's database
	 */
	public void clean() throws SQLException, IOException {
		boolean own = connection == null;
		if (own)
			connection = Context.get().getBean(DataSource.class).getConnection();
		try {
			beforeDbUpdate();
			if (dbScript != null)
				try (Statement stmt = connection.createStatement()) {
					for (String sql : ResourceUtil.readAsString(dbScript).split(";"))
						if (!sql.isBlank())
							stmt.executeUpdate(sql);
				}
			afterDbUpdate();
		} finally {
			if (own) {
				connection.close();
				connection = null;
			}
		}
	}

	protected abstract void beforeDbUpdate();

	protected abstract void afterDbUpdate();
}
