import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

/**
 * Stand-in for Azure_dest-1.0-SNAPSHOT-jar-with-dependencies.jar, the separate program that
 * AzureConnection runs, written from its callers alone:
 * java -jar ... tblId accountkey accountName container localPath fileName taskId mode tableName.
 * Modes 1 and 3 upload localPath + fileName as the blob tableName; mode 2 downloads the blob
 * tableName to localPath + tableName; mode 4 uploads localPath + tableName. Exit 0 on success.
 * The blob endpoint is the setting blob.endpoint of azure-dest.properties.
 */
public class AzureDest {
	public static void main(String[] args) throws Exception {
		String accountKey = args[1], accountName = args[2], containerName = args[3];
		String localPath = args[4], fileName = args[5], mode = args[7], tableName = args[8];
		Properties settings = new Properties();
		try (InputStream in = AzureDest.class.getResourceAsStream("/azure-dest.properties")) {
			settings.load(in);
		}
		BlobContainerClient container = new BlobServiceClientBuilder()
				.connectionString("DefaultEndpointsProtocol=http;AccountName=" + accountName + ";AccountKey=" + accountKey
						+ ";BlobEndpoint=" + settings.getProperty("blob.endpoint") + "/" + accountName + ";")
				.buildClient().getBlobContainerClient(containerName);
		BlobClient blob = container.getBlobClient(tableName);
		try {
			switch (mode) {
			case "1":
			case "3":
				container.createIfNotExists();
				blob.uploadFromFile(localPath + fileName, true);
				break;
			case "2":
				if (!blob.exists()) {
					System.out.println("No blob " + tableName);
					System.exit(2);
				}
				Files.deleteIfExists(Paths.get(localPath + tableName));
				blob.downloadToFile(localPath + tableName);
				break;
			case "4":
				blob.uploadFromFile(localPath + tableName, true);
				break;
			default:
				System.out.println("Unknown mode " + mode);
				System.exit(1);
			}
		} catch (RuntimeException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
		System.out.println("mode " + mode + " done for " + tableName);
		System.exit(0);
	}
}
