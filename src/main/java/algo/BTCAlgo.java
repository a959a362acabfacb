/*
 * Backtest strategy that waits for a run of down bars and goes long on the first up bar after it.
 * The entry can also be gated by a CCI oversold level and by a minimum size of the drop. BTMgr
 * calls algo_runStart once to hand over the manager, algo_permStart before each parameter
 * permutation to reload parameters and reset the CCI indicator, and then algo_nextBar for each
 * bar. The down and up counters carry across bars and are reset at each permutation start. Entry,
 * target and stop are percentages of the previous bar's low, and the setup is then driven bar by
 * bar through BTTrdSetup.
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

public class BTCAlgo implements BTMgr.BTMgrObserver {
private static final String PAR_NAME_CCILENGTH = "CCILength";
private static final String PAR_NAME_OB = "OverBought";
private static final String PAR_NAME_OS = "OverSold";
private static final String PAR_NAME_TAR_PER = "TarPercent";
private static final String PAR_NAME_STOP_PER = "StopPercent";
private static final String PAR_NAME_ENTRY_OFFSET = "EntryOffset";
private static final String PAR_NAME_MINRED = "MinRed";
private static final String PAR_NAME_MAXWAIT_ENTRY = "MaxWaitEntry";
private static final String PAR_NAME_MAXAGE = "MaxAge";
private static final String PAR_NAME_MINCHG = "MinChg";
public static final String BTDEF_DFLT = "C:/Database/BTCAlgo/CCI15.txt";

/**
 * Defaults only; algo_permStart overwrites every one of these from the manager's parameters and
 * fails with -2 if any is missing.
 */
private int _parCCILength=12;
private double _parOb=100.0;
private double _parOs=-20.0;
private int _parMinRed=3;
private double _parTarPer=0.85;
private double _parStopPer=0.60;
private double _parEntryOffsetPer=0.35;
private double _parMinChg=0.0;
private int _parMaxWaitEntry=2;
private int _parMaxAge=0;

/**
 * Lengths of the current runs of down bars and up bars; after a bar is processed, at most one of
 * them is nonzero.
 */
private int _cntBarDn=0;
private int _cntBarUp=0;
private BTMgr _btMgr;
private BMInd _indCCI;

@Override public int	algo_runStart(BTMgr btMgr) {
		_btMgr=btMgr;
		_btMgr._strStratPrefix="BTCAlgo: ";
		return 0;
}
@Override public int	algo_runDone() {
		return 0;
}
/**
 * Looks up one named parameter and copies its current value into the field whose name matches,
 * ignoring case. Returns -1 and sets the manager's response text when the parameter is absent.
 */
private int loadPar(String parName) {
		BTPar par=null;
		if ((par=_btMgr.findPar(parName))==null) {
				_btMgr.setResponse("Missing " +parName+ " Parameter");
				return -1;
		}
		if (parName.equalsIgnoreCase(PAR_NAME_CCILENGTH))
				_parCCILength=par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_OB))
				_parOb=par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_OS))
				_parOs=par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_MINRED))
				_parMinRed=par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_TAR_PER))
				_parTarPer=par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_STOP_PER))
				_parStopPer=par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_ENTRY_OFFSET))
				_parEntryOffsetPer=par.getCurrValDouble();
		if (parName.equalsIgnoreCase(PAR_NAME_MAXWAIT_ENTRY))
				_parMaxWaitEntry=par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_MAXAGE))
				_parMaxAge=par.getCurrValInt();
		if (parName.equalsIgnoreCase(PAR_NAME_MINCHG))
				_parMinChg=par.getCurrValDouble();
		return 0;
}
@Override public int	algo_permStart(BTPerm perm) {
		// Header for the per-bar info column that algo_nextBar fills with the down-bar count.
		perm.addInfoHdr("Red,");
		_cntBarDn=0;
		_cntBarUp=0;
		if (loadPar(PAR_NAME_CCILENGTH)<0) return -2;
		if (loadPar(PAR_NAME_OB)<0) return -2;
		if (loadPar(PAR_NAME_OS)<0) return -2;
		if (loadPar(PAR_NAME_TAR_PER)<0) return -2;
		if (loadPar(PAR_NAME_STOP_PER)<0) return -2;
		if (loadPar(PAR_NAME_ENTRY_OFFSET)<0) return -2;
		if (loadPar(PAR_NAME_MINRED)<0) return -2;
		if (loadPar(PAR_NAME_MAXWAIT_ENTRY)<0) return -2;
		if (loadPar(PAR_NAME_MAXAGE)<0) return -2;
		if (loadPar(PAR_NAME_MINCHG)<0) return -2;
		// The indicator is created once, on the first permutation, and reused after that. If the
		// track cannot create it, the track's response is passed up and the permutation fails with
		// -1.
		if (_indCCI==null) {
				List<Double> arrPar=new ArrayList<Double>();
				arrPar.add((double) _parCCILength);
				arrPar.add(_parOb);
				arrPar.add(_parOs);
				_indCCI=getTrackMain().addInd(BMInd.IndType.CCI, arrPar);
		}
		if (_indCCI==null) {
				_btMgr.setResponse(getTrackMain().getResponse());
				return -1;
		}
		// Pushes this permutation's values into the reused indicator and reinitialises it, since
		// it may have been built with an earlier permutation's parameters.
		_indCCI.setIndPar(0, _parCCILength);
		_indCCI.setIndPar(1, _parOb);
		_indCCI.setIndPar(2, _parOs);
		_indCCI.initInd();
		return 0;
}
@Override public int	algo_permEnd(BTPerm perm) {
		return 0;
}
@Override public int	algo_nextBar(BMBar bar) {
		// The previous bar is needed for the entry price, so a bar with no previous bar returns 1
		// before any counter changes.
		BMBar barPrev=getTrackMain().getBar(_btMgr.getDataIdxCurr() - 1);
		if (barPrev==null) return 1;
		BTPerm perm=_btMgr.getCurrPerm();
		BTTrdSetup setup=null;
		if (perm!=null)
				setup=perm.getSetup();
		double valCCI=bar.getVal(0);
		// While the live test mode is on, the bar is handed to the manager with argument 3 and
		// none of the strategy logic runs.
		if (_btMgr.testLiveMgr()) {
				_btMgr.testLiveMgr(bar, 3);
				return 1;
		}
		boolean bFirstGreen=false;
		BTPerm.BTPermBar barInfo=null;
		int nBarDir=bar._bar.getDir();
		// A direction below 1 extends the down run; anything else ends it and extends the up run.
		if (nBarDir < 1) {
				_cntBarDn++;
				_cntBarUp=0;
		}
		else {
				// Only the first up bar after at least MinRed down bars qualifies. An OverSold
				// value of 0 disables the CCI check; otherwise CCI must be at or below it.
				if ((_cntBarDn >= _parMinRed) && (_cntBarUp==0)) {
						if (_parOs != 0.0) {
								if (valCCI<=_parOs)
										bFirstGreen=true;
						}
						else
								bFirstGreen=true;
						// A positive MinChg requires the drop, measured in percent from the high
						// of the bar MinRed bars back (inside the down run) to the previous low,
						// to be at least MinChg. Example: high 105 and low 100 give 5.0, so MinChg
						// 4 keeps the signal and MinChg 6 cancels it. If that bar is missing, the
						// signal stands.
						if (_parMinChg > 0) {
								BMBar barRed1=getTrackMain().getBar(_btMgr.getDataIdxCurr() - _parMinRed);
								if (barRed1 != null) {
										double fChg=100.0 * (barRed1._bar._barHigh - barPrev._bar._barLow) / barPrev._bar._barLow;
										if (fChg < _parMinChg) {
												if (_btMgr.getDiag())
														_btMgr.addLogStrat(String.format("MinChg=%.2f%%", fChg) +
																						   String.format(", High=%.2f", barRed1._bar._barHigh) +
																						   String.format(", Low=%.2f", barPrev._bar._barLow));
												bFirstGreen=false;
										}
										else {
												if (_btMgr.getDiag())
														_btMgr.addLogStrat(String.format("MinChg=%.2f%%", fChg) +
																						   String.format(", High=%.2f", barRed1._bar._barHigh) +
																						   String.format(", Low=%.2f", barPrev._bar._barLow));
										}
								}
						}
						// A negative MinChg inverts the test: the signal is cancelled when the
						// drop exceeds its magnitude, so MinChg -4 with a 5% drop cancels it.
						if (_parMinChg < 0) {
								BMBar barRed1=getTrackMain().getBar(_btMgr.getDataIdxCurr() - _parMinRed);
								if (barRed1 != null) {
										double fChg=100.0 * (barRed1._bar._barHigh - barPrev._bar._barLow) / barPrev._bar._barLow;
										if (fChg > -_parMinChg) {
												if (_btMgr.getDiag())
														_btMgr.addLogStrat(String.format("MinChg=%.2f%%", fChg) +
																						   String.format(", High=%.2f", barRed1._bar._barHigh) +
																						   String.format(", Low=%.2f", barPrev._bar._barLow));
												bFirstGreen=false;
										}
										else {
												if (_btMgr.getDiag())
														_btMgr.addLogStrat(String.format("MinChg=%.2f%%", fChg) +
																						   String.format(", High=%.2f", barRed1._bar._barHigh) +
																						   String.format(", Low=%.2f", barPrev._bar._barLow));
										}
								}
						}
				}
				// Reset after the check, so the next up bar sees _cntBarUp of 1 and cannot signal
				// again.
				_cntBarDn=0;
				_cntBarUp++;
		}
		// Records the down count per bar for the "Red," column; it is 0 on up bars.
		List<Double> arrVal=new ArrayList<Double>();
		arrVal.add((double) _cntBarDn);
		perm.addBarInfo(getTrackMain().getSym(), bar, arrVal);
		if (bFirstGreen) {
				setup=perm.addSetup(1, bar, null);
				// Example: a previous low of 100 with EntryOffset 0.35, TarPercent 0.85 and
				// StopPercent 0.60 gives entry 100.35, target offset 0.85 and stop offset 0.60.
				// The share count comes from the manager for that entry price.
				double fPrcOffset=barPrev._bar._barLow * _parEntryOffsetPer / 100.0;
				double fPrcE=barPrev._bar._barLow + fPrcOffset;
				int nSize=_btMgr.getTradeShares(fPrcE);
				double fTarOffset=barPrev._bar._barLow * _parTarPer / 100.0;
				double fStopOffset=barPrev._bar._barLow * _parStopPer / 100.0;
				String strMsg="";
				if (_btMgr.getDiag())
						strMsg=String.format("Low=%.2f", barPrev._bar._barLow) +
										  String.format(" Offset=%.2f", fPrcOffset);
				setup.initEntry(bar, fPrcE, fTarOffset, fStopOffset, nSize, _parMaxWaitEntry, strMsg);
				// A MaxAge of 0 leaves the main exit's own age limit unchanged.
				if (_parMaxAge > 0)
						setup.getExitMain().setMaxAge(_parMaxAge);
		}
		// Runs the new setup, or the permutation's existing one, on every bar, so pending entries
		// and open trades move forward.
		if (setup != null) {
				setup.setBarCurr(bar);
				setup.processBar(bar);
		}
		return 0;
}
private BMDataTrack getTrackMain() {
		return _btMgr.getTrackMain();
}
}
