/*
 * Encodes text as a filler character followed by two hex digits per character, and decodes it
 * back. alCalc drives a check: it downloads a decoded address, splits a decoded product string on
 * '|' into ID, description and trial days, and reads the local IP and MAC. alProc then packs the
 * IP into a number and formats two addresses from a decoded format, one with the ID and converted
 * IP, one with the ID and converted MAC. It fetches an entry for each. Results come back as return
 * codes, with the message kept in _strResponse.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

public class UtilAL
// ************************************************
{
	// ---------------------------------------------
	// Class Private Data Members
	// ---------------------------------------------
	static final public String AL_SEC =
		 "866z59I58j92E60O86K8c683F7fk81t8fH3ef73U92E82m86Y8cH92I8c"
		+"z46m74D97w97093t9f19by9fj4eM55l50984k77F76A54n7ah7av7eb79"
		+"08b45aH7fs9dbb199f6a19a1Jb4ja7M63I6cu8e29aO94bb7gb759dBb02a"
		+"f491E90d78nccG82T82Ycf";
	static final public String AL_DB =
		 "A7bo88a89b86751F47r48m91x92I93y4bv8eb9138fU87W95b92D8a699F9"
		+"dl88R9aq8eq58q8eb9b99aV5d353K61R69r63l6bO58Y64s97Za3r6725"
		+"e2ad86aj61Ib0Q6cRa3ta1Pb5";
	static final public String AL_PING =
		 "H7bt88I89O86b51D47348N91g92393U4bQ8eV91f8fq87x95z92c8am99i9d"
		+"h88e9ag8ei58H8eL9bc9aS5di53e61g69X63k6bO58i64997ja3Z67Wa"
		+"9Da3aa9ka3w6bNb2pb7Mb4";
	static final public String AL_PREF = "License: ";
	static final public String AL_DBL =
		 "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * The fields needed from the decoded product string: ID, description, trial days.
	 */
	static final public int AL_MIN_PAR = 3;
	private List<String> _alPar = new ArrayList<String>();
	private String _alID = "XXX";
	private String _alDesc = "Product";
	private int _alTrialDays = 9;
	private String _strResponse = "";		// working variable

	class ALEntry
	// ----------------------------------------
	{
		public String _entryIP = "";
		public String _entryMac = "";
		public UtilDateTime _entryDTExpire;

		public ALEntry()
		// -------------------------------------
		{

		}

		/**
		 * Returns -1 when the download fails, else 0 after keeping the first result item in
		 * _entryIP.
		 */
		public int loadEntry(String strURL)
		// -------------------------------------
		{
			UtilHttp http = new UtilHttp();
			int retDL = http.download(strURL);
			if (retDL < 0)
				return -1;
			String strEntry = (String) http.getResult().get(0);
			_entryIP = strEntry;
			return 0;
		}

	}




	/**
	 * Runs only with at least two arguments and a matching first flag, checked ignoring case;
	 * otherwise it returns silently.
	 */
	static public void main(String [] args)
	// ************************************************
	{
		if (args.length < 2)
			return;
		if (! args[0].equalsIgnoreCase("-p1818"))
			return;

		UtilAL al = new UtilAL();
		al.alCalc(AL_SEC);
		al.getALTxt();
	}

	public String getALTxt()
	// -----------------------------------------
	{
		return null;
	}

	/**
	 * Each triple is read by skipping the filler, taking two hex digits and subtracting 18 plus
	 * the 1-based position. For example, "k54" gives 0x54 = 84, and 84 - 18 - 1 = 65, which is
	 * 'A'.
	 */
	static public String DblTxtGet(String strProt)
	// -----------------------------------------
	{
		String strTxt = "";
		int max = strProt.length();
		int nPos = 0;
		// each entry is one random filler char followed by two hex digits
		for (int idx=0; idx<max; idx++)
		{
			if (++idx >= max)
				break;
			// Moving idx here and again below, plus the loop's own step, advances exactly three
			// characters per decoded character.
			String strHex = strProt.substring(idx, idx+2);
			idx++;
			int nVal = UtilMisc.getIntFromHexText(strHex);
			nPos++;
			int nDecoded = nVal - 18 - nPos;
			strTxt += (char) nDecoded;
		}
		return strTxt;
	}

	/**
	 * The filler character is random, so encoding the same text twice gives different strings that
	 * decode alike.
	 */
	static public String DblTxtMake(String strTxt)
	// -----------------------------------------
	{
		String strProt = "";
		int max = strTxt.length();
		int nPos = 0;
		for (int idx=0; idx<max; idx++)
		{
			int idxRnd = UtilMisc.getRandomRange(0,AL_DBL.length()-1);
			strProt += AL_DBL.charAt(idxRnd);
			nPos++;
			char cNext = strTxt.charAt(idx);
			// Characters outside printable ASCII are encoded as a space and cannot be recovered.
			if (cNext < 32 || cNext > 126)
				cNext = 32;
			// With printable input and up to 111 characters, the value stays at most 126 + 18 +
			// 111 = 255, which fits two hex digits.
			int nChar = cNext + 18 + nPos;
			String strHex = String.format("%02X",nChar);
			strProt += strHex;
		}
		return strProt;
	}

	/**
	 * Returns -1 when the download fails (server unreachable) or for too few fields, -2 when alProc fails, and
	 * otherwise alProc's result. _strResponse holds the message.
	 */
	public int alCalc(String strProd)
	// -----------------------------------------
	{
		// Any failed download here stops the check before the product string is even parsed.
		UtilHttp http = new UtilHttp();
		int retDL = http.download(DblTxtGet(AL_PING));
		if (retDL < 0)
		{
			_strResponse = AL_PREF + "Internet connection missing: "
					+ _strResponse;
			return -1;
		}

		String strTxt = DblTxtGet(strProd);
		UtilString.LoadFields(strTxt, _alPar,'|');
		if (_alPar.size() < AL_MIN_PAR)
		{
			_strResponse = AL_PREF + "Incomplete Parameter ("+strProd+")";
			return -1;
		}
		// The ID is upper-cased and every field is trimmed, so the case and padding of the input
		// do not matter.
		_alID = _alPar.get(0).toUpperCase().trim();
		_alDesc = _alPar.get(1).trim();
		_alTrialDays = UtilMisc.getIntAlways(_alPar.get(2));

		// ok, now we need to get the IP gateway and physical MAC address
		String strMAC = UtilMisc.getMAC();
		String strIP = UtilMisc.getIP();



		int ret = alProc(strIP,strMAC);
		if (ret < 0)
		{
			_strResponse = AL_PREF + "Load Error: " + _strResponse;
			return -2;
		}

		return ret;
	}




	private int alProc(String strIP, String strMAC)
	// -----------------------------------------
	{
		List<String> arrIP = new ArrayList<String>();
		// An address with fewer than four dot-separated parts is rejected with -1.
		if (UtilString.LoadFields(strIP, arrIP, '.') < 4)
		{
			_strResponse = AL_PREF + "Error1 (" + strIP + ")";
			return -1;
		}

		int nIP1 = UtilMisc.getIntAlways(arrIP.get(0));
		int nIP2 = UtilMisc.getIntAlways(arrIP.get(1));
		int nIP3 = UtilMisc.getIntAlways(arrIP.get(2));
		int nIP4 = UtilMisc.getIntAlways(arrIP.get(3));
		long nIP = (nIP1 << 24) + (nIP2 << 16) + (nIP3 << 8) + nIP4;
		String strIPNum = String.format("%d", nIP);
		String strIPConv = UtilMisc.convNum(10, 26, strIPNum);
		String strMACConv = UtilMisc.convNum(16, 18, strMAC);

		// The decoded format takes the ID and a converted address, in that order, for both
		// addresses.
		String strFmt = DblTxtGet(AL_DB);
		String strURLIP = String.format(strFmt,_alID,strIPConv);
		String strURLMAC = String.format(strFmt,_alID,strMACConv);

		UtilDateTime dtNY = new UtilDateTime();
		dtNY.setNY();

		ALEntry entryNew = new ALEntry();
		entryNew._entryIP = strIP;
		entryNew._entryMac = strMAC;
		entryNew._entryDTExpire = new UtilDateTime(dtNY);
		// The expiry is set the trial-day count after the date set by setNY.
		entryNew._entryDTExpire.shiftDate(_alTrialDays);

		ALEntry entryIP = new ALEntry();
		if (entryIP.loadEntry(strURLIP) < 0)
			entryIP = null;
		ALEntry entryMAC = new ALEntry();
		if (entryMAC.loadEntry(strURLMAC) < 0)
			entryMAC = null;

		UtilHttp http = new UtilHttp();
		http.download(strURLIP);

		return 0;
	}
}
