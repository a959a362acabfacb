/*
 * Holds the same counters as UtilStatsList, but in a HashMap keyed by the ID string, so lookups
 * are direct and adding an existing ID replaces the earlier item and its count. showPercentStats
 * copies the map into a TreeMap ordered by item ID. It then prints and appends per-item and
 * running percentages. Unlike the list version, it guards against a zero total and writes no Total
 * row. main loads one stats file and rewrites another from it.
 */
package pelvino;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UtilStatsMap
{
	/**
	 * Orders map keys by the IDs of the items they point to, looked up in the map given to the
	 * constructor; a key missing from that map would give a null item.
	 */
	class ValueComparator implements Comparator<String>
	{

	    Map<String, UtilStatsItem> _base;
	 
	    public ValueComparator(Map<String, UtilStatsItem> base)
	    {
	        this._base = base;
	    }
	 
	    // Note: this comparator imposes orderings that are inconsistent with equals.    
	    public int compare(String str1, String str2)
	    {

	    	UtilStatsItem item1 = _base.get(str1);
	    	UtilStatsItem item2 = _base.get(str2);
	    	int retCmp = item1.getID().compareTo(item2.getID());
	    	// Equal IDs yield -1 instead of 0, so the TreeMap never merges two keys and keeps
	    	// every entry it is given.
	    	if (retCmp !=0)
	    	{
	    		return retCmp;
	    	}
	        return -1;
	    }
	}


	private Map<String, UtilStatsItem> _mapItems = new HashMap<String, UtilStatsItem>();

	public UtilStatsMap()
	{
	}

	/**
	 * Returns -1 when no item has that ID; nothing is created.
	 */
	public long incrItem(String strID)
	{
		UtilStatsItem item = this.getItem(strID);
		if (item != null)
		{
			return item.incrCnt();
		}
		return -1;
	}

	public UtilStatsItem getItem(String strID)
	{
		return  _mapItems.get(strID);
	}

	public int getNumItems()
	{
		return  _mapItems.size();
	}
	
	public void reset()
	{
		_mapItems.clear();
	}

	/**
	 * put replaces any item already stored under strID, dropping its count.
	 */
	public UtilStatsItem addItem(int idxSlot, int minStart, String strID)
	{
		
		UtilStatsItem item = new UtilStatsItem(idxSlot, minStart, strID);
		_mapItems.put(strID,item);
		return item;
	}
	
	public String toString()
	{
		return getNumItems() + " Items: " + _mapItems;
	}

	public long getAllCnt() {
		
		long allCnt = 0;
		
		Set set = _mapItems.entrySet();
	    Iterator it = set.iterator();
	    while(it.hasNext())
	    {
	         Map.Entry me = (Map.Entry)it.next();
	         UtilStatsItem item = (UtilStatsItem)me.getValue();
	         allCnt+= item.getCnt();
	    }		

		return allCnt;
	}

	public void showPercentStats(String strStatsPath) {

		UtilFile.deleteFile(strStatsPath);
		
		long allCnt = this.getAllCnt();
		long newCnt = 0;
		
		ValueComparator cmpByID =  new ValueComparator(_mapItems);
		
		//sort items by their IDs
        Map<String,UtilStatsItem> sorted_map = new TreeMap<String, UtilStatsItem>(cmpByID);
        sorted_map.putAll(_mapItems);

		Set set = sorted_map.entrySet();
	    Iterator it = set.iterator();
	    while(it.hasNext())
	    {
	         Map.Entry me = (Map.Entry)it.next();
	         UtilStatsItem item = (UtilStatsItem)me.getValue();
			
			long itemCnt = item.getCnt();
			newCnt += itemCnt;
			
			// A zero total, from an empty map or all counts at zero, leaves both percentages at 0
			// instead of dividing by zero.
			float fPer1 = 0; 
			if (allCnt > 0) fPer1 = 100.0F * itemCnt / allCnt; 
	
			float fPer2 = 0; 
			if (allCnt > 0) fPer2 = 100.0F * newCnt / allCnt; 
			
			String strOut = item.getPercentText2(fPer1, fPer2, true);
			System.out.println(strOut);

			strOut = item.getPercentText2(fPer1, fPer2, false);
			UtilFile.writeStringToFile(strOut , strStatsPath, true);
		}
	}

	public UtilStatsItem findItemByKey(String strItemID) {
		
		UtilStatsItem item =  _mapItems.get(strItemID);

		return item;
	}

	
	public static void main(String[] args) {

		UtilStatsMap util = new UtilStatsMap();
		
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
			int maxCol = UtilString.convertStringToArray(strNext, '|', arrCol);
			
			if (maxCol == 4)
			{
				int idxSlot = UtilMisc.getIntAlways(arrCol.get(0));
				int valSlot = UtilMisc.getIntAlways(arrCol.get(3));
				if (idxSlot < 1) // the closing "Total" row
					continue;
				// A slot number repeated in the file replaces the earlier row, so the last one
				// wins.
				UtilStatsItem item = this.addItem(idxSlot-1, idxSlot, String.format("%d",idxSlot));
				item.setCnt(valSlot);
			}
		}
	}

}
