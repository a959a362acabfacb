/*
 * Runs the back-tester end to end. home builds a temporary home folder with the example daily SPY
 * bars, copied again as QQQ, and a definition text. run hands the home folder, the definition and
 * a strategy class name to BTMgr.start, and runDir finds the output folder under Run. Probe is a
 * strategy whose behaviour is picked by the definition's Mode; it reports into static lists that a
 * test reads after its run, since the engine is given only the class name. The later tests call
 * BTMgr, BMDataMgr, BMDataTrack and BTPerm directly, without a run.
 */
package pelvino;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Back-tester runs through BTMgr's start on the example's daily SPY bars and on data written here.
 */
class BTMgrTest {
	/**
	 * JUnit makes a new folder for each test, so every home starts empty, and so does the Run
	 * folder in which runDir expects a single subfolder.
	 */
	@TempDir
	Path tmp;

	/**
	 * Definition head shared by the Probe tests. It ends with a newline, so a test can append
	 * lines such as FilterRange or a [Parameters] block, or replace Symbol and Back in place.
	 */
	static final String SPY = "Symbol=SPY\nTimeframe=D\nEndDate=20200331\nBack=2M\nTickSize=0.01\nComm=1.0\n";

	/** Test strategy for the engine's modes that no project strategy drives; its mode comes from the definition's [Context] Mode */
	public static class Probe implements BTMgr.BTMgrObserver {
		/**
		 * Static because the engine creates its own Probe from the class name. algo_runStart
		 * clears all three lists, so after a run they hold only that run's results.
		 */
		static List<String> seen = new ArrayList<>();	// main bars handed over: date
		static List<Boolean> filled = new ArrayList<>();	// setup exited and isAllFilled
		static List<Integer> extraVals = new ArrayList<>();	// values on the extra track's bar, per permutation
		/**
		 * Set in algo_runStart and used by every later callback to reach the permutation, the
		 * parameters and the tracks.
		 */
		BTMgr _mgr;
		/**
		 * Created on the first permutation and reused after that, so a track gets one RSI however
		 * many permutations run.
		 */
		BMInd _ind;
		/**
		 * Last bar remembered in modes 4 and 5; algo_permEnd counts its values. It stays null in
		 * the other modes, so nothing is recorded for them.
		 */
		BMBar _barX;
		String _mode;

		public int algo_runStart(BTMgr mgr) {
			_mgr = mgr;
			seen.clear(); filled.clear(); extraVals.clear();
			// The mode is the integer default of the Mode entry turned into text, so "Mode|3"
			// gives "3". Without such an entry the lookup is null and the mode is empty, so no
			// mode branch runs and Probe only records dates.
			_mode = mgr.findPar("*Mode") == null ? "" : "" + mgr.findPar("*Mode").getDfltValInt();
			return 0;
		}
		public int algo_permStart(BTPerm perm) {
			if (_mode.equals("4") || _mode.equals("5")) {	// RSI on the extra (4) or main (5) track, length from the permutation
				// Len takes one grid value per permutation. With "Len|10|10|14|4" the two
				// permutations get 10 and then 14, and the indicator is given the new length and
				// re-initialised before each permutation's bars.
				int len = _mgr.findPar("Len").getCurrValInt();
				// Track 1 is the extra track added by Load in the definition, and track 0 is the
				// main one. Adding only while _ind is null keeps a second RSI off the track, which
				// would raise the value count the tests check.
				if (_ind == null)
					_ind = _mgr.getTrack(_mode.equals("4") ? 1 : 0).addInd(BMInd.IndType.RSI, List.of((double) len));
				_ind.setIndPar(0, len);
				_ind.initInd();
			}
			return 0;
		}
		public int algo_nextBar(BMBar bar) {
			// Dates are kept as YYYYMMDD text so that tests can compare them with string literals.
			seen.add("" + bar._bar._barDate.getYYYYMMDD());
			if (_mode.equals("3")) {	// long at market with target and stop 0.50 away, both inside the next bar
				// One setup per permutation: it is created on the first bar and then fed every
				// bar.
				BTTrdSetup setup = _mgr.getCurrPerm().getSetup();
				if (setup == null) {
					setup = _mgr.getCurrPerm().addSetup(1, bar, "Probe");
					setup.initEntry(bar, 0, 0.5, 0.5, 1, 0, "");
				}
				setup.setBarCurr(bar);
				// Reading isExited before processBar lets the exit be recorded on exactly the bar
				// where it happens, and only once.
				boolean bExited = setup.isExited();
				setup.processBar(bar);
				if (!bExited && setup.isExited())
					filled.add(setup.isAllFilled() && setup.getAllFilled() == 1);
			}
			if (_mode.equals("4"))
				_barX = _mgr.getTrack(1).getMatchBar();
			if (_mode.equals("5"))
				_barX = bar;
			return 0;
		}
		public int algo_permEnd(BTPerm perm) {
			if (_barX != null)
				extraVals.add(_barX.getNumVal());
			return 0;
		}
		public int algo_runDone() {
			return 0;
		}
	}

	/** Home with the example's SPY bars (also as QQQ) and the definition; returns the definition file */
	private String home(String name, String def) throws Exception {
		// The example path is relative, so the tests run from the project folder that holds
		// example/bt.
		Path home = tmp.resolve(name);
		Path spy = Path.of("example/bt/Data/S/SPY_Daily.csv");
		// Data files sit under Data in a folder named after the symbol's first letter: S for SPY
		// and Q for QQQ.
		Files.createDirectories(home.resolve("Data/S"));
		Files.createDirectories(home.resolve("Data/Q"));
		Files.copy(spy, home.resolve("Data/S/SPY_Daily.csv"));
		Files.copy(spy, home.resolve("Data/Q/QQQ_Daily.csv"));
		Files.writeString(home.resolve("def.txt"), def);
		// run takes this file's parent as the home folder.
		return home.resolve("def.txt").toString();
	}

	private int run(String def, String strat) throws Exception {
		// The arguments are the home folder, the definition file and the strategy class, in that
		// order; the tests expect 0 from a good run.
		return BTMgr.start(new String[] {Path.of(def).getParent().toString(), def, strat});
	}

	private Path runDir(String def) throws Exception {
		// A fresh temp home holds one run, so the first entry under Run is its output. get throws
		// if the run wrote nothing.
		try (var s = Files.list(Path.of(def).resolveSibling("Run"))) {
			return s.findFirst().get();
		}
	}

	@Test
	void barModeRunsAllPermutationsAndWritesTrades() throws Exception {
		// The example RSI definition and its strategy, run against the copied SPY bars.
		String def = home("bar", Files.readString(Path.of("example/bt/RSI_SPY.txt")));
		assertEquals(0, run(def, "algo.RSIStrat"));
		Path dir = runDir(def);
		List<String> perm = Files.readAllLines(dir.resolve("Perm.csv"));
		// One header line plus one row for each of the six permutations.
		assertEquals(7, perm.size());
		assertTrue(perm.get(1).startsWith("00001,2,-7.58,"), perm.get(1));
		assertTrue(perm.get(6).endsWith("RSILength=14/OverBought=70.00000/OverSould=30.00000"), perm.get(6));
		for (int i = 1; i <= 6; i++) {
			String[] row = perm.get(i).split(",");
			// Each permutation file has two lines more than its trade count. Its last trade's
			// column 10 carries the same final equity as column 2 of the summary row.
			List<String> pos = Files.readAllLines(dir.resolve("Perm0000" + i + ".csv"));
			assertEquals(Integer.parseInt(row[1]), pos.size() - 2, "trades of perm " + i);
			String[] last = pos.get(pos.size() - 1).split(",");
			assertEquals(row[2], last[10], "equity of perm " + i);
		}
		List<String> p1 = Files.readAllLines(dir.resolve("Perm00001.csv"));
		// The -2.67 equals the 1.67 drop from 100.40 to 98.73 on one unit together with the 1.00
		// that follows it. As this is the first trade, -2.67 is also the running total in the last
		// field.
		assertEquals("SPY,01/31/2020,16:00:00,02/28/2020,16:00:00,1,100.40000,98.73000,-2.67,1.00,-2.67", p1.get(2));
	}

	@Test
	void exportAutoWritesWalkForwardFiles() throws Exception {
		// Export=Auto is inserted ahead of [Parameters], so it lands in the head of the definition
		// and not in the parameter list.
		String def = home("exp", Files.readString(Path.of("example/bt/RSI_SPY.txt")).replace("[Parameters]", "Export=Auto\n[Parameters]"));
		assertEquals(0, run(def, "algo.RSIStrat"));
		Path dir = runDir(def);
		List<String> hdr = Files.readAllLines(dir.resolve("BTWFMgr.btwf1"));
		assertEquals("RSILength/OverBought", hdr.get(0));
		assertEquals("SPY", hdr.get(2));
		assertTrue(hdr.contains("BARDATA"));
		assertTrue(hdr.get(hdr.size() - 1).startsWith("20200331,160000, 102.11000,"), hdr.get(hdr.size() - 1));
		// 8 trades in all: an entry and an exit record each, with 2 varying parameters
		byte[] bin = Files.readAllBytes(dir.resolve("BTWFMgr.btwf2"));
		// 8 trades times 2 records times 60 bytes (52 plus 4 per parameter) gives 960 bytes.
		assertEquals(8 * 2 * (52 + 2 * 4), bin.length);
		assertEquals((byte) 0xFF, bin[0]);
		// the first trade enters on 01/31/2020, bar 66: 2 parameters + 100 * 66
		assertEquals(6602, java.nio.ByteBuffer.wrap(bin, 48, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
		// The definition is also copied into the run folder.
		assertTrue(Files.exists(dir.resolve("def.txt")));
	}

	@Test
	void signalListModeTradesTheSignal() throws Exception {
		// Signal mode needs no example data: the stock list, one symbol's minute bars and the
		// signal file are all written here.
		Path home = tmp.resolve("sig");
		Files.createDirectories(home.resolve("Data/A"));
		Files.writeString(home.resolve("Data/StockDB.csv"), "ABC,0,20200302,5.00,Abc Corp,0.01,20.0,20200302,\n");
		StringBuilder sb = new StringBuilder("20200228,155900,4.90,4.91,4.89,4.90,1000\n");
		for (int m = 15; m <= 45; m++) {	// premarket 5.00 (H 5.05, L 4.95), then up 0.05 a minute from 09:30
			// The close is 5.00 before 09:30 and then rises by 0.05 a minute: 5.05 at 09:30, 5.10
			// at 09:31.
			double c = m < 30 ? 5.0 : 5.0 + 0.05 * (m - 29);
			// Premarket bars open at 5.00 and span 4.95 to 5.05. Later bars open 0.05 below their
			// close, with high and low 0.05 on either side of it.
			sb.append(String.format("20200302,09%02d00,%.2f,%.2f,%.2f,%.2f,10000\n", m, m < 30 ? 5.0 : c - 0.05, c + 0.05, c - 0.05, c));
		}
		Files.writeString(home.resolve("Data/A/ABC_Intra0001.csv"), sb.toString());
		Files.writeString(home.resolve("sig.txt"), "20200302,ABC,10.0,5.10,5.40,150,4.90\n");
		String def = home.resolve("def.txt").toString();
		// Minute timeframe, RunMode=Signal with the absolute path of the signal file, and the
		// parameters that MOMStrat reads.
		Files.writeString(Path.of(def), "RunMode=Signal\nSignalFile=" + home.resolve("sig.txt") + "\nTimeframe=I/1\n[Parameters]\n"
				+ "Strat|1\nTime1|91500\nTime2|93000\nTime3|93500\nTime4|113000\nTarget|3.0\nMinOpenPercent|3.0\nMinVol|50.0\nMaxStopPercent|10.0\nMaxEntryWait|5\n"
				+ "[Context]\nSignalSeq|0\nFloat|0.0\n");
		assertEquals(0, run(def, "algo.MOMStrat"));
		List<String> pos = Files.readAllLines(runDir(def).resolve("Perm00001.csv"));
		// Two header lines and exactly one trade. The entry of 5.06 is one 0.01 tick over 5.05,
		// and 3% on top of it gives 5.2118, hence the 5.21 prefix. The pattern lets entry and exit
		// fall on any minute from 09:30 to 09:39.
		assertEquals(3, pos.size(), pos.toString());
		// stop entry one tick over the premarket high 5.05, target 3% of it higher
		assertTrue(pos.get(2).matches("ABC,03/02/2020,09:3.:00,03/02/2020,09:3.:00,1976,5.06000,5.21.*"), pos.get(2));
	}

	@Test
	void filterRangeFromDefinitionSkipsBars() throws Exception {
		// FilterRange in the definition limits which main bars reach the strategy; a single
		// parameter value gives one permutation.
		String def = home("flt", SPY + "FilterRange=3/2/2020,3/13/2020\n[Parameters]\nP|1\n");
		assertEquals(0, run(def, "pelvino.BTMgrTest$Probe"));
		// Copied at once, because the next run clears the static list.
		List<String> byDef = new ArrayList<>(Probe.seen);
		assertEquals(9, byDef.size());	// the end day counts up to 00:00
		assertEquals("20200302", byDef.get(0));
		// The last bar handed over is the day before the end day of the range.
		assertEquals("20200312", byDef.get(8));
	}

	@Test
	void stopAndTargetInOneBarLeaveTheSetupFilled() throws Exception {
		// Mode 3 opens one long whose stop and target both fall inside the following bar.
		String def = home("st", SPY + "[Parameters]\nP|1\n[Context]\nMode|3\n");
		assertEquals(0, run(def, "pelvino.BTMgrTest$Probe"));
		// Exactly one exit is recorded, and the setup counts as fully filled, with getAllFilled
		// equal to 1.
		assertEquals(List.of(true), Probe.filled);
		// Two header lines and the one trade.
		assertEquals(3, Files.readAllLines(runDir(def).resolve("Perm00001.csv")).size());
	}

	@Test
	void liveBarRunFromTheFirstBar() throws Exception {
		// Back is given as a date and time instead of a span. With LiveBar=1 the first bar handed
		// over is the Back day itself.
		String def = home("lb", SPY.replace("Back=2M", "Back=11/01/2019 16:00:00") + "LiveBar=1\n[Parameters]\nP|1\n");
		assertEquals(0, run(def, "pelvino.BTMgrTest$Probe"));
		assertEquals("20191101", Probe.seen.get(0));
	}

	@Test
	void doubleGridIncludesTheLastValue() throws Exception {
		// Stepping by 0.1 from 0.1 in double arithmetic lands just above 0.3 after two steps, so
		// the grid must still count 0.3 as its third value.
		String def = home("grid", SPY + "[Parameters]\nOverBought|0.1|0.1|0.3|0.1\n");
		BTMgr mgr = new BTMgr();
		// The definition is loaded without running a strategy; loadBTDef returns 0 on success.
		mgr.initMgr(Path.of(def).getParent().toString(), "T", "T");
		assertEquals(0, mgr.loadBTDef(def, false));
		BTPar par = mgr.findPar("OverBought");
		assertEquals(3, par.getNumVal());
		assertEquals(0.3, par.getVal(2).getDouble(), 1e-9);
	}

	@Test
	void extraTrackValuesAreNewInTheSecondPermutation() throws Exception {
		// Load=QQQ adds the copied QQQ bars as track 1, which Probe's mode 4 gives the RSI.
		String def = home("xtr", SPY + "Load=QQQ\n[Parameters]\nLen|10|10|14|4\n[Context]\nMode|4\n");
		assertEquals(0, run(def, "pelvino.BTMgrTest$Probe"));
		assertEquals(List.of(2, 2), Probe.extraVals);	// RSI and its state, not 4 from the old permutation too
	}

	@Test
	void loadedValuesKeptAndIndicatorValuesNewInTheSecondPermutation() throws Exception {
		// Symbol SPV points to a file built here, and ValueStart=9 tells the loader where its
		// extra value column starts.
		String def = home("vst", SPY.replace("Symbol=SPY", "Symbol=SPV") + "ValueStart=9\n[Parameters]\nLen|10|10|14|4\n[Context]\nMode|5\n");
		Path spv = Path.of(def).resolveSibling("Data/S/SPV_Daily.csv");
		StringBuilder tagged = new StringBuilder();
		// Skips the example file's first line and takes the next 108. Each line gets a leading "B"
		// field and a trailing value column of 777.
		for (String line : Files.readAllLines(Path.of("example/bt/Data/S/SPY_Daily.csv")).subList(1, 109))
			tagged.append("B,").append(line).append(",777\n");
		Files.writeString(spv, tagged);
		assertEquals(0, run(def, "pelvino.BTMgrTest$Probe"));
		assertEquals(List.of(3, 3), Probe.extraVals);	// the loaded column, then RSI and its state
	}

	@Test
	void dataManagerFilesStartDateAndValueColumns() throws Exception {
		Path home = tmp.resolve("dm");
		Files.createDirectories(home.resolve("Data/S"));
		// initMgr reads DailyStart under [DB] in BT.ini into the data manager.
		Files.writeString(home.resolve("BT.ini"), "[DB]\nDailyStart=20150102\n");
		StringBuilder plain = new StringBuilder(), tagged = new StringBuilder();
		for (String line : Files.readAllLines(Path.of("example/bt/Data/S/SPY_Daily.csv")).subList(1, 40)) {
			plain.append(line).append('\n');
			tagged.append("B,").append(line).append(",777\n");
		}
		Files.writeString(home.resolve("Data/S/SPY_Daily.csv"), plain);
		Files.writeString(home.resolve("Data/S/SPV_Daily.csv"), tagged);
		BTMgr mgr = new BTMgr();
		mgr.initMgr(home.toString(), "T", "T");
		BMDataMgr dm = mgr.getDataMgr();
		assertEquals(20150102, dm._dbStartDate);
		// A monthly track is filed under a Type4 name.
		assertTrue(dm.getSymFile(new BMDataTrack("SPY", BMDataMgr.BARTYPE_MONTHLY, 1, dm)).endsWith("SPY_Type4.csv"));
		// RSI read through getIndIdx is the same with a value column (ValueStart=9) in front
		BMDataTrack a = new BMDataTrack("SPY", 2, 0, dm), b = new BMDataTrack("SPV", 2, 0, dm);
		// Set directly, since no definition is loaded here.
		b._nValueColStart = 9;
		// 39 lines were written, and both files load all of them.
		assertEquals(39, a.loadData());
		assertEquals(39, b.loadData());
		BMInd ia = a.addInd(BMInd.IndType.RSI, List.of(5.0)), ib = b.addInd(BMInd.IndType.RSI, List.of(5.0));
		ia.initInd();
		ib.initInd();
		// Starting from bar 1, each RSI step uses the bar before it.
		for (int i = 1; i < 39; i++) {
			ia.calcInd(a.getBar(i), a.getBar(i - 1));
			ib.calcInd(b.getBar(i), b.getBar(i - 1));
			// On the tagged track getIndIdx must step past the loaded column, so that both tracks
			// read equal RSI values.
			for (int k = 0; k < 2; k++)
				assertEquals(a.getBar(i).getVal(a.getIndIdx(ia, k)), b.getBar(i).getVal(b.getIndIdx(ib, k)), 1e-9, "bar " + i);
		}
		// Value 0 of a tagged bar is the loaded 777.
		assertEquals(777, b.getBar(5).getVal(0), 1e-9);
	}

	@Test
	void dailyTrackAboveBinarySearchSizeFoundByDate() throws Exception {
		// 1100 consecutive calendar days, each stamped 16:00; the test name places this above the
		// size at which the track's lookup searches by bisection.
		Path home = tmp.resolve("big");
		Files.createDirectories(home.resolve("Data/S"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 1100; i++)	// stamped 16:00 as the Yahoo update writes them
			sb.append(java.time.LocalDate.of(2016, 1, 1).plusDays(i).toString().replace("-", "")).append(",160000,10,11,9,10,1000\n");
		Files.writeString(home.resolve("Data/S/SPX_Daily.csv"), sb);
		BTMgr mgr = new BTMgr();
		mgr.initMgr(home.toString(), "T", "T");
		BMDataTrack t = new BMDataTrack("SPX", 2, 0, mgr.getDataMgr());
		// loadData returns the bar count.
		assertEquals(1100, t.loadData());
		// A lookup by date alone finds the 16:00 bar, whether it searches from the front or from
		// the back.
		assertEquals(20180101, t.findBar(20180101, 0)._bar._barDate.getYYYYMMDD());
		assertEquals(20180101, t.findBarFromBack(20180101, 0)._bar._barDate.getYYYYMMDD());
	}

	@Test
	void lastOpenAndClosedPositionFromEitherEnd() {
		// A permutation with no manager, used only as a list of positions.
		BTPerm perm = new BTPerm(1, null);
		BTPos[] arrPos = new BTPos[4];
		for (int i = 0; i < 4; i++) {
			arrPos[i] = new BTPos();
			perm.addPos(arrPos[i]);
		}
		arrPos[0]._priceExit = 10;	// positions 0 and 1 closed, 2 and 3 open
		arrPos[1]._priceExit = 11;
		// The search direction must not change which position comes last: index 1 among the closed
		// ones and index 3 among the open ones.
		for (boolean bFromBegin : new boolean[] {true, false}) {
			assertSame(arrPos[1], perm.findLastPosOpenClosed('C', bFromBegin), "from begin " + bFromBegin);
			assertSame(arrPos[3], perm.findLastPosOpenClosed('O', bFromBegin), "from begin " + bFromBegin);
		}
	}
}
