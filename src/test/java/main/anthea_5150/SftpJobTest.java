/*
 * Runs the example task with an SFTP record as its only destination, pointing at the home
 * directory of the configured user on 127.0.0.1. It compares the remote file orders with the work
 * directory's orders.csv.ORIGINAL. It covers full writes, append with and without a remote file, a
 * record without its directory and a wrong password. It also covers MSSQL.removeFile against the
 * same server.
 */
package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.edm.internal.JsonToMapConveter;

/**
 * The SFTP destination, against the loopback sshd of stubs/services.sh.
 */
class SftpJobTest {
	/**
	 * User, port and password come from JsonToMapConveter settings, so the tests follow whatever
	 * account the settings name.
	 */
	private final String user = JsonToMapConveter.setting("sftp.user");
	private final Path remote = Paths.get("/home", user, "orders");

	/**
	 * The directory /home/<user>/ ends in a slash; the table orders is written there as the file
	 * remote points to.
	 */
	private String record(String password) {
		return "{\"db_type\":\"SFTP\",\"host\":\"127.0.0.1\",\"port\":\"" + JsonToMapConveter.setting("sftp.port")
				+ "\",\"login\":\"" + user + "\",\"pwd\":\"" + password + "\",\"directory\":\"/home/" + user + "/\"}";
	}

	@BeforeEach
	void seed() throws Exception {
		Jobs.seedExample();
		Jobs.onlyDestination(record(JsonToMapConveter.setting("sftp.password")));
		// The home directory is on this machine, so the remote file is removed directly instead of
		// over SFTP.
		Files.deleteIfExists(remote);
	}

	@Test
	void fullRefreshWritesTheFile() throws Exception {
		assertEquals(0, Jobs.runTask(1));

		// A full write copies the original CSV unchanged.
		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), Files.readString(remote));
		assertEquals(100, Jobs.taskStatus(1));
		String sample = (String) Jobs.value("select bdi_attrib_3029 from bdi_tbl_1071 where bdi_attrib_1100 = 101");
		assertTrue(sample.contains("\"item\":\"pen\""), sample);
	}

	@Test
	void appendAddsTheRowsWithoutTheHeader() throws Exception {
		Files.writeString(remote, "id,item,amount,updated_at\n0,cap,1,2025-12-01 08:00:00\n");
		// Opened to all, so the SFTP user can append to a file this process created.
		Files.setPosixFilePermissions(remote, PosixFilePermissions.fromString("rw-rw-rw-"));
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2 where bdi_attrib_1100 = 101");
		Jobs.update("update bdi_tbl_1043 set bdi_attrib_875 = 10, bdi_attrib_895 = 10 where bdi_attrib_8000 = 101");

		assertEquals(0, Jobs.runTask(1));

		// The appended part begins with a bare \r, joins its rows with \r\n, and has neither
		// header nor trailing line end; the count goes from 10 to 13.
		assertEquals("id,item,amount,updated_at\n0,cap,1,2025-12-01 08:00:00\n"
				+ "\r1,pen,3,2026-01-05 10:00:00\r\n2,ink,7,2026-02-11 09:30:00\r\n3,pad,2,2026-03-20 17:45:00", Files.readString(remote));
		assertEquals(13L, Jobs.value("select bdi_attrib_1113 from bdi_tbl_49 where bdi_attrib_1100 = 101"));
		assertEquals(100, Jobs.taskStatus(1));
	}

	@Test
	void appendWithNoRemoteFileUploadsItWhole() throws Exception {
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2 where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), Files.readString(remote));
	}

	@Test
	void noAppendSettingWritesTheFile() throws Exception {
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = null where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), Files.readString(remote));
		assertEquals(100, Jobs.taskStatus(1));
	}

	@Test
	void aRecordWithoutItsDirectoryFailsTheTask() throws Exception {
		// Removes only the directory field from the record; runTask then returns 1.
		Jobs.connection(3, record("x").replace(",\"directory\":\"/home/" + user + "/\"", ""));

		assertEquals(1, Jobs.runTask(1));
		assertEquals(25, Jobs.taskStatus(1));
	}

	@Test
	void aWrongPasswordFailsTheTask() throws Exception {
		// A failed login also makes runTask return 1 and leaves status 25.
		Jobs.connection(3, record("wrong"));

		assertEquals(1, Jobs.runTask(1));
		assertEquals(25, Jobs.taskStatus(1));
	}

	@Test
	void sqlServerCleanUpRemovesTheFileFromTheSftpServiceOfTheSettings() throws Exception {
		Files.writeString(remote, "x");

		// No task record is involved: the server and account come from the settings, and orders in
		// the user's home is deleted.
		MSSQL.removeFile("orders");

		assertTrue(Files.notExists(remote));
	}
}
