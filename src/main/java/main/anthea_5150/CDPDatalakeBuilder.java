/*
 * Runs one ingestion task end to end. main reads the task's JSON input and the service name from
 * metadata tables through JsonToMapConveter, finds the target databases of the table id, then
 * checks each database's decrypted db_type: "redshift" goes to RedShift, any other type goes to
 * execute. execute looks up the operator type. Type 1 loads through a stage connection and closes
 * the task on every call. Other types load through a direct connection or a storage handler, and
 * the shared static counters let only the call for the last database close the task, encrypt the
 * source and exit the JVM.
 */
package main.anthea_5150;

import com.edm.internal.CipherData;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDPDatalakeBuilder {
	/**
	 * Both loggers use the same logger name, so SLF4J returns the same instance. The jdbcLogger
	 * messages are comma-separated progress records built from task id, attempt, step, message,
	 * error text and three numeric fields.
	 */
	protected static Logger fileloger = LoggerFactory.getLogger("CDPDatalakeBuilder");
	protected static Logger jdbcLogger = LoggerFactory.getLogger("CDPDatalakeBuilder");
	static String service_id = "5150";
	static int task_id = 0;
	static int attemptNo = 0;
	private static CDPDatalakeBuilder builder = new CDPDatalakeBuilder();
	private static DataBuilderService service = new DataBuilderService();
	private static OracleDataLoader oracleloader = new OracleDataLoader();
	private static SampleFileCreation fileCreation = new SampleFileCreation();
    /**
     * Shared scratch buffer that each catch block refills with the printed stack trace before
     * logging it.
     */
    private static StringWriter stackTrace;
	private static Connection connUMDH = null;
	private static String tableName = null;
	private static String tableNamePattern = null;
	private static String dbname = null;
	/**
	 * success_count, json_error and total_executed_database persist across execute calls within
	 * one run. Together they decide, after the last database, whether the task ends as Success, as
	 * a failure with exit 0, or as a failure with exit 1.
	 */
	private static int success_count = 0;
	private static String json_error = "";
	private static int total_executed_database = 0;
	/**
	 * Set per call from table metadata, with 0 when the column is null, and handed unchanged to
	 * the populate methods.
	 */
	private static int header = 0;
	private static String serviceName = null;
	/**
	 * main appends "/" to file_path, so localPath+fileName concatenations elsewhere need no
	 * separator of their own.
	 */
	static String filePath="";
	static String fileName="";
	static int bdidbTableId = 0;
	/**
	 * Switched to "Transformation" in main when the input JSON has a process_id key; every
	 * updateTaskDetails call passes this value along.
	 */
	public static String serviceType="Ingestion";
	/**
	 * This looks up the encrypted connection parameters of database_id, decrypts them and returns
	 * their db_type. Any failure is logged and rethrown as one generic access error.
	 */
	protected static String findQueryType(int tblId, int task_id, int attemptNo, int step, int database_id) throws Exception {
		// Start records end in 0,0,0, and the failure record in the catch ends in a nonzero code
		// followed by 1.
		jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Find query type"+","+""+","+0+","+0+","+0);
		String dbParams = null;
		String qType = "";

		try {
			/*************************** get database type  *******************************/
			LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
			params.put(1, database_id);
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id,
					attemptNo, step, "",
					ConstantParams.get_access_keys,
					params, 5150);
			// If several rows come back, the last row's value wins. If no row comes back, dbParams
			// stays null and is passed to Decrypt as is.
			for (Map<String, Object> res1 : getResult) {
				dbParams = (String) res1.get("bdi_attrib_224");
			}
			System.out.println("2647 dbParams = " + dbParams);
			// The deciphered text must be a JSON object with a string db_type. Otherwise
			// JSONException is thrown, and the catch turns it into the generic access error.
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(dbParams));
			qType = obj.getString("db_type");

			/*************************** get database type end *******************************/
		} catch (Exception e) {
			stackTrace = new StringWriter();
        	e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Find query type"+","+"UMDH DB Access error"+","+0+","+53550+","+1);
			throw new Exception("Find query type: UMDH DB Access error.");
		}
		return qType;
	}

	
	public static void main(String[] args) throws Exception {
		
		// The three arguments are the task id, the attempt number and a logback level name. The
		// first two must parse as ints, or parseInt throws before the try is entered.
		if (args.length != 3) {
			throw new Exception(
					service_id + " Check arguments for this ingestion program.");
		}
		
		task_id = Integer.parseInt(args[0]);
		attemptNo = Integer.parseInt(args[1]);
		String logLevel = args[2];
		((ch.qos.logback.classic.Logger) fileloger).setLevel(ch.qos.logback.classic.Level.toLevel(logLevel));
		
		String inputs = null ;
		// The step counter rises after each logged stage. Trace: queries log steps 1 and 2, the
		// service record logs 3, parsing logs 4 at start and end, then finddatabases and execute
		// receive 5.
		int step = 1;
		try {
		// get inputs from bdiapp task description
		List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger,
				task_id, attemptNo, step++, "Getting args from bdiapp tasks",
				"select bdi_attrib_562 from bdi_tbl_34 where bdi_attrib_560 = " + task_id, null, 5150);
		// get(0) requires the task row to exist. An empty result throws IndexOutOfBoundsException,
		// which the generic catch reports as a task failure.
		inputs = result.get(0).get("bdi_attrib_562").toString();
		
		List<Map<String, Object>> serviceNameResult = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger,
				task_id, attemptNo, step++, "Getting service name form the table 32",
				"select bdi_attrib_512 from bdi_tbl_32 where bdi_attrib_511 = " + service_id, null, 5150);
		serviceName = serviceNameResult.get(0).get("bdi_attrib_512").toString();
		fileloger.info("Service Name: "+serviceName);
		// A malformed inputs string raises JSONException, which the first catch handles as an
		// input error.
		JSONObject obj= new JSONObject(inputs);
		Set<String> keySet = obj.keySet();
		if(keySet.contains("process_id")){
			serviceType="Transformation";
		}

		jdbcLogger.info(task_id+","+attemptNo+","+step+++","+"5150-Anthea.,"+","+0+","+0+","+0);
		
		/**************************** parsing input params *******************************************/
		jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Parsing input parameters."+","+""+","+0+","+0+","+0);
		
		// bdi_attrib_1100 (int), file_path and file_name are required keys. A missing key raises
		// JSONException and takes the input-error path.
		bdidbTableId = obj.getInt("bdi_attrib_1100");
		 filePath= obj.getString("file_path") + "/";
		 fileName = obj.getString("file_name");
		
		jdbcLogger.info(task_id+","+attemptNo+","+step+++","+"Parsing input parameters."+","+""+","+1+","+0+","+0);
        /**************************** parsing input params end ***********************************************/
		
		String[] databases = DataBuilderService.finddatabases(task_id, attemptNo, step, bdidbTableId);

		System.out.println(databases);
		
		// run the ingestion for every target database of the table
		for (String database : databases) {
			String dbType = findQueryType(bdidbTableId, task_id, attemptNo, 5, Integer.parseInt(database));

			// The RedShift path never calls execute, so such databases do not advance
			// success_count or total_executed_database, which execute compares against
			// databases.length.
			if(dbType.equalsIgnoreCase("redshift")){
				System.out.println(bdidbTableId+" "+task_id+" ");
				RedShift.executeRedShiftQueries(bdidbTableId,task_id,attemptNo);
			}else {
				System.out.println(database+"Executing for this database");
				// In the non-1 operator branch, execute calls System.exit once the last database
				// has run, so the loop never resumes after that call.
				builder.execute(service_id, task_id, attemptNo, bdidbTableId, filePath, fileName, step, database, databases);
			}
		}

		}

		catch (JSONException je) {
			jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Parsing input parameters"+","+"Input error"+","+0+","+0+","+1);
			stackTrace = new StringWriter();
        	je.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(je.getMessage()+"\n"+stackTrace.toString());
			// The task row is marked "fail" before the process exits with status 1, so the status
			// is recorded even though the JVM stops right after.
			JsonToMapConveter.updateTaskDetails(fileloger, "fail", task_id, serviceType, je.getMessage(), 5150);
			jdbcLogger.info(task_id+","+attemptNo+","+ --step +","+"5150-Anthea.,"+je.getMessage()+","+0+","+55501+","+1);
			System.out.println("Exiting the system with an error status");
			System.exit(1);
		} catch (Exception e) {
			stackTrace = new StringWriter();
        	e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			JsonToMapConveter.updateTaskDetails(fileloger, "fail", task_id, serviceType, e.getMessage(), 5150);
			System.out.println("Exiting the system with an error status");
			System.exit(1);
			jdbcLogger.info(task_id+","+attemptNo+","+ --step +","+"5150-Anthea.,"+e.getMessage()+","+0+","+55501+","+1);

		}
		
	}


	/**
	 * Reads the operator type for the table id. It returns 0 when no row matches, the last row's
	 * value when several match, and null when the column is null.
	 */
	protected static Integer findOpeatorType(int tblId, int taskId, int attemptNo, int step) throws Exception {
		jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Find operator type"+","+""+","+0+","+0+","+0);
		String dbParams = null;
		Integer oType = 0;
		
		try {
	        jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Retrieving current status and Refresh Type Info"+","+""+","+0+","+0+","+0);

			LinkedHashMap<Integer,Object> params = new LinkedHashMap<Integer,Object>();
			params.put(1, tblId);
			for (Map<String, Object> res1 : JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, taskId, attemptNo, step,
					"Find operator type", ConstantParams.FIND_OPERATOR_TYPE, params, 5150)) {
				oType = (Integer) res1.get("bdi_attrib_3016");
			}
			
			System.out.println("oType");
	        jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Retrieving current status and Refresh Type Info"+","+""+","+1+","+0+","+0);

		} catch (Exception e) {
			stackTrace = new StringWriter();
        	e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Find operator type"+","+"UMDH DB Access error"+","+0+","+53550+","+1);
			throw new Exception("Find operator type: UMDH DB Access error.");
		}
		return oType;
	}
		
	/**
	 * Loads the source file into one target database. For operator type 1 it goes through a stage
	 * connection and finishes the task status on every call. Otherwise it uses a direct connection
	 * or a storage handler picked by db_type, counts the outcome in the shared counters, and
	 * finishes the task only when total_executed_database reaches databases.length.
	 */
	private void execute(String service_id, int task_id, int attemptNo, int bdidbTableId, String filePath, String fileName, int step, String database, String[] databases) throws Exception {
		// tableInfo comes from DataBuilderService; its element at index 4 is what the populate and
		// storage handlers below receive.
		LinkedList<String> tableInfo = service.getTableInfo(jdbcLogger, fileloger,service_id, task_id, attemptNo, connUMDH, bdidbTableId, 4, database);

		int s3hive = 0;
		fileloger.info("***********Trying to find operator type **************\n");
		Integer operatorType = findOpeatorType(bdidbTableId, task_id, attemptNo, 7);
		fileloger.info("***********Able to find operator type **************\n"+operatorType);
		System.out.println("operatorType");
		
		// check if it's s3 hive files
		String localPath = filePath;
		if(filePath.toLowerCase().contains("s3://")){
			s3hive = 1;
			localPath = localPath.replace(":/",":");
		}

		System.out.println("*********** operator **************");
		System.out.println(operatorType);
		// operatorType is unboxed here, so a null from findOpeatorType raises
		// NullPointerException.
		if (operatorType == 1) {
			fileloger.info("_______Yes operatorType is equal to 1_______\n");

			// A null stage connection leaves sqls null and sends the load to the HBASE or
			// populateTable fallback further down.
			Connection destConn = service.getConnectionStage(jdbcLogger,fileloger,service_id, task_id, attemptNo, connUMDH, bdidbTableId, 5, s3hive);

			// prepare sql file create/drop/load
			LinkedList<String> sqls = null;
			if(destConn != null)
				sqls = service.prepareSqls(tableInfo, task_id, attemptNo, 6);
			
			System.out.println("###### sqls:	 "+sqls);
			
			// check source file
			System.out.println("##### Check Source File ##########");
			// A missing source file is logged and the task is marked failed, but execution carries
			// on to the load step.
			try {
				service.checkSourceFileExist(localPath, filePath, fileName, connUMDH, task_id, attemptNo, 7, database);
			} catch (Exception e) {
				jdbcLogger.info(task_id+","+attemptNo+","+1+","+"5150-Anthea.,"+"File Not Found"+","+0+","+55501+","+1);
				JsonToMapConveter.updateTaskDetails(fileloger, "fail", task_id, serviceType, e.getMessage(), 5150);
				stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				fileloger.error(e.getMessage()+"\n"+stackTrace.toString()+"\n");
			}

			// fetch connection param by table id
			LinkedHashMap<Integer,Object> params = new LinkedHashMap<Integer,Object>();
			params.put(1, bdidbTableId);

			// The stage branch reads its connection parameters by table id from bdi_attrib_238,
			// while the other branch reads bdi_attrib_224 by database id.
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attemptNo, step, "Getting Connection", ConstantParams.queryForStageConnection, params, 5150);
			String DB_URL = null;
			String DB_USER = null;
			String DB_PW = null;
			String params1 = null;
			for (Map<String, Object> res1 : getResult) {
				params1 = (String) res1.get("bdi_attrib_238");
			}
			
			System.out.println("#### params1  => "+params1);
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(params1));
			boolean success = false;
			System.out.println("### destConn => "+destConn);
			// Three paths: a stage connection loads via populateStageTable. HBASE only counts the
			// local file's lines and reports success. Any other type calls populateTable with the
			// database id.
			if (destConn != null) {
				success = service.populateStageTable(localPath, bdidbTableId, fileName, destConn, sqls, task_id, attemptNo, 8);
			} else if(obj.getString("db_type").equalsIgnoreCase("HBASE")){
				DataBuilderService.finalRowCount = DataBuilderService.getRowCount(localPath + fileName);
				success = true;
			}else {
				success = service.populateTable(localPath, fileName, tableInfo.get(4), bdidbTableId,task_id,attemptNo,8,header,database);
			}
			String updateSql = null;
			
			if(success) {

				try {
					// An encryption failure marks the task failed but does not stop the method.
					// The .enc file is then absent, so the deletion block below is skipped.
					CipherData.encrypt(jdbcLogger, fileloger, task_id, attemptNo, 9, "Encrypt file ", localPath+fileName, localPath + fileName+".enc");
				} catch (Exception e) {
					JsonToMapConveter.updateTaskDetails(fileloger, "fail", task_id, serviceType, e.getMessage(), 5150);
					stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					fileloger.error(e.getMessage()+"\n"+stackTrace.toString()+"\n");
				}

				// remove local files (encrypt)
				File fileEnc =  new File (localPath + fileName+".enc");
				// The plain file is deleted only after an .enc file exists. For S3 paths the .enc
				// file is first uploaded and then removed.
				if(fileEnc.exists()) {
					if(filePath.toLowerCase().contains("s3://")){
						service.putS3File(localPath, filePath, fileName, connUMDH, task_id, attemptNo, 10, database);
						if (! fileEnc.delete())
							fileloger.error("Failed to delete file\n");
					}
					File file = new File(localPath + fileName);
					if (! file.delete()) {
						fileloger.error("Failed to delete file\n");
						 
					}
				}
				
				fileloger.info("Executing updateLstIngested..\n");
				service.updateLstIngested(jdbcLogger, fileloger, destConn, task_id, attemptNo, connUMDH, bdidbTableId, 11);
				
				//Writing job details in 1071 tbl
            	fileloger.info("Executing execUpdateSQL..\n");
            	fileloger.info("BDI db tbl ID.." + bdidbTableId + "\n");
            	fileloger.info("Final row count.." + DataBuilderService.finalRowCount);
            	
            	// finalRowCount is a static field of DataBuilderService, filled by the populate
            	// call or getRowCount above, and is written to the metadata here.
            	JsonToMapConveter.execUpdateSQL(jdbcLogger, fileloger, task_id, attemptNo, 12, 
            			"Updating Ingestion details:no of record inserted", 
            			ConstantParams.updateIngestionDetails(DataBuilderService.finalRowCount, bdidbTableId), 
            			null, 5150);
            	
            	JsonToMapConveter.execUpdateSQL(jdbcLogger, fileloger, task_id, attemptNo, 13, 
            			"Updating Ingestion details: actual run",
            			ConstantParams.queryForActualRun(bdidbTableId, bdidbTableId),
            			null, 5150);
				
				JsonToMapConveter.updateTaskDetails(fileloger, "Success", task_id, serviceType, null, 5150);
				jdbcLogger.info(task_id+","+attemptNo+","+1+","+"5150-Anthea.,"+""+","+1+","+0+","+0);
			} 
			else {
				// A failed load still records the actual run, then marks the task failed with a
				// fixed message.
				JsonToMapConveter.execUpdateSQL(jdbcLogger, fileloger, task_id, attemptNo, 12, 
            			"Updating Ingestion details: actual run",
            			ConstantParams.queryForActualRun(bdidbTableId, bdidbTableId),
            			null, 5150);
				JsonToMapConveter.updateTaskDetails(fileloger, "fail", task_id, serviceType, "Updating Ingestion details: actual run", 5150);
				jdbcLogger.info(task_id+","+attemptNo+","+1+","+"5150-Anthea.,"+"Execution error"+","+0+","+55501+","+1);
			}
			
		} else {
			// Any exception in this branch is logged as a progress record and rethrown to main,
			// whose generic catch marks the task failed.
			try {
			fileloger.info("_______Yes operatorType is not equal to 1_______\n");

			// Unlike the stage variant, this connection is resolved per database id.
			Connection destConn = service.getConnection(jdbcLogger,fileloger,service_id, task_id, attemptNo, connUMDH, bdidbTableId, 5, s3hive, database);

			// prepare sql file create/drop/load
			LinkedList<String> sqls = null;


			if (destConn != null)
				sqls = service.prepareSqls(tableInfo, task_id, attemptNo, 6);
			
			// check source file
			System.out.println("--------------------Trying to check if file exist----------------------------\n");
			// Here a missing source file is only printed; the load proceeds.
			try {
				service.checkSourceFileExist(localPath, filePath, fileName, connUMDH, task_id, attemptNo, 7, database);
			} catch (Exception e) {
				System.out.println("Error occurred during the source file exists check");
			}
			System.out.println("------------------Able to check if file exist--------------------------------\n");
			// fetch connection param by database id
			LinkedHashMap<Integer,Object> params = new LinkedHashMap<Integer,Object>();
			params.put(1, database);
			System.out.println("****************************************************Trying to get query for connection****************************\n");
	
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attemptNo, step, "Getting Connection", ConstantParams.queryForConnectionnew, params, 5150);
			System.out.println("****************************************************Able to get query for connection****************************\n");
			String DB_URL = null;
			String DB_USER = null;
			String DB_PW = null;
			String params1 = null;
			for (Map<String, Object> res1 : getResult) {
				params1 = (String) res1.get("bdi_attrib_224");
			}
		
			LinkedHashMap<Integer, Object> params12 = new LinkedHashMap<Integer, Object>();
			params12.put(1, bdidbTableId);
			List<Map<String, Object>> getResult1 = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attemptNo, step, "",
					ConstantParams.TABLE_NAME, params12, 5150);
			// The (int) cast needs bdi_attrib_883 to hold an Integer. tableName and
			// tableNamePattern are static and keep their last row's values.
			for(Map<String, Object> res1: getResult1){
				tableName = (String) res1.get("bdi_attrib_8003");
				tableNamePattern = (String) res1.get("bdi_attrib_8010");
				header = res1.get("bdi_attrib_883") != null ? (int)res1.get("bdi_attrib_883") : 0;
			}
			
			// With a non-empty pattern the name is built from pattern parts; otherwise the stored
			// name is kept.
			tableName = retrieve_tablename(tableName, tableNamePattern );
			System.out.println("#########tableName 	"+ tableName);
			System.out.println("#####BDI table Id 	 "+bdidbTableId);
			System.out.println("#####3destConn 	"+ destConn);
			
/**************************************************Checking the timestamp**************************************************************************************/
			LinkedHashMap<Integer, Object> tableParams = new LinkedHashMap<>();
			tableParams.put(1, bdidbTableId);
			// Of the three values read here, only timeStampKey is used beyond printing, as input
			// to updateMaxTimeStamp.
			List<Map<String, Object>> tabletype = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attemptNo, step, "",
					ConstantParams.CHECKTYPE, tableParams, 5150);
			Integer dataRefreshType = null;
			Integer refreshKeyType = null;
			String timeStampKey = null;
			for (Map<String, Object> res1 : tabletype) {
				dataRefreshType = (Integer) res1.get("bdi_attrib_1729");
				refreshKeyType = (Integer) res1.get("bdi_attrib_1731");
				timeStampKey = (String) res1.get("bdi_attrib_1725");
			}
			System.out.println("dataRefreshType ==>	"+dataRefreshType);
			System.out.println("refreshKeyType ==>	"+refreshKeyType);
			System.out.println("timeStampKey ==>	"+timeStampKey);
			
			// dbname is refreshed only when a destination connection exists; otherwise the static
			// field keeps any earlier value.
			if (destConn != null) {
				LinkedHashMap<Integer, Object> params112 = new LinkedHashMap<Integer, Object>();
				params112.put(1, database);
				List<Map<String, Object>> getResult12 = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attemptNo, step, "",
						ConstantParams.FIND_DBNAME_NEW, params112, 5150);
				for(Map<String, Object> res1: getResult12){
					Object hive_params = res1.get("bdi_attrib_224");
					// A null bdi_attrib_295 becomes 0 before parse_db_name decides between a fixed
					// and a pattern-built database name.
					Integer dynamic = (Integer) (res1.get("bdi_attrib_295") != null ? res1.get("bdi_attrib_295") : 0);
					String dynamicpattern = (String) res1.get("bdi_attrib_296");
					dbname = DataBuilderService.parse_db_name(dynamic,dynamicpattern,hive_params);
					System.out.println("#####dbname \n\n"+dbname);
				  }				
			}
			// obj holds the target database's decrypted parameters. Its db_type picks the branch
			// below and also sets the SQL quoting in updateMaxTimeStamp and updatetableRows.
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(params1));
			boolean success = false;
			if (destConn != null ) {
				System.out.println("****************************************************Trying to populate table****************************\n");
				
				System.out.println("Checking if the file exists");
				// Each load works on localPath+fileName. When that file is absent, makeCopy
				// restores it from the .ORIGINAL copy, so the same input can feed every database
				// in the loop.
				boolean fileExists1 = checkIFfileExist(localPath, fileName);
				
				if(!fileExists1) {
					System.out.println("Making a copy of the original file");
					makeCopy(localPath, fileName);
				}
				try {
					success = service.populateTable(localPath, fileName, destConn, sqls, tableName, task_id, attemptNo, 8, header, dbname);
					System.out.println("success###########	"+success);
					System.out.println("Sleeping for 30 sec to complete the ingestion");
					// Waits 30*1000 ms before the max-timestamp and row-count queries. A failed
					// sleep is only logged.
					try{Thread.sleep(30*1000);}catch(Exception e){fileloger.info("Could not sleep the program for 30 sec");jdbcLogger.info("Could not sleep the program for 30 sec");System.out.println("Could not sleep for 30 sec ");}
					 System.out.println("####Updating Max Time Stamp####");
					 // Both update helpers catch their own exceptions, so a failure in either
					 // leaves success unchanged.
					 updateMaxTimeStamp(timeStampKey,dbname, tableName,  bdidbTableId, destConn,  obj);
					 updatetableRows(dbname, tableName,  bdidbTableId, destConn,  obj);
					try {
						// A sample-record failure keeps success true but appends to json_error. A
						// non-empty json_error blocks the Success outcome after the last database.
						SampleFileCreation.createSamplerecords(fileloger,jdbcLogger,task_id, attemptNo, 0, destConn, tableName, params1, bdidbTableId,dbname);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Error while creating the json");
						json_error+="Could not create the json data for the data ingested in "+dbname+" | ";
						}}

                
				catch (Exception e) {
					System.out.println("Failed to populate the data for "+dbname);
					success=false;
				}
				System.out.println("success "+success);
				
				System.out.println("Checking if the file exists");
				// The working file is restored again after the load, ready for the next database's
				// call.
				boolean fileExists = checkIFfileExist(localPath, fileName);
				
				if(!fileExists) {
					System.out.println("Making a copy of the original file");
					makeCopy(localPath, fileName);
				}
				
				fileloger.info("****************************************************Able to populate table****************************\n");
				
			} 
			
			else if(obj.getString("db_type").equalsIgnoreCase("HBASE"))
			{
				fileloger.info("********************Trying to populate HBASE table**************************************\n");
				DataBuilderService.finalRowCount = DataBuilderService.getRowCount(localPath + fileName );
				success = true;
				fileloger.info("****************************************************Able to populate HBASE Table****************************\n");
			}
			else {
				fileloger.info("****************************************************Trying to populate table when dest connection is null****************************\n");
				
				JSONObject jsonobj = new JSONObject(Decrypt.getDeciphered(params1));
				
				// db_type matching is case-insensitive. A type matching none of the four branches
				// leaves success false.
				if(jsonobj.getString("db_type").equalsIgnoreCase("AWS") || jsonobj.getString("db_type").equalsIgnoreCase("S3")) {
					System.out.println("Inside S3");
					
					success = AWSConnection.execute( localPath, fileName, tableInfo.get(4), bdidbTableId,task_id,attemptNo, 8, header, database);
				}else if(jsonobj.getString("db_type").equalsIgnoreCase("SFTP")) {
					
					System.out.println("inside sftp");
				
					System.out.println(tableInfo);
					
					success = Sftpconnection.execute(localPath,fileName,tableInfo.get(4), bdidbTableId, task_id, attemptNo, 8, header, database);
				
				}else if(jsonobj.getString("db_type").equalsIgnoreCase("Blob storage")){
					
					success = AzureConnection.execute( localPath, fileName, tableInfo.get(4), bdidbTableId,task_id,attemptNo, 8, header, database);
				
				}else if(jsonobj.getString("db_type").equalsIgnoreCase("GCS")) {

					success = GoogleCloudConnection.execute( localPath, fileName, tableInfo.get(4), bdidbTableId,task_id,attemptNo, 8, header, database);
				
				}
				
				
				System.out.println("Checking if the file exists");
				boolean fileExists = checkIFfileExist(localPath, fileName);
				
				if(!fileExists) {
					System.out.println("Making a copy of the original file");
					makeCopy(localPath, fileName);
				}
				
				// The table id is concatenated into the SQL text. The previous record count and
				// refresh type default to 0 when null or when no row exists.
				List<Map<String, Object>> tabletype1 = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attemptNo, step, "",
						"select bdi_attrib_3000 ,bdi_attrib_1729 from bdi_tbl_1071 where bdi_attrib_1100 ="+bdidbTableId, null, 5150);
				int count = 0 ;
						int data_refresh_type=0;
				for (Map<String, Object> res1 : tabletype1) {
					count =(Integer) (res1.get("bdi_attrib_3000") != null ? res1.get("bdi_attrib_3000") : 0);
					data_refresh_type = res1.get("bdi_attrib_1729") != null ? (int)res1.get("bdi_attrib_1729") : 0;
				}
				
				if(!fileName.isEmpty() || !fileName.equals("")) {
				// Refresh type 1 replaces the count with the file's line count. Other types add to
				// the stored count: stored 100 plus a 25-line file gives 125, while type 1 gives
				// 25. The file is read via filePath, not localPath.
				if(data_refresh_type==1) {
					
					DataBuilderService.finalRowCount = countLineJava8(filePath + fileName);

				}else {
				
				DataBuilderService.finalRowCount = count + countLineJava8(filePath + fileName);
				}
				}
				
				fileloger.info("****************************************************Able to populate table when connection is null****************************\n");
			}
			String updateSql = null;
			
			System.out.println("success "+success);
			
			// success_count counts successful loads; total_executed_database counts every call
			// that reaches this point.
			if(success) {
				success_count++;
			} 

			total_executed_database++;
			
			// Example with two databases: if the first succeeds, the counters read 1 and 1, no
			// branch matches and control returns to main's loop. If the second then fails, the
			// counters read 2 and 1, and the failure branch exits with status 1.
			if(total_executed_database==databases.length && success_count == databases.length && json_error.equalsIgnoreCase("") ) {
			
				try {
					// The .ORIGINAL copy is encrypted here, not the working file, because the
					// working file may have been consumed or re-copied by the loads.
					CipherData.encrypt(jdbcLogger, fileloger, task_id, attemptNo, 9, "Encrypt file ", localPath+fileName+".ORIGINAL", localPath + fileName+".enc");
					System.out.println("encrypted successfully ");
				} catch (Exception e) {
 				System.out.println("Encryption failure");
					jdbcLogger.info(task_id+","+attemptNo+","+1+","+"5150-Anthea.,"+"Encryption Error"+","+0+","+55501+","+1);
					stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					fileloger.error(e.getMessage()+"\n"+stackTrace.toString()+"\n");
				}

				// remove local files (encrypt)
				File fileEnc =  new File (localPath + fileName+".enc");
				if(fileEnc.exists()) {

					if(filePath.toLowerCase().contains("s3://")){
						service.putS3File(localPath, filePath, fileName, connUMDH, task_id, attemptNo, 10, database);
						if (! fileEnc.delete())
							fileloger.error("Failed to delete file\n");
					}
					File file = new File(localPath + fileName);
					if (! file.delete()) {
						fileloger.error("Failed to delete file");
					}
				}
				
				System.out.println("AFTER DELETEING THE FILES");
				
				fileloger.info("Executing updateLstIngested..");
				service.updateLstIngested(jdbcLogger, fileloger, destConn, task_id, attemptNo, connUMDH, bdidbTableId, 11);
				//Writing job details in 1071 tbl
            	fileloger.info("Executing execUpdateSQL..");
            	fileloger.info("BDI db tbl ID.." + bdidbTableId);
            	fileloger.info("Final row count.." + DataBuilderService.finalRowCount);
            	fileloger.info(" rec count.." + DataBuilderService.rec_cnt);
            	System.out.println("#############");
				// The row count is written first, then updateRecCount stores rec_cnt together with
				// finalRowCount for the same table id.
				JsonToMapConveter.execUpdateSQL(jdbcLogger, fileloger, task_id, attemptNo, 12,
						"Updating Ingestion details", ConstantParams.updateIngestionDetails(DataBuilderService.finalRowCount, bdidbTableId), null, 5150);
				
				JsonToMapConveter.execUpdateSQL(jdbcLogger, fileloger, task_id, attemptNo, 13,
						"Updating record count", ConstantParams.updateRecCount(DataBuilderService.rec_cnt,DataBuilderService.finalRowCount, bdidbTableId), null, 5150);

				System.out.println("HERE UPDATING THE TABLE");
				JsonToMapConveter.updateTaskDetails(fileloger, "Success", task_id, serviceType, null, 5150);
				jdbcLogger.info(task_id+","+attemptNo+","+1+","+"5150-Anthea.,"+""+","+1+","+0+","+0);
				System.out.println("The end +++++++++++++++++");
				System.exit(0);
			} 
			
			else if(total_executed_database==databases.length && success_count == databases.length && !json_error.equalsIgnoreCase("")){
				System.out.println("Populated all the databases but could not create the json data");
				JsonToMapConveter.updateTaskDetails(fileloger, "fail", task_id, serviceType, "Populated all the databases but could not create the json data", 5150);
				
				System.exit(0);
			}
			else if(total_executed_database==databases.length && success_count != databases.length) {
				System.out.println("Failed to populate all the databases");
				JsonToMapConveter.updateTaskDetails(fileloger, "fail", task_id, serviceType, "Failed to populate all the databases", 5150);
				jdbcLogger.info(task_id+","+attemptNo+","+1+","+"5150-Anthea.,"+"Execution error"+","+0+","+55501+","+1);
				System.exit(1);
			}
			}
			catch(Exception e) {
				System.out.println(e);
				e.printStackTrace();
				jdbcLogger.info(task_id+","+attemptNo+","+1+","+"5150-Anthea.,"+"Some Function Failed"+","+0+","+55501+","+1);
				fileloger.info("Some Function Failed Inside The Body");
				throw e;
			}}
		
	}
	


	//while DB PUSH UPDATING timestamp FOR 1071 
    //bdi_attrib_1725 WILL CONTAIN TIMESTAMP KEY INFO
    //THIS FUNCTION WILL UPDATE 1071.BDI_ATTRIB_1726 WITH ANY TIME STAMP DATA
private void updateMaxTimeStamp(
		String timeStampKey,
		String dbname, 
		String tableName,
		int bdidbTableId, 
		Connection connection,
		JSONObject obj
		
) {
	try {
		 // With key created_at the default query reads select Max(`created_at`)as
		 // time_stamp_result from `db`.`tbl`. A null key is concatenated as the text null.
		 if(timeStampKey!=null)
		 {
			 timeStampKey = "`"+timeStampKey+"`";
		 }
		
		String maxTimeSampQuery ="select Max("+timeStampKey+")"+ "as time_stamp_result from `"+ dbname+"`.`"+tableName+"`";
		
		System.out.println("####Query For MAx timesamp \t"+maxTimeSampQuery);
		String dbType = obj.getString("db_type");
		
		// For ORACLE the backtick-wrapped key is also double-quoted, and then every backtick is
		// stripped. This gives select Max("created_at")as time_stamp_result from db."tbl", with
		// dbname left unquoted.
		if(dbType.equalsIgnoreCase("ORACLE")) {
			if(timeStampKey!=null)
			 {
				timeStampKey = "\""+timeStampKey+"\"";
			 }
			maxTimeSampQuery = "select Max("+timeStampKey+")"+ "as time_stamp_result from "+ dbname+".\""+tableName+"\"";
			maxTimeSampQuery = maxTimeSampQuery.replace("`", "");
		}else if(dbType.equalsIgnoreCase("SQL Server"))
		{
			// SQL Server uses the three-part name dbname.dbo.tableName with no quoting, after the
			// backticks are removed.
			maxTimeSampQuery = "select Max("+timeStampKey+")"+ "as time_stamp_result from "+ dbname+".dbo."+tableName;
			maxTimeSampQuery = maxTimeSampQuery.replace("`", "");
		}
		
		
		
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery(maxTimeSampQuery);
		String maxTimeStamp = null;
		// If the query returns several rows, the last row's value is kept; an empty result leaves
		// null, which is then written as the timestamp.
		while(rs.next()) {
		maxTimeStamp = rs.getString(1);
		}
		System.out.println("##########Max Time Stamp Data 	"+maxTimeStamp);
		LinkedHashMap<Integer,Object> timestampParams = new LinkedHashMap<Integer,Object>();
		// UPDATETIME binds the max timestamp as parameter 1 and the table id as parameter 2.
		timestampParams.put(1, maxTimeStamp);
		timestampParams.put(2, bdidbTableId);
		int rowImpacted = JsonToMapConveter.execUpdateSQL(jdbcLogger, fileloger, 5150, 5150, 5150, 
				"",	ConstantParams.UPDATETIME, timestampParams, 5150);
		System.out.println("Row Impacted for 1071 ####	"+rowImpacted);
	}
	catch(Exception e) {
		System.out.println("Exception Occured While Updating Time Stamp 	"+e.getMessage());
	}
	
}

	/**
	 * No separator is inserted, so localPath must already end with one.
	 */
	public static boolean checkIFfileExist(String localPath, String fileName) {
		
		System.out.println("Checking whether the following file exists or not :");
		System.out.println(localPath+fileName);
		boolean exists = false;
		
		File file = new File(localPath+fileName);
		if(file.exists()) {
			exists = true;
		} else {
			exists = false;
		}
		
		System.out.println("The file exists is "+ exists);
		return exists;
		
	}
	
	public static void makeCopy(String filePath, String fileName) {
		

		// Runs the external cp command to copy fileName.ORIGINAL over fileName under the same
		// directory, which requires cp to be available on the host.
		ProcessBuilder pb = new ProcessBuilder("cp", filePath+fileName + ".ORIGINAL", filePath+fileName);
		System.out.println("Making a copy of a file");
		System.out.println("Run echo command");
		Process process;
		try {
			process = pb.start();
			System.out.println(pb.command().toString());
			// waitFor blocks until cp ends. A nonzero exit code is only printed, so callers cannot
			// tell whether the copy happened.
			int errCode = process.waitFor();
			System.out.println("error codes = " + errCode);
			System.out.println("Echo copy command executed, any errors? " + (errCode == 0 ? "No" : "Yes"));
		} catch (Exception e) {
			System.out.println("Could not make a copy of the file");
			e.printStackTrace();
			fileloger.error(e.getMessage(), 5150);
		} 
		
	}

	/**
	 * pattern is a JSON array of parts, each with type, value and delimiter. For example, fixed
	 * text "sales" with delimiter "_", then date format "yyyyMMdd" with a null delimiter, gives
	 * sales_ followed by today's date as eight digits. Part types other than these two contribute
	 * nothing.
	 */
	public static String retrieve_tablename(String name, String pattern) throws Exception {
 			String retrieved_name = null;
			 try{
				 if(pattern!=null && !pattern.isEmpty()){
					 retrieved_name = "";
					 JSONArray jsonarray = new JSONArray(pattern);
					 for(int i=0; i<jsonarray.length(); i++){
						 JSONObject obj = jsonarray.getJSONObject(i);
						 String type = obj.getString("type");
						 String value = obj.getString("value");
						 // A JSON null delimiter is JSONObject.NULL, whose toString is "null", so
						 // the equalsIgnoreCase("null") checks below skip it. A missing delimiter
						 // key throws and ends in the rethrown parse error.
						 String delim = obj.get("delimiter") != "null" ? obj.get("delimiter").toString() : "";
						 System.out.println(type);
						 System.out.println(value);
						 System.out.println(delim);
						 if(type.equalsIgnoreCase("fixed text")){
							 if (delim.equalsIgnoreCase("null"))
								 retrieved_name+=value;
							 else
							 retrieved_name+=value+delim;
						 }else if(type.equalsIgnoreCase("date format")){
							 // In SimpleDateFormat "D" means day of year, so the pattern "DD" is
							 // rewritten to "dd" for day of month; other patterns are used
							 // verbatim.
							 if(value.equals("DD")){
								 value = "dd";
							 }
							 DateFormat df = new SimpleDateFormat(value);
							 Date dateobj = new Date();
							 System.out.println(df.format(dateobj));
							 if(delim.equalsIgnoreCase("null"))
							 retrieved_name+=df.format(dateobj);
							 else
							 retrieved_name+=df.format(dateobj)+delim;
						 }
					 }
					 System.out.println("Parsed tableName is: "+retrieved_name);
				 } else {
					retrieved_name = name; 
				 }
			 } catch (Exception e) {
				 e.printStackTrace();
				 System.out.println("Could not parse the dynamic table name. Error occured");
				 fileloger.info("Could not parse the dynamic table name. Error occurred");
				 jdbcLogger.info("Could not parse the dynamic table name. Error occured");
				 throw new Exception("Could not parse the dynamic table name. Error occured");
			 }
			return retrieved_name;
}
//Updating Number of Rows

	private void updatetableRows(
			String dbname,
			String tableName,
			int bdidbTableId,
			Connection connection,
			JSONObject obj) {
		

try {
	// The default query backtick-quotes both names, while the ORACLE and SQL Server branches
	// rebuild it with the same quoting rules as updateMaxTimeStamp.
	String query ="select count(*) from `"+ dbname+"`.`"+tableName+"`";
	
	System.out.println("####Query For Number of rows  \t"+query);
	String dbType = obj.getString("db_type");
	
	if(dbType.equalsIgnoreCase("ORACLE")) {
	query = "select count(*) from "+ dbname+".\""+tableName+"\"";
		query = query.replace("`", "");
	}
	else if( dbType.equalsIgnoreCase("SQL Server")) {
		query = "select count(*) from "+ dbname+".dbo."+tableName;
		query = query.replace("`", "");
		// The SQL Server branch also calls MSSQL.removeFile with the static fileName field set in
		// main, not with a parameter.
		MSSQL.removeFile(fileName);
	}
	Statement stmt = connection.createStatement();
	ResultSet rs = stmt.executeQuery(query);
	int value = 0;
	while (rs.next()) {
		value = rs.getInt(1);
	}
	System.out.println("##########Rows count 	"+value);
	LinkedHashMap<Integer, Object> timestampParams = new LinkedHashMap<Integer, Object>();
	// UPDATEROWSCOUNT binds the counted rows as parameter 1 and the table id as parameter 2. Any
	// failure is only printed, so execute is not affected.
	timestampParams.put(1, value);
	timestampParams.put(2, bdidbTableId);
	int rowImpacted = JsonToMapConveter.execUpdateSQL(jdbcLogger, fileloger, 5150, 5150, 5150, "",
			ConstantParams.UPDATEROWSCOUNT, timestampParams, 5150);
	System.out.println("Row Impacted for 1043 ####	" + rowImpacted);

} catch (Exception e) {
	System.out.println("Exception Occured While Updating rows 	" + e.getMessage());
}
	
}

/**
 * Returns the decrypted storage attributes of a database in fixed order: account key, account
 * name, container name, directory. optString yields "" for missing keys, so a successful read
 * gives four entries.
 */
public static LinkedList<String> getAllAttributes(String database, int task_id, int attemptNo, int step) {
	LinkedList<String> attributes = new LinkedList<String>();
	try {
	/*********** Read storage connection attributes *******************/
	
	LinkedHashMap<Integer,Object> params = new LinkedHashMap<Integer,Object>();
		params.put(1, database);
	
	
	List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attemptNo, step, "Populating files in AWS", ConstantParams.queryForConnectionnew, params, 5150);
	String result = "";
	for (Map<String, Object> res1 : getResult) {
		result = (String) res1.get("bdi_attrib_224");
	}
	JSONObject obj = new JSONObject(Decrypt.getDeciphered(result));
	
	attributes.add(obj.optString("accountkey"));
	attributes.add(obj.optString("accountName"));
	attributes.add(obj.optString("container name"));
	String directory = obj.optString("directory"); 
	// A leading slash is dropped, so "/in/daily" becomes "in/daily"; an empty directory stays
	// empty.
	if(directory!=null && directory.length() >0 && directory.charAt(0) == '/') {
		directory = directory.substring(1);
	}
	attributes.add(directory);
	
	}catch(Exception e) {
		jdbcLogger.info(task_id+","+attemptNo+","+step+","+"Could not parse the attribute for s3 connection");
		stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
	}
	return attributes;
	}

public static long countLineJava8(String fileName) {

	Path path = Paths.get(fileName);

	long lines = 0;

	try {
		// Counts lines by streaming the file through Files.lines. An IOException is printed and
		// the method returns 0, so callers cannot tell an empty file from an unreadable one.
		lines = Files.lines(path).count();
	} catch (IOException e) {
		e.printStackTrace();
	}

	return lines;
}}
