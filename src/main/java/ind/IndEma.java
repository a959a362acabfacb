/*
 * Appends one value per bar: the exponential moving average of the close, fed through the
 * calculator that ind_init registers.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;

/**
* BarManager Indicator Module calculate the exponential moving average indicator.
*/
public class IndEma implements BMDataTrack.BMIndicator {
    
    private BMInd _indBM;
    
    public IndEma(BMInd indBM) {
        _indBM = indBM;
        _indBM.setNumVal(1);
    }

    @Override
    public String  ind_getHdr() {
        return "EMA,";
    }
    @Override
    public int ind_init(int nLen) {
        UtilCalc calc = new UtilCalc();
        calc.init(nLen);
        _indBM.addCalc(calc);

        return nLen;
    }
    @Override
    public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
        // No previous bar is required, so the first bar also gets a value; a calculator failure
        // returns -2.
        if (!calc.addEma(bar._bar._barClose)) {
            return -2;
        }
        Double fVal = calc._fResult;
        
        bar.addVal(fVal);
        return 0;
    }
}
