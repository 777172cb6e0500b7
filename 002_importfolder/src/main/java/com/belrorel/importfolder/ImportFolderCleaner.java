/*
 * Soft-deletes import folder history rows older than a configured number of days, and points the
 * inherited cleaner at the import-folder cleanup script; both constructors set that script.
 */
package com.belrorel.importfolder;

import com.belrorel.enterprise.cleaner.Cleaner;
import com.belrorel.util.config.ContextProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This cleaner component is responsible for clearing the obsolete import
 * folders history
 */
public class ImportFolderCleaner extends Cleaner {

	public ImportFolderCleaner() {
		setDbScript("/sql/clean-importfolder.sql");
	}

	public ImportFolderCleaner(Connection con) {
		super(con);
		setDbScript("/sql/clean-importfolder.sql");
	}

	@Override
	protected void afterDbUpdate() {
	}

	@Override
	protected void beforeDbUpdate() {
		try {
			ContextProperties bean = new ContextProperties();
			int ttl = bean.getInt("history.importfolder.ttl", -1);
			// A missing or non-positive ttl turns the soft delete off, so the default -1 leaves
			// history untouched.
			if (ttl <= 0)
				return;

			Date date = new Date();
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			// With ttl 30, the cutoff is 30 days before now, so a row dated 31 days ago is
			// flagged.
			cal.add(Calendar.DATE, -ttl);
			date = cal.getTime();

			// Only rows not yet flagged match, so the logged count covers newly marked entries.
			try (PreparedStatement stmt = connection.prepareStatement(
					"update ld_importfolder_history set ld_deleted=1 where ld_deleted = 0 and ld_date < ?")) {
				stmt.setTimestamp(1, new Timestamp(date.getTime()));
				int count = stmt.executeUpdate();
				log.debug("The number of obsolete entries is: {}", count);
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so this hook never throws.
			log.error(e.getMessage(), e);
		}
	}
}
