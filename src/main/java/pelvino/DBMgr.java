package pelvino;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Data Transformer database manager. Abstract and simple access to an SQL database with
 * interface routines to return query and name-value pair data.
 */
public class DBMgr {
    // database error constants
    public static final int DB_ERR_INSERT_DUPL_KEY = -1001;
    /**
     * All error codes are negative, so callers test for failure with a result below zero.
     */
    public static final int DB_ERR_SQL = -1002;
    public static final int DB_ERR_SCHEMA = -1003;
    public static final int DB_ERR_DRIVER = -1004;
    public static final int DB_ERR_INSERT = -1005;
    public static final int DB_ERR_UPDATE = -1006;
    public static final int DB_ERR_CONN_CLOSED = -1007;
    // update return states
    public static final int DB_RET_UPD = 2;
    /**
     * The success states are positive, so they never clash with the error codes above.
     */
    public static final int DB_RET_ADD = 1;
    // delimit field separator
    public static final String DB_DEL = "|";
    // database constants
    public static final String DB_TABLE_NAME = "table_name";
    public static final String DB_COLUMN_NAME = "column_name";
    public static final String DB_COLUMN_DATATYPE = "data_type";
    public static final String DB_COLUMN_DATASUBTYPE = "udt_name";
    public static final String DB_COLUMN_SEQNBR = "ordinal_position";
    public static final String DB_COLUMN_LENGTH = "character_maximum_length";
    public static final String DB_COLUMN_PREC = "numeric_scale";
    public static final String DB_COLUMN_ISNULLABLE = "is_nullable";
    public static final String DB_COLUMN_KEY = "COLUMN_KEY";
    public static final String DB_DATE_FMT = "MM/dd/yyyy HH:mm:ss";
    public static final String DB_DAY_FMT = "MM/dd/yyyy";


    // supported drivers
    public static final String DB_DRV_POSTGRESQL = "org.postgresql.Driver";
    public static final String DB_DRV_MYSQL = "com.mysql.jdbc.Driver";
    public static final String DB_DRV_SQLEXPRESS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    /**
     * This is a package name, not a JDBC driver class, and it is never loaded through
     * Class.forName.
     */
    public static final String DB_DRV_MSACCESS = "com.healthmarketscience.jackcess";

    // special database field format: BYTEA
    public static final String PG_BINARY_PREFIX = "{\"\\\\x";

    /**
     * Main testing entry point
     *
     * @param args not used
     */
    public static void xmain(String args[]) {
        String strVal = convSingleQuoteSQL("O'Brian", true);
        strVal = convSingleQuoteSQL("O''Brian", false);

        DBMgr db = new DBMgr();

        String strPath = "M:/doc/Book/FinalBubble/Data/FB_Stats.mdb";
        db.connectToDatabase(strPath, "", "", "", DB_DRV_MSACCESS);
    }

    /**
     * Execute a test
     */
    @SuppressWarnings("unused")
    private void testQuery()
    {
        DBTable tab = findTable("LogFile");
        if (tab == null) {
            return;
        }
        DBColumn colDate = tab.findColumn("DateFrom");
        if (colDate == null) {
            return;
        }
        String strTestDT = "09/01/2013 20:44:54";
        tab.setColumnValueDate("DateFrom",UtilDateTime.getDateFromText(strTestDT,DB_DATE_FMT));
        String strFilter = colDate.getFilter(">");

        ResultSet rs = queryData(tab,strFilter);
        if (rs == null) {
            System.err.println("UpdateError: " + tab.getResponse());
            return;
        }

        System.out.println(getResponse());

        int cntRec = 0;
        try {
            ResultSetMetaData meta = rs.getMetaData();

            while (rs.next()) {
                cntRec++;

                String strRS = showRowColumns(rs);
                System.out.println("Record#" + cntRec + ": " + strRS);
            }
        }
        catch (Exception ex) {
            _strResponse = "Exception: " + ex.getMessage();
            return;
        }
        System.out.println("Found " + cntRec + " Records");
    }

    /**
     * Execute a MySQL test
     *
     * @return 0 on success, negative on failure
     */
    @SuppressWarnings("unused")
    private int runBenchmarkTest_MySQL() {
        DBBenchmark benchmark = new DBBenchmark();
        String strURLConnect = "jdbc:mysql://localhost/";
        benchmark.runBenchmark(strURLConnect,"test","root","",DB_DRV_MYSQL);
        System.out.println("MySQLTest: " + benchmark.getResponse());
        return (0);
    }

    /**
     * Execute a PostgreSQL test
     *
     * @return 0 on success, negative on failure
     */
    @SuppressWarnings("unused")
    private int runBenchmarktest_PostgreSQL() {
        DBBenchmark benchmark = new DBBenchmark();
        String strURLConnect = "jdbc:postgresql://localhost/";
        benchmark.runBenchmark(strURLConnect,"test","postgres","<db-password>",DB_DRV_POSTGRESQL);
        System.out.println("Test: " + benchmark.getResponse());
        return (0);
    }

    /**
     * Connect to a database.
     *
     * @param strURLConnect Connect URL
     * @param strDbName database name
     * @param strUsr user identifier
     * @param strPwd user password
     * @param strDriver database driver
     * @return positive on success, negative on failure
     */
    public int connectToDatabase(String strURLConnect, String strDbName, String strUsr, String strPwd, String strDriver) {
        // short circuit redundant connect operations
        if (_isConnected && _strDbConnect.equals(strURLConnect) &&
            _strDbName.equals(strDbName) &&
                _strDbUsr.equals(strUsr) &&
                _strDbPwd.equals(strPwd) &&
                _strDbDriver.equals(strDriver)) {
            return (0);
        }

        // The Access "driver" is the Jackcess package name, matched by prefix. The file is opened
        // directly, no JDBC connection is made and _connDB keeps its old value. Any exception
        // while opening or reading returns -2.
        if (strDriver.startsWith(DB_DRV_MSACCESS)) {
            Database db = null;
            try {
                //open the mdb file
                File tmpDB = new File(strURLConnect);
                db = DatabaseBuilder.open(tmpDB);
                Table table = db.getTable("Location");
                for(Row row : table) {
                    System.out.println("Column 'a' has value: " + row.get("LocID") + "," + row.get("LocDesc"));
                }
            }
            catch (Exception ex) {
                _strResponse = "ClassExecption: " + ex.getMessage();
                return (-2);
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception exClose) {
                    }
                }
            }
        }
        else {
            Properties prop = new Properties();
            if (strUsr == null) {
                strUsr = "";
            }
            prop.setProperty("user", strUsr);
            // Properties rejects a null value, so a missing password is sent as an empty one. It
            // is also stored that way below.
            if (strPwd == null) {
                strPwd = "";
            }
            prop.setProperty("password", strPwd);
            try {
                Class.forName(strDriver);

                String strURL = strURLConnect;
                if (strDbName != null && strDbName.length() > 0) {
                    strURL = strURLConnect + strDbName;
                }
                // With no user name the URL alone is used, so any credentials must be inside the
                // URL.
                if (strUsr == null || strUsr.length() < 1) {
                    _connDB = DriverManager.getConnection(strURL);
                }
                else {
                    _connDB = DriverManager.getConnection(strURL, prop);
                }
            } catch (SQLException ex) {
                _strResponse = "SQLExecption: " + ex.getMessage();
                return (-1);
            } catch (ClassNotFoundException ex) {
                _strResponse = "ClassExecption: " + ex.getMessage();
                return (-2);
            }
        }
        // Parameters are stored only after a successful connect. The short-circuit check above
        // compares against them, and reconnect replays them.
        _strDbConnect = strURLConnect;
        _strDbUsr = strUsr;
        _strDbPwd = strPwd;
        _strDbDriver = strDriver;
        _strDbName = strDbName;
        _isConnected = true;
        _isDeletePermitted = true;
        if (_verboseLevel > 0) {
            System.out.println(_strResponse);
        }
        _strDelimiter = "";
        if (strDriver.equalsIgnoreCase(DB_DRV_POSTGRESQL)) {
            _dbType = DBDriverType.Postgres;
            // Postgres folds unquoted identifiers to lower case, so object names are wrapped in
            // double quotes. The other database types use no delimiter.
            _strDelimiter = "\"";
            // This runs through executeSQL, which refuses to work unless _isConnected is true.
            // That is why the flag is set before this line.
            executeSQL("SET synchronous_commit TO OFF");
        }
        if (strDriver.equalsIgnoreCase(DB_DRV_MYSQL)) {
            _dbType = DBDriverType.MySQL;
        }
        if (strDriver.equalsIgnoreCase(DB_DRV_SQLEXPRESS)) {
            _dbType = DBDriverType.SqlExpress;
        }
        // Access is recognised only by an exact match here, but by prefix in the connect branch
        // above. A driver string that only starts with the package name opens the file and then
        // ends as an unknown type.
        if (strDriver.equalsIgnoreCase(DB_DRV_MSACCESS)) {
            _dbType = DBDriverType.MSAccess;
        }
        if (_dbType == DBDriverType.Unknown) {
            _strResponse = "Unknown database type: " + strDriver;
            return (DB_ERR_DRIVER);
        }
        // The return value is the table count from the schema cache, or its negative error. The
        // statements the schema scan opened are then released.
        int retTables = cacheDatabaseSchema();
        _strResponse = "Connected to: " + toString();
        releaseCachedResults();
        return (retTables);
    }

    /**
     * Bypass utility for a temporary data analysis
     *
     * @return 0 on success, negative on failure
     */
    private int testFailDist()
    {
        String strURLConnect = "jdbc:postgresql://localhost/";
        int retConn = connectToDatabase(strURLConnect,"DataTransform",
                "postgres","",DB_DRV_POSTGRESQL);
        if (retConn < 0) {
            return (retConn);
        }
        String strSQL6 = "SELECT " + "\"FailHour\"" + " FROM \"BurnTestFailure\" " +
                "where \"FailType\" not like 'Toggle%' " +
                "and \"BurnTestID\" not in ('0526401-20121021','0533002-20121212','0526401-20120927','24 hour burn-TRN0736001-1') " +
                "and \"FailCount\" = 2 " +
                "order by " + "\"FailHour\"";
        String strSQL7 = "SELECT " + "\"FailHour\",\"BurnTestID\",*" + " FROM \"BurnTestFailure\" " +
                "where \"FailType\" not like 'Toggle%' " +
                "and \"BurnTestID\" not in ('0526401-20121021','0533002-20121212','0526401-20120927','24 hour burn-TRN0736001-1') " +
                "and \"FailCount\" = 2 " +
                "order by " + "\"BurnTestID\",\"FailHour\"";
        String strSQL = strSQL7;

        UtilStatsList statFailures = new UtilStatsList();
        statFailures.reset();
        final int SLOT_DUR_MIN = 60;
        final String BT_OUT_ROOT = "/opt/dt/";

        // 1440 minutes in 60-minute slots gives 25 slots, labelled "1" to "25", starting at
        // minutes 0 through 1440.
        int maxSlot = 1 + (24*60)/SLOT_DUR_MIN;
        for (int idxSlot = 0; idxSlot < maxSlot; idxSlot++) {
            int minStart = idxSlot * SLOT_DUR_MIN;
            int slotHr = (1+(minStart)/60);
            String strID = (slotHr) + "";
            if (idxSlot == (maxSlot-1)) {
                strID = (slotHr) + "";
            }
            statFailures.addItem(idxSlot,minStart,strID);
        }
        PreparedStatement pst = null;
        try {
            pst = _connDB.prepareStatement(strSQL);
            pst.execute();

            boolean uniqueBurntestID = true; // count each BurnTestID only once
            ResultSet rs = pst.getResultSet();
            int cntRec = 0, cntStat = 0;
            String strLastBurnID = "";

            while (rs.next()) {
                cntRec++;
                float fVal = rs.getFloat(1);
                String strRS = showRowColumns(rs);
                String strBurnID = rs.getString(2);
                // Rows are ordered by BurnTestID and then FailHour. Skipping repeats of the
                // previous ID therefore counts only the earliest failure of each ID.
                if (uniqueBurntestID && strBurnID.equals(strLastBurnID)) {
                    System.out.println("SKIP : " + strRS);
                    continue;
                }
                strLastBurnID = strBurnID;
                System.out.println("COUNT: " + strRS);
                // FailHour is in hours, so 2.5 gives 9000 seconds, which falls in slot 2.
                int logDeltaSec = (int) (fVal*3600.0f);
                int timeSlot = logDeltaSec / (SLOT_DUR_MIN*60);
                statFailures.incrItem(timeSlot);
                cntStat++;
            }
            System.out.println("Found " + cntRec + " Records, Stats=" + cntStat);
            String strOutPath = BT_OUT_ROOT + "bt_stats_db.txt";
            System.out.println("Stats: " + strOutPath);
            statFailures.showPercentStats(strOutPath);

            return (0);
        }
        catch (SQLException ex) {
            System.err.println("SQL Error: " + ex.getMessage() + " SQL=" + strSQL);
            return (-3);
        }
    }

    /**
     * Get the text response of the last operation on the database
     *
     * @return returns text response string, may be empty
     */
    public String getResponse() {
        return (_strResponse);
    }

    /**
     * Convert a text string into an SQL value format based on the column definition type.
     *
     * @param strVal Text string value
     * @param strColDef Column definition string
     * @return Returns SQL value string
     */
    public String convValueToSQL(String strVal, String strColDef) {
        // An empty strColDef throws here. Only the first letter of the definition selects the
        // format, and any other letter yields an empty string.
        int cType = strColDef.charAt(0);
        String strOut = "";

        switch (cType) {
        case 'D':
            // Only digits, ':', '/' and spaces survive. When the split gives exactly two parts
            // they are swapped, so "HH:mm:ss MM/dd/yyyy" becomes "'MM/dd/yyyy HH:mm:ss'", and
            // either order is swapped.
            strOut = UtilString.filterText(strVal,"0123456789:/ ").trim();
            List<String> arrDT = new ArrayList<String>();
            int maxDT = UtilString.convertStringToArray(strOut,' ',arrDT);
            if (maxDT == 2) {
                strOut = arrDT.get(1).trim() + " " + arrDT.get(0).trim();
            }
            strOut = "'" + strOut.trim() + "'";
            break;
        case 'N':
            // Only digits, sign and point are kept, with no quotes, so "$1,234.50" gives 1234.50.
            // Input with no such characters gives an empty string.
            strOut = UtilString.filterText(strVal,"0123456789+-.").trim();
            break;
        case 'T':
            strOut = "'" + quoteTextSQL(strVal) + "'";
            break;
        default:
            break;
        }
        return strOut;
    }

    /**
     * Escape a text value for use inside a single quoted SQL literal
     *
     * @param strVal Text string value
     * @return Returns escaped text string
     */
    String quoteTextSQL(String strVal) {
        // A null value becomes an empty literal. Only for MySQL are backslashes doubled before the
        // quotes, because MySQL string literals treat a backslash as an escape by default. Other
        // database types keep backslashes as they are.
        String strOut = (strVal == null) ? "" : strVal;
        if (_dbType == DBDriverType.MySQL) {
            strOut = strOut.replace("\\", "\\\\");
        }
        return convSingleQuoteSQL(strOut, true);
    }

    /**
     * Show columns from the current record of result set
     *
     * @param rs result set
     * @return returns display string
     */
    public String showRowColumns(ResultSet rs) {
        String strOut;
        int maxCol, idxCol;

        strOut = "";
        try {
            ResultSetMetaData meta = rs.getMetaData();
            maxCol = meta.getColumnCount();
            // Every value is followed by "|", including the last, and SQL NULL prints as "null",
            // so a row looks like "a|null|3|".
            for (idxCol = 1; idxCol <= maxCol; idxCol++) {
                String strCol1 = rs.getString(idxCol);
                strOut += strCol1 + DB_DEL;
            }
        }
        catch (Exception ex) {
            _strResponse = "Exception: " + ex.getMessage();
            return (null);
        }
        return (strOut);
    }

    /**
     * Execute an SQL statement on the database
     *
     * @param strSQL SQL query string
     * @return returns count of rows returned, negative on error
     */
    public int executeSQL(String strSQL) {
        if (!_isConnected) {
            _strResponse = "runSQL: Not connected yet!";
            return (-1);
        }
        int cntRows = 0;

        try {
            // Only one statement is current at a time. The previous statement is closed before the
            // next is prepared, and closing it also ends the result set that getRS handed out
            // earlier.
            if (_currPS != null) {
                _currPS.close();
            }
            _currPS = null;
            _currPS = _connDB.prepareStatement(strSQL);
            _currPS.execute();
            if (_currRS != null) {
                _currRS.close();
            }
            _currRS = _currPS.getResultSet();

            // Counting reads the whole result set, so the set left in _currRS is already past its
            // last row. A statement with no result set, such as INSERT or UPDATE, returns 0 rather
            // than an update count.
            if (_currRS != null && _countSqlRows) {
                while (_currRS.next()) {
                    // Only the first column of the first row is taken, and the flag then clears
                    // itself. So setExtractRowCount(true) applies to one query, for example a
                    // SELECT COUNT(*). No value is taken while _countSqlRows is false.
                    if (_extractRowCount) {
                        _sqlRowCount = _currRS.getLong(1);
                        _extractRowCount = false;
                    }
                    cntRows++;
                }
            }
        } catch (SQLException ex) {
            _strResponse = "runSQL: SQL Error: " + ex.getMessage() + " SQL=" + strSQL;
            // special case key string post-process house-keeping for duplicate key
            if (_dbType == DBDriverType.Postgres) {
                String strErrDesc = ex.getMessage();
                if (strErrDesc.indexOf("violates unique constraint \"") >= 0) {
                    return(DB_ERR_INSERT_DUPL_KEY);
                }
            }
            // special case key string post-process house-keeping for duplicate key
            if (_dbType == DBDriverType.MySQL) {
                String strErrDesc = ex.getMessage();
                if (strErrDesc.indexOf("Duplicate entry '") >= 0) {
                    return(DB_ERR_INSERT_DUPL_KEY);
                }
                if (strErrDesc.indexOf("No operations allowed after connection closed") >= 0) {
                    return(DB_ERR_CONN_CLOSED); // connection dropped, require reconnect
                }
            }
            return (DB_ERR_SQL);
        }
        return (cntRows);
    }

    /**
     * Post-process resources from the SQL statement execution.
     */
    public void freeDBResource() {
        try {
            if (_currPS != null) {
                _currPS.close();
            }
            _currPS = null;

            if (_currRS != null) {
                _currRS.close();
            }
            _currRS = null;
        } catch (Exception ex) {
            _strResponse = "SQL Error: " + ex.getMessage();
        }
    }

    /**
     * Execute a query on the database (SELECT) with caching enabled: No auto-close on post-execute
     *
     * @param strSQL SQL query string
     * @return Returns ResultSet of the query operation or NULL on error
     */
    public ResultSet executeSQLCached(String strSQL) {
        if (!_isConnected || _connDB == null) {
            _strResponse = "runSQL: Database is not connected!";
            return (null);
        }
        PreparedStatement currPS = null;
        try {
            // A scroll-insensitive result set is needed so cacheDatabaseSchema can call
            // beforeFirst. The statement and result set stay open in _arrPS and _arrRS until
            // releaseCachedResults. A statement without a result set returns null, the same as an
            // error.
            currPS = _connDB.prepareStatement(strSQL,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            currPS.execute();
            ResultSet currRS = currPS.getResultSet();

            _arrPS.add(currPS);
            _arrRS.add(currRS);
            _strResponse = "executeSQL: Retrieved SQL=" + strSQL;
            return (currRS);
        } catch (SQLException ex) {
            _strResponse = "executeSQL: Error: " + ex.getMessage() + " SQL=" + strSQL;
            if (currPS != null) {
                try {
                    currPS.close();
                } catch (SQLException exClose) {
                }
            }
            return (null);
        }
    }

    /**
     * Get the number of cached tables for this database
     *
     * @return returns count of tables stored in cache
     */
    public int getNumTables() {
        return (_arrTable.size());
    }

    /**
     * Get the table object based on index
     *
     * @param idx index
     * @return returns null on error
     */
    public DBTable getTable(int idx) {
        // An index outside 0..getNumTables()-1 returns null.
        if (idx < 0 || idx >= getNumTables()) {
            return (null);
        }
        return (_arrTable.get(idx));
    }

    /**
     * Cache database schema information
     *
     * @return Returns number of tables found
     */
    public int cacheDatabaseSchema() {
        // The list is cleared first so a repeated call or a reconnect does not duplicate tables.
        // Unknown and Access types fall back to the first query.
        _arrTable.clear();

        String strSQL = "SELECT * from information_schema.tables " +
            "WHERE \"table_schema\" = 'public';";
        if (_dbType == DBDriverType.MySQL) {
            // In MySQL the schema is the database name, so the query filters by it, quoted as a
            // text literal.
            strSQL = "SELECT * from information_schema.tables " +
                    "WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = '" +
                    quoteTextSQL(_strDbName) + "';";
        }
        if (_dbType == DBDriverType.Postgres) {
            strSQL = "SELECT * from information_schema.tables " +
                "WHERE \"table_schema\" = 'public';";
        }
        if (_dbType == DBDriverType.SqlExpress) {
            strSQL = "SELECT * from information_schema.tables " +
                    "WHERE \"table_schema\" = 'dbo';";
        }

        ResultSet rs = executeSQLCached(strSQL);
        if (rs == null) {
            _strResponse = "Could not obtain list of tables in database: SQL=" +
                strSQL;
            return(DB_ERR_SCHEMA);
        }
        try {
            rs.beforeFirst();
            int idxTablename = rs.findColumn(DB_TABLE_NAME);
            while (rs.next()) {
                String strTableName = rs.getString(idxTablename);
                if (_verboseLevel > 0) {
                    System.out.println("Table: " + strTableName);
                }
                int retTab = cacheTableInfo(strTableName);
                // The scan stops at the first table that fails and keeps the tables cached so far.
                // That failing table is counted as well, because cacheTableInfo adds it anyway.
                if (retTab < 0) {
                    return (-4);
                }
            }
            rs.close();
        } catch (Exception ex) {
            _strResponse = "Exception: " + ex.getMessage();
            return (-3);
        }
        return (getNumTables());
    }

    /**
     * Cache information of a specific table
     *
     * @param strTableName table to cache
     * @return Returns number of columns found in the table or negative on error
     */
    public int cacheTableInfo(String strTableName) {
        DBTable tab = new DBTable(strTableName,this);
        int retCol = tab.cacheColumnInfo(this);
        if (retCol < 0) {
            _strResponse = tab.getResponse();
        }
        // The table is added even when column caching failed, so the error code and the table
        // count can both reflect it.
        _arrTable.add(tab);
        return (retCol);
    }

    /**
     * Find a table in the table list
     *
     * @param strTableName table name
     * @return Returns NULL on error
     */
    public DBTable findTable(String strTableName) {
        for (DBTable tab : _arrTable) {
            // Names match ignoring case, and the first match wins. _strResponse is set only when
            // no table matches.
            if (tab.getTableName().equalsIgnoreCase(strTableName)) {
                return (tab);
            }
        }
        _strResponse = "Table " + strTableName + " not found!";
        return(null);
    }

    /**
     * Get a SQL friendly database Date/Time string from a java Date object
     *
     * @param date java Date/Time object
     * @return SQL friend Date/Time string
     */
    public static String getSQLDateTxt(Date date) {
        String strDT = "'" + UtilDateTime.getDateText(date, DB_DATE_FMT) + "'";
        return(strDT);
    }

    /**
     * Get a SQL friendly database Date/Time string range from a java Date object.
     *
     * @param dateRef Reference date/time object
     * @return SQL friend Date/Time format string
     */
    public static String getSQLDayRangeTxt(Date dateRef) {
        String strDay = UtilDateTime.getDateText(dateRef, DB_DAY_FMT);
        // This gives "'MM/dd/yyyy 00:00:00' AND 'MM/dd/yyyy 23:59:59'" for the day of dateRef,
        // meant to follow BETWEEN.
        String stRDTRange = "'" + strDay + " 00:00:00' AND " + "'" +
            strDay + " 23:59:59'";
        return(stRDTRange);
    }

    /**
     * Get a text field from the current row of the result set
     *
     * @param rs result set
     * @param strColumnName text column name
     * @return Returns text value or null on error
     */
    public static String getColumnTextFromRS(ResultSet rs, String strColumnName) {
        int idxCol = -1;

        try {
            // Any error, including an unknown column name, returns null, which looks the same as a
            // SQL NULL value.
            idxCol = rs.findColumn(strColumnName);
            String strVal = rs.getString(idxCol);
            return(strVal);
        }
        catch (Exception ex) {
            return (null);
        }
    }

    /**
     * Get a date field from the table
     *
     * @param rs result set
     * @param strColumnName text column name
     * @return Returns Date value or null on error
     */
    public static Date getColumnDateFromRS(ResultSet rs, String strColumnName) {
        int idxCol = -1;

        try {
            idxCol = rs.findColumn(strColumnName);
            // A Timestamp is a Date, so the time of day is kept.
            Date dateVal = rs.getTimestamp(idxCol);
            return(dateVal);
        }
        catch (Exception ex) {
            return (null);
        }
    }

    /**
     * Get connection reference
     *
     * @return returns connection or null if none
     */
    public Connection getConnDB() {
        return _connDB;
    }

    /**
     * Get database name
     *
     * @return Returns database name
     */
    public String getDbName() {
        return _strDbName;
    }

    /**
     * Get database type
     *
     * @return returns type or unknown if not found
     */
    public DBDriverType getDbType() {
        return _dbType;
    }

    /**
     * Get connection information
     */
    @Override
    public String toString() {
        return("Database=" + _strDbName + " Tables=" + getNumTables() +
            " Type=" + _dbType + " Connect=" + _strDbConnect + "  Driver=" +
            _strDbDriver);
    }

    /**
     * Database administration support: insert data into table
     *
     * @param tab destination table
     * @return Returns error code upon completion of operation
     */
    public int insertData(DBTable tab) {
        if (!tab.isRequiredColumnFilled()) {
            _strResponse = tab.getResponse();
            return (DB_ERR_INSERT);
        }
        String strInsertSQL = tab.getInsertSQLText();
        int retInsert = executeSQL(strInsertSQL);
        // Only the reference is dropped. The result set is closed with its statement on the next
        // executeSQL, freeDBResource or releaseCachedResults.
        _currRS = null;

        if (retInsert < 0) {
            System.err.println("INSERT Error: Table=" + tab.getTableName() +
                    " Err=" + retInsert + " Msg=" + _strResponse + " SQL=" +
                    strInsertSQL);
            if (retInsert == DB_ERR_INSERT_DUPL_KEY) {
                return(retInsert); // Duplicate key, good indicator
            }
            // A dropped connection is retried exactly once, after reconnect. The retry reuses the
            // SQL text built earlier, because reconnect rebuilds the table cache with new DBTable
            // objects. A duplicate key is returned as is, and the column values are kept on
            // failure so the caller can inspect them.
            if (retInsert == DB_ERR_CONN_CLOSED) {
                reconnect();
                retInsert = executeSQL(strInsertSQL);
                if (retInsert >= 0) {
                    return(retInsert); // recovery was successful
                }
            }
            return (DB_ERR_INSERT);
        }
        // Column values are cleared only after a successful insert.
        tab.resetColumnValues(); // clear storage values by default
        return (retInsert);
    }

    /**
     * Database administration support: insert data into table, or update on duplicate key
     *
     * @param tab destination table
     * @return Returns DB_RET_ADD, DB_RET_UPD or error code upon completion of operation
     */
    public int insertDataOrUpdate(DBTable tab) {
        if (!tab.isRequiredColumnFilled()) {
            _strResponse = tab.getResponse();
            return (DB_ERR_INSERT);
        }

        String strInsertSQL = tab.getInsertSQLText();
        int retInsert = executeSQL(strInsertSQL);
        _currRS = null;

        if (retInsert < 0) {
            // Only a duplicate key leads to the UPDATE. A dropped connection is not retried here,
            // and a failed update is still reported as DB_ERR_INSERT.
            if (retInsert == DB_ERR_INSERT_DUPL_KEY) {
                String strUpdateSQL = tab.getUpdateSQLText();
                retInsert = executeSQL(strUpdateSQL);
                if (retInsert < 0) {
                    System.err.println("UPDATE Error: Table=" + tab.getTableName() +
                            " Err=" + retInsert + " Msg=" + _strResponse + " SQL=" +
                            strUpdateSQL);
                    return (DB_ERR_INSERT);
                }
                retInsert = DB_RET_UPD;
            }
            else {
                System.err.println("INSERT Error: Table=" + tab.getTableName() +
                        " Err=" + retInsert + " Msg=" + _strResponse + " SQL=" +
                        strInsertSQL);
                return (DB_ERR_INSERT);
            }
        }
        else {
            // Callers get DB_RET_ADD (1) or DB_RET_UPD (2) instead of a row count.
            retInsert = DB_RET_ADD;
        }
        tab.resetColumnValues(); // clear storage values by default
        return (retInsert);
    }

    /**
     * Get object delimiter
     *
     * @return returns delimiter
     */
    public String getObjDelimiter() {
        return (_strDelimiter);
    }

    /**
     * Get latest ResultSet
     *
     * @return returns result set
     */
    public ResultSet getRS() {
        return _currRS;
    }

    /**
     * Test a Microsoft SQL Server connection and query.
     */
    private static void testMicroSoftSQLWaterWall() {
        String strURLConnect = "jdbc:sqlserver://dbhost.example\\dbinstance;database=sampledb;user=dbuser;password=<db-password>";


        Connection conn = null;
        try
        {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            conn = DriverManager.getConnection(strURLConnect);
        }
        // Handle any errors that may have occurred.
        catch (SQLException ex) {
            System.err.println("SQLEx: " + ex.getMessage());
        }
        catch (java.lang.ClassNotFoundException ex) {
            System.err.println("ClassEx: " + ex.getMessage());
        }

        System.out.println("Connected to: " + conn + " " + strURLConnect);

        ResultSet rs = null;
        PreparedStatement pst = null;

        String sql = "SELECT * FROM Inventory";
        try {
            pst = conn.prepareStatement(sql);
            pst.execute();
            ResultSet set = pst.getResultSet();
            System.out.println("Retrieved " + set);
        }
        catch (SQLException ex) {
            System.err.println("SQLEx: " + ex.getMessage());
        }
    }

    /**
     * Return delete operation permission
     *
     * @return returns true or false flag
     */
    public boolean isDeletePermitted() {
        return(_isDeletePermitted);
    }

    /**
     * Manage query result cache: release
     *
     * @return returns number of query resources released
     */
    public int releaseCachedResults() {
        int cntRelease = 0;

        // Result sets are closed before their statements. Close errors are ignored and not
        // counted, so the return value counts successful closes of cached resources only, not the
        // current statement.
        for (ResultSet rs : _arrRS) {
            try {
                rs.close();
                rs = null;
                cntRelease++;
            }
            catch (SQLException ex) {
            }
          }
        _arrRS.clear();

        for (PreparedStatement ps : _arrPS) {
                try {
                    ps.close();
                    ps = null;
                    cntRelease++;
                }
                catch (SQLException ex) {
                }
        }
        _arrPS.clear();

        try {
            if (_currPS != null) {
                _currPS.close();
            }
            _currPS = null;

            if (_currRS != null) {
                _currRS.close();
            }
            _currRS = null;
        } catch (Exception ex) {
        }
        return(cntRelease);
    }

    /**
     * Once set, row count will be extracted from next database query.
     *
     * @param onOff switch on/off
     */
    public void setExtractRowCount(boolean onOff) {
        _extractRowCount = onOff;
    }

    /**
     * Get previously extracted row count
     *
     * @return returns SQL row count
     */
    public long getRowCount() {
        return _sqlRowCount;
    }

    /**
     * Execute a MS-SQL test
     *
     * @return 0 on success, negative on failure
     */
    @SuppressWarnings("unused")
    private int runBenchmarkTest_SqlExpress() {
        String strURLConnect = "jdbc:sqlserver://localhost:1433;integratedSecurity=true;user=dbuser;password=<db-password>;";

        DBBenchmark benchmark = new DBBenchmark();
        int ret = benchmark.runBenchmark(strURLConnect,"","","",DB_DRV_SQLEXPRESS);
        System.out.println("Test: " + benchmark.getResponse());
        return (ret);
    }

    /**
     * Test try to insert data
     */
    private void testInsert() {
        DBTable tab = findTable("LogFile");
        if (tab == null) {
            return;
        }
        tab.setColumnValueString("Path",
            "2015_02/raw/dvt/curly/2015_02_01_20_44_54.mlhtmp");
        tab.setColumnValueString("LogType", "MLH");
        tab.setColumnValueDate("DateFrom",
            UtilDateTime.getDateFromText("02/01/2015 20:44:54", DB_DATE_FMT));
        tab.setColumnValueDate("DateTo",
            UtilDateTime.getDateFromText("02/01/2015 21:44:54", DB_DATE_FMT));
        tab.setColumnValueInteger("LineCount", 1234);
        tab.setColumnValueInteger("Version", 2);
        tab.setColumnValueString("SourceID", "testuser");
        int idxGroup = tab.findColumnIndex("Group");
        tab.setColumnValueString(idxGroup, "dvt");

        int retInsert = insertData(tab);
        if (retInsert < 0) {
            System.err.println("InsertError: " + tab.getResponse());
            return;
        }
    }

    /**
     * Test try to update data
     */
    private void testUpdate() {
        DBTable tab = findTable("LogFile");
        if (tab == null) {
            return;
        }
        tab.setColumnValueString("Path",
            "2015_02/raw/dvt/curly/2015_02_01_20_44_54.mlhtmp");
        tab.setColumnValueString("LogType", "MLH");
        tab.setColumnValueDate("DateFrom",
            UtilDateTime.getDateFromText("02/01/2015 20:44:54", DB_DATE_FMT));
        tab.setColumnValueDate("DateTo",
            UtilDateTime.getDateFromText("02/01/2015 21:44:54", DB_DATE_FMT));
        tab.setColumnValueInteger("LineCount", 1234);
        tab.setColumnValueInteger("Version", 2);
        tab.setColumnValueString("SourceID", "testuser");
        int idxGroup = tab.findColumnIndex("Group");
        tab.setColumnValueString(idxGroup, "dvt");

        int retInsert = updateData(tab);
        if (retInsert < 0) {
            System.err.println("UpdateError: " + tab.getResponse());
            return;
        }
    }

    /**
     * Database administration support: update data in the table
     *
     * @param tab destination table
     * @return Returns non negative on success, DB_ERR_UPDATE on error
     */
    public int updateData(DBTable tab) {
        // A row can only be addressed when its primary columns are filled. On this failure
        // _strResponse is left unchanged, and values are not reset after an update.
        if (!tab.isPrimaryColumnFilled()) {
            return (DB_ERR_UPDATE);
        }

        String strUpdateSQL = tab.getUpdateSQLText();
        int retUpdate = executeSQL(strUpdateSQL);
        _currRS = null;

        if (retUpdate < 0) {
            System.err.println("UPDATE Error: Table=" + tab.getTableName() +
                    " Err=" + retUpdate + " Msg=" + _strResponse + " SQL=" +
                    strUpdateSQL);
            return (DB_ERR_UPDATE);
        }
        return (retUpdate);
    }

    /**
     * Database administration support: query data from the table
     *
     * @param tab destination table
     * @param strFilter SQL query filter parameter string
     * @return Returns result set handle on success, null otherwise
     */
    public ResultSet queryData(DBTable tab, String strFilter) {
        String strSQL = tab.getQuerySQLText(strFilter);
        ResultSet rs = executeSQLCached(strSQL);
        if (rs == null) {
            System.err.println("QUERY Error: Table=" + tab.getTableName() +
                    " Msg=" + _strResponse + " SQL=" + strSQL );
            return (null);
        }
        _strResponse = "Query success SQL=" + strSQL;
        return (rs);
    }

    /**
     * Database administration support: delete data from specified table
     *
     * @param tab destination table
     * @param strSQLFilter SQL where filter string
     * @return Returns non negative count of rows deleted or negative on error
     */
    public long deleteData(DBTable tab, String strSQLFilter) {
        // connectToDatabase sets this flag to true on every connect. The filter is passed on
        // unchanged, including null.
        if (!isDeletePermitted()) {
            _strResponse = "Delete operations are not permitted on this database!";
            return (-1);
        }
        return (tab.deleteData(strSQLFilter));
    }

    /**
     * Test delete data from specified table
     */
    @SuppressWarnings("unused")
    private void testDelete() {
        String strTable = "buckets";
        DBTable tab = findTable(strTable);
        if (tab == null) {
            _strResponse = "Table " + strTable + " not found";
            return;
        }
        DBColumn colID = tab.findColumn("bucket_id");
        if (colID == null) {
            _strResponse = "Column not found";
            return;
        }
        colID.setValueFromString("B0000000000000000000000000000016");
        tab.setColumnValueString("bucket_id","B0000000000000000000000000000016");
        String strFilter = colID.getFilter("=");
        strFilter = "bucket_id = 'B0000000000000000000000000000016'";
        long retDelete = deleteData(tab, strFilter);
        _strResponse = " Delete ret=" + retDelete + " Msg=";
        // delete all
        retDelete = deleteData(tab, null);
    }

    /**
     * Run tests on database file stream
     */
    @SuppressWarnings("unused")
    private void testFileStream() {
        DBFileStream fs = new DBFileStream();
        long retAdd = fs.add(this,"C:\\Tmp\\Pic50k.jpg");
        System.out.println(fs.getResponse());

        fs.getFileStreamInfo(this,fs.getUUID());
        System.out.println(fs.getResponse());

        fs.restoreFile(this,fs.getUUID(),"C:\\Tmp\\Pic50k_Copy.jpg");
        System.out.println(fs.getResponse());

        retAdd = fs.add(this,"C:\\Windows\\System32/shell32.dll");
        System.out.println(fs.getResponse());

        fs.restoreBytes(this,fs.getUUID());
        System.out.println(fs.getResponse());
    }

    /**
     * Convert an array of bytes into a database compatible byte stream string
     *
     * @param _bytes byte array
     * @return SQL formatted string of bytes
     */
    public String getSQLBytes(byte[] _bytes) {
        String strSQL = "{ ";
        byte valByte;
        int maxBytes;

        maxBytes = _bytes.length;
        for (int idxByte = 0; idxByte < maxBytes; idxByte++) {
            valByte = _bytes[idxByte];
            // Each byte becomes three octal digits. For a negative byte, %o adds 256 first, so 10
            // gives "012" and -1 gives "377", and the full output for those two bytes is "{
            // \\012\\377 }".
            String strByte = String.format("%03o", valByte);
            strSQL += "\\\\" + strByte;
        }
        strSQL += " }";
        return (strSQL);
    }

    /**
     * Convert a SQL formatted string including byte format back a byte array
     *
     * @param strVal SQL formatted byte string
     * @return returns an array of bytes (binary value)
     */
    public byte[] getBytesFromSQL(String strVal) {
        // Lowercasing makes the prefix and hex digits match in any case. This reads only the hex
        // form, not the octal form written by getSQLBytes. A null strVal throws, and text without
        // the prefix returns null.
        strVal = strVal.toLowerCase();
        if (!strVal.startsWith(PG_BINARY_PREFIX)) {
            return (null);
        }

        // The prefix and exactly one trailing character are stripped. Everything between them is
        // handed to the hex parser as is.
        int idxEnd = strVal.length() - 1;
        String strHex = strVal.substring(PG_BINARY_PREFIX.length(), idxEnd);
        byte[] bytes = UtilMisc.getBytesFromHexText(strHex);
        return (bytes);
    }

    /**
     * Show the entire database schema
     */
    public void showSchema() {
        System.out.println(this);
        int maxTable = getNumTables();
        for (int idxTable = 0; idxTable < maxTable; idxTable++) {
            DBTable tab = getTable(idxTable);
            System.out.println("Table#" + (1+idxTable) + " " + tab);

            int maxCol = tab.getNumColumns();
            for (int idxCol = 0; idxCol < maxCol; idxCol++) {
                DBColumn col = tab.getColumn(idxCol);
                System.out.println("    Col#" + (1+idxCol) + " " + col);
            }
        }
    }

    /**
     * Is database connected (online)
     *
     * @return returns database online state
     */
    public boolean isConnected() {
        return (_isConnected);
    }

    /**
     * Get current verbose level (higher = more)
     *
     * @return returns verbose level setting
     */
    public int getVerboseLevel() {
        return (_verboseLevel);
    }

    /**
     * Convert all occurrences of SQL single quote into doubles.
     *
     * @param strVal source text string
     * @param bDouble To double or un-double quoting
     * @return Returns SQL compatible string
     */
    public static String convSingleQuoteSQL(String strVal, boolean bDouble) {
        // A null strVal throws here, and text with no quote comes back unchanged. With bDouble
        // true every quote is doubled, so "a'b" becomes "a''b". With bDouble false a quote is
        // dropped when the source character before it is also a quote, so "a''b" becomes "a'b" and
        // "a'''b" also becomes "a'b".
        int idx = strVal.indexOf('\'');
        if (idx < 0) {
            return(strVal);
        }
        int max = strVal.length();

        String strOut = "";
        for (idx = 0; idx < max; idx++) {
            char cChar = strVal.charAt(idx);
            if (cChar == '\'') {
                if (!bDouble) {
                    // At index 0 there is no previous character, so a space stands in and a
                    // leading quote is always kept.
                    char cCharPrev = (idx > 0) ? strVal.charAt(idx-1) : ' ';
                    if (cCharPrev == '\'') {
                        continue; //skip duplicate
                    }
                }
                else {
                    strOut += cChar; //double
                }
            }
            strOut += cChar; // single
        }
        return(strOut);
    }

    /**
     * Drop the database connections and try to recreate them
     *
     * @return Returns table count or error on failure
     */
    private int reconnect() {
        System.err.println("Reconnecting ...");

        // Cached statements belong to the old connection, so they are released before
        // reconnecting.
        if (_isConnected) {
            releaseCachedResults();
            _isConnected = false;
        }

        String strURLConnect = _strDbConnect;
        String strUsr = _strDbUsr;
        String strPwd = _strDbPwd;
        String strDriver = _strDbDriver;
        String strDbName = _strDbName;

        // The stored parameters are cleared after copying them, and restored below if the connect
        // fails.
        _strDbConnect = "";
        _strDbUsr = "";
        _strDbPwd = "";
        _strDbDriver = "";
        _strDbName = "";

        int retConn = connectToDatabase(strURLConnect, strDbName, strUsr, strPwd, strDriver);
        if (!_isConnected) {
            _strDbConnect = strURLConnect;
            _strDbUsr = strUsr;
            _strDbPwd = strPwd;
            _strDbDriver = strDriver;
            _strDbName = strDbName;
        }
        return (retConn);
    }

    /**
     * Load columns from the current record of result set
     *
     * @param rs result set
     * @param arrCol Output destination list of column strings
     * @return returns column count on success, negative on error
     */
    public int loadColumns(ResultSet rs, List<String> arrCol) {
        String strOut;
        int maxCol, idxCol;

        strOut = "";
        try {
            ResultSetMetaData meta = rs.getMetaData();
            // The list is cleared only after metadata is read. If a later read fails, the list may
            // hold only some columns. SQL NULL values are added as null.
            arrCol.clear();
            maxCol = meta.getColumnCount();
            for (idxCol = 1; idxCol <= maxCol; idxCol++) {
                String strCol1 = rs.getString(idxCol);
                arrCol.add(strCol1);
            }
        }
        catch (Exception ex) {
            _strResponse = "Exception: " + ex.getMessage();
            return (-1);
        }
        return (arrCol.size());
    }

    /**
     * This stays null until a JDBC connect succeeds, and an Access connect never sets it.
     */
    private Connection _connDB = (Connection) null;

    private String _strResponse = "";
    private String _strDbConnect = "";
    private String _strDbUsr = "";
    private String _strDbPwd = "";
    private String _strDbName = "";
    private String _strDbDriver = "";
    private boolean _isConnected = false;
    private List<DBTable> _arrTable = new ArrayList<DBTable>();
    private List<PreparedStatement> _arrPS = new ArrayList<PreparedStatement>();
    private List<ResultSet> _arrRS = new ArrayList<ResultSet>();
    private boolean _countSqlRows = true; // always count returned rows from SQL query
    private boolean _extractRowCount = false; // extract row count from next SQL query
    private long _sqlRowCount = 0; // current SQL row count
    private boolean _isDeletePermitted = true;

    /**
     * Only connectToDatabase changes this, and it drives the SQL dialect, quoting and error
     * mapping.
     */
    private DBDriverType _dbType = DBDriverType.Unknown;
    private ResultSet _currRS = null;
    private PreparedStatement _currPS = null;
    private int _verboseLevel = 0;
    private String _strDelimiter = "";
}
