/*
 * Keeps the Spring ApplicationContext in a static field once the container calls
 * setApplicationContext on this component, so code without injection can fetch beans by name.
 */
package com.telnonor.base;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态访问 Spring 上下文
 */
@Component
public class Base implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Until this runs the field is null and getSpringObject throws NullPointerException; a
		// later call replaces the held context.
		applicationContext = context;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static Object getSpringObject(String name) {
		return applicationContext.getBean(name);
	}
}
