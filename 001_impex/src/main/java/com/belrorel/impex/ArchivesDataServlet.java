/*
 * Serves the archives of the session's tenant as an XML list. The required mode parameter selects
 * the archive set, and the optional status and type parameters narrow the DAO query that
 * getArchives chooses. Each archive is then written as an archive element with its id, name,
 * description, size, status, status icon, type, creation date, creator, closer and a folder path
 * on the server.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.i18n.I18N;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;
import com.belrorel.web.data.AbstractDataServlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * The DataServlet that query, filter and return archives
 */
public class ArchivesDataServlet extends AbstractDataServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max,
			Locale locale) throws PersistenceException, IOException {
		// Mode is required: a missing or non-numeric parameter makes Integer.parseInt throw
		// NumberFormatException.
		int mode = Integer.parseInt(request.getParameter("mode"));

		Integer status = getStatus(request);
		Integer type = getType(request);

		List<Archive> archives = getArchives(session, mode, status, type);

		DateFormat df = getDateFormat();

		PrintWriter writer = response.getWriter();
		writer.write("<list>");
		
		for (Archive archive : archives) {
			// When type is 1 and no status was requested, archives with status 2 are left out of
			// the list; with an explicit status they are written as the DAO returns them.
			if(type != null && type.intValue() == 1 && 
					status == null && archive.getStatus() == 2)
				continue;
				
			writer.print("<archive>");
			writer.print("<id>" + archive.getId() + "</id>");
			writer.print("<name><![CDATA[" + archive.getName() + "]]></name>");
			writer.print("<description><![CDATA[" + archive.getDescription() + "]]></description>");
			writer.print("<size>" + archive.getSize() + "</size>");
			writer.print("<status>" + archive.getStatus() + "</status>");
			printIcon(writer, archive);
			writer.print("<type>" + archive.getType() + "</type>");
			// The type label is always the "default" message in the request locale, whatever the
			// archive type.
			writer.print("<typelabel>" + I18N.message("default", locale) + "</typelabel>");
			writer.print("<created>" + df.format(archive.getCreation()) + "</created>");
			writer.print("<creator><![CDATA[" + archive.getCreatorName() + "]]></creator>");
			// A null or empty closer name gives an empty closer element.
			if (StringUtils.isNotEmpty(archive.getCloserName())) {
				writer.print("<closer><![CDATA[" + archive.getCloserName() + "]]></closer>");
			} else {
				writer.print("<closer></closer>");
			}
			// Mode 1 resolves the name under conf.exportdir and any other mode under
			// conf.importdir; the path is only the configured directory joined with the archive
			// name.
			writer.print("<pathonserver><![CDATA["
					+ (archive.getMode() == 1
							? new File(Context.get().getProperties().getProperty("conf.exportdir"), archive.getName())
									.getAbsolutePath()
							: new File(Context.get().getProperties().getProperty("conf.importdir"), archive.getName())
									.getAbsolutePath())
					+ "]]></pathonserver>");
			writer.print("</archive>");

		}
		writer.write("</list>");
	}

	/**
	 * Status codes 0 to 4 each map to a lock icon name; any other status gets "blank".
	 */
	private void printIcon(PrintWriter writer, Archive archive) {
		String icon = "blank";
		if (archive.getStatus() == 1)
			icon = "lock";
		else if (archive.getStatus() == 0)
			icon = "lock_open";
		else if (archive.getStatus() == 2)
			icon = "lock_finalized";
		else if (archive.getStatus() == 3)
			icon = "lock_readytosign";
		else if (archive.getStatus() == 4)
			icon = "lock_error";

		writer.print("<statusicon>" + icon + "</statusicon>");
	}

	private List<Archive> getArchives(Session session, int mode, Integer status, Integer type) {
		ArchiveDAO archiveDao = Context.get().getBean(ArchiveDAO.class);
		List<Archive> archives = null;
		
		// The query depends on which filters are present: both, type only, status only, or
		// neither. Each branch is limited to the session's tenant.
		if (status != null && type != null)
			archives = archiveDao.findByModeAndStatusAndType(mode, status, type, session.getTenantId());
		else if (status == null && type != null)
			archives = archiveDao.findByModeAndType(mode, type, session.getTenantId());
		else if (status != null)
			archives = archiveDao.findByModeAndStatus(mode, status, session.getTenantId());
		else
			archives = archiveDao.findByMode(mode, session.getTenantId());
		
		return archives;
	}

	/**
	 * A missing parameter yields null, meaning no type filter; a non-numeric value throws
	 * NumberFormatException.
	 */
	private Integer getType(HttpServletRequest request) {
		Integer type = null;
		if (request.getParameter("type") != null) {
			type = Integer.parseInt(request.getParameter("type"));
		}
		return type;
	}

	/**
	 * A missing parameter yields null, meaning no status filter; a non-numeric value throws
	 * NumberFormatException.
	 */
	private Integer getStatus(HttpServletRequest request) {
		Integer status = null;
		if (request.getParameter("status") != null) {
			status = Integer.parseInt(request.getParameter("status"));
		}
		return status;
	}
}
