package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

//===========================================================================
public class IndStochFast implements BMDataTrack.BMIndicator {

	public static final int STOCH_FAST = 0;     // values in a bar
	public static final int STOCH_SLOW = 1;
	public static final int STOCH_STATE = 2;

	private BMInd _indBM;                    // ref to link to caller

	public IndStochFast(BMInd indBM) {
		_indBM = indBM;
		_indBM.setNumVal(3);
	}

	//===========================================================================
	// optionally override display names for columns
	// NOTE: For COMBINED track, use column names without decoration
	public String ind_getHdr() {
		String strHdr = "FastK,FastD,State,";
		if (_indBM._bStochExtra) strHdr += "FastRaw,Curr,Range,";
		return strHdr;
	}

	//===========================================================================
	// called once at start
	// send back num bars to skip
	// create all the util classes you will need
	public int ind_init(int nLen) {
		// The output count must match the header and the addVal calls: 3 values, or 6 with the
		// extra columns. Set here, as callers raise _bStochExtra after construction.
		_indBM.setNumVal(_indBM._bStochExtra ? 6 : 3);
		UtilCalc calc = new UtilCalc();      // calc for max (usually high)
		calc.init(nLen);
		_indBM.addCalc(calc);

		calc = new UtilCalc();      // calc for min (usually low)
		calc.init(nLen);
		_indBM.addCalc(calc);

		// Parameters 1 and 2 are read here, before ind_calc checks the parameter count. Parameter
		// 3 is the average type, read in ind_calc.
		int nLenFastK = UtilMisc.roundDouble(_indBM.getPar(1));      // FastK smoothing length
		calc = new UtilCalc();                                                      // calc for FastK
		calc.init(nLenFastK);                                  
		_indBM.addCalc(calc);

		int nLenFastD = UtilMisc.roundDouble(_indBM.getPar(2));      // FastD smoothing length
		calc = new UtilCalc();                                                      // calc for FastD
		calc.init(nLenFastD);
		_indBM.addCalc(calc);

		return nLen;
	}

	//===========================================================================
	// called for each bar
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		int nMaxPar = _indBM.getNumPar();   // get the number of parameters, if no parameters, bail
		if (nMaxPar < 1) {
			_indBM.getTrack().setResponse("Missing Parameter in: " + this + "(" + nMaxPar + ")");
			return -1;
		}

		double fH = bar._bar._barHigh;                 // initialize low hi close
		double fL = bar._bar._barLow;
		double fC = bar._bar._barClose;

		// The calculator order is 0 highs, 1 lows, 2 K, 3 D, the same order as addCalc in
		// ind_init.
		if (!calc.addSma(fH)) return -1;       // add high for max calculator, come back if not enough bars
		double fMax = calc.getMax();                  // get max value

		double indState = UtilMisc.VAL_UNSET;

		UtilCalc calc2 = _indBM.getCalc(1);
		if (!calc2.addSma(fL)) return -2;     // add low for min calculator, come back if not enough bars
		double fMin = calc2.getMin();                // get min value

		double fCurr = fC - fMin;                    // current bar value
		double fRange = fMax - fMin;                 // bar range
		double fFastKRaw = 0;                        // raw %K
		// Example: high 110, low 100, close 105 gives 50. A flat window, where range is 0, gives 0
		// instead of dividing.
		if (fRange != 0) fFastKRaw = (100 * fCurr) / fRange;

		int nType = UtilMisc.roundDouble(_indBM.getPar(3));             // type of avg used for both smoothers
		UtilCalc calcK = _indBM.getCalc(2);
		if (!calcK.addAvg(fFastKRaw, nType)) return -3;     
		double stochK = calcK._fResult;

		UtilCalc calcD = _indBM.getCalc(3);                 // put K through filter again
		if (!calcD.addAvg(stochK, nType)) return -3;
		double stochD = calcD._fResult;                   // get D value

		// The state is evaluated only after the window is full. On a bar with no previous bar it
		// returns without adding any values.
		if (calc._cntAll >= calc._maxWant)                        // Add state logic
		{
			if (barPrev == null) return 0;	                                                  // return if first bar

			double valPrev = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, STOCH_FAST));   // previous %K
			// With more than four parameters, K is compared to overbought (4) and oversold (5)
			// levels. Otherwise K is compared to D.
			if (nMaxPar > 4) {                                                   // case that you compare K to constant value
				double fStoch_OB = _indBM.getPar(4);
				double fStoch_OS = _indBM.getPar(5);
				if (stochK >= fStoch_OB) indState = -1;
				if (stochK <= fStoch_OS) indState = 1;
				if (valPrev != UtilMisc.VAL_UNSET) {
					if (valPrev >= fStoch_OB && stochK < fStoch_OB) indState = -2;   // cross value of OB 
					if (valPrev <= fStoch_OS && stochK > fStoch_OS) indState = 2;
				}
			} 
			else {                                     // compare K to D
				// K equal to D counts as -1.
				if (stochK > stochD) indState = 1; else indState = -1;             // check now
				double valPrevD = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, STOCH_SLOW));     // check prev
				if (valPrev != UtilMisc.VAL_UNSET && valPrevD != UtilMisc.VAL_UNSET) {
					// ±2 when K crosses D on this bar.
					if (valPrev >= valPrevD && stochK < stochD) indState = -2;      // cross value
					if (valPrev <= valPrevD && stochK > stochD) indState = 2;
				}
			}
		}
		bar.addVal(stochK);                         // add output values to bar
		bar.addVal(stochD);
		bar.addVal(indState);

		// The extras come after the three main values, in header order.
		if (_indBM._bStochExtra) {                  // add extra debug data if anyone uses it
			bar.addVal(fFastKRaw);
			bar.addVal(fCurr);
			bar.addVal(fRange);
		}
		return 0;
	}
};
