package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.web.data.AbstractDataServlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the folders of the import directory that are not yet taken by an import archive
 */
public class ImpexFoldersDataServlet extends AbstractDataServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max,
			Locale locale) throws PersistenceException, IOException {
		File[] files = ImpexServiceImpl.getImportDirectory(session.getTenantName()).listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);

		PrintWriter writer = response.getWriter();
		writer.write("<list>");
		for (File file : files) {
			// An archive's folder is renamed <name>.archive.<id> when its import starts
			if (file.isDirectory() && !file.getName().matches(".*\\.archive\\.\\d+"))
				writer.print("<folder><name><![CDATA[" + file.getName() + "]]></name></folder>");
		}
		writer.write("</list>");
	}
}
