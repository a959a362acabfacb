package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

/**
 * Williams %R indicator. It writes two values per bar, in the order given by WILL_VAL and
 * WILL_STATE.
 */
public class IndWilliams implements BMDataTrack.BMIndicator {
	private BMInd _indBM;

	public final static int WILL_VAL     = 0;
	public final static int WILL_STATE   = 1;
	
	public IndWilliams(BMInd indBM) {
		_indBM = indBM;
		_indBM.setNumVal(2);
	}

	@Override
	public String ind_getHdr() {
		return("Williams,State,");
	}

	@Override
	public int ind_init(int nLen) {
		UtilCalc calc = new UtilCalc();
		calc.init(nLen);
		// The first calculator collects highs and the second collects lows. ind_calc reads the
		// lows calculator as getCalc(1), so the order of these adds must stay.
		_indBM.addCalc(calc);
		
		calc = new UtilCalc();
		calc.init(nLen);
		_indBM.addCalc(calc);
		return(0);
	}
	
/****
	-------------------------------------------------------------------- ;
	                    %R = -100 * (Hn - Close) / (Hn - Ln)

		WILLIAMS VALUE
		 	The Williams %R Indicator formula is Williams %R = (Hn – Pc)/(Hn – Ln) * -100
		 	where:
		 		Pc = the most recent closing price
		 		Ln = the lowest price traded of the N periods
		 		Hn = the N-period high
		WILLIAMS STATE
		 	0 = UNKNOWN
		 	-1 = OVERBOUGHT
		 	1  = OVERSOLD
		 	-2 = LEAVING OVERBOUGHT
		 	2  = LEAVING OVERSOLD
	-------------------------------------------------------------------- ;
****/
	@Override
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		
		// The first bar has no previous bar and gets no values.
		if (barPrev == null) {
			return(0);
		}
		int nMaxPar = _indBM.getNumPar();
		if (nMaxPar < 1) {
			_indBM.getTrack().setResponse("Missing Parameter in: " + this + "(" + nMaxPar + ")");
			return(-1);
		}
		// Williams is computed from the current bar
		double fH  = bar._bar._barHigh;
		double fL  = bar._bar._barLow;
		double fC  = bar._bar._barClose;
		
		double indState = UtilMisc.VAL_UNSET;
		
		// Load calculation before returning
		if (!calc.addSma(fH)) {
			return(-1);
		}
		// Example: highest high 110, lowest low 100, close 104 gives -100 * 6 / 10 = -60.
		double fMax = calc.getMax();
		
		// Load 2nd temp array
		UtilCalc calc2  = _indBM.getCalc(1);
		if (!calc2.addSma(fL)) {
			return(-2);
		}
		double fMin = calc2.getMin();
		
		double fWill = -100;
		// When the range is flat, the value stays at -100 instead of dividing by zero.
		if (fMax != fMin) {
			fWill = -100 * (fMax - fC) / (fMax - fMin);
		}
		// Now get prev results to determine state transition
		double valPrev = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, WILL_VAL));
		
		// Parameters 1 and 2 hold the overbought and oversold levels. The state stays 1E09 until
		// the window is full.
		if (nMaxPar > 2) {
			if (calc._cntAll >= calc._maxWant) {
				double fOB = _indBM.getPar(1);
				double fOS = _indBM.getPar(2);
				indState   = 0;
				if (fWill >= fOB) {
					indState = -1;
				}
				if (fWill <= fOS) {
					indState = 1;
				}
				// STATE TRANSITION			
				if (valPrev != UtilMisc.VAL_UNSET) {
					if (valPrev >= fOB && fWill < fOB) {
						indState = -2;;
					}
					if (valPrev <= fOS && fWill > fOS) {
						indState = 2;;
					}
				}
			}
		}
		// This append order must match the header and the WILL_VAL and WILL_STATE indexes.
		bar.addVal(fWill);
		bar.addVal(indState);
		return(0);
	}
}
