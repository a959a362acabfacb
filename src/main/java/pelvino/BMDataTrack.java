package pelvino;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;

import yahoofinance.Stock;
import yahoofinance.YahooFinance;
import yahoofinance.histquotes.HistoricalQuote;
import yahoofinance.histquotes.Interval;
import yahoofinance.quotes.stock.StockQuote;

/**
 * BMDataTrack - Track for Symbol = List of Bars over time
 */
public class BMDataTrack {

	/**
	 * Trading-day list file under the database home: written by refreshDaysStatsSPYDaily and read
	 * back by loadAddTrdDays.
	 */
	public static final String FN_TRD_DAY = "TrdSPY.csv";

	/**
	 * Pads the bar interval to four digits in bar type text, so interval 5 gives "Intra0005" and
	 * interval 60 gives "Intra0060".
	 */
	public static final String INTRA_FMT = "%04d";

	public static final String EXT_BINARY = "bmb";		// Binary Bar Format
	public static final String EXT_EXPORT = "csv";		// Text Bar Format

	// Binary record sizes
	public static final int BMD_RECSIZE = 30;
	/**
	 * loadBinaryBars counts records as file size divided by the record size, so a partial trailing
	 * record is dropped: 1000 bytes / 26 = 38 records. BMD_RECSIZE is used instead when
	 * _bBMBBinary is set.
	 */
	public static final int BMB_RECSIZE = 26;

	/**
	 * Tracks with more than this many bars switch the find* lookups to Collections.binarySearch,
	 * which is only correct while _arrBar is sorted by time.
	 */
	public static final int MINBARS_BINARY_SEARCH = 1000;

	public static final double BTC_TICKSIZE = 0.01;

	public enum BMAssetType {

		Stock,
		Futures,
		Option,
		Forex,
		Index,
		BTC,
		Unknown,
	}

	/**
	 * Orders bars by date-time using compareDT level 6, the same level findBarDT and matchBar use
	 * to decide that two bars are equal.
	 */
	public class BMBarSort implements Comparator<BMBar> {

		@Override
		public int compare(BMBar b1, BMBar b2) {
			int retCmp = b1._bar._barDate.compareDT(b2._bar._barDate, UtilDateTime.CMP_SECOND);
			return retCmp;
		}

	}

	public interface BMIndicator {

		public String ind_getHdr ();
		public int ind_init (int nLen);
		public int ind_calc (BMBar bar, BMBar barPrev, UtilCalc calc);

	}

	/**
	 * Sorts newest date first, so the trading-day file written by refreshDaysStatsSPYDaily is in
	 * descending date order.
	 */
	public class DayStatsSort implements Comparator<BMDayStats> {

		@Override
		public int compare(BMDayStats b1, BMDayStats b2) {
			if (b1.getDate() > b2.getDate()) {
				return -1;
			}
			if (b1.getDate() < b2.getDate()) {
				return 1;
			}
			return 0;
		}

	}

	private String _trackSym = "";
	/**
	 * Bar type codes, as getBarTypeText names them: 1=Intra, 2=Daily, 3=Weekly, 4=Monthly, 5=Secs.
	 */
	private int _trackBarType = BMDataMgr.BARTYPE_INTRA;
	/**
	 * Minutes for type 1 and seconds for type 5. isClosingBar multiplies by 60 only for type 1,
	 * and the BTC live bar treats it as minutes.
	 */
	private int _trackBarInterval = 5;
	private List<BMDayStats>_arrTrdDays = new ArrayList<>();

	private double _trackMultiplier = 1.0;
	private BMAssetType _trackAssetType = BMAssetType.Stock;

	// Scratch Variables
	public int _nValueColStart = -1;
	private int _nValueColCnt = 0;	// value columns loaded per bar through _nValueColStart, before the indicator values
	/**
	 * HHMMSS bounds with 0 meaning no bound. They apply only to intraday loads in loadData, and
	 * both ends are inclusive.
	 */
	public int _filterTimeMin = 0;
	public int _filterTimeMax = 0;
	/**
	 * Format passed to BMBar.getCsv for each data row written by saveBars. The header row always
	 * uses format 0.
	 */
	public int _saveFmt = 1;
	/**
	 * Read only by loadDataFrom. loadData reads the separately named _loadFormat below, so set the
	 * one that matches the loader being called.
	 */
	public int _loadFomat = 1;

	public boolean _bDiagTrack = false;
	public boolean _bLiveUpd = false;

	public boolean _bAddATR = false;

	private String _trackDesc = "";
	private double _trackTickSize = 0.01;	// Default 
	private double _trackFloatMill;
	private int _trackFloatDate;
	private String _trackDBErr = "";

	private String _strResponse = "";

	public BMDataMgr.BMExchange _trackEx;
	public int _loadFormat = 1;
	public boolean _bModified = false;
	public boolean _bCheckPrice = true;
	public boolean _bCheckTime = false;
	public boolean _bAllowSaveCSV = true;
	public boolean _bBMBBinary = false;
	public boolean _bBinaryModify = false;

	/**
	 * Both range ends start invalid, and the first bar added through addBarRange seeds them.
	 * outsideRange compares against these, so every find* call depends on them covering all bars.
	 */
	public UtilDateTime _trackDT0 = new UtilDateTime(-1L);
	public UtilDateTime _trackDT1 = new UtilDateTime(-1L);

	/**
	 * Only values above 0 narrow the recalc loops. 0 or -1 means the whole track, and _idxMaxBar
	 * is an exclusive end index.
	 */
	public int _idxMaxBar = -1;
	public int _idxMinBar = -1;
	/**
	 * Number of bars already written to the binary file. saveBinaryBars appends from this index
	 * onward, so bar positions below it must not change.
	 */
	public int _lastBinarySaveBars = -1;	// Incremental Binary File Storage

	/**
	 * Cursor for matchBar. Any negative value forces a fresh backward lookup on the next call.
	 */
	private int _trackMatchIdx = -1;
	public int _trackDate;
	private double _trackClose = 0.0;
	private double _trackATRAvg = 0.0;

	/**
	 * The live bar is kept outside _arrBar, so getNumBar, getBar and getLastBar never include it.
	 */
	private BMBar _liveBar = new BMBar();
	private List<BMBar> _arrBar = new ArrayList<>();
	private List<BMInd> _arrInd = new ArrayList<>();

	private BMDataMgr _dataMgr;
	private String _strFnData = "";

	public boolean _bUpdateCloseChange = false;		// Log Close change on Each Tick

	public boolean _bCumulative = false;

	private List<BMInd.IndType> _arrIndtype = new ArrayList<>();

	public int _liveBarLastBarNbr = -1;

	public BMDataTrack (String strSym, int barType, int barInverval, BMDataMgr dataMgr) {
		// Symbol is trimmed and upper-cased so file names, comparisons and asset-type detection
		// all see one form. A null symbol throws here.
		_trackSym = strSym.trim().toUpperCase();
		_trackBarType = barType;
		_trackBarInterval = barInverval;
		_dataMgr = dataMgr;

		_trackAssetType = getAssetTypeFromSym (_trackSym);

		// Besides setting this track's tick, this raises the data manager's minimum tick. Every
		// track sharing that manager then uses it as the lower bound in addBar and the live-bar
		// updates.
		if (_trackAssetType == BMAssetType.BTC) {
			_trackTickSize = 0.01;
			_dataMgr._trackMinTickSize = 0.01;
		}
	}

	/**
	 * Returns the existing indicator when type and parameters already match, so repeated calls add
	 * no duplicate value columns. The order of _arrInd sets the value column order used by
	 * getIndHdr and getIndIdx.
	 */
	public BMInd addInd (BMInd.IndType indType, List<Double> arrPar) {

		// Check if already have indicator and parameters
		BMInd ind = findInd (indType, arrPar);

		if (ind != null) {
			return ind;
		}

		try {
			ind = new BMInd (indType, this);	// Create new Indicator class
		} catch (Exception ex) {
			ex.printStackTrace();
			_strResponse = "" + ex.getMessage() + " Ind=" + indType + arrPar;
			// Creation failure returns null and leaves the reason in _strResponse. recalcData
			// turns that null into -1.
			return null;
		}

		ind.setPar (arrPar);

		_arrInd.add (ind);

		return ind;
	}

	public BMInd findInd (BMInd.IndType indType, List<Double> arrPar) {

		BMInd ind;
		int max = getNumInd();

		for (int idx = 0; idx < max; idx++) {
			ind = getInd (idx);

			if (ind.isSame (indType, arrPar)) {
				return ind;
			}
		}

		return null;
	}

	public BMInd getInd (int idx) {
		if (idx < 0 || idx >= getNumInd()) {
			return null;
		}

		return _arrInd.get (idx);
	}

	public int getNumInd () {
		return _arrInd.size();
	}

	/**
	 * Appends without sorting or duplicate checks. Then it widens [_trackDT0, _trackDT1] to
	 * include the bar. _trackDate only moves forward, while _trackClose follows the last bar
	 * added, not the latest one in time.
	 */
	public int addBarRange (BMBar bar) {
		int ret = addBar (bar);

		// The first valid bar seeds both ends of the range, so the comparisons below never run
		// against an invalid bound.
		if (!_trackDT0.isValid()) {
			_trackDT0 = new UtilDateTime (bar._bar._barDate);
		}

		if (!_trackDT1.isValid()) {
			_trackDT1 = new UtilDateTime (bar._bar._barDate);
		}

		if (bar._bar._barDate.compareDT (_trackDT0) < 0) {
			_trackDT0 = new UtilDateTime (bar._bar._barDate);
		}

		if (bar._bar._barDate.compareDT (_trackDT1) > 0) {
			_trackDT1 = new UtilDateTime (bar._bar._barDate);
		}

		if (_trackDate < bar._bar._barDate.getYYYYMMDD()) {
			_trackDate = bar._bar._barDate.getYYYYMMDD();
		}

		_trackClose = bar._bar._barClose;

		return ret;
	}

	public int addBar (BMBar newBar) {

		_arrBar.add (newBar);
		// Bar numbers are 1-based positions at append time. They go stale after sortTrack until
		// adjustBarNbrSort renumbers them.
		newBar._bar._barNbr = _arrBar.size();

		return newBar._bar._barNbr;
	}

	public int getNumBar () {
		return _arrBar.size();
	}

	public BMBar getBar (int idx) {
		if (idx < 0 || idx >= getNumBar()) {
			return null;
		}

		return _arrBar.get (idx);
	}

	public void saveBarsTo (String strFn) {

		// Setting _bAllowSaveCSV to false makes this a no-op, including the sort below.
		if (!_bAllowSaveCSV) {
			return;
		}

		// Sorting reorders _arrBar in place, which also changes which index each bar occupies for
		// callers.
		sortTrack();

		int max = getNumBar();
		if (max < 1) {
			return;
		}

		BMBar bar;
		String strCSV;
		List<String> arrOut = new ArrayList<>();

		for (int idx = 0; idx < max; idx++) {
			bar = getBar(idx);

			if (idx == 0) {
				// The header row comes from the first bar's format 0 plus each indicator's header,
				// so the column count matches the indicator values in every row.
				strCSV = bar.getCsv(0) + getIndHdr();
				arrOut.add (strCSV);
			}

			strCSV = bar.getCsv(1);	// Comma Separated
			arrOut.add (strCSV);
		}

		// need to add any Live Bar
		BMBar liveBar = getLiveBar();
		// The live bar is written only once it has been filled, and always as the last row.
		if (liveBar.isFilled()) {
			strCSV = liveBar.getCsv(1);	// Comma Separated
			arrOut.add (strCSV);
		}

		// Write List back to file
		UtilFile util = new UtilFile();

		// With no name given, output goes next to the symbol file with the csv extension.
		if (strFn == null) {
			strFn = _dataMgr.getSymFile (this);
			strFn = UtilFile.replaceExtension (strFn, EXT_EXPORT);
		}

		util.writeListToFile (arrOut, strFn);
		_strResponse = util.getResponse();
	}

	public void saveBars (boolean bCopy) {

		sortTrack();
		// The modified flag is cleared before the empty check, so an empty track also counts as
		// saved.
		_bModified = false;

		int max = getNumBar();
		if (max < 1) {
			return;
		}

		BMBar bar;
		String strCSV;
		List<String> arrOut = new ArrayList<>();

		for (int idx = 0; idx < max; idx++) {
			bar = getBar(idx);

			if (idx == 0) {
				strCSV = bar.getCsv(0) + getIndHdr();
				arrOut.add (strCSV);
			}

			strCSV = bar.getCsv(_saveFmt);
			arrOut.add (strCSV);
		}

		// need to add any Live Bar
		BMBar liveBar = getLiveBar();
		if (liveBar.isFilled()) {
			// The live bar uses row format 3, whatever _saveFmt is.
			strCSV = liveBar.getCsv(3);
			arrOut.add (strCSV);
		}

		// Write List back to file
		UtilFile util = new UtilFile();

		_strFnData = _dataMgr.getSymFile (this);

		util.writeListToFile (arrOut, _strFnData);
		_strResponse = util.getResponse();

		if (!bCopy) {
			return;
		}

		// The backup copy gets a current date-time suffix in its name and is placed in a
		// subdirectory named after the symbol.
		String strFnCopy = UtilFile.addToFilename (_strFnData, "_" + UtilDateTime.getCurrentDateTimePrefix());

		strFnCopy = UtilFile.addToDir (strFnCopy, "/" + _trackSym);

		util.fileCopy (_strFnData, strFnCopy, true);
	}

	public String getIndHdr() {

		int max = getNumInd();
		String strHdr = "";
		BMInd ind;

		for (int idx = 0; idx < max; idx++) {
			ind = getInd(idx);

			strHdr += ind.getIndHdr();
		}

		return strHdr;
	}

	/**
	 * Add Bar by Fields
	 * @param strSym - Symbol
	 * @param fO - Open
	 * @param fH - High
	 * @param fL - Low
	 * @param fC - Close
	 * @param fV - Volume
	 * @param nYYYYMMDD - YYYYMMDD format
	 * @param nHHMMSS - HHMMSS format
	 * @return Bar Number Added or (-Bar Number found if duplicate)
	 */
	public int addBar (String strSym, double fO, double fH, double fL, double fC, double fV, int nYYYYMMDD, int nHHMMSS) {

		// A negative YYYYMMDD is a flag. Its absolute value is the date, and a duplicate bar is
		// then overwritten without comparing or logging.
		boolean bTxtUpd = true;		

		if (nYYYYMMDD < 0) {
			nYYYYMMDD = -nYYYYMMDD;
			bTxtUpd = false;
		}


		// Any non-positive price rejects the bar with 0, which callers can tell apart from an
		// added bar (>0) and a duplicate (<0).
		if (_bCheckPrice) {
			if (fO <= 0.0) {
				return 0;
			}
			if (fH <= 0.0) {
				return 0;
			}
			if (fL <= 0.0) {
				return 0;
			}
			if (fC <= 0.0) {
				return 0;
			}
		}

		// Convert price to tick-size
		if ((_dataMgr != null) && (_dataMgr._trackMinTickSize > 0.0)) {

			// The track tick is only ever raised to the manager minimum, never lowered.
			if (_trackTickSize < _dataMgr._trackMinTickSize) {

				if (_dataMgr._bCalcUpdateLiveBar) {
					_dataMgr.addLog ("UpdateLiveBar: Sym=" + _trackSym + "#" + _liveBar._tickCnt
							+ " adjusting Tick " + _trackTickSize + " -> " + _dataMgr._trackMinTickSize);
				}

				_trackTickSize = _dataMgr._trackMinTickSize;
			}
		}

		if (_trackTickSize > 0.0) {
			fO = UtilMisc.roundIncrement (fO, _trackTickSize);
			fH = UtilMisc.roundIncrement (fH, _trackTickSize);
			fL = UtilMisc.roundIncrement (fL, _trackTickSize);
			fC = UtilMisc.roundIncrement (fC, _trackTickSize);
		}

		BMBar barNew = new BMBar();

		barNew._bar._barDate = new UtilDateTime();		
		barNew._bar._barDate.setDate (nYYYYMMDD);

		// Non-second bars drop seconds before the duplicate lookup: 93045 / 100 = 930, stored as
		// 93000. Re-reading nHHMMSS makes findBar use the truncated time.
		if (_trackBarType != BMDataMgr.BARTYPE_SECS) {
			int nMin = nHHMMSS / 100;	// Typically HHMM with SS=00
			barNew._bar._barDate.setTime (nMin * 100);
			nHHMMSS = barNew._bar._barDate.getHHMMSS();	// Add Zero Seconds
		} else {
			barNew._bar._barDate.setTime (nHHMMSS);
		}

		// The lookup runs after rounding and truncation, so two inputs in the same minute resolve
		// to the same bar.
		BMBar barFound = findBar (nYYYYMMDD, nHHMMSS);

		int ret = 0;
		String txtUpd = "";

		if (barFound != null) {			// Duplicate Bar Found
			// A negative bar number tells the caller the bar already existed.
			ret = -barFound._bar._barNbr;	// Return negative Bar Number

			// In logging mode the stored bar changes only if open or close differ, the high rises
			// or the low falls. A volume-only difference leaves the bar untouched.
			if (bTxtUpd) {
				if (barFound._bar._barOpen != fO) {
					txtUpd += "O=" + barFound._bar._barOpen + ">" + fO;	
				}

				if (barFound._bar._barHigh < fH) {
					txtUpd += " H=" + barFound._bar._barHigh + ">" + fH;
				}

				if (barFound._bar._barLow > fL) {
					txtUpd += " L" + barFound._bar._barLow + ">" + fL;	
				}

				if (barFound._bar._barClose != fC) {
					txtUpd += " C" + barFound._bar._barClose + ">" + fC;	
				}

				if (txtUpd.length() > 0) {
					_dataMgr.addLog ("Hist Bar Update: Sym=" + strSym + " Upd=" + txtUpd + " Found=" + barFound);

					// Overwrite 
					barFound._bar._barOpen = new Double (fO);
					barFound._bar._barHigh = new Double (fH);	
					barFound._bar._barLow = new Double (fL);	
					barFound._bar._barClose = new Double (fC);	
					barFound._bar._barVolume = new Double (fV);
				}
			} else {
				// Overwrite 
				barFound._bar._barOpen = new Double (fO);
				barFound._bar._barHigh = new Double (fH);	
				barFound._bar._barLow = new Double (fL);	
				barFound._bar._barClose = new Double (fC);	
				barFound._bar._barVolume = new Double (fV);
			}

		} else {

			barNew._bar._barOpen = new Double (fO);
			barNew._bar._barHigh = new Double (fH);	
			barNew._bar._barLow = new Double (fL);	
			barNew._bar._barClose = new Double (fC);	
			barNew._bar._barVolume = new Double (fV);

			// Track and add time stamp range to Track
			addBarRange (barNew);
			ret = barNew._bar._barNbr;		// Return Added Bar Number
		}

		return (ret);
	}

	public int recalcData () {

		// Indicators and ATR read the previous bar by index, so bars must be in time order first.
		sortTrack ();

		// Set up ATR
		UtilCalc calcATR = null;

		if (_dataMgr._dbATRLength > 0) {
			List<Double> arrPar = new ArrayList<>();
			arrPar.add ((double)_dataMgr._dbATRLength);

			// Ensures an ATR indicator with the configured length exists before the pass. Creation
			// failure aborts with -1.
			BMInd ind = findInd (BMInd.IndType.ATR, arrPar);

			if (ind == null) {
				ind = addInd (BMInd.IndType.ATR, arrPar);

				if (ind == null) {
					return -1;
				}
			}

			// Initialize ATR indicator
			ind.initInd();

			calcATR = new UtilCalc();
			calcATR.init (_dataMgr._dbATRLength);
		}

		int maxInd = getNumInd();
		BMInd ind;
		BMBar bar;
		BMBar barPrev;

		int max = getNumBar();

		for (int idx = 0; idx < max; idx++) {
			bar = getBar (idx);
			barPrev = getBar (idx - 1);

			// Reset Derived Values in Bar
			bar.resetVal ();

			for (int idxInd = 0; idxInd < maxInd; idxInd++) {
				ind = getInd (idxInd);

				ind.calcInd (bar, barPrev);
			}

			if (calcATR != null) {
				// True range against the previous bar's close; the first bar has none (0).
				double fTrueRange = BMBar.TrueRange (bar._bar._barHigh, bar._bar._barLow, (barPrev != null) ? barPrev._bar._barClose : 0.0);
				// Zero-volume bars are left out of the ATR average but still update date and close
				// below.
				if (bar._bar._barVolume > 0.0) {
					calcATR.addWma (fTrueRange);
				}

				_trackATRAvg = calcATR._fResult;
			}

			_trackDate = bar._bar._barDate.getYYYYMMDD();	// Date of Bar
			_trackClose = bar._bar._barClose;			// Price of Bar
		}

		_strResponse = "Sym=" + _trackSym + " " + getNumBar() + " Bars, Date=" + _trackDate + " Close=" + String.format ("%.2f", _trackClose)
		+ " ATRAvg=" + String.format ("%.3f", _trackATRAvg);

		return (getNumBar());
	}

	/**
	 * Load Data Using Selected Data Format, Update Data Track
	 * @return -1 for Errors, # Bars Loaded if Successful
	 */
	public int loadData () {

		// Resolves the file name before reading. If the file is empty or missing, the method
		// returns -1 and the current bars are kept.
		_strFnData = _dataMgr.getSymFile (this);

		//////////////////////////////////////////////////////////////
		//	Load ASCII Data from Disk									
		//////////////////////////////////////////////////////////////
		UtilFile util = new UtilFile();
		int max = util.cacheTextFile (_strFnData);

		if (max < 1) {
			_strResponse = " Could not find: " + _strFnData + " Err=" + util.getResponse();
			return -1;
		}

		UtilCalc calcATR = new UtilCalc();
		boolean bCheckTime = _bCheckTime;

		// ATR columns are built only for daily tracks with _bAddATR, and that mode always checks
		// for duplicate times.
		if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
			if (_bAddATR) {
				calcATR.init (_dataMgr._dbATRLength);
				bCheckTime = true;
			}
		}

		boolean bIntra = BMDataMgr.isIntra (_trackBarType);

		// Existing bars and range are dropped only after the file was read successfully.
		releaseBars();

		for (int idx = 0; idx < max; idx++) {
			String strLine = util.getFileLine (idx);

			// createBar returns null for lines it can't parse, such as a header, and those lines
			// are skipped.
			BMBar bar = BMBar.createBar (strLine, _loadFormat, _bCheckPrice);	// Create from CSV Line

			if (bar != null) {

				// Load extra value columns
				if (_nValueColStart > 0) {
					List<String> arrCSV = new ArrayList<String>();
					int nMaxCol = UtilString.LoadCSVFields (strLine, arrCSV);

					double fVal;
					for (int nCol = _nValueColStart; nCol <= nMaxCol; nCol++) {
						fVal = UtilMisc.getDoubleAlways (arrCSV.get (nCol - 1));
						bar.addVal (fVal);
					}
					_nValueColCnt = bar.getNumVal();
				}

				if (bIntra) {
					int nTime = bar._bar._barDate.getHHMMSS();

					// Bars outside the time filter are skipped before any duplicate check or range
					// update.
					if ((_filterTimeMin > 0) && (nTime < _filterTimeMin)) {
						continue;
					}

					if ((_filterTimeMax > 0) && (nTime > _filterTimeMax)) {
						continue;
					}
				}

				BMBar barOld = null;
				double fPrevClose = (getNumBar() > 0) ? _trackClose : 0.0;	// addBarRange sets _trackClose to this bar's close

				// Without time checking, duplicate timestamps are all appended. With it, the later
				// line is dropped and reported on stderr.
				if (bCheckTime) {
					barOld = findBar (bar._bar._barDate.getYYYYMMDD(), bar._bar._barDate.getHHMMSS());
				}

				if (barOld == null) {
					// Track and add time stamp range to Track
					addBarRange (bar);
				} else {
					System.err.println ("Dupl: " + bar);
				}

				if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
					if (_bAddATR) {
						double fTrueRange = BMBar.TrueRange (bar._bar._barHigh, bar._bar._barLow, fPrevClose);
						if (bar._bar._barVolume > 0.0) {
							calcATR.addWma (fTrueRange);	
						}

						_trackDate = bar._bar._barDate.getYYYYMMDD();	// Date of Bar
						_trackClose = bar._bar._barClose;			// Price of Bar
						_trackATRAvg = calcATR._fResult;

						// Add to Bar values
						bar.addVal (fTrueRange);
						bar.addVal (_trackATRAvg);
					}
				}
			}
		}	// For Each Line

		// endLoad sorts and renumbers the bars and sets the response text.
		return endLoad();

	}	// loadData

	public void sortTrack () {
		Collections.sort (_arrBar, new BMBarSort());
	}

	public int endLoad() {

		adjustBarNbrSort();
		getDTRange();

		return (getNumBar());
	}

	public BMBar findBar (int nYYYYMMDD, int nHHMMSS) {

		// A timestamp outside [_trackDT0, _trackDT1] returns null without scanning, so the range
		// must cover every bar.
		if (outsideRange (nYYYYMMDD, nHHMMSS)) {
			return null;
		}

		int max = getNumBar();

		// Binary Search is possible for timestamps
		if ((max > MINBARS_BINARY_SEARCH) && BMDataMgr.isIntra (_trackBarType)) {
			// Binary search matches the full date-time, so it serves intraday tracks only. The
			// linear scan below matches daily tracks by date alone.
			return findBarBin (nYYYYMMDD, nHHMMSS);
		}

		BMBar bar;

		for (int idx = 0; idx < max; idx++) {
			bar = getBar (idx);

			if (bar._bar._barDate.getYYYYMMDD() == nYYYYMMDD) {
				if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
					return bar;	// Duplicate Daily Found
				}

				if (bar._bar._barDate.getHHMMSS() == nHHMMSS) {
					return bar;	// Duplicate Bar Found
				}
			}
		}

		return null;
	}

	public BMBar findBarFromBack (UtilDateTime dt){
		return findBarFromBack (dt.getYYYYMMDD(),  dt.getHHMMSS());
	}

	public int findBarFromBackIdx (UtilDateTime dt){
		return findBarFromBackIdx (dt.getYYYYMMDD(),  dt.getHHMMSS());
	}

	/**
	 * Same as findBar but scans newest first, which finds recent bars sooner on small tracks.
	 */
	public BMBar findBarFromBack (int nYYYYMMDD, int nHHMMSS) {

		if (outsideRange (nYYYYMMDD, nHHMMSS)) {
			return null;
		}

		int max = getNumBar();

		// Binary Search is possible for timestamps
		if ((max > MINBARS_BINARY_SEARCH) && BMDataMgr.isIntra (_trackBarType)) {
			return findBarBin (nYYYYMMDD, nHHMMSS);
		}

		BMBar bar;

		for (int idx = 0; idx < max; idx++) {
			bar = getBar (max - idx - 1);

			if (bar._bar._barDate.getYYYYMMDD() == nYYYYMMDD) {
				if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
					return bar;	// Duplicate Daily Found
				}

				if (bar._bar._barDate.getHHMMSS() == nHHMMSS) {
					return bar;	// Duplicate Bar Found
				}
			}
		}

		return null;
	}

	public int findBarFromBackIdx (int nYYYYMMDD, int nHHMMSS) {

		// Returns -2 outside the range and -1 when not found. Above the binary threshold, any
		// negative value from binarySearch also means not found.
		if (outsideRange (nYYYYMMDD, nHHMMSS)) {
			return -2;
		}

		int max = getNumBar();

		// Binary Search is possible for timestamps
		if ((max > MINBARS_BINARY_SEARCH) && BMDataMgr.isIntra (_trackBarType)) {
			return findBarBinIdx (nYYYYMMDD, nHHMMSS);
		}

		int idxUse;
		BMBar bar;

		for (int idx = 0; idx < max; idx++) {
			idxUse = max - idx - 1;

			bar = getBar (idxUse);

			if (bar._bar._barDate.getYYYYMMDD() == nYYYYMMDD) {
				if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
					return idxUse;	// Duplicate Daily Found
				}

				if (bar._bar._barDate.getHHMMSS() == nHHMMSS) {
					return idxUse;	// Duplicate Bar Found
				}
			}
		}

		return -1;
	}

	public boolean outsideRange (int nYYYYMMDD, int nHHMMSS) {

		UtilDateTime dt = new UtilDateTime (nYYYYMMDD, nHHMMSS);
		return outsideRange (dt);
	}

	public boolean outsideRange (UtilDateTime dt) {

		if (_trackDT0.compareDT (dt) > 0) {
			return true;
		}

		if (_trackDT1.compareDT (dt) < 0) {
			return true;
		}

		return false;
	}

	/**
	 * Find Bar or First Bar Afterwards
	 * @param nYYYYMMDD
	 * @param nHHMMSS
	 * @return Bar Index or -2 for Not Found, -3 if Outside Track Range
	 */
	public int findBarIdx (int nYYYYMMDD, int nHHMMSS) {

		if (outsideRange (nYYYYMMDD, nHHMMSS)) {
			// Returns -3 outside the range and -2 when no bar is at or after the requested time.
			return -3;
		}

		boolean bIntra = BMDataMgr.isIntra (_trackBarType);
		BMBar bar;
		int max = getNumBar();

		// Binary Search is possible for timestamps
		if ((max > MINBARS_BINARY_SEARCH) && bIntra) {
			int ret = findBarBinIdx (nYYYYMMDD, nHHMMSS);
			if (ret >= 0) {
				return ret;
			}
		}

		for (int idx = 0; idx < max; idx++) {
			bar = getBar (idx);

			// Daily tracks take the first bar on or after the date. A later date returns the first
			// bar of that date.
			if (bar._bar._barDate.getYYYYMMDD() >= nYYYYMMDD) {
				if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
					return idx;	// Daily Found
				}

				if (bar._bar._barDate.getYYYYMMDD() > nYYYYMMDD) {
					return idx;		// Bar Found in Future
				}

				if (bar._bar._barDate.getHHMMSS() >= nHHMMSS) {

					// On the same date, an exact time returns that bar. A later bar returns the
					// index before it, which is -1 when that later bar is the first in the track.
					if (bar._bar._barDate.getHHMMSS() == nHHMMSS) {
						return idx;		// Exact Bar Match Found
					}

					// Bar greater than Match 
					return idx-1;
				}
			}
		}

		return -2;
	}

	/**
	 * Load Data from file and add to Track
	 * @param strFn - File Name for Data
	 * @return # Bars in Track
	 */
	public int addDataFromFile (String strFn) {

		//////////////////////////////////////////////////////////////
		//	Load Data from Disk										
		//////////////////////////////////////////////////////////////
		UtilFile util = new UtilFile();
		int max = util.cacheTextFile (strFn);

		for (int idx = 0; idx < max; idx++) {
			String strLine = util.getFileLine (idx);

			// Always parses with load format 1, whatever _loadFormat is set to.
			BMBar bar = BMBar.createBar (strLine, 1, _bCheckPrice);	// Create from CSV Line

			if (bar != null) {
				BMBar barOld = null;

				if (barOld == null) {
					// Track and add time stamp range to Track
					addBarRange (bar);
				}
			}
		}	// For Each Line

		// getDTRange only builds the response text. The range itself was already widened by
		// addBarRange.
		getDTRange();

		return (getNumBar());

	}

	public BMBar findBarDT (UtilDateTime barDate) {

		if (outsideRange (barDate)) {
			return null;
		}

		int max = getNumBar();

		// Binary Search is possible for timestamps
		if (max > MINBARS_BINARY_SEARCH) {
			return findBarBin (barDate);
		}

		BMBar bar;

		for (int idx = 0; idx < max; idx++) {
			bar = getBar (idx);

			// Level 6 is the same equality test BMBarSort orders by.
			if (bar._bar._barDate.compareDT (barDate, UtilDateTime.CMP_SECOND) == 0) {
				return bar;
			}
		}

		return null;
	}

	public String getSym () {
		return _trackSym;
	}

	public static String getBarTypeText (int nBarType) {

		switch (nBarType) {
		case 2:
			return "Daily";
		case 3:
			return "Weekly";
		case 4:
			return "Monthly";
		case 1:
			return "Intra";
		case 5:
			return "Secs";
		}

		// An unknown type is shown as its number.
		return (String.format ("%d", nBarType));
	}

	public static String getBarTypeText (int nBarType, int nBarInterval) {

		String strBT = getBarTypeText (nBarType);

		switch (nBarType) {
		case 2:
			return strBT;
		case 3:
			return strBT;
		case 4:
			return strBT;
		case 1:
			return strBT + String.format (INTRA_FMT, nBarInterval);
		case 5:
			return strBT + String.format (INTRA_FMT, nBarInterval);
		}

		// An unknown type is shown as "type_interval", e.g. "7_3".
		return (String.format ("%d_%d", nBarType, nBarInterval));
	}

	@Override
	public String toString () {

		String strMsg = "Sym=" + _trackSym + " Type=" + getBarTypeText (_trackBarType, _trackBarInterval) + " Bars=" + getNumBar();

		if (getNumInd() > 0) {
			strMsg += " Ind=" + getNumInd();
		}

		if (_trackEx != null) {
			strMsg += " Exchange=" + _trackEx;
		}

		if (_trackMultiplier != 1.0) {
			strMsg += " Mul=" + _trackMultiplier;
		}

		if (_trackDT0 != null) {
			strMsg += " From=" + _trackDT0.getTxt (9);
		}
		if (_trackDT1 != null) {
			strMsg += " To=" + _trackDT1.getTxt (9);
		}

		if (_trackMatchIdx > 0) {
			strMsg += " Match=" + _trackMatchIdx;
		}

		if (_trackFloatMill > 0.0) {
			strMsg += " Float=" + String.format ("%.3fMill", _trackFloatMill);
		}

		return (strMsg);
	}

	/**
	 * Update Live Bar from Live Price
	 * @param dtUpd
	 * @param fC
	 * @param volume
	 * @return BTC: 1 if Bar Added, 2 if Bar Updated, else 0; Others: 1 If Changed, else 0
	 */
	public int updateCloseLiveBar (UtilDateTime dtUpd, double fC, int volume) {

		if  (_trackAssetType == BMAssetType.BTC) {

			// The interval is in minutes here, so interval 5 gives 300-second windows. Each tick
			// is mapped to the start of its window.
			UtilDateTime dtBarStart = dtUpd.convertToBarStart (_trackBarInterval * 60);
			int ret = 0;

			String strPre = "LiveBar: Sym=" + _trackSym + " Int=" + String.format ("%04d ", _trackBarInterval) + " DT=" + dtUpd.getTxt (9);

			// A null date means no live bar yet, for example after setTrackAssetType. The first
			// tick seeds it with its window start.
			if (_liveBar._bar._barDate == null) {
				_liveBar._bar._barDate = new UtilDateTime (dtBarStart);
			}

			// A tick in a new window finalizes the live bar: a copy is appended when it is newer
			// than the track end or the track is empty.
			if (_liveBar._bar._barDate.compareDT (dtBarStart, UtilDateTime.CMP_SECOND) != 0) {

				BMBar newBar = new BMBar();
				newBar.copyBar (_liveBar);		// Used Finalized Bar

				boolean bAdd = false;

				if (getNumBar() < 1) {
					bAdd = true;
				} else if (_liveBar._bar._barDate.compareDT (_trackDT1) > 0) {
					bAdd = true;
				}

				if (bAdd) {
					// Add 
					if (_bDiagTrack) {
						addLog (strPre + " ADD Bar=" + newBar);
					}

					addBarRange (newBar);
					ret = 1;
				} else {
					// Overlap with Existing Bar from Loaded Data
					if (_bBinaryModify) {
						if (_bDiagTrack) {
							addLog (strPre + " UPD Bar " + newBar);
						}

						addBarCheck (newBar);
						ret = 2;
					}
				}

				// The live bar restarts for the new window. Tick-size rounding is never applied in
				// this BTC branch.
				_liveBar.resetLiveBar (fC);
				_liveBar._bar._barDate = new UtilDateTime (dtBarStart);
			}

			// A zero open, high or low means unset, so the first tick fills all three.
			if (_liveBar._bar._barOpen == 0.0) {
				_liveBar._bar._barOpen = fC;
			}

			if ((_liveBar._bar._barHigh < fC) || (_liveBar._bar._barHigh == 0.0)) {
				_liveBar._bar._barHigh = fC;
			}

			if ((_liveBar._bar._barLow > fC) || (_liveBar._bar._barLow == 0.0)) {
				_liveBar._bar._barLow = fC;		// Set First Low
			}

			_liveBar._bar._barClose = fC;
			_liveBar._bar._barVolume += volume;
			_liveBar._tickCnt++;

			if (_bLiveUpd) {
				addLog (strPre + " LiveUpd Price=" + fC + " " + _liveBar);
			}

			return (ret);
		}

		// Convert price to tick-size
		if ((_dataMgr != null) && (_dataMgr._trackMinTickSize > 0.0)) {

			if (_trackTickSize < _dataMgr._trackMinTickSize) {

				if (_dataMgr._bCalcUpdateLiveBar) {
					_dataMgr.addLog ("UpdateLiveBar: Sym=" + _trackSym + "#" + _liveBar._tickCnt
							+ " adjusting Tick " + _trackTickSize + " -> " + _dataMgr._trackMinTickSize);
				}

				_trackTickSize = _dataMgr._trackMinTickSize;
			}
		}

		if (_trackTickSize > 0.0) {
			fC = UtilMisc.roundIncrement (fC, _trackTickSize);
		}

		// Get Prior Hist/Live Bar for Info
		String strHist = "";

		// The last historical bar is read only for the log text. It is never modified here.
		BMBar barHist = getLastBar (0);
		if (barHist != null) {
			double fHistH1 = barHist._bar._barHigh;
			double fHistL1 = barHist._bar._barLow;

			strHist = "# " + barHist._bar._barNbr + "T" + barHist._bar._barDate.getTxt (7) + " H" + fHistH1 + "/L" + fHistL1 + "->";	// Only Check H/L
		}

		// The live bar date follows each tick's own time, not a bar start.
		_liveBar._bar._barDate = new UtilDateTime (dtUpd);
		String txtUpd = "";

		if (_liveBar._bar._barOpen == 0.0) {
			txtUpd += "O";
			_liveBar._bar._barOpen = fC;	// Set First Open
		}

		if ((_liveBar._bar._barHigh < fC) || (_liveBar._bar._barHigh == 0.0)) {
			txtUpd += "H" + _liveBar._bar._barHigh;
			_liveBar._bar._barHigh = fC;
		}

		if ((_liveBar._bar._barLow > fC) || (_liveBar._bar._barLow == 0.0)) {
			txtUpd += "L" + _liveBar._bar._barLow;
			_liveBar._bar._barLow = fC;		// Set First Low
		}

		// A zero price never overwrites the close.
		if (fC != 0.0) {
			if (_liveBar._bar._barClose	!= fC) {			
				if (_bUpdateCloseChange) {
					txtUpd += " C" + _liveBar._bar._barClose;	
				}
				_liveBar._bar._barClose = fC;
			}
		}

		// Volume is added and the tick count is increased on every call, including calls that
		// change nothing else.
		_liveBar._bar._barVolume += volume;
		_liveBar._tickCnt++;

		// Returns 1 only when open, high or low changed, or when the close changed with
		// _bUpdateCloseChange set. A close-only change is stored but returns 0.
		if (txtUpd.length() > 0) {

			if (barHist != null) {
				double fHistH2 = barHist._bar._barHigh;
				double fHistL2 = barHist._bar._barLow;
				strHist += " H" + fHistH2 + "/L" + fHistL2;	// Add to Text
			}

			if (_dataMgr._bCalcUpdateLiveBar) {
				String strMsg = "UpdateLiveBar: Sym=" + _trackSym + "#" + _liveBar._tickCnt
						+ " " + txtUpd + " " + _liveBar._bar 
						+ " Tick=" + _trackTickSize 
						+ " Hist=" + strHist;

				_dataMgr.addLog (strMsg);
			}

			return (1);
		}	

		return (0);
	}

	/**
	 * Update Live Bar from Bar Values
	 * @param dtBar
	 * @param fO - Open
	 * @param fH - High
	 * @param fL - Low
	 * @param fC - Close
	 * @param volume - Volume for Bar
	 * @return -1 for Bad Close, 0 for Unchanged, 1 for Updated
	 */
	public int updateLiveBar (UtilDateTime dtBar, double fO, double fH, double fL, double fC, int volume) {

		// A non-positive close rejects the whole update before any field changes.
		if (fC <= 0.0) {
			_dataMgr.addLog ("UpdateLiveBar: Sym=" + _trackSym + " Bad close " + fC);
			return -1;
		}

		// Convert price to tick-size
		if ((_dataMgr != null) && (_dataMgr._trackMinTickSize > 0.0)) {

			if (_trackTickSize < _dataMgr._trackMinTickSize) {

				if (_dataMgr._bCalcUpdateLiveBar) {
					_dataMgr.addLog ("UpdateLiveBar: Sym=" + _trackSym + "#" + _liveBar._tickCnt
							+ " adjusting Tick " + _trackTickSize + " -> " + _dataMgr._trackMinTickSize);
				}

				_trackTickSize = _dataMgr._trackMinTickSize;
			}
		}

		if (_trackTickSize > 0.0) {
			fO = UtilMisc.roundIncrement (fO, _trackTickSize);
			fH = UtilMisc.roundIncrement (fH, _trackTickSize);
			fL = UtilMisc.roundIncrement (fL, _trackTickSize);
			fC = UtilMisc.roundIncrement (fC, _trackTickSize);
		}

		// Get Prior Hist/Live Bar for Info
		String strHist = "";

		BMBar barHist = getLastBar (0);	// Index 0= last hist (live bar is separate)

		if (barHist != null) {
			double fHistH1 = barHist._bar._barHigh;
			double fHistL1 = barHist._bar._barLow;

			strHist = "# " + barHist._bar._barNbr + "T" + barHist._bar._barDate.getTxt (7) + " H" + fHistH1 + "/L" + fHistL1 + "->";	// Only Check H/L
		}

		_liveBar._bar._barDate = new UtilDateTime (dtBar);
		String txtUpd = "";

		// The open is set once, from the first positive fO, while the stored open is unset.
		if ((fO > 0.0) && (_liveBar._bar._barOpen <= 0.0)) {
			txtUpd += "O";
			_liveBar._bar._barOpen = fO;	// Set First Open
		}

		// An unset high (≤0) takes fH even when fH is 0, so the high stays unset until a positive
		// value arrives. The low below follows the same rule.
		if (((fH > 0.0) && (_liveBar._bar._barHigh < fH)) || (_liveBar._bar._barHigh <= 0.0)) {
			txtUpd += "H" + _liveBar._bar._barHigh;
			_liveBar._bar._barHigh = fH;
		}

		if (((fL > 0.0) && (_liveBar._bar._barLow > fL)) || (_liveBar._bar._barLow <= 0.0)) {
			txtUpd += "L" + _liveBar._bar._barLow;
			_liveBar._bar._barLow = fL;		// Set First Low
		}

		// A new close also widens the high or low, so the bar never holds a close outside its
		// range.
		if (fC > 0.0) {		// Update Close Check for High/Low
			if (_liveBar._bar._barClose	!= fC) {

				if (_liveBar._bar._barHigh < fC) {
					txtUpd += " HC" + _liveBar._bar._barHigh;
					_liveBar._bar._barHigh = fC;
				}

				if (_liveBar._bar._barLow > fC) {
					txtUpd += " LC" + _liveBar._bar._barLow;
					_liveBar._bar._barLow = fC;
				}

				if (_bUpdateCloseChange) {
					txtUpd += " C" + _liveBar._bar._barClose;	
				}

				_liveBar._bar._barClose = fC;
			}
		}

		_liveBar._bar._barVolume += volume;

		// Only updates that carry volume count as ticks.
		if (volume > 0) {
			_liveBar._tickCnt++;
		}

		if (txtUpd.length() > 0) {

			if (barHist != null) {
				double fHistH2 = barHist._bar._barHigh;
				double fHistL2 = barHist._bar._barLow;
				strHist += " H" + fHistH2 + "/L" + fHistL2;	// Add to Text
			}

			if (_dataMgr._bCalcUpdateLiveBar) {
				String strMsg = "UpdateLiveBar: Sym=" + _trackSym + "#" + _liveBar._tickCnt
						+ " " + txtUpd + " " + _liveBar._bar 
						+ " Tick=" + _trackTickSize 
						+ " Hist=" + strHist;

				_dataMgr.addLog (strMsg);
			}

			return (1);
		}	

		return (0);
	}

	public int resetNewLiveBar (UtilDateTime dt, double fClose) {

		_liveBar._bar._barDate = new UtilDateTime (dt);

		_liveBar.resetLiveBar (fClose);

		// Returns the historical bar count. The live bar is never part of it.
		return (getNumBar());
	}

	public int getBarType () {
		return _trackBarType;
	}

	public int getBarInterval () {
		return _trackBarInterval;
	}

	public BMBar getLiveBar () {
		return _liveBar;
	}

	// Reapply Bars to Indicators
	public int recalcIndicators() {

		int maxInd = getNumInd();

		if (maxInd < 1) {
			return 0;
		}

		BMInd ind;

		for (int idxInd = 0; idxInd < maxInd; idxInd++) {
			ind = getInd (idxInd);

			// Initialize All indicators
			ind.initInd();
		}

		BMBar bar;
		BMBar barPrev;

		int maxBar = getNumBar();
		// The window is [_idxMinBar, _idxMaxBar), and a value of 0 means the whole track.
		if (_idxMaxBar > 0) {
			maxBar = _idxMaxBar;
		}

		int idxStart = 0;
		if (_idxMinBar > 0) {

			idxStart = _idxMinBar;
		}

		for (int idxBar = idxStart; idxBar < maxBar; idxBar++) {
			bar = getBar (idxBar);
			// When the window starts after 0, barPrev is the real preceding bar even though that
			// bar was not fed to the indicators.
			barPrev = getBar (idxBar - 1);	// Will be Null First Ref

			// Reset Derived Values in Bar
			bar.resetVal ();

			for (int idxInd = 0; idxInd < maxInd; idxInd++) {
				ind = getInd (idxInd);

				ind.calcInd (bar, barPrev);	// Add Bar to Indicator and Get Derived Value
			}
		}

		// Returns the exclusive end index, not the number of bars processed.
		return maxBar;	// Return Last Bar Updated # of Bars
	}

	public int compare (BMDataTrack trackCmp) {
		return _trackSym.compareToIgnoreCase (trackCmp._trackSym);
	}

	public String getCSV (int nFormat) {

		if (nFormat == 0) {
			return "Symbol,Ex,Date,Close, ATRAvg,";
		}

		// _trackEx must be set, otherwise ordinal() throws. "%-6.6s" pads or cuts the symbol to
		// six characters: "ABCDEFGH" becomes "ABCDEF".
		return String.format ("%-6.6s,", _trackSym) +  String.format ("%2d,", _trackEx.ordinal()) + _trackDate + String.format (",%.2f,", _trackClose) + String.format ("%.2f,", _trackATRAvg);
	}

	/**
	 * Load Daily Yahoo Data unless the Cached File was updated recently
	 * @param bFree Free Bars 
	 * @return # of Bars
	 */
	public int updateDailyYahoo (boolean bFree) {

		String strFn = _dataMgr.getSymFile (this);

		// Check if File was Updated recently - no need to reload each time
		UtilDateTime dtFile = new UtilDateTime();
		boolean bLoad = true;

		if (dtFile.loadFromFileModifiedTime (strFn) >= 0) {

			double fAgeDays = dtFile.getDiffDays (null);

			// 0.25 days is 6 hours. A symbol file modified within that time is reloaded from disk
			// instead of downloaded.
			if (fAgeDays < 0.25) {
				bLoad = false;		// Skip Loading - already refreshed within last 6 hours
			}
		}			

		if (!bLoad) {
			return loadData();
		}

		UtilHttp http = new UtilHttp();

		int ret = http.loadDailyYahoo (_trackSym, _dataMgr._dbStartDate);
		// A failed download returns -1 before any bar is cleared.
		if (ret < 0) {
			_dataMgr.addLog ("Error Sym=" + _trackSym + " Err=" + http.showResult());
			return -1;
		}

		List<String> arrData = http.getResult();

		// Rows are reversed so bars are added oldest first, which the ATR pass and _trackClose
		// rely on.
		UtilMisc.reverseList (arrData);	// Reverse Order of Bars

		// Only the bar list is cleared here. _trackDT0, _trackDT1 and _trackDate keep their
		// earlier values, and addBarRange widens from them.
		_arrBar.clear();	// Clear old bars

		// Set up ATR
		UtilCalc calcATR = null;

		if (_dataMgr._dbATRLength > 0) {
			calcATR = new UtilCalc();
			calcATR.init (_dataMgr._dbATRLength);
		}

		double fIncr = 0.01;

		String strData;
		String strDate;
		List<String> arrCSV;

		double fO, fH, fL, fC, fV;
		BMBar bar;
		UtilDateTime dt;

		int max = arrData.size();

		for (int idxData = 0; idxData < max; idxData++) {

			// Make file field list
			//2017-05-03,131.589996,133.050003,131.360001,132.270004,115630000,132.270004

			strData = arrData.get (idxData);
			arrCSV = new ArrayList<String>();

			if (UtilString.LoadCSVFields (strData, arrCSV) >= 5) {

				strDate = arrCSV.get (0);	// 2017-05-03
				dt = new UtilDateTime();
				dt.setDate (strDate);

				// Unparseable dates and dates before the database start date are skipped.
				if (!dt.isValid() || (dt.getYYYYMMDD() < _dataMgr._dbStartDate)) {
					continue;
				}

				fO = UtilMisc.getDoubleAlways (arrCSV.get (1));
				// Any non-positive price or volume drops the row.
				if (fO <= 0.0) {
					continue;
				}
				fH = UtilMisc.getDoubleAlways (arrCSV.get (2));
				if (fH <= 0.0) {
					continue;
				}
				fL = UtilMisc.getDoubleAlways (arrCSV.get (3));
				if (fL <= 0.0) {
					continue;
				}
				fC = UtilMisc.getDoubleAlways (arrCSV.get (4));
				if (fC <= 0.0) {
					continue;
				}
				fV = UtilMisc.getDoubleAlways (arrCSV.get (5));	// Skip Adjusted Close [6]
				if (fV <= 0.0) {
					continue;
				}

				// Create New Bar from Yahoo
				bar = new BMBar();

				bar._bar._barDate = dt;
				// Daily download prices are rounded to a fixed 0.01, not the track tick size.
				bar._bar._barOpen = UtilMisc.roundIncrement (fO, fIncr);
				bar._bar._barHigh = UtilMisc.roundIncrement (fH, fIncr);
				bar._bar._barLow = UtilMisc.roundIncrement (fL, fIncr);
				bar._bar._barClose = UtilMisc.roundIncrement (fC, fIncr);
				bar._bar._barVolume = fV;

				double fPrevClose = (getNumBar() > 0) ? _trackClose : 0.0;	// addBarRange sets _trackClose to this bar's close
				// Track and add time stamp range to Track
				addBarRange (bar);

				if (calcATR != null) {
					// Add only if Volume is present
					double fTrueRange = BMBar.TrueRange (bar._bar._barHigh, bar._bar._barLow, fPrevClose);
					if (bar._bar._barVolume > 0.0) {
						calcATR.addWma (fTrueRange);
					}

					_trackATRAvg = calcATR._fResult;
				}

				_trackDate = dt.getYYYYMMDD();	// Date of Bar
				_trackClose = bar._bar._barClose;			// Price of Bar
			}
		}

		// Writing the symbol file also refreshes its modified time, which the 6-hour check above
		// uses.
		saveBars (false);

		_dataMgr.addLog ("Sym=" + _trackSym + " Date=" + _trackDate + " Close=" + String.format ("%.2f", _trackClose)
				+ " ATRAvg=" + String.format ("%.3f", _trackATRAvg));

		// bFree drops the bars after saving, leaving only the summary fields (_trackDate,
		// _trackClose, _trackATRAvg).
		if (bFree) {
			_arrBar.clear();		// Free Bars from Processing
		}

		// Returns the number of downloaded rows, including rows that were skipped.
		return (max);
	}

	/**
	 * Get Bar Relative to End of Track
	 * @param idx 0=Most Recent, 1=one before, etc
	 * @return null if not found
	 */
	public BMBar getLastBar (int idx) {

		int max = getNumBar();

		// An index past the oldest bar, or an empty track, returns null through getBar.
		BMBar ret = getBar (max - 1 - idx);

		return ret;
	}

	/**
	 * Support Live Update of Bars on New Bar Added from Live Feed
	 * @return Last Bar Index calculated
	 */
	public int recalcLiveIndicator (String strContext) {

		int maxInd = getNumInd();
		if (maxInd < 1) {
			return 0;
		}

		BMInd ind;

		for (int idxInd = 0; idxInd < maxInd; idxInd++) {
			ind = getInd (idxInd);

			// Initialize All indicators
			ind.initInd();
		}

		BMBar bar;
		BMBar barPrev;

		// Historical bars only. The live bar is handled after the loop.
		int maxBar = getNumBar();	// Live Bars are not in Loaded Bars
		if (_idxMaxBar > 0) {
			maxBar = _idxMaxBar;
		}

		int idxStart = 0;
		if (_idxMinBar > 0) {
			idxStart = _idxMinBar;
		}

		long nDT = 0;

		if ((_liveBar != null) && (_liveBar._bar._barDate != null)) {	// Prevent Over-writing Live Bar if Lower Date from Live Update
			nDT = _liveBar._bar._barDate.getDT();
		}

		for (int idxBar = idxStart; idxBar < maxBar; idxBar++) {
			bar = getBar (idxBar);

			// Stops at the first historical bar at or after the live bar start, so indicator state
			// ends just before the live bar.
			if ((nDT > 0) && (bar._bar._barDate.getDT() >= nDT)) {
				break;		// Past Current LiveBar Start so Can't overwrite Results
			}

			barPrev = getBar (idxBar - 1);	// Will be Null First Ref

			// Reset Derived Values in Bar
			bar.resetVal ();

			for (int idxInd = 0; idxInd < maxInd; idxInd++) {
				ind = getInd (idxInd);

				ind.calcInd (bar, barPrev);	// Add Bar to Indicator and Get Derived Value
			}
		}

		barPrev = getLastBar (0);
		bar = _liveBar;

		// LiveBar 
		if ((barPrev != null) && bar.isFilled()) {

			// A live bar newer than the last historical bar is run through every indicator with
			// that bar as previous. Otherwise it takes a copy of that bar's values.
			if (_liveBar._bar._barDate.getDT() > barPrev._bar._barDate.getDT()) {

				bar.resetVal();

				for (int idxInd = 0; idxInd < maxInd; idxInd++) {
					ind = getInd (idxInd);
					ind.calcInd (bar, barPrev);	// Add Bar to Indicator and Get Derived Value
				}	

			} else {
				bar.copyVal (barPrev);	// Need Live Bar to be complete

				if ((_dataMgr != null) && _dataMgr._bCalcUpdateLiveBar) {
					_dataMgr.addLog ("RecalcLiveBar(" + strContext + "): LiveSkip Sym=" + _trackSym
							+ " LiveBar=" + bar
							+ " LastHist=" + barPrev);
				}
			}
		}

		if ((_dataMgr != null) && _dataMgr._bCalcUpdateLiveBar) {

			if (_liveBar._tickCnt > 0) {
				_dataMgr.addLog ("RecalcLiveBar(" + strContext + "): Sym=" + _trackSym + "#" + _liveBar._tickCnt
						+ " LiveBar=" + bar
						+ " LastHist=" + barPrev);
			} else {
				_dataMgr.addLog ("RecalcLiveBar(" + strContext + "): Sym=" + _trackSym
						+ " LiveBar=" + bar
						+ " LastHist=" + barPrev);
			}
		}

		return maxBar;			// Return Last Bar Updated # of Bars
	}

	/**
	 * Create Track from SQL *.csv line
	 * @param strData
	 * @return created Track or null
	 */

	public static BMDataTrack createSymDB (String strData, BMDataMgr dataMgr) {

		List<String> arrCSV = new ArrayList<String>();
		// Expected columns: 0 symbol, 1 exchange code, 2 YYYYMMDD date, 3 close, 4 ATR average.
		int max = UtilString.LoadCSVFields (strData, arrCSV);

		if (max < 5) {
			return null;
		}

		int nDate = UtilMisc.getIntAlways (arrCSV.get (2));
		if (nDate < 19000101) {
			return null;
		}

		String strSym = arrCSV.get (0).trim().toUpperCase();

		BMDataTrack symDB = new BMDataTrack (strSym, 2, 1, dataMgr);
		symDB._trackDate = nDate;
		symDB._trackClose = UtilMisc.getDoubleAlways (arrCSV.get (3));
		symDB._trackATRAvg = UtilMisc.getDoubleAlways (arrCSV.get (4));

		String strEx = arrCSV.get (1).trim();
		int nExchange = UtilMisc.getIntAlways (strEx);

		// Exchange codes 0, 1 and 2 map to NASDAQ, NYSE and AMEX, and any other value maps to ALL.
		switch (nExchange) {
		case 0:
			symDB._trackEx = BMDataMgr.BMExchange.NASDAQ; 
			break;
		case 1:
			symDB._trackEx = BMDataMgr.BMExchange.NYSE; 
			break;
		case 2:
			symDB._trackEx = BMDataMgr.BMExchange.AMEX; 
			break;
		default:
			symDB._trackEx = BMDataMgr.BMExchange.ALL; 
			break;
		}

		return symDB;
	}

	public int getDate() {
		return _trackDate;
	}

	public double getTrackClose() {
		return _trackClose;
	}

	public double getATRAvg() {
		return _trackATRAvg;
	}

	/**
	 * Find Bar by Bar Number
	 * @param nBarNbr
	 * @return null if Bar not Found
	 */
	public BMBar findBar (int nBarNbr) {

		// Try to Match Nearby First
		BMBar bar;
		// Fast path: after addBar or adjustBarNbrSort, bar number n sits at index n-1. Otherwise a
		// linear scan is used.
		bar = getBar (nBarNbr - 1);
		if ((bar != null) && (bar._bar._barNbr == nBarNbr)) {
			return bar;		// Found
		}

		int max = getNumBar();
		for (int idx = 0; idx < max; idx++) {

			bar = getBar (idx);

			if (bar._bar._barNbr == nBarNbr) {
				return bar;		// Found
			}
		}

		return null;
	}

	/**
	 * Add Bar - perform duplicate check
	 * @param bar
	 * @return -1 for Null Bar, 0 when Bar Replaced by Date, +1 when Bar added
	 */
	public int addBarCheck (BMBar bar) {
		if (bar == null) {
			return -1;
		}

		// Matching uses the matchBar cursor, which is fast when bars arrive in time order.
		BMBar barFound = matchBar (bar._bar._barDate);	// Match date-time

		int ret = 1;

		// A match keeps its position and bar number. Only prices and volume are replaced, and
		// derived values are left as they were.
		if (barFound != null) {		// Replace Bar with Our Data

			barFound._bar._barOpen = bar._bar._barOpen;
			barFound._bar._barHigh = bar._bar._barHigh;
			barFound._bar._barLow = bar._bar._barLow;
			barFound._bar._barClose = bar._bar._barClose;		
			barFound._bar._barVolume = bar._bar._barVolume;

			ret = 0;
		} else {
			// New bars are appended unsorted. Call sortTrack or endLoad before relying on order.
			addBarRange (bar);	// Add New Bar Found - Extend Range
		}

		// Marks the track modified whether a bar was replaced or added.
		_bModified = true;

		return ret;
	}

	public boolean isEqual (BMDataTrack trackCheck) {
		if (!trackCheck.getSym().equalsIgnoreCase (_trackSym)) {
			return false;
		}

		if (trackCheck._trackBarType != _trackBarType) {
			return false;
		}

		if (trackCheck._trackBarInterval != _trackBarInterval) {
			return false;
		}

		return true;
	}

	/**
	 * Abstract Super Bar to Tracked bars
	 * @param strSym
	 * @param nBarType - Must be Intra
	 * @param nBarInt - usually 5 for 5 minute bars
	 * @return 0 reconstructed bars from 1 Min Bar Data
	 */
	public int abstractTrack (String strSym, int nBarType, int nBarInt) {

		// Only Intra Bars
		if (nBarType != BMDataMgr.BARTYPE_INTRA) {
			_strResponse = "Need IntraBar data";
			return -1;
		}

		if (nBarInt <= 1) {
			_strResponse = "Need 2+ IntraBar Intervals Data Interval=" + nBarInt;
			return -2;
		}

		// Load 1 Min Bars for Sym
		BMDataTrack track1Min = new BMDataTrack (strSym, 1, 1, _dataMgr);

		if (track1Min.loadData() < 0) {
			return -3;
		}

		// Load from 1 min bars into this track
		BMBar bar;
		BMBar barNew = null;

		int nBarSec = nBarInt * 60;
		int slot;
		int lastSlot = -1;

		_dataMgr._bLog = false;		// Don't log Created Bars

		int max = track1Min.getNumBar();

		for (int idx = 0; idx < max; idx++) {
			bar = track1Min.getBar (idx);

			slot = bar._bar._barDate.getTimeSec() / nBarSec;

			// The first 1 minute bar of a slot (or of a day) starts a new bar of this track, the
			// next ones of the slot widen it and move its time and close.
			if (slot != lastSlot || barNew == null || barNew._bar._barDate.getYYYYMMDD() != bar._bar._barDate.getYYYYMMDD()) {
				lastSlot = slot;
				barNew = new BMBar();
				barNew.copyBar (bar);
				addBarRange (barNew);
			} else {
				barNew._bar._barDate = new UtilDateTime (bar._bar._barDate);
				barNew.accumulate (bar);
			}
		}

		_dataMgr._bLog = true;
		endLoad();

		return 0;
	}

	/**
	 * Find Bar or First Bar Afterwards
	 * @param dt - UtilDateTime 
	 * @return Bar Index
	 */
	public int findBarIdx (UtilDateTime dt) {
		int nDate = dt.getYYYYMMDD();
		int nTime = dt.getHHMMSS();

		return findBarIdx (nDate, nTime);
	}

	/**
	 * Drops the values computed on a bar (indicators), keeping the value columns loaded with it.
	 */
	public void resetBarVal(BMBar bar) {
		bar._arrVal.subList(Math.min(_nValueColCnt, bar.getNumVal()), bar.getNumVal()).clear();
	}

	public double getTickSize() {
		return _trackTickSize;
	}

	/**
	 * A zero tick leaves the current value, and a negative tick sets 0, which turns off price
	 * rounding.
	 */
	public void setTickSize (double tickSize) {
		if (tickSize > 0.0) {
			_trackTickSize = tickSize;
		}

		if (tickSize < 0.0) {
			_trackTickSize = 0.0;
		}
	}

	public void setFloat (double fFloat) {
		// Non-positive floats are ignored. A stored float is stamped with the current date.
		if (fFloat > 0.0) {
			_trackFloatMill = fFloat;
			_trackFloatDate = UtilDateTime.getCurrYYYYMMDD(); 
		}
	}

	public void setFloatDate (int nYYYYMMDD) {
		if (nYYYYMMDD > 0) {
			_trackFloatDate = nYYYYMMDD;
		}
	}

	public int getFloatDate () {
		return _trackFloatDate;
	}

	public void setMultiplier (double fMultiplier) {
		// Multipliers below 1 are ignored.
		if (fMultiplier >= 1.0) {
			_trackMultiplier = fMultiplier;
		}
	}

	public double getMultiplier () {
		return _trackMultiplier;
	}

	/**
	 * Check if File Exists - set ref name
	 * @return -1 if File not found, 0 if found
	 */
	public int checkData () {

		String strFnData = _dataMgr.getSymFile (this);

		if (!UtilFile.isFileExisting (strFnData)) {
			_strResponse = " Could not find: " + strFnData;
			return -1;
		}

		// The data file name is recorded only when the file exists.
		_strFnData = strFnData;

		return 0;
	}

	public BMBar matchBar (UtilDateTime barDate) {

		BMBar bar;

		// Find Optimal Bar for Load First Pass
		if (_trackMatchIdx < 0) {	// Not Looked Up Yet
			// First use starts from the newest bar. Any negative index makes getBar return null,
			// and the next call repeats this lookup.
			_trackMatchIdx = findBarFromBackIdx (barDate);	// Start at most recent bar
			bar = getBar (_trackMatchIdx);	

			return bar;		// Return Recent Bar or Null
		}

		// Check if Fast Cursor Hit
		bar = getBar (_trackMatchIdx);

		if ((bar != null) && (bar._bar._barDate.compareDT (barDate, UtilDateTime.CMP_SECOND) == 0)) {
			return bar;		// Cursor Bar Matches
		}

		// Bars fed in ascending time usually hit the next slot, so the cursor advances without a
		// search.
		bar = getBar (_trackMatchIdx + 1);	// Sequential next bar- INCREASE CURSOR

		if ((bar != null) && (bar._bar._barDate.compareDT (barDate, UtilDateTime.CMP_SECOND) == 0)) {
			_trackMatchIdx++;
			return bar;
		}

		_trackMatchIdx = findBarFromBackIdx (barDate);	// Start at most recent bar
		bar = getBar (_trackMatchIdx);	

		return bar;		// Return Recent Bar or Null
	}

	public int getMatchIdx() {
		return _trackMatchIdx;
	}

	/**
	 * Shift All bar time offset
	 * @param nDiffSec - Granularity to 1 sec
	 * @return # of bars shifted, -1 if no bars
	 */
	public int shiftBarTime (int nDiffSec) {

		int max = getNumBar();
		if (max < 1) {
			return -1;
		}

		BMBar bar;

		_trackDT0.reset();
		_trackDT1.reset();

		for (int idx = 0; idx < max; idx++) {
			bar = getBar (idx);

			// Shifts every bar in place. _trackDT0 and _trackDT1 are rebuilt from the shifted bars.
			bar._bar._barDate.shiftTime (nDiffSec);
			trackDT (bar);
		}

		return max;
	}

	/**
	 * Add data from a text file for the symbol with upsert on existing data
	 * @param strFn - Path and File Name
	 * @param strSym - Which symbol to load
	 * @return # of Bars parsed for the symbol
	 */
	public int addIntraFromFile (String strFn, String strSym) {

		UtilFile utilDay = new UtilFile();
		int maxBar = utilDay.cacheTextFile (strFn);

		// Files with fewer than 10 lines are treated as having nothing to add.
		if (maxBar < 10) {
			return 0;
		}

		_dataMgr.addLog ("Scanning " + maxBar + " Bars for Sym=" + strSym + " File + " + strFn);


		/*
		Symbol,DateTime,Open,High,Low,Close,Volume,
		AAPL,1/2/2018 10:00,176.22,176.42,175.85,176.32,191502,
		AAPL,1/2/2018 10:01,176.32,176.43,176.1,176.295,161011,
		 */

		BMBar bar;
		String strBarNext;
		List<String>arrCSV;
		int nCnt = 0;
		int nMaxOrig = getNumBar();

		for (int idxBar = 0; idxBar < maxBar; idxBar++) {
			strBarNext = utilDay.getFileLine (idxBar);

			arrCSV = new ArrayList<String>();
			// Each row needs at least 7 columns: symbol, date-time, open, high, low, close,
			// volume.
			if (UtilString.LoadCSVFields (strBarNext, arrCSV) < 7) {
				continue;
			}

			String strSymBar = arrCSV.get (0).trim().toUpperCase();
			if (!strSymBar.equalsIgnoreCase (strSym)) {
				continue;
			}

			// Parse Date First
			String strDT = arrCSV.get (1);	// 3/11/2016 9:30

			String strDate = UtilString.getDelimitedFieldsAlways (strDT, " ", 1, 3);
			String strTime = UtilString.getDelimitedFieldsAlways (strDT, " ", 4, 4);

			UtilDateTime dt = new UtilDateTime();
			int retDate = dt.setDateDMY (strDate);

			dt.setTime (strTime);
			if (retDate < 0 || !dt.isValid()) {
				continue;
			}

			// Parse Prices
			double fO = UtilMisc.getDoubleAlways (arrCSV.get (2));
			if (_bCheckPrice && (fO <= 0.0)) {
				continue;
			}

			double fH = UtilMisc.getDoubleAlways (arrCSV.get (3));
			if (_bCheckPrice && (fH <= 0.0)) {
				continue;
			}

			double fL = UtilMisc.getDoubleAlways (arrCSV.get (4));
			if (_bCheckPrice && (fL <= 0.0)) {
				continue;
			}

			double fC = UtilMisc.getDoubleAlways (arrCSV.get (5));
			if (_bCheckPrice && (fC <= 0.0)) {
				continue;
			}

			double fV = UtilMisc.getDoubleAlways (arrCSV.get (6));
			// Zero volume is accepted. Prices are rejected only when _bCheckPrice is set.
			if (fV < 0.0) {		// May be zero Vol
				continue;
			}

			// Create New Bar from File
			bar = new BMBar();

			bar._bar._barDate = dt;
			bar._bar._barOpen = UtilMisc.roundIncrement (fO, _trackTickSize);
			bar._bar._barHigh = UtilMisc.roundIncrement (fH, _trackTickSize);
			bar._bar._barLow = UtilMisc.roundIncrement (fL, _trackTickSize);
			bar._bar._barClose = UtilMisc.roundIncrement (fC, _trackTickSize);
			bar._bar._barVolume = fV;

			// Check if Bar Exists First
			addBarCheck (bar);
			nCnt++;
		}	

		// New bars appended, as opposed to existing bars replaced by addBarCheck.
		int nDiff = getNumBar() - nMaxOrig;		// Actual New Bars Added

		_strResponse = "Added " + nDiff + "/" + nCnt + " Bars to Sym=" + strSym + " from: " + strFn;

		return nCnt;
	}

	/**
	 * Load Bars from given text file, Update Data Track - Update Time Range
	 * @return -1 for Errors, # Bars Loaded if Successful
	 */
	public int loadDataFrom (String strFn) {

		// Set to the symbol file here, then replaced with the source file name at the end.
		_strFnData = _dataMgr.getSymFile (this);

		//////////////////////////////////////////////////////////////
		//	Load ASCII Data from Disk									
		//////////////////////////////////////////////////////////////
		UtilFile util = new UtilFile();
		int max = util.cacheTextFile (strFn);

		// Fewer than two lines is treated as a missing file.
		if (max < 2) {
			_strResponse = " Could not find: " + strFn + " Err=" + util.getResponse();
			return -1;
		}

		boolean bCheckTime = _bCheckTime;

		// Daily tracks always skip a later line whose date matches an existing bar.
		if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
			bCheckTime = true;
		}

		// Existing bars are kept. Only the range is reset and then rebuilt from bars added by this
		// call.
		_trackDT0.reset();
		_trackDT1.reset();

		for (int idx = 0; idx < max; idx++) {
			String strLine = util.getFileLine (idx);

			BMBar bar = BMBar.createBar (strLine, _loadFomat, _bCheckPrice);	// Create from CSV Line 

			if (bar != null) {

				// Pre-numbered from the current count, in file order, before the sort below.
				bar._bar._barNbr = getNumBar() + 1;

				BMBar barOld = null;

				if (bCheckTime) {
					barOld = findBar (bar._bar._barDate.getYYYYMMDD(), bar._bar._barDate.getHHMMSS());
				}

				if (barOld == null) {
					// Formats 101 and 102 add one extra value: column index 22 for 101, and column
					// index 43 for 102.
					if (_loadFomat == 101 || _loadFomat == 102) {
						List<String> arrCSV = new ArrayList<String>();
						int nMaxCol = UtilString.LoadCSVFields (strLine, arrCSV);

						// Add ADX Value Column [22]
						if (nMaxCol > ((_loadFomat == 102) ? 43 : 22)) {
							double fADX = UtilMisc.getDoubleAlways (arrCSV.get (22));

							if (_loadFomat == 102) {
								fADX = UtilMisc.getDoubleAlways (arrCSV.get (43));
							}

							bar.addVal (fADX);
						}
					}

					// Track and add time stamp range to Track
					addBarRange (bar);
				}
			}
		}	// For Each Line

		// Sorted but not renumbered, so bar numbers keep file order.
		sortTrack();

		String strRng = "";

		if (_trackDT0.isValid() && _trackDT1.isValid()) {
			if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
				strRng = " Range=" + _trackDT0.getTxt (3) + " to " + _trackDT1.getTxt (3);
			} else {
				strRng = " Range=" + _trackDT0.getTxt (9) + " to " + _trackDT1.getTxt (9);
			}
		}

		if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
			_strResponse = "Sym=" + _trackSym + " " + getNumBar() + " Bars, Date=" + _trackDate + " Close=" + String.format ("%.2f", _trackClose)
			+ " ATRAvg=" + String.format ("%.3f", _trackATRAvg) + strRng;
		} else {
			_strResponse = "Sym=" + _trackSym + " loaded " + getNumBar() + " Bars" + strRng;
		}

		_strFnData = strFn; 	// Save Source Track File 

		return (getNumBar());

	}	// loadDataFrom

	public BMBar getMatchBar () {
		return getBar (_trackMatchIdx);
	}

	/**
	 * Test Stochastic indicator on loaded bars
	 */
	private static void testStoch () {

		// Load Track
		String strHome = "C:/Database/ATSB";

		UtilLog log = new UtilLog (strHome, "TestStoch");
		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);

		BMDataTrack track = new BMDataTrack ("TESTX", 1, 30, dataMgr);

		int max = track.loadDataFrom ("C:/Database/ATSB/Data/AMZN_Intra0030.csv");

		// Add Indicators
		List<Double> arrPar = new ArrayList<Double>();
		arrPar.add (14.0);
		arrPar.add ( 3.0);
		arrPar.add ( 8.0);
		arrPar.add ( 1.0);
		BMInd.IndType indTypeStoch = BMInd.IndType.StochFast;

		BMInd indStoch = track.addInd (indTypeStoch, arrPar);
		indStoch.initInd();
		indStoch._bStochExtra = true;

		BMBar bar;
		BMBar barPrev;

		for (int idxBar = 0; idxBar < max; idxBar++) {
			bar = track.getBar (idxBar);
			barPrev = track.getBar (idxBar - 1);

			if (barPrev != null) {

				if (bar._bar._barDate.getYYYYMMDD() > 20170315) {
					break;
				}

				// Reset Derived Values in Bar
				bar.resetVal ();

				if (indStoch.calcInd (bar, barPrev) < 0) {
					return;
				}

				double fStoch1 = bar.getVal(0);
				double fStoch2 = bar.getVal(1);

				String strMsg = bar.getBarPrefix (1) + " Stoch=" + String.format ("%.1f%%,", fStoch1) + String.format ("%.1f%%,", fStoch2);

				dataMgr.addLog (strMsg);
			} 
		}	

		// Save Track to file
		track.saveBars (false);
		dataMgr.addLog (track._strResponse);
	}

	/**
	 * Test CCI indicator on fixed bars
	 */
	private static void testCCI () {

		// Load Track
		String strHome = "C:/Database/Client/Test";

		UtilLog log = new UtilLog (strHome, "TestCCI");
		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);

		BMDataTrack track = new BMDataTrack ("TESTX", 2, 1, dataMgr);

		// Enter Bars: Open, High, Low, Close, Vol=1
		track.addBar ("CCI", 23.94,	24.2013,	23.8534,	23.8932,	1.0,	20100801, 160000);
		track.addBar ("CCI", 23.85,	24.0721,	23.7242,	23.9528,	1.0,	20100802, 160000);
		track.addBar ("CCI", 23.94,	24.0423,	23.6447,	23.6745,	1.0,	20100803, 160000);
		track.addBar ("CCI", 23.73,	23.8733,	23.3664,	23.7839,	1.0,	20100804, 160000);
		track.addBar ("CCI", 23.6,	23.6745,	23.4559,	23.4956,	1.0,	20100805, 160000);
		track.addBar ("CCI", 23.46,	23.5851,	23.1776,	23.3217,	1.0,	20100806, 160000);
		track.addBar ("CCI", 23.53,	23.8037,	23.3962,	23.754,		1.0,	20100807, 160000);
		track.addBar ("CCI", 23.73,	23.8036,	23.5652,	23.7938,	1.0,	20100808, 160000);
		track.addBar ("CCI", 24.09,	24.3007,	24.0522,	24.1417,	1.0,	20100809, 160000);
		track.addBar ("CCI", 23.95,	24.1516,	23.7739,	23.8137,	1.0,	20100810, 160000);
		track.addBar ("CCI", 23.92,	24.0522,	23.595,		23.7839,	1.0,	20100811, 160000);
		track.addBar ("CCI", 24.04,	24.0622,	23.8435,	23.8634,	1.0,	20100812, 160000);
		track.addBar ("CCI", 23.83,	23.8833,	23.6447,	23.7044,	1.0,	20100813, 160000);
		track.addBar ("CCI", 24.05, 25.1356,	23.9429, 	24.9567,	1.0,	20100814, 160000);
		track.addBar ("CCI", 24.89,	25.1952,	24.738,		24.8771,	1.0,	20100815, 160000);
		track.addBar ("CCI", 24.95,	25.066,		24.7678,	24.9616,	1.0,	20100816, 160000);
		track.addBar ("CCI", 24.91,	25.2151,	24.897,		25.1753,	1.0,	20100817, 160000);
		track.addBar ("CCI", 25.24,	25.3741,	24.9268,	25.066,		1.0,	20100818, 160000);
		track.addBar ("CCI", 25.13,	25.3642,	24.9567,	25.2747,	1.0,	20100819, 160000);
		track.addBar ("CCI", 25.26,	25.2648,	24.9268,	24.9964,	1.0,	20100820, 160000);
		track.addBar ("CCI", 24.74,	24.8175,	24.2112,	24.4597,	1.0,	20100821, 160000);
		track.addBar ("CCI", 24.36,	24.4398,	24.2112,	24.2808,	1.0,	20100822, 160000);
		track.addBar ("CCI", 24.49,	24.6485,	24.4299,	24.6237,	1.0,	20100823, 160000);
		track.addBar ("CCI", 24.7,	24.8374,	24.4398,	24.5815,	1.0,	20100824, 160000);
		track.addBar ("CCI", 24.65,	24.7479,	24.2013,	24.5268,	1.0,	20100825, 160000);
		track.addBar ("CCI", 24.48,	24.5094,	24.251,		24.3504,	1.0,	20100826, 160000);
		track.addBar ("CCI", 24.46,	24.6784,	24.2112,	24.3404,	1.0,	20100827, 160000);
		track.addBar ("CCI", 24.62,	24.6684,	24.1516,	24.2311,	1.0,	20100828, 160000);
		track.addBar ("CCI", 23.81,	23.8435,	23.6348,	23.764,		1.0,	20100829, 160000);
		track.addBar ("CCI", 23.91,	24.3007,	23.764,		24.2013,	1.0,	20100830, 160000);

		int max = track.getNumBar();

		// Add Indicators
		List<Double> arrPar = new ArrayList<Double>();
		arrPar.add (20.0);
		BMInd.IndType indTypeStoch = BMInd.IndType.CCI;

		BMInd indStoch = track.addInd (indTypeStoch, arrPar);
		indStoch.initInd();

		BMBar bar;
		BMBar barPrev;

		for (int idxBar = 0; idxBar < max; idxBar++) {
			bar = track.getBar (idxBar);
			barPrev = track.getBar (idxBar - 1);

			if (indStoch.calcInd (bar, barPrev) < 0) {
				return;
			}

			// Get Calculated Values
			double fCCI = bar.getVal(0);
			double fTP = bar._bar.getHLC();

			String strMsg = bar.getBarPrefix (1) + " CCI=" + String.format ("%9.4f%%,", fCCI) + " TP=" + String.format ("%9.4f", fTP);

			dataMgr.addLog (strMsg);
		}	

		// Save Track to file
		track.saveBars (false);
		dataMgr.addLog (track._strResponse);
	}

	/**
	 * Test Stochastic RSI on weekly bars converted from daily history
	 */
	private static void testStochRSI () {

		String strHome = "C:/Database/RJBS/";

		UtilLog log = new UtilLog (strHome, "TestStochRSI");
		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);
		dataMgr._bLetterDir = false;		// Don't use Letter for Test Database

		String strSym = "$NYSE";

		// Load Track
		BMDataTrack trackD = new BMDataTrack (strSym, 2, 1, dataMgr);

		trackD.loadStockChartsHistory (strHome + strSym + ".htm");

		dataMgr.addLog (trackD.getResponse());
		trackD.saveBars (false);

		BMDataTrack trackW = trackD.convertTrackTo (3, 1, true);
		dataMgr.addLog (trackW.getResponse());
		trackW.saveBars (false);

		// Add Indicators
		List<Double> arrPar = new ArrayList<Double>();
		arrPar.add (17.0);
		arrPar.add (80.0);
		arrPar.add (20.0);
		BMInd.IndType indTypeStoch = BMInd.IndType.StochRSI;

		BMInd indStoch = trackW.addInd (indTypeStoch, arrPar);
		indStoch.initInd();

		BMBar bar;
		BMBar barPrev;

		int max = trackW.getNumBar();

		for (int idxBar = 0; idxBar < max; idxBar++) {
			bar = trackW.getBar (idxBar);
			barPrev = trackW.getBar (idxBar - 1);

			if (indStoch.calcInd (bar, barPrev) < 0) {
				return;
			}

			// Calculated Value
			double fStochRSI = bar.getVal(0);
			double fState = bar.getVal(1);

			String strMsg = bar.getBarPrefix (1) + " StochRSI=" + String.format ("%9.4f%%,", fStochRSI) + " State=" + String.format ("%2.0f", fState);

			dataMgr.addLog (strMsg);
		}	

		trackW.saveBarsTo (strHome + strSym + "_Chart.csv");
		dataMgr.addLog (trackW._strResponse);
	}

	/**
	 * Reconstruct Weekly Bars from Daily or Intra Bars 
	 * @param barTypeWant - only Weekly (3) is supported
	 * @param barInterval - bar interval of new track
	 * @param bAddLast - Add Last Bar - typically for Converting from Intra to Daily or Weekly Bars
	 * @return new Track, null for unsupported bar type
	 */
	public BMDataTrack convertTrackTo (int barTypeWant, int barInterval, boolean bAddLast) {

		// Only weekly (type 3) is built. Any other type returns null from inside the loop.
		BMDataTrack newTrack = new BMDataTrack (_trackSym, barTypeWant, barInterval, _dataMgr);	// New Track from Old Track Converted to Weekly Bars

		int max = getNumBar();

		int lastIdx = -1;
		int newIdx;
		boolean bNewBar = false;
		double fSum = 0.0;

		BMBar bar;
		BMBar barNew = new BMBar();

		for (int idx = 0; idx < max; idx++) {
			bar = getBar (idx);
			newIdx = 0;

			switch (barTypeWant) {
			case 3:
				// The close is added to the sum before the week test, so on a new week the sum
				// already includes that week's first bar.
				fSum += bar._bar._barClose;
				newIdx = bar._bar._barDate.getWeekInYear();
				// A change in week-in-year starts a new bar. Source bars must be in time order.
				bNewBar = (newIdx != lastIdx);
				break;
			default:
				return null;
			}

			if (bNewBar) {
				// The first source bar only opens a bar, because there is nothing to finalize yet.
				if (lastIdx != -1) {		// Don't handle first bar

					if (_bCumulative) {
						// Subtracting the current close keeps only closes of completed weeks in
						// the cumulative value.
						barNew._bar.setAll (fSum - bar._bar._barClose);		// Remove this bar from Sum - only - complete bars
					}

					newTrack.addBarRange (barNew);	// Finalized Bar
				}

				// New Bar
				lastIdx = newIdx;
				barNew = new BMBar();
				barNew.copyBar (bar);

			} else {
				barNew.accumulate (bar);
			}
		}

		// The last, possibly partial, week is added only when bAddLast is set.
		if (bAddLast) {
			if (lastIdx != -1) {		// Don't handle first bar
				newTrack.addBarRange (barNew);	// Finalized Bar
			}
		}

		// Sorts and renumbers the new track and sets its response text.
		newTrack.endLoad();

		return newTrack;
	}

	/**
	 * Test Stochastic, CCI, RSI and MACD indicators
	 */
	private static void testRSIEtc() {

		// Load Track
		String strHome = "C:/Database/Client/Test";

		UtilLog log = new UtilLog (strHome, "TestRSI");
		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);

		BMDataTrack track = new BMDataTrack ("SPY", 1, 5, dataMgr);
		String strFn = "M:/srcpss/Apps/StockData/TS/EL_Consult/20170815_Client/www/AAPL_CCI_Client.csv";
		int max = track.loadDataFrom(strFn);  
		String strFmtMACD = "%10.4f,";
		dataMgr.addLog (track.getResponse());

		// Add Indicators
		List<Double> arrPar = new ArrayList<Double>();
		arrPar.add (14.0);
		arrPar.add ( 3.0);
		arrPar.add ( 8.0);
		arrPar.add ( 1.0);
		BMInd indStoch = track.addInd (BMInd.IndType.StochFast, arrPar);

		arrPar.clear();
		arrPar.add (14.0);
		arrPar.add (100.0);
		BMInd indCCI = track.addInd (BMInd.IndType.CCI, arrPar);

		arrPar.clear();
		arrPar.add (14.0);
		arrPar.add (70.0);		// TH
		arrPar.add (30.0);		// TL
		arrPar.add (3.0);		// Avg
		BMInd indRSI = track.addInd (BMInd.IndType.RSI, arrPar);

		arrPar.clear();
		arrPar.add (12.0);
		arrPar.add (26.0);
		arrPar.add (9.0);
		BMInd indMACD = track.addInd (BMInd.IndType.MACD, arrPar);

		// Initialize All indicators
		indStoch.initInd();
		indCCI.initInd();
		indRSI.initInd();
		indMACD.initInd();

		BMBar bar;
		BMBar barPrev;

		for (int idxBar = 0; idxBar < max; idxBar++) {
			bar = track.getBar (idxBar);
			barPrev = track.getBar (idxBar - 1);

			if (barPrev != null) {
				if (indStoch.calcInd (bar, barPrev) < 0) {
					return;
				}
				if (indCCI.calcInd (bar, barPrev) < 0) {
					return;
				}
				if (indRSI.calcInd (bar, barPrev) < 0) {
					return;
				}
				if (indMACD.calcInd (bar, barPrev) < 0) {
					return;
				}

				// Calculated RSI Values
				double fRSI = bar.getVal(0);
				double fDir = bar.getVal(1);
				double fMACDDiff = bar.getVal(2);
				double fMACD = bar.getVal(3);
				double fMACDAvg = bar.getVal(4);

				String strMsg = bar.getBarPrefix (1) + "RSI: " 
						+ String.format ("%5.2f,", fRSI) 
						+ String.format ("%2.0f,", fDir) 
						+ " MACD: " 
						+ String.format (strFmtMACD, fMACDDiff) 
						+ String.format (strFmtMACD, fMACD) 
						+ String.format (strFmtMACD, fMACDAvg); 

				dataMgr.addLog (strMsg);

			} 
		}	

		// Save Track to file
		track.saveBars (false);
		dataMgr.addLog (track._strResponse);
	}

	/**
	 * Filter Higher Bar Using Lower Bars
	 */
	private static void filterNT () {

		String strHome = "C:/Database/ESIG/";			// Home Directory

		UtilLog log = new UtilLog (strHome, "ESIG");		// Used Base Name
		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);

		String strSym = "GBPUSD";

		// Load Track
		BMDataTrack track60 = new BMDataTrack (strSym, 1, 60, dataMgr);
		track60._loadFomat = 6;
		track60._bCheckTime = true;

		track60.loadDataFrom (strHome + strSym + "_Intra0060" + ".ex");
		log.addLog (track60.getResponse());

		track60.saveBars (false);	// Verify Import
		log.addLog (track60.getResponse());

		// Compare to Reference 1 Min bars
		BMDataTrack trackMin = new BMDataTrack (strSym, 1, 1, dataMgr);
		String strFnMin = dataMgr.getSymFile (trackMin);

		if (UtilFile.isFileExisting (strFnMin)) {
			trackMin.loadDataFrom (strFnMin);
			log.addLog (trackMin.getResponse() + " from " + strFnMin);

		} else {
			trackMin._loadFomat = 5;
			trackMin.loadDataFrom (strHome + strSym + "_Intra0001" + ".es");	// Exported Data Base

			log.addLog (trackMin.getResponse() + " from " + strFnMin);
			trackMin.saveBars (false);	// Verify Import
			log.addLog (trackMin.getResponse());
		}

		int max60 = track60.getNumBar();
		int idxMin0, idxMin;

		BMBar bar60;
		BMBar bar1Min;

		double fMin;
		double fMax;

		List<String> arrOut = new ArrayList<String>();
		String strCSV;

		for (int idx60 = 0; idx60 < max60; idx60++) {
			bar60 = track60.getBar(idx60);

			if (track60 == null) {
				continue;
			}

			idxMin0 = trackMin.findBarBinIdx (bar60._bar._barDate.getYYYYMMDD(), bar60._bar._barDate.getHHMMSS());

			if (idxMin0 >= 0) {
				log.addLog ("Bar " + (idx60 + 1) + " of " + max60 + " Bar: " + bar60);

				fMin = 0.0;
				fMax = 0.0;

				for (idxMin = idxMin0; idxMin < trackMin.getNumBar(); idxMin++) {

					bar1Min = trackMin.getBar(idxMin);

					if (bar1Min == null) {
						continue;
					}

					if (bar60._bar._barDate.compareDT (bar1Min._bar._barDate, UtilDateTime.CMP_HOUR) != 0) {
						break;
					}

					// Find Matching Bars 1 Minute
					if (fMin <= 0.0) {
						fMin = bar1Min._bar._barLow;
						fMax = bar1Min._bar._barHigh;

					} else {

						if (fMin > bar1Min._bar._barLow) {
							fMin = bar1Min._bar._barLow;
						}

						if (fMax < bar1Min._bar._barHigh) {
							fMax = bar1Min._bar._barHigh;
						}
					}

					strCSV = bar1Min.getCsv (8);
					arrOut.add (strCSV);
				}

				if (bar60._bar._barHigh != fMax) {
					log.addLog ("Mismatch: High " + fMax + " in: " + bar60._bar);
				}

				if (bar60._bar._barLow != fMin) {
					log.addLog ("Mismatch: Low " + fMin + " in: " + bar60._bar);
				}

			} else {

				log.addLog ("Missing Data: " + bar60);		
			}
		}

		String strFnNT = strHome + "Data/" + strSym + ".Last-Filter.txt";
		UtilFile util = new UtilFile();
		util.writeListToFile (arrOut, strFnNT);
		log.addLog (util.getResponse());
	}

	/**
	 * Convert exported .es Intra data to NT8 format
	 */
	private static void convESIG() {

		// Load Track
		String strHome = "C:/Database/ESIG/";			// Home Directory

		UtilLog log = new UtilLog (strHome, "ESIG");		// Used Base Name
		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);

		String strSym = "MIB";

		BMDataTrack track = new BMDataTrack (strSym, 1, 1, dataMgr);
		track._loadFomat = 5;

		String strFnES = strHome + strSym + "_Intra0001" + ".es";

		track.loadDataFrom (strFnES);
		track.saveNT8();
		System.out.println (track.getResponse());

		track.saveBars (false);	// Verify Import
		System.out.println (track.getResponse());
	}
	
	public int saveNT8() {
		List<String> arrOut = new ArrayList<String>();

		int max = getNumBar();

		for (int idx = 0; idx < max; idx++) {
			BMBar bar = getBar (idx);

			// Writes format 8 rows with no header line, to the symbol file name with a txt
			// extension.
			String strCSV = bar.getCsv(8);	// NT8 format
			arrOut.add (strCSV);
		}

		UtilFile util = new UtilFile();
		String strFnNT = _dataMgr.getSymFile (this);

		strFnNT = UtilFile.replaceExtension (strFnNT, "txt");
		int ret = util.writeListToFile (arrOut, strFnNT);
		_strResponse = util.getResponse();

		return ret;
	}

	/**
	 * Compare Reference Bars and ADX Values to Comparison Bars
	 */
	private static void compareBarsADX () {

		String strHome = "C:/Database/ESIG/";			// Home Directory

		UtilLog log = new UtilLog (strHome, "ESIG");		// Used Base Name
		UtilCfg cfg = new UtilCfg (strHome + File.separator + "CmpBar.ini");

		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);

		String strSym = "GBPUSD";
		String strFnRef = "C:/Database/ESIG/Data/WMRef/GBP_WM_All.csv";
		String strFnCmp = "C:/Database/ESIG/Data/NTExport/TTS_GBP_GBPUSD_Intra0060.csv";

		// Reference
		BMDataTrack trackRef = new BMDataTrack (strSym, 1, 60, dataMgr);
		trackRef._loadFomat = 101;
		trackRef._bCheckTime = true;

		trackRef.loadDataFrom (strFnRef);
		log.addLog (trackRef.getResponse() + " from " + strFnRef);

		trackRef.saveBarsTo (strHome + "Data/WMRef/ADX-Ref.csv");
		log.addLog (trackRef.getResponse());

		int maxRef = trackRef.getNumBar();

		// Comparison
		BMDataTrack trackCmp = new BMDataTrack (strSym, 1, 60, dataMgr);
		trackCmp._loadFomat = 102;
		trackCmp._bCheckTime = true;

		trackCmp.loadDataFrom (strFnCmp);

		if (trackCmp.getNumBar() < 10) {
			System.err.println (trackRef.getResponse() + " from " + strFnCmp);
			return;
		}
		
		log.addLog (trackRef.getResponse() + " from " + strFnCmp);

		trackCmp.saveBarsTo (strHome + "Data/WMRef/ADX-Cmp.csv");
		log.addLog (trackCmp.getResponse());

		// Compare Reference Bars to Comparison Bars - mark matched line
		String strFnCSV;
		String strMatch;

		List<String> arrOut = new ArrayList<String>();
		arrOut.add ("Processing " + maxRef + " Bars from: " + strFnRef);
		arrOut.add ("Comparing " + trackCmp.getNumBar() + " Bars from: " + strFnCmp);
		arrOut.add ("");

		int idxNext = 0;		// Optimize Search

		double tickSize = cfg.GetIniDouble("CmpBar", "TickSize", 1e-05);	// Max Diff
		int nErrCnt = 0;
		BMBar barRef;
		UtilDateTime dtRef;

		BMBar barCmp;
		BMBar barCmpPrev;
		UtilDateTime dtCmp;
		List<BMBar> arrMissing = new ArrayList<BMBar>();
		
		// Create Column Headers
		String strHdr = "Date,Time,,RefDate,Time,Open,High,Low,Close,Volume,,CmpDate,Time,Open,High,Low,Close,Volume,,Status,Percent,ADXWM,ADXNT,"; 
		arrOut.add (strHdr);

		double fADXWM;
		double fADXNT;
		double fPercent;

		for (int idxRef = 0; idxRef < maxRef; idxRef++) {
			barRef = trackRef.getBar (idxRef);
			dtRef = new UtilDateTime (barRef._bar._barDate);

			barCmp = trackCmp.getBar (idxNext);

			if (barCmp != null) {
				dtCmp = new UtilDateTime (barCmp._bar._barDate);
				if (dtRef.compareDT (dtCmp) != 0) {
					// Bar Date Time Mismatch
					idxNext = trackCmp.findBarIdx (dtRef);
					if (idxNext < 0) {
						arrMissing.add (barRef);

						strMatch = dtRef.getTxt (13) + ",," + barRef.getCsv (4) + ",,,,,,,,,,," + "MISSING";
						arrOut.add (strMatch);
						continue;
					}

					barCmp = trackCmp.getBar (idxNext);
					if (dtRef.compareDT (barCmp._bar._barDate) != 0) {
						arrMissing.add (barRef);

						strMatch = dtRef.getTxt (13) + ",," + barRef.getCsv (4) + ",,,,,,,,,,," + "MISSING";
						arrOut.add (strMatch);
						continue;
					}
				}
			} else {
				idxNext = trackCmp.findBarIdx (dtRef);
				if (idxNext < 0) {
					arrMissing.add (barRef);

					strMatch = dtRef.getTxt (13) + ",," + barRef.getCsv (4) + ",,,,,,,,,,," + "MISSING";
					arrOut.add (strMatch);

					continue;
				}

				barCmp = trackCmp.getBar (idxNext);
			}

			strMatch = barRef.compareTxt (barCmp, tickSize, true);

			if (!strMatch.equalsIgnoreCase ("MATCH")) {
				nErrCnt++;
			}
			
			///////////////////////////////////////////////////////////////////////////
			// Calculate Relative Difference of ADX Values
			fADXWM  = barRef.getVal(0);		// WM
						
			// The comparison ADX is read from the bar before the matched one.
			barCmpPrev = trackCmp.getBar (idxNext - 1);		// Use Previous Bar
			fADXNT = 0.0;
			if (barCmpPrev != null) {
				fADXNT = barCmpPrev.getVal(0);
			}
			
			if (fADXWM > 0.0 && fADXNT > 0.0) {
				
				// Relative difference in percent, e.g. WM 25 and NT 26 give 100 * (26/25 - 1) =
				// 4.0.
				fPercent = 100.0 * ((fADXNT / fADXWM) - 1.0);
				strMatch += String.format (",%.6f,", fPercent) + String.format ("%.6f,", fADXWM) + String.format ("%.6f,", fADXNT);
			}
			
			
			// Date is Ref Date
			strMatch = dtRef.getTxt (13) + ",," + barRef.getCsv (4) + ",," + barCmp.getCsv (4) + ",," + strMatch;
			arrOut.add (strMatch);
			idxNext++;
		}

		arrOut.add ("");
		arrOut.add (nErrCnt + " Non MATCH Bars");

		int maxMissing = arrMissing.size();

		if (maxMissing > 0) {
			arrOut.add ("");
			arrOut.add (maxMissing + " Missing Bars:");

			String strCSV;
			for (int idxMiss = 0; idxMiss < maxMissing; idxMiss++) {
				barRef = arrMissing.get (idxMiss);

				strCSV = barRef.getCsv (4) + ",";
				arrOut.add (strCSV);
			}
		}

		strFnCSV = UtilFile.addToFilename (strFnRef, "-CmpADX");

		UtilFile util = new UtilFile();
		util.writeListToFile (arrOut, strFnCSV);
		log.addLog (util.getResponse());
	}

	/**
	 * Compare Reference Bars to Comparison Bars
	 */
	private static void compareBarsOnly () {

		String strHome = "C:/Database/ESIG/";			// Home Directory

		UtilLog log = new UtilLog (strHome, "ESIG");		// Used Base Name
		UtilCfg cfg = new UtilCfg (strHome + File.separator + "CmpBar.ini");

		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);

		String strSym = "GBPUSD";
		String strFnRef = "C:/Database/ESIG/Data/WMRef/GBPUSD_Intra0060_WMRef.csv";
		String strFnCmp = "C:/Database/ESIG/Data/NTExport/GBPUSD_Intra0060_TZCET_CET_2_17.csv";

		// Reference
		BMDataTrack trackRef = new BMDataTrack (strSym, 1, 60, dataMgr);
		trackRef._bCheckTime = true;

		trackRef.loadDataFrom (strFnRef);
		log.addLog (trackRef.getResponse() + " from " + strFnRef);

		trackRef.saveBarsTo (strHome + "CmpBar-Ref.csv");
		log.addLog (trackRef.getResponse());

		int maxRef = trackRef.getNumBar();

		// Comparison
		BMDataTrack trackCmp = new BMDataTrack (strSym, 1, 60, dataMgr);
		trackCmp._bCheckTime = true;

		trackCmp.loadDataFrom (strFnCmp);

		if (trackCmp.getNumBar() < 10) {
			System.err.println (trackRef.getResponse() + " from " + strFnCmp);
			return;
		}
		log.addLog (trackRef.getResponse() + " from " + strFnCmp);

		trackCmp.saveBarsTo (strHome + "CmpBar-Cmp.csv");
		log.addLog (trackCmp.getResponse());

		// Compare Reference Bars to Comparison Bars - mark matched line
		String strFnCSV;
		String strMatch;

		List<String> arrOut = new ArrayList<String>();
		arrOut.add ("Processing " + maxRef + " Bars from: " + strFnRef);
		arrOut.add ("Comparing " + trackCmp.getNumBar() + " Bars from: " + strFnCmp);
		arrOut.add ("");

		int idxNext = 0;		// Optimize Search

		// Offsets in seconds from the ini file shift reference and comparison times before
		// matching.
		int offsetRefSec = cfg.GetIniInt("CmpBar", "RefOffset", 0);
		int offsetCmpSec = cfg.GetIniInt("CmpBar", "CmpOffset", 0);
		double tickSize = cfg.GetIniDouble("CmpBar", "TickSize", 1e-05);	// Max Diff
		int nErrCnt = 0;
		BMBar barRef;
		UtilDateTime dtRef;

		BMBar barCmp;
		UtilDateTime dtCmp;

		List<BMBar> arrMissing = new ArrayList<BMBar>();
		arrOut.add ("Date,Time,,RefDate,Time,Open,High,Low,Close,Volume,,CmpDate,Time,Open,High,Low,Close,Volume,,Status");

		for (int idxRef = 0; idxRef < maxRef; idxRef++) {
			barRef = trackRef.getBar (idxRef);
			dtRef = new UtilDateTime (barRef._bar._barDate);
			if (offsetRefSec != 0) {
				dtRef.shiftTime (offsetRefSec);
			}

			barCmp = trackCmp.getBar (idxNext);

			if (barCmp != null) {
				dtCmp = new UtilDateTime (barCmp._bar._barDate);
				if (offsetCmpSec != 0) {
					dtCmp.shiftTime (offsetCmpSec);
				}

				if (dtRef.compareDT (dtCmp) != 0) {
					// Bar Date Time Mismatch
					idxNext = trackCmp.findBarIdx (dtRef);
					if (idxNext < 0) {
						arrMissing.add (barRef);

						strMatch = dtRef.getTxt (13) + ",," + barRef.getCsv (4) + ",,,,,,,,,,," + "MISSING";
						arrOut.add (strMatch);
						continue;
					}

					barCmp = trackCmp.getBar (idxNext);
					if (dtRef.compareDT (barCmp._bar._barDate) != 0) {
						arrMissing.add (barRef);

						strMatch = dtRef.getTxt (13) + ",," + barRef.getCsv (4) + ",,,,,,,,,,," + "MISSING";
						arrOut.add (strMatch);
						continue;
					}
				}
			} else {
				idxNext = trackCmp.findBarIdx (dtRef);
				if (idxNext < 0) {
					arrMissing.add (barRef);

					strMatch = dtRef.getTxt (13) + ",," + barRef.getCsv (4) + ",,,,,,,,,,," + "MISSING";
					arrOut.add (strMatch);

					continue;
				}

				barCmp = trackCmp.getBar (idxNext);
			}

			strMatch = barRef.compareTxt (barCmp, tickSize, true);

			if (!strMatch.equalsIgnoreCase ("MATCH")) {
				nErrCnt++;
			}

			// Date is Ref Date
			strMatch = dtRef.getTxt (13) + ",," + barRef.getCsv (4) + ",," + barCmp.getCsv (4) + ",," + strMatch;
			arrOut.add (strMatch);
			// Assumes consecutive bars line up one to one. Any mismatch falls back to findBarIdx.
			idxNext++;		// Inc Comparison Bar - these should align
		}

		arrOut.add ("");
		arrOut.add (nErrCnt + " Non MATCH Bars");

		int maxMissing = arrMissing.size();

		if (maxMissing > 0) {
			arrOut.add ("");
			arrOut.add (maxMissing + " Missing Bars:");

			String strCSV;
			for (int idxMiss = 0; idxMiss < maxMissing; idxMiss++) {
				barRef = arrMissing.get (idxMiss);

				strCSV = barRef.getCsv (4) + ",";
				arrOut.add (strCSV);
			}
		}

		strFnCSV = UtilFile.addToFilename (strFnRef, "-CmpBar");

		UtilFile util = new UtilFile();
		util.writeListToFile (arrOut, strFnCSV);
		log.addLog (util.getResponse());
	}

	/**
	 * Filter Higher Bar Using Lower Bars
	 */
	private static void filterGBP () {

		String strHome = "C:/Database/ESIG/";			// Home Directory

		UtilLog log = new UtilLog (strHome, "ESIG");		// Used Base Name
		BMDataMgr dataMgr = new BMDataMgr (strHome, log, null);

		String strSym = "GBPUSD";

		// Load Track
		BMDataTrack track60 = new BMDataTrack (strSym, 1, 60, dataMgr);
		track60._loadFomat = 6;
		track60._bCheckTime = true;

		track60.loadDataFrom (strHome + strSym + "_Intra0060_Orig" + ".ex");
		log.addLog (track60.getResponse());

		track60.saveBars (false);	// Verify Import
		log.addLog (track60.getResponse());

		// Compare to Reference 1 Min bars
		BMDataTrack trackMin = new BMDataTrack (strSym, 1, 1, dataMgr);
		String strFnMin = dataMgr.getSymFile (trackMin);

		if (UtilFile.isFileExisting (strFnMin)) {
			trackMin.loadDataFrom (strFnMin);
			log.addLog (trackMin.getResponse() + " from " + strFnMin);

		} else {
			trackMin._loadFomat = 5;
			trackMin.loadDataFrom (strHome + strSym + "_Intra0001" + ".es");	// Exported Data Base

			log.addLog (trackMin.getResponse() + " from " + strFnMin);
			trackMin.saveBars (false);	// Verify Import
			log.addLog (trackMin.getResponse());
		}

		int max60 = track60.getNumBar();

		int idxMin0, idxMin;

		BMBar bar60;
		BMBar bar1Min;

		double f60Low, f60High, f60Open, f60Close;

		List<String> arrOut = new ArrayList<String>();
		String strCSV;

		double fTickSize = 1e-05;
		int nMaxDate = 20181109;

		for (int idx60 = 0; idx60 < max60; idx60++) {
			bar60 = track60.getBar(idx60);

			if (track60 == null) {
				continue;
			}

			// Stops at the cut-off date held in nMaxDate.
			if (bar60._bar._barDate.getYYYYMMDD() > nMaxDate) {
				break;
			}

			idxMin0 = trackMin.findBarBinIdx (bar60._bar._barDate.getYYYYMMDD(), bar60._bar._barDate.getHHMMSS());

			if (idxMin0 >= 0) {
				log.addLog ("Bar " + (idx60 + 1) + " of " + max60 + " Bar: " + bar60);

				f60Low = 0.0;
				f60High = 0.0;
				f60Open = 0.0;
				f60Close = 0.0;

				for (idxMin = idxMin0; idxMin < trackMin.getNumBar(); idxMin++) {

					bar1Min = trackMin.getBar (idxMin);

					if (bar1Min == null) {
						continue;
					}

					// when Minutes Bars beyond the 60 min Bar - stop
					if (bar60._bar._barDate.compareDT (bar1Min._bar._barDate, UtilDateTime.CMP_HOUR) != 0) {
						break;
					}

					// Find Matching Bars 1 Minute
					if (f60Low <= 0.0) {
						f60Open = bar1Min._bar._barOpen;
						f60Low = bar1Min._bar._barLow;
						f60High = bar1Min._bar._barHigh;

					} else {

						if (f60Low > bar1Min._bar._barLow) {
							f60Low = bar1Min._bar._barLow;
						}

						if (f60High < bar1Min._bar._barHigh) {
							f60High = bar1Min._bar._barHigh;
						}
					}

					f60Close = bar1Min._bar._barClose;

					strCSV = bar1Min.getCsv (8);	// Comma Separated for NT8
					arrOut.add (strCSV);
				}

				// Display Items with Mismatches
				if (!UtilMisc.isDoubleEqual (bar60._bar._barHigh, f60High, fTickSize)) {
					log.addLog ("Mismatch: High " + f60High + " in: " + bar60._bar);
				}

				if (!UtilMisc.isDoubleEqual (bar60._bar._barLow, f60Low, fTickSize)) {
					log.addLog ("Mismatch: Low  " + f60Low + " in: " + bar60._bar);
				}

				if (!UtilMisc.isDoubleEqual (bar60._bar._barOpen, f60Open, fTickSize)) {
					log.addLog ("Mismatch: Open " + f60Open + " in: " + bar60._bar);
				}

				if (!UtilMisc.isDoubleEqual (bar60._bar._barClose, f60Close, fTickSize)) {
					log.addLog ("Mismatch: Close" + f60Close + " in: " + bar60._bar);
				}

			} else {

				log.addLog ("Missing Data: " + bar60);		
			}
		}

		String strFnNT = strHome + "Data/" + strSym + ".Last-Filter.txt";
		UtilFile util = new UtilFile();

		util.writeListToFile (arrOut, strFnNT);
		log.addLog (util.getResponse());
	}

	public static void xmain (String[] args) {
		
		compareBarsADX();
	}

	/**
	 * Create Daily Track from CSV line
	 * @param strData - CSV line from datafile
	 * @param dataMgr - Data Manager
	 * @return created Track or null
	 */
	public static BMDataTrack createDaily (String strData, BMDataMgr dataMgr) {

		List<String> arrCSV = new ArrayList<String>();
		int max = UtilString.LoadCSVFields (strData, arrCSV);

		if (max < 7) {
			return null;
		}

		// Expected columns: 0 symbol, 1 exchange code, 4 close, 6 YYYYMMDD date.
		int nDate = UtilMisc.getIntAlways (arrCSV.get (6));
		if (nDate < 19000101) {
			return null;
		}

		String strSym = arrCSV.get (0).trim().toUpperCase();

		BMDataTrack symDB = new BMDataTrack (strSym, 2, 1, dataMgr);
		// Only the range end is set. No bars are loaded.
		symDB._trackDT1.setDate (nDate);
		symDB._trackDate = nDate;
		symDB._trackClose = UtilMisc.getDoubleAlways (arrCSV.get (4));

		String strEx = arrCSV.get (1).trim();
		int nExchange = UtilMisc.getIntAlways (strEx);

		switch (nExchange) {
		case 0:
			symDB._trackEx = BMDataMgr.BMExchange.NASDAQ; 
			break;
		case 1:
			symDB._trackEx = BMDataMgr.BMExchange.NYSE; 
			break;
		case 2:
			symDB._trackEx = BMDataMgr.BMExchange.AMEX; 
			break;
		default:
			symDB._trackEx = BMDataMgr.BMExchange.ALL; 
			break;
		}

		return symDB;
	}

	public int loadBMD () {

		// The path is <db home>/<SYM>/<SYM>_Daily.bmd. The flag selects 30-byte records that carry
		// a bar number.
		String strFn = _dataMgr.getDBHome() + _trackSym + "/" + _trackSym + "_Daily.bmd";
		_bBMBBinary = true;

		return loadBinaryBars (strFn);
	}

	/**
	 * Load BMB Binary Data, Update Data Track - Update Time Range
	 * @return -1 for Errors, # Bars Loaded if Successful
	 */
	public int loadBinaryBars (String strFn) {

		if (strFn == null) {
			strFn = _dataMgr.getSymFile (this);		// Default Extension EXT_BINARY
			strFn = UtilFile.replaceExtension (strFn, EXT_BINARY);
		}

		// Recorded even if the file is then found empty or can't be opened.
		_strFnData = strFn;

		long nSize = UtilFile.getFileSize (strFn);

		if (nSize < 1) {
			_strResponse = "Could not find: " + strFn;
			return -1;
		}

		long maxRec = nSize / BMB_RECSIZE;

		if (_bBMBBinary) {
			maxRec = nSize / BMD_RECSIZE;	
		}

		UtilFile importBMD = new UtilFile();
		int ret = importBMD.binaryOpenRead (strFn);

		if (ret < 0) {
			_strResponse = "Could not open: " + strFn + " Err=" + importBMD.getResponse();
			return -2;
		}

		BMBar bar;

		// Existing bars stay. Only the range is reset, then rebuilt from the records read here.
		_trackDT0.reset();
		_trackDT1.reset();

		// Bars are numbered from 1 in read order. A record rejected for a price marker after
		// numbering still uses up its number.
		int nBarNbr = 0;		// Ignore internal # of bars
		int nRecSize = _bBMBBinary ? BMD_RECSIZE : BMB_RECSIZE;

		for (int idx = 0; idx < maxRec; idx++) {

			// A skipped record is read to its end (its fields are 4 bytes each) before the next one
			while (importBMD.getBinaryBytesRead() < idx * nRecSize) {
				importBMD.readInt();
			}

			bar = new BMBar();

			bar._bar._barDate = importBMD.readDate();
			if (!bar._bar._barDate.isValid()) {
				continue;
			}

			if (_bBMBBinary) {
				bar._bar._barNbr = importBMD.readInt();

				if (bar._bar._barNbr < 1) {
					continue;
				}

				importBMD.getBinaryBytesRead();
			}

			nBarNbr++;		// Overwrite file numbering
			bar._bar._barNbr = nBarNbr;
			bar._bar._barOpen = importBMD.readFloat();
			// 1e09 marks an unset value, as in findExtremeIdx, and such a record is dropped.
			if (bar._bar._barOpen == UtilMisc.VAL_UNSET) {
				continue;
			}

			bar._bar._barHigh = importBMD.readFloat();
			if (bar._bar._barHigh == UtilMisc.VAL_UNSET) {
				continue;
			}

			bar._bar._barLow = importBMD.readFloat();
			if (bar._bar._barLow == UtilMisc.VAL_UNSET) {
				continue;
			}

			bar._bar._barClose = importBMD.readFloat();
			if (bar._bar._barClose == UtilMisc.VAL_UNSET) {
				continue;
			}

			bar._bar._barVolume = importBMD.readFloat();

			// Bars are appended in file order without sorting.
			addBarRange (bar);
		}	

		importBMD.binaryCloseRead();

		String strRng = "";

		if (_trackDT0.isValid() && _trackDT1.isValid()) {
			if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
				strRng = " Range=" + _trackDT0.getTxt (3) + " to " + _trackDT1.getTxt (3);
			} else {
				strRng = " Range=" + _trackDT0.getTxt (9) + " to " + _trackDT1.getTxt (9);
			}
		}

		if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
			_strResponse = "Sym=" + _trackSym + " " + getNumBar() + " Bars, Date=" + _trackDate + " Close=" + String.format ("%.2f", _trackClose) + strRng;
		} else {
			_strResponse = "Sym=" + _trackSym + " loaded " + getNumBar() + " Bars" + strRng;
		}

		return (getNumBar());

	}	// loadBinaryBars

	/**
	 * Delete all cached bars
	 */
	public void releaseBars(){
		// Indicators, the live bar, the trading-day list and the match cursor are kept.
		_arrBar.clear();

		_trackDT0.reset();
		_trackDT1.reset();
		_trackDate = 0;
	}

	/**
	 * Builds only the response text from the current range. It does not recompute the range.
	 */
	public void getDTRange(){

		String strRng = "";

		if (_trackDT0.isValid() && _trackDT1.isValid()) {
			if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
				strRng = " Range=" + _trackDT0.getTxt (3) + " to " + _trackDT1.getTxt (3);
			} else {
				String strFilter = "";

				if (_filterTimeMin > 0 || _filterTimeMax > 0) {
					strFilter = " Filter=" + _filterTimeMin + "->" + _filterTimeMax;
				}

				strRng = " Range=" + _trackDT0.getTxt (9) + " to " + _trackDT1.getTxt (9) + strFilter;
			}
		}

		if (_trackBarType == BMDataMgr.BARTYPE_DAILY) {
			_strResponse = "Sym=" + _trackSym + " " + getNumBar() + " Bars, Date=" + _trackDate + " Close=" + String.format ("%.2f", _trackClose) + strRng;
		} else {
			_strResponse = "Sym=" + _trackSym + " loaded " + getNumBar() + " Bars" + strRng;
		}
	}

	/**
	 * Update DT Range with given bar
	 * @param bar
	 */
	public void trackDT (BMBar bar) {

		if (!_trackDT0.isValid()) {
			_trackDT0 = new UtilDateTime (bar._bar._barDate);
		}

		if (!_trackDT1.isValid()) {
			_trackDT1 = new UtilDateTime (bar._bar._barDate);
		}

		// Same widening as addBarRange, at compareDT level 6, without adding the bar.
		if (bar._bar._barDate.compareDT (_trackDT0, UtilDateTime.CMP_SECOND) < 0) {
			_trackDT0 = new UtilDateTime (bar._bar._barDate);
		}

		if (bar._bar._barDate.compareDT (_trackDT1, UtilDateTime.CMP_SECOND) > 0) {
			_trackDT1 = new UtilDateTime (bar._bar._barDate);
		}
	}

	/**
	 * Scan Loaded Bars to verify coverage over specified time range
	 * @param dtStart
	 * @param dtEnd
	 * @param arrMissing - List of DayStats of days missing
	 * @param bRefreshSPY - refresh trading days from SPY first
	 * @return # of missing days or negative for errors
	 */
	public int checkDatabaseCoverage (UtilDateTime dtStart, UtilDateTime dtEnd, List<BMDayStats> arrMissing, boolean bRefreshSPY) {

		if ((dtStart == null) || !dtStart.isValid()) {
			_strResponse = "Coverage: Missing Start Date";
			return -1;
		}

		if ((dtEnd == null) || !dtEnd.isValid()) {
			_strResponse = "Coverage: Missing End Date";
			return -2;
		}

		// Optionally refreshes the trading-day file from downloaded daily bars, then reloads the
		// list for the range. A load error returns -3.
		if (bRefreshSPY) {
			// Refresh SPY trading days
			refreshDaysStatsSPYDaily();
			if (loadAddTrdDays (dtStart, dtEnd) < 0) {
				return -3;
			}
		}	

		int nLastYYYYMMDD = -1;
		int nDate;
		int nTime;

		BMDayStats stats = null;

		// Align the start index to first loaded bar between start and end date
		int idx0 = findBarIdx (dtStart);

		// No bar at or after the start: every calendar day from start to end is reported missing,
		// weekends included.
		if (idx0 == -2) {	// Not Found - Create Stats for Range
			UtilDateTime dt = new UtilDateTime (dtStart);
			dt.shiftDate (-1);

			int max = (int)dtStart.getDiffDays (dtEnd) + 1;	// All missing days

			for (int idx = 0; idx < max; idx++) {
				dt.shiftDate (1);

				if (dt.compareDT (dtEnd, UtilDateTime.CMP_DAY) > 0) {
					break;
				}

				nDate = dt.getYYYYMMDD();

				stats = addMissingTrdDay (nDate);
				arrMissing.add (stats);
			}

			return arrMissing.size();
		}

		// -1 (a preceding bar) and -3 (outside the range) both restart the scan at the first bar.
		if (idx0 < 0) {
			idx0 = 0;
		}

		BMBar bar;
		int max = getNumBar();

		for (int idx = idx0; idx < max; idx++) {
			bar = getBar (idx);

			nDate = bar._bar._barDate.getYYYYMMDD();
			nTime = bar._bar._barDate.getHHMMSS();

			if (nDate != nLastYYYYMMDD) {
				nLastYYYYMMDD = nDate;
				stats = findDayStats (nDate);
				// A date absent from the trading-day list is added with the default session.
				if (stats == null) {
					stats = addMissingTrdDay (nDate);
				}

				if (_trackBarType == BMDataMgr.BARTYPE_INTRA) {
					stats.setMaxBars (_trackBarInterval);
				}
			}

			if (stats.timeInRange (nTime)) {
				stats.addBar();
			}
		}	

		// Now find the days without enough bars
		int maxDays = getNumDayStats();

		boolean bEnoughData;

		for (int idx = 0; idx < maxDays; idx++) {						
			stats = getDayStats (idx);

			bEnoughData = true;

			if (_trackBarType == BMDataMgr.BARTYPE_INTRA) {
				// Intraday days below 90% of expected bars count as incomplete, and seconds days
				// below 1%. Other bar types are never incomplete.
				if (stats.getPercent() < 90.0) {
					bEnoughData = false;
				}
			}

			if (_trackBarType == BMDataMgr.BARTYPE_SECS) {
				if (stats.getPercent() < 1.0) {
					bEnoughData = false;
				}
			}

			if (!bEnoughData) {

				// Only incomplete days inside [start, end] are reported.
				if (UtilMisc.Range (stats.getDate(), dtStart.getYYYYMMDD(), dtEnd.getYYYYMMDD())) {
					arrMissing.add (stats);

					addLog ("checkDatabaseCoverage: IncompleteDay Sym=" + _trackSym + " " + stats);
				}
			}
		}

		// Add All to End Date to Fetch from Remote Source
		UtilDateTime dtMiss = new UtilDateTime (_trackDT1);
		// Every day from the last bar's date through the end is appended, e.g. 3 days apart gives
		// 4 entries. A day already listed as incomplete can appear twice.
		double daysEnd = _trackDT1.getDiffDays (dtEnd) + 1.0;

		for (int idxDay = 0; idxDay < daysEnd; idxDay++) {	

			nDate = dtMiss.getYYYYMMDD();

			stats = new BMDayStats (nDate);

			arrMissing.add (stats);

			dtMiss.shiftDate (1);
		}

		return arrMissing.size();
	}

	private BMDayStats addMissingTrdDay (int nDate) {

		BMDayStats stats = new BMDayStats (nDate);

		// The default session is 93000 to 160000 in HHMMSS.
		int nTime0 = 93000;
		int nTime1 = 160000;

		stats.setMinMax (nTime0, nTime1);

		_arrTrdDays.add (stats);

		return stats;
	}

	private BMDayStats findDayStats (int nYYYYMMDD) {

		int max = _arrTrdDays.size();
		BMDayStats stats;

		for (int idx = 0; idx < max; idx++) {
			stats = getDayStats (idx);

			if (stats.getDate() == nYYYYMMDD) {
				return stats;
			}
		}

		return null;
	}

	private BMDayStats getDayStats (int idx) {
		if (idx < 0 || idx >= getNumDayStats()) {
			return null;
		}

		return _arrTrdDays.get (idx);
	}

	public int getNumDayStats () {
		return _arrTrdDays.size();
	}

	/**
	 * Load Daily Yahoo Data unless the Cached File was updated recently
	 * @param bFree Free Bars 
	 * @return # of Bars
	 */
	public int updateDaily (boolean bFree) {

		String strFn = _dataMgr.getSymFile (this);

		// Check if File was Updated recently - no need to reload each time
		UtilDateTime dtFile = new UtilDateTime();
		boolean bLoad = true;

		if (dtFile.loadFromFileModifiedTime (strFn) >= 0) {

			double fAgeDays = dtFile.getDiffDays (null);

			if (fAgeDays < 0.25) {
				bLoad = false;		// Skip Loading - already refreshed within last 6 hours
			}
		}			

		if (!bLoad) {
			return loadData();
		}

		UtilHttp http = new UtilHttp();

		int ret = http.loadDailyYahoo (_trackSym, _dataMgr._dbStartDate);
		if (ret < 0) {
			_dataMgr.addLog ("Error Sym=" + _trackSym + " Err=" + http.showResult());
			return -1;
		}

		List<String> arrData = http.getResult();

		UtilMisc.reverseList (arrData);	// Reverse Order of Bars

		_arrBar.clear();	// Clear old bars

		// Set up ATR
		UtilCalc calcATR = null;

		if (_dataMgr._dbATRLength > 0) {
			calcATR = new UtilCalc();
			calcATR.init (_dataMgr._dbATRLength);
		}

		double fIncr = 0.01;

		String strData;
		String strDate;
		List<String> arrCSV;

		double fO, fH, fL, fC, fV;
		BMBar bar;
		UtilDateTime dt;

		int max = arrData.size();

		for (int idxData = 0; idxData < max; idxData++) {

			// Make file field list
			//2017-05-03,131.589996,133.050003,131.360001,132.270004,115630000,132.270004

			strData = arrData.get (idxData);
			arrCSV = new ArrayList<String>();

			if (UtilString.LoadCSVFields (strData, arrCSV) >= 5) {

				strDate = arrCSV.get (0);	// 2017-05-03
				dt = new UtilDateTime();
				dt.setDate (strDate);

				if (!dt.isValid() || (dt.getYYYYMMDD() < _dataMgr._dbStartDate)) {
					continue;
				}

				fO = UtilMisc.getDoubleAlways (arrCSV.get (1));
				if (fO <= 0.0) {
					continue;
				}
				fH = UtilMisc.getDoubleAlways (arrCSV.get (2));
				if (fH <= 0.0) {
					continue;
				}
				fL = UtilMisc.getDoubleAlways (arrCSV.get (3));
				if (fL <= 0.0) {
					continue;
				}
				fC = UtilMisc.getDoubleAlways (arrCSV.get (4));
				if (fC <= 0.0) {
					continue;
				}
				fV = UtilMisc.getDoubleAlways (arrCSV.get (5));	// Skip Adjusted Close [6]
				if (fV <= 0.0) {
					continue;
				}

				// Create New Bar from Yahoo
				bar = new BMBar();

				bar._bar._barDate = dt;
				bar._bar._barOpen = UtilMisc.roundIncrement (fO, fIncr);
				bar._bar._barHigh = UtilMisc.roundIncrement (fH, fIncr);
				bar._bar._barLow = UtilMisc.roundIncrement (fL, fIncr);
				bar._bar._barClose = UtilMisc.roundIncrement (fC, fIncr);
				bar._bar._barVolume = fV;

				double fPrevClose = (getNumBar() > 0) ? _trackClose : 0.0;	// addBarRange sets _trackClose to this bar's close
				// Track and add time stamp range to Track
				addBarRange (bar);

				if (calcATR != null) {
					// Add only if Volume is present
					double fTrueRange = BMBar.TrueRange (bar._bar._barHigh, bar._bar._barLow, fPrevClose);
					if (bar._bar._barVolume > 0.0) {
						calcATR.addWma (fTrueRange);
					}

					_trackATRAvg = calcATR._fResult;
				}

				_trackDate = dt.getYYYYMMDD();	// Date of Bar
				_trackClose = bar._bar._barClose;			// Price of Bar
			}
		}

		saveBars (false);

		_dataMgr.addLog ("Sym=" + _trackSym + " Date=" + _trackDate + " Close=" + String.format ("%.2f", _trackClose)
		+ " ATRAvg=" + String.format ("%.3f", _trackATRAvg));

		if (bFree) {
			_arrBar.clear();		// Free Bars from Processing
		}

		return (max);
	}

	/**
	 * Load Daily Yahoo Data HTTP
	 * @param strSym Symbol
	 * @param nDateStart Start Date YYYYMMDD
	 * @return # of Bars, negative for errors
	 */
	public int loadDailyYahoo (String strSym, int nDateStart) {

		// Bars are cleared first, so they are gone even when the download fails.
		releaseBars();		// Allow to load again	

		try {

			UtilDateTime dt0 = new UtilDateTime();
			dt0.setDate (nDateStart);

			if (!dt0.isValid()) {
				_strResponse = "loadDailyYahoo: Invalid Start Date: " + nDateStart;
				return -1;
			}

			Calendar from = new GregorianCalendar (dt0.getYear(), dt0.getMonth() - 1, dt0.getDay(), 16, 00, 00);	// Fetch days starting (Calendar month is 0 based)

			YahooFinance.logger.setLevel (Level.WARNING); 

			Stock spy = YahooFinance.get (strSym, from, Interval.DAILY);

			UtilMisc.sleepMilliSecs (1000);

			List<HistoricalQuote> arrBars = spy.getHistory();

			int max = arrBars.size();
			BMBar bar;
			HistoricalQuote barH;

			for (int idx = 0; idx < max; idx++) {
				barH = arrBars.get (idx);

				System.err.println (barH.toString());

				bar = BMBar.createBar (barH);
				if (bar != null) {
					// Track and add time stamp range to Track
					addBarRange (bar);
				}
			}

			// Check if Bar for Today
			StockQuote last = spy.getQuote();

			barH = new HistoricalQuote();
			barH.setDate (last.getLastTradeTime());
			barH.setOpen (last.getOpen());
			barH.setHigh (last.getDayHigh());
			barH.setLow (last.getDayLow());
			barH.setClose (last.getPrice());
			barH.setVolume (last.getVolume());

			// Check if New Bar to Replace if applicable
			bar = BMBar.createBar (barH);
			if (bar != null) {
				addBarCheck (bar);
			}

			getDTRange();

			return (getNumBar());

		} catch (IOException ex) {
			_strResponse = ex.getMessage();
			return -2;
		}
	}

	public String getResponse () {
		return _strResponse;
	}

	public void setResponse (String strMsg) {
		_strResponse = strMsg;
	}

	public static BMAssetType getAssetTypeFromSym (String strSym_) {

		String strSym = strSym_.toUpperCase();
		String strSymOpt;

		// Checks run in order, so the fixed index names win over the length rules below.
		if (strSym.equalsIgnoreCase ("VIX")) {
			return BMAssetType.Index;
		}

		if (strSym.equalsIgnoreCase ("VXV")) {
			return BMAssetType.Index;
		}

		if (strSym.equalsIgnoreCase ("TICK-NYSE")) {
			return BMAssetType.Index;
		}

		// Any second space-delimited field marks an option symbol.
		strSymOpt = UtilString.getDelimitedFieldAlways (strSym, ' ', 2);
		strSymOpt.trim();
		if (strSymOpt.length() > 0) {
			return BMAssetType.Option;
		}

		// Forex has "." in character 3
		int lenSym = strSym.length();

		// Seven characters with '.' at index 3, such as "EUR.USD", is Forex. So is any
		// six-character symbol without '.' at index 3.
		if ((lenSym == 7) && (strSym.charAt (3) == '.')) {
			return BMAssetType.Forex;
		}

		if ((lenSym == 6) && (strSym.charAt (3) != '.')) {
			return BMAssetType.Forex;
		}

		// BTC-USD
		if ((lenSym == 7) && (strSym.charAt (3) == '-')) {
			return BMAssetType.BTC;
		}

		// Futures contract has digit at end of symbol
		char cYear = strSym.charAt (lenSym - 1);
		if (UtilString.findCharInList (cYear, "0123456789") >= 0) {
			return BMAssetType.Futures;
		}

		return BMAssetType.Stock;
	}

	public void addLog (String strMsg) {
		_dataMgr.addLog (strMsg);
	}

	public int refreshDaysStatsSPYDaily () {

		String strSym = "SPY";

		BMDataTrack track = new BMDataTrack (strSym, 2, 1, _dataMgr);
		// Trading days come from daily bars of the symbol string "SPY", starting at the fixed
		// YYYYMMDD passed in.
		int max = track.loadDailyYahoo ("SPY", 20170101);

		addLog ("refreshDaysStats: SPY load " + track.getResponse());

		if (max < 0) {
			_strResponse = track.getResponse();
			return -2;
		}

		// When Day is not in List, insert; then write back to file
		BMBar bar;
		int nAdd = 0;

		for (int idxData = 0; idxData < max; idxData++) {
			bar = track.getBar (idxData);

			if (bar != null) {
				int nYYYYMMDD = bar._bar._barDate.getYYYYMMDD();

				// Only dates not already in the list are added. The whole list is then rewritten
				// sorted newest first.
				if (findDayStats (nYYYYMMDD) == null) {		// Grow the List
					BMDayStats stats = new BMDayStats (nYYYYMMDD);
					_arrTrdDays.add (stats);
					nAdd++;
				}
			}
		}	

		// Write List back to file
		Collections.sort (_arrTrdDays, new DayStatsSort());

		List<String> arrCSV = new ArrayList<String>();
		String strCSV;
		BMDayStats stats;

		max = _arrTrdDays.size();
		for (int idx = 0; idx < max; idx++) {
			stats = getDayStats (idx);
			strCSV = stats.getCSV();
			arrCSV.add (strCSV);
		}

		String strFn =  _dataMgr.getDBHome() + FN_TRD_DAY;
		UtilFile util = new UtilFile();
		util.writeListToFile (arrCSV, strFn);
		_strResponse = util.getResponse();
		addLog ("LoadTrdDays: Added " + nAdd + " Days - " + util.getResponse());

		return _arrTrdDays.size();
	}

	/**
	 * Load Trading SPY Days from text file of prior loaded dates
	 * @param dtStart
	 * @param dtEnd
	 * @return # of Trading Days, negative for errors
	 */
	public int loadAddTrdDays (UtilDateTime dtStart, UtilDateTime dtEnd) {

		if ((dtStart == null) || !dtStart.isValid()) {
			_strResponse = "Coverage: Missing Start Date";
			return -1;
		}

		if ((dtEnd == null) || !dtEnd.isValid()) {
			_strResponse = "Coverage: Missing End Date";
			return -2;
		}

		// Start must be strictly before end at compareDT level 6.
		if (dtStart.compareDT (dtEnd, UtilDateTime.CMP_SECOND) >= 0) {
			_strResponse = "Coverage: Start " + dtStart.getTxt (9) + " after End Date " + dtEnd.getTxt (9);
			return -3;
		}

		_arrTrdDays.clear();

		int nDate;

		BMDayStats stats;

		// Crypto - no need to load SPY
		if (_trackAssetType == BMAssetType.BTC) {

			UtilDateTime dt = new UtilDateTime();
			dt.setDate (dtStart);

			// Every calendar day from start through end, inclusive, is a full-day session. The
			// do-while always adds at least the start day.
			do {
				stats = new BMDayStats (dt.getYYYYMMDD());
				stats.setMinMax (0, 235999);	// Twenty four hours

				_arrTrdDays.add (stats);

				dt.shiftDate (1);

			} while (dt.getYYYYMMDD() <= dtEnd.getYYYYMMDD());

			return _arrTrdDays.size();
		}

		_arrTrdDays.clear();

		String strFn =  _dataMgr.getDBHome() + FN_TRD_DAY;
		UtilFile util = new UtilFile();
		int max = util.cacheTextFile (strFn);

		for (int idx = 0; idx < max; idx++) {
			String strLine = util.getFileLine (idx);

			nDate = UtilMisc.getIntAlways (strLine);
			// Lines whose leading number is below the cut-off, such as a header, are skipped.
			if (nDate < 20000101) {
				continue;
			}

			stats = new BMDayStats (nDate);
			stats.setMinMax (strLine);

			_arrTrdDays.add (stats);
		}

		return _arrTrdDays.size();
	}

	/**
	 * Check if bar is the last bar closing at given time
	 * @param bar
	 * @param nHHMMSS
	 * @return true if bar closes at nHHMMSS
	 */
	public boolean isClosingBar (BMBar bar, int nHHMMSS) {

		if (bar == null) {
			return false;
		}

		if (!BMDataMgr.isIntra (_trackBarType)) {
			return false;		// Skip Daily Bars
		}

		if (_trackBarInterval <= 0) {
			return false;
		}

		// Interval is in minutes for type 1 and seconds otherwise. A 5-minute bar at 155500
		// shifted 300 s gives 160000, which matches a 160000 close.
		int nSec = _trackBarInterval;

		if (_trackBarType == BMDataMgr.BARTYPE_INTRA) {
			nSec *= 60;
		}

		UtilDateTime dt = new UtilDateTime (bar._bar._barDate);
		dt.shiftTime (nSec);

		if (dt.getHHMMSS() == nHHMMSS) {
			return true;
		}

		return false;
	}

	public void adjustBarNbrSort () {

		// Sort, then renumber from 1, so findBar(int) can hit its index n-1 fast path.
		sortTrack();

		int max = getNumBar();

		if (max < 1) {
			return;
		}

		BMBar bar;

		for (int idx = 0; idx < max; idx++) {
			bar = getBar (idx);

			bar._bar._barNbr = idx + 1;
		}
	}

	/**
	 * Bar type text with slash separated interval
	 * @param nBarType
	 * @param nBarInterval
	 * @return
	 */
	public static String getBarTypeTextSlash (int nBarType, int nBarInterval) {

		String strBT = getBarTypeText (nBarType);

		switch (nBarType) {
		case 2:
			return strBT;
		case 3:
			return strBT;
		case 4:
			return strBT;
		case 1:
			// e.g. type 1 interval 5 gives "Intra/5".
			return strBT + "/" + nBarInterval;
		case 5:
			return strBT + "/" + nBarInterval;
		}

		return (String.format ("%d/%d", nBarType, nBarInterval));
	}

	public String getDBCSV (int nFormat) {

		if (nFormat == 0) {
			return "Symbol,Ex,LastDate,Close,Desc,Tick,Float,";
		}

		// Description and error text had commas replaced when set, so each stays one CSV field.
		return String.format ("%-6.6s,", _trackSym) +  String.format ("%2d,", _trackEx.ordinal()) + _trackDate + String.format (",%.2f,", _trackClose) + _trackDesc + ","
				+ _trackTickSize + "," + _trackFloatMill + "," + _trackFloatDate + "," + _trackDBErr;
	}

	public void SetClose (double fClose) {
		_trackClose = fClose;
	}

	public void setDesc (String strDesc) {
		// Commas become '_' so the description can't split the CSV row. A null description throws.
		strDesc = strDesc.replace (',', '_');	
		_trackDesc = strDesc;
	}

	/**
	 * Create Stock Data Base record from SQL *.csv line
	 * @param strData
	 * @return created Track or null
	 */

	public static BMDataTrack createStockDB (String strData, BMDataMgr dataMgr) {

		List<String> arrCSV = new ArrayList<String>();
		int max = UtilString.LoadCSVFields (strData, arrCSV);

		if (max < 5) {
			return null;
		}

		int nDate = UtilMisc.getIntAlways (arrCSV.get (2));
		if (nDate < 19000101) {
			return null;
		}

		String strSym = arrCSV.get (0).trim().toUpperCase();

		BMDataTrack stockDB = new BMDataTrack (strSym, 2, 1, dataMgr);
		stockDB._trackDate = nDate;
		stockDB._trackClose = UtilMisc.getDoubleAlways (arrCSV.get (3));
		stockDB.setDesc (arrCSV.get (4));

		// Columns 5 to 8 (tick, float, float date, error text) are optional and read only when
		// present.
		if (max > 5) {
			stockDB.setTickSize (UtilMisc.getDoubleAlways (arrCSV.get (5)));
		} 

		if (max > 6) {
			stockDB.setFloat (UtilMisc.getDoubleAlways (arrCSV.get (6)));
		} 

		if (max > 7) {
			stockDB.setFloatDate (UtilMisc.getIntAlways (arrCSV.get (7)));
		} 

		if (max > 8) {
			stockDB.setDBErr (arrCSV.get (8).replace (',', '_'));
		} 

		String strEx = arrCSV.get (1).trim();
		int nExchange = UtilMisc.getIntAlways (strEx);

		switch (nExchange) {
		case 0:
			stockDB._trackEx = BMDataMgr.BMExchange.NASDAQ; 
			break;
		case 1:
			stockDB._trackEx = BMDataMgr.BMExchange.NYSE; 
			break;
		case 2:
			stockDB._trackEx = BMDataMgr.BMExchange.AMEX; 
			break;
		default:
			stockDB._trackEx = BMDataMgr.BMExchange.ALL; 
			break;
		}

		return stockDB;
	}

	public void setDBErr (String strMsg) {
		_trackDBErr = strMsg.replace (',', '_');
	}

	public String getDBErr() {
		return _trackDBErr;
	}

	public double getFloat() {
		return _trackFloatMill;
	}

	public String getExch (int nFormat) {
		return _trackEx.toString(); 
	}

	public boolean isStock () {
		if (_trackAssetType == BMAssetType.Stock) {
			return true;
		}

		return false;
	}

	public String getFnData () {
		return _strFnData;
	}

	public int getIndIdx (BMInd indWant, int offsetVal) {

		int offsetInd = offsetVal + _nValueColCnt;
		int max =  getNumInd();
		BMInd ind;

		for (int idx = 0; idx < max; idx++) {
			ind = getInd (idx);

			// The offset is offsetVal plus the loaded value columns and the value counts of all
			// earlier indicators, e.g. counts 2 and 3 before the wanted one give offsetVal + 5. An
			// indicator not in the list gets the offset past all of them.
			if (ind == indWant) {
				break;		// Found Index and Return offset
			}

			offsetInd += ind.getOffsetVal();
		}

		return offsetInd;
	}

	/**
	 * Remove all indicators
	 */
	public void releaseInd () {
		_arrInd.clear();
	}

	public void releaseBarVal () {

		int maxBar = getNumBar();
		BMBar bar;

		for (int idx = 0; idx < maxBar; idx++) {

			bar = getBar (idx);

			bar.resetVal();
		}
	}

	public boolean isBTC() {
		if (_trackAssetType == BMAssetType.BTC) {
			return true;
		}

		return false;
	}

	/**
	 * Update Live Bar from External Price
	 * @param dtBar
	 * @param fPrc
	 */
	public void addBarFromPrc (UtilDateTime dtBar, double fPrc) {

		getLiveBar();

		// External prices carry no volume.
		updateCloseLiveBar (dtBar, fPrc, 0);
	}

	/**
	 * Update Asset Type - calling routine must Update Data to add Bars
	 * @param trackAsset
	 */
	public void setTrackAssetType (BMAssetType trackAsset) {
		_trackAssetType = trackAsset;

		if (_trackAssetType == BMAssetType.BTC) {
			// A zero tick disables rounding. addBar can still raise it to the data manager's
			// minimum.
			_trackTickSize = 0.0;		// No tick size limit
			// Clearing the date makes the next BTC tick start a fresh bar window.
			_liveBar._bar._barDate = null;
		}
	}

	/**
	 * Save BMB Bar Format from 0 - append if Save Bars was previous called
	 * @param bForce
	 * @return # of Bars in Track, 0 if not saved
	 */
	public int saveBinaryBars (boolean bForce) {

		int idxMin = 0;
		boolean bAppend = false;
		int max = getNumBar();
		if (max < 1) {
			return 0;
		}

		_strFnData = _dataMgr.getSymFile (this);

		String strFnBin = UtilFile.replaceExtension (_strFnData, EXT_BINARY);

		if (_lastBinarySaveBars > 0) {
			bAppend = true;
			idxMin = _lastBinarySaveBars;

			if (_bDiagTrack) {
				addLog ("SaveBar: Append From=" + idxMin + " Max=" + max + " DT1=" + _trackDT1.getTxt (9));
			}
		} else {
			// The first unforced call only records the current count, so those bars are never
			// written by a later append.
			if (!bForce) {
				_lastBinarySaveBars = max;
				return 0;			// Don't Save Yet Until Force
			}

			if (_bDiagTrack) {
				addLog ("SaveBar: Write Max=" + max + " DT1=" + _trackDT1.getTxt (9));
			}
		}

		_lastBinarySaveBars = max;

		UtilFile binFile = new UtilFile();

		// A full write deletes the old file first. An append adds only bars from index
		// _lastBinarySaveBars on.
		if (!bAppend) {
			UtilFile.deleteFile (strFnBin);
		}

		binFile.binaryOpenWrite (strFnBin, bAppend);

		BMBar bar;

		for (int idx = idxMin; idx < max; idx++) {

			bar = getBar (idx);

			bar.writeBinary (binFile);
		}

		binFile.binaryCloseWrite();
		_strResponse = binFile.getResponse();

		return max;
	}

	/**
	 * Get Log Prefix for Symbol and Interval
	 * @return
	 */
	public String getSymInt () {
		String strPre;

		strPre = _trackSym + " Int=" + String.format ("%04d ", _trackBarInterval);

		return strPre;
	}

	public int loadStockChartsHistory (String strFnHist) {

		//////////////////////////////////////////////////////////////
		//	Load Data from Disk
		//////////////////////////////////////////////////////////////
		UtilFile util = new UtilFile();
		int max = util.cacheTextFile (strFnHist);

		if (max < 2) {
			_strResponse = " Could not find: " + strFnHist + " Err=" + util.getResponse();
			return -1;
		}

		String strSym = "";
		String strPre;
		String strNext;

		boolean bText = false;

		for (int idx = 0; idx < max; idx++) {

			strNext = util.getFileLine (idx);

			// Wait for Text Lines to Start
			if (!bText) {
				// Lines before the one containing "<pre>" are skipped, and the symbol is read from
				// the text after that tag.
				int idxPre = strNext.indexOf ("<pre>");
				if (idxPre >= 0) {

					strPre = strNext.substring (idxPre + 5);    

					strSym = UtilString.getDelimitedFieldAlways (strPre, ',', 1).trim().toUpperCase();

					bText = true;
				}

			} else {
				strPre = UtilString.eliminateDuplicateWhiteSpace (strNext);

				List<String> arrCSV = new ArrayList<String>();		
				int nMaxCol = UtilString.LoadFields (strPre, arrCSV, ' ');

				if (nMaxCol < 7) {
					continue;
				}

				// Weekly tracks keep only rows whose day column is "Fri".
				if (_trackBarType == BMDataMgr.BARTYPE_WEEKLY) {
					String strDay = arrCSV.get (0);
					if (!strDay.equalsIgnoreCase ("Fri")) {
						continue;
					}
				}

				// Dashes in the date become slashes before parsing.
				String strDate = arrCSV.get (1).replace ('-', '/');
				BMBar bar = new BMBar();

				bar._bar._barDate.setDate (strDate);
				if (!bar._bar._barDate.isValid()) {
					continue;
				}

				bar._bar._barOpen = UtilMisc.getDoubleAlways (arrCSV.get (2));

				bar._bar._barHigh = UtilMisc.getDoubleAlways (arrCSV.get (3));

				bar._bar._barLow = UtilMisc.getDoubleAlways (arrCSV.get (4));

				bar._bar._barClose = UtilMisc.getDoubleAlways (arrCSV.get (5));

				bar._bar._barVolume = UtilMisc.getDoubleAlways (arrCSV.get (6));

				addBarRange (bar);	
			}	
		}

		return endLoad();
	}

	/**
	 * Binary Search for Bar by Date Time
	 * @param dt
	 * @return null when Bar not Found
	 */
	public BMBar findBarBin (UtilDateTime dt) {

		return findBarBin (dt.getYYYYMMDD(), dt.getHHMMSS());
	}

	/**
	 * Binary Search for Bar by Date Time
	 * @param nYYYYMMDD
	 * @param nHHMMSS
	 * @return null when Bar not Found
	 */
	public BMBar findBarBin (int nYYYYMMDD, int nHHMMSS) {

		int idx = findBarBinIdx (nYYYYMMDD, nHHMMSS);

		return getBar (idx);
	}

	public int findBarBinIdx (int nYYYYMMDD, int nHHMMSS) {

		// Returns -2 outside the range. Otherwise it returns binarySearch's result, which is
		// -(insertion point) - 1 when there is no exact match, so callers treat any negative as
		// not found.
		if (outsideRange (nYYYYMMDD, nHHMMSS)) {
			return -2;
		}

		BMBar bar = new BMBar();

		bar._bar._barDate = new UtilDateTime (nYYYYMMDD, nHHMMSS);

		Comparator<BMBar> cmp = new Comparator<BMBar>() {

			@Override
			public int compare (BMBar u1, BMBar u2) {

				return u1._bar._barDate.compareDT (u2._bar._barDate);
			}
		};

		int idx = Collections.binarySearch (_arrBar, bar, cmp);

		return idx;
	}

	/**
	 * @param idxBar1 - Bar index to start searching backwards
	 * @param idxVal - Indicator Values
	 * @param fValWant Indicator Value want to match
	 * @param cOp '<', '>' or '=' used for searching
	 * @return -1 if not succesfull finding match
	 */
	public int findBarVal (int idxBar1, int idxVal, double fValWant, char cOp) {

		BMBar bar;

		// Scans backward from idxBar1 to 0 and skips unset values (1e09).
		for (int idxBar = idxBar1; idxBar >= 0; idxBar--) {
			bar = getBar (idxBar);

			double fVal = bar.getVal (idxVal);
			if (fVal == UtilMisc.VAL_UNSET) {
				continue;
			}

			switch (cOp) {
			case '<':
				// '<' matches when fValWant is below the bar value, and '>' when it is above. Any
				// other operator never matches.
				if (fValWant < fVal) {
					return idxBar;
				}
				break;

			case '>':
				if (fValWant > fVal) {
					return idxBar;
				}
				break;
			case '=':
				if (fVal == fValWant) {
					return idxBar;
				}
				break;
			}

			// No Match - Search Again
		}

		return -1;
	}



	/**
	 * Search Bar Array for Extreme Value
	 * @param nDir 1 using MAX and -1 using MIN
	 * @param nType Bar value type
	 * @param idxVal Derive Value Index in Bar Derived Array
	 * @param idxStart Bar Number to start the search
	 * @param idxEnd Bar#
	 * @return 1e09 if not found
	 */
	public double findExtremeVal (int nDir, int nType, int idxVal, int idxStart, int idxEnd) {

		int idxBest = findExtremeIdx (nDir, nType, idxVal, idxStart, idxEnd);
		BMBar bar = getBar (idxBest);

		if (bar == null) {
			return UtilMisc.VAL_UNSET;
		}

		return bar.getBarVal (nType, idxVal);
	}

	public BMBar findExtremeBar (int nDir, int nType, int idxVal, int idxStart, int idxEnd) {

		int idxBest = findExtremeIdx (nDir, nType, idxVal, idxStart, idxEnd);
		BMBar bar = getBar (idxBest);

		if (bar == null) {
			return null;	// Bar Out of Range
		}

		return bar;
	}

	/**
	 * Search Bar Array for Extreme Value
	 * @param nDir 1 using MAX and -1 using MIN
	 * @param nType Bar value type
	 * @param idxVal Derive Value Index in Bar Derived Array
	 * @param idxStart Bar Number to start the search
	 * @param idxEnd Bar#
	 * @return -1 if not found
	 */
	public int findExtremeIdx (int nDir, int nType, int idxVal, int idxStart, int idxEnd) {

		double valBest = UtilMisc.VAL_UNSET;
		int idxBest = -1;

		BMBar bar;

		// idxEnd is inclusive. Ties keep the earlier bar, and nDir 0 keeps the start bar.
		for (int idxBar = idxStart; idxBar <= idxEnd; idxBar++) {
			bar = getBar (idxBar);

			double fVal = bar.getBarVal (nType, idxVal);
			if (fVal == UtilMisc.VAL_UNSET) {
				continue;		// Value is not set in Bar- does not count
			}

			// Save First Bar Value
			if (idxBar == idxStart) {
				valBest = fVal;
				idxBest = idxBar;
				continue;
			}

			// MAX Search
			if (nDir > 0) {
				if (valBest < fVal) {
					valBest = fVal;
					idxBest = idxBar;
				}
			}

			// MIN Search
			if (nDir < 0) {
				if (valBest > fVal) {
					valBest = fVal;
					idxBest = idxBar;
				}
			}
		}

		return idxBest;
	}

	public String getTFText() {
		switch (_trackBarType) {
		case 1:
			return "" + _trackBarInterval + " Min";

		case 2:
			return "Daily";

		case 4:
			return "Monthly";

		case 5:
			return "" + _trackBarInterval + " Sec";
		}


		// Types without a text here, such as 3, show as "Type=n".
		return "Type=" + _trackBarType;
	}
}
