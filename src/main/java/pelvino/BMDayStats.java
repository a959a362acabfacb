/*
 * Tracks, for one trading date, the time window that bars must fall into and how many of the
 * expected bars have arrived. setMinMax sets the window, either directly or from a CSV line in the
 * same date,min,max form that getCSV writes. setMaxBars turns that window and a bar interval in
 * minutes into the expected bar count, and each addBar updates the percentage received. setMaxBars
 * reads the current window, so call it after any setMinMax or setMax, and before addBar, or the
 * percentage stays 0.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

public class BMDayStats {
	private int _statYYYYMMDD;// Date
	private int _statMktTimeMin = 93000;// Min Bar time in range
	private int _statMktTimeMax = 160000;// Max Bar time in range
	private int _statBarCnt;// Counted Bars in this Zone
	private int _statBarMax;// Max Bars in this Zone
	private double _statPercent;// % of bars already received

	// -----------------------------
	public BMDayStats(int nYYYYMMDD) {
		_statYYYYMMDD = nYYYYMMDD;
	}// c'tor

	public int getDate() {
		return _statYYYYMMDD;
	}

	// -----------------------------
	public boolean timeInRange(final int nTime) {
		return UtilMisc.Range(nTime, _statMktTimeMin, _statMktTimeMax);
	}

	/**
	 * While _statBarMax is 0 (setMaxBars not yet called, or a non-positive interval), the
	 * percentage is held at 0 instead of dividing by zero; with 78 expected bars, the 39th call
	 * gives 50.0.
	 */
	public void addBar() {
		++_statBarCnt;
		if (_statBarMax > 0) _statPercent = 100.0 * _statBarCnt / _statBarMax;
		else _statPercent = 0;
	}

	// -----------------------------
	public void setMinMax(final int nMin, final int nMax) {
		_statMktTimeMin = nMin;
		_statMktTimeMax = nMax;
	}

	public int setMinMax(final String strLine) {// read date,min,max
		final List<String> arrCSV = new ArrayList();
		final int nCntVal = UtilString.LoadCSVFields(strLine, arrCSV);
		// The first field, the date, is not read; only fields 1 and 2 become the window.
		if (nCntVal < 3) return -1;
		final int nMin = UtilMisc.getIntAlways(arrCSV.get(1));
		final int nMax = UtilMisc.getIntAlways(arrCSV.get(2));
		setMinMax(nMin, nMax);
		return 2;
	}

	public String getCSV() {
		return _statYYYYMMDD + "," + _statMktTimeMin + "," + _statMktTimeMax;
	}

	// -----------------------------
	public void setMax(final int nMax) {
		_statMktTimeMax = nMax;
	}

	// -----------------------------
	@Override
	public String toString() {
		return "Date=" + _statYYYYMMDD + " TimeMin=" + _statMktTimeMin + " Max=" + _statMktTimeMax + " Cnt=" + _statBarCnt + " MaxBar=" + _statBarMax + " Per=" + String.format("%.2f%%", _statPercent);
	}

	public void setMaxBars(int nBarInterval) {
		final UtilDateTime dt0 = new UtilDateTime();
		dt0.setTime(_statMktTimeMin);

		final UtilDateTime dt1 = new UtilDateTime();
		dt1.setTime(_statMktTimeMax);

		// For example, if getDiffSecs returns 23400 seconds and nBarInterval is 5, the expected
		// count is 23400 / 300 = 78 bars, with integer division dropping any partial bar.
		int nSecMax = dt0.getDiffSecs(dt1);
		if (nSecMax == 86439) {// special case for this time difference
			nSecMax = 86430;
		}

		_statBarMax = 0;
		if (nBarInterval > 0) _statBarMax = nSecMax / (nBarInterval * 60);
	}

	public double getPercent() {
		return _statPercent;
	}
}
