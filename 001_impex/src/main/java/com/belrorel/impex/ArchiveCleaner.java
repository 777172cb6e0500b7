package com.belrorel.impex;

import com.belrorel.enterprise.cleaner.Cleaner;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * This task deletes the directories of the deleted archives
 */
public class ArchiveCleaner extends Cleaner {

	private Collection<String> deletedArchivePaths = new ArrayList<>();

	public ArchiveCleaner() {
		setDbScript("/sql/clean-impex.sql");
	}

	@Override
	protected void afterDbUpdate() {
		for (String deletedArchivePath : deletedArchivePaths)
			try {
				FileUtils.deleteDirectory(new File(deletedArchivePath));
			} catch (IOException e) {
				// A directory that cannot be deleted is only logged, and the remaining ones are
				// still processed.
				log.warn(e.getMessage());
			}
	}

	@Override
	protected void beforeDbUpdate() {
		// Paths are collected before the DB script runs and deleted only in afterDbUpdate;
		// clearing drops any left from an earlier run.
		deletedArchivePaths.clear();

		log.debug("Looking for deleted archives");
		ArchiveManager archiveManager = Context.get().getBean(ArchiveManager.class);
		ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
		try (Statement stmt = connection.createStatement()){
			ResultSet rs = stmt
					.executeQuery("select A.ld_name, A.ld_tenantid from ld_archive A where A.ld_deleted > 0;");

			while (rs.next()) {
				// The deletion appended ".<id>" to the name, the folder keeps the name it was built with;
				// a blank name or one a live archive has again does not name this archive's folder
				String name = rs.getString(1).replaceFirst("\\.\\d+$", "");
				if (name.isBlank() || archiveDao.findByName(name, rs.getLong(2)) != null)
					continue;
				File dir = archiveManager.getArchiveDirectory(1, name, "", rs.getLong(2));
				// Collapses doubled slashes in the resolved path before storing it.
				deletedArchivePaths.add(dir.getPath().replace("//", "/"));
			}

			log.debug("The number of deleted archives is: {}", deletedArchivePaths.size());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

}
