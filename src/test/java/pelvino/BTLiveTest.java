/*
 * Runs algo.RSIStrat live through stubs.LiveFeed over a written SPY five-minute history, a live
 * bar file and a strategy definition. It checks the RSI values on the track, the resulting trade
 * setup, the saved setup file and its restore on the next start. data() writes all three files and
 * returns the definition path. The two tests differ only in the RSILength parameter text.
 */
package pelvino;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LiveFeed;

class BTLiveTest {
	@TempDir
	Path home;

	private Path write(String name, List<String> lines) throws Exception {
		Path p = home.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.write(p, lines);
	}

	private static String bar(int date, int i, double o, double c) {
		// Stamps are HHMM00 starting at 100000 in five-minute steps; high and low lie 0.05 beyond
		// open and close.
		return String.format("%d,%02d%02d00,%.2f,%.2f,%.2f,%.2f,1000", date, 10 + i / 12, (i % 12) * 5, o, Math.max(o, c) + 0.05,
				Math.min(o, c) - 0.05, c);
	}

	/** History: 3 days of 25 five-minute bars going 100.00/100.20 (RSI near 50); live bars then drop 1.00 each. Returns the definition. */
	private Path data(String rsiLength) throws Exception {
		List<String> hist = new ArrayList<>();
		double o = 100.0;
		for (int d = 20200304; d <= 20200306; d++)
			for (int i = 0; i < 25; i++) {
				// Closes alternate on the running count, so they swing between 100.2 and 100.0
				// across day boundaries too.
				double c = hist.size() % 2 == 0 ? 100.2 : 100.0;
				hist.add(bar(d, i, o, c));
				o = c;
			}
		write("Data/S/SPY_Intra0005.csv", hist);
		List<String> live = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			live.add(bar(20200309, i, 100.2 - i, 99.2 - i));
		write("live.csv", live);
		return write("RSI_Live.txt", List.of("Symbol=SPY", "Timeframe=I/5", "EndDate=20200306", "Back=3D", "RunMode=Live",
				"[Parameters]", "RSILength|" + rsiLength, "OverBought|70.0", "OverSould|30.0"));
	}

	@Test
	void liveRunReplaysTradesSavesAndRestoresSetup() throws Exception {
		Path def = data("14"), fnLive = home.resolve("live.csv");
		LiveFeed feed = new LiveFeed();
		assertEquals(0, feed.run(home.toString(), def.toString(), "algo.RSIStrat", fnLive.toString()), feed.getMgr().getResponse());
		BTMgr mgr = feed.getMgr();
		assertTrue(mgr.isLiveActive());
		BMDataTrack track = mgr.getTrackMain();
		// 75 history bars plus 4 live ones.
		assertEquals(79, track.getNumBar());
		double rsiHist = track.getBar(74).getVal(0);
		assertTrue(rsiHist > 30 && rsiHist < 70, "RSI replayed over history: " + rsiHist);
		assertTrue(track.getBar(75).getVal(0) > 30 && track.getBar(76).getVal(0) < 30, "RSI crosses under 30 on live bar 2");
		BTTrdSetup setup = mgr.getCurrSetup();
		assertEquals(1, setup.getDir());
		assertEquals(BTTrdSetup.BTSetupStage.InPos, setup.getStage());
		// Bar 76 is live bar 1, whose open is 100.2 - 1 = 99.2.
		assertEquals(99.2, setup.getPrcE(), 1e-9, "market entry at the signal bar's open");
		assertEquals(1001, setup.getEntryID());
		assertEquals(BTMgr.LiveTrdMgrMode.LtmEntryAll, mgr.getLtmMode());
		assertEquals(0, mgr.getCurrPerm().getNumPos(), "replayed history positions are flattened");
		Path fnSetup = home.resolve("SPY_Setup.txt");
		assertEquals(fnSetup.toString(), mgr.getFnSetup(null));
		// The saved line holds direction 1, stage InPos, entry ID 1001 and entry price 99.2.
		assertEquals("1,1,InPos,1001,0.0,99.2", Files.readAllLines(fnSetup).get(0));

		// next start: one quiet bar; the saved setup comes back and stays in its position
		Path fnLive2 = write("live2.csv", List.of(bar(20200309, 6, 100.2, 100.0)));
		LiveFeed feed2 = new LiveFeed();
		assertEquals(0, feed2.run(home.toString(), def.toString(), "algo.RSIStrat", fnLive2.toString()), feed2.getMgr().getResponse());
		BTTrdSetup restored = feed2.getMgr().getCurrSetup();
		assertEquals(1, restored.getDir());
		assertEquals(BTTrdSetup.BTSetupStage.InPos, restored.getStage());
		assertEquals(1001, restored.getEntryID());
		assertEquals(99.2, restored.getPrcE(), 1e-9);
	}

	@Test
	void liveGridTradesWithTheFirstPermutation() throws Exception {
		Path def = data("4|4|14|10");
		LiveFeed feed = new LiveFeed();
		assertEquals(0, feed.run(home.toString(), def.toString(), "algo.RSIStrat", home.resolve("live.csv").toString()), feed.getMgr().getResponse());
		// 100.2 is the open of the first live bar, one bar earlier than the 99.2 of the RSI(14)
		// run.
		assertEquals(100.2, feed.getMgr().getCurrSetup().getPrcE(), 1e-9, "RSI(4) crosses under 30 on live bar 1 (RSI(14) on bar 2)");
	}
}
