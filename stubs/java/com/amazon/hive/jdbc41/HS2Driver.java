package com.amazon.hive.jdbc41;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.hive.jdbc.HiveDriver;

/**
 * Stand-in for the Amazon Hive JDBC driver, which no registry serves: getConnection loads it by
 * name for s3:// source files, and it hands jdbc:hive2 URLs to the Apache Hive driver.
 */
public class HS2Driver implements Driver {
	private final HiveDriver hive = new HiveDriver();

	static {
		try {
			DriverManager.registerDriver(new HS2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? hive.connect(url, info) : null;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:hive2:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return hive.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return hive.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return hive.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return hive.getParentLogger();
	}
}
