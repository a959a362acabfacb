/*
 * Runs the indicator classes over a small synthetic five-minute track and checks how they write
 * values into each bar. track() builds 30 bars on a fixed close pattern. Indicators are added with
 * addInd and prepared with initInd. calcAll then feeds every bar through them in index order, so
 * each indicator appends its values behind those of the indicators before it. The tests compare
 * per-indicator value counts with getOffsetVal and getIndIdx, recompute SMA and ATR by hand, and
 * check header columns, re-initialisation and independence from the value offset.
 */
package ind;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvino.BMBar;
import pelvino.BMDataMgr;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.BMInd.IndType;
import pelvino.UtilCfg;
import pelvino.UtilLog;

class IndTest {
	@TempDir
	Path home;

	/** 30 five-minute bars: closes go up and down in a fixed pattern, open = previous close. */
	private BMDataTrack track() {
		String h = home.toString();
		BMDataTrack track = new BMDataTrack("TST", 1, 5, new BMDataMgr(h, new UtilLog(h, "IndTest"), new UtilCfg(h + "/BT.ini")));
		double prev = 100;
		for (int i = 0; i < 30; i++) {
			// Close pattern: i = 0 gives 100, i = 5 gives 100 + 5 - 0.5 = 104.5 and i = 7 gives
			// 100 + 0 - 1.5 = 98.5, so closes rise and fall without a trend.
			double c = 100 + (i % 7) - 0.5 * (i % 4);
			// The time is HHMM00 with hour 10 + i / 12 and minute (i % 12) * 5, so bar 0 is
			// 100000, bar 12 is 110000 and bar 29 is 122500; high and low lie 0.5 beyond both open
			// and close, so no high is below the previous close.
			String line = String.format("20200302,%02d%02d00,%.2f,%.2f,%.2f,%.2f,1000", 10 + i / 12, (i % 12) * 5, prev,
					Math.max(prev, c) + 0.5, Math.min(prev, c) - 0.5, c);
			track.addBarRange(BMBar.createBar(line, 1, true));
			prev = c;
		}
		return track;
	}

	/** Feeds every bar through all indicators the way BTMgr does; returns the values each wrote on the last bar. */
	private int[] calcAll(BMDataTrack track) {
		// cnt is overwritten on each bar, so after the loop it holds the value counts of the last
		// bar only.
		int[] cnt = new int[track.getNumInd()];
		for (int b = 0; b < track.getNumBar(); b++) {
			BMBar bar = track.getBar(b);
			bar.resetVal();
			for (int i = 0; i < track.getNumInd(); i++) {
				// The number of values already in the bar is where indicator i starts writing, and
				// the difference after calcInd is its own count.
				int n0 = bar._arrVal.size();
				// At b = 0 the previous bar is fetched with index -1; a negative return fails the
				// test and shows the track's response text.
				assertTrue(track.getInd(i).calcInd(bar, track.getBar(b - 1)) >= 0, track.getInd(i) + " bar " + b + " " + track.getResponse());
				cnt[i] = bar._arrVal.size() - n0;
			}
		}
		return cnt;
	}

	private static List<Double> par(double... p) {
		List<Double> arr = new ArrayList<>();
		for (double d : p)
			arr.add(d);
		return arr;
	}

	@Test
	void everyIndicatorOnATrack() throws Exception {
		Map<IndType, List<Double>> pars = new LinkedHashMap<>();
		pars.put(IndType.SMA, par(3));
		pars.put(IndType.ATR, par(3));
		pars.put(IndType.BollBand, par(5, 2));
		pars.put(IndType.BetterBollBand, par(5, 2));
		pars.put(IndType.CCI, par(5, 100, -100));
		pars.put(IndType.DEMACross, par(3, 6));
		pars.put(IndType.DEMA2Cross, par(3, 6));
		pars.put(IndType.DEMA3Cross, par(3, 6));
		pars.put(IndType.EMA, par(5));
		pars.put(IndType.EMACross, par(3, 6));
		pars.put(IndType.EMA2Cross, par(3, 6));
		pars.put(IndType.EMA3Cross, par(3, 6));
		pars.put(IndType.DMI, par(5, 1));
		pars.put(IndType.ElliotOsc, par(2, 4));
		pars.put(IndType.MACD, par(3, 6, 4));
		pars.put(IndType.Pivot, par(2, 2));
		pars.put(IndType.Regr, par(5));
		pars.put(IndType.RegrEnv, par(5));
		pars.put(IndType.RSI, par(5, 70, 30));
		pars.put(IndType.StochFast, par(5, 3, 3));
		pars.put(IndType.StochRSI, par(5, 80, 20));
		pars.put(IndType.TrueStrengthIndex, par(6, 3));
		pars.put(IndType.Williams, par(5, -20, -80));
		pars.put(IndType.WMA, par(5));
		// This check ties the map to IndType, so a new type without an entry here fails the test.
		assertEquals(IndType.values().length - 1, pars.size(), "every IndType but Unknown");

		BMDataTrack track = track();
		// LinkedHashMap keeps insertion order, so indicator index i on the track matches the i-th
		// entry here.
		for (Map.Entry<IndType, List<Double>> e : pars.entrySet()) {
			BMInd ind = track.addInd(e.getKey(), e.getValue());
			assertNotNull(ind, e.getKey() + " " + track.getResponse());
			assertSame(ind, track.addInd(e.getKey(), e.getValue()), "same type and parameters reuse the indicator");
			ind.initInd();
		}
		int[] cnt = calcAll(track);
		int sum = 0;
		// Value blocks sit back to back: with SMA writing one value at 0, ATR starts at 1, so each
		// indicator's start equals the sum of the counts before it.
		for (int i = 0; i < cnt.length; i++) {
			BMInd ind = track.getInd(i);
			assertEquals(ind.getOffsetVal(), cnt[i], ind.toString());
			assertEquals(sum, track.getIndIdx(ind, 0), ind.toString());
			sum += cnt[i];
		}

		// by hand: SMA(3) of the last three closes; ATR(3) = SMA of the last three true ranges
		BMBar b27 = track.getBar(27), b28 = track.getBar(28), b29 = track.getBar(29);
		assertEquals((b27._bar._barClose + b28._bar._barClose + b29._bar._barClose) / 3, b29.getVal(0), 1e-9);
		double tr = 0;
		for (int b = 27; b <= 29; b++) {
			BMBar bar = track.getBar(b), prev = track.getBar(b - 1);
			tr += Math.max(bar._bar._barHigh, prev._bar._barClose) - Math.min(bar._bar._barLow, prev._bar._barClose);
		}
		assertEquals(tr / 3, b29.getVal(1), 1e-9);
		// Value 2 is the last true range; it needs no max with the previous close because track()
		// puts every high 0.5 above its open, which is that close.
		assertEquals(b29._bar._barHigh - Math.min(b29._bar._barLow, b28._bar._barClose), b29.getVal(2), 1e-9);
		assertEquals(b29._arrVal.size(), track.getIndHdr().split(",").length, "one header column per value");
	}

	@Test
	void indCloneThroughSetIndicator() throws Exception {
		BMDataTrack track = track();
		BMInd ind = track.addInd(IndType.SMA, par(3));
		ind.setIndicator(new IndClone(ind));
		assertEquals(0, ind.initInd());
		// After the swap, initInd returns 0 and the header is just the single Val column.
		assertEquals("Val,", track.getIndHdr());
		for (int b = 0; b < track.getNumBar(); b++)
			assertEquals(0, ind.calcInd(track.getBar(b), track.getBar(b - 1)));
	}

	@Test
	void elliotOscHeaderEndsWithComma() throws Exception {
		BMDataTrack track = track();
		track.addInd(IndType.ElliotOsc, par(2, 4));
		track.addInd(IndType.SMA, par(3));
		// addInd alone, with no initInd, is enough to build the header; the ElliotOsc part must
		// end in a comma or its last name would merge with SMA(3) in the split.
		assertEquals(Arrays.asList("EO", "MidPrc", "Avg1", "Avg2", "SMA(3)"), Arrays.asList(track.getIndHdr().split(",")));
	}

	@Test
	void stochRsiWarmUpAgainAfterInit() throws Exception {
		BMDataTrack track = track();
		BMInd ind = track.addInd(IndType.StochRSI, par(5, 80, 20));
		ind.initInd();
		calcAll(track);
		// A copy is taken because the second calcAll resets and refills this same bar.
		List<Double> first = new ArrayList<>(track.getBar(3)._arrVal);
		ind.initInd();		// next permutation
		calcAll(track);
		// Equal lists show that initInd clears the warm-up state, so the second pass starts as
		// fresh as the first.
		assertEquals(first, track.getBar(3)._arrVal);
		assertEquals(0.0, track.getBar(3).getVal(0), "no StochRSI during the warm-up");
	}

	@Test
	void stochFastSmoothsWithTheTypeInParameter3() throws Exception {
		BMDataTrack track = track();
		BMInd ind = track.addInd(IndType.StochFast, par(5, 3, 3, 1));	// 1: simple average
		// This flag is set before initInd; with it, the raw %K is read below at value index 3.
		ind._bStochExtra = true;
		ind.initInd();
		calcAll(track);
		double fRaw = 0;	// FastK is the mean of the last three raw %K (value 3)
		for (int b = 27; b <= 29; b++)
			fRaw += track.getBar(b).getVal(3);
		assertEquals(fRaw / 3, track.getBar(29).getVal(0), 1e-9);
	}

	@Test
	void betterBollBandBehindAnotherIndicatorGivesTheSameBands() throws Exception {
		// Two separate tracks are used, so neither run shares state with the other.
		BMDataTrack alone = track(), behind = track();
		alone.addInd(IndType.BetterBollBand, par(5, 2)).initInd();
		behind.addInd(IndType.SMA, par(3)).initInd();
		behind.addInd(IndType.BetterBollBand, par(5, 2)).initInd();
		calcAll(alone);
		calcAll(behind);
		// In the second track SMA(3) writes one value first, so the seven BetterBollBand values
		// sit at indexes 1 to 7; equality means the bands do not depend on where the block starts.
		assertEquals(alone.getBar(29)._arrVal, behind.getBar(29)._arrVal.subList(1, 8));
	}
}
