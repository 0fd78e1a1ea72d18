/*
 * Runs a table's stored Redshift statements and records how the run went. It also samples the
 * table, counts its rows, exports it to S3 and builds UNLOAD statements. Connection settings, the
 * selected statement key and the JDBC connection sit in static fields, so one job's state carries
 * between calls. fetchConnectionDetails must fill those fields before connect opens conn, and
 * every query helper needs conn open until disconnect. Table metadata is read and written through
 * JsonToMapConveter, and the task's outcome is written with updateSQLStatus.
 */
package main.anthea_5150;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.edm.internal.LogBack;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedShift {

	/**
	 * fetchConnectionDetails fills these three fields and connect reads them, so connect only
	 * works after a fetch for the same table.
	 */
	private static String dbURL = "";
	private static String username = "";
	private static String password = "";
	private static LogBack logger = null;
	/**
	 * connect opens this connection and disconnect closes it. executeQuery and executeSelectQuery
	 * use it, so they only run between those two calls.
	 */
	private static Connection conn = null;
	/**
	 * String.split reads this as a regular expression, so each pipe is escaped to match a literal
	 * pipe.
	 */
	private static final String _delimiter = "\\|@\\|\\|~\\|";
	/**
	 * This is the key that selects one entry from each stored statement JSON.
	 * fetchConnectionDetails sets it and pushBackQueries reads it, so the fetch must come first.
	 */
	private static String _redShiftCode = "";
	/**
	 * Emptied and refilled by each buildDatabase call, which then executes every entry it holds.
	 */
	private static List<String> queries = new ArrayList<>();
	/**
	 * Every JsonToMapConveter call passes this logger in both of its first two arguments.
	 */
	protected static Logger fileloger = LoggerFactory.getLogger("CDPDatalakeBuilder");
	/* Get the RedShift credentials.
	 * By getting the Connection Type we get the credentials to
	 *        build the database.
	 * Build the database
	 *        Get all the queries for that table attribute.
	 *        Get a RedShift connection.
	 *        Try to execute queries on redShift env.
	 * queryDatabase table name
	 *        Do a select count(*) to get the rows in table
	 *        Do another query to get the 100 sample data from the table to store as a json inside bdi_tbl_71
	 *
	 * Result code = 100 if success , 25 otherwise
	 * */



	public static void executeRedShiftQueries(int tableId, int taskId, int attemptNo) throws JsonProcessingException {

		// Every helper logs through this static field, so databaseToFile needs an earlier call to
		// this method or main to have set it.
		logger = new LogBack();

		// queryDatabase runs even when some statements fail. Status 100 is written only if every
		// statement succeeded; a failed statement has already recorded 25 inside executeQuery.
		try {
			if(fetchConnectionDetails(tableId)) {
				connect();
				boolean built = buildDatabase(tableId,taskId);
				queryDatabase(tableId);
				logger.info("after querydatabase");
				disconnect();
				if(built) {
					updateSQLStatus(100, taskId, null);
				}
			}
			else {
				updateSQLStatus(25, taskId, "Failed to populate table");
			}
		}
		catch(Exception e) {
			// Any exception from the metadata lookups, the connection or the queries ends up here,
			// and the task is marked 25.
			logger.error("Could not make a connection");
			logger.stackTrace(e);
			updateSQLStatus(25, taskId, "Could not make a connection to RedShift");
		}

	}

	/**
	 * Stamps the task row with the current time, the status code and the message. Single quotes in
	 * the message are doubled so it stays one SQL literal. Example: status 25, task 7 and message
	 * "can't" give bdi_attrib_569=25,bdi_attrib_572='can''t' ... where bdi_attrib_560=7. A null
	 * message is appended as the text null inside the quotes.
	 */
	private static void updateSQLStatus(int statusCode, int taskId, String errorMsg) throws JsonProcessingException {
		int serviceId = 5150;
		// Always 0, so bdi_attrib_578 is set to 0 on every status update.
		int columnsNumber=0;
		String sql = new StringBuilder()
				.append("update bdi_tbl_34 set bdi_attrib_511 = 5150, bdi_attrib_568=now(), ")
				.append("bdi_attrib_569=").append(statusCode)
				.append(",bdi_attrib_572='").append(errorMsg == null ? null : errorMsg.replace("'", "''")).append("' , ")
				.append("bdi_attrib_578=").append(columnsNumber)
				.append(" where bdi_attrib_560=").append(taskId)
				.toString();
		logger.info(String.format("Updating status : %s", sql));
		JsonToMapConveter.execUpdateSQL(fileloger, fileloger, taskId, 0, 0,"",sql, null,serviceId);
	}

	/**
	 * DriverManager picks the driver from the jdbc:redshift URL. A failure throws SQLException to
	 * the caller's catch block.
	 */
	private static void connect() throws SQLException{
		logger.info("Attempting to establish a connection to redshift");
		Properties props = new Properties();
		props.setProperty("user", username);
		props.setProperty("password", password);
		logger.info("Connecting as " + username);
		conn = DriverManager.getConnection(dbURL, props);
		logger.info("Successfully connected");

	}

	/**
	 * Each lookup reads the first result row, so a tableId with no row throws from get(0). The
	 * method returns true or throws, and callers rely on those exceptions to spot failure.
	 */
	private static boolean fetchConnectionDetails(int tableId) throws JSONException, JsonProcessingException{
		//Query to get the encrypted credentials of the table's connection type
        String encryptedJSON = JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",
                ConstantParams.FIND_QUERY_TYPE+tableId,
                null,5150).get(0).get("bdi_attrib_224").toString();

		// The decrypted text must be JSON with host, port, dbname, login and pwd. getString throws
		// JSONException when any of them is missing.
		JSONObject creds = new JSONObject(Decrypt.getDeciphered(encryptedJSON));

		dbURL = String.format("jdbc:redshift://%s:%s/%s",  creds.getString("host"), creds.getString("port"), creds.getString("dbname"));
		username = creds.getString("login");
		password = creds.getString("pwd");


		// A second lookup for the same table gives the key that pushBackQueries uses to pick its
		// statements.
		_redShiftCode = JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",
				ConstantParams.FIND_DATABASES+tableId,
                null,5150).get(0).get("bdi_attrib_1767").toString();
		return true;
	}

	/**
	 * conn is closed but keeps its reference. A later helper call must follow a new connect.
	 */
	private  static void disconnect() throws SQLException {
		logger.info("Attempting to disconnect from RedShift");
		conn.close();
		logger.info("Successfully closed connections!");
	}

	/**
	 * Gathers the statements stored under two attributes, then runs every one even after a
	 * failure. The &= keeps false once any statement fails; for example, results true, false, true
	 * give false.
	 */
	private static boolean buildDatabase(Integer tableId, Integer taskId) throws JSONException, JsonProcessingException{

		logger.info(String.format("Building database for tableId(%d) and taskId(%d)",tableId, taskId));
		// Clearing first stops statements from an earlier table being run again.
		queries.clear();
		// All bdi_attrib_1749 statements run before the bdi_attrib_1751 ones, because they are
		// added first.
		pushBackQueries("bdi_attrib_1749",tableId);
		pushBackQueries("bdi_attrib_1751",tableId);
		boolean built = true;
		for(String query: queries) {
			built &= executeQuery(query, taskId);
		}
		return built;
	}

	/**
	 * Looks up the physical table name for the id, then stores a sample and a row count for it on
	 * the open connection.
	 */
	private static void queryDatabase(Integer tableId) throws JsonProcessingException {
		String tableName = JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",
				"select bdi_attrib_1102 from bdi_tbl_49 where bdi_attrib_1100 = "+tableId,
                null,5150).get(0).get("bdi_attrib_1102").toString();
		sampleDatabase(tableName,tableId);
		storeRowCount(tableName,tableId);

	}

	/**
	 * The stored value is a JSON object keyed by statement codes. Only the entry under
	 * _redShiftCode is used, and getString throws if that key is absent.
	 */
	private static void pushBackQueries(String attribute,int tableId) throws JSONException, JsonProcessingException {

		logger.info(String.format("Pushing back queries for attribute %s and tableId %d", attribute , tableId));
		// Get the redshift queries
		JSONObject extractedJSON = new JSONObject(
				JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",
						String.format(ConstantParams.PULL_JSON, attribute,tableId),
                        null,5150).get(0).get(attribute).toString()
													);
		String blendedQueries = extractedJSON.getString(_redShiftCode);

		// Example: the text A|@||~|B gives the two statements A and B. Trailing empty pieces are
		// dropped by split.
		for(String query: Arrays.asList(blendedQueries.split(_delimiter))) {
			logger.info(String.format("Found and inserting query (%s)", query));
			queries.add(query);
		}

	}

	/**
	 * A failing statement records status 25 and returns false, so executeRedShiftQueries does not
	 * write 100 over it. The AWS secret key is masked in the log.
	 */
	private static boolean executeQuery(String query, int taskId) throws JsonProcessingException {

		// The full statement is logged before it runs, with the secret masked.
		logger.info(String.format("Executing query -> %s",hideSecret(query)));
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch(SQLException e) {
			logger.error(String.format("Could not execute query %s",hideSecret(query)));
			logger.stackTrace(e);

			// The driver's message becomes the task's error text; updateSQLStatus doubles any
			// quotes in it.
			updateSQLStatus(25,taskId, e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Replaces everything after the key up to the next semicolon or single quote. Example:
	 * aws_secret_access_key=S' becomes aws_secret_access_key=***'.
	 */
	private static String hideSecret(String query) {
		return query.replaceAll("aws_secret_access_key=[^;']*", "aws_secret_access_key=***");
	}

	/**
	 * Joins the attributes with commas and adds each filter followed by a space. Example: table t,
	 * attributes a and b, and filter "limit 100" give "select a,b from t limit 100 ".
	 */
	private static String generateSelectQuery(String tableName,List<String> attributes,
			List<String> filters) {
		StringBuilder query = new StringBuilder("select ");

		for(String attribute : attributes) {
			query.append(attribute).append(',');
		}
		// Removes the trailing comma. With no attributes it removes the space after select
		// instead.
		query.deleteCharAt(query.length()-1);
		query.append(" from ").append(tableName).append(" ");
		for(String filter: filters) {
			query.append(filter).append(" ");
		}
		return query.toString();

	}

	/**
	 * attributes are the selected expressions and extractList the column labels read from each
	 * row. Any exception returns an empty list, so callers see a failure the same way as a table
	 * with no rows.
	 */
	private static List<JSONObject> executeSelectQuery(String table,List<String> attributes,
			List<String> extractList, List<String> filters) {
		String query = generateSelectQuery(table, attributes, filters);
		logger.info(String.format("Executing select query -> %s",query));


		Statement stmt = null;
		ResultSet rs = null;
		List<JSONObject> results = new ArrayList<>();

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next()) {
				JSONObject row = new JSONObject();
				for(String attribute: extractList) {
					// Every value is read with getString, so the JSON holds strings or nulls,
					// never typed numbers.
					row.put(attribute, rs.getString(attribute));
				}
				results.add(row);
			}
			stmt.close();
			rs.close();
		}
		catch (Exception e) {
			logger.error(String.format("Could not execute query -> %s",query));
			logger.stackTrace(e);
			return new ArrayList<JSONObject>();
		}
		return results;
	}

	/**
	 * Returns one column name per result row, in result order. Every value in each row's map is
	 * added.
	 */
	private static List<String> getTableAttributes(int tableId) throws JsonProcessingException {
		String query = "select bdi_attrib_911 from "
				+ "bdi_tbl_49 a left join bdi_tbl_43 b on a.bdi_attrib_871=b.bdi_attrib_871 "
				+ "left join bdi_tbl_44 c on b.bdi_attrib_871=c.bdi_attrib_871 where a.bdi_attrib_1100 = "
				+ tableId;

		List<String> attributes = new ArrayList<String>();

		List<Map<String,Object>> results = JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",
                query,null,5150);
		for(Map<String, Object> map: results) {
			for(Map.Entry<String,Object> entry: map.entrySet()) {
				attributes.add(entry.getValue().toString());
			}
		}
		logger.info("Returning attributes "+ attributes.toString());
		return attributes;
	}

	private static void sampleDatabase(String tableName,int tableId) throws JsonProcessingException {

		// Plain column names serve both as the select list and as the labels read back.
		List<String> attributes = getTableAttributes(tableId);
		// Execute and get sample data
		List<JSONObject> rows = executeSelectQuery(tableName, attributes, attributes, Arrays.asList("limit 100"));

		// Add it to a JSONArray
		JSONArray sampleRows = new JSONArray();
		// The JSON ends up shaped as {tableName: [{column: value}, ...]}, with at most 100 rows.
		for(JSONObject row: rows) {
			sampleRows.put(row);
		}
		JSONObject sampleRowsJson = new JSONObject();
		try {
			sampleRowsJson.put(tableName, sampleRows);
		}
		catch(JSONException e) {
			logger.error("Unable to add sampleRows to new JSON");
			logger.stackTrace(e);
		}
		// Put it inside bdi_tbl_71 column bdi_attrib_3029
		StringBuilder updateQuery = new StringBuilder("update bdi_tbl_71 set bdi_attrib_3029 = '");
		// Quotes in the JSON are doubled so the whole document stays one SQL string literal.
		updateQuery.append(sampleRowsJson.toString().replace("'", "''")).append("' where bdi_attrib_1100 = ").append(tableId);

		logger.info("Generated update query: "+updateQuery);
		JsonToMapConveter.execUpdateSQL(fileloger, fileloger, 0, 0, 0,"",updateQuery.toString(), null,5150);

	}

	/**
	 * Counts the table's rows with count(*) labelled row and stores the count with the current
	 * time.
	 */
	private static void storeRowCount(String tableName, int tableId) throws JsonProcessingException {
		// execute select count (*)
		List<JSONObject> rows = executeSelectQuery(tableName, Arrays.asList("count(*) as row"),
				Arrays.asList("row"), Arrays.asList(""));

		logger.info("Resulting rows: "+rows.toString());
		// Stays -1 when the select failed or returned nothing, and -1 is then stored as the count.
		int rowCount = -1;
		// parse the JSONObject to get row count
		for(JSONObject row: rows) {
			try {
				// The count arrives as a string such as "42", which getInt parses to 42.
				rowCount = row.getInt("row");
				logger.info("Updated rowCount to "+rowCount);
			}
			catch(JSONException e) {
				logger.error("Could not parse rowCount");
				logger.stackTrace(e);
			}
		}

		String updateQuery = "update bdi_tbl_71 set bdi_attrib_3000 = "+rowCount+", bdi_attrib_3003 = now() where bdi_attrib_1100= "+tableId;
		JsonToMapConveter.execUpdateSQL(fileloger, fileloger, 0, 0, 0,"",updateQuery, null,5150);


	}


	/**
	 * Exports the whole table to a local file, uploads it to S3 and then deletes it. It expects
	 * conn to be open already and does not connect itself.
	 */
	public static void databaseToFile(String tableName,String destinationPath,int tableId)
			throws JsonProcessingException {

		List<Map<String, Object>> queryInfo = JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",
				"select bdi_attrib_881, bdi_attrib_882, bdi_attrib_883 from bdi_tbl_43 where bdi_attrib_871 = "+tableId,null,5150);
		logger.info("Query Info : " + queryInfo.toString());

		if(queryInfo.isEmpty())
		{
			logger.info("Empty list found! Exiting...");
			return;
		}
		// The format is read as a String and the header flag as a Long; other stored types throw
		// ClassCastException. Missing values default to format 3 and delimiter pipe.
		int tableFormat = queryInfo.get(0).get("bdi_attrib_881")!=null ?
				Integer.parseInt((String)queryInfo.get(0).get("bdi_attrib_881")) : 3;
		// delimiter
		String delimiter = queryInfo.get(0).get("bdi_attrib_882")!=null?
				(String)queryInfo.get(0).get("bdi_attrib_882"):"pipe";
		// header
		int header = queryInfo.get(0).get("bdi_attrib_883")!=null?
				((Long)queryInfo.get(0).get("bdi_attrib_883")).intValue() : 0;
		// Turns the stored name into the character it stands for. An unknown name gives an empty
		// delimiter.
		delimiter = parseDelimiter(delimiter);
		List<String> attributes = getTableAttributes(tableId);
		// With no filter or limit, every row is loaded into memory before writing.
		List<JSONObject> rows = executeSelectQuery(tableName, attributes, attributes, Arrays.asList(""));

		// Format 1 is fixed width, 2 uses the configured delimiter, and 3 always uses "|". For any
		// other value no file is written, and the upload below fails.
		switch (tableFormat) {
			case 1:
				writeToFileWithFixedLength(destinationPath,getAttributeLengths(tableId),rows,attributes);
				break;

			case 2:
				writeToFileWithDelimiter(destinationPath, delimiter, rows, attributes);
				break;

			case 3:
				delimiter = "|";
				logger.info("Overwrote delimiter to | ");
				writeToFileWithDelimiter(destinationPath, delimiter, rows, attributes);
				break;

			default:
				logger.warn("Could not match a tableFormat and exiting");

		}

		logger.info("inside contains s3");
		// uploadToS3 throws on failure, so deleteFile only runs after a successful upload.
		uploadToS3(destinationPath);
		deleteFile(destinationPath);
	}

	/**
	 * Errors are logged and not rethrown, so a deletion problem never fails the export.
	 */
	private static void deleteFile(String path)
	{
		try
		{
			logger.info("Attempting to delete path "+path);
			File fileToDelete = new File(path);
			fileToDelete.delete();
			logger.info("Successfully deleted file "+path);
		}
		catch(Exception e)
		{
			logger.error("Could not delete file "+path);
			logger.stackTrace(e);
		}

	}
	/**
	 * Reads the access key, secret and region from bdi_tbl_47 and the bucket URI from a second
	 * query. It then uploads the file with the local path as the object key and waits for the
	 * upload to finish.
	 */
	private static void uploadToS3(String path) throws JsonProcessingException
	{
		logger.info("Uploading "+path+" to S3 ");
        // Getting AWS Credentials

        String accessKey = null;
        String secretKey = null;
        String regionId = null;
        String bucket = null;

        String getAccessKey = "select bdi_attrib_1038, bdi_attrib_1039, bdi_attrib_1053 from bdi_tbl_47";
        List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",getAccessKey,null,5150);

        // When several rows come back, the last one wins. With no rows the values stay null.
        for (Map<String, Object> res1 :result) {
            accessKey = (String) res1.get("bdi_attrib_1038");
            secretKey = (String) res1.get("bdi_attrib_1039");
            regionId = (String) res1.get("bdi_attrib_1053");
        }
        System.out.println(accessKey);
        System.out.println(regionId);

        // Get BucketName;

        result = JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",ConstantParams.get_bucket,null,5150);
        for (Map<String, Object> res1 :result) {
            bucket = (String) res1.get("bdi_attrib_215");
        }

        logger.info("Connecting to S3...");
        // The bucket value must be a URI that AmazonS3URI can parse; only its bucket name is used.
        AmazonS3URI uri=new AmazonS3URI(bucket);

        logger.info("Connected to bucket "+uri.getBucket());
        logger.info("Attempting to connect using AWS credentials...");
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
        AmazonS3 s3Client = AmazonS3ClientBuilder
                .standard()
                .withRegion(regionId)
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .disableChunkedEncoding()
                .build();


        logger.info("Transfering file...");
        TransferManager transferManager = TransferManagerBuilder.standard()
                .withS3Client(s3Client)
                .build();
        try{

            logger.info("Uploading file to s3...");
            // The object key is the local path unchanged; for example, out/t.txt is stored under
            // key out/t.txt.
            Upload upload = transferManager.upload(uri.getBucket(), path, new File(path));
            // Blocks until the transfer finishes or fails, so the file is complete before it is
            // deleted.
            upload.waitForCompletion();
            logger.info("Upload successful");
            // shutdownNow also shuts down the S3 client the TransferManager was built with.
            transferManager.shutdownNow();
            logger.info("Killed transfer manager connection.");
        }
        catch(Exception e)
        {
            logger.info("Error while transfering file");
            logger.stackTrace(e);
            transferManager.shutdownNow();
            // Thrown so that databaseToFile keeps the local file and its caller sees the failure.
            throw new IllegalStateException("Could not upload " + path + " to S3", e);
        }


    }

	/**
	 * Maps each column name to its fixed width, and a duplicate name keeps its last width. HashMap
	 * iteration order is not column order, and unloadDatabase lists the widths in that iteration
	 * order.
	 */
	private static Map<String,Integer> getAttributeLengths(int tableId) throws JsonProcessingException
	{
		Map<String,Integer> lengthsOfAttributes = new HashMap<>();

		String query = "select bdi_attrib_1371 ,bdi_attrib_1364 from bdi_tbl_57 where bdi_attrib_1100 = "+tableId;
		List<Map<String, Object>> attributesLengths = JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",
				query,null,5150);
		for(Map<String, Object> attributes : attributesLengths) {
			lengthsOfAttributes.put(attributes.get("bdi_attrib_1364").toString(),
					(Integer)attributes.get("bdi_attrib_1371"));
		}

		return lengthsOfAttributes;

	}

	private static void writeToFileWithDelimiter(String path, String delimiter, List<JSONObject> rows,
			List<String> attributes) {
		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new FileWriter(path));
			logger.info("Generated a buffered writer for path "+path+"\nWriting into buffer");
			for(JSONObject row: rows) {
				StringBuffer line = new StringBuffer();
				for(String attribute: attributes) {
					line.append(row.getString(attribute)).append(delimiter);
				}
				// Strips the trailing delimiter.
				line.setLength(line.length()-delimiter.length());
				line.append('\n');
				writer.append(line);
			}

			writer.close();
			logger.info("Succesfully wrote out to file "+path);
		} catch (IOException | JSONException e) {
			// Errors are logged and the method returns normally, so the caller goes on to upload
			// whatever was written.
			logger.error("Could not open/write a buffered writer");
			logger.stackTrace(e);
		}

	}

	/**
	 * Pads each value with spaces to its column width, and longer values are written whole. Rows
	 * have no separators apart from the newline.
	 */
	private static void writeToFileWithFixedLength(String path,Map<String,Integer> lengthsOfAttributes,
													List<JSONObject> rows, List<String> attributes) {
		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new FileWriter(path));
			logger.info("Generated a buffered writer for path "+path+"\nWriting into buffer");
			for(JSONObject row: rows) {
				for(String attribute: attributes) {
					// Example: width 5 and value ab give "ab   "; a value of length 7 gives a pad
					// of 0.
					String value = row.getString(attribute);
					// pad the value with spaces up to the column's fixed length
					writer.append(value +
							new String(new char[Math.max(0, lengthsOfAttributes.get(attribute)-value.length())]).replace('\0', ' '));
				}
				writer.append('\n');
			}

			writer.close();
			logger.info("Successfully wrote out to file "+path);
		} catch (IOException | JSONException e) {
			logger.error("Could not open/write a buffered writer");
			logger.stackTrace(e);
		}
	}

	/**
	 * Builds and runs a Redshift UNLOAD statement that writes the table's selected columns to
	 * s3Path, with S3 credentials and either a fixedlength or a delimiter option. Only a failure
	 * records a status; success writes none here.
	 */
	public static void unloadDatabase(int tableId, List<String> attributes, String s3Path,
									int tableFormat, String delimiter, String tableName, int taskId) throws JsonProcessingException {

		logger = new LogBack();

		logger.info("Unloading database for tableId " + tableId);

		StringBuilder unloadQuery = new StringBuilder("unload (");

		// Example: table t with columns a and b gives unload ('select a,b from t  ') to
		// '<s3Path>'.
		unloadQuery.append('\'').append(generateSelectQuery(tableName, attributes,
				Arrays.asList(""))).append('\'');
		unloadQuery.append(") to '");

		logger.info("Appending s3 path: "+s3Path);
		unloadQuery.append(s3Path).append("' ");

        // Getting S3 credentials
        String query = "select bdi_attrib_3000 from " +
                "bdi_tbl_18 as s inner join bdi_tbl_19 as c ON s.bdi_attrib_170 = c.bdi_attrib_170 where c.bdi_attrib_173 =2;";
		// Takes the first row from bdi_tbl_18 joined to bdi_tbl_19 where bdi_attrib_173 is 2.
		String encryptedCreds = (String) JsonToMapConveter.getQueryResult(fileloger, fileloger, 0, 0, 0, "",
				query,null,5150).get(0).get("bdi_attrib_3000");

		JSONObject creds = null;
		try {
			// The decrypted JSON must contain access_key and secret_key.
			creds = new JSONObject(Decrypt.getDeciphered(encryptedCreds));
			String s3Creds = String.format("credentials 'aws_access_key_id=%s;aws_secret_access_key=%s'",
					creds.getString("access_key"), creds.getString("secret_key"));

			logger.info("Appending S3 credentials");
			unloadQuery.append(s3Creds);
		}
		catch (JSONException e) {
			logger.error("Could not get the credentials for S3");
			// Stops before connecting, so no UNLOAD runs without credentials.
			updateSQLStatus(25, taskId, "Could not get the credentials for S3");
			return;
		}

        logger.info("Parsing tableFormat : " + tableFormat);
		// Format 1 uses the stored widths. Any other format uses the delimiter exactly as passed
		// in, without parseDelimiter.
		if(tableFormat == 1) {

			logger.info("Creating fixedLength options...");
			unloadQuery.append(" fixedlength as '");
			for(Map.Entry<String, Integer> attribute: getAttributeLengths(tableId).entrySet()) {
				// Each entry adds name:width, for example a:5,b:10 before the trailing comma is
				// removed.
				unloadQuery.append(attribute.getKey()).append(':').append(attribute.getValue()).append(',');
			}
			unloadQuery.deleteCharAt(unloadQuery.length()-1);
			unloadQuery.append('\'');
		}
		else {
			logger.info("Generating delimiter option...");
			unloadQuery.append(" delimiter as '").append(delimiter).append('\'');
		}
		logger.info("Final unloadQuery : "+hideSecret(unloadQuery.toString()));
		try {
			if(fetchConnectionDetails(tableId)) {
				connect();
				// executeQuery records status 25 itself on failure. Its return value is not used
				// here.
				executeQuery(unloadQuery.toString(), taskId);
				disconnect();
			}
		}
		catch(Exception e) {
			logger.error("Could not make a connection");
			logger.stackTrace(e);
			updateSQLStatus(25, taskId, "Could not make a connection to RedShift");
		}
	}

	/**
	 * Maps the stored names comma, pipe, tilde and tab to their characters; for example, tilde
	 * gives ~.
	 */
	private static String parseDelimiter(String delimiter) {

		switch (delimiter) {

		case "comma": return ",";

		case "pipe": return "|";

		case "tilde": return "~";

		case "tab": return "\t";

		// %S prints the delimiter name in upper case in the log.
		default:  logger.error(String.format("Could not parse delimiter %S",delimiter));
		return "";
		}

	}

	/**
	 * Runs one export by hand with fixed ids and paths. The connection is opened here because
	 * databaseToFile does not open one itself.
	 */
	public static void main(String[] args) {
		logger = new LogBack();

		int tableId = 412;
		int taskId = 77199;
		try {
			if(fetchConnectionDetails(tableId)) {
				connect();
				databaseToFile("AIRXP_REDSHIFT_0514", "D://BDI//test.txt", tableId);
				disconnect();
			}
		}
		catch(Exception e) {
			logger.stackTrace(e);
		}

	}

}
