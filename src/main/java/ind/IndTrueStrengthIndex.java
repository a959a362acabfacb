package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

//===========================================================================
public class IndTrueStrengthIndex implements BMDataTrack.BMIndicator {

	private BMInd _indBM;

	//===========================================================================
	public IndTrueStrengthIndex(BMInd indBM) {
		_indBM = indBM;
		_indBM.setNumVal(6);
	}

	//===========================================================================
	public String ind_getHdr() {
		return 	"TSI,Diff,DiffAvg2,AbsAvg2,DiffAvg1,AbsAvg1,";
	}

	//===========================================================================
	// called once at start
	// send back num bars to skip
	// create all the util classes you will need
	public int ind_init(int nLen) {
		UtilCalc calc = new UtilCalc();      // calc for AbsAvg1
		calc.init(nLen);
		_indBM.addCalc(calc);

		// Parameter 1 is the short smoothing length. It is read without checking the parameter
		// count.
		int nLenShort = UtilMisc.roundDouble(_indBM.getPar(1));

		calc = new UtilCalc();      // calc for AbsAvg2 (AbsAvg1 smoothed over short length)
		calc.init(nLenShort);
		_indBM.addCalc(calc);

		// Calculators are added in the order AbsAvg1, AbsAvg2, DiffAvg1, DiffAvg2. getCalc(1..3)
		// in ind_calc relies on that order.
		UtilCalc calc3 = new UtilCalc();      // calc for DiffAvg1
		calc3.init(nLen);
		_indBM.addCalc(calc3);

		calc = new UtilCalc();      // calc for DiffAvg2 (DiffAvg1 smoothed over short length)
		calc.init(nLenShort);
		_indBM.addCalc(calc);		// add it here after other two

		return nLen;
	}

	//===========================================================================
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		// The first bar has no previous close and gets no values.
		if (barPrev == null) return 0;
		if (barPrev == null) return -2;

		double fDiff = bar._bar._barClose - barPrev._bar._barClose;                             // diff from last bar
		double fAbsDiff = fDiff;
		if (fAbsDiff < 0) fAbsDiff = -fAbsDiff;
		// The same average type, 2, is used for all four smoothers.
		int nType = 2;

		if (!calc.addAvg(fAbsDiff, nType)) return -2;                      // avg of absolute diff
		double fAbsAvg1 = calc._fResult;                                                        // save it

		UtilCalc calcAvg2 = _indBM.getCalc(1);        
		if (!calcAvg2.addAvg(fAbsAvg1, nType)) return -3;                  // put AbsAvg through smoother
		double fAbsAvg2 = calcAvg2._fResult;                                                    // save it

		UtilCalc calcAvg3 = _indBM.getCalc(2);        
		UtilCalc calcAvg4 = _indBM.getCalc(3);        
		double fTSI = 0;
		double fDiffAvg1 = 0;
		double fDiffAvg2 = 0;
		// While AbsAvg2 is 0, TSI and both diff averages output 0, and the diff calculators get no
		// input that bar. Example: DiffAvg2 0.5, AbsAvg2 2 gives TSI 25.
		if (fAbsAvg2 != 0) 
		{
			// calculation of TSI
			if (!calcAvg3.addAvg(fDiff, nType)) return -2;                                 // average diff
			fDiffAvg1 = calcAvg3._fResult;  

			if (!calcAvg4.addAvg(fDiffAvg1, nType)) return -3;                   // put avg through smoother
			fDiffAvg2 = calcAvg4._fResult;                                                      // save it
			fTSI = (100 * fDiffAvg2) / fAbsAvg2;
		}

		// This order must match the header columns.
		bar.addVal(fTSI);
		bar.addVal(fDiff);                 // for debugging without bar window
		bar.addVal(fDiffAvg2);             // Diff twice averaged
		bar.addVal(fAbsAvg2);              // abs twice average
		bar.addVal(fDiffAvg1);             // Diff avg only
		bar.addVal(fAbsAvg1);              // abs avg only

		return 0;
	}

};
