/*
 * Runs the example task with an S3 record for bucket anthea and directory /in/ as its only
 * destination, then checks what lands in the bucket. It covers a full upload with header, and an
 * append that drops the new file's header and takes the stored object's line endings. It also
 * covers date-folder uploads of numbered export files and the source side, where a file is fetched
 * from S3 and an encrypted copy replaces it. Each test deletes the keys that earlier tests write.
 */
package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * The S3 destination and the S3 source, against the s3rver stand-in.
 */
class S3JobTest {
	/**
	 * The directory /in/ becomes the key prefix in/, so the table orders is uploaded as in/orders.
	 */
	static final String S3 = "{\"db_type\":\"S3\",\"access_key\":\"S3RVER\",\"secret_key\":\"S3RVER\",\"region\":\"us-east-1\",\"bucket\":\"anthea\",\"directory\":\"/in/\"}";
	/**
	 * The three data rows in column order id, item, amount, updated_at, joined by \n with no final
	 * newline.
	 */
	static final String ROWS = "1,pen,3,2026-01-05 10:00:00\n2,ink,7,2026-02-11 09:30:00\n3,pad,2,2026-03-20 17:45:00";
	private final AmazonS3 s3 = AmazonS3ClientBuilder.standard().withRegion("us-east-1")
			.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();

	@BeforeEach
	void seed() throws Exception {
		Jobs.seedExample();
		Jobs.onlyDestination(S3);
		// Clears keys left by earlier tests so each check sees only its own upload.
		for (String key : new String[] {"in/orders", "in/orders.txt", "in/2026-01-05/export_20260105.csv"}) {
			s3.deleteObject("anthea", key);
		}
	}

	@Test
	void fullRefreshUploadsTheFile() throws Exception {
		assertEquals(0, Jobs.runTask(1));

		assertEquals(100, Jobs.taskStatus(1));
		// A full refresh writes the header, then every row ending in \n.
		assertEquals("id,item,amount,updated_at\n" + ROWS + "\n", s3.getObjectAsString("anthea", "in/orders"));
		String sample = (String) Jobs.value("select bdi_attrib_3029 from bdi_tbl_1071 where bdi_attrib_1100 = 101");
		assertTrue(sample.contains("\"item\":\"ink\""), sample);
		// The sample has item values but no amount key, so the amount column is left out of it.
		assertFalse(sample.contains("amount"), sample);
		assertEquals(3L, Jobs.value("select bdi_attrib_1113 from bdi_tbl_49 where bdi_attrib_1100 = 101"));
	}

	@Test
	void appendAddsTheRowsWithoutTheHeader() throws Exception {
		// The stored object uses \r\n line endings, and the appended rows are expected to follow
		// them.
		s3.putObject("anthea", "in/orders", "id,item,amount,updated_at\r\n0,cap,1,2025-12-01 08:00:00");
		// bdi_attrib_1729 = 2 is the value these tests use for append, and both stored counts
		// start at 10.
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2, bdi_attrib_3000 = 10 where bdi_attrib_1100 = 101");
		Jobs.update("update bdi_tbl_1043 set bdi_attrib_875 = 10, bdi_attrib_895 = 10 where bdi_attrib_8000 = 101");

		assertEquals(0, Jobs.runTask(1));

		// Old header and row, then the three new rows without their header, each ending in \r\n.
		assertEquals("id,item,amount,updated_at\r\n0,cap,1,2025-12-01 08:00:00\r\n" + ROWS.replace("\n", "\r\n") + "\r\n",
				s3.getObjectAsString("anthea", "in/orders"));
		// From the 10 set above, bdi_tbl_1071's count reads 14 and bdi_tbl_49's reads 13, that is
		// 10 plus the 3 new rows.
		assertEquals(14, Jobs.value("select bdi_attrib_3000 from bdi_tbl_1071 where bdi_attrib_1100 = 101"));
		assertEquals(13L, Jobs.value("select bdi_attrib_1113 from bdi_tbl_49 where bdi_attrib_1100 = 101"));
		assertEquals(100, Jobs.taskStatus(1));
	}

	@Test
	void noAppendSettingUploadsTheFile() throws Exception {
		// With the setting null, the whole file is uploaded as in a full refresh.
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = null where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		assertEquals("id,item,amount,updated_at\n" + ROWS + "\n", s3.getObjectAsString("anthea", "in/orders"));
	}

	@Test
	void appendWithNothingStoredUploadsTheFile() throws Exception {
		// Append with no object at in/orders falls back to uploading the whole file, header
		// included.
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2 where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		assertEquals("id,item,amount,updated_at\n" + ROWS + "\n", s3.getObjectAsString("anthea", "in/orders"));
	}

	@Test
	void xmlExportsGoUnderTheirDateFolders() throws Exception {
		// An XML export name plus a bdi_tbl_34 row 0 makes the task upload export_<8 digits>_0.csv
		// from the work directory. The digits become a yyyy-MM-dd folder, and the _0 suffix is
		// dropped from the key.
		Jobs.update("update bdi_tbl_1161 set bdi_attrib_8007 = 'export.xml' where bdi_attrib_8000 = 101");
		Jobs.update("replace into bdi_tbl_34 (bdi_attrib_560, bdi_attrib_511, bdi_attrib_564) values (0, 5197, 101)");
		Files.writeString(Jobs.WORK.resolve("export_20260105_0.csv"), "<rows/>");

		assertEquals(0, Jobs.runTask(1));

		assertEquals("<rows/>", s3.getObjectAsString("anthea", "in/2026-01-05/export_20260105.csv"));
		// After upload the local file is renamed with a .done suffix.
		assertTrue(Files.exists(Jobs.WORK.resolve("export_20260105_0.csv.done")));
		assertEquals(100, Jobs.taskStatus(1));
	}

	@Test
	void theSourceFileIsTakenFromS3AndItsEncryptedCopyPutBack() throws Exception {
		String source = "in/orders.csv";
		// Resets the source object and removes any leftover .enc copy, so the copy checked below
		// comes from this run.
		s3.putObject("anthea", source, "id,item\n1,pen\n");
		s3.deleteObject("anthea", source + ".enc");
		Jobs.update("update bdi_tbl_34 set bdi_attrib_562 = ? where bdi_attrib_560 = 1",
				"{\"bdi_attrib_1100\":101,\"file_path\":\"s3://anthea/in\",\"file_name\":\"orders.csv\"}");
		Jobs.update("insert into bdi_tbl_72 values (101, 1, 11, 1, 1)");
		Jobs.update("insert into bdi_tbl_18 (bdi_attrib_1100, bdi_attrib_238) values (101, to_base64(aes_encrypt('{\"db_type\":\"AWS\"}', ?)))", Jobs.cipherKey());

		assertEquals(0, Jobs.runTask(1));

		// The fetched content reaches the destination as in/orders.txt, the source object is
		// replaced by its .enc copy, and no error text is stored.
		assertEquals("id,item\n1,pen\n", s3.getObjectAsString("anthea", "in/orders.txt"));
		assertTrue(s3.doesObjectExist("anthea", source + ".enc"));
		assertFalse(s3.doesObjectExist("anthea", source));
		assertEquals(100, Jobs.taskStatus(1));
		assertNull(Jobs.value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560 = 1"));
	}
}
