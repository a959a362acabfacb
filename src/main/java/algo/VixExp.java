/*
 * Holds one symbol's expiry date, start date and data track. It can set the expiry from CSV lines,
 * a track or a number, write the dates back as a CSV fragment, and test whether a date lies
 * between start and expiry. Dates are kept as YYYYMMDD integers, and 0 or less means unset, which
 * inRange treats as out of range.
 */
package algo;

import java.util.ArrayList;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.UtilDateTime;
import pelvino.UtilString;

public class VixExp
{
	public String	_expSym;
	public String	_expFn = "";
	public int		_expYYYYMMDD;
	public int		_startYYYYMMDD;
	public BMDataTrack	_expTrack;

	public VixExp(String strSym)
	{
		_expSym	= strSym;
	}

	@Override
	public String toString()
	{
		return "Sym=" + _expSym + " Exp=" + _expYYYYMMDD + " Start=" + _startYYYYMMDD + " Track= " + _expTrack;
	}

	// ================================================================================================================================
	// loadExpDate 0
	// ================================================================================================================================
	public int loadExpDate(List<String> arrData)
	{
		List<String> arrCSV;

		// Reads only the last two lines, newest first, so arrData needs at least two entries or
		// List.get throws; only the very last line sets the expiry, and only when it has two or
		// more fields and its first field is a valid date.
		int	datSize = arrData.size();
		for (int idxData = 0; idxData < 2; idxData++)
		{
			String strData = arrData.get(datSize - idxData - 1);
			arrCSV = new ArrayList<>();
			if (UtilString.LoadCSVFields(strData, arrCSV) >= 2)
			{
				String strDate = arrCSV.get(0);
				UtilDateTime dt = new UtilDateTime();
				dt.setDate(strDate);
				// An invalid or short last line leaves _expYYYYMMDD as it was, and that value is
				// returned.
				if (dt.isValid() && (idxData == 0))
					_expYYYYMMDD = dt.getYYYYMMDD();
			}
		}
		return _expYYYYMMDD;
	}

	// ================================================================================================================================
	// getCSV 0
	// ================================================================================================================================
	public String getCSV(int nFormat)
	{
		UtilDateTime dtExp = new UtilDateTime();
		dtExp.setDate(_expYYYYMMDD);

		String strOut;

		// Gives "sym,exp,start," with a trailing comma; start stays empty while _startYYYYMMDD is
		// 0 or less.
		strOut = _expSym + "," + dtExp.getTxt(3) + ",";

		String strStart = "";

		if (_startYYYYMMDD > 0)
		{
			UtilDateTime dtStart = new UtilDateTime();
			dtStart.setDate(_startYYYYMMDD);
			strStart = dtStart.getTxt(3);
		}

		strOut += strStart + ",";

		return strOut;
	}

	// ================================================================================================================================
	// setExpDate 0
	// ================================================================================================================================
	public void setExpDate(int nYYYYMMDD)
	{
		UtilDateTime dateExp = new UtilDateTime();
		dateExp.setDate(nYYYYMMDD);

		// An invalid date leaves the stored expiry unchanged.
		if (dateExp.isValid() == false)
			return;

		_expYYYYMMDD = dateExp.getYYYYMMDD();
	}

	// ================================================================================================================================
	// loadExpDate 0
	// ================================================================================================================================
	public int loadExpDate(BMDataTrack track)
	{
		BMBar bar;

		// Each bar overwrites the result, so the expiry ends as the last bar's date after
		// shiftDate(1); an empty track leaves the previous value and returns it.
		int	datSize = track.getNumBar();
		for (int idxData = 0; idxData < datSize; idxData++)
		{
			bar = track.getBar(idxData);
			UtilDateTime dt = new UtilDateTime(bar._bar._barDate);
			dt.shiftDate(1);
			_expYYYYMMDD = dt.getYYYYMMDD();
		}
		return _expYYYYMMDD;
	}

	// ================================================================================================================================
	// inRange 0
	// ================================================================================================================================
	public boolean inRange(int nYYYYMMDD)
	{
		// Both bounds are inclusive: with start 20200101 and expiry 20200219, 20200219 is in range
		// and 20200220 is not.
		if (_expYYYYMMDD <= 0)
			return false;
		if (_startYYYYMMDD <= 0)
			return false;
		if ((_expYYYYMMDD > 0) && (nYYYYMMDD > _expYYYYMMDD))
			return false;
		if ((_startYYYYMMDD > 0) && (nYYYYMMDD < _startYYYYMMDD))
			return false;
		return true;
	}
}
