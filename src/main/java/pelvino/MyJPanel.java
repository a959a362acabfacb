/*
 * Shows one of five flower pictures, picked at random when the panel is built, drawn at the
 * top-left corner. The preferred size is the picture's own width and height, so a layout that
 * honours it fits the panel to the image.
 */
package pelvino;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

class MyJPanel extends JPanel
{
  private static Random generator = new Random();
  private ImageIcon picture; //one of 5 randomly called pictures
  private String[] images = {"M:/srcpss/Java/ECWS/SandBox/bin/sandbox/yellowflowers.png","M:/srcpss/Java/ECWS/SandBox/bin/sandbox/purpleflowers.png",
			"M:/srcpss/Java/ECWS/SandBox/bin/sandbox/redflowers.png",
			"M:/srcpss/Java/ECWS/SandBox/bin/sandbox/redflowers2.png",
			"M:/srcpss/Java/ECWS/SandBox/bin/sandbox/lavenderflowers.png"};

  public MyJPanel() {
    // nextInt(5) yields 0 to 4, one index per entry of images, so the bound must change with the
    // array length.
    int randomNumber = generator.nextInt(5);
    // The original picture when it exists, else the placeholder of that name shipped with the code
    String strImg = images[randomNumber];
    File fileImg = new File(strImg);
    // getResource resolves the bare file name against this class's package.
    picture = fileImg.exists() ? new ImageIcon(strImg) : new ImageIcon(MyJPanel.class.getResource(fileImg.getName()));
  }

  public void paintComponent(Graphics g) {
	super.paintComponent(g);
	picture.paintIcon(this, g, 0, 0);
  }

  public Dimension getPreferredSize() {
	return new Dimension(picture.getIconWidth(),picture.getIconHeight());
  }
}
