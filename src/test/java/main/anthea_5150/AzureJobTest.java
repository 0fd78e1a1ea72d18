package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

/**
 * The Azure Blob destination, through the stand-in Azure_dest jar, on Azurite.
 */
class AzureJobTest {
	private static final String ACCOUNT = "devstoreaccount1";
	private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	private static final String JAR = "Azure_dest-1.0-SNAPSHOT-jar-with-dependencies.jar";
	private final BlobContainerClient container = new BlobServiceClientBuilder()
			.connectionString("DefaultEndpointsProtocol=http;AccountName=" + ACCOUNT + ";AccountKey=" + KEY
					+ ";BlobEndpoint=http://127.0.0.1:10000/" + ACCOUNT + ";")
			.buildClient().getBlobContainerClient("anthea");

	@BeforeEach
	void seed() throws Exception {
		Jobs.seedExample();
		// Files.copy fails if the jar already exists; seedExample has just emptied WORK, so this
		// must run after it.
		Files.copy(Paths.get(JAR), Jobs.WORK.resolve(JAR));
		Jobs.onlyDestination(record(KEY));
		container.createIfNotExists();
		// Each test starts with no stored blob unless it uploads one itself.
		container.getBlobClient("orders").deleteIfExists();
	}

	private static String record(String key) {
		// The record for destination 3. An empty directory leaves the blob named plain orders, as
		// blob() reads it.
		return "{\"db_type\":\"Blob storage\",\"accountkey\":\"" + key + "\",\"accountName\":\"" + ACCOUNT
				+ "\",\"container name\":\"anthea\",\"directory\":\"\"}";
	}

	private String blob() {
		return container.getBlobClient("orders").downloadContent().toString();
	}

	@Test
	void fullRefreshUploadsTheFile() throws Exception {
		assertEquals(0, Jobs.runTask(1));

		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), blob());
		assertEquals(100, Jobs.taskStatus(1));
		String sample = (String) Jobs.value("select bdi_attrib_3029 from bdi_tbl_1071 where bdi_attrib_1100 = 101");
		assertTrue(sample.contains("\"item\":\"pad\""), sample);
	}

	@Test
	void noAppendSettingUploadsTheFile() throws Exception {
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = null where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), blob());
	}

	@Test
	void aFailedUploadFailsTheTaskInEitherMode() throws Exception {
		// Changing every E in the key to F stores a key that differs from the container client's
		// key, so the run's upload fails and the task gets status 25.
		Jobs.connection(3, record(KEY.replace('E', 'F')));

		assertEquals(1, Jobs.runTask(1));
		assertEquals(25, Jobs.taskStatus(1));

		// The same wrong key must also fail with bdi_attrib_1729 set to 2.
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2 where bdi_attrib_1100 = 101");
		assertEquals(1, Jobs.runTask(1));
	}

	@Test
	void appendAddsTheRowsToTheStoredBlob() throws Exception {
		Files.writeString(Jobs.WORK.resolve("old.csv"), "id,item,amount,updated_at\n0,cap,1,2025-12-01 08:00:00\n");
		container.getBlobClient("orders").uploadFromFile(Jobs.WORK.resolve("old.csv").toString(), true);
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2 where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		// The stored header and row stay first, and the new file's header is not repeated: only
		// its three data rows follow.
		assertEquals("id,item,amount,updated_at\n0,cap,1,2025-12-01 08:00:00\n1,pen,3,2026-01-05 10:00:00\n"
				+ "2,ink,7,2026-02-11 09:30:00\n3,pad,2,2026-03-20 17:45:00", blob().stripTrailing());
		assertEquals(100, Jobs.taskStatus(1));
	}

	@Test
	void appendWithNoBlobUploadsTheFileWhole() throws Exception {
		Jobs.update("update bdi_tbl_1071 set bdi_attrib_1729 = 2 where bdi_attrib_1100 = 101");

		assertEquals(0, Jobs.runTask(1));

		assertEquals(Files.readString(Jobs.WORK.resolve("orders.csv.ORIGINAL")), blob());
	}
}
