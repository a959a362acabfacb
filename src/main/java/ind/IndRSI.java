package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

//===========================================================================
// params: 0=length, 1=overbought level, 2=oversold level, 3=type of avg
public class IndRSI implements BMDataTrack.BMIndicator {

	public static final int RSI_VAL = 0;     // values in a bar
	public static final int RSI_STATE = 1; 

	private BMInd _indBM;                    // ref to link to caller

	//===========================================================================
	public IndRSI(BMInd indBM) {
		_indBM = indBM;
		_indBM.setNumVal(2);     // 2 outputs
	}

	//===========================================================================
	// optionally override display names for columns
	// NOTE: For COMBINED track, use column names without decoration
	public String ind_getHdr() {
		return "RSI,State,";
	}

	//===========================================================================
	// called once at start
	// send back num bars to skip
	// create all the util classes you will need
	public int ind_init(int nLen) {
		UtilCalc calc = new UtilCalc();      // calc for up chg
		calc.init(nLen);
		_indBM.addCalc(calc);

		calc = new UtilCalc();      // calc for down chg
		calc.init(nLen);
		_indBM.addCalc(calc);
		return 0;
	}

	//===========================================================================
	// called for each bar
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		// The first bar has no previous close, so no change can be measured. It returns before
		// adding any value.
		if (barPrev == null) return 0;

		int nMaxPar = _indBM.getNumPar();   // get the number of parameters, if no parameters, bail
		if (nMaxPar < 1) {
			_indBM.getTrack().setResponse("Missing Parameter in: " + this + "(" + nMaxPar + ")");
			return -1;
		}
		int nType = 1;
		if (nMaxPar > 3) nType = (int) _indBM.getPar(3);

		// 1E09 marks "no value". Later bars compare the previous value against it before testing
		// for crossings.
		double indRSI = UtilMisc.VAL_UNSET;     //  ouput data
		double indState = UtilMisc.VAL_UNSET;

		double chgNet = bar._bar._barClose - barPrev._bar._barClose;     // calculate RSI
		double chgUp = 0;
		double chgDn = 0;
		if (chgNet > 0) chgUp = chgNet;
		if (chgNet < 0) chgDn = -chgNet;

		if (!calc.addAvg(chgUp, nType)) return -2;
		// getCalc(1) is the calculator added second in ind_init, the down-change average. The add
		// order there must stay the same.
		UtilCalc calc2 = _indBM.getCalc(1);
		if (!calc2.addAvg(chgDn, nType)) return -2;
		double avgUp = calc._fResult;
		double avgDn = calc2._fResult;

		double chgRatio = 0;
		if (avgDn != 0) chgRatio = avgUp/avgDn;
		// No down moves gives 100, which avoids dividing by zero. Example: avgUp 2, avgDn 1 gives
		// ratio 2, so RSI = 100 - 100/3 = 66.67.
		if (avgDn == 0) 
			indRSI = 100;
		else 
			indRSI = 100 - (100 / (1 + chgRatio));

		// The state is set only once the window is full and overbought/oversold levels are given.
		// Before that it stays 1E09.
		if (nMaxPar > 1 && calc._cntAll >= calc._maxWant) {    // do indState based on crossings
			double fRSI_OB = _indBM.getPar(1);
			double fRSI_OS = _indBM.getPar(2);
			indState = 0;
			// -1 at or above overbought, 1 at or below oversold, 0 between. If both tests hold, 1
			// wins because it is checked last.
			if (indRSI >= fRSI_OB) indState = -1;
			if (indRSI <= fRSI_OS) indState = 1;
			double valPrev = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, RSI_VAL));      // get previous value
			// Leaving a zone overrides the level state: -2 when falling out of overbought, 2 when
			// rising out of oversold.
			if (valPrev != UtilMisc.VAL_UNSET) {
				if (valPrev >= fRSI_OB && indRSI < fRSI_OB) indState = -2;
				if (valPrev <= fRSI_OS && indRSI > fRSI_OS) indState = 2;
			}
		}
		bar.addVal(indRSI);
		bar.addVal(indState);
		return 2;
	}
};
