// Stand-in of the host server: the base of its servlets answering data in XML.
package com.belrorel.web.data;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.util.LocaleUtil;
import com.belrorel.web.util.ServletUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractDataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Validates the session of the sid parameter and reads the max and locale parameters
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			Session session = ServletUtil.validateSession(request);
			Integer max = request.getParameter("max") != null ? Integer.valueOf(request.getParameter("max")) : null;
			Locale locale = LocaleUtil.toLocale(request.getParameter("locale"));
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			service(request, response, session, max, locale);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}

	protected abstract void service(HttpServletRequest request, HttpServletResponse response, Session session,
			Integer max, Locale locale) throws PersistenceException, IOException;

	protected DateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
}
