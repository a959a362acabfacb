package pelvino;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

// HTTP utilities  

public class UtilHttp {

	public static final String FILE_PROTOCOL = "file:";                // Local file access protocol
	public static final String LOC_FNDB = "IPDB.txt";                  // Location DB

	public static final String HEADER_COOKIE_ID = "Cookie";			// ID for the Request cookie
	public static final String HEADER_SETCOOKIE_ID = "Set-Cookie";	// ID for source set-cookie
	public static final String HEADER_FILESIZE = "Content-Length";	// Actual filesize before downloading

	public static final String HTML_COLOR_RED = "FF0000";			// Color to indicate invalid data
	public static final String HTML_COLOR_GREEN = "00FF00";			// Color to indicate valid data
	public static final String HTML_COLOR_DARKGREEN = "009900";		// Color to indicate auto added data
	public static final String HTML_COLOR_BLUE = "0000FF";
	public static final String HTML_SPACE = "&nbsp;";
	public static final String HTML_LF = "<br>";

	public static int CONN_TIMEOUT_SEC = 30;		  // Max time before connection timeout

	public final int BINARY_BUFFER_SIZE = 8192;       // Max chunk for FileDownload
	private static final int BUFFER_SIZE = 4096; 
	
	private URL _url = null;
	private int _connTimeOutSec = CONN_TIMEOUT_SEC;
	private HttpURLConnection _conn = null;
	private List<String> _arrLines= new ArrayList<String>();
	private List<String> _headerCookies = null;
	private Set<Map.Entry<String, List<String>>> _headerSet = null;
	private Set<Map.Entry<String, List<String>>> _sessionSet = null;
	private String _strResponse = "";
	public boolean _bKeepSession;
	private Map<String,String> _mapLoc = new HashMap<String,String>();  // IP to Country:City:Zip  cache


	/**
	 * Download Text format web page that uses Session management
	 * @param strURL ( includes all GET request params )
	 * @return # lines or negative error code
	 */
	public int download(String strURL){
		int ret = 0;
		_arrLines.clear();
		int maxKey,idxKey;
		int idxFound,maxFound;
		String strNext,strFound,strKey,strFound2;

		try	{
			_url = new URL(strURL);
			_conn = (HttpURLConnection)_url.openConnection();
			_conn.setConnectTimeout(_connTimeOutSec * 1000); 
			_conn.setRequestMethod("GET");

			// Add the input cookies as a request
			if ( _headerCookies != null ) {
				maxFound = _headerCookies.size();
				for (idxFound = 0; idxFound < maxFound; idxFound++ ) {
					strNext = _headerCookies.get(idxFound);
					String[] strArr = strNext.split(";", 2);
					strFound = strArr[0];  // get first param
					_conn.addRequestProperty(HEADER_COOKIE_ID, strFound);
				}
				
				// TEST
				Map<String, List<String>> mapHeaders = _conn.getHeaderFields();
				Set<Map.Entry<String,List<String>>> set3 = mapHeaders.entrySet();
				Map.Entry<String, List<String>> pair = new AbstractMap.SimpleEntry<String,List<String>>(HEADER_SETCOOKIE_ID,_headerCookies);
				List<String> setCookies = _conn.getHeaderFields().get(HEADER_SETCOOKIE_ID);
				if ( setCookies != null ) {
					maxKey = setCookies.size();
					for (idxKey = 0; idxKey < maxKey; idxKey++ ) {
						strKey = setCookies.get(idxKey);
						idxFound = _headerCookies.indexOf(strKey);
						if ( idxFound >= 0 ) {
							strFound2 = _headerCookies.get(idxFound);
						}
					}
				}

			}
			int httpState = _conn.getResponseCode();

			_conn.connect();

			// Each response's cookies replace the ones sent
	        Set<Map.Entry<String, List<String>>> headerSet = _conn.getHeaderFields().entrySet();
	        _sessionSet = new HashSet<Map.Entry<String, List<String>>>();
	        _sessionSet.addAll(headerSet);
	        for (Map.Entry<String, List<String>> header : _sessionSet) {
	            strKey = header.getKey();
	            if (strKey != null && strKey.equalsIgnoreCase("Set-Cookie")) {
	            	_headerCookies = header.getValue();
	            }
	        }

			// read the output from the server
	        InputStream inStream = _conn.getInputStream();
			InputStreamReader inReader = new InputStreamReader(inStream);
			BufferedReader bufReader = new BufferedReader(inReader); 
			String strLine;  

			while ( (strLine = bufReader.readLine()) != null)	{  
				_arrLines.add(strLine);  
			}  
			ret = _arrLines.size();
			_strResponse = "Downloaded " + ret + " Lines from: " + strURL;
			bufReader.close();  

		}	catch (Exception e) {
			_arrLines.add(e.toString());
			_arrLines.add(e.getMessage());
			_strResponse = e.toString();
			ret = -1;
		}
		if ( ! _bKeepSession ) closeSession();

		return ret;
	}


	/**
	 * Download Binary format web page that uses Session management
	 * @param strURL
	 * @param strFilenameOut
	 * @return filesize or negative error code
	 */
	public int getSessionBinaryDownload(String strURL, String strFilenameOut) {
		int ret = 0;
		UtilFile.makeDirectoryFromFile(strFilenameOut);
		File outFile = new File(strFilenameOut);
		if ( outFile.exists() ) {
			if ( UtilFile.deleteFile(strFilenameOut) < 0 ) {
				_strResponse = "getSessionBinaryDownload: Cannot remove old file: " + strFilenameOut;
				return -1;
			}
		}
		try{
			_url = new URL(strURL);
			_conn = (HttpURLConnection)_url.openConnection();
			_conn.setConnectTimeout(_connTimeOutSec * 1000); 
			_conn.setRequestMethod("GET");

			// Add the input cookies as a request (forward track)
			if ( _headerCookies != null ) {
				for (String strNext : _headerCookies ) {
					String[] strArr = strNext.split(";", 2);
					String strFound = strArr[0];  // get first param
					_conn.addRequestProperty(HEADER_COOKIE_ID, strFound);
				}
			}

			// Download a Binary File using URL Header Info & outstream
			int httpState = _conn.getResponseCode();
			_conn.connect();

			// Enumerate the headers looking for the file size
	        Set<Map.Entry<String, List<String>>> headerSet = _conn.getHeaderFields().entrySet();
	        _headerSet = new HashSet<Map.Entry<String, List<String>>>();
	        _headerSet.addAll(headerSet);

	        long fileSize = 0;

			for ( Map.Entry<String, List<String>> header : headerSet ) {
				String strKey = header.getKey();
				if ( strKey != null && strKey.equalsIgnoreCase(HEADER_FILESIZE) ) {
					fileSize = UtilMisc.getLongAlways(header.getValue().get(0));
				}
			} // next header

			try (InputStream inStream = _conn.getInputStream();
					BufferedInputStream inBuf = new BufferedInputStream(inStream);
					FileOutputStream outStream = new FileOutputStream(outFile)) {
				byte[] binaryBuffer = new byte[BINARY_BUFFER_SIZE];
				int bytesRead;
				int bytesWritten = 0;

				while( (bytesRead = inBuf.read(binaryBuffer))!= -1) {
				    outStream.write(binaryBuffer, 0, bytesRead);
				    bytesWritten += bytesRead;
				}
			}

			ret = (int) UtilFile.getFileSize(strFilenameOut);

		} catch (Exception e) {
			_strResponse = e.getMessage();
			System.out.println("Download Exception: " + _strResponse);
			ret = -1;
		}

		closeSession();

		return ret;
	}


	/**
	 * Super-simple Download Text format data from a URL that does NOT SESSION
	 * @param strURL
	 * @return count or negative for error
	 */
	public int getHTMLDirect(String strURL){
		int ret = 0;
		_arrLines.clear();

		try	{
			_url = new URL(strURL);
			_conn = (HttpURLConnection) _url.openConnection();
			_conn.setConnectTimeout(_connTimeOutSec * 1000); 
			_conn.setRequestMethod("GET");
			int httpState = _conn.getResponseCode();

			if ( httpState == 404 || httpState == 403 ) {
				closeSession();
				return -2; // file not found
			}

			_conn.connect();

			InputStream inStream = _conn.getInputStream();
			InputStreamReader inReader = new InputStreamReader(inStream);
			BufferedReader bufReader = new BufferedReader(inReader);
			String strLine;  

			while ( (strLine = bufReader.readLine()) != null)	{  
				_arrLines.add(strLine);  
			} 
			ret = _arrLines.size();
			bufReader.close();  

		}	catch (Exception e) {
			_arrLines.add(e.toString());
			ret = -1;
		}
		closeSession();

		return ret;
	}


	/**
	 * Test Binary Download
	 */
	private static void testBinaryDownload() {
		UtilHttp http = new UtilHttp();
		int retDownload =  http.getSessionBinaryDownload("http://www.acmetools.example/Blog/Molokini2.jpg",
				"C:/Database/Molokini2.jpg");
		System.out.println("Result=" +  retDownload + "\r\n" + http.showResult());
	}


	/**
	 * Test Text format download
	 */
	private static void testFileDownload() {
		UtilHttp http = new UtilHttp();
		int retDownload =  http.download("http://cfe.cboe.com/Publish/ScheduledTask/MktData/datahouse/CFE_Q16_VX.csv");
		System.out.println("Result=" +  retDownload + "\r\n" + http.showResult());
		if ( retDownload > 0 ) {
			http.saveToFile("C:/Database/ECS/CFE_Q16_VX.csv");
		}
		else {
			System.out.println("Error: " + http.getResponse());
		}
	}


	/**
	 * Test Text format download (2)
	 */
	private static void testFileDownload2() {
		UtilHttp http = new UtilHttp();
		int retDownload =  http.download("http://real-chart.finance.yahoo.com/table.csv?s=VXX&a=6&b=10&c=2016&d=7&e=10&f=2016&g=d&ignore=.csv");
		System.out.println("Result=" +  retDownload + "\r\n" + http.showResult());
		if ( retDownload > 0 ) {
			http.saveToFile("C:/Database/ECS/VXX.csv");
		}
		else {
			System.out.println("Error: " + http.getResponse());
		}
	}


	/**
	 * Test Yahoo Download for a Symbol
	 */
	private static void testYahooDownload() {
		UtilHttp http = new UtilHttp();
		int retDownload =  http.loadDailyYahoo("SPY",20150101);
		System.out.println("Result=" +  retDownload + "\r\n" + http.showResult());
		if ( retDownload > 0 ) {
			http.saveToFile("C:/Database/ECS/VXX.csv");
		}
		else {
			System.out.println("Error: " + http.getResponse());
		}
	}


	/**
	 * Allow child to use this routine to write file
	 * @param strFn
	 * @return result of the file write
	 */
	public int saveToFile(String strFn) {
		List<String> arrOut = new ArrayList<String>();
		for (String strLine : _arrLines ) { arrOut.add(strLine); }
		UtilFile util = new UtilFile();
		UtilFile.makeDirectoryFromFile(strFn);
		int ret = util.writeListToFile(arrOut, strFn);
		_strResponse = util.getResponse();
		return ret;
		
	}

	
	/**
	 * Test login and status pages of a local device
	 */
	private static void testStatusPage() {
		UtilHttp http = new UtilHttp();
		String strHostIP = "10.10.14.5";
		String strURL = "http://" + strHostIP + "/gf/login.xml?username=su";
		int ret = http.download(strURL);
		System.out.println("Result=" + ret + "\r\n" + http.showResult());
		strURL = "http://" + strHostIP + "/gf/status.htm";
		ret = http.download(strURL);
		System.out.println("Result=" + ret + "\r\n" + http.showResult());
	}


	public static void xmain(String[] args) {
		testYahooDownload();
	}



	/**
	 * Load all the results into a string list
	 * @return List of Strings
	 */
	public List<String> getResult() { return _arrLines; }

	
	/**
	 * Combine all Text Lines of Result into a single String
	 */
	public String showResult() {
		String ret = "";
		for (String strLine : _arrLines ) {
			ret += strLine;
			ret += "\r\n";
		}
		return ret;
	}

	
	/**
	 * Get last response string
	 * @return
	 */
	public String getResponse() { return _strResponse; }


	/**
	 * Close any open connections (Do not need to override)
	 * @return
	 */
	public int closeSession() {
		if ( _conn == null ) return 1;  // No Open Session Error
		_conn.disconnect();
		_conn = null;
		return 0;
	}


	/****** HTML Output Utility ********/
	/**
	 * Generate first line of Table
	 * @param width
	 * @param border negative values become 0
	 * @param strFont
	 * @return
	 */
	public static String htmlTableStart(int width, int border, String strFont) {
		if ( border < 0 ) border= 0;
		String strTab = "<table border=\"" + border +"\" cellpadding=\"2\"";
		if ( width > 0 ) {
			strTab += " width=\"" + width +"\"";
		}
		if ( strFont != null ) {
			strTab += " style=\"font-family: " + strFont + "\"";
		}
		strTab += ">" + "\r\n";
		return strTab;
	}


	/**
	 * Put last line of table out to HTML
	 * @return
	 */
	public static String htmlTableEnd() {
		return "</table>";
	}


	/**
	 * Add a line to the table
	 * @param arrCol
	 * @return
	 */
	public static String htmlTableAdd(List<String> arrCol ) {
		String strTab = "<tr>" + "\r\n";
		for (String strCol : arrCol ) {
			strTab += "  <td>" + strCol + "</td>" + "\r\n";
		}
		strTab += "</tr>" + "\r\n";
		return strTab;
	}
	


	/**
	 * Add a line to the table
	 * @param arrCol
	 * @return
	 */
	public static String htmlTableAdd(List<String> arrCol, boolean bBold, String strColor ) {
		String strTab = "<tr>";
		String str0 = "";
		String str1 = "";
		if ( bBold ) {
			str0 = "<b>";
			str1 = "</b>";
		}
		if ( strColor != null ) {
			str0 += "<font color=#" + strColor + ">";
			str1 += "</font>";
		}
		strTab += "\r\n";
		for (String strCol : arrCol ) {
			strTab += "  <td>" + str0 + strCol + str1 + "</td>" + "\r\n";
		}
		strTab += "</tr>" + "\r\n";
		return strTab;
	}


	/**
	 * Generate HTML required at the beginning of webpage
	 * @param strTitle
	 * @param strColor
	 * @param strFont
	 * @param fontSize
	 * @return
	 */
	public static List<String> htmlPageStart(String strTitle, String strColor,
			String strFont, int fontSize) {
		List<String> arrPage = new ArrayList<String>();
		arrPage.add("<HTML>");  // Opening tag
		arrPage.add("<HEAD>");
		arrPage.add("<TITLE>" + strTitle + "</TITLE>");
		arrPage.add("<base target=\"_blank\">"); // Open links in a new browser window
		arrPage.add("</HEAD>");
		if ( strColor != null ) arrPage.add("<BODY bgcolor=\"#" + strColor + "\">");
		arrPage.add("<font face=\"" + strFont + "\" size=\"" + fontSize + "\">");
		return arrPage;
	}


	/**
	 * Generate HTML required at the end of webpage
	 * @return
	 */
	public static List<String> htmlPageEnd() {
		List<String> arrPage = new ArrayList<String>();
		arrPage.add("</font>");
		arrPage.add("</BODY>");
		arrPage.add("</HTML>");
		return arrPage;
	}


	/**
	 * Generate HTML to start a new BookMark
	 * @param strBM
	 * @return
	 */
	public static String htmlBookmarkStart(String strBM) {
		return "<A NAME=\"" + strBM + "\">";
	}


	/**
	 * Generate HTML to close a BookMark
	 * @return
	 */
	public static String htmlBookmarkEnd() {
		return "</A>";
	}


	/**
	 * Generate HTML to move BookMark
	 * @param strBM
	 * @param strText
	 * @return
	 */
	public static String htmlBookmarkRef(String strBM, String strText) {
		return "<A HREF=\"#" + strBM + "\">" + strText + "</A>" + "\r\n";
	}


	/**
	 * Generate HTML to begin a Bold phrase
	 * @return
	 */
	public static String htmlBoldStart() {
		return "<B>";
	}

	/**
	 * Generate HTML to end a Bold phrase
	 * @return
	 */
	public static String htmlBoldEnd() {
		return "</B>";
	}
	/**
	 * Generate HTML to begin a Color phrase
	 * @return
	 */
	public static String htmlColorStart(String strColor) {
		return "<FONT Color=\"#" + strColor + "\">";
	}
	/**
	 * Generate HTML to end a Color phrase
	 * @return
	 */
	public static String htmlColorEnd() {
		return "</FONT>";
	}


	/**
	 * Generate HTML to begin a Color BOLD phrase
	 * @return
	 */
	public static String htmlBoldColorStart(String strColor) {
		return htmlBoldStart() + htmlColorStart(strColor);
	}

	/**
	 * Generate HTML to end a Color BOLD phrase
	 * @return
	 */
	public static String htmlBoldColorEnd() {
		return htmlColorEnd() +  htmlBoldEnd();
	}


	/**
	 * Search the input string for ' ' and replace with &nbsp;
	 * @param strText
	 * @return
	 */
	public static String htmlReplaceSpaces(String strText) {
		String strOut = "";
		char cNext;
		int maxCol = strText.length();
		for (int idxCol = 0; idxCol < maxCol; idxCol++ ) {
			cNext = strText.charAt(idxCol);
			if ( cNext == ' ' ) {
				strOut += HTML_SPACE;
			}
			else {
				strOut += cNext;
			}
		}
		return strOut;
	}


	/**
	 * Open up URL in the User's Default Browser by communicating with OS
	 * @param strURL
	 * @return 0 = Success, -1:Desktop unsupported -2:Missing URL -3:Browse unsupported -4:Browse failed
	 */
	public int openURLInBrowser(String strURL) {
		if(!Desktop.isDesktopSupported()){
            _strResponse = "Desktop is not supported";
            return -1;
        }
		
		if ( strURL == null || strURL.length() < 1 ) {
			_strResponse = "Missing URL";
            return -2;
		}
        
        Desktop desktop = Desktop.getDesktop();
         
        if(!desktop.isSupported(Desktop.Action.BROWSE)){
        	_strResponse = "Desktop doesn't support browser";
            return -3;
        }
        
		try {
			URI uri = new URI(strURL);
			desktop.browse(uri);
		}
		catch (Exception ex) {
			_strResponse = "BowserException: " + ex.getMessage();
			return -4;
		}

		return 0;
	}
	
	
	/**
	 * Open a file with the OS default application
	 * @param strFile
	 * @return 0 = Success, -1:Desktop unsupported -2:Missing File -4:Open failed
	 */
	public int openFile(String strFile) {
		if(!Desktop.isDesktopSupported()){
            _strResponse = "Desktop is not supported";
            return -1;
        }
		
		if ( strFile == null || strFile.length() < 1 ) {
			_strResponse = "Missing File";
            return -2;
		}
        
        Desktop desktop = Desktop.getDesktop();
 		try {
 			File file = new File(strFile);
 			desktop.open(file);
		}
		catch (Exception ex) {
			_strResponse = "FileOpenException: " + ex.getMessage();
			return -4;
		}

		return 0;
	}


	/**
	 * Build an HTML link
	 * @param strHtml link target
	 * @param strText link text
	 * @return
	 */
	public static String htmlAddLink(String strHtml, String strText) {
		return "<a href=\"" + strHtml + "\">" + strText + "</a>";
	}


	/**
	 * Formatted link appear on Web
	 * @return
	 */
	public static String htmlAddPssLink() {
		return htmlAddLink("http://www.acmetools.example", "Acme Tools") + UtilHttp.HTML_LF;
	}


	/***** Financial Download (DAILY) *****/
	
	/**
	 * Allow a download of any Symbol from Yahoo
	 * @param strSym
	 * @param startYYYYMMDD start date (0 or less for the last 2 years)
	 * @return # lines or negative error code
	 */
	public int loadDailyYahoo(String strSym, int startYYYYMMDD ) {
		String txtDT0 = "";
		String txtDT1 = "";
		String txtEx = "";
		
		UtilDateTime nDT0 = new UtilDateTime();
		UtilDateTime nDT1 = new UtilDateTime();
		nDT0.setTime(0);
		nDT1.setTime(0);
		if (startYYYYMMDD <= 0 ) {
			nDT0.shiftYear(-2);    // last 2 years
			startYYYYMMDD = nDT0.getYYYYMMDD();
		}
		nDT0.setDate(startYYYYMMDD);

		// Note that months are 0 based (Feb is 1)
		txtDT0 = String.format("&a=%02d&b=%02d&c=%02d", nDT0.getMonth()-1,nDT0.getDay(),nDT0.getYear());
		txtDT1 = String.format("&d=%02d&e=%02d&f=%02d", nDT1.getMonth()-1,nDT1.getDay(),nDT1.getYear());
		String txtURL = System.getProperty("pelvino.yahoo.dailyurl", "http://download.finance.yahoo.com/d/quotes.csv") + "?s=" 
						+ strSym + txtEx 
						+ txtDT0 + txtDT1 
						+ "&ignore=.csv";

		int ret = download(txtURL);
		return ret;
	}

	
	/**
	 * DOES NOT AUTHENTICATE
	 * Get the content of a URL extremely simply
	 * @param txtURL
	 * @return # lines or -1 if bad
	 */
	public int openURL(String txtURL) {
		int ret = -2;
		_arrLines.clear();

		try {
			URL url = new URL(txtURL);
			URLConnection conn = url.openConnection();

			// read the output from the server
			Scanner input = new Scanner(conn.getInputStream());

			while ( input.hasNext() ) {
				String strLine = input.nextLine();
				_arrLines.add(strLine);
			}

			ret = _arrLines.size();
			_strResponse = "Downloaded " + ret + " Lines from: " + txtURL;
			input.close();  
			return ret;
		}
		catch (Exception e) {
			_arrLines.add(e.toString());
			_arrLines.add(e.getMessage());
			_strResponse = e.toString();
			ret = -1;
		}
		return ret;
	}


	/**
	 * DOES NOT AUTHENTICATE
	 * Get the content of a URL extremely simply
	 * @param txtURL
	 * @return # lines or -1 if bad
	 */
	public int openDownload(String txtURL) {
		int ret = -2;
		_arrLines.clear();

		try {
			URL url = new URL(txtURL);
			URLConnection conn = url.openConnection();

			// read the output from the server
			Scanner input = new Scanner(conn.getInputStream());

			while ( input.hasNext() ) {
				String strLine = input.nextLine();
				_arrLines.add(strLine);
			}

			ret = _arrLines.size();
			_strResponse = "Downloaded " + ret + " Lines from: " + txtURL;
			input.close();  
			return ret;
		}
		catch (Exception e) {
			_arrLines.add(e.toString());
			_arrLines.add(e.getMessage());
			_strResponse = e.toString();
			ret = -1;
		}
		return ret;
	}


	/** 
	 * Download a file from a URL into a directory (only on a 301 response)
	 **/
	public int downloadFile2(String fileURL, String saveDir) {
		int ret = 0;
		try {
			URL url = new URL(fileURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			int responseCode = httpConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
				String fileName = "";
				String disposition = httpConn.getHeaderField("Content-Disposition");
				String contentType = httpConn.getContentType();
				int contentLength = httpConn.getContentLength();

				if ( disposition != null ) {
					// extracts file name from header field
					int index = disposition.indexOf("filename=");
					if (index > 0) {
						fileName = disposition.substring(index + 9).trim()
								.replaceAll("^\"|\"$", "");
					}
				} 
				else {
					// extracts file name from URL
					fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
							fileURL.length());
				}

				System.out.println("Content-Type = " + contentType);
				System.out.println("Content-Disposition = " + disposition);
				System.out.println("Content-Length = " + contentLength);
				System.out.println("fileName = " + fileName);

				String saveFilePath = saveDir + File.separator + fileName;
				File baseDir = new File(saveDir + File.separator).getCanonicalFile();
				File saveFile = new File(saveFilePath).getCanonicalFile();

				if ( saveFile.equals(baseDir) || !saveFile.toPath().startsWith(baseDir.toPath()) ) {
					System.out.println("File name is outside the save directory: " + fileName);
				}
				else {
					// opens input stream from the HTTP connection
					try (InputStream inputStream = httpConn.getInputStream();
							// opens an output stream to save into file
							FileOutputStream outputStream = new FileOutputStream(saveFile)) {

						int bytesRead = -1;
						byte[] buffer = new byte[BUFFER_SIZE];
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, bytesRead);
						}
					} finally {
						httpConn.disconnect();
					}

					System.out.println("File downloaded");
				}
			} else {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			httpConn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	

	/** 
	 * Web utility that does NOT handle SESSIONS
	 * Download a file from a URL - Best for Binary Files
	 **/
	public int downloadTo(String strURL, String strFn) {
		int ret = 0;
		try {
			URL url = new URL(strURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			int responseCode = httpConn.getResponseCode();

			// Always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_OK) {
				String fileName = "";
				String disposition = httpConn.getHeaderField("Content-Disposition");
				String contentType = httpConn.getContentType();
				int contentLength = httpConn.getContentLength();

				if ( disposition != null ) {
					// extracts file name from header field
					int index = disposition.indexOf("filename=");
					if (index > 0) {
						fileName = disposition.substring(index + 10,
								disposition.length() - 1);
					}
				} 
				else {
					// extracts file name from URL
					fileName = strURL.substring(strURL.lastIndexOf("/") + 1,
							strURL.length());
				}

				// opens input stream from the HTTP connection
				UtilFile.makeDirectoryFromFile(strFn);
				try (InputStream inputStream = httpConn.getInputStream();
						FileOutputStream outputStream = new FileOutputStream(strFn)) {

					int bytesRead = -1;
					byte[] buffer = new byte[BUFFER_SIZE];
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
						ret += bytesRead;
					}
				}
				_strResponse = "File downloaded to: " + strFn;
			} else {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			httpConn.disconnect();
		} catch (IOException ex) {
			ex.printStackTrace();
			_strResponse = ex.getMessage();
			ret = -1;
		}
		return ret;
	}
	

	/**
	 * Bypass SSL problems - Call this prior to accessing SSL website
	 */
	public void allowSSL() {
		UtilSSL.disableCertificateValidation();
	}
	

	/**
	 * Private method to load local DB of IP address to Location Data
	 * Format is a string with IP followed by '|' separated location fields
	 */
	private void loadLocDB() {
		UtilFile util = new UtilFile();
		int max = util.cacheTextFile(LOC_FNDB);
		for (int idx = 0; idx < max; idx++ ) {
			String strNext = util.getFileLine(idx);
			List<String> arrFile1 = new ArrayList<String>();
			int maxFile1 = UtilString.LoadFields(strNext, arrFile1, '|');
			if ( maxFile1 >= 3 ) {
				String strVal = strNext.substring(arrFile1.get(0).length()+1);
				addKey(arrFile1.get(0), strVal);
			}
		}
	}


	/**
	 * Insert location in the IP DB
	 * @param strKey
	 */
	private void addKey(String strKey, String strVal) {
		if ( !_mapLoc.containsKey(strKey) ) {
			_mapLoc.put(strKey,strVal);
		}
	}


	/**
	 * Look up location where the IP address is from & return info (or blank)
	 * @param strIP
	 * @return Country|City|Zip|State|Latitude/Longitude
	 */
	public String getIPLocation(String strIP) {
		loadLocDB();  // Cache IP location DB Locally
		if ( _mapLoc.containsKey(strIP) ) return _mapLoc.get(strIP);
		String strURL = System.getProperty("pelvino.ipLocationURL", "https://www.melissa.com/v2/lookups/iplocation/ip?ip=") + strIP;

		// Use a Web Service to do the Lookup and scrape result from HTML
		UtilXML xmlMain = new UtilXML();
		xmlMain.loadXmlFromURL(strURL);
		List<XMLNode> arrNodes = new ArrayList<XMLNode>();
		int maxTD = xmlMain.findTags("td", arrNodes);
		XMLNode node;
		String strTag = "";
		String strCity = "";
		String strState = "";
		String strZIP = "";
		String strLL = "";
		String strCountry = "";
		for (int idx = 0; idx < maxTD; idx++ ) {
			node = arrNodes.get(idx);
			strTag = node.getText().trim();
			if ( strTag.equalsIgnoreCase("Country") ) {
				node = arrNodes.get(idx+1);
				strCountry= node.getText().trim();
				idx++;
			}
			if ( strTag.equalsIgnoreCase("City") ) {
				node = arrNodes.get(idx+1);
				strCity = node.getText().trim();
				idx++;
			}
			if ( strTag.equalsIgnoreCase("State or Region") ) {
				node = arrNodes.get(idx+1);
				strState= node.getText().trim();
				idx++;
			}
			if ( strTag.startsWith("Latitude") ) {
				node = arrNodes.get(idx+1);
				strLL= node.getText().trim();
				idx++;
			}
			if ( strTag.equalsIgnoreCase("Postal Code") ) {
				node = arrNodes.get(idx+1);
				strZIP= node.getText().trim();
				idx++;
			}
		} // next node
		String strVal = strCountry+"|"+strCity+"|"+strZIP+"|"+strState+"|" + strLL;
		if ( strVal.length() > 10 ) {
			addKey(strIP,strVal);  // Update memory
			updDB(); // Flush to DB for next time
		}

		return strVal;
	}
	
	
	/**
	 * Write database of ip addresses and their locations
	 */
	private void updDB() {
		List<String> arrOut = new ArrayList<String>();
		for (String key : _mapLoc.keySet()) {
			arrOut.add(key + "|" + _mapLoc.get(key));
		}
		UtilFile util = new UtilFile();
		util.writeListToFile(arrOut, LOC_FNDB);
	}

}
