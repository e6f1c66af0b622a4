package com.app.common.logger;

import java.util.Collections;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Logger;

public class AsyncSlf4jLoggerFactory {
	private static final AsyncAppender asyncAppender = new AsyncAppender();

	/**
	 * Moves the root logger's appenders behind one AsyncAppender. removeAppender is used because
	 * removeAllAppenders would close them.
	 */
	public static synchronized void initialize(PropertiesConfiguration pc) {
		Logger root = Logger.getRootLogger();
		for (Object item : Collections.list(root.getAllAppenders())) {
			if (item != asyncAppender) {
				root.removeAppender((Appender) item);
				asyncAppender.addAppender((Appender) item);
			}
		}
		root.addAppender(asyncAppender);
	}
}
