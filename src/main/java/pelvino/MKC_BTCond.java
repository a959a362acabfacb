/*
 * Parses a spoken-style rule such as "IF CLOSE OF 1 BARS AGO > OPEN OF 2 BARS AGO" into a price
 * field and a bars-back count for each side of ">". Fields are stored as codes that getBarValue
 * maps onto a bar's prices. getTxt writes the rule back in the same words, and getMaxBarsBack
 * reports how far back the rule reaches.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

public class MKC_BTCond {

	/**
	 * Item codes are 0 open, 1 high, 2 low and 3 close; -1 means that side named no item.
	 */
	public int condLBarItem = -1;
	public int condRBarItem = -1;

	public int condLBarsBack = -1; // bars back to use in the condition
	public int condRBarsBack = -1;

	// Create a condition to compare bars; null if there is no right side
	// -----------------------------------------------
	public static MKC_BTCond createCondition(String strCond) {
		MKC_BTCond cond = new MKC_BTCond();
		List<String> arrCol = new ArrayList<String>();
		// Tokens are split on single spaces.
		int maxCol = UtilString.convertStringToArray(strCond, ' ', arrCol);

		boolean bLeft = true;
		for (int idxCol = 0; idxCol < maxCol; idxCol++) {
			String strCol = arrCol.get(idxCol);

			// Filler words are skipped, so the sample rule gives left Close (3) at 1 bar back and
			// right Open (0) at 2 bars back. A repeated word on one side overwrites the earlier
			// one.
			if (strCol.equalsIgnoreCase("IF") | strCol.equalsIgnoreCase("OF") | strCol.equalsIgnoreCase("BARS") | strCol.equalsIgnoreCase("DAYS")
					| strCol.equalsIgnoreCase("AGO"))

				;
			else if (strCol.equalsIgnoreCase(">"))
				bLeft = false;
			else if (strCol.equalsIgnoreCase("OPEN")) {
				if (bLeft)
					cond.condLBarItem = 0;
				else
					cond.condRBarItem = 0;
			} else if (strCol.equalsIgnoreCase("HIGH")) {
				if (bLeft)
					cond.condLBarItem = 1;
				else
					cond.condRBarItem = 1;
			} else if (strCol.equalsIgnoreCase("LOW")) {
				if (bLeft)
					cond.condLBarItem = 2;
				else
					cond.condRBarItem = 2;
			} else if (strCol.equalsIgnoreCase("CLOSE")) {
				if (bLeft)
					cond.condLBarItem = 3;
				else
					cond.condRBarItem = 3;
			} else {
				// Assume a bars back number
				int nBarsBack = UtilMisc.getIntAlways(strCol);
				// Every unrecognised word lands here as a count for the side currently being
				// filled.
				if (bLeft)
					cond.condLBarsBack = nBarsBack;
				else
					cond.condRBarsBack = nBarsBack;
			}

		}

		// Check parse of this condition
		if (bLeft)
			return null;

		// Reached only after a ">" was seen; a side can still hold -1 if it named no item or
		// count.
		return cond;
	}

	// -----------------------------------------------
	public static String getBarItem(int nItem) {
		switch (nItem) {
		case 0:
			return "Open";
		case 1:
			return "High";
		case 2:
			return "Low";
		case 3:
			return "Close";
		default:
			// Unknown codes print as their number, so -1 prints "-1".
			return String.format("%d", nItem);
		}
	}

	public String toString() {
		return getBarItem(condLBarItem) + " " + condLBarsBack + " Bars ago > " + getBarItem(condRBarItem) + " " + condRBarsBack + " Bars ago";
	}

	// Return the value of an item requested in a bar
	public static double getBarValue(BarCore bar, int nItem) {
		double fVal = 0.0;
		switch (nItem) {
		case 0:
			return bar._barOpen;
		case 1:
			return bar._barHigh;
		case 2:
			return bar._barLow;
		case 3:
			return bar._barClose;
		}

		// Codes outside 0 to 3 give 0.0.
		return fVal;
	}

	// Make an upper-case text version of the condition
	public String getTxt() {
		// Uses the words that createCondition reads, so for item codes 0 to 3 this text parses
		// back to the same condition.
		return getBarItem(condLBarItem).toUpperCase() + " OF " + condLBarsBack + " BARS AGO > " + getBarItem(condRBarItem).toUpperCase() + " OF " + condRBarsBack + " BARS AGO";
	}

	// Utility functions
	public int getMaxBarsBack() {
		// Left 1 and right 2 give 2; the result is -1 if neither side set a count.
		if (condLBarsBack > condRBarsBack)
			return condLBarsBack;
		else
			return condRBarsBack;
	}

}
