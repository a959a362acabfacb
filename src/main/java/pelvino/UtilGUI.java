/*
 * Static Swing helpers for message, yes/no, text-input and list dialogs, file and folder choosers,
 * saving and restoring window bounds as an "x,y,width,height" string, and rotating or scaling
 * images. Dialog helpers that are given no parent create a throwaway always-on-top JFrame as the
 * owner, so the dialog is not hidden behind other windows, and dispose it once the modal call
 * returns. setBounds and getBoundsText read and write the same comma-separated format.
 */
package pelvino;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class UtilGUI 
{
  /**
   * Values for the msgType argument of showMessage and showMessageParent.
   */
  public static final int MSG_TYPE_ERROR = 1;
  public static final int MSG_TYPE_INFO = 2;
  public static final int MSG_TYPE_YESNO = 3;
  
  /**
   * Indexes returned for the Yes and No buttons of a MSG_TYPE_YESNO dialog, matching their order
   * in the options array.
   */
  public static final int MSG_RESPONSE_YES = 0;
  public static final int MSG_RESPONSE_NO = 1;
  
  /**
   * Returns 0 for error and info dialogs and the index of the chosen button for yes/no. It returns
   * -1 both when the yes/no dialog is closed without a choice and for an unknown msgType, so those
   * two cases cannot be told apart.
   */
  public static int showMessageParent(JFrame frm, String strMsg, String strTitle, int msgType)
  {
    int ret = 0;

    switch (msgType)
    {
      case MSG_TYPE_ERROR:
        JOptionPane.showMessageDialog(frm, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
        break;
        
      case MSG_TYPE_INFO:
        JOptionPane.showMessageDialog(frm, strMsg, strTitle, JOptionPane.INFORMATION_MESSAGE);
        break;
        
      case MSG_TYPE_YESNO:
        Object[] options = {"Yes","No"};
        // No is the initial selection, so pressing Enter at once answers No.
        ret = JOptionPane.showOptionDialog(frm, strMsg, strTitle, JOptionPane.YES_NO_OPTION, 
        JOptionPane.QUESTION_MESSAGE, null,
        options, options[1]);
        break;
        
      default:
        ret = -1;
        break;
    }
    
    return ret;
  }

  public static int showMessage(String strMsg, String strTitle, int msgType)
  {
    // The hidden always-on-top owner keeps the dialog above other windows and is disposed after
    // the modal dialog returns.
    JFrame jf = new JFrame();
    jf.setAlwaysOnTop(true);
    
    int ret = 0;

    switch (msgType)
    {
      case MSG_TYPE_ERROR:
        JOptionPane.showMessageDialog(jf, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
        break;
        
      case MSG_TYPE_INFO:
        JOptionPane.showMessageDialog(jf, strMsg, strTitle, JOptionPane.INFORMATION_MESSAGE);
        break;
        
      case MSG_TYPE_YESNO:
        Object[] options = {"Yes","No"};
        ret = JOptionPane.showOptionDialog(jf, strMsg, strTitle, JOptionPane.YES_NO_OPTION, 
        JOptionPane.QUESTION_MESSAGE, null,
        options, options[1]);
        break;
        
      default:
        ret = -1;
        break;
    }
    
    jf.dispose();
    return ret;
  }
  
  public static String selectFile(Component parent, String strFnCurrent, String strExt, String strDesc)
  {
    JFrame jf = null;
    if (parent == null)
    {
      jf = new JFrame();
      jf.setAlwaysOnTop(true);
      parent = jf;
    }

    JFileChooser fileChooser = new JFileChooser();
    if (strFnCurrent != null)
    {
      // The chooser opens in the current file's directory with that file preselected.
      String strDir = UtilFile.getDirectoryFromFile(strFnCurrent);
      fileChooser.setCurrentDirectory(new File(strDir));
      fileChooser.setSelectedFile(new File(strFnCurrent));
    }

    if (strExt != null)
    {
      // With an extension set, only matching files are listed and the all-files filter is removed;
      // strDesc, if given, replaces the default label, so txt with no description shows txt File
      // (*.txt).
      FileNameExtensionFilter filter = new FileNameExtensionFilter(strExt + " File ("+ "*." + strExt + ")", strExt);
      if (strDesc != null)
      {
        filter = new FileNameExtensionFilter(strDesc + " (" + "*." + strExt + ")", strExt);
      }
      fileChooser.setFileFilter(filter);
      fileChooser.setAcceptAllFileFilterUsed(false);
    }
    else
    {
      fileChooser.setAcceptAllFileFilterUsed(true);
    }
    
    int retFile = fileChooser.showOpenDialog(parent);
    if (jf != null) jf.dispose();
    // Returns null on cancel, close or error.
    if (retFile != JFileChooser.APPROVE_OPTION) return null;
    
    String strFn = fileChooser.getSelectedFile().getPath();
    strFn = UtilFile.convFileSeparator(strFn, File.separatorChar);
    
    return strFn;
  }
  
  public static String selectDir(Component parent, String strDir)
  {
    JFrame jf = null;
    if (parent == null)
    {
      jf = new JFrame();
      jf.setAlwaysOnTop(true);
      parent = jf;
    }

    JFileChooser fileChooser = new JFileChooser();
    // Only directories can be picked; the starting folder is also preselected.
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (strDir != null)
    {
      fileChooser.setCurrentDirectory(new File(strDir));
      fileChooser.setSelectedFile(new File(strDir));
    }
    
    int retFile = fileChooser.showOpenDialog(parent);
    if (jf != null) jf.dispose();
    if (retFile != JFileChooser.APPROVE_OPTION) return null;
    
    String strFn = fileChooser.getSelectedFile().getPath();
    strFn = UtilFile.convFileSeparator(strFn, File.separatorChar);
    
    return strFn;
  }
  
  public static String prompText(String strPrompt, String strTitle, String strDflt, Component parent)
  {
    JFrame jf = null;
    if (parent == null)
    {
      jf = new JFrame();
      jf.setAlwaysOnTop(true);
      parent = jf;
    }

    ImageIcon icon = null;
    // Returns null when the user cancels, otherwise the entered text, which starts out as strDflt.
    String strRet = (String)JOptionPane.showInputDialog(
        parent, strPrompt, strTitle, JOptionPane.PLAIN_MESSAGE, icon, null, strDflt);
    if (jf != null) jf.dispose();
    
    return strRet;
  }
  
  public static void setBounds(JFrame frame, String strWindow)
  {
    List<String> arrCSV = new ArrayList<String>();
    int maxCol = UtilString.LoadCSVFields(strWindow, arrCSV);
    // With fewer than four fields the frame is left unchanged.
    if (maxCol < 4) return;
    
    // e.g. "x,y,cx,cy"
    int nX = UtilMisc.getIntAlways(arrCSV.get(0));
    int nY = UtilMisc.getIntAlways(arrCSV.get(1));
    int nCX = UtilMisc.getIntAlways(arrCSV.get(2));
    int nCY = UtilMisc.getIntAlways(arrCSV.get(3));
    frame.setBounds(nX, nY, nCX, nCY);
  }
  
  public static String getBoundsText(JFrame frame)
  {
    Rectangle rect = frame.getBounds();
    // Negative origins are clamped to 0 before saving, so a window at -8,-8 sized 800x600 is
    // stored as 0,0,800,600 and setBounds later puts it at the top-left corner.
    if (rect.x < 0) rect.x = 0;
    if (rect.y < 0) rect.y = 0;
    String strWindow = rect.x + "," + rect.y + "," + rect.width + "," + rect.height;
    return strWindow;
  }
  
  /**
   * Rotates around the image centre and always writes PNG to a name built by
   * UtilFile.addToFilename with "Rot" and the extension "png". Returns the output size as int, or -1 on any exception.
   */
  public static int imageRotate(String strFn, double fAngleDeg)
  {
    try 
    {
      BufferedImage oldImage = ImageIO.read(new File(strFn));
      
      // the new image canvas is inverse size
      // since we're rotating by 90 degrees or 270 degrees
      BufferedImage newImage = new BufferedImage(
        oldImage.getHeight(),
        oldImage.getWidth(),
        oldImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : oldImage.getType()
        );
      
      // calculate the image new location
      double locationX = oldImage.getWidth() / 2;
      double locationY = oldImage.getHeight() / 2;
      
      newImage.createGraphics();
      
      // rotate around the image centre by the given angle
      AffineTransform at = new AffineTransform();
      at.rotate(Math.toRadians(fAngleDeg), oldImage.getWidth() / 2, oldImage.getHeight() / 2);
      // shift so the rotated content starts at the origin
      Rectangle2D rcRot = at.createTransformedShape(new Rectangle(0, 0, oldImage.getWidth(), oldImage.getHeight())).getBounds2D();
      at.preConcatenate(AffineTransform.getTranslateInstance(-rcRot.getX(), -rcRot.getY()));
      AffineTransformOp op = new AffineTransformOp(
        at,
        AffineTransformOp.TYPE_BILINEAR
        );
      
      // draw into image
      oldImage = op.filter(oldImage, null);
      String strFnOut = strFn;
      strFnOut = UtilFile.replaceExtension(UtilFile.addToFilename(strFn, "Rot"), "png"); // PNG data, PNG name
      File fImg = new File(strFnOut);
      ImageIO.write(oldImage, "PNG", fImg);
      // The written file's size in bytes, cast to int.
      return (int)UtilFile.getFileSize(strFnOut);
    }
    catch (Exception ex)
    {
      System.err.println(ex.getMessage());
      return -1;
    }
  }
  
  public static int prompList(String strItems, String strTitle)
  {
    // create the model and add elements
    DefaultListModel<String> model = new DefaultListModel<String>();
    JList list = new JList<String>(model);
    
    List<String> arrCSV = new ArrayList<String>();
    int max = UtilString.LoadCSVFields(strItems, arrCSV);
    for (int idx = 0; idx < max; idx++)
    {
      model.addElement(arrCSV.get(idx) );
    }
    
    // size the list and select the first entry
    JScrollPane scrollList = new JScrollPane(list);
    scrollList.setPreferredSize(new Dimension(200, 200));
    // The first entry starts selected, so confirming without clicking returns 1.
    list.setSelectedIndex(0);
    
    // display the list in a dialog box and return the 1-based selection
    JOptionPane.showMessageDialog(null, scrollList, strTitle, JOptionPane.PLAIN_MESSAGE);
    // The selection is read after the modal dialog closes, including when it is closed rather than
    // confirmed; an empty list gives -1 + 1 = 0.
    return list.getSelectedIndex() + 1;
  }
  
  public static ImageIcon stretchImage(JComponent obj, String strFnImage)
  {
    ImageIcon imageUp = new ImageIcon(strFnImage);
    Image img = imageUp.getImage();
    // Scaled to the component's current size, so the component must already be laid out; a zero
    // width or height makes getScaledInstance throw IllegalArgumentException.
    Image newImg = img.getScaledInstance(obj.getWidth(), obj.getHeight(),  java.awt.Image.SCALE_SMOOTH) ;
    ImageIcon newimageUp = new ImageIcon(newImg);
    return newimageUp;
  }
  
  public static int getMaxScreenX() 
  {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice gd = ge.getDefaultScreenDevice();
    // Width of the default screen's current display mode only; other monitors are not counted.
    int width=gd.getDisplayMode().getWidth();
    gd.getDisplayMode().getHeight();
    return width;
  }
}
