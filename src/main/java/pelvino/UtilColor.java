/*
 * Holds one color with hue, saturation, brightness and an optional name, plus static helpers that
 * turn hue values into colors through Java's HSB conversion, blend two colors by a 0–100 percent,
 * clamp channel values and convert colors to and from "R+G+B" text. The text from getColorTxt is
 * what getColorFromTxt parses, and a name line read by loadFromName has the same "NAME=R+G+B" form
 * that getColorName writes.
 */
package pelvino;

import java.awt.Color;
import java.awt.Component;
import java.util.Random;

import javax.swing.JColorChooser;

public class UtilColor {
  public Color _color; // raw color
  public double _hueColor; // derived hue (0.0 to 1.0)
  public double _hueSaturation;
  public double _hueBrightness;
  public String _colorName; // for names

  public UtilColor() {
    _color = Color.BLACK;
    _hueColor = 1;
    _hueSaturation = 1;
    _hueBrightness = 1;
    _colorName = "";
  }

  public static Color promptColor(Component com, String strTitle, Color clrDflt) {
    Color clrNew = JColorChooser.showDialog(com, strTitle, clrDflt);
    return clrNew;
  }

  public static int getRGBFromHue(double fHue) {
    // Saturation and brightness are fixed at 1, so the result is the fully saturated color for
    // that hue; HSBtoRGB uses only the fractional part of the hue, so 1.25 gives the same color as
    // 0.25.
    int nRGB = Color.HSBtoRGB((float) fHue, 1.0F, 1.0F);
    return nRGB;
  }

  public static int getRGBFromHue(double fHue, double hueSaturation, double hueBrightness) {

    int nRGB = Color.HSBtoRGB((float) fHue, (float)hueSaturation, (float)hueBrightness);
    return nRGB;
  }

  public static Color getColorFromHue(double fHue) {
    int nRGB = Color.HSBtoRGB((float) fHue, 1.0F, 1.0F);
    // The packed int from HSBtoRGB carries 0xFF in its alpha byte, and new Color(int) ignores
    // alpha anyway, so the color is opaque.
    Color color = new Color(nRGB);
    return color;
  }

  public static Color getColorFromHue(double fHue, double hueSaturation, double hueBrightness) {

    int nRGB = Color.HSBtoRGB((float) fHue, (float)hueSaturation, (float)hueBrightness);
    Color color = new Color(nRGB);
    return color;
  }

  public static Color RGBInterpolate(Color clrStart, Color clrEnd, double fPercent) {
    if (clrStart == null) {
      clrStart = Color.BLACK;
    }

    if (clrEnd == null) {
      clrEnd = Color.WHITE;
    }

    // Out-of-range percentages are clamped to the 0–100 range rather than extrapolating past
    // either end color.
    if (fPercent < 0.0) {
      fPercent = 0.0;
    }

    if (fPercent > 100.0) {
      fPercent = 100.0;
    }

    double fFac = fPercent / 100.0;

    int nR0 = clrStart.getRed();
    int nG0 = clrStart.getGreen();
    int nB0 = clrStart.getBlue();

    int nR1 = clrEnd.getRed();
    int nG1 = clrEnd.getGreen();
    int nB1 = clrEnd.getBlue();

    // Each channel moves from the start value toward the end value by the factor, e.g. 0 to 255 at
    // 50% gives 127.5. The cast to int truncates toward zero, so 255 to 0 at 50% gives 255 +
    // (-127) = 128; results therefore lean toward the start color.
    double fR = (nR1 - nR0) * fFac;
    double fG = (nG1 - nG0) * fFac;
    double fB = (nB1 - nB0) * fFac;

    int nR = nR0 + (int) fR;
    int nG = nG0 + (int) fG;
    int nB = nB0 + (int) fB;

    return colorRGB(nR, nG, nB);

  }

  /**
   * Mixes each RGB channel linearly between the two colors, with the same null and percent
   * handling as RGBInterpolate.
   */
  public static Color HueInterpolate(Color clrStart, Color clrEnd, double fPercent) {
    if (clrStart == null) {
      clrStart = Color.BLACK;
    }

    if (clrEnd == null) {
      clrEnd = Color.WHITE;
    }

    if (fPercent < 0.0) {
      fPercent = 0.0;
    }

    if (fPercent > 100.0) {
      fPercent = 100.0;
    }

    double fFac = fPercent / 100.0;

    int nR0 = clrStart.getRed();
    int nG0 = clrStart.getGreen();
    int nB0 = clrStart.getBlue();

    int nR1 = clrEnd.getRed();
    int nG1 = clrEnd.getGreen();
    int nB1 = clrEnd.getBlue();

    double fR = (nR1 - nR0) * fFac;
    double fG = (nG1 - nG0) * fFac;
    double fB = (nB1 - nB0) * fFac;

    int nR = nR0 + (int) fR;
    int nG = nG0 + (int) fG;
    int nB = nB0 + (int) fB;

    return colorRGB(nR, nG, nB);

  }

  public static Color colorRandom() {
    // nextInt(256) yields 0 to 255 inclusive, so every channel value is valid for the Color
    // constructor.
    Random rand = new Random();
    int nR = rand.nextInt(256);
    int nG = rand.nextInt(256);
    int nB = rand.nextInt(256);
    Color color = new Color(nR, nG, nB);
    return color;
  }

  /**
   * Clamps each channel to 0–255 so the Color constructor never sees a value it would reject; e.g.
   * (300, -5, 10) becomes (255, 0, 10).
   */
  public static Color colorRGB(int nR, int nG, int nB) {
    if (nR < 0) {
      nR = 0;
    }
    if (nG < 0) {
      nG = 0;
    }
    if (nB < 0) {
      nB = 0;
    }

    if (nR > 255) {
      nR = 255;
    }
    if (nG > 255) {
      nG = 255;
    }
    if (nB > 255) {
      nB = 255;
    }
    return new Color(nR, nG, nB);
  }

  public static double getColorHue(Color color) {
    float[] hsb = new float[3];
    // RGBtoHSB fills the array with hue, saturation and brightness; only the hue, a fraction from
    // 0 up to 1, is returned.
    Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
    return hsb[0];
  }

  public static String getColorTxt(Color clr) {
    if (clr == null) {
      return "";
    }
    // Writes channels as decimal numbers joined by '+', e.g. "255+200+0"; a null color gives an
    // empty string.
    return clr.getRed() + "+" + clr.getGreen() + "+" + clr.getBlue();
  }

  public static Color getColorFromTxt(String strColor) {

    // Reads fields 1 to 3 of the '+'-separated text; colorRGB then clamps whatever numbers result
    // into 0–255.
    int nR = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strColor, '+', 1));
    int nG = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strColor, '+', 2));
    int nB = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strColor, '+', 3));

    return UtilColor.colorRGB(nR, nG, nB);
  }

  public String toString() {
    String strVal = "Color=" + getColorTxt(_color) + " Hue=" + _hueColor;
    if (_colorName.length() > 0) {
      strVal += " Name=" + _colorName;
    }
    return strVal;
  }

  /**
   * Parses a "NAME=R+G+B" line: returns -1 when the name part is blank and -2 when the color part
   * is blank, leaving the object untouched in both cases. On success it returns 0 after setting
   * only the name and color; the hue fields keep their values.
   */
  public int loadFromName(String strText) {

    String strName = UtilString.getDelimitedFieldAlways(strText, '=', 1);
    strName = strName.trim().toUpperCase();
    if (strName.length() < 1) {
      return -1;
    }

    strName = UtilString.convertName(strName, true);

    String strColor = UtilString.getDelimitedFieldAlways(strText, '=', 2).trim();
    if (strColor.length() < 1) {
      return -2;
    }

    _colorName = strName;
    _color = getColorFromTxt(strColor);
    return 0;
  }

  public String getColorName() {
    // Yields the same "NAME=R+G+B" form that loadFromName accepts, so a color can be written out
    // and read back.
    return _colorName + "=" + getColorTxt(_color);
  }

  public static Color invertColor(Color color) {
    int nR = color.getRed();
    int nG = color.getGreen();
    int nB = color.getBlue();

    // Mirrors each channel around 255, e.g. (10, 200, 255) becomes (245, 55, 0).
    nR = 255 - nR;
    nG = 255 - nG;
    nB = 255 - nB;

    return new Color(nR, nG, nB);
  }


}
