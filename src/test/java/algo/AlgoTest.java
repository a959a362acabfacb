package algo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.BTMgr;

/** Every strategy started as BTMgr.main starts it, on data written here; trades read from PermNNNNN.csv. */
class AlgoTest {
	@TempDir Path home;
	BTMgr mgr;
	boolean single;	// "Single" start argument: one permutation, bar info CSV

	/** Writes a file below home. */
	void file(String rel, List<String> lines) throws Exception {
		Path p = home.resolve(rel);
		Files.createDirectories(p.getParent());
		Files.write(p, lines);
	}
	/** Daily bars on weekdays from d: open = previous close, high/low 0.5 outside. */
	List<String> daily(LocalDate d, double... c) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < c.length; i++, d = d.plusDays(1)) {
			while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.plusDays(1);
			l.add(row(d.toString().replace("-", ""), "160000", c[i > 0 ? i - 1 : 0], c[i], 0.5));
		}
		return l;
	}
	/** Intraday bars of day yyyymmdd from minute m0 every step minutes, spread w. */
	static List<String> intra(String day, int m0, int step, double w, double... c) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < c.length; i++, m0 += step)
			l.add(row(day, String.format("%02d%02d00", m0 / 60, m0 % 60), c[i > 0 ? i - 1 : 0], c[i], w));
		return l;
	}
	static String row(String day, String time, double o, double c, double w) {
		return String.format(java.util.Locale.ROOT, "%s,%s,%.5f,%.5f,%.5f,%.5f,1000", day, time, o, Math.max(o, c) + w, Math.min(o, c) - w, c);
	}
	/** Runs strategy algo.X on the definition text; returns the trades of permutation 1. */
	List<String[]> run(String strat, String def) throws Exception {
		file("def.txt", List.of(def.split("\n")));
		mgr = new BTMgr();
		mgr.initMgr(home.toString(), "BTMgr", strat);
		int ret = mgr.loadBTDef(home + "/def.txt", false);
		assertTrue(ret >= 0, mgr.getResponse());
		mgr.setSingleRun(single);
		mgr.setObserver((BTMgr.BTMgrObserver) Class.forName("algo." + strat).getDeclaredConstructor().newInstance());
		ret = mgr.runBT();
		assertEquals(0, ret, mgr.getResponse());
		return perm(1);
	}
	/** Trade rows of PermNNNNN.csv (header dropped). */
	List<String[]> perm(int n) throws Exception {
		List<String[]> l = new ArrayList<>();
		for (String s : Files.readAllLines(Path.of(mgr.getRunDir(), String.format("Perm%05d.csv", n))))
			if (!s.startsWith("Perm") && !s.startsWith("Symbol")) l.add(s.split(","));
		return l;
	}
	/** Asserts trade row: volume, entry and exit price, entry and exit date (MM/dd/yyyy). */
	static void trade(String[] t, int vol, double entry, double exit, String d0, String d1) {
		assertEquals(vol, Integer.parseInt(t[5].trim()));
		assertEquals(entry, Double.parseDouble(t[6]), 1e-6);
		assertEquals(exit, Double.parseDouble(t[7]), 1e-6);
		assertEquals(d0, t[1]);
		assertEquals(d1, t[3]);
	}

	static final String DAILY = "Symbol=SPY\nTimeframe=D\nEndDate=20200331\nBack=2M\nTickSize=0.01\n";

	@Test
	void algoNull() throws Exception {
		double[] c = new double[60];
		for (int i = 0; i < c.length; i++) c[i] = 100 + (i % 7);
		file("Data/S/SPY_Daily.csv", daily(LocalDate.of(2020, 1, 1), c));
		assertEquals(0, run("AlgoNull", DAILY + "[Parameters]\nX|1\n").size());
	}
	@Test
	void rsiStrat() throws Exception {
		double[] c = new double[60];	// zigzag; falls from bars 30 and 50 (RSI under 30), rises from bar 40 (over 70)
		for (int i = 0; i < c.length; i++) c[i] = i < 30 ? 100 + (i + 1) % 2 : i < 35 ? 100 - 2 * (i - 29) : i < 40 ? 90 + i % 2 : i < 45 ? 90 + 2 * (i - 39) : i < 50 ? 100 + i % 2 : 100 - 2 * (i - 49);
		file("Data/S/SPY_Daily.csv", daily(LocalDate.of(2020, 1, 1), c));
		List<String[]> t = run("RSIStrat", DAILY + "[Parameters]\nRSILength|5\nOverBought|70.0\nOverSould|30.0\n");
		assertEquals(2, t.size());
		trade(t.get(0), 1, 98, 94, "02/13/2020", "02/27/2020");	// long at the open of the signal bar, out at the close of the next signal
		trade(t.get(1), -1, 92, 98, "02/27/2020", "03/11/2020");
	}
	@Test
	void btcAlgo() throws Exception {
		double[] c = new double[60];	// rising, 3 red bars from bar 40, then rising again
		for (int i = 0; i < c.length; i++) c[i] = i < 40 ? 100 + i * 0.1 : i < 43 ? 104 - (i - 39) : 101 + (i - 42);
		file("Data/B/BTC-USD_Daily.csv", daily(LocalDate.of(2020, 1, 1), c));
		List<String[]> t = run("BTCAlgo", DAILY.replace("SPY", "BTC-USD") + "[Parameters]\nCCILength|5\nOverBought|100.0\nOverSold|0.0\nTarPercent|2.0\n"
				+ "StopPercent|2.0\nEntryOffset|0.5\nMinRed|3\nMaxWaitEntry|3\nMaxAge|0\nMinChg|0.0\n");
		assertEquals(1, t.size());	// limit at the last red low 100.5 + 0.5 %, 99 shares of 10000, target +2 % of 100.5
		trade(t.get(0), 99, 101.0, 103.01, "03/02/2020", "03/03/2020");
	}
	@Test
	void fxOpen() throws Exception {	// range 02:00-03:59, stop entries on the bar closing at 04:00; day 2 breaks up, day 3 down
		double[] c = { 1.3, 1.3, 1.3, 1.3, 1.301, 1.299, 1.3, 1.3, 1.302, 1.306, 1.308, 1.308 };
		double[] m = new double[c.length];
		for (int i = 0; i < c.length; i++) m[i] = 2.6 - c[i];
		List<String> l = new ArrayList<>(intra("20200302", 0, 30, 0.0005, c));
		l.addAll(intra("20200303", 0, 30, 0.0005, c));
		l.addAll(intra("20200304", 0, 30, 0.0005, m));
		file("Data/G/GBPUSD_Intra0030.csv", l);
		List<String[]> t = run("FXOpen", "Symbol=GBPUSD\nTimeframe=I/30\nEndDate=03/04/2020 23:59:00\nBack=2D\nTickSize=0.0001\n[Parameters]\nTarget|50\nMaxAge|20\n");
		assertEquals(2, t.size());	// range 1.2985-1.3015 (mirrored on day 3), target 50 ticks
		trade(t.get(0), 100000, 1.3016, 1.3066, "03/03/2020", "03/03/2020");
		trade(t.get(1), -100000, 1.2984, 1.2934, "03/04/2020", "03/04/2020");
	}
	/** ES 1-min bars, 03/02 and 03/03 09:28-09:40 rising, 15:57-16:00; TICK low -1200 at 09:32, else -500. */
	List<String> es(String pre, String post) {
		double[] c = new double[13];
		for (int i = 0; i < c.length; i++) c[i] = 3000 + 0.5 * i;
		List<String> l = new ArrayList<>(intra("20200302", 570, 1, 0.25, 3000, 3000));
		l.addAll(intra("20200303", 568, 1, 0.25, c));
		l.addAll(intra("20200303", 957, 1, 0.25, 3010, 3010, 3010, 3010));
		for (int i = 0; i < l.size(); i++) l.set(i, (pre == null ? l.get(i) + post : l.get(i).substring(0, 15) + pre) + (i == 6 ? -1200 : -500) + (pre == null ? "" : ",100,1000"));
		return l;
	}
	static final String ES = "Symbol=ES\nTimeframe=I/1\nEndDate=03/03/2020 23:59:00\nBack=1D\nTickSize=0.25\n";
	static final String NTSS_PAR = "[Parameters]\nTICKMin|-1000\nTrail|10\nStop|10\n";
	@Test
	void ntss() throws Exception {	// TICK high/low as bar values 0/1 of tagged rows (ValueStart=9)
		List<String> l = es(null, ",800,");
		l.replaceAll(x -> "ES," + x);
		file("Data/E/ES_Intra0001.csv", l);
		List<String[]> t = run("NTSS", ES + "ValueStart=9\n" + NTSS_PAR);
		assertEquals(1, t.size());
		trade(t.get(0), 1, 3002, 3010, "03/03/2020", "03/03/2020");	// market entry at the next open
	}
	@Test
	void ntss2() throws Exception {	// TICK bars of their own track, matched by time
		file("Data/E/ES_Intra0001.csv", es(null, ""));
		file("Data/T/TICK-NYSE_Intra0001.csv", es(",100,800,", null));
		List<String[]> t = run("NTSS2", ES + "Load=TICK-NYSE\n" + NTSS_PAR);
		assertEquals(1, t.size());
		trade(t.get(0), 1, 3002, 3010, "03/03/2020", "03/03/2020");	// market entry at the next open
	}
	static final String PBTS_PAR = "[Parameters]\nEMALength|3\nSlopeMin|8.0\nPullbackCnt|1\nTickVariance|1.0\nSize1|1\nSize2|0\nTarget1|8\n"
			+ "Target2|0\nStopHard|6\nStopTrail|0\nStopAdjust1|0\nStopAdjust2|0\nTickExtreme|0\nBollLength|12\nBollDev|2.0\n";
	@Test
	void pbts() throws Exception {	// 3 falling bars from 09:00, then rising 0.5 a bar: cross, 1 pullback bar, slope, limit at EMA + 1.0
		double[] c = new double[18];
		for (int i = 0; i < c.length; i++) c[i] = i < 3 ? 3000 - 0.5 * i : 2999 + 0.5 * (i - 2);
		List<String> l = new ArrayList<>(intra("20200302", 570, 1, 0.25, 3000, 3000));
		l.addAll(intra("20200303", 540, 1, 0.25, c));
		file("Data/E/ES_Intra0001.csv", l);
		List<String[]> t = run("PBTS", ES + PBTS_PAR);
		assertEquals(2, t.size());	// the short from the fall is closed on the cross up; the long reaches its 8-tick target
		trade(t.get(0), -1, 2999, 3000, "03/03/2020", "03/03/2020");
		trade(t.get(1), 1, 3001, 3003, "03/03/2020", "03/03/2020");
	}
	@Test
	void pbtsIntraBar() throws Exception {	// minutes from 09:01 falling 0.1 for 15, then rising 0.2; the 5-min bars made of them
		double[] m = new double[60], c = new double[12];
		for (int i = 0; i < m.length; i++) m[i] = i < 15 ? 3000 - 0.1 * (i + 1) : 2998.5 + 0.2 * (i - 14);
		for (int k = 0; k < c.length; k++) c[k] = m[5 * k + 4];
		List<String> l = new ArrayList<>(intra("20200302", 570, 1, 0.25, 3000, 3000)), l5 = new ArrayList<>(intra("20200302", 570, 5, 0.25, 3000, 3000));
		l.addAll(intra("20200303", 541, 1, 0.05, m));
		l5.addAll(intra("20200303", 545, 5, 0.05, c));
		file("Data/E/ES_Intra0001.csv", l);
		file("Data/E/ES_Intra0005.csv", l5);
		List<String[]> t = run("PBTS", ES.replace("I/1", "I/5\nIntraBar=Yes") + PBTS_PAR);
		assertEquals(1, t.size());	// limit set on the 09:30 bar, filled at the 09:31 minute's open, 8-tick target on a minute inside the 09:45 bar
		trade(t.get(0), 1, 3001.5, 3003.5, "03/03/2020", "03/03/2020");
		assertEquals("09:41:00", t.get(0)[4]);
	}
	@Test
	void atsb() throws Exception {	// one price path in 60/30/15/5-min bars: flat 03/02, falling 03/03 (all oversold), rising 03/04 (cross up)
		String[] days = { "20200302", "20200303", "20200304" };
		for (int k : new int[] { 60, 30, 15, 5 }) {
			List<String> l = new ArrayList<>();
			for (int d = 0; d < 3; d++) {
				double[] c = new double[390 / k];
				for (int i = 0; i < c.length; i++) c[i] = d == 0 ? 100 : d == 1 ? 100 - 0.1 * i * k : 61.5 + 0.2 * i * k;
				l.addAll(intra(days[d], 570, k, 0.05, c));
			}
			file(String.format("Data/A/AMZN_Intra%04d.csv", k), l);
		}
		single = true;	// with the diagnostic messages
		List<String[]> t = run("ATSB", "Symbol=AMZN\nTimeframe=I/60\nEndDate=03/04/2020 23:59:00\nBack=2D\nTickSize=0.01\nLoad=+I/30,+I/15,+I/5\n"
				+ "[Parameters]\nStochLength1|5\nStochLength2|1\nStochLength3|1\nTarget|2.0\nStop|1.0\nTrail|1.0\nOverbought|80.0\nOversold|20.0\nStochExit|1\nStochTest|7\n");
		assertEquals(1, t.size());	// cross up at 10:30, market fill at the 11:30 open, target +2 % of 73.50
		trade(t.get(0), 136, 73.5, 74.97, "03/04/2020", "03/04/2020");
	}
	@Test
	void stochDmiExtraValuesCounted() throws Exception {	// _bStochExtra set after construction (as ATSB does) widens the offsets
		mgr = new BTMgr();
		mgr.initMgr(home.toString(), "BTMgr", "ATSB");
		BMDataTrack track = new BMDataTrack("AMZN", 1, 60, mgr.getDataMgr());
		BMInd stoch = track.addInd(BMInd.IndType.StochFast, List.of(5.0, 1.0, 1.0, 1.0));
		BMInd dmi = track.addInd(BMInd.IndType.DMI, List.of(5.0));
		BMInd sma = track.addInd(BMInd.IndType.SMA, List.of(3.0));
		for (BMInd ind : List.of(stoch, dmi, sma)) {
			ind._bStochExtra = ind != sma;
			ind.initInd();
		}
		assertEquals(6, track.getIndIdx(dmi, 0));
		assertEquals(17, track.getIndIdx(sma, 0));
	}
	@Test
	void momStrat() throws Exception {	// signal list: premarket 09:15-09:29 high 5.52 / low 5.43, then a rise through it
		double[] c = new double[31];
		for (int i = 0; i < c.length; i++) c[i] = i < 15 ? 5.45 + 0.05 * (i % 2) : 5.5 + 0.05 * (i - 14);
		List<String> l = new ArrayList<>(intra("20200302", 570, 1, 0.02, 5, 5));
		l.addAll(intra("20200303", 555, 1, 0.02, c));
		file("Data/A/ABC_Intra0001.csv", l);
		file("Data/StockDB.csv", List.of("ABC,0,20200302,5.00,Abc Corp,0.01,20.0,20200302,"));
		file("MOMSignals.txt", List.of("20200303,ABC,10.0,5.50,6.00,500,5.00"));
		single = true;
		List<String[]> t = run("MOMStrat", "RunMode=Signal\nSignalFile=" + home + "/MOMSignals.txt\nTimeframe=I/1\n[Parameters]\nStrat|1\nTime1|91500\n"
				+ "Time2|93000\nTime3|93500\nTime4|113000\nTarget|3.0\nMinOpenPercent|3.0\nMinVol|10.0\nMaxStopPercent|10.0\nMaxEntryWait|5\n[Context]\nSignalSeq|0\nFloat|0.0\n");
		assertEquals(1, t.size());	// stop entry 5.53, target 3 % of 5.52
		trade(t.get(0), 1808, 5.53, 5.70, "03/03/2020", "03/03/2020");
		List<String> bars = Files.readAllLines(Path.of(mgr.getRunDir(), "null_Perm00001_Bars.csv"));
		String[] h = bars.stream().filter(x -> x.startsWith("Symbol")).findFirst().get().split(","), r = bars.get(bars.size() - 1).split(",");
		assertEquals(5.52, Double.parseDouble(r[List.of(h).indexOf("PreHigh")]), 1e-9);	// bar info under its header
		assertEquals(5.43, Double.parseDouble(r[List.of(h).indexOf("PreLow")]), 1e-9);
	}
	@Test
	void sibt() throws Exception {	// daily ATR 1.0; 03/03 rises to day low + ATR, 03/04 dips 0.2 % under the entry (StopPercent)
		double[] d = new double[33];
		java.util.Arrays.fill(d, 50);
		file("Data/X/XYZ_Daily.csv", daily(LocalDate.of(2020, 1, 20), d));
		double[] up = new double[60], dip = new double[60];
		for (int i = 0; i < 60; i++) {
			up[i] = i < 30 ? 50 : 50 + 0.05 * (i - 29);
			dip[i] = i == 30 ? 49.85 : 50;
		}
		List<String> l = new ArrayList<>(intra("20200303", 570, 1, 0.05, up));
		l.addAll(intra("20200304", 570, 1, 0.05, dip));
		file("Data/X/XYZ_Intra0001.csv", l);
		file("Signals.csv", List.of("20200303,10:00,R1,XYZ,NYSE", "20200304,10:00,R1,XYZ,NYSE"));
		List<String[]> t = run("SIBT", "RunMode=Signal\nSignalFile=" + home + "/Signals.csv\nTimeframe=I/1\n[Parameters]\nATRFactor|1.0\n"
				+ "TargetPercent|1.0\nStopPercent|0.2\nDayExitTime|1540\n");
		assertEquals(2, t.size());
		trade(t.get(0), 100, 50, 50.95, "03/03/2020", "03/03/2020");	// ATR target beats the 1 % one
		trade(t.get(1), 100, 50, 49.90, "03/04/2020", "03/04/2020");	// 0.2 % stop
	}
	@Test
	void vetsStrat() throws Exception {	// VIX 20, +25 % on days 10, 14, 15 (short), else flat (long); SPX and VIX lack day 12; 2 permutations
		double[] vxx = new double[16], vix = new double[16], spx = new double[16];
		for (int i = 0; i < 16; i++) {
			vxx[i] = 30 + i;
			vix[i] = i < 10 ? 20 : i < 14 ? 25 : i < 15 ? 31.25 : 39.0625;
			spx[i] = 3000;
		}
		file("Data/V/VXX_Daily.csv", daily(LocalDate.of(2020, 2, 17), vxx));
		List<String> l = daily(LocalDate.of(2020, 2, 17), vix);
		l.remove(12);
		file("Data/V/VIX_Daily.csv", l);
		l = daily(LocalDate.of(2020, 2, 17), spx);
		l.remove(12);
		file("Data/S/SPX_Daily.csv", l);
		String def = "Symbol=VXX\nTimeframe=D\nEndDate=20200309\nBack=10D\nTickSize=0.01\nLoad=SPX,VIX\n[Parameters]\n"
				+ "VIXYLeverage|1.0\nVRPMax|1.4|1.4|1.5|0.1\nVIXMax|21.0\nAvgLen|2\n";
		for (List<String[]> t : List.of(run("VETSStrat", def), perm(2))) {
			assertEquals(2, t.size());	// the last short stays open
			trade(t.get(0), -250, 39, 41, "03/02/2020", "03/03/2020");
			trade(t.get(1), 243, 40, 44, "03/03/2020", "03/06/2020");
		}
	}
	@Test
	void vxxShort() throws Exception {	// 30-min bars, short at 13:30: 03/03 falls 3 % (target), 03/04 VIX 31 at 15:00 (VIX exit)
		double[] v = new double[13], f = new double[13], vx = new double[13];
		for (int i = 0; i < 13; i++) {
			v[i] = 20;
			f[i] = i < 10 ? 20 : 19.4;
			vx[i] = i == 11 ? 31 : 20;
		}
		List<String> l = new ArrayList<>(intra("20200302", 570, 30, 0.05, v));
		l.addAll(intra("20200303", 570, 30, 0.05, f));
		l.addAll(intra("20200304", 570, 30, 0.05, v));
		file("Data/V/VXX_Intra0030.csv", l);
		l = new ArrayList<>(intra("20200302", 570, 30, 0.05, v));
		l.addAll(intra("20200303", 570, 30, 0.05, v));
		l.addAll(intra("20200304", 570, 30, 0.05, vx));
		file("Data/V/VIX_Intra0030.csv", l);
		List<String[]> t = run("VXXShort", "Symbol=VXX\nTimeframe=I/30\nEndDate=03/04/2020 23:59:00\nBack=2D\nTickSize=0.01\nLoad=VIX\n[Parameters]\n"
				+ "EntryDay|0\nEntryTime|240\nMaxPos|2\nExitDays|30\nTarget|3.0\nStop|10.0\nVixExit|30.0\nVixEntry|25.0\n");
		assertEquals(2, t.size());	// 10000 / 2 / 20 = 250 short; then (10000 + 150) / 2 / 20 = 253
		trade(t.get(0), -250, 20, 19.4, "03/03/2020", "03/03/2020");
		trade(t.get(1), -253, 20, 20, "03/04/2020", "03/04/2020");
		assertEquals("15:00:00", t.get(1)[4]);
	}
	@Test
	void viwfStrat() throws Exception {	// master mode: one M1 short a day, all closed when VIXR reaches the exit level on 03/05
		double[] vix = new double[10], vixr = new double[10], m1 = { 20, 20, 20, 20, 20, 20, 21, 22, 19, 20 };
		for (int i = 0; i < 10; i++) {
			vix[i] = 15;
			vixr[i] = i == 8 ? 35 : 15;
		}
		LocalDate d = LocalDate.of(2020, 2, 24);
		file("Data/V/VIX_Daily.csv", daily(d, vix));
		file("Data/V/VIXR_Daily.csv", daily(d, vixr));
		file("Data/M/M1_Daily.csv", daily(d, m1));
		List<String[]> t = run("VIWFStrat", "Symbol=VIX\nTimeframe=D\nEndDate=20200306\nBack=4D\nTickSize=0.01\nTradeAmount=1000000\nLoad=VIXR,M1\n"
				+ "[Parameters]\nEntryDay|1\nEntryDays|30\nExitDays|100\nBWMonths|0\nBWExitLevel|30.0\nBWEntryLevel|25.0\nTradesPerDay|1\n");
		assertEquals(4, t.size());	// 1000000 / 3 positions / price / 1000; the exited month is re-entered on 03/06 with the profit
		trade(t.get(0), -16, 20, 19, "03/02/2020", "03/05/2020");
		trade(t.get(1), -15, 21, 19, "03/03/2020", "03/05/2020");
		trade(t.get(2), -15, 22, 19, "03/04/2020", "03/05/2020");
		assertEquals("-18", t.get(3)[5]);
	}
	@Test
	void pkStrat() throws Exception {	// EMA(3)/EMA(6) votes on 5-min bars: rise from 10:00 (BTO), fall from 11:00 (STO), out at the day end
		double[] c = new double[85];
		for (int i = 0; i < c.length; i++) c[i] = i < 12 ? 100 : i < 24 ? 100 + 0.2 * (i - 11) : i < 36 ? 102.4 - 0.2 * (i - 23) : 100;
		List<String> l = new ArrayList<>(intra("20200302", 900, 5, 0.05, 100, 100));
		l.addAll(intra("20200303", 540, 5, 0.05, c));
		file("Data/S/SPY_Intra0005.csv", l);
		List<String[]> t = run("PKStrat", "Symbol=SPY\nTimeframe=I/5\nEndDate=03/03/2020 23:59:00\nBack=1D\nTickSize=0.01\n[Parameters]\n"
				+ "BTO_EMA1|1\nSTO_EMA1|1\nEMALength1|3\nEMALength2|6\n");
		assertEquals(2, t.size());	// market entries at the open of the cross bar; the short replaces the long
		trade(t.get(0), 99, 100, 101.6, "03/03/2020", "03/03/2020");
		trade(t.get(1), -98, 101.8, 100, "03/03/2020", "03/03/2020");
		assertEquals("16:00:00", t.get(1)[4]);
	}
}
