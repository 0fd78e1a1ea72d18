package com.edm.internal.exception;

import java.sql.Connection;

/**
 * Thrown when a value that a step needs is missing. An instance also serves as the checker.
 */
public class NullValueFound extends Exception {

	public NullValueFound() {
		super();
	}

	public NullValueFound(String message) {
		super(message);
	}

	public void myTest(String value) throws NullValueFound {
		if (value == null) {
			throw new NullValueFound("Value not found.");
		}
	}

	public void myConnTest(Connection conn) throws NullValueFound {
		if (conn == null) {
			throw new NullValueFound("Connection not found.");
		}
	}
}
