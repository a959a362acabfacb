/*
 * Trades RSI crossings on the main track as one backtest observer. The manager comes in once per
 * run, and each permutation reloads three parameters and resets the RSI indicator before its bars
 * arrive. On every bar, value slot 0 of the current and previous bars is compared with the
 * overbought and oversold levels. An upward cross of overbought opens a short setup, and a
 * downward cross of oversold opens a long one. The current setup is then updated with the bar.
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
import pelvino.BTTrdSetup;

public class RSIStrat implements BTMgr.BTMgrObserver
{
	// Parameters names
	private static final String PAR_NAME_RSILENGTH = "RSILength";				// param name for RSI length
	private static final String PAR_NAME_OB = "OverBought";				// param name for overbought level
	private static final String PAR_NAME_OS = "OverSould";				// param name for oversold level
	// Parameters
	private int _parRsiLength = 12;							// RSI param			
	private double _parOb = 70;						// OverBought		
	private double _parOs = 30;						// OverSold		
	private int _trdSize = 1;						// trading size in shares/contracts
	private BTMgr _btMgr;
	// Indicators
	private BMInd _indRSI;								// RSI indicator

	/*------------------------------------------------------------------------*/
	@Override
	public int algo_runStart(BTMgr mgr)
	{
		_btMgr = mgr;
		return 0;
	}
	/*------------------------------------------------------------------------*/
	@Override
	public int algo_runDone()
	{
		return 0;
	}
	/*------------------------------------------------------------------------*/
	private int loadPar(String parName)
	{
		BTPar par = null;
		if ((par = _btMgr.findPar(parName)) == null) {
			_btMgr.setResponse("Missing " + parName + " Parameter");
			return -1;
		} 
		// Names are matched ignoring case, so each call sets only the field whose name it was
		// given.
		if (parName.equalsIgnoreCase(PAR_NAME_RSILENGTH)) _parRsiLength = par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_OB)) _parOb = par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_OS)) _parOs = par.getCurrValDouble();
		return 0;													// success
	}
	/*-------------------------------------------------------------------------*/
	@Override
	public int algo_permStart(BTPerm perm)
	{
		if (loadPar(PAR_NAME_RSILENGTH) < 0) return -2;
		if (loadPar(PAR_NAME_OB) < 0) return -2;
		if (loadPar(PAR_NAME_OS) < 0) return -2;
		// update indicators
		if (_indRSI == null)				
		{
			// The indicator is created once, on the first permutation, and kept on the main track
			// for later ones.
			List<Double>arrPar = new ArrayList<Double>();
			arrPar.add((double) _parRsiLength);
			_indRSI = getTrackMain().addInd(BMInd.IndType.RSI, arrPar);
			if (_indRSI == null) {
				_btMgr.setResponse(getTrackMain().getResponse());				// pass on the track's response
				return -1;
			}
		} 
		// reinit parameters
		_indRSI.setIndPar(0, _parRsiLength);
		// Reinitialising after setting the length makes each permutation compute RSI with its own
		// length.
		_indRSI.initInd();
		return 0;
	}
	/*-------------------------------------------------------------------------*/
	@Override
	public int algo_permEnd(BTPerm perm)
	{
		return 0;
	}
	/*------------------------------------------------------------------------*/
	@Override
	public int algo_nextBar(BMBar bar)
	{
		// On the first data bar there is no previous bar, so the method returns -1 and no signal
		// is checked.
		BMBar barPrev = getTrackMain().getBar(_btMgr.getDataIdxCurr() - 1);
		if (barPrev == null) return -1;											// no prev
		double valRSI = bar.getVal(0);
		double valRSIPrev = barPrev.getVal(0);
		// Setup
		BTTrdSetup setup = _btMgr.getCurrPerm().getSetup();			// get current setup
		BTPerm perm = _btMgr.getCurrPerm();
		// check long/short
		if (valRSI >= _parOb && valRSIPrev < _parOb) 
		{
			// short sell
			setup = perm.addSetup(-1,bar,"Short");					// short
			setup.setBarCurr(bar);
			setup.initEntry(bar, 0.0, 0.0, 0, -_trdSize, 0, "RSI=" + valRSI);			// no entry price, fill
		} 

		// Example with oversold at 30: previous 31 and current 29 opens a long, while previous 29
		// and current 28 does not.
		if (valRSI <= _parOs && valRSIPrev > _parOs)
		{
			// long
			setup = perm.addSetup(1,bar,"Long");
			setup.initEntry(bar, 0.0, 0.0, 0, _trdSize, 0, "RSI=" + valRSI);			// no entry price, fill
		}
		// Null only when the permutation has no setup yet and neither crossing fired on this bar.
		if (setup != null) {
			setup.setBarCurr(bar);
			setup.processBar(bar);
		}
		return 0;
	}
	/*------------------------------------------------------------------------*/
	private BMDataTrack getTrackMain() {
		return _btMgr.getTrackMain();
		
	}

}
