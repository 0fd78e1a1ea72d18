/*
 * Turns the example task into a staging load. The source file is copied to stage_orders, and
 * bdi_tbl_18 holds an encrypted MYSQL record for database anthea_stage. bdi_tbl_72 and bdi_tbl_57
 * describe one operation on amount and one on price. Tests run task 1 and read the stage table
 * back to check the arithmetic, a single run of an insert, failure on a bad statement and line
 * counting for an HBASE stage. A last test calls CDPDatalakeBuilder.findOpeatorType directly.
 */
package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The staging load of a table whose bdi_tbl_72 row has operator type 1, through the stage
 * connection of bdi_tbl_18, on the example task turned into a staging task.
 */
class StageLoadJobTest {
	/**
	 * Stored encrypted in bdi_tbl_18, it points the stage connection at anthea_stage on MySQL port
	 * 3306.
	 */
	private static final String STAGE = "{\"db_type\":\"MYSQL\",\"host\":\"127.0.0.1\",\"port\":\"3306\",\"dbname\":\"anthea_stage\",\"login\":\"anthea\",\"pwd\":\"anthea\"}";

	@BeforeEach
	void seed() throws Exception {
		Jobs.seedExample();
		// The copy is the file named in bdi_attrib_562; after a successful run only
		// stage_orders.enc remains.
		Files.copy(Jobs.WORK.resolve("orders.csv"), Jobs.WORK.resolve("stage_orders"), StandardCopyOption.REPLACE_EXISTING);
		Jobs.update("update bdi_tbl_34 set bdi_attrib_562 = ? where bdi_attrib_560 = 1",
				"{\"bdi_attrib_1100\":101,\"file_path\":\"" + Jobs.WORK + "\",\"file_name\":\"stage_orders\"}");
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1767 = '3', bdi_attrib_1723 = 'id', bdi_attrib_1725 = null, bdi_attrib_1749 = ?, bdi_attrib_1751 = ? where bdi_attrib_1100 = 101",
				"{\"3\":\"SELECT count(*) FROM stage_orders\"}", "{\"3\":\"SELECT count(*) FROM stage_orders /*|#|*/\"}");
		Jobs.update("update bdi_tbl_1161 set bdi_attrib_8003 = 'stage_orders' where bdi_attrib_8000 = 101");
		Jobs.update("replace into bdi_tbl_71 (bdi_attrib_1100, bdi_attrib_1767) values (101, '3')");
		Jobs.update("delete from bdi_tbl_18 where bdi_attrib_1100 = 101");
		Jobs.update("insert into bdi_tbl_18 (bdi_attrib_1100, bdi_attrib_238) values (101, to_base64(aes_encrypt(?, ?)))", STAGE, Jobs.cipherKey());
		Jobs.update("delete from bdi_tbl_57 where bdi_attrib_1100 = 101");
		// Two rows for record 101 on column ids 11 and 12. Their last values, 10 and 2, match the
		// results checked below: amount multiplied by 10 and price divided by 2.
		Jobs.update("insert into bdi_tbl_72 values (101, 1, 11, 1, 10), (101, 2, 12, 2, 2)");
		// Maps column ids 11 and 12 to the names amount and price.
		Jobs.update("insert into bdi_tbl_57 values (101, 11, 'amount', null), (101, 12, 'price', null)");
		Jobs.update("create database if not exists anthea_stage");
		// create or replace resets the stage table to (1,3,8) and (2,7,4) before every test.
		Jobs.update("create or replace table anthea_stage.stage_orders (id int, amount int, price int)");
		Jobs.update("insert into anthea_stage.stage_orders values (1, 3, 8), (2, 7, 4)");
	}

	@Test
	void multipliesAndDividesTheStagedColumns() throws Exception {
		assertEquals(0, Jobs.runTask(1));

		assertEquals(100, Jobs.taskStatus(1));
		// Row 1 gives 3×10 = 30 and 8/2 = 4; row 2 gives 7×10 = 70 and 4/2 = 2.
		assertEquals("30,4 70,2", Jobs.value("select group_concat(concat(amount, ',', price) order by id separator ' ') from anthea_stage.stage_orders"));
		// bdi_attrib_1724 reads back as the string "2".
		assertEquals("2", Jobs.value("select bdi_attrib_1724 from bdi_tbl_1071 where bdi_attrib_1100 = 101"));
		// The source file is replaced by its .enc copy.
		assertTrue(Files.exists(Jobs.WORK.resolve("stage_orders.enc")));
		assertFalse(Files.exists(Jobs.WORK.resolve("stage_orders")));
	}

	@Test
	void anInsertStatementRunsOnce() throws Exception {
		// The inserted row (3,2,6) becomes 20,3 after the operations and appears only once.
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1749 = ? where bdi_attrib_1100 = 101", "{\"3\":\"INSERT INTO stage_orders VALUES (3, 2, 6)\"}");

		assertEquals(0, Jobs.runTask(1));

		assertEquals("30,4 70,2 20,3", Jobs.value("select group_concat(concat(amount, ',', price) order by id separator ' ') from anthea_stage.stage_orders"));
	}

	@Test
	void aFailingStageStatementFailsTheTask() throws Exception {
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1751 = ? where bdi_attrib_1100 = 101",
				"{\"3\":\"SELECT count(*) FROM no_such_table /*|#|*/\"}");

		// A failing stage statement returns 1, and the table keeps its seeded values, so neither
		// operation was applied.
		assertEquals(1, Jobs.runTask(1));
		assertEquals(25, Jobs.taskStatus(1));
		assertEquals("3,8 7,4", Jobs.value("select group_concat(concat(amount, ',', price) order by id separator ' ') from anthea_stage.stage_orders"));
	}

	@Test
	void countsTheLinesForAnHBaseStage() throws Exception {
		// With an HBASE stage record the task stores a count of 4, the header plus the three data
		// rows of the example file.
		Jobs.update("update bdi_tbl_18 set bdi_attrib_238 = to_base64(aes_encrypt('{\"db_type\":\"HBASE\"}', ?)) where bdi_attrib_1100 = 101", Jobs.cipherKey());

		assertEquals(0, Jobs.runTask(1));
		assertEquals(100, Jobs.taskStatus(1));
		assertEquals(4, Jobs.value("select bdi_attrib_3000 from bdi_tbl_1071 where bdi_attrib_1100 = 101"));
	}

	@Test
	void theOperatorTypeIsOneOnlyWithAMultiplyRow() throws Exception {
		// Record 101 with 1, 1, 7 gives type 1; deleting the bdi_tbl_72 row whose bdi_attrib_3016
		// is 1 drops it to 0.
		assertEquals(1, CDPDatalakeBuilder.findOpeatorType(101, 1, 1, 7));
		Jobs.update("delete from bdi_tbl_72 where bdi_attrib_1100 = 101 and bdi_attrib_3016 = 1");
		assertEquals(0, CDPDatalakeBuilder.findOpeatorType(101, 1, 1, 7));
	}
}
