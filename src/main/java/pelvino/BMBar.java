/*
 * Holds one price bar: a BarCore with date, bar number, open, high, low, close and volume, plus a
 * list of indicator outputs that indicators append in turn, so a value's position in _arrVal is
 * how it is found later. Bars are built from CSV text or a Yahoo Finance HistoricalQuote, and both
 * paths go through BarCore.createBar. They are written back out in several CSV layouts or as
 * binary floats. For live updates, resetLiveBar restarts a bar from a price and clears its values,
 * and copyVal carries the previous bar's values forward.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

import yahoofinance.histquotes.HistoricalQuote;

public class BMBar {
	public final static String  BAR_PRICE_FMT = "%10.5f";
	/**
	 * Raw date, prices, volume and bar number; most methods read and write its fields directly.
	 */
	public BarCore _bar;

	/**
	 * Printed by toString only when positive, and zeroed by resetLiveBar.
	 */
	public int       _tickCnt;
	public int       _seqCnt;
	private String   _barMsg;   						// text for msg or status (rarely seen)
	/**
	 * Indicator outputs in the order they were added; entries equal to UtilMisc.VAL_UNSET print as
	 * empty fields in getValTxt.
	 */
	public List<Double> 	 _arrVal;			// Held in the parent bar
	
	/**
	 * Selectors for getBarVal; BarValue and any unlisted code both read the indicator value at
	 * idxVal.
	 */
	public final static int  BarLow    = 1;
	public final static int  BarHigh   = 2;
	public final static int  BarOCMax  = 3;
	public final static int  BarOCMin  = 4;
	public final static int  BarValue  = 5;
	
	public BMBar() {
		_arrVal = new ArrayList<Double>();
		_bar    = new BarCore();
	}

	/**
	 * Returns null when the line splits into fewer than five CSV fields or when BarCore rejects
	 * it. The field count is only a guard; the parsing is left to BarCore, with the same format
	 * and price-check flag.
	 */
	public static BMBar createBar(String strLine, int nFormat,boolean bCheckPrice) {
		
		List<String> arrCSV = new ArrayList<String>();
		int nMaxCol = UtilString.LoadCSVFields(strLine,arrCSV);
		if (nMaxCol < 5) {
			return(null);
		}
		BMBar newIBBar   = new BMBar();
		newIBBar._bar    = BarCore.createBar(strLine,nFormat,bCheckPrice);
		if (newIBBar._bar == null) {
			return(null);
		}
		return(newIBBar);
	}

	/**
	 * Orders by date to the second first, returning that comparison as it is, then by bar number,
	 * so two bars in the same second sort by _barNbr.
	 */
	public int compareBTBar(BMBar bar) {
		int retDT = _bar._barDate.compareDT(bar._bar._barDate, UtilDateTime.CMP_SECOND);
		if (retDT != 0) {
			return(retDT);
		}
		if (_bar._barNbr < bar._bar._barNbr) {
			return(-1);
		}
		if (_bar._barNbr > bar._bar._barNbr) {
			return(1);
		}
		return(0);
	}
	
	@Override
	public String toString() {
		String str =  _bar.toString();
		if (_seqCnt > 0) {
			str += " Seq=" + _seqCnt;
		}
		if (_arrVal.size() > 0) {
			str += " Val=" + _arrVal;
		}
		if (_tickCnt > 0) {
			str += " Cnt=" + _tickCnt;
		}
		return(str);
	}
	
	public String getTxt() {
		return(getTxtFmt("%.5f"));
	}
	
	/**
	 * strFmt applies only to the four prices; volume always prints with no decimals, e.g. 1234.6
	 * prints as 1235.
	 */
	public String getTxtFmt(String strFmt) {
		return(""	+ _bar._barNbr
				+ "," + _bar._barDate.getYYYYMMDD()
				+ "," + _bar._barDate.getHHMMSS()
				+ "," + String.format(strFmt,_bar._barOpen)
				+ "," + String.format(strFmt,_bar._barHigh)
				+ "," + String.format(strFmt,_bar._barLow)
				+ "," + String.format(strFmt,_bar._barClose)
				+ "," + String.format("%.0f",_bar._barVolume)
				);	
	}

	/**
	 * Formats 0 and 100 return header rows only, and no bar data is read for them.
	 */
	public String getCsv(int nFormat) {
		if (nFormat == 0) {
			return("Date,Time,Open,High,Low,Close,Volume,");
		}
		
		if (nFormat == 100) {
			return("BarNbr,Date,Time,Open,High,Low,Close,Volume,");
		}

		// Prices are ten wide with five decimals, e.g. 12.5 becomes "  12.50000".
		String strFmt = BAR_PRICE_FMT;
		String strCsv = "";
		
		switch (nFormat) {
		case 1:
				strCsv = ""
						+ _bar._barDate.getTxt(13) + ","
						+ String.format(strFmt,_bar._barOpen)  + ","
						+ String.format(strFmt,_bar._barHigh)  + ","
						+ String.format(strFmt,_bar._barLow)   + ","
						+ String.format(strFmt,_bar._barClose) + ","
						+ String.format("%.0f",_bar._barVolume);
				break;
		// Returns the price fields alone, without indicator values or the message.
		case 3:
				strCsv = ""
						+ _bar._barDate.getTxt(13) + ","
						+ String.format(strFmt,_bar._barOpen)  + ","
						+ String.format(strFmt,_bar._barHigh)  + ","
						+ String.format(strFmt,_bar._barLow)   + ","
						+ String.format(strFmt,_bar._barClose) + ","
						+ String.format("%.0f",_bar._barVolume);
				return(strCsv);
		// Also returns early, using Java's default double text, e.g. 12.5 prints as "12.5".
		case 4:	// unformatted values
				strCsv = ""
						+ _bar._barDate.getTxt(13) + ","
						+ _bar._barOpen  + ","
						+ _bar._barHigh  + ","
						+ _bar._barLow   + ","
						+ _bar._barClose + ","
						+ _bar._barVolume;
				return(strCsv);
		case 5:	// with leading barNbr
				strCsv = ""
						+ _bar._barNbr	+ ","
						+ _bar._barDate.getTxt(13) + ","
						+ String.format(strFmt,_bar._barOpen)  + ","
						+ String.format(strFmt,_bar._barHigh)  + ","
						+ String.format(strFmt,_bar._barLow)   + ","
						+ String.format(strFmt,_bar._barClose) + ","
						+ String.format("%.0f",_bar._barVolume);
				break;
		// Matches format 5 here, but the check below returns before any values are added.
		case 9:	// with leading barNbr, no values appended
				strCsv = ""
						+ _bar._barNbr	+ ","
						+ _bar._barDate.getTxt(13) + ","
						+ String.format(strFmt,_bar._barOpen)  + ","
						+ String.format(strFmt,_bar._barHigh)  + ","
						+ String.format(strFmt,_bar._barLow)   + ","
						+ String.format(strFmt,_bar._barClose) + ","
						+ String.format("%.0f",_bar._barVolume);
				break;
		// Uses date style 24, and the semicolon is carried on into the values below.
		case 8:	// semicolon separated
			strCsv = ""
					+ _bar._barDate.getTxt(24) + ";"
					+ String.format(strFmt,_bar._barOpen)  + ";"
					+ String.format(strFmt,_bar._barHigh)  + ";"
					+ String.format(strFmt,_bar._barLow)   + ";"
					+ String.format(strFmt,_bar._barClose) + ";"
					+ String.format("%.0f",_bar._barVolume);
			break;
		// Any other format leaves strCsv empty, so the result is just the values and message, each
		// with a leading comma.
		default:
			break;
		}
		if (nFormat == 9) {
			return(strCsv);
		}
		
		// Formats 1, 5 and 8 and unlisted ones reach this point; only format 8 separates with
		// semicolons.
		String strSep = (nFormat == 8) ? ";" : ",";
		strCsv += getValTxt(strSep);
		if (_barMsg != null) {
			strCsv += strSep + _barMsg;
		}
		return(strCsv);
	}

	public String getValTxt() {
		return(getValTxt(","));
	}

	/**
	 * Each value is preceded by the separator, and VAL_UNSET becomes an empty field, so [1.5,
	 * VAL_UNSET] gives ",   1.50000,". Any exception appends an "Exception:" field after the text
	 * built so far.
	 */
	private String getValTxt(String strSep) {
		String strCsv = "";
		try {
			int max = getNumVal();
			if (max > 0) { 
				for (int idx=0; idx < max; idx++) {
					double fVal = getVal(idx);
					String strVal = "";
					if (fVal != UtilMisc.VAL_UNSET) {
						strVal = UtilMisc.getValueText("%10.5f",fVal);
					}
					strCsv += strSep + strVal;
				}
			}
		} catch (Exception ex) {
			strCsv += strSep + "Exception:" + ex.getMessage();
		}
		return(strCsv);
	}
	
	/**
	 * Copies the date through UtilDateTime's copy constructor, along with prices, volume, bar
	 * number and tick count. The value list becomes a new ArrayList, so a later addVal on either
	 * bar leaves the other unchanged. _seqCnt and _barMsg are not copied.
	 */
	public void copyBar(BMBar fromBar) {
		this._bar._barDate   = new UtilDateTime(fromBar._bar._barDate);
		this._bar._barOpen   = new Double(fromBar._bar._barOpen);
		this._bar._barHigh   = new Double(fromBar._bar._barHigh);
		this._bar._barLow    = new Double(fromBar._bar._barLow);
		this._bar._barClose  = new Double(fromBar._bar._barClose);
		this._bar._barVolume   = new Double(fromBar._bar._barVolume);
		this._bar._barNbr    = new Integer(fromBar._bar._barNbr);
		this._tickCnt = new Integer(fromBar._tickCnt);
		this._arrVal  = new ArrayList<Double>(fromBar._arrVal);
	}

	public void setVal(int idx, double val) { 
		UtilMisc.setArrayDouble(_arrVal,idx,val);
	}
	
	public double getVal(int idx) {
		return(UtilMisc.getArrayDouble(_arrVal,idx));
	}
	
	/**
	 * Stores at index size, after the last value, and returns the list's size read after the
	 * store.
	 */
	public int addVal(Double fVal) { 
		UtilMisc.setArrayDouble(_arrVal, _arrVal.size(), fVal);
		return(_arrVal.size());
	}

	/*******************************************************************
	* Return the true range: high and low are extended to the previous
	* close when it lies outside the bar.
	*******************************************************************/
	public static double TrueRange(double barHigh, double barLow, double barPrevClose) {
		// A previous close of zero or less is ignored; with high 10, low 8 and previous close 11,
		// the true high is 11 and the range is 3.
		double TrueHigh  = barHigh;
		if ( barPrevClose > 0 &&
			 barPrevClose > barHigh )
			TrueHigh = barPrevClose;
		double TrueLow   = barLow;
		if ( barPrevClose > 0 &&
			 barPrevClose < barLow )
			TrueLow = barPrevClose;
		double TrueRange = TrueHigh - TrueLow;
		return(TrueRange);
	}
	
	// Reset only the data that we care about during live bar updates
	public void resetLiveBar(double barClose) {
		// A nonzero price opens the bar flat at that price. Zero instead pulls open, high and low
		// onto the current close, since the chain assigns right to left, e.g. close 10.5 gives
		// O=H=L=C=10.5. Volume, tick count and values are then cleared.
		if (barClose != 0) {
			_bar._barOpen  =
			_bar._barLow   = 
			_bar._barHigh  = 
			_bar._barClose = barClose;
		} else {
			_bar._barOpen  =
			_bar._barLow   = 
			_bar._barHigh  = 
			_bar._barClose;
		}
		
		_bar._barVolume  = 0;
		_tickCnt  = 0;
		resetVal();
	}
	
	public void resetVal() {
		_arrVal.clear();
	}
	

	/**
	 * Volume is not checked; only an exact zero in any of the four prices counts as unfilled.
	 */
	public boolean isFilled() {
		if (_bar._barHigh == 0) {
			return(false);
		}
		if (_bar._barLow == 0) {
			return(false);
		}
		if (_bar._barOpen == 0) {
			return(false);
		}
		if (_bar._barClose == 0) {
			return(false);
		}
		return(true);
	}

	/**
	 * Format 1 ends with " - " for following text, and any other format shows the close in
	 * BAR_PRICE_FMT.
	 */
	public String getBarPrefix(int nFormat) {
		if (nFormat == 1) {
			return("Bar#" + String.format("%05d",_bar._barNbr) + " " + _bar._barDate.getTxt(9) + " - ");
		}
		return ("Bar#" + String.format("%05d",_bar._barNbr)
				+ " " + _bar._barDate.getTxt(9) 
				+ " C=" + String.format(BAR_PRICE_FMT,_bar._barClose));
	}

	/**
	 * Clears first, so the result holds exactly barPrev's values rather than this bar's values
	 * with barPrev's appended.
	 */
	public void copyVal(BMBar barPrev) {
		this._arrVal.clear();
		if (barPrev._arrVal.size() > 0) {
			this._arrVal.addAll(barPrev._arrVal);
				}
	}

	/**
	 * Returns null if the date or any of the four prices is missing. Otherwise it rebuilds a CSV
	 * line with a fixed time of 160000 and prices rounded to cents, then parses it as format 1
	 * with the price check on.
	 */
	public static BMBar createBar(HistoricalQuote barH) {
		BMBar newIBBar = new BMBar();
		if (barH.getDate() == null) {
			return(null);
		}
		UtilDateTime dt = new UtilDateTime();
		dt.setFromDate(barH.getDate());
		
		
		if (barH.getOpen() == null) {
			return(null);
		}
		if (barH.getHigh() == null) {
			return(null);
		}
		if (barH.getLow() == null) {
			return(null);
		}
		if (barH.getClose() == null) {
			return(null);
		}
				
		double fO = UtilMisc.getDoubleAlways(barH.getOpen().toPlainString());
		double fH = UtilMisc.getDoubleAlways(barH.getHigh().toPlainString());
		double fL = UtilMisc.getDoubleAlways(barH.getLow().toPlainString());
		double fC = UtilMisc.getDoubleAlways(barH.getClose().toPlainString());
		
		// When UtilMisc.Range reports the close outside low and high, the adjusted close replaces
		// it if one is present.
		if (!UtilMisc.Range(fC, fL, fH)) {
			if (barH.getAdjClose() != null) {
				fC = UtilMisc.getDoubleAlways(barH.getAdjClose().toPlainString());
			}
		}
		
		// Round prices to 2 decimals
		fO = UtilMisc.roundIncrement(fO, 0.01);
		fH = UtilMisc.roundIncrement(fH, 0.01);
		fL = UtilMisc.roundIncrement(fL, 0.01);
		fC = UtilMisc.roundIncrement(fC, 0.01);
		
		String strLine = dt.getYYYYMMDD() + ",160000,"
				+ String.format("%.2f,", fO)
				+ String.format("%.2f,", fH)
				+ String.format("%.2f,", fL)
				+ String.format("%.2f,", fC)
				+ barH.getVolume()
				;
		newIBBar._bar  = BarCore.createBar(strLine,1,true);
		if (newIBBar._bar == null) {
			return(null);
		}
		return(newIBBar);
	}
	
	// Just a convenience routine
	public int getNumVal() {
		return(_arrVal.size());
	}

	/*
	 * Write the bar as its date followed by open, high, low, close and volume as floats.
	 */
	public void writeBinary(UtilFile binFile) {
		// Prices and volume are narrowed to float; bar number, tick count and indicator values are
		// not written.
		binFile.writeDate(_bar._barDate);
		binFile.writeFloat((float)_bar._barOpen);
		binFile.writeFloat((float)_bar._barHigh);
		binFile.writeFloat((float)_bar._barLow);
		binFile.writeFloat((float)_bar._barClose);
		binFile.writeFloat((float)_bar._barVolume);
	}

	public void accumulate(BMBar bar) {
		_bar.accumulate(bar._bar);
		return;
	}

	public double getBarVal(int nType, int idxVal) {
		switch (nType) {
		case BarLow:
			return(_bar._barLow);
		case BarHigh:
			return(_bar._barHigh);
		case BarOCMax:
			return(_bar.getBarMax(true));
		case BarOCMin:
			return(_bar.getBarMin(true));
		case BarValue:
			return(getVal(idxVal));
		default:
			return(getVal(idxVal));
		}
	}

	public void setMsg(String strMsg) {
		_barMsg = strMsg;
	}

	/**
	 * Joins distinct messages with " & ". A message equal, ignoring case, to the whole current
	 * text is dropped: "Gap" then "gap" stays "Gap", but "Gap", "Low", "gap" gives "Gap & Low &
	 * gap".
	 */
	public void addMsg(String strMsg) {
		if (_barMsg == null) {
			_barMsg = strMsg;
		} else {
			if (!_barMsg.equalsIgnoreCase(strMsg)) {
				_barMsg += " & " + strMsg;
			}
		}
	}

	/**
	 * Prices match within tickSize and volume only exactly. The result is "MATCH" when all agree,
	 * otherwise a comma plus the differing letters, e.g. ",HC" when high and close differ.
	 */
	public String compareTxt(BMBar barCmp, double tickSize, boolean bCheckVolume) {
		String strCmp = "";
		if (!UtilMisc.isDoubleEqual(this._bar._barOpen, barCmp._bar._barOpen, tickSize)) {
			strCmp += "O";
		}
		if (!UtilMisc.isDoubleEqual(this._bar._barHigh, barCmp._bar._barHigh, tickSize)) {
			strCmp += "H";
		}
		if (!UtilMisc.isDoubleEqual(this._bar._barLow, barCmp._bar._barLow, tickSize)) {
			strCmp += "L";
		}
		if (!UtilMisc.isDoubleEqual(this._bar._barClose, barCmp._bar._barClose, tickSize)) {
			strCmp += "C";
		}
		if (bCheckVolume) {
			if (this._bar._barVolume != barCmp._bar._barVolume) {
				strCmp += "V";
			}
		}
		if (strCmp.length() < 1) {
			return("MATCH");
		}
		return("," + strCmp);
	}

}
