/*
 * Calls the library's utility classes the way a caller would, one job per test. The jobs are XML
 * and HTML parsing, HTML building, folder tables of contents, XLS files, dates, CSV fields, file
 * copy, zip and watch, INI files, logs, averages, statistics, matrices, colours, scales, bitmaps
 * and image rotation. Inputs go under the temp folder through write. The copy test uses the
 * working folder and one palette test the user's names file, and both remove what they made in
 * finally. The MDI test starts MdiDriver in a child JVM and judges it by its exit code and output.
 */
package pelvino;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library jobs called as a caller would.
 */
class UtilLibTest {

	/**
	 * A fresh folder for each test.
	 */
	@TempDir
	Path tmp;

	private String write(String name, String text) throws Exception {
		Path p = tmp.resolve(name);
		// Creates the parent folders, so names with a folder part, such as "src/sub/c.txt", work.
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
		return p.toString();
	}

	// ---- Jobs ---------------------------------------------------------------------------------

	@Test
	void xmlFromFileAndString() throws Exception {
		UtilXML xml = new UtilXML();
		// The second attribute holds an escaped ampersand.
		String fn = write("q.xml", "<?xml version=\"1.0\"?>\n<Quotes>\n  <Q Sym=\"IBM\">120.5</Q>\n  <Q Sym=\"AT&amp;T\">25</Q>\n</Quotes>\n");
		assertTrue(xml.loadXMLFile(fn) >= 0);
		List<XMLNode> arr = new ArrayList<>();
		// findNodeTags fills the list in document order and returns how many nodes it found; the
		// attribute comes back unescaped.
		assertEquals(2, xml.findNodeTags(null, "Q", arr));
		assertEquals("AT&T", arr.get(1).getAttr("Sym"));
		// findText returns the node whose text matches.
		assertEquals("IBM", xml.findText("120.5").getAttr("Sym"));

		UtilXML html = new UtilXML();
		assertTrue(html.loadXmlFromString("<table><tr><td>a</td><td>b</td></tr></table>") >= 0);
		// The list is reused, yet arr.get(1) is the second cell, so the earlier Q nodes are no
		// longer in it.
		assertEquals(2, html.findNodeTags(null, "td", arr));
		assertEquals("b", arr.get(1).getText());
	}

	@Test
	void htmlReportBuiltThenRead() throws Exception {
		// The page-start lines, then a bookmark link, a table with a bold header row and one data
		// row, and the end lines.
		List<String> page = new ArrayList<>(UtilHttp.htmlPageStart("Report", "FFFFFF", "Arial", 2));
		page.add(UtilHttp.htmlBookmarkRef("top", "Top"));
		page.add(UtilHttp.htmlTableStart(400, -1, "Arial"));
		page.add(UtilHttp.htmlTableAdd(List.of("Sym", "Close"), true, UtilHttp.HTML_COLOR_BLUE));
		page.add(UtilHttp.htmlTableAdd(List.of("IBM", "120.5")));
		page.add(UtilHttp.htmlTableEnd());
		page.addAll(UtilHttp.htmlPageEnd());
		String fn = tmp.resolve("r.html").toString();
		// Written one list item per line, then parsed as HTML.
		assertTrue(new UtilFile().writeListToFile(page, fn) >= 0);
		UtilXML html = new UtilXML();
		assertTrue(html.loadXmlFromHtmlFile(fn) >= 0, html.getResponse());
		assertEquals("Report", html.findTag("title").getText());
		List<XMLNode> arr = new ArrayList<>();
		// Header cells and data cells both count as td, two per row.
		assertEquals(4, html.findNodeTags(null, "td", arr));
		// Index 2 is the first cell of the data row.
		assertEquals("IBM", arr.get(2).getText().trim());
		assertEquals("0", html.findTag("table").getAttr("border"));
		// Only the header row is bold.
		assertEquals(2, html.findNodeTags(null, "b", arr), "the bold header cells");
	}

	@Test
	void folderScannedToXmlAndRestoredWithTimes() throws Exception {
		// times written in the pattern the restore parses; '&' in a name escaped
		long tMod = 1588748889123L; // 2020-05-06 07:08:09.123 UTC
		String src = tmp.resolve("src").toString();
		// The '&' in the name must be escaped in the XML and restored in the file name.
		new File(write("src/a&b.txt", "hello")).setLastModified(tMod);
		new File(write("src/sub/c.txt", "x")).setLastModified(tMod - 60000);
		String fnXml = tmp.resolve("toc.xml").toString();
		UtilXML xml = new UtilXML();
		// Scans the folder into the XML table of contents.
		assertTrue(xml.fileXmlScan(src, fnXml, true) > 0, xml.getResponse());

		String dst = tmp.resolve("dst").toString();
		UtilXML xmlRestore = new UtilXML();
		// Rebuilds the files and folders under dst from the table of contents.
		assertTrue(xmlRestore.createFileHierarchyFromTOC(fnXml, dst, true) > 0, xmlRestore.getResponse());
		assertTrue(xmlRestore.getResponse().startsWith("Restored 2 Files and 1 Directories"), xmlRestore.getResponse());
		// Modification times come back to the millisecond, and the subfolder's file keeps its time
		// one minute earlier.
		assertEquals(tMod, new File(dst, "a&b.txt").lastModified());
		assertEquals(5, new File(dst, "a&b.txt").length());
		assertEquals(tMod - 60000, new File(dst, "sub/c.txt").lastModified());
	}

	@Test
	void xlsWrittenThenRead() throws Exception {
		String fn = tmp.resolve("t.xls").toString();
		UtilXLS xw = new UtilXLS();
		// In the cell calls the numbers are sheet, row and column, as the row count of 2 below
		// confirms.
		assertEquals(1, xw.openNewXLS(fn, 1));
		xw.setCellText(0, 0, 0, "Name");
		xw.setCellDouble(0, 1, 0, 2.5);
		xw.setCellInt(0, 1, 1, 7);
		assertEquals(0, xw.close());

		UtilXLS xr = new UtilXLS();
		assertEquals(1, xr.openXLSRead(fn));
		assertEquals("Name", xr.getCellText(0, 0, 0));
		// An integer cell reads back as "7".
		assertEquals("7", xr.getCellText(0, 1, 1));
		// Rows 0 and 1 are used.
		assertEquals(2, xr.getNumRow(0));
		// closing after a read-only open closes the read workbook and keeps the file
		assertEquals(0, xr.close());
		assertTrue(new File(fn).exists());
	}

	@Test
	void datesParsedShiftedRangedCompared() {
		UtilDateTime dt = new UtilDateTime("2020-03-15 13:45:07");
		assertEquals(20200315, dt.getYYYYMMDD());
		assertEquals(134507, dt.getHHMMSS());
		// Twenty days carry the date into the next month. Eleven hours past 13:45:07 then cross
		// midnight to 00:45:07, which adds one more day.
		dt.shiftDate(20);
		dt.shiftTime(11 * 3600);
		assertEquals(20200405, dt.getYYYYMMDD());
		assertEquals(4507, dt.getHHMMSS());
		assertEquals("20200405,004507", dt.getTimeStamp(), "stamps follow the shifted fields");
		assertEquals("04/05/2020 00:45:07.000", dt.getDateTimeStamp());
		// 1 when the date is inside the range, -2 when it is after the range's end.
		assertEquals(1, UtilDateTime.checkDateInRange(dt, new UtilDateTime(20200401, 0), new UtilDateTime(20200430, 235959)));
		assertEquals(-2, UtilDateTime.checkDateInRange(dt, new UtilDateTime(20200301, 0), new UtilDateTime(20200331, 235959)));
		UtilDateTime dtMonth = new UtilDateTime();
		// "Month" with 0 sets the first day of the current month.
		dtMonth.setDT("Month", 0, false);
		assertEquals(1, dtMonth.getYYYYMMDD() % 100);
		// One day plus twelve hours.
		assertEquals(1.5, new UtilDateTime(20200101, 0).getDiffDays(new UtilDateTime(20200102, 120000)), 1e-9);
	}

	@Test
	void csvFieldsWithQuotesAndDelimiters() {
		List<String> arr = new ArrayList<>();
		// A quoted field keeps its comma and loses its quotes.
		assertEquals(3, UtilString.LoadCSVFields("IBM,\"1,234.5\",x", arr));
		assertEquals("1,234.5", arr.get(1));
		// Field numbers start at 1.
		assertEquals("b", UtilString.getDelimitedFieldAlways("a;b;c", ';', 2));
	}

	@Test
	void filesCopyZipWatchMd5Compare() throws Exception {
		UtilFile util = new UtilFile();
		String fnA = write("a.txt", "abc");
		String fnCopy = tmp.resolve("new/dir/b.txt").toString();
		// Missing folders on the target path are created.
		assertEquals(0, util.fileCopy(fnA, fnCopy, true));
		// The expected value is the upper-case hex checksum of the three copied bytes.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", UtilFile.getMd5ChecksumFile(fnCopy));
		// 0 means the files are equal.
		assertEquals(0, util.compareFiles(fnA, fnCopy, new UtilLog(tmp.toString(), "cmp")));

		// a zip holding folder entries
		String fnZip = tmp.resolve("z.zip").toString();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fnZip))) {
			// Folder entries must become folders, not files, so that the nested file can be
			// written.
			zos.putNextEntry(new ZipEntry("d/"));
			zos.putNextEntry(new ZipEntry("d/e/"));
			zos.putNextEntry(new ZipEntry("d/e/x.txt"));
			zos.write("zip".getBytes());
			zos.closeEntry();
		}
		String root = tmp.resolve("unz").toString();
		assertEquals(1, util.extractZipFiles(fnZip, root), util.getResponse());
		assertEquals("zip", Files.readString(Path.of(root, "d", "e", "x.txt")));

		String fnWatch = write("w.log", "old\n");
		List<String> arrNew = new ArrayList<>();
		// The first call returns 0 and remembers where the file ends.
		assertEquals(0, util.watchTextFile(fnWatch, arrNew));
		Files.writeString(Path.of(fnWatch), "new1\nnew2\n", java.nio.file.StandardOpenOption.APPEND);
		// The second call returns only the two lines appended since then.
		assertEquals(2, util.watchTextFile(fnWatch, arrNew));
		assertEquals("new2", arrNew.get(1));
	}

	@Test
	void iniReadWrite() {
		String fn = tmp.resolve("App.ini").toString();
		UtilCfg cfg = new UtilCfg(fn);
		// 0 on a successful write.
		assertEquals(0, cfg.SetIniTxt("Main", "Home", "/data"));
		cfg.SetIniInt("Main", "Count", 42);
		cfg.SetIniYesNo("Main", "Auto", true);
		// A second object reading the same file sees all three values.
		UtilCfg cfg2 = new UtilCfg(fn);
		assertEquals("/data", cfg2.GetIniTxt("Main", "Home", "x"));
		assertEquals(42, cfg2.GetIniInt("Main", "Count", 0));
		assertTrue(cfg2.GetIniYesNo("Main", "Auto", false));
		// A missing key gives the default.
		assertEquals("dflt", cfg2.GetIniTxt("Main", "Missing", "dflt"));
	}

	@Test
	void datedLog() throws Exception {
		UtilLog log = new UtilLog(tmp.toString(), "Trade");
		// The return is positive on success.
		assertTrue(log.addLog("order filled") > 0);
		String fn = log.getFn();
		// Logs go into Log, then a folder for the current day, then the name plus .txt.
		assertEquals(Path.of(tmp.toString(), "Log", "" + UtilDateTime.getCurrYYYYMMDD(), "Trade.txt").toString(), fn);
		// In the written line the message follows a '|'.
		assertTrue(Files.readString(Path.of(fn)).contains("|order filled"));
	}

	@Test
	void smaAndEmaValues() {
		UtilCalc sma = new UtilCalc();
		UtilCalc ema = new UtilCalc();
		// A window of 3 values for both.
		sma.init(3);
		ema.init(3);
		for (double f : new double[] { 1, 2, 3, 4, 5 }) {
			sma.addSma(f);
			ema.addEma(f);
		}
		assertEquals(4.0, sma._fResult, 1e-9); // (3+4+5)/3
		assertEquals(4.0, ema._fResult, 1e-9); // seed 2, then 3, then 4 with factor 0.5
		// 5, the largest value added.
		assertEquals(5.0, sma.getMax(), 1e-9);
	}

	@Test
	void statsFileRoundTrip() throws Exception {
		// the "Total" row written by showPercentStats is not read back as a slot
		UtilStatsList list = new UtilStatsList();
		// Two slots labelled "1" and "2".
		list.addItem(-1, 1, "1");
		list.addItem(-1, 2, "2");
		// Counts of 2 and 3, which are 40% and 60% of 5.
		for (int i = 0; i < 2; i++) list.incrItem(0);
		for (int i = 0; i < 3; i++) list.incrItem(1);
		String fn = tmp.resolve("stats.txt").toString();
		list.showPercentStats(fn);
		assertTrue(Files.readString(Path.of(fn)).contains("Total"));

		UtilStatsList list2 = new UtilStatsList();
		list2.loadStatsFromFile(fn);
		// Two slots, and the Total row is not among them.
		assertEquals(2, list2.getNumItems());
		assertEquals(2, list2.getItem(0).getCnt());
		assertEquals(3, list2.getItem(1).getCnt());

		UtilStatsMap map = new UtilStatsMap();
		map.loadStatsFromFile(fn);
		assertEquals(2, map.getNumItems());
		// The keys are the labels, so "0" finds nothing.
		assertNull(map.getItem("0"));
		String fnOut = tmp.resolve("pct.txt").toString();
		map.showPercentStats(fnOut);
		// Each line gives the label, the percent, the running percent and the count.
		assertEquals(List.of("1|40.00|40.00|2", "2|60.00|100.00|3"),
				Files.readAllLines(Path.of(fnOut)).stream().map(String::trim).filter(s -> !s.isEmpty()).toList());
	}

	@Test
	void matrixColumnStats() {
		UtilMatrix mx = new UtilMatrix();
		// Two columns from three rows.
		assertEquals(2, mx.loadMatrix(List.of("a,2", "b,4", "a,9"), false));
		UtilMatrixColumn col = mx.getColumn(1);
		assertEquals(2.0, col._colMin, 1e-9);
		assertEquals(9.0, col._colMax, 1e-9);
		// (2 + 4 + 9) / 3 = 5.
		assertEquals(5.0, col._colAvg, 1e-9);
		// The first column holds "a" and "b".
		assertEquals(2, mx.getColumn(0).getNumUnique());
	}

	@Test
	void colourSequenceFromShippedNames() {
		// the names file shipped with the code is found when the original is missing
		UtilColorMgr mgr = new UtilColorMgr(tmp.toString());
		// At least 12 names, read from the copy shipped with the code when the user's file is
		// missing.
		assertTrue(mgr.loadColorNames(null, true) >= 12, mgr._strResponse);
		UtilColorSequence seq = new UtilColorSequence();
		UtilColorRange rng = new UtilColorRange(mgr);
		rng._rangeColorMin = mgr.loadColor("White");
		rng._rangeColorMax = mgr.loadColor("Red");
		seq.addRange(rng);
		// Called after the ranges are added and before calcColor.
		seq.adjustPercent();
		// Halfway from 255 to 0 is 127.5, which comes out as 128 in green and blue.
		assertEquals(new Color(255, 128, 128).getRGB(), seq.calcColor(50.0).getRGB(), "mid of white to red");
		assertEquals(Color.RED.getRGB(), seq.calcColor(100.0).getRGB());
	}

	@Test
	void palettesKeepTheirOwnTransitionMode() {
		// initPallete runs on the shipped names; each clone keeps its own mode
		UtilColorMgr mgr = new UtilColorMgr(tmp.toString());
		int numModes = UtilColorRange.TransitionMode.values().length;
		// n main colours give n + n*(n-1) palettes per transition mode, so 12 colours give 144 for
		// each mode.
		assertEquals((12 + 12 * 11) * numModes, mgr.initPallete());
		Set<UtilColorRange.TransitionMode> modes = new HashSet<>();
		for (int idx = 0; idx < numModes; idx++)
			modes.add(mgr.getPal(idx).getRange(0)._rangeMode);
		assertEquals(numModes, modes.size());
	}

	@Test
	void paletteFromNamesFileWithFewerMainColours() throws Exception {
		// a names file at the user's path with 6 of the 12 main colours
		Path fn = Path.of(UtilColorMgr.NAMES_FN);
		// Skipped if the file already exists, so the test never replaces the user's own file.
		Assumptions.assumeFalse(Files.exists(fn), "a names file of the user's is there");
		try {
			Files.createDirectories(fn.getParent());
			Files.writeString(fn, "White=255+255+255\nYellow=255+255+0\nRed=255+0+0\nBlue=0+0+255\n"
					+ "Green=0+128+0\nOlive=128+128+0\nBrown=165+42+42\n");
			UtilColorMgr mgr = new UtilColorMgr(tmp.toString());
			// With 6 main colours: 6 + 30 = 36 per mode.
			assertEquals((6 + 6 * 5) * UtilColorRange.TransitionMode.values().length, mgr.initPallete());
		} finally {
			for (Path p = fn; p != null; p = p.getParent())	// the file, then the folders left empty
				try {
					// Deletes the file, then each parent in turn; the first one that can't be
					// deleted, because it isn't empty or isn't there, ends the loop.
					Files.delete(p);
				} catch (java.io.IOException e) {
					break;
				}
		}
	}

	@Test
	void scaleMapping() {
		UtilScale scale = new UtilScale();
		// 50 out of an external span of 200 is 0.25 of the way, which maps to 10 + 0.25 * 10 =
		// 12.5 internally.
		scale.setExt(200, 0);
		scale.setInt(10, 20);
		assertEquals(0, scale.setNewExt(50));
		assertEquals(0.25, scale.getCurrNorm(), 1e-9);
		assertEquals(12.5, scale.getCurrInt(), 1e-9);
		// 300 lies beyond the external span, so the return is 2 and the internal value stops at
		// 20.
		assertEquals(2, scale.setNewExt(300));
		assertEquals(20.0, scale.getCurrInt(), 1e-9);
	}

	@Test
	void bitmapText() {
		// each 16 slots give 4 hex digits, slot 0 the top bit
		UtilBitmap bm = new UtilBitmap(32);
		bm.setSlot(0, true);
		bm.setSlot(3, true);
		bm.setSlot(17, true);
		// Slots 0, 3 and 17 are set. The first hex digit is binary 1001, which is 9, and slot 17
		// is the second bit of the fifth digit, which gives 4.
		assertEquals("10010000000000000100000000000000", bm.getTxt(1));
		assertEquals("90004000", bm.getTxt(2));
		// Format 3 puts the set-slot count in front, right-aligned in five places.
		assertEquals("    3,90004000", bm.getTxt(3));
	}

	// ---- Further gaps -------------------------------------------------------------------------

	@Test
	void xlsOpenedForWriteCanBeRead() throws Exception {
		// after openXLSWrite the cells can be read, and the update is saved
		String fn = tmp.resolve("w.xls").toString();
		UtilXLS xw = new UtilXLS();
		xw.openNewXLS(fn, 1);
		xw.setCellText(0, 0, 0, "Name");
		xw.setCellText(0, 1, 0, "IBM");
		assertEquals(0, xw.close());

		UtilXLS xu = new UtilXLS();
		assertEquals(1, xu.openXLSWrite(fn));
		// Cells written earlier can be read after the write open.
		assertEquals("IBM", xu.getCellText(0, 1, 0));
		assertEquals(2, xu.getNumRow(0));
		// 2 both as the row count and from getMaxRow here.
		assertEquals(2, xu.getMaxRow(0, 0, 10));
		xu.setCellText(0, 2, 0, "AAPL");
		assertEquals(0, xu.close());
		UtilXLS xr = new UtilXLS();
		xr.openXLSRead(fn);
		// The added row is in the saved file.
		assertEquals("AAPL", xr.getCellText(0, 2, 0));
		xr.close();
	}

	@Test
	void dateDifferenceInstantAndLongShift() {
		// One day in milliseconds.
		assertEquals(86_400_000L, new UtilDateTime(20200101, 0).getDiffmSecs(new UtilDateTime(20200102, 0)));
		UtilDateTime dtCheck = new UtilDateTime(20200102, 0);
		// setDate moves only the date and keeps midnight, so the difference is two days.
		dtCheck.setDate(20200103);
		assertEquals(2 * 86_400_000L, new UtilDateTime(20200101, 0).getDiffmSecs(dtCheck));
		// null compares against the current time.
		long diffNow = new UtilDateTime().getDiffmSecs(null);
		assertTrue(diffNow >= 0 && diffNow < 60_000, "null still means now: " + diffNow);
		UtilDateTime dt = new UtilDateTime(20200101, 0);
		dt.setDTInstant(Instant.parse("2021-06-30T12:34:56Z").toEpochMilli());
		assertEquals(20210630, dt.getYYYYMMDD());
		assertEquals(123456, dt.getHHMMSS());
		// 30 days of seconds, shifted from epoch zero.
		assertEquals(30L * 86_400_000L, UtilDateTime.shiftDateSecs(new Date(0), 30 * 86400).getTime());
	}

	@Test
	void fieldAfterMatchSplitsOnLiteralDelimiter() {
		// The text after "Key: " is split on '|', and field 2 is "y".
		assertEquals("y", UtilString.getSpecifiedFieldAfterMatch("Key: x|y|z", "Key: ", '|', 2));
		// '.' is taken as a plain character, not a regex, so the fields are 192, 168, 1 and 2.
		assertEquals("168", UtilString.getSpecifiedFieldAfterMatch("ip=192.168.1.2", "ip=", '.', 2));
	}

	@Test
	void copyToBareNameAndReadBytes() throws Exception {
		// a target without a folder part lands in the working folder
		UtilFile util = new UtilFile();
		String fnA = write("r.bin", "bytes");
		// The process id keeps parallel runs from sharing the name, and the finally removes the
		// file.
		String fnBare = "UtilLibTest_copy_" + ProcessHandle.current().pid() + ".txt";
		try {
			assertEquals(0, util.fileCopy(fnA, fnBare, false), util.getResponse());
			assertEquals("bytes", Files.readString(Path.of(fnBare)));
		} finally {
			Files.deleteIfExists(Path.of(fnBare));
		}
		byte[] data = new byte[5];
		// Fills the array and returns the number of bytes read.
		assertEquals(5, UtilFile.readBytesFromFile(fnA, data));
		assertEquals("bytes", new String(data));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The stream form returns the same count.
		assertEquals(5, UtilFile.readBytesFromFile(fnA, baos));
		assertEquals("bytes", baos.toString());
	}

	@Test
	void rotatedImageIsNamedPng() throws Exception {
		String fn = tmp.resolve("pic.jpg").toString();
		// A 4 by 2 JPEG.
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", new File(fn));
		assertTrue(UtilGUI.imageRotate(fn, 90) > 0);
		// The output is named with Rot before the extension and written as PNG.
		byte[] head = Files.readAllBytes(tmp.resolve("picRot.png"));
		// Bytes 1 to 3 of the PNG signature spell PNG.
		assertEquals("PNG", new String(head, 1, 3));
		assertFalse(new File(tmp.toFile(), "picRot.jpg").exists());
	}

	/**
	 * Add Frame and Exit on the MDI frame in a JVM with a display (Xvfb in CI). Without
	 * Exit ending the program, the child stops itself with code 3.
	 */
	@Test
	void mdiAddFrameAndExit() throws Exception {
		// Skipped when there is no display.
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
		// A new JVM with this classpath and headless mode off; its error stream is merged into the
		// output read below.
		Process proc = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=false", "-cp", System.getProperty("java.class.path"), MdiDriver.class.getName())
				.redirectErrorStream(true).start();
		// Waits up to 60 seconds.
		assertTrue(proc.waitFor(60, TimeUnit.SECONDS), "MDI program did not end");
		String out = new String(proc.getInputStream().readAllBytes());
		// 0 only if Exit ended the child before its own halt with code 3.
		assertEquals(0, proc.exitValue(), out);
		assertTrue(out.contains("Child frame 1 "), out);
	}

	/** Runs UtilMDI.main, clicks File > Add Frame, then File > Exit. */
	public static class MdiDriver {
		public static void main(String[] args) throws Exception {
			// UtilMDI.main runs on its own thread while this thread looks for its frame.
			new Thread(() -> UtilMDI.main(args)).start();
			UtilMDIMain frame = null;
			// Up to 100 checks, 100 ms apart, about 10 seconds in all, for a UtilMDIMain that is
			// showing.
			for (int idx = 0; idx < 100 && frame == null; idx++) {
				Thread.sleep(100);
				for (Frame f : Frame.getFrames())
					if (f instanceof UtilMDIMain && f.isShowing())
						frame = (UtilMDIMain) f;
			}
			JMenu menu = frame.getJMenuBar().getMenu(0);
			// invokeAndWait, so the child frame exists before it is counted below.
			SwingUtilities.invokeAndWait(() -> menu.getItem(0).doClick());
			JDesktopPane desk = (JDesktopPane) frame.getContentPane().getComponent(0);
			JInternalFrame[] arr = desk.getAllFrames();
			// Printed only for a single child frame larger than 100 by 100, and this is the line
			// the parent test looks for.
			if (arr.length == 1 && arr[0].getWidth() > 100 && arr[0].getHeight() > 100)
				System.out.println("Child frame " + arr.length + " " + arr[0].getWidth() + "x" + arr[0].getHeight());
			// invokeLater lets Exit run on the event thread while this thread goes on to wait.
			SwingUtilities.invokeLater(() -> menu.getItem(1).doClick());
			Thread.sleep(10000);
			// Reached only if Exit has not ended the JVM within 10 seconds.
			Runtime.getRuntime().halt(3);
		}
	}
}
