/*
 * Stand-in for two outside web pages, served on this machine:
 * - the IP location lookup of UtilHttp.getIPLocation (setting pelvino.ipLocationURL = http://127.0.0.1:<port>/iplocation?ip=),
 *   answered from a locations file with lines "ip|Country|City|State|Zip|Latitude,Longitude";
 * - the New York time page of UtilDateTime.setNY (setting pelvino.nyTimeURL = http://127.0.0.1:<port>/New_York),
 *   showing this machine's clock in New York's time zone.
 * Start: java stubs.InfoWebStandIn <port> <locations file>
 */
package stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InfoWebStandIn {

	private HttpServer _server;
	private Path _fnLoc;

	public InfoWebStandIn(int nPort, String strFnLoc) throws Exception {
		_fnLoc = Path.of(strFnLoc);
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		_server.createContext("/iplocation", ex -> reply(ex, pageLocation(ex.getRequestURI().getQuery())));
		_server.createContext("/New_York", ex -> reply(ex, pageNewYork()));
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	private static void reply(HttpExchange ex, String strPage) throws java.io.IOException {
		byte[] buffer = strPage.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, buffer.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(buffer);
		}
	}

	private String pageLocation(String strQuery) throws java.io.IOException {
		String strIP = (strQuery == null) ? "" : strQuery.replaceFirst("^ip=", "");
		StringBuilder sb = new StringBuilder("<html><body><table>");
		for (String strLine : Files.readAllLines(_fnLoc)) {
			String[] arrField = strLine.split("\\|", -1);
			if (arrField.length < 6 || !arrField[0].trim().equals(strIP))
				continue;
			String[] arrName = { "Country", "City", "State or Region", "Postal Code", "Latitude/Longitude" };
			for (int idx = 0; idx < arrName.length; idx++)
				sb.append("<tr><td>").append(arrName[idx]).append("</td><td>").append(arrField[idx + 1].trim()).append("</td></tr>");
		}
		return sb.append("</table></body></html>").toString();
	}

	private static String pageNewYork() {
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/New_York"));
		return "<html><body><div id=\"twd\">" + now.format(DateTimeFormatter.ofPattern("hh:mm:ss"))
				+ "</div><div id=\"ampm\">" + now.format(DateTimeFormatter.ofPattern("a", Locale.US))
				+ "</div><div id=\"dd\">" + now.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))
				+ "</div></body></html>";
	}

	public static void main(String[] args) throws Exception {
		InfoWebStandIn web = new InfoWebStandIn(Integer.parseInt(args[0]), args[1]);
		System.out.println("InfoWebStandIn on http://127.0.0.1:" + web.getPort() + "/");
	}
}
