package pelvino;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class UtilColorSequence
{
    // Ranged Color sequence  
    public  List<UtilColorRange> _arrRange=new ArrayList<UtilColorRange>();
    
    public double _seqCycles=1.0;// Cycles to apply
    public String _seqFn="";
    
    public boolean _bShowRangeChange=false;// Colorize alternate Range
    public int _lastRangeIdx = -1; // Unininitialized
    public double _seqLastPercent=0.0;
    
    /**
     * The copy holds copies of the ranges, so changing a range of either sequence leaves the other
     * as it is. _seqFn and the display flags are not copied.
     */
    static public UtilColorSequence cloneSeq(UtilColorSequence seq)
    {
    	UtilColorSequence seqCopy=new UtilColorSequence();
    	
    	seqCopy._seqCycles=seq._seqCycles;
    	 
    	int max = seq.getNumRange();
    	for (int idx=0;idx<max;idx++)
    	{
    		UtilColorRange rng=seq.getRange(idx);
    		
    		seqCopy._arrRange.add(rng.clone());
    	}// end for 
    	
    	return seqCopy;
    }
        
    /**
     * Ranges with size 0 share what is left of 100. For example, sizes 30,0,0 become 30,35,35,
     * giving bounds 0-30, 30-65 and 65-100 in list order.
     */
    public void adjustPercent()// Ensure that all Ranges Min Max and Sizes are filled in
    {
    	int nCntZero = 0;
    	double fUsed = 0.0;
    	UtilColorRange range;
    	int max = getNumRange();
        for (int idx = 0; idx < max; idx ++)
        {
           range = getRange(idx);
           if (range._rangePercentSize == 0)
             nCntZero++;
           else
             fUsed = fUsed + range._rangePercentSize;
        }

        // Zero means they are empty
        // Fill in Empty ranges with what is left
        if (nCntZero>0)
        {
          double fFill = (100-fUsed)/nCntZero;
          for (int idx = 0; idx < max; idx ++)
          {
              range = getRange(idx);
              if (range._rangePercentSize == 0)
            	range._rangePercentSize = fFill;
          }            
        }
                
        double fCurr = 0;
        for (int idx = 0; idx < max; idx ++)
        {
            double fSize;
            range = getRange(idx);
            fSize = range._rangePercentSize;
            range._rangePercentMin = fCurr;
            range._rangePercentMax = fCurr+fSize;
            fCurr = fCurr+fSize  ;
        }
    }
    
    public int loadFromFile(String strFn,UtilColorMgr mgr)// Return # of Ranges 
    {
    		_arrRange.clear();
    		
	    	UtilFile util = new UtilFile(); 
	    	
	        int max=util.cacheTextFile(strFn);
	        
	        for (int idx=0;idx<max;idx++)
	        {
	            String strRange=util.getFileLine(idx);// cache Text lines from file
	            
	            UtilColorRange range=new UtilColorRange(mgr);
	            int res=range.loadRange(strRange);
	            // Lines with fewer than two fields are skipped, not treated as errors.
	            if (res < 0)
	            {
	                continue;
	            }
	            
	            _arrRange.add(range);
	        }// end for 

	        // Use default progression if Size is not set 
	        _seqFn=strFn;
	        adjustPercent();
	        
    	return _arrRange.size();
    }

    public int getNumRange() {return _arrRange.size();} 
    
    /**
     * The first range in the list whose bounds hold fPercent decides the color. White is returned
     * when none matches, including when the sequence is empty.
     */
    public Color calcColor(double fPercent)// 0-100.0
    {    	
        int max=getNumRange();
        for (int idx=0;idx<max;idx++)
        {
            UtilColorRange range=getRange(idx);
            
            // TODO, percent within the range should be adjusted by Cycle ???? 
            if (UtilMisc.Range(fPercent, range._rangePercentMin, range._rangePercentMax))
            {
            	boolean bInvert=false;
            	
            	if (_bShowRangeChange)
            	{
                	// Only a change to a range after the first one inverts the color.
                	// _lastRangeIdx is updated even when the option is off.
                	if (_lastRangeIdx!=idx && idx>0) bInvert=true;
            	}
            	_lastRangeIdx=idx;
            	
            	// Recalculate the percent within the range
            	double fSize=range._rangePercentMax-range._rangePercentMin;// Percentage Size of range            	
            	// For example, 47.5 in a 30-65 range gives 100*17.5/35 = 50.
            	double fRange=100.0*(fPercent-range._rangePercentMin)/fSize;
            	
            	Color color=range.calcColor(fRange,range._rangebRGB);
            	_seqLastPercent=range._rangeLastPercent;
            	if (bInvert) color=UtilColor.invertColor(color);
            	return color;            	
            }
        }// end for 
        return Color.WHITE;
    }
    
    public UtilColorRange getRange(int idx) 
    { 
    	if ((idx<0) || (idx>=getNumRange())) return null;
    	return  _arrRange.get(idx);
    }
    
    @Override
    public String toString()
    {
        return getNumRange()+" Ranges Fn="+_seqFn;
    }

    public String getName() { return UtilFile.extractFileName(_seqFn);}
    
    /**
     * Sizes are written after adjustPercent, so ranges that were filled in are saved with explicit
     * sizes.
     */
    public int saveSeq()// Returns result of writing the file
    {
      ArrayList<String> arrOut=new ArrayList<String>(); 	
    	
      int max=getNumRange();
	  for (int idx=0;idx<max;idx++)
      {
    	  UtilColorRange range=getRange(idx);
    	  String strCSV=range.getCSV();
    	  
    	  arrOut.add(strCSV);
      }// end for 
	  
      UtilFile util=new UtilFile();
      return util.writeListToFile(arrOut,_seqFn);
    }
    
    /**
     * Only the colors within each range are swapped; the order of the ranges stays the same.
     */
    public void reverse()// Reverse the Ranges
    {
    	int max=getNumRange();
    	for (int idx=0;idx<max;idx++)
    	{
    		UtilColorRange range=getRange(idx);
    		range.reverse();
    	}
    }
    
   public void addRange(UtilColorRange rng) { _arrRange.add(rng);}// Palettes and Ranges
   
} // end class UtilColorSequence
