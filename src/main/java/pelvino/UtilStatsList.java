/*
 * Keeps an ordered list of UtilStatsItem counters addressed by position, with helpers to bump,
 * total and look them up. loadStatsFromFile reads counts from a pipe-separated stats file.
 * showPercentStats writes them back with each item's share and running share of the grand total,
 * then appends a Total row.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

public class UtilStatsList
{

	private List<UtilStatsItem> _arrItems = new ArrayList<UtilStatsItem>();

	public UtilStatsList()
	{
	}

	/**
	 * Returns the new count from incrCnt, or -1 only when the list is empty, because getItem
	 * clamps out-of-range indexes instead of rejecting them.
	 */
	public long incrItem(int itemIdx)
	{
		UtilStatsItem item = this.getItem(itemIdx);
		if (item != null)
		{
			return item.incrCnt();
		}
		return -1;
	}

	/**
	 * Clamps rather than fails: with 3 items, -5 reads item 0 and 10 reads item 2; only an empty
	 * list gives null.
	 */
	public UtilStatsItem getItem(int itemIdx)
	{
		if (itemIdx < 0)
			itemIdx = 0;
		if (getNumItems() == 0)
			return null;
		if (itemIdx >= getNumItems())
			itemIdx = getNumItems() - 1;

		return  _arrItems.get(itemIdx);
	}

	public int getNumItems()
	{
		return  _arrItems.size();
	}
	
	public void reset()
	{
		_arrItems.clear();
	}

	/**
	 * A negative slot is replaced by the current size, so such an item's slot equals its position.
	 * Items are always appended whatever the slot, and the return value is the new size, not an
	 * index.
	 */
	public int addItem(int idxSlot, int numID, String strID)
	{
		if (idxSlot < 0)
			idxSlot = this.getNumItems();
		
		UtilStatsItem item = new UtilStatsItem(idxSlot, numID, strID);
		_arrItems.add(item);
		return getNumItems();
	}
	
	public String toString()
	{
		return getNumItems() + " Items: " + _arrItems;
	}

	public long getAllCnt() {
		
		long allCnt = 0;
		for (UtilStatsItem item : _arrItems)
		{
			allCnt+= item.getCnt();
		}		
		return allCnt;
	}

	/**
	 * Ignores the items: both percentages are fixed at 100 and only itemCnt varies, giving for
	 * example "Total|100.00|100.00|10" in the plain form.
	 */
	public String getPercentText(long itemCnt, boolean withPercentSign) {
		double valPer1 = 100, valPer2 = 100;
		
		if (withPercentSign)
		{
			return String.format("%20s", "Total") + "|" +
                    String.format("%7.2f%%", valPer1) + "|" +
                    String.format("%7.2f%%", valPer2) + "|" +
				    itemCnt;
		}
		else
		{
			return String.format("%s", "Total") + "|" +
		                 String.format("%.2f", valPer1) + "|" +
		                 String.format("%.2f", valPer2) + "|" +
					   itemCnt;
		}
	}

	/**
	 * The file is deleted first because every line is appended to it. With counts 2, 3 and 5 the
	 * total is 10, and the rows carry 20/20, 30/50 and 50/100 percent, the second figure being the
	 * running sum. The console gets the padded form, the file the plain one.
	 */
	public void showPercentStats(String strStatsPath) {

		UtilFile.deleteFile(strStatsPath);
		
		long allCnt = this.getAllCnt();
		long newCnt = 0;
		
		for (int idxItem = 0; idxItem < this.getNumItems(); idxItem++)
		{
			UtilStatsItem item = this.getItem(idxItem);
			
			long itemCnt = item.getCnt();
			newCnt += itemCnt;
			
			float fPer1 = 100.0F * itemCnt / allCnt; 

			float fPer2 = 100.0F * newCnt / allCnt; 
			
			String strOut = item.getPercentText2(fPer1, fPer2, true);
			System.out.println(strOut);

			strOut = item.getPercentText2(fPer1, fPer2, false);
			UtilFile.writeStringToFile(strOut , strStatsPath, true);
		}
		
		String strOut = getPercentText(allCnt, false);
		UtilFile.writeStringToFile(strOut , strStatsPath, true);
	}

	/**
	 * Linear search by ID; the first match wins.
	 */
	public UtilStatsItem findItemByKey(String strItemID) {
		
		for (UtilStatsItem item : _arrItems)
		{
			if (item.getID().equals(strItemID))
			{
				return item;
			}
		}
		return null;
	}

	
	/**
	 * Loads one stats file and rewrites a second from it through showPercentStats.
	 */
	public static void xmain(String[] args) {

		UtilStatsList util = new UtilStatsList();
		
		util.loadStatsFromFile("/opt/dt/bt_stats2.txt");
		
		util.showPercentStats("/opt/dt/bt_stats.txt");
	}

	public void loadStatsFromFile(String strStatsPath) {
		
		this.reset();
		
		UtilFile util = new UtilFile();
		
		int maxLine = util.cacheTextFile(strStatsPath);
		
		for (int idxLin = 0; idxLin < maxLine; idxLin++)
		{
			String strNext = util.getFileLine(idxLin);
			
			List<String> arrCol = new ArrayList<String>();
			// Only four-column rows count: column 0 is the slot number and column 3 the count,
			// while the two percentage columns are ignored. The row "3|30.00|50.00|12" adds slot
			// 2, key 3 and ID "3" with count 12.
			int maxCol = UtilString.convertStringToArray(strNext, '|', arrCol);
			
			if (maxCol == 4)
			{
				int idxSlot = UtilMisc.getIntAlways(arrCol.get(0));
				int valSlot = UtilMisc.getIntAlways(arrCol.get(3));
				if (idxSlot < 1) // the closing "Total" row
					continue;
				this.addItem(idxSlot-1, idxSlot, String.format("%d",idxSlot));
				
				// The item just added is always the last one, whatever order the slots arrive in.
				UtilStatsItem item = this.getItem(this.getNumItems()-1);
				item.setCnt(valSlot);
			}
		}
	}

	/**
	 * Linear search by key; the first match wins.
	 */
	public UtilStatsItem findItemByKey(int nVal) {
		
		for (UtilStatsItem item : _arrItems)
		{
			if (item.getKey() == nVal)
			{
				return item;
			}
		}
		return null;
	}
}
