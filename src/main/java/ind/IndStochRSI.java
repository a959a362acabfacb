package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

//===========================================================================
public class IndStochRSI implements BMDataTrack.BMIndicator {

	public static final int STOCHRSI_STOCH = 0;     // values in a bar
	public static final int RSI_STATE = 1;
	public static final int RSI_VAL = 2;

	private BMInd _indBM;                    // ref to link to caller
	/**
	 * Counts the bars that had a previous bar since the last ind_init.
	 */
	private int _cntBar = 0;

	//===========================================================================
	public IndStochRSI(BMInd indBM) {
		_indBM = indBM;
		// Only StochRSI and state are added per bar.
		_indBM.setNumVal(2);                   // hide RSIVAL from view
	}

	//===========================================================================
	public String ind_getHdr() {
		UtilCalc calc = _indBM.getCalc(0);
		if (calc == null) return "StochRSI,State,";
		// The header includes the window length, for example "StochRSI14,State,".
		return "StochRSI" + calc._maxWant + ",State,";
	}

	//===========================================================================
	// called once at start
	// send back num bars to skip
	// create all the util classes you will need
	public int ind_init(int nLen) {
		_cntBar = 0;
		UtilCalc calc = new UtilCalc();      // calc for positive change avg
		calc.init(nLen);
		_indBM.addCalc(calc);

		calc = new UtilCalc();      // calc for negative change avg
		calc.init(nLen);
		_indBM.addCalc(calc);

		calc = new UtilCalc();      // calc for RSI min
		calc.init(nLen);
		_indBM.addCalc(calc);

		calc = new UtilCalc();      // calc for RSI max
		calc.init(nLen);
		_indBM.addCalc(calc);

		return 0;
	}

	//===========================================================================
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		if (barPrev == null) return 0;

		int nMaxPar = _indBM.getNumPar();   // get number of parameters, if no parameters, bail
		if (nMaxPar < 1) {
			_indBM.getTrack().setResponse("Missing Parameter in: " + this + "(" + nMaxPar + ")");
			return -1;
		}
		int nType = 1;
		if (nMaxPar > 3) nType = (int) _indBM.getPar(3);

		double indRSI = UtilMisc.VAL_UNSET;     //  ouput data
		double indState = UtilMisc.VAL_UNSET;

		double fStochRSI = 0;                   // final output

		double chgNet = bar._bar._barClose - barPrev._bar._barClose;  
		UtilCalc calcNeg = _indBM.getCalc(1);   // avg of negative changes

		boolean bStochChartsStyle = true;
		
		_cntBar++;
		// The RSI counts as valid from the _maxWant-th bar that has a previous bar onward.
		boolean bCalcRSI = (_cntBar >= calc._maxWant) ;
		
		if (bStochChartsStyle)		{
			// During warm-up only the side that moved gets a value. After warm-up the other side
			// gets 0, so both averages update every bar.
			boolean bSmooth = (_cntBar > calc._maxWant);
			double avgPos = 0, avgNeg = 0;
			if (chgNet >= 0) {
				if (!calc.addSmoothedAvg(chgNet, bSmooth)) return -2;
				if (bSmooth) {
					calcNeg.addSmoothedAvg(0, bSmooth);
				}
			} else {
				if (!calcNeg.addSmoothedAvg(-chgNet, bSmooth)) return -2;
				if (bSmooth) {
					calc.addSmoothedAvg(0, bSmooth);
				}
			}
			avgPos = avgPos = calc._fResult;
			avgNeg = calcNeg._fResult; 
			double chgRatio = 0;
			// Zero losses sets the ratio to 100, giving an RSI of about 99.01. Example: avgPos 2,
			// avgNeg 1 gives 66.67.
			if (avgNeg <= 0) 
				chgRatio = 100; 
			else 
				chgRatio = avgPos / avgNeg; 
			
			indRSI= 100 - (100 / (1 + chgRatio));
			// Before the RSI is valid it is reported as 0.
			if (!bCalcRSI)	indRSI=0;
		}
		else		{
			// RSI = 50 * (1+rs)  where rs = avg(price change) / avg( abs(price change))
			double chgAbs = UtilMisc.absDbl(chgNet);
			if (!calc.addAvg(chgNet, nType)) return -2;
			if (!calcNeg.addAvg(chgAbs, nType)) return -2;
			double avgNet = calc._fResult;
			double avgAbs = calcNeg._fResult; 
			double chgRatio = 0;
			if (avgAbs != 0) chgRatio = avgNet / avgAbs;
			indRSI = 50.0 * (1.0+chgRatio);			
		}

		if (bCalcRSI)
		{
			UtilCalc calcMin = _indBM.getCalc(2);
			UtilCalc calcMax = _indBM.getCalc(3);
			// The min/max calculators are fed only with valid RSI values. Example: RSI 60, min 40,
			// max 80 gives 50. A zero range leaves 0.
			calcMin.addSma(indRSI);            // add current RSI to the max/min calculators
			calcMax.addSma(indRSI);
			double fMin = calcMin.getMin();
			double fMax = calcMax.getMax();
			double fRange = fMax - fMin;
			if (fRange > 0 ) fStochRSI = (100 * (indRSI - fMin)) / fRange;     // calculate StochRSI using max/min
		}

		// Same level and crossing states as in IndRSI, applied to StochRSI.
		if (nMaxPar > 1 && bCalcRSI) {
			double fStochRSI_OB = _indBM.getPar(1);
			double fStochRSI_OS = _indBM.getPar(2);
			indState = 0;
			if (fStochRSI >= fStochRSI_OB) indState = -1;
			if (fStochRSI <= fStochRSI_OS) indState = 1;
			double valPrev = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, STOCHRSI_STOCH));
			if (valPrev != UtilMisc.VAL_UNSET) {
				if (valPrev >= fStochRSI_OB && fStochRSI < fStochRSI_OB) indState = -2;
				if (valPrev <= fStochRSI_OS && fStochRSI > fStochRSI_OS) indState = 2;
			}
		}
		bar.addVal(fStochRSI);                  // StochRSI value
		bar.addVal(indState);                   // indState marked with new value
		return 3;
	}
};
