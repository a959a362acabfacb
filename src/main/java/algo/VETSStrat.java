/*
 * Backtests a VXX strategy that goes long or short and flips each time a volatility-risk-premium
 * signal built from SPX and VIX changes direction. The manager calls algo_runStart once to check
 * that the main (VXX), SPX and VIX tracks exist. It then calls algo_permStart for each parameter
 * permutation to clear the row history and load four parameters, and algo_nextBar for each VXX
 * bar. Each accepted bar appends a VetsRow of percent returns and the VIX close to _arrRow, and
 * the signal reads back over the last rows of that list, so rows must not carry over from one
 * permutation to the next.
 */
package algo;

import java.util.ArrayList;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTTrdSetup;
import pelvino.UtilCalc;

public class VETSStrat implements BTMgr.BTMgrObserver
{
	public static final String	BTDEF_DFLT		= "/Database/VETS/VETS1.txt";
	public static final String	VIWF_HOME		= "/Database/VETS";

	public static final String	VXX_SYM			= "VXX";
	public static final String	SPX_SYM			= "SPX";
	public static final String	VIX_SYM			= "VIX";

	// Parameters
	private static final String	PAR_NAME_VXXLEVERAGE	= "VIXYLeverage";
	private static final String	PAR_NAME_VRPMAX			= "VRPMax";
	private static final String	PAR_NAME_VIXMAX			= "VIXMax";
	private static final String	PAR_NAME_AVGLEN			= "AvgLen";

	/**
	 * Square root of 252 trading days; multiplying a daily standard deviation by it annualizes it,
	 * e.g. 1.2 * 15.87 ≈ 19.0, which puts SPX volatility on the same scale as a VIX level.
	 */
	private double				_fVolFac				= Math.sqrt(252.0);
	private double				_fInvest				= 100.0;
	/**
	 * One row per VXX bar that passed every check in algo_nextBar, oldest first; getRow indexes it
	 * directly and the averages walk back from its end.
	 */
	private List<VetsRow>		_arrRow					= new ArrayList<>();
	private BTMgr				_btMgr;
	private BMDataTrack			_trackSPX;
	private BMDataTrack			_trackVIX;

	private double				_parVxxLeverage		= 50.0;			// VIXY leverage factor
	private double				_parVrpMax			= 1.4;			// std res U
	private double				_parVixMax			= 21.0;			// vix U
	/**
	 * Number of rows, the current one included, that are averaged for the VRP; fewer are used
	 * while the list is still shorter.
	 */
	private int					_parAvgLen			= 6;

	// ================================================================================================================================
	// VetsRow
	// ================================================================================================================================
	public class VetsRow
	{
		/**
		 * Percent close-to-close returns of the three tracks for this row's date.
		 */
		public double	_rowVXXRet;
		public double	_rowSPXRet;
		public double	_rowVIXRet;
		/**
		 * Annualized SPX volatility from this row's and the previous row's SPX return; it stays 0
		 * on the first row of a permutation, which returns before computing it.
		 */
		public double	_rowSPXVol;
		public double	_rowVIXPrc;
		public int		_rowDate;
		/**
		 * +1 long, -1 short, and 0 only on the first row, which never gets a signal; the next row
		 * therefore always differs from it and opens a setup.
		 */
		public int		_rowDir		= 0;

		@Override
		public String toString()
		{
			return "Date=" + _rowDate + " Dir=" + _rowDir;
		}
	}

	// ================================================================================================================================
	// algo_runStart 0
	// ================================================================================================================================
	@Override
	public int algo_runStart(BTMgr btMgr)
	{
		_btMgr = btMgr;
		_btMgr._strStratPrefix = "VETS: ";

		BMDataTrack trackVXX = getTrackMain();
		if (trackVXX == null)
		{
			btMgr.setResponse("Main Track missing");
			return -1;
		}

		_trackSPX = _btMgr.findTrack(SPX_SYM);
		if (_trackSPX == null)
		{
			btMgr.setResponse("Missing SPX Track");
			return -1;
		}
		_trackVIX = _btMgr.findTrack(VIX_SYM);
		if (_trackVIX == null)
		{
			btMgr.setResponse("Missing VIX Track");
			return -1;
		}
		// Success returns the manager's parameter count; a missing track returns -1 after setting
		// the response text.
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
		// Looks the name up in the manager and copies its current value into the matching field,
		// compared case-insensitively. A missing parameter sets the response and returns -1.
		BTPar par = null;

		if ((par = _btMgr.findPar(parName)) == null)
		{
			_btMgr.setResponse("Missing " + parName + " Parameter");
			return -1;
		}
		if (parName.equalsIgnoreCase(PAR_NAME_VXXLEVERAGE))
			_parVxxLeverage = par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_VRPMAX))
			_parVrpMax = par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_VIXMAX))
			_parVixMax = par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_AVGLEN))
			_parAvgLen = par.getCurrValInt();

		return 0;
	}

	// ================================================================================================================================
	// algo_permStart 0
	// ================================================================================================================================
	@Override
	public int algo_permStart(BTPerm permCurr)
	{
		_arrRow.clear();		// rows of the previous permutation
		// The first missing parameter stops the permutation with -2; the parameters loaded before
		// it keep their new values.
		if (loadPar(PAR_NAME_VXXLEVERAGE) < 0)
			return -2;
		if (loadPar(PAR_NAME_VRPMAX) < 0)
			return -2;
		if (loadPar(PAR_NAME_VIXMAX) < 0)
			return -2;
		if (loadPar(PAR_NAME_AVGLEN) < 0)
			return -2;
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
	public int algo_nextBar(BMBar barBinVXX)
	{
		// Returns 2..6 skip the bar before a row is added (a negative return would abort the run),
		// so _arrRow only holds dates where VXX, SPX and VIX all have a bar plus the history read
		// below.
		BTPerm perm = _btMgr.getCurrPerm();
		// The VXX bar's date is the key used to find the SPX and VIX bars of the same day.
		int nYYYYMMDD = barBinVXX._bar._barDate.getYYYYMMDD();

		// check VXX bar
		BMDataTrack trackVXX = getTrackMain();
		// The bar at _barNbr - 2 in the same track serves as the previous close for the VXX
		// return; SPX and VIX use the same offset on their own tracks.
		BMBar barVXXPrev = trackVXX.getBar(barBinVXX._bar._barNbr - 2);
		if (barVXXPrev == null)
			return 2;

		// check matching SPX bar
		BMBar barBinSPX = _trackSPX.findBar(nYYYYMMDD, 0);
		if (barBinSPX == null)
			return 3;
		BMBar barSPXPrev = _trackSPX.getBar(barBinSPX._bar._barNbr - 2);
		if (barSPXPrev == null)
			return 4;
		// A null here also returns 4, the same code as the check above.
		BMBar barSPXPrev2 = _trackSPX.getBar(barBinSPX._bar._barNbr - 3);
		if (barSPXPrev2 == null)
			return 4;

		// check matching VIX bar
		BMBar barBinVIX = _trackVIX.findBar(nYYYYMMDD, 0);
		if (barBinVIX == null)
			return 5;
		BMBar barVIXPrev = _trackVIX.getBar(barBinVIX._bar._barNbr - 2);
		if (barVIXPrev == null)
			return 6;

		///////////////////////////////////////////////////////////////////////////////
		// add Current Row to _arrRow
		///////////////////////////////////////////////////////////////////////////////

		VetsRow rowNow = new VetsRow();
		rowNow._rowDate = nYYYYMMDD;
		rowNow._rowVIXPrc = barBinVIX._bar._barClose;
		// Returns are in percent: a close of 21.0 after 20.0 gives 100 * 1.0 / 20.0 = 5.0.
		rowNow._rowVXXRet = 100.0 * (barBinVXX._bar._barClose - barVXXPrev._bar._barClose) / barVXXPrev._bar._barClose;
		rowNow._rowSPXRet = 100.0 * (barBinSPX._bar._barClose - barSPXPrev._bar._barClose) / barSPXPrev._bar._barClose;
		rowNow._rowVIXRet = 100.0 * (barBinVIX._bar._barClose - barVIXPrev._bar._barClose) / barVIXPrev._bar._barClose;
		_arrRow.add(rowNow);

		VetsRow rowPrev = null;
		// The first row of a permutation has no predecessor, so it is stored with direction 0 and
		// no volatility, and no trade is made on it.
		if (_arrRow.size() > 1)
			rowPrev = _arrRow.get(_arrRow.size() - 2);
		if (rowPrev == null)
			return 0;

		///////////////////////////////////////////////////////////////////////////////
		// Spx 2 day vol
		///////////////////////////////////////////////////////////////////////////////
		UtilCalc calcDev = new UtilCalc();
		// A two-value window: the standard deviation of today's and the previous SPX return, which
		// is then annualized by _fVolFac.
		calcDev.init(2);
		calcDev.addSma(rowNow._rowSPXRet);
		calcDev.addSma(rowPrev._rowSPXRet);
		rowNow._rowSPXVol = calcDev.calcStdDev(false) * _fVolFac;

		// VIX - 2 dev
		double _rowVIXDiff = barBinVIX._bar._barClose - rowNow._rowSPXVol;

		///////////////////////////////////////////////////////////////////////////////
		// Vrp (average over _parAvgLen days)
		///////////////////////////////////////////////////////////////////////////////
		UtilCalc		calcAvgVIX = new UtilCalc();
		UtilCalc		calcAvgVol = new UtilCalc();
		calcAvgVIX.init(_parAvgLen);
		calcAvgVol.init(_parAvgLen);
		int			idxNow;
		int			idxAvg;
		// Walks back from the newest row over up to _parAvgLen rows; getRow yields null below
		// index 0, so early in a permutation fewer rows enter the averages, and the first row's
		// zero volatility is included while it is in the window.
		idxNow = _arrRow.size() - 1;
		for (idxAvg = 0; idxAvg < _parAvgLen; idxAvg++)
		{
			VetsRow rowAvg = getRow(idxNow - idxAvg);
			if (rowAvg != null)
			{
				calcAvgVIX.addSma(rowAvg._rowVIXPrc);
				calcAvgVol.addSma(rowAvg._rowSPXVol);
			}
		}
		double _rowVIXAvg = calcAvgVIX._fResult;
		double _rowSPXAvg = calcAvgVol._fResult;
		// VRP is the average VIX level minus the average annualized SPX volatility, both read from
		// _fResult after the adds. For example, 18.0 - 17.0 = 1.0 is below the default _parVrpMax
		// of 1.4, so the row goes short (-1). At a VRP of 3.0 the row goes short only if the VIX
		// return exceeds _parVixMax (21 by default), and goes long otherwise.
		double _rowVRP = _rowVIXAvg - _rowSPXAvg;

		///////////////////////////////////////////////////////////////////////////////
		// Check conditions for VetsRow 
		///////////////////////////////////////////////////////////////////////////////
		rowNow._rowDir = 0;

		// SAFE --> is SafeHaven Trade (-L Vol)
		if (_rowVRP < _parVrpMax)
			rowNow._rowDir = -1;
		// SELL --> short Vol 
		else if (rowNow._rowVIXRet > _parVixMax)
			rowNow._rowDir = -1;
		else
			rowNow._rowDir = +1;

		
		// The setup now attached to the permutation; it may be null, as the checks below allow.
		BTTrdSetup setup = _btMgr.getCurrPerm().getSetup();
		
		// A trade happens only when the direction differs from the previous row: the open setup is
		// force-exited, then a new one is added in the new direction, with a message that records
		// the old direction.
		if (rowNow._rowDir != rowPrev._rowDir)
		{
			String strMsg = "Dir=" + rowPrev._rowDir;
			// exit current
			if (setup != null)
				setup.forceExit(strMsg);
			setup = perm.addSetup(rowNow._rowDir, barBinVXX, strMsg);
            // Position size is the trade amount divided by the VXX close, truncated to whole
            // units: 10000 / 23.5 = 425.5 gives 425.
            int nSize= (int)(_btMgr.getTradeAmount() / barBinVXX._bar._barClose);			
			setup.initEntry(barBinVXX,0,0,0,nSize,0,strMsg);
		}
		// Every bar after the first row is passed to the current setup, whether or not a new one
		// was just opened.
		if (setup != null)
			setup.processBar(barBinVXX);
		return 0;
	}

	// ================================================================================================================================
	// getRow 0
	// ================================================================================================================================
	private VetsRow getRow(int idx)
	{
		// Indices below 0 return null; the callers in this class only pass indices up to the last
		// row.
		if ((idx < 0) || (idx > getNumRow()))
			return null;
		return _arrRow.get(idx);
	}

	// ================================================================================================================================
	// getNumRow 0
	// ================================================================================================================================
	private int getNumRow()
	{
		return _arrRow.size();
	}

	// ================================================================================================================================
	// getTrackMain 0
	// ================================================================================================================================
	private BMDataTrack getTrackMain()
	{
		return _btMgr.getTrackMain();
	}
}
