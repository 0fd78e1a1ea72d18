/*
 * Registers a recording JDBC driver for the whole class. getConnection then builds destination
 * URLs from records stored under id 950, and each test reads back the last URL tried along with
 * getConnection's failure message. The queue column bdi_attrib_516 of row 5150 in bdi_tbl_32 is
 * cleared again after the class. The last two tests run the whole program and the sqlldr helper
 * instead.
 */
package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hive, SQL Server and Oracle destinations, which no server here can take. The URLs that
 * getConnection hands to DriverManager after loading each real driver are recorded by a driver of
 * the test's own; every connection is refused.
 */
class DestinationConnectionTest {
	/**
	 * Static because the one driver serves the whole class; url() clears it before each attempt.
	 */
	private static final List<String> URLS = new ArrayList<>();
	private static final Driver RECORDER = new Driver() {
		public Connection connect(String url, Properties info) throws SQLException {
			URLS.add(url);
			// Throwing after recording means no test ever holds an open connection, and
			// getConnection always sees a failure.
			throw new SQLException("recorded");
		}
		public boolean acceptsURL(String url) {
			// Accepting every URL lets the same driver record Hive, SQL Server and Oracle URLs.
			return true;
		}
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}
		public int getMajorVersion() {
			return 1;
		}
		public int getMinorVersion() {
			return 0;
		}
		public boolean jdbcCompliant() {
			return false;
		}
		public Logger getParentLogger() {
			return null;
		}
	};
	private final DataBuilderService service = new DataBuilderService();

	@BeforeAll
	static void record() throws Exception {
		Jobs.seedExample();
		DriverManager.registerDriver(RECORDER);
	}

	@AfterAll
	static void stopRecording() throws Exception {
		DriverManager.deregisterDriver(RECORDER);
		Jobs.update("update bdi_tbl_32 set bdi_attrib_516 = null where bdi_attrib_511 = 5150");
	}

	private String url(String record, int dynamic, String pattern, int s3hive) throws Exception {
		// Overwrites row 950 on each call. The record is encrypted in the database with the
		// settings' key and base64-encoded, as connection() does, with the dynamic flag and name
		// pattern alongside.
		Jobs.update("replace into bdi_tbl_1020 values (950, to_base64(aes_encrypt(?, ?)), ?, ?)", record, Jobs.cipherKey(), dynamic, pattern);
		URLS.clear();
		SQLException e = assertThrows(SQLException.class,
				() -> service.getConnection(Jobs.LOG, Jobs.LOG, "5150", 1, 1, null, 101, 5, s3hive, "950"));
		assertEquals("Unable to connect to destination db.", e.getMessage());
		// The list was cleared before this call, so its last URL comes from it.
		return URLS.get(URLS.size() - 1);
	}

	private static String record(String type) {
		// Every field a URL might use is present. The Hive and SQL Server URLs take host, port and
		// dbname; the Oracle URL takes host, port and sid.
		return "{\"db_type\":\"" + type + "\",\"host\":\"127.0.0.1\",\"port\":\"1\",\"dbname\":\"sales\",\"sid\":\"XE\",\"login\":\"etl\",\"pwd\":\"secret\"}";
	}

	@Test
	void hiveUrlsCarryTheQueueAndTheDynamicName() throws Exception {
		// With no queue set, the Hive URL is the same whether the last argument is 0 or 1.
		Jobs.update("update bdi_tbl_32 set bdi_attrib_516 = null where bdi_attrib_511 = 5150");
		assertEquals("jdbc:hive2://127.0.0.1:1/sales", url(record("HIVE"), 0, null, 0));
		assertEquals("jdbc:hive2://127.0.0.1:1/sales", url(record("HIVE"), 0, null, 1));

		Jobs.update("update bdi_tbl_32 set bdi_attrib_516 = 'etl' where bdi_attrib_511 = 5150");
		// With a queue, it is appended as mapreduce.job.queuename.
		assertEquals("jdbc:hive2://127.0.0.1:1/sales?mapreduce.job.queuename=etl", url(record("HIVE"), 0, null, 0));

		String today = new SimpleDateFormat("yyyyMM").format(new Date());
		// A dynamic record replaces dbname with the built name, raw_ followed by the current
		// yyyyMM.
		assertEquals("jdbc:hive2://127.0.0.1:1/raw_" + today + "?mapreduce.job.queuename=etl", url(record("HIVE"), 1,
				"[{\"type\":\"fixed text\",\"value\":\"raw\",\"delimiter\":\"_\"},{\"type\":\"date format\",\"value\":\"yyyyMM\",\"delimiter\":\"null\"}]", 0));
	}

	@Test
	void sqlServerAndOracleUrls() throws Exception {
		assertEquals("jdbc:sqlserver://127.0.0.1:1;DatabaseName=sales", url(record("SQL Server"), 0, null, 0));
		assertEquals("jdbc:oracle:thin:@127.0.0.1:1:XE", url(record("oracle"), 0, null, 0));
	}

	@Test
	void aClosedHivePortIsLoggedAndFailsTheTask() throws Exception {
		Jobs.onlyDestination(record("HIVE"));

		assertEquals(1, Jobs.runTask(1));
		assertEquals(25, Jobs.taskStatus(1));

		assertTrue(Jobs.lastOutput.contains("Unable to connect to destination db."), Jobs.lastOutput);
		// The failure is logged by the program rather than escaping main as an uncaught exception.
		assertFalse(Jobs.lastOutput.contains("Exception in thread"), Jobs.lastOutput);
	}

	@Test
	void sqlldrStatementsRunAsCommandLines() throws Exception {
		OracleDataLoader.OracleLoader("touch " + Jobs.WORK.resolve("loaded"), 1);
		assertTrue(Files.exists(Jobs.WORK.resolve("loaded")));
		// A command that exits non-zero, as false does, must make OracleLoader throw.
		assertThrows(Exception.class, () -> OracleDataLoader.OracleLoader("false", 1));
		// The command writes 100000 bytes of output. It can finish within 60 seconds only if that
		// output is read while it runs, since an unread pipe fills and stalls the process.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> OracleDataLoader.OracleLoader("head -c 100000 /dev/zero", 1));
	}
}
