package com.app.common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class DBUtils {
	private static ConcurrentHashMap<String, PropertiesConfiguration> chmDBSource = new ConcurrentHashMap<String, PropertiesConfiguration>();

	/**
	 * Reads url, user and password from the properties file at dbConfigPath. One connection is
	 * opened to check them, so a bad config throws here.
	 */
	public static void init(String dbSourceName, String dbConfigPath) throws ConfigurationException, SQLException {
		PropertiesConfiguration pc = new PropertiesConfiguration(dbConfigPath);
		open(pc).close();
		chmDBSource.put(dbSourceName, pc);
	}

	public static Connection getConnection(String dbSourceName) throws SQLException {
		return open(chmDBSource.get(dbSourceName));
	}

	private static Connection open(PropertiesConfiguration pc) throws SQLException {
		return DriverManager.getConnection(pc.getString("url"), pc.getString("user"), pc.getString("password"));
	}
}
