/*
 * Holds one database table's name, its column descriptors and the DBMgr that runs its SQL, and
 * builds statements from the column values. cacheColumnInfo or addColumn fills the column list.
 * The value setters then fill columns by name or index, and getInsertSQLText and getUpdateSQLText
 * turn the filled columns into statement text. Row counts, deletes and variation lists go through
 * the same DBMgr. Failures come back as negative codes or null, and _strResponse keeps the
 * message, which getResponse returns.
 */
package pelvino;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBTable {
	private String _strTableName = "";
	/**
	 * Last error text. It is overwritten by each failing call and is not cleared when a later call
	 * succeeds, so it is only meaningful right after a failure code.
	 */
	private String _strResponse = "";
	/**
	 * Columns kept in the order they were added. The index setters and findColumnIndex use these
	 * positions, and the INSERT and UPDATE builders emit columns in this order.
	 */
	private List<DBColumn> _arrCol = new ArrayList<DBColumn>();
	/**
	 * Manager used by every SQL method. cacheColumnInfo queries through its own dbMgr argument but
	 * still calls showRowColumns on this one.
	 */
	private DBMgr _dbMgr;
	
	public DBTable(String strTableName, DBMgr dbMgr) {
		_strTableName = strTableName;
		_dbMgr = dbMgr;
	}
	
	/**
	 * Appends a column whose type is already resolved, with no validation, so it never returns
	 * null. A duplicate name is also added, and findColumn will then only ever find the first one.
	 */
	public DBColumn addColumn(String strName, DBColumnType dbType, int numSeq, int numLength, int numPrec, boolean isNullable, boolean isKey) {
		DBColumn col = new DBColumn(this, strName, dbType, numSeq, numLength, numPrec,isNullable,isKey);
		_arrCol.add(col);
		return col;
	}

	/**
	 * Prints each column to stdout and also returns all of them joined with CRLF.
	 */
	public String showColumns() {
		String strOut = "";
		for (DBColumn col : _arrCol) {
			System.out.println(col);
			strOut += col + "\r\n";
		}
		return strOut;
	}
	
	/**
	 * Rebuilds the column list from information_schema. The list is cleared first, so a failed
	 * query leaves the table with no columns. Returns the column count, -1 when the column query
	 * gives no result, or -3 when an exception occurs while reading.
	 */
	public int cacheColumnInfo(DBMgr dbMgr) {
		_arrCol.clear();
		String strSQLKey = "";
		// determine driver specific built-in tables
		String strSQL = 
			"SELECT * from information_schema.columns WHERE \"table_schema\" = '" + 
			dbMgr.getDbName() + "' AND \"table_name\" = '" + _strTableName + "';";
		// Postgres matches on table_catalog, orders by ordinal_position and is the only driver
		// that gets a key_column_usage query. For every other driver strSQLKey stays empty.
		if(dbMgr.getDbType() == DBDriverType.Postgres) {
			strSQL = 
				"SELECT * from information_schema.columns WHERE \"table_catalog\" = '" + 
				dbMgr.getDbName() + "' AND \"table_name\" = '" + _strTableName + 
				"'  ORDER BY \"" + "ordinal_position" + "\";";
			strSQLKey = "SELECT * from information_schema.key_column_usage WHERE \"table_catalog\" = '" +
				dbMgr.getDbName() + "' AND \"table_name\" = '" + _strTableName + 
				"'  ORDER BY \"" + "ordinal_position" + "\";";
		}
		// MySQL and SqlExpress both filter on TABLE_SCHEMA with the database name and request no
		// ordering.
		if(dbMgr.getDbType() == DBDriverType.MySQL) {
			strSQL = 
				"SELECT * from information_schema.columns WHERE TABLE_SCHEMA = '" + 
				dbMgr.getDbName() + "' AND TABLE_NAME = '" + _strTableName + "';";
		}
		if(dbMgr.getDbType() == DBDriverType.SqlExpress) {
			strSQL = 
				"SELECT * from information_schema.columns WHERE TABLE_SCHEMA = '" + 
				dbMgr.getDbName() + "' AND TABLE_NAME = '" + _strTableName + "';";
		}
		ResultSet rs = dbMgr.executeSQLCached(strSQL);
		if(rs == null) {
			_strResponse = dbMgr.getResponse();
			return -1;
		}
		try {
			// Rewinds the cursor to before the first row.
			rs.beforeFirst();
			int idxColumnName = rs.findColumn("column_name");
			int idxColumnType = rs.findColumn("data_type");
			int idxColumnSeq = rs.findColumn("ordinal_position");
			int idxColumnLength = rs.findColumn("character_maximum_length");
			int idxColumnPrec = rs.findColumn("numeric_scale");
			int idxColumnIsNullable = rs.findColumn("is_nullable");
			
			int idxColumnSubType = -1; // only read for non-MySQL drivers
			int idxColumnKey = -1; // key flag column only read for MySQL
			// Non-MySQL results supply a udt_name subtype. MySQL instead supplies COLUMN_KEY,
			// which marks primary keys directly.
			if(dbMgr.getDbType() != DBDriverType.MySQL) {
				idxColumnSubType = rs.findColumn("udt_name");
			}
			else {
				idxColumnKey = rs.findColumn("COLUMN_KEY");

			}
			while (rs.next()) {
				_dbMgr.showRowColumns(rs);
				String strColumnName = rs.getString(idxColumnName);
				String strColumnType = rs.getString(idxColumnType);
				String strColumnSubType = "";
				if(idxColumnSubType >= 0) {
					strColumnSubType = rs.getString(idxColumnSubType);
				}
				int colSeqNbr = UtilMisc.getIntAlways(rs.getString(idxColumnSeq));
				int colLength = UtilMisc.getIntAlways(rs.getString(idxColumnLength));
				int colPrec = UtilMisc.getIntAlways(rs.getString(idxColumnPrec));
				Boolean colIsNullable = UtilMisc.BoolFromString(rs.getString(idxColumnIsNullable));
				Boolean colIsKey = false;
				// The type text combines data_type and the subtype: on Postgres an integer column
				// gives "integer/int4", and on MySQL the subtype is empty, giving for example
				// "int/". The String overload returns null for an unrecognised type, so that row
				// is skipped and the message printed.
				DBColumn col = addColumn(strColumnName, strColumnType+"/"+strColumnSubType, colSeqNbr, colLength, colPrec,colIsNullable,colIsKey);
				if(col == null) {
					// error on type
					System.err.println(_strResponse);
				}
				else if (idxColumnKey >= 0) {
					String strKey = rs.getString(idxColumnKey);
					// A COLUMN_KEY starting with "PRI" flags the column as part of the primary
					// key.
					if(strKey.startsWith("PRI")) {
						col.setKey(true);
					}
				}
			}
			// additionally, extract and map all Primary Key Flags
			ResultSet rsKey = dbMgr.executeSQLCached(strSQLKey);
			if(rsKey != null) {
				rsKey.beforeFirst();
				idxColumnName = rsKey.findColumn("column_name");
				// there should be only 1:1 match
				while (rsKey.next()) {
					_dbMgr.showRowColumns(rsKey);
					String strColumnName = rsKey.getString(idxColumnName);
					DBColumn col = findColumn(strColumnName);
					if(col != null) {
						col.setKey(true);
					}
				}
			}
		}
		catch(Exception ex) {
			_strResponse = "Exception: " + ex.getMessage();
			return -3;
		}
		return getNumColumns();		
	}
	
	public int getNumColumns() {
		return (_arrCol.size());
	}
	
	/**
	 * Counts rows with COUNT(*). setExtractRowCount asks the manager to keep the count so that
	 * getRowCount can return it. Returns -1 when executeSQL reports fewer than 1.
	 */
	public long getNumRows() {
		String strSQCnt = "SELECT COUNT(*) FROM " + _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter() + ";";
		_dbMgr.setExtractRowCount(true);
		int ret = _dbMgr.executeSQL(strSQCnt);
		if (ret < 1) {
			_strResponse = "No Data returned: SQL=" + strSQCnt;
			return -1;
		}
		return(_dbMgr.getRowCount());
	}
	
	public String toString() {
		return ("Table=" + _strTableName + " " + getNumColumns() + " Columns");
	}
	
	public String getResponse() {
		return _strResponse;
	}
	
	/**
	 * Resolves the type text first. An Unknown type sets _strResponse and returns null without
	 * adding a column.
	 */
	public DBColumn addColumn(String strColName, String strColumnType, int numSeq, int colLength, int colPrec, boolean isNullable, boolean isKey) {
		DBColumnType colType = DBColumnType.getColumnTypeFromText(strColumnType);
		if (colType == DBColumnType.Unknown) {
			_strResponse = "Unknown DataType: " + strColumnType + " in Column: " + strColName;
			return null;
		}
		DBColumn col = new DBColumn(this, strColName, colType, numSeq, colLength, colPrec, isNullable, isKey);
		_arrCol.add(col);
		return col;
	}
	
	public String getTableName() {
		return (_strTableName);
	}

	/**
	 * Only columns with a filled value take part. Both loops walk _arrCol in the same order with
	 * the same skip rule, so names and values line up. For example, with a and b filled and c
	 * empty, the result is INSERT INTO t (a,b) VALUES ( va,vb); with delimiters added. The comma
	 * goes before every column after the first.
	 */
	public String getInsertSQLText() {
		String strSQL = "INSERT INTO " + _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter() + " (";
		int cntCol = 0;
		
		// columns to insert
		for (DBColumn col : _arrCol) {
			if(col.isValueFilled() == false) {
				continue;
			}
			cntCol++;
			if (cntCol > 1) {
				strSQL += ",";
			}
			strSQL += _dbMgr.getObjDelimiter() + col.getColumnName() + _dbMgr.getObjDelimiter() + "";
		}
		
		// value for columns being inserted
		strSQL += ") VALUES ( ";
		cntCol = 0;
		for (DBColumn col : _arrCol) {
			if(col.isValueFilled() == false) {
				continue;
			}
			cntCol++;
			if (cntCol > 1) {
				strSQL += ",";
			}
			strSQL += col.getColumnValue();
		}
		
		strSQL += ");";
		return strSQL;
	}
	
	// Handle Field/Values
	
	public int setColumnValueString(String strColName, String strVal) {
		
		// Name-based setters return -1 and set _strResponse when no column matches. Otherwise they
		// return whatever the FlexValue setter returns.
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setString(strVal));
	}
	/**
	 * Linear scan with case-sensitive equals that returns the first match, or null when there is
	 * none.
	 */
	public DBColumn findColumn(String strColName) {
		for(DBColumn col: _arrCol) {
			if(col.getColumnName().equals(strColName)) {
				return col;
			}
		}
		return null;
	}
	/**
	 * Same scan as findColumn, but returns the position in _arrCol, or -1.
	 */
	public int findColumnIndex(String strColName) {
		for (int idxCol = 0; idxCol < getNumColumns(); idxCol++) {
			DBColumn col = _arrCol.get(idxCol);
			if(col.getColumnName().equals(strColName)) {
				return idxCol;
			}
		}
		return -1;
	}
	public int setColumnValueDate(String strColName, Date date) {
		
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setDate(date));
	}
	public int setColumnValueInteger(String strColName, int valInt) {
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setInteger(valInt));
	}
	public int setColumnValueFloat(String strColName, float valFloat) {
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setFloat(valFloat));
	}
	public int setColumnValueDouble(String strColName, double valDouble) {
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setDouble(valDouble));
	}

	
	public int setColumnValueDate(int idxColumn, Date date) {
		
		// Index-based setters rely on getColumn's range check, so a bad index returns -1 instead
		// of throwing.
		DBColumn col = getColumn(idxColumn);
		if (col == null) {
			_strResponse = "Could not find Column#" + idxColumn;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setDate(date));
	}
	public int setColumnValueInteger(int idxColumn, int valInt) {
		
		DBColumn col = getColumn(idxColumn);
		if (col == null) {
			_strResponse = "Could not find Column#" + idxColumn;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setInteger(valInt));
	}
	public int setColumnValueFloat(int idxColumn, float valFloat) {
		
		DBColumn col = getColumn(idxColumn);
		if (col == null) {
			_strResponse = "Could not find Column#" + idxColumn;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setFloat(valFloat));
	}
	public int setColumnValueString(int idxColumn, String strVal) {
		
		DBColumn col = getColumn(idxColumn);
		if (col == null) {
			_strResponse = "Could not find Column#" + idxColumn;
			return -1;
		}
		
		FlexValue val = col.getValue();
		return (val.setString(strVal));
	}
	
	/**
	 * Returns null for a negative index or one at or past the column count.
	 */
	public DBColumn getColumn(int idxColumn) {
		if (idxColumn < 0 || idxColumn >= getNumColumns()) {
			return null;
		}
		return _arrCol.get(idxColumn);
	}

	/**
	 * Returns -1 when deletes are not permitted, 0 without running any SQL when the count is below
	 * 1, and a negative executeSQL result unchanged. Otherwise it returns the number of rows
	 * removed.
	 */
	public long deleteData(String strSQLFilter) {
		if (_dbMgr.isDeletePermitted() == false) {
			_strResponse = "Deleet operations are not permitted on this database!";
			return -1;
		}
		long numRec = getNumRows();
		if (numRec < 1) {
			return 0;
		}
		// The default TRUNCATE qualifies the table with the database name. Postgres truncates the
		// bare table with CASCADE, and SqlExpress uses TRUNCATE TABLE with no trailing semicolon.
		String strSQL = "TRUNCATE " + _dbMgr.getObjDelimiter() + _dbMgr.getDbName() + _dbMgr.getObjDelimiter() + "." + 
			_dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter() + ";";
		if (_dbMgr.getDbType() == DBDriverType.Postgres) {
			strSQL = "TRUNCATE " + _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter() + " CASCADE;";
		}
		if (_dbMgr.getDbType() == DBDriverType.SqlExpress) {
			strSQL = "TRUNCATE TABLE " + _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter();
		}
		boolean usedFilter = false;
		// A non-empty filter replaces any TRUNCATE with a DELETE that appends the filter text
		// verbatim.
		if (strSQLFilter != null && strSQLFilter.length() > 0) {
			strSQL = "DELETE FROM " + _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter() + " WHERE "
				+ strSQLFilter + ";";
			usedFilter = true;
		}
		int retSQL = _dbMgr.executeSQL(strSQL);
		if (retSQL < 0) {
			_strResponse = _dbMgr.getResponse();
			return retSQL;
		}
		// Without a filter, the count taken before deleting is reported. With one, the removed
		// rows are the difference between the counts, e.g. 10 before and 7 after returns 3.
		if (!usedFilter) {
			return numRec;
		}
		return numRec - getNumRows();
	}
	
	/**
	 * Checks only non-nullable columns and returns true when all of them are filled, including
	 * when none exist. Missing names are comma-joined, e.g. "Required Columns are missing:
	 * id,name", with the singular wording when only one is missing.
	 */
	public boolean isRequiredColumnFilled() {
		String strMissing = "";
		int cntMiss = 0;
		for(DBColumn col: _arrCol) {
			if( col.isNullable()) {
				continue;
			}
			else if( ! col.isValueFilled()) {
				if(strMissing.length() > 0) {
					strMissing += ",";
				}
				strMissing += col.getColumnName();
				cntMiss++;
				continue;
			}
			// passed validation
		}
		if(strMissing.length() < 1) {
			return true;
		}
		_strResponse = "Required Column is missing: " + strMissing;
		if(cntMiss > 1) {
			_strResponse = "Required Columns are missing: " + strMissing;
		}
		return false;
	}	
	
	/**
	 * The WHERE clause comes from the key columns, AND-joined. Null is returned if any key is
	 * unfilled or if the table has no key. The SET list holds the filled non-key columns,
	 * comma-joined, so unset columns are left unchanged in the database.
	 */
	public String getUpdateSQLText() {
		String strSQL = "UPDATE " + _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter() + " SET ";
		int cntCol = 0;
		String strSQLWhere = " WHERE ";
		
		// columns to key
		for (DBColumn col : _arrCol) {
			if(col.isKey() == false) {
				continue;
			}
			else if (col.isValueFilled() == false) {
				_strResponse = "UpdateSQL: Required key value missing: " + col.getColumnName();
				return null;
			}
			cntCol++;
			if (cntCol > 1) {
				strSQLWhere += " AND ";
			}
			strSQLWhere += _dbMgr.getObjDelimiter() + col.getColumnName() + _dbMgr.getObjDelimiter() + " = " + col.getColumnValue() + " ";
		}
		
		if (cntCol == 0) {
			_strResponse = "UpdateSQL: No key column defined for table: " + _strTableName;
			return null;
		}
		// columns to update
		cntCol = 0;
		for (DBColumn col : _arrCol) {
			if (col.isKey() == true || (col.isValueFilled() == false)) {
				continue;
			}
			cntCol++;
			if (cntCol > 1) {
				strSQL += ",";
			}
			strSQL += _dbMgr.getObjDelimiter() + col.getColumnName() + _dbMgr.getObjDelimiter() + " = " + col.getColumnValue() + " ";
		}
		strSQL += " " + strSQLWhere + ";";		
		return strSQL;
	}
	
	/**
	 * The filter is appended verbatim after WHERE. A null or empty filter selects the whole table.
	 */
	public String getQuerySQLText(String strFilter) {
		if (strFilter != null && strFilter.length() >= 1) {
			String strSQL = "SELECT * FROM " + _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter() + " WHERE "
				+ strFilter;
			return strSQL;
		}
		return "SELECT * FROM " + _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter();
	}

	public DBMgr getDbMgr() {
		return _dbMgr;
	}

	/**
	 * Passes the text to the column's setValueFromString, which converts it for the column's own
	 * type.
	 */
	public int setColumnValue(int idxColumn, String strVal) {
		
		DBColumn col = getColumn(idxColumn);
		if (col == null) {
			_strResponse = "Could not find Column#" + idxColumn;
			return -1;
		}
		
		return(col.setValueFromString(strVal));
	}

	public int setColumnValueLong(String strColumn, long valLong) {
		DBColumn col = findColumn(strColumn);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColumn;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setLong(valLong));
	}

	public int setColumnValueLong(int idxColumn, long valLong) {
		
		DBColumn col = getColumn(idxColumn);
		if (col == null) {
			_strResponse = "Could not find Column#" + idxColumn;
			return -1;
		}
		
		FlexValue val = col.getValue();
		return (val.setLong(valLong));
	}

	public int setColumnValueBLOB(String strColName, byte[] rawData) {
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return -1;
		}
		FlexValue val = col.getValue();
		return (val.setBLOB(rawData));
	}

	/**
	 * Empties every value, so that a following INSERT or UPDATE only includes columns set after
	 * this call.
	 */
	public void resetColumnValues() {
		for (DBColumn col : _arrCol) {
			col.emptyValue();
		}
	}
	
	// copy the values of the current row into the table columns by name; NULL empties the column
	public int setColumnsFromSet(ResultSet rs) {
		int cntCol = 0;
		try {
			// Result columns are matched by their label, not by position. Labels with no table
			// column are ignored, and cntCol counts only the non-null values assigned. The return
			// from setColumnValue is not checked.
			ResultSetMetaData meta = rs.getMetaData();
			int maxCol = meta.getColumnCount();
			for (int idxCol = 1; idxCol <= maxCol; idxCol++) {
				String strCol = rs.getString(idxCol);
				int idxTabCol = findColumnIndex(meta.getColumnLabel(idxCol));
				if (strCol == null && idxTabCol >= 0) {
					getColumn(idxTabCol).emptyValue();
				}
				else if (strCol != null && idxTabCol >= 0) {
					setColumnValue(idxTabCol, strCol);
					cntCol++;
				}
			}
			return cntCol;
		}
		catch (Exception ex) {
			_strResponse = "Exception: " + ex.getMessage();
			return -1;
		}		
	}

	public String getColumnString(String strColName) {
		
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return null;
		}
		FlexValue val = col.getValue();
		return (val.getValueText());
	}
	public FlexValue getColumnValue(String strColName) {
		
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return null;
		}
		FlexValue val = col.getValue();
		return (val);
	}

	// colName = name of column in table
	// strFilter_ = WHERE clause
	// addCounts = add basic counts of variations
	// arrVar = list to hold variations
	// Notes:
	// add ORDER BY and GROUP BY to force common output via Postgres and MySQL
	public int getVariations(String colName, boolean addCounts, String strFilter_, List<String> arrVar) {

		// The caller's list is cleared first, so on failure it is left empty.
		arrVar.clear();
		
		String strColSQL = _dbMgr.getObjDelimiter() + colName + _dbMgr.getObjDelimiter();
		
		// filter
		String strFilter = "";
		if (strFilter_ != null && strFilter_.length() > 0) {
			strFilter = " WHERE " + strFilter_ + " ";
		}
		// build query
		String strSQL = "SELECT " + strColSQL + ", COUNT(*) FROM "
			+ _dbMgr.getObjDelimiter() + _strTableName + _dbMgr.getObjDelimiter()
			+ strFilter + " GROUP BY " + strColSQL + " ORDER BY " + strColSQL;
		
		// For column state, the query is SELECT state, COUNT(*) FROM t GROUP BY state ORDER BY
		// state, with delimiters around the names. A null result returns -1003.
		ResultSet rs = _dbMgr.executeSQLCached(strSQL);
		if (rs == null) {
			_strResponse = "Could not obtain list of tables in database: SQL=" + strSQL;
			return -1003;
		}
		try {
			rs.beforeFirst();
			int idxColName = rs.findColumn(colName);
			// The count is read by position rather than by name, because its label differs between
			// drivers.
			int idxColCount = 2; // COUNT(*) is labelled "count" on Postgres
			while (rs.next()) {
				String strColName = rs.getString(idxColName);
				String strColCount = rs.getString(idxColCount);
				if(_dbMgr.getVerboseLevel() > 0) {
					System.out.println("Var: " + strColName + " Count=" + strColCount);
				}
				String strVar = strColName;
				// With addCounts each entry gets its count in brackets, e.g. "NY (12)"; otherwise
				// only the value is added.
				if(addCounts) {
					strVar += " (" + strColCount + ")";
				}
				arrVar.add(strVar);
			}
			rs.close();
		}
		catch (Exception ex) {
			_strResponse = "Exception: " + ex.getMessage();
			return -3;
		}
		return (arrVar.size());
	}

	public int getColumnInteger(String strColName) {
		
		// -999999999 is returned as the error sentinel when the column is not found. Otherwise the
		// FlexValue's integer is returned.
		int ERR = -999999999;
		
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return ERR;
		}
		FlexValue val = col.getValue();
		return (val.getInteger());
	}
	
	public double getColumnDouble(String strColName) {
		
		// Same sentinel as getColumnInteger, as a double.
		double ERR = -999999999.0;
		
		DBColumn col = findColumn(strColName);
		if (col == null) {
			_strResponse = "Could not find Column: " + strColName;
			return ERR;
		}
		FlexValue val = col.getValue();
		return (val.getDouble());
	}

	// determine if all primary keys are populated
	public boolean isPrimaryColumnFilled() {
		String strMissing = "";
		int cntMiss = 0;
		// Same pattern as isRequiredColumnFilled, but over key columns, so a table with no key
		// columns returns true.
		for(DBColumn col: _arrCol) {
			if( ! col.isKey()) {
				continue;
			}
			else if( ! col.isValueFilled()) {
				if(strMissing.length() > 0) {
					strMissing += ",";
				}
				strMissing += col.getColumnName();
				cntMiss++;
				continue;
			}
			// passed validation
		}
		if(strMissing.length() < 1) {
			return true;
		}
		_strResponse = "Required Primary Key Column is missing: " + strMissing;
		if(cntMiss > 1) {
			_strResponse = "Required Primary Key Columns are missing: " + strMissing;
		}
		return false;
	}
}
