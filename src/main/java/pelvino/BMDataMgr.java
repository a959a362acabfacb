/*
 * Keeps per-symbol bar tracks in memory and moves them between CSV files under a Data/ folder,
 * downloaded exchange symbol-list pages, exchange day files and intraday export folders. Nearly
 * every method works on the shared list _arrTrack. Lookups scan it case-insensitively, addTrack
 * and the import loops append to it, and loadStockDB and reset clear it, so a loader (loadStockDB,
 * updateSymbolListEOD, loadNewTrackData) must run before lookups such as findStockDB see anything.
 * Two side lists hold the symbol summary DB and a daily DB, and each is rebuilt only by its own
 * loader. _strResponse carries the latest status text out through getResponse, and the
 * configuration object stores the last imported day-file date per exchange.
 */
package pelvino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JProgressBar;

public class BMDataMgr {

	/**
	 * Bar type codes, compared as plain ints throughout; getBarType maps a leading letter to five
	 * of them, and needInterval makes daily, weekly and monthly lookups ignore the bar interval.
	 */
	public static final int 			BARTYPE_INTRA = 1;
	public static final int 			BARTYPE_DAILY = 2;
	public static final int 			BARTYPE_WEEKLY = 3;
	public static final int 			BARTYPE_MONTHLY = 4;
	public static final int 			BARTYPE_SECS = 5;
	public static final int 			BARTYPE_KASE = 9;
	public static final int 			BARTYPE_LB = 10;
	public static final int 			BARTYPE_MOM = 11;
	public static final int 			BARTYPE_RNG = 12;
	public static final int 			BARTYPE_VOLUME = 13;
	public static final int 			BARTYPE_RENKO = 14;
	public static final int 			BARTYPE_KAGI = 15;
	public static final int 			BARTYPE_POINTFIG = 16;
	
	/**
	 * Returned by getBarType for empty or unrecognised text; loadNewTrackData rejects a track with
	 * this type.
	 */
	public static final int         BARTYPE_UNKNOWN = 99;
	
	/**
	 * Appended to the application home in the constructor to form _strDBHome, the root for every
	 * file path built here.
	 */
	public static final String      DIR_DB = "Data/";
	
	/**
	 * Extension used for per-symbol file names and as the filter when getSymFileList lists a
	 * folder.
	 */
	public static final String			SYM_EXT = "csv";

	public static final String			EOD_URL = "http://eoddata.com/stocklist/";
	/**
	 * 18*10000 is 180000, read as HHMMSS against getHHMMSS, so it marks 18:00:00;
	 * loadStockDbSymbolList measures page freshness against the most recent weekday at that time.
	 */
	public static final int					EOD_REFRESH_TIME = 18*10000; // only fetch when current after this time
	/**
	 * Compared with bar dates in YYYYMMDD form; updateSymbolListEOD drops earlier day rows, and
	 * the constructor replaces it with the DB/DailyStart config value when a config is given.
	 */
	public static final int         DFLT_DAILY_STARTDATE = 20150101; // default start date to read Daily data from
	/**
	 * Used both as a folder and as a file name, giving Data/SymDB/SymDB.csv for saveSymbolList and
	 * loadSymDB; loadDailyDB instead reads Data/SymDB.txt.
	 */
	public static final String			SYM_DB = "SymDB"; // EODDATA Lists & Most Recent Daily Bars
	/**
	 * Names Data/StockDB.csv, written by saveStockDB and read by loadStockDB, and also the
	 * Data/StockDB/ folder that holds downloaded letter pages.
	 */
	public static final String			STOCK_DB = "StockDB"; // Float, Short

	public static final String 			CAT_STOCK_DB = "C:/CAT/Cache/StockDB/"; // central Cache
	
	/**
	 * Config section holding EODHome, EOD_URL, ATRSymbol and one last-imported-date key per
	 * exchange name.
	 */
	public static final String			DB_CFG_SECT = "DataMgr";

	/**
	 * Minimum field count for a day-file row; updateSymbolListEOD reads fields 0 to 6 by the index
	 * list below.
	 */
	public static final int					EOD_CSV_COL = 7;

	// #index: 0=Symbol
	// #index: 1=Date dd-MMM-yy
	// #index: 2=Open
	// #index: 3=High
	// #index: 4=Low
	// #index: 5=Close
	// #index: 6=Volume


	public enum					BMExchange { NASDAQ, NYSE, AMEX, ALL, GDAX, Polinex, Unknown }

	/**
	 * Main track list: addTrack appends only when findTrack misses, loadStockDB clears and refills
	 * it, and both import paths sort it with TrackCmp.
	 */
	private List<BMDataTrack>		_arrTrack = new ArrayList<BMDataTrack>();

	/**
	 * Filled only by loadSymDB and searched by findSymDB; loadSymDBOnce skips reloading while it
	 * holds any entry.
	 */
	private List<BMDataTrack>		_arrSymDB = new ArrayList<BMDataTrack>(); // SymDB includes latest day Summaries
	/**
	 * Filled only by loadDailyDB and read through getNumDaily and getDaily.
	 */
	private List<BMDataTrack>		_arrDailyDB = new ArrayList<BMDataTrack>(); 

	private JProgressBar				_progressBar;

	/**
	 * Track that addBar resolved last, so a run of bars for one symbol skips the list scan; reset
	 * and loadStockDB clear it because they empty the list it points into.
	 */
	private BMDataTrack					_lastTrack;
	private String				_strDBHome;
	private String				_strEODHome; // EODData Home
	/**
	 * Latest status or error text; many methods overwrite it, so read getResponse right after the
	 * call of interest.
	 */
	private String				_strResponse;
	public UtilDateTime				_dtNow;
	private UtilLog							_log;
	private UtilCfg							_cfg;
	/**
	 * When true, getSymDir adds a folder named by the symbol's first letter below Data/.
	 */
	public boolean					_bLetterDir = false; // False = store all in Data dir, True = Data/SymLetter/
	/**
	 * When true, addBar also appends every incoming bar to Data/<symbol>.csv.
	 */
	public boolean					_bCacheData = true;
	public boolean						_bCalcUpdateLiveBar = true;
	public boolean					_bLoadStartDate = false;
	public int								_dbStartDate	= DFLT_DAILY_STARTDATE;
	public int								_dbATRLength = 14;
	/**
	 * Highest _trackDate accepted by whichever of loadSymDB, loadDailyDB or loadStockDB ran last;
	 * each resets it to 0 first.
	 */
	private int								_maxDate = 0;
	public double							_trackMinTickSize = .01; // Tick Size for Quantities, Prices, Targets
	
	public boolean				_bLog = true;
	
	// new track
	public UtilDateTime										_dtWant0; // newtrack: get data from this date
	public UtilDateTime										_dtWant1; // newtrack: get data until this date


	/**
	 * Adds a separator to the home path, creates Data/ below it and starts _dtNow; only the daily
	 * start date depends on a non-null config here.
	 */
	public BMDataMgr(String strAppHome, UtilLog log, UtilCfg cfg) {
		_log = log;
		_cfg = cfg;
		strAppHome = UtilFile.appendSeparator(strAppHome);
		_strDBHome = strAppHome + DIR_DB;
		UtilFile.makeDirectory(_strDBHome);
		_dtNow = new UtilDateTime();
		
		if(_cfg != null)
			_dbStartDate = _cfg.GetIniInt("DB", "DailyStart", DFLT_DAILY_STARTDATE);
	}

	/**
	 * Finds the target track through the _lastTrack cache, then findData, then addTrackSymToDB,
	 * which creates and loads an intraday interval-1 track. findData matches on symbol only, so an
	 * existing daily track of that symbol receives the bar. With caching on, the first bar for SPY
	 * writes Data/SPY.csv with the getCsv(0) header and the getCsv(1) row, and later bars append
	 * only rows.
	 */
	public	BMDataTrack					addBar(String strSym, BMBar newBar) {
		BMDataTrack currTrack = null;
		// Symbol matching is case-insensitive here as in every lookup in this class, so "spy" and
		// "SPY" share one track.
		if(_lastTrack != null && strSym.equalsIgnoreCase(_lastTrack.getSym()))
			currTrack = _lastTrack;
		if(currTrack == null) {
			currTrack = findData(strSym);
			if(currTrack == null) {
				currTrack = addTrackSymToDB(strSym);
			}
			_lastTrack = currTrack;
		}
		if(currTrack == null)
			return null;
		currTrack.addBar(newBar);
		
		if(_bCacheData) { // backup tick cache
			String strCsv = newBar.getCsv(1);
			String strFn = _strDBHome + _lastTrack.getSym() + ".csv";
			// The header is written only when the file is new, so every cache file starts with
			// exactly one header line.
			if(!UtilFile.isFileExisting(strFn))
				UtilFile.appendStringToFile(newBar.getCsv(0),strFn);
			UtilFile.appendStringToFile(strCsv,strFn);
			addLog("Cache: " + strCsv + " (" + strFn + ")");
		}

		return currTrack;
	}

	/**
	 * Returns any existing track of the symbol whatever its bar type; only a miss creates an
	 * intraday interval-1 track and loads its stored bars from disk.
	 */
	public 	BMDataTrack			addTrackSymToDB(String strSym) {
		BMDataTrack track = findData(strSym);
		if(track != null)
			return track;
		track = addTrack(strSym,BARTYPE_INTRA,1);
		track.loadData();
		return track;
	}

	public int getNumTrack() {
		return _arrTrack.size();
	}

	/**
	 * Out-of-range indexes, including any index on an empty list, give null instead of an
	 * exception.
	 */
	public BMDataTrack getSym(int idx) {
		if(idx < 0 || idx >= getNumTrack())
			return null;
		return _arrTrack.get(idx);
	}

	/**
	 * Linear case-insensitive scan that returns the first track of the symbol regardless of bar
	 * type or interval, so list order decides which one wins when several exist.
	 */
	public BMDataTrack findData(String strSym) {
		int maxDB = getNumTrack();
		for (int idxDB = 0; idxDB < maxDB; idxDB++) {
			BMDataTrack track = getSym(idxDB);
			if(track.getSym().equalsIgnoreCase(strSym)) {
				return track;
			}
		}
		return null;
	}

	/**
	 * Does nothing when no track of the symbol is loaded; otherwise saves that track's bars with
	 * the false flag.
	 */
	public void 				saveRowData(String strSym) {
		BMDataTrack track = findData(strSym);
		if(track == null)
			return;
		track.saveBars(false);
	}


	public String getDBHome() {
		return _strDBHome;
	}

	// load all requested Data into 1 Track
	public BMDataTrack	loadAllDays(String strSym) {
		// Builds a standalone track that is not added to _arrTrack and appends the bars of every
		// CSV under Data/<symbol>/ in case-insensitive file-name order, so file naming sets the
		// bar order.
		BMDataTrack track = new BMDataTrack(strSym, BARTYPE_INTRA, 1, this);

		// load all Dates found
		List<String> arrFiles = new ArrayList<String>();
		int max = getSymFileList(strSym,arrFiles);
		Collections.sort(arrFiles,String.CASE_INSENSITIVE_ORDER);
		for(int idx=0;idx < max;idx++ ) {
			String strFn = arrFiles.get(idx);
			int maxBars = track.addDataFromFile(strFn);
			addLog("Added " + maxBars + " Bars from: " + strFn);
		}
		addLog("Loaded " + track.getNumBar() + " Bars for: " + strSym);
		return track;
	}

	/**
	 * Lists Data/<symbol> for CSV files; an empty symbol lists Data/ itself, which
	 * syncAllIntraData relies on.
	 */
	public int getSymFileList(String strSym, List<String> arrFiles) {
		String strDir = getDBHome() + strSym;
		UtilFile util = new UtilFile();
		int max = util.expandFolderByExtension(strDir, arrFiles, SYM_EXT);
		return max;
	}


	/**
	 * Messages are dropped when _bLog is false or no log was supplied.
	 */
	public void addLog(String strMsg) {
		if(!_bLog)
			return;
		if(_log != null)
			_log.addLog(strMsg);
	}

	public BarCore getBar(int i) {
		return null;
	}


	/**
	 * Goes through findTrack, so addTrack("IBM", DAILY, 0) followed by addTrack("IBM", DAILY, 1)
	 * returns the same track because daily lookups ignore the interval.
	 */
	public BMDataTrack addTrack(String strSym, int bartype, int barInt) {
		BMDataTrack track = findTrack(strSym, bartype,barInt);
		if(track == null) {
			track = new BMDataTrack(strSym,bartype,barInt,this);
			_arrTrack.add(track);
		}
		return track;
	}

	public BMDataTrack findTrackDaily(String strSym) {
		return findTrack(strSym,BARTYPE_DAILY,1); // daily bars interval=1
	}

	/**
	 * Requires symbol and bar type to match; the interval must also match only when needInterval
	 * says the type uses one.
	 */
	public BMDataTrack findTrack(String strSym, int barType, int barInterval) {
		int max = getNumTrack();
		boolean bNeedInterval = needInterval(barType);
		for (int idx = 0; idx < max; idx++) {
			BMDataTrack track = getTrack(idx);
			if(track.getSym().equalsIgnoreCase(strSym)) {
				if(track.getBarType() == barType) {
					if(!bNeedInterval || track.getBarInterval() == barInterval) {
						return track;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Daily, weekly and monthly ignore the interval, and every other type, including unknown
	 * codes, needs it.
	 */
	public static boolean	needInterval(int barType) {
		 if(barType == BMDataMgr.BARTYPE_DAILY)
			 return(false);
		 if(barType == BMDataMgr.BARTYPE_WEEKLY)
			 return(false);
		 if(barType == BMDataMgr.BARTYPE_MONTHLY)
			 return(false);
		 return(true);
	}
	
	/**
	 * Same bounds-checked access to _arrTrack as getSym.
	 */
	public BMDataTrack getTrack(int idx) {
		if(idx < 0 || idx >= getNumTrack())
			return null;
			return _arrTrack.get(idx);
	}

	public String toString() {
		String strText = "Tracks=" + getNumTrack() + " Home=" + _strDBHome;
		return strText;
	}

	// updates db from EODdata
	public int updateDatabase(boolean bFree) {
		// Takes the EOD export folder from config, defaulting to Data/EOD/, imports day files for
		// all exchanges, runs the per-track daily update, then rewrites the symbol list and
		// returns that write result.
		_strEODHome = UtilFile.appendSeparator(_cfg.GetIniTxt(DB_CFG_SECT, "EODHome", _strDBHome + "EOD")); // EODData export folder
		updateSymbolListEOD(BMExchange.ALL);
		updateDaily(bFree);
		int ret = saveSymbolList();
		return ret;
	}

	// all exchange files updated from eoddata 1x/day max
	// Then listed per letter from NASDAQ/A.htm, NYSE/A.htm, AMEX/A.htm
	public int loadStockDbSymbolList( BMExchange nExchange) {
		// ALL reloads StockDB.csv, which clears _arrTrack, then downloads and parses the 26 letter
		// pages of each listed exchange, sorts, and returns the saveStockDB result rather than the
		// page count. A single exchange returns how many pages it actually downloaded.
		int nCnt = 0;
		if(nExchange == BMExchange.ALL) {
			addLog("Loading Stock Database ...");
			loadStockDB();
			addLog("Stock Database Update ...");
			nCnt = 0;
			nCnt += loadStockDbSymbolList(BMExchange.NASDAQ);
			nCnt += loadStockDbSymbolList(BMExchange.NYSE);
			nCnt += loadStockDbSymbolList(BMExchange.AMEX);
			Collections.sort(_arrTrack,new TrackCmp());
			return saveStockDB();
		}

		// load from internet if missing or outdated
		String strEODURL = (_cfg != null) ? _cfg.GetIniTxt(DB_CFG_SECT, "EOD_URL", EOD_URL) : EOD_URL;
		for( char idxAZ='A';idxAZ <= 'Z';idxAZ++ ) {
			String strURL = "";
			switch(nExchange) {
			default:
				break;
			case NASDAQ:
				strURL = strEODURL + "NASDAQ/" + idxAZ + ".htm";
				break;
			case NYSE:
				strURL = strEODURL + "NYSE/" + idxAZ + ".htm";
				break;
			case AMEX:
				strURL = strEODURL + "AMEX/" + idxAZ + ".htm";
				break;
			}
			if(strURL.length() < 1)
				continue;
			// Keeps the exchange and letter part of the URL, so the NYSE page for B is stored as
			// Data/StockDB/NYSE/B.htm.
			String strFn = _strDBHome + STOCK_DB + "/" + strURL.substring(strEODURL.length());
			UtilDateTime dtFile = new UtilDateTime(); // file age
			boolean bLoad = true;
			// Freshness applies only when the local file exists; a missing file leaves bLoad true
			// and forces a download.
			if (dtFile.loadFromFileModifiedTime(strFn) >= 0) { // based on file modified date
				UtilDateTime dtLastUpd = new UtilDateTime();
				// Before 18:00 the reference moves back one weekday, so at 10:00 the reference is
				// the previous weekday at 18:00, and at 19:00 it is today at 18:00.
				int nTimeNow = dtLastUpd.getHHMMSS();
				if(nTimeNow < EOD_REFRESH_TIME)
					dtLastUpd.shiftWeekDay(-1);
				dtLastUpd.setTime(EOD_REFRESH_TIME);
				dtLastUpd.syncDate();
				double fAgeDays = dtFile.getDiffDays(dtLastUpd);
				// A negative day difference between the file time and that reference skips the
				// download; the existing page is still parsed below.
				if (fAgeDays < 0.0)
					bLoad = false; // freshen only 1x/day...
			}
			if (bLoad) {
				UtilHttp http = new UtilHttp();
				int ret = http.download(strURL);
				// Only a positive download result saves the page and counts it; on failure the
				// older local copy, if any, is still parsed.
				if (ret > 0) {
					http.saveToFile(strFn);
					addLog("Refresh: " + nExchange.toString() + "+" + idxAZ);
					nCnt++;
				} else {
					System.out.println("Error: " + http.getResponse());
				}
			}

			// load the file ONCE
			loadStockDbSymbolListLetter(strFn,nExchange);
		}
		return nCnt;
	}
	
	// update daily data of all tracks from Yahoo
	private int updateDaily(boolean bFree) {
		// Runs the per-track daily update over _arrTrack in list order and always returns 0.
		int max = getNumTrack();
		for (int idx = 0; idx < max; idx++) {
			BMDataTrack track = getTrack(idx);
			track.updateDailyYahoo(bFree);
		}
		return 0;
	}

	// writes all tracks to SymDB/SymDB.csv
	private int saveSymbolList( ) {

		// always rebuild lists - singular source of truth
		List<String>	arrCSV = new ArrayList<String>();

		// The header comes from the first track's getCSV(0) and each track adds one getCSV(1) row;
		// an empty list writes a file with no lines at all.
		int max = getNumTrack();
		for (int idx = 0; idx < max; idx++) {
			BMDataTrack track = getTrack(idx);
			if(idx == 0)
				arrCSV.add(track.getCSV(0));
			arrCSV.add(track.getCSV(1));

		}
		UtilFile util = new UtilFile();
		// Same path that loadSymDB reads, so a save followed by loadSymDB round-trips the list.
		String strFn = _strDBHome + SYM_DB + "/" + SYM_DB + ".csv";
		UtilFile.makeDirectoryFromFile(strFn);
		int ret = util.writeListToFile(arrCSV, strFn);
		_strResponse = util.getResponse();
		addLog(util.getResponse());
		return ret;
	}
	
	// writes all tracks to StockDB.csv
	public int		saveStockDB() {
		// always rebuild lists - singular source of truth
		List<String>	arrCSV = new ArrayList<String>();

		// Same layout as saveSymbolList but with getDBCSV rows, written to Data/StockDB.csv where
		// loadStockDB reads them.
		int max = getNumTrack();
		for (int idx = 0; idx < max; idx++) {
			BMDataTrack track = getTrack(idx);
			if(idx == 0)
				arrCSV.add(track.getDBCSV(0));
			arrCSV.add(track.getDBCSV(1));
		}
		UtilFile util = new UtilFile();
		String strFn = _strDBHome + STOCK_DB + ".csv";
		UtilFile.makeDirectoryFromFile(strFn);
		int ret = util.writeListToFile(arrCSV, strFn);
		_strResponse = util.getResponse();
		addLog(util.getResponse());
		return ret;
	}

	/**
	 * Returns the cached count when the symbol DB already holds entries; otherwise it loads the
	 * file, which may return -1.
	 */
	public int	loadSymDBOnce() {
		if(_arrSymDB.size() > 0)
			return _arrSymDB.size();
		return loadSymDB();
	}

	public  int		loadSymDB() {
		// Clears the list and _maxDate first, so a missing or empty file leaves both empty and
		// returns -1 with the file helper's message.
		String strFn = _strDBHome + SYM_DB + "/" + SYM_DB + ".csv";
		_arrSymDB.clear();
		_maxDate = 0;

		UtilFile util = new UtilFile();
		int maxDate = 0;
		int max = util.cacheTextFile(strFn);
		if (max < 1) {
			_strResponse = util.getResponse();
			return -1;
		} // first time
		for (int idx = 0; idx < max; idx++) {
			String strNext = util.getFileLine(idx);
			BMDataTrack track = BMDataTrack.createSymDB(strNext,this);
			// Lines that fail to parse or carry a close of zero or less are skipped and do not
			// affect the maximum date.
			if (track == null || track.getTrackClose() <= 0.0)
				continue;
			// The first accepted track seeds the maximum and later larger dates raise it, so the
			// result is the highest date among accepted lines.
			if(maxDate == 0)
				maxDate = track._trackDate;
			if(maxDate < track._trackDate)
				maxDate = track._trackDate;

			_arrSymDB.add(track);
		}
		_maxDate = maxDate;
		addLog("Loaded " + _arrSymDB.size() + " Symbols from " + strFn + " - most recent Date=" + _maxDate);
		return _arrSymDB.size();
	}

	public BMDataTrack findSymDB(String strSym) {
		// Normalises the symbol before scanning, so surrounding spaces in the argument do not
		// prevent a match.
		strSym = strSym.trim().toUpperCase();
		int max = _arrSymDB.size();
		for(int idx=0;idx < max;idx++ ) {
			BMDataTrack symDB = _arrSymDB.get(idx);
			if(symDB.getSym().equalsIgnoreCase(strSym))
				return(symDB);
		}
		return null;
	}
	

	// parses one downloaded eoddata letter page into daily tracks
	private int loadStockDbSymbolListLetter(String  strFn, BMExchange nExchange) {
		// Parses one saved letter page as XML and treats each tr node with exactly 10 children as
		// a symbol row. Relative to the row node's sequence number, +1 holds the symbol, +2 the
		// description and +5 the close. Accepted rows become daily tracks with interval 0 tagged
		// with the exchange, and the return value counts them.
		int ret = 0;
		UtilXML xml = new UtilXML();
		int retXML = xml.loadXmlFromHtmlFile(strFn);
		if (retXML < 0) {
			_strResponse = "Parse error in: " + strFn;
			return -1;
		}

		// EODDATA close is from the last trading day
		UtilDateTime dtLastTradeDay = new UtilDateTime();
		// The close is stamped with the previous weekday's date, not with the page's download
		// time.
		dtLastTradeDay.shiftWeekDay(-1);
		int nLastTradeDay = dtLastTradeDay.getYYYYMMDD();

		List<XMLNode> arrNodes = new ArrayList<XMLNode>();
		int maxSym = xml.findTags("tr", arrNodes);
		for (int idxSym = 0; idxSym < maxSym; idxSym++) { // 1st = headers
			XMLNode nodeBody = arrNodes.get(idxSym);
			if (nodeBody.getNumChildren() != 10)
				continue; // something wrong here - blank line also!!
			XMLNode nodeSym = xml.getNode(nodeBody.getSeqNbr() + 1);
			String strSym = nodeSym.getText().trim().toUpperCase();
			// Rows with an empty symbol, or where the letter-set check returns a non-negative
			// value, are not turned into tracks.
			if(strSym.length() < 1 || UtilString.findAllCharsInList(strSym, "ABCDEFGHIJKLMNOPQRSTUVWXYZ") >= 0)
				continue; // invalid symbol
			BMDataTrack track = addTrack(strSym,BARTYPE_DAILY,0);
			track._trackEx = nExchange;
			ret++;
			XMLNode nodeClose = xml.getNode(nodeBody.getSeqNbr() + 5);
			// Thousands separators are stripped before parsing, so "1,234.50" becomes 1234.5.
			String strPrc = UtilString.eliminateChars(nodeClose.getText(),",");
			double fClose = UtilMisc.getDoubleAlways(strPrc);
			// A close that does not parse to a positive value leaves the track's existing close
			// and date untouched.
			if(fClose > 0) {
				track.SetClose(fClose);
				track._trackDate = nLastTradeDay; // !!update close date as well
			}
			XMLNode nodeDesc = xml.getNode(nodeBody.getSeqNbr() + 2);
			// Only descriptions longer than one character replace the stored one.
			if(nodeDesc.getText().length() > 1)
				track.setDesc(nodeDesc.getText());
		}

		return(ret);
	}
	
	public String getDBStatus() {
		// dates
		int nDateAMEX = _cfg.GetIniInt(DB_CFG_SECT, "AMEX", 0);
		int nDateNASDAQ = _cfg.GetIniInt(DB_CFG_SECT, "NASDAQ", 0);
		int nDateNYSE = _cfg.GetIniInt(DB_CFG_SECT, "NYSE", 0);
		String strText = _arrSymDB.size() + " Symbols Recent: " + nDateAMEX + "/" + nDateNASDAQ + "/" + nDateNYSE;
		return(strText);
	}

	// strHome is eoddata.com user saved directory
	public	int 				updateDatabaseEOD(boolean bFree, String strHome) { // EODData
		// A non-zero isDirectory result stops with -1. The path is stored without adding a
		// separator, so it must already end in one because exchange folder names are appended
		// directly.
		if(UtilFile.isDirectory(strHome) != 0) {
			_strResponse = "Cannot find: " + strHome;
			return -1;
		}
		_strEODHome = strHome;
		addLog("Checking for Symbol Database Updates ...");
		int ret = updateSymbolListEOD(BMExchange.ALL);
		return ret; 
	}

	// logs the true range and ATR of the configured symbol
	private void runATR() {
		// Takes the symbol from config (AAPL by default) and uses the first loaded track of it,
		// whatever its type. It logs each bar's true range and the running weighted average fed
		// only by bars with positive volume.
		String strSym = _cfg.GetIniTxt(DB_CFG_SECT, "ATRSymbol", "AAPL");
		BMDataTrack track = findData(strSym);
		if(track == null)
			return;
		int max = track.getNumBar();
		UtilCalc calcATR = new UtilCalc();
		calcATR.init(_dbATRLength);
		double trackClose = 0.0;
		double trackATRAvg = 0.0;
		int trackDate = 0;

		addLog("Symbol,Date,TrueRange,ATRAvg");
		for(int idx=0;idx < max;idx++) {
			BMBar bar = track.getBar(idx);
			if(bar == null)
				continue;
			// The previous close starts at 0.0, so the first bar's true range is computed against
			// zero.
			double fTrueRange = BMBar.TrueRange(bar._bar._barHigh,bar._bar._barLow,trackClose);
			if(bar._bar._barVolume > 0.0)
				calcATR.addWma(fTrueRange); // eliminate no-trade days
			else
				addLog( "Skipped Bar: " + bar.toString() );
			trackDate = bar._bar._barDate.getYYYYMMDD();
			// The previous close advances on skipped zero-volume bars too, so the next true range
			// uses that bar's close.
			trackClose = bar._bar._barClose;
			trackATRAvg = calcATR._fResult;
			addLog( strSym + "," + trackDate + String.format(",%.4f,",fTrueRange) + String.format("%.4f",trackATRAvg) );
		}
	}

	public 				int updateSymbolListEOD(BMExchange nExchange) { // EODData
		// ALL imports AMEX, NASDAQ and NYSE day files in that order. With no new rows it
		// recalculates every track, logs the ATR and rewrites the symbol list. Otherwise it also
		// saves modified tracks, reloads the symbol DB so _arrSymDB and _maxDate match the written
		// file, then logs the ATR. The total row count is returned either way.
		int nCnt = 0;
		if(nExchange == BMExchange.ALL) {
			boolean testAAPL = false;
		  nCnt = 0;
			nCnt += updateSymbolListEOD(BMExchange.AMEX);
			nCnt += updateSymbolListEOD(BMExchange.NASDAQ);
			nCnt += updateSymbolListEOD(BMExchange.NYSE);
			Collections.sort(_arrTrack,new TrackCmp());
			// With no new rows from any exchange, the symbol list is still rewritten (ATR of the
			// loaded tracks recalculated) and the ATR logged.
			if(nCnt <= 0) {
				for (int idx = 0; idx < getNumTrack(); idx++)
					getTrack(idx).recalcData();
				runATR(); // could be during the day
				saveSymbolList();
				return nCnt;
			}
			Collections.sort(_arrTrack,new TrackCmp());
			int max = getNumTrack();
			addLog("Updating " + nCnt + " from " + max + " Symbols");
			for (int idx = 0; idx < max; idx++) {
				BMDataTrack track = getTrack(idx);
				track.recalcData();
				if(track._bModified)
					track.saveBars(false);
			}
			addLog("Saving Symbol Database");
			// The save result replaces the track count, and the status message reports that value.
			max = saveSymbolList();
			_strResponse = "Updatated " + nCnt + " from " + max + " Symbols";
			loadSymDB(); // reload the whole thing again!
			runATR();

			return nCnt;
		}
		// A single exchange reads CSV day files from <EOD home>/<exchange>/.
		String strFnList = "";
		switch(nExchange) {
		default:
			break;
		case NASDAQ:
			strFnList = _strEODHome + "NASDAQ/";
			break;
		case NYSE:
			strFnList = _strEODHome + "NYSE/";
			break;
		case AMEX:
			strFnList = _strEODHome + "AMEX/";
			break;
		}
		// Enum values other than the three exchanges have no folder and return -2.
		if(strFnList.length() < 1) {
			_strResponse = "Unknow Exchange: " + nExchange;
			return -2;
		}
		int nCntAll = 0;
		UtilFile util = new UtilFile();
		List<String>	arrFiles = new ArrayList<String>();
		// Oldest files first matter because the stored date is re-read for every file and only
		// moves forward, so each newer file is compared against the date its predecessor set.
		util.setDescend(false);// - OLDEST FILES FIRST
		String strEx = nExchange.toString();
		int max = util.expandFolderByExtension(strFnList,arrFiles,"csv");
		// Prices are passed through roundIncrement with a 0.01 step before they are stored in
		// bars.
		double fIncr = 0.01;
		for(int idxFile=0;idxFile < max;idxFile++) {
			String strFnNext = arrFiles.get(idxFile);
			UtilFile utilDay = new UtilFile();
			int maxSym = utilDay.cacheTextFile(strFnNext);
			// skip any file older than last loaded
			int nDateNew = 0;
			int nDateCfg = 0;
			if(maxSym > 0) {
				// auto reject dates older than config
				String strDate = UtilFile.extractFileName(strFnNext);
				// The date is the second '_' field of the file name, the same field numbering
				// syncAllIntraData uses when it takes field 1 as the symbol.
				strDate = UtilString.getDelimitedFieldAlways(strDate,'_',2);
				nDateNew = UtilMisc.getIntAlways(strDate);
				// Last imported date for this exchange, defaulting to 0 so the first run imports
				// every file.
				nDateCfg = _cfg.GetIniInt("DataMgr", strEx, 0);
				// if filename < date... done
				if (nDateNew <= nDateCfg) {
					// load the DB from this file
					int nCntInit = 0;
					// A file dated exactly at the stored date adds no bars, but it creates and
					// loads tracks for its symbols so a fresh start still knows them; older files
					// are skipped entirely.
					if(nDateNew == nDateCfg) {
						for(int idxSym=0;idxSym < maxSym;idxSym++) {
							String strSymNext = utilDay.getFileLine(idxSym);
							List<String>	arrCSV = new ArrayList<String>();
							// Rows need at least seven fields and a parsable day-month-year date
							// to register a symbol.
							if(UtilString.LoadCSVFields(strSymNext, arrCSV) >= EOD_CSV_COL && new UtilDateTime().setDateDMY(arrCSV.get(1)) >= 0) {
								String strSym = arrCSV.get(0).trim().toUpperCase();
								BMDataTrack track = findData(strSym);
								if(track == null) {
									track = addTrack(strSym,BARTYPE_DAILY,0); // & load
									track._trackEx = nExchange; // must SET FIRST
									track.loadData(); 
									nCntInit++;
								}
							}
						}
						if(nCntInit > 0)
							addLog("Loaded " + nCntInit + " Symbols Exchange: " + nExchange);
					}
					// Skips both the bar import and the config date update for files already
					// covered.
					continue;
				}
			}
			// An empty or unreadable file leaves nDateNew at 0, so it adds nothing and cannot move
			// the stored date.
			int nCntSym = 0;
			for(int idxSym=0;idxSym < maxSym;idxSym++) {
				String strSymNext = utilDay.getFileLine(idxSym);
				List<String>	arrCSV = new ArrayList<String>();
				if(UtilString.LoadCSVFields(strSymNext, arrCSV) >= EOD_CSV_COL) {
					String strDate = arrCSV.get(1);
					UtilDateTime dt = new UtilDateTime();
					// Rows with unparsable or invalid dates, or dates before _dbStartDate, are
					// dropped before any track is looked up.
					if(dt.setDateDMY(strDate) < 0 || !dt.isValid() || dt.getYYYYMMDD() < _dbStartDate)
						continue;
					String strSym = arrCSV.get(0).trim().toUpperCase();
					// Unknown symbols get a daily interval-0 track that is loaded from disk before
					// the new bar is offered, so addBarCheck can compare the bar against stored
					// history.
					BMDataTrack track = findData(strSym);
					if(track == null) {
						track = addTrack(strSym,BARTYPE_DAILY,0); // & load
						track._trackEx = nExchange; // must SET FIRST
						track.loadData();
					}
					// Open, high, low and close must each parse above zero, while zero volume is
					// accepted. A rejected row may still have created its track above.
					double fO = UtilMisc.getDoubleAlways(arrCSV.get(2));
					if(fO <= 0.0)
						continue;
					double fH = UtilMisc.getDoubleAlways(arrCSV.get(3));
					if(fH <= 0.0)
						continue;
					double fL = UtilMisc.getDoubleAlways(arrCSV.get(4));
					if(fL <= 0.0)
						continue;
					double fC = UtilMisc.getDoubleAlways(arrCSV.get(5));
					if(fC <= 0.0)
						continue;
					double fV = UtilMisc.getDoubleAlways(arrCSV.get(6));
					if(fV < 0.0)
						continue;

					BMBar bar = new BMBar();
					bar._bar._barDate = dt;
					bar._bar._barOpen = UtilMisc.roundIncrement(fO,fIncr);
					bar._bar._barHigh = UtilMisc.roundIncrement(fH,fIncr);
					bar._bar._barLow = UtilMisc.roundIncrement(fL,fIncr);
					bar._bar._barClose = UtilMisc.roundIncrement(fC,fIncr);
					bar._bar._barVolume = fV; // in 1's

					track.addBarCheck(bar);
					// Counts rows handed to addBarCheck, whether or not that call stored them.
					nCntSym++;
				}
			}
			_strResponse = "Added " + nCntSym + " Days - Exchange " + nExchange + " File: " + strFnNext;
			addLog(_strResponse);
			nCntAll += nCntSym;

			// set cfg file to newest data loaded
			if(nDateNew > nDateCfg) {
				_cfg.SetIniInt(DB_CFG_SECT, strEx, nDateNew);
			}
		}
		return nCntAll;
	}

	public	String			getResponse() {
		return _strResponse;
	}

	public String	getSymDir(String strSym) {
		// Creates the folder on every call. With _bLetterDir, "aapl" maps to Data/A/, and an empty
		// symbol makes charAt throw StringIndexOutOfBoundsException.
		strSym = strSym.trim().toUpperCase();
		String strDir = getDBHome();
		if(_bLetterDir)
			strDir += strSym.charAt(0) + "/";
		UtilFile.makeDirectory(strDir);
		return(strDir);
	}


	public String	getSymFile(String strSym, int barType, int barInterval) {
		// Intraday with a positive interval gets a four-digit suffix, so interval 5 gives
		// SYM_Intra0005.csv. Every other type, including daily, uses plain SYM.csv, unlike the
		// track overload below.
		String strDir = getSymDir(strSym);
		String strFile = strDir + strSym + "." + SYM_EXT;
		if(barType == BARTYPE_INTRA && barInterval > 0)
			strFile = strDir + strSym + String.format("_Intra%04d", barInterval) + "." + SYM_EXT;
		return strFile;
	}


	public String	getSymFile(BMDataTrack track) {
		// Intraday and seconds types with a positive interval get _IntraNNNN or _SecsNNNN
		// suffixes, daily and weekly get fixed suffixes, and everything else falls to _Type<code>.
		// Monthly becomes SYM_Type4.csv, and intraday with interval 0 becomes SYM_Type1.csv.
		String strSym = track.getSym();
		String strDir = getSymDir(strSym);
		String strFile = strDir + strSym + "." + SYM_EXT;
		if(track.getBarType() == BARTYPE_INTRA && track.getBarInterval() > 0)
			return(strDir + strSym + String.format("_Intra%04d", track.getBarInterval()) + "." + SYM_EXT);
		if(track.getBarType() == BARTYPE_SECS && track.getBarInterval() > 0)
			return(strDir + strSym + String.format("_Secs%04d", track.getBarInterval()) + "." + SYM_EXT);
		if(track.getBarType() == BARTYPE_DAILY) {
			strFile = strDir + strSym + "_Daily." + SYM_EXT;
			return(strFile);
		}
		if(track.getBarType() == BARTYPE_WEEKLY) {
			strFile = strDir + strSym + "_Weekly." + SYM_EXT;
			return(strFile);
		}
		strFile = strDir + strSym + "_Type" + String.format("%d",track.getBarType()) + "." + SYM_EXT;
		return(strFile);
	}

	public static int getBarType(String strTxt) {
		// Only the first non-blank character decides, case-insensitively, so "d/1" and "Daily"
		// both map to daily and "x" gives BARTYPE_UNKNOWN.
		if(strTxt == null || strTxt.length() < 1)
			return(BARTYPE_UNKNOWN);
		strTxt = strTxt.trim().toUpperCase();
		switch(strTxt.charAt(0)) {
		default:
			break;
		case 'I':
			return(BARTYPE_INTRA);
		case 'S':
			return(BARTYPE_SECS);
		case 'D':
			return(BARTYPE_DAILY);
		case 'W':
			return(BARTYPE_WEEKLY);
		case 'M':
			return(BARTYPE_MONTHLY);
		}
		return(BARTYPE_UNKNOWN);
	}

	// stub for any dynamic ticksize
	public double		getTickSize(String	strSym) {
		return .01;
	}
	
	// sync all intra data files of the interval with the EOD folder
	public	int				syncAllIntraData(String strEODHome, int nBarInterval) {
		// Stores the EOD home for getEODIntraFolder, lists CSVs directly under Data/, and keeps
		// names containing the _IntraNNNN.csv pattern for this interval. The symbol is the name
		// before the first '_', so interval 5 turns spy_Intra0005.csv into SPY. The return value
		// counts successful syncs.
		_strEODHome = strEODHome;
		List<String> arrFiles = new ArrayList<String>();
		int max = getSymFileList("",arrFiles);
		int ret = 0;
		String strPat = "_Intra" + String.format("%04d", nBarInterval) + ".csv";
		for(int idx=0;idx < max;idx++) {
			String strFn = arrFiles.get(idx);
			int idxIntra = strFn.indexOf(strPat);
			if(idxIntra < 0)
				continue;
			String strSym = UtilFile.extractFileName(strFn);
			strSym = UtilString.getDelimitedFieldAlways(strSym,'_',1).toUpperCase();
			int retSync = syncIntraData(strSym, nBarInterval);
			if(retSync < 0) {
				addLog("Error Synchronizing Sym=" + strSym + ":" + strFn + " Err=" + _strResponse);
			}
			else
				ret++;
		}
		addLog("Synchronized " + ret + " Symbols");
		return(ret);
	}

	/**
	 * Returns -1 when the symbol's exchange is unknown and -2 when the stored track has no bars.
	 * Export files whose date already appears among the bars are dropped, the rest are appended,
	 * and the track is saved only if bars were added. It returns 0 even when some files fail.
	 */
	private	int				syncIntraData(String strSym, int nBarInterval) {
		String strEx = getExchangeForSym(strSym);
		if(strEx == null)
			return(-1); // error
		List<String> arrFiles = new ArrayList<String>();
		int maxFiles = getIntraFileList(strEx, nBarInterval, arrFiles); // all intra data files of interval bar type
		int maxFilesAll = maxFiles;
		BMDataTrack track = new BMDataTrack(strSym,BMDataMgr.BARTYPE_INTRA,nBarInterval,this); // load intra symbol DB Max
		int maxBar = track.loadData();
		if(maxBar < 1)
			return(-2); // no data to sync to
		int nLastDate = -1;

		// drop the EOD files of every day already in DB
		for(int idxBar=0;idxBar < maxBar;idxBar++) {
			BMBar bar = track.getBar(idxBar);
			int nBarDate = bar._bar._barDate.getYYYYMMDD();
			// Consecutive bars of one date are checked only once, which saves a full scan of the
			// file list per bar.
			if(nBarDate == nLastDate)
				continue;
			nLastDate = nBarDate;
			maxFiles = arrFiles.size(); // searching only new files
			for(int idxFiles=0;idxFiles < maxFiles;idxFiles++ ) {
				String strFn = arrFiles.get(idxFiles);
				String strDate = UtilFile.extractFileName(strFn);
				strDate = UtilString.getDelimitedFieldAlways(strDate,'_',2);
				int nDateFile = UtilMisc.getIntAlways(strDate);
				if(nDateFile == nBarDate) {
					// Removes only the first file carrying that date, then stops scanning for it.
					arrFiles.remove(strFn);
					break;
				}
			}
		}
		maxFiles = arrFiles.size(); // searching only new files
		// When every export file is already covered, nothing is loaded or saved and the result
		// still counts as success.
		if(maxFiles < 1) {
			addLog("No new " + nBarInterval + " Intra Data found in " + maxFilesAll + " " + strEx + " Files and " + track.getNumBar() + " Bars for: " + track.getResponse());
			return 0;
		}
		int nAdd = 0;
		addLog("Adding " + nBarInterval + " Intra Data Bars in " + maxFilesAll + " " + strEx + " Files and " + track.getNumBar() + " Bars for: " + track.getResponse());
		for(int idxFiles=0;idxFiles < maxFiles;idxFiles++ ) {
			String strFn = arrFiles.get(idxFiles);
			int retNew = track.addIntraFromFile(strFn,strSym);
			if(retNew < 0) {
				addLog("Add Error " + track.getResponse());
			}
			else {
				nAdd += retNew;
				addLog(track.getResponse());
			}
		}

		if(nAdd > 0) {
			track.saveBars(false); // all bars
			addLog("Saved " + track.getResponse());
		}
		return(0);
	}

	private	int				getIntraFileList(String strEx, int nBarInterval, List<String> arrFiles) {
		// Lists the CSV files in <EOD home>/<exchange>/<interval>/ into arrFiles and returns their
		// number.
		String strFnDir = getEODIntraFolder(strEx,nBarInterval);
		UtilFile util = new UtilFile();
		int max = util.expandFolderByExtension(strFnDir, arrFiles,"csv");
		return max;
	}

	// check local DB first
	public	String		getExchangeForSym(String strSym) {
		// Loads the symbol DB on first use, and a missing file yields null with the loader's
		// message. An unknown symbol yields null with its own message, and a found one yields the
		// enum name, such as "NYSE".
		if(loadSymDBOnce() < 1)
			return(null);
		BMDataTrack track = findSymDB(strSym);
		if(track == null) {
			_strResponse = "Could not find Symbol: " + strSym;
			return(null);
		}
		return(track._trackEx.name()); // ret enum string NASDAQ etc
	}

	public	String		getEODIntraFolder(String strEx, int nBarInterval) {
		// Interval 5 for NYSE gives <EOD home>NYSE/5/; the EOD home must end with a separator.
		String strFnDir = _strEODHome + strEx + "/" + String.format("%d", nBarInterval) + "/";
		return(strFnDir);
	}

	public void reset() {
		// Leaves the daily DB list and _maxDate untouched.
		_arrTrack.clear();
		_arrSymDB.clear();
		_lastTrack = null;
	}


	public int loadNewTrackData(String strTrack, List<BMDayStats> arrMissing ) {
		// Expects symbol, timeframe, end, look-back and an optional force flag. The timeframe's
		// first letter sets the bar type and its second '/' field the interval, so "I/5" means
		// intraday 5. An existing exact match returns its index without reloading. Otherwise a new
		// track is loaded, its coverage of the window is checked into arrMissing, and it is
		// appended only when that check succeeds.
		List<String> arrCSV = new ArrayList<String>();
		if(UtilString.LoadCSVFields(strTrack, arrCSV) < 4) {
			_strResponse = "Not enough track fields in: " + strTrack;
			return(-101);
		}
		String strSym = arrCSV.get(0).trim().toUpperCase();
		String strTF = arrCSV.get(1).trim().toUpperCase();
		int nBarType = BMDataMgr.getBarType(strTF);
		if(nBarType == BMDataMgr.BARTYPE_UNKNOWN) {
			_strResponse = "NewTrack: Unknonw timeframe in: " + strTF + " in: " + strTrack;
			return(-102);
		}
		int nBarInt = UtilMisc.getIntFromField(strTF, '/', 2);
		boolean bForceLoad = false;
		if(arrCSV.size() > 4)
			bForceLoad = UtilMisc.BoolFromString(arrCSV.get(4));
		// Uses findTrackIdx, which always compares the interval, so daily tracks of another
		// interval count as different here.
		int idx = findTrackIdx(strSym, nBarType,nBarInt);
		if(idx >= 0)
			return idx;

		// add it and determine dates
		BMDataTrack track = new BMDataTrack(strSym,nBarType,nBarInt,this);
		// Symbols containing TICK turn off the track's price check, while every new track turns
		// the time check on.
		if(strSym.indexOf("TICK") >= 0) 
			track._bCheckPrice = false; // $ TICK, etc
		track._bCheckTime = true;
		// A failed load only records the message; the track is still checked for coverage and may
		// be added with no stored bars.
		if(track.loadData() < 0) {
			_strResponse = track.getResponse();
		}
		addLog("NewTrack: Loaded "  + track.getResponse());

		String strEnd = arrCSV.get(2).trim().toUpperCase();
		_dtWant1 = new UtilDateTime();
		_dtWant1.setDT(strEnd);
		String strBack = arrCSV.get(3).trim().toUpperCase();

		// find needed Days Stats for the new track window
		_dtWant0 = new UtilDateTime(_dtWant1);
		// The window starts at midnight of the end date and is then moved back by the look-back
		// text, so it always begins on a day boundary.
		_dtWant0.setTime(0);
		_dtWant0.shiftDate(strBack);
		int retMissing = track.checkDatabaseCoverage(_dtWant0,_dtWant1,arrMissing,false);
		// On a negative coverage result the track is not added and -2 is returned with the track's
		// message.
		if(retMissing < 0 ) {
			_strResponse = track.getResponse();
			return(-2);
		}
		// The index is the list size before adding, which is where the new track lands.
		idx = _arrTrack.size();
		_arrTrack.add(track);

		_strResponse = "Loaded: " + track.toString();
		addLog(_strResponse);
		return idx;
	}


	/**
	 * Unlike findTrack, the interval must always match, even for daily, weekly and monthly types.
	 */
	public int findTrackIdx(String strSym, int barType, int barInterval) {
		int max = getNumTrack();
		for (int idx = 0; idx < max; idx++) {
			BMDataTrack track = getTrack(idx);
			if(track.getSym().equalsIgnoreCase(strSym)) {
				if(track.getBarType() == barType) {
					if(track.getBarInterval() == barInterval) {
						return idx;
					}
				}
			}
		}
		return -1;
	}

	public int loadDailyDB() {
		// Reads Data/SymDB.txt rather than the SymDB folder file, builds tracks with createDaily,
		// applies the same close and maximum-date rules as loadSymDB and overwrites the shared
		// _maxDate.
		String strFn = _strDBHome + SYM_DB + ".txt";
		_arrDailyDB.clear();
		int ret = 0;
		_maxDate = 0;

		UtilFile util = new UtilFile();
		int maxDate = 0;
		int max = util.cacheTextFile(strFn);
		if (max < 1) {
			_strResponse = util.getResponse();
			return -1;
		} // first time
		for (int idx = 0; idx < max; idx++) {
			String strNext = util.getFileLine(idx);
			BMDataTrack track = BMDataTrack.createDaily(strNext, this);
			if (track == null || track.getTrackClose() <= 0.0)
				continue;
			if(maxDate == 0)
				maxDate = track._trackDate;
			if(maxDate < track._trackDate)
				maxDate = track._trackDate;
			_arrDailyDB.add(track);
			ret++;
		}
		_maxDate = maxDate;
		addLog("Loaded " + getNumDaily() + " Symbols from " + strFn + " - most recent Date=" + _maxDate);
		return getNumDaily();
	}


	public int getNumDaily() {
		return _arrDailyDB.size();
	}

	public BMDataTrack getDaily(int idx) {
		if(idx < 0 || idx >= getNumDaily())
			return null;
		return _arrDailyDB.get(idx);
	}
	// merge the bars of trackAdd into the stored track
	public int mergeTrackData(BMDataTrack trackAdd) {
		// Loads the stored track with the same symbol, type and interval. If that load returns a
		// negative value, trackAdd is saved as the new file and its bar count returned. Otherwise
		// every bar goes through addBarCheck, with a result of 1 counted as added, and the stored
		// track is renumbered, sorted and saved. The return value is its total bar count.
		BMDataTrack trackAll = new BMDataTrack(trackAdd.getSym(),trackAdd.getBarType(),trackAdd.getBarInterval(),this);
		int maxAll = trackAll.loadData();
		if (maxAll < 0) {
			// nothing stored yet, save all bars to new file
			trackAdd.saveBars(false);
			_strResponse = "Saved Track: " + trackAdd.getFnData() + " New Track=" + trackAdd.toString();
			return trackAdd.getNumBar();
		}
		int max = trackAdd.getNumBar();
		int nAdd = 0;
		for(int idx=0;idx < max;idx++) {
			BMBar bar = trackAdd.getBar(idx);
			// Progress is logged at bars 0, 5000, 10000 and so on, showing the added count so far.
			if(idx % 5000 == 0) {
				addLog("mergeTrackData: Added=" + nAdd + " From " + (idx+1) + " from " + max + " " + bar );
			}
			if(trackAll.addBarCheck(bar) == 1)
				nAdd++;
		}

		BMBar bar = trackAdd.getLastBar(0);
		if(bar != null) {
			addLog("mergeTrackData: Added=" + nAdd + " Max=" + max + " bars Last=" + bar );
		}
		else
			addLog("mergeTrackData: Added=" + nAdd + " Max=" + max + " bars" );

		trackAll.adjustBarNbrSort();
		trackAll.saveBars(false);

		_strResponse = "Saved Merged Track: Added " + nAdd + "(" + max + ") Bars " + trackAdd.getFnData() + " Track=" + trackAll.toString() + " " + trackAll.getResponse();
		return(trackAll.getNumBar());
	}
	
	// build trading day stats from SPY 30 min bars and write them to TrdSPY.csv
	public int	importDaysStatsSPY() {
		// Builds per-day stats from stored 30-minute SPY bars, assuming bars of one date are
		// adjacent. The first bar of a date sets the range start to its time minus 30 minutes, and
		// later bars push the end forward, so bars at 100000 through 160000 give 093000 to 160000.
		// Rows go to Data/TrdSPY.csv with no header, and the day count is returned.
		String strSym = "SPY";
		int nMinutes = 30;
		int nSecs = 60 * nMinutes;
		BMDataTrack track = new BMDataTrack(strSym, BMDataMgr.BARTYPE_INTRA, nMinutes, this);
		addLog(track.getResponse());
		int max = track.loadData();
		int nLastDate = -1;
		BMDayStats stats = null;
		List<BMDayStats>	arrTrdDays = new ArrayList<BMDayStats>();
		for(int idx=0;idx < max;idx++) {
			BMBar bar = track.getBar(idx);
			int nDate = bar._bar._barDate.getYYYYMMDD();
			int nTime1 = bar._bar._barDate.getHHMMSS();
			if(nDate != nLastDate) { // first bar of a new day
				nLastDate = nDate;
				stats = new BMDayStats(nDate);
				// Shifting the bar's own date object moves that bar's timestamp in memory, and the
				// start time is read back from it.
				bar._bar._barDate.shiftTime(-nSecs);
				int nTime0 = bar._bar._barDate.getHHMMSS();
				stats.setMinMax(nTime0,nTime1);
				arrTrdDays.add(stats);
			}
			stats.setMax(nTime1);
		}
		// write to disk
		List<String>	arrCSV = new ArrayList<String>();
		max = arrTrdDays.size();
		for(int idx=0;idx < max;idx++) {
			stats = arrTrdDays.get(idx);
			arrCSV.add(stats.getCSV());
		}
		String strFn = getDBHome() + "TrdSPY.csv";
		UtilFile util = new UtilFile();
		util.writeListToFile(arrCSV,strFn);
		_strResponse = util.getResponse();
		addLog("LoadTrdDays: Days - " + util.getResponse());
		return(arrTrdDays.size());
	}

	/**
	 * Loads and sorts stored SSO intraday bars, checks that a binary search finds each bar at the
	 * identical timestamp, logs progress every 10000 bars and then ends the process with status 1.
	 */
	private static	void	testBMSort() {
		String APP_HOME = "C:/IBALGO/";
		UtilLog _log = new UtilLog(APP_HOME, "testBMSort");
		UtilCfg						_cfg = new UtilCfg(APP_HOME+"testBMSort.ini");
		BMDataMgr	_dataMgr = new BMDataMgr(APP_HOME,_log,_cfg);
		_dataMgr._bLetterDir = false;

		// iterate thru each.
		BMDataTrack trackSSO = new BMDataTrack("SSO", BMDataMgr.BARTYPE_INTRA, 1, _dataMgr);
		int retDL = trackSSO.loadData();
		_dataMgr.addLog("Ret=" + retDL + " " + trackSSO.getResponse());
		trackSSO.sortTrack();
		int maxBar = trackSSO.getNumBar();
		for(int idx=0;idx < maxBar;idx++) {
			if(idx % 10000 == 0) {
				_dataMgr.addLog( String.format("Idx: %8d from %8d",idx,maxBar) );
			}
			BMBar bar = trackSSO.getBar(idx);

			BMBar barFind = trackSSO.findBarBin(bar._bar._barDate);
			if(barFind == null)
				_dataMgr.addLog("Not found: Bar=" + bar.toString());
			else if(barFind._bar._barDate.compareDT(bar._bar._barDate) != 0)
				_dataMgr.addLog("Mismatch: Bar=" + bar.toString());
		}
		System.exit(1);
	}
	
	public static void xmain(String[] args) {
		testBMSort();
		
		String APP_HOME = CAT_STOCK_DB;
		UtilLog _log = new UtilLog(APP_HOME, "BMDataMgr");
		UtilCfg						_cfg = new UtilCfg(APP_HOME+"CAT"+"."+"ini");
		BMDataMgr	_dataMgr = new BMDataMgr(APP_HOME,_log,_cfg);
		_dataMgr._bLetterDir = false;
		System.err.println("BMDataMgr main");
	}
	// #################### MOMENTUM ####################
	
	public	int momCreateSignalList() { // scan daily files and write MOMSignals.txt
		// Reloads StockDB.csv into _arrTrack and returns -1 when it is empty. It scans Data/ for
		// _Daily.csv files whose symbol is in the stock DB with tick size at most 0.01 and float
		// in range. Each qualifying day is written as one CSV signal row, and the return value
		// counts the symbols scanned.
		int maxDB = loadStockDB();
		if(maxDB < 1)
			return(-1);
		double FIL_FLOAT_MIN = 1; // Float range
		double FIL_FLOAT_MAX = 100;
		double FIL_PRC_MIN	= 1.20; // Price range of the day high
		double FIL_PRC_MAX	= 20.00;
		double FIL_CHG_OPEN_MIN	= 4.0; // gap at open in %
		double FIL_CHG_HIGH_MIN	= 8.0; // change to high in %
		double FIL_CHG_MAX	= 900.0;
		double FIL_VOLPRE_MIN	= 50000; // premkt vol
		double FIL_VOLDAY_MIN	= 500000; // >500K
		UtilFile util = new UtilFile();
		List<String>  arrFiles = new ArrayList<String>();
		List<String>  arrCSV = new ArrayList<String>();
		arrCSV.add( "Date,Symbol,High%,Open,High,VolumeK,Close" );
		int maxFile = util.expandFolderByExtension(_strDBHome, arrFiles,"csv");
		int nCnt = 0;
	  for(int idxFile=0;idxFile < maxFile;idxFile++) {
	  	String strFn = arrFiles.get(idxFile);
	  	int idx = strFn.indexOf("_Daily.csv");
	  	if(idx < 0)
	  		continue;
	  	String strSym = UtilFile.extractFileName(strFn);
	  	strSym = UtilString.getDelimitedFieldAlways(strSym, '_', 1);
	  	
	  	// skip if not found in filtered track DB of stock database
	  	BMDataTrack trackDb = findStockDB(strSym);
	  	if(trackDb == null || trackDb.getTickSize() > .01)
	  		continue; // NOT FOUND
	  	
	  	double fFloat = trackDb.getFloat();
	  	if(!UtilMisc.Range(fFloat,FIL_FLOAT_MIN,FIL_FLOAT_MAX))
	  		continue;
	  	
	  	BMDataTrack track = new BMDataTrack(strSym,BMDataMgr.BARTYPE_DAILY,1,this); // load daily symbol DB Max
	  	int maxBar = track.addDataFromFile(strFn);

	  	addLog("Sym=" + strSym + " " + track.getResponse() + " from: " + strFn );

	  	// day filters every bar
	  	for(int idxBar=0;idxBar < maxBar;idxBar++) {
	  		BMBar barPrev = track.getBar(idxBar-1);
	  		BMBar bar = track.getBar(idxBar);
	  		// The first bar of a file has no previous bar, and the null check skips any such pair.
	  		if(barPrev == null || bar == null)
	  			continue;

				// Percent changes use the previous close, so a previous close of 5.00 with open
				// 5.30 and high 5.60 gives 6% at the open and 12% to the high.
				double fChgHigh = 100.0 * ( bar._bar._barHigh - barPrev._bar._barClose) / barPrev._bar._barClose;
				double fChgOpen = 100.0 * ( bar._bar._barOpen - barPrev._bar._barClose) / barPrev._bar._barClose;
				if(UtilMisc.Range(fChgOpen, FIL_CHG_OPEN_MIN,  FIL_CHG_MAX) || UtilMisc.Range(fChgHigh, FIL_CHG_HIGH_MIN,  FIL_CHG_MAX)) {
					// Either change in range qualifies the day, but only if its volume exceeds
					// 500000; otherwise the day is skipped.
					if(bar._bar._barVolume <= FIL_VOLDAY_MIN)
						continue; // no DAY volume
				}
				else
					continue;

				if(!UtilMisc.Range(bar._bar._barHigh,FIL_PRC_MIN, FIL_PRC_MAX))
					continue;

				// Volume is written in thousands with three decimals, and the last column is the
				// previous close, so the example day with 800000 shares ends with ",800.000,5.00".
				String strCSV = String.format("%d,%s,%.2f%%,%.2f,%.2f,%.3f,%.2f",
					bar._bar._barDate.getYYYYMMDD(),strSym,fChgHigh,bar._bar._barOpen,bar._bar._barHigh,bar._bar._barVolume/1000.0,barPrev._bar._barClose);
				addLog(strCSV);
				arrCSV.add(strCSV);
	  	}
	  	// write signal file after each symbol
			util.writeListToFile(arrCSV, _strDBHome +"MOMSignals.txt");	  		
			addLog(util.getResponse());
			// Bars are released after each symbol so only one daily file is held in memory at a
			// time.
			track.releaseBars();
			nCnt++;
	  }
	  // newest dates first
		Collections.sort(arrCSV,Collections.reverseOrder());
		// The list was sorted in reverse string order, so rows with higher YYYYMMDD dates come
		// first, and the "Date" header, which sorts above digits, lands on top.
		util.writeListToFile(arrCSV, _strDBHome +"MOMSignals_Sort.txt");	  		
		addLog(util.getResponse());
		return nCnt;
	}
	
	// load existing stock database
	//#index: [ 0] 		Symbol=AACQ
	//#index: [ 1] 		Description=Artisan Acquisition Corp
	//#index: [ 2] 	  SymClose=11.160000
	//#index: [ 3] 		SymDate=24-Jul-15
	//#index: [ 4] 		SymVolume=26812
	//#index: [ 5] 		Float=41.580000
	//#index: [ 6] 		Short=3.100000

	public int updateDailyDB() {
		// Reloads StockDB.csv and refreshes daily bars from _dbStartDate for each symbol with
		// float in range. A file modified less than 0.25 days (six hours) ago is kept, and fetched
		// bars are saved and then released.
		int max = loadStockDB();
		for(int idx=0;idx < max;idx++) {
			// Indexes _arrTrack, which loadStockDB has just rebuilt, so the loop bound matches its
			// returned count; a -1 result skips the loop.
			BMDataTrack track = getSym(idx);
			if(!UtilMisc.Range(track.getFloat(), 1.0, 100.0))
				continue;
			addLog("UpdateDaily: Sym=" + track.getSym() + " " +  (idx+1) + ". " + track.toString());
			String strFn = getSymFile(track);
	    UtilDateTime dtFile = new UtilDateTime();
	    boolean bRefresh = true;
			if(dtFile.loadFromFileModifiedTime(strFn)>= 0) {// 6h
	    		double fAgeDays = dtFile.getDiffDays(null);
	    		if(fAgeDays < .25)
	    			bRefresh = false;
			}
			if(bRefresh) {
				int ret = track.loadDailyYahoo(track.getSym(), _dbStartDate);
				if(ret < 0)
	  			addLog("UpdateDaily: Sym=" +  track.getSym() + " Error=" + track.getResponse() + " Trackl=" + track.toString());
				else {
					track.saveBars(false);
					addLog("UpdateDaily: Sym=" +  track.getSym() + " " + track.getResponse());
					track.releaseBars();
				}
			}
			else { // skip most current
				addLog("UpdateDaily: Sym=" +  track.getSym() + " current " + track.getResponse());
			}
		}
		return max; 
	}

	public static boolean isIntra( int nBarType ) {
		// Only intraday and seconds bar types count as intraday.
		if(nBarType == BMDataMgr.BARTYPE_INTRA)
			return true;
		if(nBarType == BMDataMgr.BARTYPE_SECS)
			return true;
		return false;
	}

	public int loadStockDB() {
		// Clears _arrTrack and _lastTrack before reading, so a missing file leaves the list empty
		// and returns -1. The return value is the list size, not the number of accepted lines.
		_arrTrack.clear();
		_lastTrack = null;
		String strFn = _strDBHome + STOCK_DB + ".csv";
		int ret = 0;
		_maxDate = 0;

		UtilFile util = new UtilFile();
		int maxDate = 0;
		int max = util.cacheTextFile(strFn);

		if (max < 1) {
			_strResponse = util.getResponse();
			return -1;
		} // first time
		for (int idx = 0; idx < max; idx++) {
			String strNext = util.getFileLine(idx);
			BMDataTrack track = BMDataTrack.createStockDB(strNext, this);
			if (track == null || track.getTrackClose() <= 0.0)
				continue;
			// Only an existing daily track of the symbol counts as a duplicate; in that case the
			// parsed line is not added, and only its date-free effect on the maximum uses the
			// existing track's date.
			BMDataTrack trackFound = findTrackDaily(track.getSym());
			if(trackFound != null)
				track = trackFound;
			else
				_arrTrack.add(track);// DB ONLY
			if(maxDate == 0)
				maxDate = track._trackDate;
			if(maxDate < track._trackDate)
				maxDate = track._trackDate;
			ret++;
		}
		_maxDate = maxDate;
		addLog("Loaded " + _arrTrack.size() + " Symbols from " + strFn + " - most recent Date=" + _maxDate);
		return _arrTrack.size();
	}
	
	public UtilLog getLog( ) {
		return(_log);
	}

	public void setProgressBar(JProgressBar progressBar) {
		_progressBar = progressBar;
	}


	public JProgressBar getProgressBar() {
		return _progressBar;
	}

	public BMDataTrack findStockDB(String strSym) {
		// Searches _arrTrack after normalising the symbol, so it sees whatever loadStockDB or
		// another loader last put there.
		strSym = strSym.trim().toUpperCase();
		int max = _arrTrack.size();
		for(int idx=0;idx < max;idx++ ) {
			BMDataTrack symDB = _arrTrack.get(idx);
			if(symDB.getSym().equalsIgnoreCase(strSym))
				return(symDB);
		}
		return null;
	}
	
	/**
	 * Sorting order comes entirely from BMDataTrack.compare; as an inner class it needs an
	 * enclosing BMDataMgr, which every use here supplies.
	 */
	public class TrackCmp implements Comparator<BMDataTrack> {
		public int compare(BMDataTrack e1, BMDataTrack e2) {
			int retCmp = e1.compare(e2);
			return(retCmp);
		}
	}

	// use text names to convert
	public static	BMExchange getExchangeFromText(String strEx) {
		// The three stock exchanges must match exactly after upper-casing. After that only the
		// first letter counts, so "ge" gives GDAX, "pe" gives Polinex and anything else gives
		// Unknown.
		strEx = strEx.toUpperCase().trim();
		if (strEx.equalsIgnoreCase("NASDAQ")) 
			return BMExchange.NASDAQ;
		if (strEx.equalsIgnoreCase("NYSE")) 
			return BMExchange.NYSE;
		if (strEx.equalsIgnoreCase("AMEX")) 
			return BMExchange.AMEX;
		if(strEx.startsWith("G")) // GDAX or "ge"
			return BMExchange.GDAX;
		if(strEx.startsWith("P")) // poliNex or "pe"
			return BMExchange.Polinex;
		return BMExchange.Unknown;
	}
	
	// set DB exchange for use with DB
	public static	BMExchange	getBTCExchangeFromSym(String strSym) {
		// Dashes become commas so the symbol splits into fields: "BTC-USD-P" yields the third
		// field P and thus Polinex. With fewer than three parts, as in "BTC-USD", the result
		// defaults to GDAX.
		String strSymBTC = strSym.replace('-',',');
		List<String>	arrCSV = new ArrayList<String>();
		if(UtilString.LoadCSVFields(strSymBTC, arrCSV) > 2) {
			String strEx = arrCSV.get(2);
			return(getExchangeFromText(strEx));
		}
		return BMExchange.GDAX;
	}
	
	public static	String	getBTCSymbol(String strSym) {
		// strip the exchange part
		String strSymBTC = strSym.replace('-',',');
		List<String>	arrCSV = new ArrayList<String>();
		if(UtilString.LoadCSVFields(strSymBTC, arrCSV) > 2) {
			return(arrCSV.get(0)+"-"+arrCSV.get(1));
		}
		return strSym;
	}
	
	// converts a count of Bars into seconds for intra tracks
	public static	String		convertBars(String strBack, int barType, int barInterval) {
		// Reads the leading digits as the count, defaulting to 1, and the next character as the
		// unit. Only intraday tracks with an upper-case 'B' are converted, so "10B" at interval 5
		// gives 10*300 = "3000Secs" and "B" gives "300Secs". Every other input is returned
		// unchanged.
		String strNbr = UtilString.getDigits(strBack);
		int nVal = 1;
		if(strNbr.length() > 0) {
			nVal = UtilMisc.getIntAlways(strNbr);
		}
		char cType = '?';
		if(strBack.length() > strNbr.length()) {
			String strType = strBack.substring(strNbr.length());
			cType = strType.charAt(0);
		}
		if(barType == BARTYPE_INTRA) { // "Bars"
			int nSecInt = 60 * barInterval;
			if(cType == 'B') {
				nVal *= nSecInt;
				return(nVal + "Secs");
			}
		}
		return strBack;
	}

}
