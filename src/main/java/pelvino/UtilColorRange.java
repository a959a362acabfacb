package pelvino;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UtilColorRange implements Cloneable
{
    public enum TransitionMode
    {
        LIN,
        EXP1, EXP2, EXP3, EXP4,
        SIN,
        RND4, RND8, RND16, RND32
    };

    public static final int VAL_RND_MAX = 32;
    
    private UtilColorMgr _mgr;
    
    public UtilColor _rangeColorMin=new UtilColor();;
    public UtilColor _rangeColorMax=new UtilColor();;    
    public boolean _rangebRGB=true; // RGB vs HSV 

    public double _rangePercentSize=0.0;// Percent 0-100 Size of this range
    
    public double _rangePercentMin =0.0; // Calculated when Range List is compiled
    public double _rangePercentMax =0.0; // Calculated when Range List is compiled

    public TransitionMode _rangeMode=TransitionMode.LIN;    
    private ArrayList<Double> _arrRangeRnd = new ArrayList<Double>();// Random values for Random Transition modes 
    
    public double _rangeLastPercent=0.0;
    
    public UtilColorRange(UtilColorMgr mgr) { _mgr=mgr;}

    /**
     * A range of its own (mode, bounds and random values), sharing only the color objects.
     */
    public UtilColorRange clone()
    {
        try
        {
            UtilColorRange rng=(UtilColorRange)super.clone();
            rng._arrRangeRnd=new ArrayList<Double>(_arrRangeRnd);
            return rng;
        }
        catch (CloneNotSupportedException ex) { return null; }
    }
        
    public int calcRGB(double percent, boolean bRGB)// 0-100.0
    {
        Color res=calcColor(percent,bRGB);
        return res.getRGB();
    }
    
    /**
     * Maps 0-100 onto the curve chosen by _rangeMode and returns 0-100. The ends are fixed, so 0
     * and 100 return 0 and 100 in every mode.
     */
    public double transitionCalc(double fPercent)// Return percent in new mode curve. Input in 0-100 range Output in 0-100 range.
    {
    	if (fPercent<=0.0) return 0.0;
    	if (fPercent>=100.0) return 100.0;
    	
    	double fOut=fPercent; 
        switch (_rangeMode)
        {
        case LIN : return fPercent;

        // SIN has no curve of its own and falls through to EXP1.
        case SIN : //TODO Do Sin Curve
        case EXP1 :	
        {	
        	fPercent=UtilMisc.projectRanges(fPercent, 0.0,100.0, 1.2,100.0);
        	// With fPercent projected to 50, this gives 100-100/50 = 98.
        	fOut=100.0-100.0/fPercent;
        	//Contral given by ratio 1.2 - 100 
        	return fOut;
        }
        case EXP2 :	
        {
        	// Inverted from EXP1 
        	fPercent=UtilMisc.projectRanges(100.0-fPercent, 0.0,100.0, 1.2,100.0);
        	fOut=100.0/fPercent;
        	//Contral given by ratio 1.2 - 100 
        	return fOut;        
        }
        case EXP3 :	
        {	
        	double fPercentProj=UtilMisc.projectRanges(fPercent, 0.0,100.0, 9.0,100.0);
        	// With the projection at 50, this gives 10*2-10 = 10, so the result is 90.
        	fOut=10.0*(100.0/fPercentProj)-10.0;

        	// Mirrored around to get a smooth start of the curve
            return Math.max(0.0, 100.0-fOut); 
        }
        case EXP4 :	
        {	
        	double fPercentProj=UtilMisc.projectRanges(100.0-fPercent, 0.0,100.0, 9.0,100.0);
        	fOut=10.0*(100.0/fPercentProj)-10.0;
            return Math.min(100.0, fOut); 
        }
        	
        case RND4 :
        case RND8 :
        case RND16 :
        case RND32 :	
        {
        	// Every mode draws from the same 32 values; RND4 uses only the first 4 slots, RND8 the
        	// first 8, and so on.
        	double fSlotSize=100.0/VAL_RND_MAX;// 3.125
        	if (_rangeMode==TransitionMode.RND4) fSlotSize=25.0;
        	if (_rangeMode==TransitionMode.RND8) fSlotSize=12.5;
        	if (_rangeMode==TransitionMode.RND16) fSlotSize=6.25;
        
        	// Build random list once for this Range 
        	if (_arrRangeRnd.size()<1)
        	{
        		Random rand=new Random();
        		for (int idx=0;idx<VAL_RND_MAX;idx++)
        		{
        			double fRnd=100.0*rand.nextDouble();
        			_arrRangeRnd.add(fRnd);
        		}
        	}
        	
        	// Input is below 100 here, so idx stays within the slot count. For example, 60 in RND4
        	// gives 60/25 = slot 2.
        	int idx=(int)(fPercent/fSlotSize);
            return _arrRangeRnd.get(idx); 
        }	
        } // switch
        
        return fOut;
    }

    public Color calcColor(double fPercent, boolean bRGB)// 0-100.0 Return Calculated color in range
    {
    	if (fPercent<0.0) fPercent=0.0;
    	if (fPercent>100.0) fPercent=100.0;
    	    		
        if (bRGB==true)
        {
        	 // _rangeLastPercent keeps the curved percent so callers can read it after the call.
        	 _rangeLastPercent=transitionCalc(fPercent);
        	 return UtilColor.RGBInterpolate(_rangeColorMin._color, _rangeColorMax._color, _rangeLastPercent);
        }
        else 
        { 
        	double fHue=_rangeColorMin._hueColor;
        	if (_rangeColorMin._hueColor<_rangeColorMax._hueColor)
        	{
        		_rangeLastPercent=transitionCalc(fPercent);
        		fHue=UtilMisc.projectRanges(_rangeLastPercent, 0, 100.0, _rangeColorMin._hueColor, _rangeColorMax._hueColor);
        	}else
        	{
             // Changes to the hues here are kept in locals, so every call sees the loaded hues.
             double fHueMin=_rangeColorMin._hueColor;
             double fHueMax=_rangeColorMax._hueColor;
             if (fHueMin==fHueMax)
             {
            	// Same Hue so just use current
            	 if (fHueMin<=0.0)
            	 {
            		 // Special Case for Black
            		 fHueMin=0.001;
            		 fHueMax=1.0;
            		 return UtilColor.getColorFromHue(fHueMin);
            	 }
            	 
            	 fHueMin-=0.001;// reverse direction
             }
             // Min Hue is above Max Hue so wrap around so the range gets handled correctly
        	double fHueRange=1.0-(fHueMin-fHueMax); // Reversed
	        _rangeLastPercent=transitionCalc(fPercent);
	        fHue=UtilMisc.projectRanges(_rangeLastPercent, 0, 100.0, 0.0, fHueRange);
	        fHue+=fHueMin;
	        if (fHue>1.0) fHue-=1.0;
        	}
	         
	        return UtilColor.getColorFromHue(fHue);
        }                
    }
    
    /**
     * Fields are min color, max color, RGB/Hue, size and mode. Fields that are missing keep their
     * defaults.
     */
    public int loadRange(String strRange)// Return number of Fields. Ranges must be loaded Sequentially. return -1 on error
    {
    	List<String> arrCSV=new ArrayList<String>();     	    	
    	
    	// Color 1,Color 2,Mode,Range Size, Transition
    	int max=UtilString.LoadCSVFields(strRange,arrCSV);
    	if (max<2) return -1;// need more fields than this
    	
    	for (int idx=0;idx<max;idx++)
    	{
    		// Values are uppercased so mode names match the enum and the 'H' test sees both cases.
    		String strVal=arrCSV.get(idx).trim().toUpperCase();
    		
    		switch(idx)
    		{
    		case 0 : _rangeColorMin =_mgr.loadColor(strVal);break;
    		case 1 : _rangeColorMax =_mgr.loadColor(strVal);break;
    		case 2 : 
    			 _rangebRGB=true; // if unsure set to RGB Color. Use HUE Only if explicitly specified
    			 if (strVal.length()>0)
    				if (strVal.charAt(0)=='H') _rangebRGB=false;
    			 break;
    		case 3 : _rangePercentSize=UtilMisc.getDoubleAlways(strVal);break;
    		case 4 : _rangeMode=getTransitionMode(strVal);break;
    		} // end case
    	}// end for
    	
    	// Hues are always recomputed from the loaded colors.
    	_rangeColorMin._hueColor=UtilColor.getColorHue(_rangeColorMin._color);
    	_rangeColorMax._hueColor=UtilColor.getColorHue(_rangeColorMax._color);

    	return max;    	
    }
    
    private TransitionMode getTransitionMode(String strVal)
    {
    	TransitionMode ret=TransitionMode.LIN;
    	
    	try
    	{
    		// An unknown name leaves the mode as LIN.
    		ret= TransitionMode.valueOf(strVal);
    	}catch (Exception e)
    	 {} 
    	 
    	return ret;
    }
    
    @Override
    public String toString()
    {
        return "Min="+_rangeColorMin +
        			" Max="+_rangeColorMax +
        			" RGB="+_rangebRGB+" Size="+_rangePercentSize+
        			" Range="+_rangePercentMin+"/"+_rangePercentMax+" Mode="+_rangeMode;
    }
    
    /**
     * The UtilColor objects are swapped, so each hue moves with its color.
     */
    public void reverse()
    {
    	 UtilColor color = _rangeColorMin;
    	_rangeColorMin=_rangeColorMax;
    	_rangeColorMax=color;
    }

    public String getRGBMode()
    {
        if (_rangebRGB) return "RGB";
    	return "Hue";
    }

    /**
     * Fields are written in the order loadRange reads them. "Hue" starts with 'H', so the mode
     * loads back correctly.
     */
    public String getCSV()// return CSV list for color 
    {
    	String strRet=    			
    			UtilColor.getColorTxt(_rangeColorMin._color)	+","+	// Min Color
    			UtilColor.getColorTxt(_rangeColorMax._color)	+","+		// Max Color
    			
    			getRGBMode()+","+	// "RGB" vs "Hue"
    			
    			_rangePercentSize+","+
    			_rangeMode.name(); 
    
    	return strRet;
    }
    
} // End Class UtilColorRange
