/*
 * Drives TF_Model through searches, type and location lists, date and size ranges, Abort and saved
 * settings, joined to combo boxes the way the window joins them. open() builds a model whose date
 * and size combos report selections back to it. select() writes a location list for the temp
 * folder and loads a type list. files() and cells() turn the result rows into strings for the
 * assertions. Each test writes T3-prefixed files into the model's shared home folder, and
 * restoreShared removes them and resets the saved choices after every test.
 */
package tf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.TreeSet;

import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvino.UtilCfg;
import pelvino.UtilDateTime;
import pelvino.UtilFile;
import pelvino.UtilLog;
import pelvino.UtilMisc;

/**
 * TxtFind searches, type and location lists, date and size ranges, Abort and saved settings,
 * through TF_Model as TF_GUI joins it.
 * Lists and ranges in /TxtFind/ carry the prefix T3; searched files live in a temp folder.
 */
public class TF_SearchTest {

	@TempDir
	Path _dir;

	/**
	 * Replaced by each open() and read by restoreShared after the test.
	 */
	private TF_Model _model;
	private JComboBox<String> _cbDT = new JComboBox<String>();
	private JComboBox<String> _cbSize = new JComboBox<String>();

	// Model joined as TF_GUI does: combo listeners first (initialize), then initModel and initTable
	private TF_Model open() {
		_model = new TF_Model();
		// Attached before initModel, so any selection made while the combo is filled reaches the
		// model as a selection in the window would.
		_cbDT.addActionListener(e -> {
			String strDT = (String) _cbDT.getSelectedItem();
			// Null when nothing is selected, which happens while the combo is being emptied or
			// refilled.
			if (strDT != null) {
				_model.setDTName(strDT);
				_model.loadCbDT();
			}
		});
		_cbSize.addActionListener(e -> {
			String strSize = (String) _cbSize.getSelectedItem();
			if (strSize != null) {
				_model.setSizeName(strSize);
				_model.loadCbSize();
			}
		});
		_model.initModel(new JTextArea(), new JTextArea(), new JComboBox<String>(), new JComboBox<String>(),
				_cbDT, _cbSize, new JLabel(), new JLabel(), new JButton());
		_model.initTable(new JTable(), new UtilLog(_model.getHome() + "Log", "TxtFind", ".log"));
		_model.initColumns();
		_model._bMatchCase = false;
		_model._bRegEx = false;
		_model._bRescan = true;
		_model._bSearchContent = true;
		_model._bSearchFilenames = false;
		return _model;
	}

	@AfterEach
	void restoreShared() throws Exception {
		// Stays null when a test fails before open(), and then there is nothing to reset.
		if (_model != null) { // leave the shared settings and files as a fresh install has them
			_model.setDTName("Any");
			_model.setSizeName("Any");
			_model.setListName("TxtFind");
			_model.setExtName("AllDocs");
			_model.getCfg().SetIniTxt("TxtFind", "MinCacheSize", "300000");
			for (String strFn : new String[] { "Date.fil", "Size.fil" }) {
				Path path = Path.of(_model.getHome(), strFn);
				if (Files.exists(path))
					Files.writeString(path, Files.readString(path).replaceAll("T3\\w*,[^\\n]*\\n", ""));
			}
			try (java.util.stream.Stream<Path> arrPath = Files.list(Path.of(_model.getHome()))) {
				for (Path path : arrPath.filter(p -> p.getFileName().toString().matches("T3\\w*\\.(lst|ext)")).toList())
					Files.delete(path);
			}
		}
	}

	private Path write(String strName, String strText) throws Exception {
		return Files.writeString(_dir.resolve(strName), strText);
	}

	private void home(String strName, String strText) throws Exception {
		Files.writeString(Path.of(_model.getHome(), strName), strText);
	}

	// Select the test folder and a type list
	private void select(String strExt) throws Exception {
		// A one-line location list naming the temp folder.
		home("T3Dir.lst", _dir + "\n");
		_model.setListName("T3Dir");
		_model.setExtName(strExt);
		_model.loadExt(null, 0);
	}

	// Range lines the tests pick by name, added once to the shared Date.fil / Size.fil, then reloaded
	private void addRange(String strFn, String strLine) throws Exception {
		Path path = Path.of(_model.getHome(), strFn);
		// Appended only once, so tests that share a range add just one line; the CRLF ending
		// matches what restoreShared strips.
		if (!Files.readString(path).contains(strLine))
			Files.writeString(path, strLine + "\r\n", StandardOpenOption.APPEND);
		// Both combos are reloaded so that the new line appears as a choice.
		_model.loadCbDT();
		_model.loadCbSize();
	}

	private String files() { // names of the files hit, sorted
		TreeSet<String> set = new TreeSet<String>();
		for (int idx = 0; idx < _model.getRowCount(); idx++)
			set.add(Path.of(_model.getRow(idx)._rowFile).getFileName().toString());
		return String.join(" ", set);
	}

	private String cells() { // Line/Col# of each hit
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < _model.getRowCount(); idx++)
			sb.append(_model.getValueAt(idx, 1)).append(' ');
		return sb.toString().trim();
	}

	@Test
	void contentSearchMatchCaseNoCaseRegex() throws Exception {
		open();
		write("a.t3a", "x foo bar foo\nFoo Bar\nfoo-bar\n");
		write("b.t3a", "nothing\n");
		write("c.t3z", "foo bar\n");
		home("T3A.ext", "t3a\n");
		select("T3A");

		_model._bMatchCase = true;
		assertEquals(0, _model.runSearch("foo bar"));
		assertEquals("1/2 3/0", cells());

		// no case: the first "foo" starts the words-in-order match, as with match case
		_model._bMatchCase = false;
		_model.runSearch("foo bar");
		assertEquals("1/2 2/0 3/0", cells());

		_model._bRegEx = true;
		// \s requires whitespace, so "foo-bar" drops out; the hit length is 7, the length of "foo
		// bar".
		_model.runSearch("fo+\\sbar");
		assertEquals("1/2 2/0", cells());
		assertEquals(7, _model.getRow(0)._rowLen);
		_model._bMatchCase = true;
		_model.runSearch("fo+\\sbar");
		assertEquals("1/2", cells());
		// a malformed expression is refused with a response and leaves no search running
		assertEquals(-3, _model.runSearch("fo(+"));
		assertFalse(_model._bFindRun);
	}

	@Test
	void fileNameSearchAloneAndWithContent() throws Exception {
		open();
		write("report.t3a", "report due\n");
		write("notes.t3a", "nothing\n");
		write("report.t3z", "report\n");
		home("T3A.ext", "t3a\n");
		select("T3A");
		_model._bSearchFilenames = true;

		_model._bSearchContent = false;
		// With content search off, the name hit comes back as one row whose file is a .csv and
		// whose match text ends with the matching path.
		_model.runSearch("report");
		assertEquals(1, _model.getRowCount());
		HitRow row = _model.getRow(0);
		assertTrue(row._rowFile.endsWith(".csv"), row._rowFile);
		assertTrue(row._rowMatch.trim().endsWith("/report.t3a"), row._rowMatch);

		_model._bSearchContent = true;
		// With both searches on, the content hit comes first and the .csv row follows.
		_model.runSearch("report");
		assertEquals(2, _model.getRowCount());
		assertTrue(_model.getRow(0)._rowFile.endsWith("/report.t3a"));
		assertTrue(_model.getRow(1)._rowFile.endsWith(".csv"));
	}

	@Test
	void typeListIncludesAnotherList() throws Exception {
		open();
		write("x.t3a", "needle\n");
		write("y.t3b", "needle\n");
		write("z.t3c", "needle\n");
		// A type list line that names another .ext list pulls in its types, so t3b joins t3a while
		// t3c stays out.
		home("T3Docs.ext", "t3a\nT3More.ext\n");
		home("T3More.ext", "t3b\n");
		select("T3Docs");
		_model.runSearch("needle");
		assertEquals("x.t3a y.t3b", files());
	}

	@Test
	void locationListWithFolderAlias() throws Exception {
		open();
		write("x.t3a", "needle\n");
		home("T3A.ext", "t3a\n");
		// The $User alias is resolved while setListName runs, so user.home points at the temp
		// folder only for that call.
		home("T3Alias.lst", "$User\n");
		String strUser = System.getProperty("user.home");
		try {
			System.setProperty("user.home", _dir.toString());
			_model.setListName("T3Alias");
		} finally {
			System.setProperty("user.home", strUser);
		}
		_model.setExtName("T3A");
		_model.loadExt(null, 0);
		_model.runSearch("needle");
		assertEquals("x.t3a", files());
	}

	@Test
	void dateRangeKeepsOldFileOut() throws Exception {
		open();
		// A range line gives the name, start and end; Today-6 to Today spans seven days.
		addRange("Date.fil", "T3Week,Today-6,Today");
		write("new.t3a", "needle\n");
		// 30 * 86,400,000 = 2,592,000,000 ms exceeds the int range, so the L makes the product a
		// long.
		write("old.t3a", "needle\n").toFile().setLastModified(System.currentTimeMillis() - 30L * 86400000);
		home("T3A.ext", "t3a\n");
		select("T3A");
		// Picking a range must not add or remove entries, so the count is taken first.
		int cntRange = _cbDT.getItemCount();

		// setSelectedItem fires the listener from open(), which saves the name as LastDate.
		_cbDT.setSelectedItem("T3Week"); // pick as in the window
		assertEquals("T3Week", _model.getCfg().GetIniTxt("TxtFind", "LastDate", null));
		assertEquals(cntRange, _cbDT.getItemCount());
		assertEquals("T3Week", _cbDT.getSelectedItem());
		_model.runSearch("needle");
		assertEquals("new.t3a", files());

		// a saved range that is not in the file: one entry per range, any date
		_model.setDTName("T3Gone");
		// An unknown saved name adds no entry, leaves _dt0 null (any date) and stays saved.
		_model.loadCbDT();
		assertEquals(cntRange, _cbDT.getItemCount());
		assertNull(_model._dt0);
		assertEquals("T3Gone", _model.getCfg().GetIniTxt("TxtFind", "LastDate", null));
	}

	@Test
	void sizeRangeKeepsLargeFileOut() throws Exception {
		open();
		// The lower bound is empty and the upper is 1k; large.t3a is 7 + 5000 + 1 = 5008 bytes,
		// above 1024.
		addRange("Size.fil", "T3Small,,1k");
		write("small.t3a", "needle\n");
		write("large.t3a", "needle\n" + "x".repeat(5000) + "\n");
		home("T3A.ext", "t3a\n");
		select("T3A");
		int cntRange = _cbSize.getItemCount();

		_cbSize.setSelectedItem("T3Small");
		assertEquals(cntRange, _cbSize.getItemCount());
		assertEquals("T3Small", _cbSize.getSelectedItem());
		_model.runSearch("needle");
		assertEquals("small.t3a", files());
	}

	@Test
	void rescanRefreshesCachedList() throws Exception {
		open();
		write("a.t3a", "needle\n");
		write("b.t3a", "needle\n");
		home("T3A.ext", "t3a\n");
		select("T3A");
		// With a minimum cache size of 0 the cached file list stays in use; restoreShared puts
		// 300000 back.
		_model.getCfg().SetIniTxt("TxtFind", "MinCacheSize", "0"); // keep the small cache in use

		_model.runSearch("needle");
		assertEquals(2, _model.getRowCount());
		write("c.t3a", "needle\n");
		// Without a rescan, the cached list does not include c.t3a.
		_model._bRescan = false;
		_model.runSearch("needle");
		assertEquals(2, _model.getRowCount()); // cached list
		_model._bRescan = true;
		_model.runSearch("needle");
		assertEquals(3, _model.getRowCount());
	}

	@Test
	void abortStopsTheRunningSearch() throws Exception {	// Abort as the window's button does, while the worker searches
		open();
		// Each file is 7 + 5000 * 4 = 20007 bytes, and 400 of them keep the search running long
		// enough to abort it partway.
		String strText = "needle\n" + "hay\n".repeat(5000);
		for (int idx = 0; idx < 400; idx++)
			write("f" + idx + ".t3a", strText);
		home("T3A.ext", "t3a\n");
		select("T3A");
		Thread worker = new Thread(() -> _model.runSearch("needle"), "TxtFind");
		worker.start();
		// Waits for the first hit, or for the worker to end, before aborting.
		while (_model.getRowCount() < 1 && worker.isAlive())
			Thread.sleep(1);
		_model._bAbortFind = true;
		worker.join();
		// Fewer than 400 rows shows the search stopped early; the next run must start afresh and
		// find all 400.
		assertTrue(_model.getRowCount() < 400, "hits after Abort: " + _model.getRowCount());
		assertEquals(0, _model.runSearch("needle"));
		assertEquals(400, _model.getRowCount());
	}

	@Test
	void settingsKeptForTheNextSession() throws Exception {	// what one session writes to TxtFind.ini the next reads
		open();
		Path pathIni = Path.of(_model.getHome(), "TxtFind.ini");
		// The saved settings text is put back in finally, or the file is deleted if it did not
		// exist.
		String strIni = Files.exists(pathIni) ? Files.readString(pathIni) : null;
		try {
			home("T3A.ext", "t3a\n");
			select("T3A");
			_cbDT.setSelectedItem("Yesterday");
			_cbSize.setSelectedItem("Small");
			_model._bMatchCase = true;
			_model._bSearchFilenames = true;
			_model.runSearch("kept \"two words\"");
			Rectangle rc = new Rectangle(30, 40, 1500, 900);	// as the window's move writes it
			_model.getCfg().SetIniTxt("TxtFind", "LastLocation", UtilMisc.getTextFromRect(rc));

			// A second open() on the same combos reads what the first session saved.
			open();	// the next session
			UtilCfg cfg = _model.getCfg();
			assertEquals("kept \"two words\"", cfg.GetIniTxt("TxtFind", "LastText", ""));
			assertTrue(cfg.GetIniYesNo("TxtFind", "MatchCase", false));
			assertFalse(cfg.GetIniYesNo("TxtFind", "RegEx", true));
			assertTrue(cfg.GetIniYesNo("TxtFind", "SearchFilenames", false));
			assertTrue(cfg.GetIniYesNo("TxtFind", "SearchContent", false));
			assertEquals(rc, UtilMisc.getRectFromText(cfg.GetIniTxt("TxtFind", "LastLocation", "")));
			assertTrue(_model.getFnDirList().endsWith("T3Dir.lst"), _model.getFnDirList());
			assertTrue(_model.getFnExtList().endsWith("T3A.ext"), _model.getFnExtList());
			assertEquals("Yesterday", _cbDT.getSelectedItem());
			assertTrue(_model._dt0.getYYYYMMDD() < new UtilDateTime().getYYYYMMDD());
			assertEquals("Small", _cbSize.getSelectedItem());
			// The "Small" range's upper bound is 10 * 1024 = 10240 bytes.
			assertEquals(10 * 1024, _model._size1);
		} finally {
			if (strIni != null)
				Files.writeString(pathIni, strIni);
			else
				Files.deleteIfExists(pathIni);
			// Makes the settings object reread the restored file.
			_model.getCfg().Refresh();	// drop the view it holds of the test's settings
		}
	}

	// Gaps: file count, settings name, shipped data files
	@Test
	void countSettingAndShippedFiles() throws Exception {
		open();
		write("a.t3a", "needle\n");
		write("b.t3a", "none\n");
		write("c.t3z", "needle\n");
		home("T3A.ext", "t3a\n");
		select("T3A");
		// The stored value is overwritten by the run from _bSearchFilenames, which open() leaves
		// false.
		_model.getCfg().SetIniYesNo("TxtFind", "SearchFilenames", true);
		_model.runSearch("needle");
		assertEquals("One Hit   (2 /3 Files 2 Lines)", _model.getStats());
		// the window reads the box back under this name
		assertFalse(_model.getCfg().GetIniYesNo("TxtFind", "SearchFilenames", true));
		_model._bSearchFilenames = true;
		_model.runSearch("needle");
		assertEquals(2, _model._cntFile);
		assertTrue(_model.getCfg().GetIniYesNo("TxtFind", "SearchFilenames", false));

		// a missing shipped file is installed, the user's own are kept
		addRange("Date.fil", "T3Week,Today-6,Today");
		Path pathLst = Path.of(_model.getHome(), "TxtFind.lst");
		String strLst = Files.exists(pathLst) ? Files.readString(pathLst) : null;
		// Deleting the default location list makes the next open() install the packaged copy,
		// which must match byte for byte.
		Files.deleteIfExists(pathLst);
		try {
			open();
			try (InputStream in = TF_Model.class.getResourceAsStream("TxtFind.lst")) {
				assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), Files.readString(pathLst));
			}
		} finally {
			if (strLst != null)
				Files.writeString(pathLst, strLst);
		}
		for (String strFn : new String[] { "AllDocs.ext", "Date.fil", "Size.fil" })
			assertTrue(Files.exists(Path.of(_model.getHome(), strFn)), strFn);
		// The user's own T3Week line survives the reinstall.
		assertTrue(Files.readString(Path.of(_model.getHome(), "Date.fil")).contains("T3Week"));
	}

	// Gaps: quarter range and result-file date (each only shows on some dates: Mar/Jun/Sep/Dec, late Dec)
	@Test
	void datesFollowTheCalendar() {
		UtilDateTime dtNow = new UtilDateTime(), dt0 = new UtilDateTime(), dt1 = new UtilDateTime();
		dtNow.setNow();
		// The false and true flags pick the quarter's first and last day. getMonth() % 3 == 1
		// means months 1, 4, 7 or 10, and the end month is two later.
		dt0.setDT("Quarter", 0, false);
		dt1.setDT("Quarter", 0, true);
		assertEquals(1, dt0.getDay());
		assertEquals(1, dt0.getMonth() % 3);
		assertEquals(dt0.getMonth() + 2, dt1.getMonth());
		assertTrue(dt0.getYYYYMMDD() <= dtNow.getYYYYMMDD() && dtNow.getYYYYMMDD() <= dt1.getYYYYMMDD(),
				dt0.getYYYYMMDD() + "-" + dt1.getYYYYMMDD());
		// The result-file prefix starts with today's date as yyyyMMdd.
		assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), UtilFile.getNowPrefix().substring(0, 8));
	}
}
