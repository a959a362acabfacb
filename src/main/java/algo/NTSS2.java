package algo;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTTrdSetup;

/**
 * Backtest observer that only goes long, and only when the low of the matching TICK bar falls to
 * or below the TICKMin parameter during market hours.
 */
public class NTSS2 implements BTMgr.BTMgrObserver
{
	public static final String DB_HOME = "C:/Database/NTSS/Data";
	public static final String BTDEF_DFLT = "C:/Database/NTSS/BT_ES1.txt";			// default backtest on startup
	public static final String TICK_SYM = "TICK-NYSE";						// symbol of the TICK track
	// Parameters names
	private static final String PAR_NAME_TICKMIN = "TICKMin";				// param name to denote TICK min value that need to get hit by current market to enable long bias trades
	private static final String PAR_NAME_STOP = "Stop";				// param name for initial stop in ticks
	private static final String PAR_NAME_TRAIL = "Trail";				// param name for trailing stop in ticks
	// Value position for indicator outputs
	private static final int VAL_IDX_EMA = 0;					// value position for EMA indicator
	// Strategy
	public enum NTSSStage{					// stages of NTSS Strategy
		Init,						// day start
		SendEntry,
		InPos,
		Flat;
	}
	private int _nDir = 1;						// current position dir: 1=long,-1=short
	private NTSSStage _nStage = NTSSStage.Init;		// initialise stage
	public BMDataTrack _trackTick;				// tick track to filter for reversal lows
	// Parameters
	private int _parTimeMktMin = 93000;					// Market open HHMMSS never start before 9.30am
	private int _parTimeMktEnd = 155900;					// Market end HHMMSS never go beyond 15:59
	public double _fTickL;									// tick for lows
	private int _parTickMin = -1000;							// minimum TICK value, otherwise no trades tracked
	private int _parTrail = 10;									// trailing stop in ticks
	private int _parStop = 10;									// initial stop in ticks
	private BTMgr _mgr;							// local copy of manager

	/*------------------------------------------------------------------------*/
	@Override
	public int algo_runStart(BTMgr mgr)
	{
		
		// This must be set first, because getTrackMain() and every later callback read _mgr.
		_mgr = mgr;						// init local copy of mgr
		_mgr._strStratPrefix = "NTSS: ";
		// A run cannot start without a main track, so it returns -1 with a response set.
		if (getTrackMain() == null) {
			mgr.setResponse("Main Track missing");
			return -1;
		}
		// all good
		return mgr.getNumPar();						// #param
	}
	/*------------------------------------------------------------------------*/
	@Override
	public int algo_nextBar(BMBar bar)
	{
		String strMsg = "";
		BMBar barIntraBar = _mgr.getIntraBar();
		// Intra-bar updates only move the fills of the current setup. Entry logic runs only on
		// main bars.
		if (_mgr.getIntraBarMode() && barIntraBar != null) {
			BTPerm perm = _mgr.getCurrPerm();
			perm.addBarInfo(getTrackMain().getSym(),barIntraBar,null);		// pass info to perm
			// just check if we have been filled
			BTTrdSetup setup = _mgr.getCurrPerm().getSetup();			// get current setup
			if (setup == null) return 0;

			// IntraBar risk mgmt setup
			setup.processBar(barIntraBar);

			if (setup.isAllFilled() && _nStage == NTSSStage.InPos)
			{
				if (_mgr.getDiag() ) setup.addMsg("Position completed: " + setup);
				_nStage = NTSSStage.Flat;
			}
			// Returns 102 once every order is filled, so the manager can stop feeding intra-bars.
			if (_mgr.getIntraBarMode() && setup.isAllFilled()) return BTMgr.IntraBarEnd;					// all filled - early quit
			return 0;
		} else
		{
			// main Day bar
			BTTrdSetup setup = _mgr.getCurrPerm().getSetup();			// get current setup
			BTPerm perm = _mgr.getCurrPerm();
			// part time filter
			int nTime = bar._bar._barDate.getHHMMSS();
			// Times are HHMMSS integers, so 92959 is skipped and returns 2. At 155900 or later,
			// any open setup is force-exited and the bar returns 3.
			if (nTime < _parTimeMktMin) return 2;
			if (nTime >= _parTimeMktEnd) {
				if (setup != null) setup.forceExit("DayEnd");
				return 3;					// day end
			}
			// Creates a long placeholder setup, so the steps below never see a null setup.
			if (setup == null) setup = perm.addSetup(1,bar,"Init");			// default dir

			if (barIntraBar != null)
				setup.setBarCurr(barIntraBar);				// update current main bar in setup - O/HLC of main bar
			else 
				setup.setBarCurr(bar);

			// lookup TICK bar
			BMBar barTick = null;
			if (_trackTick == null)
			{
				if (_mgr.getDiag() ) {
					strMsg = "TICK Track not found for: " + bar._bar._barDate.getTxt(9);
					setup.addMsg(strMsg);
					_mgr.setResponse(strMsg);
				}
				// A missing TICK track aborts the bar with -2, whether or not diagnostics are on.
				return -2;												// abort - wrong init
			} else if (!_mgr.isLive())			// non-live - try to match date in TICK track
			{
				barTick = _trackTick.matchBar(bar._bar._barDate);
				if (barTick == null)
				{
					if (_mgr.getDiag() ) {
						strMsg = "TICK Bar not found for: " + bar._bar._barDate.getTxt(9);
						setup.addMsg(strMsg);
					}
					// When no TICK bar matches this date and no setup is open, the stage drops back
					// to Init and the bar is skipped.
					if (!setup.isEntryOrInPos()) {
						_nStage = NTSSStage.Init;
						return 0;
					}
				}
			}
			else barTick = _trackTick.getLiveBar();									// get last live bar as TICK bar

			// When no TICK bar is found, _fTickL keeps the low from the previous bar.
			if (barTick != null) _fTickL = barTick._bar._barLow;						// tick for lows
			// Logic
			if (!setup.isEntryOrInPos()) 	// new setup needed
			{
				if (barTick != null && barTick.isFilled())
				{
					// Entry fires only when the TICK low is at or below _parTickMin. With -1000, a
					// low of -1000 enters and a low of -999 does not.
					if (_fTickL > _parTickMin)
					{
						if (barIntraBar != null)
						{
							// nothing for IntraBAr adv exits - at least right now
							
						} else 
						{
							if (_mgr.getDiag() ) {
							}
						}
						return 0;
					} else 
					{
						strMsg = "TickExtreme pass: TickBar=" + barTick;
						setup.addMsg(strMsg);

						_nStage = NTSSStage.SendEntry;
						_nDir = 1;			// always long for TICK Extremes low

						// calculate entry
						double fEntryPrice = 0.0;
						double fLimitTgt = 0.0;							// target price
						// The stop distance is the tick size times _parStop. With a tick size of
						// 0.25 and Stop=10, that gives 2.5.
						double fStopTgt = getTrackMain().getTickSize() * _parStop;			// initial stop w variable params
						int nSize = _nDir;

						strMsg = "";
						setup = perm.addSetup(_nDir,bar,strMsg);
						// An unfilled entry expires after one bar.
						int maxEntryAge = 1;												// expire by next bar
						setup.initEntry(bar,fEntryPrice,fLimitTgt,fStopTgt,nSize,maxEntryAge,strMsg);
						// The trail offset is in price units. With a tick size of 0.25 and
						// Trail=10, that gives 2.5.
						setup.setTrailOffset(_parTrail *getTrackMain().getTickSize());
						return 0;
					}

				} else if (_mgr.getDiag() ) {
					setup.addMsg("Missing TickBar=" + barTick);
				}
				return 0;
			}
			// process current setups
			if (setup == null) return 0;
			
			// Process bars after entry, update prices, state, timeout entry and look for other exits
			// exits
			setup.processBar(bar);

			// The stage advances SendEntry to InPos to Flat, and each step fires only from the
			// stage before it.
			if (setup.isInPos() && _nStage == NTSSStage.SendEntry)
			{
				if (_mgr.getDiag() ) setup.addMsg("Starting new Position: " + setup);
				_nStage = NTSSStage.InPos;
				
			}

			if (setup.isAllFilled() && _nStage == NTSSStage.InPos)
			{
				if (_mgr.getDiag() ) setup.addMsg("Position completed: " + setup);
				_nStage = NTSSStage.Flat;
			}

		}			// end daily bar
		return 0;				// OK
	}
	/*------------------------------------------------------------------------*/
	@Override
	public int algo_permEnd(BTPerm perm)
	{
		if (_trackTick != null)
		{
			String fileName = _mgr.getRunDir() + "TICK_Bars.csv";
		}
		return 0;
	}
	/*------------------------------------------------------------------------*/
	@Override
	public int algo_runDone()
	{
		return 0;
	}
	/*------------------------------------------------------------------------*/
	@Override
	public int algo_permStart(BTPerm perm)
	{
		// All three parameters are reloaded for every perm. The first missing one aborts the perm
		// with -2.
		if (loadPar(PAR_NAME_TICKMIN) < 0) return -2;
		if (loadPar(PAR_NAME_TRAIL) < 0) return -2;
		if (loadPar(PAR_NAME_STOP) < 0) return -2;
		// The TICK track is looked up again for each perm. When it is missing, the perm returns
		// -1.
		_trackTick = _mgr.findTrack(TICK_SYM);			// lookup the TICK track
		if (_trackTick == null) {
			_mgr.setResponse("Missing TICK Track");
			return -1;
		}
		return 0;
	}
	/*------------------------------------------------------------------------*/
	private int loadPar(String parName)
	{
		BTPar par = null;
		// A missing parameter sets the response and returns -1.
		if ((par = _mgr.findPar(parName)) == null) {
			_mgr.setResponse("Missing " + parName + " Parameter");
			return -1;
		} 
		// Names match case-insensitively. An unknown name that is found still returns 0 but
		// changes nothing.
		if (parName.equalsIgnoreCase(PAR_NAME_TICKMIN)) _parTickMin = par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_TRAIL)) _parTrail = par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_STOP)) _parStop = par.getCurrValInt();
		return 0;													// success
	}
	/*------------------------------------------------------------------------*/
	private BMDataTrack getTrackMain() {
		return _mgr.getTrackMain();
	}
	/*------------------------------------------------------------------------*/
	public BMDataTrack getTrackTick() {
		return _trackTick;
	}
	/*------------------------------------------------------------------------*/
	public int getDir() {
		return _nDir;
	}

}
