/*
 * Exercises the data jobs of BMDataMgr, BMDataTrack and BTMgr on files written into a fresh
 * temporary home for each test. One MarketDataStub is started before all tests, and the system
 * properties for the Yahoo URLs point at it. Tests place the files the stub should serve in the
 * shared stubDir. Each test writes its input, builds a manager through mgr() (which writes BT.ini
 * only when lines are given) and runs one job. It then checks the returned count, the files under
 * Data, and tracks reloaded through load().
 */
package pelvino;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MarketDataStub;

/**
 * Data jobs of BMDataMgr / BMDataTrack / BTMgr.joinESTICK on files the tests write; eoddata pages and both Yahoo
 * sources come from the MarketDataStub on 127.0.0.1.
 */
class BMDataMgrTest {

	/**
	 * Shared by all tests and never emptied, so files from one test stay for later ones; each test
	 * uses its own symbols, so they do not clash.
	 */
	static Path stubDir;
	static MarketDataStub stub;
	static String base;

	@TempDir
	Path home;

	@BeforeAll
	static void startStub() throws IOException {
		stubDir = Files.createTempDirectory("mds");
		stub = new MarketDataStub(stubDir.toFile());
		// The base URL uses the number returned by start(0) as its port; the properties are set
		// before any manager is built, so the Yahoo requests in these tests reach the stub.
		base = "http://127.0.0.1:" + stub.start(0);
		System.setProperty("pelvino.yahoo.dailyurl", base + "/d/quotes.csv");
		System.setProperty("yahoofinance.baseurl.quotes", base + "/v7/quote");
		System.setProperty("yahoofinance.baseurl.histquotes2", base + "/v7/download/");
		System.setProperty("yahoofinance.scrapeurl.histquotes2", base + "/scrape");
		System.setProperty("yahoofinance.crumburl.histquotes2", base + "/crumb");
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	static void write(Path fn, String... lines) throws IOException {
		Files.createDirectories(fn.getParent());
		Files.write(fn, Arrays.asList(lines));
	}

	static List<String> read(Path fn) throws IOException {
		return Files.readAllLines(fn);
	}

	BMDataMgr mgr(String... ini) throws IOException {
		// With no lines the existing BT.ini is kept, so a later mgr() in the same test sees the
		// settings of an earlier call and any keys the manager stored there.
		if (ini.length > 0)
			write(home.resolve("BT.ini"), ini);
		return new BMDataMgr(home.toString(), null, new UtilCfg(home + "/BT.ini"));
	}

	Path data(String rel) {
		return home.resolve("Data").resolve(rel);
	}

	static BMDataTrack load(BMDataMgr m, String sym, int type, int intv, int valStart) {
		BMDataTrack t = new BMDataTrack(sym, type, intv, m);
		// This is set before loadData: tests pass 8 for files saved with indicator values and -1
		// for plain bar files.
		t._nValueColStart = valStart;
		t.loadData();
		return t;
	}

	static int date(BMDataTrack t, int idx) {
		return t.getBar(idx)._bar._barDate.getYYYYMMDD();
	}

	// EODData export folders: bars + ATR saved, SymDB written; the next update reloads the saved rows (values) and adds
	@Test
	void updateDatabaseEODAddsDaysAndReloadsSavedBars() throws IOException {
		Path eod = home.resolve("EOD");
		// The first AMEX file has no header; the second has a header row and a 31-Feb row, neither
		// of which becomes a bar, so 4 rows remain, and the empty NASDAQ folder adds none.
		write(eod.resolve("AMEX/AMEX_20200102.csv"), "ABC,02-Jan-20,10.004,11,9,10.5,1000", "XYZ,02-Jan-20,5,6,4,5.5,200");
		write(eod.resolve("AMEX/AMEX_20200103.csv"), "Symbol,Date,Open,High,Low,Close,Volume", "ABC,03-Jan-20,10.5,12,10,11.5,1500",
				"XYZ,03-Jan-20,6.5,7,6,6.8,300", "ABC,31-Feb-20,1,1,1,1,1");
		Files.createDirectories(eod.resolve("NASDAQ"));
		assertEquals(4, mgr().updateDatabaseEOD(true, eod + "/"));
		List<String> saved = read(data("ABC_Daily.csv"));
		// 10.004 is stored as 10.00000, because prices are written right-aligned with five
		// decimals.
		assertEquals("20200102,000000,  10.00000,  11.00000,   9.00000,  10.50000,1000", saved.get(1));
		assertEquals(9, saved.get(2).split(",").length, "ATR values saved");
		// no header or bad-date row; ATRAvg = average true range (XYZ: 6-4, 7-5.5); a run with nothing new keeps it
		List<String> symDB = Arrays.asList("Symbol,Ex,Date,Close, ATRAvg,", "ABC   , 2,20200103,11.50,2.00,", "XYZ   , 2,20200103,6.80,1.75,");
		assertEquals(symDB, read(data("SymDB/SymDB.csv")));
		assertEquals(0, mgr().updateDatabaseEOD(true, eod + "/"));
		assertEquals(symDB, read(data("SymDB/SymDB.csv")));

		write(eod.resolve("AMEX/AMEX_20200106.csv"), "ABC,06-Jan-20,11.5,12,11,11.8,900");
		BMDataMgr m = mgr();
		// Only the new 20200106 row is added; reloading with value start 8 then finds its two ATR
		// values.
		assertEquals(1, m.updateDatabaseEOD(true, eod + "/"));
		BMDataTrack t = load(m, "ABC", 2, 1, 8);
		assertEquals(3, t.getNumBar());
		assertEquals(20200103, date(t, 1));
		assertEquals(2, t.getBar(2).getNumVal());
		// The manager records the last AMEX file date under [DataMgr] in BT.ini.
		assertEquals(20200106, new UtilCfg(home + "/BT.ini").GetIniInt("DataMgr", "AMEX", 0));
	}

	// gap: updateDatabase found no EODData folder; now [DataMgr] EODHome, then daily bars from the legacy Yahoo CSV
	@Test
	void updateDatabaseReadsEODHomeAndYahooCsv() throws IOException {
		Path eod = home.resolve("EODData");
		write(eod.resolve("AMEX/AMEX_20200102.csv"), "ABD,02-Jan-20,10,11,9,10.5,1000");
		// The stub serves this CSV newest row first, yet the track loads oldest first, starting at
		// 20200102.
		write(stubDir.resolve("ABD.csv"), "Date,Open,High,Low,Close,Volume,Adj Close", "2020-01-06,13,14,13,13.5,3000,13.5",
				"2020-01-03,11,12,10,11.5,2000,11.5", "2020-01-02,10,11,9,10.5,1000,10.5");
		// AMEX is set to the date of the only EOD file, which is the key the previous test sees
		// updated.
		BMDataMgr m = mgr("[DataMgr]", "EODHome = " + eod, "AMEX = 20200102");
		m.updateDatabase(true);
		// The average of 2, 2 and 2.5 is 2.1667, written with two decimals; the close and date
		// come from the newest Yahoo row.
		assertEquals("ABD   , 2,20200106,13.50,2.17,", read(data("SymDB/SymDB.csv")).get(1));	// true ranges 2, 2, 14-11.5
		BMDataTrack t = load(m, "ABD", 2, 1, -1);
		assertEquals(3, t.getNumBar());
		assertEquals(20200102, date(t, 0));
	}

	// updateDatabase with new EOD rows: the saved files are fresh, so the Yahoo step reloads them; SymDB keeps each last date
	@Test
	void updateDatabaseWithNewEODRowsKeepsLastDates() throws IOException {
		Path eod = home.resolve("EODData");
		write(eod.resolve("AMEX/AMEX_20200102.csv"), "ABF,02-Jan-20,10,11,9,10.5,1000", "XYF,02-Jan-20,5,6,4,5.5,200");
		write(eod.resolve("AMEX/AMEX_20200103.csv"), "ABF,03-Jan-20,10.5,12,10,11.5,1500");
		mgr("[DataMgr]", "EODHome = " + eod).updateDatabase(true);
		// mgr() without lines reuses the BT.ini holding the EODHome written just above.
		BMDataMgr m = mgr();
		assertEquals(2, m.loadSymDB());
		assertEquals(20200103, m.findSymDB("ABF").getDate());
		// XYF has no row on 20200103, so its entry keeps 20200102 rather than the newest file
		// date.
		assertEquals(20200102, m.findSymDB("XYF").getDate());
	}

	// eoddata letter pages (INI EOD_URL) -> cached pages + StockDB.csv; rows of 10 cells with plain-letter symbols only
	@Test
	void loadStockDbSymbolListFromEodPages() throws IOException {
		// One table row of ten td cells: the symbol link, the name, two fillers, the close, then
		// five fillers.
		String row = "<tr><td><a href=\"/q/%s\">%s</a></td><td>%s</td><td>1</td><td>1</td><td>%s</td><td>1</td><td>1</td><td>1</td><td>1</td><td>1</td></tr>";
		write(stubDir.resolve("stocklist/NASDAQ/A.htm"), "<html><body><table><tr><th>Code</th><th>Name</th></tr>",
				String.format(row, "AAPL", "AAPL", "Apple, Inc", "1,234.50"), String.format(row, "AB.C", "AB.C", "Dot", "2"),
				"</table></body></html>");
		write(stubDir.resolve("stocklist/NYSE/B.htm"), "<html><body><table>", String.format(row, "BRK", "BRK", "Berk", "300.25"),
				"</table></body></html>");
		BMDataMgr m = mgr("[DataMgr]", "EOD_URL = " + base + "/stocklist/");
		m.loadStockDbSymbolList(BMDataMgr.BMExchange.ALL);
		// Each fetched page is cached under Data/StockDB/<exchange>/<letter>.htm.
		assertTrue(Files.isRegularFile(data("StockDB/NYSE/B.htm")));
		List<String> db = read(data("StockDB.csv"));
		// The header line plus AAPL and BRK make three lines.
		assertEquals(3, db.size());
		assertTrue(db.get(1).startsWith("AAPL  , 0,"), db.get(1));
		// The thousands comma of 1,234.50 is removed and the comma in the name becomes an
		// underscore, so neither one splits the CSV row.
		assertTrue(db.get(1).contains(",1234.50,Apple_ Inc,"), db.get(1));
		// NASDAQ rows carry exchange code 0 and NYSE rows carry code 1.
		assertTrue(db.get(2).startsWith("BRK   , 1,"), db.get(2));
	}

	// YahooFinanceAPI history of StockDB symbols with float 1..100; gap: the start went a month late
	@Test
	void updateDailyDBLoadsYahooHistoryFromStartDate() throws IOException {
		write(data("StockDB.csv"), "Symbol,Ex,LastDate,Close,Desc,Tick,Float,", "QQA,0,20200110,10.00,Qqa,0.01,20.0,20200110,",
				"QQB,0,20200110,10.00,Qqb,0.01,500.0,20200110,");
		write(stubDir.resolve("QQA.csv"), "2020-01-14,9,10,8,9.5,100,9.5", "2020-01-15,10,11,9,10.5,100,10.5",
				"2020-01-31,11,12,10,11.5,100,11.5", "2020-02-14,12,13,11,12.5,100,12.5", "2020-02-18,13,14,12,13.5,700,13.5");
		write(stubDir.resolve("QQB.csv"), "2020-01-15,10,11,9,10.5,100,10.5");
		BMDataMgr m = mgr();
		// The start date is set directly; the QQA row of 20200114 lies before it and is not
		// stored, which leaves four bars.
		m._dbStartDate = 20200115;
		assertEquals(2, m.updateDailyDB());
		BMDataTrack t = load(m, "QQA", 2, 1, -1);
		assertEquals(4, t.getNumBar());
		assertEquals(20200115, date(t, 0));
		assertEquals(13.5, t.getBar(3)._bar._barClose);
		// QQB is outside the float range, so no daily file is written even though the stub holds
		// its data.
		assertFalse(Files.exists(data("QQB_Daily.csv")));
	}

	// daily files + StockDB filters -> MOMSignals.txt
	@Test
	void momCreateSignalListFindsGapDays() throws IOException {
		write(data("StockDB.csv"), "MOM,0,20200110,5.00,Mom Inc,0.01,20.0,20200110,");
		// Day 2 opens at 5.5 over the prior close of 5 and reaches 6; day 3 opens at 5.9 against
		// 5.8 and adds no signal.
		write(data("MOM_Daily.csv"), "Date,Time,Open,High,Low,Close,Volume,", "20200102,160000,5,5.1,4.9,5,100000",
				"20200103,160000,5.5,6,5.4,5.8,600000", "20200106,160000,5.9,6,5.7,5.9,900000");
		assertEquals(1, mgr().momCreateSignalList());
		// High% is (6.00 - 5.00) / 5.00 = 20.00%, and the volume of 600000 is shown in thousands
		// as 600.000.
		assertEquals(Arrays.asList("Date,Symbol,High%,Open,High,VolumeK,Close", "20200103,MOM,20.00%,5.50,6.00,600.000,5.00"),
				read(data("MOMSignals.txt")));
	}

	// EOD intraday folder <eod>/<EX>/<n>/ rows added to SYM_Intra000n.csv, days already stored skipped
	@Test
	void syncAllIntraDataAddsNewDays() throws IOException {
		write(data("SymDB/SymDB.csv"), "Symbol,Ex,Date,Close, ATRAvg,", "SYN   , 0,20200102,10.00,0.50,");
		// Two rows for 20200102 are already stored.
		write(data("SYN_Intra0001.csv"), "20200102,093100,10,10.5,9.5,10,100", "20200102,093200,10,10.5,9.5,10.2,100");
		Path eod = home.resolve("EOD");
		List<String> day1 = new ArrayList<String>(), day2 = new ArrayList<String>();
		for (int idx = 1; idx <= 10; idx++) {
			day1.add(String.format("SYN,02 Jan 2020 09:%02d,9,9,9,9,1", 30 + idx));
			day2.add(String.format("SYN,03 Jan 2020 09:%02d,11,11.5,10.5,11,%d", 30 + idx, idx));
		}
		// The row of another symbol and the row with the invalid day 32 are both ignored.
		day2.add("OTH,03 Jan 2020 09:31,1,1,1,1,1");
		day2.add("SYN,32 Jan 2020 09:40,1,1,1,1,1");
		write(eod.resolve("NASDAQ/1/NASDAQ_20200102.csv"), day1.toArray(new String[0]));
		write(eod.resolve("NASDAQ/1/NASDAQ_20200103.csv"), day2.toArray(new String[0]));
		assertEquals(1, mgr().syncAllIntraData(eod + "/", 1));
		BMDataTrack t = load(mgr(), "SYN", 1, 1, -1);
		// 2 stored rows plus the 10 SYN rows of 20200103; a first close of 10 rather than 9 shows
		// that the 20200102 file was skipped.
		assertEquals(12, t.getNumBar());
		assertEquals(10.0, t.getBar(0)._bar._barClose);
		assertEquals(20200103, date(t, 11));
	}

	// SPY 30 min bars -> TrdSPY.csv (date, session start, end)
	@Test
	void importDaysStatsSPYWritesSessions() throws IOException {
		write(data("SPY_Intra0030.csv"), "20200102,100000,1,1,1,1,1", "20200102,160000,1,1,1,1,1", "20200103,100000,1,1,1,1,1",
				"20200103,130000,1,1,1,1,1");
		assertEquals(2, mgr().importDaysStatsSPY());
		// The session start 93000 lies 30 minutes before the first bar stamp 100000 on both days;
		// the end is the last bar's stamp, 160000 on one day and 130000 on the other.
		assertEquals(Arrays.asList("20200102,93000,160000", "20200103,93000,130000"), read(data("TrdSPY.csv")));
	}

	// coverage check of a new track: incomplete day and days to the end are missing
	@Test
	void loadNewTrackDataListsMissingDays() throws IOException {
		List<String> rows = new ArrayList<String>();
		UtilDateTime dt = new UtilDateTime();
		dt.setDate(20200102);
		dt.setTime(93000);
		for (int idx = 0; idx < 78; idx++) {
			// Shifting before each add makes the stamps run from 93500 to 160000 in 78 five-minute
			// steps, one complete day.
			dt.shiftTime(300);
			rows.add("20200102," + dt.getHHMMSS() + ",1,1,1,1,1");
		}
		// There is only one bar on 20200103, so that day is incomplete.
		rows.add("20200103,93500,1,1,1,1,1");
		write(data("COV_Intra0005.csv"), rows.toArray(new String[0]));
		BMDataMgr m = mgr();
		List<BMDayStats> missing = new ArrayList<BMDayStats>();
		// A return of 0 comes with 79 bars loaded: the full day plus the single bar.
		assertEquals(0, m.loadNewTrackData("COV,I/5,01/03/2020 16:00:00,1D", missing));
		assertEquals(79, m.getTrack(0).getNumBar());
		assertTrue(missing.size() > 0);
		for (BMDayStats stats : missing)
			assertNotEquals(20200102, stats.getDate());
		assertEquals(20200103, missing.get(0).getDate());
	}

	// merge new bars into the stored file; same date replaced
	@Test
	void mergeTrackDataAddsAndReplaces() throws IOException {
		write(data("MRG_Daily.csv"), "20200102,160000,1,2,1,2,10", "20200103,160000,2,3,2,3,10");
		BMDataMgr m = mgr();
		BMDataTrack add = new BMDataTrack("MRG", 2, 1, m);
		add.addBar("MRG", 3, 5, 3, 4, 20, 20200103, 160000);
		add.addBar("MRG", 4, 6, 4, 5, 30, 20200106, 160000);
		// 3 is the bar count after the merge: the 20200103 row is replaced and 20200106 is added.
		assertEquals(3, m.mergeTrackData(add));
		BMDataTrack t = load(m, "MRG", 2, 1, -1);
		assertEquals(3, t.getNumBar());
		assertEquals(4.0, t.getBar(1)._bar._barClose);
		assertEquals(20200106, date(t, 2));
	}

	// Data/SymDB.txt summaries
	@Test
	void loadDailyDBReadsSummaries() throws IOException {
		// BBB has a close of 0 and CCC has no date column, so only AAA is kept.
		write(data("SymDB.txt"), "Symbol,Ex,x,x,Close,x,Date", "AAA,1,x,x,12.50,x,20200102", "BBB,0,x,x,0,x,20200102", "CCC,1,x,x,5");
		BMDataMgr m = mgr();
		assertEquals(1, m.loadDailyDB());
		assertEquals(1, m.loadDailyDB(), "second call replaces the list");
		assertEquals("AAA", m.getDaily(0).getSym());
		assertEquals(12.5, m.getDaily(0).getTrackClose());
		// Exchange code 1 maps to NYSE.
		assertEquals(BMDataMgr.BMExchange.NYSE, m.getDaily(0)._trackEx);
	}

	// saveBars writes bars with values + backup copy in Data/S/SPY/; loadData reads rows and values back (gaps 2, 4)
	@Test
	void saveBarsReloadsWithValuesAndBackupFolder() throws IOException {
		BMDataMgr m = mgr();
		// With the letter folder flag set, the backup goes to Data/S/SPY/.
		m._bLetterDir = true;
		BMDataTrack t = new BMDataTrack("SPY", 2, 1, m);
		for (int idx = 0; idx < 5; idx++) {
			t.addBar("SPY", 10 + idx, 11 + idx, 9 + idx, 10.5 + idx, 1000, 20200102 + idx, 160000);
			t.getBar(idx).addVal(0.5 * idx);
			t.getBar(idx).addVal(-1.0);
		}
		t.saveBars(true);
		File[] copies = data("S/SPY").toFile().listFiles();
		assertEquals(1, copies.length);
		assertTrue(copies[0].getName().startsWith("SPY_Daily_"));
		BMDataTrack r = load(m, "SPY", 2, 1, 8);
		assertEquals(5, r.getNumBar());
		assertEquals(13.5, r.getBar(3)._bar._barClose);
		// Bar 3 reads back 0.5 * 3 = 1.5 and -1.0 from value start 8.
		assertEquals(1.5, r.getBar(3).getVal(0));
		assertEquals(-1.0, r.getBar(3).getVal(1));
	}

	// .bmb binary bars written and read back
	@Test
	void binaryBarsRoundTrip() throws IOException {
		BMDataMgr m = mgr();
		BMDataTrack t = new BMDataTrack("BIN", 1, 5, m);
		t.addBar("BIN", 10, 11, 9, 10.5, 1000, 20200102, 93500);
		t.addBar("BIN", 10.5, 12, 10, 11.75, 2000, 20200102, 94000);
		assertEquals(2, t.saveBinaryBars(true));
		// The file size is exactly two records, so the file has no header.
		assertEquals(2L * BMDataTrack.BMB_RECSIZE, Files.size(data("BIN_Intra0005.bmb")));
		BMDataTrack r = new BMDataTrack("BIN", 1, 5, m);
		assertEquals(2, r.loadBinaryBars(null));
		assertEquals(94000, r.getBar(1)._bar._barDate.getHHMMSS());
		assertEquals(11.75, r.getBar(1)._bar._barClose);
		assertEquals(2000.0, r.getBar(1)._bar._barVolume);
	}

	// .bmd daily file (date, bar number, OHLCV)
	@Test
	void loadBMDReadsDailyRecords() throws IOException {
		BMDataMgr m = mgr();
		Files.createDirectories(data("BMD"));
		UtilFile f = new UtilFile();
		// Each record is a date, a bar number, then open, high, low, close and volume as floats.
		f.binaryOpenWrite(data("BMD/BMD_Daily.bmd").toString(), false);
		for (int idx = 0; idx < 3; idx++) {
			UtilDateTime dt = new UtilDateTime();
			dt.setDate(20200102 + idx);
			dt.setTime(160000);
			f.writeDate(dt);
			f.writeInt(idx + 1);
			for (float v : new float[] { 10 + idx, 11 + idx, 9 + idx, 10.5f + idx, 100 })
				f.writeFloat(v);
		}
		f.binaryCloseWrite();
		BMDataTrack t = new BMDataTrack("BMD", 2, 1, m);
		assertEquals(3, t.loadBMD());
		// The third record has date 20200102 + 2 and close 10.5 + 2 = 12.5.
		assertEquals(20200104, date(t, 2));
		assertEquals(12.5, t.getBar(2)._bar._barClose);
	}

	// .bmd records skipped for bar number < 1 or the 1e09 marker are read to their end; the next record is read in step
	@Test
	void loadBMDSkipsBadRecordsInStep() throws IOException {
		Files.createDirectories(data("BMS"));
		UtilFile f = new UtilFile();
		f.binaryOpenWrite(data("BMS/BMS_Daily.bmd").toString(), false);
		for (int idx = 0; idx < 4; idx++) {
			f.writeDate(new UtilDateTime(20200102 + idx, 160000));
			// Record 1 gets bar number 0 and record 2 an open of 1e09; both are skipped, which
			// leaves records 0 and 3.
			f.writeInt(idx == 1 ? 0 : idx + 1);
			for (float v : new float[] { idx == 2 ? 1e09f : 10 + idx, 11 + idx, 9 + idx, 10.5f + idx, 100 })
				f.writeFloat(v);
		}
		f.binaryCloseWrite();
		BMDataTrack t = new BMDataTrack("BMS", 2, 1, mgr());
		assertEquals(2, t.loadBMD());
		// Bar 1 is record 3: 20200102 + 3 = 20200105, with close 10.5 + 3 = 13.5.
		assertEquals(20200105, date(t, 1));
		assertEquals(13.5, t.getBar(1)._bar._barClose);
	}

	// ES 1 min + TICK-NYSE -> ES bars saved with TICK high/low as values, read back with ValueStart=8
	@Test
	void joinESTICKSavesTickValues() throws IOException {
		List<String> es = new ArrayList<String>(), tick = new ArrayList<String>();
		for (int idx = 0; idx < 5; idx++) {
			// The time stamps run from 093100 to 093500.
			es.add("20200102,09" + (31 + idx) + "00,3200,3201,3199,3200.5,500");
			// TICK highs are all 800 and lows fall by one per bar, so the last low is -904.
			tick.add("20200102,09" + (31 + idx) + "00,100,800,-" + (900 + idx) + ",200,0");
		}
		write(home.resolve("Data/E/ES_Intra0001.csv"), es.toArray(new String[0]));
		write(home.resolve("Data/T/TICK-NYSE_Intra0001.csv"), tick.toArray(new String[0]));
		BTMgr bt = new BTMgr();
		// The ES and TICK files sit in the letter subfolders Data/E and Data/T under the home
		// passed here.
		bt.initMgr(home.toString(), "Test", "NTSS");
		assertEquals(5, bt.joinESTICK());
		BMDataTrack t = load(bt.getDataMgr(), "ES", 1, 1, 8);
		assertEquals(5, t.getNumBar());
		// Value 0 is the TICK high and value 1 is the TICK low of the matching minute.
		assertEquals(800.0, t.getBar(4).getVal(0));
		assertEquals(-904.0, t.getBar(4).getVal(1));
	}
}
