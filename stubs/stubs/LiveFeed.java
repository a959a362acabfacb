// STAND-IN for the broker-connected host of the back-tester's live mode: see the class comment below.
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.BTMgr;
import pelvino.BTTrdExit;
import pelvino.BTTrdSetup;
import pelvino.UtilDateTime;
import pelvino.UtilFile;
import pelvino.UtilMisc;
import pelvino.UtilString;

/**
 * Plain stand-in for the broker host of the back-tester's live mode (no broker is reached).
 * It plays the host: starts BTMgr in live mode on a definition with RunMode=Live, lets it
 * replay the history of Data/, then reads bars (YYYYMMDD,HHMMSS,O,H,L,C,V) from a file and
 * feeds each one as ticks (open, high, low, close) to the main track's live bar. Each finished
 * bar goes to liveNewHistBar. The orders the strategy's setup asks for are "filled" at once with
 * made-up order ids, and the setup, the trade-manager mode and the orders are printed. The current
 * setup is saved to getFnSetup() so the next start restores it.
 * Start: stubs.LiveFeed home definition strategyClass barsFile
 */
public class LiveFeed {
	private BTMgr _mgr;
	private int _ordID = 1000;

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("Usage: LiveFeed <home> <definition> <strategy class> <bars file>");
			System.exit(2);
		}
		LiveFeed feed = new LiveFeed();
		int ret = feed.run(args[0], args[1], args[2], args[3]);
		System.out.println("Result=" + ret + " " + feed._mgr.getResponse());
		if (ret < 0)
			System.exit(1);
	}

	public BTMgr getMgr() {
		return _mgr;
	}

	public int run(String home, String def, String strat, String barsFile) throws Exception {
		BTMgr.BTMgrObserver algo = (BTMgr.BTMgrObserver) Class.forName(strat).getDeclaredConstructor().newInstance();
		_mgr = new BTMgr();
		_mgr.initMgr(home, "LiveFeed", strat.substring(strat.lastIndexOf('.') + 1));
		_mgr.resetRun();		// run folder for Perm.csv
		if (_mgr.loadBTDef(def, true) < 0)
			return -1;
		if (!_mgr.isLive()) {
			_mgr.setResponse("Definition needs RunMode=Live: " + def);
			return -2;
		}
		String tf = _mgr.getBTInterval() > 0 ? "I/" + _mgr.getBTInterval() : "D";
		if (_mgr.addTrack(_mgr.getBTSym() + "," + tf + "," + _mgr.getDT1().getTxt(9) + "," + _mgr.getBTBack()) < 0)
			return -3;
		_mgr.setTrackMain(_mgr.getTrack(0));
		_mgr.createPerms();
		_mgr.SetPerm(0);		// the first permutation's values, as createPerms leaves the last one's
		_mgr.setCurrPerm(_mgr.getPerm(0));
		_mgr.setObserver(algo);
		_mgr.setLiveMode(BTMgr.BTLiveStage.LiveHistoryDone);
		_mgr.processBTTimer();
		if (!_mgr.isLiveActive())
			return -4;
		if (_mgr.getCurrSetup() != null)		// restored setup: go on with its order ids
			_ordID = Math.max(_ordID, _mgr.getCurrSetup().getEntryID());
		System.out.println("LIVE " + _mgr.getLiveMode() + " bars=" + _mgr.getTrackMain().getNumBar() + " setup=" + _mgr.getCurrSetup());

		UtilFile util = new UtilFile();
		int max = util.cacheTextFile(barsFile);
		BMDataTrack track = _mgr.getTrackMain();
		for (int idx = 0; idx < max; idx++) {
			List<String> arr = new ArrayList<String>();
			if (UtilString.LoadCSVFields(util.getFileLine(idx), arr) < 7)
				continue;
			UtilDateTime dt = new UtilDateTime();
			dt.setDate(UtilMisc.getIntAlways(arr.get(0)));
			dt.setTime(UtilMisc.getIntAlways(arr.get(1)));
			double[] ticks = { UtilMisc.getDoubleAlways(arr.get(3)), UtilMisc.getDoubleAlways(arr.get(4)), UtilMisc.getDoubleAlways(arr.get(5)) };
			track.resetNewLiveBar(dt, UtilMisc.getDoubleAlways(arr.get(2)));	// first tick: the open
			for (int t = 0; t < ticks.length; t++) {
				track.updateCloseLiveBar(dt, ticks[t], t == 2 ? UtilMisc.getIntAlways(arr.get(6)) : 0);
				_mgr.liveNewRealtimeBar(track.getLiveBar());
			}
			// bar finished: becomes a history bar with its indicator values
			BMBar bar = new BMBar();
			bar.copyBar(track.getLiveBar());
			track.addBarRange(bar);
			bar.resetVal();
			for (int i = 0; i < track.getNumInd(); i++) {
				BMInd ind = track.getInd(i);
				if (ind.calcInd(bar, track.getLastBar(1)) < 0)
					return -5;
			}
			int ret = _mgr.liveNewHistBar(bar);
			if (ret < 0 && ret != -9) {		// -9: no setup in this permutation yet
				_mgr.setResponse("liveNewHistBar=" + ret + " " + _mgr.getResponse());
				return -6;
			}
			tradeMgr(bar);
		}
		return 0;
	}

	/** The broker side: sends what the current setup asks for, fills it, prints and saves it. */
	private void tradeMgr(BMBar bar) {
		BTTrdSetup setup = _mgr.getCurrSetup();
		System.out.println("BAR " + bar + " setup=" + (setup == null ? "-" : setup.getSetupTxt()));
		if (setup == null)
			return;
		BTTrdExit exit = setup.getExitMain();
		String side = setup.getDir() > 0 ? "BUY" : "SELL";
		if (setup.isEntryOrInPos() && setup.getEntryID() == 0) {
			setup.setEntryID(++_ordID);
			double prc = setup.getPrcEntryWant();
			System.out.println("ORDER #" + _ordID + " " + side + " " + Math.abs(exit.getSizeEntry()) + " " + setup.getSym()
					+ (prc > 0 ? " LMT " + prc : " MKT"));
			_mgr.setLtmDir(setup.getDir());
			_mgr.setLtmVolWant(exit.getSizeEntry());
			_mgr.setTrdMgrMode(BTMgr.LiveTrdMgrMode.LtmSentEntry);
		}
		if (setup.isInPos() && BTMgr.isLtmEntry(_mgr.getLtmMode())) {
			_mgr.setTrdMgrMode(BTMgr.LiveTrdMgrMode.LtmEntryAll);
			if (setup.hasBracketPrc() && exit.getTargetID() == 0) {
				exit.setTargetID(++_ordID);
				exit.setStopID(++_ordID);
				exit.setOCA("OCA" + setup.getEntryID());
				System.out.println("ORDER #" + exit.getTargetID() + " target " + exit._fPrcT + " #" + exit.getStopID() + " stop "
						+ exit._fPrcS + " " + exit.getOCA());
				_mgr.setTrdMgrMode(BTMgr.LiveTrdMgrMode.LtmBracket);
			}
		}
		if (setup.isEntryOrInPos()) {
			setup.saveSetup(_mgr.getFnSetup(null));
		} else {
			_mgr.ltmReset();
			_mgr.setLastSetup(setup);
			_mgr.setTrdMgrMode(BTMgr.LiveTrdMgrMode.LtmWaitEntry);
			new File(_mgr.getFnSetup(null)).delete();	// nothing left to restore
		}
		System.out.println("LTM " + _mgr.getLtmMode() + " dir=" + _mgr.getLtmDir() + " vol=" + _mgr.getLtmVolWant());
	}
}
