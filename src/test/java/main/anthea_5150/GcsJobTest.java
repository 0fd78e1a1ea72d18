/*
 * Runs the example task against a local GCS server and reads the object it stores for destination
 * 3 straight from disk. Each test reseeds the work folder and points destination 3 at bucket
 * anthea with directory /in/. Each also deletes the object, so append tests start without one
 * unless they write it. The object is compared with orders.csv.ORIGINAL, or with a CRLF-joined
 * text after append.
 */
package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Google Cloud Storage destination, against the stand-in stubs/gcs-server.js, whose
 * objects are files under stubs/.state/gcs/<bucket>/.
 */
class GcsJobTest {
	/**
	 * Directory /in/ and table orders put the object at in/orders.txt inside the bucket's folder.
	 */
	private final Path object = Paths.get("stubs", ".state", "gcs", "anthea", "in", "orders.txt");

	@BeforeEach
	void seed() throws Exception {
		Jobs.seedExample();
		Jobs.onlyDestination("{\"db_type\":\"GCS\",\"projectId\":\"anthea\",\"bucketName\":\"anthea\",\"credsPath\":\""
				+ Paths.get("stubs", ".state", "gcs-credentials.json").toAbsolutePath() + "\",\"directory\":\"/in/\"}");
		Files.deleteIfExists(object);
	}

	@Test
	void fullRefreshUploadsTheTasksFile() throws Exception {
		assertEquals(0, Jobs.runTask(1));

		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), Files.readString(object));
		assertEquals(100, Jobs.taskStatus(1));
		String sample = (String) Jobs.value("select bdi_attrib_3029 from bdi_tbl_1071 where bdi_attrib_1100 = 101");
		assertTrue(sample.contains("\"item\":\"ink\""), sample);
	}

	@Test
	void noAppendSettingUploadsTheTasksFile() throws Exception {
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = null where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), Files.readString(object));
		assertEquals(100, Jobs.taskStatus(1));
	}

	@Test
	void appendAddsTheRowsToTheStoredObject() throws Exception {
		Files.createDirectories(object.getParent());
		Files.writeString(object, "id,item,amount,updated_at\r\n0,cap,1,2025-12-01 08:00:00");
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2 where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		// The stored object had no final line end. Append adds CRLF before the first new row and
		// after each row, and drops the new file's header.
		assertEquals("id,item,amount,updated_at\r\n0,cap,1,2025-12-01 08:00:00\r\n1,pen,3,2026-01-05 10:00:00\r\n"
				+ "2,ink,7,2026-02-11 09:30:00\r\n3,pad,2,2026-03-20 17:45:00\r\n", Files.readString(object));
		assertEquals(100, Jobs.taskStatus(1));
	}

	@Test
	void appendWithNoObjectUploadsTheTasksFile() throws Exception {
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2 where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), Files.readString(object));
	}
}
