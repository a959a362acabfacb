package algo;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BTMgr;
import pelvino.BTPerm;
import pelvino.BTTrdSetup;

/**
 * Algo that does nothing but process an existing setup on each bar.
 **/

public class AlgoNull implements BTMgr.BTMgrObserver {
  private int _trdSize;

  private BTMgr _btMgr;

  // constructor
  public AlgoNull() {
    _trdSize = 1;
  }

  // start
  @Override
  public int algo_runStart(BTMgr mgr) {
    _btMgr = mgr;

    return(0);
  } // start

  @Override
  public int algo_runDone() {
    return(0);
  }

  private int loadPar(String parName) {
    return(0);
  }

  // permutation Start
  @Override
  public int algo_permStart(BTPerm perm) {
    return(0);
  }

  @Override
  public int algo_permEnd(BTPerm perm) {
    return(0);
  }

  @Override
  public int algo_nextBar(BMBar bar) {
    // this checks for the real close condition
    BMBar barPrev = this.getTrackMain().getBar(_btMgr.getDataIdxCurr() - 1);
    // Without a previous bar this returns 2 and leaves any setup untouched.
    if (barPrev == null)
    return(2);

    BTTrdSetup setup = _btMgr.getCurrPerm().getSetup();
    _btMgr.getCurrPerm();

    // No setup is ever created here. An existing one is given the current bar before it is
    // processed.
    if (setup != null) {
      // update
      setup.setBarCurr(bar);
      setup.processBar(bar);
    }

    return(0);
  } // algo_nextBar

  // return main track
  private BMDataTrack getTrackMain() { return(_btMgr.getTrackMain()); }
}
