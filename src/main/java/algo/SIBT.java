/*
 * Backtests long signals from a signal list against one-minute intraday bars, processing one
 * signal per permutation. algo_runStart fills _mapIntra with an intraday track for each signal
 * symbol. Symbols without stored data are built from the exchange's intraday CSV folder.
 * algo_permStart loads four parameters into fields, so it must run before algo_nextBar uses them.
 * algo_nextBar opens a setup, sets percent-based target and stop, may raise the target to the day
 * low plus a multiple of the prior daily ATR, and walks bars until the setup fills or the day-exit
 * time passes. addResult then appends signal fields, prices and day statistics to the newest
 * position, and algo_permEnd writes all positions to a CSV file.
 */
package algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTPos;
import pelvino.BTTrdSetup;
import pelvino.BarCore;
import pelvino.UtilDateTime;
import pelvino.UtilFile;
import pelvino.UtilMisc;
import pelvino.UtilString;

/**
 * BTMgr calls these observer methods. The fields keep the track caches for the whole run and the
 * parameter values for the current permutation.
 */
public class SIBT implements BTMgr.BTMgrObserver {
	// ------------------------------------------------------------------
	// run the system enginer for the portfolio of names
	// ------------------------------------------------------------------

	public static final String DB_HOME 		= "C:/Database/IMES/Data";
	public static final String	BTDEF_DFLT	= "C:/Database/IMES/BT_Signal1.txt";
	public static final String EOD_HOME		= "C:/Users/TraderUser/Documents/EODData/DataClient/ASCII/";
	
	/**
	 * loadPar looks these names up through _mgr.findPar; if any one is missing, algo_permStart
	 * returns -2.
	 */
	private static final String PAR_NAME_ATRFACTOR = "ATRFactor";
	private static final String PAR_NAME_TAR_PERCENT="TargetPercent";
	private static final String PAR_NAME_STOP_PERCENT="StopPercent";
	private static final String PAR_NAME_DAYEXIT	= "DayExitTime";
	
	/**
	 * Field positions in a signal CSV line. Lines with fewer than five fields are skipped, so
	 * index 4 exists wherever these are read.
	 */
	public static final int CSV_IDX_DATE = 0;
	public static final int CSV_IDX_TIME = 1;
	public static final int CSV_IDX_SYM 	= 3;
	public static final int CSV_IDX_EX 	= 4;
	
	/**
	 * Intraday tracks keyed by trimmed, upper-cased symbol. preLoadData fills this map and
	 * algo_nextBar reads it; a signal whose symbol has no entry fails.
	 */
	private Map<String, BMDataTrack> _mapIntra = new HashMap<String, BMDataTrack> ();
	/**
	 * Daily ATR tracks, filled on a symbol's first signal and only when loading returns bars, so a
	 * failed load is tried again on that symbol's next signal.
	 */
	private Map<String, BMDataTrack> _mapDaily = new HashMap<String, BMDataTrack> ();
	
	public static final String 	SYM_EXT 	= "csv";
		
	private BTMgr _mgr; 
	/**
	 * Limits syncAllIntraData to one call per instance even if preLoadData runs again.
	 */
	private boolean _bDoneIntraSync = false;
	private double	_parATRFactor 	= 1;
	private double	_parTarPercent = 1;
	private double _parStopPercent 		= 1;
	/**
	 * Compared against bar time in HHMMSS form. loadPar overwrites it with the parameter times
	 * 100, so 1550 becomes 155000.
	 */
	private int _parDayExit 				= 1540;
	
	@Override
	public int algo_runStart(BTMgr mgr) {
		_mgr = mgr;
		if (preLoadData() < 0) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * Returns how many symbols were rebuilt from the EOD folders. The first pass loads each signal
	 * symbol's stored track and queues symbols with no data as "SYM,EX". The second pass scans
	 * each queued exchange's top-level .csv files for that symbol's rows, then saves the built
	 * track and caches it.
	 */
	private int preLoadData()
	{
		
		if (!_bDoneIntraSync) {
			_bDoneIntraSync = true;
			_mgr.getDataMgr().syncAllIntraData(SIBT.EOD_HOME, 1);
		}
		
		int ret = 0;
		int nBarInterval = 1;			// extract 1Minute
		UtilFile utilSig = _mgr.getSignalList();
		int maxSig = utilSig.getNumFileLine();
		List<String> arrSymNeed = new ArrayList<String>();
		for (int idx=0; idx < maxSig; idx++) {
			String strSignal = utilSig.getFileLine(idx);
			
			List<String>	arrCSV 	= new ArrayList<String>();
			// Signal lines with fewer than five fields are skipped here and again in algo_nextBar.
			if (UtilString.LoadCSVFields(strSignal, arrCSV) < 5) { continue; };

			String strSymSig = arrCSV.get(CSV_IDX_SYM).trim().toUpperCase();						// sym/security identifier
			
			BMDataTrack track = _mapIntra.get(strSymSig);
			if (track == null) {
				BMDataTrack trackNew = new BMDataTrack(strSymSig,1,1, _mgr.getDataMgr());					// 1Minute
				int maxLoad = trackNew.loadData();
				if (maxLoad > 0) {
					if (track == null) {
						_mapIntra.put(strSymSig, trackNew);
					}
					_mgr.addLog("Cache " + trackNew.getResponse());
				} else {
					String strEx = arrCSV.get(CSV_IDX_EX).trim().toUpperCase();				// exchange
					String strID = strSymSig + "," + strEx;									// create an identifier
					
					// A symbol that appears in many signals is queued, and so extracted, only
					// once.
					if (UtilString.findLine(arrSymNeed, strID) < 0) {
						arrSymNeed.add(strID);
					}
				}
			}
		}
		
		// ------------------------------------------------------------------
		// Any Symbol Files we need to extract from EODData Folders??
		// ------------------------------------------------------------------
		
		int maxNeed = arrSymNeed.size();
		// Extracted prices are rounded to 0.01 steps through UtilMisc.roundIncrement.
		double fIncr 			=.01;
		if (arrSymNeed.size() > 0) {
			_mgr.addLog("Extracting " + nBarInterval + "Minute Data for: " + arrSymNeed);
		}
		
		for (int idxNeed=0; idxNeed< maxNeed; idxNeed++) {
			String strID = arrSymNeed.get(idxNeed);
			
			List<String>	arrCSV 	= new ArrayList<String>();
			if (UtilString.LoadCSVFields(strID, arrCSV) < 2) { continue; };
			String strSymSig = arrCSV.get(0);
			BMDataTrack track = _mapIntra.get(strSymSig);
			if (track == null) {
				String strEx = arrCSV.get(1);				// exchange
				
				// find all .csv files in the exchange's intraday folder
	    		String strFnDir = _mgr.getDataMgr().getEODIntraFolder(strEx, nBarInterval);			// go from EOD Data
	    			    		
	    		BMDataTrack trackNew = new BMDataTrack(strSymSig,1,1, _mgr.getDataMgr());
	    		
	    		UtilFile util = new UtilFile();
	    		List<String> arrFiles = new ArrayList<String>();
	    		util.setDescend(false);		// only use top level, not Subdirs
	    		int maxDir = util.expandFolderByExtension(strFnDir, arrFiles, SYM_EXT);
	    		for (int idxFile=0; idxFile < maxDir; idxFile++) {
	    			String strFn = arrFiles.get(idxFile);
					UtilFile utilDay = new UtilFile();
					int maxBar = utilDay.cacheTextFile(strFn);	
					// Files with fewer than 10 lines are skipped.
					if (maxBar < 10) { continue;}
					_mgr.addLog("Scanning " + maxBar + " Bars for Sym=" + strSymSig + " File + " + strFn);
					for (int idxBar=0; idxBar < maxBar; idxBar++) {
						String strBarNext = utilDay.getFileLine(idxBar);
						
						List<String>	arrBar 	= new ArrayList<String>();
						// A bar row is read as symbol, date-time, open, high, low, close and
						// volume at positions 0 to 6.
						if (UtilString.LoadCSVFields(strBarNext, arrCSV) < 7) { continue; };
						String strSymBar = arrCSV.get(0).trim().toUpperCase();
						if (!strSymBar.equalsIgnoreCase(strSymSig)) {continue;}				// look for symbol we need
						
						String strDT = arrCSV.get(1);
						// The date-time field is split on spaces: fields 1 to 3 form a
						// day-month-year date and field 4 is the time. Rows whose result is not
						// valid are dropped.
						String strDate = UtilString.getDelimitedFieldsAlways(strDT, " ", 1, 3);
						String strTime = UtilString.getDelimitedFieldsAlways(strDT, " ", 4, 4);
						UtilDateTime dt = new UtilDateTime();
						dt.setDateDMY(strDate);
						dt.setTime(strTime);
						if (!dt.isValid()) {
							continue;			// Date/Time
						}
						double fO = UtilMisc.getDoubleAlways(arrCSV.get(2));
						// Rows with any non-positive price or negative volume are dropped; zero
						// volume is kept.
						if (fO <= 0) { continue;}
						double fH = UtilMisc.getDoubleAlways(arrCSV.get(3));
						if (fH <= 0) { continue;}
						double fL = UtilMisc.getDoubleAlways(arrCSV.get(4));
						if (fL <= 0) { continue;}
						double fC = UtilMisc.getDoubleAlways(arrCSV.get(5));
						if (fC <= 0) { continue;}
						double fV = UtilMisc.getDoubleAlways(arrCSV.get(6));
						if (fV < 0) { continue;}
						
						BMBar bar = new BMBar();
						
						bar._bar._barDate = dt;
						bar._bar._barOpen = UtilMisc.roundIncrement(fO, fIncr);
						bar._bar._barHigh= UtilMisc.roundIncrement(fH, fIncr);
						bar._bar._barLow 	= UtilMisc.roundIncrement(fL, fIncr);
						bar._bar._barClose= UtilMisc.roundIncrement(fC, fIncr);
						bar._bar._barVolume= fV;
						trackNew.addBarCheck(bar);
					}
	    		}
    			// Saves once per symbol after every file is scanned, then caches the track so
    			// algo_nextBar can find it.
    			trackNew.saveBars(false);
				_mgr.addLog("Saved: " + trackNew.getResponse());
				BMDataTrack trackMap = _mapIntra.get(strSymSig);
				if (trackMap  == null) {
					_mapIntra.put(strSymSig, trackNew);
				}
				ret++;
			}
		}
		
		return ret;
	}
	
	/**
	 * Appends a result row to the newest position. arrVal comes from algo_nextBar: [0] start bar
	 * index, [1] ATR average, [2] target. With fewer than three entries, which happens when no ATR
	 * was found, it returns -3. Negative returns from -3 onward leave the row partly written.
	 */
	private int addResult(BTPerm perm, List<String> arrCSV, List<Double> arrVal)
	{
		int maxPos = perm.getNumPos();
		BTPos pos = perm.getPos(maxPos-1);
		if (pos == null) { return -1;}
		if (arrCSV.size() < 5) { return -2;};

		// Signal Date,	Signal Time,		Rule,	Side,	Sym,		Entry,	Target 1,		Stop,	Filled, ATR Calc
		pos.addPosTxt(arrCSV.get(CSV_IDX_DATE));
		pos.addPosTxt(arrCSV.get(CSV_IDX_TIME));
		pos.addPosTxt(arrCSV.get(2));
		pos.addPosTxt(arrCSV.get(3));
		pos.addPosTxt(arrCSV.get(CSV_IDX_EX));
		pos.addPosTxt(BarCore.getPrc(pos._priceEntry));
		pos.addPosTxt(BarCore.getPrc(arrVal.get(0)));
		pos.addPosTxt(arrVal.size() > 1 ? BarCore.getPrc(arrVal.get(1)) : "");
		pos.addPosTxt("");										// Target Hit
		
		// -----------------------------------------------
		// 1,2 , 3,4,5,6 Days...
		// -----------------------------------------------
		
		if(arrVal.size() < 3) { return -3;}
		int nLastDate=-1;
		double fDayLow=0, fDayHigh=0;
		int nBarAgeHigh=0;
		int nCntDays=0;
		int nBarAge = 0;
		// The scan starts at the signal bar of the main track, which algo_nextBar set to this
		// symbol's intraday track.
		int idxStart = (int) arrVal.get(0).doubleValue();
		BMDataTrack track = _mgr.getTrackMain();
		int max = track.getNumBar();
		for (int idx=idxStart; idx < max; idx++) {
			BMBar bar = track.getBar(idx);
			if (bar == null) { continue; }
			nBarAge = idx - idxStart;
			int nBarDate = bar._bar._barDate.getYYYYMMDD();
			int nBarTime = bar._bar._barDate.getHHMMSS();
			// Only bars inside 93000 to 155000, as UtilMisc.Range judges the bounds, update the
			// day's low and high. The <= keeps the age of the latest bar that ties the high.
			if (UtilMisc.Range(nBarTime, 93000, 155000)) {
				if (fDayLow==0) { fDayLow = bar._bar._barLow;}
				if (fDayLow > bar._bar._barLow) { fDayLow = bar._bar._barLow;} 
				
				if (fDayHigh==0) { fDayHigh = bar._bar._barHigh;}
				if (fDayHigh <= bar._bar._barHigh) { 
					fDayHigh = bar._bar._barHigh;
					nBarAgeHigh = nBarAge;
				} 
			}
			// The first bar at or after 155000 on a new date closes that day. Day one appends
			// high, high age, low and that bar's low (indices 3 to 6). Day two appends high, low
			// and last low (7 to 9). Day six appends its last low (10) and stops, while days three
			// to five only reset. Example: [120, 1.2, 51.2] grows to 7, then 10, then 11 entries.
			if (nBarTime >= 155000) {
				if (nLastDate != nBarDate) {
					nLastDate = nBarDate;	
					nCntDays++;
					if (nCntDays ==1) {
						arrVal.add(fDayHigh);
						arrVal.add((double) nBarAgeHigh);
						arrVal.add(fDayLow);
						arrVal.add(bar._bar._barLow);	// last price daily
					}
					if (nCntDays ==2) {
						arrVal.add(fDayHigh);	
						arrVal.add(fDayLow);		
						arrVal.add(bar._bar._barLow);	// last price daily
					}
					if (nCntDays == 6) {			// look at the next 5 days
						arrVal.add(bar._bar._barLow);	// last price daily
						break;
					}
					fDayLow=0;		// reset for next day
					fDayHigh=0;
				}
			}
		}
		
		// If the track holds fewer than six closed days, arrVal stays short and the row ends after
		// its first nine columns.
		if(arrVal.size() < 11) { return -4;}

		pos.addPosTxt(BarCore.getPrc(arrVal.get(3)));		// 1st Day HIGH
		// The bar age of the first day's high is the one numeric column, added through addPosVal.
		pos.addPosVal(arrVal.get(4).intValue());			// age of 1st Day HIGH bar
		pos.addPosTxt("");									// Days for HIGH
														
		pos.addPosTxt(BarCore.getPrc(arrVal.get(5)));		// 1st Day LOW
		pos.addPosTxt("");									// Higher High Days
		pos.addPosTxt(BarCore.getPrc(arrVal.get(6)));		// 1st Day last price
		pos.addPosTxt("");									// Lower Low days
		pos.addPosTxt(BarCore.getPrc(arrVal.get(7)));		// 2nd Day HIGH
		pos.addPosTxt("");									// Below Exit Days
		pos.addPosTxt(BarCore.getPrc(arrVal.get(8)));		// 2nd Day LOW
		pos.addPosTxt("");									// Below Exit Days
		pos.addPosTxt(BarCore.getPrc(arrVal.get(9)));		// 2nd Day last price
		pos.addPosTxt("");									// Below Exit Days
		pos.addPosTxt(BarCore.getPrc(arrVal.get(10)));		// 6th Day last price
		pos.addPosTxt("");									// Below Exit Days
		
		pos.addPosTxt(BarCore.getPrc(pos._priceExit));		// exit price
		pos.addPosTxt(pos._posDT1.getTxt(7));		// date and time of EXIT

		return 0;
	}
	
	@Override
	public int algo_nextBar(BMBar bar) {
		BTPerm perm = _mgr.getCurrPerm();
		String strSignal = _mgr.getCurrSignalData();
		if (_mgr.getDiag()) {
			_mgr.addLog("Processing Signal: " + strSignal);
		}
		
		List<String>	arrCSV 	= new ArrayList<String>();
		if (UtilString.LoadCSVFields(strSignal, arrCSV) < 5) { return 0; }

		String strSym = arrCSV.get(CSV_IDX_SYM).trim().toUpperCase();
		
		BMDataTrack track = _mapIntra.get(strSym);
		if (track == null) {
			_mgr.setResponse("Intraday data is missing for: " + strSym);
			return -1;
		}
		
		List<Double> arrVal = new ArrayList<Double>();
		
		String strDate = arrCSV.get(CSV_IDX_DATE).trim();
		String strTime = arrCSV.get(CSV_IDX_TIME).trim();
		
		UtilDateTime dt = new UtilDateTime();
		dt.setDate(strDate);
		dt.setTime(strTime);
		
		int idxStart= track.findBarIdx(dt.getYYYYMMDD(), dt.getHHMMSS());

		if (idxStart < 0) {
			_mgr.setResponse("Could not find Signal Start Signal=" + strSignal + " Time=" + dt.getTxt(9) + " Track=" + track);
			return -1;
		}
		int max = track.getNumBar();
		boolean bFirstBar = true;
		double fPrcE = 0;
		double fTarATR = 0;
	
		// Must be set before addBarInfo and addResult run, because both read the main track.
		_mgr.setTrackMain(track);
		
		// arrVal[0] holds the signal bar index, which addResult uses as its scan start.
		arrVal.add((double) idxStart);
		// Starts one bar before the signal bar, so the setup opens on that earlier bar and the
		// signal bar is the first one processed.
		for (int idx=idxStart-1; idx < max; idx++) {
			bar = track.getBar(idx);
			if (bar == null) { continue; }
			int barAge = idx - idxStart;
			String strMsg = "";

			if (bFirstBar) {
				bFirstBar = false;

				int nDir =1;
				
				if (_mgr.getDiag()) {
					strMsg = "Signal: " + strSignal;
				}
				
				// Direction 1 opens every setup on the long side.
				BTTrdSetup setup = perm.addSetup(nDir, bar, strMsg);		// start Sequence on existing bar!!!!!!!!!!!!!!!
				
				String strATR="";
				BMDataTrack daily = _mapDaily.get(strSym);
				if (daily == null) {
					daily = new BMDataTrack(strSym, 2, 0, _mgr.getDataMgr());
					daily._bAddATR = true;		// bar values 0/1: true range, ATR average
					int maxLoad = daily.loadData();
					if (maxLoad > 0) {
						if (daily != null) {
							_mapDaily.put(strSym, daily);
							_mgr.addLog("Cache Daily data " + daily.getResponse());
						}
					} else {
						if (_mgr.getDiag()) {
							_mgr.addLog("Cache Daily failed " + daily.getResponse() + " Track=" + daily);
						}
					}
				}
				// Load ATR for Current Date
				if (daily != null) {
					// ATR comes from the daily bar before the signal date, so a date found at
					// index 0 has no prior bar and the ATR target is skipped.
					int idxDailyATR = daily.findBarIdx(dt);
					if (idxDailyATR > 0) {
						double fDayLow =0;
						// The day low covers the signal date's intraday bars from 93000 up to the
						// bar before the signal.
						int idxATR0 = track.findBarIdx(dt.getYYYYMMDD(), 0);
						for (int idxATR=idxATR0; idxATR < idxStart; idxATR++) {
							BMBar barLow = track.getBar(idxATR);
							if (barLow != null) {
								if (barLow._bar._barDate.getHHMMSS() >= 93000) {
									if (fDayLow==0) {  fDayLow =barLow._bar._barLow;}
									if(fDayLow > barLow._bar._barLow) {  fDayLow =barLow._bar._barLow;}
								}
							}
						}
						BMBar barDaily = daily.getBar(idxDailyATR-1);
						double fATRAvg = 0;
						
						if (barDaily != null) {
							fATRAvg = barDaily.getVal(1);		// Avg True Range
						}
						if (fDayLow > 0 && fATRAvg > 0) {
							// Example: day low 50.00, ATRFactor 1.5 and ATR 1.20 give a target of
							// 51.80.
							fTarATR = fDayLow + _parATRFactor*fATRAvg;
							arrVal.add(fATRAvg);
							setup.setBarCurr(bar);		// targets----------
							if (_mgr.getDiag()) {
								setup.addMsg("TargetATR=" + BarCore.getPrc(fTarATR) 
												   +" DayLow=" + BarCore.getPrc(fDayLow) 
												   + " ATRAvg=" + BarCore.getPrc(fATRAvg));
							}
						}
					}
				}
				
				// Distances are percents of the first bar's close: a close of 40.00 with
				// TargetPercent 2 gives 0.80, and with StopPercent 1 gives 0.40.
				double fTarDist = (bar._bar._barClose * _parTarPercent) / 100;
				double fStopDist = (bar._bar._barClose * _parStopPercent) / 100;
				
				setup.initEntry(bar, 0, fTarDist, fStopDist, 100, 0, strMsg);
				
				// info for the first bar
				addBarInfo(perm, bar, 0);
			} else {
				BTTrdSetup setup = perm.getSetup();
				
				// -----------------------------
				// subsequent bars....
				// -----------------------------
				
				setup.processBar(bar);
				
				// While setup.getBarAge() is 0, the ATR target is rounded to the track's tick size
				// and replaces the setup target only when it is higher. Either way, the target in
				// effect is appended to arrVal for addResult.
				if (fTarATR > 0) {
					if (setup.getBarAge() == 0) {
						fTarATR = UtilMisc.roundIncrement(fTarATR, track.getTickSize());
						if (setup.getExitMain()._fPrcT < fTarATR) {
							if (_mgr.getDiag()) {
								setup.setTarget(fTarATR,  "Adjusting to ATR Target");	// ability to move target!!!!!
							} else {
								setup.setTarget(fTarATR,  null);
							}
							arrVal.add(fTarATR);								// new ATR Price based TARGET
						} else {
							arrVal.add(setup.getExitMain()._fPrcT);				// UPDATED Target Price
						}
					}
				}
				
				// The entry price is captured the first time the setup reports one and feeds the
				// percent column.
				if (fPrcE <= 0) {
					if (setup.getPrcE() > 0) {
						fPrcE = setup.getPrcE();
					}
				}
					
				addBarInfo(perm, bar, fPrcE);
				// Once the setup reports all filled, the result row is written and the signal
				// ends.
				if (setup.isAllFilled()) {			// exit or Stop Loss 
					addResult(perm, arrCSV, arrVal);
					return 0;
				}
				
				// ---------------------------------------------
				// Force Exit at the Time of Day
				// ---------------------------------------------
				
				int nTime = bar._bar._barDate.getHHMMSS();
				// Bars at or after the day-exit time force the position closed and write the
				// result.
				if (nTime >= _parDayExit) {
					if (_mgr.getDiag()) {
						strMsg = "ExitTime " + _parDayExit + " reached BarTime=" + nTime;
					}
					setup.forceExit(strMsg);

					addResult(perm, arrCSV, arrVal);
					
					return 0;
				}
			}
		}
		
		return 0;
	}

	/**
	 * Records one value per bar under the "Percent" header: the change of close from entry. For
	 * example, entry 50 and close 50.50 give 1.0; the value is 0 before entry.
	 */
	private void addBarInfo(BTPerm perm, BMBar bar, double fPrcE)
	{
		double fPercent = 0;
		
		if (fPrcE > 0) {
			fPercent = 100 * (bar._bar._barClose - fPrcE) / fPrcE;
		}
		List<Double> arrVal = new ArrayList<Double>();
		arrVal.add(fPercent);
		perm.addBarInfo(_mgr.getTrackMain().getSym(), bar, arrVal);
	}
	
	@Override
	public int algo_permEnd(BTPerm perm) {
		int max = perm.getNumPos();
		List<String> arrCSV = new ArrayList<String>();
		for (int idx=0; idx < max; idx++) {
			BTPos pos = perm.getPos(idx);
			arrCSV.add(pos.getValCSV());
		}
    	UtilFile util = new UtilFile();
    	String strFn = _mgr.getRunDir() + "Perm" + String.format("%05d", perm.getSeq()) + "_Result.csv";
    	util.writeListToFile(arrCSV, strFn);
		return 0;
	}

	@Override
	public int algo_runDone() {
		return 0;
	}

	@Override
	public int algo_permStart(BTPerm perm) {
		// -----------------------------------------------------
		// Extract the Parameters
		// -----------------------------------------------------
		
		if (loadPar(PAR_NAME_ATRFACTOR) < 0) { return -2;}
		if (loadPar(PAR_NAME_TAR_PERCENT) < 0) { return -2;}
		if (loadPar(PAR_NAME_STOP_PERCENT) < 0) { return -2;}
		if (loadPar(PAR_NAME_DAYEXIT) < 0) { return -2;}
		
		_mgr.getCurrPerm().addInfoHdr("Percent");
		
		return 0;
	}

	/**
	 * Looks the name up in the manager and stores its current value in the matching field. Names
	 * match case-insensitively; a name that matches none is accepted with no effect.
	 */
	private int loadPar(String parName)
	{
		BTPar par = null;
		if ((par = _mgr.findPar(parName)) == null) {
			_mgr.setResponse("Missing " + parName + " Parameter");
			return -1;
		}
		
		if (parName.equalsIgnoreCase(PAR_NAME_ATRFACTOR)) {
			_parATRFactor = par.getCurrValDouble();
		}
		if (parName.equalsIgnoreCase(PAR_NAME_TAR_PERCENT)) {
			_parTarPercent = par.getCurrValDouble();
		}
		if (parName.equalsIgnoreCase(PAR_NAME_STOP_PERCENT)) {
			_parStopPercent = par.getCurrValDouble();
		}
		
		if (parName.equalsIgnoreCase(PAR_NAME_DAYEXIT)) {
			_parDayExit = par.getCurrValInt() * 100;
		}
		return 0;
	}
}
