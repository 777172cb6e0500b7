// Stand-in of the host server: its Spring application context, made of the host's bean
// definitions and those every part ships in context/*.xml.
package com.belrorel.util;

import com.belrorel.util.config.ContextProperties;

import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Context {

	private static Context instance;

	private final ClassPathXmlApplicationContext applicationContext;

	private Context() {
		applicationContext = new ClassPathXmlApplicationContext("classpath*:context/*.xml");
	}

	public static synchronized Context get() {
		if (instance == null)
			instance = new Context();
		return instance;
	}

	public <T> T getBean(Class<T> requiredType) {
		return applicationContext.getBean(requiredType);
	}

	public <T> Map<String, T> getBeansOfType(Class<T> type) {
		return applicationContext.getBeansOfType(type);
	}

	public Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	public ContextProperties getProperties() {
		return getBean(ContextProperties.class);
	}
}
