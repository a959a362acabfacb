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

import pelvino.BTMgr;

/** Every strategy started as BTMgr.main starts it, on data written here; trades read from PermNNNNN.csv. */
class AlgoTest {
	@TempDir Path home;
	BTMgr mgr;

	/** Writes a file below home. */
	void file(String rel, List<String> lines) throws Exception {
		Path p = home.resolve(rel);
		Files.createDirectories(p.getParent());
		Files.write(p, lines);
	}
	/** Daily bars on weekdays from d0: open = previous close, high/low 0.5 outside. */
	List<String> daily(LocalDate d, double... c) {
		List<String> l = new ArrayList<>();
		double o = c[0];
		for (double x : c) {
			while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.plusDays(1);
			l.add(d.toString().replace("-", "") + ",160000," + o + "," + (Math.max(o, x) + 0.5) + "," + (Math.min(o, x) - 0.5) + "," + x + ",1000");
			o = x;
			d = d.plusDays(1);
		}
		return l;
	}
	/** Runs strategy algo.X on the definition text; returns the trade rows of permutation n (header dropped). */
	List<String[]> run(String strat, String def, int n) throws Exception {
		file("def.txt", List.of(def.split("\n")));
		mgr = new BTMgr();
		mgr.initMgr(home.toString(), "BTMgr", strat);
		int ret = mgr.loadBTDef(home + "/def.txt", false);
		assertTrue(ret >= 0, mgr.getResponse());
		mgr.setObserver((BTMgr.BTMgrObserver) Class.forName("algo." + strat).getDeclaredConstructor().newInstance());
		ret = mgr.runBT();
		assertEquals(0, ret, mgr.getResponse());
		List<String[]> l = new ArrayList<>();
		for (String s : Files.readAllLines(Path.of(mgr.getRunDir(), String.format("Perm%05d.csv", n))))
			if (!s.startsWith("Perm") && !s.startsWith("Symbol")) l.add(s.split(","));
		return l;
	}
	/** Asserts trade row: volume, entry and exit price, entry and exit date (MM/dd/yyyy). */
	static void trade(String[] t, int vol, double entry, double exit, String d0, String d1) {
		System.out.println(String.join(",", t));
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
		assertEquals(0, run("AlgoNull", DAILY + "[Parameters]\nX|1\n", 1).size());
	}
	@Test
	void rsiStrat() throws Exception {
		double[] c = new double[60];	// zigzag; falls from bars 30 and 50 (RSI under 30), rises from bar 40 (over 70)
		for (int i = 0; i < c.length; i++) c[i] = i < 30 ? 100 + (i + 1) % 2 : i < 35 ? 100 - 2 * (i - 29) : i < 40 ? 90 + i % 2 : i < 45 ? 90 + 2 * (i - 39) : i < 50 ? 100 + i % 2 : 100 - 2 * (i - 49);
		file("Data/S/SPY_Daily.csv", daily(LocalDate.of(2020, 1, 1), c));
		List<String[]> t = run("RSIStrat", DAILY + "[Parameters]\nRSILength|5\nOverBought|70.0\nOverSould|30.0\n", 1);
		assertEquals(2, t.size());
		trade(t.get(0), 1, 98, 94, "02/13/2020", "02/27/2020");	// long at the open of the signal bar, out at the close of the next signal
		trade(t.get(1), -1, 92, 98, "02/27/2020", "03/11/2020");
	}
}
