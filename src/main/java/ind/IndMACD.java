/*
 * Computes a MACD-style histogram from the close. A fast and a slow exponential average give a
 * difference, and a third exponential average of that difference serves as the signal. ind_calc
 * appends the difference minus the signal, the raw difference, the signal and a state code, in the
 * order named by the constants. The state compares the histogram's sign with the value stored on
 * the previous bar.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

public class IndMACD implements BMDataTrack.BMIndicator {
    public static final int MACD_MACD = 0;
    public static final int MACD_DIFF = 1;
    public static final int MACD_AVG = 2;
    public static final int MACD_STATE = 3;
    
    public static final boolean MACD_EXTRA =false;

    private BMInd _indBM;
    
    public IndMACD(BMInd indBM) {
        _indBM = indBM;      
        _indBM.setNumVal(4);
    }

    @Override
    public String  ind_getHdr() {
        return "MACD,Diff,Avg,State,";
    }
    @Override
    public int ind_init(int nLen) {
        UtilCalc calc = new UtilCalc();
        calc.init(nLen);
        _indBM.addCalc(calc);

        // Initialisieren der anderen Indikatoren
        int slowLength = (int)_indBM.getPar(1);
        UtilCalc calc2 = new UtilCalc();
        calc2.init(slowLength);
        _indBM.addCalc(calc2);

        // Initialisieren der anderen Indikatoren
        int macdLength = (int)_indBM.getPar(2);
        UtilCalc calc3 = new UtilCalc();
        calc3.init(macdLength);
        _indBM.addCalc(calc3);
        return 0;
    }
    @Override
    public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
        UtilCalc calcAvgFast, calcAvgSlow, calcMACD;
 
        int nMaxPar = _indBM.getNumPar();
        if (nMaxPar < 3) {
            _indBM.getTrack().setResponse("Missing Parameter in: " + this + "(" + nMaxPar + ")");
            return -1;
        }
        
        if (!calc.addEma(bar._bar._barClose)) {
            return -2;
        }
        calcAvgFast = calc;
        double avgFast = calc._fResult;
        calcAvgSlow = _indBM.getCalc(1);
        if (!calcAvgSlow.addEma(bar._bar._barClose)) {
            return -2;
        }
        double avgSlow = calcAvgSlow._fResult;
        calcMACD = _indBM.getCalc(2);
        
        double macd = 0.0;
        double avgDiff = avgFast - avgSlow;
        // Until the fast calculator has seen as many closes as the slow one wants, the result is 0
        // and the signal average is not fed.
        if (calcAvgFast._cntAll < calcAvgSlow._maxWant) {
            macd = 0.0;
        } else {
            if (!calcMACD.addEma(avgDiff)) {
                return -2;
            }
            macd = avgDiff - calcMACD._fResult;
        }
        double indState = 0.0;
        if (macd < 0.0)
            indState = -1.0;
        if (macd > 0.0)
            indState = 1.0;
        if (barPrev != null) {
            double valPrev = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, 0));
            // 1E09 marks a value that is not set
            if (valPrev != UtilMisc.VAL_UNSET) {
                if (valPrev >= 0.0 && macd < 0.0)
                    indState = -2.0;
                if (valPrev <= 0.0 && macd > 0.0)
                    indState = 2.0;
            }
        }

        bar.addVal(macd);
        bar.addVal(avgDiff);
        bar.addVal(calcMACD._fResult);
        bar.addVal(indState);
        return 0;
    }
}
