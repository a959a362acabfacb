package ind;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

/**
 * Fits a straight line to the closes in the window and outputs its value at the newest point, plus
 * a state.
 */
public class IndRegr implements BMDataTrack.BMIndicator {

	public static final int REGR_VAL = 0;     // values in a bar
	public static final int REGR_STATE = 1;

	private BMInd _indBM;                    // ref to link to caller
	private SimpleRegression _regr = new SimpleRegression(true);  // regression util

	//===========================================================================
	public IndRegr(BMInd indBM) {
		_indBM = indBM;
		_indBM.setNumVal(2);
	}

	//===========================================================================
	public String ind_getHdr() {
		if (_indBM.getNumPar() < 1) return "Regr,State,";
		return "Regr(" + String.format("%.0f", _indBM.getPar(0)) + "),State,";
	}

	//===========================================================================
	// called once at start
	// send back num bars to skip
	// create all the util classes you will need
	public int ind_init(int nLen) {
		UtilCalc calc = new UtilCalc();      // SMA calc
		calc.init(nLen);
		_indBM.addCalc(calc);
		return 0;
	}

	//===========================================================================
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		// The first bar is skipped and gets no values.
		if (barPrev == null) return 0;     // no bars yet

		int nMaxPar = _indBM.getNumPar();     // get the number of parameters, if no parameters, bail
		if (nMaxPar < 1) {
			_indBM.getTrack().setResponse("Missing Parameter in: " + this + "(" + nMaxPar + ")");
			return -1;
		}

		double indState = UtilMisc.VAL_UNSET;
		if (!calc.addSma(bar._bar._barClose)) return -2;     // use SMA class to collect data, come back if not enough bars

		// regression
		double indRegr = UtilMisc.VAL_UNSET;
		// The regression runs only once the window is full. Until then both outputs stay 1E09.
		if (calc._cntAll >= calc._maxWant) {
			_regr.clear();
			// x is the position in the buffer and y the stored close. With 5 values, x runs 0..4
			// and the prediction is taken at x = 4.
			for (int idxVal = 0; idxVal < calc._maxUsed; ++idxVal) {
				double fX = (double) idxVal;
				double fY = calc.getVal(idxVal);
				_regr.addData(fX, fY);                        // add all the parameters you have
			}
			indRegr = _regr.predict(calc._maxUsed - 1);       // regression value at the latest bar

			indState = 0;
			// -1 when the close is above the line, 1 when below, 0 when equal.
			if (indRegr < bar._bar._barClose) indState = -1;
			if (indRegr > bar._bar._barClose) indState = 1;
			double statePrev = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, REGR_STATE));
			if (statePrev != UtilMisc.VAL_UNSET) {
				// A change of side gives ±2. A previous state of 0 or more means the close was not
				// above the line, so moving above now gives -2.
				if (statePrev >= 0 && indRegr < bar._bar._barClose) indState = -2;
				if (statePrev <= 0 && indRegr > bar._bar._barClose) indState = 2;
			}

		}
		bar.addVal(indRegr);
		bar.addVal(indState);
		return 0;
	}
};
