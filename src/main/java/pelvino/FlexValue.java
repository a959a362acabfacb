/*
 * Holds one database column value in typed slots (string, int, long, float, double, date and byte
 * array), and _dbType picks which slot is current. The setters write their own slot and mark the
 * value filled. A value with no column starts as Unknown, and the first typed setter gives it a
 * type. setValueFromString parses text into the slot for that type. The numeric getters cast
 * between numeric slots and parse the display text for other types. getValueSQLText renders an SQL
 * literal, and getValueText renders display text.
 */
package pelvino;

import java.util.Date;

public class FlexValue {
	// Constants
	public static final String FLEX_VAL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final int FLEX_VAL_INT_NONVALUE = -999999999;
	public static final double FLEX_VAL_DOUBLE_NONVALUE = -999999999.00;

	// Value data
	private String _valString = "";
	/**
	 * Only the slot that _dbType picks holds the current value; the other slots keep whatever was
	 * last written to them, or the defaults that emptyValue resets.
	 */
	private int _valInteger = 0;
	private long _valLong = 0;
	private float _valFloat = (float) 0.0;
	private double _valDouble = 0.0;
	private Date _valDate = null;
	private byte[] _valBLOB = null;

	/**
	 * The string, date and BLOB setters set this only for a non-null argument; the primitive
	 * setters always set it.
	 */
	private boolean _isValueFilled = false;
	/**
	 * Once this leaves Unknown no setter changes it, so setInteger(5) followed by setDouble(2.5)
	 * keeps TypeInteger and getDouble returns 5.0.
	 */
	private DBColumnType _dbType = DBColumnType.Unknown;

	/**
	 * The column's manager does the text quoting and BLOB conversion, and toString adds the type
	 * label only when a column is present.
	 */
	private DBColumn _dbCol = null;		// Original creation column; null when not associated with a table

	
	// Constructor
	// -----------------------------------------------
	public FlexValue() {
		// The type stays Unknown, so the first typed setter called fixes it.
		emptyValue();
	}

	public FlexValue(DBColumn dbCol) {
		emptyValue();

		// The column's type is fixed here, so setValueFromString parses into this type and the
		// setters cannot change it.
		_dbType = dbCol.getColumnType();
		_dbCol = dbCol;
	}

	// Methods > Set Value
	// -----------------------------------------------
	public int setInteger(int val) {
		// Each setter returns 0, which setValueFromString hands back to its own caller.
		_valInteger = val;
		_isValueFilled = true;
		if ( _dbType == DBColumnType.Unknown )
			_dbType = DBColumnType.TypeInteger;
		return 0;
	}
	public int setFloat(float val) {
		_valFloat = val;
		_isValueFilled = true;
		if ( _dbType == DBColumnType.Unknown )
			_dbType = DBColumnType.TypeFloat;
		return 0;
	}
	public int setDouble(double val) {
		_valDouble = val;
		_isValueFilled = true;
		if ( _dbType == DBColumnType.Unknown )
			_dbType = DBColumnType.TypeDouble;
		return 0;
	}
	public int setString(String val) {
		_valString = val;
		// A null string leaves the value empty; getValueText checks the flag first, so it still
		// returns "".
		_isValueFilled = _valString != null;
		if ( _dbType == DBColumnType.Unknown )
			_dbType = DBColumnType.CharVariable;
		return 0;
	}
	public int setDate(Date val) {
		_valDate = val;
		_isValueFilled = _valDate != null;
		if ( _dbType == DBColumnType.Unknown )
			_dbType = DBColumnType.TypeDate;
		return 0;
	}
	
	public boolean isValueFilled() {
		return _isValueFilled;
	}

	
	// Methods > Reset all values to their defaults; the type is kept
	// -----------------------------------------------
	public void emptyValue() {
		// _dbType and _dbCol are not touched, so a refilled value keeps the same column type.
		_valString = "";
		_valInteger = 0;
		_valLong = 0;
		_valFloat = (float) 0.0;
		_valDouble = 0.0;
		_valDate = null;
		_valBLOB = null;
		_isValueFilled = false;
	}

	
	// Methods > Utility
	// -----------------------------------------------
	public String toString() {
		// The initial "Set" is always replaced: an empty value shows "Empty" and a filled one
		// shows its display text.
		String strSet = "Set";
		if (!_isValueFilled)
			strSet = "Empty";
		else
			strSet = getValueText();
		// A value with no column prints only the text; a column value adds a Value: prefix and its
		// type.
		if ( _dbCol == null )
			return strSet;
		
		return "Value:" + strSet + "(Type=" + _dbType + ")";
	}

	/**
	 * An empty value gives "". Text is quoted after its single quotes (and on MySQL its backslashes) are escaped. Float and
	 * double keep their full precision. Money keeps two decimals.
	 */
	public String getValueSQLText() {
		if (!_isValueFilled)
			return "";
		
		if ( _dbType == DBColumnType.CharVariable || _dbType == DBColumnType.CharFixed ) {
			// Without a column the shared DBMgr helper escapes the quotes; with one, the column's
			// own manager does it.
			String strVal = (_dbCol == null) ? DBMgr.convSingleQuoteSQL(_valString, true) : _dbCol.getDBMgr().quoteTextSQL(_valString);
			return "'" + strVal + "'";
		}
		else if ( _dbType == DBColumnType.TypeInteger )
			return String.format("%d",_valInteger);
		else if ( _dbType == DBColumnType.TypeLong )
			return String.format("%d",_valLong);
		else if ( _dbType == DBColumnType.TypeFloat)
			return String.valueOf(_valFloat);
		else if ( _dbType == DBColumnType.TypeDouble )
			return String.valueOf(_valDouble);
		else if ( _dbType == DBColumnType.TypeMoney)
			return String.format("%.2f",_valDouble);
		else if ( _dbType == DBColumnType.DateAndTime || _dbType == DBColumnType.TypeDate) {
			// Dates use the same pattern that setValueFromString parses with.
			return "'" + UtilDateTime.getDateText(_valDate, FLEX_VAL_DATE_FORMAT ) + "'";
		}
		else if ( _dbType == DBColumnType.TypeBLOB)
			return "'" + _dbCol.getDBMgr().getSQLBytes(_valBLOB) + "'";
		else {
			// Reached for Unknown or any type that has no branch; with assertions off the caller
			// gets null. A BLOB also needs a column, because its manager is read through _dbCol.
			assert false;
			return null;
		}
	}

	// -----------------------------------------------
	public boolean isFilled() {
		return _isValueFilled;
	}

	/**
	 * Parses text into the slot for the current type and returns the setter's 0, or -12 when no
	 * branch matches the type.
	 */
	public int setValueFromString(String strVal) {
		
		// If this is text, then just set it & return
		if ( _dbType.isText() ) {
			return setString(strVal);
		}
		
		// Else convert to all sorts of numerics
		else if ( _dbType.isNumeric() ) {
			if ( _dbType == DBColumnType.TypeInteger ) {
				// Integer and long parse straight to their own width; every other numeric type is
				// read as a double first.
				int intVal = UtilMisc.getIntAlways(strVal);
				return setInteger( intVal );
			}
			else if ( _dbType == DBColumnType.TypeLong ) {
				long longVal = UtilMisc.getLongAlways(strVal);
				return setLong( longVal );
			}
			// Money is stored in the double slot, and a numeric type with no branch of its own
			// falls back to the float slot.
			double numVal = UtilMisc.getDoubleAlways(strVal);
			if ( _dbType == DBColumnType.TypeDouble )
				return setDouble( numVal );
			else if ( _dbType == DBColumnType.TypeFloat )
				return setFloat( (float)numVal );
			else if ( _dbType == DBColumnType.TypeMoney )
				return setDouble(numVal);
			else
				return setFloat((float)numVal);
		}
		
		else if ( _dbType == DBColumnType.DateAndTime || _dbType == DBColumnType.TypeDate) {
			// Create a date & format it as a string
			UtilDateTime dtConv = new UtilDateTime(strVal);
			// The text is normalised through UtilDateTime and then parsed back with
			// FLEX_VAL_DATE_FORMAT, so format 23 must yield that pattern for the parse to match. A
			// null date leaves the value empty through setDate.
			strVal = dtConv.getTxt(23);
			// Convert String to Date object
			Date date = UtilDateTime.getDateFromText(strVal, FLEX_VAL_DATE_FORMAT);
			return setDate(date);
		}

		else if ( _dbType == DBColumnType.TypeBLOB ) {
			// Convert hexbytes to binary
			byte[] valBLOB = _dbCol.getDBMgr().getBytesFromSQL(strVal);
			// The bytes come from the column's manager, so this branch needs a value created with
			// a column.
			return setBLOB(valBLOB);
		}

		else {
			assert false;		// unknown data type
			return -12;
		}
		
	}

	public int setLong(long val) {
		_valLong = val;
		_isValueFilled = true;
		if ( _dbType == DBColumnType.Unknown )
			_dbType = DBColumnType.TypeLong;
		return 0;
	}

	/**
	 * Unlike the other setters this leaves _dbType untouched, so a value with no column stays
	 * Unknown and both text methods reach their fallback.
	 */
	public int setBLOB(byte[] rawData) {
		_valBLOB = rawData;
		_isValueFilled = _valBLOB != null;
		return 0;
	}

	
	// -----------------------------------------------
	public String getValueText() {
		// Double text here keeps five decimals, unlike the SQL form, so 2.5 becomes 2.50000.
		if (!_isValueFilled)
			return "";

		// Float text uses %g, six significant digits, so 1234.5678f gives 1234.57.
		if ( _dbType == DBColumnType.CharVariable || _dbType == DBColumnType.CharFixed )
			return _valString;
		else if ( _dbType == DBColumnType.TypeInteger )
			return String.format("%d",_valInteger);
		else if ( _dbType == DBColumnType.TypeLong )
			return String.format("%d",_valLong);
		else if ( _dbType == DBColumnType.TypeFloat )
			return String.format("%g",_valFloat);
		else if ( _dbType == DBColumnType.TypeDouble )
			return String.format("%.5f",_valDouble);
		else if ( _dbType == DBColumnType.TypeMoney )
			return String.format("%.2f",_valDouble);
		else if ( _dbType == DBColumnType.DateAndTime || _dbType == DBColumnType.TypeDate)
			return UtilDateTime.getDateText(_valDate, FLEX_VAL_DATE_FORMAT );
		else if ( _dbType == DBColumnType.TypeBLOB ) {
			// BLOBs have no display text; with assertions off the result is null.
			assert false;
			return null;
		}
		else {
			assert false;
			return null;
		}
	}

	public Date getDate() { return _valDate; }
	public byte[] getBLOB() { return _valBLOB; }

	/**
	 * Numeric types are cast from their slot; text and dates go through getValueText and are
	 * parsed, so text "2345.43" gives 2345.43f.
	 */
	public float getFloat() {
		if ( _dbType == DBColumnType.TypeFloat )
			return _valFloat;
		else if ( _dbType == DBColumnType.TypeDouble )
			return (float)_valDouble;
		else if ( _dbType == DBColumnType.TypeInteger )
			return (float)_valInteger;
		else if ( _dbType == DBColumnType.TypeLong )
			return (float)_valLong;
		else if ( _dbType == DBColumnType.TypeMoney)
			return (float)_valDouble;
		
		// e.g., converting text "2345.43" or blob to a float
		String strVal = getValueText();
		return (float)UtilMisc.getDoubleAlways(strVal);
	}

	/**
	 * A float widens exactly, so 0.1f reads back as about 0.10000000149, not 0.1.
	 */
	public double getDouble() {
		if ( _dbType == DBColumnType.TypeDouble )
			return _valDouble;
		else if ( _dbType == DBColumnType.TypeInteger )
			return (double)_valInteger;
		else if ( _dbType == DBColumnType.TypeLong )
			return (double)_valLong;
		else if ( _dbType == DBColumnType.TypeFloat )
			return (double)_valFloat;
		else if ( _dbType == DBColumnType.TypeMoney)
			return _valDouble;
		
		// e.g., converting text "2345.43" or blob to a double
		String strVal = getValueText();
		return UtilMisc.getDoubleAlways(strVal);
	}

	/**
	 * Casts from double or float drop the fraction toward zero, so 2.9 gives 2 and -2.9 gives -2;
	 * a long outside the int range keeps only its low 32 bits.
	 */
	public int getInteger() {
		
		if ( _dbType == DBColumnType.TypeInteger )
			return _valInteger;
		else if ( _dbType == DBColumnType.TypeLong )
			return (int)_valLong;
		else if ( _dbType == DBColumnType.TypeDouble )
			return (int)_valDouble;
		else if ( _dbType == DBColumnType.TypeFloat )
			return (int)_valFloat;
		else if ( _dbType == DBColumnType.TypeMoney)
			return (int)_valDouble;
		
		// e.g., converting text "2345" or blob to an integer
		String strVal = getValueText();
		return UtilMisc.getIntAlways(strVal);
	}

	/**
	 * An int widens exactly, and a double beyond the long range clamps to the long limits.
	 */
	public long getLong() {
		
		if ( _dbType == DBColumnType.TypeLong )
			return _valLong;
		else if ( _dbType == DBColumnType.TypeInteger )
			return (long)_valInteger;
		else if ( _dbType == DBColumnType.TypeDouble )
			return (long)_valDouble;
		else if ( _dbType == DBColumnType.TypeFloat )
			return (long)_valFloat;
		else if ( _dbType == DBColumnType.TypeMoney )
			return (long) _valDouble;
		
		// e.g., converting text "2345" or blob to a long
		String strVal = getValueText();
		return UtilMisc.getLongAlways(strVal);
	}

	public DBColumnType getType() { return _dbType; }
	
}
