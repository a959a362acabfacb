/*
 * Loads bar files from a database folder into one manager per symbol, then brute-forces a backtest
 * over generated conditions on a single loaded symbol. runEUR calls setDBHome, then loadData, sets
 * the target, stop and bar range, calls calcGenPerm, and then calls runCmdPerm. Each permutation
 * is decoded into a condition that compares one bar value with another, and every bar that
 * satisfies it opens a long position in an MKC_BTRun. Results are written to a runs CSV, plus a
 * per-bar bitmap of matching permutations. Failures leave their message in _strResponse.
 */
package pelvino;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//  Back Test Manager
public class MKC_BTMgr
{
	/**
	 * One bar manager per loaded data file or per symbol added through addBar; getDB and getBarMgr
	 * index into this list.
	 */
	private List<MKC_BTBarMgr>	_arrSym			 = new ArrayList<MKC_BTBarMgr>();
	public static final String	DATA_EXT		 = "txt";
	public static final String	RUN_DIR			 = "Run";

	public UtilLog				_log;
	private String				_strDBHome;
	/**
	 * Last error or status text, read through getResponse; checkBarCond also overwrites it per bar
	 * when verbose.
	 */
	private String				_strResponse	 = "";
	/**
	 * Count of bars-back values (0 to _genMaxBar-1) each side of a condition may use; the radix
	 * for the two bars-back digits in setCondPerm.
	 */
	private int					_genMaxBar		 = 0;
	private int					_genMaxPerm		 = 0;
	private String				_strFnRunPrefix;
	/**
	 * Both percents are copied into each MKC_BTRun, which turns them into price offsets from the
	 * entry close.
	 */
	private double				_percentTarget	 = 0;														//  distance to consider a target win
	private double				_percentStop	 = 0;														//  distance to consider a target stop loss	
	/**
	 * Index is the bar index; slot idxPerm is set when that permutation matched the bar.
	 */
	private List<UtilBitmap>	_arrBarBM		 = new ArrayList<UtilBitmap>();								//  Runtime Bit Map per bar of matching permutations
	/**
	 * Cache for addBar; reset whenever _arrSym is cleared so it never refers to a dropped manager.
	 */
	private MKC_BTBarMgr		_lastBarMgr;																//  Last Bar Mgr used

	public int initMgr(String strHome, UtilLog log)
	{
		_strDBHome = strHome;
		this._log = log;
		return 0;
	}//initMgr

	public int loadDatabase()
	{
		_arrSym.clear();
		_lastBarMgr = null;
		//  Get List of Financial Data Files
		UtilFile util = new UtilFile();
		List<String> arrFiles = new ArrayList<String>();
		// Returns the number of matching files, so zero means no data and the load stops with -1.
		int maxDB = util.expandFolderByExtension(_strDBHome, arrFiles, DATA_EXT);
		if (maxDB < 1)
		{
			_strResponse = "Missing data files in: " + _strDBHome;
			return -1;
		}
		addLog("Loading Database from " + maxDB + " Files ...");
		//  Load All into memory
		int cntBars = 0;
		// Paths are normalised to '/' on both sides so the startsWith test below skips files under
		// the log folder, whatever separator the OS uses.
		String strLogDir = UtilFile.convFileSeparator(_strDBHome + "/" + UtilLog.DIR_LOG + "/", '/');
		for (int idxDB = 0; idxDB < maxDB; idxDB++)
		{
			String strFnData = arrFiles.get(idxDB);
			//  Skip own log files
			if (UtilFile.convFileSeparator(strFnData, '/').startsWith(strLogDir))
				continue;
			MKC_BTBarMgr data = new MKC_BTBarMgr();
			int retData = data.loadData(strFnData);
			// A result of zero or less means the file gave no bars; it is logged and left out
			// rather than aborting the load.
			if (retData <= 0)
				addLog(data._strResponse);
			else
			{
				cntBars += retData;
				_arrSym.add(data);
			}
		}//for idxDB
		//  Export Inventory
		String strFnOut = _strDBHome + "/" + "Data.csv";
		exportDatabaseList(strFnOut);
		addLog("Loaded " + cntBars + " Bars with " + _arrSym.size() + " Symbols (see " + strFnOut + ")");
		// Returns the count of symbols loaded, not bars.
		return _arrSym.size();
	}//loadDatabase
	
	public String getDBHome()
	{
		return _strDBHome;
	}//getDBHome
	
	public void addLog(String strMsg)
	{
		if (_log != null)
			_log.addLog(strMsg);
		else
		{
			System.out.println(strMsg);		
		}//if
	}//addLog

	private void exportDatabaseList(String strFnCSV)
	{
		List<String> arrOut = new ArrayList<String>();
		int maxDB = _arrSym.size();
		for (int idxDB = 0; idxDB < maxDB; idxDB++)
		{
			MKC_BTBarMgr data = getDB(idxDB);
			if (idxDB == 0)
				arrOut.add(data.getCSV(0));
			arrOut.add(data.getCSV(1));
		}//for idxDB
		UtilFile util = new UtilFile();
		util.writeListToFile(arrOut, strFnCSV);
	}//exportDatabaseList

	public int setDBHome(String strNewHome)
	{
		strNewHome = UtilFile.convFileSeparator(strNewHome, File.separatorChar);
		// A non-zero result is treated as a missing folder, and the previous home is kept.
		if (UtilFile.isDirectory(strNewHome) != 0)
		{
			_strResponse = "Cannot find folder: " + strNewHome;
			return -1;
		}
		this._strDBHome = strNewHome;
		return 0;
	}//setDBHome

	public MKC_BTBarMgr getDB(int idx)
	{
		if (idx < 0 || idx >= getNumSym())
			return null;
		return _arrSym.get(idx);
	}//getDB

	public int getNumSym()
	{
		return _arrSym.size();
	}//getNumSym

	public int loadData(String strSym)
	{
		_strResponse = "";
		// "*" reloads every file in the home folder.
		if (strSym.equals("*"))
		{
			int retLoad = loadDatabase();
			return retLoad;
		}//if
		//  Single Module Load
		MKC_BTBarMgr data = new MKC_BTBarMgr();
		String strFnData = _strDBHome + "/" + strSym + "." + DATA_EXT;
		int retData = data.loadData(strFnData);
		_strResponse = data._strResponse;
		// On failure the previously loaded symbols stay in place; only a successful single load
		// replaces the whole list.
		if (retData <= 0)
			return retData;
		_arrSym.clear();
		_lastBarMgr = null;
		_arrSym.add(data);
		return retData;
	}//loadData

	public int getNumData()
	{
		return _arrSym.size();
	}//getNumData

	public String getResponse()
	{
		return _strResponse;
	}//getResponse

	public MKC_BTBarMgr getBarMgr(int idxData)
	{
		if (idxData < 0 || idxData >= getNumData())
			return null;
		return _arrSym.get(idxData);
	}//getBarMgr

	private int runCmdPerm(int verboseLevel)
	{
		UtilDateTime dtTimer = new UtilDateTime();
		dtTimer.startTimer();
		if (_genMaxPerm < 1)
		{
			_strResponse = "No Permutations loaded!";
			return -3;
		}//if
		//  Initialize Output Location
		_strFnRunPrefix = _strDBHome + "/" + RUN_DIR + "/Run_" + UtilDateTime.getCurrentDateTimePrefix();
		// The Run folder is created before the symbol checks below, so it exists even when the run
		// returns -4 or -5.
		UtilFile.makeDirectoryFromFile(_strFnRunPrefix);
		String strFnOut = _strFnRunPrefix + ".csv";
		//  Execute Run
		int cntBars = 0;
		int maxSym = getNumSym();
		// After loadData("*") with several files this fails; the permutation run works on exactly
		// one symbol.
		if (maxSym != 1)
		{
			_strResponse = "Only one symbol allowed: " + maxSym;
			return -4;
		}//if
		MKC_BTBarMgr data = getDB(0);
		int maxBars = data.getNumBars();
		if (maxBars < 1)
		{
			_strResponse = "No Bars loaded!";
			return -5;
		}//if
		//  Initialize BarBM
		initBarBM(maxBars, _genMaxPerm);
		MKC_BTRun run = new MKC_BTRun();
		List<String> arrRun = new ArrayList<String>();
		arrRun.add(run.getTxt(0));
		// setCondPerm replaces the item and bars-back fields on every pass, so this text only
		// seeds the object.
		MKC_BTCond cond = MKC_BTCond.createCondition("IF HIGH OF 9 BARS AGO > HIGH OF 8 BARS AGO");
		//  Execute Run over Permutations
		for (int idxPerm = 0; idxPerm < _genMaxPerm; idxPerm++)
		{
			if (idxPerm % 10 == 0)
			{
				// Progress goes to stdout every 10 permutations; for example idxPerm 160 of 1600
				// prints 10.00%.
				double fPercent = (100.0 * idxPerm) / _genMaxPerm;
				System.out.println(String.format("%.2f%% - ", fPercent) + idxPerm + " from " + _genMaxPerm);
			}//if
			int retSkip = setCondPerm(cond, idxPerm);
			if (verboseLevel > 0)
				addLog("Cond#" + String.format("%06d", idxPerm + 1) + ": [" + retSkip + "]: " + cond);
			//  Skip Conditions comparing a value with itself
			if (retSkip == 0)
				continue;
			// Resets the run's positions for this permutation; the pattern number is 1-based.
			run.startRun(data.getSym(), idxPerm + 1, _percentTarget, _percentStop);
			for (int idxBar = 0; idxBar < maxBars; idxBar++)
			{
				UtilBitmap bm = getBarBM(idxBar);
				// Counts every bar visited, matched or not, for the speed figure.
				cntBars++;
				BarCore bar = data.getBar(idxBar);
				int retMatch = checkBarCond(cond, data, idxBar, verboseLevel);
				if (retMatch < 0)
				{
					if (verboseLevel > 3)
						addLog(bar.getTxt() + ": MisMatch - " + _strResponse);
					continue;
				}
				else
				{
					if (verboseLevel > 2)
						addLog(bar.getTxt() + ": Match");
				}//if
				if (bm != null)
					bm.setSlot(idxPerm, true);
				// Every matching bar opens its own position, even while earlier ones are still
				// open.
				runPos(run, data, idxBar);
			}//for idxBar
			run.calcRunStats();
			// Permutations with no trades are left out of the runs CSV.
			if (run.getNumPos() > 0)
				arrRun.add(run.getTxt(1));
		}//for idxPerm
		double fBars = cntBars / 1000000.0;
		double fBarsPerSec = dtTimer.endTimerSpeed(cntBars);
		_strResponse = "Completed " + String.format("%.3f", fBars) + " Mill Bars" + "(" + String.format("%.0f", fBarsPerSec) + " per Second)";
		//  Save Results
		showBM();
		new UtilFile().writeListToFile(arrRun, _strFnRunPrefix + "_Runs.csv");
		return 0;		
	}//runCmdPerm

	//  Long position at the close of a matching bar, held until its target or stop
	private void runPos(MKC_BTRun run, MKC_BTBarMgr data, int idxBar)
	{
		BarCore bar = data.getBar(idxBar);
		BTPos pos = new BTPos();
		pos._strSym = data.getSym();
		pos._posVol = 1;
		// _posVol of 1 makes checkBar treat it as long; addPos must run before checkBar because it
		// sets the run's target and stop from this entry.
		pos._priceEntry = bar._barClose;
		pos._posBarEntry = idxBar;
		run.addPos(pos);
		// Scanning starts on the next bar; if no bar reaches target or stop, the exit bar is never
		// set.
		for (int idxNext = idxBar + 1; idxNext < data.getNumBars(); idxNext++)
		{
			if (run.checkBar(data.getBar(idxNext), pos) != 0)
			{
				pos._posBarExit = idxNext;
				break;
			}//if
		}//for idxNext
	}//runPos

	private void showBM()
	{
		List<String> arrOut = new ArrayList<String>();
		MKC_BTBarMgr data = getDB(0);
		int maxBars = data.getNumBars();
		for (int idxBar = 0; idxBar < maxBars; idxBar++)
		{
			BarCore bar = data.getBar(idxBar);
			if (idxBar == 0)
				arrOut.add("Bar,Hits");
			String strBM = "";
			UtilBitmap bm = getBarBM(idxBar);
			if (bm != null)
				strBM = bm.getTxt(4);
			arrOut.add(bar.getTxt() + "," + strBM);
		}//for idxBar
		UtilFile util = new UtilFile();
		// Same file name runCmdPerm derives, so each run writes its bitmap beside its _Runs.csv.
		String strFnOut = _strFnRunPrefix + ".csv";
		util.writeListToFile(arrOut, strFnOut);
	}//showBM

	private UtilBitmap getBarBM(int idxBar)
	{
		if (idxBar < 0 || idxBar >= _arrBarBM.size())
			return null;
		return _arrBarBM.get(idxBar);
	}//getBarBM

	/**
	 * One bitmap per bar index, each with one slot per permutation.
	 */
	private int initBarBM(int maxBars, int maxPerm)
	{
		// Drops the previous run's bitmaps so sizes always match the current bar and permutation
		// counts.
		_arrBarBM.clear();
		for (int idxBar = 0; idxBar < maxBars; idxBar++)
		{
			UtilBitmap bm = new UtilBitmap(maxPerm);
			_arrBarBM.add(bm);
		}//for idxBar		
		return maxBars;
	}//initBarBM

	private int setCondPerm(MKC_BTCond cond, int idxPat)
	{
		int permVal = 0;
		// Mixed-radix decode with digits 4, _genMaxBar, 4, _genMaxBar. With _genMaxBar 10 and
		// idxPat 137: left item 1, 34 leaves left back 4, 3 gives right item 3, right back 0; the
		// items differ, so it returns 1.
		cond.condLBarItem = (idxPat % 4);
		permVal = idxPat / 4;
		cond.condLBarsBack = permVal % _genMaxBar;
		permVal = permVal / _genMaxBar;
		cond.condRBarItem = permVal % 4;
		permVal = permVal / 4;
		cond.condRBarsBack = permVal % _genMaxBar;
		//  Zero only when both sides are identical
		if (cond.condLBarItem != cond.condRBarItem)
			return 1;
		if (cond.condLBarsBack != cond.condRBarsBack)
			return 2;
		// Zero marks a condition comparing a value with itself, which runCmdPerm skips.
		return 0;
	}//setCondPerm

	private int checkBarCond(MKC_BTCond cond, MKC_BTBarMgr data, int idxBar, int verboseLevel)
	{
		BarCore bar = data.getBar(idxBar);
		// Bars without enough history for the deepest lookback are rejected before any getBar
		// call.
		if (bar._barNbr < cond.getMaxBarsBack())
		{
			if (verboseLevel > 0)
				_strResponse = "Only " + bar._barNbr + " Bars available - need " + cond.getMaxBarsBack() + " Bars";
			return -1;
		}//if
		//  Check Condition
		BarCore barL = data.getBar(idxBar - cond.condLBarsBack);
		if (barL == null)
		{
			if (verboseLevel > 0)
				_strResponse = "Condition failed: No Left Data";
			return -3;
		}//if
		double fValL = MKC_BTCond.getBarValue(barL, cond.condLBarItem);
		BarCore barR = data.getBar(idxBar - cond.condRBarsBack);
		if (barR == null)
		{
			if (verboseLevel > 0)
				_strResponse = "Condition failed: No Right Data";
			return -4;
		}//if
		double fValR = MKC_BTCond.getBarValue(barR, cond.condRBarItem);
		// Only a strictly greater left value matches; equal values fail with -2.
		if (fValL <= fValR)
		{
			if (verboseLevel > 0)
				_strResponse = "Condition failed: " + cond;
			return -2;
		}//if
		return 0;
	}//checkBarCond

	public static int runEUR()
	{
		return runEUR("C:/Database/BTAll");
	}//runEUR

	public static int runEUR(String strHome)
	{
		MKC_BTMgr bt = new MKC_BTMgr();
		bt._log = new UtilLog(strHome, "BTAll");
		int ret = bt.setDBHome(strHome);
		if (ret >= 0)
			ret = bt.loadData("EUR5");
		if (ret >= 0)
		{
			bt._percentTarget = 1.0;
			bt._percentStop = 1.0;
			// Gives 4*10*(4*10) = 1600 permutations once calcGenPerm runs.
			bt._genMaxBar = 10;		
			bt.calcGenPerm();
			// Verbose level 2 logs each condition and every matching bar.
			ret = bt.runCmdPerm(2);
		}//if
		bt.addLog("runEUR: " + ret + " " + bt.getResponse());
		return ret;
	}//runEUR

	private void calcGenPerm()
	{
		// Equals 16 times _genMaxBar squared, which covers every digit combination setCondPerm
		// decodes.
		_genMaxPerm = 4 * _genMaxBar * (4 * _genMaxBar);
	}//calcGenPerm

	public static void main(String[] args)
	{
		System.out.println("Testing runEUR");
		int ret = (args.length > 0) ? MKC_BTMgr.runEUR(args[0]) : MKC_BTMgr.runEUR();
		// A negative result from any step becomes exit status 1.
		if (ret < 0)
			System.exit(1);
	}//main

	public MKC_BTBarMgr findData(String strSym)
	{
		int maxDB = getNumSym();
		for (int idxDB = 0; idxDB < maxDB; idxDB++)
		{
			MKC_BTBarMgr data = getDB(idxDB);
			// Case-insensitive; the first manager in list order wins.
			if (data._strSym.equalsIgnoreCase(strSym))
				return data;
		}//for idxDB
		return null;
	}//findData

	public int addBar(String strSym, BarCore newBar)
	{
		MKC_BTBarMgr barMgr = null;
		//  Check if Last BarMgr is correct
		if (_lastBarMgr != null)
		{
			// Consecutive bars for the same symbol reuse the cached manager and skip the linear
			// search.
			if (strSym.equalsIgnoreCase(_lastBarMgr.getSym()))
				barMgr = _lastBarMgr;			
		}//if
		//  Locate BarMgr
		if (barMgr == null)
		{
			barMgr = findData(strSym);
			if (barMgr == null)
			{
				// An unknown symbol gets a new empty manager appended to _arrSym.
				barMgr = new MKC_BTBarMgr();
				barMgr._strSym = strSym;
				_arrSym.add(barMgr);				
			}//if
			_lastBarMgr = barMgr;
		}//if
		if (barMgr == null)
			return -1;
		barMgr.addBar(newBar);
		// Returns the symbol's bar count after the append.
		return barMgr.getNumBars();
	}//addBar
}//MKC_BTMgr
