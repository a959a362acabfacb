/*
 * Produces one value per bar, the weighted moving average of the close. ind_init registers a
 * single UtilCalc sized to the period, and ind_calc feeds each close into whatever calc it is
 * handed.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;

public class IndWma implements BMDataTrack.BMIndicator {
	private BMInd _indBM;

	public IndWma(BMInd indBM) {
		_indBM = indBM;
		_indBM.setNumVal(1);
	}

	@Override
	public String ind_getHdr() {
		return("WMA,");
	}

	@Override
	public int ind_init(int nLen) {
		UtilCalc calc = new UtilCalc();
		calc.init(nLen);
		_indBM.addCalc(calc);
		// Returns the period length rather than zero.
		return(nLen);
	}

/****
	-------------------------------------------------------------------- ;
		WMA = Weighted Moving Average of the closing price
	-------------------------------------------------------------------- ;
****/
	@Override
	public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
		// The result is appended, so it becomes this indicator's slot in the bar's value list.
		double fVal = calc.addWma(bar._bar._barClose);
		bar.addVal(fVal);
		return(0);
	}

}
