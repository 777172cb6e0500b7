// Stand-in of the host server: its start. Boots the database and the context, creates what a
// new server holds, installs the plug-ins and serves their servlets and the SOAP services on
// localhost.
package com.belrorel.web;

import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.Context;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;
import com.belrorel.webservice.AbstractService;

import java.net.InetSocketAddress;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HostStart {

	/**
	 * Boots the context and creates what is missing of a new server: the tenant default, the
	 * users admin, _impex and _importfolder, the root folder and the workspace Default. Returns a
	 * session of the administrator.
	 */
	public static Session boot() throws Exception {
		TenantDAO tenantDao = Context.get().getBean(TenantDAO.class);
		if (tenantDao.findById(1L) == null) {
			Tenant tenant = new Tenant();
			tenant.setName("default");
			tenantDao.store(tenant);
		}

		UserDAO userDao = Context.get().getBean(UserDAO.class);
		for (String username : new String[] { "admin", "_impex", "_importfolder" })
			if (userDao.findByUsername(username) == null) {
				User user = new User();
				user.setUsername(username);
				user.setName(username.equals("admin") ? "Administrator" : username);
				user.setEmail(username.replace("_", "") + "@localhost");
				userDao.store(user);
			}

		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		if (folderDao.findRoot(1L) == null) {
			Folder root = new Folder();
			root.setName("/");
			folderDao.store(root);
			root.setParentId(root.getId());
			folderDao.store(root);

			Folder workspace = new Folder();
			workspace.setName("Default");
			workspace.setType(Folder.TYPE_WORKSPACE);
			workspace.setParentId(root.getId());
			folderDao.store(workspace);
		}

		return SessionManager.get().newSession(userDao.findByUsername("admin"));
	}

	/**
	 * Installs the plug-ins and serves on localhost their servlets and, under /services, the
	 * SOAP services, that are the context's beans of type AbstractService, each named by its bean
	 * name
	 */
	public static Server serve(int port) throws Exception {
		ServletContextHandler handler = new ServletContextHandler();
		for (BelroRelPlugin plugin : PluginRegistry.getInstance().getPlugins()) {
			plugin.install();
			plugin.getServlets().forEach((mapping, servletClass) -> handler.addServlet(servletClass, mapping));
		}
		CXFNonSpringServlet cxf = new CXFNonSpringServlet();
		handler.addServlet(new ServletHolder(cxf), "/services/*");

		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(handler);
		server.start();

		BusFactory.setDefaultBus(cxf.getBus());
		for (Map.Entry<String, AbstractService> service : Context.get().getBeansOfType(AbstractService.class).entrySet())
			Endpoint.publish("/" + service.getKey(), service.getValue());
		return server;
	}

	/**
	 * Starts the server on the port given as argument, 8080 by default, keeping its data in the
	 * folder of the setting conf.datadir
	 */
	public static void main(String[] args) throws Exception {
		if (System.getProperty("conf.datadir") == null)
			System.setProperty("conf.datadir", "belrorel-data");
		if (System.getProperty("db.url") == null)
			System.setProperty("db.url", "jdbc:h2:file:./" + System.getProperty("conf.datadir") + "/db/belrorel");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

		Session session = boot();
		Server server = serve(port);
		System.out.println("Serving on http://localhost:" + port);
		System.out.println("Administrator session id: " + session.getSid());
		server.join();
	}
}
