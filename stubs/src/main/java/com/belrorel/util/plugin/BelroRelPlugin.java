// Stand-in of the host server: the base of its plug-ins. Installing records what the plug-in
// registers and loads the plug-in's data script /sql/<plug-in id>.sql, when it ships one.
package com.belrorel.util.plugin;

import com.belrorel.util.Context;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.io.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class BelroRelPlugin implements BeanNameAware {

	protected static Logger log = LoggerFactory.getLogger(BelroRelPlugin.class);

	private String id;

	private final List<String> schedulings = new ArrayList<>();

	private final Map<String, String> loggers = new LinkedHashMap<>();

	/**
	 * Servlet mapping to servlet class
	 */
	private final Map<String, String> servlets = new LinkedHashMap<>();

	private boolean restartRequired = false;

	@Override
	public void setBeanName(String name) {
		this.id = name;
	}

	public String getId() {
		return id;
	}

	public void install() throws PluginException {
		if (getClass().getResource("/sql/" + id + ".sql") == null)
			return;
		try {
			JdbcTemplate jdbc = new JdbcTemplate(Context.get().getBean(DataSource.class));
			for (String sql : ResourceUtil.readAsString("/sql/" + id + ".sql").split(";\\s*\\n"))
				if (!sql.isBlank())
					jdbc.update(sql);
		} catch (Exception e) {
			throw new PluginException("Unable to load the data of plug-in " + id + ": " + e.getMessage());
		}
	}

	protected void addScheduling(String taskName) throws PluginException {
		schedulings.add(taskName);
	}

	protected void addLogger(String name, String fileName) throws PluginException {
		loggers.put(name, fileName);
	}

	protected void addServlet(String name, String servletClass, String mapping) throws PluginException {
		servlets.put(mapping, servletClass);
	}

	protected void setRestartRequired() {
		restartRequired = true;
	}

	public List<String> getSchedulings() {
		return schedulings;
	}

	public Map<String, String> getLoggers() {
		return loggers;
	}

	public Map<String, String> getServlets() {
		return servlets;
	}

	public boolean isRestartRequired() {
		return restartRequired;
	}

	/**
	 * A folder of the plug-in under the data folder
	 */
	public File resolveDataPath(String relativePath) throws IOException {
		File dir = new File(new File(new ContextProperties().getProperty("conf.plugindir"), id), relativePath);
		dir.mkdirs();
		return dir;
	}
}
