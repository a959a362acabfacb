/*
 * Backtest of a daily breakout that tracks the high and low of bars inside an early time window
 * each day. At a fixed time it places a long entry above that range and a short entry below it.
 * The range fields carry across bars and are reseeded by the first in-window bar of each new date.
 * The target is a tick count taken from parameters and the stop distance is the range width; the
 * two setups are linked as opposites, and the current setup is processed through the permutation
 * on each bar.
 */
package algo;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTTrdSetup;
import pelvino.UtilMisc;

public class FXOpen implements BTMgr.BTMgrObserver {
public static final String BTDEF_DFLT = "C:/Database/FXOpen/BT_GBP.txt";
private static final String PAR_NAME_TAR = "Target";
private static final String PAR_NAME_MAXAGE = "MaxAge";
/**
 * Times use the HHMMSS integer form returned by getHHMMSS, so 20000 is 02:00:00, 35900 is 03:59:00
 * and 40000 is 04:00:00.
 */
private static final int TIME_RANGE_MIN = 20000;
private static final int TIME_RANGE_MAX = 35900;
private static final int TIME_TRD = 40000;
private static final int TRD_SIZE = 100000;

private int _parTarget = 50;
private int _parMaxAge = 20;
private int _trdSize = 1;
private BTMgr _mgr;
/**
 * Day range being built. _trdRangeDate starts at 0, so the first in-window bar always seeds a new
 * range.
 */
private double _trdRangeMin;
private double _trdRangeMax;
private int _trdRangeDate;

@Override
public int algo_runStart(BTMgr mgr) {
  _mgr = mgr;
  return 0;
}

@Override
public int algo_runDone() {
  return 0;
}

/**
 * Copies the named parameter into its field, or returns -1 and sets the response text when it is
 * absent.
 */
private int loadPar(String parName) {
  BTPar par = null;
  if ((par = _mgr.findPar(parName)) == null) {
    _mgr.setResponse("Missing " + parName + " Parameter");
    return -1;
  }
  if (parName.equalsIgnoreCase(PAR_NAME_TAR))
    _parTarget = par.getCurrValInt();
  if (parName.equalsIgnoreCase(PAR_NAME_MAXAGE)) _parMaxAge = par.getCurrValInt();
  return 0;
}

@Override
public int algo_permStart(BTPerm perm) {
  if (loadPar(PAR_NAME_TAR) < 0) return -1;
  if (loadPar(PAR_NAME_MAXAGE) < 0) return -2;
  return 0;
}

@Override
public int algo_permEnd(BTPerm perm) {
  return 0;
}

@Override
public int algo_nextBar(BMBar bar) {
  BMBar barPrev = getTrackMain().getBar(_mgr.getDataIdxCurr() - 1);
  if (barPrev == null) return -1;
  BTTrdSetup setup = _mgr.getCurrPerm().getSetup();
  BTPerm perm = _mgr.getCurrPerm();
  /*--------------------------------------
   * Compute the High & Low of the day's range window
   ----------------------------------------*/
  int nTime = bar._bar._barDate.getHHMMSS();
  if (UtilMisc.Range(nTime, TIME_RANGE_MIN, TIME_RANGE_MAX)) {
    // The first in-window bar of a new date seeds the range; the two lines after this block then
    // only widen it.
    if (_trdRangeDate != bar._bar._barDate.getYYYYMMDD()) {
      _trdRangeDate = bar._bar._barDate.getYYYYMMDD();
      _trdRangeMin = bar._bar._barLow;
      _trdRangeMax = bar._bar._barHigh;
    }
    if (_trdRangeMin > bar._bar._barLow) _trdRangeMin = bar._bar._barLow;
    if (_trdRangeMax < bar._bar._barHigh) _trdRangeMax = bar._bar._barHigh;
    // The range is logged only when the manager reports a single run.
    if (_mgr.isSingle()) {
      String strMsg =
          "Min=" + _trdRangeMin + " Max=" + _trdRangeMax + " Bar=" + bar;
      _mgr.addLog(strMsg);
    }
  }
  /*-----------------------------------------
   * Set Entry trades at the trade time
   -------------------------------------------*/
  if (getTrackMain().isClosingBar(bar, TIME_TRD)) {
    // Setups from earlier days are purged before the new pair is placed.
    perm.purgeSetup("NewDay" + _trdRangeDate);
    double fTickSize = getTrackMain().getTickSize();
    setup = perm.addSetup(1, bar, "Long");
    setup.setBarCurr(bar);
    // Example: a tick of 0.0001 and a Target of 50 give a target distance of 0.0050. A range of
    // 1.2500 to 1.2540 gives a stop distance of 0.0040, a long entry level of 1.2541 and a short
    // entry level of 1.2499, each passed negated to initEntry.
    double fTarDist = _parTarget * fTickSize;
    double fStopDist = _trdRangeMax - _trdRangeMin;
    int nSize = TRD_SIZE;
    String strMsg = "Min=" + _trdRangeMin + " Max=" + _trdRangeMax;
    setup.initEntry(
        bar, -(_trdRangeMax + 1.0 * fTickSize), fTarDist, fStopDist, nSize, _parMaxAge, strMsg);
    BTTrdSetup setupLong = setup;
    // This overload keeps the long waiting for its entry (addSetup(dir,..) would force-exit it).
    setup = new BTTrdSetup(_mgr, -1);
    perm.addSetup(setup, bar);
    setup.setBarCurr(bar);
    setup.initEntry(
        bar, -(_trdRangeMin - 1.0 * fTickSize), fTarDist, fStopDist, nSize, _parMaxAge, strMsg);
    // Links the short to the long so the pair is treated as opposite sides.
    setup.setOpposite(setupLong);
  }
  /*---------------------------------------
   * Process any pending entries
   -----------------------------------------*/
  if (setup != null) perm.processSetup(bar);
  return 0;
}

private BMDataTrack getTrackMain() {
  return _mgr.getTrackMain();
}
}
