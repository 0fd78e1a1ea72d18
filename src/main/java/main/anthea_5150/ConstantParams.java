/*
 * Holds the SQL text for a metadata database as string constants and small builder methods.
 * Constants containing ? are meant for prepared statements, with values bound in the order the
 * placeholders appear. Constants that end in "=" and every builder method take the id as text
 * joined straight onto the query. PULL_JSON is instead a format string with two slots. The JDBC
 * driver class names for MySQL, SQL Server, Hive and Amazon Hive are kept here too.
 */
package main.anthea_5150;


public class ConstantParams {
    /**
     * The CASE gives 1 when bdi_attrib_1771 and bdi_attrib_1772 are both 0 or t43.bdi_attrib_883
     * is 1, and 0 when it is 0. Otherwise it gives NULL, for example when there is no t43 row and
     * 1771 is 5. The raw t43.bdi_attrib_883 comes back as the eighth column under the same label,
     * so only column position tells it from the derived fifth column. The one ? is bound to
     * bdt.bdi_attrib_8000.
     */
    public static final String TABLE_NAME = "select bdt.bdi_attrib_8010, "
        + "bdt.bdi_attrib_8003,bdt.bdi_attrib_8011, t43.bdi_attrib_882, "
        + "case when (bdit.bdi_attrib_1771 =0 and bdit.bdi_attrib_1772 = 0)   "
        + "or t43.bdi_attrib_883 =1 then 1   "
        + "when  t43.bdi_attrib_883 =0 then 0  "
        + "end as bdi_attrib_883, t43.bdi_attrib_881,"
        + "t43.bdi_attrib_896,t43.bdi_attrib_883 from bdi_tbl_1161 as bdt"
        + "   INNER join bdi_tbl_1071   as bdit ON bdt.bdi_attrib_8000= bdit.bdi_attrib_1100"
        + "   LEFT JOIN bdi_tbl_1043 t43 on bdit.bdi_attrib_8000 = t43.bdi_attrib_8000 "
        + "WHERE bdt.bdi_attrib_8000=?";

    /**
     * The WHERE clause on t2 drops rows with no t2 match, so the left join returns only matched
     * rows.
     */
    protected static final String FIND_DBNAME = "SELECT bdi_attrib_224 from bdi_tbl_20 t1 left join bdi_tbl_71 t2 on t1.bdi_attrib_223 = t2.bdi_attrib_1767 where t2.bdi_attrib_1100 = ?";



    /**
     * Looks up by bdi_attrib_223 directly, with no join, and returns three columns where
     * FIND_DBNAME returns one.
     */
    protected static final String FIND_DBNAME_NEW = "SELECT bdi_attrib_224, bdi_attrib_295, bdi_attrib_296 from bdi_tbl_1020 where bdi_attrib_223 = ?";

    protected static final String MYSQL_JDBC_DRIVER = "com.mysql.jdbc.Driver";

    protected static final String MSSQL_JDBC_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    protected static final String HIVE_JDBC_DRIVER = "org.apache.hive.jdbc.HiveDriver";
    protected static final String AWS_HIVE_JDBC_DRIVER = "com.amazon.hive.jdbc41.HS2Driver";
    /**
     * The trailing "=" means the caller appends the id as text; there is no placeholder to bind.
     */
    protected static final String FIND_DATABASES = "SELECT bdi_attrib_1767 from bdi_tbl_1071 where bdi_attrib_1100=";

    /**
     * The first %s takes the column list and the second takes the id, so both go into the SQL
     * unquoted.
     */
    protected static final String PULL_JSON = "SELECT %s FROM bdi_tbl_1071 WHERE bdi_attrib_1100 = %s";

    protected static final String FIND_QUERY_TYPE = "SELECT bdi_attrib_224 from bdi_tbl_1020 t1 left join bdi_tbl_1071 t2 on t1.bdi_attrib_223 = t2.bdi_attrib_1767 where t2.bdi_attrib_1100 = ";

    /**
     * Has the same text as FIND_DBNAME.
     */
    protected static final String queryForConnection = "SELECT bdi_attrib_224 from bdi_tbl_20 t1 left join bdi_tbl_71 t2 on t1.bdi_attrib_223 = t2.bdi_attrib_1767 where t2.bdi_attrib_1100 = ?";
    protected static final String queryForConnectionnew = "SELECT bdi_attrib_224, bdi_attrib_295, bdi_attrib_296 from bdi_tbl_1020 where bdi_attrib_223=?";

    /**
     * Takes no parameter because the filter value is fixed in the text.
     */
    public static final String queryForHiveQueue = "SELECT bdi_attrib_516 from bdi_tbl_32 where bdi_attrib_511=5150";

    protected static final String queryForStageConnection = "SELECT bdi_attrib_238 from bdi_tbl_18 where bdi_attrib_1100 = ?";

    public static final String get_access_keys = "select bdi_attrib_224 from bdi_tbl_1020 where bdi_attrib_223 = ?";
    /**
     * The WHERE clause on a.bdi_attrib_173 = 2 removes unmatched rows, so this outer join returns
     * only matched rows. The text ends with a semicolon.
     */
    public static final String get_bucket =  "select b.bdi_attrib_215 from bdi_tbl_18 b left outer join bdi_tbl_19 a on a.bdi_attrib_170 = b.bdi_attrib_170 where a.bdi_attrib_173 = 2;";
    
    protected static final String FIND_INCREMENT_COLS = "select t71.bdi_attrib_1723, t71.bdi_attrib_1725, t49.bdi_attrib_8003 "
        + " from bdi_tbl_1071 t71 left join bdi_tbl_1161 t49 on t71.bdi_attrib_1100 = t49.bdi_attrib_8000 where t71.bdi_attrib_1100=?";

    /**
     * The int id is joined as digits, so 7 ends the query with "where t71.bdi_attrib_1100=7".
     */
    protected static String queryForTableStatusAndSqls(int bdidb_table_id) {
        return "select t71.bdi_attrib_1752, t71.bdi_attrib_1749, t71.bdi_attrib_1750, t71.bdi_attrib_1751, t49.bdi_attrib_8003 "
            + "from bdi_tbl_1071 t71 left join bdi_tbl_1161 t49 on t71.bdi_attrib_1100 = t49.bdi_attrib_8000 where t71.bdi_attrib_1100=" + bdidb_table_id ;
    }

    /**
     * For task 12 with isTaskSucceed false, this builds "update bdi_tbl_34 set
     * bdi_attrib_568=now(), bdi_attrib_569=25 where bdi_attrib_560=12"; when it is true, 100
     * replaces 25.
     */
    protected static String getQueryForUpdateTask(int task_id, boolean isTaskSucceed ) {
        return "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=" +
            (isTaskSucceed == true ? 100 : 25) 
            +" where bdi_attrib_560=" + task_id;
    }

    /**
     * The current bdi_attrib_1775 is read through a derived table, because MySQL rejects a plain
     * subquery on the table being updated. A NULL counter stays NULL after the +1.
     */
    protected static String updateBatchNo(int bdidbTableId) {
        return"update bdi_tbl_1071 as t1, "
            +" (SELECT bdi_attrib_1775 FROM bdi_tbl_1071 "
            +"where bdi_attrib_1100 = " + bdidbTableId + ") as t2 "
            +" set t1.bdi_attrib_1775= t2.bdi_attrib_1775+1 where t1.bdi_attrib_1100 = " + bdidbTableId;
    }





    //Need to update the rec count in db
    protected static String updateRecCount(Long rec_cnt, Long refresh_cnt, int bdidbTableId) {
        // Each Long is joined through string conversion, so a null value becomes the SQL keyword
        // NULL. rec_cnt 500, refresh_cnt 20 and id 3 give "set bdi_attrib_1113 =
        // 500,bdi_attrib_1116 = 20 where bdi_attrib_1100 = 3".
        return "update bdi_tbl_49 set bdi_attrib_1113 = " + rec_cnt + ",bdi_attrib_1116 = "+
            refresh_cnt + " where bdi_attrib_1100 = " + bdidbTableId;
    };

    /**
     * Stores the ingested count and stamps bdi_attrib_3003 with the database's NOW().
     */
    protected static String updateIngestionDetails(Long currRecordsIngested, int bdidbTableId){
        return "update bdi_tbl_1071  set bdi_attrib_3000 = " + currRecordsIngested + ", bdi_attrib_3003 = NOW() "
            + " where bdi_attrib_1100 = " + bdidbTableId;
    }

    /**
     * Reads the counter from the row of the first id and writes that value plus 1 into the row of
     * the second id. IFNULL turns a NULL counter into 1. If no row matches the first id, the
     * derived table is empty and no row is updated.
     */
    protected static String queryForActualRun(int bdidbTableId, int bdidbTableId1) {
        return "update bdi_tbl_1071 as t1, "
            +"(SELECT bdi_attrib_1779 FROM bdi_tbl_1071 where bdi_attrib_1100 = " + bdidbTableId + ") as t2 "
            +" set t1.bdi_attrib_1779= IFNULL(t2.bdi_attrib_1779, 0)+1  where t1.bdi_attrib_1100 = " +
            bdidbTableId1; 
    }
	
	
/**
 * Only rows whose bdi_attrib_3016 equals 1 come back, so an empty result means none is set.
 */
protected static final String FIND_OPERATOR_TYPE = "select bdi_attrib_3016 from bdi_tbl_72 where bdi_attrib_3016 = 1 AND bdi_attrib_1100 = ?";
/**
 * The NOT NULL checks on c drop rows where the outer joins found no c row, and the trailing "= "
 * takes the appended id.
 */
public static final String GET_COLUMNS = "select e.bdi_attrib_1364 ,c.bdi_attrib_910,c.bdi_attrib_1363,c.bdi_attrib_3016,c.bdi_attrib_3017,d.bdi_attrib_224" +
        " from bdi_tbl_49 a left outer join bdi_tbl_71 b on a.bdi_attrib_1100 = b.bdi_attrib_1100  " +
        "left outer join bdi_tbl_72 c on b.bdi_attrib_1100 = c.bdi_attrib_1100  " +
        "left outer join bdi_tbl_20 d on b.bdi_attrib_1767 = d.bdi_attrib_223 " +
        "left outer join bdi_tbl_57 e on c.bdi_attrib_1363 = e.bdi_attrib_1363 " +
        "where c.bdi_attrib_3016 is not null and c.bdi_attrib_3017 is not null and b.bdi_attrib_1100 = ";

    public static final String DatabasesNumber = "SELECT bdi_attrib_1767 from bdi_tbl_1071 where bdi_attrib_1100=?";
    /**
     * The text ends with a semicolon, unlike DatabasesNumber.
     */
    public static final String CheckDataAppend = "Select bdi_attrib_1729 from bdi_tbl_1071 where bdi_attrib_1100=?;";
    
    /* Flat File Ingestion */
    protected static final String GETCOLUMNSNAME = "select bdi_attrib_911 from bdi_tbl_1145 where bdi_attrib_925 is null and bdi_attrib_8000=" ;
    /**
     * The rows are sorted by bdi_attrib_920, so callers get the columns in that stored order.
     */
    protected static final String GETCOLUMNSNAMEFILE = "select bdi_attrib_911, bdi_attrib_925 from bdi_tbl_1145 where bdi_attrib_8000=? order by bdi_attrib_920";
    protected static final String GETNUMBEROFRECORDS = "select b.bdi_attrib_875, b.bdi_attrib_895 from bdi_tbl_1161 a left outer join bdi_tbl_1043 b "
        + "on a.bdi_attrib_8000 = b.bdi_attrib_8000 where a.bdi_attrib_8000=";
    protected static final String GETTABLENAME = "select bdi_attrib_8009, bdi_attrib_8010, bdi_attrib_8003 "
        + "from bdi_tbl_1161 where bdi_attrib_8000=" ;
    protected static final String GETFILEINFO = "select a.bdi_attrib_883, a.bdi_attrib_882 from bdi_tbl_1043 a join bdi_tbl_1161 b on a.bdi_attrib_8000 = b.bdi_attrib_8000 where a.bdi_attrib_8000 =";
    protected static final String CHECKTYPE = "select bdi_attrib_1729, bdi_attrib_1731, bdi_attrib_1725 from bdi_tbl_1071 where bdi_attrib_1100 =?";
    /**
     * The first ? is the new bdi_attrib_1726 value and the second is the id, in that binding
     * order.
     */
    protected static final String UPDATETIME = "update bdi_tbl_1071 set bdi_attrib_1726=? where  bdi_attrib_1100=?";
    /**
     * The first ? is the row count and the second is bdi_attrib_8000.
     */
    protected static final String UPDATEROWSCOUNT = "update bdi_tbl_1043 set bdi_attrib_875=? where  bdi_attrib_8000=?";
}
