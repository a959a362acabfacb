package pelvino;

/**
 * Lists the column data types the program distinguishes, each with a numeric code and a display
 * name, and maps database type names onto them. getColumnTypeFromText is the only lookup, and
 * isNumeric and isText group the constants for callers.
 */
public enum DBColumnType {
	CharFixed		(1, "CharFixed"),
	CharVariable	(2, "CharVariable"),
	DateAndTime     (3, "DateAndTime"),
	TypeInteger     (4, "Integer"),
	TypeLong        (5, "Long"),
	TypeFloat       (6, "Float"),
	TypeDouble      (7, "Double"),
	TypeMoney       (8, "Money"),
	TypeBLOB        (9, "BLOB"),
	TypeDate        (10, "Date"),
	Unknown        (99, "Unknown");

	private final int _numDBType;
	private final String _strDBType;
	private DBColumnType(int numDbType, String strDbType) {
		this._numDBType = numDbType;
		this._strDBType = strDbType;
	}
	/**
	 * Counts five types as numeric: integer, long, float, double and money; date, BLOB, text and
	 * Unknown are not.
	 */
	public boolean isNumeric() {
		if(this==TypeInteger) return true;
		if(this==TypeLong)    return true;
		if(this==TypeFloat)   return true;
		if(this==TypeDouble)  return true;
		if(this==TypeMoney)   return true;
		return false;
	}
	public int getDbType() {
		return this._numDBType;
	}
	/**
	 * Expects "type" or "type/subtype" and compares the first part without regard to case; "date"
	 * maps to DateAndTime rather than TypeDate, "numeric" to TypeFloat and "decimal" to TypeMoney.
	 * An ARRAY type is resolved by its subtype, so "ARRAY/_varchar" gives CharVariable; any name
	 * not matched gives Unknown.
	 */
	static public DBColumnType getColumnTypeFromText(String strColumnTypeBoth) {
		String strColumnType = UtilString.getDelimitedFieldAlways(strColumnTypeBoth,"/",1);
		if(strColumnType.equalsIgnoreCase("character"))    return CharFixed;
		if(strColumnType.equalsIgnoreCase("char"))         return CharFixed;

		if(strColumnType.equalsIgnoreCase("varchar"))        return CharVariable;
		if(strColumnType.equalsIgnoreCase("character varying")) return CharVariable;

		if(strColumnType.equalsIgnoreCase("timestamp without time zone"))      return DateAndTime;
		if(strColumnType.equalsIgnoreCase("datetime"))        return DateAndTime;
		if(strColumnType.equalsIgnoreCase("date"))            return DateAndTime;

		if(strColumnType.equalsIgnoreCase("integer"))         return TypeInteger;
		if(strColumnType.equalsIgnoreCase("int"))             return TypeInteger;
		if(strColumnType.equalsIgnoreCase("smallint"))        return TypeInteger;

		if(strColumnType.equalsIgnoreCase("bigint"))          return TypeLong;

		if(strColumnType.equalsIgnoreCase("numeric"))         return TypeFloat;
		if(strColumnType.equalsIgnoreCase("float"))           return TypeFloat;

		if(strColumnType.equalsIgnoreCase("double"))          return TypeDouble;

		if(strColumnType.equalsIgnoreCase("currency"))        return TypeMoney;
		if(strColumnType.equalsIgnoreCase("decimal"))         return TypeMoney;

		if(strColumnType.equalsIgnoreCase("blob"))            return TypeBLOB;


		String strSub        = UtilString.getDelimitedFieldAlways(strColumnTypeBoth,"/",2);
		if(strColumnType.equalsIgnoreCase("ARRAY")) {
			if(strSub.equalsIgnoreCase("_varchar")) return CharVariable;
			if(strSub.equalsIgnoreCase("_bytea"))   return TypeBLOB;
		}

		return Unknown;
	}
	/**
	 * Only the two character types count as text.
	 */
	public boolean isText() {
		if(this==CharFixed)      return true;
		if(this==CharVariable)   return true;
		return false;
	}
}
