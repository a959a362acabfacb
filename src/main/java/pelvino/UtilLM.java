/*
 * Issues and checks time-limited licenses tied to a machine's IP and MAC. Each license is a
 * 1024-character text block read over HTTP and uploaded over FTP. imprint hides the start and
 * expiry dates, as base-23 Unix-time digits, at jittered positions inside a random base-62 buffer.
 * It then writes a header at index 923 that gives each hidden position as two base-62 digits,
 * followed by the mode and the machine code, and loadFromRawData walks that header to rebuild the
 * dates, mode, IP and MAC. LM is the client entry point: it reads the machine's block or, when
 * none exists, checks a reference block, imprints a trial and uploads it, while LMExp (gated by an
 * IP check) re-imprints an existing block as a license. Results are kept in instance fields, and
 * every public call leaves its message for getResponse.
 */
package pelvino;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * License Manager with FTP upload and HTTP download
 */
public class UtilLM {
	
	/**
	 * Blocks are read from HTTP_PSS + LM_DIR + product/IP/MAC.txt, and the machine name from the
	 * same path ending in _N.txt.
	 */
	public static final String HTTP_PSS  = "https://www.licensing.example/"; 
	public static final String LM_DIR  = "$1818/lm/";
	/**
	 * Reference block that LM reads when a machine has no block yet; its decoded start date must
	 * equal a fixed timestamp.
	 */
	public static final String LM_TEST  = LM_DIR + "lm.txt";
	private static final int DT_FMT = 9;
	private final int DATE_SHOW = 28;

	private final int BUF_SIZE = 1024;
	/**
	 * Size of the symbol set; every header digit and every filler character of _data is drawn from
	 * these 62 symbols.
	 */
	private static final int BYTE_VAR = 2 * 31; // base A..Za..z0..9
	/**
	 * Spacing between hidden slots, and also the bound of the random jitter added within each
	 * slot.
	 */
	private final int RND_MAX = 42;
	/**
	 * Start index of the header; hidden date characters must land below it.
	 */
	private final int BYTE_PTR0 = 923;
	private final int LM_BASE1 = 23;

	/**
	 * The 1024-character block, either built by imprint or filled from a downloaded text.
	 */
	private char _data[];
	private UtilDateTime _dt0;
	private UtilDateTime _dtExp;
	/**
	 * Current time, created once by loadNow and then reused.
	 */
	private UtilDateTime _dtNow;
	private String _strResponse = "";
	private int _nVerbose = 0;
	private String _strProd;
	private String _strCode;
	private String _strIP;
	private String _strMAC;
	private String _strName = "?";
	private int _nMode = 0;		// 0->trial, 1->license
	private boolean _bUseAtomic = true;
	/**
	 * When true, loadFromRawData also reads the mode and code after the dates; every assignment in
	 * this class sets it true.
	 */
	private boolean _bLoadCode = true;
	private FTPClient _ftp;
	/**
	 * Listing lines filled by initFTP in list mode and read back through getFile.
	 */
	private List<String> _arrLM = new ArrayList<String>();

	
	/**
	 * Builds a new block in _data and verifies it by decoding it again. If _dt0 was set by an
	 * earlier load, that start date is stored instead of dt0, while the expiry still counts from
	 * the passed date. Returns 0 on a matching round trip, -1 or -2 when a date does not decode,
	 * and -3 or -4 when a decoded date differs from the stored one.
	 */
	private int imprint(UtilDateTime dt0, int daysExp, int nMode, String strCode) {
		// Replaces any earlier block; every cell not written below stays random filler.
		initData();

		if (dt0 == null) {
			loadNow();
			dt0 = new UtilDateTime(_dtNow);
		}
		UtilDateTime dtExp = new UtilDateTime(dt0);
		// A zero or negative day count falls back to a 10-day span.
		if (daysExp <= 0) {
			daysExp = 10;
		}
		dtExp.shiftDate(daysExp);
		dtExp.setTime(235959);

		String strDTExp = convDate2Txt(dtExp);
		// Keeps the previously loaded start, so re-imprinting an existing block preserves its
		// original start date.
		if (_dt0 != null) {
			dt0 = new UtilDateTime(_dt0);
		}
		String strDT0 = convDate2Txt(dt0);
		
		int BYTE_PTR = BYTE_PTR0;
		/**
		 * Store date 0
		 */
		int maxDT = strDT0.length();
		// Lengths are stored as a letter offset from 'A'; the decoder subtracts 'A' to get them
		// back.
		_data[BYTE_PTR++] = (char) ('A' + maxDT);  // Max-A
		for (int idx = 0; idx < maxDT; idx ++) {
			int posOff = getOffset(idx);
			// Example: idx 2 gives offset 87; jitter 5 gives pos 92, written as n1=1 'B' and n2=30
			// 'e', and the date character goes to _data[92].
			int pos = posOff + UtilMisc.getNextRand(RND_MAX);	// Add random
			int n1 = pos / BYTE_VAR;
			int n2 = pos % BYTE_VAR;
			_data[BYTE_PTR++] = convNum2Char(n1);		// Enc@1
			_data[BYTE_PTR++] = convNum2Char(n2);		// Enc@2
			if (_nVerbose > 1)
				System.err.println("pos=" + pos + " N1=" + n1 + " N2=" + n2);
			char cNext = strDT0.charAt(idx);
			_data[pos] = cNext;	// Store
		}
		
		/**
		 * Store Expiration date
		 */
		maxDT = strDTExp.length();
		_data[BYTE_PTR++] = (char) ('A' + maxDT);  // Max-A
		for (int idx = 0; idx < maxDT; idx ++) {
			// Expiry slots start at offset 423 ((0+10)*42+3), past the last possible slot of a
			// 10-character start text (3+9*42+41 = 422).
			int posOff = getOffset(idx + 10);
			int pos = posOff + UtilMisc.getNextRand(RND_MAX);	// Add random
			int n1 = pos / BYTE_VAR;
			int n2 = pos % BYTE_VAR;
			_data[BYTE_PTR++] = convNum2Char(n1);		// Enc@1
			_data[BYTE_PTR++] = convNum2Char(n2);		// Enc@2
			if (_nVerbose > 1)
				System.err.println("pos=" + pos + " N1=" + n1 + " N2=" + n2);
			char cNext = strDTExp.charAt(idx);
			_data[pos] = cNext;	// Store, maybe override DT0
		}

		/**
		 * Mode
		 */
		int modeCalc = nMode;
		// Modes outside 0..3 are stored as trial.
		if (!UtilMisc.Range(modeCalc, 0, 3))
			modeCalc = 0;
		// Example: mode 1 becomes 10, jitter 6 makes 16, stored as 'Q'; the decoder divides by 10,
		// and the jitter, always under 10, drops out.
		modeCalc *= (BUF_SIZE/100);
		modeCalc += UtilMisc.getNextRand(8);		// [0...7]
		_data[BYTE_PTR++] = (char) ('A' + modeCalc);  // Max-B
		// Codes of six characters or fewer are not stored; 'A' means length 0, so the decoder
		// skips the code section.
		if (strCode == null || strCode.length() <= 6) {
			_data[BYTE_PTR++] = 'A';		// Max-C
		} else {
			int maxCode = strCode.length();
			_data[BYTE_PTR++] = (char) ('A' + maxCode);  // Max-C
			for (int idx = 0; idx < maxCode; idx ++) {
				_data[BYTE_PTR++] = strCode.charAt(idx);
			}
		}
		_bLoadCode = true;
		// Decodes the block just written, using the same header walk as a downloaded block.
		loadFromRawData(null);	// _data
		if (_dt0 == null) {
			_strResponse = "Missing DT0";
			return -1;	
		}
		if (_dtExp == null) {
			_strResponse = "Missing DTExp";
			return -2;	
		}
		// Compares against dt0, which at this point may be the previously loaded start rather than
		// the passed one.
		if (_dt0.compareDT(dt0, 6) != 0) {
			_strResponse = "DT0 Mismatch " + dt0.getTxt(DT_FMT) + " -> " + _dt0.getTxt(DT_FMT);
			return -3;	
		}
		if (_dtExp.compareDT(dtExp, 6) != 0) {
			_strResponse = "DTExp Mismatch " + dtExp.getTxt(DT_FMT) + " -> " + _dtExp.getTxt(DT_FMT);
			return -4;	
		}
		_strResponse = "Match: DTExp " + _dtExp.getTxt(DT_FMT) + " DT0=" + _dt0.getTxt(DT_FMT);
		return 0;
	}
	
	/**
	 * @param idx
	 * @return base position in _data for the idx-th encoded character
	 */
	private int getOffset(int idx) {
		// Slot idx spans idx*42+3 to idx*42+44 once jitter is added; for example, idx 0 covers
		// 3..44.
		int nIncr = idx * RND_MAX;
		nIncr += 3;
		return nIncr;
	}
	
	
	/**
	 * Sets _dt0 and _dtExp (each null when its text is not a valid time), then _nMode and, when a
	 * code is present, _strIP and _strMAC. Returns -1 only when there is no buffer, otherwise 0,
	 * so callers must still check the dates for null.
	 */
	private int loadFromRawData(char data[]) {
		if (data == null)
			data = _data;
		if (data == null)
			return -1;
		
		String strDT0 = "";
		int BYTE_PTR = BYTE_PTR0;
		int maxDT = _data[BYTE_PTR++] - 'A';
		for (int idx = 0; idx < maxDT; idx ++) {
			int n1 = convChar2Num(_data[BYTE_PTR ++]);
			int n2 = convChar2Num(_data[BYTE_PTR ++]);
			// Reverses imprint's split: 'B' and 'e' give 1*62+30 = 92.
			int pos = n1 * BYTE_VAR + n2;
			if (_nVerbose > 1)
				System.err.println("pos=" + pos + " N1=" + n1 + " N2=" + n2);
			strDT0 += _data[pos];
		}
		_dt0 = convTxt2Date(strDT0);

		/**
		 * Read Expiration
		 */
		String strDTExp = "";
		maxDT = _data[BYTE_PTR++] - 'A';
		for (int idx = 0; idx < maxDT; idx ++) {
			int n1 = convChar2Num(_data[BYTE_PTR ++]);
			int n2 = convChar2Num(_data[BYTE_PTR ++]);
			int pos = n1 * BYTE_VAR + n2;
			if (_nVerbose > 1)
				System.err.println("pos=" + pos + " N1=" + n1 + " N2=" + n2);
			strDTExp += _data[pos];
		}
		_dtExp = convTxt2Date(strDTExp);
		
		/**
		 * Read Mode, stored value / 10 (mode = 0..3)
		 */
		int nMode = 0;
		if (_bLoadCode) {
			nMode = _data[BYTE_PTR++] - 'A';
			// Integer division by 10 removes the 0..7 jitter that imprint added.
			nMode /= (BUF_SIZE/100);
			if (!UtilMisc.Range(nMode, 0, 3))
				nMode = 0;
			_nMode = nMode;
			int maxCode = _data[BYTE_PTR++] - 'A';
			if (maxCode > 0) {
		
				/**
				 * Dash separated IP & MAC
				 */
				String strIPRaw = "";
				String strMACRaw = "";
				boolean bIP = true;			// IP or MAC
				// Characters before the first '-' form the IP and the rest form the MAC; every
				// dash itself is skipped.
				for (int idx = 0; idx < maxCode; idx ++) {
					char cNext = _data[BYTE_PTR++];
					if (cNext == '-') {
						bIP = false;
						continue;
					}
					if (bIP) {
						strIPRaw += cNext;
					} else {
						strMACRaw += cNext;
					}
				}
				// Reverses makeCode: base-36 to hex, then the IP hex to dotted form.
				String strIPHex = UtilMisc.convNum(36, 16, strIPRaw);
				_strIP = UtilMisc.convIPFromHex(strIPHex);
				_strMAC = UtilMisc.convNum(36, 16, strMACRaw);
				return 0;
			}
		}

		
		return 0;
	}
	
	/**
	 * Encode the unix time of dt in base LM_BASE1
	 * @param dt
	 * @return
	 */
	private String convDate2Txt(UtilDateTime dt) {
		// Unix seconds are rendered in decimal and then rewritten in base LM_BASE1 by
		// UtilMisc.convNum.
		int nTime = dt.getUnixTime();
		String strTime1 = String.format("%d", nTime);
		String strTime2 = UtilMisc.convNum(10, LM_BASE1, strTime1);
		if (_nVerbose > 0)
			System.err.println("Time=" + nTime + " Str=" + strTime1 + "/" + strTime2);
		return strTime2;
	}


	private UtilDateTime convTxt2Date(String strDT) {
		// Reverses convDate2Txt: base-23 text back to decimal seconds.
		String strTime = UtilMisc.convNum(LM_BASE1, 10, strDT);
		int nTime = UtilMisc.getIntAlways(strTime);
		UtilDateTime dt1 = new UtilDateTime();
		dt1.setUnixTime(nTime);
		// A null here is reported by imprint as a missing date and by LM's trial path as a missing
		// reference.
		if (!dt1.isValid()) {
			System.err.println("Time=" + nTime + " Str=" + strTime + "/" + strDT);
			return null;
		}
		dt1.syncDate();
		if (_nVerbose > 0)
			System.err.println("Time=" + nTime + " Str=" + strTime + "/" + strDT);
		return dt1;
	}


	/**
	 * A..Z -> 0..25, a..z -> 26..51, 0..9 -> 52..61
	 * @param cNext
	 * @return
	 */
	private static int convChar2Num(char cNext) {
		if (UtilMisc.Range(cNext, 65, 90)) // A..Z
			return cNext - 65;
		if (UtilMisc.Range(cNext, 97, 122)) // a..z
			return cNext - 97 + 26;
		if (UtilMisc.Range(cNext, 48, 57)) // 0..9
			return cNext - 48 + 26*2;
		// Characters outside A..Z, a..z and 0..9 map to -1.
		System.err.println("convChar2Num: Invalid cNext=" + cNext);
		return -1;
	}
	
	/**
	 * 0..25 -> A..Z, 26..51 -> a..z, 52..61 -> 0..9
	 * @param nVal
	 * @return
	 */
	static char convNum2Char(int nVal) {
		if (UtilMisc.Range(nVal, 0, 25)) // A..Z
			return (char) ('A' + nVal);
		if (UtilMisc.Range(nVal, 26, 51)) // a..z
			return (char) ('a' + nVal - 26);
		if (UtilMisc.Range(nVal, 26*2, 61)) // 0..9
			return (char) ('0' + nVal - 26*2);
		// Values outside 0..61 map to '?'.
		System.err.println("convNum2Char: Invalid val=" + nVal);
		return '?';
	}


	/**
	 * Fill _data with random characters
	 */
	void initData() {
		// Filler uses the same symbols as the header, so the unused cells look like the stored
		// ones.
		_data = new char[BUF_SIZE];
		for (int idx = 0; idx < BUF_SIZE; idx ++) {
			int next = UtilMisc.getNextRand(BYTE_VAR);
			_data[idx] = convNum2Char(next);
		}
	}
	
	/**
	 * Round Robin
	 */
	void textConv() {
		// Round-trips each value 0..61 through both converters and prints only the values that
		// come back different.
		for (int idx = 0; idx<BYTE_VAR; idx ++) {
			char cNext = convNum2Char(idx);
			int nVal = convChar2Num(cNext);
			if (nVal != idx)
				System.err.println("Idx=" + idx + "/" + nVal);
		}
	}

	
	/**
	 * Repeats imprint on one instance with the local clock. After the first run, _dt0 and _dtNow
	 * stay set, so later runs store that first start date. Exits with status 1 when done.
	 */
	private static void testInit() {
		UtilLM lic = new UtilLM();
		lic.setAtomic(false);
		int maxTest = 100000;
		for (int idxTry = 0; idxTry < maxTest; idxTry ++) {
			int ret = lic.imprint(null, 10, 0, null);
			if (ret >= 0) {
				System.out.println(lic.getResponse() + " Try " + (idxTry + 1));
			} else {
				System.err.println("Error: " + lic.getResponse());
			}
		}
		System.err.println("Completed " + maxTest + " Tests");
		System.exit(1);
	}

	
	/**
	 * 
	 * @param bOnOff -- if false the atomic time is never requested. 
	 */
	public void setAtomic(boolean bOnOff) {
		_bUseAtomic = bOnOff;
	}
	
	
	private static void testTF() {
		UtilLM lic = new UtilLM();
		lic.setAtomic(false);
		int ret = lic.LM_TF("Title");
		System.err.println(lic.getResponse());
		if (ret < 0) {
			UtilGUI.showMessage(lic.getResponse(), "License Manager", 1);
			System.exit(18);
		}
	}
	
	/**
	 * TF
	 * @return
	 */
	public int LM_TF(String strTitle) {
		// Product "TF" with a 14-day trial; a negative result shows a dialog and exits with status
		// 18, so any return is 0 or 1.
		int ret = LM("TF", 14);
		if (ret < 0) {
			UtilGUI.showMessage(getResponse(), strTitle, 1);
			System.exit(18);
		}
		return ret;
	}

	/**
	 * Save _data to strFn
	 * @return
	 */
	private int save2File(String strFn) {
		// Writes the whole buffer as a single string; returns writeStringToFile's result.
		String strLM = UtilString.convertCharArrayToString(_data);
		new UtilFile();
		return UtilFile.writeStringToFile(strLM, strFn, false);
	}

	
	/**
	 * Depth-first walk that adds one "path<TAB>size<TAB>timestamp" line per file. Returns -1 only
	 * when this level's listing throws; callers ignore failures in subdirectories, and level is
	 * only passed along.
	 */
	static int listDirectory(FTPClient ftpClient, String parentDir, 
            String currentDir, int level, List<String> arrFiles) {
		String dirToList = parentDir;
		if (!currentDir.equals("")) {
			dirToList += "/" + currentDir;
		}
		
		try {
			FTPFile[] subFiles = ftpClient.listFiles(dirToList);
			
			if (subFiles != null && subFiles.length > 0) {
				for (FTPFile aFile : subFiles) {
					String currentFileName = aFile.getName();
					if (currentFileName.equals(".") || currentFileName.equals("..")) {
						// skip parent directory and the directory itself
						continue;
					}
					if (aFile.isDirectory()) {
						listDirectory(ftpClient, dirToList, currentFileName, level + 1, arrFiles);
					} else {
						long nSize = aFile.getSize();
						Calendar cal = aFile.getTimestamp();
						UtilDateTime dt = new UtilDateTime();
						dt.setFromDate(cal);
						arrFiles.add(dirToList + "/" + currentFileName + "\t" + nSize + "\t" + dt.getTxt(DT_FMT));
					}
				}
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	
	/**
	 * Upload strFn to /strProd/strDir, then delete strFn.
	 * If strDir is null, list the files of strProd into _arrLM.
	 * @param strProd
	 * @param strDir
	 * @param strFn
	 * @return
	 */
	public int initFTP(String strProd, String strDir, String strFn) {
		_strProd = strProd;
		boolean ret = false;
		try {
			if (_ftp == null)
				_ftp = new FTPClient();

			String strHost = "";
			strHost += "2"; strHost += "0"; strHost += "3"; strHost += "."; strHost += "0"; strHost += "."; strHost += "1"; strHost += "1"; strHost += "3"; strHost += "."; strHost += "8"; strHost += "3"; 
			String strUsr = "";
			strUsr += "u"; strUsr += "s"; strUsr += "e"; strUsr += "r"; 
			strUsr = "lm@licensing.example";
			String strPwd = "";
			strPwd += "P"; strPwd += "W"; strPwd += "D"; 
			strPwd = "<FTP_PASSWORD>";
	
			// A failed login returns -2, the same code as a failed directory creation further on.
			_ftp.connect(strHost);
			if (!_ftp.login(strUsr, strPwd)) {
				_ftp.logout();
				return -2;
			}
			int reply = _ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				_ftp.disconnect();
				return -3;
			}
	
			// enter (local) passive mode
			_ftp.enterLocalPassiveMode();
			
			ret = _ftp.changeWorkingDirectory(_strProd);
			
			// List mode: fills _arrLM from the product directory and returns how many entries it
			// holds.
			if (strDir == null) {	// List
				_arrLM.clear();
				listDirectory(_ftp, ".", "", 0, _arrLM);
				return _arrLM.size();
			}

			String strDirIP = "/" + _strProd + "/" + strDir;
			// Creates the per-IP directory when it is missing and changes into it again; -2 if
			// that still fails.
			if (!_ftp.changeWorkingDirectory(strDirIP)) {
				ret = _ftp.makeDirectory(strDir);
				if (!_ftp.changeWorkingDirectory(strDirIP))
					return -2;
			}
			InputStream input = new FileInputStream(strFn);
			String strName = UtilFile.extractFileNameAndExtension(strFn);
			// Stored under the file's base name inside /product/IP.
			_ftp.storeFile(strName, input);
			input.close();
	 
			// log out and disconnect from the server
			_ftp.logout();
			_ftp.disconnect();
			// The local file is removed only after a successful upload; any exception returns -1
			// before this point.
			UtilFile.deleteFile(strFn);
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	
	/**
	 * 
	 * @param strProd
	 * @param strIP
	 * @param strMAC
	 * @return -1 (missing IP), -2 (missing MAC), -3 (not found), -4 (corrupted data), -5 (expired), 0 otherwise
	 */
	public int getLM(String strProd, String strIP, String strMAC) {
		// Always uses the local clock, not atomic time.
		setAtomic(false);
		_strProd = strProd;
		if (strIP == null) {
			_strResponse = "Missing IP!";	
			return -1;
		}
		
		if (strMAC == null) {
			_strResponse = "Missing MAC!";	
			return -2;
		}
		
		makeCode(strIP, strMAC);
		String strURL = HTTP_PSS + LM_DIR + strProd + "/" + strIP + "/" + strMAC + ".txt";
		
		UtilHttp http1 = new UtilHttp();
		int ret = http1.download(strURL);
		if (ret < 1) {
			_strResponse = "Not found: " + http1.getResponse();
			return -3;	
		}
		String strMsg = (String) http1.getResult().get(0);
		_data = UtilString.convertStringToCharArray(strMsg);
		if (loadFromRawData(_data) < 0) {
			_strResponse = "Corrupted data!";
			return -4;
		}
		
		loadNow();
		String strMode = GetModeTxt();
		// A positive comparison means now is past the expiry.
		if (_dtNow.compareDT(_dtExp) > 0) {
			_strResponse = strMode + " expired on " + _dtExp.getTxt(DATE_SHOW);
			return -5;
		}
		_strResponse = strMode + " until " + _dtExp.getTxt(DATE_SHOW);

		// The name file is optional; when it is absent, _strName keeps its previous value ("?" on
		// a new instance).
		strURL = HTTP_PSS + LM_DIR + strProd + "/" + strIP + "/" + strMAC + "_N.txt";
		UtilHttp http2 = new UtilHttp();
		ret = http2.download(strURL);
		if (ret > 0) {
			_strName = (String) http2.getResult().get(0);
		}
		_strIP = strIP;
		_strMAC = strMAC;

		return 0;
	}
	
	
	public String getName() {
		return _strName;
	}


	/**
	 * Main call
	 * @param daysExp
	 * @return :
	 *  1: Existing license valid till DTExp
	 *  0: New trial created till DTExp
	 * -1: Missing internet access / no internet connection
	 * -2: Missing reference data
	 * -3: Corrupted reference data
	 * -4: Corrupted data
	 * -5: Expired
	 */
	private int LM(String strProd, int daysExp) {
		_strProd = strProd;
		String strIP = UtilMisc.getIP();
		String strMAC = UtilMisc.getMAC();
		// Only a missing IP is rejected; the MAC is used as returned.
		if (strIP == null) {
			_strResponse = "Missing internet access!";	
			return -1;
		}
		
		makeCode(strIP, strMAC);
		String strURL = HTTP_PSS + LM_DIR + strProd + "/" + strIP + "/" + strMAC + ".txt";
		
		UtilHttp http1 = new UtilHttp();
		int ret = http1.download(strURL);
		// No block for this machine, so a new trial is created from the reference block.
		if (ret < 1) {
			strURL = HTTP_PSS + LM_TEST;
			UtilHttp http2 = new UtilHttp();
			ret = http2.download(strURL);
			if (ret < 0) {
				_strResponse = "No internet connection!";
				return -1;
			}
			String strData = (String) http2.getResult().get(0);
			_data = UtilString.convertStringToCharArray(strData);
			// The reference must decode and yield an expiry.
			if (loadFromRawData(_data) < 0 || _dtExp == null) {
				_strResponse = "Missing reference connection!";	
				return -2;	
			}
			// A start date other than the fixed timestamp means the reference block does not
			// decode as expected.
			if (_dt0.getDT() != 20190415225225L) {		// Could not decode DT0
				_strResponse = "Corrupted reference data!";
				return -3;	
			}
			// _dtNow is usually still null here, so imprint takes the current time; _dt0 now holds
			// the reference start, which imprint stores as the trial's start. Mode 0 marks a
			// trial.
			ret = imprint(_dtNow, daysExp, 0, _strCode);
			/**
			 * Save to file and upload
			 */
			String strFn = strMAC + ".txt";
			save2File(strFn);
			// Upload and name results are not checked; the trial is reported as created either
			// way.
			initFTP(_strProd, strIP, strFn);
			UtilFile.deleteFile(strFn);
			LM_Name();
			String strMode = GetModeTxt();
			_strResponse = strMode + " until " + _dtExp.getTxt(DATE_SHOW);
			return 0;
		}
		// Existing block: refresh the name, then decode and check expiry.
		LM_Name();		// Get name only
		String strMsg = (String) http1.getResult().get(0);
		_data = UtilString.convertStringToCharArray(strMsg);
		if (loadFromRawData(_data) < 0) {
			_strResponse = "Corrupted data!";
			return -4;
		}
		
		/**
		 * Compare DTNow
		 */
		loadNow();
		_strResponse = getLicStatus();
		String strMode = GetModeTxt();
		if (_dtNow.compareDT(_dtExp) > 0) {
			_strResponse = strMode + " expired on " + _dtExp.getTxt(DATE_SHOW);
			return -5;
		}
		_strResponse = strMode + " until " + _dtExp.getTxt(DATE_SHOW);
		return 1;
	}

	
	/**
	 * Needs _dtNow and _dtExp, which are set by a prior load in LM, getLM or LMExp.
	 */
	public String getLicStatus() {
		String strMode = GetModeTxt();
		if (_dtNow.compareDT(_dtExp) > 0) {
			return strMode + " expired on " + _dtExp.getTxt(DATE_SHOW);
		}
		return strMode + " until " + _dtExp.getTxt(DATE_SHOW);
	}


	/**
	 * Returns 1 after uploading the computer name as a new _N.txt file, 0 after reading an
	 * existing one, and -1 without an IP.
	 */
	private int LM_Name() {
		String strName = UtilMisc.getComputerName();
		String strIP = UtilMisc.getIP();
		String strMAC = UtilMisc.getMAC();
		if (strIP == null) {
			_strResponse = "Missing internet access!";	
			return -1;
		}
		
		String strURL = HTTP_PSS + LM_DIR + _strProd + "/" + strIP + "/" + strMAC + "_N.txt";
		
		UtilHttp http1 = new UtilHttp();
		int ret = http1.download(strURL);
		if (ret < 1) {
			/**
			 * Save computer name to file and upload
			 */
			String strFn = strMAC + "_N.txt";
			new UtilFile();
			UtilFile.writeStringToFile(strName, strFn, false);
			initFTP(_strProd, strIP, strFn);
			UtilFile.deleteFile(strFn);
			_strName = strName;
			return 1;
		}
		_strName = (String) http1.getResult().get(0);
		return 0;
	}


	/**
	 * 0->trial, 1->license
	 * @return
	 */
	private String GetModeTxt() {
		String strMode = "Trial";
		if (_nMode > 0)
			strMode = "License";
		return strMode;
	}


	/**
	 * Get Hex and convert to Base36
	 * @param strIP
	 * @param strMAC
	 * @return
	 */
	private String makeCode(String strIP, String strMAC) {
		// Produces "<IP base36>-<MAC base36>", which loadFromRawData and LMExp split at the dash.
		String strIPHex = UtilMisc.convIPHex(strIP);
		String strIPNew = UtilMisc.convNum(16, 36, strIPHex);
		String strMACNew = UtilMisc.convNum(16, 36, strMAC);
		_strCode = strIPNew + "-" + strMACNew;
		return _strCode;
	}
	
	
	private void loadNow() {
		// The time is read only once per instance, so later calls reuse the first value.
		if (_dtNow == null) {
			_dtNow = new UtilDateTime();
			if (_bUseAtomic)		// getAtomicTime will overwrite if bOnOff is true
				_dtNow.getAtomicTime(null);
		}
	}

	
	public static void xmain(String[] args) {
		cmdExp(args);
	}
	
	
	/**
	 * Command line: {Prod} {Code} [{Expiry}]
	 * @param args
	 */
	private static void cmdExp(String[] args) {
		// Expects product, code and an optional expiry; with fewer than two arguments it exits
		// with status 1.
		if (args.length < 2) {
			System.exit(1);
		}

		String strProd = args[0].trim().toUpperCase();
		String strCode = args[1].trim().toUpperCase();
		String strExp = "";
		if (args.length > 2)
			strExp = args[2].trim().toUpperCase();
		UtilLM lic = new UtilLM();			// PC state
		lic.setAtomic(false);
		lic.LMExp(strProd, strCode, strExp);
		System.out.println(lic.getResponse());
		System.exit(0);
	}
	

	/**
	 * Check whether this machine's IP is one of the admin IPs
	 * @return
	 */
	public static boolean isMadhur() {
		// Compares the hex form of the local IP with two fixed values.
		String strIPHereHex = UtilMisc.convIPHex(UtilMisc.getIP());
		if (strIPHereHex.equalsIgnoreCase("CB007101"))
			return true;
		if (strIPHereHex.equalsIgnoreCase("CB007102"))
			return true;
		return false;
	}
	

	/**
	 * Show or extend a license.
	 * strCode: {IP}-{MAC}, strExpNew: yyyymmdd or +days
	 * @param strProd, strCode, strExpNew
	 * @return :
	 *  0: License extended
	 *  1: License shown only
	 */
	public int LMExp(String strProd, String strCode, String strExpNew) {
		if (!isMadhur()) {
			_strResponse = "Non Dana " + UtilMisc.getIP();
			return -1;
		}
		List<String> arrCSV = new ArrayList<String>();
		// With no code given, uses the IP and MAC from an earlier load.
		if (strCode == null)
			strCode = _strIP + "-" + _strMAC;
		// The code must split into exactly two dash-separated fields.
		if (UtilString.LoadFields(strCode, arrCSV, '-') != 2) {
			_strResponse = "Missing fields {Prod} {Code} {+days}";
			return -1;
		}
		
		String strIP = arrCSV.get(0);
		// A field shorter than 10 characters is taken as base 36 and converted to a dotted IP;
		// longer fields are used as given.
		if (strIP.length() < 10) {
			String strIPHex = UtilMisc.convNum(36, 16, arrCSV.get(0));
			strIP = UtilMisc.convIPFromHex(strIPHex);
		}
		
		String strMAC = arrCSV.get(1);
		// Likewise, a MAC field under 12 characters is converted from base 36 to hex.
		if (strMAC.length() < 12) {
			strMAC = UtilMisc.convNum(36, 16, arrCSV.get(1));
		}
		
		String strURL = HTTP_PSS + LM_DIR + strProd + "/" + strIP + "/" + strMAC + ".txt";
		
		UtilHttp http1 = new UtilHttp();
		int ret = http1.download(strURL);
		if (ret < 1) {
			_strResponse = "Missing Entry in " + http1.getResponse();
			return -2;
		}
		String strMsg = (String) http1.getResult().get(0);
		_data = UtilString.convertStringToCharArray(strMsg);
		if (loadFromRawData(_data) < 0) {
			_strResponse = "Corrupted data!";
			return -3;
		}
		
		loadNow();
		// Values of two or more characters extend the license; anything shorter only shows the
		// current entry.
		if (strExpNew != null && strExpNew.length() >= 2) {
			UtilDateTime dtExpNew = new UtilDateTime(_dtNow);
			int daysExp = 10;
			// Example: "+30" sets 30 days, and imprint then expires the license at 23:59:59 thirty
			// days from now.
			if (strExpNew.charAt(0) == '+') {
				daysExp = UtilMisc.getIntAlways(strExpNew.substring(1));
			} else {
				dtExpNew.setDT(strExpNew);
				dtExpNew.setTime(235959);
				if (dtExpNew.getYear() > 2037)		// getUnixTime overflow
					dtExpNew.setYear(2037);
				// A date string is turned into a day count from now, because imprint takes days
				// rather than a date.
				daysExp = (int) _dtNow.getDiffDays(dtExpNew);
			}
			// Mode 1 marks a full license; the start date loaded above is stored again.
			ret = imprint(_dtNow, daysExp, 1, strCode);
			/**
			 * Save to file and upload
			 */
			String strFn = strMAC + ".txt";
			save2File(strFn);
			// Uploads over the same /product/IP/MAC.txt path the block was read from.
			initFTP(strProd, strIP, strFn);
			UtilFile.deleteFile(strFn);
			_strResponse = "Licensed Code: " + strCode + " Until= " + _dtExp.getTxt(DT_FMT) + 
					" Start=" + getDT0Txt() + " IP=" + strIP + " MAC=" + strMAC;
			return 0;
		}

		_strResponse = "Code: " + strCode + " Exp= " + _dtExp.getTxt(DT_FMT) + 
				" Start=" + getDT0Txt() + " IP=" + strIP + " MAC=" + strMAC;
		return 1;
	}
	
	
	public String getDT0Txt() {
		// Returns "?" when no start date is loaded, whereas getDT0 returns an empty string.
		if (_dt0 != null)
			return _dt0.getTxt(DT_FMT);
		return "?";
	}

	
	public String getResponse() {
		return _strResponse;
	}


	public String getCode() {
		return _strCode;
	}


	public int getList(String strProd) {
		// Returns initFTP's negative code on failure, otherwise the number of listed files.
		int ret = initFTP(strProd, null, null);
		if (ret < 0)
			return ret;
		return _arrLM.size();
	}


	public String getFile(int idx) {
		// Indices outside the list give null.
		if (idx >= 0 && idx < _arrLM.size()) {
			return _arrLM.get(idx);
		}
		return null;
	}


	public String getDT0() {
		if (_dt0 == null) {
			return "";
		}
		return _dt0.getTxt(DT_FMT);
	}
}
