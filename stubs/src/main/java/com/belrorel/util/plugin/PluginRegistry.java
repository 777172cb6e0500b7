// Stand-in of the host server: the registry of the installed plug-ins, the beans of type
// BelroRelPlugin named by their id.
package com.belrorel.util.plugin;

import com.belrorel.util.Context;

import java.util.Collection;

public class PluginRegistry {

	private static final PluginRegistry INSTANCE = new PluginRegistry();

	private final Manager manager = new Manager();

	public static PluginRegistry getInstance() {
		return INSTANCE;
	}

	public Manager getManager() {
		return manager;
	}

	public Collection<BelroRelPlugin> getPlugins() {
		return Context.get().getBeansOfType(BelroRelPlugin.class).values();
	}

	public static class Manager {

		public Object getPlugin(String id) throws Exception {
			return Context.get().getBean(id);
		}
	}
}
