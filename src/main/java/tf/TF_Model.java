/*
 * Runs a text search over the files of a list of folders and serves the hits as a seven-column
 * Swing table model. initModel must run first: it sets the home folder, installs the data files
 * and opens the config that every later step reads. initTable then loads the file types, the
 * folder list and the date and size ranges into their combo boxes. runSearch splits the query into
 * words and walks each folder through loadFileListCache, which feeds every path to expand_file
 * either from a cached list or from UtilFile.expandFolder callbacks. expand_file filters each path
 * and calls searchFile, which adds HitRows to _arrRow and result lines to _arrOut. showHit loads a
 * hit's file into a text area, and processTimer refreshes the table while a search is running.
 */
package tf;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import pelvino.UtilCfg;
import pelvino.UtilDateTime;
import pelvino.UtilDoc;
import pelvino.UtilFile;
import pelvino.UtilGUI;
import pelvino.UtilHttp;
import pelvino.UtilLM;
import pelvino.UtilLog;
import pelvino.UtilMisc;
import pelvino.UtilString;

/**
 * The table model and the folder-expansion observer are one object, so the same fields carry a
 * search from the folder walk through to the rows the table displays.
 */
public class TF_Model extends AbstractTableModel implements UtilFile.FolderExpandObserver {
  public static final String TF_VER = "1.3l";
  public static final String TF_TITLE = "Smart Text Content Search & Finder (PSSTxtF) (" + TF_VER + ")";
  public static final String CFG_NAME = "TxtFind.ini";
  public static final String BUY_RAW = "BB.dat";
  public static final String BUY_HTML = "Buy.html";
  public static final String TF_SEARCH_DIR = "Search";
  public static final String CFG_SECT = "TxtFind";
  public static final String DFLT_TYPE_FN = "TypesCPP.txt";
  /**
   * Keys under the CFG_SECT section of TxtFind.ini; the LAST_* keys hold the list path or range
   * name that is reselected on the next start.
   */
  public static final String CFG_LAST_DIR = "LastFolderList";
  public static final String CFG_LAST_EXT = "LastExtList";
  public static final String CFG_LAST_TEXT = "LastText";
  public static final String CFG_LAST_DT = "LastDate";
  public static final String CFG_LAST_SIZE = "LastSize";
  public static final String CFG_MATCHCASE = "MatchCase";
  public static final String CFG_REGEX = "RegEx";
  public static final String CFG_DEVEXT = "DevExt";
  public static final String CFG_SLASHFWD = "SlashFwd";
  public static final String CFG_FILENAMES = "SearchFilenames";
  public static final String CFG_CONTENT = "SearchContent";
  public static final String CFG_LINENBR = "LineNumber";
  public static final String CFG_FILENAME = "SearchFilename";
  public static final String CFG_MAXAGE_CACHE = "MaxAgeCacheHours";
  /**
   * Date and size range list files in the home folder, one CSV line "Name,Begin,End" or
   * "Name,Min,Max" per range; newDT and newSize append to them.
   */
  public static final String TF_FN_DT = "Date.fil";
  public static final String TF_FN_SIZE = "Size.fil";
  /**
   * Starting guess for the total file count behind _progressPercent; loadFileListCache also uses
   * it as a marker, so while _maxFiles still equals it the first cached folder's count replaces it
   * instead of being added.
   */
  public static final int TF_EST_FILES = 100000;
  /**
   * Cap on _cntFileAll: below it paths are collected into _arrEachFolder and folder caches are
   * written; at the cap the collected list is dropped.
   */
  public static final int TF_MAXSAVE_CACHE = 10000000;
  public static final char TF_SEP = '/';
  /**
   * Popup command texts; procCmd upper-cases both sides and matches by prefix, so these have to be
   * tested before its generic "OPEN" branch, which they would also match.
   */
  public static final String CMD_OPEN_FOLDER = "Open Folder";
  public static final String CMD_OPEN_FILE = "Open File";
  public static final String CMD_FILELIST = "View List of Files";
  /**
   * Menu command texts, also dispatched by prefix in procCmd.
   */
  public static final String MENU_CFG = "Edit Configuration";
  public static final String MENU_LOG = "View Log";
  public static final String MENU_ADDDEV = "Add Developer File Types";
  public static final String MENU_EDITEXT = "Edit current File Type Selection";
  public static final String MENU_SLASH = "Toggle File Separator (Slash) ";
  public static final String MENU_ADDDIR = "New Folder Filter";
  public static final String MENU_ADDDATE = "New Date Range";
  public static final String MENU_ADDSIZE = "New Size Range";
  /** Return code requesting a GUI reload (also used to stop folder expansion) */
  public static final int PROC_GUI_RELOAD = 1818;
  
  //STATIC---
  private List<HitRow> _arrRow = new ArrayList<HitRow>();
  /**
   * Column definitions in display order; the position of each entry must match the column index
   * switches in getValueAt, setValueAt and isCellEditable.
   */
  private List<TF_Column> _arrCol = new ArrayList<TF_Column>();
  /**
   * Folders taken from the current .lst file, already converted to the platform separator and
   * confirmed to be directories by loadFolders.
   */
  private List<String> _arrFolder = new ArrayList<String>();  //List of Folders to search
  /**
   * Extensions compared against the lowercased extension of each file in expand_file, so only
   * lowercase entries can match.
   */
  private List<String> _arrExt = new ArrayList<String>();  //List of file extensions to search
  /**
   * Entry i holds the character offset in _currTxtDisplay where line i+1 begins, line-number
   * prefix included; showHit uses it to place the caret and highlights without rescanning the
   * text.
   */
  private List<Integer> _arrDisplayOffset = new ArrayList<Integer>(); // Character offset to line#

  //SHARED---
  private JTable _table;
  private JComboBox _cbExt;
  private JComboBox _cbList;
  private JComboBox _cbDT;
  private JComboBox _cbSize;
  private JButton _btnAbortTxt;
  private JLabel _labelDT, _labelSize;
  private UtilLog _log;
  private UtilCfg _cfgMgr;
  private UtilFile _utilExpand;
  
  //LOCAL---
  private JTextArea _textAreaLog = null;
  /**
   * Error text for the last failed runSearch, read through getResponse and logged by setValueAt
   * when licUpd fails.
   */
  private String _strResponse = "";
  /**
   * Index of the row last shown by showHit; the Open Folder and Open File commands act on this
   * row.
   */
  public int _currRowIdx = -1; // Current Row #
  /**
   * Path whose text is currently in the display area; showHit compares it case-insensitively to
   * skip reloading when the next hit is in the same file.
   */
  public String _currFnDisplay = ""; // Currently loaded for Displaying Text
  private String _currTxtDisplay = ""; // Buffered Text Displayed
  /**
   * Results (.tf) file path; it is non-null only while runSearch runs, and during that time addLog
   * appends every message to it.
   */
  private String _strFnSearch;
  /**
   * CSV list of the files that passed the filters in the last search; searchFile exempts this path
   * from the content-search switch so filename search still works.
   */
  private String _strFnFilelist;
  private String _strHome = "."; // No HOME folder set
  //OPTIONS
  public boolean _bMatchCase;
  public boolean _bRegEx;
  /**
   * Forces loadFileListCache to ignore folder caches and scan the disk.
   */
  public boolean _bRescan; // Rescan directories
  //STATS
  public int _cntHit = 0;
  public int _cntHitLast = 0;
  /**
   * _cntFile counts files handed to searchFile, _cntFileAll every path seen by expand_file, and
   * _cntLine every line examined; getStats reports all three.
   */
  public int _cntFile;
  public int _cntFileAll;
  public int _cntLine;
  //STATE
  public boolean _bAbortFind;
  public boolean _bAbortTxt;  //Abort Show Text
  public boolean _bFindRun;
  /**
   * Progress from 0 to 100, written by expand_file during a search and by showHit while it loads a
   * file.
   */
  public double _progressPercent;
  //GUI
  private JTextArea _textDir;
  private JTextArea _editTypes;
  public Color _clrSelect = new Color(0xA6, 0xFF, 0xFF);  //#A6FFFF
  //CFG
  public String _currFile; // Currently being searched
  public boolean _bLineNbr;
  public boolean _bDevExt;
  public boolean _bSearchFilenames;
  public boolean _bSearchContent = true;
  public boolean _bSlashFwd;
  /**
   * Separator used only for display (the File column, showHit titles, the clipboard); stored paths
   * keep '/'.
   */
  public char _charSlash = TF_SEP;
  private String _LMCode;
  public String _strSearch;
  public String _strDTSelect;
  /**
   * A null bound means no date limit on that side.
   */
  public UtilDateTime _dt0, _dt1;
  public String _strSizeSelect;
  /**
   * A value of -1 means no size limit on that side; a start value is stored one less than the
   * typed minimum (see convSizeRange).
   */
  public long _size0, _size1; // -1=any
  //INTERNAL
  private String _txtSearch;   //search processed text
  /**
   * Compiled from the first search word only when RegEx is on; when it is non-null searchFile
   * matches lines with it and skips the multi-word check.
   */
  private Pattern _regexPat; // If RegEx specified
  /**
   * Lines of the .tf results file: the header written by runSearch, then one line per hit, then
   * the summary.
   */
  private List<String> _arrOut = new ArrayList<String>();
  /**
   * Number of words in _arrSearch; above 1, searchFile requires the later words to follow the
   * first one on the same line.
   */
  private int _maxPat; // Number of patterns to match
  /**
   * Running estimate of the total file count, doubled by expand_file each time the count reaches
   * it.
   */
  private int _maxFiles;
  private List<String> _arrSearch = new ArrayList<String>();  //Patterns to search
  /**
   * Paths that passed every filter in expand_file; written to the CSV file list at the end of
   * runSearch.
   */
  private List<String> _arrWork = new ArrayList<String>();  //Files selected for search
  /**
   * Paths recorded by expand_file for the folder being walked; runSearch passes the same list into
   * loadFileListCache, which writes it out as that folder's cache.
   */
  private List<String> _arrEachFolder = new ArrayList<String>();
  /**
   * Set while loadCbDT or loadCbSize refill a combo, so the selection events this fires do not
   * store a half-built selection or start a second refill.
   */
  private boolean _bLoadCb; // Date/Size combo being filled: its selection events are ignored

  /**
   * Sets the OS-specific home folder and the config, then keeps references to the widgets that
   * later load methods fill; it has to run before initTable, since those methods read _cfgMgr and
   * these widgets.
   */
  public void initModel(JTextArea textDir, JTextArea editTypes, JComboBox cbExt, JComboBox cbList,
      JComboBox cbDT, JComboBox cbSize, JLabel labelDT, JLabel labelSize, JButton btnAbortTxt) {
    if (UtilMisc.getOsType() == UtilMisc.OS_WINDOWS)
      _strHome = "C:/TxtFind/"; // Window Home
    else
      _strHome = "/TxtFind/"; // Linux Home
    UtilFile.makeDirectory(_strHome); // Make sure home directory exists
    // Each shipped file is copied from the class resources only when it is missing from home, so
    // edited copies survive a restart; a failed copy is logged and the rest still install.
    for (String strFn : new String[] { "AllDocs.ext", "TxtFind.lst", TF_FN_DT, TF_FN_SIZE }) { // Install shipped data files, keeping the user's
      File fileData = new File(_strHome + strFn);
      try (InputStream in = TF_Model.class.getResourceAsStream(strFn)) {
        if (!fileData.exists() && in != null)
          Files.copy(in, fileData.toPath());
      } catch (Exception e) {
        addLog("Install " + strFn + ": " + e.getMessage());
      }
    }
    // Every setting below, and in the rest of the class, is read from and written to this ini file
    // in the home folder.
    _cfgMgr = new UtilCfg(_strHome + CFG_NAME);
    _bSlashFwd = _cfgMgr.GetIniYesNo(CFG_SECT, CFG_SLASHFWD, true);
    if (_bSlashFwd)
      _charSlash = '/'; // Alternate Display character
    else
      _charSlash = '\\'; // Alternate Display character
    _arrRow.clear();
    _arrCol.clear();
    _textDir = textDir;
    _editTypes = editTypes;
    _cbExt = cbExt;
    _cbList = cbList;
    _cbDT = cbDT;
    _cbSize = cbSize;
    _labelDT = labelDT;
    _labelSize = labelSize;
    _btnAbortTxt = btnAbortTxt;

    UtilFile.setCurrentFolder(_strHome);
  }

  /**
   * Loads every selection list in turn: the types combo is filled before loadExt reads the
   * selected .ext file, and loadCbDT and loadCbSize also set the date and size bounds used by
   * expand_file.
   */
  public void initTable(JTable table, UtilLog log) {
    _log = log;
    addLog("Starting " + TF_TITLE);
    _table = table;
    _arrRow.clear();
    _arrCol.clear();
    _arrExt.add("java");
    _arrExt.add("cpp");
    loadCbExt();
    // A null list name makes loadExt take the path from the config; at level 0 it clears _arrExt
    // first.
    loadExt(null, 0);
    loadCbList();
    loadFolders(null);
    loadCbDT();
    loadCbSize();
  }

  public void setTextAreaLog(JTextArea textAreaLog) {
    _textAreaLog = textAreaLog;
  }

  // ------------------------------------------------------------
  // Timer Interface
  // ------------------------------------------------------------
  public int processTimer() // Refresh view when hit count changed
  {
    if (_cntHit != _cntHitLast || getNumRow()<1) {
      _cntHitLast = _cntHit;
      refreshView();
    }
    return 0;
  }

  /**
   * Every column is typed 'T', so initWidth gives none of them the right-aligned renderer; the
   * widths are preferred pixel widths.
   */
  public void initColumns() {
    addColumn("Hit#", 'T', 30); //T = text
    addColumn("Line/Col#", 'T', 70);
    addColumn("Date", 'T', 150);
    addColumn("Size", 'T', 60);
    addColumn("File", 'T', 630);
    addColumn("Type", 'T', 50);
    addColumn("Match", 'T', 550);
  }

  // Create a column
  private void addColumn(String colHeader, char colType, int colWidth) {
    // Sequence numbers start at 1, while getColumn indexes from 0.
    int colSeq = _arrCol.size() + 1;
    TF_Column newCol = new TF_Column(colSeq, colHeader, colType, colWidth);
    _arrCol.add(newCol);
  }

  // ------------------------------------------------------------
  // Perform table initialization of column widths, etc
  // ------------------------------------------------------------
  public void initWidth(JTable table) {
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    int maxCol = getColumnCount();
    TableColumnModel mod = table.getColumnModel();
    DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
    rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT); //for Right align Num fields
    // Bounded by both counts, so a view with fewer columns than the model, or more, cannot cause
    // an out-of-range lookup.
    for (int idxCol = 0; idxCol < maxCol && idxCol < mod.getColumnCount(); idxCol++) {
      TableColumn column = mod.getColumn(idxCol);
      if (column == null)
        continue; //Fail
      TF_Column colFlex = getColumn(idxCol);
      if (colFlex == null)
        continue; //Fail
      column.setPreferredWidth(colFlex._colWidth);
      // Only the numeric types 'D', 'F' and 'I' get right alignment; any other type keeps the
      // default renderer.
      switch (colFlex._colType) {
      case 'D':
      case 'F':
      case 'I':
        column.setCellRenderer(rightRenderer);
        break;
      }
    } //for
  }

  // ------------------------------------------------------------
  // TABLE Model Interface
  // ------------------------------------------------------------
  @Override
  public int getColumnCount() {
    return _arrCol.size();
  }

  public int getNumRow() {
    return _arrRow.size();
  }

  @Override
  public int getRowCount() {
    return getNumRow();
  }

  // Column getName by index 0..#-1
  @Override
  public String getColumnName(int idx) {
    TF_Column col = getColumn(idx);
    if (col != null)
      return col._colHeader;
    // Fallback header for an index with no definition, e.g. index 7 gives "H8".
    return "H" + (idx + 1);
  }

  // Get sequential # used to access Column info
  public TF_Column getColumn(int idx) {
    if (idx < 0 || idx >= getColumnCount())
      return null; //fail
    return _arrCol.get(idx);
  }

  public void refreshView() {
    fireTableDataChanged(); // Notify table of data update
  }

  /**
   * Only the Match column accepts edits, and setValueAt sends them on to licUpd.
   */
  @Override
  public boolean isCellEditable(int row, int col) {
    switch (col) {
    case 6: // Match
      return true;
    default:
      return false;
    }
  }

  // Get row by index
  public HitRow getRow(int idx) {
    if (idx < 0 || idx >= getNumRow())
      return null; //fail
    return _arrRow.get(idx);
  }

  @Override
  public void setValueAt(Object valCell, int idxRow, int idxCol) {
    String txtCell = (String) valCell;
    HitRow row = getRow(idxRow);
    if (row == null)
      return; // Failure
    switch (idxCol) { // Verify and update state
    case 6:
      int retCmd = licUpd(row, txtCell);
      if (retCmd < 0) {
        addLog(_strResponse);
        return;
      }
      break;
    default:
      break;
    } //switch
    fireTableCellUpdated(idxRow, idxCol);
  }

  /**
   * Runs the row's UtilLM check on the edited text in non-atomic mode, logs its response and
   * stores its status as the Match cell; returns -1 only when the row has no UtilLM loaded.
   */
  private int licUpd(HitRow row, String strExp) {
    UtilLM lic = row.getLic();
    if (lic == null) {
      addLog("Not Loaded");
      return -1; // Not Verified
    }
    // Verify manually, not atomic
    lic.setAtomic(false);
    lic.LMExp("TF", null, strExp);
    addLog(lic.getResponse());
    row._rowMatch = lic.getLicStatus();
    return 0;
  }

  @Override
  public Object getValueAt(int idxRow, int idxCol) {
    HitRow row = getRow(idxRow);
    if (row == null)
      return "?R" + idxRow; //Error
    TF_Column col = getColumn(idxCol);
    if (col == null)
      return "?C" + idxCol; //Error
    String strCell = "";
    switch (idxCol) { // Verify and update state
    case 0:
      strCell = String.format("%d", row._rowHit);
      break;
    case 1:
      strCell = String.format("%d/%d", row._rowLine, row._rowCol);
      break;
    case 2:
      if (row._rowDT != null)
        strCell = row._rowDT.getTxt(27);
      break;
    case 3:
      strCell = row.getSize();
      break;
    case 4:
      // Rows store paths with '/', so the separator is switched here to follow the Toggle File
      // Separator setting without reloading anything.
      strCell = UtilFile.convFileSeparator(row._rowFile, _charSlash);
      break;
    case 5:
      strCell = row.getExt();
      break;
    case 6: // Match
      strCell = row._rowMatch;
      break;
    default:
      break;
    } //switch
    return strCell;
  }

  public String getResponse() {
    return _strResponse;
  }

  /**
   * Loads one file's lines and records a hit for every line that matches. Returns -1 when aborted,
   * -2 when content search is off and the path is not the file list, -3 when a document fails to
   * load, otherwise 0. _cntFile is incremented before the content check, so skipped files are
   * still counted.
   */
  private int searchFile(String strFn) {
    _currFile = strFn;
    if (_bAbortFind) {
      addLog("Search aborted");
      return -1;
    }
    _cntFile++;

    if (!_bSearchContent) {
      if (!strFn.equalsIgnoreCase(_strFnFilelist)) {
        addLog("Content Search is disabled!");
        return -2;
      }
    }
    // Attempt to load from file
    List<String> arrText = new ArrayList<String>();
    UtilFile utilFile = new UtilFile();
    String strExt = UtilFile.extractFileExtension(strFn).toLowerCase();
    // Files with extensions that UtilDoc does not claim are read as UTF text; document formats are
    // read line by line through UtilDoc.
    if (!UtilDoc.isDoc(strExt)) { //txt file formats
      utilFile.cacheUTFFile(strFn);
      arrText = utilFile.getFileList();
    } else {
      UtilDoc doc = new UtilDoc();
      // Each Line of doc referenced directly without cache
      if (doc.loadDoc(strFn, arrText, true) < 0) {
        addLog(doc.getResponse());
        return -3;
      }
    } //ELSE
    int maxLine = arrText.size();
    // Starts as the first word's length; in regex mode each match sets it to the span that was
    // actually matched.
    int matchLen = _txtSearch.length(); // Will be changed based on search results
    for (int idxLine = 0; idxLine < maxLine; idxLine++) {
      _cntLine++;
      String strLine = arrText.get(idxLine);
      // Exact string match
      int idxFind = -1;
      // In regex mode only the first match on a line is recorded, so a line gives at most one hit.
      if (_regexPat != null) { // Regex Pattern matching
        Matcher regexMatch = _regexPat.matcher(strLine);
        if (!regexMatch.find())
          continue;
        idxFind = regexMatch.start();
        matchLen = regexMatch.end() - idxFind;
      } //if _regexPat
      else {
        if (_bMatchCase) {
          idxFind = strLine.indexOf(_txtSearch);
          if (idxFind < 0)
            continue;
        } else { //!_bMatchCase
          idxFind = indexOfIgnoreCase(strLine, _txtSearch);
          if (idxFind < 0)
            continue;
        }
        // Try to match ALL search words
        if (_maxPat > 1) {
          boolean bFind = false;
          int idxPat2 = -1;
          String strRest = "";
          String txtPat2 = "";
          for (int idxPat = 1; idxPat < _maxPat; idxPat++) {
            if (idxPat == 1) {
              strRest = strLine.substring(idxFind + matchLen);
            } else {
              // Cuts the remaining text just past the word found in the last round, so the next
              // word has to appear further right.
              strRest = strRest.substring(idxPat2 + txtPat2.length());
            }
            txtPat2 = _arrSearch.get(idxPat);
            bFind = false;
            if (_bMatchCase) {
              idxPat2 = strRest.indexOf(txtPat2);
              if (idxPat2 >= 0)
                bFind = true;
            } else { //!_bMatchCase
              idxPat2 = indexOfIgnoreCase(strRest, txtPat2);
              if (idxPat2 >= 0)
                bFind = true;
            }
            if (!bFind)
              break; //failure to find a pattern - go to next line
          } //FOR
          if (!bFind)
            continue; //failure to find a match - go to next line
        }
      }

      //MATCH FOUND: Add to Hit List
      _cntHit++;
      // Line numbers are 1-based; the column is the 0-based offset of the first word, and only
      // that word's span goes into the row and its highlight.
      HitRow row = addRow(strFn, strLine, idxLine + 1, _cntHit);
      row._rowCol = idxFind;
      row._rowLen = matchLen;
      // The hit line is kept in _arrOut and written into the .tf results file when runSearch ends.
      _arrOut.add(row.getCSV(1));
    } //for Each Line
    return 0;
  } //searchFile

  // First occurrence of strWant in strSrc ignoring case (as indexOf does with case), -1 if none
  private static int indexOfIgnoreCase(String strSrc, String strWant) {
    for (int idx = 0; idx <= strSrc.length() - strWant.length(); idx++) {
      if (strSrc.regionMatches(true, idx, strWant, 0, strWant.length()))
        return idx;
    }
    return -1;
  }

  // Run search for the given text
  public int runSearch(String txtSearchOrig) {
    _bFindRun = true;
    _bAbortFind = false;
    _bAbortTxt = false;

    _arrRow.clear();
    _cntHit = 0;
    _cntHitLast = 0;
    _cntFile = 0;
    _cntFileAll = 0;
    _cntLine = 0;

    // Save search setting changes
    _cfgMgr.SetIniTxt(CFG_SECT, CFG_LAST_TEXT, txtSearchOrig);
    _cfgMgr.SetIniYesNo(CFG_SECT, CFG_MATCHCASE, _bMatchCase);
    _cfgMgr.SetIniYesNo(CFG_SECT, CFG_REGEX, _bRegEx);
    _cfgMgr.SetIniYesNo(CFG_SECT, CFG_FILENAMES, _bSearchFilenames);
    _cfgMgr.SetIniYesNo(CFG_SECT, CFG_CONTENT, _bSearchContent);

    // Initialize Search Field structure
    _txtSearch = txtSearchOrig.trim();
    // A reserved search text diverts to the lm report instead of a file search.
    if (_txtSearch.equalsIgnoreCase("AdminLM1818"))
      return lm(); //Create LM Report

    int cntField = 0;
    String txtVal = "";
    int maxLen = _txtSearch.length();
    _arrSearch.clear();
    boolean bQuote = false;
    // Splits on spaces and tabs outside double quotes, and a quoted run becomes one word: `foo "a
    // b" bar` gives foo, "a b" and bar. Text after an unclosed quote is kept as the last word,
    // spaces included, and an empty pair of quotes adds an empty word.
    for (int idxCol = 0; idxCol < maxLen; idxCol++) {
      char cNext = _txtSearch.charAt(idxCol);
      if (cNext == '"') {
        if (bQuote) {
          bQuote = false;
          _arrSearch.add(txtVal); //Quoted text
          txtVal = "";
        } else {
          bQuote = true;
        }
      } else if (!bQuote && (cNext == ' ' || cNext == '\t')) {
        if (txtVal.length() > 0)
          _arrSearch.add(txtVal); //SPACE ends the word
        txtVal = "";
      } else {
        txtVal += cNext; //add character to string
      }
    } //FOR
    if (txtVal.length() > 0)
      _arrSearch.add(txtVal); //Finish last Word
    // A query of only blanks or nothing leaves no word, so the search stops before any file is
    // created.
    if (_arrSearch.size() < 1) {
      _strResponse = "Missing Text Search in: " + _txtSearch;
      _bFindRun = false;
      return -2;
    }
    _txtSearch = _arrSearch.get(0);
    _maxPat = _arrSearch.size();

    // Builds the file-name part from the words joined by '+', with characters illegal in Windows
    // file names turned into '_': `foo "a:b"` gives "foo+a_b".
    String strSearch = _txtSearch;
    for (int idxS = 1; idxS < _maxPat; idxS++) {
      strSearch += "+" + _arrSearch.get(idxS);
    } //FOR
    strSearch = strSearch.replaceAll("[\\\\/:*?\"<>|]", "_"); // Keep filename legal
    _maxFiles = _cfgMgr.GetIniInt(CFG_SECT, "MaxFilesInit", TF_EST_FILES); // Initial estimate of file count

    // Format search output filename and ready
    String strNow = UtilFile.getNowPrefix();
    // Each search writes a new .tf file under home/Search, named with the current time prefix so
    // runs do not overwrite each other.
    _strFnSearch = _strHome + TF_SEARCH_DIR + File.separator + strNow + "_" + strSearch + ".tf"; // Tab
    _strFnSearch = UtilFile.convFileSeparator(_strFnSearch, File.separatorChar);
    UtilFile.makeDirectoryFromFile(_strFnSearch); // Make sure data directory exists
    _arrOut.clear(); // Clear Output File
    String strS = txtSearchOrig.replace(':', '_').trim();
    // The first three header lines are read back by loadSearch from the field after the tab; the
    // other lines and the blank line are skipped there, so their order has to stay fixed.
    _arrOut.add("Search:\t" + strS);
    _arrOut.add("Case:\t" + _bMatchCase);
    _arrOut.add("RegEx:\t" + _bRegEx);
    _arrOut.add("Types:\t" + _arrExt);
    _arrOut.add("Filenames:\t" + _bSearchFilenames);
    _arrOut.add("Content:\t" + _bSearchContent);
    _arrOut.add("Folder:\t" + UtilString.convertStringArray(_arrFolder, "\t"));
    String strDT0 = "Any", strDT1 = "Any";
    if (_dt0 != null)
      strDT0 = _dt0.getTxt(9);
    if (_dt1 != null)
      strDT1 = _dt1.getTxt(9);
    _arrOut.add("Date:\t" + strDT0 + "\t" + strDT1);
    _arrOut.add("Size:\t" + _size0 + "\t" + _size1);
    _arrOut.add("");

    // Handle Optional REGEX search
    _regexPat = null;
    // The case switch maps to CASE_INSENSITIVE; a syntax error returns after the options were
    // saved and the rows cleared, so the table ends up empty.
    if (_bRegEx) {
      try {
        if (!_bMatchCase) {
          _regexPat = Pattern.compile(_txtSearch, Pattern.CASE_INSENSITIVE);
        } else { // _bMatchCase
          _regexPat = Pattern.compile(_txtSearch);
        }
      } catch (PatternSyntaxException e) {
        _strResponse = "Invalid RegEx: " + e.getDescription();
        _strFnSearch = null;
        _bFindRun = false;
        return -3;
      }
    }

    // Expand each folder; matching files are searched by expand_file()
    int maxFolder = _arrFolder.size();
    addLog("Filter File Types in " + maxFolder + " folder(s): "+ _arrExt.toString());
    _progressPercent = 0.1;
    _strFnFilelist = _strHome + TF_SEARCH_DIR + File.separator + strNow + "_" + strSearch + ".csv"; // CSV
    _strFnFilelist = UtilFile.convFileSeparator(_strFnFilelist, File.separatorChar);
    _arrWork.clear(); // Filenames to search
    if (_utilExpand == null)
      _utilExpand = new UtilFile();
    _utilExpand.setObserver(this);
    int filesAll = 0; // Estimate All Files
    for (int idxFolder = 0; idxFolder < maxFolder; idxFolder++) { // For Each Directory
      if (_bAbortFind)
        break; // ABORT SEARCH
      _progressPercent += 0.1;
      String strFolder = _arrFolder.get(idxFolder);
      _arrEachFolder.clear(); // Re-use each iteration
      // The list passed in is _arrEachFolder, the same list expand_file appends to, which is how a
      // fresh scan ends up in the folder's cache.
      loadFileListCache(strFolder, _arrEachFolder, _bRescan); // arrFiles add all recursive subfolders
      int maxFiles = _arrEachFolder.size();
      filesAll += maxFiles;
    } // For Each FOLDER
    // An aborted search writes neither the file list nor the results file and resets progress to
    // 0.
    if (!_bAbortFind) {
      UtilFile utilList = new UtilFile();
      if (utilList.writeListToFile(_arrWork, _strFnFilelist) < 0)
        addLog("SaveList failed: " + utilList.getResponse());
      else if (_bSearchFilenames) {
        // Filename search runs the normal content search over the saved list of paths, so each
        // matching path line becomes a hit whose file is the list itself.
        searchFile(_strFnFilelist); // File-name search: search the saved list of selected files
        _cntFile--; // the list is not one of the files
      }
      int maxFiles = _arrWork.size();
      addLog("Found " + maxFiles + " files from " + _cntFileAll + " total files - selecting only " + _arrExt.toString());
      _progressPercent = 100;
      String strMsg = "Found " + _cntHit + " matches for [" + txtSearchOrig + "] in " +
        _cntFile + " /" + _cntFileAll + " Files " + _cntLine + " Lines - saved to " + _strFnSearch;
      addLog(strMsg);
      _arrOut.add(strMsg);
      UtilFile util = new UtilFile();
      if (util.writeListToFile(_arrOut, _strFnSearch) < 0)
        addLog("Save Search failed: " + util.getResponse());
      else
        addLog("Save Search: " + util.getResponse());
    } else {
      _progressPercent = 0;
    }
    refreshView();
    // Clearing the path ends the appending of log messages to the results file.
    _strFnSearch = null;
    _bFindRun = false;
    _bAbortFind = false;
    return 0; // SUCCESS
  } // runSearch()

  /**
   * Builds a report from the UtilLM stored list: each entry needs three tab fields and a '/' path
   * of at least three parts whose third part is a 16-character name ending in txt. Each kept entry
   * becomes a table row and a line in home/LM.csv. The header line is written only when the first
   * entry passes these checks.
   */
  private int lm() { // License management report
    if (!UtilLM.isMadhur())
      return -3;
    UtilLM lic = new UtilLM();
    int maxFiles = lic.getList("TF");
    UtilHttp http = new UtilHttp();
    _arrRow.clear();
    // Create a list of all Purchases and Updated Output to text file
    List<String> arrOut = new ArrayList<String>();
    for (int idx = 0; idx < maxFiles; idx++) {
      String strNext = lic.getFile(idx);
      List<String> arrFile1 = new ArrayList<String>();
      int maxFile1 = UtilString.LoadFields(strNext, arrFile1, '\t');
      if (maxFile1 < 3)
        continue; // Fail
      String strFile = arrFile1.get(0);
      long nSize = UtilMisc.getLongAlways(arrFile1.get(1));
      String strDT = arrFile1.get(2);
      List<String> arrFile2 = new ArrayList<String>();
      int maxFile2 = UtilString.LoadFields(strFile, arrFile2, '/');
      if (maxFile2 < 3)
        continue; // Fail
      String strIP = arrFile2.get(1);
      String strMAC = arrFile2.get(2);
      String strExt = UtilFile.extractFileExtension(strMAC);
      if (!strExt.equals("txt"))
        continue; // Skip other files in storage folders
      if (strMAC.length() != 16)
        continue; // unexpected name length
      strMAC = UtilFile.extractFileName(strMAC);
      // Line -18 marks these rows as report rows; the second path part fills the File column and
      // the base of the third part the line text.
      HitRow row = addRow(strIP, strMAC, -18, idx + 1); // no line, col
      row._rowDT = new UtilDateTime(strDT);
      row._rowSize = nSize;
      row.loadLM(); // Load the License one time from file storage
      // Compute Report Output
      if (idx == 0)
        arrOut.add(row.getCSV(19)); // Column Header
      arrOut.add(row.getCSV(18)); // LM Line
    }
    // Save Report to File
    UtilFile util = new UtilFile();
    String strFnCsv = _strHome + "LM.csv";
    if (util.writeListToFile(arrOut, strFnCsv) < 0)
      addLog("Save failed: " + util.getResponse());
    else
      addLog("Save: " + util.getResponse());
    _cntHit = _arrRow.size();
    _cntLine = maxFiles;
    _cntFile = maxFiles;
    refreshViewSave(); // Update table
    return 0;
  }
  
  // ---------------------------------------------------------------------------
  // Load the file list of a folder from its cache, or rescan the folder
  // bRescan=TRUE to load full list of files from directory
  // Cache is rescanned when older than MaxAgeCacheHours or smaller than MinCacheSize
  // ---------------------------------------------------------------------------
  private boolean loadFileListCache(String strFolder, List<String> arrFiles, boolean bRescan) {
    // The cache name comes from the folder path with its separators turned into '_' and ':' into
    // '+', e.g. C:\Src becomes C+_Src.txt in the log's Cache folder.
    String strFnSave = UtilFile.convFileSeparator(strFolder, '_'); // Remove directory markers
    strFnSave = strFnSave.replace(':', '+');
    String strCache = _log.getHome() + "/Cache/" + strFnSave + ".txt"; // One Cache File per folder
    UtilDateTime dtNow = new UtilDateTime();
    UtilDateTime dtFile = new UtilDateTime();
    if (UtilFile.isFileExisting(strCache)) {
      long nSize = UtilFile.getFileSize(strCache);
      dtFile.loadFromFileModifiedTime(strCache);
      double fAgeHours = dtFile.getDiffSecs(dtNow) / 3600.0;
      int maxAge = _cfgMgr.GetIniInt(CFG_SECT, CFG_MAXAGE_CACHE, 24);
      if (fAgeHours >= maxAge) { // Older than __ Hours
        bRescan = true;
      }
      int nMinCacheSize = _cfgMgr.GetIniInt(CFG_SECT, "MinCacheSize", 300000);
      if (nSize < nMinCacheSize) {
        bRescan = true;
      }
    }
    UtilFile util = new UtilFile();
    int maxFile = 0; // Cache TXT file
    if (!bRescan)
      maxFile = util.cacheTextFile(strCache);
    // Cached paths go through the same expand_file filters as scanned ones, so changing the types,
    // dates or sizes takes effect without a rescan; only the file set itself can be stale.
    if (maxFile > 1 && !bRescan) { // Load file list from cached text file
      maxFile = util.getFileList().size();
      // Update Status Count in Real Time based on cache
      if (_maxFiles == TF_EST_FILES)
        _maxFiles = maxFile;
      else
        _maxFiles += maxFile;
      for (int idxFile = 0; idxFile < maxFile; idxFile++) {
        String strFn = util.getFileList().get(idxFile);
        int retExpand = expand_file(null, strFn, 'F');
        // PROC_GUI_RELOAD is how expand_file reports an abort, so the cached walk stops at the
        // same point a disk scan would.
        if (retExpand == PROC_GUI_RELOAD) { // Abort requested
          break;
        }
      }
      return true;
    } //Done Loading Cache and Progress
    _currFile = "Scanning Folder: " + strFolder;
    addLog(_currFile);
    util.setObserver(this);
    util.expandFolder(strFolder, arrFiles);
    // Skipping the write on abort keeps a partial scan from replacing a complete cache.
    if (_bAbortFind)
      return false; // Don't save cache or scanned files if aborted
    // Save File List data to cache for future iterations
    if (_cntFileAll < TF_MAXSAVE_CACHE) {
      UtilFile.makeDirectoryFromFile(strCache); // Make sure log cache directory exists
      maxFile = util.writeListToFile(arrFiles, strCache);
    }
    return true;
  } // loadFileListCache()

  /**
   * Paths are stored with '/' whatever the platform, which lets getValueAt and showHit switch the
   * display separator freely.
   */
  private HitRow addRow(String strFile, String strLine, int nLine, int cntHit) {
    strFile = UtilFile.convFileSeparator(strFile, '/');
    HitRow row = new HitRow(strFile, strLine, nLine, cntHit);
    row._rowModel = this;
    _arrRow.add(row);
    return row;
  }

  /**
   * Ignores null and empty messages; the rest goes to stdout, the log, the log text area if set,
   * and the results file while a search runs.
   */
  public void addLog(String strMsg) {
    if (strMsg == null)
      return;
    if(strMsg.length() < 1)
      return;
    System.out.println(strMsg);
    if (_log != null)
      _log.addLog(strMsg);
    if (_textAreaLog != null)
      _textAreaLog.append(strMsg + "\n");
    if (_strFnSearch != null)
      UtilFile.appendStringToFile(strMsg, _strFnSearch);
  }

  public void refreshViewSave() { // Update table
    refreshView();
  }

  public void setAbort(boolean bAbort) {
    _bAbortFind = bAbort;
  }

  // Display Find Hit
  public int showHit(int idxRow, JTextArea textShow, JScrollPane scrollText) { // Set Find Hit
    HitRow row = getRow(idxRow);
    if (row == null)
      return -1; // Failure
    String strFnSlash = UtilFile.convFileSeparator(row._rowFile, _charSlash);
    String strHit = "Hit#" + (idxRow + 1) + " " + strFnSlash + "(" + row._rowLine + "/" + row._rowCol + ")";
    addLog("Display " + strHit);
    _btnAbortTxt.setVisible(true);
    _bAbortTxt = false;
    // Copies "path(line)" to the clipboard, in the form used for opening the spot in another tool.
    UtilMisc.setClip(strFnSlash + "(" + row._rowLine + ")");
    _currRowIdx = idxRow;
    _currFile = "Loading: "+ strFnSlash;
    if (textShow != null) {
      // Display File at pos of Search Text
      try {
        int idx0 = -1;
        if (!_currFnDisplay.equalsIgnoreCase(row._rowFile)) {
          _currFnDisplay = ""; // Set once loaded
          _currTxtDisplay = "";
          _arrDisplayOffset.clear();
          boolean bProg = false;
          // Progress is driven here only when no search is filling it, i.e. when it already stood
          // at 100.
          if (_progressPercent >= 100) {
            _progressPercent = 0.1;
            bProg = true; // Explicitly Update progress
          }
          String strExt = UtilFile.extractFileExtension(row._rowFile).toLowerCase();
          int maxLine = 0;
          if (UtilDoc.isDoc(strExt)) {
            UtilDoc doc = new UtilDoc();
            List<String> arrText = new ArrayList<String>();
            if (doc.loadDoc(row._rowFile, arrText, true) < 0) {
              addLog(doc.getResponse());
              _btnAbortTxt.setVisible(false);
              return -1;  // Failure
            }
            // The offset is taken before the line is appended, so it marks the start of that line
            // including any earlier prefixes; the prefix width is added later when highlighting.
            for (int idxLine = 0; idxLine < arrText.size(); idxLine++) {
              if (_bAbortTxt) {
                addLog("Show Text aborted");
                break;
              }
              if (bProg)
                _progressPercent = 100.0 * (idxLine + 1) / arrText.size();
              _arrDisplayOffset.add(_currTxtDisplay.length());
              if (idxLine + 1 == row._rowLine)
                idx0 = _currTxtDisplay.length() + row._rowCol;
              String strLine = arrText.get(idxLine);
              if (_bLineNbr) {
                // "%5d. " is 7 characters for line numbers up to 99999, which is the fixed 7 used
                // for the offsets.
                strLine = String.format("%5d. ", idxLine + 1) + strLine;
              }
              _currTxtDisplay += strLine + "\n";
            } //FOR EACH LINE IN DOC
          } else {
            byte[] data = UtilFile.readBytesFromFile(row._rowFile);
            if (data == null) {
              _btnAbortTxt.setVisible(false);
              return -1;
            }
            idx0 = row._rowCol; // Line 1 starts at 0
            String strTxt = UtilString.convertUTFArrayToString(data);
            int nBy = -1;
            maxLine = 1;
            String strNew = "";
            String strLine = "";
            _arrDisplayOffset.add(0);
            for (int idxBy = 0; idxBy < strTxt.length(); idxBy++) {
              char cNext = strTxt.charAt(idxBy);
              if (_bAbortTxt) {
                addLog("Show Text aborted");
                break;
              }
              strLine += cNext;
              nBy++;
              if (cNext == '\n' || idxBy >= strTxt.length() - 1) { // End of line detection
                if (bProg)
                  _progressPercent = 90.0 * nBy / strTxt.length();
                if (_bLineNbr) {
                  nBy += 7; // Add line header to locator byte count
                  String strNewLine = String.format("%5d. ", maxLine) + strLine;
                  strNew += strNewLine;
                }
                maxLine++;
                _arrDisplayOffset.add(nBy + 1); // Start of next line
                strLine = "";
                // maxLine was just advanced to the line that starts next, so this fires at the
                // start of the hit's line and adds the column to that start.
                if (maxLine == row._rowLine) {
                  idx0 = nBy + row._rowCol + 1;
                }
              } // EOL detection
            } // Convert all BYTES to Characters to Display
            if (_bLineNbr) {
              _currTxtDisplay = strNew;
            } else {
              _currTxtDisplay = strTxt;
            }
          }
          // The text and the remembered file name are set only after a complete load, so an
          // aborted load never counts as cached.
          if (!_bAbortTxt) {
            _progressPercent = 91;
            addLog("Loading " + maxLine + " lines from " + strFnSlash + ") ...");
            textShow.setText("Loading " + maxLine + " lines from " + strFnSlash + ") ...");
            textShow.repaint();
            textShow.setText(_currTxtDisplay);
            _currFnDisplay = row._rowFile;
          }
        } else { // same filename
          // Reuses the stored offsets; a line beyond them leaves the position at -1, so the caret
          // is not moved.
          if (row._rowLine <= _arrDisplayOffset.size()) {
            idx0 = _arrDisplayOffset.get(row._rowLine - 1) + row._rowCol;
          }
        }
        _progressPercent = 100; // Complete
        // Drops the partial text so the next call reloads the file from scratch.
        if (_bAbortTxt) { // ABORTED
          _currFnDisplay = "";
          _currTxtDisplay = "";
          _arrDisplayOffset.clear();
          _btnAbortTxt.setVisible(false);
          return -9;
        }
        int pos = idx0;
        if (pos >= 0) {
          textShow.setCaretPosition(pos);
        }
        // Highlight the Search Text
        Highlighter high = textShow.getHighlighter();
        high.removeAllHighlights();
        DefaultHighlighter.DefaultHighlightPainter defHigh = new DefaultHighlighter.DefaultHighlightPainter(Color.CYAN);

        int offset = 0;
        if (_bLineNbr) {
          offset = 7; // Width of line number prefix
        }
        // The caret was placed without the prefix, but the highlight skips the 7-character
        // line-number prefix so it covers the match itself.
        idx0 += offset;
        high.addHighlight(idx0, idx0 + row._rowLen, defHigh);
        // Highlight the other nearby search Text
        int idxRow0 = idxRow;
        int maxNext = 300;
        // Steps 1 to 300 look at the next 300 rows and steps 301 to 600 at the 300 rows before:
        // for row 1000, rows 1001 to 1300 and then 999 down to 700. Only rows of the same file are
        // highlighted.
        for (int idxNext = 1; idxNext <= maxNext * 2; idxNext++) {
          int idxTry = idxRow0 + idxNext; // Search ahead
          if (idxNext > maxNext) {
            idxTry = idxRow0 - idxNext + maxNext; // Search behind
          }
          HitRow rowTry = getRow(idxTry);
          if (rowTry == null)
            continue;
          if (rowTry._rowFile.equalsIgnoreCase(row._rowFile)) {
            DefaultHighlighter.DefaultHighlightPainter defHighTry = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);
            int idxHighTry = _arrDisplayOffset.get(rowTry._rowLine - 1) + rowTry._rowCol;
            idxHighTry += offset;
            high.addHighlight(idxHighTry, idxHighTry + rowTry._rowLen, defHighTry);
          }
        } // Highlight SEARCH AHEAD & BEHIND
        // An existing titled border is reused and only its title changed, so repeated hits do not
        // stack new borders.
        if (scrollText != null) {
          Border border = scrollText.getViewportBorder();
          if (border instanceof TitledBorder) {
            TitledBorder tborder = (TitledBorder) scrollText.getViewportBorder();
            tborder.setTitle(strHit);
          } else {
            border = new TitledBorder(null, strHit, TitledBorder.LEADING, TitledBorder.TOP, null, null);
            scrollText.setViewportBorder(border);
          }
          addLog("Text Display ready (" + strFnSlash + ")");
        }
        _currFile = "Loaded: "+ strFnSlash;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The abort button is visible only while a file loads.
    _btnAbortTxt.setVisible(false);
    return _currRowIdx;
  }

  public String getHome() {
    return _strHome;
  }

  public UtilCfg getCfg() {
    return _cfgMgr;
  }

  // Config Filename of List of Files
  public String getFnDirList() {
    String strDflt = _strHome + "TxtFind" + ".lst";
    return _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_DIR, strDflt);
  }

  // Var for Config DLG
  public String getFnExtList() {
    return _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_EXT, _strHome + "AllDocs.ext");
  }

  // Set _cbList with List of Files
  public int loadCbList() {
    _cbList.removeAllItems();
    String strFnList = getFnDirList();
    strFnList = _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_DIR, strFnList);
    strFnList = UtilFile.extractFileName(strFnList);
    UtilFile util = new UtilFile();
    List<String> arrFiles = new ArrayList<String>();
    int max = util.expandFolderByExtension(_strHome, arrFiles, "lst");
    int idxSel = -1;
    for (int idx = 0; idx < max; idx++) {
      String strFnNext = arrFiles.get(idx);
      strFnNext = UtilFile.convFileSeparator(strFnNext, '/');
      strFnNext = UtilFile.extractFileName(strFnNext);
      _cbList.addItem(strFnNext);
      if (strFnNext.equalsIgnoreCase(strFnList))
        idxSel = idx;
    }
    _cbList.setSelectedIndex(idxSel);
    return 0;
  }

  //Set _cbSize with list of size names, idx preset by _cbSize.Name from config
  public int loadCbSize() {
    if (_bLoadCb)
      return 0; // re-entered from the combo's own selection event
    _bLoadCb = true;
    _cbSize.removeAllItems();
    String strSizeSel = _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_SIZE, "Any");
    UtilFile util = new UtilFile();
    int max = util.cacheTextFile(_strHome + TF_FN_SIZE);
    int idxSel = -1;
    int idxCnt = 0;
    _strSizeSelect = "";
    for (int idx = 0; idx < max; idx++) {
      String strNext = util.getFileLine(idx);
      //Format: Name,Min,Max (CSV)
      List<String> arrSize = new ArrayList<String>();
      int maxCol = UtilString.LoadCSVFields(strNext, arrSize);
      if (maxCol < 1)
        continue;
      String strName = arrSize.get(0);
      _cbSize.addItem(strName);
      if (strName.equalsIgnoreCase(strSizeSel)) {
        _strSizeSelect = strNext;
        idxSel = idxCnt;
      }
      idxCnt++;
    }
    _cbSize.setSelectedIndex(idxSel);
    _bLoadCb = false;
    loadSizeRange(_strSizeSelect);
    return 0;
  }

  //Set _cbDT with list of date names, idx preset by _cbDT.Name from config
  public int loadCbDT() {
    if (_bLoadCb)
      return 0; // re-entered from the combo's own selection event
    _bLoadCb = true;
    _cbDT.removeAllItems();
    String strDTSel = _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_DT, "Any");
    UtilFile util = new UtilFile();
    int max = util.cacheTextFile(_strHome + TF_FN_DT);
    int idxSel = -1;
    int idxCnt = 0;
    _strDTSelect = "";
    for (int idx = 0; idx < max; idx++) {
      String strNext = util.getFileLine(idx);
      //Format: Name,Begin,End (CSV)
      List<String> arrDT = new ArrayList<String>();
      int maxCol = UtilString.LoadCSVFields(strNext, arrDT);
      if (maxCol < 1)
        continue;
      String strName = arrDT.get(0);
      _cbDT.addItem(strName);
      if (strName.equalsIgnoreCase(strDTSel)) {
        _strDTSelect = strNext;
        idxSel = idxCnt;
      }
      idxCnt++;
    }
    _cbDT.setSelectedIndex(idxSel);
    _bLoadCb = false;
    loadDTRange(_strDTSelect);
    return 0;
  }

  //Load _dt0 & _dt1 from the fields of a date range line
  private void loadDTRange(String strDTRange) {
    _dt0 = _dt1 = null; //DEFAULT
    List<String> arrDT = new ArrayList<String>();
    int maxCol = UtilString.LoadCSVFields(strDTRange, arrDT);
    if (maxCol < 1)
      return;
    String strDT0 = "";
    if (maxCol > 1)
      strDT0 = arrDT.get(1);
    String strDT1 = "";
    if (maxCol > 2)
      strDT1 = arrDT.get(2);
    if (strDT0.length() > 1)
      _dt0 = convDateRange(strDT0, false);
    if (strDT1.length() > 1)
      _dt1 = convDateRange(strDT1, true);

    // Notify Status Label
    strDT0 = "Any";
    if (_dt0 != null)
      strDT0 = _dt0.getTxt(29);
    strDT1 = "Any";
    if (_dt1 != null)
      strDT1 = _dt1.getTxt(29);
    String strTxt = strDT0 + "  to  " + strDT1;
    if (_labelDT != null)
      _labelDT.setText(strTxt);
  }
  
  //Load _size0 & _size1 from the fields of a size range line
  private void loadSizeRange(String strSizeRange) { 
    _size0 = _size1 = -1; // DEFAULT
    List<String> arrDT = new ArrayList<String>();
    int maxCol = UtilString.LoadCSVFields(strSizeRange, arrDT);
    if (maxCol < 1)
      return;
    String str0 = "";
    if (maxCol > 1)
      str0 = arrDT.get(1);
    String str1 = "";
    if (maxCol > 2)
      str1 = arrDT.get(2);
    if (str0.length() > 1)
      _size0 = convSizeRange(str0, false);
    if (str1.length() > 1)
      _size1 = convSizeRange(str1, true);

    // Notify Status Label
    str0 = "Any";
    if (_size0 > 0)
      str0 = UtilFile.createSizeText(_size0, 0);
    str1 = "Any";
    if (_size1 > 0)
      str1 = UtilFile.createSizeText(_size1, 0);
    String strTxt = str0 + "  to  " + str1;
    if (_labelSize != null)
      _labelSize.setText(strTxt);
  }
  
  //Convert Size Range Limit text to byte count
  private long convSizeRange(String strSize, boolean bEnd) {
    long nSize = UtilFile.convertToSize(strSize);
    if (!bEnd)
      nSize -= 1;
    return nSize;
  }
  
  //Convert Date Range Limit (name-offset) to DT
  private UtilDateTime convDateRange(String strDT, boolean bEnd) {
    List<String> arrDT = new ArrayList<String>();
    int maxCol = UtilString.LoadFields(strDT, arrDT, '-');
    String strName = "";
    if (maxCol > 0)
      strName = arrDT.get(0);
    int nOffset = 0;
    if (maxCol > 1)
      nOffset = -UtilMisc.getIntAlways(arrDT.get(1));
    UtilDateTime dt = new UtilDateTime();
    dt.setDT(strName, nOffset, bEnd);
    return dt;
  }

  // Set _cbExt with List of Files & Selection from INI
  // - _cfgMgr must be loaded first
  public int loadCbExt() {
    _cbExt.removeAllItems();
    String strFnList = getFnExtList();
    strFnList = _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_EXT, strFnList);
    strFnList = UtilFile.convFileSeparator(strFnList, '/');
    strFnList = UtilFile.extractFileName(strFnList);
    UtilFile util = new UtilFile();
    List<String> arrFiles = new ArrayList<String>();
    int max = util.expandFolderByExtension(_strHome, arrFiles, "ext");
    int idxSel = -1;
    int idxCnt = 0;
    for (int idx = 0; idx < max; idx++) {
      String strFnNext = arrFiles.get(idx);
      strFnNext = UtilFile.convFileSeparator(strFnNext, '/');
      strFnNext = UtilFile.extractFileName(strFnNext);
      if (strFnNext.startsWith("Dev") && !_bDevExt)
        continue;
      _cbExt.addItem(strFnNext);
      if (strFnNext.equalsIgnoreCase(strFnList))
        idxSel = idxCnt;
      idxCnt++;
    }
    _cbExt.setSelectedIndex(idxSel);
    return 0;
  }

  // Set _arrExt with List of File's Types
  public int loadExt(String strFnList, int nLevel) {
    if (nLevel == 0)
      _arrExt.clear();
    String strList = "";
    if (strFnList != null) {
      UtilFile utilFile = new UtilFile();
      int maxLine = utilFile.cacheTextFile(strFnList);
      for (int idxLine = 0; idxLine < maxLine; idxLine++) {
        String strExt = utilFile.getFileLine(idxLine).trim();
        String strFnExt = _strHome + strExt;
        if (UtilFile.getFileType(strFnExt) == 'F') {
          loadExt(strFnExt, nLevel + 1); //RECURSIVE LIST of LIST
        } else {
          // Add Unique
          if (_arrExt.indexOf(strExt) < 0)
            _arrExt.add(strExt);
        }
      } // FOR EACH LINE of LIST
    } else {
      strFnList = getFnExtList();
      strFnList = _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_EXT, strFnList);
      strFnList = UtilFile.convFileSeparator(strFnList, '/');
      _cfgMgr.SetIniTxt(CFG_SECT, CFG_LAST_EXT, strFnList);
      loadExt(strFnList, nLevel + 1);
    }
    if (nLevel == 0) {
      _editTypes.setText(UtilString.convertStringArraySpace(_arrExt));
    }
    return 0;
  }

  /**
   * Empty until some file was searched; e.g. 3 hits in 10 of 50 files over 900 lines gives "3 Hits
   * (10 /50 Files 900 Lines)".
   */
  public String getStats() {
    if (_cntFile <= 0)
      return "";
    switch (_cntHit) {
    case 0:
      return String.format("No Hit   (%d /%d Files %d Lines)", _cntFile, _cntFileAll, _cntLine);
    case 1:
      return String.format("One Hit   (%d /%d Files %d Lines)", _cntFile, _cntFileAll, _cntLine);
    default:
      return String.format("%d Hits   (%d /%d Files %d Lines)", _cntHit, _cntFile, _cntFileAll, _cntLine);
    } //switch
  }

  // Get row height of the table
  public int GetRowHeight() {
    if (_table != null)
      return _table.getRowHeight();
    return 20;
  }

  // Left Click on Cell
  public void procMouseLeftClick(int nX, int nY, boolean bStart) {
    if (bStart)
      return; // Need starting row/col data
    getRow(_currRowIdx);
  }

  // Popup
  public void showPopup(MouseEvent evt) {
    JPopupMenu popup = new JPopupMenu();
    JMenuItem item;
    ActionListener menuListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        addLog("Processing command: " + event.getActionCommand());
        procCmd(event.getActionCommand());
      }
    };
    popup.add(item = new JMenuItem(CMD_OPEN_FOLDER));
    item.setHorizontalTextPosition(SwingConstants.LEFT);
    item.addActionListener(menuListener);
    popup.add(item = new JMenuItem(CMD_OPEN_FILE));
    item.setHorizontalTextPosition(SwingConstants.LEFT);
    item.addActionListener(menuListener);
    popup.add(item = new JMenuItem(CMD_FILELIST));
    item.setHorizontalTextPosition(SwingConstants.LEFT);
    item.addActionListener(menuListener);

    popup.setLabel("Justification");
    popup.setBorder(new BevelBorder(BevelBorder.RAISED));
    popup.show(evt.getComponent(), evt.getX(), evt.getY());
  }

  /**
   * Dispatches a command by case-insensitive prefix; the three popup commands come first because
   * they also start with "OPEN". Opening a saved search returns PROC_GUI_RELOAD so the caller
   * rebuilds its view, and a cancelled file choice or missing current row returns -1. Every other
   * path returns 0.
   */
  protected int procCmd(String strCmd) {
    strCmd = strCmd.toUpperCase();
    if (strCmd.startsWith(CMD_OPEN_FOLDER.toUpperCase())) {
      HitRow row = getRow(_currRowIdx);
      if (row == null)
        return -1;
      String strDir = UtilFile.getDirectoryFromFile(row._rowFile);
      UtilFile.openFolder(strDir);
      return 0;
    }
    if (strCmd.startsWith(CMD_OPEN_FILE.toUpperCase())) {
      HitRow row = getRow(_currRowIdx);
      if (row == null)
        return -1;
      UtilFile.openFile(row._rowFile);
      return 0;
    }
    if (strCmd.startsWith(CMD_FILELIST.toUpperCase())) { // Filename Text File
      UtilFile.openFile(_strFnFilelist);
      return 0;
    }
    if (strCmd.startsWith("OPEN")) {
      String strDir = _strHome + TF_SEARCH_DIR + File.separator + "Search.tf";
      strDir = UtilFile.convFileSeparator(strDir, File.separatorChar);
      String strFn = UtilGUI.selectFile(null, strDir, "tf", "Search Results");
      if (strFn == null)
        return -1;
      loadSearch(strFn);
      return PROC_GUI_RELOAD;
    } else if (strCmd.startsWith("EXIT")) {
      if (UtilGUI.showMessage("Are you sure you want to exit?", TF_TITLE, UtilGUI.MSG_TYPE_YESNO) == UtilGUI.MSG_RESPONSE_YES)
        System.exit(1);
    } else if (strCmd.startsWith("ABOUT")) {
      UtilFile.openURL("http://www.vendor.example/txt/");
    } else if (strCmd.startsWith("BUY")) {
      openBuy();
    }
    if (strCmd.startsWith(MENU_ADDDIR.toUpperCase())) {
      newDir();
      return 0;
    }
    if (strCmd.startsWith(MENU_ADDDATE.toUpperCase())) {
      newDT();
      return 0;
    }
    if (strCmd.startsWith(MENU_ADDSIZE.toUpperCase())) {
      newSize();
      return 0;
    }
    if (strCmd.startsWith(MENU_CFG.toUpperCase())) {
      String strFnCfg = _cfgMgr.getCfgFilename();
      UtilFile util = new UtilFile();
      util.showFile(strFnCfg, null, true);
    }
    if (strCmd.startsWith(MENU_LOG.toUpperCase())) {
      String strFn = _log.getFn();
      UtilFile util = new UtilFile();
      util.showFile(strFn, null, true);
    }
    if (strCmd.startsWith(MENU_ADDDEV.toUpperCase())) {
      _bDevExt = UtilMisc.InvertBool(_bDevExt);
      _cfgMgr.SetIniYesNo(CFG_SECT, CFG_DEVEXT, _bDevExt);
      loadCbExt();
    }
    // Changes only the display separator; the stored paths are left as they are.
    if (strCmd.startsWith(MENU_SLASH.toUpperCase())) {
      _bSlashFwd = UtilMisc.InvertBool(_bSlashFwd);
      if (_bSlashFwd)
        _charSlash = '/'; // Alternate Display character
      else
        _charSlash = '\\'; // Alternate Display character
      _cfgMgr.SetIniYesNo(CFG_SECT, CFG_SLASHFWD, _bSlashFwd);
    }
    // The edited file is the current .ext list, since the config key read is CFG_LAST_EXT; the
    // combo and _arrExt are reloaded after the editor returns.
    if (strCmd.startsWith(MENU_EDITEXT.toUpperCase())) {
      String strFn = getFnDirList();
      strFn = _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_EXT, strFn);
      UtilFile util = new UtilFile();
      util.showFile(strFn, null, true);
      loadCbExt(); // Config Ext File List selection
      loadExt(strFn, 0); // Actual File Types
    }
    return 0;
  }

  // Load Hit List
  private void loadSearch(String strFn) {
    UtilFile util = new UtilFile();
    _arrRow.clear();
    int max = util.cacheTextFile(strFn);
    for (int idx = 0; idx < max; idx++) {
      String strNext = util.getFileLine(idx);
      // Split at tabs only: the search text and the match keep their quotes, the match its tabs
      List<String> arrCSV = java.util.Arrays.asList(strNext.split("\t", 8));
      int maxCol = arrCSV.size();
      switch (idx) {
      case 0:
      case 1:
      case 2:
        if (maxCol < 2)
          continue;
        String strVal = arrCSV.get(1);
        if (idx == 0)
          _strSearch = strVal;
        if (idx == 1) {
          _bMatchCase = UtilMisc.BoolFromString(strVal);
        }
        if (idx == 2)
          _bRegEx = UtilMisc.BoolFromString(strVal);
        break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        break;
      default: // Search Values
        if (maxCol < 8)
          continue; // skip - need at least 8 columns
        HitRow row = HitRow.createFromTAB(arrCSV);
        if (row != null)
          addRow(row);
        break;
      } // switch
    }
    _cntHit = _arrRow.size();
    _cntFile = 1;
    _cntLine = 0;
  }

  /**
   * Overload for rows that already exist, e.g. those rebuilt from a results file; it only links
   * the row back and appends it.
   */
  private void addRow(HitRow row) {
    row._rowModel = this;
    _arrRow.add(row);
  }

  /**
   * Stores home/<name>.ext as the selected type list; the caller reloads the types.
   */
  public void setExtName(String strExt) {
    String strFnExt = _strHome + strExt + ".ext";
    strFnExt = UtilFile.convFileSeparator(strFnExt, '/');
    _cfgMgr.SetIniTxt(CFG_SECT, CFG_LAST_EXT, strFnExt);
  }

  // Set Name of new list (no extension or directory)
  public void setListName(String strList) {
    String strFnList = _strHome + strList + ".lst";
    strFnList = UtilFile.convFileSeparator(strFnList, '/');
    _cfgMgr.SetIniTxt(CFG_SECT, CFG_LAST_DIR, strFnList);
    loadFolders(strFnList);
  }

  // Set Folders for _textDir based on .lst file
  public int loadFolders(String strFnList) {
    if (strFnList == null) {
      strFnList = getFnDirList();
      strFnList = _cfgMgr.GetIniTxt(CFG_SECT, CFG_LAST_DIR, strFnList);
      strFnList = UtilFile.convFileSeparator(strFnList, '/');
      _cfgMgr.SetIniTxt(CFG_SECT, CFG_LAST_DIR, strFnList);
      return loadFolders(strFnList);
    }
    _arrFolder.clear(); // Start clean on load of list
    UtilFile utilFile = new UtilFile();
    int maxLine = utilFile.cacheTextFile(strFnList);
    String strTxt = "";
    boolean bWin = (UtilMisc.getOsType()==UtilMisc.OS_WINDOWS); 
    for (int idxLine = 0; idxLine < maxLine; idxLine++) {
      String strDir = utilFile.getFileLine(idxLine).trim();
      strDir = UtilFile.convFileSeparator(strDir, '/');
      // Special Folder Alias Shortcuts
      if (strDir.equalsIgnoreCase("$Doc")) {
        FileSystemView fw = FileSystemView.getFileSystemView();
        strDir = fw.getDefaultDirectory().getPath();
      }
      if (strDir.equalsIgnoreCase("$User")) {
        strDir = System.getProperty("user.home");
      }
      if (strDir.equalsIgnoreCase("$DL")) {
        strDir = System.getProperty("user.home") + File.separator + "Downloads";
      }
      if (strDir.equalsIgnoreCase("$Desktop")) {
        strDir = System.getProperty("user.home") + File.separator + "Desktop";
      }
      // Windows: prefix drive when missing
      if(bWin && strDir.length()>1 && strDir.charAt(1) != ':') {
        strDir = "C:" + strDir;
      }
      // A result other than 0 means the path is not an existing folder, so the line is dropped
      // without a message.
      if (UtilFile.isDirectory(strDir) != 0)
        continue; //not a folder
      strDir = UtilFile.convFileSeparator(strDir, File.separatorChar);
      strTxt += strDir + "\n";
      _arrFolder.add(strDir); // Add Processed Folder
    }
    _textDir.setText(strTxt);
    _textDir.setCaretPosition(0);
    return 0;
  }

  //Try to download Self Update
  public void update() {
    String strURL = "https://www.vendor.example/txt/";
    String strURLVer = strURL + "ver.txt";
    UtilHttp http = new UtilHttp();
    int ret = http.download(strURLVer);
    if (ret < 1) {
      return;
    }
    String strVer = http.getResult().get(0);
    if (TF_VER.equalsIgnoreCase(strVer)) {
      addLog("TxtFind Version " + TF_VER + " up-to-date");
      return;
    }
    
    String strURLJar = strURL + "TxtFind.jar";
    UtilHttp http2 = new UtilHttp();
    String strFnNew = _strHome + "TxtFindNew.jar";
    ret = http2.downloadTo(strURLJar, strFnNew);
    if (ret < 30000000) {
      addLog("TxtFind Version " + strVer + " too small");
      return;
    }

    // Replace current jar, keeping a versioned backup
    try {
      String strFnFrom = _strHome + "TxtFind.jar";
      String strFnTo = _strHome + "TxtFind" + TF_VER + ".jar";
      UtilFile util = new UtilFile();
      UtilFile.deleteFile(strFnTo);
      util.fileCopy(strFnFrom, strFnTo, false);
      UtilFile.deleteFile(strFnFrom);
      if (!UtilFile.isFileExisting(strFnFrom)) {
        UtilFile.moveFile(strFnNew, strFnFrom);
        addLog("Updated TxtFind to Version " + strVer + " from " + TF_VER);
      } else {
        addLog("Updated TxtFind " + strVer + " ready");
        UtilMisc.sleepSecs(2.0);
        System.exit(18);
      }
    } catch (Exception ex) {
      addLog("Update: " + ex.getMessage());
    }
  }

  //Process open Purchase Web Page
  public String openBuy() {
    String strCode = _LMCode;
    UtilMisc.setClip(strCode);
    String strFnHtml = _strHome + BUY_HTML;
    if (!UtilFile.isFileExisting(strFnHtml)) { // Create Buy.html
      UtilFile util = new UtilFile();
      String strFnRaw = _strHome + BUY_RAW;
      int nSize = (int)UtilFile.getFileSize(strFnRaw);
      int nSizeWant = 3094; // Expected BuyRaw data file size
      if(nSize != nSizeWant) {
        UtilHttp http = new UtilHttp();
        String strURL = "https://www.vendor.example/txt/" + BUY_RAW;
        int ret = http.downloadTo(strURL, strFnRaw);
        if (ret < 1) {
          return "BuyError1: " + http.getResponse();
        }
        if(ret != nSizeWant) {
          return "BuyError2: " + nSize + "/" + nSizeWant;
        }
      }
      List<String> arrOut = new ArrayList<String>();
      int max = util.cacheTextFile(strFnRaw);
      for (int idx = 0; idx < max; idx++) {
        String strLine = util.getFileLine(idx);
        if (strLine.length() > 10) {
          int idxCode = strLine.indexOf("CodeHere");
          if (idxCode > 0) {
            strLine = strLine.substring(0, idxCode) + strCode + strLine.substring(idxCode + 8); // 8 is len of "CodeHere"
          }
        }
        arrOut.add(strLine);
      }
      UtilFile util2 = new UtilFile();
      if (util2.writeListToFile(arrOut, strFnHtml) < 0) {
        return "Buy: " + util.getResponse();
      }
      UtilFile.deleteFile(strFnRaw);
    }
    UtilFile.openURL(strFnHtml);
    return "Buy Page Opened: " + strFnHtml;
  }

  /**
   * Prompts for a list name, writes the default documents folder into the new .lst file and then
   * lets the user pick a folder. Because of that order, the list file exists even when the chooser
   * is cancelled, but it is then not selected. On success the list is selected, its folders loaded
   * and the list combo refilled.
   */
  public void newDir() {
    String strTitle = "New Folder Location";
    String strName = UtilGUI.prompText("Name", strTitle, "New1", null);
    if (strName == null || strName.length() < 1)
      return; // Cancel
    strName = strName.trim();
    FileSystemView fw = FileSystemView.getFileSystemView();
    String strDir = fw.getDefaultDirectory().getPath();
    String strFn = _strHome + strName + ".lst"; // Name Text File named folder List
    new UtilFile();
    UtilFile.writeStringToFile(strDir, strFn, false);
    strDir = UtilGUI.selectDir(null, strDir);
    if (strDir == null)
      return; // Fail
    UtilFile.writeStringToFile(strDir, strFn, false);
    setListName(strName);
    loadCbList();
  }

  public void SetLMCode(String code) {
    _LMCode = code;
  }

  public String getLMCode() {
    return _LMCode;
  }

  /**
   * Ignored while a combo is refilled, so the selection events fired by that do not overwrite the
   * saved name.
   */
  public void setDTName(String strDT) {
    if (_bLoadCb)
      return; // selection made while filling the combo
    _cfgMgr.SetIniTxt(CFG_SECT, CFG_LAST_DT, strDT);
  }

  //Create new Named date range
  public void newDT() {
    String strTitle = "New Date Range";
    String strName = UtilGUI.prompText("Name", strTitle, "DateRange1", null);
    if (strName == null || strName.length() < 1)
      return; // Cancel
    strName = strName.trim();
    String strDT0 = UtilGUI.prompText("Date Begin", strTitle, "1/1/2019", null);
    if (strDT0 == null || strDT0.length() < 1)
      return; // Cancel
    strDT0 = strDT0.trim();
    String strDT1 = UtilGUI.prompText("Date End", strTitle, "1/31/2019", null);
    if (strDT1 == null || strDT1.length() < 1)
      return; // Cancel
    strDT1 = strDT1.trim();

    String strFn = _strHome + TF_FN_DT; // Date range list file
    new UtilFile();
    String strAdd = strName + "," + strDT0 + "," + strDT1;
    UtilFile.writeStringToFile(strAdd, strFn, true);
    setDTName(strName);
    loadCbDT();
  }

  //Create new Named size range
  public void newSize() {
    String strTitle = "New Size Range";
    String strName = UtilGUI.prompText("Name", strTitle, "SizeRange1", null);
    if (strName == null || strName.length() < 1)
      return; // Cancel
    strName = strName.trim();
    String strDT0 = UtilGUI.prompText("Size Minimum", strTitle, "7.5k", null);
    if (strDT0 == null || strDT0.length() < 1)
      return; // Cancel
    strDT0 = strDT0.trim();
    String strDT1 = UtilGUI.prompText("Size Maximum", strTitle, "100k", null);
    if (strDT1 == null || strDT1.length() < 1)
      return; // Cancel
    strDT1 = strDT1.trim();

    String strFn = _strHome + TF_FN_SIZE; // Size range list file
    new UtilFile();
    String strAdd = strName + "," + strDT0 + "," + strDT1;
    UtilFile.writeStringToFile(strAdd, strFn, true);
    setSizeName(strName);
    loadCbSize();
  }

  /**
   * Ignored while a combo is refilled, for the same reason as setDTName.
   */
  public void setSizeName(String strSize) {
    if (_bLoadCb)
      return; // selection made while filling the combo
    _cfgMgr.SetIniTxt(CFG_SECT, CFG_LAST_SIZE, strSize);
  }

  // Called for each file found while expanding a folder; filters and searches it
  @Override
  public int expand_file(UtilFile mgr, String strFn, char cFileType) {
    if (_bAbortFind) {
      addLog("Search aborted");
      return PROC_GUI_RELOAD;
    }
    if (strFn == null)
      return -1;
    // Only paths for which isDirectory returns 1 are counted or searched; anything else returns
    // -2.
    if (UtilFile.isDirectory(strFn) != 1)
      return -2;
    _currFile = strFn;
    _cntFileAll++;
    // At exactly the cap the collected paths are dropped, and none are added after, so no partial
    // list is written as a cache.
    if (_cntFileAll == TF_MAXSAVE_CACHE)
      _arrEachFolder.clear(); // Abandon on huge 
    if (_cntFileAll < TF_MAXSAVE_CACHE)
      _arrEachFolder.add(strFn);
    // The estimate doubles when reached, e.g. 100000 becomes 200000 at the 100000th file, so
    // progress falls back to 50% instead of passing 100.
    if (_cntFileAll >= _maxFiles)
      _maxFiles += _maxFiles;
    _progressPercent = 100.0 * _cntFileAll / _maxFiles;
    // Apply Search Filters
    String strExt = UtilFile.extractFileExtension(strFn).toLowerCase();
    int idxExt = _arrExt.indexOf(strExt);
    if (idxExt < 0)
      return -3; // Filter by Selected Extension List
    String strName = UtilFile.extractFileName(strFn);
    if(strName.startsWith("~$")) return -4; //skip OLE links
    if (_dt0 != null || _dt1 != null) {
      UtilDateTime dtFile = new UtilDateTime();
      // If the modified time cannot be read, the date filter is skipped and the file is kept.
      if (dtFile.loadFromFileModifiedTime(strFn) >= 0) {
        if (_dt0 != null && dtFile.compareDT(_dt0) < 0)
          return -5; // out of range
        if (_dt1 != null && dtFile.compareDT(_dt1) > 0)
          return -6; // out of range
      }
    }
    // Both bounds compare with strict inequalities against the stored values, so a file whose size
    // equals _size1 passes.
    if (_size0 >= 0 || _size1 >= 0) { // Size filtering
      long nSize = UtilFile.getFileSize(strFn);
      if (_size0 >= 0 && nSize < _size0)
        return -7;
      if (_size1 >= 0 && nSize > _size1)
        return -8;
    }
    _arrWork.add(strFn);
    searchFile(strFn);
    return 0;
  } // expand_file()

}
