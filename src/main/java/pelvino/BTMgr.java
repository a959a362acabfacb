package pelvino;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * BT Backtest management
 *
 */
public class BTMgr {
	public static final String HOME_DEFAULT = "C:/Database/BT";
	public static final String PERM_SUMMARY_CSV = "Perm.csv";
	public static final String EXPORT_BT_NAME = "BTWFMgr";
	public static final String RUN_DIR = "Run";
	
	public static final String CFG_NAME = "BT.ini";
	public static final String CFG_SECT = "Backtest";

	public static final String CFG_DEFFILE = "DefFile";
	public static final String CFG_RTH = "RTH";

	public static final String CFG_PAR_START = "[Parameters]";
	public static final String CFG_CONTEXT_START = "[Context]";

	public static final int WFO_MARK = 0xFEFF;
	/**
	 * Return codes from algo_nextBar that switch 1-minute intra-bar processing on and off.
	 */
	public static final int IntraBarStart = 101;
	public static final int IntraBarEnd = 102;

	public static final int MAX_SHARES = 100000;
	public static final int BT_TIME_MKT_MIN = 93000;
	public static final int BT_TIME_MKT_MAX = 155900;
	
	/**
	 * Same value as IntraBarStart; it is only read in signal-file mode.
	 */
	public static final int BT_SIGNAL_TRACKREADY = 101;
	public static final double BTC_SATOSHIINV = 100000000;

	public enum BTLiveStage {
		LiveStart,
		LiveHistoryRequest,
		LiveHistoryDone,
		LivePrepare,
		LiveActive,
		LiveAborted,
	}

	public interface BTMgrObserver {
		public int algo_runStart(BTMgr btMgr);
		public int algo_runDone();
		
		public int algo_permStart(BTPerm btPerm);
		public int algo_permEnd(BTPerm btPerm);

		public int algo_nextBar(BMBar bmBar);
	}

	public enum BTRunMode {
		BTBarRun,
		BTSignalList,
		BTLiveMode,
	}

	
	
	public enum LiveTrdMgrMode {
		LtmWaitEntry,
		LtmSentEntry,
		LtmEntryPart,
		LtmEntryAll,
		LtmBracket,
	}

	private List<BTPar> _arrPar = new ArrayList<BTPar>();
	private List<BTPerm> _arrPerm = new ArrayList<BTPerm>();
	private List<BMDataTrack> _arrTrack = new ArrayList<BMDataTrack>();
	private List<String> _arrExtraTrackSym = new ArrayList<String>();

	private List<BTSignal> _arrSignal = new ArrayList<BTSignal>();

	private BTMgrObserver _obs;
	private BMDataMgr _dataMgr;
	private BMDataTrack _trackMain;
	private BMDataTrack _trackIntraBar;  // Track Bars if Intra Day Bars
	private BTPerm _currPerm;

    private BTRunMode _btRunMode = BTRunMode.BTBarRun;	// Data Bar based using BTBarRun, or SignalList
	private String _btFnDef;
	private String _btFnSignal;       // Signal List, New Backtest Definition File Format to load the Signals in
	private String _btSym;
    private String _btTimeframe;
    private String _btBack;
    public String _strStratPrefix = "";

    private boolean _btIntraBarEnable = false;
    public boolean _bReplayHistory = true;     // replay History before going LiveMode
    public boolean _bKeepOpenPosition = false;  // keep an open Position when going Live Mode
	public boolean _bLetterDir = true;        // Create Storage dir2 in Letters
    
	private double _btTradeAmount = 10000;
	private double _btTickSize = 0.01;
	private double _btMultiplier = 1;
	private double _btProgresPercent = 0;

	private double _posComm = 0;	// Commission per position
	private int _btModuloPerm = 500;	// Print progress only every X Permutations
    /**
     * 99 marks an unknown bar type, the same value BMDataMgr.getBarType returns for an
     * unrecognised timeframe.
     */
    private int _btBarType = BMDataMgr.BARTYPE_UNKNOWN;
    private int _btBarInt = 0;
    private BTLiveStage _liveMode = BTLiveStage.LiveStart;		// real Time mode working, default to backtesting
    
    private int _liveTestStage = -1;		// LiveTest Stage
    private boolean _bLiveTestActive = false;
    
    /**
     * Set only by the FilterRange key when both dates are valid. Bar-run filtering depends on it.
     */
    private boolean _bFilterDate;
  	private UtilDateTime _filterDT0;
  	private UtilDateTime _filterDT1;
    private int _filterTimeMin;    // filter Time HHMMSS hour
    private int _filterTimeMax;    // filter Time HHMMSS hour
    
    private int _liveEmulateBars;		// 0 - none, > 0 number of emulated Bars
    private boolean _liveIntraBar = false;  // when running live, allow the Intra Bar processing
	private JProgressBar _progressBar;

    private int _nExportBTWF = 0;		// Export BackTest file for BTWFMgr, 0 - No, 1 = Ask, 2 = Always
    private String _exportFn;
    private UtilFile _exportEvt;
    private int _exportMaxPar;
    
    private UtilDateTime _btDT0 = new UtilDateTime();
    private UtilDateTime _btDT1 = new UtilDateTime();
    private UtilDateTime _runDT = new UtilDateTime();
    
    private String _strResponse = "";
    private String _strRunDir = "";
    
    private String _strSignalData = "";
    private BTSignal _signalCurr;
    
	private String _appTitle;
	private String _strStratName = "Strat";
	private String _strHome = HOME_DEFAULT;

	private UtilCfg _cfg;
	private UtilLog _log;
	private UtilLog _liveMgrLog;
	private UtilFile _signalList;

	public int _nValueColStart = -1;
	private int _dataIdx0 = 0;
	/**
	 * -1 means no end index, so the run goes to the last bar.
	 */
	private int _dataIdx1 = -1;
	private int _dataIdxCurr = -1;
	
	private int _intraBarIdx0 = -1;
	private BMBar _intraBarBar;
	
	private boolean _bDiag = false;           // Diagnostic only: Run only one iteration based on Defaults, save detailed results.
	private boolean _bSingleRun = false;
	private boolean _bIntraBar = false;  // process IntraBar Data
    private int _nPrec = 5;	// Precision for double conversions
 
	private boolean _bBlockNewTrades = false;	// block new Trades in Live Mode
    private boolean _bEntryLimitCanImprove = false; // Can we improve the Limit price during Bar intra bar processing ? 
    private boolean _bEntryShouldCross = true;	// Should we show a Warning if our Limit price did cross the market ?
    private boolean _bAllowExitInEntryBar = true;	// Allow to Exit in the same Bar as the Entry bar ? Default is OK, Exit also activated
    private boolean _bExitShouldCross = true;		// Should we show a Warning if our Exit price was triggered with a better market price ?
    private boolean _bTrailUseClose = false;      // Use Close of each Bar during intra bar trail processing ?
    
    private int _nMinStopDistTicks; // min number of ticks for Stop Distance
    private int _nMinTarDistTicks; // min number of ticks for Target Distance

    private LiveTrdMgrMode _ltmMode = LiveTrdMgrMode.LtmWaitEntry;
	private int _ltmDir; // direction we trade
	private int _ltmVolWant;			// directional Volume we should get right now
	private int _ltmVolLive;			// directional Volume Position LIVE in Account
	private BTTrdSetup _ltmLastSetup;	// the last trade Setup
	
	public String _testLiveMgr;
	public String _btOptionTradeSym;
	public boolean _btUseOption = false;
	public double _btOptionPercent = 0;		// Percentage the Option percent should go out of the Money
	public double _btOptionBidAsk = 50;		// Percentage of Bid-Ask spread where we check for targets. 100 = stocks
	public int _btOptionMaxWait = 0;		// maximum number of Bars to wait for the option
	
	/**
	 * Add a Integer Parameter
	 * @param strName
	 * @param valDflt
	 * @param valMin
	 * @param valMax
	 * @param valIncr
	 * @return -1 if invalid or Named exists, else number of total Parameters
	 */
	public int addParInt(String strName,int valDflt, int valMin, int valMax, int valIncr) {
		// Returns -1 for a duplicate name, -2 when min exceeds max, -3 for a negative increment,
		// else the new parameter count. An increment of 0 is accepted. A name starting with '*' is
		// a context parameter.
		BTPar par = findPar(strName);
		if(par != null) {
			_strResponse = "Duplicate Parameter Name="+strName;
			return(-1);
		}
		if(valMin > valMax){
			_strResponse = "Min Value bigger than Max: Min="+valMin+" Max="+valMax;
			return(-2);
		}
		if(valIncr < 0){
			_strResponse = "Increment Value invalid Incr="+valIncr;
			return(-3);
		}
		par = new BTPar();
		par._parName = strName;
		par._parValMin.setInteger(valMin);
		par._parValMax.setInteger(valMax);
		par._parValIncr.setInteger(valIncr);
		par._parValDflt.setInteger(valDflt);
		par.createVal();
		if(strName.indexOf("*") == 0) {
			par.setContext();
		}
		_arrPar.add(par);
		return(getNumPar());
	}

	public void setObserver(BTMgrObserver obs) {
		_obs = obs;
	}
	/**
	 * Add a Double Parameter
	 * @param strName
	 * @param valDflt
	 * @param valMin
	 * @param valMax
	 * @param valIncr
	 * @return -1 if invalid or Named invalid, else number of Parameters
	 */
	public int addParDouble(String strName,double valDflt, double valMin, double valMax, double valIncr) {
		BTPar par = findPar(strName);
		if(par != null) {
			_strResponse = "Duplicate Parameter Name="+strName;
			return(-1);
		}
		if(valMin > valMax){
			_strResponse = "Min Value bigger than Max: Min="+valMin+" Max="+valMax;
			return(-2);
		}
		if(valIncr < 0){
			_strResponse = "Increment Value invalid Incr="+valIncr;
			return(-3);
		}
		par = new BTPar();
		par._parName = strName;
		par._parValMin.setDouble(valMin);
		par._parValMax.setDouble(valMax);
		par._parValIncr.setDouble(valIncr);
		par._parValDflt.setDouble(valDflt);
		par.createVal();
		if(strName.indexOf("*") == 0) {
			par.setContext();
		}
		_arrPar.add(par);
		return(getNumPar());
	}
	
	public BTPar findPar(String strName) {
		int max = getNumPar();
		for(int idx = 0;idx < max;idx++) {
			BTPar par = getPar(idx);
			// Names match case-insensitively, so "Len" and "LEN" collide; the first match is
			// returned.
			if(par._parName.equalsIgnoreCase(strName)) {
				return(par);
			}
		}
		return(null);
	}

	private void importES(int nBarInterval) {
		// Loads a fixed file for the interval, zero-padded to four digits (60 gives "0060"), and
		// saves it as bars.
		BMDataTrack track = new BMDataTrack("ES",1,nBarInterval,_dataMgr);
		track.loadDataFrom("C:/Database/PBTS/Data/Save/@ES_Intra"+String.format("%04d",nBarInterval)+".txt");
		_dataMgr.addLog(track.getResponse());
		track.saveBars(false);
		_dataMgr.addLog(track.getResponse());		
	}
	private void importES() {
		importES(60);
		importES(30);
		importES(13);
		importES(5);
		importES(1);
	}
	/**
	 * Start: BTMgr <home> <definition file> <strategy class, e.g. algo.RSIStrat> [Single]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: BTMgr <home> <definition file> <strategy class> [Single]");
			System.exit(2);
		}
		System.exit(start(args) < 0 ? 1 : 0);
	}
	/**
	 * The start without the exit: runs args (home, definition, strategy class [Single]) and returns the result
	 */
	static int start(String[] args) throws Exception {
		String strStrat = args[2];
		BTMgrObserver algo = (BTMgrObserver) Class.forName(strStrat).getDeclaredConstructor().newInstance();
		BTMgr mgr = new BTMgr();
		mgr.initMgr(args[0], "BTMgr", strStrat.substring(strStrat.lastIndexOf('.') + 1));
		int ret = mgr.loadBTDef(args[1], false);
		if (ret >= 0) {
			mgr.setObserver(algo);
			if (args.length > 3 && args[3].equalsIgnoreCase("Single"))
				mgr.setSingleRun(true);
			ret = mgr.runBT();
		}
		System.out.println("Result=" + ret + " " + mgr.getResponse());
		System.out.println("RunDir=" + mgr.getRunDir());
		return(ret);
	}
	/**
	 * Run the Backtest
	 */
	public int runBT() {
		// Any exception becomes -1 with its message in the response, and the log area is restored
		// in every case.
		int ret = 0;
		JTextArea area = _log.getTextArea();
		try {
			ret = runBTRaw();
		} catch(Exception ex) {
			_strResponse = "Error occured: "+" Msg="+ex.getMessage()+" "+ex;
			ex.printStackTrace();
			ret = -1;
		}
		_log.setTextAreaLog(area);	// Restore logging to Area
		return(ret);
	}

	private int runBTRaw() {
		// resetRun must come first. It clears parameters, permutations, tracks and signals, and
		// creates the run directory that the loading and export steps below fill.
		this.resetRun();
		if(_obs == null) {
			_strResponse = "No Backtest API";
			return(-1);
		}
		// The definition with its parameters and tracks must be loaded before createPerms can
		// count permutations. algo_runStart then sees the loaded state.
		if(btLoadData() < 0) {
			return(-2);
		}
		if(createPerms() < 0) {
			return(-1);
		}
		if(_obs.algo_runStart(this) < 0) {
			_strResponse = "Preparation failed: "+_strResponse;
			return(-1);
		}		
		
		UtilMisc timer = new UtilMisc();
		timer.startTimer();
		int idx;
		int maxPerm = this.getNumPerm();

		long cntBar = 0;
		int cntPos = 0;

		// Start the Backtesting
		JTextArea area = _log.getTextArea();
		// Above 10000 permutations the text area is detached so per-permutation log lines do not
		// flood the GUI. runBT reattaches it in every case.
		if(maxPerm > 10000) {
			_log.setTextAreaLog(null);	// Stop logging to Area
		}


		int nModulo = 500;
		boolean bShowPerm = false;

		for(int idxPerm=0;idxPerm < maxPerm;idxPerm++){
			BTPerm perm = this.getPerm(idxPerm);		
			SetPerm(idxPerm); 
			_currPerm = perm;
			if(this.getSingleRun()){
				this.addLog("Single Run "+perm);
			}else{
				// Progress is logged only every _btModuloPerm permutations. The ShowPerm key keeps
				// that value at 1 or more, so the modulo never divides by zero.
				bShowPerm = (idxPerm % _btModuloPerm == 0);
				if(bShowPerm){
					this.addLog("Processing "+perm);
				}
			}
			if(_btRunMode == BTRunMode.BTSignalList){
				if(_signalList == null) {
					_strResponse = "Signal List missing!";
					return(-2);
				}
				perm._bShowSym = true;
				if(_obs.algo_permStart(perm) < 0){	// Call the interface
					return(-6);
				}
				boolean bSignalDirect = false;
				// There are two signal sources. Signals added through addSignal are iterated
				// directly; otherwise each line of the cached signal file is handed to the
				// observer in turn.
				int max = _signalList.getNumFileLine();
				if(this.getNumSignal() > 0) {
					max = this.getNumSignal();
					bSignalDirect = true;
				}
				boolean bExportHdr = false;
				int maxBar;
				BMBar bar;
				
				for(idx = 0;idx < max;idx++) {
					if(bSignalDirect) {
						// Direct Signal Implementation
						_signalCurr = this.getSignal(idx);
						maxBar = _signalCurr.getNumBar();
						if(_signalCurr.getNumBar() < 1) {
							continue;
						}
						_trackMain = _signalCurr.getTrack();
						// The definition copy and binary header are written once per run: on the
						// first permutation (sequence 1), at the first signal that has bars.
						if(!bExportHdr && _nExportBTWF > 0 && perm.getSeq() == 1) {
							bExportHdr = true;	// execute only once
							exportDefFile();
							exportBTHdr();
						}
						if(_bSingleRun){
							this.addLog("Signal#"+(idx+1)+" Sym="+_trackMain.getSym()+" "+maxBar+" Bars");
						}
						// algo_permEnd(null) before each signal's bars and algo_permEnd(perm)
						// after them bracket every signal. The permutation gets one more
						// algo_permEnd(perm) after all signals.
						_obs.algo_permEnd(null);	// Call the interface to prepare for the (possible) Export
						for(int idxBar=0;idxBar < maxBar;idxBar++) {
							cntBar++;
							_dataIdxCurr = idxBar;
							bar = _signalCurr.getBar(idxBar);
							if(bar == null) {
								continue;
							}
							// Here the date filter applies only when both filter dates exist. Bars
							// outside the range never reach the observer.
							if(_filterDT0 != null && _filterDT1 != null) {
								if(UtilDateTime.checkDateInRange(bar._bar._barDate, _filterDT0, _filterDT1) < 0){
									continue;
								}
							}
							int retBar = _obs.algo_nextBar(bar);
							if(retBar < 0) {
	  							return(-7);
							}
						}
						_obs.algo_permEnd(perm);	// Call the interface
  					}else {
						// Signal File Implementation
						_strSignalData = _signalList.getFileLine(idx);
						int retSig = _obs.algo_nextBar(null);
						if(retSig < 0) {
							return(-5);
						}
						// BT_SIGNAL_TRACKREADY has the same value 101 as IntraBarStart. In
						// signal-file mode it means the main track is ready, not an intra-bar
						// request.
						if(retSig == BT_SIGNAL_TRACKREADY && _trackMain != null) {
							maxBar = _trackMain.getNumBar();
							if(maxBar < 1) {
								this._strResponse = "SignalBT: Missing Bars for Track "+_trackMain;
								return(-6);
							}
							for(int idxBar=0;idxBar < maxBar;idxBar++){
								bar = _trackMain.getBar(idxBar);
								if(bar != null){
									_dataIdxCurr = idxBar;
									if(_filterDT0 != null && _filterDT1 != null) {
										if(UtilDateTime.checkDateInRange(bar._bar._barDate, _filterDT0, _filterDT1) < 0){
											continue;
										}
									}
									int retBar = _obs.algo_nextBar(bar);
									if(retBar < 0) {
			  							return(-7);
									}
								}
							}
						}
  					}
				}
			}

			/**
			 * Bar Data based Backtest.
			 * Going through each Bar and run the algo_nextBar so the interface knows about the time.
			 */
			if(_btRunMode == BTRunMode.BTBarRun){
				// The run covers _dataIdx0 up to, but excluding, max. _dataIdx1 stays -1 unless an
				// end date was found, and then the whole track up to its last bar is used.
				int max = _trackMain.getNumBar();
				if(_dataIdx1 > 0){
					max = _dataIdx1;
				}
				_dataIdxCurr = _dataIdx0;	// Set the Index
				if(_obs.algo_permStart(perm) < 0){	// Call the interface
					return(-6);
				}
				_exportMaxPar = getNumParVar();
				if(_nExportBTWF > 0 && perm.getSeq() == 1 && _exportMaxPar > 0) {
					exportDefFile();
					exportBTHdr();
				}
 				cntBar += (max - _dataIdx0);
				for(int idxBar=_dataIdx0;idxBar < max;idxBar++){
					_dataIdxCurr = idxBar;	// Set the Index
					BMBar bar = _trackMain.getBar(idxBar);
					BMBar barPrev = _trackMain.getBar(idxBar-1);
					int maxInd = _trackMain.getNumInd();
					_trackMain.resetBarVal(bar);	// include all enhanced Data Columns 2...n, but not the columns loaded through ValueStart
					BMInd ind;
					for(int idxInd=0;idxInd < maxInd;idxInd++){
						ind = _trackMain.getInd(idxInd);
						if(ind.calcInd(bar,barPrev) < 0){
							_strResponse = _trackMain.getResponse();
							return(-8);
						}
					}
					// Check for each Enhanced Data Track if we need to recalculate the Indicators
					int maxData = getNumTrack();
					for(int idxData=1;idxData < maxData;idxData++){	// start pos 1 to skip over the main track, we already have calculated the indicators on it
						BMDataTrack track = getTrack(idxData);
						int matchIdx = track.getMatchIdx();
						// matchBar may advance the track's match index. Comparing the index before
						// and after detects a new current bar, so this track's indicators are
						// recalculated once per new bar rather than once per main bar. This relies
						// on track 0 being the main track, as btLoadData sets it.
						BMBar barD = track.matchBar(bar._bar._barDate);
						if(matchIdx != track.getMatchIdx()) {	// did we match a new Bar ?
							// yes, recalculate the Indicator
							BMBar barPrevD = track.getBar(track.getMatchIdx()-1);
							if(barD != null) {
								track.resetBarVal(barD);	// drop the values of the previous permutation
							}
							maxInd = track.getNumInd();
							for(int idxInd=0;idxInd < maxInd;idxInd++){
								ind = track.getInd(idxInd);
								if(ind.calcInd(barD,barPrevD) < 0){
									_strResponse = track.getResponse();
									return(-8);
								}
							}
						}
					}
					// Bars outside the filter still get their indicators calculated above, so
					// indicator history stays continuous. Only the observer call is skipped.
					boolean bSkipBar = false;
					if(this._bFilterDate){
						bSkipBar = (UtilDateTime.checkDateInRange(bar._bar._barDate, _filterDT0, _filterDT1) < 0);
					}
					
					BTTrdSetup setup = perm.getSetup();
					// Live emulation replays the previous bar as two partial steps before the real
					// bar. The first step runs from its close to its low and the second to its
					// high (high first when bHighFirst is set). Any positive LiveBar setting is
					// forced to 2 steps.
					if(_liveEmulateBars > 0 && !bSkipBar && barPrev != null) {
						// iterate each of the bars with nextBar, just like if this would be live data
						boolean bHighFirst = false;
						_intraBarBar = new BMBar();
						_intraBarBar.copyBar(barPrev);
						_liveEmulateBars = 2;
						// Each step advances the time by a third of the bar length in seconds: a
						// 5-minute bar gives 5 * 60 / (2 + 1) = 100 seconds.
						int nSecIncr = _trackMain.getBarInterval() * 60 / (_liveEmulateBars+1);
						// The live indicator window spans the last 1000 bars up to the current
						// index. Near the start of the data idxMinBar is negative.
						_trackMain._idxMinBar = idxBar-1000;			// we need the Minimum Bars to be available to allow the Indicator to calc
						_trackMain._idxMaxBar = idxBar;			// we do not -know- the end Index, so we use the current Index. This could cause problems if the Indicator looks into the future !
						for(int idxIntra = 0;idxIntra < _liveEmulateBars;idxIntra++){
							_intraBarBar._bar._barDate.shiftTime(nSecIncr);
							if(idxIntra == 0) {
								_intraBarBar._bar._barNbr = barPrev._bar._barNbr + 1;
								_intraBarBar._bar._barOpen = barPrev._bar._barClose;
								if(bHighFirst) {
									_intraBarBar._bar._barHigh = barPrev._bar._barHigh;
									_intraBarBar._bar._barLow = barPrev._bar._barClose;
									_intraBarBar._bar._barClose = barPrev._bar._barHigh;
								}else {
									_intraBarBar._bar._barLow = barPrev._bar._barLow;
									_intraBarBar._bar._barHigh = barPrev._bar._barClose;
									_intraBarBar._bar._barClose = barPrev._bar._barLow;
								}
							}
							if(idxIntra == 1) {
								if(bHighFirst) {
									_intraBarBar._bar._barLow = barPrev._bar._barLow;
									_intraBarBar._bar._barClose = barPrev._bar._barLow;
								}else {
									_intraBarBar._bar._barHigh = barPrev._bar._barHigh;
									_intraBarBar._bar._barClose = barPrev._bar._barHigh;
								}
							}
							BMBar liveBar = _trackMain.getLiveBar();
							liveBar.copyBar(_intraBarBar);
							this._trackMain.recalcLiveIndicator("LiveEmulate");	
							_intraBarBar.copyBar(liveBar);
							if(setup != null) {
								setup.setBarCurr(_intraBarBar);
							}
							// The observer receives barPrev, the complete bar. The partial state
							// sits in the live bar and the setup, and getIntraBar() returns it
							// during this call.
							int retBar = _obs.algo_nextBar(barPrev);	// Algorithm nextBar with partial Bar. Remember: barPrev is the full Bar
							if(retBar < 0) {
	  							return(-7);
							}
						}
						// Cleared so that the setup below gets the full current bar.
						_intraBarBar = null;
					}
					// as we are running the LiveMode
					if(setup != null) {
						if(_intraBarBar != null) {
							setup.setBarCurr(_intraBarBar);
						}else {
							setup.setBarCurr(bar);
						}
					}
					int retBar = 0;
					if(!bSkipBar) {
						retBar = _obs.algo_nextBar(bar);	// Algorithm nextBar
					}
					if(retBar < 0) {
						return(-7);
					}
					
					// An observer returning IntraBarStart requests 1-minute processing of the
					// following bars. This is honoured only when the main interval is above 1 and
					// the 1-minute track loads. IntraBarEnd switches it off.
					if(_btIntraBarEnable){
						if(retBar == IntraBarStart && _trackMain.getBarInterval() > 1){
							// Intra Bar Processing requested. Load the Data if necessary
							if(!_bIntraBar && _trackIntraBar == null){
								// The 1-minute track is loaded on the first request and then kept
								// for later bars.
								_trackIntraBar = new BMDataTrack(_btSym,1,1,_dataMgr);	// Get the 1 Minute Bars
								if(_trackIntraBar.loadData() < 0){
									_strResponse = "IntraBar Data load Error: "+_trackIntraBar.getResponse();
									return(-9);
								}
								this.addLog("IntraBar load: "+_trackIntraBar.getResponse());
							}
							_bIntraBar = true;
						}
						if(retBar == IntraBarEnd){
							_bIntraBar = false;	// no more Intra Bar processing
						}
						_intraBarBar = null;
						if(_trackIntraBar == null){
							_bIntraBar = false;
						}
						if(_bIntraBar){
							// The sub-bars are the 1-minute bars after the main bar's timestamp. A
							// 5-minute bar feeds idx0+1 through idx0+4, four calls. Each call gets
							// the full main bar, while getIntraBar() returns the current 1-minute
							// bar.
							int idx0 = _trackIntraBar.findBarIdx(bar._bar._barDate);
							if(idx0 < 0){
								_strResponse = "IntraBar Data could not find Time: "+bar._bar._barDate.getTxt(9);
								return(-10);
							}
							_intraBarIdx0 = idx0;	// save
							int maxIntraBar = _trackMain.getBarInterval();
							for(int idxIntraBar=1;idxIntraBar < maxIntraBar;idxIntraBar++){
								int idxIntraBarUse = _intraBarIdx0 + idxIntraBar;
								_intraBarBar = _trackIntraBar.getBar(idxIntraBarUse);
								if(_intraBarBar == null){
									_strResponse = "IntraBar Data next Error: Idx="+idxIntraBar+" "+_trackIntraBar.getResponse();
									return(-11);
								}
								BMBar barIntra = new BMBar();	// a copy numbered as the main bar it lies in, as the entry's age counts main bars
								barIntra.copyBar(_intraBarBar);
								barIntra._bar._barNbr = bar._bar._barNbr + 1;
								_intraBarBar = barIntra;
								retBar = _obs.algo_nextBar(bar);
								if(retBar == IntraBarEnd){
									_bIntraBar = false;
									break;
								}
							}
							_intraBarBar = null;	// all done
						}
					}
				}
			}
			_obs.algo_permEnd(perm);	// Call the interface
			// calcStats, the position CSV and the export must run before resetPerm at the end of
			// the loop, which frees the permutation's memory.
			if(idxPerm == 0 && _bSingleRun) {
				perm.savePermBarsCSV();			// only Single Mode
			}
			perm.calcStats();
			perm.savePosCSV();
			if(_nExportBTWF > 0) {
				exportBTPerm(perm);
			}
			cntPos = perm.getNumPos();
			if(!this.getSingleRun()) {
				if(bShowPerm){
					this.addLog("Processed  "+perm);
				}
			}
			if(idxPerm == maxPerm-1) {
				this.addLog("Processed  "+perm);
			}
			perm.resetPerm();	// save Memory
		}
		_log.setTextAreaLog(area);	// Continue logging to Area
		_obs.algo_runDone();		// final action
		savePermCSV();	// save permutation information
		if(!_bSingleRun) {
			timer.endTimer(maxPerm,"Permutations");
			// Speed is in millions of bars per second: 50,000,000 bars in 10 s gives 5.000.
			double fBarPerSec = (double)cntBar / timer.getDurSec() / 1000000;
			double fBarM = (double)cntBar / 1000000;
			_strResponse = "Backtest completed: "+" Speed Mill Bars/Second="+String.format("%.3f",fBarPerSec)+", Processed "+String.format("%.2f",fBarM)+" Mill Bars, ElapsedTime="+timer.getDurTxt()+", "+timer.getResponse();
			this.addLog(_strResponse);
		}else {
			timer.endTimer(cntPos,"Position");
			_strResponse = "Single Run completed in "+timer.getDurTxt()+" "+timer.getResponse();
			this.addLog(_strResponse);
		}
		if(_nExportBTWF > 0) {
			exportBTDone();
		}
		return(0);
	}

	private void exportDefFile() {
		// Copies the definition file into the run directory under its own name and extension, next
		// to the run's results.
		String strName = UtilFile.extractFileNameAndExtension(_btFnDef);
		String strFnCopy = getRunDir()+strName;
		UtilFile util = new UtilFile();
		util.fileCopy(_btFnDef,strFnCopy,true);
	}
	
	private int exportBTDone() {
		// Returns 1 when no export file was opened, e.g. when the header was never written.
		if(_exportEvt == null) {
			return(1);	// ok, nothing happens
		}
		// done with all exports, save file, check if we should exec (import) the file
		_exportEvt.binaryCloseWrite();
		int nBy = _exportEvt.getBinaryBytesWritten();
		this.addLog("Exported Backtest to: "+_exportFn+" ("+_exportEvt.getBinaryBytesWritten()+" Bytes)");
		String strMsg = "Open Exported Backtest to: "+_exportFn+" ("+nBy+" Bytes)?";
		String strBT = "C:/BTWFMgr/BTWFmgr.exe";
		// The file is offered for opening only when the external program exists at this fixed path
		// and at least one byte was written.
		if(!UtilFile.isFileExisting(strBT)) {
			nBy = 0;		// do not try to open, EXPORT_BT_NAME not in the system
		}
		if(nBy < 1) {
			_exportEvt = null;
			return(0);
		}
		UtilMisc util = new UtilMisc();
		String strCmd = strBT+" "+_exportFn;	// Command: Execute Backtest Executable with the file for import
		util._bExeWait = false;
		// Export mode 1 runs the command only when the dialog returns 0. Mode 2 runs it without
		// asking.
		if(_nExportBTWF == 1 && UtilGUI.showMessage(strMsg,_appTitle,UtilGUI.MSG_TYPE_YESNO) == UtilGUI.MSG_RESPONSE_YES) {
			// we have Ask for the Execute
			util.execCmd(strCmd);
		}
		if(_nExportBTWF == 2) {	// Always execute
			util.execCmd(strCmd);
		}
		_exportEvt = null;
		return(0);
	}
	private int exportBTHdr() {
		// our first entry is the Header
		String strParList = this.GetPermTxt(2,false);
		// The .btwf1 header layout is fixed by position. It holds parameter names,
		// varying-parameter count, symbol, strategy, run time, commission, tick size, multiplier,
		// bar type and interval, then the bars numbered from 1 after "BARDATA". It uses the same
		// index range as the bar run.
		_exportMaxPar = getNumParVar();	// get the number of Parameters, which have more than one Value
		List<String> arrCSV = new ArrayList<String>();
		arrCSV.add(strParList);
		arrCSV.add(String.format("%d",_exportMaxPar));
		arrCSV.add(this.getTrackMain().getSym());
		arrCSV.add(this._strStratName);
		arrCSV.add(_runDT.getTxt(13));
		arrCSV.add("1");
		arrCSV.add(String.format("%.2f",this._posComm));
		arrCSV.add(String.format("%.5f",this.getTrackMain().getTickSize()));
		arrCSV.add(String.format("%.2f",this._btMultiplier));
		arrCSV.add("Version=3.1a");
		arrCSV.add(String.format("%d",this.getTrackMain().getBarType()));
		arrCSV.add(String.format("%d",this.getTrackMain().getBarInterval()));
		arrCSV.add("Filename");
		arrCSV.add(String.format("1,,4"));
		arrCSV.add("");
		arrCSV.add("BARDATA");
		int max = _trackMain.getNumBar();
		if(_dataIdx1 > 0){
			max = _dataIdx1;
		}
		int nCnt = 0;
		BMBar bar;
		for(int idxBar=_dataIdx0;idxBar < max;idxBar++){
			bar = _trackMain.getBar(idxBar);
			nCnt++;
			arrCSV.add(bar.getCsv(3)+","+nCnt);
		}
		UtilFile util = new UtilFile();
		String strFn = getRunDir()+EXPORT_BT_NAME+".btwf1";
		util.writeListToFile(arrCSV, strFn);
		
		// The binary .btwf2 file stays open for the whole run; exportBTPerm appends to it and
		// exportBTDone closes it.
		_exportEvt = new UtilFile();
		_exportFn = getRunDir()+EXPORT_BT_NAME+".btwf2";
		return(_exportEvt.binaryOpenWrite(_exportFn,false));
	}

	/**
	 * Counts parameters with at least two values. The header count and the per-record values both
	 * depend on it and must agree.
	 */
	private int getNumParVar() {
		int ret = 0;
		int nMaxPar = getNumPar();
		for(int iPar = 0;iPar < nMaxPar;iPar++){
			BTPar par = getPar(iPar);
			if(par.getNumVal() >= 2) {
				ret++;
			}
		}
		return(ret);
	}
	private int exportBTPerm(BTPerm perm) {
		if(_exportEvt == null) {
			return(-1);
		}
		BTPos pos;
		int maxPar,idxPar,idxVal,idx,maxPosVal;
		double fVal;
		BTPar par;
		int nCustID,nInpMax;
		int max = perm.getNumPos();
		for(idx = 0;idx < max;idx++) {
			pos = perm.getPos(idx);
			// Only closed positions are exported. Each becomes an entry record followed by an exit
			// record with the same layout, both starting with WFO_MARK.
			if(pos.isOpen()) {
				continue;	// skip open positions
			}
			nCustID = 1;
			// The id combines a constant with the entry time as HHMM. (1 + 13) * 7 = 98, so an
			// entry at 09:35:00 gives 98 + 935 = 1033.
			nCustID = (nCustID + 13) * 7 + pos._posDT0.getHHMMSS() / 100;	// Hack for the ID
			// Packs the varying-parameter count and the entry bar number: 3 parameters and entry
			// bar 250 give 3 + 100 * 250 = 25003.
			nInpMax = _exportMaxPar + 100 * pos._posBarEntry;
			maxPar = this.getNumPar();
			
			_exportEvt.writeShort(WFO_MARK);	// Entry record marker
			_exportEvt.writeDate(pos._posDT0);			// Date when Position open
			_exportEvt.writeInt(pos._posVol);			// Contracts 
			_exportEvt.writeFloat((float)pos._priceEntry);			// Entry Price
			_exportEvt.writeFloat(0);			// Exit Price
			_exportEvt.writeFloat((float)pos.getPL());			// P/L
			_exportEvt.writeFloat(1);			// pos Idx
			_exportEvt.writeFloat(0);			// Position Reason Idx
			_exportEvt.writeInt(nCustID);
			_exportEvt.writeFloat((float)pos._posComm);			// Commission
			_exportEvt.writeFloat(0);			// Exit Reason Idx
			_exportEvt.writeFloat(0);			// spare Entry
			_exportEvt.writeInt(nInpMax);				// maximum Input Value #
			// Only parameters with two or more values are written, in list order. This matches the
			// names and the count in the header.
			for(idxPar=0;idxPar < maxPar;idxPar++){
				par = this.getPar(idxPar);
				if(par.getNumVal() >= 2) {
					_exportEvt.writeFloat((float)par.getCurrValDouble());
				}
			}
			maxPosVal = pos.getNumVal();
			for(idxVal=0;idxVal < maxPosVal;idxVal++) {	// output any addition double Values
				fVal = pos.getValDouble(idxVal);
				_exportEvt.writeFloat((float)fVal);
			}
			// Export the Exit Data
			_exportEvt.writeShort(WFO_MARK);	// Exit record marker
			_exportEvt.writeDate(pos._posDT1);			// Date when Position closed
			_exportEvt.writeInt(pos._posVol);			// Contracts 
			_exportEvt.writeFloat(0);			// Entry Price
			_exportEvt.writeFloat((float)pos._priceExit);			// Exit Price
			_exportEvt.writeFloat((float)pos.getPL());			// P/L
			_exportEvt.writeFloat(2);			// pos Idx
			_exportEvt.writeFloat(0);			// Position Reason Idx
			_exportEvt.writeInt(nCustID);
			_exportEvt.writeFloat((float)pos._posComm);			// Commission
			_exportEvt.writeFloat(0);			// Exit Reason Idx
			_exportEvt.writeFloat(0);			// spare Entry
			_exportEvt.writeInt(nInpMax);				// maximum Input Value #
			for(idxPar=0;idxPar < maxPar;idxPar++){
				par = this.getPar(idxPar);
				if(par.getNumVal() >= 2) {
					_exportEvt.writeFloat((float)par.getCurrValDouble());
				}
			}
			for(idxVal=0;idxVal < maxPosVal;idxVal++) {	// output any addition double Values
				fVal = pos.getValDouble(idxVal);
				_exportEvt.writeFloat((float)fVal);
			}
		}
		return(0);
	}
	
	private void savePermCSV() {
		// save all Permutation Information
 		List<String> arrCSV = new ArrayList<String>();
		// Writes one header row from the first permutation, then one row per permutation. A single
		// run writes only the first; otherwise calcMaxPerm rows are read.
		int max = 1;
		BTPerm perm;
		if(!getSingleRun()) {
			max = this.calcMaxPerm();
		}
		for(int idx = 0;idx < max;idx++){
			perm = this.getPerm(idx);
			if(idx == 0) {
				arrCSV.add(perm.getCSV(0));
			}
	 		arrCSV.add(perm.getCSV(1));
		}
 		UtilFile util = new UtilFile();
 		String strFn = getRunDir()+PERM_SUMMARY_CSV;
 		util.writeListToFile(arrCSV, strFn);
	}

	private int btLoadData() {
		// Signal mode loads the signal file before the definition. Live mode loads nothing here.
		if(_btRunMode == BTRunMode.BTSignalList) {
			if(loadSignals(_btFnSignal) < 0) {
				return(-1);
			}
			this.addLog(_strResponse);
			if(loadBTDef(_btFnDef,true) < 0) {
				return(-1);
			}
			return(0);
		}
		if(_btRunMode != BTRunMode.BTBarRun) {
			return(0);
		}

		this.addLog("Running: "+_btFnDef);
		
		if(loadBTDef(_btFnDef,true) < 0){
			return(-1);
		}
		_trackMain = this.getTrack(0);
		if(_trackMain == null) {
			this.setResponse("Main Track missing");
			return(-2);
		}
		// Tick size and multiplier from the definition are pushed to the main track before any bar
		// is processed.
		_trackMain.setTickSize(_btTickSize);
		_trackMain.setMultiplier(_btMultiplier);
		int idx;
		// The start date must exist in the data or the run fails. If the end date is not found at
		// an index above 0, the run goes to the last bar.
		if(_btDT0.isValid()) {
			idx = _trackMain.findBarIdx(_btDT0);
			if(idx < 0){
				_strResponse = "Start before Data Start: "+_btDT0.getTxt(9);
				return(-2);
			}
			_dataIdx0 = idx;
		}
		if(_btDT0.isValid()) {
			idx = _trackMain.findBarIdx(_btDT1);
			if(idx > 0){
				_dataIdx1 = idx;
			}
		}
		return(0);
	}
	
	/**
	 * Set the Values of one of the Permutations
	 * BTPar.setValIdx takes care of the internal Values
	 * @param idxPerm
	 * @return the total number of Permutations
	 */
	public int SetPerm(int idxPerm){
		// Decodes a permutation index against every parameter in list order. Each parameter gets
		// the product of the value counts of the parameters before it: A with 3 values and B with
		// 4 get 1 and 3, and 12 is returned. In single-run mode every parameter takes its default
		// instead. With no parameters 0 is returned.
		int nMaxPar = getNumPar();
		int nMaxPerm = 0;
		int iPar;
		BTPar par;
		for (iPar=0; iPar<nMaxPar; iPar++){
			par = this.getPar(iPar);
			if(nMaxPerm <= 0) {
				nMaxPerm = 1;
			}
			if(!this.getSingleRun()) {
				par.setValIdx(idxPerm,nMaxPerm);
			}else {
				par.setDflt();
			}
			nMaxPerm *= par.getNumVal();
		}		
		return(nMaxPerm);
	}
	
	public int calcMaxPerm() {
		// The permutation count is the product of all value counts, e.g. 3 x 4 x 2 = 24. It stays
		// 0 when there are no parameters.
		int maxPerm = 0;
		int maxPar,idx;
		maxPar = this.getNumPar();
		BTPar par;
		for(idx = 0;idx < maxPar;idx++){
			par = this.getPar(idx);
			if(maxPerm <= 0) {
				maxPerm = par.getNumVal();
			}else {
				maxPerm *= par.getNumVal();
			}
		}
		return(maxPerm);
	}
	
	public int createPerms() {
		// Each permutation gets a 1-based sequence number. Its "Name=Value" text is captured right
		// after SetPerm, so the text matches the values it was built with. Single run creates
		// exactly one permutation; otherwise the count comes from calcMaxPerm, which is 0 with no
		// parameters.
		_arrPerm.clear();
		List<BTPerm> arrPerm = new ArrayList<BTPerm>();	// create permutations
		int maxPerm = 1;
		if(!this.getSingleRun()) {
			maxPerm = this.calcMaxPerm();
		}
		for(int idx = 0;idx < maxPerm;idx++){
			BTPerm perm = new BTPerm(idx+1,this);
			SetPerm(idx); 
			perm.setParTxt(this.GetPermTxt(1,true));
			_arrPerm.add(perm);
		}
		return(maxPerm);
	}
	public String GetPermTxt(int nFormat,boolean bAll){
		String strPerm = "";
		int nMaxPar = getNumPar();
		String txtPar;
		for (int iPar=0; iPar<nMaxPar; iPar++){
			BTPar par = this.getPar(iPar);
			// With bAll false, single-value parameters are skipped. Format 1 gives
			// "Len=20/Stop=1.5", format 2 names only, other formats values only.
			if(!bAll && par.getNumVal() < 2) {
				continue;	// not processing values with only one value
			}
			txtPar = par.getCurrValTxt();
			if (nFormat == 1)
				txtPar = par._parName + "=" + par.getCurrValTxt();
			if (nFormat == 2)
				txtPar = par._parName;
			if (strPerm.length() > 0)
				strPerm = strPerm + "/";
			strPerm += txtPar;						
		}		
		return(strPerm);
	}
	public int getNumPar() {
		return(_arrPar.size());
	}
	public BTPar getPar(int idx){
		if(idx >= 0 && idx < getNumPar()){
			return(_arrPar.get(idx));
		}
		return(null);
	}
	public BTPerm getPerm(int idx) {
		if(idx >= 0 && idx < getNumPerm()){
			return(_arrPerm.get(idx));
		}
		return(null);
	}
	public int getNumPerm() {
		return(_arrPerm.size());
	}
	public String toString(){
		return("BT Par#"+this.getNumPar()+" Perm#"+this.getNumPerm()+" Track#"+getNumTrack()+" Sym="+_btSym);
	}
	public void resetRun() {
		_arrPar.clear();
		_arrPerm.clear();
		_arrTrack.clear();
		_arrPerm.clear();
		_arrExtraTrackSym.clear();
		_arrSignal.clear();
		// _dataMgr must already exist, so initMgr has to run before any run.
		_dataMgr.reset();
		_trackMain = null;
		_currPerm = null;
		_intraBarIdx0 = -1;
		_intraBarBar = null;
		_bIntraBar = false;
		_trackIntraBar = null;
		_runDT = new UtilDateTime();
		// Each run writes into its own directory under <home>/Run/, named from the run time.
		_strRunDir = _strHome+"/"+RUN_DIR+"/"+_runDT.getTxt(14)+"/";
		UtilFile.makeDirectory(_strRunDir);
		if(_exportEvt != null) {
			_exportEvt.binaryCloseWrite();
		}
		_exportEvt = null;
	}
	public void setTextAreaLog(JTextArea textAreaLog) {
		_log.setTextAreaLog(textAreaLog);
	}
	public int initMgr(String strHome,String strTitle,String strStratName) {	// Instantialize the helper Classes
		_strHome = strHome;
		_appTitle = strTitle;
		_strStratName = strStratName;
		// The config and log are created before the data manager because it receives both.
		// _bLetterDir must be set before this call to reach the data manager.
		_cfg = new UtilCfg(strHome+File.separator+BTMgr.CFG_NAME);
		_log = new UtilLog(_strHome,"BTMgr");
		_dataMgr = new BMDataMgr(_strHome,_log,_cfg);
		_dataMgr._bLetterDir = _bLetterDir;

		this.addLog("BTMgr: Starting: "+_appTitle+" in: "+_strHome);
		return(0);
	}
	public UtilCfg getCfg() {
		return(_cfg);
	}
	public UtilLog getLog() {
		return(_log);
	}
	public void addLog(String strMsg) {
		// Null and empty messages are dropped. Others also go to the live manager log when one is
		// set.
		if(strMsg == null) {
			return;
		}
		if(strMsg.length() < 1) {
			return;
		}
		_log.addLog(strMsg);
		if(_liveMgrLog != null) {
			// take care of the live Mgr log
			_liveMgrLog.addLog(strMsg);
		}
	}

	public void addLogStrat(String strMsg) {
		if(strMsg == null) {
			return;
		}
		if(strMsg.length() < 1) {
			return;
		}
		strMsg = getStratPrefix()+strMsg;
		_log.addLog(strMsg);
		if(_liveMgrLog != null) {
			// take care of the live Mgr log
			_liveMgrLog.addLog(strMsg);
		}
	}
	public String getAppTitle() {
		return(_appTitle);
	}

	public void setRunMode(BTRunMode runMode) {
		_btRunMode = runMode;
	}
	public int loadSignals(String strFn) {
		_signalList = new UtilFile();
		int max = _signalList.cacheTextFile(strFn);
		if(max < 1) {
			_strResponse = _signalList.getResponse();
			return(-1);
		}
		_strResponse = "Loaded "+max+" Signals from: "+strFn;
		return(max);
	}
	public String getResponse() {
		return(_strResponse);
	}
	public BMDataTrack findTrack(BMDataTrack trackCheck) {
		int max = getNumTrack();
		int idx;
		BMDataTrack track;
		for(idx = 0;idx < max;idx++){
			track = getTrack(idx);
			if(track.isEqual(trackCheck)){
				return(track);
			}
		}
		return(null);
	}
	public BMDataTrack findTrack(String strSym) {
		int max = getNumTrack();
		for(int idx = 0;idx < max;idx++){
			BMDataTrack track = getTrack(idx);
			if(track.getSym().equalsIgnoreCase(strSym)){
				return(track);
			}
		}
		return(null);
	}
	public int getNumTrack() {
		return(_arrTrack.size());
	}
	public BMDataTrack getTrack(int idx){
		if(idx >= 0 && idx < getNumTrack()){
			return(_arrTrack.get(idx));
		}
		return(null);
	}
	public BMDataMgr getDataMgr() {
		return(_dataMgr);
	}
	public List<BMDataTrack> getTrackList() {
		return(_arrTrack);
	}
	public int addTrack(BMDataTrack trackNew) {
		if(trackNew == null) {
			return(-1);
		}
		// Returns 0 for a track already present (by isEqual), -1 for null, else the new track
		// count.
		BMDataTrack track = findTrack(trackNew);
		if(track != null) {
			return(0);
		}
		_arrTrack.add(trackNew);
		return(getNumTrack());
	}
	public void setResponse(String str) {
		_strResponse = str;
	}
	public UtilFile getSignalList() {
		return(_signalList);
	}
	
	/**
	 * Add a Track, if necessary
	 * @param strTrack
	 * @return -1 if invalid, else #of Track, 0 for duplicate. Will use _strResponse
	 */
	public int addTrack(String strTrack){
		BMDataTrack track = createTrackFromStart(strTrack);
		if(track == null) {
			return(-1);
		}
		return(addTrack(track));
	}
	private BMDataTrack createTrackFromStart(String strTrack) {
		// Setup the Data Track. It is very likely that this Track is already in the list.
		List<String> arrCSV = new ArrayList<String>();
		// Track text is "Symbol,Timeframe,EndDate,Back", and at least three fields are required.
		if(UtilString.LoadCSVFields(strTrack, arrCSV) < 3){
			_strResponse = "Not enough track fields in: "+strTrack;
			return(null);
		}
		String strSym = arrCSV.get(0).trim().toUpperCase();		// 'default' Track Symbol
		String strTF = arrCSV.get(1).trim().toUpperCase();
		int nBarType = BMDataMgr.getBarType(strTF);
		if(nBarType == BMDataMgr.BARTYPE_UNKNOWN){
			_strResponse = "Unknonw timeframe in: "+strTF+" in: "+strTrack;
			return(null);
		}
		int nBarInt = UtilMisc.getIntFromField(strTF,'/',2);
		BMDataTrack trackAll = new BMDataTrack(strSym,nBarType,nBarInt,this.getDataMgr());
		// Symbols containing TICK skip the price check.
		if(strSym.indexOf("TICK") >= 0) {
			trackAll._bCheckPrice = false;	// a Tick Symbol never Checks the Price
		}
		trackAll._nValueColStart = this._nValueColStart;
		trackAll._filterTimeMin = _filterTimeMin;
		trackAll._filterTimeMax = _filterTimeMax;
		// When stored data fails to load, intervals above 1 are built through abstractTrack.
		// Interval-1 tracks have no fallback and fail.
		if(trackAll.loadData() < 0) {
			if(nBarInt == 1) {
				_strResponse = trackAll.getResponse();
				return(null);
			}
			if(trackAll.abstractTrack(strSym, nBarType, nBarInt) < 0) {
				_strResponse = trackAll.getResponse();
				return(null);
			}
		}
		if(trackAll.getNumBar() < 1) {
			_strResponse = "Missing data in: "+strTrack;
			return(null);
		}
		this.addTrack(trackAll);
		_strResponse = "Loaded: AllData "+trackAll.getResponse();
		this.addLog(_strResponse);

		// Only the first track, the main one, sets the backtest range; later tracks reuse it.
		if(this.getNumTrack() < 2) {	// in a two Track configuration, the settings stay the same 
			String strDT1 = arrCSV.get(2).trim().toUpperCase();
			_btDT1.setDT(strDT1);		// last date we use is 235959
			// An end date without a time becomes 23:59:59, so the whole last day is included.
			if(_btDT1.getHHMMSS() == 0) {
				_btDT1.setTime(UtilDateTime.MAX_HHMMSS);
			}
			// The start begins at the end date and adjustStart moves it back. Non-intraday bar
			// types start at midnight.
			_btDT0.setDT(strDT1);		// for now start on the last date
			if(!BMDataMgr.isIntra(nBarType)) {
				_btDT0.setTime(0);		// Only Intra Bars can be intra day
			}
			String strBack = arrCSV.get(3).trim().toUpperCase();	
			if(this.adjustStart(strBack) < 0) {
				return(null);
			}
			this.addLog(_strResponse);
		}
		return(trackAll);
	}
	
	/**
	 * Adjust the Start _btDT0, given the length string
	 * @param strBack
	 */
	private int adjustStart(String strBack) {
		// strBack is either an explicit start date, which must lie before the end date, or a
		// length such as "2Y", "6M", "3W" or "10D". A bare number means days and a missing number
		// means 1, so "3W" moves the start back 21 days. An unknown unit letter leaves the start
		// unchanged. Returns the days between start and end.
		UtilDateTime dt = new UtilDateTime();
		dt.setDT(strBack);		// start date, or a length
		if(!dt.isValid()) {
			strBack = UtilString.eliminateChars(strBack, " ");		// Take out any white space
			String strNbr = UtilString.getDigits(strBack);
			int nVal = 1;
			if(strNbr.length() > 0) {
				nVal = UtilMisc.getIntAlways(strNbr);
			}
			if(strBack.length() > strNbr.length()) {
				String strType = strBack.substring(strNbr.length());
				char cType = strType.charAt(0);
				switch(cType) {
				case 'Y':
					nVal *= -1;
					_btDT0.shiftYear(nVal);
					break;
				case 'M':
					nVal *= -1;
					_btDT0.shiftMonth(nVal);
					break;
				case 'W':
					nVal *= -1;
					_btDT0.shiftDate(nVal * 7);
					break;
				case 'D':
					nVal *= -1;
					_btDT0.shiftDate(nVal);
					break;
				default:
					break;
				}
			}else {
				_btDT0.shiftDate(-nVal);	// assume just a number of Days
			}
		}else {
			// use the day as is
			if(dt.compareDT(_btDT1,UtilDateTime.CMP_SECOND) >= 0) {
				_strResponse = "Start Date has to be BEFORE start date: Start="+dt.getTxt(9)+" End="+_btDT1.getTxt(9);
				return(-1);
			}
			_btDT0 = new UtilDateTime(dt);	// the new Start Date
		}
		
		_btDT1.syncDate();
		_btDT0.syncDate();
		int nDays = (int) _btDT0.getDiffDays(_btDT1);
		_strResponse = "Sym="+_btSym+" Backtest Range: "+_btDT0.getTxt(9)+" to "+_btDT1.getTxt(9);
		return(nDays);
	}
	
	public void setSingleRun(boolean bDfltRun){
		_bSingleRun = bDfltRun;
		// Single run also switches diagnostic mode on or off.
		_bDiag = bDfltRun;
	}
	public boolean getSingleRun(){
		return(_bSingleRun);
	}
	public int getDataIdxCurr(){
		return(_dataIdxCurr);
	}
	public BMDataTrack getTrackMain(){
		return(_trackMain);	// The main Track, used for all data access
	}
	public String getCurrSignalData(){
		return(_strSignalData);
	}
	public String getHome() {
		return(_strHome);
	}
	public boolean getEntryLimitCanImprove() {
		return(_bEntryLimitCanImprove);
	}
	public boolean getEntryShouldCross() {
		return(_bEntryShouldCross);
	}
	public boolean getDiag() {
		return(_bDiag);
	}
	public void setDiag(boolean bOnOff) {
		_bDiag = bOnOff;
	}
	public int getPrec(){
		return(_nPrec);
	}
	public boolean getAllowExitInEntryBar() {
		return(_bAllowExitInEntryBar);
	}
	public int getMinStopDistTicks() {
		return(_nMinStopDistTicks);
	}
	public int getMinTarDistTicks() {
		return(_nMinTarDistTicks);
	}
	public boolean getExitShouldCross() {
		return(_bExitShouldCross);
	}
	public boolean getTrailUseClose() {
		return(_bTrailUseClose);
	}
	public BTPerm getCurrPerm() {
		return(_currPerm);
	}
	public double setComm(double fComm) {
		_posComm = fComm;
		return(_posComm);
	}
	public double getComm() {
		return(_posComm);
	}
	public String getRunDir() {
		return(_strRunDir);
	}
	
	public static String getDirTxt(int nDir) {
		if (nDir > 0)
			return("Up");
		if (nDir < 0)
			return("Down");
		return("Flat");
	}
	/**
	 * Load Backtest from a Definition File
	 * @param strFnDef filename to load.
	 * @param bLoad true if load this backtest, false to just check the def file
	 * @return -1 error, else OK
	 */
	public int loadBTDef(String strFnDef,boolean bLoad) {
		int iPar;
		
		// Parameters and tracks are cleared and the run mode is reset to bar run before reading.
		// Other settings the file does not name keep their earlier values.
		_arrPar.clear();
		_arrTrack.clear();
		_btRunMode = BTRunMode.BTBarRun;	// Default to run based at Bars
		UtilFile util = new UtilFile();
		int max = util.cacheTextFile(strFnDef);
		if(max < 1){
			// An absent file name counts as success, with bar type 1 and interval 1.
			if(strFnDef == null) {	// no file needed when not BarData File Import
				_btBarInt = 1;
				_btBarType = BMDataMgr.BARTYPE_INTRA;
				return(1);
			}
			_strResponse = "Missing Definition File: "+strFnDef;
			return(-1);
		}
		// First pass: key=value settings until [Parameters], then parameter lines
		// "Name|Default|Min|Max|Incr" up to [Context]. Blank lines and lines starting with ';' are
		// skipped, and lines with fewer than two '|' fields are ignored.
		boolean bPar = false;
		String strLine;
		for(int idx = 0;idx < max;idx++){
			strLine = util.getFileLine(idx).trim();
			if(strLine.length() < 1){
				continue;
			}
			if(strLine.charAt(0) == ';'){
				continue;	// comment
			}
			if(CFG_PAR_START.equalsIgnoreCase(strLine)){
				bPar = true;
				// no break, let's look at the following Lines
			}else if(bPar){
				if(CFG_CONTEXT_START.equalsIgnoreCase(strLine)){
					break;	// Context upcoming
				}
				// populate the Parameters
				List<String> arrPar = new ArrayList<String>();
				if(UtilString.LoadFields(strLine,arrPar,'|') < 2){
					continue;	// empty or error
				}
				int ret = 0;
				String strName = arrPar.get(0);
				String strDflt = arrPar.get(1);
				String strMin = "";
				if(arrPar.size() > 2) {
					strMin = arrPar.get(2);
				}
				String strMax = "";
				if(arrPar.size() > 3) {
					strMax = arrPar.get(3);
				}
				String strIncr = "";
				if(arrPar.size() > 4) {
					strIncr = arrPar.get(4);
				}
				int retPar = addPar(strName,strDflt,strMin,strMax,strIncr);
				if(retPar < 0){
					_strResponse = "Parameter Error: "+_strResponse+" in: "+strLine;
					return(-2);
				}
			}else {
				// here we check for the Backtest definitions
				String strName = UtilString.getDelimitedFieldAlways(strLine,'=',1).trim();
				String strVal = UtilString.getDelimitedFieldAlways(strLine,'=',2).trim();
				if(strName.equalsIgnoreCase("Symbol")) {
					_btSym = strVal.toUpperCase();
				}else if(strName.equalsIgnoreCase("TradeAmount")) {
					_btTradeAmount = UtilMisc.getDoubleAlways(strVal);
				}else if(strName.equalsIgnoreCase("Option")) {
					_btUseOption = true;
					String strPer = UtilString.getDelimitedFieldAlways(strVal,',',1);	// Option: Percent away from Current
					_btOptionPercent = UtilMisc.getDoubleAlways(strPer);
					String strBA = UtilString.getDelimitedFieldAlways(strVal,',',2);	// Option: Bid/Ask percent we see a touch
					_btOptionBidAsk = UtilMisc.getDoubleAlways(strBA);
					String strWait = UtilString.getDelimitedFieldAlways(strVal,',',3);	// Option: Max wait time
					_btOptionMaxWait = UtilMisc.getIntAlways(strWait);
				}else if(strName.equalsIgnoreCase("TestLive")) {
					_testLiveMgr = strVal.trim();
				}else if(strName.equalsIgnoreCase("FilterTime")) {
					String strMin = UtilString.getDelimitedFieldAlways(strVal, ',',1);
					_filterTimeMin = UtilMisc.getIntAlways(strMin);
					String strMax = UtilString.getDelimitedFieldAlways(strVal, ',',2);
					_filterTimeMax = UtilMisc.getIntAlways(strMax);
				}else if(strName.equalsIgnoreCase("Load")) {
					UtilString.LoadCSVFields(strVal, _arrExtraTrackSym);	// load symbols Extra to the main Symbol, which also have to be tracked during Backtest
				}else if(strName.equalsIgnoreCase("IntraBar")) {
					_btIntraBarEnable = UtilMisc.GetBoolFromText(strVal);
				}else if(strName.equalsIgnoreCase("Timeframe")) {
					_btTimeframe = strVal.toUpperCase();
				}else if(strName.equalsIgnoreCase("EndDate")) {
					_btDT1.setDT(strVal); // last date we want to backtest
				}else if(strName.equalsIgnoreCase("Back")) {
					_btBack = strVal.toUpperCase();		// saves the string, adjust the Start Date once we have all the Data loaded
				}else if(strName.equalsIgnoreCase("TickSize")) {
					_btTickSize = UtilMisc.getDoubleAlways(strVal);
				}else if(strName.equalsIgnoreCase("Multiplier")) {
					_btMultiplier = UtilMisc.getDoubleAlways(strVal);
				}else if(strName.equalsIgnoreCase("FilterRange")) {
					String strDT = UtilString.getDelimitedFieldAlways(strVal,',',1);
					_filterDT0 = new UtilDateTime(strDT);
					strDT = UtilString.getDelimitedFieldAlways(strVal,',',2);
					_filterDT1 = new UtilDateTime(strDT);
					if(_filterDT0.isValid() && _filterDT1.isValid()) {
						_bFilterDate = true;
					}
				}else if(strName.equalsIgnoreCase("LiveBar")) {
					_liveEmulateBars = UtilMisc.getIntAlways(strVal);
				}else if(strName.equalsIgnoreCase("Comm")) {
					_posComm = UtilMisc.getDoubleAlways(strVal);
				}else if(strName.equalsIgnoreCase("RunMode")) {
					if(strVal.equalsIgnoreCase("Signal")) {
						_btRunMode = BTRunMode.BTSignalList;
					}
					if(strVal.equalsIgnoreCase("Live")) {	// Real Time mode, Live
						_btRunMode = BTRunMode.BTLiveMode;
					}
				}else if(strName.equalsIgnoreCase("ShowPerm")) {
					_btModuloPerm = UtilMisc.getIntAlways(strVal);
					if(_btModuloPerm < 1) {
						_btModuloPerm = 1;
					}
				}else if(strName.equalsIgnoreCase("Export")) {
					_nExportBTWF = 0;
					if(UtilMisc.GetBoolFromText(strVal)) {
						_nExportBTWF = 1;
					}
					if(strVal.equalsIgnoreCase("Auto")) {
						_nExportBTWF = 2;
					}
				}else if(strName.equalsIgnoreCase("ValueStart")) {
					_nValueColStart = UtilMisc.getIntAlways(strVal);
				}else if(strName.equalsIgnoreCase("SignalFile")) {
					_btFnSignal = strVal;
				}else {
					this.addLog("Unknown Parameter: "+strLine);
				}
			}
		}
		boolean bContext = false;
		// The second pass reads only lines after [Context]. Their names get a leading '*', which
		// marks them as context parameters with a single default value.
		for(int idx = 0;idx < max;idx++){
			strLine = util.getFileLine(idx).trim();
			if(strLine.length() < 1){
				continue;
			}
			if(strLine.charAt(0) == ';'){
				continue;	// comment
			}
			if(CFG_CONTEXT_START.equalsIgnoreCase(strLine)){
				bContext = true;		// starting Context Parameters
				continue;	
			}
			if(!bContext){
				continue;	// not yet in the Context Section
			}
			// populate the Context Parameters
			List<String> arrPar = new ArrayList<String>();
			if(UtilString.LoadFields(strLine,arrPar,'|') < 2){
				continue;	// empty or error
			}
			int ret = 0;
			String strName = '*' + arrPar.get(0);	// then name starts with a *, indicating Context Paramater 
			String strDflt = arrPar.get(1);
			String strMin = "";
			String strMax = "";
			String strIncr = "";
			int retPar = addPar(strName,strDflt,strMin,strMax,strIncr);
			if(retPar < 0){
				_strResponse = "Context Parameter Error: "+_strResponse+" in: "+strLine;
				return(-2);
			}
		}
		// Export is switched off in live mode.
		if (_nExportBTWF > 0 && _btRunMode == BTRunMode.BTLiveMode) {
			_nExportBTWF = 0;	// don't export in Live Mode
		}
		// A missing [Parameters] section fails only after the context pass has run.
		if(!bPar){
			_strResponse = "Missing "+CFG_PAR_START+" Section in: "+strFnDef;
			return(-2);
		}
		// The interval is the second '/' field of the timeframe, and 99 means the timeframe was
		// not recognised.
		int nBarType = BMDataMgr.getBarType(_btTimeframe);
		if(nBarType == BMDataMgr.BARTYPE_UNKNOWN){
			_strResponse = "Unknonw timeframe in: "+_btTimeframe+" in: "+strFnDef;
			return(-3);
		}
		int nBarInt = UtilMisc.getIntFromField(_btTimeframe, '/', 2);
		_btBarType = nBarType;
		_btBarInt = nBarInt;

		BMDataTrack trackAll;
		if(_btRunMode == BTRunMode.BTBarRun) {
			trackAll = new BMDataTrack(_btSym,nBarType,nBarInt,this.getDataMgr());
			if(bLoad) {
				// construct the main Track
				String strTrack = _btSym+","+_btTimeframe+","+_btDT1.getTxt(9)+","+_btBack;
				// Extra symbols come from Load. "Sym+TF" uses its own timeframe, and an empty
				// symbol there means the backtest symbol. A plain symbol uses the backtest
				// timeframe. All extra tracks share the end date and Back.
				if(addTrack(strTrack) < 0){
					return(-5);
				}
				iPar = 0;
				int maxExtra = _arrExtraTrackSym.size();
				while(iPar < maxExtra) {
					String strSym = _arrExtraTrackSym.get(iPar).trim();
					iPar++;
					if(strSym.length() < 1) {
						continue;
					}
					if(UtilString.cntFields(strSym, '+') > 1) {
						String strLoadSym = UtilString.getDelimitedFieldAlways(strSym,'+',1).trim().toUpperCase();
						if(strLoadSym.length() < 1) {
							strLoadSym = _btSym;	// default to our Symbol
						}
						String strLoadTF = UtilString.getDelimitedFieldAlways(strSym,'+',2).trim().toUpperCase();
						strTrack = strLoadSym+","+strLoadTF+","+_btDT1.getYYYYMMDD()+","+_btBack;
					}else {
						// sub Data Track default to same Timeframe as defined for backtest
						strTrack = strSym+","+_btTimeframe+","+_btDT1.getYYYYMMDD()+","+_btBack;
					}
					if(addTrack(strTrack) < 0){
						return(-5);
					}
				}
			}else {
				// we have only to check if the data is available
				if(trackAll.checkData() < 0) {
					_strResponse = trackAll.getResponse();
					return(-4);
				}
			}
			trackAll.getDTRange();
			_strResponse = "Loaded "+getNumPar()+" Parameters from: "+_btFnDef+" "+trackAll;
		}
		if(_btRunMode == BTRunMode.BTSignalList) {
			_strResponse = "Loaded "+getNumPar()+" Parameters SignalList from: "+_btFnDef;
		}
		// The file name is stored and written to the config only after a successful load.
		_btFnDef = strFnDef;	// save after successful load
		this.getCfg().SetIniTxt(CFG_SECT, CFG_DEFFILE, _btFnDef);
		if(_btRunMode == BTRunMode.BTLiveMode) {	// indicate the parameters
			_strResponse = "Loaded "+getNumPar()+" Parameters Live from: "+_btFnDef;
		}
		return(0);
	}

	private int addPar(String strName, String strDflt, String strMin, String strMax, String strIncr) {
		int ret = 0;
		// The parameter type follows the default text: "20" makes an integer, "1.5" a double. With
		// no minimum given, min and max equal the default and the increment is 0, giving a single
		// value.
		boolean bDouble = (strDflt.indexOf('.') >= 0);
		if(bDouble) {	// Double parameter
			double fDflt = UtilMisc.getDoubleAlways(strDflt);
			double fMin = fDflt;
			double fMax = fDflt;
			double fIncr = 0;
			if(strMin.length() > 0) {
				fMin = UtilMisc.getDoubleAlways(strMin);
				fMax = UtilMisc.getDoubleAlways(strMax);
				fIncr = UtilMisc.getDoubleAlways(strIncr);
			}
			ret = addParDouble(strName,fDflt,fMin,fMax,fIncr);
		}else {
			int nDflt = UtilMisc.getIntAlways(strDflt);
			int nMin = nDflt;
			int nMax = nDflt;
			int nIncr = 0;
			if(strMin.length() > 0) {
				nMin = UtilMisc.getIntAlways(strMin);
				nMax = UtilMisc.getIntAlways(strMax);
				nIncr = UtilMisc.getIntAlways(strIncr);
			}
			ret = addParInt(strName,nDflt,nMin,nMax,nIncr);
		}
		return(ret);
	}

	/**
	 * Initialize the Definition File
	 * @param strDflt
	 */
	public void initFnDef(String strDflt) {
		String strFn = this.getCfg().GetIniTxt(CFG_SECT, CFG_DEFFILE, strDflt);
		this.getCfg().SetIniTxt(CFG_SECT, CFG_DEFFILE, strFn);
		_btFnDef = strFn;
	}

	public String getFnDef() {
		return(_btFnDef);
	}
	public UtilDateTime getDT1() {
		return(_btDT1);
	}
	public void setTrackMain(BMDataTrack track) {
		_trackMain = track;
	}
	
	public boolean getIntraBarMode(){
		// The definition's IntraBar=Yes, so that a strategy may ask for it with IntraBarStart
		return(_btIntraBarEnable);
	}
	public BMBar getIntraBar(){
		return(_intraBarBar);
	}
	public String getBTSym() {
		return(_btSym);
	}
	public int getBTInterval() {
		// Only bar type 1 reports its interval; other types give 0.
		if(_btBarType == BMDataMgr.BARTYPE_INTRA) {
			return(_btBarInt);
		}
		return(0);		// only minute bars here
	}
	public void setTickSize(double fTickSize) {
		if(fTickSize > 0) {
			_btTickSize = fTickSize;
		}
	}
	public void setMultiplier(double _fMultiplier) {
		if(_fMultiplier > 0) {
			_btMultiplier = _fMultiplier;
		}
	}
	
	/**
	 * Real Time Mode setting
	 * @return
	 */
	public BTLiveStage getLiveMode() {
		return(_liveMode);
	}
	public void setLiveMode(BTLiveStage liveMode) {
		if(_liveMode != liveMode) {
			this.addLog("Backtest Mode "+_liveMode+" -> "+liveMode+" Sym="+_btSym);
		}
		_liveMode = liveMode;
	}

	/**
	 * Prepare the Live Mode
	 * - Replay History
	 * - Flatten all Positions
	 * @return
	 */
	public int liveBTPrepare() {
		// Requires the current permutation to be set through setCurrPerm. Replay covers every bar
		// of the main track and ignores the backtest index range and the date filter; the first
		// bar only feeds the indicators.
		if(_obs == null) {
			_strResponse = "No Backtest API";
			return(-1);
		}
		savePermCSV();	// save permutation information
		if(_obs.algo_runStart(this) < 0) {
			_strResponse = "Backtest Preparation failed: "+_strResponse;
			return(-1);
		}
		if(_obs.algo_permStart(_currPerm) < 0){	// Call the interface
			return(-6);
		}
		int max,idxBar,idxInd,maxInd;
		BMBar bar,barPrev;
		BMInd ind;
		if(_bReplayHistory) {
			// replay all the Bars, recalculating the indicators
			max = _trackMain.getNumBar();
			for(idxBar=0;idxBar < max;idxBar++){
				_dataIdxCurr = idxBar;	// Set the Index
				bar = _trackMain.getBar(idxBar);
	 			barPrev = _trackMain.getBar(idxBar-1);
				maxInd = _trackMain.getNumInd();
				bar.resetVal();
				for(idxInd=0;idxInd < maxInd;idxInd++){
					ind = _trackMain.getInd(idxInd);
					if(ind.calcInd(bar,barPrev) < 0){
						_strResponse = _trackMain.getResponse();
						return(-8);
					}
				}
				if(barPrev == null) {
					continue;	// the first bar has no predecessor for the strategy
				}
	
				BTTrdSetup setup = _currPerm.getSetup();
				if(setup != null) {
					setup.setBarCurr(bar);
				}
				int retBar = 0;
				retBar = _obs.algo_nextBar(bar);
				if(retBar < 0){
					return(-8);		// Strategy had issue
				}
			}
			// Unless open positions are kept, the replayed positions and setups are dropped. A
			// saved setup, if any, is then attached at the last bar.
			if(!_bKeepOpenPosition) {
				this.addLog("Flatten old backtest Positions and setups");
				_currPerm.resetPerm();
			}
			BTTrdSetup setup = BTTrdSetup.loadSetup(this);
			if(setup != null) {
				BMBar barLast = _trackMain.getLastBar(0);
				_currPerm.addSetup(setup,barLast);
				this.addLog("Restored Setup: "+setup);
			}
		}
		return(0);
	}
	
	public String getFnSetup(String strSym) {
		if(strSym == null) {
			strSym = _btSym;	// default to BTSym
		}
		String strFnSetup = _strHome+"/"+strSym+"_Setup.txt";
		return(strFnSetup);
	}
	
	/**
	 * Process the timer
	 */
	public void processBTTimer() {
		// Moves HistoryDone to Prepare and then to Active, or to Aborted if preparation fails.
		// Other stages do nothing here.
		if(_liveMode == BTLiveStage.LiveHistoryDone) {
			setLiveMode(BTLiveStage.LivePrepare);
			int ret = liveBTPrepare();
			if(ret < 0) {
				this.addLog(_strResponse);
				setLiveMode(BTLiveStage.LiveAborted);
				return;
			}
			setLiveMode(BTLiveStage.LiveActive);
		}
	}
	
	public void setCurrPerm(BTPerm perm) {
		_currPerm = perm;
	}
	
	public int liveNewRealtimeBar(BMBar liveBar) {
		// Returns -1 when not active, -2 without a permutation, 1 when live intra-bar processing
		// is off, and 0 otherwise.
		if(_liveMode != BTLiveStage.LiveActive) {
			return(-1);
		}
		if(_currPerm == null) {
			return(-2);
		}
		if(!_liveIntraBar) {
			return(1);
		}
		return(0);
	}

	/**
	 * A new historical bar was added while Live Mode is active
	 * @param bar
	 * @return
	 */
	public int liveNewHistBar(BMBar bar) {
		if(_liveMode != BTLiveStage.LiveActive) {
			return(-1);
		}
		if(_currPerm == null) {
			return(-2);
		}
		BTTrdSetup setup = _currPerm.getSetup();
		if(setup != null) {
			setup.setBarCurr(bar);
		}
		// The new historical bar is taken as the last bar of the main track.
		_dataIdxCurr = getTrackMain().getNumBar()-1;
		int retBar = 0;
		retBar = _obs.algo_nextBar(bar);
		if(retBar < 0){
			return(-4);		// Strategy had issue
		}
		if(_currPerm.setLastSetup() < 0) {		// save the last Setup for Report
			return(-9);
		}
		return(0);	// all OK
	}
	
	public BTTrdSetup getCurrSetup() {
		if(_currPerm == null) {
			return(null);
		}
		BTTrdSetup setup = _currPerm.getSetup();
		return(setup);
	}
	/**
	 * BarMode Getter
	 * @return
	 */
	public BTRunMode getRunMode() {
		return(_btRunMode);
	}
	
	public boolean isLive() {
		if(_btRunMode == BTRunMode.BTLiveMode) {
			return(true);
		}
		return(false);
	}
	public List<String> getExtraSym() {
		return(_arrExtraTrackSym);
	}
	
	public String getStratPrefix() {
		return(_strStratPrefix);
	}

	public void setLiveLog(UtilLog log) {
		_liveMgrLog = log;
	}
	
	/**
	 * Find a Track
	 * @param strSym Symbol
	 * @param barType Bar Type
	 * @param barInterval Bar Interval
	 * @return Track or null, not found
	 */
	public BMDataTrack findTrack(String strSym, int barType, int barInterval) {
		int max = getNumTrack();
		for(int idx = 0;idx < max;idx++){
			BMDataTrack track = getTrack(idx);
			if(track.getSym().equalsIgnoreCase(strSym) && track.getBarType() == barType && track.getBarInterval() == barInterval){
				return(track);
			}
		}
		return(null);
	}
	
	public int getParInt(String strName) throws Exception {
		BTPar par = this.findPar(strName);
		if(par == null) {
			setResponse("Missing "+strName+" Int Parameter");
			throw(new Exception(_strResponse));
		}
		return(par.getCurrValInt());
	}
	public double getParDouble(String strName) throws Exception {
		BTPar par = this.findPar(strName);
		if(par == null) {
			setResponse("Missing "+strName+" Double Parameter");
			throw(new Exception(_strResponse));
		}
		return(par.getCurrValDouble());
	}
	public String getParText(String strName) throws Exception {
		BTPar par = this.findPar(strName);
		if(par == null) {
			setResponse("Missing "+strName+" Text Parameter");
			throw(new Exception(_strResponse));
		}
		return(par.getCurrValTxt());
	}
	
	public static int calcShares(double trdAmount,double price) {
		// Whole shares: amount / price truncated and clamped to 1..MAX_SHARES, so 10000 at 37.50
		// gives 266. Non-positive or NaN inputs give 100.
		if(!(price > 0 && trdAmount > 0)) {
			return(100);	// work-around, any reason this should not be entered
		}
		double shares = trdAmount / price;
		int size = (int) shares;
		if(size < 1) {
			size = 1;
		}
		if(size > BTMgr.MAX_SHARES) {
			size = BTMgr.MAX_SHARES;
		}
		return(size);
	}
	public boolean isSingle() {
		// Fewer than two permutations, including none, counts as single.
		if(_arrPerm.size() < 2) {
			return(true);
		}
		return(false);
	}
	public void setBTSym(String strSym) {
		_btSym = strSym;
	}
	
	/**
	 * Create the Track and join the two lists together
	 * @return number of Bars processed
	 */
	public int joinESTICK() {
		BMDataTrack trackES = new BMDataTrack("ES",1,1,this.getDataMgr());
		trackES._loadFormat = 2;
		int ret = trackES.loadData();
		this.addLog(trackES.getResponse());
		if(ret < 0) {
			return(-1);
		}
		BMDataTrack trackTick = new BMDataTrack("TICK-NYSE",1,1,this.getDataMgr());
		trackTick._bCheckPrice = false;
		ret = trackTick.loadData();
		this.addLog(trackTick.getResponse());
		if(ret < 0) {
			return(-2);
		}	
		BMBar bar,barTick;
		int max = trackES.getNumBar();
		for(int idx = 0;idx < max;idx++) {
			bar = trackES.getBar(idx);
			if(bar == null) {
				continue;
			}
			barTick = trackTick.matchBar(bar._bar._barDate);
			if(barTick != null) {
				// TICK high and low are appended as extra values only to ES bars that have a
				// matching tick bar.
				bar.addVal(barTick._bar._barHigh);
				bar.addVal(barTick._bar._barLow);			}
		}
		trackES.saveBars(false);
		return(trackES.getNumBar());
	}
	
	/**
	 * Check if we block a new trade, log it if so
	 * @param strMsg
	 * @return true when trade should be blocked
	 */
	public boolean checkBlock(String strMsg) {
		if(!_bBlockNewTrades) {
			return(false);
		}
		this.addLog("Blocked: "+strMsg);
		return(true);
	}
	
	public static int calcBTCShares(double trdAmount,double price) {
		if(!(price > 0 && trdAmount > 0)) {
			return(100);	// work-around, any reason this should not be entered
		}
		// Size is in 1e-8 units: 10000 at 50000 gives 0.2 * 100000000 = 20000000. The int cast
		// saturates at Integer.MAX_VALUE once amount / price exceeds about 21.47.
		double shares = trdAmount / price;
		shares *= BTC_SATOSHIINV;
		return((int)shares);
	}
	/**
	 * Emulate a LiveMgr setup
	 * @param bar the current Bar information, the one created/closed
	 * @param nStyle 1 = Bracket, 2 = single Market Entry, 3 = Limit Order
	 */
	public void testLiveMgr(BMBar bar,int nStyle) {
		if(!isLive()) {
			return;
		}
		if(_liveMode != BTLiveStage.LiveActive) {
			return;
		}
		BTPerm perm = getCurrPerm();
		if(perm == null) {
			return;
		}
		BTTrdSetup setup = getCurrPerm().getSetup();
		int nDir = 0;		// will be set below
		int nInterval = 5;		// Default to 5 minute Interval
		if(nStyle == 3) {
			nInterval = 2;		// for BTC, we experiment with faster bar interval
		}
		int currMinute = bar._bar._barDate.getMinute();
		currMinute += _cfg.GetIniInt("Backtest", "TestOffset", 0);
		// Direction alternates every nInterval minutes. With 5, minutes 10-14 go long (10 / 5 = 2,
		// even) and 15-19 go short. TestOffset from the config shifts the minute.
		int dir1 = (currMinute / nInterval) % 2;
		if(dir1 == 0) {
			nDir = 1;			// Up, Long Direction
		}else {
			nDir = -1;			// Down, Short Direction
		}
		int entryShares = 1;		// default Entry Size
		if(nStyle == 3) {	// Limit Order
			nDir = 1;				// Always Long, for testing the ideas
			_liveTestStage = 0;
		}
		// The stage is the minute within the interval, 0 to nInterval-1. With interval 2 (style 3)
		// only stages 0 and 1 occur, so stage 4 needs the 5-minute interval.
		_liveTestStage = currMinute % nInterval;
		_bLiveTestActive = true;
		this.addLog("LiveTest: Dir="+nDir+" Minute="+currMinute+" Stage="+_liveTestStage);
		String strMsg = "";
		/**
		 * Stage 0:  Send off Entry as Bracket Order
		 * Stage 1-3: fine Tune
		 * Stage 4:  Flatten
		 */
		switch(_liveTestStage) {
		case 0:
			// Stage 0 forces out any earlier setup before opening a new one.
			if(setup != null) {
				setup.forceExit("TestNewInitExit");
			}
			setup = perm.addSetup(nDir,bar,"TestLive");
			if(setup == null) {
				break;
			}
			double fPrcE = 0;
			if(nStyle == 3) {
				double percentAway = 0.45;		// Entry percent away, default for BTC
				// The limit sits 0.45% below the close: at 60000 that is 59730.
				fPrcE = bar._bar._barClose * (100.0 - percentAway) / 100.0;
				entryShares = calcBTCShares(_btTradeAmount, bar._bar._barClose);
				int maxEntryAge = 2;
				setup.initEntry(bar, fPrcE, 0, 0, entryShares, maxEntryAge,"BTC1");
			}
			if(nStyle == 2) {	// Stock Single Market Entry per Limit Order
				double percentAway = 2;		// Entry percent away
				if(this.useOption()) {
					// we have to calculate the option distance here, percentAway from the current price
					if(nDir > 0) {	// target/limit should be up
						// With 2% away and a close of 100, a long limit is 98 and a short one 102.
						// A bid/ask setting of 100 or more makes it a market order sized at the
						// close.
						fPrcE = bar._bar._barClose * (100.0 - percentAway) / 100.0;
					}else {			// target/limit should be down
						fPrcE = bar._bar._barClose * (100.0 + percentAway) / 100.0;
					}
					if(_btOptionBidAsk >= 100) {
						fPrcE = 0;						// Market Order
						entryShares = getTradeShares(bar._bar._barClose);
					}else {
						entryShares = getTradeShares(fPrcE);
					}
					int maxEntryAge = _btOptionMaxWait;						// Bars to wait
					setup.initEntry(bar, fPrcE, 0, 0, entryShares, maxEntryAge,"Test2-Option");
				}else {
					// Stock Trade
					entryShares = getTradeShares(bar._bar._barClose);
					fPrcE = 0;						// Market Order
					setup.initEntry(bar, fPrcE, 0, 0, entryShares, 1,"Test2-Stock");
				}
			}
			if(nStyle == 1) {		// Bracket Order
				boolean bEntryLimit = false;		// Example for Limit Entry Order, further away to get better Entry Price
				if(bEntryLimit) {
					fPrcE = bar._bar._barClose;
					// away from the current Market
					if(nDir > 0) {
						fPrcE -= getTrackMain().getTickSize() * 20;
					}else {
						fPrcE += getTrackMain().getTickSize() * 20;
					}
				}
				// Bracket uses a 4-tick target, 8-tick stop and 6-tick trail; with a 0.25 tick
				// that is 1.00, 2.00 and 1.50. The extra exits below are added only when nSize2 is
				// above 0.
				int nSize2 = 0;	// second Position has to be Zero, because not working !
				int nTargetTicks1 = 4;
				int nTargetTicks2 = 6;
				double fTarDist1 = getTrackMain().getTickSize() * nTargetTicks1; 
				double fStopDist = getTrackMain().getTickSize() * 8; 
				int maxEntryAge = 1;
				setup.initEntry(bar,fPrcE,fTarDist1,fStopDist,entryShares+nSize2,maxEntryAge,"LiveTest1");
				setup.setTrailOffset(6 * getTrackMain().getTickSize());	// test a medium Trail as default
				if(nSize2 > 0) {			// only if there is something
					strMsg = "";
					if(getDiag()) {
						strMsg = "Target1="+nTargetTicks1+"Ticks"+" Size1="+entryShares;
					}
					setup.addExit(fTarDist1, 0, entryShares, strMsg);
				
					double fTarDist2 = nTargetTicks2 * getTrackMain().getTickSize();
					strMsg = "";
					if(getDiag()) {
						strMsg = "Target2="+nTargetTicks2+"Ticks"+" Size2="+nSize2;
					}
					setup.addExit(fTarDist2,0,nSize2, strMsg);
				}
			}
			break;
		case 1:
		case 2:
		case 3:
			if(setup != null && setup.isInPos()) {
				// change the Stage1 Exit
				if(nStyle == 1) {
					if(_liveTestStage == 1) {
						BTTrdExit exit = setup.getTrdExit(0);
						if(exit != null) {
							if(setup.getDir() > 0) {
								// In stage 1 the first target moves 2 ticks against the position
								// direction; stage 2 then forces the exit.
								exit._fPrcT -= getTrackMain().getTickSize() * 2;	// 2 Ticks too far away
							}else {
								exit._fPrcT += getTrackMain().getTickSize() * 2;	// 2 Ticks too far away
							}
						}
					}
					if(_liveTestStage == 2) {
						setup.forceExit("LiveTest1B");
					}
				}
			}
			break;
		case 4:
			if(setup != null && setup.isInPos()) {
				setup.forceExit("Stage4Exit");
			}
			break;
		default:
			break;
		}
		// The setup processes the bar in every stage, including a setup just created in stage 0.
		if(setup != null) {
			setup.processBar(bar);
		}
	}
	
	/**
	 * Return status, if BTLiveMgr is running and trading
	 * @return
	 */
	public boolean isLiveActive() {
		if(_liveMode == BTLiveStage.LiveActive) {
			return(true);
		}
		return(false);
	}

	public BTTrdSetup getLtmLastSetup() {
		return(_ltmLastSetup);
	}
	public LiveTrdMgrMode getLtmMode() {
		return(_ltmMode);
	}
	public void setLtmDir(int nDir) {
		_ltmDir = nDir;
	}
	public void setLtmVolWant(int nVol) {
		_ltmVolWant = nVol;
	}
	public int getLtmDir() {
		return(_ltmDir);
	}
	public int getLtmVolWant() {
		return(_ltmVolWant);
	}
	public void setTrdMgrMode(LiveTrdMgrMode ltmMode) {
		if(_ltmMode == ltmMode) {
			return;	// no mode switch, nothing to log
		}
		this.addLog("LiveMgr: Sym="+_btSym+" Mode "+_ltmMode+" -> "+ltmMode);
		_ltmMode = ltmMode;
	}
	
	public void ltmReset() {
		_ltmLastSetup = null;
		_ltmDir = 0;
		_ltmVolWant = 0;
	}
	public BMBar getLastBar() {
		BMBar bar = null;
		if(_trackMain != null) {
			bar = _trackMain.getBar(_dataIdxCurr);
		}
		return(bar);
	}

	public BTRunMode getBTRunMode() {
		return(_btRunMode);
	}
	/**
	 * Set Backtest filter Range
	 * @param nDate
	 * @param nTimeMin time after midnight, default to 00:00
	 * @param nTimeMax
	 * @return
	 */
	public int setFilterRange(int nDate,int nTimeMin,int nTimeMax) {
		UtilDateTime dt0 = new UtilDateTime();
		dt0.setDate(nDate);
		// A start time of 0 keeps whatever time setDate leaves. A missing end time becomes
		// 23:59:59 of the same date.
		if(nTimeMin > 0) {
			dt0.setTime(nTimeMin);
		}
		UtilDateTime dt1 = new UtilDateTime(dt0);
		if(nTimeMax > 0) {
			dt1.setTime(nTimeMax);
		}else {
			dt1.setTime(UtilDateTime.MAX_HHMMSS);
		}
		return(setFilterRange(dt0,dt1));
	}
	
	/**
	 * Set filter Range.
	 * @param dt0
	 * @param dt1
	 * @return 0 on success, -1/-2 dtStart/End wrong
	 */
	public int setFilterRange(UtilDateTime dt0,UtilDateTime dt1) {
		if(dt0 == null || !dt0.isValid()) {
			return(-1);	// Missing/invalid Start Date
		}
		if(dt1 == null || !dt1.isValid()) {
			return(-2);	// Missing/invalid End 
		}
		// Copies of the dates are stored. This does not set _bFilterDate. Bar-run mode filters
		// only when that flag was set by the FilterRange definition key, while signal-list mode
		// filters whenever both dates exist.
		_filterDT0 = new UtilDateTime(dt0);
		_filterDT1 = new UtilDateTime(dt1);
		return(0);
	}
	
	public UtilDateTime getFilterDT0() {
		return(_filterDT0);
	}
	public UtilDateTime getFilterDT1() {
		return(_filterDT1);
	}
	
	/**
	 * Get the Number of Shares, given the Trade Amount Sizing Rule
	 * @param fPrc (Limit) Price
	 * @return
	 */
	public int getTradeShares(double fPrc) {
		if(fPrc <= 0) {
			return(-1);
		}
		return(BTMgr.calcShares(_btTradeAmount,fPrc));
	}
	
	/**
	 * Find a Signal. This is only possible to be used when starting with Signals in the File
	 * @param strSignal
	 * @return null if not found, else the first match
	 */
	public BTSignal findSignal(String strSignal) {
		int max = getNumSignal();
		BTSignal signal;
		for(int idx = 0;idx < max;idx++) {
			signal = getSignal(idx);
			// The first case-insensitive match wins.
			if(signal._signalTxt.equalsIgnoreCase(strSignal)) {
				return(signal);
			}
		}
		return(null);
	}
	public BTSignal getSignal(int idx) {
		if(idx >= 0 && idx < getNumSignal()) {
			return(_arrSignal.get(idx));
		}
		return(null);
	}
	public int getNumSignal() {
		return(_arrSignal.size());
	}
	public BTSignal addSignal(String strSignal) {
		BTSignal signal = new BTSignal(strSignal);
		// Sequence numbers are 1-based, in the order signals are added.
		signal._signalSeq = _arrSignal.size()+1;
		_arrSignal.add(signal);
		return(signal);
	}
	public void setProgress(double fPercent) {
		_btProgresPercent = fPercent;
		if(_progressBar != null && _btProgresPercent > 0) {
			_progressBar.setVisible(true);
			// Maps percent onto the bar's maximum: 25% of 1000 gives 250. Zero or negative percent
			// leaves the bar unchanged.
			double fFac = (fPercent * _progressBar.getMaximum()) / 100.0;
			_progressBar.setValue((int)fFac);
		}
	}
	public void setProgress(int idx,int max) {
		double fPercent = 0;
		if(max > 0) {
			// 3 of 12 gives 25%, and max 0 gives 0.
			fPercent = (100.0*idx) / max;
		}
		setProgress(fPercent);
	}
	public void setProgress(JProgressBar progressBar) {
		_progressBar = progressBar;
	}
	public BTSignal getSignalCurr() {
		return(_signalCurr);
	}
	public double getTradeAmount() {
		return(_btTradeAmount);
	}
	public String getBTBack() {
		return(_btBack);
	}
	public boolean useOption() {
		return(_btUseOption);
	}
	
	public boolean isLiveTestActive() {
		return(_bLiveTestActive);
	}
	public int getLiveStage() {
		return(_liveTestStage);
	}
	public void setLastSetup(BTTrdSetup ltmLastSetup) {
		_ltmLastSetup = ltmLastSetup;
	}
	/**
	 * Static Helper Function to check if forward Mode is Entry
	 * @param ltmMode
	 * @return
	 */
	public static boolean isLtmEntry(LiveTrdMgrMode ltmMode) {
		if(ltmMode == LiveTrdMgrMode.LtmWaitEntry) {
			return(true);
		}
		if(ltmMode == LiveTrdMgrMode.LtmSentEntry) {
			return(true);
		}
		return(false);
	}
	/**
	 * Check if Test Live Manager should be used
	 * @return
	 */
	public boolean testLiveMgr() {
		if(_testLiveMgr == null) {
			return(false);
		}
		if(_testLiveMgr.length() < 1) {
			return(false);
		}
		return(true);
	}
	public void setBlockNewTrades(boolean bBlock) {
		// Logs only on an actual change.
		if(this._bBlockNewTrades == bBlock) {
			return;
		}
		_bBlockNewTrades = bBlock;
		if(_bBlockNewTrades) {
			addLog("Block Trading activated");
		}else {
			addLog("Block Trading deactivated");
		}
	}
	public boolean getBlockNewTrades() {
		return(this._bBlockNewTrades);
	}
	/**
	 * Return the current Live Values, vlaHr, valTop, valLow, and the Indicator Values
	 * @return
	 */
	public String getBTLiveVal() {
		if(_currPerm == null) {
			return("");
		}
		BTPerm.BTPermBar barInfo = _currPerm.getBarInfo(1);
		if(barInfo == null) {
			return("");
		}
		// ValInfo lists indexes into the bar info values, and ValInd lists indexes into the bar's
		// own values. 1E09 prints as an empty field. Output looks like "[1.5,2,/20.25,]", with the
		// slash only when text precedes it.
		String strValInd = this.getCfg().GetIniTxt(BTMgr.CFG_SECT,"ValInd",null);
		String strValInfo = this.getCfg().GetIniTxt(BTMgr.CFG_SECT,"ValInfo",null);
		String strOut = "";
		List<Integer> arrLiveValInfo;
		if(strValInfo != null) {
			arrLiveValInfo = new ArrayList<Integer>();
			int max = UtilMisc.loadIntegerArray(strValInfo, ",", arrLiveValInfo);
			int idxVal;
			double fVal;
			for(int idx = 0;idx < max;idx++) {
				idxVal = arrLiveValInfo.get(idx);
				fVal = barInfo._arrVal.get(idxVal);
				String strVal = "";
				if(fVal != UtilMisc.VAL_UNSET) {
					strVal = UtilString.cutZeros(fVal);
				}
				strOut = strOut + strVal + ",";		
			}
		}
		List<Integer> arrLiveValInd;
		if(strValInd != null) {
			if(strOut.length() > 0) {
				strOut = strOut + "/";
			}
			arrLiveValInd = new ArrayList<Integer>();
			int max = UtilMisc.loadIntegerArray(strValInd, ",", arrLiveValInd);
			int idxVal;
			double fVal;
			for(int idx = 0;idx < max;idx++) {
				idxVal = arrLiveValInd.get(idx);
				fVal = barInfo._bar.getVal(idxVal);
				String strVal = "";
				if(fVal != UtilMisc.VAL_UNSET) {
					strVal = UtilString.cutZeros(fVal);
				}
				strOut = strOut + strVal + ",";		
			}
		}
		// Wrapped in brackets only when more than one character was produced.
		if(strOut.length() > 1) {
			strOut = "["+strOut + "]";
		}
		return(strOut);
	}
}
