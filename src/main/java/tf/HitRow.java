/*
 * Records one search hit: the file path with '/' separators, the matched text, line, column, field
 * length and hit number, plus the file's modification time and size read from disk at
 * construction. getCSV prints rows as tab-separated text, and createFromTAB rebuilds them from
 * such split fields. loadLM can attach a UtilLM lookup, after which getSize, getExt and format 18
 * report its data instead of the file's.
 */
package tf;

import java.util.List;

import pelvino.UtilDateTime;
import pelvino.UtilFile;
import pelvino.UtilLM;
import pelvino.UtilMisc;

public class HitRow {
	public String       _rowFile;	// File
	public String       _rowMatch;	// Matching data
	public int       	_rowLine;	// line of match
	public int       	_rowCol;	// Column position
	/**
	 * Defaults to 10 until set; createFromTAB overwrites it.
	 */
	public int          _rowLen = 10;// Length of matching field
	public int          _rowHit;	// Sequence number
	public long         _rowSize;	// size of file that was searched
	public UtilDateTime _rowDT;
	public TF_Model		_rowModel;	// Model object for data presentation
	public String		_rowExt;    // extracted extension
	private UtilLM      _rowLic;
	
	
	/**
	 * The time and size are read using strFile as given, before separator conversion.
	 */
	public HitRow(String strFile,String strLine,int nLine,int cntHit) {
		_rowFile  = UtilFile.convFileSeparator(strFile,'/');
		_rowExt   = UtilFile.extractFileExtension(_rowFile);
		_rowMatch = strLine;
		_rowLine  = nLine;
		_rowHit   = cntHit;
		_rowDT    = new UtilDateTime();
		_rowDT.loadFromFileModifiedTime(strFile);
		_rowSize  = UtilFile.getFileSize(strFile);
	}

	@Override
	public String toString() {
		return(" Hit=" + _rowHit + " Line=" + _rowLine + "/" + _rowCol + " File=" + _rowFile + " Match=" + _rowMatch);
	}
	
	public String getSize() {
		if (_rowLic == null) {
			return(UtilFile.createSizeText(_rowSize,1));
		}
		return(_rowLic.getDT0());
	}
	
	/**
	 * Format 19 is a header, format 18 a comma row with the match in quotes, and any other format
	 * the tab row whose column order createFromTAB reads back.
	 */
	public String getCSV(int nFormat) {
		String sD = "\t";
		if (nFormat == 19) {
			return("Hit#,DateFile,DateStart,Code,Status,Name,");
		}
		if (nFormat == 18) {
			sD = ",";
			String strDT0 = "?";
			if (_rowLic != null) {
				strDT0 = _rowLic.getDT0Txt();
			}
			return(_rowHit 
					+ sD + _rowDT.getTxt(9)				// DateFile
					+ sD + strDT0						// DateStart
					+ sD + _rowFile						// Code
					+ sD + "\"" + _rowMatch + "\""		// Status
					+ sD + getExt()						// Name
					);
		}
		return(_rowHit + 
				sD + _rowLine +
				sD + _rowCol +
				sD + _rowLen +
				sD + _rowDT.getTxt(9) +
				sD + _rowSize +
				sD + _rowFile +
				sD + _rowMatch);
	}
	/**
	 * Fields are 0 hit, 1 line, 2 column, 3 length, 4 date, 5 size, 6 file, 7 match. The saved
	 * date and size then replace those just read from disk.
	 */
	public static HitRow createFromTAB(List<String> arrCSV) {
		if (arrCSV.size() < 8) 
			return(null);
		
		String strFile  = arrCSV.get(6);
		String strLine  = arrCSV.get(7);
		int    nLine    = UtilMisc.getIntAlways(arrCSV.get(1));
		int    cntHit   = UtilMisc.getIntAlways(arrCSV.get(0));
		
		HitRow row = new HitRow(strFile,strLine,nLine,cntHit);
		row._rowCol    = UtilMisc.getIntAlways(arrCSV.get(2));
		row._rowLen    = UtilMisc.getIntAlways(arrCSV.get(3));
		row._rowDT     = new UtilDateTime(arrCSV.get(4));
		row._rowSize   = UtilMisc.getLongAlways(arrCSV.get(5));
		return(row);
	}
	
	/**
	 * Runs only once per row. On a negative result only _rowMatch takes the response; on success
	 * the file becomes e.g. "a.txt+k (code)".
	 */
	public void loadLM() {
		if (_rowLic == null) {
			_rowLic = new UtilLM();
			if (_rowLic.getLM("TF",_rowFile,_rowMatch) < 0) {
				_rowMatch = _rowLic.getResponse();
				return;
			}
			// Put better info
			_rowFile  += "+" + _rowMatch + " (" + _rowLic.getCode() + ")";
			_rowMatch = _rowLic.getResponse();
		}
	}
	
	public UtilLM getLic() {
		return(_rowLic);
	}
	
	
	public String getExt() {
		if (_rowLic == null) {
			return(_rowExt);
		}
		return(_rowLic.getName());
	}
}
