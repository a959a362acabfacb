/*
 * Backtests short VXX positions opened at a fixed time of day and closed on age, profit target,
 * stop or a VIX level. algo_runStart checks for the main track, and algo_permStart loads eight
 * parameters and resets the running profit. algo_nextBar, called for each main-track bar, first
 * tries to open one position and then scans every open position for exits. Profits of closed
 * positions accumulate in _EquTotal, which startPos adds to the trade amount, so position sizes
 * compound within a permutation.
 */
package algo;

import java.util.ArrayList;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTPos;
import pelvino.UtilDateTime;

public class VXXShort implements BTMgr.BTMgrObserver
{
	public static final String	BTDEF_DFLT		= "/Database/VXX/VXX1.txt";
	public static final String	VXX_HOME		= "/Database/VXX";
	public static final String	VXX_EXP			= VXX_HOME + "/Exp.csv";
	public static final String	VXX_DATA		= VXX_HOME + "/Data.csv";

	// Parameters
	private static final String	PAR_NAME_ENTRYDAY	= "EntryDay";
	private static final String	PAR_NAME_ENTRYTIME	= "EntryTime";
	private static final String	PAR_NAME_MAXPOS		= "MaxPos";
	private static final String	PAR_NAME_EXITAGE	= "ExitDays";
	private static final String	PAR_NAME_EXITTAR	= "Target";
	private static final String	PAR_NAME_EXITSTOP	= "Stop";
	private static final String	PAR_NAME_VIXEXIT	= "VixExit";
	private static final String	PAR_NAME_VIXENTRY	= "VixEntry";

	private int					_parEntryDay	= 1;			// entry week day, 0=any day
	private int					_parMaxPos		= 10;			// max positions
	private int					_parEntryTime	= 240;			// entry time in minutes after 9:30
	private int					_parExitAge		= 30;			// days to exit
	private double				_parExitTar		= 3;			// exit target
	private double				_parExitStop	= 10;			// exit stop
	/**
	 * A VIX close at or above this closes every open position on that bar.
	 */
	private double				_parVixExit		= 20;
	/**
	 * A VIX close at or above this blocks new entries.
	 */
	private double				_parVixEntry	= 15;

	private BTMgr				_btMgr;
	/**
	 * Sum of the P/L of positions closed in the current permutation; reset in algo_permStart.
	 */
	private double				_EquTotal;

	// ================================================================================================================================
	// algo_runStart 0
	// ================================================================================================================================
	@Override
	public int algo_runStart(BTMgr btMgr)
	{
		_btMgr = btMgr;
		_btMgr._strStratPrefix = "VXX: ";

		if (getTrackMain() == null)
		{
			btMgr.setResponse("Main Track missing");
			return -1;
		}
		return btMgr.getNumPar();
	}

	// ================================================================================================================================
	// algo_runDone 0
	// ================================================================================================================================
	@Override
	public int algo_runDone()
	{
		return 0;
	}

	// ================================================================================================================================
	// loadPar 0
	// ================================================================================================================================
	private int loadPar(String parName)
	{
		// Copies the named parameter's current value into its field by case-insensitive name
		// match; a missing parameter sets the response and returns -1, which algo_permStart turns
		// into -2.
		BTPar par = null;

		if ((par = _btMgr.findPar(parName)) == null)
		{
			_btMgr.setResponse("Missing " + parName + " Parameter");
			return -1;
		}
		if (parName.equalsIgnoreCase(PAR_NAME_ENTRYDAY))
			_parEntryDay = par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_ENTRYTIME))
			_parEntryTime = par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_MAXPOS))
			_parMaxPos = par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_EXITAGE))
			_parExitAge = par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_EXITTAR))
			_parExitTar= par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_EXITSTOP))
			_parExitStop = par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_VIXEXIT))
			_parVixExit = par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_VIXENTRY))
			_parVixEntry = par.getCurrValDouble();

		return 0;
	}

	// ================================================================================================================================
	// algo_permStart 0
	// ================================================================================================================================
	@Override
	public int algo_permStart(BTPerm permCurr)
	{
		if (loadPar(PAR_NAME_ENTRYDAY) < 0)
			return -2;
		if (loadPar(PAR_NAME_ENTRYTIME) < 0)
			return -2;
		if (loadPar(PAR_NAME_MAXPOS) < 0)
			return -2;
		if (loadPar(PAR_NAME_EXITAGE) < 0)
			return -2;
		if (loadPar(PAR_NAME_EXITTAR) < 0)
			return -2;
		if (loadPar(PAR_NAME_EXITSTOP) < 0)
			return -2;
		if (loadPar(PAR_NAME_VIXEXIT) < 0)
			return -2;
		if (loadPar(PAR_NAME_VIXENTRY) < 0)
			return -2;
		
		// Declares one info column; algo_nextBar adds exactly one value per bar, the week day, to
		// match it.
		permCurr.addInfoHdr("WeekDay");
		permCurr._bShowSym	= false;
		
		
		// Resets compounding so each permutation starts sizing from the bare trade amount.
		_EquTotal		= 0;		

		return 0;
	}

	// ================================================================================================================================
	// algo_permEnd 0
	// ================================================================================================================================
	@Override
	public int algo_permEnd(BTPerm permCurr)
	{
		return 0;
	}

	// ================================================================================================================================
	// algo_nextBar 0
	// ================================================================================================================================
	@Override
	public int algo_nextBar(BMBar bar)
	{
		BTPerm perm = _btMgr.getCurrPerm();
		
		List<Double> arrVal = new ArrayList<>();

		int			weekDay	= bar._bar._barDate.getWeekDay();

		// add bar info values
		arrVal.add((double) weekDay);

		perm.addBarInfo(getTrackMain().getSym(), bar, arrVal);
		
		// get VIX
		double	fVIX		= 0;
		// The VIX close stays 0 when there is no VIX track or no bar at this date, so with
		// positive thresholds neither the VIX exit nor the entry block fires.
		BMDataTrack	vixTrack	= _btMgr.findTrack("VIX");

		if (vixTrack != null)
		{
			BMBar barVix = vixTrack.findBarBin(bar._bar._barDate);
			if (barVix != null)
				fVIX = barVix._bar._barClose;
		}
		boolean bVIXExit = false;
		boolean bVIXNoEntry = false;
		if (fVIX >= _parVixExit)
			bVIXExit = true;
		if (fVIX >= _parVixEntry)
			bVIXNoEntry = true;

		// convert time to minutes since 9:30
		int nTime = bar._bar._barDate.getTimeSec() / 60;
		// 570 minutes is 9:30, so a 13:30 bar gives 810 - 570 = 240, the default entry time.
		nTime -= 570;

		// entry
		if ((nTime == _parEntryTime) && !bVIXNoEntry)
		{
			// Entry needs the exact minute, VIX below the entry level, fewer open positions than
			// _parMaxPos, and either the matching week day or _parEntryDay of 0; at most one
			// position opens per bar.
			int openPos = perm.getNumOpenPos();

			if ((openPos < _parMaxPos) && ((weekDay == _parEntryDay) || (_parEntryDay == 0)))
			{
				startPos(bar, _btMgr);
			}
		}

		// exit
		int	maxPos = perm.getNumPos();
		for (int idxPos = maxPos - 1; idxPos >= 0; idxPos--)
		{
			BTPos pos = perm.getPos(idxPos);
			if (pos.isOpen() == false)
				continue;

			// check exit age and price
			boolean bPosExit = false;
			if (_parExitAge > 0)
			{
				// Age is the number of days from entry to this bar; it is stored on the position
				// only when it triggers the exit.
				int agePos = (int) pos._posDT0.getDiffDays(bar._bar._barDate);
				if (agePos >= _parExitAge)
				{
					bPosExit = true;
					pos._posAge= agePos;
				}
			}

			// exit on VIX
			if (bVIXExit)
				bPosExit = true;

			// Price checks run only when neither age nor VIX has already forced the exit.
			if (bPosExit == false)
			{
				// Gain for a short, in percent of entry: entry 20.0 and close 19.4 give 3.0, which
				// reaches the default target of 3; a close of 22.0 gives -10.0, which hits the
				// default stop of 10. A zero or negative target or stop turns that check off.
				double fPer = 100.0 * (pos._priceEntry - bar._bar._barClose) / pos._priceEntry;
				if (_parExitTar > 0.0 && fPer >= _parExitTar)
					bPosExit = true;
				if (_parExitStop > 0.0 && fPer <= -_parExitStop)
					bPosExit = true;
			}

			// handle pos exit
			if (bPosExit)
			{
				pos._posDT1		= new UtilDateTime(bar._bar._barDate);
				pos._priceExit = bar._bar._barClose;

				// Exits forced by VIX pay 0.10 on top of the manager's commission.
				double fComm = _btMgr.getComm();
				if (bVIXExit)
					fComm += 0.10;
				pos.calcPL(1.0, fComm);
				// Adding the closed P/L here raises or lowers the capital that the next startPos
				// divides among the slots.
				_EquTotal += pos.getPL();
			}
		}
		return 0;
	}

	// ================================================================================================================================
	// startPos 0
	// ================================================================================================================================
	private BTPos startPos(BMBar bar, BTMgr btMgr)
	{
		// Sizes each position as an equal share of trade amount plus accumulated P/L, converted to
		// units by price and track multiplier: (10000 + 500) / 10 / 21.0 / 1 = 50, stored as
		// volume -50 for a short. The int cast truncates toward zero before negating.
		BMDataTrack		track = btMgr.getTrackMain();
		BTPos 	pos = new BTPos();

		pos._posDT0	= new UtilDateTime(bar._bar._barDate);
		pos._priceEntry	= bar._bar._barClose;
		
		double	fEqu		= btMgr.getTradeAmount() + _EquTotal;
		double	fCap		= fEqu / _parMaxPos;
		fCap				/= pos._priceEntry;
		fCap				/= track.getMultiplier();

		pos._posVol		= (-(int) fCap);
		pos._strSym		= track.getSym();
		// Registered with the current permutation, where the exit loop of the same algo_nextBar
		// call reaches it through getNumPos and getPos.
		btMgr.getCurrPerm().addPos(pos);
		return pos;
	}

	// ================================================================================================================================
	// getTrackMain 0
	// ================================================================================================================================
	private BMDataTrack getTrackMain()
	{
		return _btMgr.getTrackMain();
	}
}
