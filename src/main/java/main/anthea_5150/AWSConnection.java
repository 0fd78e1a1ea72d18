package main.anthea_5150;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class AWSConnection {

  private static StringWriter stackTrace;
  private static AmazonS3 s3Client = null;

  public static boolean execute(String localPath, String fileName,
  String tableName, int tblId, int task_id, int attemptNo, int step,
  int header, String database) throws JSONException, JsonProcessingException {

    boolean success = false;
    String access_key = "";
    String secret_key = "";
    String region_id = "";
    String bucket = "";
    String directory = "";
    CDPDatalakeBuilder.jdbcLogger
        .info(task_id
            + ","
            + attemptNo
            + ","
            + step
            + ",Populating tables for the AWS platform,"
            + ",0,0,0");

    try {
      tableName = getTable(tblId, task_id, attemptNo);
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Error occurred while parsing the destination "
       + "filename");
      CDPDatalakeBuilder.jdbcLogger.info("Error occurred while parsing the "
       + "destination filename");
      CDPDatalakeBuilder.fileloger.error("Error occurred while "
        + "parsing the destination filename");
      return success;
    }

    String remotefilename = null;
    int xml = 0;
    List<Map<String, Object>> result2 = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger,
    CDPDatalakeBuilder.fileloger, task_id, 0, 0, "Getting FILE NAME", "select "
    + "bdi_attrib_8007 ,bdi_attrib_8006 from bdi_tbl_1161 a "
    + "inner join bdi_tbl_1071 b "
    + "on a.bdi_attrib_8000=b.bdi_attrib_8000 where b.bdi_attrib_1100 = " +
       CDPDatalakeBuilder.bdidbTableId,
                                                          null, 5150);

    remotefilename = result2.get(0).get("bdi_attrib_8007") != null ? result2
    .get(0).get("bdi_attrib_8007").toString() : null;

    if (remotefilename == null) {
      remotefilename = result2.get(0).get("bdi_attrib_8006")
          != null ? result2.get(0)
          .get("bdi_attrib_8006").toString() : null;
      if (remotefilename != null && !remotefilename
          .isEmpty()) {
        JSONArray jsonarray = new JSONArray(remotefilename);
        for (int i = 0; i < jsonarray.length(); i++) {
          JSONObject obj = jsonarray.getJSONObject(i);
          String type = obj.getString("fileSegment");
          String value = obj.getString("value");
          if (type.equalsIgnoreCase("ext")
              && value.equalsIgnoreCase("xml")) {
            xml = 1;
          }
        }
      }

    }else if (remotefilename != null && remotefilename.contains(".xml")) {
      xml = 1;
    }

    // Get all the connection related parameters.
    LinkedList<String> attributes = getAllAttributes(database, task_id,
     attemptNo, step);
    access_key = attributes.get(0);
    secret_key = attributes.get(1);
    region_id = attributes.get(2);
    bucket = attributes.get(3);
    directory = attributes.get(4);

    System.out.println("Here getting all the attributes: " + access_key
        + bucket + directory);

    BasicAWSCredentials awsCreds = new BasicAWSCredentials(access_key,
         secret_key);
    s3Client = AmazonS3ClientBuilder.standard().withCredentials(
    new AWSStaticCredentialsProvider(awsCreds)).withRegion(region_id).build();

    TransferManager tm = TransferManagerBuilder.standard().withS3Client(s3Client)
        .build();
    Integer append = Sftpconnection.checkIfAppend(task_id, attemptNo, step,
    tblId);

    System.out.println("Checking the append status which is "
       + append);
    if (append != null && append == 2) {
      // Need to append the file here.
      if (fileExist(tm, bucket, directory, tableName)) {
        System.out.println("File does exists");
        File file2 = new File(localPath, tableName + "");
        String filePath = directory;
        String s3FilePath = filePath.replace(bucket, "") + tableName + "";
        try {
          System.out.println("Downloading file for appending into the system.");
          Download dlFile = tm.download(bucket, s3FilePath, file2);
          dlFile.waitForCompletion();
        } catch (Exception e) {
          CDPDatalakeBuilder.jdbcLogger
        .info(task_id
            + ","
            + attemptNo
            + ","
            + step
            + ",Could not download the file into for append");
          stackTrace = new StringWriter();
          e.printStackTrace(new PrintWriter(stackTrace));
          CDPDatalakeBuilder.fileloger.error(e.getMessage() + "\n" + stackTrace
         .toString());
          Thread.currentThread().interrupt();
          return success;
        }

        boolean append_sucess = appendfile(header, localPath + fileName,
          localPath + tableName + "");
        if (!append_sucess) {
          System.out.println("Could not append the data together sucessfully");
          return success;
        }

        try {
          System.out.println("Uploading the file after the successful append "
         + "of the file");
          Upload upload = tm.upload(bucket, directory + tableName + "",
          new File(localPath + tableName + ""));
          upload.waitForCompletion();
          sampleJson(CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.jdbcLogger, tblId, task_id, tableName, localPath + tableName + "");
          success = true;
          System.out.println("Uploading the file is " + success);
        } catch (Exception se) {
          System.out.println(se);
          CDPDatalakeBuilder.jdbcLogger
        .info(task_id
            + ","
            + attemptNo
            + ","
            + step
            + ",Could not upload the file into amazon S3");
          stackTrace = new StringWriter();
          se.printStackTrace(new PrintWriter(stackTrace));
          CDPDatalakeBuilder.fileloger.error(se.getMessage() + "\n" + stackTrace
        .toString());
          Thread.currentThread().interrupt();
          return success;
        }

        System.out.println("Deleting is file file.");
        // Deleting the downloaded file.
        File deletefile = new File(localPath + tableName + "");
        if (deletefile.delete()) {
          System.out.println("Sucessfully deleted the downloaded file");
          success = true;
        } else {
          System.out.println("Cannot delete the downloaded file");
          success = true;
        }

      } else {
        System.out.println("File does not exists");
        try {
          System.out.println("Uploading the the file in aws without append "
        + "despite append status");
          Upload upload = tm.upload(bucket, directory + tableName + "",
           new File(localPath + fileName));
          upload.waitForCompletion();
          sampleJson(CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.jdbcLogger, tblId, task_id, tableName, localPath + fileName);
          success = true;
          System.out.println("Uploading the file was success " + success);
        } catch (Exception se) {
          System.out.println("Error occured here");
          System.out.println(se);
          CDPDatalakeBuilder.jdbcLogger
          .info(task_id
            + ","
            + attemptNo
            + ","
            + step
            + ",Could not upload the file into amazon S3");
          stackTrace = new StringWriter();
          se.printStackTrace(new PrintWriter(stackTrace));
          CDPDatalakeBuilder.fileloger.error(se.getMessage()
        + "\n"
        + stackTrace.toString());
          Thread.currentThread().interrupt();
          return success;
        }
      }

    } else if (xml == 1) {
      List<Map<String, Object>> result3 = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger,
    CDPDatalakeBuilder.fileloger, task_id, 0, 0, "Getting taskId", 
  "SELECT bdi_attrib_560 FROM onedata.bdi_tbl_34  where bdi_attrib_511 =5197 and bdi_attrib_564= " 
   + CDPDatalakeBuilder.bdidbTableId+" and bdi_attrib_560 < " +task_id+" group by bdi_attrib_560 "
    +"order"
    + " by bdi_attrib_560 desc limit 1 ", null, 5150);
      String id = result3.get(0).get("bdi_attrib_560") != null ? result3
    .get(0).get("bdi_attrib_560").toString() : null;

     String sb = CDPDatalakeBuilder.filePath.replace("//","/");
     System.out.println("#######"+sb+CDPDatalakeBuilder.bdidbTableId + id);

     File folder = new File(sb);
     File[] listOfFiles = folder.listFiles();
     List<String> files =new ArrayList<String>();
     for (int i = 0; i < listOfFiles.length; i++) {
     if (listOfFiles[i].isFile()) {
     System.out.println("########### " + listOfFiles[i].getName());
      if(listOfFiles[i].getName().contains(id+".csv")){
          files.add(listOfFiles[i].getName());
          System.out.println("File " + listOfFiles[i].getName());
        }
     }
    }

    for(String file1 : files)
    {
       try {
         System.out.println("Uploading the file in case of the full refresh");
        if ("null".equals(directory)){
          directory="";
        }
         System.out.println(bucket+ file1);
         System.out.println(localPath+file1);

         String sa1[]= file1.split("_");
         StringBuilder stringBuilder = new StringBuilder();
          for(int m=0;m< 8; m++) {
            if(m == 4 || m == 6) {
              stringBuilder.append("-");
            }
            stringBuilder.append(sa1[sa1.length - 2].charAt(m));
          }
          System.out.println("##### 1 "+ bucket+directory+stringBuilder.toString()+"/"+file1);
          System.out.println("##### 2 "+ localPath+file1);

          String f=file1.replace("_"+id,"");
         Upload upload =tm.upload(bucket,directory +stringBuilder.toString()+"/"+f,new
         File(localPath+file1));
         upload.waitForCompletion();
         CDPDatalakeBuilder.fileloger.info("Logging to keep a reference "
          + "to TransferManager:" + tm.hashCode());
         success=true;
           System.out.println("Uploading the file was sucessful " + success);
           reName(localPath, file1);
         }catch(Exception se){
         System.out.println(se);
         se.printStackTrace();
           System.out.println("Error occured while uploading the file");
           CDPDatalakeBuilder.jdbcLogger
             .info(task_id
               + "," + attemptNo
               + "," + step
               + ",Could not upload the file into amazon S3");
           stackTrace = new StringWriter();
           se.printStackTrace(new PrintWriter(stackTrace));
           CDPDatalakeBuilder.fileloger.error(se.getMessage()
             + "\n"
             + stackTrace.toString());
           return success;
       }
     }
     } else {
      // just need to upload it.
      try {
        System.out.println("Uploading the file in case of the full refresh");
        if ("null".equals(directory)){
          directory="";
        }
        System.out.println(bucket+ directory+tableName + "");
        System.out.println(localPath+fileName);
        Upload upload = tm.upload(bucket, directory + tableName + ""
         , new File(localPath + fileName));
        upload.waitForCompletion();
        sampleJson(CDPDatalakeBuilder.fileloger, CDPDatalakeBuilder.jdbcLogger, tblId, task_id, tableName, localPath + fileName);
        CDPDatalakeBuilder.fileloger.info("Logging to keep a reference "
         + "to TransferManager:" + tm.hashCode());
        success = true;
        System.out.println("Uploading the file was sucessful " + success);
      } catch (Exception se) {
        System.out.println(se);
        se.printStackTrace();
        System.out.println("Error occured while uploading the file");
        CDPDatalakeBuilder.jdbcLogger
        .info(task_id
            + ","
            + attemptNo
            + ","
            + step
            + ",Could not upload the file into amazon S3");
        stackTrace = new StringWriter();
        se.printStackTrace(new PrintWriter(stackTrace));
        CDPDatalakeBuilder.fileloger.error(se.getMessage()
            + "\n"
            + stackTrace.toString());
        return success;
      }

    }

    try {
      if (xml!=1) {
      checkNumberofRecords(tblId, append,
        task_id, attemptNo, fileName, localPath, tableName, header);
   }
      success = true;
    } catch (Exception e) {
      e.printStackTrace();
      success = false;
    }
    return success;
  }

  protected static void sampleJson(Logger fileloger, Logger jdbcLogger,int tableID,int task_id,String tableName,String absPath)throws Exception
  {  ArrayList<String> fileContent = null;
    fileContent = readFileFromStaging(fileloger, jdbcLogger, absPath);
    JSONObject jsonCreation = new JSONObject();
    int header = -1;
    String delimiter = "\\|";
    //To get header and delimiter info
    List<Map<String, Object>> fileInfo = JsonToMapConveter.getQueryResult(fileloger, jdbcLogger, task_id, 1, 1, "Getting File Details", ConstantParams.GETFILEINFO+tableID, null, 5150);
    for (Map<String, Object> info : fileInfo) {
      header = (info.get("bdi_attrib_883") != null ? (int) info.get("bdi_attrib_883"): -1);
      ArrayList<String> headerPiiInformation = getcolumnsfile(fileloger, jdbcLogger, task_id, CDPDatalakeBuilder.attemptNo, tableID);
      System.out.println("All the header that are not pii information: " + headerPiiInformation.toString());
      delimiter = (info.get("bdi_attrib_882") != null ? info.get("bdi_attrib_882").toString() : "\\|");
      if(!delimiter.equalsIgnoreCase("\\|")) {
        System.out.println("Here parsing the delimiter");
        delimiter = parsedelimiter(delimiter);
      }
      System.out.println("Parsed delimiter: " + delimiter  +" and header<1,yes and 0 ,No and rdbms -1>: " + header);
      JSONArray jsonarray = new JSONArray();
      //To remove header depending upon the file format
      int startingPoint = 0;
      if(header == 1) {
        startingPoint = 1;
      }
      for (int i=startingPoint; i<fileContent.size(); i++) {
        Map<String, String> jsonresponse = new HashMap<String, String>();
        for (int j=0; j<headerPiiInformation.size(); j++) {
          if (headerPiiInformation.get(j) != null) {
            jsonresponse.put(headerPiiInformation.get(j), (fileContent.get(i).split(delimiter, -1))[j]);
          }
        }
        if(jsonresponse != null && !jsonresponse.isEmpty()) {
          JSONObject json = new JSONObject(jsonresponse);
          jsonarray.put(json);
        }
      }
      jsonCreation.put(tableName, jsonarray);
      fileloger.info("sample json created successfully" + jsonCreation);
      SampleFileCreation.updatetable(fileloger, jdbcLogger, task_id, 1, tableID, jsonCreation);
    }
  }

  private static ArrayList<String> readFileFromStaging(Logger fileloger, Logger jdbcLogger, String absPath) throws Exception {
    BufferedReader br;
    String line;
    int counter;
    ArrayList<String> fileContent = new ArrayList<String>();
    try {
      br = new BufferedReader(new FileReader(absPath));
      counter=0;
      while (((line = br.readLine()) != null) && (counter<100)) {
      fileContent.add(line);
      counter+=1;
      }
      br.close();
    }catch (IOException io){
      fileloger.info("Exception occurred during reading file due to " + io.getMessage());
      jdbcLogger.info("Exception occurred during reading file due to " + io.getMessage());
      System.out.println("Exception occurred during reading file due to " + io.getMessage());
      io.getMessage();
      throw new Exception("Failed to parse Destination File to Json.");
    }
    catch (Exception e){
      fileloger.info("Exception occurred during reading file due to " + e.getMessage());
      jdbcLogger.info("Exception occurred during reading file due to " + e.getMessage());
      System.out.println("Exception occurred during reading file due to " + e.getMessage());
      e.getMessage();
      throw new Exception("Failed to parse Destination File to Json.");
    } return fileContent;
  }

  public static LinkedList<String> getAllAttributes(String database,
int task_id, int attemptNo, int step) {

    LinkedList<String> attributes = new LinkedList<String>();
    try {
      LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
      params.put(1, database);
      List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.jdbcLogger,
      CDPDatalakeBuilder.fileloger, task_id, attemptNo, step, "Populating "
      + "files in AWS", ConstantParams.queryForConnectionnew, params, 5150);

      String result = "";
      for (Map<String, Object> res1 : getResult) {
        result = (String) res1.get("bdi_attrib_224");
      }

      JSONObject obj = new JSONObject(Decrypt.getDeciphered(result));
      attributes.add(obj.optString("access_key"));
      attributes.add(obj.optString("secret_key"));
      attributes.add(obj.optString("region"));
      attributes.add(obj.optString("bucket"));

      String directory = obj.optString("directory");
      if (directory != null && directory.length() > 0 && directory.charAt(0) == '/') {
        directory = directory.substring(1);
      }
      attributes.add(directory);
    } catch (Exception e) {
      CDPDatalakeBuilder.jdbcLogger.info(task_id + "," + attemptNo + ","
      + step + ",Could not parse the attribute for s3 connection");
      stackTrace = new StringWriter();
      e.printStackTrace(new PrintWriter(stackTrace));
      CDPDatalakeBuilder.fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
    }
    return attributes;
  }

  public static boolean fileExist(TransferManager tm, String bucket_nm, String directory, String fileName) {
    boolean fileExists = false;
    try {
      if (s3Client.doesObjectExist(bucket_nm, directory + fileName + "")) {
        fileExists = true;
      } else {
        fileExists = false;
      }
    } catch (Exception e) {
      System.out.println("File check in S3 failed exception");
      CDPDatalakeBuilder.jdbcLogger.error(e.getLocalizedMessage());
      throw e;
    }
    return fileExists;

  }

  public static boolean appendfile(int header, String filepath, String appendfilepath) {
    System.out.println("Here we are appending two files together");
    StringBuilder filecontent = new StringBuilder();
    boolean appendsucess = false;
    File file = new File(appendfilepath);
    try {

      FileWriter fr = new FileWriter(file, true);
      BufferedWriter brw = new BufferedWriter(fr);
      BufferedReader br = new BufferedReader(new FileReader(filepath));
      if (header == 1) {
        br.readLine();
      }
      try {
        try {
          brw.write("\r\n");
          String line = br.readLine();
          while (line != null) {
            brw.write(line);
            line = br.readLine();
            brw.write("\r\n");
          }
        } catch (Exception e) {
          System.out.println(e);
          return appendsucess;
        }
        appendsucess = true;
      } finally {
        brw.close();
        fr.close();
        br.close();
      }
      //Here we are as well removing any empty lines. 
      String cmd1 = "sed -i -r '/^[[:space:]]*$/d' "+appendfilepath;
      System.out.println("Command for removing the empty line = ");
      System.out.println(cmd1);
      Process process1 = new ProcessBuilder().command("sed", "-i", "-r", "/^[[:space:]]*$/d", appendfilepath).start();
      process1.waitFor();
      return appendsucess;
    } catch (Exception e) {
      System.out.println("Could not read the file");
      stackTrace = new StringWriter();
      e.printStackTrace(new PrintWriter(stackTrace));
      CDPDatalakeBuilder.fileloger.error(e.getMessage() + "\n" + stackTrace.toString());
      return appendsucess;
    }
  }

  // This function will check the number of records in the file and target system.
  public static void checkNumberofRecords(int tableid, Integer append,
  int task_id, int attempt_no, String fileName,
 String localfilePath, String tablename, int headers) throws Exception {

    // Check if the existing counts already exists in the last ingestion
    // statistics.
    if (DataBuilderService.finalRowCount != null
    && DataBuilderService.rec_cnt
    != null) {
      System.out.println("Already populated the information by the last "
     + "ingestions.");
      CDPDatalakeBuilder.jdbcLogger.info("Already populated the information by "
      + "the last ingestions");
      CDPDatalakeBuilder.fileloger.info("Already populated the information "
      + "by the last ingestions");
      return;
    }

    Long[] records = getexistingrecords(task_id, attempt_no, tableid,
    tablename);
    Long numberofrecords = getnumberofrecords(localfilePath + fileName);
    if (numberofrecords != 0 && headers == 1) {
      numberofrecords = numberofrecords - 1;
    }
    System.out.println("Number of records in the files are " + numberofrecords);
    CDPDatalakeBuilder.fileloger.info("Number of records "
    + "in the files are " + numberofrecords);
    CDPDatalakeBuilder.jdbcLogger.info("Number of records "
    + "in the files are " + numberofrecords);

    if (records[0] == null || records[1] == null) {
      DataBuilderService.rec_cnt = numberofrecords;
      DataBuilderService.finalRowCount = numberofrecords;
      return;
    }
    if (append != null && append == 2) {
      DataBuilderService.finalRowCount = numberofrecords;
      DataBuilderService.rec_cnt = records[0] + numberofrecords;
    } else {
      DataBuilderService.finalRowCount = numberofrecords;
      DataBuilderService.rec_cnt = numberofrecords;
    }
    return;
  }

  public static Long[] getexistingrecords(int task_id, int attempt_no, int tableid, String tablename) throws Exception {
    List<Map<String, Object>> result = null;
    Long[] records = new Long[2];
    try {
      result = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.fileloger,
          CDPDatalakeBuilder.jdbcLogger, task_id, attempt_no, 0, "Getting "
           + "attributes 1113 and 1116 for recording number of records.",
          ConstantParams.GETNUMBEROFRECORDS
          + tableid, null, 5150);

    } catch (Exception e) {
      e.printStackTrace();
      CDPDatalakeBuilder.jdbcLogger
          .info("Could not find the number of records for the"
       + " table "
              + tablename);
      CDPDatalakeBuilder.fileloger.info("Could not find the number of records"
       + " for the table "
              + tablename);
    }

    if (result == null || result.size() == 0) {
      System.out.println("Could not find the table " + tablename
      + " in metadatabase.");
      throw new Exception("Could not find the table id " + tablename
      + " in metadatabase");
    } else {
      if (result.size() > 1) {
        System.out.println("Found more than one tables with table id "
       + tableid);
        throw new Exception("Found more than one tables with table id "
       + tableid);
      }
      records[0] = result.get(0).get("bdi_attrib_875") != null ? (Long) result.get(0)
      .get("bdi_attrib_875") : null;
      records[1] = result.get(0).get("bdi_attrib_895") != null ? (Long) result.get(0)
      .get("bdi_attrib_895") : null;
      return records;
    }
  }

  public static Long getnumberofrecords(String filename) throws IOException {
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
      return (count == 0 && !empty) ? 1L : count;
    } finally {
      is.close();
    }
  }

  public static String getTable(int tableid, int task_id, int attempt_no) throws Exception {
    String filename;
    int dynamicpattern = 0;
    String dynamictablename = null;
    String name = null;
    List<Map<String, Object>> result = null;
    try {
      result = JsonToMapConveter.getQueryResult(CDPDatalakeBuilder.fileloger,
          CDPDatalakeBuilder.jdbcLogger, task_id, attempt_no, 0, "Getting "
          + "attributes 1113 and 1116 for recording number of records.",
          ConstantParams.GETTABLENAME
          + tableid, null, 5150);
    } catch (Exception e) {
      e.printStackTrace();
      CDPDatalakeBuilder.jdbcLogger.info("Could not find table name for id "
       + " " + tableid);
      CDPDatalakeBuilder.fileloger.info("Could not find the table name"
       + " for id " + tableid);
    }

    if (result == null || result.size() == 0) {
      System.out.println("Could not find the table name for id " + tableid + " in"
          + " metadatabase.");
      throw new Exception("Could not find the table name for id " + tableid
      + " in metadatabase");
    } else {
      if (result.size() > 1) {
        System.out.println("Found more than one tables with table id "
        + tableid);
        throw new Exception("Found more than one tables with table id "
        + tableid);
      }
      dynamicpattern = (result.get(0).get("bdi_attrib_8009") != null ? (int) result
      .get(0).get("bdi_attrib_8009") : 0);
      dynamictablename = (result.get(0).get("bdi_attrib_8010") != null ? (String) result
      .get(0).get("bdi_attrib_8010") : null);
      name = (result.get(0).get("bdi_attrib_8003") != null ? (String) result
      .get(0).get("bdi_attrib_8003") : null);
      if (dynamicpattern == 1
      && dynamictablename != null
      && !dynamictablename.isEmpty()) {
        filename = parsetablename(dynamictablename);
      } else if (name != null && !name.isEmpty()) {
        filename = name;
      } else {
        CDPDatalakeBuilder.fileloger.info("Could not parse the table"
        + " name for the table id " + tableid);
        CDPDatalakeBuilder.jdbcLogger.info("Could not parse the table name"
        + " for the table id " + tableid);
        throw new Exception("Could not parse the table name"
        + " for the "
                + "table id "
                + tableid);
      }
    }
    return filename;
  }

  public static String parsetablename(String namepattern) throws Exception {
    StringBuilder tableName = new StringBuilder();
    try {
      JSONArray jsonarray = new JSONArray(namepattern);
      for (int i = 0; i < jsonarray.length(); i++) {
        JSONObject obj = jsonarray.getJSONObject(i);
        String type = obj.getString("type");
        String value = obj.getString("value");
        String delim = obj.get("delimiter") != "null" ? obj.get("delimiter")
         .toString() : "";
        System.out.println(type);
        System.out.println(value);
        System.out.println(delim);
        // type like fixed text or date format
        if (type.equalsIgnoreCase("fixed text")) {
          // check if delimiter is also there.
          if (delim.equalsIgnoreCase("null")) {
            tableName.append(value);
          } else {
            tableName.append(value + delim);
          }
        } else if (type.equalsIgnoreCase("date format")) {
          // time to parse the date formate
          if (value.equals("DD")) {
            value = "dd";
          }
          DateFormat df = new SimpleDateFormat(value);
          Date dateobj = new Date();
          System.out.println(df.format(dateobj));

          if (delim.equalsIgnoreCase("null")) {
            tableName.append(df.format(dateobj));
          } else {
            tableName.append(df.format(dateobj) + delim);
          }
        }
      }
      if (tableName == null || tableName.toString().isEmpty()) {
        System.out.println("Could not parse the table name with the pattern "
        + namepattern);
        throw new Exception("Could not parse the table name with the pattern "
        + namepattern);
      }
    } catch (Exception e) {
      e.printStackTrace();
      CDPDatalakeBuilder.fileloger
      .info("Could not parse the table name with the pattern "
      + namepattern);
      CDPDatalakeBuilder.jdbcLogger
      .info("Could not parse the table name with the pattern "
      + namepattern);
      throw new Exception("Could not parse the table name with the pattern "
      + namepattern);
    }
    return tableName.toString();
  }

  public static String parsedelimiter(String file_delimiter) {
    switch (file_delimiter.toLowerCase()) {
    case "comma":
      file_delimiter = ",";
      break;
    case "tab":
      file_delimiter = "\t";
      break;
    case "pipe":
      file_delimiter = "\\|";
      break;
    case "tilde":
      file_delimiter = "~";
      break;
    case "ctra":
      file_delimiter = "\u0001";
      break;
    case "ctrb":
      file_delimiter = "\u0002";
      break;
    case "ctrc":
      file_delimiter = "\u0003";
      break;
    default:
      System.out.println("Could not parse the default delimiter path with "
       + file_delimiter + ", returning pipe");
      file_delimiter = "\\|";
      break;
    }

    return file_delimiter;
  }

  public static ArrayList<String> getcolumnsfile(Logger fileloger, Logger jdbcLogger, int task_id, int attempt_no, int bditableid)
      throws JsonProcessingException {
    ArrayList<String> columnNames = new ArrayList<>();
    fileloger.info("Getting columns which are not pii sensitive");
    jdbcLogger.info("Getting columns which are not pii sensitive");
    LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
    params.put(1, Integer.toString(bditableid));
    List<Map<String, Object>> rs1 = JsonToMapConveter.getQueryResult(jdbcLogger,
        fileloger, task_id, attempt_no, 0, "Getting columns name which are"
         + " not pii sensitive", ConstantParams.GETCOLUMNSNAMEFILE,
        params, 5150);
    int total_columns = rs1.size();
    if (total_columns == 0) {
      System.out.println("Could not find the non pii sensitive columns on"
         + " the table");
      fileloger.info("Could not find the non pii sensitive columns on the table");
      jdbcLogger.info("Could not find the non pii sensitive columns on the table");
    } else {
      for (Map<String, Object> result : rs1) {
        if (result.get("bdi_attrib_925") == null) {
          columnNames.add(result.get("bdi_attrib_911").toString());
        } else {
          columnNames.add(null);
        }
      }
    }
    return columnNames;
  }
  public static void reName(String  path,String fileName1) throws JsonProcessingException {
    File file = new File(path+ fileName1);
    File rename = new File(path+ fileName1 + ".done");
    boolean flag = file.renameTo(rename);
    if (flag)
      System.out.println("File Successfully Rename");
    else {
      System.out.println("Operation Failed");
      JsonToMapConveter.updateTaskDetails(
              CDPDatalakeBuilder.jdbcLogger, "fail",
              CDPDatalakeBuilder.task_id, "Ingestion",
              "Operation Failed", 5150);
      System.exit(1);
    }
  }
}
