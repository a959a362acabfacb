package ind;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

/**
 * Regression midline with an envelope at plus and minus the largest recent distance of the close
 * from the midline. Four outputs in REGR_* order.
 */
public class IndRegrEnv implements BMDataTrack.BMIndicator {

	public static final int REGR_VAL = 0;     // Outputs
	public static final int REGR_ENVUP = 1;
	public static final int REGR_ENVDN = 2;
	public static final int REGR_STATE = 3;

	private BMInd _indBM;                    // ref to link to caller
	private SimpleRegression _regr = new SimpleRegression(true);  // regression util

	//===========================================================================
	public IndRegrEnv(BMInd indBM) {
		_indBM = indBM;
		_indBM.setNumVal(4);
	}

	//===========================================================================
	public String ind_getHdr() {
		return "RegrMid,RegrUp,RegrDn,State,";
	}

	//===========================================================================
	// called once at start
	// send back num bars to skip
	// create all the util classes you will need
	public int ind_init(int nLen) {
		UtilCalc calc = new UtilCalc();     // SMA Util Class for input data
		calc.init(nLen);
		_indBM.addCalc(calc);

		UtilCalc calc2 = new UtilCalc();     // Util calc class for measuring Envelope
		calc2.init(nLen);
		_indBM.addCalc(calc2);
		return 0;
	}

	//===========================================================================
	// called for each bar
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		if (barPrev == null) return 0;     // no bars yet

		int nMaxPar = _indBM.getNumPar();     // get the number of parameters, if no parameters, bail
		if (nMaxPar < 1) {
			_indBM.getTrack().setResponse("Missing Parameter in: " + this + "(" + nMaxPar + ")");
			return -1;
		}
		// parameters for type of envelope
		int regrType = 1;
		// Parameter 1 picks the trigger lines: 2 uses mid/mid, 3 uses dn/up, 4 uses mid/up, and
		// any other value uses dn/mid.
		if (nMaxPar > 1) regrType = (int) _indBM.getPar(1);

		double indState = UtilMisc.VAL_UNSET;
		if (!calc.addSma(bar._bar._barClose)) return -2;     // use SMA class to collect data, come back if not enough bars

		// regression
		double indRegrMid = UtilMisc.VAL_UNSET;
		double indRegrUp = UtilMisc.VAL_UNSET;
		double indRegrDn = UtilMisc.VAL_UNSET;
		if (calc._cntAll >= calc._maxWant) {
			_regr.clear();
			for (int idxVal = 0; idxVal < calc._maxUsed; ++idxVal) {
				double fX = (double) idxVal;
				double fY = calc.getVal(idxVal);
				_regr.addData(fX, fY);                        // add all the parameters you have
			}
			indRegrMid = _regr.predict(calc._maxUsed - 1);       // regression value at the latest bar
			// calc2 keeps the absolute close-to-midline distances, and the band width is the
			// largest in its window. Example: mid 100, largest distance 3 gives up 103 and dn 97.
			double fEnvDiff = UtilMisc.absDbl(indRegrMid - bar._bar._barClose);
			UtilCalc calc2 = _indBM.getCalc(1);                  // get the second calculator, and add diff, collect enough, then take max
			calc2.addSma(fEnvDiff);
			double dist = calc2.getMax();
			// Bands are set only for a positive, real midline. Otherwise they stay 1E09 and so may
			// the triggers.
			if (indRegrMid > 0 && indRegrMid != UtilMisc.VAL_UNSET) {
				indRegrUp = indRegrMid + dist;
				indRegrDn = indRegrMid - dist;
			}

			double longTrigger = indRegrDn;     // pick best for upper and lower
			double shortTrigger = indRegrUp;
			switch (regrType) {
			case 2:
				longTrigger = indRegrMid;
				shortTrigger = indRegrMid;
				break;
			case 3:
				longTrigger = indRegrDn;
				shortTrigger = indRegrUp;
				break;
			case 4:
				longTrigger = indRegrMid;
				shortTrigger = indRegrUp;
				break;
			default:
				longTrigger = indRegrDn;
				shortTrigger = indRegrMid;
				break;
			}
			indState = 0;                         // now check to see if in this channel
			// At or below the long trigger gives 1, at or above the short trigger gives -1. When
			// both hold, as with type 2 and the close on the midline, -1 wins.
			if (bar._bar._barClose <=  longTrigger) indState = 1;
			if (bar._bar._barClose >=  shortTrigger) indState = -1;

			double statePrev = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, REGR_STATE));     // check state vs previous state, if crossed this bar, make it a 2 or a -2
			// Entering a zone from a state that was not already there gives ±2. For example, a
			// previous state of 0 or less with the close now at or below the long trigger gives 2.
			if (statePrev != UtilMisc.VAL_UNSET) {
				if (statePrev <= 0 && bar._bar._barClose <= longTrigger) indState = 2;
				if (statePrev >= 0 && bar._bar._barClose >= shortTrigger) indState = -2;
			}
		}
		// These four values must be added in REGR_VAL, REGR_ENVUP, REGR_ENVDN, REGR_STATE order.
		bar.addVal(indRegrMid);
		bar.addVal(indRegrUp);
		bar.addVal(indRegrDn);
		bar.addVal(indState);
		return 0; 
	}
};
