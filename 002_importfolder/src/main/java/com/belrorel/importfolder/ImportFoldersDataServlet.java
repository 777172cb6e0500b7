/*
 * Writes the session tenant's import folders as an XML list, with one folder element per stored
 * record. Each element carries the id, the target folder id, the display URL, the provider, a
 * localized type label, the "ifcounter" sequence value as docs, and an eenabled code. The XML is
 * written by hand: the source, provider and type are wrapped in CDATA sections, and the other
 * values are written raw.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.i18n.I18N;
import com.belrorel.util.Context;
import com.belrorel.web.data.AbstractDataServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is responsible for feeding the list of import folders
 */
public class ImportFoldersDataServlet extends AbstractDataServlet {

	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max,
			Locale locale) throws PersistenceException, IOException {
		PrintWriter writer = response.getWriter();
		writer.write("<list>");

		Context context = Context.get();
		ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);
		SequenceDAO sDao = context.getBean(SequenceDAO.class);

		List<ImportFolder> records = dao.findAll(session.getTenantId());

		for (ImportFolder importFolder : records) {
			writer.print("<folder>");

			writer.print("<id>" + importFolder.getId() + "</id>");
			writer.print("<targetFolderId>" + importFolder.getTargetFolderId() + "</targetFolderId>");
			writer.print("<src><![CDATA[" + importFolder.getDisplayUrl() + "]]></src>");
			writer.print("<provider><![CDATA[" + importFolder.getProvider() + "]]></provider>");
			// The type stays empty for a null provider or any name not matched below. An SMB
			// provider uses its own name plus "share" as the message key, so smb2 looks up
			// "smb2share".
			String type = "";
			if (importFolder.getProvider() != null) {
				if (importFolder.getProvider().startsWith("smb"))
					type = I18N.message(importFolder.getProvider() + "share", locale);
				else if (importFolder.getProvider().equals("ftp"))
					type = I18N.message("fftp", locale);
				else if (importFolder.getProvider().equals("ftps"))
					type = I18N.message("ftps", locale);
				else if (importFolder.getProvider().equals("sftp"))
					type = I18N.message("sftp", locale);
				else if (importFolder.getProvider().equals("file"))
					type = I18N.message("localfolder", locale);
			}

			writer.print("<type><![CDATA[" + type + "]]></type>");
			// The count that ImportFolderServiceImpl.resetCounter sets back to 0.
			writer.print("<docs>" + sDao.getCurrentValue("ifcounter", importFolder.getId(),
					importFolder.getTenantId()) + "</docs>");
			// An enabled value of 1 is written as "0", and any other value as "2".
			writer.print("<eenabled>" + (importFolder.getEnabled() == 1 ? "0" : "2") + "</eenabled>");

			writer.print("</folder>");
		}

		writer.write("</list>");
	}
}
