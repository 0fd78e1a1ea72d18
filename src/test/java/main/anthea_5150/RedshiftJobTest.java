/*
 * Drives the Redshift path against a database on port 5439. Each test seeds the example task,
 * gives record 101 statement maps keyed by connection '3', and saves connection 3 as a redshift
 * record. It then runs task 1, calls RedShift.executeRedShiftQueries or unloadDatabase, or runs
 * RedShift's main. Checks cover the task status, the stored sample and count, the error text in
 * bdi_tbl_34, the log, and the object the export leaves in bucket anthea.
 */
package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * The Redshift destination, RedShift.main's export and unloadDatabase, on the
 * PostgreSQL-behind-pgbouncer stand-in.
 */
class RedshiftJobTest {
	/**
	 * The %s is the port: seed fills in 5439 and the unreachable test fills in 1, so only the port
	 * separates a working connection from a refused one.
	 */
	private static final String REDSHIFT = "{\"db_type\":\"redshift\",\"host\":\"127.0.0.1\",\"port\":\"%s\",\"dbname\":\"dev\",\"login\":\"anthea\",\"pwd\":\"anthea\"}";
	/**
	 * Reads and clears the bucket anthea that the export uploads to, with the same static key pair
	 * the S3 record uses.
	 */
	private final AmazonS3 s3 = AmazonS3ClientBuilder.standard().withRegion("us-east-1")
			.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();

	@BeforeEach
	void seed() throws Exception {
		Jobs.seedExample();
		// Both JSON maps are keyed by the connection id '3' set in bdi_attrib_1767 on the same
		// row. The first holds two statements separated by |@||~|, dropping and recreating
		// rs_orders before the second map inserts three rows.
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1767 = '3', bdi_attrib_1749 = ?, bdi_attrib_1751 = ? where bdi_attrib_1100 = 101",
				"{\"3\":\"DROP TABLE IF EXISTS rs_orders|@||~|CREATE TABLE rs_orders (id int, item varchar(20))\"}",
				"{\"3\":\"INSERT INTO rs_orders VALUES (1, 'pen'), (2, 'ink'), (3, 'pad')\"}");
		// Points the task's table row at rs_orders, the table the statements create.
		Jobs.update("update bdi_tbl_49 set bdi_attrib_1102 = 'rs_orders', bdi_attrib_871 = 101 where bdi_attrib_1100 = 101");
		Jobs.update("replace into bdi_tbl_43 values (101, '3', 'pipe', 0)");
		Jobs.update("delete from bdi_tbl_44 where bdi_attrib_871 = 101");
		// The column list id, item matches the keys expected in the stored sample below.
		Jobs.update("insert into bdi_tbl_44 values (101, 'id'), (101, 'item')");
		Jobs.update("replace into bdi_tbl_71 (bdi_attrib_1100, bdi_attrib_1767) values (101, '3')");
		// Saved last, so connection 3 carries the redshift record on port 5439.
		Jobs.connection(3, String.format(REDSHIFT, "5439"));
	}

	@Test
	void runsTheStatementsAndStoresSampleAndCount() throws Exception {
		// runTask returns 0 when the task completes.
		assertEquals(0, Jobs.runTask(1));

		assertEquals(100, Jobs.taskStatus(1));
		// The sample is a JSON map from table name to its rows, with every value as a string, so
		// id 1 is stored as "1".
		assertEquals("{\"rs_orders\":[{\"item\":\"pen\",\"id\":\"1\"},{\"item\":\"ink\",\"id\":\"2\"},{\"item\":\"pad\",\"id\":\"3\"}]}",
				Jobs.value("select bdi_attrib_3029 from bdi_tbl_71 where bdi_attrib_1100 = 101"));
		// The count 3 matches the three inserted rows and reads back as a Long.
		assertEquals(3L, Jobs.value("select bdi_attrib_3000 from bdi_tbl_71 where bdi_attrib_1100 = 101"));
	}

	@Test
	void aFailingStatementFailsTheTask() throws Exception {
		// Replaces only the second map, with an insert into a table that is never created, so the
		// run reaches a statement that errors.
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1751 = ? where bdi_attrib_1100 = 101", "{\"3\":\"INSERT INTO rs_missing VALUES (1)\"}");

		Jobs.runTask(1);

		// A failed task is left at 25, against 100 on success, and the stored error text names the
		// missing table.
		assertEquals(25, Jobs.taskStatus(1));
		assertTrue(((String) Jobs.value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560 = 1")).contains("rs_missing"));
	}

	@Test
	void aSecondCallExecutesOnlyItsOwnStatements() throws Exception {
		Jobs.seed("seed_redshift.sh");
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1749 = ?, bdi_attrib_1751 = ? where bdi_attrib_1100 = 412",
				"{\"9\":\"INSERT INTO airxp_redshift_0514 VALUES (3, 'pad')\"}", "{\"9\":\"INSERT INTO airxp_redshift_0514 VALUES (4, 'cap')\"}");
		Jobs.update("replace into bdi_tbl_71 (bdi_attrib_1100, bdi_attrib_1767) values (412, '9')");

		// Two identical calls on record 412; the count of 6 checked below is what shows that each
		// call ran only its own statements.
		RedShift.executeRedShiftQueries(412, 1, 1);
		RedShift.executeRedShiftQueries(412, 1, 1);

		assertEquals(6L, Jobs.value("select bdi_attrib_3000 from bdi_tbl_71 where bdi_attrib_1100 = 412"));
	}

	@Test
	void anUnreachableRedshiftFailsTheTask() throws Exception {
		// Nothing listens on port 1, so the fixed message below is what gets stored as the error.
		Jobs.connection(3, String.format(REDSHIFT, "1"));

		Jobs.runTask(1);

		assertEquals(25, Jobs.taskStatus(1));
		assertEquals("Could not make a connection to RedShift", Jobs.value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560 = 1"));
	}

	/**
	 * Seeds record 412 with the given format number, writes the delimiter word onto bdi_tbl_43,
	 * and deletes any earlier object. It runs RedShift's main, checks that the local file is gone,
	 * and returns the uploaded text. The object key keeps the doubled slashes of the local path.
	 */
	private String export(int format, String delimiter) throws Exception {
		Jobs.seed("seed_redshift.sh", String.valueOf(format));
		Jobs.update("update bdi_tbl_43 set bdi_attrib_882 = ? where bdi_attrib_871 = 412", delimiter);
		s3.deleteObject("anthea", "D://BDI//test.txt");
		assertEquals(0, Jobs.run("main.anthea_5150.RedShift"));
		// The local export is removed after a successful upload; aFailedUploadKeepsTheExport
		// covers the opposite case.
		assertFalse(Files.exists(Jobs.WORK.resolve("D:/BDI/test.txt")));
		return s3.getObjectAsString("anthea", "D://BDI//test.txt");
	}

	@Test
	void mainExportsTheTableInTheFormatOfItsRecord() throws Exception {
		// Format 2 follows the delimiter word, comma giving ',' and tab giving a tab. Format 3
		// gives '|' even with comma. Format 1 pads with trailing spaces, '1' to four characters
		// and 'pen' to six.
		assertEquals("1,pen\n2,ink\n", export(2, "comma"));
		assertEquals("1\tpen\n2\tink\n", export(2, "tab"));
		assertEquals("1|pen\n2|ink\n", export(3, "comma"));
		assertEquals("1   pen   \n2   ink   \n", export(1, "comma"));
	}

	@Test
	void aFailedUploadKeepsTheExport() throws Exception {
		Jobs.seed("seed_redshift.sh");
		// A bucket that does not exist makes the upload fail, so the comma export must stay on
		// disk.
		Jobs.update("update bdi_tbl_18 set bdi_attrib_215 = 's3://anthea-missing' where bdi_attrib_170 = 412");

		Jobs.run("main.anthea_5150.RedShift");

		assertEquals("1,pen\n2,ink\n", Files.readString(Jobs.WORK.resolve("D:/BDI/test.txt")));
	}

	@Test
	void aFailedUnloadIsRecorded() throws Exception {
		Jobs.seed("seed_redshift.sh");
		// A list appender on the CDPDatalakeBuilder logger collects what unloadDatabase logs; it
		// is detached afterwards so later tests do not add to it.
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger) LoggerFactory.getLogger("CDPDatalakeBuilder")).addAppender(log);

		RedShift.unloadDatabase(412, List.of("id", "item"), "s3://anthea/unload/", 2, ",", "airxp_redshift_0514", 1);

		((Logger) LoggerFactory.getLogger("CDPDatalakeBuilder")).detachAppender(log);
		// The logged statement must show the secret masked as *** and never the real key; the
		// whole log is the failure message.
		assertTrue(log.list.toString().contains("aws_secret_access_key=***"), log.list.toString());
		assertFalse(log.list.toString().contains("aws_secret_access_key=S3RVER"));

		// The database's error text, position line included, is stored as the task's error.
		assertEquals(25, Jobs.taskStatus(1));
		assertEquals("ERROR: syntax error at or near \"unload\"\n  Position: 1",
				Jobs.value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560 = 1"));
	}
}
