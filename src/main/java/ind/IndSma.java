package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;

/**
 * Simple moving average of the close, one output per bar.
 */
public class IndSma implements BMDataTrack.BMIndicator {

	private BMInd _indBM;          

	//===========================================================================
	public IndSma(BMInd indBM) {
		_indBM = indBM;             // save to caller reference
		_indBM.setNumVal(1);        // 1 output
	}

	//===========================================================================
	// optionally override display names for columns
	// NOTE: For COMBINED track, use column names without decoration
	public String ind_getHdr() {
		if (_indBM.getNumPar() < 1) return "SMA,";              // if default does not work, construct own
		// The length is shown with no decimals, for example 14.0 gives "SMA(14),".
		return "SMA(" + String.format("%.0f", _indBM.getPar(0)) + "),";
	}

	//===========================================================================
	// called once at start
	// send back num bars to skip
	// create all the util classes you will need
	public int ind_init(int nLen) {
		UtilCalc calc = new UtilCalc();      // calc
		calc.init(nLen);
		_indBM.addCalc(calc);

		// Tells the caller to skip the first nLen bars.
		return nLen;
	}

	//===========================================================================
	// called for each bar
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		// No previous bar is needed, so this runs from the first bar. When addSma returns false,
		// no value is added for this bar.
		if (!calc.addSma(bar._bar._barClose)) return -2;     // add SMA value
		Double fVal = calc._fResult; 
		bar.addVal(fVal);                                    // add indicator value to bar
		return 0;
	}

};
