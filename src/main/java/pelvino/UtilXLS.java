/*
 * Wraps the jxl library for three uses of an Excel workbook: building a new one (openNewXLS),
 * editing an existing one through a copy named with the current date-time (openXLSWrite), and
 * reading one (openXLSRead). Writes go through the WritableSheet list and reads through the Sheet
 * list. getCellText reads only the second list; getCell and the number getters read only the
 * first. Methods report failure by negative return codes and stderr messages rather than by
 * throwing. close must be called last to write the workbook and, in copy mode, swap the copy in
 * for the original.
 */
package pelvino;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class UtilXLS
{
	/**
	 * Sentinel returned by getCellInt and getCellDouble when the cell lies outside the sheet or
	 * the sheet index is invalid.
	 */
	public static final int XLS_INT_NONVAL = -999999;
	/**
	 * Upper bound on the rows getNumRow scans; it reads every row up to this bound.
	 */
	public static final int MAX_ROW_CHECK = 100000;

	private Workbook _xlsRead = null;
    private WritableWorkbook _xlsWrite = null;
    private List<WritableSheet> _arrSheet = new ArrayList<WritableSheet>();
    private List<Sheet> _arrSheetRead = new ArrayList<Sheet>();
    private String _strResponse = "";

	private String _strFnXLS;

	private String _strFnCopyXLS;

    public static final int CELLFMT_FLOAT = 1;
    public static final int CELLFMT_PERCENT = 2;
    public static final int CELLFMT_FLOAT4 = 3;

    
    /**
     * Read by setCellDouble on each call, so changing it affects only cells written afterwards.
     */
    public int _cellDoubleFmt = CELLFMT_FLOAT;
	private NumberFormat _edp4 = new NumberFormat("0.0000");


    /**
     * createSheet with index 0 puts each new sheet in front, so the workbook ends up ordered
     * SheetN..Sheet1 while list index 0 still holds Sheet1. Returns numSheets, or -2 if the
     * workbook cannot be created.
     */
    public int openNewXLS(String strFnXLS, int numSheets)
	{
		try
		{
			_xlsWrite = Workbook.createWorkbook(new File(strFnXLS));
			for (int idxSheet = 0; idxSheet < numSheets; idxSheet++)
			{
				WritableSheet xlsSheet = _xlsWrite.createSheet("Sheet" + (idxSheet+1), 0);
				_arrSheet.add(xlsSheet);
			}
			return numSheets;

		} catch (Exception ex) {
			System.err.println("openXLS Execption: " + ex.getMessage() );
		}
		return -2;
	}

    public int setCellDouble(int idxSheet, int idxRow, int idxCol, double val)
	{
		try
		{
			WritableSheet xlsSheet = this.getSheet(idxSheet);
			
			WritableCellFormat floatFormat = null;
			// PERCENT_FLOAT shows the stored value times 100, so 0.25 appears as 25.00%; FLOAT4
			// shows four decimals via _edp4, and any other setting falls to plain FLOAT.
			switch (_cellDoubleFmt) {
			case CELLFMT_PERCENT:
				floatFormat = new WritableCellFormat (NumberFormats.PERCENT_FLOAT); 
				break;
			case CELLFMT_FLOAT4:
				floatFormat = new WritableCellFormat (_edp4); 
				break;
			default:
				floatFormat = new WritableCellFormat (NumberFormats.FLOAT); 
			}

			jxl.write.Number num = new jxl.write.Number(idxCol, idxRow, val, floatFormat);
			// An invalid sheet index gives a null sheet, and the resulting exception is caught and
			// reported as -1.
			xlsSheet.addCell(num);

			return 0;

		} catch (Exception ex) {
			System.err.println("setCellDouble Execption: " + ex.getMessage() );
		}
		return -1;
	}

	public int getNumSheet()
	{
		return _arrSheet.size();
	}

	public WritableSheet getSheet(int idx)
	{
		if (idx < 0 || idx >= this.getNumSheet())
			return null;
		return _arrSheet.get(idx);
	}

	public Sheet getSheetRead(int idx)
	{
		if (idx < 0 || idx >= _arrSheetRead.size())
			return null;
		return _arrSheetRead.get(idx);
	}

	/**
	 * Writes the copy, then replaces the original with it. _strFnXLS is null for workbooks made by
	 * openNewXLS, so no swap happens. Returns -1 if the delete fails, -2 if the move fails and -3
	 * on any exception. After openXLSRead only the read workbook is closed.
	 */
	public int close()
	{
		try
		{
			if (_xlsWrite == null) // read-only open: nothing to write
			{
				if (_xlsRead != null)
					_xlsRead.close();
				return 0;
			}
			// The nested finally blocks close both workbooks even if write throws; that exception
			// then reaches the outer catch and yields -3.
			try
			{
				_xlsWrite.write();
			} finally {
				try
				{
					_xlsWrite.close();
				} finally {
					if (_xlsRead != null)
						_xlsRead.close();
				}
			}
			
			if (_strFnXLS == null)
				return 0;

			if (UtilFile.deleteFile(_strFnXLS) < 0)
			{
				_strResponse = "Cannot remove old XLS: " + _strFnXLS;
				return -1;
			}
			
			if (UtilFile.moveFile(_strFnCopyXLS, _strFnXLS) < 0)
			{
				_strResponse = "Cannot move " + _strFnCopyXLS + " to " + _strFnXLS ;
				return -2;
			}
			return 0;
			
		} catch (Exception ex) {
			System.err.println("closeXLS Execption: " + ex.getMessage() );
		}
		return -3;
	}

    public int setCellText(int idxSheet, int idxRow, int idxCol, String stTxt)
	{
		try
		{
			WritableSheet xlsSheet = this.getSheet(idxSheet);
			
			xlsSheet.getWritableCell(idxCol, idxRow);
			Label label = new Label(idxCol, idxRow, stTxt);
			xlsSheet.addCell(label);

			return 0;

		} catch (Exception ex) {
			System.err.println("closeXLS Execption: " + ex.getMessage() );
		}
		return -1;
	}

    public int setCellText(int idxSheet, int idxRow, int idxCol, String stTxt, Colour clr)
	{
		try
		{
			WritableSheet xlsSheet = this.getSheet(idxSheet);
			
			xlsSheet.getWritableCell(idxCol, idxRow);
			// Arial 10, not bold and not underlined, in the given colour.
			WritableFont font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,
	                UnderlineStyle.NO_UNDERLINE, clr);
			WritableCellFormat fmt = new WritableCellFormat(font);
			Label label = new Label(idxCol, idxRow, stTxt, fmt);
			xlsSheet.addCell(label);

			return 0;

		} catch (Exception ex) {
			System.err.println("closeXLS Execption: " + ex.getMessage() );
		}
		return -1;
	}

    public int openXLSWrite(String strFnXLS)
	{
		try
		{
			// All edits go to this copy; close later deletes the original and moves the copy into
			// its place.
			_strFnCopyXLS = UtilFile.addToFilename(strFnXLS, "_" + UtilDateTime.getCurrentDateTimePrefix() );
			
			_xlsRead = Workbook.getWorkbook(new File(strFnXLS));
			
			_xlsWrite = Workbook.createWorkbook(new File(_strFnCopyXLS), this._xlsRead);
			// Read sheets keep workbook order.
			_arrSheetRead.addAll(java.util.Arrays.asList(_xlsRead.getSheets()));
			
			int max = _xlsWrite.getNumberOfSheets();
			// Writable sheets are added last to first, so with sheets A, B, C index 0 here is C
			// while getSheetRead(0) is A.
			for (int idxSheet = 0; idxSheet < max; idxSheet++)
			{
				WritableSheet sheet = _xlsWrite.getSheet(max - idxSheet - 1);
				_arrSheet.add(sheet);
			}

			_strFnXLS = strFnXLS;
		
			return this.getNumSheet();

		} catch (Exception ex) {
			System.err.println("openXLS Execption: " + ex.getMessage() );
		}
		return -2;
	}

    public int openXLSRead(String strFnXLS)
	{
		try
		{
			_xlsRead = Workbook.getWorkbook(new File(strFnXLS));
			
			Sheet[] arrSheets = _xlsRead.getSheets();
			
			for (int idxSheet = 0; idxSheet < arrSheets.length; idxSheet++)
			{
				Sheet sheet = arrSheets[idxSheet];
				_arrSheetRead.add(sheet);
			}
			
			// Setting the name here causes no swap, because close returns before the swap when no
			// writable workbook exists.
			_strFnXLS = strFnXLS;
		
			return this.getNumSheetRead();

		} catch (Exception ex) {
			System.err.println("openXLS Execption: " + ex.getMessage() );
		}
		return -2;
	}

	
	public int getNumSheetRead()
	{
		return _arrSheetRead.size();
	}

	public String getResponse()
	{
		return _strResponse;
	}

	/**
	 * Reads from the read workbook only, so after openXLSWrite it sees the file as opened, not
	 * this session's edits, and after openNewXLS alone it always returns null. Null means out of
	 * range; an empty cell gives an empty string.
	 */
	public String getCellText(int idxSheet, int idxRow, int idxCol) {
		
		if (_xlsRead == null) return null;
		
		Sheet xlsSheet = this.getSheetRead(idxSheet);
		if (xlsSheet == null) return null;
		
		if (idxRow < 0) return null;
		if (idxRow >= xlsSheet.getRows()) return null;
		if (idxCol < 0) return null;
		if (idxCol >= xlsSheet.getColumns()) return null;
		
		Cell cell = xlsSheet.getCell(idxCol,idxRow);
		
		String strCell = cell.getContents();
		
		return strCell;
	}

	/**
	 * Names are created last to first, each at the front, so the workbook tabs follow the list
	 * order while _arrSheet is reversed: for A, B, getSheet(0) is B, and findSheetIdx maps a name
	 * to its index. Returns -1 for an empty list.
	 */
	public int openNewXLS(String strFnXLS, List<String> arrSheet) {

		int numSheets = arrSheet.size();
		if (numSheets < 1)
			return -1;
		
		try
		{
			_xlsWrite = Workbook.createWorkbook(new File(strFnXLS));
			for (int idxSheet = 0; idxSheet < numSheets; idxSheet++)
			{
				WritableSheet xlsSheet = _xlsWrite.createSheet(arrSheet.get(numSheets-idxSheet-1), 0);
				_arrSheet.add(xlsSheet);
			}
			return numSheets;

		} catch (Exception ex) {
			System.err.println("openXLS Execption: " + ex.getMessage() );
		}
		return -2;
	}

	public int setCellInt(int idxSheet, int idxRow, int idxCol, int val) {
		
		try
		{
			WritableSheet xlsSheet = this.getSheet(idxSheet);
			
			WritableCellFormat floatFormat = new WritableCellFormat (NumberFormats.INTEGER);
			jxl.write.Number num = new jxl.write.Number(idxCol, idxRow, val, floatFormat);
			xlsSheet.addCell(num);

			return 0;

		} catch (Exception ex) {
			System.err.println("setCellDouble Execption: " + ex.getMessage() );
		}
		return -1;
	}

	/**
	 * Uses the writable sheets, so after openXLSRead alone it returns null and the getters below
	 * return XLS_INT_NONVAL.
	 */
	public Cell getCell(int idxSheet, int idxRow, int idxCol) {
		Sheet xlsSheet = this.getSheet(idxSheet);
		if (xlsSheet == null) return null;
		
		if (idxRow < 0) return null;
		if (idxRow >= xlsSheet.getRows()) return null;
		if (idxCol < 0) return null;
		if (idxCol >= xlsSheet.getColumns()) return null;
		
		Cell cell = xlsSheet.getCell(idxCol,idxRow);
		
		return cell;
	}

	public int getCellInt(int idxSheet, int idxRow, int idxCol) {
	
		Cell cell = this.getCell(idxSheet, idxRow, idxCol);
		if (cell == null)
			return XLS_INT_NONVAL;

		// Parses the cell's displayed text, so the result depends on the cell's number format.
		String strCell = cell.getContents();
		
		return UtilMisc.getIntAlways(strCell);
	}

	public double getCellDouble(int idxSheet, int idxRow, int idxCol) {
		
		Cell cell = this.getCell(idxSheet, idxRow, idxCol);
		// The int sentinel widens to -999999.0.
		if (cell == null)
			return XLS_INT_NONVAL;

		String strCell = cell.getContents();
		
		return UtilMisc.getDoubleAlways(strCell);
	}

	/**
	 * Matches the sheet name ignoring case; the index is into the writable list, so it suits
	 * getSheet and the set methods.
	 */
	public int findSheetIdx(String string) {
		
		int max = this.getNumSheet();
		for (int idx = 0; idx < max; idx++)
		{
			WritableSheet xlsSheet = this.getSheet(idx);
			if (xlsSheet == null)
				continue;
			if (xlsSheet.getName().equalsIgnoreCase(string))
			{
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Returns one past the last non-empty cell in column 0, so gaps do not stop the scan: filled
	 * rows 0, 1 and 5 give 6, and an empty column gives 0.
	 */
	public int getNumRow(int idxSheet)
	{
		int ret = 0;
		for (int idxRow = 0; idxRow < MAX_ROW_CHECK; idxRow++)
		{
			String strCell = this.getCellText(idxSheet, idxRow, 0);
			if (strCell == null || strCell.isEmpty())
				continue;
			
			ret = idxRow+1;
		}

		return ret;
	}

	/**
	 * Works like getNumRow for any column and a caller-given row limit, but returns -1 rather than
	 * 0 when no filled cell is found.
	 */
	public int getMaxRow(int idxSheet, int idxCol, int maxXlsRows) {
		
		int nMax = -1;
		for (int idxRow = 0; idxRow < maxXlsRows; idxRow++)
		{
			String strCell = this.getCellText(idxSheet, idxRow, idxCol);
			if (strCell == null || strCell.isEmpty())
				continue;
			
			nMax = idxRow+1;
		}

		return nMax;
	}

	/**
	 * Dumps every read sheet as comma-joined rows into ReadXLS.txt in the working directory, with
	 * a comma after each cell, and reports the outcome on stderr.
	 */
	public void showRead() {

		List<String> arrCSV = new ArrayList<String>();
		int maxSheet = _arrSheetRead.size();
		arrCSV.add("XLS: " + this._strFnXLS + " Sheets=" + maxSheet);
		for (int idxSheet = 0; idxSheet < maxSheet; idxSheet++)
		{
			Sheet sheet = _arrSheetRead.get(idxSheet);
			
			int maxRow = sheet.getRows();
			int maxCol = sheet.getColumns();
			arrCSV.add("Sheet: Name=" + sheet.getName() + " Rows=" + maxRow + " Col=" + maxCol);
			
			for (int idxRow = 0; idxRow < maxRow; idxRow++)
			{
				String strRow="";
				for (int idxCol = 0; idxCol < maxCol; idxCol++)
				{
					String strCell = this.getCellText(idxSheet, idxRow, idxCol);
					strRow += strCell + ",";
				}
				arrCSV.add("Row#" + (idxRow+1) + "," + strRow);
			}
		}
		
		UtilFile util = new UtilFile();
		
		String strFnCSV = "ReadXLS.txt";
		if (util.writeListToFile(arrCSV, strFnCSV) < 0) {
			System.err.println("Save Failed: " + util.getResponse());
		}
		else
		{
			System.err.println("Save: " + util.getResponse());
		}
		
	}
}
