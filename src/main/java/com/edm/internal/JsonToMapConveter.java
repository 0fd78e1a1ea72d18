/*
 * Runs parameterized SQL against the metadata database, whose URL, user and password setting()
 * reads from anthea.properties on the classpath. Each query or update opens its own connection
 * through connect() and binds values through prepare(). Try-with-resources closes the connection,
 * statement and result set. Exceptions never reach the caller: logFailure writes an error row to
 * the JDBC logger and the SQL with its stack trace to the file logger. The caller then gets an
 * empty list or -99. updateTaskDetails is built on execUpdateSQL.
 */
package com.edm.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Runs the program's SQL on the metadata database (UMDH) that the settings name.
 */
public class JsonToMapConveter {
	/**
	 * Null until the first setting() call; because setting() is synchronized, two threads cannot
	 * both load it.
	 */
	private static Properties settings;

	/** A value of the settings file anthea.properties. */
	public static synchronized String setting(String name) {
		if (settings == null) {
			Properties loaded = new Properties();
			// getResourceAsStream gives null when the file is not on the classpath, and load then
			// throws NullPointerException, which is why that exception is caught here.
			try (InputStream in = JsonToMapConveter.class.getResourceAsStream("/anthea.properties")) {
				loaded.load(in);
			} catch (IOException | NullPointerException e) {
				throw new IllegalStateException("Cannot read the settings anthea.properties", e);
			}
			// Assigned only after a successful load, so a failed read leaves it null and the next
			// call tries again.
			settings = loaded;
		}
		return settings.getProperty(name);
	}

	private static PreparedStatement prepare(Connection conn, String sql, LinkedHashMap<Integer, Object> params)
			throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		if (params != null) {
			for (Map.Entry<Integer, Object> param : params.entrySet()) {
				// Each key is the 1-based index of a ?, so {1: 100, 2: "done"} binds the first and
				// second placeholders whatever the map's order.
				stmt.setObject(param.getKey(), param.getValue());
			}
		}
		return stmt;
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(setting("umdh.url"), setting("umdh.user"), setting("umdh.password"));
	}

	private static void logFailure(Logger jdbcLogger, Logger filelogger, int task_id, int attemptNo, int step,
			String message, String sql, Exception e) {
		jdbcLogger.info(task_id + "," + attemptNo + "," + step + "," + message + ",UMDH DB Access error,0,53550,1");
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		filelogger.error(sql + "\n" + e.getMessage() + "\n" + stackTrace);
	}

	/**
	 * One map a row, keyed by column label; a failure is logged and gives an empty list.
	 */
	public static List<Map<String, Object>> getQueryResult(Logger jdbcLogger, Logger filelogger, int task_id,
			int attemptNo, int step, String message, String sql, LinkedHashMap<Integer, Object> params,
			int serviceId) throws JsonProcessingException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection conn = connect();
				PreparedStatement stmt = prepare(conn, sql, params);
				ResultSet rs = stmt.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				// Keys are column labels, so an alias in the SQL becomes the key, and the
				// LinkedHashMap keeps the columns in select order.
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
		} catch (Exception e) {
			logFailure(jdbcLogger, filelogger, task_id, attemptNo, step, message, sql, e);
			// Rows read before the failure are dropped, so an empty list alone does not tell a
			// failed query from one that matched nothing.
			rows.clear();
		}
		return rows;
	}

	/**
	 * Returns the rows affected, or -99 on failure.
	 */
	public static int execUpdateSQL(Logger jdbcLogger, Logger filelogger, int task_id, int attemptNo, int step,
			String message, String sql, LinkedHashMap<Integer, Object> params, int serviceId) {
		try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, sql, params)) {
			return stmt.executeUpdate();
		} catch (Exception e) {
			logFailure(jdbcLogger, filelogger, task_id, attemptNo, step, message, sql, e);
			// A negative result marks failure; Jobs.update, for one, throws when the count is
			// below zero.
			return -99;
		}
	}

	/**
	 * Records the task's outcome: status 100 for "Success" and 25 otherwise, with the message.
	 */
	public static void updateTaskDetails(Logger logger, String status, int task_id, String serviceType,
			String message, int serviceId) {
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		// The match ignores case, so "SUCCESS" gives 100, while "failed" or a null status gives
		// 25.
		params.put(1, "Success".equalsIgnoreCase(status) ? 100 : 25);
		params.put(2, message);
		params.put(3, task_id);
		// Attempt and step are 0 in the log row, and the returned count is ignored, so a failed
		// status write is only logged.
		execUpdateSQL(logger, logger, task_id, 0, 0, serviceType + " task status",
				"update bdi_tbl_34 set bdi_attrib_569 = ?, bdi_attrib_568 = now(), bdi_attrib_572 = ? where bdi_attrib_560 = ?",
				params, serviceId);
	}
}
