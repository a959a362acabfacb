/*
 * Wraps one technical indicator for a BMDataTrack. The constructor picks the
 * BMDataTrack.BMIndicator implementation from the IndType and passes itself in, so that
 * implementation can set the value count and register calc objects. Parameters are kept as a list
 * of doubles. initInd clears the calc list and hands the rounded first parameter to ind_init, and
 * calcInd then passes each bar, its predecessor and calc 0 to ind_calc. Failures come back as
 * negative return codes, with a message sent to the track's setResponse. The expected order is:
 * construct, setPar, initInd, then calcInd once per bar.
 */
package pelvino;

import ind.IndATR;
import ind.IndBetterBollBand;
import ind.IndBollBand;
import ind.IndCCI;
import ind.IndDEMA2Cross;
import ind.IndDEMA3Cross;
import ind.IndDEMACross;
import ind.IndDMI;
import ind.IndEMA2Cross;
import ind.IndEMA3Cross;
import ind.IndEMACross;
import ind.IndElliotOsc;
import ind.IndEma;
import ind.IndMACD;
import ind.IndPivot;
import ind.IndRSI;
import ind.IndRegr;
import ind.IndRegrEnv;
import ind.IndSma;
import ind.IndStochFast;
import ind.IndStochRSI;
import ind.IndTrueStrengthIndex;
import ind.IndWilliams;
import ind.IndWma;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class BMInd {
	private IndType _indType = IndType.Unknown;// indicator definition
	private List<Double> _arrPar = new ArrayList();// indicator parameters
	private List<UtilCalc> _arrCalc = new ArrayList();// calc elements
	private BMDataTrack _indTrack = null;// track where this ind belongs to
	public boolean _bStochExtra =false;
	private BMDataTrack.BMIndicator _ind;// link to actual other!
	/**
	 * Only setNumVal raises this above -1, so an Ind* constructor receiving this must call
	 * setNumVal with a positive count, or the BMInd constructor throws.
	 */
	private int _indNumVal = -1;// max number of indicator values (common for ALL Calcs!)

	// END OF DATA -------------

	public BMInd(final IndType indType, final BMDataTrack indTrack) throws Exception {
		_indTrack = indTrack;

		_indType = indType;
		switch (_indType) {
		// Unknown leaves _ind null, so the check after the switch throws for it.
		case Unknown:
			break;
		case ATR:
			_ind = new IndATR(this);
			break;
		case BollBand:
			_ind = new IndBollBand(this);
			break;
		case BetterBollBand:
			_ind = new IndBetterBollBand(this);
			break;
		case CCI:
			_ind = new IndCCI(this);
			break;
		case DEMACross:
			_ind = new IndDEMACross(this);
			break;
		case DEMA2Cross:
			_ind = new IndDEMA2Cross(this);
			break;
		case DEMA3Cross:
			_ind = new IndDEMA3Cross(this);
			break;
		case EMA:
			_ind = new IndEma(this);
			break;
		case EMACross:
			_ind = new IndEMACross(this);
			break;
		case EMA2Cross:
			_ind = new IndEMA2Cross(this);
			break;
		case EMA3Cross:
			_ind = new IndEMA3Cross(this);
			break;
		case DMI:
			_ind = new IndDMI(this);
			break;
		case ElliotOsc:
			_ind = new IndElliotOsc(this);
			break;
		case MACD:
			_ind = new IndMACD(this);
			break;
		case Pivot:
			_ind = new IndPivot(this);
			break;
		case SMA:
			_ind = new IndSma(this);
			break;
		case Regr:
			_ind = new IndRegr(this);
			break;
		case RegrEnv:
			_ind = new IndRegrEnv(this);
			break;
		case RSI:
			_ind = new IndRSI(this);
			break;
		case StochFast:
			_ind = new IndStochFast(this);
			break;
		case StochRSI:
			_ind = new IndStochRSI(this);
			break;
		case TrueStrengthIndex:
			_ind = new IndTrueStrengthIndex(this);
			break;
		case Williams:
			_ind = new IndWilliams(this);
			break;
		case WMA:
			_ind = new IndWma(this);
			break;
		}

		if (_ind == null) throw new Exception("BMInd: Missing Indicator");

		// the indicator must have set its number of values
		if (_indNumVal < 1)
		throw new Exception("BMInd: Missing Number of Values");
	}

	// enum ---------------
	public enum IndType {
		ATR, BollBand, //
		BetterBollBand, //
		CCI, //
		DEMACross, DEMA2Cross, DEMA3Cross, //
		EMA, EMACross, EMA2Cross, EMA3Cross, //
		DMI, // Directional Move Index
		ElliotOsc, // Elliot Wave Oscillator
		MACD, // MovingAverageConvergenceDivergence Oscillator
		Pivot, //
		SMA, // simple moving average
		Regr, // Linear Regression
		RegrEnv, //
		RSI, //
		StochFast, // Stochastic
		StochRSI, // Stochastic RSI
		TrueStrengthIndex, // True Strength Index
		Williams, // Larry Williams %R
		WMA, // weighted moving average
		Unknown
	}

	// -----------------------------------
	// bind unique params. false: already used!
	public boolean isSame(final IndType indType, final List<Double> arrPar) {
		// type same?
		if (_indType != indType) return false;// do not insert
		// param number same?
		if (arrPar.size() != _arrPar.size()) return false;// do not insert
		// params same?
		if (!arrPar.equals(_arrPar)) return false;// do not insert
		// Equal lists compare element by element with Double.equals, so 14.0 and 14.0 match; the
		// size check above only short-cuts.
		return true;
	}

	// -----------------------------------
	// set _arrPar !!!
	public int setPar(final List<Double> arrPar) {
		// The values are copied into the internal list, so later changes to the caller's list
		// don't affect this indicator; the return value is the new parameter count.
		final int max = arrPar.size();
		_arrPar.clear();
		for (int idx = 0; idx < max; ++idx) {
			final double fPar = arrPar.get(idx);
			_arrPar.add(fPar);
		}

		return _arrPar.size();
	}

	/**
	 * Synchronized so that concurrent calcInd calls on one indicator don't interleave inside
	 * ind_calc on the shared calc object. The return codes are -1 for a null bar, -2 for no calc
	 * object, -3 for a skipped empty bar, and -9 for no indicator; any other value comes from
	 * ind_calc.
	 */
	public synchronized int calcInd(final BMBar bar, final BMBar barPrev) {
		if (bar == null) return -1;

		// _arrCalc is emptied by initInd and filled only through addCalc, so this yields -2 until
		// something calls addCalc after the last initInd.
		final UtilCalc calc = getCalc(0);// rechen object 0
		if (calc == null) {
			_indTrack.setResponse("Missing calc object in: " + this);
			return -2;
		}

		// skip empty bars when the track checks prices
		if (bar._bar.isEmpty() && _indTrack._bCheckPrice) return -3;

		if (_ind != null) return _ind.ind_calc(bar, barPrev, calc);
		_indTrack.setResponse("CalcInd: Unknown indicator type in: " + this);
		return -9;
	}

	public UtilCalc getCalc(final int idx) {
		if (idx >= 0 && idx < _arrCalc.size()) return _arrCalc.get(idx);

		return null;
	}

	// ------------------------
	// everything must be set for this call
	public int initInd() {
		_arrCalc.clear();// recalc from new
		// This needs at least one parameter set via setPar, otherwise get(0) throws; the first
		// parameter is the length, for example 14.0 becomes 14.
		final int nLen = UtilMisc.roundDouble(_arrPar.get(0));
		if (_ind != null) return _ind.ind_init(nLen);
		_indTrack.setResponse("InitInd: Unknown indicator type in: " + this);
		return -1;
	}

	@Override
	public String toString() {
		return _indType + " Par=" + _arrPar;
	}

	// ---------------------

	@SuppressWarnings("unused")
	private void testWMA() {
		// Feeds six values into a 3-period calc; none of the results are read.
		final UtilCalc calc = new UtilCalc();
		calc.init(3);

		calc.addWma(1.0);
		calc.addWma(2.0);
		calc.addWma(3.0);
		calc.addWma(4.0);
		calc.addWma(5.0);
		calc.addWma(6.0);
	}

	@SuppressWarnings("unused")
	private static void testREGR() {
		final UtilCalc calc = new UtilCalc();
		calc.init(10);

		// Fits an intercept-and-slope line to six points and prints the intercept, slope, slope
		// standard error and prediction at x = 23.3 to standard error.
		final SimpleRegression regr = new SimpleRegression(true);
		regr.addData(11.8, 10.4);
		regr.addData(12.5, 16.5);
		regr.addData(15.7, 22.9);
		regr.addData(19.2, 26.6);
		regr.addData(21.9, 33.8);
		regr.addData(23.3, 42.8);

		System.err.println("Offset=" + regr.getIntercept() + " Slope=" + regr.getSlope() + " Err=" + regr.getSlopeStdErr() + " 23.3=" + regr.predict(23.3));
	}

	public static void main(final String[] args) {
	}

	public String getIndHdr() {
		if (_ind != null) return _ind.ind_getHdr();
		return "Ind?";
	}

	public int setIndPar(final int idx, final double fNewVal) {
		// This only overwrites existing slots and never grows the list; an out-of-range index
		// returns -1.
		if (idx < 0 || idx >= _arrPar.size()) return -1;

		_arrPar.set(idx, fNewVal);// overwrite
		return 0;
	}

	// WARNING: null ptr for ind
	public void setIndicator(BMDataTrack.BMIndicator ind) {
		_ind = ind;
	}

	public double getPar(final int idx) {
		// An out-of-range index returns 1000000000 instead of throwing.
		if (idx < 0 || idx >= _arrPar.size()) return 1000000000;

		return _arrPar.get(idx);
	}

	public void addCalc(final UtilCalc calc) {
		_arrCalc.add(calc);
	}

	public int getNumPar() {
		return _arrPar.size();
	}

	public BMDataTrack getTrack() {
		return _indTrack;
	}

	public int getOffsetVal() {
		return _indNumVal;
	}

	public void setNumVal(int nMax) {
		// Non-positive counts are ignored, so the value keeps its previous setting, initially -1.
		if (nMax > 0) _indNumVal = nMax;
	}

	public int initInd(final List<Double> arrPar) {
		final int max = arrPar.size();
		// Values past the current parameter count are dropped, because setIndPar rejects them; for
		// example, with two parameters stored, a list of three changes only the first two before
		// re-initialising.
		for (int idx = 0; idx < max; ++idx) {
			setIndPar(idx, arrPar.get(idx));
		}

		return initInd();
	}

	public BMInd.IndType getIndType() {
		return _indType;
	}

	public String getTitle() {
		// With two parameters the result reads TYPE(a,b), where each value is formatted by
		// UtilString.cutZeros and the comma is added only before the second and later values.
		String strTitle = _indType + "(";
		final int max = getNumPar();
		for (int idx = 0; idx < max; ++idx) {
			final double fPar = getPar(idx);
			if (idx > 0) strTitle += ",";// need comma
			strTitle += UtilString.cutZeros(fPar);
		}
		strTitle += ")";

		return strTitle;
	}

}// class
