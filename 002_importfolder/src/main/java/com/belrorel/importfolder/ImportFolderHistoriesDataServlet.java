/*
 * Serves the import-folder history grid as XML: retrieveRecords queries non-deleted
 * ImportFolderHistory rows, and service writes each row as a history element inside a list
 * element. The select list and printRecord's column indexes must stay in step, because each row
 * comes back as an Object[] in select order.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.DocumentHistoryDAO;
import com.belrorel.core.security.Session;
import com.belrorel.core.util.IconSelector;
import com.belrorel.util.Context;
import com.belrorel.util.io.FileUtil;
import com.belrorel.web.data.AbstractDataServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet used to provide data in response to the history grid
 */
public class ImportFolderHistoriesDataServlet extends AbstractDataServlet {

	private static final long serialVersionUID = 1L;

	private static final String IMPORT_FOLDER_ID = "importFolderId";

	private static final String EVENT = "event";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max,
			Locale locale) throws PersistenceException, IOException {

		List<Object> records = retrieveRecords(request, max);

		DateFormat df = getDateFormat();
		PrintWriter writer = response.getWriter();

		writer.write("<list>");

		for (Object gridRecord : records) {
			// Each record is an Object[] in select order: 0 event, 1 date, 2 comment, 3 filename,
			// 4 isNew, 5 folderId, 6 docId, 7 path, 8 color, 9 pathOld, 10 filenameOld, 11 id, 12
			// fileSize.
			Object[] cols = (Object[]) gridRecord;
			printRecord(writer, cols, df);
		}

		writer.write("</list>");
	}

	@SuppressWarnings("resource")
	private void printRecord(PrintWriter writer, Object[] cols, DateFormat df) {
		writer.print("<history>");
		writer.write("<id>" + cols[11] + "</id>");
		writer.print("<event>" + cols[0] + "</event>");
		writer.print("<date>" + df.format((Date) cols[1]) + "</date>");
		if (cols[2] != null)
			writer.print("<comment><![CDATA[" + cols[2] + "]]></comment>");
		if (cols[3] != null) {
			writer.print("<filename><![CDATA[" + cols[3] + "]]></filename>");
			// The icon is derived from the file name: its extension goes to IconSelector, and only
			// the base name of the chosen icon is sent.
			writer.print("<icon>" + FileUtil.getBaseName(IconSelector.selectIcon(FileUtil.getExtension((String) cols[3]))) + "</icon>");
		}
		// Only the value 1 maps to true; any other integer prints false.
		writer.print("<new>" + (1 == ((Integer) cols[4]) ? "true" : "false") + "</new>");
		if (cols[5] != null)
			writer.print("<folderId>" + cols[5] + "</folderId>");
		if (cols[6] != null)
			writer.print("<docId>" + cols[6] + "</docId>");
		if (cols[7] != null)
			writer.print("<path><![CDATA[" + cols[7] + "]]></path>");
		if (cols[8] != null)
			writer.write("<color><![CDATA[" + cols[8] + "]]></color>");
		if (cols[9] != null)
			writer.write("<source><![CDATA[" + cols[9] + cols[10] + "]]></source>");
		if (cols[12] != null)
			writer.write("<size>" + cols[12] + "</size>");
		writer.print("</history>");
	}

	@SuppressWarnings("unchecked")
	private List<Object> retrieveRecords(HttpServletRequest request, Integer max) throws PersistenceException {
		Map<String, Object> params = new HashMap<String, Object>();

		DocumentHistoryDAO dao = Context.get().getBean(DocumentHistoryDAO.class);

		// "1=1" lets every optional filter below start with "and"; rows with deleted set are
		// always excluded.
		StringBuilder query = new StringBuilder(
				"select A.event, A.date, A.comment, A.filename, A.isNew, A.folderId, A.docId, A.path, A.color, A.pathOld, A.filenameOld, A.id, A.fileSize from ImportFolderHistory A where 1=1 and A.deleted = 0 ");

		if (request.getParameter(IMPORT_FOLDER_ID) != null) {
			query.append(" and A.importFolderId = :importFolderId");
			// Long.parseLong throws NumberFormatException on a non-numeric importFolderId.
			params.put(IMPORT_FOLDER_ID, Long.parseLong(request.getParameter(IMPORT_FOLDER_ID)));
		}

		if (request.getParameter(EVENT) != null) {
			query.append(" and A.event = :event");
			params.put(EVENT, request.getParameter(EVENT));
		}
		query.append(" order by A.date desc ");

		// Without a max parameter, at most 100 rows are returned, newest first.
		return dao.findByQuery(query.toString(), params, max != null ? max : 100);
	}
}
