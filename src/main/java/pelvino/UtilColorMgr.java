/*
 * Manages a list of named colors read from "NAME=R+G+B" text, color sequences read from .seq
 * files, a set of generated palettes, and an output array of colors. Name lookups feed palette
 * building: initPallete loads names, finds the main colors, and builds white-to-color and
 * color-to-white-to-color sequences, each copied once per transition mode. changePalette steps
 * through or randomly picks one of those palettes and repaints _arrColor through loadColorArray.
 * loadColorArray only overwrites existing entries, so _arrColor must first be filled by
 * createArray, addColor or createPalette.
 */
package pelvino;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class UtilColorMgr {

  public static final String PAL_HOME = "C:/Database/DP/Color";
  public static final String NAMES_FN = PAL_HOME + "/Colors.txt";
  public static final String CFG_NAME = "PAL.ini";
  public static final String PAL_EXT = "pal";
  public static final String SEQ_EXT = "seq";
  /**
   * Names looked up in the loaded names list when building palettes; any name not found there is
   * skipped.
   */
  public static final String MAIN_COLORS =
      "Yellow,Red,Blue,Green,Olive,Brown,Cyan,Magenta,Orange,Gold,Pink,Purple";

  /**
   * Orders colors by name, ignoring case; used to keep _arrName sorted after each load.
   */
  public class ColorNameComparator implements Comparator<UtilColor> {

    @Override
    public int compare(UtilColor e1, UtilColor e2) {
      return e1._colorName.compareToIgnoreCase(e2._colorName);
    }

  }

  public enum ColorStyle {
    RGB_RANGE, HUE_RANGE
  };


  public String _palHome; // home directory for color management
  public UtilCfg _cfgMgr;
  public String _strResponse; // last status message

  /**
   * Chosen in createPalette and passed to calcRGB in createArray to select how colors are
   * computed.
   */
  public boolean _bRGB; // current color space (RGB or Hue)
  /**
   * Moves by plus or minus one in changePalette and wraps at both ends of the palette list.
   */
  public int _lastPalIdx; // index of current palette
  public List<UtilColorSequence> _arrSeq; // color sequences
  public List<UtilColorSequence> _arrPal; // palette sequences
  public List<Color> _arrColor; // resulting colors
  public List<UtilColor> _arrName; // color names as read from file

  /**
   * strHome only locates the config file, falling back to PAL_HOME when null; _palHome always
   * starts as "." until setHome changes it.
   */
  public UtilColorMgr(String strHome) {
    _palHome = ".";
    _strResponse = "";
    _bRGB = true;
    _lastPalIdx = 0;
    _arrSeq = new ArrayList<UtilColorSequence>();
    _arrPal = new ArrayList<UtilColorSequence>();
    _arrColor = new ArrayList<Color>();
    _arrName = new ArrayList<UtilColor>();

    if (strHome == null) {
      strHome = PAL_HOME;
    }
    _cfgMgr = new UtilCfg(strHome + File.separator + CFG_NAME);
  }

  /**
   * Builds a manager from CSV text: field 0 picks the mode, with a first letter of 'H' meaning hue
   * and anything else (or blank) meaning RGB. Fields 1 and 2 are not read. In RGB mode each field
   * from index 3 on is parsed as "R+G+B", so "RGB,a,b,255+0+0,0+0+255" gives two colors. Fewer
   * than three fields returns null.
   */
  public static UtilColorMgr createPalette(String strValue) {

    List<String> arrCSV = new ArrayList<String>();
    int maxFld = UtilString.LoadCSVFields(strValue, arrCSV);
    if (maxFld < 3) {
      return null;
    }

    UtilColorMgr pal = new UtilColorMgr(null);

    String strHR = arrCSV.get(0).toUpperCase().trim();
    if (strHR.length() < 1) {
      strHR = "RGB";
    }

    pal._bRGB = (strHR.charAt(0) != 'H');

    for (int idxFld = 3; idxFld < maxFld; idxFld++) {
      String strColor = arrCSV.get(idxFld).trim();
      if (pal._bRGB) {
        Color color = UtilColor.getColorFromTxt(strColor);
        pal._arrColor.add(color);
      } else {
        UtilMisc.getDoubleAlways(strColor);
      }
    }

    return pal;
  }

  public static UtilColorMgr managePalettes() {

    return null;
  }

  public void addColorRGB(int nRGB) {
    Color color = new Color(nRGB);
    _arrColor.add(color);
  }

  public void addColor(Color color) {
    _arrColor.add(color);
  }

  /**
   * An out-of-range index returns 0 instead of throwing.
   */
  public int getColorRGB(int idx) {
    if (idx < 0 || idx >= getNumColor()) {
      return 0;
    }
    return _arrColor.get(idx).getRGB();
  }

  public int getNumColor() {
    return _arrColor.size();
  }

  public String toString() {
    return "RGB=" + _bRGB + " Colors=" + _arrColor.size() + " Hue=" + _arrColor.size();
  }

  /**
   * Empties the palette list and counts the .pal files under strHome; a count below 1 is returned
   * as is.
   */
  public int loadPalette(String strHome) {

    _arrPal.clear();

    List<String> arrList = new ArrayList<String>();
    UtilFile util = new UtilFile();
    int maxPal = util.expandFolderByExtension(strHome, arrList, PAL_EXT);
    if (maxPal < 1) {
      return maxPal;
    }

    for (int idxPal = 0; idxPal < maxPal; idxPal++) {
      String strFn = arrList.get(idxPal);
      UtilColor pal = new UtilColor();

    }
    return maxPal;

  }

  public UtilColorSequence getPal(int idx) {
    if (idx < 0 || idx >= getNumPalette()) {
      return null;
    }
    return _arrPal.get(idx);
  }

  public int getNumPalette() {
    return _arrPal.size();
  }

  /**
   * Color names are reloaded with reset first because each sequence file is read with this manager
   * passed in. Only sequences whose load reports a positive result are kept, the folder is
   * searched without descending, and -1 means the names could not be loaded.
   */
  public int loadSequence(String strPath) {
    if (loadColorNames(null, true) < 0) {
      return -1;
    }

    if (strPath == null) {
      strPath = PAL_HOME;
    }

    _arrSeq.clear();

    List<String> arrList = new ArrayList<String>();
    UtilFile util = new UtilFile();
    util.setDescend(false);
    int maxSeq = util.expandFolderByExtension(strPath, arrList, SEQ_EXT);

    for (int idxSeq = 0; idxSeq < maxSeq; idxSeq++) {
      String strFn = arrList.get(idxSeq);
      UtilColorSequence seq = new UtilColorSequence();
      if (seq.loadFromFile(strFn, this) > 0) {
        _arrSeq.add(seq);
      }
    }

    return _arrSeq.size();
  }

  /**
   * A null path means NAMES_FN, or, when that file is absent, a "Colors.txt" resource beside this
   * class copied to a temporary file that is deleted on exit. Any failure while copying is
   * swallowed and the path stays NAMES_FN, so the read below then reports it missing.
   */
  public int loadColorNames(String strPath, boolean bReset) {

    if (strPath == null) {
      strPath = NAMES_FN;
      if (!UtilFile.isFileExisting(strPath)) { // else the names file shipped with the code
        try (java.io.InputStream in = UtilColorMgr.class.getResourceAsStream("Colors.txt")) {
          File fileTmp = File.createTempFile("Colors", ".txt");
          fileTmp.deleteOnExit();
          java.nio.file.Files.copy(in, fileTmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
          strPath = fileTmp.getPath();
        } catch (Exception ex) {
        }
      }
    }

    UtilFile util = new UtilFile();
    int max = util.cacheTextFile(strPath);
    // On failure the message goes to _strResponse and the names list is left as it was.
    if (max < 1) {
      _strResponse = "Missing list of Color Names: " + strPath + "(" + max + ")";
      return -1;
    }

    if (bReset) {
      _arrName.clear();
    }

    for (int idx = 0; idx < max; idx++) {
      String strLine = util.getFileLine(idx);
      UtilColor color = new UtilColor();

      // When appending, the value after '=' may be the name of a color already loaded. It is
      // replaced by that color's channel text so loadFromName can parse it, e.g. "ALERT=Red" with
      // RED=255+0+0 known becomes "ALERT=255+0+0".
      if (!bReset) {

        // when adding names, the color may refer to an already known color name
        String strName = UtilString.getDelimitedFieldAlways(strLine, '=', 1);
        strName = strName.trim().toUpperCase();
        if (strName.length() < 1) {
          continue;
        }

        strName = UtilString.convertName(strName, true);

        String strColor = UtilString.getDelimitedFieldAlways(strLine, '=', 2).trim();
        if (strColor.length() < 1) {
          continue;
        }

        UtilColor color2 = findColorByName(strColor);
        if (color2 != null) {
          strLine = strName + "=" + UtilColor.getColorTxt(color2._color);
        }
      }

      if (color.loadFromName(strLine) < 0) {
        continue;
      }

      // The first entry with a name wins; later duplicates, from the file or already in the list,
      // are reported on stderr and skipped.
      UtilColor colorDupl = findColorByName(color._colorName);
      if (colorDupl != null) {
        System.err.println("Duplicate Color Name: " + color._colorName + " in: " + strLine);
        continue;
      }
      _arrName.add(color);
    }

    // Sorting after every load means indices used with getName can change after any call to this
    // method.
    Collections.sort(_arrName, new ColorNameComparator());

    _strResponse = "Loaded " + _arrName.size() + " Color Names from: " + strPath;
    return _arrName.size();
  }

  public void showNames() {

    int max = _arrName.size();
    for (int idx = 0; idx < max; idx++) {
      UtilColor color = getName(idx);

      System.out.println(color.getColorName());
    }
  }

  /**
   * Linear, case-insensitive scan returning the first match, or null.
   */
  public UtilColor findColorByName(String strColorName) {

    int max = getNumName();
    for (int idx = 0; idx < max; idx++) {
      UtilColor color = getName(idx);

      if (color._colorName.equalsIgnoreCase(strColorName)) {
        return color;
      }
    }

    return null;
  }

  public UtilColor getName(int idx) {
    if (idx < 0 || idx >= getNumName()) {
      return null;
    }
    return _arrName.get(idx);
  }

  public int getNumName() {
    return _arrName.size();
  }

  public UtilColorSequence getSeq(int idx) {
    if (idx < 0 || idx >= getNumSeq()) {
      return null;
    }
    return _arrSeq.get(idx);
  }

  private int getNumSeq() {
    return _arrSeq.size();
  }

  /**
   * A known name returns the shared list entry itself, so changing it changes the names list; any
   * other text is parsed as "R+G+B".
   */
  public UtilColor loadColor(String strVal) {
    UtilColor color = findColorByName(strVal);
    if (color != null) {
      return color;
    }

    color = new UtilColor();
    color._color = UtilColor.getColorFromTxt(strVal);
    return color;
  }

  /**
   * Skips rebuilding once more than one palette exists. With m main colors found and t transition
   * modes it adds t*m single-range palettes plus t*m*(m-1) two-range palettes, t*m*m in all; with
   * all 12 found that is 144*t.
   */
  public int initPallete() {

    if (getNumPalette() > 1) {

      return getNumPalette();
    }

    loadColorNames(null, true);

    List<String> arrMain = new ArrayList<String>();

    int maxMain = UtilString.convertStringToArray(MAIN_COLORS, ',', arrMain);

    List<UtilColor> arrMainColor = new ArrayList<UtilColor>();

    for (int idxMain = 0; idxMain < maxMain; idxMain++) {

      String strName = arrMain.get(idxMain).trim();
      UtilColor color = findColorByName(strName);
      if (color != null) {

        arrMainColor.add(color);
      }
    }
    maxMain = arrMainColor.size();

    // One white UtilColor object is shared by every range built below.
    UtilColor colorW = new UtilColor();
    colorW._color = Color.WHITE;

    for (int idxMain = 0; idxMain < maxMain; idxMain++) {
      UtilColor color1 = arrMainColor.get(idxMain);

      UtilColorSequence seq = new UtilColorSequence();
      UtilColorRange rng = new UtilColorRange(this);
      rng._rangeColorMin = colorW;
      rng._rangeColorMax = color1;
      seq.addRange(rng);

      seq.adjustPercent();

      addSeqPermutations(seq);
    }

    for (int idxMain = 0; idxMain < maxMain; idxMain++) {
      for (int idxMain2 = 0; idxMain2 < maxMain; idxMain2++) {
        if (idxMain == idxMain2) {
          continue;
        }

        UtilColor color1 = arrMainColor.get(idxMain);
        UtilColor color2 = arrMainColor.get(idxMain2);

        UtilColorSequence seq = new UtilColorSequence();

        UtilColorRange rng = new UtilColorRange(this);
        rng._rangeColorMin = color1;
        rng._rangeColorMax = colorW;
        seq.addRange(rng);

        rng = new UtilColorRange(this);
        rng._rangeColorMin = colorW;
        rng._rangeColorMax = color2;
        seq.addRange(rng);

        seq.adjustPercent();

        addSeqPermutations(seq);

      }
    }

    return getNumPalette();

  }

  /**
   * Adds one clone of the source per transition mode, with every range in that clone set to the
   * mode; the source itself is never added.
   */
  private int addSeqPermutations(UtilColorSequence seqSrc) {
    int cnt = 0;

    for (UtilColorRange.TransitionMode type : UtilColorRange.TransitionMode.values()) {

      UtilColorSequence seq = UtilColorSequence.cloneSeq(seqSrc);

      int maxRng = seq.getNumRange();
      for (int idxRng = 0; idxRng < maxRng; idxRng++) {
        UtilColorRange rng = seq.getRange(idxRng);

        rng._rangeMode = type;

      }

      _arrPal.add(seq);
      cnt++;
    }

    return cnt;
  }

  /**
   * Keeps the array size and recolors each slot from the sequence. The percent is 100*i/n times
   * the cycle count modulo 100; with n=4 and 2 cycles the slots get 0, 50, 0, 50, so the sequence
   * repeats twice. An empty array returns 0 and changes nothing.
   */
  public int loadColorArray(UtilColorSequence seq) {
    int maxColor = _arrColor.size();

    double colorCycles = seq._seqCycles;

    for (int idxColor = 0; idxColor < maxColor; idxColor++) {

      double fPercent = 100.0 * idxColor / maxColor;
      fPercent = (colorCycles * fPercent) % 100.0;

      Color color = seq.calcColor(fPercent);
      _arrColor.set(idxColor, color);
    }

    return maxColor;
  }

  // 0=stop, 1=progress, -1= revert, 2=random
  public int changePalette(int nDir) {
    int maxPal = initPallete();
    if (maxPal < 1) {
      return maxPal;
    }

    if (nDir == 2) {
      // random
      Random rand = new Random();
      int idxSeq = rand.nextInt(maxPal);

      UtilColorSequence seq = getPal(idxSeq);

      return loadColorArray(seq);
    }

    if (nDir != 1 && nDir != -1) {
      return maxPal;
    }

    _lastPalIdx += nDir;
    if (_lastPalIdx < 0) {
      _lastPalIdx = maxPal - 1;
    }

    if (_lastPalIdx >= maxPal) {
      _lastPalIdx = 0;
    }

    UtilColorSequence seq = getPal(_lastPalIdx);

    return loadColorArray(seq);

  }

  public void setHome(String palHome) {
    _palHome = palHome;
  }


  /**
   * The copy gets the new file name, joins the sequence list and is saved through saveSeq.
   */
  public UtilColorSequence cloneSeq(UtilColorSequence seq, String strFnNew) {
    UtilColorSequence seqCopy = UtilColorSequence.cloneSeq(seq);

    seqCopy._seqFn = strFnNew;

    _arrSeq.add(seqCopy);

    seqCopy.saveSeq();

    return seqCopy;
  }

  /**
   * Rebuilds the array from scratch with maxColor entries from one range, using the same cycling
   * percent as loadColorArray and the current _bRGB mode.
   */
  public void createArray(int maxColor, double colorCycles, UtilColorRange colorRange) {

    _arrColor.clear();

    for (int idxColor = 0; idxColor < maxColor; idxColor++) {

      double fPercent = 100.0 * idxColor / maxColor;
      fPercent = (colorCycles * fPercent) % 100.0;

      int nRGB = colorRange.calcRGB(fPercent, _bRGB);
      addColorRGB(nRGB);
    }

  }

  /**
   * Builds a temporary manager configured from the directory of strFnAll, loads those names with
   * reset, then appends the symbol file, whose entries may refer to names from the first file.
   * Returns clrDflt if either load fails, the color when the wanted name is found, and black
   * otherwise.
   */
  public static Color getSymColor(String strSymWant, Color clrDflt, String strFnSym, String strFnAll) {
    String strDir = UtilFile.getDirectoryFromFile(strFnAll);

    UtilColorMgr mgrColor = new UtilColorMgr(strDir);
    int max = mgrColor.loadColorNames(strFnAll, true);
    if (max < 1) {
      return clrDflt;
    }
    max = mgrColor.loadColorNames(strFnSym, false);
    if (max < 1) {
      return clrDflt;
    }
    UtilColor color = mgrColor.findColorByName(strSymWant);
    if (color != null) {
      return color._color;
    }
    return Color.BLACK;
  }



}
