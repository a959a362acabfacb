/*
 * Describes one table column: its name, type, position, length, precision, nullability and key
 * flag, and holds its current value in a FlexValue bound to the column. The owning DBTable
 * supplies the DBMgr, whose object delimiter quotes the column name in filters. Value reads and
 * writes pass straight through to that FlexValue.
 */
package pelvino;

public class DBColumn {
	private String _strColumnName  = "";
	private DBColumnType _dbType        = DBColumnType.Unknown;
	private int _numSeq         = 0;
	private int _numLength      = 0;
	private int _numPrec        = 0;
	private boolean _isNullable = true;
	private boolean _isKey      = false;

	private FlexValue _val = null;
	private DBTable   _dbTab;

	public DBColumn(DBTable dbTab, String strName, DBColumnType dbType, int numSeq, int numLength, int numPrec, boolean isNullable, boolean isKey) {
		_dbTab          = dbTab;

		_strColumnName  = strName;
		_dbType         = dbType;
		_numSeq         = numSeq;
		_numLength      = numLength;
		_numPrec        = numPrec;
		_isNullable     = isNullable;
		_isKey          = isKey;
		
		// The value object is created last and given this column, so it can see the type set just
		// above.
		_val = new FlexValue(this);
	}
	@Override
	public String toString() {
		return "Name="+_strColumnName+": Val="+_val+", Type="+_dbType+", Seq="+_numSeq+", Length="+_numLength+"."+_numPrec+" NULL="+_isNullable+" Key="+_isKey;
	}
	public FlexValue getValue() { 
		return _val;
	}
	public boolean isValueFilled() {
		return _val.isFilled();
	}
	public String getColumnName() {
		return this._strColumnName;
	}
	public String getColumnValue() {
		return _val.getValueSQLText();
	}
	public void setKey(boolean onOff) {
		this._isKey = onOff;
	}
	public boolean isNullable() {
		return this._isNullable;
	}
	boolean isKey() {
		return this._isKey;
	}
	/**
	 * Builds a condition such as "<delim>id<delim> = <value SQL text> " from the current value;
	 * the trailing space lets callers append more clauses directly.
	 */
	public String getFilter(String strOperand) {
		DBMgr db = this._dbTab.getDbMgr();
		String strSQL = db.getObjDelimiter()+""+this.getColumnName()+db.getObjDelimiter()+" "+strOperand+" "+this.getColumnValue()+" ";
		return strSQL;
	}
	public int setValueFromString(String strVal) {
		return this._val.setValueFromString(strVal);
	}
	public void emptyValue() {
		this._val.emptyValue();
	}
	public DBColumnType getColumnType() {
		return this._dbType;
	}
	public DBMgr getDBMgr() {
		return this._dbTab.getDbMgr();
	}
}
