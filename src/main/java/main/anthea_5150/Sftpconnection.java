/*
 * Uploads a local delimited file to an SFTP server and then records row counts for the run in
 * DataBuilderService's static fields. The server settings come from a metadata query. execute
 * drives the flow: getTable resolves the remote file name, possibly building it from a JSON
 * pattern through parsetablename, and getAllAttributes reads host, port, login, password and
 * directory. It then opens a JSch session that checks the host key against the user's known_hosts
 * file, and either appends to or overwrites the remote file depending on checkIfAppend. After an
 * upload, checkNumberofRecords combines the newline count of the local file (getnumberofrecords)
 * with the table's stored counts (getexistingrecords). All methods are static, and their catch
 * blocks reuse the shared stackTrace field to format logged traces.
 */
package main.anthea_5150;

import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sftpconnection {

	/**
	 * Replaced in every catch block that logs a trace, so it only ever holds the most recent one,
	 * and it is shared by all callers.
	 */
	private static StringWriter stackTrace = null;

	
	/**
	 * Returns true only when the upload succeeded and checkNumberofRecords did not throw. The
	 * tableName argument is overwritten by getTable's result. Paths are joined by plain
	 * concatenation, so localPath and the remote directory must each end with a separator.
	 */
	public static boolean execute(String localPath, String fileName, String tableName, int tblId, int task_id, int attemptNo,
			int step, int header, String database) throws JsonProcessingException {

		System.out.println("SFTP execute");
		String host = null;
		Integer port = null;
		String user = null;
		String password = null;
		String remotePath = null;
		boolean success = false;

		try {

			// Gather Table name
			tableName = getTable(tblId, task_id, attemptNo);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error occurred while parsing the destination filename");
			CDPDatalakeBuilder.jdbcLogger.info("Error occurred while parsing the destination filename");
			CDPDatalakeBuilder.fileloger.error("Error occurred while parsing the destination filename");
			return success;
		}

		// Gather all Attributes

		LinkedList<String> attributes = getAllAttributes(task_id, attemptNo, step, database);

		// Positions follow the order in which getAllAttributes adds them. If that lookup failed,
		// the list is short or empty and get throws out of execute. A non-numeric port throws
		// NumberFormatException.
		host = attributes.get(0);
		port = Integer.parseInt(attributes.get(1));
		user = attributes.get(2);
		password = attributes.get(3);
		remotePath = attributes.get(4);

		Session session = null;
		Channel channel = null;
		ChannelSftp sftpChannel = null;

		try { // Create an instance of jsch, which will connect to sftp server

			JSch jsch = new JSch();
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
			session = jsch.getSession(user, host, port);
			// With strict checking the server's key must already be in known_hosts. Otherwise
			// connect throws, the catch below logs it, and execute returns false.
			session.setConfig("StrictHostKeyChecking", "yes");
			session.setPassword(password);
			new Date().getTime();
			session.connect();
			new Date().getTime();
			channel = session.openChannel("sftp");
			channel.connect();
			sftpChannel = (ChannelSftp) channel;

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step
					+ ",Could not connect to the sftp connection, 5150");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(e.getMessage() + "\n" + stackTrace.toString());

			return success;
		}

        // Only the value 2 selects append mode; null or any other value falls through to the
        // overwrite branch. A JsonProcessingException from this query leaves execute.
        Integer append = checkIfAppend(task_id, attemptNo, step, tblId);
        
		
		if (append != null && append == 2) {
			
			System.out.println("Needs to append the record in the file");
			
			Vector res = null;
			try {
				// The listing serves as an existence probe for the remote file. A missing file
				// raises SftpException id 2, the SFTP no-such-file status, which is handled below
				// by uploading the whole file.
				res = sftpChannel.ls(remotePath+tableName+"");
				// The appended text is the local file minus its header line when header is 1, so
				// the remote file keeps a single header.
				String addstring = appendstring(header, localPath+fileName);
				sftpChannel
						.put(new ByteArrayInputStream(addstring.getBytes()), remotePath+tableName+"", ChannelSftp.APPEND);
				success = true;
			} catch (SftpException e) {
				// Any SFTP failure other than a missing file ends the call with false after
				// closing the channel and session.
				if (e.id != 2) {
					channel.disconnect();
					session.disconnect();
					return success;
				}
				try {
					System.out.println("Uploading the file into " + remotePath);
					// The remote file does not exist yet, so the full local file, header included,
					// becomes the new remote file.
					sftpChannel.put(localPath +fileName, remotePath+tableName+"");
					success = true;
					System.out.println("Uploading the file was success " + success);
					// This branch passes CDPDatalakeBuilder.filePath plus fileName, whereas the
					// overwrite branch passes localPath plus fileName.
					AWSConnection.sampleJson(CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.jdbcLogger, tblId, task_id,
							tableName, CDPDatalakeBuilder.filePath + CDPDatalakeBuilder.fileName);
					CDPDatalakeBuilder.fileloger.info(
							task_id + "," + attemptNo + "," + step + ",file has been downloaded in the sftp connection");
				} catch (Exception se) {
					se.printStackTrace();
					CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step
							+ ",Uploading file on the sftp channel error,0,55501,1");
					stackTrace = new StringWriter();
					se.printStackTrace(new PrintWriter(stackTrace));
					CDPDatalakeBuilder.fileloger.error(se.getMessage() + "\n" + stackTrace.toString());
					channel.disconnect();
					session.disconnect();
					return success;
				}
		} catch (IOException se) {
			channel.disconnect();
			session.disconnect();
			return success;
		}
		} else {  // full refresh and overwrite
			try {
				System.out.println("Uploading the file in case of full refresh in " + remotePath);
				// Default put mode overwrites any existing remote file with the same name.
				sftpChannel.put(localPath + fileName, remotePath+tableName+"");
				success = true;
				AWSConnection.sampleJson(CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.jdbcLogger, tblId, task_id,
						tableName, localPath+fileName);
				CDPDatalakeBuilder.fileloger.info(
						task_id + "," + attemptNo + "," + step + ",file has been downloaded in the sftp connection");
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
				CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step
						+ ",Uploading file on the sftp channel error,0,55501,1");
				stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				CDPDatalakeBuilder.fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
				channel.disconnect();
				session.disconnect();
				return success;
			}
		} 
		
		// Runs only after a successful upload. An exception here turns the result into false even
		// though the remote file has already been written.
		try {
			checkNumberofRecords(tblId, append, task_id, attemptNo, fileName, localPath,tableName, header);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		channel.disconnect();
		session.disconnect();
		
		return success;

	}

	/**
	 * Binds database as the first query parameter and decrypts the stored value into a JSON
	 * object. The list is filled in the order host, port, login, pwd, directory. On any exception
	 * it returns whatever was added before the failure; for example, a missing "pwd" key leaves
	 * three elements.
	 */
	public static LinkedList<String> getAllAttributes(int task_id, int attemptNo, int step, String database) {
		CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + "," + step + ",Getting the attributes for SFTP connection");
		LinkedList<String> attributes = new LinkedList<String>();
		try {
			LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
			params.put(1, database);
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger,
					CDPDatalakeBuilder.fileloger, task_id, attemptNo, step, "Getting attributes for SFTP connection",
					ConstantParams.queryForConnectionnew, params, 5150);
			String params1 = null;
			// With several rows the last row's value wins; with no rows params1 stays null and is
			// handed to Decrypt as is.
			for (Map<String, Object> res1 : getResult) {
				params1 = (String) res1.get("bdi_attrib_224");
			}
			JSONObject obj = new JSONObject(Decrypt.getDeciphered(params1));
			attributes.add(obj.getString("host"));
			attributes.add(obj.getString("port"));
			attributes.add(obj.getString("login"));
			attributes.add(obj.getString("pwd"));
			attributes.add(obj.getString("directory"));

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			CDPDatalakeBuilder.jdbcLogger.info(
					task_id + "," + attemptNo + "," + step + ",Could not parse the parameter for sftp connection.");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			CDPDatalakeBuilder.fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
		}
		return attributes;
	}

	/**
	 * Returns the column from the last row, or null when the query yields no rows. A value that is
	 * not an Integer throws ClassCastException, and nothing here is caught.
	 */
	public static Integer checkIfAppend(int task_id, int attemptNo, int step, int tableId) throws JsonProcessingException {
		
		
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		params.put(1, tableId);
		List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger,
				CDPDatalakeBuilder.fileloger, task_id, attemptNo, step, "Checking the data append type",
				ConstantParams.CheckDataAppend, params, 5150);
		Integer params1 = null;
		for (Map<String, Object> res1 : getResult) {
			params1 = (Integer) res1.get("bdi_attrib_1729");
		}
		return params1;
		
	}
	
	/**
	 * Example with header 1 and the file "h\na\nb\n": "h" is skipped, the builder grows to
	 * "\ra\r\nb\r\n", and the trim returns "\ra\r\nb". Lines are rejoined with CRLF whatever the
	 * file used.
	 */
	public static String appendstring(int header, String filepath) throws IOException 
	{
		 BufferedReader br = new BufferedReader(new FileReader(filepath));
		 if(header == 1) {
			 br.readLine(); 
		 }
		
		    StringBuilder sb = new StringBuilder();
		try 
		{
		   
		    // The leading carriage return is written before the first appended line, directly
		    // after the existing remote content.
		    sb.append("\r");
		    
		    String line = br.readLine();
		    
		    
		    while (line != null) 
		    {
		        sb.append(line);
		        sb.append("\r\n");
		        line = br.readLine();
		        
		    }
		}
		finally 
		{
		    br.close();
		}
		// Drops the final "\r\n". The guard covers a file with no data lines, where the builder
		// holds only "\r", which is returned unchanged.
		if(sb.length() >= 2) {
		sb.setLength(sb.length() - 2);
		}
		// Prints the whole appended content to standard output.
		System.out.println(sb.toString());
		return sb.toString();
		
	}
	
	// this method sets the row counts from the file and the existing records of the table
	public static void checkNumberofRecords(int tableid, Integer append, int task_id, int attempt_no, String fileName,String localfilePath, String tablename, int headers) throws Exception 
	{
		// Both static fields are set by an earlier call and are never cleared here, so once
		// populated, later calls in the same process leave them unchanged.
		if(DataBuilderService.finalRowCount != null && DataBuilderService.rec_cnt != null) {
			System.out.println("Already populated the information by the last ingestions.");
		    CDPDatalakeBuilder.jdbcLogger.info("Already populated the information by the last ingestions");
		    CDPDatalakeBuilder.fileloger.info("Already populated the information by the last ingestions");
		    return;
		}
		// Throws when the table is missing or duplicated in metadata; execute catches that and
		// reports failure.
		Long records [] = getexistingrecords(task_id, attempt_no, tableid, tablename); // getting the existing number of records of the table
		Long numberofrecords = getnumberofrecords(localfilePath+fileName); // getting the number of rows in the file
		// Example: "h\na\nb\n" has three newlines, giving two records once the header is removed;
		// a zero count is never reduced below zero.
		if(numberofrecords != 0 && headers == 1) {
			numberofrecords = numberofrecords - 1; // for header
		}
		System.out.println("Number of records in the files are "+numberofrecords);
		CDPDatalakeBuilder.fileloger.info("Number of records in the files are "+numberofrecords);
		CDPDatalakeBuilder.jdbcLogger.info("Number of records in the files are "+numberofrecords);
		// Without both stored counts, the file count is used for both fields.
		if(records[0] == null || records[1] == null) {
			DataBuilderService.rec_cnt = numberofrecords;
			DataBuilderService.finalRowCount = numberofrecords;
		}
		else {
			// Append example: 100 stored records and 20 in the file give rec_cnt 120 and
			// finalRowCount 20; in overwrite mode both become 20.
			if(append != null && append == 2) {
				DataBuilderService.finalRowCount = numberofrecords;
				DataBuilderService.rec_cnt = records[0] + numberofrecords;	
			}
			else {
				DataBuilderService.rec_cnt = numberofrecords;
				DataBuilderService.finalRowCount = numberofrecords;
			}
		
		}
		
		
	}
	
	// this method will get the existing number of records of a table
	public static Long[] getexistingrecords(int task_id, int attempt_no, int tableid, String tablename) throws Exception {
		List<Map<String, Object>> result = null;
		// Slot 0 holds bdi_attrib_875 and slot 1 holds bdi_attrib_895, each null when the column
		// is null.
		Long records [] = new Long [2];
		try {
			result = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.jdbcLogger, task_id, attempt_no, 0,
					"Getting attributes 1113 and 1116 for recording number of records.", ConstantParams.GETNUMBEROFRECORDS + tableid, null, 5150);
		} catch (Exception e) {
			e.printStackTrace();
			CDPDatalakeBuilder.jdbcLogger.info("Could not find the number of records for the table "+tablename);
			CDPDatalakeBuilder.fileloger.info("Could not find the number of records for the table " +tablename);
			
		}
		// A failed query is only logged above, so it ends here as the same not-found exception as
		// an empty result.
		if (result == null || result.size() == 0) {
			System.out.println("Could not find the table " + tablename + " in metadatabase.");
			throw new Exception("Could not find the table id " + tablename + " in metadatabase");
		}
		if (result.size() > 1) {
			System.out.println("Found more than one tables with table id " + tableid);
			throw new Exception("Found more than one tables with table id " + tableid);
		} else {
			// The cast requires the driver to return Long; another numeric type throws
			// ClassCastException.
			records[0] = result.get(0).get("bdi_attrib_875")!=null? (Long) result.get(0).get("bdi_attrib_875"): null;
			records[1] = result.get(0).get("bdi_attrib_895")!=null? (Long) result.get(0).get("bdi_attrib_895"):null;
		}
		return records;

	}
	
	// gets the number of records present in a file
	public static Long getnumberofrecords(String filename) throws IOException
	{
		// Counts '\n' bytes in 1024-byte chunks, so CRLF files count once per line. A final line
		// without a trailing newline is not counted ("a\nb" gives 1), except that a non-empty file
		// with no newline at all counts as 1, and an empty file gives 0.
		InputStream is = new BufferedInputStream(new FileInputStream(filename));
		try {
		    byte[] c = new byte[1024];
		    Long count = 0L;
		    int readChars = 0;
		    boolean empty = true;
		    while ((readChars = is.read(c)) != -1) {
		        empty = false;
		        for (int i = 0; i < readChars; ++i) {
		            if (c[i] == '\n') {
		                ++count;
		            }
		        }
		    }
		    return (count == 0L && !empty) ? 1L: count;
		} finally {
		    is.close();
		}
	}
	
	// getting 1161 information 
	public static String getTable(int tableid, int task_id, int attempt_no) throws Exception {
		// Picks the dynamic pattern when bdi_attrib_8009 is 1 and bdi_attrib_8010 is non-empty,
		// otherwise the fixed name in bdi_attrib_8003, and throws when neither yields a name.
		String filename = null;
		int dynamicpattern = 0;
		
		String dynamictablename = null;
		String name = null;
		List<Map<String, Object>> result = null;
		try {
			// The query is the constant with the table id appended, and no bound parameters are
			// passed.
			result = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.jdbcLogger, task_id, attempt_no, 0,
					"Getting attributes 1113 and 1116 for recording number of records.", ConstantParams.GETTABLENAME + tableid, null, 5150);
		} catch (Exception e) {
			e.printStackTrace();
			CDPDatalakeBuilder.jdbcLogger.info("Could not find table name for id  "+tableid);
			CDPDatalakeBuilder.fileloger.info("Could not find the table name for id "+tableid);
			
		}
		if (result == null || result.size() == 0) {
			System.out.println("Could not find the table name for id " + tableid + " in metadatabase.");
			throw new Exception("Could not find the table name for id " + tableid + " in metadatabase");
		}
		if (result.size() > 1) {
			System.out.println("Found more than one tables with table id " + tableid);
			throw new Exception("Found more than one tables with table id " + tableid);
		} else {
			// The (int) cast unboxes, so a non-Integer column value throws ClassCastException.
			dynamicpattern = (result.get(0).get("bdi_attrib_8009") != null) ?(int) result.get(0).get("bdi_attrib_8009"): 0;
			dynamictablename = (result.get(0).get("bdi_attrib_8010") != null) ?(String) result.get(0).get("bdi_attrib_8010"): null;
			name = (result.get(0).get("bdi_attrib_8003") != null) ?(String) result.get(0).get("bdi_attrib_8003"): null;
			if(dynamicpattern == 1 && dynamictablename != null && !dynamictablename.isEmpty()) {
				filename = parsetablename(dynamictablename);
			}
			else { 
				if(name != null && !name.isEmpty()) {
					filename = name;
				}
				else {
					CDPDatalakeBuilder.fileloger.info("Could not parse the table name for the table id " +tableid);
					CDPDatalakeBuilder.jdbcLogger.info("Could not parse the table name for the table id " +tableid);
					throw new Exception("Could not parse the table name for the table id " +tableid);
				}
			}
		}
		
		return filename;
	}
	
	// if the filename follows the dynamic refresh pattern then we need to parse the file name, following method parse the file name the the dynamic name pattern
	public static String parsetablename(String namepattern) throws Exception 
	{
		// Expects a JSON array of objects with type, value and delimiter. Pieces are appended in
		// array order, each followed by its delimiter unless the delimiter reads "null". Example:
		// fixed text "sales" with "_", then date format "yyyyMMdd" with JSON null, gives "sales_"
		// plus today's date digits. Types other than the two handled ones add nothing.
		StringBuilder tableName = new StringBuilder ();
		try {
		JSONArray jsonarray = new JSONArray(namepattern);
		for(int i = 0; i < jsonarray.length(); i++)
		{
			JSONObject obj =jsonarray.getJSONObject(i);
			String type = obj.getString("type");
			String value = obj.getString("value");
			// A JSON null delimiter converts to the text "null", which the checks below treat as
			// no delimiter. A missing delimiter key throws.
			String delim = obj.get("delimiter")!="null"?obj.get("delimiter").toString():"";
			System.out.println(type);
			System.out.println(value);
			System.out.println(delim);
			
			if(type.equalsIgnoreCase("fixed text"))
			{
				if (delim.equalsIgnoreCase("null")) {
					tableName.append(value );
				}
				else
				{
					tableName.append(value+delim );
				}
				
			}
			else if (type.equalsIgnoreCase("date format"))
			{
				// SimpleDateFormat reads "DD" as day of year, so it is mapped to day of month.
				if(value.equals("DD")) 
				{
					value = "dd";
				}
				// Uses the current date in the default time zone, so the name changes from day to
				// day.
				DateFormat df = new SimpleDateFormat(value);
				Date dateobj = new Date();
				System.out.println(df.format(dateobj));
				if (delim.equalsIgnoreCase("null")) 
				{
					tableName.append(df.format(dateobj));
				}
				else
				{
					tableName.append(df.format(dateobj)+delim );
				}
			}
		}
		// An empty result, for example from only unknown types, is rejected before the name is
		// returned.
		if(tableName == null || tableName.toString().isEmpty()) {
			System.out.println("Could not parse the table name with the pattern "+namepattern);
			throw new Exception("Could not parse the table name with the pattern "+namepattern );
		}
		}
		catch(Exception e) {
			e.printStackTrace();
			CDPDatalakeBuilder.fileloger.info("Could not parse the table name with the pattern "+namepattern);
			CDPDatalakeBuilder.jdbcLogger.info("Could not parse the table name with the pattern "+namepattern);
			throw new Exception("Could not parse the table name with the pattern "+namepattern );
		}
		return tableName.toString();
		
	}
	

}
