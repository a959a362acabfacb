package pelvino;

import java.util.ArrayList;
import java.util.List;

public class BTTrdSetup
{
	public enum BTSetupStage
	{
		Init,
		EntryStage,
		InPos,
		Done,
		Kill			// Auto-kill
	}
	
	// Setup Direction
	private int _nSetupDir = 0;			// -1 = short, 1 = long
	private int _nSetupOrigDir = 0;		// Only used to record Option short versus long

	public int _nSetupID;
	
	// Setup Info

	public BTSetupStage _setupStage = BTSetupStage.Init;
	
	private double _tickSize = 0.01;
	private boolean _bEntryAStop = false;		// true=entry is stop (vs. limit price)
	
	private BTMgr _btMgr;
	private BMBar _barCurr;
	private BTTrdExit _exitMain;				// Main Exit (for getting command stops)
	private List<BTTrdExit> _arrExit = new ArrayList<BTTrdExit>();

	// In Bar#'s (backtesting-only?)
	private int _nBarNbrCurr;
	private int _nBarNbr0;		// Not used ?
	private int _nBarNbrEntryOrder;
	private int _nBarNbrE;
	private int _nBarNbr1;
	private int _nMaxEntryAge;
	
	// Real time entry
	// : when a trade is actually entered (not backtested)
	private UtilDateTime _dateE;	// Real-time entry time
	
	// Prices
	// Entry Prices
	private double _fPrcEWant;	// 0 = Market Order
	private double _fPrcEGot;
	private double _fPrcXGot;
	
	private double _fPrcSOff;	// Stop Offset (From Market, at Init)
	private double _fPrcTOff;	// Target Offset (From Market, at Init)
	private double _fPrcBest;	// Best Price since Entry
	
	private BTTrdSetup _oppSetup;	// Setup on opposite side (if Option trade, for finding overlapping trade)

	// Live trades
	private int _liveEntryID;	// Actual ordID for this order (if real order)
	
	// Constructors
	public BTTrdSetup(BTMgr mgr,int nDir)
	{
		_btMgr = mgr;
		_nSetupDir = nDir;
		_nSetupOrigDir = nDir;
		_exitMain = new BTTrdExit(this);
		_exitMain._nExitID = 1;	// Not EntryID
	}

	// Stages
	// - EntryStage - active, waiting for limit entry
	// - InPos - entered into position, waitng for exit
	// - Done - position exited
	// - Kill - eliminate - entry doesn't get filled
	
	// Bar-by-bar processing
	// Returns:
	// 0 = processed
	// Kill stage ordinal (or current stage ordinal) if the entry expired
	public int processBar(BMBar bar)
	{
		_barCurr = bar;
		_nBarNbrCurr = bar._bar._barNbr;
		
		BTSetupStage nStage_ = _setupStage;

		if (_setupStage == BTSetupStage.EntryStage)
		{
			// Check for Entry Age
			int nEntryBarAge = _nBarNbrCurr - _nBarNbrEntryOrder;
			// A max age of 0 means the entry never expires. Example: max 3 with the entry bar at
			// 10 expires on bar 14.
			if (_nMaxEntryAge > 0 && nEntryBarAge > _nMaxEntryAge)
			{
				if (_btMgr.getDiag())
				{
					String txtData = String.format("Entry @ %.5f expired (Age=%d, MaxEntryAge=%d)",_fPrcEWant,nEntryBarAge,_nMaxEntryAge);
					// setStage turns Kill into Done, so an expired entry returns Done's ordinal,
					// not Kill's.
					return setStage(BTSetupStage.Kill,txtData).ordinal();
				}
				return setStage(BTSetupStage.Kill,null).ordinal();
			}
			
			// Check for entry
			int nBarTickH = 0;
			int nBarTickL = 0;
			int nBarTickO = 0;
			int nBarTickW = 0;

			// Adjust for proper tick price Up or Down based on Dir & IsStop
			if (_fPrcEWant > 0)
				_fPrcEWant = UtilMisc.roundIncrement(_fPrcEWant,_tickSize);

			// Calc entry
			// - allow entry at open if wanted price was directly inside the bar
			if (_fPrcEWant <= 0)
				setEntry(bar._bar._barOpen);	// Market order
			else
			{	// Check if limit order got filled
				// Prices are compared as whole tick counts so that float noise can't decide a
				// fill. Example: tick 0.01 and want 1.04 give 104.
				nBarTickH = UtilMisc.roundDouble(bar._bar._barHigh / _tickSize);
				nBarTickL = UtilMisc.roundDouble(bar._bar._barLow / _tickSize);
				nBarTickO = UtilMisc.roundDouble(bar._bar._barOpen / _tickSize);
				nBarTickW = UtilMisc.roundDouble(_fPrcEWant / _tickSize);
				
				if (_nSetupDir > 0)
				{	// Entry Long
					if (!_bEntryAStop)
					{	// Limit buy
						// - allow em to improve it or not
						if (!_btMgr.getEntryLimitCanImprove())		// Live=off, BT=?
						{
							// Without improvement, a limit buy fills at the wanted price only if
							// the bar opened above it and the low reached it. With ShouldCross,
							// the low must go strictly below. An open at or below the wanted price
							// fills at the open.
							if (nBarTickO > nBarTickW)		// BT: 105 > 104
							{
								if (!_btMgr.getEntryShouldCross())	// BT=?
								{
									if (nBarTickL <= nBarTickW)	// BT 103 <= 104
										setEntry(_fPrcEWant);		// Kind of stupid to be greater than wanted price
								}
								// Should really be for Live ?
								else if (nBarTickL < nBarTickW)	// (104 < 104)
									setEntry(_fPrcEWant);
							}
							else	// BT: 102 > 104
								setEntry(bar._bar._barOpen);		// Enter for Limit Buy @ or better than limit order price, enter at open
						}
						else	// Live=on
						{	// Can improve it - bar Low is at or lower
							// With improvement allowed, the fill is always at the wanted price
							// once the low reaches it (or goes below it with ShouldCross), even if
							// the open was lower.
							if (!_btMgr.getEntryShouldCross())		// If Shouldn't cross, then allow improve, for sure
							{
								if (nBarTickL <= nBarTickW)			// Else, if LOW below entry, use entry price
									setEntry(_fPrcEWant);
							}
							// Should really be for Live ?
							else if (nBarTickL < nBarTickW)		// For Should cross, limit must have actually CROSSED the price
								setEntry(_fPrcEWant);		// Would think entry should be Open or price way lower than Entry Price
						}
					}
					else
					{	// Stop buy
						// - enter if price goes higher than HIGH
						if (nBarTickH >= nBarTickW)
							setEntry(_fPrcEWant);		// A stop entry gets filled at the price if candle goes above
					}
				}
				else	// nDir < 0
				{	// Entry Short (at a limit price)
					if (!_bEntryAStop)
					{	// Limit Short - at a higher price
						if (!_btMgr.getEntryLimitCanImprove())		// Check if can improve the limit or not (price comes down to where limit order is)
						{											// - if no improve, check can cross or not
							// This mirrors the limit buy. An open below the wanted price needs the
							// high to reach it (strictly pass it with ShouldCross). An open at or
							// above the wanted price fills at the open.
							if (nBarTickO < nBarTickW)				// IE: price = 12, Wanted = 13, must go past 13 in the bar to fill
							{
								if (!_btMgr.getEntryShouldCross())	// BT=?							
								{	// Check if OK if it just hits the number - if so, allow entry - OK since didn't cross
									if (nBarTickH >= nBarTickW)		// BT: 13 >= 13
										setEntry(_fPrcEWant);		// Not improvement, but allow it
								}
								// Should really be for Live ?
								else if (nBarTickH > nBarTickW)	// BT: 14 > 13
									setEntry(_fPrcEWant);		// IE: Short Limit@13, Price = 12, bar crossed 13
							}
							else// bar Open >= Wanted
								setEntry(bar._bar._barOpen);	// Enter @ Open for Better than Limit Short (open at 14 > 13, so enter @ 14)
						}							// > IE: JPY, Open@191.84, Wanted 191.80, (BT: TrdSetup: Entered @ 191.840 (Dir=-1, Want=191.800, Bar#=97, ShouldCross=F, CanImprove=F, IsStopEntry=F)
						else	// Live=on
						{	// Can improve it
							if (!_btMgr.getEntryShouldCross())					// If Shouldn't cross, then allow improve, for sure
							{
								if (nBarTickH >= nBarTickW)			// Else, if HIGH above entry, use entry price
									setEntry(_fPrcEWant);
							}
							// Should really be for Live ?
							else if (nBarTickH > nBarTickW)		// For Should cross, limit must have actually CROSSED the price
								setEntry(_fPrcEWant);		// Would think entry should be @ Open, which is way above if end up here
						}
					}
					else
					{	// Stop Short (Goes Lower - Danger short since will likely be punished by going higher)
						// A stop short fills at the wanted price as soon as the low touches it.
						if (nBarTickL <= nBarTickW)
							setEntry(_fPrcEWant);
					}
				}
			}
		}
		
		// Runs even on the bar that just filled, so same-bar exits depend on
		// getAllowExitInEntryBar.
		checkExit(bar);

		if (_btMgr.getDiag())
		{
			// Check exit of position
			if (isInPos() && nStage_ == BTSetupStage.EntryStage)
			{
				addMsg("Starting new Position: " + this);
			}
			// Finished entering position
			if (isAllFilled() && nStage_ == BTSetupStage.InPos)
			{
				addMsg("Position completed: " + this);
			}
			// If exited at all, show message (may not be all the way out yet)
			if (isExited() && nStage_ == BTSetupStage.InPos)
				addMsg("Position exited: " + this);
		}

		return 0;
	}

	// Testing if trade entered but not exited
	// - think can assume in position if not Done/Kill
	public boolean isInPos()
	{
		if (_setupStage != BTSetupStage.InPos)
			return false;
		// Once exit fills cover the whole entry size, the setup is no longer treated as in
		// position even if the stage is still InPos.
		if (isAllFilled())
			return false;
		return true;
	}
	
	// Get all exit sizes together
	public int getAllSize()
	{
		// Entry sizes of the main exit plus every added exit. isAllFilled and getLeft compare
		// fills against this total.
		int nVolAll = _exitMain.getSizeEntry();
		int nNumExit = getNumExit();
		for (int iExit = 0; iExit < nNumExit; iExit++)
		{
			BTTrdExit exit1 = getTrdExit(iExit);
			nVolAll += exit1.getSizeEntry();
		}
		return nVolAll;
	}

	// Check backtesting exit
	private int checkExit(BMBar bar)
	{
		if (!isInPos())		// Can't exit if already exited
			return 1;
		
		int nPosAge = getPosAgeBar();
		boolean bAllowExit = true;
		// Only the best-price tracking is gated here; the exit checks below run either way.
		if (!_btMgr.getAllowExitInEntryBar())	// BT=on, Live=off
		{
			if (nPosAge == 0)
				bAllowExit = false;				// Block exit checking if in Entry bar
		}
		
		// Update excursions
		if (bAllowExit)
		{
			// Update FavExcursion if main entry is in market
			if (getDir() > 0)
			{	// Long
				// A best price of 0 or less means it is not yet set.
				if (_fPrcBest <= 0)	// Also need to check if already initialized
					_fPrcBest = bar._bar._barHigh;	// Actually only FavExc if in bar e+1
				if (_fPrcBest < bar._bar._barHigh)	// Exit OK
					_fPrcBest = bar._bar._barHigh;
			}
			else	// Short
			{
				if (_fPrcBest <= 0)
					_fPrcBest = bar._bar._barLow;	// Actually only FavExc if in bar e+1
				if (_fPrcBest > bar._bar._barLow)	// Allow exit this bar (favorite excursion takes precedence)
					_fPrcBest = bar._bar._barLow;
			}
		}
		else
			_fPrcBest = getPrcE();				// Make it flat
		
		// Check exit - but only if 1st bar in past entry bar
		// Real-time = At def, can exit Next Bar (Entry is not in-market until next bar)
		// - allow exit if first bar or else wipe out FavExc (won't be able to exit this bar - it just broke on!)
		// Backtest
		// - if not allowed to exit in entry bar, the exit is at next bar open (compared to previous close)
		// Comp:
		// - if BackTest not allowed to Exit in 1st bar, then P/L must be based on Open ?
		// - so to compare properly, if Right after Entry we have an exit, must compare to OPEN of that bar 
		_exitMain.checkExit(bar);
		
		// Stops checking the other exits once the main exit has moved the setup to Done.
		if (_setupStage.ordinal() >= BTSetupStage.Done.ordinal())
			return 0;
		
		// Check exits of all exits - CURRENTLY can't do if in EntryBar and no exit in Entry bar
		int nNumExit = getNumExit();
		for (int iExit = 0; iExit < nNumExit; iExit++)
		{
			BTTrdExit exit1 = getTrdExit(iExit);
			exit1.checkExit(bar);
		}
		
		return 0;
	}

	// Retrieve an Exit by #
	public BTTrdExit getTrdExit(int idx)
	{
		if (idx >= 0 && idx < getNumExit())
			return _arrExit.get(idx);
		return null;
	}

	public int getNumExit()
	{
		return _arrExit.size();
	}
	
	// Market functions
	// Entry: See _fPrcE
	public double getPrcE()
	{
		return _fPrcEGot;	// Actual entry price
	}
	
	public double getPrcEntryWant()
	{
		return _fPrcEWant;	// 0 = Market Order
	}

	// Current position in bars
	// - 0 = In Entry Bar
	// - -1 = Not Entered
	public int getPosAgeBar()
	{
		int nDiff = _nBarNbrCurr - _nBarNbrE;
		// An entry bar number of 0 or less reads as not entered.
		if (_nBarNbrE <= 0)
			nDiff = -1;		// Not entered
		return nDiff;
	}

	/**
	 * Enter the main entry
	 * @param fPrcE
	 * @return stage ordinal after entering
	 */
	public int setEntry(double fPrcE) {
		_fPrcEGot = fPrcE;
		_nBarNbrE = _nBarNbrCurr;
		if (_barCurr != null)
			_dateE = new UtilDateTime(_barCurr._bar._barDate);	// Date entered

		// Offsets are turned into absolute prices around the fill only while still in EntryStage.
		// Because setStage(InPos) runs after this, setStop/setTarget still apply their
		// min-distance rules. Example: long fill 100.00, TOff 0.50, SOff 0.30 gives target 100.50
		// and stop 99.70.
		if (_setupStage == BTSetupStage.EntryStage) {
			// Auto Adjust TargetPrc (if looking to get filled, otherwise always already adjusted)
			if (_fPrcTOff > 0) {
				double fNewPrcT = _fPrcEGot;
				if (_nSetupDir > 0)
					fNewPrcT = _fPrcEGot + _fPrcTOff;
				else
					fNewPrcT = _fPrcEGot - _fPrcTOff;
				setTarget(fNewPrcT, null);
			}
			// Auto Adjust StopPrc
			if (_fPrcSOff > 0) {
				double fNewPrcS = _fPrcEGot;
				if (_nSetupDir > 0)
					fNewPrcS = _fPrcEGot - _fPrcSOff;
				else
					fNewPrcS = _fPrcEGot + _fPrcSOff;
				setStop(fNewPrcS, false, null);
			}
		}
		// Inform all exits
		_exitMain.setEntry(fPrcE);

		int nNumExit = getNumExit();
		for (int iExit = 0; iExit < nNumExit; iExit++) {
			BTTrdExit exit1 = getTrdExit(iExit);
			exit1.setEntry(fPrcE);
		}
		
		if (_btMgr.getDiag())
		{
			String txtData = String.format("Entered @ %.5f (Dir=%d, Want=%.5f, Bar#=%d ShouldCross=%b, CanImprove=%b, IsStopEntry=%b)",
				_fPrcEGot, _nSetupDir, _fPrcEWant, _nBarNbrE,
				_btMgr.getEntryShouldCross(),
				_btMgr.getEntryLimitCanImprove(),
				_bEntryAStop
				);
			return setStage(BTSetupStage.InPos,txtData).ordinal();
		}
		else
			return setStage(BTSetupStage.InPos,null).ordinal();
	}

	// Set stop for any Exit->Main
	// Rules:
	//   - fPrcS <= 0: return -1
	//   - while not yet in position, too tight stops are widened to the min stop dist from the entry price
	//   - if no stop, set stop
	//   - if stop already set, only a tighter stop is accepted unless forced (else return -2)
	public int setStop(double fPrcS,boolean bForce,String strMsg)
	{
		if (fPrcS <= 0)
			return -1;
		
		// Adjust for min stop dist (check in points - so check at set time, not calc time, especially for Options)
		String txtAdd = "";
		int nMinStopDistTicks = _btMgr.getMinStopDistTicks();
		// Min-distance widening applies only until the setup is past EntryStage and only for a
		// limit or stop entry (_fPrcEWant > 0). Distance is in ticks from the wanted price, not
		// the filled one. Example: want 10.00, tick 0.01, min 20 ticks, long stop 9.90 gives 10
		// ticks, so the stop moves to 9.80.
		if (_fPrcEWant > 0 && nMinStopDistTicks > 0 && _setupStage.ordinal() <= BTSetupStage.EntryStage.ordinal())
		{	// Check if stop is too tight
			double fStopDist = (_fPrcEWant - fPrcS);
			if (_nSetupDir < 0)
				fStopDist = -fStopDist;		// BT: Want=14.565500, S=14.548000, Dir=-1 (but deleted), Bar#=92
			fStopDist /= _tickSize;
			int nStopDist = UtilMisc.roundDouble(fStopDist);
			if (nStopDist < nMinStopDistTicks)
			{	// Too tight - adjust
				double fPrcS_ = _fPrcEWant;
				double fMinDist = nMinStopDistTicks * _tickSize;
				if (_nSetupDir > 0)
					fPrcS_ -= fMinDist;
				else
					fPrcS_ += fMinDist;
				// Adjust
				txtAdd = String.format(" - Stop too tight - adjusting %.5f -> %.5f (MinEntryDistTicks=%d)",fPrcS,fPrcS_,nMinStopDistTicks);
				fPrcS = fPrcS_;
			}
		}
		
		// Check stop:
		if (_exitMain._fPrcS == 0)		// init - no stop
		{
			if (_btMgr.getDiag())
			{
				String txtData;
				if (strMsg == null || strMsg.length() < 1) {
					txtData = String.format("Set Stop %.5f%s",fPrcS,txtAdd);
				} else {
					txtData = String.format("Set Stop %.5f (%s)%s",fPrcS,strMsg,txtAdd);
				}
				addMsg(txtData);
			}
			// Set stop
			_exitMain._fPrcS = fPrcS;
			return 0;
		}
		else		// Stop already set
		{
			if (_nSetupDir > 0)
			{
				// Once a stop is set, a long stop can only move up and a short stop only down,
				// unless forced. An equal price is refused with -2.
				if (fPrcS <= _exitMain._fPrcS && !bForce)
					return -2;
				// > current stop is tighter
				if (_btMgr.getDiag())
				{
					String txtData;
					if (strMsg == null || strMsg.length() < 1) {
						txtData = String.format("Changed Stop %.5f -> %.5f%s",_exitMain._fPrcS,fPrcS,txtAdd);
					} else {
						txtData = String.format("Changed Stop %.5f -> %.5f (%s)%s",_exitMain._fPrcS,fPrcS,strMsg,txtAdd);
					}
					addMsg(txtData);
				}
				_exitMain._fPrcS = fPrcS;
			}
			else
			{	// Short: lowering the stop price tightens it
				if (fPrcS >= _exitMain._fPrcS && !bForce)
					return -2;
				if (_btMgr.getDiag())
				{
					String txtData;
					if (strMsg == null || strMsg.length() < 1) {
						txtData = String.format("Changed Stop %.5f -> %.5f%s",_exitMain._fPrcS,fPrcS,txtAdd);
					} else {
						txtData = String.format("Changed Stop %.5f -> %.5f (%s)%s",_exitMain._fPrcS,fPrcS,strMsg,txtAdd);
					}
					addMsg(txtData);
				}
				_exitMain._fPrcS = fPrcS;
			}
			
			return 0;
		}
	}
	
	// Set target for any Exit->Main
	// Rules:
	// - if target != current value, then post setting
	public int setTarget(double fPrcT,String strMsg)
	{
		// Returns -1 only for 0. Any other value returns 1, even when the target is unchanged.
		// Negative targets skip rounding.
		if (fPrcT == 0)
			return -1;
		
		// Round the value
		double fPrcTNew = fPrcT;
		if (fPrcT > 0)
			fPrcTNew = UtilMisc.roundIncrement(fPrcT,_tickSize);
		
		String txtAdd = "";

		// Adjust for min target dist (check in points - so check at set time, not calc time, especially for Options)
		int nMinTarDistTicks = _btMgr.getMinTarDistTicks();
		if (_fPrcEWant > 0 && nMinTarDistTicks > 0 && _setupStage.ordinal() <= BTSetupStage.EntryStage.ordinal())
		{	// Check if target is too tight
			double fTarDist = (fPrcTNew - _fPrcEWant);		// Positive target
			if (_nSetupDir < 0)
				fTarDist = -fTarDist;
			fTarDist /= _tickSize;
			int nTarDist = UtilMisc.roundDouble(fTarDist);
			// Example: want 50.00, tick 0.05, min 10 ticks, long target 50.30 is 6 ticks, so the
			// target moves to 50.50.
			if (nTarDist < nMinTarDistTicks)
			{	// Too tight - adjust
				double fPrcT_ = _fPrcEWant;	// Long: > EntryPrice
				double fMinDist = nMinTarDistTicks * _tickSize;
				if (_nSetupDir > 0)
					fPrcT_ += fMinDist;
				else
					fPrcT_ -= fMinDist;
				// Adjust
				txtAdd = String.format(" - Target too tight - adjusting %.5f -> %.5f (MinEntryDistTicks=%d)",fPrcTNew,fPrcT_,nMinTarDistTicks);
				fPrcTNew = fPrcT_;
			}
		}

		if (_exitMain._fPrcT != fPrcTNew)
		{
			if (_btMgr.getDiag())
			{
				if (_exitMain._fPrcT > 0) {
					String txtData;
					if (_exitMain._fPrcT > 0) {
						if (strMsg == null || strMsg.length() < 1) {
							txtData = String.format("Changed Target %.5f -> %.5f%s",_exitMain._fPrcT,fPrcTNew,txtAdd);
						} else {	// Changed Target 80.06400 -> 80.0640 (tsProfit)
							txtData = String.format("Changed Target %.5f -> %.5f (%s)%s",_exitMain._fPrcT,fPrcTNew,strMsg,txtAdd);
						}
					}
					else		// Set Target 80.06400 (strMsg)
					{
						txtData = String.format("Set Target %.5f (%s)%s",fPrcTNew,strMsg,txtAdd);
					}
					addMsg(txtData);
				}
				else
				{
					String txtData;
					if (strMsg == null || strMsg.length() < 1) {
						txtData = String.format("Set Target %.5f%s",fPrcTNew,txtAdd);
					} else {
						txtData = String.format("Set Target %.5f (%s)%s",fPrcTNew,strMsg,txtAdd);
					}
					addMsg(txtData);
				}
			}
			// Set target
			_exitMain._fPrcT = fPrcTNew;
		}
		
		return 1;
	}

	private double setEntryPrc(double fPrcE)
	{
		// Returns -1 for a non-positive price; otherwise the stored wanted price after rounding to
		// the tick.
		if (fPrcE <= 0)
			return -1;
		
		fPrcE = UtilMisc.roundIncrement(fPrcE,_tickSize);
		if (_fPrcEWant != fPrcE)
		{
			if (_btMgr.getDiag())
			{
				String txtData;
				if (_fPrcEWant <= 0)
					txtData = String.format("Set EntryPrc to %.5f",fPrcE);
				else
					txtData = String.format("Changed EntryPrc %.5f to %.5f",_fPrcEWant,fPrcE);
				addMsg(txtData);
			}
			// Change entry Prc
			_fPrcEWant = fPrcE;
		}
		
		return _fPrcEWant;
	}
	

	// When init setup with ticksize
	public void setTickSize(double tickSize)
	{
		_tickSize = tickSize;
	}
	
	
	public int getDir() { return _nSetupDir; }
	public int getOrigDir() { return _nSetupOrigDir; }
	
	public int addExit(BTTrdExit exit)
	{
		_arrExit.add(exit);
		return getNumExit();
	}
	
	// Convert Strat ConfigExit to setup exit and add
	public BTTrdExit addExit(double fTarDist,double fStopDist,int nTradeSize,String strMsg)
	{
		BTTrdExit exit = new BTTrdExit(this);
		exit.setSizeEntry(nTradeSize);
		_arrExit.add(exit);
		// ID 1 belongs to the main exit, so the first added exit gets 2, the next 3, and so on.
		exit._nExitID = _arrExit.size() + 1;	// Important - ExitID = 1 is reserved for MAIN exit (see std constructor), and 0 doesn't work for other reasons
		
		// Non-positive distances leave the exit's offsets at whatever BTTrdExit starts them with.
		if (fStopDist > 0)
			exit._fPrcSOff = fStopDist;
		if (fTarDist > 0)
			exit._fPrcTOff = fTarDist;		// Target =0 & StopDist > 0 allowed (sets to BE)

		if (strMsg != null && strMsg.length() > 0)
			addMsg(strMsg + " (" + exit + ")");
		
		return exit;
	}

	/**
	 * Simplified init for BackTest
	 * If EntryPrc < 0, means a Stop Entry
	 * @param bar
	 * @param fPrcE
	 * @param fTarDist
	 * @param fStopDist
	 * @param nSize
	 * @param nMaxEntryAge
	 * @param strMsg
	 * @return 0
	 */
	public int initEntry(BMBar bar, double fPrcE, double fTarDist, double fStopDist,
			int nSize, int nMaxEntryAge,String strMsg) {
		
		if (_btMgr.checkBlock("initEntry "+ strMsg))
			return 0;
			
		// If short, will convert to Long
		if (nSize < 0)
			nSize = -nSize;
			
		_barCurr = bar;

		String strInit = "";
		_fPrcEWant = 0;

		// A negative max age keeps the previous value.
		if (nMaxEntryAge >= 0)		// Max Entry Bars
			_nMaxEntryAge = nMaxEntryAge;

		// A negative price marks a stop entry. The flag is never cleared here, so a later limit
		// init on the same setup stays a stop.
		if (fPrcE < 0)				// Stop entry
		{
			fPrcE = -fPrcE;
			_bEntryAStop = true;
		}
		if (fPrcE > 0)
			setEntryPrc(fPrcE);

		if (_btMgr.getDiag())
		{
			if (_fPrcEWant > 0)
			{
				if (!_bEntryAStop)
					strInit = String.format("InitEntry %d Shares Limit Entry @ %.5f", nSize, _fPrcEWant);
				else
					strInit = String.format("InitEntry %d Shares Stop Entry @ %.5f", nSize, _fPrcEWant);
			}
			else
				strInit = String.format("InitEntry %d Shares Entry @ Market", nSize);
		}
		
		// TARGET/STOP exit
		_fPrcSOff = UtilMisc.roundIncrement(fStopDist,_tickSize);
		if (_btMgr.getDiag())
		{
			if (_fPrcSOff > 0)
			{
				String txtData = String.format(", StopDist=%.5f",_fPrcSOff);
				strInit += txtData;
			}
		}

		_fPrcTOff = UtilMisc.roundIncrement(fTarDist,_tickSize);
		if (_btMgr.getDiag())
		{
			if (_fPrcTOff > 0 )
			{
				String txtData = String.format(", TargetDist=%.5f",_fPrcTOff);
				strInit += txtData;
			}
			
			if (strMsg != null && strMsg.length() > 0)
				strInit += " (" + strMsg + ")";

			setStage(BTSetupStage.EntryStage, strInit);
		}
		else
			setStage(BTSetupStage.EntryStage, null);

		_exitMain.setSizeEntry(nSize);
		// Uses the last processed bar number, not the bar passed in, since _nBarNbrCurr isn't
		// updated from it here. Entry age counts from this value.
		_nBarNbrEntryOrder = _nBarNbrCurr;				// Bar# of Entry bar - note: entry bar can loop back to 0
		
		return 0;
	}

	
	// Set pos size (for scaling into/out of position) - sets main exit entry size
	private int setPosSize(int nSize)
	{
		if (getMgr().getDiag())
			addMsg("Changing Position Size " + _exitMain.getSizeEntry() + " -> " + nSize);
		_exitMain.setSizeEntry(nSize);
		return nSize;
	}

	// Set stage (+addLog)
	public BTSetupStage setStage(BTSetupStage nStage,String strMsg)
	{
		if (strMsg != null && strMsg.length() > 0)
			addMsg(strMsg);
		
		// Stages only move forward by enum ordinal, so the enum order is part of the logic. Any
		// request above Done, including Kill, is stored as Done.
		int nNumNew = nStage.ordinal();
		int nNumStage = _setupStage.ordinal();
		if (nNumNew <= nNumStage)	// Don't downgrade stage status, i.e., Entered -> UnEntered, etc.
			return _setupStage;
		if (nNumNew > BTSetupStage.Done.ordinal())
			nStage = BTSetupStage.Done;			// Anything over 'Done' stage=Done
		_setupStage = nStage;
		
		return _setupStage;
	}

	// Add message to mgr log
	public void addMsg(String strMsg)
	{
		String strPrefix = _btMgr.getStratPrefix();
		if (strMsg == null || strMsg.length() < 1)
			return;
		
		String strSetup = getSym() + "/S#" + _nSetupID + ":";
		
		// Messages are logged only in diagnostic mode.
		if (_btMgr.getDiag()) {
			if (_barCurr != null)
				_btMgr.addLog(strPrefix + _barCurr.getBarPrefix(1) + strSetup + " " + strMsg);
			else
				_btMgr.addLog(strPrefix + "Bar#" + _nBarNbrCurr + strSetup + " " + strMsg);
		}
	}

	public BTMgr getMgr() { return _btMgr; }
	public String getDirTxt()
	{
		String strDir = String.format("%d", _nSetupDir);
		if (_nSetupDir != _nSetupOrigDir)
			strDir += String.format("/%d", _nSetupOrigDir);		// Orig value if exit was converted from Short to Long
		return strDir;
	}

	@Override
	public String toString()
	{
		String strMsg = "Setup#" + _nSetupID + " Dir=" + getDirTxt() + " Stage=" + _setupStage
				+ " Entry=" + String.format("%.5f,", _fPrcEWant)
					+ "/" + String.format("%.5f", _fPrcEGot)
				+ " Exit=" + _exitMain;
		if (_nBarNbrCurr > 0)
			strMsg += " Bar#" + _nBarNbrCurr;
		if (_liveEntryID > 0)
			strMsg += " EntryID=" + _liveEntryID;
		return strMsg;
	}
	
	// When backtesting updated bars and rolling over setup
	public void setBarNbrCurr(int barNbr) { _nBarNbrCurr = barNbr; }
	public double getTickSize() { return _tickSize; }
	public int getBarNbrCurr() { return _nBarNbrCurr; }

	public int getAllFilled() {
		int ret = _exitMain.getSizeExit();
		int nNumExit = getNumExit();
		for (int iExit = 0; iExit < nNumExit; iExit++) {
			BTTrdExit exit1 = getTrdExit(iExit);
			ret += exit1.getSizeExit();
		}
		return ret;
	}

	public int exitSetup(String strMsg)
	{
		// Set X -> Current price if not set
		if (_exitMain._fPrcX <= 0)
			_exitMain._fPrcX = _barCurr._bar._barClose;
		
		_fPrcXGot = _exitMain._fPrcX;
		_nBarNbr1 = _barCurr._bar._barNbr;					// Bar# when setup ended
		
		setStage(BTSetupStage.Done,strMsg);

		return 0;
	}
	
	public BTSetupStage getStage() { return _setupStage; }

	// Force immediate exit at curr price
	// - can't have a GOOD price so ignore it
	// + returns 1 if not in position (setup killed), else the result of the main exit
	public int forceExit(String strMsg)
	{
		if (_btMgr.checkBlock("forceExit "+ strMsg))
			return 0;

		if (!isInPos())
		{
			// Sets Kill directly, bypassing setStage's forward-only rule. This also happens when
			// the stage is InPos but fully filled.
			_setupStage = BTSetupStage.Kill;
			return 1;
		}
		
		getLeft();
		// Exits at the current bar's close, so a current bar must have been set.
		return _exitMain.doExit(_barCurr._bar._barClose,strMsg);
	}

	public int getLeft() {
		int nFill = getAllFilled();
		int nVol = getAllSize();
		// Remaining amt
		return nVol - nFill;
	}
	
	// EntryDate
	public UtilDateTime getDateE() { return _dateE; }

	// Track access
	public String getSym()
	{
		BMDataTrack track = _btMgr.getTrackMain();
		// With no main track, the symbol shows as a placeholder.
		if (track == null)
			return "Track?";
		return track.getSym();
	}
	
	public BMBar getBarCurr()
	{
		return _barCurr;
	}
	
	public void setBarCurr(BMBar bar)
	{
		_barCurr = bar;
		_nBarNbrCurr = bar._bar._barNbr;
	}
	
	public BTTrdExit getExitMain()
	{
		return _exitMain;
	}

	public boolean isExited()
	{
		if (_setupStage.ordinal() >= BTSetupStage.Done.ordinal())
			return true;
		return false;
	}
	
	public int getBarAge()
	{
		// Unlike getPosAgeBar, this also returns -1 while the current bar number is 0 or less.
		if (_nBarNbrCurr > 0 && _nBarNbrE > 0)
			return (_nBarNbrCurr - _nBarNbrE);
		return -1;
	}
	
	public boolean isAllFilled()
	{
		int nFill = getAllFilled();
		int nVol = getAllSize();
		if (nFill >= nVol)
			return true;
		return false;
	}

	public double getMaxExcursionPrc()
	{
		// The sign is flipped for shorts so that a favourable move is positive. Example: short
		// fill 50.00 with best 49.40 gives 0.60, which is 60 ticks at 0.01.
		double fDiff = _fPrcBest - _fPrcEGot;
		if (_nSetupDir < 0)
			fDiff = -fDiff;
		return fDiff;
	}
	
	public int getMaxExcursionTicks()
	{
		double fPrcDiff = getMaxExcursionPrc();
		int nMaxTicks = UtilMisc.roundDouble(fPrcDiff / _tickSize);
		return nMaxTicks;
	}

	public double calcPriceDifference(double percent,double price) {
		if (price>0 && percent>0) {
			// Example: 2 percent of 150.00 is 3.00, then rounded to the tick. A zero or negative
			// input returns 0.
			double dist = (price*percent)/100;
			dist = UtilMisc.roundIncrement(dist,_tickSize);
			return dist;
		}
		return 0;
	}
	
	public double calcTickDistance(int ticks) {
		double dist = ticks*_tickSize;
		dist = UtilMisc.roundIncrement(dist,_tickSize);
		return dist;
	}
	
	public void setTrailOffset(double trailDist) {
		_exitMain.setTrailOffset(trailDist);
	}

	// Active setup
	public boolean isActive() {
		// Init and EntryStage count as active; only Done and Kill do not.
		if (_setupStage==BTSetupStage.Kill) return false;
		if (_setupStage==BTSetupStage.Done) return false;
		return true;
	}

	// Opposite hedge trade status
	public void setOpposite(BTTrdSetup setup) {
		_oppSetup = setup;
	}
	public BTTrdSetup getOpposite() {
		return _oppSetup;
	}

	// Check for is in entry or in pos - for opposite flip		
	public boolean isEntryOrInPos() {
		if (_setupStage==BTSetupStage.EntryStage)
			return true;
		return isInPos();
	}
	// Track key status
	public void setEntryID(int nOrdID) { _liveEntryID = nOrdID; }		// Store actual ordID for id entry (live trades = non-0)
	public int getEntryID() { return _liveEntryID; }
	public boolean getEntryAStop() { return _bEntryAStop; }

	/**
	 * Enters at once at fPrcEWant without storing it as the wanted price. The min-distance checks
	 * in setStop/setTarget therefore see only an earlier wanted price, if any.
	 */
	public int makeEntry(BMBar bar, double fPrcEWant, double fTarDist, double fStopDist, int nSize)
	{
		_barCurr = bar;
		String strInit = "";
		String txtData = "";

		if (_btMgr.getDiag())
		{
			strInit = String.format("InitEntry %d Shares Limit Entry @ %.5f", nSize, fPrcEWant);
		}
		
		// TARGET/STOP exit
		_fPrcSOff = UtilMisc.roundIncrement(fStopDist,_tickSize);
		if (_btMgr.getDiag())
		{
			if (_fPrcSOff > 0)
			{
				txtData = String.format(", StopDist=%.5f",_fPrcSOff);
				strInit += txtData;
			}
		}

		_fPrcTOff = UtilMisc.roundIncrement(fTarDist,_tickSize);
		if (_btMgr.getDiag())
		{
			if (_fPrcTOff > 0 )
			{
				txtData = String.format(", TargetDist=%.5f",_fPrcTOff);
				strInit += txtData;
			}

			// EntryStage must be set before setEntry so that the stop and target offsets get
			// applied around the fill.
			setStage(BTSetupStage.EntryStage, strInit);
		}
		else
			setStage(BTSetupStage.EntryStage, null);

		_exitMain.setSizeEntry(nSize);
		_nBarNbrEntryOrder = _nBarNbrCurr;				// Bar# of Entry bar - note: entry bar can loop back to 0
		
		setEntry(fPrcEWant);
		
		return 0;
	}
	
	public void replaceWithOption(double fPrcE,int nSize,int nMaxEntryAge)
	{
		setEntryPrc(fPrcE);		// Set EntryPrc
		setPosSize(nSize);			// Reset to make sure size is valid
		if (nMaxEntryAge >= 0)		// Max Entry Bars
			_nMaxEntryAge = nMaxEntryAge;
		
		// The current direction is kept as the original, and the setup becomes long. getDirTxt
		// then shows it as, for example, "1/-1".
		_nSetupOrigDir = _nSetupDir;
		_nSetupDir = 1;
	}

	public static String getDirTxt(int nDir) {
		String strDir = "Flat";
		if (nDir < 0)
			strDir = "Short";
		if (nDir > 0)
			strDir = "Long";
		return strDir;
	}
	
	public String getSetupTxt() {
		String strDir = getDirTxt(_nSetupDir);
		if (_nSetupOrigDir != 0) {
			strDir += "(O=" + getDirTxt(_nSetupOrigDir) + ")";
		}
		String strStage = _setupStage.toString();
		String strOrd = "";
		if (_liveEntryID > 0)
			strOrd = " Ord#" + (_liveEntryID%10000);
		if (_btMgr.isLiveTestActive())
			strStage += "/" + _btMgr.getLiveStage();
		String strFmt = "%g";
		UtilString.cutZeros(_fPrcEGot);
		strFmt = String.format(strFmt,_fPrcEGot);
		String strMsg = "S#" + _nSetupID + strOrd + " "
					+ _exitMain.getSizeEntry() + " " + strDir 
					+ " " + strStage
					+ " Entry=" + UtilString.cutZeros(_fPrcEWant)
					+ "/" + UtilString.cutZeros(_fPrcEGot);
		return strMsg;
	}
	
	// + CSV File Format:
	// Dir,OrigDir,Stage,LiveID,PrcEWant,PrcEGot,OptSym (optional)
	// - Exit Recs to follow
	public void saveSetup(String strFnSetup) {
		List<String> arrOut = new ArrayList<String>();
		String strSetup = _nSetupDir + "," + _nSetupOrigDir + "," 
				+ _setupStage.toString() + "," + _liveEntryID
				+ "," + _fPrcEWant + "," + _fPrcEGot;
		if (_btMgr._btOptionTradeSym != null) {
			strSetup = strSetup + "," + _btMgr._btOptionTradeSym;
		}
		arrOut.add(strSetup);
		int maxExit = getNumExit();
		// Index -1 writes the main exit first and the added exits follow in order. loadSetup
		// relies on this: line 0 is the setup, line 1 the main exit, and the rest are extra exits.
		for (int idxExit=-1; idxExit<maxExit; idxExit++) {
			BTTrdExit exit = _exitMain;
			if (idxExit >= 0) {
				exit = getTrdExit(idxExit);
			}
			String strExit = exit.getCSV();
			arrOut.add(strExit);
		}
		UtilFile util = new UtilFile();
		util.writeListToFile(arrOut,strFnSetup);
	}

	public static BTTrdSetup loadSetup(BTMgr btMgr) {
		String strFnSetup = btMgr.getFnSetup(btMgr.getBTSym());
		UtilFile util = new UtilFile();
		BTTrdSetup setup = null;
		int max = util.cacheTextFile(strFnSetup);
		for (int idx=0; idx<max; idx++) {
			String strNext = util.getFileLine(idx);
			List<String> arrCSV = new ArrayList<String>();
			int maxCSV = UtilString.LoadCSVFields(strNext,arrCSV);
			switch (idx) {
			case 0:		// Setup Rec
				// A first line with fewer than 6 fields returns no setup. An empty file also
				// returns null.
				if (maxCSV < 6)
					return null;
				int nDir = UtilMisc.getIntAlways(arrCSV.get(0));
				setup = new BTTrdSetup(btMgr,nDir);
				setup._nSetupID = UtilMisc.getIntAlways(arrCSV.get(1));
				setup._nSetupOrigDir = UtilMisc.getIntAlways(arrCSV.get(1));
				// Enum valueOf throws IllegalArgumentException on a stage name that isn't listed.
				setup._setupStage = BTSetupStage.valueOf(arrCSV.get(2));
				setup._liveEntryID = UtilMisc.getIntAlways(arrCSV.get(3));
				setup._fPrcEWant = UtilMisc.getDoubleAlways(arrCSV.get(4));
				setup._fPrcEGot = UtilMisc.getDoubleAlways(arrCSV.get(5));
				if (arrCSV.size() > 6) {
					// The option symbol is stored on the manager, not on the setup.
					btMgr._btOptionTradeSym = arrCSV.get(6);
				}
				break;
			case 1:		// MainExit
				setup._exitMain.loadSetupExit(arrCSV);
				break;
			default:	// Other Exits
				BTTrdExit exit = new BTTrdExit(setup);
				exit.loadSetupExit(arrCSV);
				setup.addExit(exit);
				break;
			}
		}
		return setup;
	}

	public BTMgr getBTMgr() {
		return _btMgr;
	}

	public boolean hasBracketPrc() {
		// Either a target or a stop above 0 counts as a bracket price.
		if (_exitMain._fPrcT > 0.0) return true;
		if (_exitMain._fPrcS > 0.0) return true;
		return false;
	}
}
