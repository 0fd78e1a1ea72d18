package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The record counts and delimiters that the file destinations (S3, SFTP, Azure, GCS) rest on.
 */
class RecordCountRulesTest {
	@TempDir
	Path dir;

	@BeforeEach
	void seed() throws Exception {
		Jobs.seedExample();
		Files.writeString(dir.resolve("f.csv"), "id,item\n1,pen\n2,ink\n3,pad\n");
		DataBuilderService.finalRowCount = null;
		DataBuilderService.rec_cnt = null;
	}

	private void storeCounts(long records) throws Exception {
		Jobs.update("update bdi_tbl_1043 set bdi_attrib_875 = ?, bdi_attrib_895 = ? where bdi_attrib_8000 = 101", records, records);
	}

	@Test
	void s3CountsAddTheStoredRecordsOnlyOnAppend() throws Exception {
		AWSConnection.checkNumberofRecords(101, 2, 1, 1, "f.csv", dir + "/", "orders", 1);
		assertEquals(3L, DataBuilderService.finalRowCount);
		assertEquals(3L, DataBuilderService.rec_cnt);

		storeCounts(10);
		DataBuilderService.finalRowCount = null;
		AWSConnection.checkNumberofRecords(101, 2, 1, 1, "f.csv", dir + "/", "orders", 0);
		assertEquals(4L, DataBuilderService.finalRowCount);
		assertEquals(14L, DataBuilderService.rec_cnt);

		DataBuilderService.finalRowCount = null;
		AWSConnection.checkNumberofRecords(101, 1, 1, 1, "f.csv", dir + "/", "orders", 1);
		assertEquals(3L, DataBuilderService.rec_cnt);

		// counts already taken in this run are kept
		AWSConnection.checkNumberofRecords(101, 2, 1, 1, "f.csv", dir + "/", "orders", 0);
		assertEquals(3L, DataBuilderService.finalRowCount);
	}

	@Test
	void sftpCountsAddTheStoredRecordsOnAppend() throws Exception {
		storeCounts(10);
		Sftpconnection.checkNumberofRecords(101, 2, 1, 1, "f.csv", dir + "/", "orders", 1);
		assertEquals(3L, DataBuilderService.finalRowCount);
		assertEquals(13L, DataBuilderService.rec_cnt);
	}

	@Test
	void sftpAppendTextDropsTheHeaderAndTheLastLineEnd() throws Exception {
		assertEquals("\r1,pen\r\n2,ink\r\n3,pad", Sftpconnection.appendstring(1, dir.resolve("f.csv").toString()));
		assertEquals("\rid,item\r\n1,pen\r\n2,ink\r\n3,pad", Sftpconnection.appendstring(0, dir.resolve("f.csv").toString()));
	}

	@Test
	void recordsAreCountedByLineEnds() throws Exception {
		Path file = dir.resolve("g.txt");
		Files.writeString(file, "a\nb");
		assertEquals(1L, Sftpconnection.getnumberofrecords(file.toString()));
		Files.writeString(file, "a");
		assertEquals(1L, Sftpconnection.getnumberofrecords(file.toString()));
		Files.writeString(file, "");
		assertEquals(0L, Sftpconnection.getnumberofrecords(file.toString()));
	}

	@Test
	void delimitersAreNamed() {
		assertEquals(",", AWSConnection.parsedelimiter("Comma"));
		assertEquals("\t", AWSConnection.parsedelimiter("tab"));
		assertEquals("\u0001", AWSConnection.parsedelimiter("ctra"));
		assertEquals("\\|", AWSConnection.parsedelimiter("semicolon"));
	}
}
