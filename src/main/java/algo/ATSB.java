package algo;

import java.util.ArrayList;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.BTMgr;
import pelvino.BTPerm;
import pelvino.BTTrdSetup;

/**
 * Multi-timeframe stochastic strategy: waits for the stochastics of the selected
 * tracks to align overbought/oversold, then enters on a stochastic cross of the main track.
 **/

public class ATSB implements BTMgr.BTMgrObserver {
  public final static String DB_HOME = "C:/Database/ATSB/Data";
  public final static String BTDEF_DFLT = "C:/Database/ATSB/AMZN.txt";
  /**
   * FMT_ST prints one decimal, zero-padded to four characters, with a percent sign, e.g. 5.2 as
   * "05.2%". FMT_STC adds a trailing comma for the diagnostic list.
   */
  public final static String FMT_ST = "%04.1f%%";
  public final static String FMT_STC = "%04.1f%%,";

  /**
   * Stages advance in declared order. InPos returns to WaitAlignAll on a complete fill or a
   * stochastic exit.
   */
  public enum ATSBStage {
    WaitAlignAll, WaitCross, SendMkt, InPos
  }

  // setup state machine
  private ATSBStage _nStage;

  // parameters
  private int _parStochLength1;
  private int _parStochLength2;
  private int _parStochLength3;
  private int _parStochExit; // 1=stoch exit
  private int _parStochTest; // selects which extra tracks are tested
  private int _parStochAllMax; // 1,2,3 or 4 set by StochTest
  private boolean _stochTest2;
  private boolean _stochTest3;
  private boolean _stochTest4;

  private double _parTarget;
  private double _parStop;
  private double _parTrail;
  private double _parOverbought;
  private double _parOversold;

  private final static int VAL_IDX_STOCH = 1;
  private static final double TRD_AMOUNT = 10000.0; // trade $

  private BTMgr _mgr;
  private BMInd _indStoch1;
  private BMInd _indStoch2;
  private BMInd _indStoch3;
  private BMInd _indStoch4;
  public BMDataTrack _track2;
  public BMDataTrack _track3;
  public BMDataTrack _track4;

  public double _fStoch1;
  public double _fStoch2;
  public double _fStoch3;
  public double _fStoch4;

  // constructor
  public ATSB() {
    _nStage = ATSBStage.WaitAlignAll;
    _parStochLength1 = 14;
    _parStochLength2 = 3;
    _parStochLength3 = 3;
    _parStochExit = 1;    // 0=no 1=yes
    _parStochTest = 7;    // 0=Stoch1 1=Stoch1,4 2=Stoch1,3 3=Stoch1,3,4 4=Stoch1,2 5=1,2,4 6=Stoch1,2,3 7=4 Stoch(Default)
    // Matches the default StochTest of 7, which tests all four tracks.
    _parStochAllMax = 4;  // default
    _stochTest2=true;
    _stochTest3=true;
    _stochTest4=true;

    _parTarget = 2.0;   // double amount
    _parStop = 1.0;
    _parTrail = 1.0;
    _parOverbought = 80;
    _parOversold = 20;
    _indStoch1 = null;
    _indStoch2 = null;
    _indStoch3 = null;
    _indStoch4 = null;
  }

  // start
  @Override
  public int algo_runStart(BTMgr mgr) {
    _mgr = mgr;
    _mgr._strStratPrefix = "ATSB: ";

    _indStoch1 = null;
    _indStoch2 = null;
    _indStoch3 = null;
    _indStoch4 = null;

    if (getTrackMain() == null) {
      mgr.setResponse("Main Track missing");
      return(-1);
    }
    getTrackMain()._bUpdateCloseChange = true;

    // A negative result signals a missing main track. Otherwise the manager's parameter count is
    // passed back.
    return(mgr.getNumPar());
  } // start

  // permutation end
  @Override
  public int algo_permEnd(BTPerm perm) {
    return(0);
  }

  // end
  @Override
  public int algo_runDone() {
    return(0);
  }

  // This is use to setup algo parameters from Permutation
  @Override
  public int algo_permStart(BTPerm perm) {
    try {
      _parStochLength1 = _mgr.getParInt("StochLength1");
      _parStochLength2 = _mgr.getParInt("StochLength2");
      _parStochLength3 = _mgr.getParInt("StochLength3");
      _parTarget = _mgr.getParDouble("Target");
      _parStop = _mgr.getParDouble("Stop");
      _parTrail = _mgr.getParDouble("Trail");
      _parOverbought = _mgr.getParDouble("Overbought");
      _parOversold = _mgr.getParDouble("Oversold");
      _parStochExit = _mgr.getParInt("StochExit");
      _parStochTest = _mgr.getParInt("StochTest");

      // set alternatives
      _stochTest2=_stochTest3=_stochTest4=false;
      // StochTest works as a bit mask over the extra tracks: bit 0 adds track 4, bit 1 adds track
      // 3 and bit 2 adds track 2. _parStochAllMax is one plus the bits set. For example, 5 is
      // binary 101, which tests the main track plus tracks 2 and 4, so the max is 3. Any value
      // outside 0 to 6 tests all four tracks.
      switch (_parStochTest) {
      case 0:  _parStochAllMax = 1;                                          break;
      case 1:  _parStochAllMax = 2; _stochTest4=true;                        break;
      case 2:  _parStochAllMax = 2; _stochTest3=true;                        break;
      case 3:  _parStochAllMax = 3; _stochTest3=true; _stochTest4=true;      break;
      case 4:  _parStochAllMax = 2; _stochTest2=true;                        break;
      case 5:  _parStochAllMax = 3; _stochTest2=true; _stochTest4=true;      break;
      case 6:  _parStochAllMax = 3; _stochTest2=true; _stochTest3=true;      break;
      default: _parStochAllMax = 4; _stochTest2=true; _stochTest3=true; _stochTest4=true; break;
      }
    }
    catch (Exception ex) {
      _mgr.setResponse(ex.getMessage());
      ex.printStackTrace();
      return(-1);
    }

    // bar indicators - init for track 0
    if (_indStoch1 == null) {
      List<Double> arrPar = new ArrayList<Double>();
      arrPar.add((double) _parStochLength1);
      arrPar.add((double) _parStochLength2);
      arrPar.add((double) _parStochLength3);
      // The fourth parameter stays 1 and is never updated by setIndPar.
      arrPar.add(1.0);      // always use 1
      _indStoch1 = getTrackMain().addInd(BMInd.IndType.StochFast, arrPar);
      _indStoch1._bStochExtra = true;
    }

    _indStoch1.setIndPar(0, _parStochLength1);
    _indStoch1.setIndPar(1, _parStochLength2);
    _indStoch1.setIndPar(2, _parStochLength3);
    _indStoch1.initInd();

    // init extra tracks
    String strSym = getTrackMain().getSym();

    // track 2 is 30Min
    if (_track2 == null) {
      _track2 = _mgr.findTrack(strSym, 1, 30);
      if (_track2 == null) {
        _mgr.setResponse("Missing Track2 (30Min) Track");
        return(-1);
      }
      _track2._bUpdateCloseChange = true;
    }

    if (_indStoch2 == null) {
      List<Double> arrPar = new ArrayList<Double>();
      arrPar.add((double) _parStochLength1);
      arrPar.add((double) _parStochLength2);
      arrPar.add((double) _parStochLength3);
      arrPar.add(1.0);      // always use 1
      _indStoch2 = _track2.addInd(BMInd.IndType.StochFast, arrPar);
      _indStoch2._bStochExtra = true;
    }

    _indStoch2.setIndPar(0, _parStochLength1);
    _indStoch2.setIndPar(1, _parStochLength2);
    _indStoch2.setIndPar(2, _parStochLength3);
    _indStoch2.initInd();

    // track 3 is 15Min
    if (_track3 == null) {
      _track3 = _mgr.findTrack(strSym, 1, 15);
      if (_track3 == null) {
        _mgr.setResponse("Missing Track3 (15Min) Track");
        return(-1);
      }
      _track3._bUpdateCloseChange = true;
    }

    if (_indStoch3 == null) {
      List<Double> arrPar = new ArrayList<Double>();
      arrPar.add((double) _parStochLength1);
      arrPar.add((double) _parStochLength2);
      arrPar.add((double) _parStochLength3);
      arrPar.add(1.0);      // always use 1
      _indStoch3 = _track3.addInd(BMInd.IndType.StochFast, arrPar);
      _indStoch3._bStochExtra = true;
    }

    _indStoch3.setIndPar(0, _parStochLength1);
    _indStoch3.setIndPar(1, _parStochLength2);
    _indStoch3.setIndPar(2, _parStochLength3);
    _indStoch3.initInd();

    // track 4 is 5Min
    if (_track4 == null) {
      _track4 = _mgr.findTrack(strSym, 1, 5);
      if (_track4 == null) {
        _mgr.setResponse("Missing Track4 (5Min) Track");
        return(-1);
      }
      _track4._bUpdateCloseChange = true;
    }

    if (_indStoch4 == null) {
      List<Double> arrPar = new ArrayList<Double>();
      arrPar.add((double) _parStochLength1);
      arrPar.add((double) _parStochLength2);
      arrPar.add((double) _parStochLength3);
      arrPar.add(1.0);      // always use 1
      _indStoch4 = _track4.addInd(BMInd.IndType.StochFast, arrPar);
      _indStoch4._bStochExtra = true;
    }

    _indStoch4.setIndPar(0, _parStochLength1);
    _indStoch4.setIndPar(1, _parStochLength2);
    _indStoch4.setIndPar(2, _parStochLength3);
    _indStoch4.initInd();

    // The column order must match the order of the values added to arrVal in algo_nextBar.
    _mgr.getCurrPerm().addInfoHdr("Stoch1,Stoch2,Stoch3,Stoch4,StochAll,");

    // Every permutation starts flat, waiting for alignment.
    _nStage = ATSBStage.WaitAlignAll;

    return(0);
  } // algo_permStart

  // return main track
  private BMDataTrack getTrackMain() { return(_mgr.getTrackMain()); }

  // State machine: wait for stochastic alignment, wait for cross, enter, then manage the exit
  @Override
  public int algo_nextBar(BMBar bar) {
    // this checks for the real close condition
    BMBar barPrev = this.getTrackMain().getBar(_mgr.getDataIdxCurr() - 1);
    BMBar barIntraBar = _mgr.getIntraBar();
    // The first bar has no predecessor to measure a cross from.
    if (barPrev == null) return(-1);
    if (barIntraBar != null) {
      // second pass on intraday bars
      barPrev = bar;
      bar = barIntraBar;
    }

    // Index 1 is the same slot as VAL_IDX_STOCH on every track's bars.
    double fStoch1 = bar.getVal(1);
    double fStoch1Prev = barPrev.getVal(VAL_IDX_STOCH);
    BTTrdSetup setup = _mgr.getCurrPerm().getSetup();

    BMBar barData2 = _track2.getMatchBar();
    BMBar barData3 = _track3.getMatchBar();
    BMBar barData4 = _track4.getMatchBar();
    // Returns -2 without changing the stage when any extra track has no matching bar.
    if ((barData2 == null) || (barData3 == null) || (barData4 == null)) return(-2);

    double fStoch2 = barData2.getVal(1);
    double fStoch3 = barData3.getVal(1);
    double fStoch4 = barData4.getVal(1);

    // figure out Stoch Trend
    int nStoch1 = 0;
    if (fStoch1 >= _parOverbought) nStoch1 = 1;
    // Both bounds are inclusive. If Oversold were set at or above Overbought, this later test
    // wins. With 80/20, exactly 80 counts as 1 and exactly 20 counts as -1.
    if (fStoch1 <= _parOversold) nStoch1 = -1;
    
    int nStoch2 = 0;
    if (_stochTest2) {
      if (fStoch2 >= _parOverbought) nStoch2 = 1;
      if (fStoch2 <= _parOversold) nStoch2 = -1;
    }

    int nStoch3 = 0;
    if (_stochTest3) {
      if (fStoch3 >= _parOverbought) nStoch3 = 1;
      if (fStoch3 <= _parOversold) nStoch3 = -1;
    }

    int nStoch4 = 0;
    if (_stochTest4) {
      if (fStoch4 >= _parOverbought) nStoch4 = 1;
      if (fStoch4 <= _parOversold) nStoch4 = -1;
    }
  
    // Each term is -1, 0 or 1, and disabled tracks stay 0. The sum reaches plus or minus
    // _parStochAllMax only when every enabled track sits at the same extreme. For example, with
    // tracks 1, 3 and 4 all at or above overbought, the sum is 3.
    int nStochAll = nStoch1 + nStoch2 + nStoch3 + nStoch4;

    // add to perm information
    List<Double> arrVal = new ArrayList<Double>();
    arrVal.add(fStoch1);
    arrVal.add(fStoch2);
    arrVal.add(fStoch3);
    arrVal.add(fStoch4);
    arrVal.add((double) nStochAll);
    _mgr.getCurrPerm().addBarInfo(getTrackMain().getSym(), bar, arrVal);

    String strMsg = "";
    if (_mgr.getDiag()) {
      // diagnostic message for the setup
      strMsg = "Stoch: " + String.format(FMT_STC, fStoch1);
      strMsg += String.format(FMT_STC, fStoch2);
      strMsg += String.format(FMT_STC, fStoch3);
      strMsg += String.format(FMT_STC, fStoch4);
      strMsg +=  " Cond: "+nStochAll+"("+nStoch1+","+nStoch2+","+nStoch3+","+nStoch4+") Max="+_parStochAllMax;
      if (setup != null)
        setup.addMsg(strMsg);
    }

    // position entry
    if (_nStage == ATSBStage.WaitAlignAll) {
      if (nStochAll == _parStochAllMax) {
        // Entries fade the alignment: all overbought opens a short setup and all oversold opens a
        // long one. The return below means the cross is never checked on the alignment bar itself.
        setup = _mgr.getCurrPerm().addSetup(-1, bar, "ShortAlignment: "+strMsg);  // -1=short
        _nStage = ATSBStage.WaitCross;
      }

      if (nStochAll == -_parStochAllMax) {
        setup = _mgr.getCurrPerm().addSetup(1, bar, "LongAlignment: "+strMsg);  // 1=long
        _nStage = ATSBStage.WaitCross;
      }
      return(0);  // not ready
    }
    
    if (setup==null) return(0);  // no alignment yet this permutation
    // add entry
    if (_nStage == ATSBStage.WaitCross) {
      // init trade parameters
      int nSize = BTMgr.calcShares(TRD_AMOUNT, bar._bar._barClose);
      // Distances are recalculated from each bar's close while waiting, so the entry uses the
      // close of the cross bar.
      double targetDist = setup.calcPriceDifference(_parTarget, bar._bar._barClose);
      double stopDist = setup.calcPriceDifference(_parStop, bar._bar._barClose);
      double trailDist = setup.calcPriceDifference(_parTrail, bar._bar._barClose);

      // see if we cross
      if (setup.getDir() > 0) {
        // A long entry needs the main stochastic to climb back through oversold between the
        // previous and current bar, e.g. 18 then 23 with Oversold=20.
        if ((fStoch1Prev <= _parOversold) && (fStoch1 > _parOversold)) {
          // long entry and do not check for fills until next bar
          setup.initEntry(bar, 0.0, targetDist, stopDist, nSize, 0,
              "Long Cross up: " + String.format(FMT_ST, fStoch1Prev) + " -> " + String.format(FMT_ST, fStoch1) + " Oversold=" + String.format(FMT_ST, _parOversold));
          setup.setTrailOffset(trailDist);
          _nStage = ATSBStage.SendMkt;    // wait for fill
        }
        else {
          setup.addMsg("Wait for Long Cross up: " + String.format(FMT_ST, fStoch1Prev) + " -> " + String.format(FMT_ST, fStoch1) + " Oversold=" + String.format(FMT_ST, _parOversold));
        }
        return(0);
      }

      if (setup.getDir() < 0) {
        // A short entry mirrors the long one, e.g. 83 then 77 with Overbought=80.
        if ((fStoch1Prev >= _parOverbought) && (fStoch1 < _parOverbought)) {
          // short entry and do not check for fills until next bar
          setup.initEntry(bar, 0.0, targetDist, stopDist, nSize, 0,
               "Short Cross Down: " + String.format(FMT_ST, fStoch1Prev) + " -> " + String.format(FMT_ST, fStoch1) + " Overbought=" + String.format(FMT_ST, _parOverbought));
          setup.setTrailOffset(trailDist);
          _nStage = ATSBStage.SendMkt;    // wait for fill
        }
        else {
          setup.addMsg("Wait for Short Cross down: " + String.format(FMT_ST, fStoch1Prev) + " -> " + String.format(FMT_ST, fStoch1) + " Overbought=" + String.format(FMT_ST, _parOverbought));
        }
        return(0);
      }
    }

    // check for fill
    if (_nStage == ATSBStage.SendMkt) {
      setup.processBar(bar);
      if (setup.isInPos()) {
        _nStage = ATSBStage.InPos;
      }
    }
    
    // tick it to simulate after position filled
    setup.processBar(bar);

    // wait to get out
    if (_nStage == ATSBStage.InPos) {
      // Once the setup reports all fills, the stochastic exit below is skipped and the cycle
      // restarts at alignment.
      if (setup.isAllFilled()) {
        if (_mgr.getDiag()) setup.addMsg("Position completed: "+setup);
        _nStage = ATSBStage.WaitAlignAll;  // all done now
        return(0);
      }

      // check for Stoch overbought and oversold conditions
      if (_parStochExit > 0) {

        if (setup.getDir() > 0) {
          // A long exits on the same downward cross through overbought that would trigger a short
          // entry, and a short exits on the upward cross through oversold.
          if ((fStoch1Prev >= _parOverbought) && (fStoch1 < _parOverbought)) {
            setup.forceExit("Long exit Cross down: " + String.format(FMT_ST, fStoch1Prev) + " -> " + String.format(FMT_ST, fStoch1) + " Overbought=" + String.format(FMT_ST, _parOverbought));
            _nStage = ATSBStage.WaitAlignAll;
          }
        }

        if (setup.getDir() < 0) {
          if ((fStoch1Prev <= _parOversold) && (fStoch1 > _parOversold)) {
            setup.forceExit("Short exit Cross up: " + String.format(FMT_ST, fStoch1Prev) + " -> " + String.format(FMT_ST, fStoch1) + " Oversold=" + String.format(FMT_ST, _parOversold));
            _nStage = ATSBStage.WaitAlignAll;
          }
        }
      }
    }


    return(0);
  } // algo_nextBar
}
