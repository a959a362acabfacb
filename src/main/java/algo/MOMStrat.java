/*
 * Runs an intraday long-only backtest strategy through the BTMgr observer callbacks. In
 * signal-list mode, algo_runStart loads the stock DB and preloads CSV signal lines (date, symbol,
 * prices, previous close). For each signal it caches one full track per symbol and copies that
 * date's bars into a per-signal track. A later algo_nextBar call with a null bar loads the main
 * track for the current signal and sets the date/time filter. Each real bar then feeds shared
 * premarket and day accumulators and is classified into a time-of-day stage. Stage transitions
 * open a GapAndGo entry or force out an unfilled one. algo_permStart loads parameters per perm;
 * algo_permEnd tags positions, or resets the daily fields when given null.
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
import pelvino.BTSignal;
import pelvino.BTTrdSetup;
import pelvino.BarCore;
import pelvino.UtilFile;
import pelvino.UtilMisc;
import pelvino.UtilString;

public class MOMStrat implements BTMgr.BTMgrObserver
   {
   public static final String DB_HOME = "C:/Database/MOM_TRD/Data";
   public static final String BTDEF_DFLT = "C:/Database/MOM_TRD/TradeDef.txt";
   public static final String TICK_SYM = "TICK-NYSE";
   private static final String PAR_NAME_STRAT = "Strat";
   private static final String PAR_NAME_TIME1 = "Time1";
   private static final String PAR_NAME_TIME2 = "Time2";
   private static final String PAR_NAME_TIME3 = "Time3";
   private static final String PAR_NAME_TIME4 = "Time4";
   private static final String PAR_NAME_TARGETPERCENT = "Target";
   private static final String PAR_NAME_MINOPEN_PERCENT = "MinOpenPercent";
   private static final String PAR_NAME_MINVOL = "MinVol";
   private static final String PAR_NAME_MAXSTOPERCENT = "MaxStopPercent";
   private static final String PAR_NAME_MAXENTRYWAIT = "MaxEntryWait";
   private static final String CONTEXT_NAME_SEQ = "*SignalSeq";
   private static final String CONTEXT_NAME_FLOAT = "*Float";
   /**
    * Bar times are HHMMSS integers, so premarket windows end at 09:29:59 and a bar stamped 93000
    * already counts as market time.
    */
   public static final int TIME_PREMKT_END = 92959;
   /**
    * _parStrat is compared only against this value; any other value still runs the accumulators
    * and stage tracking but never opens a setup.
    */
   public static final int STRAT_GAP_AND_GO = 1;
   public static final int STRAT_MOM = 2;
   /**
    * Column positions within a comma-separated signal line, read both in preLoad and in the
    * null-bar branch of algo_nextBar.
    */
   public static final int CSV_IDX_DATE = 0;
   public static final int CSV_IDX_SYM = 1;
   public static final int CSV_IDX_HIGHPER = 2;
   public static final int CSV_IDX_OPENPRC = 3;
   public static final int CSV_IDX_HIGHPRC = 4;
   public static final int CSV_IDX_VOLK = 5;
   public static final int CSV_IDX_YCLOSE = 6;
   /**
    * Slots in each BTSignal's value array; preLoad fills them and algo_permEnd reads the float
    * slot back.
    */
   public static final int SIGNAL_IDX_YCLOSE = 0;
   public static final int SIGNAL_IDX_FLOAT = 1;
   
   /**
    * Stage of the trading day, derived in algo_nextBar purely from the bar time against the
    * Time1..Time4 parameters.
    */
   public enum MOMStage
      {
      Unknown,
      Nite,
      PreMkt,
      Gap,
      Mom,
      Closed
      };

   /**
    * Full tracks keyed by upper-cased symbol, so several signals on the same symbol share one
    * loadData call during preLoad.
    */
   private Map<String, BMDataTrack> _mapTrack = new HashMap<String, BMDataTrack>();
   private BTMgr _mgr;
   /**
    * Compared with each bar's computed stage so that stage actions fire once per transition; reset
    * to Unknown by algo_permEnd(null).
    */
   private MOMStage _nStage = MOMStage.Unknown;
   /**
    * Daily accumulators where 0 means "not yet seen"; _preMktH/_preMktL cover Time1 to 09:29:59,
    * while _preMktAllH and _preVol cover everything before 09:29:59.
    */
   public double _preMktAllH; //For signal data record
   public double _preMktH;
   public double _preMktL;
   public double _preVol;
   public double _dayPrcHigh;
   public double _dayVol;
   
   /**
    * Defaults that loadPar overwrites at each perm start; times are HHMMSS, e.g. 91500 is
    * 09:15:00, and _parMinVol holds shares after scaling by 1000.
    */
   private int _parStrat = 0;
   private int _parTime1 = 91500;
   private int _parTime2 = 93000;
   private int _parTime3 = 93500;
   private int _parTime4 = 113000;
   private double _parTarPer = 3;
   private double _parMinOpenPercent = 3;
   private double _parMinVol = 50;
   private double _parMaxStopPercent = 1;
   private int _parMaxEntryWait = 5;
   
   /**
    * Walks every line of the manager's signal list, registers each new signal, and builds its
    * per-signal track from the cached symbol track; returns the manager's parameter count so
    * algo_runStart can test it for a negative value.
    */
   private int preLoad(BTMgr mgr)
      {
      int nCntErr = 0;
      int nCntOK = 0;
      // Caps the number of successfully loaded signals; a value of 0 would remove the cap because
      // of the maxLoad > 0 test below.
      int maxLoad = 20;
      // Earliest bar time kept in a signal track, 06:00:00; the latest is the Time4 value at the
      // moment preLoad runs.
      int nTimeMin = 60000;
      int nTimeMax = _parTime4;
      _mgr.getDataMgr()._bLetterDir = true;
      UtilFile util = _mgr.getSignalList();
      int maxSig = util.getNumFileLine();
      for (int idxSig=0; idxSig<maxSig; idxSig++)
         {
         mgr.setProgress(idxSig, maxSig);
         
         String strSignal = util.getFileLine(idxSig);
         String strPre = "Signal#" + (idxSig+1) + ": ";
         
         //log the signal for diagnostics
         if (_mgr.getDiag())
            _mgr.addLog(strPre + strSignal);
         
         //Add signal to mgr signal list
         BTSignal signal = mgr.findSignal(strSignal); //skip dupes
         // Only the first occurrence of an identical signal line is processed; findSignal
         // returning non-null skips it entirely.
         if (signal == null)
            {
            signal = _mgr.addSignal(strSignal);
            // The signal is already added to the manager here, so lines rejected below stay in its
            // list without a track.
            if (signal.getNumCSV() < 5)
               continue;
            int nDate = signal.getCSVInt(CSV_IDX_DATE);
            // Rejects dates that are not YYYYMMDD, including zero from an unparseable field.
            if (nDate < 19000101)
               continue;
            String strSym = signal.getCSV(CSV_IDX_SYM).trim().toUpperCase();
            signal.setSymX(strSym);
            double fPrevClose = UtilMisc.getDoubleAlways(signal.getCSV(CSV_IDX_YCLOSE));
            signal.setSignalVal(SIGNAL_IDX_YCLOSE, fPrevClose);
            
            //See if track for this signal has been loaded from another signal
            BMDataTrack track = _mapTrack.get(strSym);            
            // A failed load is counted as an error and not cached, so a later signal on the same
            // symbol tries the load again.
            if (track == null)
               {
               track = _mgr.getDataMgr().addTrack(strSym, 1, 1);
               int maxBar = track.loadData();
               if (maxBar < 1)
                  {
                  _mgr.setResponse(track.getResponse());
                  _mgr.addLog(strPre + "CacheError " + track.getResponse());
                  nCntErr++;
                  continue;
                  }
               _mapTrack.put(strSym, track);
               _mgr.addLog(strPre + track.getResponse());
               }
            
            //Add the cached data to signal track
            int idx0 = track.findBarIdx(nDate, 0);
            // A negative index means the cached track has no bar for the signal date.
            if (idx0 < 0)
               {
               nCntErr++;
               _mgr.addLog(strPre + "CacheError: did not find data for: " + strSignal);
               continue;
               }
            //Copy the bars of the signal date within the time range to the signal track
            BMDataTrack trackSignal = new BMDataTrack(track.getSym(), track.getBarType(), track.getBarInterval(), _mgr.getDataMgr());
            signal.setTrack(trackSignal);
            // Scans forward from the date's first bar: the first bar of a later date ends the
            // scan, times before 06:00:00 are skipped, and the first time past Time4 ends it (e.g.
            // Time4 113000 stops at 113001).
            for (int idxBar=idx0; idxBar<track.getNumBar(); idxBar++)
               {
               BMBar bar = track.getBar(idxBar);
               if (bar._bar._barDate.getYYYYMMDD() > nDate)
                  break; //next date - finished
               if (bar._bar._barDate.getYYYYMMDD() == nDate)
                  {
                  int nTimeBar = bar._bar._barDate.getHHMMSS();
                  
                  if (nTimeBar < nTimeMin)
                     continue;
                  if (nTimeBar > nTimeMax)
                     break;
                  signal.getTrack().addBarRange(bar);
                  }
               }
            // endLoad is called once after all bars are added, even if the time window left the
            // signal track empty.
            signal.getTrack().endLoad();
            
            //Add float from DB
            BMDataTrack trackDB = mgr.getDataMgr().findStockDB(signal.getTrack().getSym());
            // Symbols absent from the stock DB get a float of 0.
            double fFloat = trackDB != null ? trackDB.getFloat() : 0;
            signal.setSignalVal(SIGNAL_IDX_FLOAT, fFloat);
            _mgr.addLog(strPre + signal);
            
            //Added successfully
            nCntOK++;
            // Only successful loads count toward the cap; errors and skipped lines do not.
            if (maxLoad > 0 && nCntOK >= maxLoad)
               break;
            }
         }
      _mgr.addLog("Cache: Loaded " + nCntOK + " Signal data Tracks " + nCntErr + " Errors");
      return mgr.getNumPar();
      }

   /**
    * Signal-list mode returns -1 if the stock DB fails to load or -2 if preLoad fails; other modes
    * require the manager to already hold a main track.
    */
   @Override public int algo_runStart(BTMgr mgr)
      {
      _mgr = mgr;
      _mgr._strStratPrefix = "MOM: ";
      if (_mgr.getBTRunMode() == BTMgr.BTRunMode.BTSignalList)
         {
         if (mgr.getDataMgr().loadStockDB() < 0)
            return -1;
         if (preLoad(mgr) < 0)
            return -2;
         return mgr.getNumPar();
         }
         
      if (getTrackMain() == null)
         {
         mgr.setResponse("Main Track missing");
         return -1;
         }
      
      //Mark main track for close change updates
      getTrackMain()._bUpdateCloseChange = true;
      
      mgr.isLive();
      return mgr.getNumPar();
      }

   /**
    * A null bar in signal-list mode is a setup call that loads the main track for the current
    * signal; every other call processes one bar against the current perm.
    */
   @Override public int algo_nextBar(BMBar bar) 
      {
      List<String> arrSignal = new ArrayList<String>();
      
      //Preliminary check before starting strategy: SignalList base
      if (bar == null && _mgr.getBTRunMode() == BTMgr.BTRunMode.BTSignalList)
         {
         _mgr.getCurrPerm();
	      String strSignal = _mgr.getCurrSignalData();
	      if (_mgr.getDiag())
	         _mgr.addLog("Processing Signal: " + strSignal);
	      // Lines with fewer than 5 fields return 0 without setting a main track.
	      if (UtilString.LoadCSVFields(strSignal, arrSignal) < 5)
	         return 0;
			int nDate = UtilMisc.getIntAlways(arrSignal.get(CSV_IDX_DATE));
	      if (nDate < 19000101)
	         return 0;
	      String strSym = arrSignal.get(CSV_IDX_SYM).trim().toUpperCase();
	      
	      //Load the main track from cache
         _mgr.getDataMgr()._bLetterDir = true;
	      // Loads the symbol fresh from the data manager rather than reusing the _mapTrack cache
	      // built in preLoad.
	      BMDataTrack track = _mgr.getDataMgr().addTrack(strSym, 1, 1);
	      int maxBar = track.loadData();
	      if (maxBar < 1)
	         {
	         _mgr.setResponse(track.getResponse());
	         return -7; //bug or file missing
	         }
	      
	      //Filter to first bar of desired day and set context
	      _mgr.setFilterRange(nDate, _parTime1, _parTime4);
	      _mgr.setTrackMain(track);
	      return BTMgr.BT_SIGNAL_TRACKREADY; //main track was set
	      }
      
      //Perform strategy
      String strMsg = "";

      //Process intrabar
      BMBar barIntraBar = _mgr.getIntraBar();
      // In intra-bar mode only the existing setup is advanced; no accumulation or stage logic
      // runs, and IntraBarEnd is returned once every order has filled.
      if (_mgr.getIntraBarMode() && barIntraBar != null) //at BTIntra
         {
         //Log bar state, update indicators
         BTPerm perm = _mgr.getCurrPerm();
         perm.addBarInfo(getTrackMain().getSym(), barIntraBar, null);
         BTTrdSetup setup = _mgr.getCurrPerm().getSetup();
         if (setup == null)
            return 0;
         //Process bar for this perm - will fill trades if called for
         setup.processBar(barIntraBar);
         //If trade did fill, signal exit of intra-bar mode
         if (_mgr.getIntraBarMode() && setup.isAllFilled())
            return BTMgr.IntraBarEnd;
         return 0;
         }
      
      // The first bar of the track has no predecessor, so it returns 1 before any accumulation or
      // stage change.
      BMBar barPrev = getTrackMain().getBar(_mgr.getDataIdxCurr() - 1);
      if (barPrev == null)
         return 1;
      // Outside intra-bar mode an available intra bar replaces the passed bar for all logic below.
      if (barIntraBar != null) //have intrabar
         {
         barPrev = bar;
         bar = barIntraBar;
         }
         
      BTPerm perm = _mgr.getCurrPerm();
      BTTrdSetup setup = _mgr.getCurrPerm().getSetup();
      if (setup != null)
         if (barIntraBar != null) //have intrabar
            setup.setBarCurr(barIntraBar); //update ProcessBar() from now on
         else
            setup.setBarCurr(bar); //update ProcessBar() from now on
         
      //Accumulate premarket high/low and volume for this bar
      int nTime = bar._bar._barDate.getHHMMSS();
      // Seeds high and low from the first qualifying bar because 0 marks "unset", e.g. first bar
      // H=10.00 L=9.80, next L=9.75 lowers _preMktL to 9.75.
      if (UtilMisc.Range(nTime, _parTime1, TIME_PREMKT_END))
         {
         if (_preMktH == 0)
            _preMktH = bar._bar._barHigh;
         if (_preMktH < bar._bar._barHigh)
            _preMktH = bar._bar._barHigh;
         if (_preMktL == 0)
            _preMktL = bar._bar._barLow;
         if (_preMktL > bar._bar._barLow)
            _preMktL = bar._bar._barLow;
         }
      // Starts at time 0, so night bars also count toward _preVol and _preMktAllH.
      if (UtilMisc.Range(nTime, 0, TIME_PREMKT_END))
         {
         if (_preMktAllH == 0)
            _preMktAllH = bar._bar._barHigh;
         if (_preMktAllH < bar._bar._barHigh)
            _preMktAllH = bar._bar._barHigh;
            
         _preVol += bar._bar._barVolume;
         }
         
      //Determine processing stage for this bar time
      MOMStage nStage = _nStage;
      // Upper bounds are the next boundary minus 1 (Time2 93000 gives PreMkt through 92999); a bar
      // exactly at Time4 matches none of these tests and keeps the current stage.
      if (nTime < _parTime1)
         nStage = MOMStage.Nite;
      if (UtilMisc.Range(nTime, _parTime1, _parTime2 - 1))
         nStage = MOMStage.PreMkt;
      if (UtilMisc.Range(nTime, _parTime2, _parTime3 - 1))
         nStage = MOMStage.Gap;
      if (UtilMisc.Range(nTime, _parTime3, _parTime4 - 1))
         nStage = MOMStage.Mom;
      if (nTime > _parTime4)
         nStage = MOMStage.Closed;
      
      double tickSize = getTrackMain().getTickSize();
      // Actions run only on a transition, so each stage's logic fires at most once per day.
      if (nStage != _nStage)
         {
         if (_mgr.getDiag() && setup != null)
            setup.addMsg("Change Stage: " + _nStage + " -> " + nStage);
         _nStage = nStage;
         
         if (_parStrat == STRAT_GAP_AND_GO)
            {
            // No entry is created if no bar fell in the Time1..09:29:59 window, since _preMktH is
            // still 0.
            if (_nStage == MOMStage.Gap && _preMktH > 0)
               {
	            //Gap and go: Buy the break of the premarket high (with the preMktLow as the stop)
	            setup = perm.addSetup(1, bar, "GapAndGo");
	            // Example with tick 0.01, premarket high 10.00 and low 9.80: entry 10.01, target
	            // distance 0.30 at 3%, stop distance 0.22, stop percent about 2.2, rejected when
	            // MaxStopPercent is 1.
	            double fPrcE = _preMktH + tickSize;
	            double fTarDist  = _preMktH * _parTarPer / 100;
	            double fStopDist = (fPrcE - _preMktL) + tickSize;
	            double fStopPer = 100.0 * fStopDist / fPrcE; //always a +val
	            boolean bReject = false;
	            // A MaxStopPercent of 0 disables this check, just as a MinVol of 0 disables the
	            // volume check.
	            if (_parMaxStopPercent > 0)
	               {
	               //Reject if the stop percent reaches the maximum
	               if (fStopPer >= _parMaxStopPercent)
	                  {
	                  if (_mgr.getDiag())
	                     setup.addMsg("MOM Reject: Stop Too Large: " + 
	                        fStopPer + "% PreHigh=" + BarCore.getPrc(fPrcE) + " TarDist=" + BarCore.getPrc(fTarDist) + " StopPrc=" + BarCore.getPrc(_preMktL) + 
	                        " PreHigh=" + BarCore.getPrc(_preMktH) + " TrdAmt=" + _mgr.getTradeAmount());
	                  bReject = true;
	                  }
	               }
	            if (!bReject && _parMinVol > 0 && _preVol < _parMinVol)
	               {
	               if (_mgr.getDiag())
                     setup.addMsg("MOM Reject: PreVol too small: " + _preVol + " MinVol=" + _parMinVol);
	               bReject = true;
	               }
               
               // A rejected setup stays attached to the perm without initEntry, so the Mom-stage
               // check below can still force-exit it.
               if (!bReject)
                  {
		            int nSize = _mgr.getTradeShares(fPrcE);
		            
		            //Add initial info
						if (_mgr.getDiag())
						   strMsg = "EntryPrc=" + BarCore.getPrc(fPrcE) + " TarDist=" + BarCore.getPrc(fTarDist)  + " StopPrc=" + BarCore.getPrc(_preMktL) + "/" + fStopPer +
								"% Size=" + nSize + " PreHigh=" + BarCore.getPrc(_preMktH) + " TrdAmt=" + _mgr.getTradeAmount();
		            setup.initEntry(bar, -fPrcE, fTarDist, fStopDist, nSize, _parMaxEntryWait, strMsg);
                  } //if not rejected 
               } //if premktH > 0
            // Any setup not in a position when the Mom stage begins is closed with "NoGapFill".
            if (_nStage == MOMStage.Mom)
               {
               if (_mgr.getDiag() && setup != null)
                  setup.addMsg("MOM Start: Setup=" + setup);
               if (setup != null && !setup.isInPos()) //no fill during gap stage
                  setup.forceExit("NoGapFill");
               }
            }
         } //stage change
         
      //Accumulate day high and volume during gap and mom stages
      if (_nStage == MOMStage.Gap || _nStage == MOMStage.Mom)
	      {
	      if (_dayPrcHigh == 0)
	         _dayPrcHigh = bar._bar._barHigh;
	      if (_dayPrcHigh < bar._bar._barHigh)
	         _dayPrcHigh = bar._bar._barHigh;
	      _dayVol += bar._bar._barVolume;
	      }
         
      //Update indicators BEFORE processing bars (order entry might exit on same bar)
      List<Double> arrVal = new ArrayList<Double>();
      arrVal.add(_preMktH);
      arrVal.add(_preMktL);
      perm.addBarInfo(getTrackMain().getSym(), bar, arrVal);
      
      //Process bar for the current setup of this perm
      if (setup != null)
         setup.processBar(bar);
         
      return 0;
      }

   /**
    * With a perm, attaches signal context and returns 1 without resetting state; only a null perm
    * clears the daily accumulators.
    */
   @Override public int algo_permEnd(BTPerm perm)  
      {
      if (perm != null)
         {
         BTSignal signal = _mgr.getSignalCurr();
         if (signal != null)
            {
            //Add signal sequence number context
            BTPar par = _mgr.findPar(CONTEXT_NAME_SEQ);
	         if (par != null)
	            par.setCurrValInt(signal._signalSeq); //actual seq number
    
            //Add signal float context
            par = _mgr.findPar(CONTEXT_NAME_FLOAT);
            // Positions receive a float of 0 whenever the *Float parameter is absent, because the
            // signal value is read only inside that branch.
            double fFloat = 0;
	         if (par != null)
	            {
	            fFloat = signal.getSignalVal(SIGNAL_IDX_FLOAT);
	            par.setCurrValDouble(fFloat);
               }
            
            //add signal sequence to each position (for aggr post-processing analysis)
            int max = perm.getNumPos();
                  for (int idx=0; idx<max; idx++)
                     {
                     BTPos pos = perm.getPos(idx);
                     // The empty-value guard stops repeated permEnd calls from appending the
                     // sequence and float twice; they are always added in that order.
                     if (pos.getNumVal() < 1) //haven't already set
                        {
                        pos.addPosVal(signal._signalSeq);
                        pos.addPosVal(fFloat);
                        }
                     }
            }
         return 1;
         }
      
      //Reset daily values
      _nStage = MOMStage.Unknown;
      _dayVol = 0;
      _preVol = 0;
      _dayPrcHigh = 0;
      _preMktL = 0;
      _preMktH = 0;
      _preMktAllH = 0;
      
      return 0;
      }

   @Override public int algo_runDone()  
      {
      return 0;
      }

   /**
    * Every parameter is required; the first missing one makes this return -2 with loadPar's
    * response naming it.
    */
   @Override public int algo_permStart(BTPerm perm)  
      {
	   //Load all parameters
      if (loadPar(PAR_NAME_STRAT) < 0)
         return -2;
      if (loadPar(PAR_NAME_TIME1) < 0)
         return -2;
      if (loadPar(PAR_NAME_TIME2) < 0)
         return -2;
      if (loadPar(PAR_NAME_TIME3) < 0)
         return -2;
      if (loadPar(PAR_NAME_TIME4) < 0)
         return -2;
      if (loadPar(PAR_NAME_TARGETPERCENT) < 0)
         return -2;
      if (loadPar(PAR_NAME_MINOPEN_PERCENT) < 0)
         return -2;
      if (loadPar(PAR_NAME_MINVOL) < 0)
         return -2;
      if (loadPar(PAR_NAME_MAXSTOPERCENT) < 0)
         return -2;
      if (loadPar(PAR_NAME_MAXENTRYWAIT) < 0)
         return -2;
      
      //Header for custom bar info columns
      _mgr.getCurrPerm().addInfoHdr("PreHigh,PreLow,");
      return 0;
      }

   /**
    * Returns -1 and sets the response if the parameter is missing; names match case-insensitively,
    * and MinVol is scaled, e.g. 50 becomes 50000.
    */
   private int loadPar(String parName)
      {
      BTPar par = null;
      if ((par = _mgr.findPar(parName)) == null)
         {
         _mgr.setResponse("Missing " + parName + " Parameter");
         return -1;
         }
      if (parName.equalsIgnoreCase(PAR_NAME_STRAT))
         _parStrat = par.getCurrValInt();
      if (parName.equalsIgnoreCase(PAR_NAME_TIME1))
         _parTime1 = par.getCurrValInt();
      if (parName.equalsIgnoreCase(PAR_NAME_TIME2))
         _parTime2 = par.getCurrValInt();
      if (parName.equalsIgnoreCase(PAR_NAME_TIME3))
         _parTime3 = par.getCurrValInt();
      if (parName.equalsIgnoreCase(PAR_NAME_TIME4))
         _parTime4 = par.getCurrValInt();
      if (parName.equalsIgnoreCase(PAR_NAME_TARGETPERCENT))
         _parTarPer = par.getCurrValDouble();
      if (parName.equalsIgnoreCase(PAR_NAME_MINOPEN_PERCENT))
         _parMinOpenPercent = par.getCurrValDouble();
      if (parName.equalsIgnoreCase(PAR_NAME_MINVOL)) //in thousands
         _parMinVol = par.getCurrValDouble() * 1000;
      if (parName.equalsIgnoreCase(PAR_NAME_MAXSTOPERCENT))
         _parMaxStopPercent = par.getCurrValDouble();
      if (parName.equalsIgnoreCase(PAR_NAME_MAXENTRYWAIT))
         _parMaxEntryWait = par.getCurrValInt();
      return 0;
      }

   /**
    * The main track belongs to the manager; in signal-list mode it is replaced on each null-bar
    * call to algo_nextBar.
    */
   private BMDataTrack getTrackMain()
      {
      return _mgr.getTrackMain();
      }
   
   public int getDir()
      {
      return 1; //long
      }
   }
