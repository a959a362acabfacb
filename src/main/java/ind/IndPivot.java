/*
 * Detects swing highs and lows, where a bar is a pivot when it stands out against nPivL bars on
 * its left and nPivR bars on its right. ind_calc tests the bar that lies nPivR bars before the
 * current one, because its right-hand neighbours must already exist, and stores that pivot's value
 * and direction, or 0 and 0, on the current bar. Found pivots accumulate in a list that ind_init
 * clears and that is re-sorted by bar index and direction whenever calcPivotPoints adds one; when
 * _bCheckPivot is set, new pivots are also filtered against the latest stored pivot.
 */
package ind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;

public class IndPivot implements BMDataTrack.BMIndicator {
    
    /**
     * When true, a pivot that directly follows one of the same direction is kept only if it is not
     * below the earlier high, or not above the earlier low.
     */
    public boolean _bCheckPivot = true;
    private BMInd _indBM;
    /**
     * Persists across ind_calc calls; findPivotSame reads it from the end, so it relies on the
     * list staying in bar order.
     */
    private List<BarMgrPivot> _arrPivot = new ArrayList<BarMgrPivot>();
    
    /**
     * enum for Pivot Type 
     */
    public enum BMPivotType {
        PivotNone,
        PivotMinor,
        PivotMajor
    }
    /**
     * class for internal sorting of pivot points by bar index and direction of pivot
     */
    public class BMPivotSort implements Comparator<BarMgrPivot> {
        @Override
        public int compare(BarMgrPivot b1, BarMgrPivot b2) {
                int nRet = 0;
                
                // Orders by bar index; at the same index a low (-1) comes before a high (1), and
                // equal index and direction compare as 0.
                if (b1._pivotIdx < b2._pivotIdx) {
                    nRet = -1;
                } else if (b1._pivotIdx > b2._pivotIdx) {
                    nRet = 1;
                } else if (b1._pivotDir < b2._pivotDir) {
                    nRet = -1;
                } else if (b1._pivotDir > b2._pivotDir) {
                    nRet = 1;
                } 
    
                return nRet;
            }
    }
    /**
     * class BarMgrPivot, represent a pivotpoint
     */
    public class BarMgrPivot {
        public double _pivotVal;
        public int _pivotIdx;
        public int _pivotDir;
        public BMPivotType _pivotType;
        public boolean _pivotbExpired;
        
        public BarMgrPivot(double pivotVal, int pivotidx, int pivotDir, BMPivotType pivotType) {
            _pivotVal = pivotVal;
            _pivotIdx = pivotidx;
            // Any non-negative direction, including 0, is stored as 1; negative directions become
            // -1.
            if (pivotDir >= 0)
                _pivotDir = 1;
            else
                _pivotDir = -1;
            _pivotType = pivotType;
        }
        @Override
        public String toString() {
            // The bar number is shown one-based, undoing the -1 applied in ind_calc.
            String strTmp = String.format("Bar#%d ", _pivotIdx + 1);
            strTmp += String.format("Pivot=%10.5f Dir=", _pivotVal);
            strTmp += _pivotDir;
            strTmp += " Type=" + _pivotType;
            strTmp += " Exp=" + _pivotbExpired;
            return strTmp;
        }
    }
    
    public IndPivot(BMInd indBM) {
        _indBM = indBM;
        
        //   Wir haben 2 Werte im Array der Bar, den Pivotpunkt und die Richtung
        _indBM.setNumVal(2);
    }

    @Override
    public String  ind_getHdr() {
        return "Pivot,Dir,";
    }
    @Override
    public int ind_init(int nLen) {
        _arrPivot.clear();
        UtilCalc calcHigh = new UtilCalc();
        calcHigh.init(nLen);
        _indBM.addCalc(calcHigh);
        return nLen;
    }
    @Override
    public int ind_calc(BMBar bar, BMBar barPrev, UtilCalc calc) {
 
        int nPivL = (int)_indBM.getPar(0);
        int nPivR = (int)_indBM.getPar(1);
 
        double pivotVal = 0.0;
        int nDir = 0;

        // The bar number minus one becomes the index passed on to getBar; when no pivot is
        // confirmed, 0 and 0 are written.
        BarMgrPivot piv = calcPivotPoints(bar._bar._barNbr - 1, nPivL, nPivR);
        if (piv != null) {
            pivotVal = piv._pivotVal;
            nDir = piv._pivotDir;
        }
        bar.addVal(pivotVal);
        bar.addVal((double) nDir);
        
        return 0;
    }
    public int getNumPivot() {
        return _arrPivot.size();
    }
    public BarMgrPivot getPivot(int idx) {
        if (idx >= 0 && idx < getNumPivot())
            return _arrPivot.get(idx);
        else
            return null;
    }
    public BarMgrPivot findPivot (int idxBar) {
        int nMaxPivot = getNumPivot();
        for (int idxPivot = 0; idxPivot < nMaxPivot; idxPivot++) {
                BarMgrPivot piv  = getPivot(idxPivot);
                if (piv != null && piv._pivotIdx ==idxBar)
                    return piv;
        }
        return null;
    }
    public BarMgrPivot addPivot( int iBar, double fPiv, int nDir, BMPivotType nType) {
        BarMgrPivot piv = findPivot(iBar);
        // A pivot already stored at this bar index is returned unchanged, whatever its direction
        // or type, so only the first pivot found for a bar is kept.
        if (piv != null) {
            if (nType.ordinal() <= piv._pivotType.ordinal())
                return piv;
        } else {
            piv = new BarMgrPivot(fPiv, iBar, nDir, nType);
            _arrPivot.add(piv);
        }
        return piv;
    }
    /**
     * Returns -1 if the candidate bar is missing, -2 if a left-hand neighbour is missing, 0 if a
     * neighbour beats it, and 1 if it is a pivot, with its value written to pivVal[0].
     */
    public int isPivot(int iBar0, int nDir, int nPivL, int nPivR, double[] pivVal) {
        BMBar pBar0 = _indBM.getTrack().getBar(iBar0);
        
        if (pBar0 == null)
            return -1;
        
        boolean bUse_OC = false;
        boolean bAllowEqual = false;
        double fCmp;
        double fValPiv;
        
        if (nDir > 0)
            fValPiv = pBar0._bar.getBarMax(bUse_OC);
        else
            fValPiv = pBar0._bar.getBarMin(bUse_OC);
            
        
        // Left neighbours must be strictly lower for a high (strictly higher for a low), while
        // right neighbours need only not exceed it. For example, with nPivL = nPivR = 2 and highs
        // 5, 6, 8, 8, 7, the first 8 is a pivot, but the second is not, because its left neighbour
        // ties with it.
        for (int iBar = (iBar0 - nPivL); iBar < (iBar0 + nPivR + 1); iBar++) {
            // if target bar is the compare bar, continue
            if (iBar == iBar0) {
                continue;
            }
            BMBar bar = _indBM.getTrack().getBar(iBar);
            // Missing bars on the right are skipped, so a candidate near the end of the data can
            // still qualify with fewer right neighbours.
            if (bar == null) {
                // do erst ab nBar0 Werte dazu bekommen
                if (iBar < iBar0)
                    return -2;
                else
                    continue;
            } else {
                // zu vergleichender Picot ermitteln.
                if (nDir > 0) {
                    fCmp = bar._bar.getBarMax(bUse_OC);
                    if (iBar > iBar0) {
                        if (fCmp > fValPiv) {
                            return 0;
                        }
                    } else  if (!bAllowEqual) {
                        if (fCmp >= fValPiv) {
                            return 0;
                        }
                    } else {
                        if (fCmp > fValPiv) {
                            return 0;
                        }
                    }    
                } else {
                    fCmp = bar._bar.getBarMin(bUse_OC);
                    if (iBar > iBar0) {
                        if (fCmp < fValPiv) {
                            return 0;
                        }
                    } else if (!bAllowEqual) {
                        if (fCmp <= fValPiv) {
                            return 0;
                        }
                    } else {
                        if (fCmp < fValPiv) {
                            return 0;
                        }
                    }
                }
            }
        }

        if (pivVal != null)
                pivVal[0] = fValPiv;
            return 1;
    }
    public BarMgrPivot calcPivotPoints( int idxBarLast, int nPivL, int nPivR) {

        BarMgrPivot piv = null;
        double fPiv;
        int iBar = idxBarLast - nPivR;

        // Loop Pivot-  Establishing check
        // Find the pivot - search from high OR low
        //  l = Delta of left bar subtracted
        //  a = middle bar
        //  r = Delta of right bar added
        for (int nDir = -1; nDir < 2; nDir += 2) {
            // Lows are tested first and highs second, and piv keeps the entry from the last
            // accepted direction. Because addPivot matches only on bar index, a high at the same
            // bar as a stored low returns that low.
            fPiv = 0.0;
            double[] pivVal = new double[1];
            
            if (isPivot(iBar, nDir, nPivL, nPivR, pivVal) > 0) {
                fPiv = pivVal[0];
                if (_bCheckPivot) {
                    // check for followup- or downreverses
                    BarMgrPivot pivChk = findPivotSame(nDir, true);
                    // With bStop set, findPivotSame returns only the newest stored pivot, and only
                    // when it has this direction. For example, after a high of 1.2500, a new high
                    // of 1.2480 is skipped, while 1.2520 is added.
                    if (pivChk != null) {
                        if ( nDir > 0) {
                            //  Short: Aktueller hoeher als der vorheriger
                            if (fPiv < pivChk._pivotVal) {
                                continue;
                            }
                        } else {
                            if (fPiv > pivChk._pivotVal) {
                                continue;
                            }
                        }
                    }
                }
                //  Add major point to the list
                piv  = addPivot(iBar, fPiv, nDir, BMPivotType.PivotMajor);
            } 
        }
        // Pivotpunkt wurde gefunden, Array muss neu sortiert werden.
        if (piv == null)
            return null;
        
        Collections.sort(_arrPivot, new BMPivotSort());
        return piv;
    }
    public BarMgrPivot findPivotSame(int nPivDir, boolean bStop) {

        int nMaxPivot = getNumPivot();
        // Scans from the newest pivot backwards. With bStop, a pivot of the other direction ends
        // the search with null; otherwise the nearest pivot of the same direction is returned.
        for (int iPivot = (nMaxPivot - 1 ); iPivot >= 0; iPivot--) {
            BarMgrPivot piv = getPivot(iPivot);
            if (piv != null) {
                if ( bStop && piv._pivotDir != nPivDir)
                    return null;
                
                if (piv._pivotDir == nPivDir)
                    return piv;
            }
        }
        return null;
    }
}
