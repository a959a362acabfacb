/*
 * Extracts the text of Word, Excel, PowerPoint, RTF and PDF files into a list of strings, with one
 * entry per paragraph, cell, text run or line depending on the format, optionally prefixed with
 * its location. loadDoc_ checks the extension with isDoc and checks that the file exists, clears
 * the caller's list, then runs the branch for that extension and returns the entry count or a
 * negative status. The list-based loadDoc turns any exception that escapes into -10, and the
 * string loadDoc joins the shared _arrText list into one newline-terminated string. Failure text
 * is kept in _strResponse and read through getResponse.
 */
package pelvino;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import jxl.Sheet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class UtilDoc 
{
  /**
   * Filled by the string-returning loadDoc on each call, so its contents belong to the most recent
   * call and are replaced by the next one.
   */
  private List<String> _arrText = new ArrayList<String>();
  /**
   * Set only on failure and never cleared, so after a successful load getResponse still returns
   * the message of an earlier failure, or the empty string if none occurred.
   */
  private String _strResponse = "";
  /**
   * Zip entry name prefixes inside pptx, xlsx and pages archives; for slides and sheets a number
   * and .xml follow, as in ppt/slides/slide3.xml.
   */
  public static final String PPT_SLIDE = "ppt/slides/slide";
  public static final String XLSX_SHEET = "xl/worksheets/sheet";
  public static final String PAGES_DOC = "index/document.iwa";
  
  /**
   * Returns null for any negative status and the empty string when no text was found; otherwise
   * each entry is followed by a newline, so entries a and b give "a\nb\n".
   */
  public String loadDoc(String strFn, boolean bPrefix)
  {
    int max = loadDoc(strFn, _arrText, bPrefix);
    if (max < 0) return null;
    String strNew = "";
    for (int idx = 0; idx < max; idx++) 
    {
      strNew = strNew + _arrText.get(idx) + "\n";
    }
    
    return strNew;
  }
  
  /**
   * Status codes: a non-negative entry count; -1 for an unsupported extension or an xls file with
   * no sheets; -2 for a missing file, XML that fails to load or a caught exception; -3 when an
   * accepted extension has no branch that returns; -10 when an exception escapes loadDoc_, such as
   * isDoc receiving a null extension.
   */
  public int loadDoc(String strFn, List<String> arrText, boolean bPrefix)
  {
    try 
    {
      int val = loadDoc_(strFn, arrText, bPrefix);
      return val;
    }
    catch (Exception ex)
    {
      _strResponse = "LoadError: File=" + strFn + " Error=" + ex.getMessage();
      return -10;
    }
  }
  
  public int loadDoc_(String strFn, List<String> arrText, boolean bPrefix)
  {
    String strExt = UtilFile.extractFileExtension(strFn);
    if (!UtilDoc.isDoc(strExt))
    {
      _strResponse = "Non Document File: " + strFn;
      return -1;
    }
    
    try 
    {
      if (!UtilFile.isFileExisting(strFn))
      {
        _strResponse = "Not found Document File: " + strFn;
        return -2;
      }

      // Cleared only after the extension and existence checks pass, so when either of those two
      // checks fails the caller's list keeps its previous contents.
      arrText.clear();

      // Word97
      if (strExt.equalsIgnoreCase("doc")) 
      {
        File file= new File (strFn );
        FileInputStream fs= new FileInputStream(file.getAbsolutePath() );
        HWPFDocument document = new HWPFDocument(fs);
        WordExtractor extractor = new WordExtractor(document);
        // Each non-null paragraph becomes one entry; bPrefix has no effect for this format.
        String[] fileData = extractor.getParagraphText();
        for (int i = 0; i < fileData.length; i++) 
        {
          if (fileData[i] != null)
          {
            arrText.add(fileData[i]);
          }
        }
        
        extractor.close();
        return arrText.size();
      }
      
      // Word2000 + 
      if (strExt.equalsIgnoreCase("docx")) 
      {
        UtilZip zip = new UtilZip();
        zip.getNumFiles(strFn);
        // Only the main body part is read, so headers, footers and notes are left out; a null
        // buffer leaves the list empty and returns 0.
        byte[] buffer = zip.extractFile(strFn, "word/document.xml");
        if (buffer != null)
        {
          String strXML = UtilString.convertByteArrayToString(buffer);
          UtilXML xml = new UtilXML();
          int maxAll = xml.loadXmlFromString(strXML);
          if (maxAll < 1) return -2;
          XMLNode node;
          
          List<XMLNode> arrNodes = new ArrayList<XMLNode>();
          // Each w:t text run becomes its own entry, so a paragraph whose text is split over
          // several runs shows up as several entries; no prefix is added here.
          int max = xml.findNodeTags(null, "w:t", arrNodes);
          for (int idx = 0; idx < max; idx++)
          {
            node = arrNodes.get(idx);
            arrText.add(node.getText());
          }
        }
        
        return arrText.size();
      }
      
    
      // Excel97
      if (strExt.equalsIgnoreCase("xls")) 
      {
        UtilXLS xls = new UtilXLS();
        int maxSheet = xls.openXLSRead(strFn);
        if (maxSheet < 1) return -1;
        
        for (int idxSheet = 0; idxSheet < maxSheet; idxSheet++)
        {
          Sheet xlsSheet = xls.getSheetRead(idxSheet);
          int maxRow = xlsSheet.getRows();
          for (int idxRow = 0; idxRow < maxRow; idxRow++)
          {
            int maxCol = xlsSheet.getColumns();
            for (int idxCol = 0; idxCol < maxCol; idxCol++)
            {
              String strCell = xls.getCellText(idxSheet, idxRow, idxCol);
              strCell = strCell.trim();
              if (strCell.length() < 1) continue;

              String strPrefix = "";
              // Sheet, row and column are passed 1-based, so the cell at row index 2, column index
              // 1 of a first sheet named Data gets the prefix S1(Data)B3: .
              if (bPrefix) strPrefix = getXlsPrefix(idxSheet + 1, xlsSheet.getName(), idxRow + 1, idxCol + 1);
              arrText.add(strPrefix + strCell);
            }            
          }
        }
        return arrText.size();
      }
      
      
      // Excel2000 +
      if (strExt.equalsIgnoreCase("xlsx")) 
      {
        
        UtilZip zip = new UtilZip();
        // Shared strings are read first and numbered by their position among all t nodes, so blank
        // ones are skipped but still use up a number, leaving gaps such as String#1 followed by
        // String#3.
        byte[] buffer = zip.extractFile(strFn, "xl/sharedStrings.xml");
        if (buffer != null)
        {
          String strXML = UtilString.convertByteArrayToString(buffer);
          UtilXML xml = new UtilXML();
          int maxAll = xml.loadXmlFromString(strXML);
          if (maxAll < 1) return -2;
          XMLNode node;
          
          List<XMLNode> arrNodes = new ArrayList<XMLNode>();
          int max = xml.findNodeTags(null, "t", arrNodes);
          for (int idx = 0; idx < max; idx++)
          {
            node = arrNodes.get(idx);
            String strCell = node.getText();
            strCell = strCell.trim();
            if (strCell.length() < 1) continue;

            String strPrefix = "";
            if (bPrefix) strPrefix = "String#" + (idx + 1) + ": ";
            arrText.add(strPrefix + strCell);
          }
        }
        
        // find all the worksheets
        int maxZip = zip.getNumFiles(strFn);
        // Worksheet parts are found by walking the archive entries by index; cells that refer to
        // shared strings hold only an index in the sheet XML, so this pass adds text held directly
        // in the sheet's t nodes, such as inline strings.
        for (int idxZip = 0; idxZip < maxZip; idxZip++)
        {
          ZipEntry entry = zip.getFile(idxZip);
          String strName = entry.getName();
          if (!strName.startsWith(XLSX_SHEET)) continue;
          int nSheet = UtilMisc.getIntAlways(strName.substring(XLSX_SHEET.length()));
          buffer = zip.extractFile(strFn, strName);
          if (buffer != null)
          {
            String strXML = UtilString.convertByteArrayToString(buffer);
            UtilXML xml = new UtilXML();
            int maxAll = xml.loadXmlFromString(strXML);
            // A sheet whose XML fails to load returns -2 at once, leaving text from the parts
            // already read in the list.
            if (maxAll < 1) return -2;
            XMLNode node;
            
            List<XMLNode> arrNodes = new ArrayList<XMLNode>();
            int max = xml.findNodeTags(null, "t", arrNodes);
            for (int idx = 0; idx < max; idx++)
            {
              node = arrNodes.get(idx);
              String strCell = node.getText();
              strCell = strCell.trim();
              if (strCell.length() < 1) continue;

              String strPrefix = "";
              if (bPrefix) strPrefix = "Sheet#" + nSheet + ": ";
              arrText.add(strPrefix + strCell);
            }
          }
        }
        
        return arrText.size();
      }

      // PowerPoint2000+
      if (strExt.equalsIgnoreCase("pptx")) 
      {
        UtilZip zip = new UtilZip();
        int maxZip = zip.getNumFiles(strFn);
        
        // find the maximum slide count
        int maxSlide = 0;
        // The highest slide number is found first so that slides are then read in numeric order,
        // slide2 before slide10, whatever order the archive lists them in; a number whose entry
        // yields a null buffer is skipped.
        for (int idxZip = 0; idxZip < maxZip; idxZip++)
        {
          ZipEntry entry = zip.getFile(idxZip);
          String strName = entry.getName();
          if (!strName.startsWith(PPT_SLIDE)) continue;
          int nVal = UtilMisc.getIntAlways(strName.substring(PPT_SLIDE.length()));
          if (nVal > maxSlide) maxSlide = nVal;
        }

        for (int nSlide = 1; nSlide <= maxSlide; nSlide++)
        {
          byte[] buffer = zip.extractFile(strFn, PPT_SLIDE + nSlide + ".xml");
          if (buffer != null)
          {
            String strXML = UtilString.convertByteArrayToString(buffer);
            UtilXML xml = new UtilXML();
            int maxAll = xml.loadXmlFromString(strXML);
            if (maxAll < 1) return -2;
            XMLNode node;
            
            List<XMLNode> arrNodes = new ArrayList<XMLNode>();
            // Each a:t run is added untrimmed, empty ones included, with Slide#n: in front when
            // bPrefix is set.
            int max = xml.findNodeTags(null, "a:t", arrNodes);
            for (int idx = 0; idx < max; idx++)
            {
              node = arrNodes.get(idx);
              String strPrefix = "";
              if (bPrefix) strPrefix = "Slide#" + nSlide + ": ";
              arrText.add(strPrefix + node.getText());
            }
          }
        }
        
        return arrText.size();
      }
      
      
      // PowerPoint97
      if (strExt.equalsIgnoreCase("ppt")) 
      {
        File file= new File (strFn );
        FileInputStream fis = new FileInputStream(file.getAbsolutePath() );
        POIFSFileSystem fs= new POIFSFileSystem(fis);
        HSLFSlideShow show = new HSLFSlideShow(fs);
        List<HSLFSlide> arrSlides = show.getSlides();
        for (int idxSlide = 0; idxSlide < arrSlides.size(); idxSlide++)
        {
          HSLFSlide slide = arrSlides.get(idxSlide);
          List<HSLFShape> arrShape = slide.getShapes();
          for (int idxShape = 0; idxShape < arrShape.size(); idxShape++)
          {
            HSLFShape shape = arrShape.get(idxShape);
            // Only text-bearing shapes contribute; pictures and other shapes are passed over.
            if (!(shape instanceof HSLFTextShape)) continue;
            HSLFTextShape textShape = (HSLFTextShape)shape;
  
              // below uses text container 
              String text = textShape.getText();	
              if (text.length() < 0) continue;
              
              List<String> arrLines = new ArrayList<String>();
              // The shape's text is split on newlines and line numbers restart at 1 for every
              // shape, so a prefix such as Slide#03-Line#0002: can repeat within one slide.
              int maxLine = UtilString.LoadFields(text, arrLines, '\n');
              for (int nLine = 1; nLine <= maxLine; nLine++)
              {
                String strLine = arrLines.get(nLine - 1);
                String strPrefix = "";
                if (bPrefix) strPrefix = "Slide#" + String.format("%02d", (idxSlide + 1)) +"-Line#" + String.format("%04d: ", nLine);
                arrText.add(strPrefix + strLine);
              }
            }
          }
        
        return arrText.size();
      }
      
      if (strExt.equalsIgnoreCase("rtf")) 
      {
        RTFEditorKit rtf = new RTFEditorKit();
        Document doc = rtf.createDefaultDocument();
        FileInputStream fis = new FileInputStream(strFn);
        // The file is decoded as UTF-8 into a default Swing document, and the reader is closed in
        // finally even if parsing throws.
        InputStreamReader is = new InputStreamReader(fis, "UTF-8");
        try {
          rtf.read(is, doc, 0);
        } finally {
          is.close();
        }
        String text = doc.getText(0, doc.getLength());

        List<String> arrLines = new ArrayList<String>();
        int maxLine = UtilString.LoadFields(text, arrLines, '\n');
        for (int nLine = 1; nLine <= maxLine; nLine++)
        {
          String strLine = arrLines.get(nLine - 1);
          String strPrefix = "";
          if (bPrefix) strPrefix = "Line#" + String.format("%04d: ", nLine);
          arrText.add(strPrefix + strLine);
        }
        
        return arrText.size();
      }
      

      // PagesMac+
      if (strExt.equalsIgnoreCase("pages")) 
      {
        UtilZip zip = new UtilZip();
        zip.extractFile(strFn, PAGES_DOC);
      }
            
      // plain text read line by line
      if (strExt.equalsIgnoreCase("rtf2")) {
        Scanner scanner = new Scanner(new FileReader(strFn));
        int nLine = 0;
        //now read the file line by line...
        while (scanner.hasNextLine()) {
          String strNext = scanner.nextLine();
          nLine++;
          String strPrefix = "";
          if (bPrefix) strPrefix = "Line#" + String.format("%04d: ", nLine);
          arrText.add(strPrefix + strNext);
        }
        return arrText.size();
      }
      
      // PDF
      if (strExt.equalsIgnoreCase("pdf")) {
        PDDocument document = PDDocument.load(new File(strFn));
        try {
        // An encrypted PDF adds no entries and returns 0, because the list was already cleared.
        if (!document.isEncrypted()) {
           int maxPage = document.getNumberOfPages();
           PDFTextStripper stripper = new PDFTextStripper();
    
           // use the stripper to print each page
           for (int nPage = 1; nPage <= maxPage; nPage++) {
              
              // Start and end page are set to the same number so each call extracts one page, and
              // its lines can be tagged with that page, as in Page#02-Line#0015: .
              stripper.setStartPage(nPage);
              stripper.setEndPage(nPage);
              
              String text = stripper.getText(document);
              
              List<String> arrLines = new ArrayList<String>();
              int maxLine = UtilString.LoadFields(text, arrLines, '\n');
              for (int nLine = 1; nLine <= maxLine; nLine++)
              {
                String strLine = arrLines.get(nLine - 1);
                String strPrefix = "";
                if (bPrefix) strPrefix = "Page#" + String.format("%02d", (nPage)) 
                    +"-Line#" + String.format("%04d", nLine) + ": ";
                arrText.add(strPrefix + strLine);
              }
           }
        }
        
        } finally {
          // Closed in finally so the document is released even when text extraction throws.
          document.close();
        }
        return arrText.size();
      }
     
      // Reached when the extension passed isDoc but no branch above returned a count.
      return -3;

    } 
    catch (Exception ex)
    {
      // Any exception inside the branches is reported as -2 with its message; text added before
      // the failure stays in the list.
      _strResponse = ex.getMessage() + " File=" + strFn;
      return -2;
    }
  }
   
  /* Method: getXlsColumnNbr
   * Desc: returns the number of a column letter
   * Parm: column - column letter
   * Retn: number of the column (1... 1st column)
   */         
  public static int getXlsColumnNbr(String column)
  {
    int result = 0;
    
    for (int i=0; i<column.length(); i++) 
    {
      // Base 26 with A as 1 rather than 0, so AB gives 1*26+2 = 28; only upper-case letters give
      // meaningful results, and an empty string gives 0.
      result *= 26;
      result += column.charAt(i) - 'A' + 1;
    }
    return result;
  }
  
  public static String getXlsColumnTxt(int nCol)
  {
    StringBuilder sb = new StringBuilder();
    // Inverse of getXlsColumnNbr, where subtracting 1 each round makes up for the missing zero
    // digit: 28 gives 27%26=1 for B, then 27/26-1=0 for A, reversed to AB; 26 gives Z alone, and
    // values below 1 give the empty string.
    for (int num = nCol - 1; num >= 0; num = num / 26 - 1)
    {
      int numChar = (num % 26) + 65;
      sb.append((char)numChar);
    }
    
    return sb.reverse().toString();    
  }
  
  public static String getXlsPrefix(int nSheet, String strSheet, int nRow, int nCol)
  {
    // Example: sheet 2 named Costs, row 5, column 28 gives S2(Costs)AB5: .
    return "S" + nSheet + "(" + strSheet + ")" + getXlsColumnTxt(nCol) + nRow + ": ";
  }
  
  /**
   * Sample run that loads one spreadsheet with prefixes and prints only the status message to
   * standard error.
   */
  public static void xmain(String[] args) 
  {
    String strFnDoc = "M:/srcpss/Apps/NonDup/TxtFind/Samples/Doc/UserA/2019 Social Media Marketing Calendar.xlsx";

    UtilDoc doc = new UtilDoc();
    List<String> arrText = new ArrayList<String>();
    doc.loadDoc(strFnDoc, arrText, true);
    System.err.println(doc.getResponse());
  }
  
  public  String getResponse()  { return _strResponse; }
  
  /**
   * Matched case-insensitively; a null extension throws NullPointerException, which the list-based
   * loadDoc turns into -10.
   */
  public static boolean isDoc(String strExt)
  {
    if (strExt.equalsIgnoreCase("doc")) return true;
    if (strExt.equalsIgnoreCase("docx")) return true;
    if (strExt.equalsIgnoreCase("xls")) return true;
    if (strExt.equalsIgnoreCase("xlsx")) return true;
    if (strExt.equalsIgnoreCase("pdf")) return true;
    if (strExt.equalsIgnoreCase("ppt")) return true;
    if (strExt.equalsIgnoreCase("pptx")) return true;
    if (strExt.equalsIgnoreCase("rtf")) return true;
    if (strExt.equalsIgnoreCase("pages")) return true;
    return false;
  }
}
