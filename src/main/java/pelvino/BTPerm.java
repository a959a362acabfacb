/*
 * Holds the results of one backtest permutation, identified by a sequence number: its trade
 * setups, the positions recorded through addPos, and per-bar diagnostic rows. A strategy registers
 * setups with addSetup, which makes the new setup current, then feeds each bar to processSetup,
 * which drives the current setup and any opposite setup linked to it. calcStats sums position
 * profit and loss into equity and a win percentage, which toString and getCSV report. savePosCSV
 * and savePermBarsCSV write the trade list and the bar rows to files in the manager's run
 * directory.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

public class BTPerm 
	{
	
    //References:
  	private BTMgr 		_mgr;
    
    //Connections:
    private List<BTTrdSetup> _arrSetup = new ArrayList<BTTrdSetup> ();
    /**
     * Positions in the order added; each one's _posSeq is its index plus one.
     */
    private List<BTPos>		_arrPos = new ArrayList<BTPos> ();
    /**
     * One entry per addBarInfo call, oldest first; getBarInfo counts back from the end of this
     * list.
     */
    private List<BTPermBar>	_arrInfoBar = new ArrayList<BTPermBar> ();
    /**
     * Column names for the per-bar values, replaced as a whole by each addInfoHdr call.
     */
    private List<String>	_arrInfoHdr = new ArrayList<String> ();
    
    //Types:
    public class BTPermBar
    	{
    	/**
    	 * May be null; entries without a bar get no row in the bars file.
    	 */
    	public BMBar  		_bar;
    	/**
    	 * Values are positional and line up with the permutation's info header names.
    	 */
    	public List<Double>	_arrVal = new ArrayList <Double> ();
		public String	_strSym;

		/**
		 * A null arrIn keeps the empty list; otherwise the caller's list object itself is stored,
		 * so later changes to it show in this entry.
		 */
		public BTPermBar (String strSym, BMBar bar, List<Double> arrIn)
    		{
    		_bar=bar;
    		if (arrIn!=null)
    			_arrVal=arrIn;
    		_strSym=strSym;
    		}
    	public String toString()
    		{
    		return "BarInfo: Sym="+_strSym+" Val="+_arrVal+" Bar="+_bar;
    		}
		/**
		 * Any index outside the list yields VAL_UNSET instead of throwing.
		 */
		public double getInfoVal(int nIdx)
			{
			if (nIdx>=0 && nIdx<_arrVal.size())
				return _arrVal.get(nIdx);
			return UtilMisc.VAL_UNSET;
			}
    	}

    //Static:
    public static final String PERM_FMT = "%05d";
	/**
	 * savePermBarsCSV puts the run directory and the symbol plus an underscore in front of this
	 * name.
	 */
	public static final String FN_BARS="Perm00001_Bars.csv";
  
  //Globals:
    public  final static int SETUP_MAXBACK = 10;
    
    /**
     * The setup processSetup works on; null until a setup is added and again after resetPerm.
     */
    private BTTrdSetup _setupCurr;
    private int _permSeq;
    private String _permParTxt = "";
	
	/**
	 * Percent of positions with positive P/L, set by calcStats.
	 */
	private double _permProb;
    /**
     * Sum of position P/L, set by calcStats.
     */
    private double _permEqu;
    /**
     * Set by addPos and resetPerm; unlike _arrPos it keeps its value through resetPerm.
     */
    private int _permNumPos;
    
    public boolean _bShowSym = true;
    public boolean _bShowInd = true;
    
    
    
    
    //==================================================================================================
	//==================================================================================================
	// BTPerm:
    
    public BTPerm (int nPermSeq, BTMgr mgr) 		    
    	{                                   	            
        _permSeq =nPermSeq;                       
        _mgr=mgr;                        
    	}		 
	
	public void setParTxt (String strPermTxt)
		{
		_permParTxt=strPermTxt;
		}
	
	public String toString ()                
    	{
        String strMsg = "";                         
        
        strMsg = "Perm#"+String.format(PERM_FMT, _permSeq);
        
        //BarInfo:
        if (_arrInfoBar.size()>0)
        	strMsg+=" Info="+_arrInfoBar.size()+"/"+_arrInfoHdr+" ";
        
		//PL:
        if (_permNumPos>0)
        	strMsg+=" Pos="+_permNumPos+" Equ="+String.format("%.2f", _permEqu);
		
		//PARM:
		strMsg+=" Par="+_permParTxt;
        
        return strMsg;                              
    	}
	
	
	//BACKTEST TEXT:
	
	public String getCSV (int nFormat)
		{
        //Header:
		if (nFormat==0)
			return "  Seq,Trades,Equity,Probability,AvgTrd,Parameters,";
		
		// Average trade, e.g. equity 250.00 over 5 positions gives 50.00; it stays 0 with no
		// positions so there is no division by zero.
		double fAvgTrd=0;
		if (_permNumPos>0)
			fAvgTrd=_permEqu/_permNumPos;
		
		String strResp="";
		// Fields follow the header order returned for nFormat 0.
		strResp+=String.format(PERM_FMT,_permSeq)+",";
		strResp+=_permNumPos+",";
		strResp+=String.format("%.2f,", _permEqu);
		strResp+=String.format("%.2f,", _permProb);
		strResp+=String.format("%.2f,", fAvgTrd);

        //ParTxt:
        strResp+=_permParTxt;
		
		return strResp;
		}
	
	//=============================================================================================================
	// BACKTEST BARS REPORT:
	public int addInfoHdr (String strIn)
		{
		// Clearing first makes a second call replace the names instead of appending to them.
		_arrInfoHdr.clear();
		return UtilString.convertStringToArray(strIn, ',', _arrInfoHdr);
		}
	
	public BTPermBar getBarInfo (int nBack)
		{
		// nBack counts from the newest entry: with 5 entries nBack 1 gives index 4 and nBack 5
		// index 0, while nBack 0 or more than 5 returns null.
		int nIdx = _arrInfoBar.size()-nBack;
		if (nIdx<0 || nIdx>=_arrInfoBar.size())
			return null;
		return _arrInfoBar.get(nIdx);
		}
	
	public int addBarInfo(String strSym, BMBar bar, List<Double> arrVal)
		{
		// Returns the new entry count.
		BTPermBar barConn = new BTPermBar(strSym, bar,  arrVal);
		_arrInfoBar.add(barConn);
		return _arrInfoBar.size();
		}




	public void savePermBarsCSV ()
		{
		List<String>	arrCSV = new ArrayList<String>();
		
		//WriteStrategyParameters:
		arrCSV.add("Parameters:,"+_permParTxt);
			
		// The padding length equals the number of info headers, so the INDICATORS label follows
		// the info columns.
		String strHdrTrading = "TRADING" + UtilString.makePadding(_arrInfoHdr.size(),',');
		
		arrCSV.add(",BAR,,,,,,,,"+strHdrTrading+"INDICATORS,");
		
		String strSymHdr="";
		
		// Read before writing; it decides whether a timestamped copy of the file is made at the
		// end.
		boolean bCopy = _mgr.getCfg().GetIniYesNo("Backtest", "SaveBars", false);
		
		//Format Symbol:
		if (_bShowSym==true)
			strSymHdr="Symbol,";
		
		


		boolean bHdrDone = false;
		for (int nIdx=0;nIdx<_arrInfoBar.size();nIdx++)
			{
	    	BTPermBar barConn = _arrInfoBar.get(nIdx);
	    	
	    	// The column header row is built once, from the first entry that has a bar.
	    	if (bHdrDone==false && barConn._bar!=null)
	    		{
	    		String strHdr = strSymHdr;
	
	    		strHdr+=barConn._bar.getCsv(100);
	    		strHdr+=UtilString.showStringArray(_arrInfoHdr, ",");
	    		if (_bShowInd==true && _mgr.getTrackMain()!=null)
	    			strHdr+=_mgr.getTrackMain().getIndHdr();
	    		arrCSV.add(strHdr);
	    		bHdrDone = true;

	    		}
	    	
	    	String strCsv = "";
	    	
	    	// Info values go first in strCsv and the bar text is put in front of them below,
	    	// giving the order symbol, bar, values, indicators used by the header.
	    	for (int nInfoIdx=0; nInfoIdx<barConn._arrVal.size(); nInfoIdx++)
	    		{
	    		strCsv+=","+UtilMisc.getValueText("%10.5f",barConn._arrVal.get(nInfoIdx));
	    		}
			
	    	
	    	
	    	// Entries without a bar add no row, though their values were formatted above.
	    	if (barConn._bar!=null)
	    		{
	    		if (_bShowInd==true && _mgr.getTrackMain()!=null)
	    			strCsv += barConn._bar.getValTxt();
	    		
	    		if (_bShowSym==true)
		    		arrCSV.add(barConn._strSym+","+barConn._bar.getCsv(9)+strCsv);
	    		else
	    			arrCSV.add(barConn._bar.getCsv(9)+strCsv);
	    		}
			}
		
		UtilFile util = new UtilFile();
		// For example the run directory followed by the symbol and "_Perm00001_Bars.csv".
		String strFn = _mgr.getRunDir()+_mgr.getBTSym()+"_"+FN_BARS;
		util.writeListToFile(arrCSV, strFn);
    	_mgr.addLog("BarInfo: Sym="+_mgr.getBTSym()+" "+util.getResponse());

		if (bCopy==true)
			{
			// The copy gets a date-time suffix, so the file written above keeps its fixed name.
			String strFnCopy = UtilFile.addToFilename(strFn, "_"+UtilDateTime.getCurrentDateTimePrefix());
			util.fileCopy(strFn, strFnCopy, true);
			}
		
		}
  
	//=============================================================================================================
	// TRADE REPORT:
	public void savePosCSV()
		{
		List<String>	arrCSV = new ArrayList<String>();
		
		//WriteStrategyParameters:
		arrCSV.add("Perm"+_permSeq+",,,,,,,,,,,"+_permParTxt);


		// Running equity stored into each position: P/L of 10, -4 and 6 give 10, 6 and 12.
		double fEqu=0;
		int nMax = getNumPos();
		for (int nIdx=0;nIdx<nMax;nIdx++)
			{
	    	BTPos pos = getPos(nIdx);
	    	
	    	// The column header comes from the first position, so with no positions only the
	    	// parameter line is written.
	    	if (nIdx==0)
	    		arrCSV.add(pos.getCSV(0));
	    	
	    	fEqu+=pos.getPL();
	    	
	    	pos._posEqu=fEqu;
	    	
	    	arrCSV.add(pos.getCSV(1));
	    	
			}
		
		UtilFile util = new UtilFile();
		String strFn = _mgr.getRunDir()+"Perm"+String.format(PERM_FMT, _permSeq)+".csv";
		util.writeListToFile(arrCSV, strFn);
		}
	
	//=============================================================================================================
	// SETUP:
	public BTTrdSetup 	getSetup()		{ return _setupCurr; }
    public BTTrdSetup  	addSetup		(int nDir, BMBar bar, String strMsg)
    	{
    	
    	// When blocked, no setup is created, the current one is left as is and null is returned.
    	if (_mgr.checkBlock("addSetup Dir="+nDir+" "+strMsg)==true) return null;
		
    	
    	//Force-exit previous SetupCurr:
    	if (_setupCurr!=null)
    		_setupCurr.forceExit("NewSetup: S#"+_arrSetup.size());

    	BTTrdSetup setup = new BTTrdSetup(_mgr, nDir);
    	_arrSetup.add (setup);
		// The ID is the setup's 1-based position in the list.
		setup._nSetupID = _arrSetup.size();
    	
		if (_mgr.getTrackMain()!=null)
    		setup.setTickSize(_mgr.getTrackMain().getTickSize());
		
		// bar must not be null here, unlike the other addSetup overload.
		setup.setBarNbrCurr(bar._bar._barNbr);
    	_setupCurr = setup;
    	
    	return _setupCurr;
    	}
	
	//=============================================================================================================
	// Pos:
	public void addPos (BTPos pos) 
		{
		// Sequence numbers are 1-based and follow insertion order.
		pos._posSeq = _arrPos.size()+1;
		_arrPos.add(pos);
		_permNumPos=_arrPos.size();
		}
    
    public int getNumPos() { return _arrPos.size (); }
    public BTPos getPos (int nIdx)
    	{
    	if (nIdx>=0 && nIdx<getNumPos())
    		return _arrPos.get(nIdx);
    	return null;
    	}
    
    /**
     * Reads getPL, which BTPos sets in calcPL, so calcPL must run on each position first; zero P/L
     * is not a win, and 3 wins of 4 gives 75.0.
     */
    public int calcStats ()
    	{
    	int nNumPos = getNumPos();
    	int nWins = 0;
    	_permEqu=0;
    	for (int nPosIdx=0;nPosIdx<nNumPos;nPosIdx++)
    		{
    		BTPos pos = getPos(nPosIdx);
    		double fPos = pos.getPL();
    		if (fPos>0)
    			nWins++;
    		_permEqu+=fPos;
    		}
    	
    	_permProb=0;
    	if (nNumPos>0)
    		_permProb=100.0*nWins/nNumPos;
    	return nNumPos;
    	}
    
	public void resetPerm ()
		{
		// The count is taken before the clear, so toString and getCSV keep reporting the last
		// run's count.
		_permNumPos=_arrPos.size();
		_arrSetup.clear();
		_setupCurr=null;
		_arrPos.clear();
		_arrInfoBar.clear();
		}
	
	//=============================================================================================================
	// SIGNAL PROCESSING:
	public BTMgr getBTMgr ()	{ return _mgr; }
	public int getSeq ()		{ return _permSeq; }
    
    /**
     * Makes the most recently added setup current again; returns -1 when there are none, else the
     * setup count.
     */
    public int setLastSetup()
    	{
		int nMax = _arrSetup.size();
		if (nMax<1) return -1;
		
		_setupCurr = _arrSetup.get(nMax-1);
		return nMax;
		}
    
    /**
     * _setupCurr must not be null. The current setup is processed first; if it is in a position
     * its opposite is force-exited and unlinked, otherwise the opposite is processed and, if it
     * fills while the current one is still active, the current one is force-exited. The status
     * returned is from the last setup processed.
     */
    public int processSetup(BMBar bar)
    	{
    	// add the current-bar to setup:
        _setupCurr.setBarCurr(bar);

        // process the current setup: (Inc. force-fill orders)
        int nStatus = _setupCurr.processBar (bar);
        
        BTTrdSetup setupOpp = _setupCurr.getOpposite();
        
        if (setupOpp==null)
        	return nStatus;
        
        // If the PrimarySetup is a position-fill, ForceExit any open setups:
        if (_setupCurr.isInPos())
        	{
        	setupOpp.forceExit("Opp Fill: "+_setupCurr);
        	_setupCurr.setOpposite(null);
        	return nStatus;
        	}

        // If not, process the opposite orders:
        setupOpp.setBarCurr(bar);
        nStatus = setupOpp.processBar(bar);
        
        // Clear the Primary Setup orders:
        if (setupOpp.isInPos()==true && _setupCurr.isActive()==true)
        	_setupCurr.forceExit("Opp Fill: "+setupOpp);
        
        return nStatus;
        }


	private BTTrdSetup getSetupFromList(int nIdx)
		{
		if (nIdx<0 || nIdx>=_arrSetup.size())
			return null;
		return _arrSetup.get(nIdx);
		}
    
    
    public int purgeSetup(String strMsg)
    	{
    	int nPurge=0;
    	int nMax = _arrSetup.size();
    	// Only the newest SETUP_MAXBACK+1 setups are scanned: with 15 setups, indices 14 down to
    	// 4. Returns how many were force-exited.
    	int nIdx0 = nMax-1-SETUP_MAXBACK;
    	
    	if (nIdx0<0)
    		nIdx0=0;
    	for (int nIdx=nMax-1;nIdx>=nIdx0;nIdx--)
    		{
        	BTTrdSetup setup = getSetupFromList(nIdx);
    		if (setup!=null && setup.isActive()==true)
    			{
				setup.forceExit(strMsg);
				nPurge++;
    			}
    		}
    	return nPurge;
    	}
    
	/**
	 * Registers like the other overload but skips the block check, does not force-exit the
	 * previous current setup, and accepts a null bar.
	 */
	public void addSetup (BTTrdSetup setup, BMBar bar)
		{
		_arrSetup.add (setup);
		setup._nSetupID = _arrSetup.size();

    	if (_mgr.getTrackMain()!=null)
    		setup.setTickSize(_mgr.getTrackMain().getTickSize());

    	if (bar!=null)
    		setup.setBarNbrCurr(bar._bar._barNbr);
    	_setupCurr = setup;
		}

	public int getNumOpenPos()
		{
		int nMax = getNumPos();
		int nOpen=0;
		for (int nIdx=0;nIdx<nMax;nIdx++)
			{
			BTPos pos = getPos(nIdx);
			if (pos.isOpen()==true)
				nOpen++;
			}
		return nOpen;
		}

	/**
	 * Both scans return the latest match: a backward scan (bFromBegin false) stops at its first
	 * match, a forward scan overwrites posFound. Any cType other than 'C' or 'O' returns null.
	 */
	public BTPos findLastPosOpenClosed (char cType, boolean bFromBegin)
		{
		int nMax = getNumPos();
		
		BTPos posFound = null;
		if (bFromBegin==false)
			{
			if (cType=='C')
				{
				for (int nIdx=nMax-1; nIdx>=0; nIdx--)
					{
					BTPos pos = getPos(nIdx);
					if (pos!=null && pos.isOpen()==false)
						{
						posFound=pos;
						break;
						}
					}
				}
			if (cType=='O')
				{
				for (int nIdx=nMax-1; nIdx>=0; nIdx--)
					{
					BTPos pos = getPos(nIdx);
					if (pos!=null && pos.isOpen()==true)
						{
						posFound=pos;
						break;
						}
					}
				}
			}
		else
			{
			if (cType=='C')
				{
				for (int nIdx=0; nIdx<nMax; nIdx++)
					{
					BTPos pos = getPos(nIdx);
					if (pos!=null && pos.isOpen()==false)
						posFound=pos;
					}
				}
			if (cType=='O')
				{
				for (int nIdx=0; nIdx<nMax; nIdx++)
					{
					BTPos pos = getPos(nIdx);
					if (pos!=null && pos.isOpen()==true)
						posFound=pos;
					}
				}
			}
		return posFound;
		}
	
	}
