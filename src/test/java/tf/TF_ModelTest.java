/*
 * Runs one content search through TF_Model, set up with throwaway Swing widgets as the window
 * does, over three files in a temp folder, and checks the single hit's file, line and column. The
 * search's location and type lists are written into the model's home folder as T1Test.lst and
 * T1Test.ext. After all tests, restoreHome points the saved list settings back at the defaults and
 * deletes those two files.
 */
package tf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvino.UtilCfg;
import pelvino.UtilLog;

/**
 * Content search through TF_Model, joined as TF_GUI joins it.
 */
public class TF_ModelTest {

	@TempDir
	Path _dir;

	/**
	 * Points the data folder's settings back at the default lists and removes a test's own lists.
	 */
	public static void restoreHome(String strPrefix) throws Exception {
		// A fresh model with unused widgets is enough to reach the home folder and the settings
		// object.
		TF_Model model = new TF_Model();
		model.initModel(new JTextArea(), new JTextArea(), new JComboBox<String>(), new JComboBox<String>(),
				new JComboBox<String>(), new JComboBox<String>(), new JLabel(), new JLabel(), new JButton());
		String strHome = model.getHome();
		UtilCfg cfg = model.getCfg();
		// The settings hold full paths, so the default lists are named by joining them to the home
		// folder.
		cfg.SetIniTxt("TxtFind", "LastFolderList", strHome + "TxtFind.lst");
		cfg.SetIniTxt("TxtFind", "LastExtList", strHome + "AllDocs.ext");
		for (String strExt : new String[] { ".lst", ".ext" })
			Files.deleteIfExists(Path.of(strHome, strPrefix + strExt));
	}

	@AfterAll
	static void restore() throws Exception {
		restoreHome("T1Test");
	}

	@Test
	void contentSearchFindsWordsInOrder() throws Exception {
		Files.writeString(_dir.resolve("a.txt"), "nothing here\nthe East wind blows\nwind East\n");
		Files.writeString(_dir.resolve("b.txt"), "no match\n");
		Files.writeString(_dir.resolve("c.md"), "East wind, but not a listed type\n");

		TF_Model model = new TF_Model();
		model.initModel(new JTextArea(), new JTextArea(), new JComboBox<String>(), new JComboBox<String>(),
				new JComboBox<String>(), new JComboBox<String>(), new JLabel(), new JLabel(), new JButton());
		model.initTable(new JTable(), new UtilLog(model.getHome() + "Log", "TxtFind", ".log"));
		Files.writeString(Path.of(model.getHome(), "T1Test.lst"), _dir.toString() + "\n");
		Files.writeString(Path.of(model.getHome(), "T1Test.ext"), "txt\n");
		model.setListName("T1Test");
		model.setExtName("T1Test");
		model.loadExt(null, 0);
		// Clearing both date bounds and setting both sizes to -1 keeps date and size ranges from
		// filtering the files.
		model._dt0 = model._dt1 = null;
		model._size0 = model._size1 = -1;
		model._bMatchCase = false;
		model._bRegEx = false;
		model._bRescan = true;
		model._bSearchContent = true;
		model._bSearchFilenames = false;

		assertEquals(0, model.runSearch("East wind"));
		assertEquals(1, model.getRowCount());
		HitRow row = model.getRow(0);
		assertTrue(row._rowFile.endsWith("/a.txt"), row._rowFile);
		assertEquals(2, row._rowLine);
		assertEquals(4, row._rowCol);

		assertEquals(0, model.runSearch("westerly"));
		assertEquals(0, model.getRowCount());
		// Text that is only blanks must be refused with -2.
		assertEquals(-2, model.runSearch("  "));
	}
}
