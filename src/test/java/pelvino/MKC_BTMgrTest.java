package pelvino;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MKC scan as its main runs it, and the trade statistics of a permutation.
 */
public class MKC_BTMgrTest {

	@TempDir
	Path _home;

	private void writeEUR() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("20200102,100000,100.0,100.5,99.5,100.2,10\n");	// up: entry 100.2
		sb.append("20200102,100500,100.2,101.5,100.0,100.1,10\n");	// reaches the target 101.202
		sb.append("20200102,101000,100.0,100.3,99.9,100.2,10\n");	// up: entry 100.2
		sb.append("20200102,101500,100.2,100.4,98.5,99.0,10\n");	// reaches the stop 99.198
		for (int idx = 0; idx < 8; idx++)
			sb.append(String.format("20200102,1%d0000,99.0,99.1,98.8,98.9,10\n", 1 + idx));
		Files.writeString(_home.resolve("EUR5.txt"), sb.toString());
	}

	private List<String> runFile(boolean bRuns) throws Exception {
		File[] arrRun = _home.resolve("Run").toFile().listFiles((d, n) -> n.endsWith("_Runs.csv") == bRuns);
		assertEquals(1, arrRun.length);
		return Files.readAllLines(arrRun[0].toPath());
	}

	@Test
	void scanCountsHitsAndTradesEachPermutation() throws Exception {
		writeEUR();
		assertEquals(0, MKC_BTMgr.runEUR(_home.toString()));
		// First bar: only the 12 same-bar comparisons can be checked, 6 of them hold (H>O,H>L,H>C,O>L,C>O,C>L)
		List<String> arrHits = runFile(false);
		assertEquals("Bar,Hits", arrHits.get(0));
		assertEquals(13, arrHits.size());
		assertTrue(arrHits.get(1).endsWith(",    6,"), arrHits.get(1));
		// Permutation 4 = CLOSE OF 0 BARS AGO > OPEN OF 0 BARS AGO: bars 1 and 3, one target, one stop
		String strRun = runFile(true).stream().filter(s -> s.contains(",0000004,")).findFirst().orElse("");
		assertEquals("EUR5      ,0000004,  0.00, 50.00, 1, 1, 1.00,     2,     1,   1.00,  -1.00", strRun);
	}

	@Test
	void loadAllSkipsOwnLogAndMissingHomeFails() throws Exception {
		writeEUR();
		assertEquals(0, MKC_BTMgr.runEUR(_home.toString()));
		MKC_BTMgr bt = new MKC_BTMgr();
		bt.initMgr(_home.toString(), null);
		assertEquals(1, bt.loadData("*"), bt.getResponse());
		assertTrue(MKC_BTMgr.runEUR(_home.resolve("none").toString()) < 0);
	}
}
