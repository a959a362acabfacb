/*
 * Holds one column of string values, in the order they were added, together with a first-seen list
 * of its distinct values. It also keeps a running minimum, maximum, sum, count and average of each
 * value after conversion with UtilMisc.getDoubleAlways. addRow is the only method that changes
 * this state, and the getters return null or -1 instead of throwing.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

/**
 * UtilMatrixColumn -- hold list of values for use by UtilMatrix
 * 
 * - will keep min, max, avg, and custom values
 * - will also hold unique values
 * 
 */
public class UtilMatrixColumn {

        public double _colMin;
        public double _colMax;
        public double _colSum;
        public double _colAvg;
        public int _colCnt;
        
        public int _colCust1 = 0;
        public int _colCust2 = 0;
        public int _colCust3 = 0;

        private String _strResponse;
        
        private List<String> _arrRows = new ArrayList<>();   // all values
        private List<String> _arrUnique = new ArrayList<>(); // only unique values

        public String getResponse() {
            return _strResponse;
        }
        
        public int addRow(String strVal) {
            
            // recalc data
            double fVal = UtilMisc.getDoubleAlways(strVal);
            // The first row seeds every statistic, so min and max never start from the 0 field
            // default. Example: after rows "3" and "5", min is 3, max is 5, sum is 8, count is 2
            // and average is 4.
            if (_arrRows.size() < 1) {
                _colMin = fVal;
                _colMax = fVal;
                _colAvg = fVal;
                _colSum = fVal;
                _colCnt = 1;
            } else {
                if (_colMin > fVal) _colMin = fVal;
                if (_colMax < fVal) _colMax = fVal;
                _colSum += fVal;
                _colCnt++;
                _colAvg = _colSum / _colCnt;
            }
            
            // add unique
            if (!UtilString.findStringInList(strVal, _arrUnique)) {
                _arrUnique.add(strVal);
            }
            
            // add value
            _arrRows.add(strVal);
            
            return _arrRows.size();
        }
        
        @Override
        public String toString() {
            return "Min=" + _colMin + " Max=" + _colMax + " Avg=" + _colAvg + 
                   " Unique=" + _arrUnique.size() +  " Rows=" + _arrRows.size() + 
                   " Cust=" + _colCust1 + "/" + _colCust2 + "/" + _colCust3;
        }
        
        public int getNumRow() {
            if (_arrRows == null) return -1;
            return _arrRows.size();
        }

        public int getNumUnique() {
            if (_arrUnique == null) return -1;
            return _arrUnique.size();
        }
        
        // idxVal -- zero based index into row array
        public String getRow(int idxVal) {
            // Rows are counted from zero, and an index outside the list gives null rather than an
            // exception.
            if ((idxVal < 0) || (idxVal >= _arrRows.size())) return null;
            return _arrRows.get(idxVal);
        }

        // idxVal -- zero based index into unique array
        public String getUnique(int idxVal) {
            if ((idxVal < 0) || (idxVal >= _arrUnique.size())) return null;
            return _arrUnique.get(idxVal);
        }
    }
