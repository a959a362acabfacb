package pelvino;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;

/**
 * Log Event with TimeStamp to a designated file
 *
 */

public class UtilLog  {
    public static final String DIR_LOG = "Log";
    public static final String FN_LOGCOPY = "Log.txt";

    private String          _strHome;
    private String          _strName;
    private String          _strFnLog;
    private String          _logExt = ".txt";

    public String           _strResponse;       // most recent response

    private UtilDateTime    _logDate;
    private FileOutputStream _logOut;

    private JTextArea       _textAreaLog = null;
    public  String          _strExe;            // viewer used by viewLog

    /**
     Init the log with a home directory and a starting filename
     @param strHome home directory with log sub-folder
     @param strName base name of log file
     */
    public UtilLog(String strHome, String strName) {
        _strHome = strHome;
        _strName = strName;
    }

    /**
     Init the log with a home directory and a starting filename
     @param strHome home directory with log sub-folder
     @param strName base name of log file
     @param logExt extention of logfile (.log)
     */
    public UtilLog(String strHome, String strName, String logExt) {
        _strHome = strHome;
        _strName = strName;
        _logExt = logExt;
    }
    
    /**
     Add new entry to log
     @param strMsg string to add
     @return # of characters added to file (-1 = error, -2 = empty message)
     */
    public int addLog(String strMsg) {
        // Null returns -1, the same code as a write failure. An empty message returns -2 and
        // writes nothing.
        if (strMsg == null) return -1;
        if (strMsg.length() < 1) return -2;
        try {
            // init log?
            if (_logOut == null) {
                // set date and name
                _logDate = new UtilDateTime();
                makeFnLog();
                // create log (& directory)
                UtilFile.makeDirectoryFromFile(_strFnLog);
                // Append mode keeps entries already written today when the log is reopened, e.g.
                // after a restart or setName.
                _logOut = new FileOutputStream(_strFnLog, true);
            }
            // same day?
            UtilDateTime now = new UtilDateTime();
            // When the date no longer matches the one the current file was opened for (compareDT
            // level 3), the stream is closed and logging moves to a new dated folder.
            if (now.compareDT(_logDate, UtilDateTime.CMP_DAY) != 0) {
                                                                        // no, create new file
                _logOut.close();
                _logDate = new UtilDateTime();
                makeFnLog();
                UtilFile.makeDirectoryFromFile(_strFnLog);
                // This stream is opened without append, so an existing file at the new date's path
                // is overwritten rather than extended.
                _logOut = new FileOutputStream(_strFnLog);
            }
            // append to log
            String strOut = UtilDateTime.getCurrentDateTimeString() + "|" + strMsg + "\r\n";
            System.out.print(strOut);
            _logOut.write(strOut.getBytes());
            _logOut.flush();
            if (_textAreaLog != null) {
                // The text area gets only the message, without timestamp, ending in "\n" rather
                // than CRLF.
                _textAreaLog.append(strMsg + "\n");
            }
            // The count is characters in the full line, including timestamp, "|" and CRLF. The
            // bytes written use the platform default charset, so they can differ for non-ASCII
            // text.
            return strOut.length();
        } catch (Exception ex) {
            // Failures are reported only through _strResponse and the -1 return.
            _strResponse = "WriteList: Exception: " + ex.getMessage();
            return -1;
        }
    }
    
    // helper
    private void makeFnLog() {
        // Path is Home/Log/<date folder>/Name+ext, e.g. "App", "Trade", ".txt" gives
        // App/Log/<date>/Trade.txt. The separators are then made platform-specific.
        _strFnLog = _strHome + File.separator + DIR_LOG + File.separator + 
                    _logDate.getYYYYMMDD() + File.separator + _strName + _logExt;
        _strFnLog = UtilFile.convFileSeparator(_strFnLog, File.separatorChar);
    }
    
    public String getFn() {
        return _strFnLog;
    }
    
    public String getHome() {
        return _strHome;
    }
    
    @Override
    public String toString() {
        return "Home=" + _strHome + " Log=" + _strFnLog;
    }

    /**
     view log with UtilFile
     */
    public void viewLog() {
        UtilFile util = new UtilFile();
        // The viewer opens a copy at Home/Log.txt, not the live file that is still being appended.
        String strFnLog = _strHome + "/" + FN_LOGCOPY;
        util.fileCopy(getFn(),strFnLog, false);
        util.showFile(strFnLog, _strExe, false);
    }

    // update public copy of log for external use
    public void copyLog() {
        UtilFile util = new UtilFile();
        String strFnLog = _strHome + "/" + FN_LOGCOPY;
        util.fileCopy(getFn(),strFnLog, false);
    }

    public void setTextAreaLog(JTextArea textAreaLog) {
        _textAreaLog = textAreaLog;
    }

    /**
     * view log with UtilFile and lines with symbol
     * @param strSym symbol to look for
     */
    public void viewLogSym(String strSym) {
        UtilFile util = new UtilFile();
        String strFnLog = _strHome + "/" + FN_LOGCOPY;
        util.fileCopy(getFn(),strFnLog, false);
        // prep search parameters
        strSym = strSym.trim().toUpperCase();
        String strSym1 = "Sym=" + strSym;
        String strSym2 = "|" + strSym + " ";
        String strFnSym = strFnLog;
        strFnSym = UtilFile.addToFilename(strFnSym, "_" + strSym);
        // filter view list
        List<String> arrOut = new ArrayList<>();
        int max = util.cacheTextFile(strFnLog);
        for (int idx=0; idx<max; idx++) {
            String strLine = util.getFileLine(idx);
            boolean bSkip = true;     // clear the line if no find
            int idxStart = strLine.indexOf(strSym1);
            if (idxStart > 0) {
                int idxNext = idxStart + strSym1.length();
                // '?' covers the symbol ending the line; it is not uppercase, so the match is
                // accepted.
                char cNext = '?';
                if (idxNext < strLine.length()) {
                    cNext = strLine.charAt(idxNext);
                }
                if (!Character.isUpperCase(cNext)) {
                    bSkip = false;
                }
            }
            idxStart = strLine.indexOf(strSym2);
            if (idxStart > 0) {
                bSkip = false;
            }
            if (!bSkip) {
                arrOut.add(strLine);
            }
        }
        util.writeListToFile(arrOut, strFnSym);
        util.showFile(strFnSym, null, false);
    }

    public JTextArea getTextArea() {
        return _textAreaLog;
    }

    public void setName(String strName) {
        _strName = strName;
        if (_logDate != null) {
            makeFnLog();
        }
        // Clearing the stream makes the next addLog open a file under the new name.
        if (_logOut != null) {
            try {
                _logOut.close();
            } catch (Exception ex) {
                _strResponse = "setName: Exception: " + ex.getMessage();
            }
        }
        _logOut = null;
    }
}
