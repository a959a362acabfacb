/*
 * Every request rereads the symbol's CSV from the folder and answers from it alone, so quotes and
 * history only change when those files change, unlike a live market-data service.
 */
package stubs;

/*
 * STAND-IN for the outside market-data servers of the back-tester's data jobs (BMDataMgr, BMDataTrack,
 * UtilHttp), serving the files of one folder over HTTP on 127.0.0.1:
 *  - eoddata stock-list pages: GET /stocklist/<EX>/<L>.htm gives <dir>/stocklist/<EX>/<L>.htm
 *    (point BMDataMgr at it: BT.ini [DataMgr] EOD_URL=http://127.0.0.1:<port>/stocklist/)
 *  - legacy Yahoo daily CSV: GET /d/quotes.csv?s=SYM&a=M-1&b=D&c=Y&d=M-1&e=D&f=Y gives the rows of <dir>/<SYM>.csv
 *    inside the date range, newest first (system property pelvino.yahoo.dailyurl=http://127.0.0.1:<port>/d/quotes.csv)
 *  - YahooFinanceAPI 3.8.0: quote CSV GET /v7/quote?s=SYM&f=<tags> (made from the newest row), cookie page /scrape,
 *    crumb /crumb, history GET /v7/download/SYM?period1=&period2=&interval=1d&crumb= (rows in the range, oldest first).
 *    System properties: yahoofinance.baseurl.quotes=http://127.0.0.1:<port>/v7/quote,
 *    yahoofinance.baseurl.histquotes2=http://127.0.0.1:<port>/v7/download/,
 *    yahoofinance.scrapeurl.histquotes2=http://127.0.0.1:<port>/scrape, yahoofinance.crumburl.histquotes2=http://127.0.0.1:<port>/crumb
 * <dir>/<SYM>.csv holds rows "yyyy-mm-dd,Open,High,Low,Close,Volume,AdjClose" in any order (a header line is skipped).
 * Start: java -cp target/classes stubs.MarketDataStub <dir> [port]
 */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MarketDataStub {

	private static final String CRUMB = "StubCrumb";
	private final File _dir;
	private HttpServer _server;

	public MarketDataStub(File dir) {
		_dir = dir;
	}

	/**
	 * @param port 0 = any free port
	 * @return the port served
	 */
	public int start(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/stocklist/", ex -> {
			File fn = new File(_dir, ex.getRequestURI().getPath().substring(1));
			if (fn.isFile())
				send(ex, 200, new String(Files.readAllBytes(fn.toPath()), StandardCharsets.UTF_8));
			else
				send(ex, 404, "Not found");
		});
		_server.createContext("/d/quotes.csv", ex -> {
			Map<String, String> par = query(ex);
			LocalDate from = LocalDate.of(intPar(par, "c"), intPar(par, "a") + 1, intPar(par, "b"));
			LocalDate to = LocalDate.of(intPar(par, "f"), intPar(par, "d") + 1, intPar(par, "e"));
			List<String[]> rows = loadRows(par.get("s"));
			if (rows == null) {
				send(ex, 404, "No data");
				return;
			}
			StringBuilder sb = new StringBuilder("Date,Open,High,Low,Close,Volume,Adj Close\n");
			for (int idx = rows.size() - 1; idx >= 0; idx--) {
				LocalDate dt = LocalDate.parse(rows.get(idx)[0]);
				if (!dt.isBefore(from) && !dt.isAfter(to))
					sb.append(String.join(",", rows.get(idx))).append('\n');
			}
			send(ex, 200, sb.toString());
		});
		_server.createContext("/scrape", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "B=StubCookie; path=/");
			send(ex, 200, "<html></html>");
		});
		_server.createContext("/crumb", ex -> send(ex, 200, CRUMB));
		_server.createContext("/v7/quote", ex -> {
			Map<String, String> par = query(ex);
			String sym = par.get("s");
			List<String[]> rows = loadRows(sym);
			if (rows == null || rows.isEmpty()) {
				send(ex, 200, "Missing Symbols List.");
				return;
			}
			String[] last = rows.get(rows.size() - 1);
			String[] prev = rows.get(Math.max(0, rows.size() - 2));
			LocalDate dt = LocalDate.parse(last[0]);
			List<String> out = new ArrayList<String>();
			Matcher m = Pattern.compile("[a-z][0-9]?").matcher(par.getOrDefault("f", ""));
			while (m.find()) {
				// The exchange is always "STUB", the currency always USD and the trade time always
				// 4:00pm, instead of values taken from the data.
				switch (m.group()) {
				case "n": case "s": out.add("\"" + sym + "\""); break;
				case "c4": out.add("\"USD\""); break;
				case "x": out.add("\"STUB\""); break;
				case "o": out.add(last[1]); break;
				case "h": out.add(last[2]); break;
				case "g": out.add(last[3]); break;
				case "l1": out.add(last[4]); break;
				case "v": out.add(last[5]); break;
				case "p": out.add(prev[4]); break;
				case "d1": out.add("\"" + dt.getMonthValue() + "/" + dt.getDayOfMonth() + "/" + dt.getYear() + "\""); break;
				case "t1": out.add("\"4:00pm\""); break;
				default: out.add("N/A"); break;
				}
			}
			send(ex, 200, String.join(",", out) + "\n");
		});
		_server.createContext("/v7/download/", ex -> {
			Map<String, String> par = query(ex);
			// Only the fixed crumb is checked here. The cookie set by /scrape is never read,
			// whereas Yahoo's service needed the cookie that went with the crumb.
			if (!CRUMB.equals(par.get("crumb"))) {
				send(ex, 401, "Invalid cookie");
				return;
			}
			String sym = URLDecoder.decode(ex.getRequestURI().getPath().substring("/v7/download/".length()), "UTF-8");
			List<String[]> rows = loadRows(sym);
			if (rows == null) {
				send(ex, 404, "No data found, symbol may be delisted");
				return;
			}
			LocalDate from = day(par.get("period1"));
			LocalDate to = day(par.get("period2"));
			StringBuilder sb = new StringBuilder("Date,Open,High,Low,Close,Adj Close,Volume\n");
			for (String[] row : rows) {
				LocalDate dt = LocalDate.parse(row[0]);
				if (!dt.isBefore(from) && !dt.isAfter(to))
					sb.append(String.join(",", row[0], row[1], row[2], row[3], row[4], row[6], row[5])).append('\n');
			}
			send(ex, 200, sb.toString());
		});
		_server.start();
		return _server.getAddress().getPort();
	}

	public void stop() {
		if (_server != null)
			_server.stop(0);
	}

	// rows of <dir>/<SYM>.csv sorted oldest first, null if no file
	private List<String[]> loadRows(String sym) throws IOException {
		File fn = new File(_dir, sym + ".csv");
		if (sym == null || !fn.isFile())
			return null;
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(fn.toPath())) {
			String[] cols = line.trim().split(",");
			if (cols.length >= 7 && cols[0].matches("\\d{4}-\\d{2}-\\d{2}"))
				rows.add(cols);
		}
		rows.sort((r1, r2) -> r1[0].compareTo(r2[0]));
		return rows;
	}

	private static LocalDate day(String epochSec) {
		return Instant.ofEpochSecond(Long.parseLong(epochSec)).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static int intPar(Map<String, String> par, String key) {
		return Integer.parseInt(par.get(key));
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> par = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String kv : q.split("&")) {
				int idx = kv.indexOf('=');
				if (idx > 0)
					par.put(URLDecoder.decode(kv.substring(0, idx), "UTF-8"), URLDecoder.decode(kv.substring(idx + 1), "UTF-8"));
			}
		}
		return par;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = new MarketDataStub(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("MarketDataStub serving " + args[0] + " on http://127.0.0.1:" + port + "/");
	}
}
