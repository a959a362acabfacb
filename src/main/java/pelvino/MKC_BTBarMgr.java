/*
 * Loads one symbol's price bars from a text file and keeps them in sorted order. Each line is
 * parsed into a BarCore and numbered in file order. The bars are then sorted with compareBTBar,
 * and the result is checked against that numbering. The first and last bar dates, the symbol taken
 * from the file name and a status message are kept for reporting. Bars can also be appended one at
 * a time. The report methods read the bar count and the stored date range.
 */
package pelvino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Bar manager - loads, sorts and holds the price bars of one symbol
public class MKC_BTBarMgr {

	// Comparator - orders bars for sorting
	// -----------------------------------------------
	public class BTBarComparator implements Comparator<BarCore> {
		/**
		 * loadData's order check relies on this ordering agreeing with the order of lines in the
		 * file.
		 */
		public int compare(BarCore e1, BarCore e2) {
			int retCmp = e1.compareBTBar(e2);
			return retCmp;
		}
    }
	
	
	// Class variables
	// -----------------------------------------------
	private List<BarCore> _arrBars = new ArrayList<BarCore>();
	public String _strSym = "";
	/**
	 * These are set only by a load that succeeds, so addBar leaves getDataMin, getDataMax and the
	 * reports unchanged.
	 */
	private UtilDateTime _dataDT0 = null;
	private UtilDateTime _dataDT1 = null;
	public String _strResponse;		// result or error text of the last load - let caller resolve
	
	
	// Methods
	// -----------------------------------------------
	public int addBar(BarCore newBar) {
		// The bar's number is not set here, unlike in the addBar that builds a bar from values.
		_arrBars.add(newBar);
		return getNumBars();
	}

	public int loadData(String strFnData) {

		// Read file into lines array
		UtilFile utilData = new UtilFile();
		int maxLine = utilData.cacheTextFile(strFnData);
		// Files under ten lines are rejected before the clear below, so bars from an earlier load
		// stay in place.
		if (maxLine < 10) {
			_strResponse = "Missing data in: " + strFnData;
			return -1;
		}

		// Read the lines array & build data objects
		_arrBars.clear();
		int barNbr = 0;
		// The format comes from the first line only: more than five CSV fields selects format 2
		// (Date,Open,High,Low,Close,Volume has six), otherwise format 1.
		int nFormat = -1;
		for (int idxLine = 0; idxLine < maxLine; idxLine++) {
			String strLine = utilData.getFileLine(idxLine);

			// Load the bar
			if (nFormat < 0) {
				nFormat = 1;
				List<String> arrCSV = new ArrayList<String>();
				int nMaxCol = UtilString.LoadCSVFields(strLine, arrCSV);
				if (nMaxCol > 5)
					nFormat = 2;
			}
			BarCore newBar = BarCore.createBar(strLine, nFormat, true);

			// Save it
			if (newBar != null) {
				// Lines that createBar rejects are skipped without using a number, so the numbers
				// run from 1 to n over the kept bars.
				barNbr++;
				newBar._barNbr = barNbr;
				_arrBars.add(newBar);
			}
		}

		// Sort bars & check
		Collections.sort(_arrBars, new BTBarComparator());
		for (int idxBar = 0; idxBar < _arrBars.size(); idxBar++) {
			BarCore newBar = _arrBars.get(idxBar);
			// A bar whose number differs from its position plus one means the file was not already
			// in comparator order. The method then returns -2, keeping the sorted bars and leaving
			// the date range unchanged.
			if (idxBar + 1 != newBar._barNbr) {
				_strResponse = "Bar Sort Sequence Error: " + newBar;
				return -2;
			}
		}

		// Report results
		if (_arrBars.isEmpty()) {
			// Reached when createBar rejected every line.
			_strResponse = "Missing data in: " + strFnData;
			return -1;
		}
		// The bars are sorted, so the first and last bars give the data range.
		BarCore bar = _arrBars.get(0);
		_dataDT0 = new UtilDateTime(bar._barDate);
		bar = _arrBars.get(_arrBars.size() - 1);
		_dataDT1 = new UtilDateTime(bar._barDate);

		_strSym = UtilFile.extractFileName(strFnData);
		_strResponse = "Loaded " + toString() + " from: " + strFnData;
		return getNumBars();
	}

	public int getNumBars() {
		return _arrBars.size();
	}

	public BarCore getBar(int idxBar) {
		// Indexes out of range give null rather than throwing.
		if ((idxBar >= 0) && (idxBar < getNumBars()))
			return _arrBars.get(idxBar);
		return null;
	}

	public String toString() {
		// Dates show as 0 before any load.
		int nFrom = 0;
		if (_dataDT0 != null)
			nFrom = _dataDT0.getYYYYMMDD();
		int nTo = 0;
		if (_dataDT1 != null)
			nTo = _dataDT1.getYYYYMMDD();

		return "Sym=" + _strSym + ", " + _arrBars.size() + " Bars, From=" + nFrom + ", To=" + nTo;
	}

	public String getCSV(int nFormat) {
		// Format 0 gives the header row; any other value gives the data row, with the symbol
		// padded to 10 characters.
		if (nFormat == 0)
			return "Symbol ,Bars  ,From   , To  ,";

		String strSym = UtilString.padColumn(10, ' ', _strSym, "");
		int nFrom = 0;
		if (_dataDT0 != null)
			nFrom = _dataDT0.getYYYYMMDD();
		int nTo = 0;
		if (_dataDT1 != null)
			nTo = _dataDT1.getYYYYMMDD();

		return strSym + ", " + UtilString.fixedInt(_arrBars.size(), 5) + "," + nFrom + "," + nTo;
	}

	public UtilDateTime getDataMin() { return _dataDT0; }
	public UtilDateTime getDataMax() { return _dataDT1; }

	public String getStats(String strBar) {
		if ((_dataDT0 == null) || (_dataDT1 == null))
			return "No data yet";
		// For example, 730.5 days gives 2.00 years.
		double fYears = _dataDT0.getDiffDays(_dataDT1) / 365.25;
		String strStats = _strSym + ": " + getNumBars() + " " + strBar + " from " + _dataDT0.getTxt(3) + " to " + _dataDT1.getTxt(3)
			+ " (" + String.format("%.2f", fYears) + " years)";
		return strStats;
	}

	// Add a bar built from its values
	// -----------------------------------------------
	public BarCore addBar(UtilDateTime dtBar, double high, double low, double open, double close, int volume) { 
		
		BarCore bar = new BarCore();
		bar._barDate = new UtilDateTime(dtBar);
		bar._barOpen = open;
		bar._barHigh = high;
		bar._barLow = low;
		bar._barClose = close;
		bar._barVolume = volume;
		// The bar is numbered one past the current count, continuing loadData's 1-based numbering.
		bar._barNbr = getNumBars() + 1;
		_arrBars.add(bar);
		return bar;
	}

	public String getSym() { return _strSym; }
	
	// Stub - does nothing
	public void saveBars() {
		
	}

	
}
