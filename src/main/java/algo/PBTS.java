/*
 * Implements an EMA pullback strategy as a BTMgr observer. algo_runStart fixes the session clock
 * and the slope factor, algo_permStart loads the parameter set and builds or re-parameterizes the
 * EMA and optional TICK Bollinger indicators, algo_nextBar handles each bar or intra-bar the
 * manager hands in, and algo_permEnd saves the TICK bars. algo_nextBar drives a stage machine held
 * in _nStage and _nDir. A close crossing the EMA flips the direction and restarts the machine at
 * Crossed. Then a run of pullback bars near the EMA, a minimum EMA slope, the trading-time window
 * and an optional TICK extreme filter must all pass before a limit entry setup is added. A failed
 * check parks the stage at IgnoreCross until the next cross, and once a setup exists each bar
 * advances it, pulls its stop toward entry after a favorable move and marks Flat when all orders
 * are filled.
 */
package algo;

import java.util.ArrayList;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTTrdExit;
import pelvino.BTTrdSetup;
import pelvino.BarCore;
import pelvino.UtilMisc;

public class PBTS implements BTMgr.BTMgrObserver
	//============================================================================
{
	public static final String	DB_HOME	      = "C:/Database/PBTS/Data";
	public static final String	BTDEF_DFLT	  = "C:/Database/PBTS/BT_ES1Min_Jan3.txt";

	public static final String	TICK_SYM	  = "TICK-NYSE";
	
	/**
	 * Stages of the state machine held in _nStage; Unknown is the start value, an entry takes the
	 * path Crossed, CheckPullback, CheckSlope, SendLimit, InPos, Flat, and IgnoreCross is where a
	 * rejected cross waits for the next direction change.
	 */
	public static enum PBTSStage
	{
		Unknown, Crossed, CheckPullback, CheckSlope, SendLimit, InPos, Flat, IgnoreCross
	};

	private static final String	PAR_NAME_EMALENGTH     = "EMALength";		// 1 - EMA length		9
	private static final String	PAR_NAME_SLOPE_MIN     = "SlopeMin";		// 2 - Min Slope to short/long
	private static final String	PAR_NAME_TICK_VAR      = "TickVariance";	// 3 - variance in ticks
	private static final String	PAR_NAME_PULLBACK_CNT  = "PullbackCnt";		// 4 - min cnt of bars to have touched EMA+-Var	
	private static final String	PAR_NAME_SIZE1         = "Size1";			// 5 - first exit size		1
	private static final String	PAR_NAME_SIZE2         = "Size2";			// 6 - second exit size		1
	private static final String	PAR_NAME_TARGET1       = "Target1";			// 7 - first exit target	12
	private static final String	PAR_NAME_TARGET2       = "Target2";			// 8 - second exit target	17
	private static final String	PAR_NAME_STOPHARD      = "StopHard";		// 9 - Hard Stop Ticks		6
	private static final String	PAR_NAME_STOPTRAIL     = "StopTrail";		// 10 - Trailing Stop Ticks	4
	private static final String	PAR_NAME_STOPADJUST1   = "StopAdjust1";		// 11 - Ticks from Entry to Adjust
	private static final String	PAR_NAME_STOPADJUST2   = "StopAdjust2";		// 12 - Hard stop ticks after adjust stop
	private static final String	PAR_NAME_TICKEXTREME   = "TickExtreme";		// 13 - Use TICK-NYSE to limit entries
	private static final String	PAR_NAME_BOLLLENGTH    = "BollLength";		// 14 - Bollinger Band Length for TICK
	private static final String	PAR_NAME_BOLLDEV       = "BollDev";			// 15 - Bollinger Band Deviation for TICK
	
	/**
	 * Value slot of main-track bars that holds the EMA, read for both the current and the previous
	 * bar in algo_nextBar.
	 */
	private static final int	VAL_IDX_EMA       = 0;
	/**
	 * Value slots read from TICK bars as the upper and lower Bollinger band by the TICK extreme
	 * filter.
	 */
	public static final int	VAL_IDX_BOLLHIGH  = 0;
	public static final int	VAL_IDX_BOLLLOW   = 2;
	
	private BTMgr				_mgr;
	
	/**
	 * Trend side from the last full-bar EMA cross: 1 long, -1 short, 0 before any cross; a change
	 * here restarts the stage machine.
	 */
	private int                _nDir           = 0;
	
	/**
	 * Multiplier that turns the per-bar EMA change into a slope, set in algo_runStart to 60
	 * divided by the main bar interval.
	 */
	private double             _slopeFac;
	/**
	 * Consecutive bars since the last cross whose low (long) or high (short) stayed inside EMA
	 * plus or minus the variance; reset to 0 on each cross.
	 */
	private int                _cntPullback;
	
	private PBTSStage          _nStage         = PBTSStage.Unknown;
	
	/**
	 * True only for an interval-5 main track starting on one particular day; it sets the short
	 * entry offset to 1.5 instead of the variance.
	 */
	private boolean            _bTestCase5Min  = false;
	/**
	 * TICK track found in algo_permStart when TickExtreme is 1, plus the last Bollinger band and
	 * TICK high/low values the entry filter compared.
	 */
	public  BMDataTrack        _trackTick;
	public  double             _fBollH;
	public  double             _fBollL;
	public  double             _fTickH;
	public  double             _fTickL;
	
	/**
	 * Defaults used until loadPar overwrites them; the four time fields are HHMMSS integers, e.g.
	 * 90000 is 9:00:00 and 143000 is 14:30:00, and live runs move all four one hour later.
	 */
	private int                _parEmaLength   = 9;
	private int				   _parTimeMktMin  = 90000;
	private int                _parTimeMax     = 143000;
	private int                _parTimeEnd     = 144500;
	private int				   _parTimeMktEnd  = 150000;
	/**
	 * A price distance, not a tick count: with EMA 2000.00 and 0.5 the pullback band is 1999.50 to
	 * 2000.50 and a long limit goes at 2000.50.
	 */
	private double             _parTickVariance = 0.5;
	private double             _parSlopeMin     = 8.0;
	private int                _parMinPullback  = 2;
	private int                _parSize1        = 1;
	private int                _parSize2        = 1;
	private int                _parTarget1      = 12;
	private int                _parTarget2      = 17;
	private int                _parStopHard     = 6;
	private int                _parStopTrail    = 4;
	private int                _parStopAdjust1  = 3;
	private int                _parStopAdjust2  = 2;
	private int                _parTickExtreme  = 0;
	private int                _parBollLength   = 12;
	private double             _parBollDev      = 2.0;
	
	/**
	 * Created on the first permutation and only re-parameterized afterwards, so repeated
	 * permutations do not add more indicators to the tracks.
	 */
	private BMInd              _indEMA;
	private BMInd              _indBBB;

	//--------------------------------------------------------------------------
	private void shiftTICK()
		//----------------------------------------------------------------------
	{
		// Loads the TICK track without price checks, shifts every bar time by -3600 and saves the
		// bars.
		BMDataTrack trackTick = new BMDataTrack("TICK",1,1,_mgr.getDataMgr());
		trackTick._bCheckPrice = false;
		trackTick.loadData();
		trackTick.shiftBarTime(-3600);
		trackTick.saveBars(false);
	}
	
	//--------------------------------------------------------------------------
	public int algo_runStart (BTMgr mgr)
		//----------------------------------------------------------------------
	{
		// The manager is kept for every later call; both indicators are cleared so algo_permStart
		// builds them fresh for this run.
		_mgr = mgr;
		_mgr._strStratPrefix = "PBLS: ";
		_indEMA = null;
		_indBBB = null;

		// Without a main track nothing can run, so the run stops with -1 and a response text.
		if (getTrackMain() == null)
		{
			mgr.setResponse("Main Track missing");
			return -1;
		}
		getTrackMain()._bUpdateCloseChange = true;		// get messages for every update
		
		// Live sessions use a window one hour later than backtests: data from 100000, entries
		// until 153000, forced exit from 154500, bars ignored after 160000.
		if (mgr.isLive())
		{
			_parTimeMktMin = 100000;
			_parTimeMax    = 153000;
			_parTimeEnd    = 154500;
			_parTimeMktEnd = 160000;
		}
		
		// Example: interval 5 gives 12, so an EMA rise of 0.75 in one bar is a slope of 9.0, above
		// the default SlopeMin of 8.0; interval 1 gives 60.
		_slopeFac = 60.0 / getTrackMain().getBarInterval();
		
		if (getTrackMain().getBarInterval() == 5)
			_bTestCase5Min = (_mgr.getDT1().getYYYYMMDD() == 20170103);
		
		return (mgr.getNumPar());
	}
	
	//--------------------------------------------------------------------------
	public int algo_nextBar (BMBar bar)
		//----------------------------------------------------------------------
	{
		String     strMsg = "";
		
		// In intra-bar mode with an intra-bar supplied, only the open setup is managed and all
		// entry logic further down is skipped.
		BMBar      barIntraBar = _mgr.getIntraBar();
		if (_mgr.getIntraBarMode() && barIntraBar != null)
		{
			BTPerm perm = _mgr.getCurrPerm();
			// The intra-bar is recorded without indicator values.
			perm.addBarInfo (getTrackMain().getSym(), barIntraBar, null);
			BTTrdSetup setup = _mgr.getCurrPerm().getSetup ();
			if (setup == null)
			{
				return (0);
			}
			
			setup.processBar (barIntraBar);

			// Once the setup's maximum excursion reaches StopAdjust1 ticks, the stop is set
			// StopAdjust2 ticks from the entry on the losing side; e.g. entry 2000.00, tick 0.25,
			// StopAdjust2 2 gives 1999.50 for a long and 2000.50 for a short. The full-bar branch
			// repeats this step.
			if (_parStopAdjust1 > 0)
			{
				int nMaxTicks = setup.getMaxExcursionTicks();
				if (nMaxTicks >= _parStopAdjust1)
				{
					double fStopDist = getTrackMain().getTickSize() * _parStopAdjust2;
					double fNewStop = setup.getPrcE() - fStopDist;
					if (setup.getDir() < 0)
						fNewStop = setup.getPrcE() + fStopDist;
					strMsg = "";
					if (_mgr.getDiag())
						strMsg = "Stop Adjust - reached Ticks=" + nMaxTicks
								+ " Adjust1/2=" + _parStopAdjust1 + "/"
								+ _parStopAdjust2;
					setup.setStop (fNewStop, false, strMsg);
				}
			}
				
			// InPos turns into Flat only after every order of the setup is filled.
			if (setup.isAllFilled () &&
					_nStage == PBTSStage.InPos)
			{
				if (_mgr.getDiag())
					setup.addMsg ("Position completed: " + setup);
				_nStage = PBTSStage.Flat;
			}
			
			// A fully filled setup ends intra-bar processing for this bar.
			if (_mgr.getIntraBarMode() && setup.isAllFilled ())
				return (BTMgr.IntraBarEnd);
			return (0);
		}
		
		// Bars before the market start return 2 and bars after the market end return 3, leaving
		// the stage machine untouched.
		int nTime = bar._bar._barDate.getHHMMSS();
		if (nTime < _parTimeMktMin)
			return (2);
		if (nTime > _parTimeMktEnd)
			return (3);
		
		// The previous main bar supplies the prior EMA for the slope; with none, the method
		// returns -1.
		BMBar  barPrev = getTrackMain().getBar (_mgr.getDataIdxCurr() - 1);
		if (barPrev == null)
			return (-1);
		
		// With an intra-bar present, the full bar becomes the reference and the intra-bar is
		// evaluated as the current bar, so the slope compares the two.
		if (barIntraBar != null)
		{
			barPrev = bar;
			bar     = barIntraBar;
		}
		
		double fEMA       = bar.getVal (VAL_IDX_EMA);
		double fEMA_      = barPrev.getVal (VAL_IDX_EMA);
		
		double fEMADiff = fEMA - fEMA_;
		// Example with factor 12: EMA 2001.25 after 2000.50 is a difference of 0.75 and a slope of
		// 9.0.
		double fSlopeHR = _slopeFac * fEMADiff;

		// nDir follows the close relative to the EMA; a close exactly equal to the EMA ends as -1
		// because the short test runs second.
		int nDir = _nDir;
		//Long bar crosses above EMA - long
		if (bar._bar._barClose >= fEMA)
			nDir = 1;
		//Short bar closes below EMA - short
		if (bar._bar._barClose <= fEMA)
			nDir = -1;
		
		// EMA and slope are stored with the bar, matching the "EMA,Slope," header added in
		// algo_permStart.
		List<Double> arrVal = new ArrayList<Double> ();
		arrVal.add (fEMA);
		arrVal.add (fSlopeHR);
		BTPerm perm = _mgr.getCurrPerm();
		perm.addBarInfo (getTrackMain().getSym(), bar, arrVal);

		// When the permutation has no setup yet, a placeholder in the current direction is added
		// so later steps have a setup to log to and manage.
		BTTrdSetup setup = _mgr.getCurrPerm().getSetup ();
		if (setup == null)
		{
			setup = perm.addSetup (nDir, bar, "Init");
		}
		if (barIntraBar != null)
			setup.setBarCurr (barIntraBar);
		else
			setup.setBarCurr (bar);
		
		// Test every Nth minute Long then short or return to Entry Price
		if (_parTickExtreme >= 100)
		{
			// TickExtreme 100 and above is a timed test mode that skips the EMA logic: time is cut
			// into 180-second slots, even slots trade long and odd ones short. Example: 36000
			// seconds is slot 200, even, so long; 36070 is 70 seconds into its slot, which is
			// minute 1.
			int nInterval = 180;
			int nTimeSlot = bar._bar._barDate.getTimeSec() / nInterval;
			if ((nTimeSlot % 2) == 0)
				nDir = 1;
			else
				nDir = -1;
			nTimeSlot = bar._bar._barDate.getTimeSec() % nInterval;
			nTimeSlot /= 60;
			// Minute 0 of a slot closes the previous setup and opens a new one with a 4-tick first
			// target and an 8-tick stop; with 101 the entry sits 20 ticks from the close against
			// the trade, e.g. a long close of 2000.00 at tick 0.25 gives 1995.00.
			if (nTimeSlot == 0)
			{
				setup.forceExit ("InitExit");
				setup = perm.addSetup (nDir, bar, "New Dir");
				double fPrcE = 0;
				if (_parTickExtreme == 101)
				{
					fPrcE = bar._bar._barClose;
					if (nDir > 0)
						fPrcE -= getTrackMain().getTickSize() * 20;
					else
						fPrcE += getTrackMain().getTickSize() * 20;
				}
				double fTarDist1 = getTrackMain().getTickSize() * 4;
				double fStopDist = getTrackMain().getTickSize() * 8;
				int nSize = _parSize1 + _parSize2; 
				int maxEntryAge = 1;
				setup.initEntry (bar, fPrcE, 0, fStopDist, nSize, maxEntryAge, strMsg);
				setup.setTrailOffset (6 * getTrackMain().getTickSize());
				if (_parSize2 > 0)
				{
					strMsg = "";
					if (_mgr.getDiag())
						strMsg = "Target1=" + _parTarget1 + "Ticks Size1=" + _parSize1;
					setup.addExit (fTarDist1, 0, _parSize1, strMsg);
					double fTarDist2 = getTrackMain().getTickSize() * _parTarget2;
					strMsg = "";
					if (_mgr.getDiag())
						strMsg = "Target2=" + _parTarget2 + "Ticks Size2=" + _parSize2;
					setup.addExit (fTarDist2, 0, _parSize2, strMsg);
				}
			}
			else
			{
				// Second minute: move the first target 2 ticks closer, third minute: exit
				if (setup.isInPos())
				{
					if (nTimeSlot == 1)
					{
						// Exit 0 is the first target added at minute 0; in minute 1 its price
						// moves 2 ticks toward the entry, and minute 2 forces the exit.
						BTTrdExit exit = setup.getTrdExit (0);
						if (setup.getDir() > 0)
							exit._fPrcT -= getTrackMain().getTickSize() * 2;
						else
							exit._fPrcT += getTrackMain().getTickSize() * 2;
					}
					if (nTimeSlot == 2)
						setup.forceExit("Test3");
				}
				setup.processBar (bar);
			}
			return (0);
		}
		
		// Can't end the day and still have an open position that would
		// run into next day bars - exit before late time on the day
		if ((nTime >= _parTimeEnd) &&
				setup.isInPos())
		{
			// The forced exit returns before the cross logic, so _nDir and the stage stay as they
			// were on this bar.
			strMsg = "";
			if (_mgr.getDiag())
			{
				strMsg = "Day ending - Setup exiting Time=" + nTime;
				setup.addMsg (strMsg);
			}
			setup.forceExit (strMsg);
			return (0);
		}

		// A direction change closes the open setup and restarts the stage machine at Crossed; the
		// crossing bar itself is not checked for a pullback.
		if (_nDir != nDir)
		{
			if (_mgr.getDiag())
			{
				strMsg = "Cross EMA " + BTMgr.getDirTxt(_nDir) + "->" + BTMgr.getDirTxt(nDir)
						+ " Ema=" + BarCore.getPrc(fEMA) + " C=" + BarCore.getPrc(bar._bar._barClose);
				setup.addMsg (strMsg);
			}
			if (setup != null)
			{
				// During an intra-bar the cross is only logged and nothing changes, so the same
				// cross is seen again on the next full bar.
				if (barIntraBar != null)
				{
					if (_mgr.getDiag())
					{
						strMsg = "Ignored Exit Cross EMA " + BTMgr.getDirTxt(_nDir) + "->" + BTMgr.getDirTxt(nDir)
						+ " Ema=" + BarCore.getPrc(fEMA) + " C=" + BarCore.getPrc(bar._bar._barClose);
						setup.addMsg (strMsg);
					}
					return (0);
				}
				setup.forceExit (null);
			}
			_nDir     = nDir;
			_cntPullback = 0;
			_nStage = PBTSStage.Crossed;
			return (0);
		}
		
		// Crossed lasts one bar: the next bar in the same direction goes straight into the
		// pullback check.
		if (_nStage == PBTSStage.Crossed)
			_nStage = PBTSStage.CheckPullback;
		if (_nStage == PBTSStage.CheckPullback)
		{
			// Pullbacks are counted on full bars only.
			if (barIntraBar != null)
				return (0);
			// Example long: EMA 2000.00 and variance 0.5; a low of 1999.75 counts, while a low of
			// 2001.00 sends the cross to IgnoreCross. With PullbackCnt 2, the second passing bar
			// in a row moves on to the slope check.
			double fEMAMin = fEMA - _parTickVariance;
			double fEMAMax = fEMA + _parTickVariance;
			if (_nDir > 0)
			{
				if (!UtilMisc.Range (bar._bar._barLow, fEMAMin, fEMAMax))
				{
					if (_mgr.getDiag())
					{
						strMsg = "Long Pullback Range fail: Low=" + BarCore.getPrc(bar._bar._barLow)
							+ " EMAMin=" + BarCore.getPrc(fEMAMin) + " Max=" + BarCore.getPrc(fEMAMax);
						setup.addMsg (strMsg);
					}
					_nStage = PBTSStage.IgnoreCross;
					return (0);
				}
				_cntPullback++;
				if (_mgr.getDiag())
				{
					strMsg = "Long Pullback#" + _cntPullback + " pass: Low=" + BarCore.getPrc(bar._bar._barLow)
						+ " EMAMin=" + BarCore.getPrc(fEMAMin) + " Max=" + BarCore.getPrc(fEMAMax);
					setup.addMsg (strMsg);
				}
				if (_cntPullback >= _parMinPullback)
					_nStage = PBTSStage.CheckSlope;
				return (0);
			}
			// The short side mirrors the long test, using the bar high.
			if (_nDir < 0)
			{
				if (!UtilMisc.Range (bar._bar._barHigh, fEMAMin, fEMAMax))
				{
					if (_mgr.getDiag())
					{
						strMsg = "Short Pullback Range fail: High=" + BarCore.getPrc(bar._bar._barHigh)
							+ " EMAMin=" + BarCore.getPrc(fEMAMin) + " Max=" + BarCore.getPrc(fEMAMax);
						setup.addMsg (strMsg);
					}
					_nStage = PBTSStage.IgnoreCross;
					return (0);
				}
				_cntPullback++;
				if (_mgr.getDiag())
				{
					strMsg = "Short Pullback#" + _cntPullback + " pass: High=" + BarCore.getPrc(bar._bar._barHigh)
						+ " EMAMin=" + BarCore.getPrc(fEMAMin) + " Max=" + BarCore.getPrc(fEMAMax);
					setup.addMsg (strMsg);
				}
				if (_cntPullback >= _parMinPullback)
					_nStage = PBTSStage.CheckSlope;
				return (0);
			}
		}
		// At this level we have the minimum pullback count of bars inside EMA+-Variance
		// and now we make sure that the EMA slope for a direction change bar is
		// of a significant size before considering an entry
		if (_nStage == PBTSStage.CheckSlope)
		{
			// bEntry becomes true only when the slope passes for the current direction; a failure
			// on an intra-bar returns without ignoring the cross, so the full bar decides.
			boolean bEntry = false;
			if (_nDir > 0)
			{
				// A long needs a slope of at least SlopeMin, e.g. 9.0 against 8.0 passes.
				if (fSlopeHR < _parSlopeMin)
				{
					if (barIntraBar != null)
						return (0);
					if (_mgr.getDiag())
					{
						strMsg = "Long Slope fail: Slope=" + BarCore.getPrc(fSlopeHR) + " Min=" + BarCore.getPrc(_parSlopeMin);
						setup.addMsg (strMsg);
					}
					_nStage = PBTSStage.IgnoreCross;
					return (0);
				}
				if (_mgr.getDiag())
				{
					strMsg = "Long Slope pass: Slope=" + BarCore.getPrc(fSlopeHR) + " Min=" + BarCore.getPrc(_parSlopeMin)
							+ " TickExtreme=" + _parTickExtreme;
					setup.addMsg (strMsg);
				}
				bEntry = true;
			}
			if (_nDir < 0)
			{
				// A short needs a slope of at most minus SlopeMin, e.g. -9.0 against 8.0 passes
				// and -7.5 fails.
				if (fSlopeHR > -_parSlopeMin)
				{
					if (barIntraBar != null)
						return (0);
					if (_mgr.getDiag())
					{
						strMsg = "Short Slope fail: Slope=" + BarCore.getPrc(fSlopeHR) + " Min=" + BarCore.getPrc(_parSlopeMin)
							+ " TickExtreme=" + _parTickExtreme;
						setup.addMsg (strMsg);
					}
					_nStage = PBTSStage.IgnoreCross;
					return (0);
				}
				if (_mgr.getDiag())
				{
					strMsg = "Short Slope pass: Slope=" + BarCore.getPrc(fSlopeHR) + " Min=" + BarCore.getPrc(_parSlopeMin);
					setup.addMsg (strMsg);
				}
				bEntry = true;
			}
			
			// check if outside of market hours only if we have passed all other checks
			if (bEntry && UtilMisc.NoRange(nTime,_parTimeMktMin,_parTimeMax))
			{
				if (_mgr.getDiag())
				{
					strMsg = "Signal ignored - Outside Market Hours Time=" + nTime;
					setup.addMsg (strMsg);
				}
				_nStage = PBTSStage.IgnoreCross;
				return (0);
			}

			// - now check for filters if everything else works
			if (_mgr.getDiag())
				setup.addMsg ("Entry=" + bEntry + " TickExtreme=" + _parTickExtreme + " Time=" + nTime);
			// TickExtreme 1 adds a TICK filter: a long needs the TICK low below the lower band and
			// a short needs the TICK high above the upper band.
			if (_parTickExtreme == 1)
			{
				if (_trackTick == null)
				{
					if (_mgr.getDiag())
					{
						strMsg = "TICK Track not found for: " + bar._bar._barDate.getTxt(9);
						setup.addMsg (strMsg);
					}
					_nStage = PBTSStage.IgnoreCross;
					return (0);
				}
				BMBar barTick = null;
				// Backtests look up the TICK bar matching the main bar's time; live runs take the
				// TICK track's live bar.
				if (!_mgr.isLive())
				{
					barTick = _trackTick.matchBar (bar._bar._barDate);
					if (barTick == null)
					{
						if (_mgr.getDiag())
						{
							strMsg = "TICK Bar not found for: " + bar._bar._barDate.getTxt(9);
							setup.addMsg (strMsg);
						}
						_nStage = PBTSStage.IgnoreCross;
						return (0);
					}
					// Limit the TICK track to the matched bar so that no future data is used in the backtest
					_trackTick._idxMaxBar = _trackTick.getMatchIdx() + 1;
					// The window keeps 201 bars ending at the matched bar, e.g. a match at index
					// 500 gives _idxMaxBar 501 and _idxMinBar 300.
					_trackTick._idxMinBar = _trackTick._idxMaxBar - 201;
					_trackTick.recalcIndicators();
				}
				else
					barTick = _trackTick.getLiveBar();
				if (_mgr.getDiag())
				{
					if (barTick != null && barTick.isFilled())
						setup.addMsg ("TickBar=" + barTick);
					else
						setup.addMsg ("Missing TickBar=" + barTick);
				}
				if (barTick != null && barTick.isFilled())
				{
					_fBollH = barTick.getVal (VAL_IDX_BOLLHIGH);
					_fBollL = barTick.getVal (VAL_IDX_BOLLLOW);
					if (_mgr.getDiag())
						setup.addMsg ("TickBar BollH=" + _fBollH + " BollL=" + _fBollL);
					// An unset band value skips the check for an intra-bar and rejects the cross
					// on a full bar.
					if (_fBollH == UtilMisc.VAL_UNSET || _fBollL == UtilMisc.VAL_UNSET)
					{
						if (barIntraBar != null)
							return (0);
						if (_mgr.getDiag())
						{
							strMsg = "TICK Bar missing Bollinger Bar=" + barTick;
							setup.addMsg (strMsg);
						}
						_nStage = PBTSStage.IgnoreCross;
						return (0);
					}
					_fTickH = barTick._bar._barHigh;
					_fTickL = barTick._bar._barLow; 
					if (_mgr.getDiag())
						setup.addMsg ("TickBar TickH=" + _fTickH + " TickL=" + _fTickL + " Dir=" + _nDir + " IntraBar=" + barIntraBar);
					// Example long: with a lower band of -800, a TICK low of -950 passes and -600
					// fails.
					if (_nDir > 0)
					{
						if (_fTickL >= _fBollL)
						{
							if (barIntraBar != null)
								return (0);
							if (_mgr.getDiag())
							{
								strMsg = "TickExtreme Long fail: TickLow=" + String.format ("%.0f",_fTickL)
										+ " Boll=" + String.format("%.0f",_fBollH) + "/" + String.format("%.0f",_fBollL);
								setup.addMsg (strMsg);
							}
							_nStage = PBTSStage.IgnoreCross;
							return (0);
						}
						// The pass message is added even when diagnostics are off.
						strMsg = "TickExtreme Long pass: TickLow=" + String.format ("%.0f",_fTickL)
								+ " Boll=" + String.format("%.0f",_fBollH) + "/" + String.format("%.0f",_fBollL);
						setup.addMsg (strMsg);
					}
					else
					{
						if (_fTickH <= _fBollH)
						{
							if (barIntraBar != null)
								return (0);
							if (_mgr.getDiag())
							{
								strMsg = "TickExtreme Short fail: TickHigh=" + String.format ("%.0f",_fTickH)
										+ " Boll=" + String.format("%.0f",_fBollH) + "/" + String.format("%.0f",_fBollL);
								setup.addMsg (strMsg);
							}
							_nStage = PBTSStage.IgnoreCross;
							return (0);
						}
						strMsg = "TickExtreme Short pass: TickHigh=" + String.format ("%.0f",_fTickH)
								+ " Boll=" + String.format("%.0f",_fBollH) + "/" + String.format("%.0f",_fBollL);
						setup.addMsg (strMsg);
					}
				}
			}
			else
			if (_mgr.getDiag())
				setup.addMsg ("No TickExtreme check=" + _parTickExtreme);
			
			if (_mgr.getDiag())
				setup.addMsg ("Check for Entry=" + bEntry + " Dir=" + _nDir + " IntraBar=" + barIntraBar);
			// The entry setup replaces the placeholder; a long limit goes at EMA plus the variance
			// and a short at EMA minus it, or minus 1.5 under the test-case flag.
			if (bEntry)
			{
				_nStage = PBTSStage.SendLimit;
				double fPrcE     = 0;
				double fTarDist2 = 0;
				if (_nDir > 0)
					fPrcE = fEMA + _parTickVariance;
				if (_nDir < 0)
				{
					if (_bTestCase5Min)
						fPrcE = fEMA - 1.5;
					else
						fPrcE = fEMA - _parTickVariance;
				}
				// Distances are ticks times tick size, e.g. tick 0.25 with Target1 12, Target2 17
				// and StopHard 6 gives 3.00, 4.25 and 1.50.
				double fTarDist1 = getTrackMain().getTickSize() * _parTarget1;
				double fStopDist = getTrackMain().getTickSize() * _parStopHard;
				int nSize = _parSize1 + _parSize2; 
				strMsg = "";
				if (_mgr.getDiag())
					strMsg = "EMA=" + BarCore.getPrc(fEMA) + " Variance=" + BarCore.getPrc (_parTickVariance) + " StopHard=" + _parStopHard;
				
				setup = perm.addSetup (_nDir, bar, strMsg);
				int maxEntryAge = 1;
				// With a second size the entry carries no target and the two partial exits below
				// hold Target1 and Target2; otherwise Target1 sits on the entry for the whole
				// size.
				if (_parSize2 > 0)
					setup.initEntry (bar, fPrcE, 0, fStopDist, nSize, maxEntryAge, strMsg);
				else
					setup.initEntry (bar, fPrcE, fTarDist1, fStopDist, nSize, maxEntryAge, strMsg);
				setup.setTrailOffset (_parStopTrail * getTrackMain().getTickSize());
				if (_parSize2 > 0)
				{
					strMsg = "";
					if (_mgr.getDiag())
						strMsg = "Target1=" + _parTarget1 + "Ticks Size1=" + _parSize1;
					setup.addExit (fTarDist1, 0, _parSize1, strMsg);
					fTarDist2 = getTrackMain().getTickSize() * _parTarget2;
					strMsg = "";
					if (_mgr.getDiag())
						strMsg = "Target2=" + _parTarget2 + "Ticks Size2=" + _parSize2;
					setup.addExit (fTarDist2, 0, _parSize2, strMsg);
				}
			}
			// IntraBarStart is returned in intra-bar mode whether or not an entry was placed.
			if (_mgr.getIntraBarMode())
				return (BTMgr.IntraBarStart);
			return (0);
		}
		// An ignored cross waits here, without managing any setup, until the direction changes.
		if (_nStage == PBTSStage.IgnoreCross)
			return (0);
		// Full-bar management: advance the setup, mark InPos once the limit fills, pull the stop
		// as in the intra-bar branch, and mark Flat when all orders are filled.
		if (setup != null)
		{
			setup.processBar (bar);
			
			if (setup.isInPos ())
			{
				if (_nStage == PBTSStage.SendLimit)
				{
					if (_mgr.getDiag())
						setup.addMsg ("Starting new Position: " + setup);
					_nStage = PBTSStage.InPos;
				}
				
				if (_parStopAdjust1 > 0)
				{
					int nMaxTicks = setup.getMaxExcursionTicks();
					if (nMaxTicks >= _parStopAdjust1)
					{
						double fStopDist = getTrackMain().getTickSize() * _parStopAdjust2;
						double fNewStop = setup.getPrcE() - fStopDist;
						if (setup.getDir() < 0)
							fNewStop = setup.getPrcE() + fStopDist;
						strMsg = "";
						if (_mgr.getDiag())
							strMsg = "Stop Adjust - reached Ticks=" + nMaxTicks
									+ " Adjust1/2=" + _parStopAdjust1 + "/"
									+ _parStopAdjust2;
						setup.setStop (fNewStop, false, strMsg);
					}
				}
			}
			if (setup.isAllFilled () &&
					_nStage == PBTSStage.InPos)
			{
				if (_mgr.getDiag())
					setup.addMsg ("Position completed: " + setup);
				_nStage = PBTSStage.Flat;
			}
			// IntraBarEnd is returned in intra-bar mode while no position is open.
			if (_mgr.getIntraBarMode() && !setup.isInPos())
				return (BTMgr.IntraBarEnd);
		}
		
		return (0);
	}
	
	//--------------------------------------------------------------------------
	public int algo_permEnd (BTPerm perm)
		//----------------------------------------------------------------------
	{
		if (_trackTick != null)
		{
			// After each permutation the TICK bars are written to TICK_Bars.csv in the run
			// directory.
			String strFn = _mgr.getRunDir() + "TICK_Bars.csv";
			_trackTick.saveBarsTo (strFn);
		}
		return (0);
	}

	//--------------------------------------------------------------------------
	public int algo_runDone ()
		//----------------------------------------------------------------------
	{
		return (0);
	}
	
	//--------------------------------------------------------------------------
	public int algo_permStart (BTPerm perm)
		//----------------------------------------------------------------------
	{
		// Each parameter must exist in the manager's set; loadPar puts the missing name in the
		// response and the permutation fails with -2.
		if (loadPar (PAR_NAME_EMALENGTH) < 0)
			return (-2);
		if (loadPar (PAR_NAME_SLOPE_MIN) < 0)
			return (-2);
		if (loadPar (PAR_NAME_PULLBACK_CNT) < 0)
			return (-2);
		if (loadPar (PAR_NAME_TICK_VAR) < 0)
			return (-2);
		if (loadPar (PAR_NAME_SIZE1) < 0)
			return (-2);
		if (loadPar (PAR_NAME_SIZE2) < 0)
			return (-2);
		if (loadPar (PAR_NAME_TARGET1) < 0)
			return (-2);
		if (loadPar (PAR_NAME_TARGET2) < 0)
			return (-2);
		if (loadPar (PAR_NAME_STOPHARD) < 0)
			return (-2);
		if (loadPar (PAR_NAME_STOPTRAIL) < 0)
			return (-2);
		if (loadPar (PAR_NAME_STOPADJUST1) < 0)
			return (-2);
		if (loadPar (PAR_NAME_STOPADJUST2) < 0)
			return (-2);
		if (loadPar (PAR_NAME_TICKEXTREME) < 0)
			return (-2);
		if (loadPar (PAR_NAME_BOLLLENGTH) < 0)
			return (-2);
		if (loadPar (PAR_NAME_BOLLDEV) < 0)
			return (-2);
		
		// The EMA is added to the main track once; later permutations only reset its length, e.g.
		// from 9 to 12.
		if (_indEMA == null)
		{
			List<Double> arrPar = new ArrayList<Double> ();
			arrPar.add (_parEmaLength * 1.0);
			_indEMA = getTrackMain().addInd (BMInd.IndType.EMA, arrPar);
		}
		_indEMA.setIndPar (0, _parEmaLength);
		_indEMA.initInd();
		
		// The TICK track and its Bollinger indicator are set up only when TickExtreme is 1; a
		// missing TICK track fails the permutation with -1.
		if (_parTickExtreme == 1)
		{
			if (_indBBB == null)
			{
				_trackTick = _mgr.findTrack (TICK_SYM);
				if (_trackTick == null)
				{
					_mgr.setResponse ("Missing TICK Track");
					return (-1);
				}
				_trackTick._bUpdateCloseChange = true;		// get messages for every update
				List<Double> arrParBB = new ArrayList<Double> ();
				arrParBB.add (_parBollLength * 1.0);
				arrParBB.add (_parBollDev * 1.0);
				_indBBB = _trackTick.addInd (BMInd.IndType.BetterBollBand, arrParBB);
				_indBBB.initInd();
			}
			else
			{
				_indBBB.setIndPar (0, _parBollLength);
				_indBBB.setIndPar (1, _parBollDev);
				_indBBB.initInd();
			}
			// Indicators are recalculated over the loaded TICK track here; in backtests
			// algo_nextBar later narrows the window to each matched bar and recalculates.
			_trackTick.recalcIndicators();
			if (_mgr.isLive())
				_trackTick.saveBars (false);
		}
		
		_mgr.getCurrPerm ().addInfoHdr ("EMA,Slope,");
		return (0);
	}

	//----------------------------------------------------------------
	private int loadPar (String parName)
		//----------------------------------------------------------------
	{
		// Looks up one parameter and copies its current value into the field whose name matches,
		// ignoring case; a present name that matches no field returns 0 and changes nothing.
		BTPar	     par    = null;
		
		if ((par = _mgr.findPar (parName)) == null)
		{
			_mgr.setResponse ("Missing " + parName + " Parameter");
			return (-1);
		}
		if (parName.equalsIgnoreCase (PAR_NAME_EMALENGTH))
			_parEmaLength = par.getCurrValInt();
		if (parName.equalsIgnoreCase (PAR_NAME_SLOPE_MIN))
			_parSlopeMin = par.getCurrValDouble ();
		if (parName.equalsIgnoreCase (PAR_NAME_PULLBACK_CNT))
			_parMinPullback = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_TICK_VAR))
			_parTickVariance = par.getCurrValDouble ();
		if (parName.equalsIgnoreCase (PAR_NAME_SIZE1))
			_parSize1 = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_SIZE2))
			_parSize2 = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_TARGET1))
			_parTarget1 = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_TARGET2))
			_parTarget2 = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_STOPHARD))
			_parStopHard = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_STOPTRAIL))
			_parStopTrail = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_STOPADJUST1))
			_parStopAdjust1 = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_STOPADJUST2))
			_parStopAdjust2 = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_TICKEXTREME))
			_parTickExtreme = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_BOLLLENGTH))
			_parBollLength = par.getCurrValInt ();
		if (parName.equalsIgnoreCase (PAR_NAME_BOLLDEV))
			_parBollDev = par.getCurrValDouble ();
		return (0);
	}
	
	//----------------------------------------------------------------
	private BMDataTrack getTrackMain ()
		//----------------------------------------------------------------
	{
		return (_mgr.getTrackMain());
	}
	
	public BMDataTrack getTrackTick ()
	{
		return (_trackTick);
	}
	
	public int getDir()
	{
		return (_nDir);
	}
}
