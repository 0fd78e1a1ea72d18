package main.anthea_5150;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class AzureConnection {

    private static StringWriter stackTrace;
    private static BlobServiceClient blobServiceClient;
    private static BlobClient blobClient;

    public static boolean execute(String localPath, String fileName, String tableName, int tblId, int task_id, int attemptNo, int step, int header, String database) {
        boolean success = false;
        String accountName = null;
        String accountkey = null;
        String containerName = null;
        String directory = null;

        try {
            try {
                tableName = getTable(tblId, task_id, attemptNo);
            }catch(Exception e){
                e.printStackTrace();
                System.out.println("Error occurred while parsing the destination filename");
                CDPDatalakeBuilder.jdbcLogger.info("Error occurred while parsing the destination filename");
                CDPDatalakeBuilder.fileloger.error("Error occurred while parsing the destination filename");
                return success;
            }
            LinkedList<String> attributes = getAllAttributes(database, task_id, attemptNo, step);

            accountkey = attributes.get(0);
            accountName = attributes.get(1);
            containerName = attributes.get(2);
            directory = attributes.get(3);

            Integer append = Sftpconnection.checkIfAppend(task_id,attemptNo,step, tblId);
            CDPDatalakeBuilder.fileloger.info("Checking the append status which is "+append);
            boolean append_sucess=false;


            if(append!=null && append==2){

                System.out.println(tblId+" "+accountName+" "+containerName+" "+localPath+" "+fileName+" "+task_id+" 1 "+tableName);

                Process ps=new ProcessBuilder("java","-jar","Azure_dest-1.0-SNAPSHOT-jar-with-dependencies.jar", String.valueOf(tblId),accountkey,accountName, containerName, localPath, fileName, String.valueOf(task_id),"2",tableName).inheritIO().start();
                ps.waitFor();
                int exitStatus=ps.exitValue();
                System.out.println("exitStatus for Append 2 = "+exitStatus);

                if(exitStatus == 0){

                    InputStream is=ps.getInputStream();
                    byte b[]=new byte[is.available()];
                    is.read(b,0,b.length);
                    System.out.println(new String(b));
                    System.out.println("File downloaded from Azure successfully");

                    append_sucess=appendfile(header,localPath+fileName,localPath+tableName+"");
                }else {

                    InputStream is=ps.getInputStream();
                    byte b[]=new byte[is.available()];
                    is.read(b,0,b.length);
                    System.out.println(new String(b));
                    System.out.println("File downloaded from Azure failed");
                }

                if(append_sucess){
                    try {

                        System.out.println("Append flag = 4");
                        System.out.println("Uploading the file after the successful append of the file");

                        System.out.println(tblId+" "+accountName+" "+containerName+" "+localPath+" "+fileName+" "+task_id+" 4 "+tableName);

                        Process psn=new ProcessBuilder("java","-jar","Azure_dest-1.0-SNAPSHOT-jar-with-dependencies.jar", String.valueOf(tblId),accountkey,accountName, containerName, localPath, fileName, String.valueOf(task_id),"4",tableName).inheritIO().start();
                        psn.waitFor();

                        int exitStatus1=psn.exitValue();
                        if(exitStatus1 == 0){
                            System.out.println("File uploaded to Azure successfully");

                            System.out.println("File uploaded to Azure successfully");

                            InputStream is=psn.getInputStream();
                            byte b[]=new byte[is.available()];
                            is.read(b,0,b.length);
                            System.out.println(new String(b));
                        }
                        else {

                            System.out.println("File uploaded to Azure failed");

                            System.out.println("File uploaded to Azure successfully");

                            InputStream is=psn.getInputStream();
                            byte b[]=new byte[is.available()];
                            is.read(b,0,b.length);
                            System.out.println(new String(b));
                            return success;
                        }
                        sampleJson(CDPDatalakeBuilder.fileloger,CDPDatalakeBuilder.jdbcLogger,tblId,task_id,tableName,localPath+tableName+"");
                        success = true;
                        System.out.println("Uploading the file is "+success);
                    } catch (Exception se ){
                        System.out.println("append 3");
                        System.out.println(se);
                        CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Could not upload the file into amazon S3");
                        stackTrace = new StringWriter();
                        se.printStackTrace(new PrintWriter(stackTrace));
                        CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
                        Thread.currentThread().interrupt();
                        return success;
                    }


                    System.out.println("Deleting is file file.");
                    File deletefile=new File(localPath+tableName+"");
                    if(deletefile.delete()){
                        System.out.println("Sucessfully deleted the downloaded file");
                        success = true;
                    }else{
                        System.out.println("Cannot delete the downloaded file");
                        success = true;

                    }
                }else {
                    System.out.println("File does not exists");
                    try {

                        System.out.println("Uploading the the file in aws without append despite append status");

                        Process psn=new ProcessBuilder("java","-jar","Azure_dest-1.0-SNAPSHOT-jar-with-dependencies.jar", String.valueOf(tblId),accountkey,accountName, containerName, localPath, fileName, String.valueOf(task_id),"3",tableName).inheritIO().start();
                        psn.waitFor();

                        int exitStatus1=psn.exitValue();
                        System.out.println(exitStatus1+"exitstatus1");
                        if(exitStatus1 == 0){
                            System.out.println("File uploaded to Azure successfully");



                            InputStream is=psn.getInputStream();
                            byte b[]=new byte[is.available()];
                            is.read(b,0,b.length);
                            System.out.println(new String(b));
                        }
                        else {

                            System.out.println("File uploaded to Azure successfully");

                            InputStream is=psn.getInputStream();
                            byte b[]=new byte[is.available()];
                            is.read(b,0,b.length);
                            System.out.println(new String(b));

                            System.out.println("File uploaded to Azure failed");
                            return success;
                        }
                        sampleJson(CDPDatalakeBuilder.fileloger,CDPDatalakeBuilder.jdbcLogger,tblId,task_id,tableName,localPath+fileName);
                        success = true;
                        System.out.println("Uploading the file was success "+success);
                    } catch (Exception se ){

                        System.out.println("Error occured here");
                        System.out.println(se);
                        CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Could not upload the file into amazon S3");
                        stackTrace = new StringWriter();
                        se.printStackTrace(new PrintWriter(stackTrace));
                        CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
                        Thread.currentThread().interrupt();
                        return success;
                    }
                }
            }
            else {
                try{

                    System.out.println("Uploading the file in case of the full refresh");
                    System.out.println("Platform is Azure, Invoking another jar");
                    Process ps=new ProcessBuilder("java","-jar","Azure_dest-1.0-SNAPSHOT-jar-with-dependencies.jar",String.valueOf(tblId),accountkey,accountName, containerName, localPath, fileName, String.valueOf(task_id),"1",tableName).inheritIO().start();
                    ps.waitFor();
                    int exitStatus = ps.exitValue();
                    if(exitStatus == 0){
                        System.out.println("File downloaded from Azure successfully");
                        JsonToMapConveter.updateTaskDetails(CDPDatalakeBuilder.fileloger, "Success", task_id, "Ingestion", null, 5150);
                    }else{
                        System.out.println("File downloaded from Azure failed");
                        JsonToMapConveter.updateTaskDetails(CDPDatalakeBuilder.fileloger, "Fail", task_id, "Ingestion", null, 5150);
                    }

                    InputStream is=ps.getInputStream();
                    byte b[]=new byte[is.available()];
                    is.read(b,0,b.length);
                    System.out.println(new String(b));
                    if(exitStatus != 0){
                        return success;
                    }
                    sampleJson(CDPDatalakeBuilder.fileloger,CDPDatalakeBuilder.jdbcLogger,tblId,task_id,tableName,localPath+fileName);
                    success = true;
                    System.out.println("Uploading the file was sucessful "+success);
                }catch (Exception se){
                    System.out.println(se);
                    se.printStackTrace();
                    System.out.println("Error occured while uploading the file");
                    CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Could not upload the file into amazon S3");
                    stackTrace = new StringWriter();
                    se.printStackTrace(new PrintWriter(stackTrace));
                    CDPDatalakeBuilder.fileloger.error(se.getMessage()+"\n"+stackTrace.toString());
                    return success;
                }
            }

            checkNumberofRecords(tblId,append,task_id,attemptNo,fileName,localPath,tableName,header);
            success = true;

        }catch(Exception e){
            CDPDatalakeBuilder.fileloger.info("Exception Occured While Executing Azzure Connection {}" , e);
            e.printStackTrace();
            success = false;
        }


        return success;
    }

    // Builds a sample JSON from the staged file and stores it for the table
    protected static void sampleJson(Logger fileloger, Logger jdbcLogger,
                                     int tableID, int task_id, String tableName,String absPath) throws Exception {

        ArrayList<String> fileContent = readFileFromStaging(fileloger, jdbcLogger, absPath);

        JSONObject jsonCreation = new JSONObject();

        List<Map<String, Object>> fileInfo = JsonToMapConveter.getQueryResult(fileloger, jdbcLogger, task_id, 1,1, "Getting File Details",ConstantParams.GETFILEINFO+tableID,null, 5150);

        for (Map<String, Object> info : fileInfo) {
            int header = info.get("bdi_attrib_883") != null ? ((Integer) info.get("bdi_attrib_883")) : -1;

            ArrayList<String> headerPiiInformation = getcolumnsfile(fileloger, jdbcLogger, task_id, CDPDatalakeBuilder.attemptNo, tableID);

            System.out.println("All the header that are not pii information: "+headerPiiInformation.toString());

            String delimiter = info.get("bdi_attrib_882") != null ? info.get("bdi_attrib_882").toString() : "\\|";
            if (!delimiter.equalsIgnoreCase("\\|")) {
                System.out.println("Here parsing the delimiter");
                delimiter = AzureConnection.parsedelimiter(delimiter);
            }
            System.out.println("Parsed delimiter: "+delimiter+" and header<1,yes and 0 ,No and rdbms -1>: "+header);

            JSONArray jsonarray = new JSONArray();

            int startingPoint = 0;
            if (header == 1){
                startingPoint = 1;
            }
            for (int i = startingPoint; i <fileContent.size(); i++) {
                Map<String, String> jsonresponse = new HashMap<>();
                for (int j = 0; j <headerPiiInformation.size(); j++) {
                    if (headerPiiInformation.get(j) != null) {
                        jsonresponse.put(headerPiiInformation.get(j), fileContent.get(i).split(delimiter,-1)[j]);
                    }
                }
                if(jsonresponse != null && !jsonresponse.isEmpty()){
                    JSONObject json = new JSONObject(jsonresponse);
                    jsonarray.put(json);
                }
            }
            jsonCreation.put(tableName, jsonarray );

            fileloger.info("sample json created successfully"+jsonCreation);

            SampleFileCreation.updatetable(fileloger, jdbcLogger,task_id,1,tableID,jsonCreation);
        }
    }

    private static ArrayList<String> readFileFromStaging(Logger fileloger, Logger jdbcLogger, String absPath) throws Exception {

        ArrayList<String> fileContent = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(absPath));
            String line;
            int counter = 0;
            while ((line = br.readLine()) != null && counter < 100 ) {
                fileContent.add(line);
                counter++;
            }
            br.close();
        } catch (IOException io) {
            fileloger.info("Exception occurred during reading file due to " + io.getMessage());
            jdbcLogger.info("Exception occurred during reading file due to " + io.getMessage());
            System.out.println("Exception occurred during reading file due to " + io.getMessage());
            throw new Exception("Failed to parse Destination File to Json.");
        } catch (Exception e) {
            fileloger.info("Exception occurred during reading file due to " + e.getMessage());
            jdbcLogger.info("Exception occurred during reading file due to " + e.getMessage());
            System.out.println("Exception occurred during reading file due to " + e.getMessage());
            throw new Exception("Failed to parse Destination File to Json.");
        }
        return fileContent;
    }


    public static LinkedList<String> getAllAttributes(String database, int task_id, int attemptNo, int step){
        LinkedList<String> attributes = new LinkedList<>();

        try{

            LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();

            params.put(1, database);

            List<Map<String, Object>> getResult =
                    JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger, CDPDatalakeBuilder.fileloger, task_id, attemptNo, step,
                            "Populating files in AWS", ConstantParams.queryForConnectionnew,params, 5150);
            String result= "";
            for(Map<String, Object> res1 : getResult) {

                result = (String)res1.get("bdi_attrib_224");
            }

            JSONObject obj=new JSONObject(Decrypt.getDeciphered(result));

            attributes.add(obj.optString("accountkey"));
            attributes.add(obj.optString("accountName"));
            attributes.add(obj.optString("container name"));

            // Strip the leading / from the directory
            String directory = obj.optString("directory");

            if(directory != null && directory.length() > 0 && directory.charAt(0) == '/'){
                directory = directory.substring(1);
            }

            attributes.add(directory);
        }
        catch(Exception e){

            CDPDatalakeBuilder.jdbcLogger.info(task_id+","+attemptNo+","+step+",Could not parse the attribute for s3 connection");
            stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
        }

        return attributes;

    }

    public static boolean fileExist(BlobContainerClient blobContainerClient,String bucket_nm,String directory,String fileName) {

        boolean fileExists = false;

        try {
            BlobClient blobClient = blobContainerClient.getBlobClient(directory+fileName+"");
            if (blobClient.exists()) {
                fileExists = true;
            }
            else{
                fileExists = false;
            }
        }catch(Exception e){
            System.out.println("File check in S3 failed exception");
            CDPDatalakeBuilder.jdbcLogger.error(e.getLocalizedMessage());
        }
        return fileExists;
    }

    public static boolean appendfile(int header, String filepath, String appendfilepath){
        System.out.println("Here we are appending two files together");
        System.out.println(filepath);
        System.out.println(appendfilepath);
        StringBuilder conString = new StringBuilder();
        boolean appendsucess=false;
        try
        {
            File file =new File(appendfilepath);

            System.out.println("File size"+file.length());

            BufferedWriter out = new BufferedWriter(new FileWriter(appendfilepath, true));

            BufferedReader in = new BufferedReader(new FileReader(filepath.replace("//", "/")));


            if(header ==1){
                in.readLine();
            }

            String str;
            while((str = in.readLine()) != null){
                out.write("\n"+str);
            }
            in.close();
            out.close();


            String cmd1="sed -i -r '/^[[:space:]]*$/d' "+appendfilepath;


            System.out.println("Command for removing the empty line = ");
            System.out.println(cmd1);

            // Run sed directly so the path is passed as a single argument, not through a shell
            Process process1=new ProcessBuilder().command("sed", "-i", "-r", "/^[[:space:]]*$/d", appendfilepath).start();
            process1.waitFor();

            appendsucess=true;

            return appendsucess;
        }
        catch(Exception e){

            System.out.println("Could not read the file");
            stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            CDPDatalakeBuilder.fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
        }

        return appendsucess;
    }

    public static void checkNumberofRecords(int tableid, Integer append, int task_id, int attempt_no,String fileName, String localfilePath,String tablename, int headers) throws Exception {

        if (DataBuilderService.finalRowCount != null && DataBuilderService.rec_cnt != null) {
            System.out.println("Already populated the information by the last ingestions.");
            CDPDatalakeBuilder.jdbcLogger.info("Already populated the information by the last ingestions");
            CDPDatalakeBuilder.fileloger.info("Already populated the information by the last ingestions");
            return;
        }

        Long[] records =getexistingrecords(task_id,attempt_no, tableid, tablename);


        Long numberofrecords = getnumberofrecords(localfilePath+fileName);

        if(numberofrecords!=0 && headers ==1) {
            numberofrecords = numberofrecords - 1;
        }
        System.out.println("Number of records in the files are "+numberofrecords);
        CDPDatalakeBuilder.fileloger.info("Number of records in the files are "+numberofrecords);
        CDPDatalakeBuilder.jdbcLogger.info("Number of records in the files are "+numberofrecords);
        if(records[0]!=null && records[1]!=null) {
            if(append!=null && append==2) {
                DataBuilderService.finalRowCount = numberofrecords;
                DataBuilderService.rec_cnt = records[0]+numberofrecords;
            }
            else{
                DataBuilderService.finalRowCount = numberofrecords;
                DataBuilderService.rec_cnt = numberofrecords;
            }

        }
        else{
            DataBuilderService.rec_cnt = numberofrecords;
            DataBuilderService.finalRowCount = numberofrecords;
        }
    }

    public static Long[] getexistingrecords(int task_id, int attempt_no, int tableid, String tablename) throws Exception{

        List<Map<String, Object>> result = null;
        Long[] records = new Long[2];

        try {

            result = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.jdbcLogger, task_id, attempt_no, 0,
                    "Getting attributes 1113 and 1116 for recording number of records.", ConstantParams.GETNUMBEROFRECORDS + tableid, null, 5150);

        }
        catch(Exception e){
            e.printStackTrace();
            CDPDatalakeBuilder.jdbcLogger.info("Could not find the number of records for the table "+tablename);
            CDPDatalakeBuilder.fileloger.info("Could not find the number of records for the table "+tablename);
        }

        if (result == null || result.size() == 0){

            System.out.println("Could not find the table "+tablename+" in metadatabase.");
            throw new Exception("Could not find the table id "+tablename+" in metadatabase");

        } else if (result.size() > 1){
            System.out.println("Found more than one tables with table id " + tableid);
            throw new Exception("Found more than one tables with table id "+tableid);

        } else {
            records[0] = result.get(0).get("bdi_attrib_875")!= null ?(Long) result.get(0).get("bdi_attrib_875" ):null;
            records[1] = result.get(0).get("bdi_attrib_895")!= null? (Long) result.get(0).get("bdi_attrib_895"):null;
        }
        return records;
    }


    public static Long getnumberofrecords(String filename) throws IOException {
        // Counts newline characters while streaming the file
        InputStream is = new BufferedInputStream(new FileInputStream(filename));

        try {

            byte[] c = new byte[1024];
            Long count = 0L;
            int readChars = 0;
            boolean empty=true;
            while ((readChars = is.read(c)) != -1) {
                empty=false;
                for (int i = 0;i < readChars;++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
            return (count == 0 && !empty) ? 1 : count;
        } finally {
            is.close();
        }
    }




    public static String getTable(int tableid, int task_id, int attempt_no) throws Exception{

        String filename =null;
        int dynamicpattern=0;
        String dynamictablename=null;
        String name =null;

        List<Map<String, Object>> result = null;

        try{
            result  = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.fileloger,CDPDatalakeBuilder.jdbcLogger, task_id, attempt_no, 0,
                    "Getting attributes 1113 and 1116 for recording number of records.",ConstantParams.GETTABLENAME+tableid,null, 5150);

        }
        catch(Exception e){
            e.printStackTrace();
            CDPDatalakeBuilder.jdbcLogger.info("Could not find table name for id  "+tableid);
            CDPDatalakeBuilder.fileloger.info("Could not find the table name for id "+tableid);
        }

        if(result==null || result.size()==0){
            System.out.println("Could not find the table name for id "+tableid+" in metadatabase.");
            throw new Exception("Could not find the table name for id "+tableid+" in metadatabase");

        }
        else if(result.size()>1){
            System.out.println("Found more than one tables with table id " + tableid);
            throw new Exception("Found more than one tables with table id "+tableid);
        } else {

            dynamicpattern = result.get(0).get("bdi_attrib_8009") != null ? (int) result.get(0).get("bdi_attrib_8009") : 0;
            dynamictablename = result.get(0).get("bdi_attrib_8010") != null ? (String) result.get(0).get("bdi_attrib_8010") : null;
            name = result.get(0).get("bdi_attrib_8003") != null ? (String) result.get(0).get("bdi_attrib_8003") : null;

            if(name!=null && !name.isEmpty()){
                filename=name;
            }
            else if (dynamicpattern==1 && dynamictablename!=null && !dynamictablename.isEmpty()) {
                filename = parsetablename(dynamictablename);
            }
            else{
                CDPDatalakeBuilder.fileloger.info("Could not parse the table name for the table id "+tableid);
                CDPDatalakeBuilder.jdbcLogger.info("Could not parse the table name for the table id "+tableid);
                throw new Exception("Could not parse the table name for the table id "+tableid);
            }
            return filename;
        }
    }

    public static String parsetablename(String namepattern) throws Exception{
        StringBuilder tableName = new StringBuilder();
        try {
            JSONArray jsonarray = new JSONArray(namepattern);



            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);
                String type = obj.getString("type");
                String value = obj.getString("value");
                String delim = obj.get("delimiter") != "null" ? obj.get("delimiter").toString() : "";
                System.out.println(type);
                System.out.println(value);
                System.out.println(delim);

                if (type.equalsIgnoreCase("fixed text")) {

                    if (delim.equalsIgnoreCase("null"))
                        tableName.append(value);
                    else
                        tableName.append(value + delim);

                } else if (type.equalsIgnoreCase("date format")) {

                    if(value.equals("DD")){
                        value="dd";
                    }
                    DateFormat df = new SimpleDateFormat(value);
                    Date dateobj = new Date();
                    System.out.println(df.format(dateobj));

                    if (delim.equalsIgnoreCase("null")){
                        tableName.append(df.format(dateobj));

                    }else{
                        tableName.append(df.format(dateobj) + delim);
                    }
                }
            }

            if (tableName == null || tableName.toString().isEmpty()) {
                System.out.println("Could not parse the table name with the pattern " + namepattern);
                throw new Exception("Could not parse the table name with the pattern " + namepattern);
            }
        }catch (Exception e){
            e.printStackTrace();
            CDPDatalakeBuilder.fileloger.info("Could not parse the table name with the pattern " + namepattern);
            CDPDatalakeBuilder.jdbcLogger.info("Could not parse the table name with the pattern " + namepattern);
            throw new Exception("Could not parse the table name with the pattern " + namepattern);
        }

        return tableName.toString();
    }


    public static ArrayList<String> getcolumnsfile(Logger fileloger, Logger jdbcLogger, int task_id,  int attempt_no, int bditableid)throws JsonProcessingException {
        ArrayList<String> columnNames = new ArrayList<>();
        fileloger.info("Getting columns which are not pii sensitive");
        jdbcLogger.info("Getting columns which are not pii sensitive");
        LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();

        params.put(1, Integer.toString(bditableid));

        List<Map<String, Object>> rs1 = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id,attempt_no, 0,
                "Getting columns name which are not pii sensitive", ConstantParams.GETCOLUMNSNAMEFILE, params, 5150);
        int total_columns = rs1.size();
        if (total_columns == 0) {
            System.out.println("Could not find the non pii sensitive columns on the table");
            fileloger.info("Could not find the non pii sensitive columns on the table");
            jdbcLogger.info("Could not find the non pii sensitive columns on the table");
        } else {
            for(Map<String, Object> result : rs1) {
                if(result.get("bdi_attrib_925")==null){
                    columnNames.add(result.get("bdi_attrib_911").toString());
                }
                else{
                    columnNames.add(null);
                }
            }
        }
        return columnNames;

    }

    public static String parsedelimiter(String file_delimiter) {

        switch (file_delimiter.toLowerCase()){
            case "comma":
                file_delimiter=",";
                break;
            case "tab":
                file_delimiter="\t";
                break;
            case "pipe":
                file_delimiter="\\|";
                break;
            case "tilde":
                file_delimiter="~";
                break;
            case "ctra":
                file_delimiter="\u0001";
                break;
            case "ctrb":
                file_delimiter="\u0002";
                break;
            case "ctrc":
                file_delimiter="\u0003";
                break;
            default:
                System.out.println("Could not parse the default delimiter path with "+file_delimiter+", returning pipe");
                file_delimiter="\\|";
                break;
        }

        return file_delimiter;
    }
}
