/*
 * Turns one CSV text line into a price bar with date, open, high, low, close and volume, according
 * to a numeric layout code, and offers helpers to compare, print, merge and measure bars.
 * createBar splits the line with UtilString.LoadCSVFields and reads fields at positions fixed by
 * the layout code. It fills the new bar's own UtilDateTime and returns null when there are too few
 * fields or the date is invalid; in layout 1 with the check flag it also returns null for a
 * non-positive price. The bars it builds are plain mutable objects that the other methods read or
 * update in place.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

public class BarCore {

	public UtilDateTime _barDate      = new UtilDateTime();
	public double _barOpen;
	public double _barHigh;
	public double _barLow;
	public double _barClose;
	public double _barVolume;
	public int _barNbr;

	public static final String BAR_PRICE_FMT = "%10.5f";

	/**
	 * Returns null for any layout code other than 1, 2, 5, 6, 101 and 102; nMaxCol is the field
	 * count reported by LoadCSVFields and guards every index read below.
	 */
	public static BarCore createBar(String strLine, int nFormat, boolean bCheckPrice) {
		List <String>arrCSV = new ArrayList<String>();
		int nMaxCol = UtilString.LoadCSVFields(strLine,arrCSV);
		if(nFormat==1) {
			if(nMaxCol<5) return null;

			if(nMaxCol>=7) {
				// Seven fields with no leading tag, or more with a leading YYYYMMDD date (rows saved
				// with values): prepend one so the field positions line up
				if((nMaxCol==7 || UtilMisc.getIntAlways(arrCSV.get(0))>19000101) && arrCSV.get(0).length()>5) {
					strLine = "Bar,"+strLine;
					// Splits the line again so nMaxCol counts the added tag; from here on the date
					// is at index 1, the time at 2 and the prices at 3 to 6.
					nMaxCol = UtilString.LoadCSVFields(strLine,arrCSV);
				}
				BarCore newBar = new BarCore();
				String strDate = arrCSV.get(1);
				// A numeric date above 19000101 is read as YYYYMMDD; anything else goes to the
				// text overload of setDate.
				int nDateYYYYMMDD = UtilMisc.getIntAlways(strDate);
				if(nDateYYYYMMDD>19000101) newBar._barDate.setDate(nDateYYYYMMDD);
				else newBar._barDate.setDate(strDate);
				String strTime = arrCSV.get(2).trim();
				strTime = UtilString.eliminateChars(strTime,":");
				int nTimeHHMMSS = UtilMisc.getIntAlways(strTime);
				// Once the colons are removed, a time of four or fewer digits is HHMM and is
				// scaled to HHMMSS: "09:30" becomes 930, then 93000.
				if(strTime.length()<=4) nTimeHHMMSS = nTimeHHMMSS * 100;
				// A zero or unparsable time leaves the time as it was after construction.
				if(nTimeHHMMSS>0) newBar._barDate.setTime(nTimeHHMMSS);
				if(strTime.indexOf(':')>0) newBar._barDate.setTime(strTime);
				if(!newBar._barDate.isValid()) return null;

				newBar._barOpen     = UtilMisc.getDoubleAlways(arrCSV.get(3));
				// With bCheckPrice, the first non-positive price rejects the whole row, the same
				// test isEmpty applies later.
				if(bCheckPrice && newBar._barOpen<=0) return null;
				newBar._barHigh     = UtilMisc.getDoubleAlways(arrCSV.get(4));
				if(bCheckPrice && newBar._barHigh<=0) return null;
				newBar._barLow      = UtilMisc.getDoubleAlways(arrCSV.get(5));
				if(bCheckPrice && newBar._barLow<=0) return null;
				newBar._barClose    = UtilMisc.getDoubleAlways(arrCSV.get(6));
				if(bCheckPrice && newBar._barClose<=0) return null;

				// Volume is read only when an eighth field exists; otherwise it keeps its default
				// of 0.
				if(nMaxCol>7) newBar._barVolume = UtilMisc.getDoubleAlways(arrCSV.get(7));
				return newBar;
			}

			// Five or six fields form a daily layout: a YYYYMMDD date in field 0 and open, high,
			// low and close in fields 1 to 4, with no time and no volume.
			int nDateYYYYMMDD = UtilMisc.getIntAlways(arrCSV.get(0));
			BarCore newBar = new BarCore();
			newBar._barDate.setDate(nDateYYYYMMDD);
			if(!newBar._barDate.isValid()) return null;
			newBar._barOpen     = UtilMisc.getDoubleAlways(arrCSV.get(1));
			newBar._barHigh     = UtilMisc.getDoubleAlways(arrCSV.get(2));
			newBar._barLow      = UtilMisc.getDoubleAlways(arrCSV.get(3));
			newBar._barClose    = UtilMisc.getDoubleAlways(arrCSV.get(4));
			return newBar;

		} else if(nFormat==2) {
			// Layout 2 has the date, an integer HHMMSS time, then open, high, low and close in
			// fields 2 to 5, with volume optional in field 6.
			if(nMaxCol<6) return null;
			int nDateYYYYMMDD = UtilMisc.getIntAlways(arrCSV.get(0));
			int nHHMMSS       = UtilMisc.getIntAlways(arrCSV.get(1));
			BarCore newBar = new BarCore();
			newBar._barDate.setDate(nDateYYYYMMDD);
			newBar._barDate.setTime(nHHMMSS);
			if(!newBar._barDate.isValid()) return null;
			newBar._barOpen     = UtilMisc.getDoubleAlways(arrCSV.get(2));
			newBar._barHigh     = UtilMisc.getDoubleAlways(arrCSV.get(3));
			newBar._barLow      = UtilMisc.getDoubleAlways(arrCSV.get(4));
			newBar._barClose    = UtilMisc.getDoubleAlways(arrCSV.get(5));
			if(arrCSV.size()>6) newBar._barVolume = UtilMisc.getDoubleAlways(arrCSV.get(6));
			return newBar;

		} else if(nFormat==5) {
			if(nMaxCol<9) return null;

			BarCore newBar = new BarCore();
			newBar._barDate.setDate(arrCSV.get(0));
			newBar._barDate.setTime(arrCSV.get(1));
			if(!newBar._barDate.isValid()) return null;
			// Prices start one column later when there are ten or more fields: with exactly 9
			// fields, open to volume come from indices 4 to 8, and with 10 they come from 5 to 9.
			int nStart=5;
			if(nMaxCol<10) nStart=4;

			newBar._barOpen     = UtilMisc.getDoubleAlways(arrCSV.get(0+nStart));
			newBar._barHigh     = UtilMisc.getDoubleAlways(arrCSV.get(1+nStart));
			newBar._barLow      = UtilMisc.getDoubleAlways(arrCSV.get(2+nStart));
			newBar._barClose    = UtilMisc.getDoubleAlways(arrCSV.get(3+nStart));
			newBar._barVolume   = UtilMisc.getDoubleAlways(arrCSV.get(4+nStart));

			return newBar;

		} else if(nFormat==6) {
			// Layout 6 has the date and time in fields 2 and 3, then open, high, low, close and
			// volume in fields 4 to 8.
			if(nMaxCol<10) return null;

			BarCore newBar = new BarCore();
			newBar._barDate.setDate(arrCSV.get(2));
			newBar._barDate.setTime(arrCSV.get(3));
			if(!newBar._barDate.isValid()) return null;
			int nStart=4;

			newBar._barOpen     = UtilMisc.getDoubleAlways(arrCSV.get(0+nStart));
			newBar._barHigh     = UtilMisc.getDoubleAlways(arrCSV.get(1+nStart));
			newBar._barLow      = UtilMisc.getDoubleAlways(arrCSV.get(2+nStart));
			newBar._barClose    = UtilMisc.getDoubleAlways(arrCSV.get(3+nStart));
			newBar._barVolume   = UtilMisc.getDoubleAlways(arrCSV.get(4+nStart));

			return newBar;

		} else if(nFormat==101) {
			if(nMaxCol<22) return null;
			BarCore newBar = new BarCore();
			newBar._barDate.setDate(arrCSV.get(2));
			newBar._barDate.setTime(arrCSV.get(3));
			if(!newBar._barDate.isValid()) return null;
			// The shift of 3600 is applied only after the date passes validation, so the shifted
			// value is not checked again.
			newBar._barDate.shiftTime(3600);
			int nStart=4;
			newBar._barOpen     = UtilMisc.getDoubleAlways(arrCSV.get(0+nStart));
			newBar._barHigh     = UtilMisc.getDoubleAlways(arrCSV.get(1+nStart));
			newBar._barLow      = UtilMisc.getDoubleAlways(arrCSV.get(2+nStart));
			newBar._barClose    = UtilMisc.getDoubleAlways(arrCSV.get(3+nStart));
			newBar._barVolume   = UtilMisc.getDoubleAlways(arrCSV.get(4+nStart));
			return newBar;

		}else if(nFormat==102) {
			// Same as layout 101 but one column earlier and without the time shift; both layouts
			// demand at least 22 fields although they read only the first nine or so.
			if(nMaxCol<22) return null;
			BarCore newBar = new BarCore();
			newBar._barDate.setDate(arrCSV.get(1));
			newBar._barDate.setTime(arrCSV.get(2));
			if(!newBar._barDate.isValid()) return null;
			int nStart=3;
			newBar._barOpen     = UtilMisc.getDoubleAlways(arrCSV.get(0+nStart));
			newBar._barHigh     = UtilMisc.getDoubleAlways(arrCSV.get(1+nStart));
			newBar._barLow      = UtilMisc.getDoubleAlways(arrCSV.get(2+nStart));
			newBar._barClose    = UtilMisc.getDoubleAlways(arrCSV.get(3+nStart));
			newBar._barVolume   = UtilMisc.getDoubleAlways(arrCSV.get(4+nStart));
			return newBar;
		}
		return null;
	}
	/**
	 * Orders bars by date and time to the second, then by open price; high, low, close and volume
	 * play no part, so two bars equal in both keys compare as 0.
	 */
	public int compareBTBar(BarCore otherBar) {
		int retDT = this._barDate.compareDT(otherBar._barDate,UtilDateTime.CMP_SECOND);
		if(retDT!=0) return retDT;

		if(this._barOpen < otherBar._barOpen) return -1;
		if(this._barOpen > otherBar._barOpen) return  1;

		return 0;
	}
	@Override
	public String toString() {
		String strDT = "";
		if(this._barDate!=null) strDT = this._barDate.getTxt(10);
		return "Bar#"+this._barNbr+" Date="+strDT+" Open="+this._barOpen+" High="+this._barHigh+" Low="+this._barLow+" Close="+this._barClose+" Vol="+this._barVolume;
	}
	/**
	 * Uses a width of 10 with 5 decimals; the text carries only the date, not the time, and leaves
	 * out volume.
	 */
	public String getTxt() {
		return getTxtFmt(BAR_PRICE_FMT);
	}
	public String getTxtFmt(String strFmt) {
		return "Bar#"+UtilString.fixedInt(this._barNbr,4)+","+this._barDate.getYYYYMMDD()+","+String.format(strFmt,this._barOpen)+","+String.format(strFmt,this._barHigh)+","+String.format(strFmt,this._barLow)+","+String.format(strFmt,this._barClose);
	}
	/**
	 * Reports a bar as empty when any of the four prices is zero or negative; volume is not
	 * considered.
	 */
	public boolean isEmpty() {
		if(this._barOpen<=0) return true;
		if(this._barHigh<=0) return true;
		if(this._barLow<=0)  return true;
		if(this._barClose<=0) return true;
		return false;
	}
	/**
	 * The date is rebuilt through the UtilDateTime copy constructor, so the two bars do not share
	 * a date object.
	 */
	public void copyFrom(BarCore fromBar) {
		this._barDate       = new UtilDateTime(fromBar._barDate);
		this._barOpen        = new Double(fromBar._barOpen);
		this._barHigh        = new Double(fromBar._barHigh);
		this._barLow         = new Double(fromBar._barLow);
		this._barClose       = new Double(fromBar._barClose);
		this._barVolume      = new Double(fromBar._barVolume);
		this._barNbr         = new Integer(fromBar._barNbr);
	}
	public static String getPrc(double fPrc) {
		return String.format("%.5f",fPrc);
	}
	/**
	 * Averages high, low and close: 12, 8 and 10 give 10.
	 */
	public double getHLC() {
		double ret = (this._barHigh + this._barLow + this._barClose)/3;
		return ret;
	}
	/**
	 * Returns 1 for a rising bar, -1 for a falling one and 0 only when close equals open exactly.
	 */
	public int getDir() {
		if(this._barClose == this._barOpen) return 0;
		if(this._barClose > this._barOpen) return 1;
		return -1;
	}
	/**
	 * Widens high and low, takes the later bar's close and adds its volume, leaving open and date
	 * alone; for example, high 10, low 5 and volume 100 merged with high 12, low 6, close 11 and
	 * volume 50 give high 12, low 5, close 11 and volume 150. Bars must therefore be folded in
	 * time order into the first bar.
	 */
	public void accumulate(BarCore bar) {
		if(this._barHigh < bar._barHigh) this._barHigh = bar._barHigh;
		if(this._barLow  > bar._barLow)  this._barLow  = bar._barLow;
		this._barClose  = bar._barClose;
		this._barVolume = this._barVolume + bar._barVolume;
	}
	/**
	 * With bUseOC set, returns the top of the body, the larger of open and close (open 1.2 and
	 * close 1.1 give 1.2); otherwise returns the high.
	 */
	public double getBarMax(boolean bUseOC) {
		double ret;
		if(bUseOC) {
			if(this._barClose > this._barOpen) ret = this._barClose;
			else                               ret = this._barOpen;
		} else {
			ret = this._barHigh;
		}
		return ret;
	}
	/**
	 * Mirrors getBarMax: returns the smaller of open and close, or the low.
	 */
	public double getBarMin(boolean bUseOC) {
		double ret;
		if(bUseOC) {
			if(this._barClose < this._barOpen) ret = this._barClose;
			else                               ret = this._barOpen;
		} else {
			ret = this._barLow;
		}
		return ret;
	}
	/**
	 * Makes a flat bar at one price; date, volume and number are unchanged.
	 */
	public void setAll(double fPrc) {
		this._barClose   = fPrc;
		this._barHigh    = fPrc;
		this._barLow     = fPrc;
		this._barOpen    = fPrc;
	}
}
