package pelvino;

import java.util.ArrayList;
import java.util.List;

/**
 * UtilMatrix -- hold data vector base on multi rows and columns
 *               - vector is based on consistent datum per column
 *               - input data can be TAB (.txt) or CSV (.csv)
 * 
 */
public class UtilMatrix {
    private List<UtilMatrixColumn> _arrCol;
    
    /**
     Load matrix
      
     @param strFn name of a file of tab or comma separated values
     @param bTab if false then use CSV
     @return number of columns 
     */
    public int loadMatrix(String strFn, boolean bTab) {
        UtilFile utilCSV = new UtilFile();
        utilCSV.cacheTextFile(strFn);
        return loadMatrix(utilCSV.getFileList(), bTab);
    }

    // testing
    /**
     * main -- intent is not to run main()
     * @param args ignored
     */
    public static void main(String[] args) {
        UtilMatrix mx = new UtilMatrix();
        mx.loadMatrix("C:/Database/TA/In/20151027_TrdLog_Min.txt", true);
        mx.showMatrix();
    }
    
    public void showMatrix() {
        int maxCol = _arrCol.size();
        for (int idxCol=0; idxCol<maxCol; idxCol++) {
            UtilMatrixColumn col = _arrCol.get(idxCol);
            System.err.println("Col#" + (idxCol+1) + ": " + col.toString());
        }
    }
    
    @Override
    public String toString() {
        return "Col=" + _arrCol.size() + ": " + _arrCol;
    }
    
    /**
     * Each line is split into fields, and field N goes to column N. Every line is treated alike,
     * so a header line becomes a row.
     */
    public int loadMatrix(List<String> arrAll, boolean bTab) {
        // Each load discards the columns of any earlier load.
        _arrCol = new ArrayList<>();
        
        int maxLine = arrAll.size();
        for (int idxLine=0; idxLine<maxLine; idxLine++) {
            String strCSV = arrAll.get(idxLine);
            List<String> arrCSV = new ArrayList<>();
            int maxCol = 0;
            if (!bTab) {             // want CSV?
                maxCol = UtilString.LoadCSVFields(strCSV, arrCSV);
            } else {                // else want TAB
                maxCol = UtilString.LoadTABFields(strCSV, arrCSV);
            }
            int maxRowCol = Math.max(maxCol, _arrCol.size());
            for (int idxCol=0; idxCol<maxRowCol; idxCol++) {
                String strCol = (idxCol < maxCol) ? arrCSV.get(idxCol) : "";
                UtilMatrixColumn col = null;
                // new column
                if (_arrCol.size() <= idxCol) {
                    col = new UtilMatrixColumn();
                    for (int idxPad=0; idxPad<idxLine; idxPad++) {
                        col.addRow("");
                    }
                    _arrCol.add(col);
                } else {
                    col = _arrCol.get(idxCol);
                }
                col.addRow(strCol);
            }
        }
        return _arrCol.size();
    }

    public UtilMatrixColumn getColumn(int idxCol) {
        // Out-of-range indices return null instead of throwing.
        if ((idxCol >= 0) && idxCol < _arrCol.size()) {
            return _arrCol.get(idxCol);
        }
        return null;
    }
}
