/*
 * Keeps one value in step across three scales: an external range, an internal range and a
 * normalized position from 0 to 1. Set both ranges with setExt and setInt first, since all bounds
 * start at 0. After that, setNewExt, setNewInt or setNewNorm clamps the new value into its range
 * and derives the normalized position. It then recomputes the other current values and returns 0,
 * 1 if raised to the minimum, or 2 if lowered to the maximum. A range of zero width is never
 * divided by, and a value derived from it keeps its previous setting.
 */
package pelvino;

public class UtilScale {

   private double _extMin  = 0.0;
   private double _extMax  = 0.0;
   private double _extCurr = 0.0;
   private double _intMin  = 0.0;
   private double _intMax  = 0.0;
   private double _intCurr = 0.0;
   private double _normCurr = 0.0;

   /**
    * Bounds may come in any order; setExt(10, 0) stores min 0 and max 10, and equal values give a
    * zero-width range.
    */
   public void setExt(double minVal, double maxVal) {
      if (minVal < maxVal) {
         _extMin = minVal;
         _extMax = maxVal;
      } else {
         _extMax = minVal;
         _extMin = maxVal;
      }
   }

   public void setInt(double minVal, double maxVal) {
      if (minVal < maxVal) {
         _intMin = minVal;
         _intMax = maxVal;
      } else {
         _intMax = minVal;
         _intMin = maxVal;
      }
   }

   // the external range
   public int setNewExt(double newVal) {
      // Example with ext 0..10 and int 100..200: setNewExt(2.5) gives norm 0.25 and int 125, while
      // setNewExt(12) clamps to 10, returns 2, and gives norm 1.0 and int 200.
      int ret = 0;
      if (newVal < _extMin) {
         newVal = _extMin;
         ret = 1;
      }
      if (newVal > _extMax) {
         newVal = _extMax;
         ret = 2;
      }
      _extCurr = newVal;
      // Norm resets to 0 so a zero-width external range yields norm 0 instead of a stale value,
      // which then puts the internal value at its minimum.
      _normCurr = 0.0;
      double extWitdh = getExtWidth();
      if (extWitdh > 0.0) {
         _normCurr = (newVal - _extMin) / extWitdh;
      }
      // update the internal value:
      double intWitdh = getIntWidth();
      if (intWitdh > 0.0) {
         _intCurr = _normCurr * intWitdh + _intMin;
      }
      return ret;
   }

   public int setNewNorm(double newVal) {
      // With ext 0..10, setNewNorm(0.5) sets ext to 5 and, with int 100..200, int to 150; -0.2
      // clamps to 0 and returns 1.
      int ret = 0;
      if (newVal < 0.0) {
         newVal = 0.0;
         ret = 1;
      }
      if (newVal > 1.0) {
         newVal = 1.0;
         ret = 2;
      }
      _normCurr = newVal;
      // update the external value:
      double extWitdh = getExtWidth();
      if (extWitdh > 0.0) {
         _extCurr = _normCurr * extWitdh + _extMin;
      }
      // update the internal value:
      double intWitdh = getIntWidth();
      if (intWitdh > 0.0) {
         _intCurr = _normCurr * intWitdh + _intMin;
      }
      return ret;
   }

   // the internal range
   public int setNewInt(double newVal) {
      // Mirrors setNewExt: with int 100..200 and ext 0..10, setNewInt(150) gives norm 0.5 and ext
      // 5.
      int ret = 0;
      if (newVal < _intMin) {
         newVal = _intMin;
         ret = 1;
      }
      if (newVal > _intMax) {
         newVal = _intMax;
         ret = 2;
      }
      _intCurr = newVal;
      _normCurr = 0.0;
      double intWitdh = getIntWidth();
      if (intWitdh > 0.0) {
         _normCurr = (newVal - _intMin) / intWitdh;
      }
      // update the external value:
      double extWitdh = getExtWidth();
      if (extWitdh > 0.0) {
         _extCurr = _normCurr * extWitdh + _extMin;
      }
      return ret;
   }

   public double getExtWidth() {
      return _extMax - _extMin;
   }

   public double getIntWidth() {
      return _intMax - _intMin;
   }

   public double getCurrInt() {
      return _intCurr;
   }

   public double getCurrExt() {
      return _extCurr;
   }

   public double getCurrNorm() {
      return _normCurr;
   }

   public double calcNewIntNorm(double newVal) {
      // Computes the same clamped norm as setNewInt without storing anything; with int 100..200,
      // 150 gives 0.5 and 50 gives 0.
      int ret = 0;
      if (newVal < _intMin) {
         newVal = _intMin;
      }
      if (newVal > _intMax) {
         newVal = _intMax;
      }
      double normVal = 0.0;
      double intWitdh = getIntWidth();
      if (intWitdh > 0.0) {
         normVal = (newVal - _intMin) / intWitdh;
      }
      return normVal;
   }

   public double calcWidthIntFromExt(double widthVal) {
      // Scales a width by the ratio of the two ranges: ext width 10, int width 100 and widthVal 2
      // give 20; a zero external width gives Infinity or NaN, since it is not checked here.
      double intWitdh = getIntWidth();
      double extWitdh = getExtWidth();
      double factor = widthVal / extWitdh;
      return factor * intWitdh;
   }

   public double getCenterInt() {
      return (_intMax + _intMin) / 2.0;
   }

   public double getCenterExt() {
      return (_extMax + _extMin) / 2.0;
   }

   public double calcWidthExtFromInt(double widthVal) {
      // Inverse of calcWidthIntFromExt: with the same ranges, 20 gives 2; a zero internal width
      // gives Infinity or NaN.
      double intWitdh = getIntWidth();
      double extWitdh = getExtWidth();
      double factor = widthVal / intWitdh;
      return factor * extWitdh;
   }

   public void shiftExt(double diffExt) {
      // Both bounds move together, so the width stays the same; the current values are not
      // recomputed.
      _extMin += diffExt;
      _extMax += diffExt;
   }

   public void shiftInt(double diffExt) {
      _intMin += diffExt;
      _intMax += diffExt;
   }

}
