package pelvino;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.FtpStandIn;
import stubs.InfoWebStandIn;
import stubs.NtpStandIn;

/**
 * Network jobs (HTTP, Yahoo, SSH/FTP, XML from a URL, NTP and New York time) against servers on this machine.
 */
public class UtilNetTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards; it holds downloads,
	 * the host key, known_hosts, FTP roots and location data.
	 */
	@TempDir
	Path _dir;

	/**
	 * Sends a 200 status with a Content-Length equal to the buffer size, then closes the body
	 * stream, which ends the exchange; every context in the HTTP test answers through it.
	 */
	private static void reply(HttpExchange ex, byte[] buffer) throws java.io.IOException {
		ex.sendResponseHeaders(200, buffer.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(buffer);
		}
	}

	/**
	 * With its server unreachable (every HTTP call goes through a closed port here) alCalc
	 * refuses.
	 */
	@Test
	void alCalcRefusesWithoutItsServer() {
		// Routes HTTP and HTTPS through a loopback port where nothing is started, so any
		// connection made through the default proxy settings fails.
		String[] arrKey = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };
		String[] arrVal = { "127.0.0.1", "9", "127.0.0.1", "9" };
		// The finally block clears the four proxy properties even when the assertion fails,
		// because they are JVM-wide and would break every later HTTP test.
		try {
			for (int idx = 0; idx < arrKey.length; idx++)
				System.setProperty(arrKey[idx], arrVal[idx]);
			// a product whose fields are complete, so -1 can only come from the download
			assertEquals(-1, new UtilAL().alCalc(UtilAL.DblTxtMake("TF|TxtFind|30")));
		} finally {
			for (String strKey : arrKey)
				System.clearProperty(strKey);
		}
	}

	@Test
	void httpPagesCookieSessionAndBinary() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress; a
		// backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> arrCookie = new ArrayList<String>();
		byte[] bufferBin = new byte[10000];
		// The cast keeps the low 8 bits, so index 37 gives 259, stored as 3; because 7 is odd, the
		// 10000 bytes cover all 256 values, and a copy that altered any byte would be caught.
		for (int idx = 0; idx < bufferBin.length; idx++)
			bufferBin[idx] = (byte) (idx * 7);
		server.createContext("/page", ex -> reply(ex, "<html><body>\n<p>one</p>\n<p>two</p>\n</body></html>".getBytes()));
		server.createContext("/bin", ex -> reply(ex, bufferBin));
		server.createContext("/session", ex -> {
			// String.valueOf turns a missing Cookie header into the text "null", which is what the
			// first expected entry checks.
			arrCookie.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			ex.getResponseHeaders().add("Set-Cookie", "S" + arrCookie.size() + "=v; Path=/");
			reply(ex, "ok".getBytes());
		});
		server.start();
		String strURL = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			UtilHttp http = new UtilHttp();
			assertEquals(4, http.download(strURL + "/page"));
			// Only the sign of saveToFile's result is checked: any negative value maps to -1 and
			// fails.
			assertEquals(0, http.saveToFile(_dir.resolve("page.txt").toString()) < 0 ? -1 : 0);
			// Index 2 is the third line, so the saved file must keep the page's line breaks.
			assertEquals("<p>two</p>", Files.readAllLines(_dir.resolve("page.txt")).get(2));
			assertEquals(4, http.getHTMLDirect(strURL + "/page"));
			// An unregistered path gets a 404 from the server, which getHTMLDirect is expected to
			// report as -2.
			assertEquals(-2, http.getHTMLDirect(strURL + "/none"));
			assertEquals(4, http.openDownload(strURL + "/page"));
			assertEquals(4, new UtilString().getHtmlPage(strURL + "/page", new ArrayList<String>()));
			UtilXML xml = new UtilXML();
			assertTrue(xml.loadXmlFromURL(strURL + "/page") >= 0);
			List<XMLNode> arrNodes = new ArrayList<XMLNode>();
			// Both p elements must be collected in document order, so index 1 holds "two".
			assertEquals(2, xml.findTags("p", arrNodes));
			assertEquals("two", arrNodes.get(1).getText());

			// Each request sends the cookie the previous answer set, with and without a kept session
			for (boolean bKeep : new boolean[] { false, true }) {
				// Cleared on each round so that the expected list again starts with "null".
				arrCookie.clear();
				UtilHttp httpSession = new UtilHttp();
				httpSession._bKeepSession = bKeep;
				for (int idx = 0; idx < 3; idx++)
					assertEquals(1, httpSession.download(strURL + "/session"));
				// In both modes, the first request carries no cookie and each later one carries
				// the cookie the previous answer set (S1, then S2).
				assertEquals(List.of("null", "S1=v", "S2=v"), arrCookie);
			}

			// The "sub" folder does not exist yet, so the download must create it; the result is
			// the byte count, 10000.
			String strFn = _dir.resolve("sub/bin.dat").toString();
			assertEquals(bufferBin.length, http.getSessionBinaryDownload(strURL + "/bin", strFn));
			assertArrayEquals(bufferBin, Files.readAllBytes(Path.of(strFn)));
			assertEquals(bufferBin.length, http.downloadTo(strURL + "/bin", _dir.resolve("bin2.dat").toString()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void sshCommandAndSftpBothWays() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// The port is fixed because the known_hosts line below names the host without a port,
		// which that format ties to port 22. The test therefore needs that port free and the right
		// to bind it.
		sshd.setPort(22);
		// Generates an RSA host key on first use and stores it in the temp folder; loadKeys later
		// reads the same pair so that its public half can be published.
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(_dir.resolve("hostkey.ser"));
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// Only tester/secret is accepted, so the call with the wrong password must return -1.
		sshd.setPasswordAuthenticator((usr, pwd, session) -> usr.equals("tester") && pwd.equals("secret"));
		// Exec requests run as local processes, so "echo hello" runs on this machine.
		sshd.setCommandFactory(new ProcessShellCommandFactory());
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.start();
		String strHome = System.getProperty("user.home");
		// A relative name with no folder part resolves against the working directory; finally
		// deletes it.
		File fnLocal = new File("sftp-local.txt");
		try {
			// The code checks the host key strictly against user.home/.ssh/known_hosts
			Files.createDirectories(_dir.resolve(".ssh"));
			// A known_hosts line is the host, a space, then the key type and encoded public key as
			// PublicKeyEntry writes them.
			Files.writeString(_dir.resolve(".ssh/known_hosts"), "127.0.0.1 "
					+ PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic()) + "\n");
			// Set only after known_hosts exists, and reset in finally because it affects the whole
			// JVM.
			System.setProperty("user.home", _dir.toString());
			UtilSSH ssh = new UtilSSH();
			assertEquals(0, ssh.execCmd("echo hello", "tester", "secret", "127.0.0.1"), ssh.getResponse());
			assertEquals(List.of("hello"), ssh.getExecList());
			assertEquals(-1, ssh.execCmd("echo x", "tester", "wrong", "127.0.0.1"));

			// Into a remote folder that exists, from and to a local file with no folder part
			Path dirRemote = Files.createDirectories(_dir.resolve("remote"));
			Files.writeString(fnLocal.toPath(), "payload\n");
			// The remote path is an absolute path on this machine, since the SFTP subsystem serves
			// the local file system.
			assertEquals(0, ssh.remoteCopyTo(dirRemote + "/up.txt", fnLocal.getPath(), "tester", "secret", "127.0.0.1"), ssh.getResponse());
			assertEquals("payload\n", Files.readString(dirRemote.resolve("up.txt")));
			Files.writeString(dirRemote.resolve("down.txt"), "back\n");
			// The download overwrites the same local file, so "back" replacing "payload" proves it
			// happened.
			assertEquals(0, ssh.remoteCopyFrom(dirRemote + "/down.txt", fnLocal.getPath(), "tester", "secret", "127.0.0.1"), ssh.getResponse());
			assertEquals("back\n", Files.readString(fnLocal.toPath()));
		} finally {
			System.setProperty("user.home", strHome);
			fnLocal.delete();
			sshd.stop();
		}
	}

	@Test
	void pingAndFtpUpload() throws Exception {
		// Loopback must answer; the .invalid top-level domain is reserved and never resolves, so
		// the second call must return false.
		assertTrue(UtilSSH.checkIPviaPing("127.0.0.1"));
		assertFalse(UtilSSH.checkIPviaPing("no-such-host.invalid"));

		Path dirFtp = Files.createDirectories(_dir.resolve("ftp/TF"));
		int nPort;
		// Binds and releases port 0 to borrow a free port number, which both FTP servers below
		// reuse.
		try (java.net.ServerSocket sock = new java.net.ServerSocket(0)) {
			nPort = sock.getLocalPort();
		}
		FtpStandIn ftp = new FtpStandIn(nPort, _dir.resolve("ftp").toString(), "upload@files.example", "FTP_PASSWORD_PLACEHOLDER");
		try {
			System.setProperty("pelvino.ftpHost", "127.0.0.1");
			System.setProperty("pelvino.ftpPort", String.valueOf(nPort));
			// CR LF, a lone LF, NUL and 0xFF together would expose any transfer mode that rewrites
			// line ends or drops bytes.
			byte[] arrBytes = {'u', 'p', '\r', '\n', 0, (byte) 0xFF, '\n'};	// kept byte for byte
			Path fn = Files.write(_dir.resolve("Trial.txt"), arrBytes);
			assertEquals(0, UtilSSH.fileUpload(fn.toString(), "TF"));
			File[] arrFiles = dirFtp.toFile().listFiles();
			assertEquals(1, arrFiles.length);
			// The stored name inserts eight digits, an underscore and six digits between "Trial_"
			// and ".txt".
			assertTrue(arrFiles[0].getName().matches("Trial_\\d{8}_\\d{6}\\.txt"), arrFiles[0].getName());
			assertArrayEquals(arrBytes, Files.readAllBytes(arrFiles[0].toPath()));
		} finally {
			ftp.stop();
		}

		// the same account without write rights: the server refuses the store
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(nPort);
		factory.addListener("default", listener.createListener());
		// No authorities are set on this user, so the login works but the store is refused, which
		// fileUpload must report as -4.
		BaseUser user = new BaseUser();
		user.setName("upload@files.example");
		user.setPassword("FTP_PASSWORD_PLACEHOLDER");
		user.setHomeDirectory(_dir.resolve("ftp").toString());
		UserManager userMgr = new PropertiesUserManagerFactory().createUserManager();
		userMgr.save(user);
		factory.setUserManager(userMgr);
		FtpServer server = factory.createServer();
		server.start();
		try {
			assertEquals(-4, UtilSSH.fileUpload(_dir.resolve("Trial.txt").toString(), "TF"));
			// Still one file: the refused upload left nothing behind.
			assertEquals(1, dirFtp.toFile().listFiles().length);
		} finally {
			server.stop();
		}
	}

	@Test
	void ipLocationNewYorkAndNtpTime() throws Exception {
		// One pipe-separated record: IP, country, city, state, zip and coordinates. The expected
		// result reorders them as country, city, zip, state, coordinates.
		Path fnLoc = Files.writeString(_dir.resolve("loc.txt"), "198.51.100.7|US|Boston|MA|02101|42.36,-71.06\n");
		InfoWebStandIn web = new InfoWebStandIn(0, fnLoc.toString());
		// Serves time offset by 3 * 3600 * 1000 = 10,800,000 ms on the standard NTP port, so the
		// fetched time should read three hours ahead of local time.
		NtpStandIn ntp = new NtpStandIn(123, 3 * 3600 * 1000L);
		// The location cache file is deleted before and after the lookup, so the answer must come
		// from the web server and not from a cached entry.
		File fnDB = new File(UtilHttp.LOC_FNDB);
		try {
			fnDB.delete();
			System.setProperty("pelvino.ipLocationURL", "http://127.0.0.1:" + web.getPort() + "/iplocation?ip=");
			assertEquals("US|Boston|02101|MA|42.36,-71.06", new UtilHttp().getIPLocation("198.51.100.7"));

			System.setProperty("pelvino.nyTimeURL", "http://127.0.0.1:" + web.getPort() + "/New_York");
			UtilDateTime dtNY = new UtilDateTime();
			assertEquals(0, dtNY.setNY());
			// A 60-second tolerance covers clock differences and the time the test takes to run.
			assertTrue(Duration.between(toLocal(dtNY), LocalDateTime.now(ZoneId.of("America/New_York"))).abs().getSeconds() < 60);

			UtilDateTime dtNTP = new UtilDateTime();
			assertEquals(0, dtNTP.getAtomicTime("127.0.0.1"), dtNTP.getResponse());
			assertTrue(Duration.between(toLocal(dtNTP), LocalDateTime.now().plusHours(3)).abs().getSeconds() < 60);
		} finally {
			fnDB.delete();
			ntp.close();
			web.stop();
		}
	}

	/**
	 * Builds a LocalDateTime from the yyyyMMdd integer plus seconds since midnight; a getTimeSec
	 * of 3600 gives 01:00 on that day.
	 */
	private static LocalDateTime toLocal(UtilDateTime dt) {
		return LocalDate.parse(String.valueOf(dt.getYYYYMMDD()), DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay().plusSeconds(dt.getTimeSec());
	}
}
