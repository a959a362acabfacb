/*
 * Tracks two exponential moving averages of the bar close and turns their relationship into a
 * state value on every bar. ind_init registers two calculators, and ind_calc feeds both with the
 * close, then appends the two averages and the state in that order. Crossings are found by reading
 * this indicator's averages back from the previous bar, so each state depends on values already
 * stored on the bar before.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

public class IndEMACross implements BMDataTrack.BMIndicator {
    /**
     * Positions of the three values in each bar, matching the order in which ind_calc appends
     * them.
     */
    public static final int EMACROSS1 = 0;
    public static final int EMACROSS2 = 1;
    public static final int EMACROSS_STATE = 2;
    
    private BMInd _indBM;
    
    public IndEMACross(BMInd indBM) {
        _indBM = indBM;
        _indBM.setNumVal(3);
    }

    @Override
    public String  ind_getHdr() {
        if (_indBM.getNumPar() < 2)
            return "EMA1,EMA2,State,";
        
        return "EMA1(" + String.format("%.0f", _indBM.getPar(0)) + "),EMA2("
                +  String.format("%.0f", _indBM.getPar(1)) + "),State,";
    }

    @Override
    public int ind_init(int nLen) {
        UtilCalc calc = new UtilCalc();
        calc.init(nLen);
        _indBM.addCalc(calc);

        calc = new UtilCalc();
        int nLen2 = (int)_indBM.getPar(1);
        calc.init(nLen2);
        _indBM.addCalc(calc);
        return 0;
    }

    @Override
    public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
        if (barPrev == null)
            return 0;
        
        int nMaxPar = _indBM.getNumPar();
    
        if (nMaxPar < 1) {
            _indBM.getTrack().setResponse("Missing Parameter in: " + this + "(" + nMaxPar + ")");
        }
        
        if (!calc.addEma(bar._bar._barClose)) {
            return -2;
        }
        double ema1 = calc._fResult;

        UtilCalc calc2 = _indBM.getCalc(1);
        if (!calc2.addEma(bar._bar._barClose)) {
            return -2;
        }
        double ema2 = calc2._fResult;
        
        // 1E09 marks a value that is not set
        double indState = UtilMisc.VAL_UNSET;
        double prevEma1 = UtilMisc.VAL_UNSET;
        double prevEma2 = UtilMisc.VAL_UNSET;
        // The state stays unset until the first calculator has seen as many closes as it wants;
        // then -1 or 1 tells which average is higher, and equal averages leave it unset.
        if (barPrev != null && calc._cntAll >= calc._maxWant) {
            if (ema1 < ema2)
                indState = -1.0;
            if (ema1 > ema2)
                indState = 1.0;
            prevEma1 = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, 0));
            prevEma2 = barPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, 1));
        }
        
        // A crossing takes precedence over the plain state. For example, previous averages 10.0
        // and 10.2 followed by 10.3 and 10.25 give 2, and the reverse move gives -2.
        if (prevEma1 != UtilMisc.VAL_UNSET && prevEma2 != UtilMisc.VAL_UNSET) {
            if (ema1 < ema2 && prevEma1 >= prevEma2)
                indState = -2.0;
            if (ema1 > ema2 && prevEma1 <= prevEma2)
                indState = 2.0;
        }
        
        bar.addVal(ema1);
        bar.addVal(ema2);
        bar.addVal(indState);
        
        return 0;
    }
}
