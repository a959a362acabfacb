/*
 * Computes an oscillator from the bar midpoint, (high + low) / 2. It keeps two simple moving
 * averages of that midpoint and stores their difference, the midpoint and both averages as four
 * values per bar.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

/**
* BarManager Indicator Module calculate the Elliot Oscillator indicator.
*/
public class IndElliotOsc implements BMDataTrack.BMIndicator {
    
    private BMInd _indBM;
    
    public IndElliotOsc(BMInd indBM) {
        _indBM = indBM;
        _indBM.setNumVal(4);
    }

    @Override
    public String  ind_getHdr() {
        return "EO,MidPrc,Avg1,Avg2,";
    }
    @Override
    public int ind_init(int nLen) {
        UtilCalc calc = new UtilCalc();
        calc.init(nLen);
        _indBM.addCalc(calc);

        // The second average's length is parameter 1, rounded to an int.
        int nLen2 = UtilMisc.roundDouble(_indBM.getPar(1));
        calc = new UtilCalc();
        calc.init(nLen2);
        _indBM.addCalc(calc);
        return nLen;
    }
    @Override
    public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
        // Nothing is appended on the first bar.
        if (barPrev == null)
            return 0;
        
        double fMidPrc = (bar._bar._barHigh + bar._bar._barLow) / 2.0;
        if (!calc.addSma(fMidPrc)) {
            return -2;
        }
        UtilCalc calcAvg2 = _indBM.getCalc(1);
        if (!calcAvg2.addSma(fMidPrc)) {
            // The value -3 separates a failure of the second average from -2, which marks a
            // failure of the first.
            return -3;
        }
        
        Double fVal = calc._fResult - calcAvg2._fResult;
        bar.addVal(fVal);
        bar.addVal(fMidPrc);
        bar.addVal(calc._fResult);
        bar.addVal(calcAvg2._fResult);
        return 0;
    }
}
