/*
 * Runs the example task as its own process and checks what it writes. That covers the orders
 * tables in both MySQL destinations, the counts and latest timestamp in the metadata tables, the
 * sample row and the task status. Other tests first change one setting: a key column, a statement
 * against a missing table, a different type for destination 7, or HBase for destination 3.
 */
package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * CDPDatalakeBuilder run as users run it, on the example task of stubs/seed_example.sh.
 */
class MySqlLoadJobTest {

	@BeforeEach
	void seed() throws Exception {
		Jobs.seedExample();
	}

	@Test
	void loadsTheFileIntoEveryMySqlDestination() throws Exception {
		assertEquals(0, Jobs.runTask(1));

		assertEquals(100, Jobs.taskStatus(1));
		assertEquals(3L, Jobs.value("select count(*) from anthea_dest_a.orders"));
		assertEquals(3L, Jobs.value("select count(*) from anthea_dest_b.orders"));
		// This is the updated_at of row 3, the latest in the file.
		assertEquals("2026-03-20 17:45:00", Jobs.value("select bdi_attrib_1726 from bdi_tbl_1071 where bdi_attrib_1100 = 101"));
		assertEquals(3, Jobs.value("select bdi_attrib_3000 from bdi_tbl_1071 where bdi_attrib_1100 = 101"));
		assertEquals(3L, Jobs.value("select bdi_attrib_875 from bdi_tbl_1043 where bdi_attrib_8000 = 101"));
		assertEquals(3L, Jobs.value("select bdi_attrib_1116 from bdi_tbl_49 where bdi_attrib_1100 = 101"));
		String sample = (String) Jobs.value("select bdi_attrib_3029 from bdi_tbl_1071 where bdi_attrib_1100 = 101");
		assertTrue(sample.contains("\"item\":\"pad\""), sample);
		assertFalse(sample.contains("amount"), "the PII column stays out of the sample: " + sample);
		assertTrue(Files.exists(Jobs.WORK.resolve("orders.csv.enc")));
		// After the run only the encrypted copy of the file remains.
		assertFalse(Files.exists(Jobs.WORK.resolve("orders.csv")));
	}

	@Test
	void theLastKeyAndTimestampAreRecorded() throws Exception {
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1723 = 'id' where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		// With id set as the key column, the highest id, 3, is stored as text.
		assertEquals("3", Jobs.value("select bdi_attrib_1724 from bdi_tbl_1071 where bdi_attrib_1100 = 101"));
		assertEquals("2026-03-20 17:45:00", Jobs.value("select bdi_attrib_1726 from bdi_tbl_1071 where bdi_attrib_1100 = 101"));
	}

	@Test
	void eachDestinationIsTypedByItsOwnRecord() throws Exception {
		Jobs.connection(7, "{\"db_type\":\"redshift\"}");

		assertEquals("MYSQL", CDPDatalakeBuilder.findQueryType(101, 1, 1, 5, 3));
		// Each destination id reads its own record, so 3 stays MYSQL after 7 is stored as
		// redshift.
		assertEquals("redshift", CDPDatalakeBuilder.findQueryType(101, 1, 1, 5, 7));
	}

	@Test
	void aFailingStatementFailsTheTask() throws Exception {
		// The JSON maps destination 3 to a |~|-prefixed INSERT into a missing table. The run exits
		// 1 and the status becomes 25.
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1767 = '3', bdi_attrib_1749 = ? where bdi_attrib_1100 = 101",
				"{\"3\":\"|~|INSERT INTO no_such_table VALUES (1)\"}");

		assertEquals(1, Jobs.runTask(1));
		assertEquals(25, Jobs.taskStatus(1));
	}

	@Test
	void aTaskWithNoRowEndsWithAnError() throws Exception {
		// No task 999 is seeded, so the run exits with 1.
		assertEquals(1, Jobs.runTask(999));
	}

	@Test
	void countsTheRecordsForAnHBaseDestination() throws Exception {
		Jobs.onlyDestination("{\"db_type\":\"HBASE\"}");

		assertEquals(0, Jobs.runTask(1));
		assertEquals(100, Jobs.taskStatus(1));
		// The count is 4 here against 3 for the MySQL load, matching the file's header line plus
		// its three rows.
		assertEquals(4, Jobs.value("select bdi_attrib_3000 from bdi_tbl_1071 where bdi_attrib_1100 = 101"));
	}
}
