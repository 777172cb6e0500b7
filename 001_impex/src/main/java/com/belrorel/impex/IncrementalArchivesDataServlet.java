/*
 * Answers requests with an XML list of the incremental archive configurations of the caller's
 * tenant, keeping only those whose type matches the "type" parameter. It validates the session,
 * sets no-cache headers, then writes one archive element per matching configuration. Any failure
 * is logged and rethrown as a ServletException or IOException.
 */
package com.belrorel.impex;

import com.belrorel.core.generic.Generic;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.core.security.Session;
import com.belrorel.i18n.I18N;
import com.belrorel.util.Context;
import com.belrorel.web.util.ServletUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet used to retrieve the incremental archive configurations in XML format
 */
public class IncrementalArchivesDataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(IncrementalArchivesDataServlet.class);

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Session session = null;

		try {
			session = ServletUtil.validateSession(request);

			String locale = request.getParameter("locale");
			// A missing or non-numeric type throws here and is wrapped into a ServletException
			// below.
			int type = Integer.parseInt(request.getParameter("type"));

			// Set the content type
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");

			// Set the reloading directives
			response.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
			response.setHeader("Expires", "0");
			response.setHeader("Pragma", "no-cache");

			GenericDAO dao = Context.get().getBean(GenericDAO.class);
			List<Generic> generics = dao.findByTypeAndSubtype(IncrementalArchiveCreator.GENERIC_TYPE, null, null,
					session.getTenantId());
			PrintWriter writer = response.getWriter();
			{
				writer.write("<list>");
				for (Generic generic : generics) {
					// Integer1 holds the archive type, the same field IncrementalArchiveCreator
					// uses when creating archives.
					if (generic.getInteger1().longValue() != type)
						continue;

					writer.print("<archive>");
					writer.print("<id>" + generic.getId() + "</id>");
					// Only the prefix is free text, so it is wrapped in CDATA to keep markup
					// characters from breaking the XML. The type label is always the "default"
					// message, whatever the type.
					writer.print("<prefix><![CDATA[" + generic.getSubtype() + "]]></prefix>");
					writer.print("<frequency>" + generic.getInteger2() + "</frequency>");
					writer.print("<type>" + generic.getInteger1() + "</type>");
					writer.print("<typelabel>" + I18N.message("default", locale) + "</typelabel>");
					writer.print("</archive>");
				}
				writer.write("</list>");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Servlet and I/O exceptions are rethrown unchanged; anything else is wrapped so the
			// method's declared exceptions hold.
			if (e instanceof ServletException)
				throw (ServletException) e;
			else if (e instanceof IOException)
				throw (IOException) e;
			else
				throw new ServletException(e.getMessage(), e);
		}
	}
}
