/*
 * Samples up to 100 rows of a named table in a MySQL, Hive, Oracle or SQL Server database and
 * stores them as JSON in bdi_tbl_1071 against the table id. createSamplerecords runs the steps in
 * order: getcolumns builds a backtick-quoted column list from the GETCOLUMNSNAME metadata query,
 * and makeajson rewrites that quoting for the database dialect, runs the sample query through the
 * caller's Connection and converts it with convertResultSetToJson. For MySQL and Hive, makeajson
 * also counts the table's rows through updatenumberofrecords, and updatetable then writes the
 * JSON, or NULL. Metadata reads and writes go through the JsonToMapConveter helpers, and every
 * failure is logged and rethrown wrapped in a new exception.
 */
package main.anthea_5150;

import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class SampleFileCreation {
	/**
	 * The steps must run in this order because each one consumes the previous result: the column
	 * list shapes the query, and the JSON is what gets stored. Any failure writes a fixed
	 * jdbcLogger line and a stack trace, then rethrows with the original exception as the cause.
	 */
	public static void createSamplerecords(Logger fileloger,Logger jdbcLogger,int task_id,int attempt_no,int step,Connection conn,String tablename,String dbdetails,int bdidbtableid,String dbname) throws Exception  {
		//Get the sample data list
		//Create a json from the sample data
		//Update according in the table.
		System.out.println("Sample records creation started");
		try {
		//get the columns which are not sensitive.
		String columns=getcolumns(fileloger,jdbcLogger, task_id,attempt_no,bdidbtableid);
		JSONObject datajson = makeajson(fileloger,jdbcLogger,task_id,attempt_no,step,conn,tablename,dbdetails,columns,bdidbtableid,dbname);	
		updatetable(fileloger,jdbcLogger,task_id,attempt_no,bdidbtableid,datajson);
		jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + "," + Integer.toString(step) + ",Sucessfully updated the table number 71 for table "+tablename);
		System.out.println("Updated for the table sucessfully");
		} catch(Exception e) {
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + "," + Integer.toString(step) + ",Getting Process Output Details,UMDH DB Access error,0,53550,1");
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
			throw new Exception(e);
		}
	}
	
	/**
	 * Rows whose bdi_attrib_911 is null are skipped, and each remaining name is backtick-quoted.
	 * For example, rows "id" and "na`me" give "`id`, `na``me`". An empty metadata result gives "".
	 */
	public static String getcolumns(Logger fileloger,Logger jdbcLogger,int task_id,int attempt_no,int bditableid) throws JsonProcessingException {
		/*
		 * find the columnnames once we get,make them into list with quotes in them and return as string
		 */
		String columnames="";
		List<String> columns = new ArrayList<String>();
		fileloger.info("Getting columns which are not pii sensitive");
		jdbcLogger.info("Getting columns which are not pii sensitive");
		List<Map<String, Object>> rs1 = JsonToMapConveter.getQueryResult(jdbcLogger,fileloger,task_id, attempt_no,0,"Getting columns name which are not pii sensitive",ConstantParams.GETCOLUMNSNAME+bditableid,null,5150);	
		int total_columns = rs1.size();
		if (total_columns == 0) {
			System.out.println("Could not find the non pii sensitive columns on the table");
			fileloger.info("Could not find the non pii sensitive columns on the table");
			jdbcLogger.info("Could not find the non pii sensitive columns on the table");
		} else {

			for (Map<String, Object> result : rs1) {
				if (result.get("bdi_attrib_911") != null)
					columns.add(quoteIdentifier(result.get("bdi_attrib_911").toString(), '`', '`'));
			}
			columnames = String.join(", ", columns);
		}
		return columnames.trim();
	}

	/**
	 * Wraps the name and doubles every close character so it cannot end the identifier early. For
	 * example, ("a]b", '[', ']') gives "[a]]b]". The open character is left as it is.
	 */
	private static String quoteIdentifier(String name, char open, char close) {
		return open + name.replace(String.valueOf(close), String.valueOf(close) + close) + close;
	}

	/**
	 * Converts the backtick list from getcolumns into SQL Server brackets. The regex matches one
	 * backtick identifier whose body may hold doubled backticks; that body is unescaped and quoted
	 * again. quoteReplacement stops "$" and "\" in names from acting as group references. For
	 * example, "`a``b`, `c]`" becomes "[a`b], [c]]]".
	 */
	private static String bracketColumns(String columns) {
		Matcher m = Pattern.compile("`((?:[^`]|``)*)`").matcher(columns);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(quoteIdentifier(m.group(1).replace("``", "`"), '[', ']')));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * destdb_details is deciphered and parsed as JSON, and its db_type picks the dialect, ignoring
	 * case. The result is null when the column list is empty or db_type matches none of the
	 * branches. A null connection always throws.
	 */
	public static JSONObject makeajson(Logger fileloger,Logger jdbcLogger,int task_id,int attempt_no,int step,Connection dbConnection,String tablename,
				String destdb_details, String columns, int bdidbtableid, String dbname) throws Exception {
		JSONObject result = null;
		JSONObject obj = new JSONObject(Decrypt.getDeciphered(destdb_details));
		String dbType = obj.getString("db_type");
		System.out.println(tablename);
		System.out.println(dbname);
		if (dbConnection != null) {
			// MySQL and Hive both accept backtick quoting, so the list from getcolumns is used
			// unchanged.
			if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("HIVE")) {
				if (columns == null || columns.isEmpty()) {
					result = null;
				} else {
					String query = "SELECT " + columns + " FROM " + quoteIdentifier(dbname, '`', '`') + "." + quoteIdentifier(tablename, '`', '`') + " LIMIT 100";
					System.out.println(query);

					try (Statement stmt = dbConnection.createStatement()) {

						ResultSet rs = stmt.executeQuery(query);
						String json_data = convertResultSetToJson(rs, tablename);
						// updatetable later places this JSON inside a single-quoted SQL literal,
						// so apostrophes become spaces; "it's" is stored as "it s". Carriage
						// returns are dropped as well.
						json_data = json_data.replaceAll("'", " ").replaceAll("\r", "");
						try {
							result = new JSONObject(json_data);
							fileloger.info("Sucessfully created the json data");
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Could not parse the data into json format, error in the data");
							fileloger.info("Could not parse the data into json format, error in the data");
							jdbcLogger.info("Could not parse the data into json format, error in the data");
							throw new Exception("Could not parse the data into json format, error in the data");
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Error occurred while creating the json");
						jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + "," + Integer.toString(step)+ ",Could not make a json out of the data");
						StringWriter stackTrace = new StringWriter();
						e.printStackTrace(new PrintWriter(stackTrace));
						fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
						throw new SQLException("Could not make a json out of the data");
					}
				}
				//update the number of records for the table
				String query2="SELECT count(*) as counttotal FROM " + quoteIdentifier(dbname, '`', '`') + "." + quoteIdentifier(tablename, '`', '`');
				updatenumberofrecords(query2,dbConnection,fileloger,jdbcLogger,task_id,attempt_no,bdidbtableid);

			} else if (dbType.equalsIgnoreCase("ORACLE")) {
				if (columns == null || columns.isEmpty()) {
					result = null;
				}
				else {
					//instead of backtick use double quotes
					columns=columns.replace("\"", "\"\"").replace("`", "\"");
					String query = "SELECT " + columns + " FROM "+dbname+"." + quoteIdentifier(tablename, '"', '"') + " where ROWNUM <= 100";
					// By this point the column list has no backticks left, so this only removes
					// backticks coming from dbname or the quoted table name.
					query=query.replace("`", "");
					System.out.println(query);
					try (Statement stmt = dbConnection.createStatement()) {
						System.out.println(stmt);
						ResultSet rs = stmt.executeQuery(query);
						String json_data = convertResultSetToJson(rs, tablename);
						json_data = json_data.replaceAll("'", " ").replaceAll("\r", "");
						try {
							result = new JSONObject(json_data);
							fileloger.info("Sucessfully created the json data");
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Could not parse the data into json format, error in the data");
							fileloger.info("Could not parse the data into json format, error in the data");
							jdbcLogger.info("Could not parse the data into json format, error in the data");
							throw new Exception("Could not parse the data into json format, error in the data");
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Error occurred while creating the json");
						jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + "," + Integer.toString(step)+ ",Could not make a json out of the data");
						StringWriter stackTrace = new StringWriter();
						e.printStackTrace(new PrintWriter(stackTrace));
						fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
						throw new SQLException("Could not make a json out of the data");
					}
				}
				
			}

			else if (dbType.equalsIgnoreCase("SQL Server")) {
				if (columns == null || columns.isEmpty()) {
					result = null;
				}
				else {
					//use square brackets instead of backticks
					columns=bracketColumns(columns);
					// The schema is fixed to dbo, and "top 100" bounds the sample the same way
					// LIMIT and ROWNUM do in the other branches.
					String query = "SELECT top 100 " + columns + " FROM "+quoteIdentifier(dbname, '[', ']')+".dbo." + quoteIdentifier(tablename, '[', ']');
					
					System.out.println(query);
					try (Statement stmt = dbConnection.createStatement()) {
						System.out.println(stmt);
						ResultSet rs = stmt.executeQuery(query);
						String json_data = convertResultSetToJson(rs, tablename);
						json_data = json_data.replaceAll("'", " ").replaceAll("\r", "");
						try {
							result = new JSONObject(json_data);
							fileloger.info("Sucessfully created the json data");
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Could not parse the data into json format, error in the data");
							fileloger.info("Could not parse the data into json format, error in the data");
							jdbcLogger.info("Could not parse the data into json format, error in the data");
							throw new Exception("Could not parse the data into json format, error in the data");
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Error occurred while creating the json");
						jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + "," + Integer.toString(step)+ ",Could not make a json out of the data");
						StringWriter stackTrace = new StringWriter();
						e.printStackTrace(new PrintWriter(stackTrace));
						fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
						throw new SQLException("Could not make a json out of the data");
					}
				}
			} 
			
		} 
		else {
			// This check comes before any db_type work, so a missing connection fails even for an
			// unsupported type.
			fileloger.info("Could not find the database Connections");
			jdbcLogger.info("Could not find the database Connections");
			System.out.println("Could not find the database Connections");
			throw new Exception("Could not find the database Connections");

		}
		return result;
	}

	/**
	 * Produces a JSON string of the form {"orders":[{"id":"1",...},...]}, keyed by the lowercased
	 * table name. Every value is read as a string, and SQL NULL becomes JSON null. An empty result
	 * set gives {"orders":[]}. The ResultSet is not closed here; it closes when the caller's
	 * try-with-resources closes its Statement.
	 */
	public static String convertResultSetToJson(ResultSet resultSet,String tableName) throws Exception{
		System.out.println("convert to JSON");
        JSONArray jsonArray = new JSONArray();
        //column names may carry the table name as prefix, which is stripped below
        tableName=tableName.toLowerCase();
        
        while (resultSet.next()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            JSONObject jsonObject = new JSONObject();

            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // The "tablename." prefix is removed from the lowercased name, so table "Orders"
                // with column "ORDERS.ID" gives the key "id".
                String columnName = metaData.getColumnName(i).toLowerCase().replace(tableName+".", "");
                try {
                	// getString is read twice per column; the second read also strips carriage
                	// returns.
                	if (resultSet.getString(i)==null)
                		jsonObject.put(columnName, JSONObject.NULL);
                	else
                		jsonObject.put(columnName, resultSet.getString(i).replace("\r", ""));
                }
                catch(Exception e) {
                	e.printStackTrace();
                    System.out.println("Could not create the json data");
                    throw new Exception("Could not create the json data");
                }
            }
            
            jsonArray.put(jsonObject);
        }

        JSONObject jsonObjectWithTableName = new JSONObject();
    
        try {
        	// tableName was lowercased above, so the top-level key is always in lower case.
        	jsonObjectWithTableName.put(tableName, jsonArray);
        }
        catch(Exception e) {
        	e.printStackTrace();
            System.out.println("Could not create the json data");
            throw new Exception("Could not create the json data");
        }
        return jsonObjectWithTableName.toString();
    }

	 /**
	  * Writes the text of data into bdi_attrib_3029 of the bdi_tbl_1071 row whose bdi_attrib_1100
	  * equals the id; null data writes SQL NULL. This relies on makeajson having already turned
	  * apostrophes into spaces.
	  */
	 public static void updatetable(Logger fileloger,Logger jdbcLogger,int task_id, int attempt_no,int bditableid,JSONObject data) throws Exception {
		 System.out.println("Updating the table with following data.");
		 String query=null;
		 if (data!=null) {
			 System.out.println("data is not null");
			 query="Update bdi_tbl_1071 set bdi_attrib_3029='"+data+"'where bdi_attrib_1100="+bditableid;
		 }
		 else
			 query="Update bdi_tbl_1071 set bdi_attrib_3029= NULL where bdi_attrib_1100="+bditableid;
		 
		 try {
			int status= JsonToMapConveter.execUpdateSQL(jdbcLogger,fileloger,task_id,attempt_no,0,"Updating the table 71 with the json data",query,null,5150);						
			System.out.println("The status of updating the table is "+ status);
			// A status of -99 from execUpdateSQL counts as failure. The exception thrown here is
			// caught just below and rethrown with the same message, so every failure looks the
			// same to the caller.
			if (status==-99) {
				throw new Exception("Could not update the table 71 with the attributes");
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileloger.info("Could not update the table 71 with the attributes");
			jdbcLogger.info("Could not update the table 71 with the attributes");
			System.out.println("Could not update the table 71 with the attributes");
			throw new Exception("Could not update the table 71 with the attributes");
		}
		 
	 }
	 
	 /**
	  * The query must return a column aliased counttotal. Its value is written to bdi_attrib_1113
	  * of the bdi_tbl_49 row for this table id.
	  */
	 public static void updatenumberofrecords(String query,Connection dbConnection,Logger fileloger,Logger jdbcLogger, int task_id, int attempt_no, int bditableid) throws Exception {
		 
		 try (Statement stmt = dbConnection.createStatement()) {
				ResultSet rs = stmt.executeQuery(query);
				// The return value of next() is not checked; a count(*) without GROUP BY always
				// returns exactly one row.
				rs.next();
				int numberofrecords=rs.getInt("counttotal");
				String runquery="Update bdi_tbl_49 set bdi_attrib_1113="+numberofrecords+" where bdi_attrib_1100="+bditableid;
				try {
					int status= JsonToMapConveter.execUpdateSQL(jdbcLogger,fileloger,task_id,attempt_no,0,"Updating the table 53 with the json data",runquery,null,5150);						
					if (status==-99) {
						fileloger.info("Could not update the number of records in the table");
						jdbcLogger.info("Could not update the number of records in the table");
						System.out.println("Could not update the number of records in the table");
						throw new Exception("Could not update the number of records in the table");
					}
				} catch (Exception e) {
					e.printStackTrace();
					fileloger.info("Could not update the number of records in the table");
					jdbcLogger.info("Could not update the number of records in the table");
					System.out.println("Could not update the number of records in the table");
					throw new Exception("Could not update the number of records in the table");
				}
				fileloger.info("Sucessfully updated the number of records in table");
		 } catch(Exception e){
			 jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + "," + Integer.toString(0)+ ",Could not query the database");
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
				throw new SQLException("Could not query the database");
		 }
		 
		 
	 }
}
