/*
 * Tests that drive TF_Model the way the GUI does. Each test writes sample files into a JUnit temp
 * folder and builds a model with model() that searches only that folder. It then runs a search and
 * checks how hits are shown or how a saved search reloads. show() is the shared check: it shows
 * one hit in a text area, counts the table rows from that hit's file, and expects exactly that
 * many highlights, each spanning "kiwi" in any case. The last test checks that UtilFile.showFile
 * passes a file path to xdg-open, which a script on PATH writes to arg.txt.
 */
package tf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.*;
import javax.swing.text.Highlighter.Highlight;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvino.UtilFile;
import pelvino.UtilLog;

/** Show a hit, File > Open of a saved search, the external editor. */
public class TF_ShowHitTest {
	@TempDir
	Path _dir;

	@AfterAll
	static void restore() throws Exception {
		TF_ModelTest.restoreHome("T4Show");
	}

	/** A model as TF_GUI joins it, searching only dir (list T4Show.lst) for the types in T4Show.ext. */
	public static TF_Model model(Path dir, String strExt) throws Exception {
		TF_Model m = new TF_Model();
		m.initModel(new JTextArea(), new JTextArea(), new JComboBox<String>(), new JComboBox<String>(),
				new JComboBox<String>(), new JComboBox<String>(), new JLabel(), new JLabel(), new JButton());
		m.initTable(new JTable(), new UtilLog(m.getHome() + "Log", "TxtFind", ".log"));
		// The list and extension files share the name T4Show, which setListName and loadExt then
		// read, so the search covers only dir and only files of type strExt.
		Files.writeString(Path.of(m.getHome(), "T4Show.lst"), dir + "\n");
		Files.writeString(Path.of(m.getHome(), "T4Show.ext"), strExt + "\n");
		m.setListName("T4Show");
		m.loadExt(m.getHome() + "T4Show.ext", 0);
		// These fields are set after setListName and loadExt, so they replace any values those
		// calls left.
		m._dt0 = m._dt1 = null;
		m._size0 = m._size1 = -1;
		m._bRescan = true;
		m._bSearchContent = true;
		m._bSearchFilenames = false;
		return m;
	}

	/** Shows hit idx; the hit and all others in its file must be highlighted on "kiwi". Returns the hit's line. */
	public static int show(TF_Model m, int idx, JTextArea ta) throws Exception {
		assertEquals(idx, m.showHit(idx, ta, new JScrollPane()));
		int cntHigh = 0;
		// For a.txt with three hits, every row shares the file, so three highlights are expected
		// whichever hit is shown.
		for (int idxRow = 0; idxRow < m.getRowCount(); idxRow++)
			cntHigh += m.getRow(idxRow)._rowFile.equals(m.getRow(idx)._rowFile) ? 1 : 0;
		Highlight[] arrHigh = ta.getHighlighter().getHighlights();
		assertEquals(cntHigh, arrHigh.length, "hit and neighbours highlighted");
		for (Highlight high : arrHigh)
			assertEquals("kiwi", ta.getText(high.getStartOffset(), high.getEndOffset() - high.getStartOffset()).toLowerCase());
		return ta.getLineOfOffset(arrHigh[0].getStartOffset()) + 1;
	}

	@Test
	void showHitOnFirstAndLaterLines() throws Exception {
		Files.writeString(_dir.resolve("a.txt"), "kiwi first\nno match\n  x kiwi here\nKiwi again");
		// Two runs: only the one with _bLineNbr set must show the text with the "    1. " prefix
		// checked at the end of the loop.
		for (boolean bLineNbr : new boolean[] { false, true }) {
			TF_Model m = model(_dir, "txt");
			m._bLineNbr = bLineNbr;
			assertEquals(0, m.runSearch("kiwi"));
			assertEquals(3, m.getRowCount());
			JTextArea ta = new JTextArea();
			assertEquals(1, show(m, 0, ta), "line 1, file loaded");
			assertEquals(3, show(m, 1, ta), "line 3, same file: neighbour just above too");
			assertEquals(4, show(m, 2, ta), "last line, same file");
			assertEquals(bLineNbr, ta.getText().startsWith("    1. kiwi first\n"));
		}
	}

	@Test
	void openSavedSearch() throws Exception {
		Files.writeString(_dir.resolve("b.txt"), "kiwi\nKIWI\n\tx = \"kiwi\";\n");
		TF_Model m = model(_dir, "txt");
		m._bMatchCase = true;
		m._bRegEx = true;
		assertEquals(0, m.runSearch("\"kiw[i]\""));
		assertEquals(2, m.getRowCount());
		// runSearch is expected to have saved the search under the home's Search folder. After
		// sorting by path, the last matching file is loaded.
		File[] arrTf = new File(m.getHome() + "Search").listFiles((d, n) -> n.endsWith("_kiw[i].tf"));
		java.util.Arrays.sort(arrTf);
		TF_Model mOpen = model(_dir, "txt"); // File > Open in a new window
		// loadSearch is private, so reflection is used to call it with the saved file's path.
		Method load = TF_Model.class.getDeclaredMethod("loadSearch", String.class);
		load.setAccessible(true);
		load.invoke(mOpen, arrTf[arrTf.length - 1].getPath());
		assertEquals("\"kiw[i]\"", mOpen._strSearch);
		assertTrue(mOpen._bMatchCase);
		assertTrue(mOpen._bRegEx);
		assertEquals(2, mOpen.getRowCount());
		for (int idx = 0; idx < 2; idx++) {
			assertEquals(m.getRow(idx).getCSV(1), mOpen.getRow(idx).getCSV(1));
		}
		assertEquals(3, show(mOpen, 1, new JTextArea()));
	}

	@Test
	void showFileOpensDesktopEditorOnLinux() throws Exception {
		// surefire puts target/T4bin first on PATH: a stand-in xdg-open records its argument
		Path bin = Path.of("target", "T4bin");
		Files.createDirectories(bin);
		Path arg = bin.resolve("arg.txt");
		// Deleting the old record first means a run in which xdg-open is never called fails at
		// readString.
		Files.deleteIfExists(arg);
		Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\necho \"$1\" > \"" + arg.toAbsolutePath() + "\"\n");
		bin.resolve("xdg-open").toFile().setExecutable(true);
		// The space in the name checks that the whole path reaches xdg-open as its single argument
		// "$1".
		Path fn = Files.writeString(_dir.resolve("T4 edit.ext"), "txt\n");
		UtilFile util = new UtilFile();
		assertEquals(0, util.showFile(fn.toString(), null, true), util.getResponse());
		// trim drops the newline that echo appends.
		assertEquals(fn.toString(), Files.readString(arg).trim());
	}
}
