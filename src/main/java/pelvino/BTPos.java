/*
 * Describes one trade: symbol, signed volume, entry and exit prices, bar numbers, timestamps and a
 * free list of extra typed values. calcPL turns the prices into profit and loss and a percent
 * move, which getPL, getPercent, comparePL and the report formats read.
 */
package pelvino;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BTPos 
	{
	/**
	 * Decimal places used when prices are written as text.
	 */
	public 	static final  int 	PRC_PREC 	= 5;        
	
	public 	String   	_strSym;            
	public 	double     	_priceEntry=0;       
	public 	double     	_priceExit=0;		
	/**
	 * The sign gives the direction: negative volume is a short.
	 */
	public 	int 		_posVol=0;             
    public 	int 		_posSeq=0;    
    public 	int 		_posAge=0;    
    public 	int 		_posBarEntry=0;    
    public 	int 		_posBarExit=0;    
    public 	UtilDateTime _posDT0;
    public 	UtilDateTime _posDT1;
    
    
    /**
     * Set only by calcPL; zero until calcPL runs with both prices set.
     */
    private	 double  	_posPL=0;
    public 	 double  	_posComm=0;
    /**
     * Running equity written by BTPerm.savePosCSV, not by this class.
     */
    public 	 double  	_posEqu=0;
    /**
     * Per-unit percent move from calcPL, before multiplier, volume and commission.
     */
    private  double  	_posPercent=0;
    
    
    
    private List<FlexValue> _arrVal = new ArrayList <FlexValue> (); 			

    public void setExit(double fPriceExit)
    	{
    	_priceExit=fPriceExit;
    	}
    
	public String toString ()                
    	{
        String strMsg = "";   
        
        String strDT0="";
        String strDT1="";
        
        if (_posDT0!=null)
        	strDT0=_posDT0.getTxt(9);
        
        if (_posDT1!=null)
        	strDT1=_posDT1.getTxt(9);
        
        strMsg = "Sym="+_strSym+
        		" Vol="+_posVol+
        		" Entry="+strDT0+" "+UtilString.dblTxt(_priceEntry, PRC_PREC)+
        		" Exit="+strDT1+" "+UtilString.dblTxt(_priceExit, PRC_PREC)+
        		" PL="+UtilString.dblTxt(_posPL, 2)+"/"+UtilString.dblTxt(_posComm, 2)+
        		" Val="+_arrVal.size()
        		;
        
        return strMsg;                              
    	}

	/**
	 * Example: long, entry 100, exit 105, volume 2, multiplier 1, fComm 3 gives difference 5,
	 * percent 5, times 2 is 10, minus 3 is 7.
	 */
	public double calcPL (double fMultiplier, double fComm) 
		{
		// Returns 0 and leaves the earlier _posPL and _posComm in place when either price is
		// unset.
		if (_priceEntry<=0 || _priceExit<=0)
			return 0;
		
		double fDiffPrc = _priceExit-_priceEntry;
		
		//Short?
		if (_posVol<0)
			fDiffPrc=-(fDiffPrc);
		
		//Overall PL%:
		_posPercent = 100*(fDiffPrc / _priceEntry);
		
		
		//Multiplier Adjustment:
		if (fMultiplier>1.0)
			fDiffPrc*=fMultiplier;
		
		//Vol:
		fDiffPrc*=UtilMisc.absInt(_posVol);
		
		
		//Subtract 1:1 Comm:
		if (fComm>0)
			fDiffPrc-=fComm;
		
		// Negative commission is a percentage of the entry capital:
		if (fComm<0)
			{
			// Example: fComm -0.1 with entry 100 and volume 2 gives capital 200 and commission
			// 0.2.
			double fCap = _priceEntry*UtilMisc.absInt(_posVol);
			fComm = fCap*(-fComm)/100;
			fDiffPrc-=fComm;
			}


		_posPL=fDiffPrc;
		_posComm=fComm;
		
		return _posPL;
		}
	public String getCSV(int nStyle)
		{
		if (nStyle==0)
			return "Symbol,EntryDate,EntryTime,ExitDate,ExitTime,Volume,EntryPrice,ExitPrice,Profit/Loss$,Commissions,Equity$,";
			
		if (nStyle==1)
			{
			// The lone comma gives two empty fields, matching the date and time columns of the
			// header.
			String strDT0=",";
			String strDT1=",";
			
			if (_posDT0!=null)
				strDT0=_posDT0.getTxt(2);
			
			if (_posDT1!=null)
				strDT1=_posDT1.getTxt(2);
			
			return  _strSym+","
					+strDT0+","
		            + strDT1 + "," 
		            + _posVol + ","
		            + UtilString.dblTxt(_priceEntry, PRC_PREC) + "," 
		            + UtilString.dblTxt(_priceExit, PRC_PREC) + "," 
		            + UtilString.dblTxt(_posPL, 2)+","
		            + UtilString.dblTxt(_posComm, 2)+","
		            + UtilString.dblTxt(_posEqu, 2);
			}
		return "Unknown Format: "+nStyle;
		}  
	public String getCSVCTA(int nStyle, int nMDay)
		{
		
		if (nStyle==1)
			return "EntryDate,Profit/Loss,EntryPrice, ExitPrice, PriceDiff,";
		
		if (nStyle==2)
			{
			if (_posDT0==null)
				return ",,,,,";
			
			double fDiff = _priceExit-_priceEntry;
			
			//Append MDay Expiry to DTStamp if Exists:
			if (nMDay<=0)	nMDay = _posDT0.getWeekDayMonth();

			
			return _posDT0.getTxt(5)+"("+_posDT0.getMonth()+"#"+nMDay+"),"
					+String.format("%8.2f%%,",_posPercent)
					+String.format("%10.5f,",_priceEntry)
					+String.format("%10.5f,",_priceExit)
					+String.format("%10.5f",fDiff);
			}
		
		
		return "Unknown Format: "+nStyle;
		}  

	/**
	 * Sorts by descending percent move, ties by entry time; returns 0 when either entry date is
	 * missing.
	 */
	public int comparePL (BTPos posIn)
		{
		if (_posPercent<posIn._posPercent)
			return +1;
		
		if (_posPercent>posIn._posPercent)
			return -1;
		
		if (_posDT0!=null && posIn._posDT0!=null)
			return _posDT0.compareDT(posIn._posDT0,UtilDateTime.CMP_SECOND);
		
		return 0;
		}

	public double getPL()			{ return _posPL; } 
	public double getPriceExit()	{ return _priceExit; } 
	public double getPercent()		{ return _posPercent; } 


	public 	void 	addPosTxt 	(String strVal) 
		{
		FlexValue val = new FlexValue();
		val.setString(strVal);
		_arrVal.add(val);
		}
	
	public  void 	addPosVal 	(int nVal) 
		{
		FlexValue val = new FlexValue();
		val.setInteger(nVal);
		_arrVal.add(val);
		}
	
	public 	void 	addPosDate 	(Date val) 
		{
		FlexValue val1 = new FlexValue();
		val1.setDate(val);
		_arrVal.add(val1);
		}
	
	public 	void 	addPosVal 	(double fVal) 
		{
		FlexValue val = new FlexValue();
		val.setDouble(fVal);
		_arrVal.add(val);
		}
	
	
	public String getValCSV ()
		{
		String strOut ="";
		int nMax = _arrVal.size();
		for (int nIdx=0;nIdx<nMax;nIdx++)
			{
			FlexValue val = _arrVal.get(nIdx);
			strOut+=val.getValueText()+",";
			}
		return strOut;               
		}
	
	public int getNumVal ()
		{
		return _arrVal.size(); 
		}
	
	public FlexValue getVal (int nIdx)
		{
		if (nIdx<0 || nIdx>=getNumVal())
			return null;
		return _arrVal.get(nIdx);                       
		}

	public double getValDouble (int nIdx)
	{
	FlexValue val = getVal(nIdx);
	if (val==null)
		return UtilMisc.VAL_UNSET;
	return val.getDouble();  
	}
	public boolean isOpen()
		{
		// A trade counts as open only while it has neither an exit price above zero nor an exit
		// time.
		if (_priceExit>0)
			return false;
		if (_posDT1 !=null)	
			return false;
		return true;
		}
	}
