/*
 * Plain holder for one result-table column. The constants name column positions, and the
 * constructor fills the four public fields without any checks.
 */
package tf;

/*************************************************************************************************
* 
* ClassName:    TF_Column
* Description:  Column definition for the result table: header, width, sequence and type.
*          
*************************************************************************************************/
public class TF_Column {
	/**
	 * The seven codes run 0 to 6 in the order hit, line, date, size, file, extension and match.
	 */
	public static final int COL_HIT   = 0;
	public static final int COL_LINE  = 1;
	public static final int COL_DT    = 2;
	public static final int COL_SIZE  = 3;
	public static final int COL_FILE  = 4;
	public static final int COL_EXT   = 5;
	public static final int COL_MATCH = 6;

	public String _colHeader;
	public int    _colWidth;
	public int    _colSeq;
	public char   _colType;
	
	public TF_Column(int colSeq, String colHeader, char colType, int colWidth) {
		_colHeader = colHeader;
		_colWidth  = colWidth;
		_colSeq    = colSeq;
		_colType   = colType;
	}
}
