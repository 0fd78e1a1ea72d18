/*
 * Loads staged data files into destination stores and keeps load metadata up to date. Per-table
 * SQL scripts and encrypted connection parameters are read from a metadata database through
 * JsonToMapConveter. The parameters are deciphered to open JDBC connections, S3 transfers or SFTP
 * sessions, and the scripts are split into statements whose marker tokens decide how each one
 * runs. Static fields carry state between calls: rowCount (the local file's line count) and
 * finalRowCount and rec_cnt (results of count statements or uploads) are set by different methods
 * and compared after a load, and the S3 client and credentials are overwritten by each S3
 * operation. Each step writes start and end status lines to the jdbc logger as comma-separated
 * fields ending in a flag and a code.
 */
package main.anthea_5150;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.edm.internal.exception.NullValueFound;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * All mutable state lives in static fields, so every instance and every thread in the JVM shares
 * the counts, credentials and stack-trace buffer.
 */
public class DataBuilderService {
	/**
	 * Shared checker: prepareSqls calls its myTest on each script slot it needs, and the
	 * getConnection methods call its myConnTest on each connection they open.
	 */
	private static NullValueFound nve = new NullValueFound();
	
	/**
	 * Regex form of the literal separator |@| that splits one stored script into statements; the
	 * pipes are escaped because String.split treats its argument as a regular expression, e.g.
	 * "a;|@|b" splits into "a;" and "b".
	 */
	private final static String DELIMITER = "\\|@\\|";
	/**
	 * Reused by every catch block to capture a stack trace for the file log; being static, it is
	 * overwritten by each failure.
	 */
	private static StringWriter stackTrace;
	/**
	 * Set from the deciphered S3 parameters by checkS3Exists and putS3File, and overwritten on
	 * every such call.
	 */
	private static String access_key = "";
	private static String secret_key = "";
	private static String region_id = "";
	private static String bucket = "";
	/**
	 * Rebuilt by every S3 operation, and each one keeps the client it last built here.
	 */
	private static AmazonS3 s3Client =null;
	/**
	 * Line count of the local data file, set by populateStageTable and populateTable(conn) before
	 * their scripts run and compared with finalRowCount afterwards.
	 */
	private static Long rowCount = null;
	/**
	 * Count read from the first column of a |#| statement in RunQueries, or the uploaded file's
	 * line count in the S3 populateTable; this class only assigns it and never clears it between
	 * tables.
	 */
	static Long finalRowCount = null;
	/**
	 * Count read from the first column of a |*| statement in RunQueries; populateTable only prints
	 * it.
	 */
	static Long rec_cnt=null;
	
	/**
	 * @param file:    Path of file with file name
	 * @return Rows Count
	 */
	public static long getRowCount(String file) {
		// Stays 0 when the file cannot be opened, because the catch blocks only print and then
		// fall through to the return.
		long result = 0;
		try(FileReader input = new FileReader(file);
			LineNumberReader count = new LineNumberReader(input)){
			while(count.skip(Long.MAX_VALUE)>0);
			// getLineNumber counts terminators, so one more is added for the line after the last
			// terminator; "a\nb" gives 1 + 1 = 2, and "a\nb\n" gives 2 + 1 = 3 before the check
			// below.
			result = count.getLineNumber() + 1;
			String currentLine = null;
			
			// A trailing empty line is not counted; try the encodings until one can read the file
			String[] encodings = {
            "ISO-8859-1",
            "UTF-8",
            "US-ASCII",
            "UTF-16BE",
            "UTF-16LE",
            "UTF-16"
        };
			// Tries each charset in order until one can stream the file. ISO-8859-1 maps every
			// byte to a character, so decoding with it does not fail on content, and the later
			// charsets come into play only if that read throws.
			for(String encoding:encodings){
                try {
                    try(Stream<String> lines = Files.lines(Paths.get(file), Charset.forName(encoding))){
						// Skipping result - 1 lines lands on the last line counted; for "a\nb\n"
						// the result is 3, two lines are skipped, nothing remains, and the
						// Optional is empty.
						Optional<String> myString = lines.skip(result - 1).findFirst();
						if (myString.isPresent()){
							System.out.println(currentLine);
						} else {
						 	System.out.println("Empty Line");
						 	// Drops the phantom line after a final terminator, so "a\nb\n" ends at
						 	// 2, the same as "a\nb".
						 	result = result-1;
						}
					}
                    // Stops after the first charset that reads without an exception, so the count
                    // is corrected at most once.
                    break;
                } catch (Exception continueTrying) {
                    System.out.println(encoding + " failed, trying next.");
                }
            }
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundException "+e);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("IO "+e);
			e.printStackTrace();
		}
		return result;
	}



	/**
	 * @param res      : Output List
	 * @param sqlList  : input SQL list
	 */
	protected void writeTemp(LinkedList<String> res, List<String> sqlList) {
		// Appends statements to res in slot order and then in script order; null or blank slots
		// are skipped, so a caller may pass optional slots as null.
		for (int ind = 0; ind < sqlList.size(); ind++) {
			if (sqlList.get(ind) == null || sqlList.get(ind).trim().length() == 0) {
				continue;
			}
			// Empty pieces, such as those between two adjacent separators, are dropped by the
			// check below.
			String[] sqls = sqlList.get(ind).split(DELIMITER);
			for (String sql : sqls) {
				if (sql == null || sql.length() == 0) {
					continue;
				}
				// Removes every semicolon anywhere in the statement, including inside string
				// literals, e.g. "insert 'a;b';" becomes "insert 'ab'".
				sql = sql.replaceAll(";", "");
				res.add(sql);
			}
		}

	}

	/**
	 * @param tableInfo : Table info
	 * @param task_id   : Task ID of run
	 * @param attemptNo : Attempt no for rerun
	 * @param step      : Current step
	 * @return All required SQls
	 * @throws NullValueFound
	 */
	protected LinkedList<String> prepareSqls(LinkedList<String> tableInfo, int task_id, int attemptNo, int step)
			throws NullValueFound {
		// tableInfo uses the layout built by getTableInfo: index 0 is the status code, 1 to 3 are
		// the three script slots for the chosen database, and 4 is the table name; only the first
		// five entries are read even if more rows were appended.
		CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step
				+ ",Preparing sqls for organizing data,,0,0,0");
		LinkedList<String> sqls = new LinkedList<>();
		try {
			// The status picks which slots are required and which pair is flattened; a status
			// outside "0" to "4" matches no case and yields an empty list, and an empty tableInfo
			// makes getFirst throw NoSuchElementException, which this catch does not handle.
			switch (tableInfo.getFirst()) {
			case "0":
				nve.myTest(tableInfo.get(3));
				// Status "0" is the only case that uses slot 1, together with slot 3; slot 1 is
				// not checked, and a null slot is skipped by writeTemp.
				writeTemp(sqls, Arrays.asList(tableInfo.get(1), tableInfo.get(3)));
				break;
			case "1":
				// Statuses "1" and "4" require both slots 2 and 3, status "2" requires only slot
				// 3, and status "3" requires only slot 2, though all four use slots 2 and 3.
				nve.myTest(tableInfo.get(2));
				nve.myTest(tableInfo.get(3));
				writeTemp(sqls, Arrays.asList(tableInfo.get(2), tableInfo.get(3)));
				break;
			case "2":
				nve.myTest(tableInfo.get(3));
				writeTemp(sqls, Arrays.asList(tableInfo.get(2), tableInfo.get(3)));
				break;
			case "3":
				nve.myTest(tableInfo.get(2));
				writeTemp(sqls, Arrays.asList(tableInfo.get(2), tableInfo.get(3)));
				break;
			case "4":
				nve.myTest(tableInfo.get(2));
				nve.myTest(tableInfo.get(3));
				writeTemp(sqls, Arrays.asList(tableInfo.get(2), tableInfo.get(3)));
				break;
			}
			CDPDatalakeBuilder.jdbcLogger
					.info(task_id + "," + attemptNo + "," + step + ",Preparing sqls for organizing data,,1,0,0");
			return sqls;
		} catch (NullValueFound ne) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step
					+ ",Preparing sqls for organizing data,,0,53550,1");
			stackTrace = new StringWriter();
			ne.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(ne.getMessage() + "\n" + stackTrace.toString());
			throw new NullValueFound("Missing sqls.");
		}

	}

	/**
	 * @param bdidbTableId   : ID to fetch data from MySql Tables
	 * @param step           : step of execution to used in log
	 * @param database       : destination db whose sqls are selected
	 * @throws Exception     : Exceptions will be thrown to main class
	 */
	protected LinkedList<String> getTableInfo(Logger jdbcLogger, Logger filelogger, String service_id, int task_id,
			int attemptNo, Connection connUMDH, int bdidbTableId, int step, String database) throws Exception {

		// Each metadata row appends exactly five entries in the order prepareSqls expects: the
		// status (defaulting to "0"), the three script slots and the table name.
		LinkedList<String> tableInfo = new LinkedList<>();
		try {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Retrieving source change status and table sqls,,0,0,0");
			// Only the local copy is incremented, so the end log line reports one more than the
			// start line, e.g. 3 then 4, and the caller's step is unchanged.
			step++;		
			List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(jdbcLogger, filelogger, task_id, attemptNo,
					step, "", ConstantParams.queryForTableStatusAndSqls(bdidbTableId), null, 5150);
			for (Map<String, Object> res1 : result) {
				tableInfo.add((res1.get("bdi_attrib_1752") != null) ? res1.get("bdi_attrib_1752").toString() : "0");
				
				String bdi_attrib_1749 = (res1.get("bdi_attrib_1749") != null) ? res1.get("bdi_attrib_1749").toString() : null;
				String bdi_attrib_1750 = (res1.get("bdi_attrib_1750") != null) ? res1.get("bdi_attrib_1750").toString() : null;
				String bdi_attrib_1751 = (res1.get("bdi_attrib_1751") != null) ? res1.get("bdi_attrib_1751").toString() : null;
					
				
				
				System.out.println(bdi_attrib_1749 + " " + bdi_attrib_1750 + " " + bdi_attrib_1751);
				// Each script column holds a JSON object keyed by destination database id, e.g.
				// {"7":"create ...","9":"..."} with database "7" yields "create ..."; a missing
				// key or column adds null to keep the positions aligned.
				if(bdi_attrib_1749 != null) {
					JSONObject obj = new JSONObject(bdi_attrib_1749);
					// Malformed JSON or a non-string value throws JSONException, which the catch
					// below turns into a generic Exception after logging code 53530.
					if(obj.has(database))
						tableInfo.add(obj.getString(database));
					else tableInfo.add(null);
				}
				else tableInfo.add(null);
					
				if(bdi_attrib_1750 != null) {
					JSONObject obj = new JSONObject(bdi_attrib_1750);
					if(obj.has(database))
						tableInfo.add(obj.getString(database));
					else tableInfo.add(null);
				}
				else  tableInfo.add(null);
				
				if(bdi_attrib_1751 != null) {
					JSONObject obj = new JSONObject(bdi_attrib_1751);
					if(obj.has(database))
						tableInfo.add(obj.getString(database));
					else tableInfo.add(null);
				}
				else  tableInfo.add(null);
				
				
				// Index 4, the table name, may be null when the column is empty.
				tableInfo.add((res1.get("bdi_attrib_8003") != null) ? res1.get("bdi_attrib_8003").toString() : null);
			}
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Retrieving source change status and table sqls,,1,0,0");
			return tableInfo;
		} catch (Exception e) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Retrieving source change status and table sqls,DB Data Transfer error,0,53530,1");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			throw new Exception("Unhandled exception.");
		}

	}

	/**
	 * @param connUMDH       : Connection with mysql
	 * @param tblId          : ID to fetch data from MySql Tables
	 * @param step           : step of execution to used in log
	 * @throws SQLException  : Exceptions will be thrown to main class
	 * @throws ClassNotFoundException:
	 * @return destination DB Connection
	 */
	protected Connection getConnectionStage(Logger jdbcLogger, Logger filelogger, String service_id, int task_id,
			int attemptNo, Connection connUMDH, int tblId, int step,int s3hive) throws Exception {

		// Opens the staging connection for a table id: it deciphers the stored parameter JSON,
		// builds a JDBC URL from db_type and loads the driver. AWS and HBASE return null without
		// connecting, and an unknown type fails.
		CDPDatalakeBuilder.jdbcLogger
				.info(task_id + "," + attemptNo + "," + step + ",Getting Connection,,0,0,0");
		Connection conn = null;
		try {

			LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
			params.put(1, tblId);
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(jdbcLogger, filelogger, task_id,
					attemptNo, step, "Getting Connection",
					ConstantParams.queryForStageConnection, params, 5150);
			String DB_URL = null;
			String DB_USER = null;
			String DB_PW = null;
			String encryptedParams = null;
			// With several rows the last one wins; with none, encryptedParams stays null and is
			// still passed to Decrypt.
			for (Map<String, Object> res1 : getResult) {
				encryptedParams = (String) res1.get("bdi_attrib_238");
			}
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(encryptedParams));
			// db_type is matched case-insensitively, so "hive" and "HIVE" take the same branch.
			if (obj.getString("db_type").equalsIgnoreCase("HIVE")) {
				DB_URL = "jdbc:hive2://" + obj.getString("host") + ":" + obj.getString("port") + "/"
						+ obj.getString("dbname");
				// s3hive equal to 1 selects the alternative Hive driver class; any other value
				// uses the standard one.
				if(s3hive==1) {
					Class.forName(ConstantParams.AWS_HIVE_JDBC_DRIVER);
				}else {
					Class.forName(ConstantParams.HIVE_JDBC_DRIVER);
				}
			} else if (obj.getString("db_type").equalsIgnoreCase("MYSQL")) {
				DB_URL = "jdbc:mysql://" + obj.getString("host") + ":" + obj.getString("port") + "/"
						+ obj.getString("dbname");
				Class.forName(ConstantParams.MYSQL_JDBC_DRIVER);
			} else if (obj.getString("db_type").equalsIgnoreCase("SQL Server")) {
				DB_URL = "jdbc:sqlserver://" + obj.getString("host") + ":" + obj.getString("port")
						+ ";DatabaseName=" + obj.getString("dbname");
				Class.forName(ConstantParams.MSSQL_JDBC_DRIVER);
			} else if (obj.getString("db_type").equalsIgnoreCase("AWS")) {
				// AWS logs a successful end and returns no connection, while HBASE returns null
				// without the end log line.
				CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step + ",Getting Connection,,1,0,0");
				return null;
			} else if (obj.getString("db_type").equalsIgnoreCase("HBASE")) {
				return null;
			}
			else if (obj.getString("db_type").equalsIgnoreCase("oracle")){
				// Oracle uses the SID form of the thin URL, e.g. host db1, port 1521 and sid ORCL
				// give jdbc:oracle:thin:@db1:1521:ORCL.
				DB_URL = "jdbc:oracle:thin:@" + obj.getString("host") + ":" + obj.getString("port") + ":" + obj.getString("sid");
				DB_USER = obj.getString("login");
				DB_PW = obj.getString("pwd");
				System.out.println(DB_URL +":"+DB_USER);

				// A driver loading failure is only logged here, and DriverManager.getConnection
				// below then fails with SQLException if no suitable driver is registered.
				try {
					System.out.println(System.getProperty("user.dir"));
					Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
					CDPDatalakeBuilder.jdbcLogger.error(e.getLocalizedMessage());
					System.out.println(System.getProperty("user.dir"));
					System.out.println("AWEsome Error" + e);
				}

			}else {
				throw new Exception("Getting Connection: cannot find db type of destination.");
			}
			
			// Every connecting branch reads login and pwd here, so a missing key raises
			// JSONException, which the generic catch reports as a connection failure.
			DB_USER = obj.getString("login");
			DB_PW = obj.getString("pwd");
			conn = DriverManager.getConnection(DB_URL, DB_USER, DB_PW);
			nve.myConnTest(conn);
			CDPDatalakeBuilder.jdbcLogger
					.info(task_id + "," + attemptNo + "," + step + ",Getting Connection,,1,0,0");
			return conn;

		} catch (ClassNotFoundException | SQLException e) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Getting Connection,,0,55501,1");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException("Unable to connect to destination db.");
		} catch(Exception ne) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Getting Connection,,0,55501,1");
			stackTrace = new StringWriter();
			ne.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(ne.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException("Unable to connect to destination db.");
		}

	}
	
	/**
	 * Reads only the first metadata row; an empty result throws IndexOutOfBoundsException to the
	 * caller, and a null column gives null, meaning no queue is set.
	 */
	private String getHiveQueueName(int task_id, int attemptNo, int step) throws JsonProcessingException {
		//get hadoop queue if it exists
		List<Map<String, Object>> rs = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger, CDPDatalakeBuilder.fileloger, task_id, attemptNo, step,
				"Get Hive Queue if it exists",
				ConstantParams.queryForHiveQueue, null, 5150);
		String hadoopQueue = (rs.get(0).get("bdi_attrib_516") != null) ? rs.get(0).get("bdi_attrib_516").toString() : null;
		return hadoopQueue;
	}
	
		/**
	 * @param connUMDH       : Connection with mysql
	 * @param tblId          : ID to fetch data from MySql Tables
	 * @param step           : step of execution to used in log
	 * @param database :     : Optional parameter for destination db
	 * @throws SQLException  : Exceptions will be thrown to main class
	 * @throws ClassNotFoundException:
	 * @return destination DB Connection
	 */
	protected Connection getConnection(Logger jdbcLogger, Logger filelogger, String service_id, int task_id,
			int attemptNo, Connection connUMDH, int tblId, int step, int s3hive, String database) throws Exception {

		// Opens the destination connection for a database id. Compared with getConnectionStage it
		// supports dynamic database names through parse_db_name, a Hive queue parameter, more
		// non-JDBC types that return null, and connecting without credentials.
		CDPDatalakeBuilder.jdbcLogger
				.info(task_id + "," + attemptNo + "," + step + ",Getting Connection,,0,0,0");
		Connection conn = null;
		try {

			LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
			params.put(1, database);
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(jdbcLogger, filelogger, task_id,
					attemptNo, step, "Getting Connection",
					ConstantParams.queryForConnectionnew, params, 5150);
			String DB_URL = null;
			String DB_USER = null;
			String DB_PW = null;
			String encryptedParams = null;
			// Defaults to 0 when the column is null; the cast requires an integer column value,
			// otherwise it throws ClassCastException, which ends as a connection failure.
			Integer dynamic = 0;
			String dynamicpattern = null;
			for (Map<String, Object> res1 : getResult) {
				encryptedParams = (String) res1.get("bdi_attrib_224");
				dynamic = (Integer) ((res1.get("bdi_attrib_295") != null) ? res1.get("bdi_attrib_295") : 0);
				dynamicpattern = (String) res1.get("bdi_attrib_296");
			}
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(encryptedParams));
			System.out.println("The database type is "+obj.getString("db_type"));
			if (obj.getString("db_type").equalsIgnoreCase("HIVE")) {
				
				String hiveQueue = getHiveQueueName(task_id, attemptNo, step);
				if(hiveQueue != null) {
					// parse_db_name gets the still-encrypted parameters and deciphers them itself
					// when the name is not dynamic.
					String dbName = parse_db_name(dynamic, dynamicpattern, encryptedParams);
					DB_URL = "jdbc:hive2://" + obj.getString("host") + ":" + obj.getString("port") + "/" + dbName +"?mapreduce.job.queuename=" + hiveQueue;
				}else {
					String dbName = parse_db_name(dynamic, dynamicpattern, encryptedParams);
					DB_URL = "jdbc:hive2://" + obj.getString("host") + ":" + obj.getString("port") + "/" + dbName;
				}
				if(s3hive==1) {
					Class.forName(ConstantParams.AWS_HIVE_JDBC_DRIVER);
				}else {
					Class.forName(ConstantParams.HIVE_JDBC_DRIVER);
				}
			} else if (obj.getString("db_type").equalsIgnoreCase("MYSQL")) {
				String dbName = parse_db_name(dynamic, dynamicpattern, encryptedParams);
				// zeroDateTimeBehavior=convertToNull makes the MySQL driver return null for zero
				// dates, and allowLoadLocalInfile=true permits LOAD DATA LOCAL INFILE statements
				// in the scripts.
				DB_URL = "jdbc:mysql://" + obj.getString("host") + ":" + obj.getString("port") + "/" + dbName + "?zeroDateTimeBehavior=convertToNull&allowLoadLocalInfile=true";
				Class.forName(ConstantParams.MYSQL_JDBC_DRIVER);
			} else if (obj.getString("db_type").equalsIgnoreCase("SQL Server")) {
				String dbName = parse_db_name(dynamic, dynamicpattern, encryptedParams);
				DB_URL = "jdbc:sqlserver://" + obj.getString("host") + ":" + obj.getString("port")
						+ ";DatabaseName=" + dbName;
				Class.forName(ConstantParams.MSSQL_JDBC_DRIVER);
			} else if (obj.getString("db_type").equalsIgnoreCase("AWS") || obj.getString("db_type").equalsIgnoreCase("S3")) {	
				CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step + ",Getting Connection,,1,0,0");
				return null;
			} else if (obj.getString("db_type").equalsIgnoreCase("HBASE")) {
				return null;
			} else if (obj.getString("db_type").equalsIgnoreCase("SFTP")) {
				return null;
			} else if (obj.getString("db_type").equalsIgnoreCase("oracle")){
				// Oracle ignores any dynamic name and connects by SID.
				DB_URL = "jdbc:oracle:thin:@" + obj.getString("host") + ":" + obj.getString("port") + ":" + obj.getString("sid");
				DB_USER = obj.getString("login");
				DB_PW = obj.getString("pwd");
				System.out.println(DB_URL +":"+DB_USER);

				try {
					System.out.println(System.getProperty("user.dir"));
					Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
					CDPDatalakeBuilder.jdbcLogger.error(e.getLocalizedMessage());
					System.out.println(System.getProperty("user.dir"));
					System.out.println("AWEsome Error" + e);
				}
			} else if (obj.getString("db_type").equalsIgnoreCase("blob storage") || obj.getString("db_type").equalsIgnoreCase("GCS")){

				return null;

			} else {
				throw new Exception("Getting Connection: cannot find db type of destination.");
			}
			
			DB_USER = obj.getString("login");
			
			// Without a password the connection is opened without credentials
			DB_PW = obj.getString("pwd");
			System.out.println("DB URL:"+DB_URL);
			System.out.println("DB USER:"+DB_USER);
			// Shows **** for any non-empty password, while the test below trims first, so a
			// whitespace-only password is masked here yet takes the no-credential path.
			System.out.println("DB PASSWORD:"+((DB_PW!=null && !DB_PW.isEmpty()) ? "****" : ""));
			if(DB_PW!=null && !DB_PW.trim().isEmpty()) {
				conn = DriverManager.getConnection(DB_URL, DB_USER, DB_PW);
			}else {
				System.out.println("Conecting without username and password");
				conn = DriverManager.getConnection(DB_URL);
			}	
			nve.myConnTest(conn);
			System.out.println("Connection Successful");
			CDPDatalakeBuilder.jdbcLogger
					.info(task_id + "," + attemptNo + "," + step + ",Getting Connection,,1,0,0");
			return conn;

		} catch (ClassNotFoundException | SQLException e) {
			System.out.println("Connection not Successful"+e);
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Getting Connection,,0,55501,1");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException("Unable to connect to destination db.");
		} catch(Exception ne) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Getting Connection,,0,55501,1");
			stackTrace = new StringWriter();
			ne.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(ne.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException("Unable to connect to destination db.");
		}

	}

	/**
	 * @param localPath:     Local Directory location
	 * @param fileName:      Source data file name
	 * @param conn:          Destination database connection
	 * @param sqls:          sql files
	 * @param task_id:       Task Id of current run to used in log
	 * @param attemptNo:     Attempt no of specific rerun to used in log
	 * @param step:          step of execution to used in log
	 * @return boolean:      Whether table successfully populated
	 * @throws SQLException: Exceptions will be thrown to main class
	 */
	protected boolean populateStageTable(String localPath, int bdidbTableId, String fileName, Connection conn,
			LinkedList<String> sqls, int task_id, int attemptNo, int step)
			throws SQLException {
		// Runs prepared statements on the staging connection, then compares finalRowCount with the
		// local file's line count. A statement containing |#| is first run as a probe query;
		// multiply is then applied, and the statement without the marker runs only if the probe
		// returned a row.
		CDPDatalakeBuilder.jdbcLogger
				.info(task_id + "," + attemptNo + "," + step + ",Populating Staging tables,,0,0,0");
		String msg = "";
		String table_nm=fileName;
		boolean success = false;
		// Only the Statement is closed on exit; the caller keeps ownership of conn.
		try (Statement stmt = conn.createStatement()) {
			try {
				for(String temp:sqls)
					System.out.println("list of sqls "+temp);
			}catch (Exception sqlsError) {
				System.out.println("No Sqls "+sqlsError.getMessage());
			}
			
			System.out.println("##### populateStageTable #############");
			// localPath is joined directly to fileName, so it must end with a separator, e.g.
			// "/data/" + "t.csv".
			rowCount = getRowCount(localPath + fileName);
			for (String sql : sqls) {
				try {
					// The probe runs the marked text unchanged as a query; for unmarked statements
					// the resource is null, which try-with-resources accepts and does not close.
					try (ResultSet rs = sql.contains("|#|") ? stmt.executeQuery(sql) : null;) {
						if(sql.contains("|#|")) {
							
							// Multiply and divide column updates are applied before the
							// marker-free statement, and again for every |#| statement in the
							// list.
							multiply(CDPDatalakeBuilder.jdbcLogger, CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.service_id, task_id, attemptNo, step, bdidbTableId, table_nm, conn);
							
							sql=sql.replace("|#|", "");
							// The marker-free statement runs only when the probe returned at least
							// one row.
							if (rs.next()) {
								stmt.execute(sql);
							}
						}
						else {	
							CDPDatalakeBuilder.fileloger.info("query :" + sql);
							stmt.execute(sql);
							CDPDatalakeBuilder.fileloger.info("query executed.. :");
						}
					}
				} catch (SQLException se) {
					CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,Data lake data access error,0,55501,1");
					stackTrace = new StringWriter();
					se.printStackTrace(new PrintWriter(stackTrace));
					CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
					throw new SQLException("SQL Error.");
				}
			}
			CDPDatalakeBuilder.fileloger.info("RowCount .. :" + rowCount);
			CDPDatalakeBuilder.fileloger.info("finalRowCount.. :" + finalRowCount);
			// A null finalRowCount counts as a match; otherwise it must equal rowCount, e.g. a
			// 100-line file with finalRowCount 98 throws with the mismatch message.
			if (finalRowCount != null
					&& (rowCount == null || finalRowCount.compareTo(rowCount) != 0)) {
				success = false;
				msg = "No. of records in destination db (" + finalRowCount + ") does not match with staging file ("+rowCount+")";
				// The generic catch below turns this into an SQLException that carries msg.
				throw new Exception(msg);
			} else {
				success = true;
			}
			success = true;
			CDPDatalakeBuilder.jdbcLogger
					.info(task_id + "," + attemptNo + "," + step + ",Populating tables,,1,0,0");
		} catch (SQLException se) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,Data lake data access error,0,55501,1");
			stackTrace = new StringWriter();
			se.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException("Failed to populate tables.");
		} catch (Exception se) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,"+msg+",0,55501,1");
			stackTrace = new StringWriter();
			se.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException(msg);
		}
		return success;

	}
	
	/**
	 * Runs each statement according to its marker. |#| queries set finalRowCount and |*| queries
	 * set rec_cnt from the first column of the first row; |~| statements and, only when the table
	 * exists, unmarked statements are executed for effect. Statements containing sqlldr go to
	 * OracleDataLoader instead of JDBC, and markers are tested in the order |#|, |*|, |~|.
	 */
	protected void RunQueries(Connection conn, LinkedList<String> sqls, ResultSet tables2, int task_id, int attemptNo,
			int step,String fileName) throws SQLException{
		
		String msg = "";
		try (Statement stmt = conn.createStatement();) {
				// tables2 is the getTables result for the destination table; a first row means the
				// table exists, and this call consumes that row without closing the result set.
				if(tables2.next()) {
					System.out.println("table exist "+tables2.getString(3));

					
				for (String sql : sqls) {

				System.out.println("Trying to execute sql:"+sql);
					if(sql.contains("|#|")) {
						sql=sql.replace("|#|", "");
							System.out.println("Trying to execute sql:"+sql);
							
							if(sql.contains("sqlldr")) {
								OracleDataLoader.OracleLoader(sql,task_id);


							}else {

								// Because writeTemp removed every semicolon, a statement starting
								// with BEGIN has all commas replaced by semicolons, e.g. "BEGIN
								// a(1), b(2), END" becomes "BEGIN a(1); b(2); END", including
								// commas inside argument lists.
								if (sql.startsWith("BEGIN")) {
									sql = sql.replace(",", ";");
								}

								// Result sets are not closed explicitly; each new execute on stmt
								// closes the previous one, and closing stmt closes the last.
								ResultSet rs = stmt.executeQuery(sql);
								System.out.println("Able to execute sql:"+sql);


								// Only the first column of the first row is read; an empty result
								// leaves finalRowCount at its earlier value.
								if (rs.next()) {
									finalRowCount = rs.getLong(1);

								}
							}
					}
					else if(sql.contains("|*|")) {
						sql=sql.replace("|*|", "");
						// The text after the marker is checked for sqlldr, and such a statement
						// goes to OracleDataLoader instead of JDBC.
						if(sql.contains("sqlldr")) {
							OracleDataLoader.OracleLoader(sql,task_id);

					}
					else {
							if (sql.startsWith("BEGIN")) {
								sql = sql.replace(",", ";");
							}
							
							ResultSet rs = stmt.executeQuery(sql); 
							System.out.println("Able to execute sql:"+sql);
							if (rs.next()) {
								rec_cnt=rs.getLong(1);
							}
										
					}
				}
					else if(sql.contains("|~|")) {
						System.out.println("|~| Trying to execute sql:"+sql);
						sql = sql.replace("|~|", "");
						if(sql.contains("sqlldr")) {
							OracleDataLoader.OracleLoader(sql, task_id);
						}
						else {

							if (sql.startsWith("BEGIN")) {
								sql = sql.replace(",", ";");
							}
							// Repeats the |~| removal on text that has already had it removed.
							sql = sql.replace("|~|", "");
							stmt.execute(sql);
							System.out.println("Able to execute sql:"+sql);
							
						}
					}
					else {
						System.out.println("Trying to execute sql:"+sql);
						if(sql.contains("sqlldr")) {
							OracleDataLoader.OracleLoader(sql,task_id);

						}
						else {

							if (sql.startsWith("BEGIN")) {
								sql = sql.replace(",", ";");
							}
							
							// Unmarked statements run for effect only; no count is read from them.
							stmt.execute(sql);
							if(sql.contains("|~|")) {
								sql=sql.replace("|~|", "");
								stmt.execute(sql);
							}
						
							System.out.println("Able to execute sql:"+sql);
							
						}
					
				}
			
			}
				}	
				else {
					// When the table is absent, only marked statements run, and unmarked ones are
					// skipped with a console note.
					System.out.println("table does not exist");

					for (String sql : sqls) {

						if(sql.contains("|#|")) {
							sql=sql.replace("|#|", "");
								System.out.println("Trying to execute sql:"+sql);

								if(sql.contains("sqlldr")) {
									OracleDataLoader.OracleLoader(sql,task_id);


								}else {

									if (sql.startsWith("BEGIN")) {
										sql = sql.replace(",", ";");
									}
									ResultSet rs = stmt.executeQuery(sql); 
									System.out.println("Able to execute sql:"+sql);
									if (rs.next()) {
										finalRowCount = rs.getLong(1);

									}
							}
						}
						else if(sql.contains("|*|")) {
							sql=sql.replace("|*|", "");
							if(sql.contains("sqlldr")) {
								OracleDataLoader.OracleLoader(sql,task_id);


							}else {

								if (sql.startsWith("BEGIN")) {
									sql = sql.replace(",", ";");
								}
								ResultSet rs = stmt.executeQuery(sql); 
								System.out.println("Able to execute sql:"+sql);
								if (rs.next()) {
									rec_cnt=rs.getLong(1);

								}
							}
						}
						else if(sql.contains("|~|")) {
							sql=sql.replace("|~|", "");
							System.out.println("Trying to execute sql:"+sql);
							if(sql.contains("sqlldr")) {
								OracleDataLoader.OracleLoader(sql,task_id);
							}

							else {
								if (sql.startsWith("BEGIN")) {
									sql = sql.replace(",", ";");
								}
								stmt.execute(sql);
								System.out.println("Able to execute sql:"+sql);
								
							}
							
						}else
							System.out.println("To do....:");
				}
					System.out.println("Queries excuted successfully....");

			
		   }
		  }
		catch (SQLException se) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,Data lake data access error,0,55501,1");
			stackTrace = new StringWriter();
			se.printStackTrace(new PrintWriter(stackTrace));
			System.out.println("Execption"+se);
			CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException("Failed to populate tables.");
		} catch (Exception se) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,"+msg+",0,55501,1");
			stackTrace = new StringWriter();
			se.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException(msg);
		}
}

	/**
	 * @param localPath         : Local Directory location
	 * @param fileName          : Source data file name
	 * @param conn              : Destination database connection
	 * @param sqls              : sql files
	 * @param tableName         : Destination table name
	 * @param task_id           : Task Id of current run to used in log
	 * @param attemptNo         : Attempt no of specific rerun to used in log
	 * @param step              : step of execution to used in log
	 * @param header            : default 1
	 * @param dbname            : Destination schema or catalog name
	 * @return boolean          : Whether table successfully populated
	 * @throws SQLException : Exceptions will be thrown to main class
	 */
	protected boolean populateTable(String localPath, String fileName, Connection conn, LinkedList<String> sqls,
			String tableName,int task_id, int attemptNo,int step,int header, String dbname) throws SQLException {
		
		// Counts the local file's lines, then looks for a schema and then a catalog named dbname
		// (ignoring case) and runs RunQueries once for each match. A name matching both a schema
		// and a catalog runs the scripts twice, and a name matching neither runs none.
		CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,,0,0,0");
		boolean success = false;
		ResultSet tables;
		String msg = "";
		try (Statement stmt = conn.createStatement();
		) {
			System.out.println("****query set : "+sqls);
			 rowCount = getRowCount(localPath + fileName);
			 DatabaseMetaData dbm = conn.getMetaData();
				String tbl="TABLE";
		
				// This first lookup is replaced before RunQueries whenever dbname matches, so it
				// is only a fallback value.
				tables = dbm.getTables(null, null, tableName, new String[] { tbl });
				
				ResultSet schemas=dbm.getSchemas(); 
				ResultSet catalogs=dbm.getCatalogs(); 
				System.out.println("SCHEMAS"); 
				if(schemas!=null) {
					System.out.println("Here with schemas");
						while(schemas.next())
						{
									String schema=schemas.getString("TABLE_SCHEM"); 
									System.out.println("Schema"+schema); 
									System.out.println("Database name"+dbname);
									if(schema.equalsIgnoreCase(dbname)) {
											System.out.println("Table Name\t"+tableName);
											// Restricts the table lookup to the matching schema,
											// while the catalog pass below restricts it by catalog
											// instead.
											tables = dbm.getTables(null,dbname, tableName,new String[] { tbl });
											RunQueries(conn, sqls, tables, task_id, attemptNo, step,fileName); 
									}
						}
		            }
				if(catalogs!=null) {	
					System.out.println("Inside Catalog");				
							while(catalogs.next())
							{
								String schema=catalogs.getString("TABLE_CAT"); 
								System.out.println("Schema name: "+schema); 
								System.out.println("Database name: "+dbname);
								if(schema.equalsIgnoreCase(dbname)) {
									tables = dbm.getTables(dbname,null, tableName, new String[] { tbl });
									RunQueries(conn, sqls, tables, task_id, attemptNo, step, fileName); 
								
								}
							}

				}
				 System.out.println("here calculate row count....");
				 System.out.println("RowCount...."+rowCount);
				 System.out.println("finalRowCount...."+finalRowCount);
				 System.out.println("rec_cnt...."+rec_cnt);
				 // The comparison only selects console output; the method returns true whenever no
				 // exception occurs.
				 if(finalRowCount!=null)
				 System.out.println("compare result...."+finalRowCount.compareTo(rowCount));
				if (finalRowCount != null
						&& (rowCount == null || finalRowCount.compareTo(rowCount) != 0)) {
					System.out.println(" success =false....");
					success = false;
				} else {
					success = true;
					System.out.println("Success true......");
				}
				
				success = true;
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,,1,0,0");
		} catch (SQLException se) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,Data lake data access error,0,55501,1");
			stackTrace = new StringWriter();
			se.printStackTrace(new PrintWriter(stackTrace));
			System.out.println("Execption"+se);
			CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException("Failed to populate tables.");
		} catch (Exception se) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,"+msg+",0,55501,1");
			stackTrace = new StringWriter();
			se.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException(msg);
		}
		return success;

	}
   
	 /**
	  * Bumps the batch number, reads the table's increment columns, queries the destination for
	  * their maximum values, and writes them into bdi_tbl_1071 for this table id. Failures are
	  * logged and never rethrown, and connDt is closed inside this method.
	  */
	 protected void updateLstIngested(Logger jdbcLogger, Logger filelogger, Connection connDt, int task_id, int attemptNo, Connection connUM,  int bdidbTableId,  int step) {
		CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Updating Last ingested info,,0,0,0");	
		PreparedStatement pstmt = null;
		try {
		// The batch update is issued first and is not undone if a later step fails.
		JsonToMapConveter.execUpdateSQL(jdbcLogger, filelogger, task_id, attemptNo, step, "Updating Last ingested",ConstantParams.updateBatchNo(bdidbTableId),null, 5150);
		String priColNm=null, timestampColNm=null, tblNm=null;
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		params.put(1, bdidbTableId);
		List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(jdbcLogger, filelogger, task_id, attemptNo, step, "Updating Last ingested"
				, ConstantParams.FIND_INCREMENT_COLS,params,5150);
		// With several metadata rows the last one's column names win.
		for (Map<String, Object> res1 : result) {
			 priColNm = (res1.get("bdi_attrib_1723") != null) ? res1.get("bdi_attrib_1723").toString() : null;
			 timestampColNm= (res1.get("bdi_attrib_1725") != null) ? res1.get("bdi_attrib_1725").toString() : null;
			  tblNm= (res1.get("bdi_attrib_8003") != null) ? res1.get("bdi_attrib_8003").toString() : null;
			
		}
		Set<String> cols=new HashSet<>();
		StringBuilder sb=new StringBuilder();
		sb.append("select ");
		// Builds the probe query, e.g. id, upd_ts and orders give select "id", max(id) ,"upd_ts",
		// max(upd_ts)  from orders, so the maxima sit in columns 2 and 4.
		if(priColNm!=null && priColNm.length()!=0) {
			cols.add(priColNm);
            sb.append("\"" + priColNm + "\"");
            sb.append(", max(" + priColNm +") ");
        }	
		
		if(timestampColNm!=null && timestampColNm.length()!=0) {
			cols.add(timestampColNm);
			// The comma is added only when the primary column was added first, which the set size
			// shows.
			sb.append(cols.size() > 1 ? "," : "");
            sb.append("\"" + timestampColNm + "\"");
            sb.append(", max(" + timestampColNm +") ");
        }
		
		LinkedHashMap<Integer, Object> values = new LinkedHashMap<>();
		// With neither column configured, nothing more happens here and connDt is left open.
		if(cols.size()>0) {
			sb.append(" from "+tblNm);
			  // The Statement itself is not a managed resource; it is released when connDt is
			  // closed below.
			  try( ResultSet rs = connDt.createStatement().executeQuery(sb.toString())){
				  sb=new StringBuilder();
				  sb.append("update bdi_tbl_1071 set ");
				  while(rs.next()) { 
					  if(cols.contains(priColNm)) { 
						  // The primary key maximum is spliced into the SQL as literal text, e.g.
						  // bdi_attrib_1724=500.
						  sb.append(" bdi_attrib_1724="+rs.getObject(2)); 
						  } 
					  if(cols.contains(timestampColNm)) {
						  // The timestamp is the last column and goes in as a parameter.
						  sb.append((cols.contains(priColNm) ? "," : "") + " bdi_attrib_1726=?");
						  values.put(1, rs.getString(cols.size() * 2));
						  } 
					  // The clause ends with "=" because the table id is appended when the update
					  // is executed below, e.g. "... where bdi_attrib_1100=" + 12.
					  sb.append(" where bdi_attrib_1100="); } 
				  }
			  catch(Exception e) {
				  stackTrace = new StringWriter();
				  e.printStackTrace(new PrintWriter(stackTrace));
				  CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
				  } 
			 connDt.close(); 
			JsonToMapConveter.execUpdateSQL(jdbcLogger, filelogger, task_id, attemptNo, step, "Updating Last ingested",sb.toString()+ bdidbTableId,values, 5150);
		}
		
		CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Updating Last ingested info,,1,0,0");
		}
		catch (Exception e) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Updating Last ingested info,"+e.getMessage()+"0,53551,1");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
		}
	}
		

	/**
	 * @param localPath 	: Local Directory location
	 * @param filePath 	: File Path Ex: /opt/
	 * @param fileName  	: Source data file name
	 * @param conn              : Destination database connection
	 * @param task_id           : Task Id of current run to used in log
	 * @param attemptNo         : Attempt no of specific rerun to used in log
	 * @param step              : step of execution to used in log
	 * @param databaseId 		: Destination database id
	 * @throws Exception        : Exceptions will be thrown to main class
	 */
	protected void checkSourceFileExist(String localPath, String filePath, String fileName, Connection conn, int task_id, int attemptNo, int step,Object databaseId) throws Exception{
		CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Check source file if exists,,0,0,0");
		String ofn  = localPath + fileName + ".ORIGINAL";
		String encfn  = localPath + fileName + ".enc";
		File original = new File(ofn);
		File enc = new File(encfn);
		if(filePath.toLowerCase().contains("s3://")) {
			checkS3Exists(localPath, filePath, fileName, task_id, attemptNo, step, databaseId);
		}
	
			// exists is evaluated now, after any S3 download has finished.
			if(original.exists()) {
				// A failed delete, including when the .enc file is absent, is only logged.
				if (!enc.delete()) {
					CDPDatalakeBuilder.fileloger.error("Failed to delete file");
				}
				CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Check source file if exists,,1,0,0");
				
			}else {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Check source file if exists,,1,0,0");
		}
	
	}


	/**
	 * Looks up the encrypted S3 parameters for databaseId, builds a client with retries and a
	 * connect timeout, and downloads the object and its .enc variant when each exists. It returns
	 * true whenever it completes, even if neither object was found.
	 */
	private boolean checkS3Exists(String localPath, String filePath, String fileName, int task_id, int attemptNo, int step,Object databaseId) 
			throws JSONException,  JsonProcessingException{

		//get access key and secret key
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		params.put(1, databaseId);
		List<Map<String, Object>> rs1 = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger, CDPDatalakeBuilder.fileloger, task_id, attemptNo, step,
				"Check source file if exists",
				ConstantParams.get_access_keys,  params, 5150);
		String dbParams = null;
		// The last row's parameters win; with no rows Decrypt receives null.
		for(Map<String,Object> res1: rs1) {
			dbParams = (String)(res1.get("bdi_attrib_224"));
		}
		System.out.println("2647 dbParams = "+dbParams);
		JSONObject obj = new JSONObject(Decrypt.getDeciphered(dbParams));
		// Written to the shared static fields, replacing values left by any earlier S3 call.
		access_key = obj.getString("access_key");
		secret_key = obj.getString("secret_key");
		region_id = obj.getString("region");
		String bucket_nm = obj.getString("bucket");
		String directory = obj.getString("directory");

		BasicAWSCredentials awsCreds = new BasicAWSCredentials(access_key, secret_key);

		// Up to 15 retries and a 120 second connection timeout
		ClientConfiguration clientConfiguration = new ClientConfiguration()
				.withMaxErrorRetry(15)
				.withConnectionTimeout(120000);

		s3Client = AmazonS3ClientBuilder.standard().
				withCredentials(new AWSStaticCredentialsProvider(awsCreds)).
				withRegion(region_id).withClientConfiguration(clientConfiguration).build();
		TransferManager tm= TransferManagerBuilder.standard().withS3Client(s3Client).build();

		String s3FilePath = filePath.replace("s3://" + bucket_nm + "/","")+fileName;

		try {
			File file=new File(localPath,fileName); 
			File fileEnc=new File(localPath+fileName+".enc"); 

			// A missing object is skipped silently, and no error is reported for it.
			if(s3Client.doesObjectExist(bucket_nm, s3FilePath)) {
				Download dlFile = tm.download(bucket_nm, s3FilePath, file);
				// Blocks until the download completes, so the file is present locally when the
				// method returns.
				dlFile.waitForCompletion();

			}
			if(s3Client.doesObjectExist(bucket_nm, s3FilePath+".enc")) {
				Download dlFileEnc = tm.download(bucket_nm, s3FilePath+".enc", fileEnc);
				dlFileEnc.waitForCompletion();
			}
		}catch (AmazonClientException | InterruptedException e) {
			CDPDatalakeBuilder.jdbcLogger.error(e.getLocalizedMessage());
			Thread.currentThread().interrupt();
			throw new RuntimeException("Cannot find sending file for name: " + fileName);
		}finally {
			// The no-argument shutdownNow also shuts down the S3 client it was given, so the
			// static s3Client cannot be reused after this.
			tm.shutdownNow();
		}
		return true;
	}
	
	
	/**
	 * @param localPath 	: Local Directory location
	 * @param filePath 	: File Path Ex: /opt/
	 * @param fileName  	: Source data file name
	 * @param conn              : Destination database connection
	 * @param task_id           : Task Id of current run to used in log
	 * @param attemptNo         : Attempt no of specific rerun to used in log
	 * @param step 		      : step of execution to used in log
	 * @param databaseid 	: Destination database id
	 */
	protected void putS3File(String localPath, String filePath, String fileName, Connection conn, int task_id, int attemptNo, int step,Object databaseid) 
			throws JSONException, JsonProcessingException{

		// Uploads the local .enc file to the key built as in checkS3Exists plus ".enc". If the
		// plain key exists, both it and the .enc key are deleted first; otherwise an existing .enc
		// object is overwritten by the upload.
		CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Put file to S3 bucket,,0,0,0");
		//get access key and secret key
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		params.put(1, databaseid);
		List<Map<String, Object>> rs1 = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger, CDPDatalakeBuilder.fileloger, task_id, attemptNo, step,
				"Check source file if exists",
				ConstantParams.get_access_keys,  params, 5150);
		String dbParams = null;
		for(Map<String,Object> res1: rs1) {
			dbParams = (String)(res1.get("bdi_attrib_224"));
		}
		System.out.println("2647 dbParams = "+dbParams);
		JSONObject obj = new JSONObject(Decrypt.getDeciphered(dbParams));
		access_key = obj.getString("access_key");
		secret_key = obj.getString("secret_key");
		region_id = obj.getString("region");
		String bucket_nm = obj.getString("bucket");
		String directory = obj.getString("directory");

		BasicAWSCredentials awsCreds = new BasicAWSCredentials(access_key, secret_key);

		// Unlike checkS3Exists, this client uses the SDK's default retry and timeout settings.
		s3Client = AmazonS3ClientBuilder.standard().
				withCredentials(new AWSStaticCredentialsProvider(awsCreds)).
				withRegion(region_id).build();
		TransferManager tm= TransferManagerBuilder.standard().withS3Client(s3Client).build();

		String s3FilePath = filePath.replace("s3://" + bucket_nm + "/","")+fileName;
		try {
			File fileEnc=new File(localPath+fileName+".enc"); 

			if(s3Client.doesObjectExist(bucket_nm, s3FilePath)) {
				DeleteObjectRequest obj1 = new DeleteObjectRequest(bucket_nm, s3FilePath);
				s3Client.deleteObject(obj1);
				obj1 = new DeleteObjectRequest(bucket_nm, s3FilePath+".enc");
				s3Client.deleteObject(obj1);
			}
			// Only the encrypted file is uploaded; the plain data file is never sent by this
			// method.
			Upload upload = tm.upload(bucket_nm, s3FilePath+".enc", fileEnc);
			upload.waitForCompletion();
		}catch (AmazonClientException | InterruptedException e) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Put file to S3 bucket,"+e.getMessage()+"0,53551,1");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			Thread.currentThread().interrupt();
			throw new RuntimeException("Failed to put file into S3 bucket: " + fileName);
		}finally {
			tm.shutdownNow();
		}
		CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Put file to S3 bucket,,1,0,0");
	}

	/**
	 * @param localPath         : Local Directory location
	 * @param fileName          : Source data file name
	 * @param tableName         : Source data table name
	 * @param tblId             : ID of the table
	 * @param task_id           : Task Id of current run to used in log
	 * @param attemptNo         : Attempt no of specific rerun to used in log
	 * @param step              : step of execution to used in log
	 * @param header            : default 1
	 * @param database : 		: Optional parameter for destination db
	 * @return	           : Whether table successfully populated
	 * @throws SQLException     : Exceptions will be thrown to main class
	 */
	protected boolean populateTable(String localPath, String fileName, String tableName,int tblId,int task_id, int attemptNo,int step,int header, String database)
			throws SQLException {
		// S3 variant of populateTable. It reads the destination parameters for the database id,
		// uploads the local file under directory + tableName + ".txt", and sets finalRowCount to
		// the file's line count so a later comparison with rowCount of the same file matches.
		CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,,0,0,0");
		boolean success = false;
		try {

			LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
			params.put(1, database);
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger, CDPDatalakeBuilder.fileloger, task_id, attemptNo, step,
					"Populating tables",ConstantParams.queryForConnectionnew, params, 5150);
			String encryptedParams = null;

			for (Map<String, Object> res1 : getResult) {
				encryptedParams = (String) res1.get("bdi_attrib_224");
			}
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(encryptedParams));
			// optString returns an empty string for a missing key; these locals hide the static
			// fields of the same names, which stay unchanged.
			String access_key= obj.optString("access_key");
			String secret_key = obj.optString("secret_key");
			String region_id = obj.optString("region");
			String bucket = obj.optString("bucket");
			String directory = obj.optString("directory");
			// A leading slash is removed because S3 keys are relative, e.g. "/landing/" becomes
			// "landing/" and the key becomes landing/orders.txt; a directory without a trailing
			// slash is joined directly, as in "landingorders.txt".
			if(directory!=null && directory.length()>0 && directory.charAt(0)=='/') {
				directory=directory.substring(1); 
			}

			BasicAWSCredentials awsCreds = new BasicAWSCredentials(access_key, secret_key);
		
			s3Client = AmazonS3ClientBuilder.standard().
					withCredentials(new AWSStaticCredentialsProvider(awsCreds)).
					withRegion(region_id).build();
			TransferManager tm= TransferManagerBuilder.standard().withS3Client(s3Client).build();
			Upload upload = tm.upload(bucket, directory+tableName+".txt", new File(localPath+fileName));
			upload.waitForCompletion();
			tm.shutdownNow();
			finalRowCount = getRowCount(localPath + fileName);
			success =true;
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,,1,0,0");
		} catch (JSONException | AmazonClientException | InterruptedException | JsonProcessingException se) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables,Data lake data access error,0,55501,1");
			stackTrace = new StringWriter();
			se.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
			Thread.currentThread().interrupt();
			throw new SQLException("Failed to populate tables.");
		} 
		return success;

	}
	
	//For Multiply and Divide 
	public static void multiply(Logger jdbcLogger, Logger filelogger, String service_id, int task_id,int attemptNo,int step, int bdidbTableId,String table_nm, Connection con) throws SQLException, JsonProcessingException {
	    // For each configured column of the table, op_type 1 multiplies and op_type 2 divides the
	    // column by op_val in table_nm, e.g. price, 2 and 100 give update t set price=price/100;
	    // other op_type values are ignored.
	    int colid=0,bdi_col_id=0,op_type=0,op_val=0;
	    String col_nm=null;
	    // step++ passes the current step and then increments only this method's copy.
	    List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(jdbcLogger, filelogger, task_id, attemptNo, step++, "Getting columns with multiply and divide"
		    		   , ConstantParams.GET_COLUMNS+bdidbTableId,null,5150);
	 		for (Map<String, Object> res1 : result) {
	 			// Integer casts followed by unboxing into int locals mean a null in any of these
	 			// columns throws NullPointerException out of the loop.
	 			colid   = (Integer) res1.get("bdi_attrib_910");
	 			bdi_col_id  = (Integer)(res1.get("bdi_attrib_1363"));
	 			op_type = (Integer) res1.get("bdi_attrib_3016"); 
	 			op_val=(Integer) res1.get("bdi_attrib_3017");
	 			col_nm=(String) res1.get("bdi_attrib_1364");
	 			
	 			if(op_type==1) {
	 				
	 				String query="update "+table_nm+" set "+col_nm+"="+col_nm+"*"+op_val;
	 				Statement st1=null;
		 			// A failing update is printed and skipped, and the remaining columns are still
		 			// processed.
		 			try {
		 				if(con!=null) {
		 			st1= con.createStatement();
		 			st1.execute(query);
		 			}
		 			}
		 			catch(Exception e) {
		 				System.out.println(e.getMessage());
		 			}
		 			finally {
		 				st1.close();
		 			}
	 			}
	 			else if(op_type==2) {
	 				
	 				String query="update "+table_nm+" set "+col_nm+"="+col_nm+"/"+op_val;
	 				Statement st1=null;
		 			try {
		 				if(con!=null) {
		 			st1= con.createStatement();
		 			st1.execute(query);
		 			}
		 			}
		 			catch(Exception e) {
		 				System.out.println(e.getMessage());
		 			}
		 			finally {
		 				st1.close();
		 			}
	 			}
	 		}
	}
	
	// Destination database ids of a table
	public static String[] finddatabases(int task_id, int attemptNo, int step, int tblId) throws SQLException{
		try {
		
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		params.put(1, tblId);
		List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger, CDPDatalakeBuilder.fileloger, task_id, attemptNo, step,
				"Getting the number of destination databases",
				ConstantParams.DatabasesNumber, params, 5150);
		String databaseList=null;
		for (Map<String, Object> res1 : getResult) {
			// With several rows the last wins; a null column becomes the text "null", giving
			// ["null"].
			databaseList=String.valueOf(res1.get("bdi_attrib_1767"));
		}
		
		// Splits on bare commas without trimming, e.g. "3, 7" gives "3" and " 7"; no rows leaves
		// databaseList null, and the resulting exception is reported as a connection failure.
		String databases[]= databaseList.split(",");
		    return databases;
		    
		} catch(Exception e) {
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Getting Connection,,0,55501,1");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			throw new SQLException("Unable to connect to destination db.");
		}
	}	
	
	 /**
	 * @param localPath : Local Directory location
	 * @param fileName : Source data file name
	 * @param tableName : Name of the file written on the SFTP server
	 * @param task_id : Task Id of current run to used in log
	 * @param attemptNo : Attempt no of specific rerun to used in log
	 * @param step : step of execution to used in log
	 * @param database : Destination database id
	 * @return boolean
	 */
	protected boolean populateSFTP(String localPath,String fileName,String tableName,int tblId,int task_id, int attemptNo,int step,int header, String database) {
			// Uploads the local file over SFTP to remotePath + tableName + ".txt" using deciphered
			// host, port, login, password and directory. Every failure is logged and returns false
			// instead of throwing, and true is returned only after the put and disconnect succeed.
			System.out.println("This is SFTP RUNNING");
			CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Populating tables IN SFTP,,0,0,0");
			
			boolean success = false;
			String host=null;
			Integer port=null;
			String user=null;
			String password=null;
			String remotePath=null;
			try {
			LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
			params.put(1, database);
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger, CDPDatalakeBuilder.fileloger, task_id, attemptNo, step,
					"Populating tables",ConstantParams.queryForConnectionnew, params, 5150);
			String encryptedParams = null;

			for (Map<String, Object> res1 : getResult) {
				encryptedParams = (String) res1.get("bdi_attrib_224");
			}
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(encryptedParams));
			host = obj.getString("host");
			// The port is stored as text and parsed, so a non-numeric value fails and the method
			// returns false.
			port = Integer.parseInt(obj.getString("port"));
			user = obj.getString("login");
			password = obj.getString("pwd");
			remotePath = obj.getString("directory");
			}catch (Exception e) {
				success =false;
				e.printStackTrace();
				CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step + "," 
						+ "Could not parse the parameter for sftp connection.");
				stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
				return success ;
			}
			try {
				
				JSch jsch = new JSch();
				// Known hosts are loaded from ~/.ssh/known_hosts when that file exists; with
				// StrictHostKeyChecking set to yes, JSch refuses a host whose key is not listed
				// there.
				File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
				if (knownHosts.isFile()) {
					jsch.setKnownHosts(knownHosts.getAbsolutePath());
				}
				Session session = jsch.getSession(user, host, port);
				session.setConfig("StrictHostKeyChecking", "yes");
				session.setPassword(password);
				long startTime = new Date().getTime();
				session.connect();
				long diff = new Date().getTime() - startTime;

				Channel channel = session.openChannel("sftp");
				channel.connect();
				ChannelSftp sftpChannel = (ChannelSftp) channel;
				// remotePath and tableName are joined directly, so the directory must end with a
				// separator.
				sftpChannel.put(localPath+fileName,remotePath+tableName+".txt");
				channel.disconnect();
				session.disconnect();

				CDPDatalakeBuilder.fileloger.info(task_id + "," + attemptNo + "," + step + ","
						+ "file has been downloaded in the sftp connection");
				}
				catch (Exception e) {
				success =false;
				e.printStackTrace();
				CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step + "," 
						+ "Populating tables,Data lake data access error,0,55501,1");
				stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
				return success ;
				}
			success =true;
			return success;
	}
			//For Parsing the Database name in case if dynamic databases
	public static String parse_db_name(Integer dynamic, String dynamicpattern, Object credential) throws Exception {
		// When dynamic is 1, builds the name from a JSON array of parts; otherwise deciphers
		// credential and returns dbname, or login for Oracle. Each part has type, value and
		// delimiter: "fixed text" appends value and "date format" appends the current date
		// formatted with value, each followed by its delimiter.
		System.out.println("Parsing the database name incase dynamic database");
		String qName = "";
		if (dynamic!=null && dynamic == 1) {
			qName = "";
			System.out.println("inside dbname");
			
			try {
				JSONArray jsonarray = new JSONArray(dynamicpattern);
				for(int i=0;i<jsonarray.length();i++) {
					JSONObject obj1 = jsonarray.getJSONObject(i);
					String type = obj1.getString("type");
					String value = obj1.getString("value");
					// get throws JSONException when the delimiter key is absent, which ends as the
					// parse failure below; a JSON null becomes the text "null", which the checks
					// below treat as no delimiter.
					String delim =obj1.get("delimiter") != "null"? obj1.get("delimiter").toString() : "";
					System.out.println(type);
					System.out.println(value);
					System.out.println(delim);
					// Part types other than "fixed text" and "date format" are skipped without
					// adding anything.
					if(type.equalsIgnoreCase("fixed text")) {
						if(delim.equalsIgnoreCase("null")) {
							qName = qName + value;
						}
						else {
							qName = qName + value + delim;
						}
					}
					else if(type.equalsIgnoreCase("date format")) {
						// In SimpleDateFormat, D is the day of the year and d the day of the
						// month, so an upper-case DD pattern is mapped to dd.
						if(value.equals("DD")) {
							value="dd";
						}
						// The value is used as a SimpleDateFormat pattern, e.g. parts sales with
						// delimiter _ and yyyyMM with a null delimiter give sales_ followed by the
						// current year and month.
						DateFormat df = new SimpleDateFormat(value);
		                Date dateobj = new Date();
		                System.out.println(df.format(dateobj));
		                if(delim.equalsIgnoreCase("null")) {
		                	qName = qName + df.format(dateobj);
		                }
		                else {
		                	qName = qName + df.format(dateobj) + delim;
		                }
		                
					}   
				}
				System.out.println("Databasename "+qName);
			}catch (Exception e) {
				System.out.println(e);
				CDPDatalakeBuilder.jdbcLogger.info( " Could not parse the dynamic db name for connection" + e.getMessage()+"0,53551,1");
				stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
				throw new Exception("Could not parse the name for the dynamic db") ;
			}
		}
		else {
			// dbname must be present even for Oracle, because it is read before the login
			// override.
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(credential.toString()));
			qName = obj.getString("dbname");
			if (obj.getString("db_type").equalsIgnoreCase("oracle")) {
				qName = obj.getString("login");
			}
		}
		System.out.println("The parsed database name is "+qName);
		return qName;
	}
	
	/**
	 * Returns true if the text parses as a JSON object, or failing that as a JSON array, e.g.
	 * "[1,2]" gives true and "abc" gives false.
	 */
	public static boolean isJSONValid(String test) {
	    try {
	        new JSONObject(test);
	    } catch (JSONException ex) {
	        // e.g. in case JSONArray is valid as well...
	        try {
	            new JSONArray(test);
	        } catch (JSONException ex1) {
	            return false;
	        }
	    }
	    return true;
	}
		
}
