/*
 * Holds one category of a tally: its index, an int key, a text ID, a running count and an optional
 * running average built on UtilMisc. It also formats a report line of ID, percentage or
 * percentages and count, separated by "|".
 */
package pelvino;

public class UtilStatsItem {

   private int _itemIdx = 0;
   private int _itemKey = 0;
   private String _itemID = null;
   private long _itemCnt = 0;
   /**
    * Stays null until the first addAvg call creates it.
    */
   public UtilMisc _itemAvg = null;

   public UtilStatsItem(int itemIdx, int itemKey, String itemID) {
      _itemIdx = itemIdx;
      _itemKey = itemKey;
      _itemCnt = 0;
      _itemID = itemID;
   }

   public long incrCnt() { _itemCnt++;  return _itemCnt; }

   public String toString() {
      return _itemID + "[" + _itemIdx + "] Val=" + _itemKey + ", Cnt=" + _itemCnt;
   }

   public long getCnt() {
      return _itemCnt;
   }

   public String getID() {
      return _itemID;
   }

   /**
    * For ID "abc" and 12.5 this gives "abc" right-aligned in 20 characters, then "  12.50%", then
    * the count; the decimal separator follows the default locale.
    */
   public String getPercentText(double valPer) {
      return (String.format("%20s", _itemID)
                + "|" + String.format("%7.2f%%", valPer)
                + "|" + _itemCnt);
   }

   public String getPercentText2(double valPer1, double valPer2, boolean withPercentSign) {
      // Without the percent sign the ID is not padded and the values use plain two-decimal
      // formatting.
      if (withPercentSign) {
         return (String.format("%20s", _itemID)
                + "|" + String.format("%7.2f%%", valPer1)
                + "|" + String.format("%7.2f%%", valPer2)
                + "|" + _itemCnt);
      } else {
         return (String.format("%s", _itemID)
                + "|" + String.format("%.2f", valPer1)
                + "|" + String.format("%.2f", valPer2)
                + "|" + _itemCnt);
      }
   }

   public void setCnt(int valSlot) {
      // Overwrites the count; the int argument widens to long.
      _itemCnt = valSlot;
   }

   public double addAvg(double fVal) {
      // Adds the value to the average and returns the updated average.
      if (_itemAvg == null) {
         _itemAvg = new UtilMisc();
      }
      _itemAvg.addAvg(fVal);
      return _itemAvg.getAvgVal();
   }

   public int getKey() {
      return _itemKey;
   }

}
