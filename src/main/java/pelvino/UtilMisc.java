package pelvino;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Small helpers shared by all classes: tolerant number parsing, ranges and rounding, list and
 * byte helpers, random numbers, OS and network facts, the clipboard and sleeping.
 * An instance runs OS commands, measures elapsed time and keeps a running average.
 */
public class UtilMisc {

	public static final int OS_UNKNOWN = 0;
	public static final int OS_LINUX = 1;
	public static final int OS_WINDOWS = 2;
	public static final int OS_MAC = 3;

	/**
	 * Marks a list value that was never set, see BMBar
	 */
	public static final double VAL_UNSET = 1E09;

	private static final Random _rnd = new Random();

	/**
	 * TRUE = execCmd waits for the process and returns its exit code
	 */
	public boolean _bExeWait = true;
	private String _strResponse = "";
	private long _timeStart = 0;
	private long _timeEnd = 0;
	private double _avgSum = 0;
	private long _avgCnt = 0;

	public UtilMisc() {
	}

	public String getResponse() {
		return _strResponse;
	}

	/**
	 * Runs an OS command line; double quotes group an argument with blanks.
	 * Returns the exit code when waiting (_bExeWait), 0 once started otherwise, negative on error.
	 */
	public int execCmd(String strCmd) {
		int nRet;

		_strResponse = "";
		List<String> arrArg = splitCmd(strCmd);
		if (arrArg.size() == 0) {
			_strResponse = "execCmd: Missing Command";
			return (-1);
		}
		try {
			ProcessBuilder pb = new ProcessBuilder(arrArg);
			pb.redirectErrorStream(true);
			if (_bExeWait) {
				Process proc = pb.start();
				try (InputStream is = proc.getInputStream()) {
					_strResponse = new String(is.readAllBytes()).trim();
				}
				nRet = proc.waitFor();
			} else {
				pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
				pb.start();
				_strResponse = "Started: " + strCmd;
				nRet = 0;
			}
		} catch (Exception e) {
			_strResponse = "execCmd: Error: " + e.getMessage();
			nRet = -2;
		}
		return nRet;
	} //...execCmd

	private static List<String> splitCmd(String strCmd) {
		List<String> arrArg = new ArrayList<String>();
		if (strCmd == null)
			return arrArg;
		StringBuilder sb = new StringBuilder();
		boolean bQuote = false, bArg = false;
		for (char c : strCmd.toCharArray()) {
			if (c == '"') {
				bQuote = !bQuote;
				bArg = true;
			} else if (Character.isWhitespace(c) && !bQuote) {
				if (bArg)
					arrArg.add(sb.toString());
				sb.setLength(0);
				bArg = false;
			} else {
				sb.append(c);
				bArg = true;
			}
		}
		if (bArg)
			arrArg.add(sb.toString());
		return arrArg;
	} //...splitCmd

	public void startTimer() {
		_timeStart = System.nanoTime();
		_timeEnd = _timeStart;
	}

	/**
	 * Stops the timer; the response tells the count per second, e.g. "6 Permutations in 0.512 Secs (11.72/Sec)"
	 */
	public void endTimer(int nCount, String strUnit) {
		_timeEnd = System.nanoTime();
		double fSecs = getDurSec();
		double fSpeed = (fSecs > 0) ? nCount / fSecs : 0;
		_strResponse = nCount + " " + strUnit + " in " + getDurTxt() + " (" + String.format("%.2f", fSpeed) + "/Sec)";
	}

	public double getDurSec() {
		return (_timeEnd - _timeStart) / 1e9;
	}

	public String getDurTxt() {
		return String.format("%.3f Secs", getDurSec());
	}

	public double addAvg(double fVal) {
		_avgSum += fVal;
		_avgCnt++;
		return getAvgVal();
	}

	public double getAvgVal() {
		return (_avgCnt == 0) ? 0 : _avgSum / _avgCnt;
	}

	// ---------------------------------------------------------------- Parsing numbers

	/**
	 * Sign and leading decimal digits of the trimmed text ("3.xml" gives 3, "0930" gives 930);
	 * 0 for null, empty, non-numeric text or overflow.
	 */
	public static long getLongAlways(String strVal) {
		if (strVal == null)
			return 0;
		String str = strVal.trim();
		int idx = 0;
		boolean bNeg = false;
		if (idx < str.length() && (str.charAt(idx) == '-' || str.charAt(idx) == '+')) {
			bNeg = str.charAt(idx) == '-';
			idx++;
		}
		int idx0 = idx;
		while (idx < str.length() && str.charAt(idx) >= '0' && str.charAt(idx) <= '9')
			idx++;
		if (idx == idx0)
			return 0;
		try {
			long val = Long.parseLong(str.substring(idx0, idx));
			return bNeg ? -val : val;
		} catch (NumberFormatException e) {
			return 0;
		}
	} //...getLongAlways

	public static int getIntAlways(String strVal) {
		long val = getLongAlways(strVal);
		if (val > Integer.MAX_VALUE || val < Integer.MIN_VALUE)
			return 0;
		return (int) val;
	}

	/**
	 * 0.0 for null, empty or unparseable text
	 */
	public static double getDoubleAlways(String strVal) {
		if (strVal == null)
			return 0;
		try {
			return Double.parseDouble(strVal.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Integer of the 1-based field nField: ("I/5",'/',2) gives 5
	 */
	public static int getIntFromField(String strVal, char cSep, int nField) {
		return getIntAlways(UtilString.getDelimitedFieldAlways(strVal, cSep, nField));
	}

	public static int getIntFromHexText(String strHex) {
		try {
			return Integer.parseInt(strHex.trim(), 16);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Pairs of hex digits to bytes, stops at the first pair that is not hex ("0aff\"" gives 0a ff)
	 */
	public static byte[] getBytesFromHexText(String strHex) {
		if (strHex == null)
			return null;
		int max = strHex.length() / 2;
		byte[] buffer = new byte[max];
		int cnt = 0;
		for (; cnt < max; cnt++) {
			int nHi = Character.digit(strHex.charAt(cnt * 2), 16);
			int nLo = Character.digit(strHex.charAt(cnt * 2 + 1), 16);
			if (nHi < 0 || nLo < 0)
				break;
			buffer[cnt] = (byte) (nHi * 16 + nLo);
		}
		if (cnt < max) {
			byte[] bufferShort = new byte[cnt];
			System.arraycopy(buffer, 0, bufferShort, 0, cnt);
			return bufferShort;
		}
		return buffer;
	} //...getBytesFromHexText

	/**
	 * Adds the integer of each field to arr, returns the number added
	 */
	public static int loadIntegerArray(String strVal, String strSep, List<Integer> arr) {
		if (strVal == null || strVal.trim().length() == 0)
			return 0;
		int cnt = 0;
		for (String strField : strVal.split(java.util.regex.Pattern.quote(strSep), -1)) {
			arr.add(getIntAlways(strField));
			cnt++;
		}
		return cnt;
	}

	/**
	 * Integer text in base fromBase rewritten in base toBase (upper case), "" on bad input
	 */
	public static String convNum(int fromBase, int toBase, String strNum) {
		try {
			return new BigInteger(strNum.trim(), fromBase).toString(toBase).toUpperCase();
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- Ranges, rounding, math

	public static boolean Range(int val, int min, int max) {
		return (min <= val && val <= max);
	}

	public static boolean Range(double val, double min, double max) {
		return (min <= val && val <= max);
	}

	public static boolean NoRange(int val, int min, int max) {
		return !Range(val, min, max);
	}

	/**
	 * Nearest multiple of fIncr; fVal itself when fIncr <= 0
	 */
	public static double roundIncrement(double fVal, double fIncr) {
		if (fIncr <= 0)
			return fVal;
		double fRet = Math.floor(fVal / fIncr + 0.5) * fIncr;
		return Math.floor(fRet * 1e10 + 0.5) / 1e10;
	}

	public static int roundDouble(double fVal) {
		return (int) Math.round(fVal);
	}

	/**
	 * Nearest multiple of n (n <= 0 counts as 1)
	 */
	public static long RoundLong(double fVal, int n) {
		if (n <= 0)
			n = 1;
		return Math.round(fVal / n) * n;
	}

	public static boolean isDoubleEqual(double fVal1, double fVal2, double fTol) {
		return Math.abs(fVal1 - fVal2) <= fTol;
	}

	/**
	 * Linear map of fVal from [inMin,inMax] to [outMin,outMax]
	 */
	public static double projectRanges(double fVal, double inMin, double inMax, double outMin, double outMax) {
		if (inMax == inMin)
			return outMin;
		return outMin + (fVal - inMin) * (outMax - outMin) / (inMax - inMin);
	}

	public static double absDbl(double fVal) {
		return Math.abs(fVal);
	}

	public static int absInt(int nVal) {
		return Math.abs(nVal);
	}

	// ---------------------------------------------------------------- Lists, bytes, text

	/**
	 * Sets arr[idx], growing the list; a gap is filled with the unset mark 1E09
	 */
	public static void setArrayDouble(List<Double> arr, int idx, double fVal) {
		if (idx < 0)
			return;
		while (arr.size() <= idx)
			arr.add(VAL_UNSET);
		arr.set(idx, fVal);
	}

	/**
	 * arr[idx], or the unset mark 1E09 out of range
	 */
	public static double getArrayDouble(List<Double> arr, int idx) {
		if (arr == null || idx < 0 || idx >= arr.size() || arr.get(idx) == null)
			return VAL_UNSET;
		return arr.get(idx);
	}

	public static <T> void reverseList(List<T> list) {
		Collections.reverse(list);
	}

	/**
	 * Index of the first differing byte, -1 when identical
	 */
	public static int compareBytes(byte[] buf1, byte[] buf2) {
		if (buf1 == null || buf2 == null)
			return (buf1 == buf2) ? -1 : 0;
		int max = Math.min(buf1.length, buf2.length);
		for (int idx = 0; idx < max; idx++) {
			if (buf1[idx] != buf2[idx])
				return idx;
		}
		return (buf1.length == buf2.length) ? -1 : max;
	}

	public static String getValueText(String strFormat, double fVal) {
		return String.format(strFormat, fVal);
	}

	/**
	 * "x,y,width,height"
	 */
	public static String getTextFromRect(Rectangle rc) {
		return rc.x + "," + rc.y + "," + rc.width + "," + rc.height;
	}

	public static Rectangle getRectFromText(String strRect) {
		return new Rectangle(getIntFromField(strRect, ',', 1), getIntFromField(strRect, ',', 2),
				getIntFromField(strRect, ',', 3), getIntFromField(strRect, ',', 4));
	}

	/**
	 * YES/TRUE/Y/T/1/ON give true, everything else false
	 */
	public static boolean BoolFromString(String strVal) {
		if (strVal == null)
			return false;
		String str = strVal.trim().toUpperCase();
		return str.equals("YES") || str.equals("TRUE") || str.equals("Y") || str.equals("T")
				|| str.equals("1") || str.equals("ON");
	}

	public static boolean GetBoolFromText(String strVal) {
		return BoolFromString(strVal);
	}

	public static boolean InvertBool(boolean bVal) {
		return !bVal;
	}

	// ---------------------------------------------------------------- Random numbers, ids

	/**
	 * Uniform in [0, n-1]
	 */
	public static int getNextRand(int n) {
		return (n <= 0) ? 0 : _rnd.nextInt(n);
	}

	/**
	 * Uniform in [min, max]
	 */
	public static int getRandomRange(int min, int max) {
		return min + getNextRand(max - min + 1);
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	// ---------------------------------------------------------------- System

	/**
	 * 1 Linux/Unix, 2 Windows, 3 Mac, 0 unknown
	 */
	public static int getOsType() {
		String strOs = getOsName().toLowerCase();
		if (strOs.startsWith("windows"))
			return OS_WINDOWS;
		if (strOs.startsWith("mac"))
			return OS_MAC;
		if (strOs.contains("nux") || strOs.contains("nix") || strOs.contains("bsd") || strOs.contains("sunos"))
			return OS_LINUX;
		return OS_UNKNOWN;
	}

	public static String getOsName() {
		return System.getProperty("os.name", "");
	}

	private static NetworkInterface getNetIF() {
		try {
			Enumeration<NetworkInterface> arrIF = NetworkInterface.getNetworkInterfaces();
			while (arrIF != null && arrIF.hasMoreElements()) {
				NetworkInterface netIF = arrIF.nextElement();
				if (!netIF.isUp() || netIF.isLoopback())
					continue;
				for (Enumeration<InetAddress> arrAdr = netIF.getInetAddresses(); arrAdr.hasMoreElements();) {
					if (arrAdr.nextElement() instanceof Inet4Address)
						return netIF;
				}
			}
		} catch (Exception e) {
		}
		return null;
	} //...getNetIF

	/**
	 * This machine's IPv4 address (not loopback), null when there is none
	 */
	public static String getIP() {
		NetworkInterface netIF = getNetIF();
		if (netIF == null)
			return null;
		for (Enumeration<InetAddress> arrAdr = netIF.getInetAddresses(); arrAdr.hasMoreElements();) {
			InetAddress adr = arrAdr.nextElement();
			if (adr instanceof Inet4Address)
				return adr.getHostAddress();
		}
		return null;
	}

	/**
	 * Hardware address of the interface of getIP() as 12 upper case hex digits, null when there is none
	 */
	public static String getMAC() {
		try {
			NetworkInterface netIF = getNetIF();
			byte[] mac = (netIF == null) ? null : netIF.getHardwareAddress();
			if (mac == null)
				return null;
			StringBuilder sb = new StringBuilder();
			for (byte b : mac)
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			String strName = System.getenv("COMPUTERNAME");
			if (strName == null)
				strName = System.getenv("HOSTNAME");
			return (strName == null) ? "" : strName;
		}
	}

	/**
	 * "10.0.0.1" gives "0A000001"; "" for null or bad text
	 */
	public static String convIPHex(String strIP) {
		if (strIP == null)
			return "";
		String[] arrPart = strIP.trim().split("\\.");
		if (arrPart.length != 4)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String strPart : arrPart)
			sb.append(String.format("%02X", getIntAlways(strPart) & 0xFF));
		return sb.toString();
	}

	/**
	 * "0A000001" (or fewer digits, left padded) gives "10.0.0.1"; "" on bad text
	 */
	public static String convIPFromHex(String strHex) {
		if (strHex == null)
			return "";
		String str = strHex.trim();
		if (str.length() == 0 || str.length() > 8)
			return "";
		try {
			long val = Long.parseLong(str, 16);
			return ((val >> 24) & 0xFF) + "." + ((val >> 16) & 0xFF) + "." + ((val >> 8) & 0xFF) + "." + (val & 0xFF);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * Puts the text on the system clipboard; without a clipboard (headless) nothing happens
	 */
	public static void setClip(String strText) {
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(strText), null);
		} catch (Throwable e) {
		}
	}

	public static void sleepMilliSecs(int nMilliSecs) {
		try {
			Thread.sleep(nMilliSecs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepSecs(double fSecs) {
		sleepMilliSecs((int) (fSecs * 1000));
	}

}
