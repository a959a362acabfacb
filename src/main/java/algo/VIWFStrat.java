package algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTPos;
import pelvino.UtilDateTime;
import pelvino.UtilFile;
import pelvino.UtilMisc;
import pelvino.UtilString;

/******************************************************************************
 *  Strategy : VIX futures short strategy
 *  
 *   - always short VIX futures only
 *   - no entries / forced exits if in backwardation
 *   - quarterly management and performance fees are booked as extra positions
 *
 ******************************************************************************/
public class VIWFStrat implements BTMgr.BTMgrObserver {
	public static final String BTDEF_DFLT="/Database/VIWF/VIWF1.txt";
	public static final String VIWF_HOME="/Database/VIWF";
    public static final String VIWF_EXP="/Database/VIWF/Exp.csv";
    public static final String VIWF_DATA="/Database/VIWF/Data.csv";
    public static final String VIWF_VIX_SYM="VIX";
    public static final double VIX_MUL=1000.0;
    public static final int VIX_SPLIT_DATE=20070326;
    
    // parameter names
    private static final String PAR_NAME_ENTRYDAY="EntryDay";
    private static final String PAR_NAME_ENTRYDIST="EntryDays";
    private static final String PAR_NAME_EXITDIST="ExitDays";
    private static final String PAR_NAME_BW_MONTH="BWMonths";
    private static final String PAR_NAME_BW_EXIT="BWExitLevel";
    private static final String PAR_NAME_BW_ENTRY="BWEntryLevel";
    private static final String PAR_NAME_PERDAY="TradesPerDay";

    // strategy parameters
	private int _parEntryDay=1; // weekday to enter on, 0 = daily entry
	private int _parEntryDistance=90;
	private int _parExitDistance=30;
	private int _parBWMonth=2;
	private double _parBWExit=1.0;
	private double _parBWEntry=0.95;
	private int _parTradesPerDay=3;
	
    private int _maxPos=12;
    
    private List<VixExp> _arrExp=new ArrayList<VixExp>();
    private List<String> _arrPosDone=new ArrayList<String>(); // months of exited master positions, re-entered first
    private BTMgr _btMgr;
    private boolean _bMaster=false;
    private BMDataTrack _trackVIXR; // VIX real, used for backwardation factor calculation
    private int _startM=5;
    private double _EquTotal; // total equity added to the initial amount 
    private int _LastQtr; // last quarter exited
    private double _qtrNewPLRaw; // qtrly new P/L
    private double _clientPercent; // client %: 80
    private double _mgrPercent; // quarterly management fee fraction
    
    
	public int algo_runStart(BTMgr mgr)
	{
		_btMgr=mgr;
		_btMgr._strStratPrefix="VIWF: ";
        BMDataTrack track=getTrackMain();  
        if(track==null)
        {
        	mgr.setResponse("Main Track missing");
        	return -1;
        }
        // Master mode trades the M1..M7 constant-maturity tracks. Otherwise individual expiries
        // from Exp.csv are traded.
        _bMaster=track.getSym().equalsIgnoreCase(VIWF_VIX_SYM);

        // we are in single mode
        if(!_bMaster)
        {
        	// load VIX future data files
        	List<String> arrCSV=new ArrayList<String>();
			arrCSV.add("Symbol,Bars,Expiration,Start,Last,");
        	int maxExp=loadExpList();
        	for(int idxExp=0; idxExp<maxExp; idxExp++)
        	{
        		VixExp exp=_arrExp.get(idxExp);
        		exp._expTrack=_btMgr.findTrack(exp._expSym); 
        		int maxBars=0;
        		if(exp._expTrack!=null)
        		{
            		exp._expTrack.setMultiplier(VIX_MUL);        			
        			maxBars=exp._expTrack.getNumBar();
        			arrCSV.add(exp._expSym+","+maxBars+","+exp._expYYYYMMDD+","+exp._expTrack._trackDT0.getYYYYMMDD()+","+exp._expTrack._trackDT1.getYYYYMMDD());
        		}
        		else arrCSV.add(exp._expSym+","+maxBars+","+exp._expYYYYMMDD+",");
        	}
        	UtilFile util=new UtilFile();
        	util.writeListToFile(arrCSV,VIWF_DATA);
        }
        else
        {
        	// load the real version of the VIX
        	_trackVIXR=_btMgr.findTrack("VIXR");
        	if(_trackVIXR==null)
        	{
        		mgr.setResponse("Missing VIXR Track");
        		return -1; // we have a problem
        	}  
        }
        
        // management fees
        _clientPercent=mgr.getCfg().GetIniDouble("Backtest", "ClientPercent", 80.0);
        // For example, 2.0 gives 0.005, which is 500 per quarter on 100000 of equity.
        _mgrPercent=mgr.getCfg().GetIniDouble("Backtest", "MgrPercent", 2.0)/400.0; // yearly % to quarterly fraction

                
		return mgr.getNumPar();
	}

	public int algo_runDone()
	{
		return 0;
	}

    /**
     * An unrecognised name is only checked for existence and changes no field.
     */
    private int loadPar(String parName)
    {
    	BTPar par=null;
        if((par=_btMgr.findPar(parName))==null)
        {
        	_btMgr.setResponse("Missing "+parName+" Parameter");
        	return -1;
        }
        if(parName.equalsIgnoreCase(PAR_NAME_ENTRYDAY)) _parEntryDay=par.getCurrValInt(); 
        if(parName.equalsIgnoreCase(PAR_NAME_ENTRYDIST)) _parEntryDistance=par.getCurrValInt(); 
        if(parName.equalsIgnoreCase(PAR_NAME_EXITDIST)) _parExitDistance=par.getCurrValInt(); 
        if(parName.equalsIgnoreCase(PAR_NAME_BW_MONTH)) _parBWMonth=par.getCurrValInt(); 
        if(parName.equalsIgnoreCase(PAR_NAME_BW_EXIT)) _parBWExit=par.getCurrValDouble(); 
        if(parName.equalsIgnoreCase(PAR_NAME_BW_ENTRY)) _parBWEntry=par.getCurrValDouble(); 
        if(parName.equalsIgnoreCase(PAR_NAME_PERDAY)) _parTradesPerDay=par.getCurrValInt(); 
    	return 0;
    }

	public int algo_permStart(BTPerm perm)
	{
        if(loadPar(PAR_NAME_ENTRYDAY)<0) return -2;
        if(loadPar(PAR_NAME_ENTRYDIST)<0) return -2;
        if(loadPar(PAR_NAME_EXITDIST)<0) return -2;
        if(loadPar(PAR_NAME_BW_MONTH)<0) return -2;
        if(loadPar(PAR_NAME_BW_EXIT)<0) return -2;
        if(loadPar(PAR_NAME_BW_ENTRY)<0) return -2;
        if(loadPar(PAR_NAME_PERDAY)<0) return -2;

        // we want to add weekday to the fields stored
        perm.addInfoHdr("WeekDay");        
        perm._bShowSym=false;
        if(!_bMaster)
        {
        	// With 3 trades per day, this allows up to 90 open positions.
        	if(_parEntryDay <= 0) _maxPos=_parTradesPerDay*30;  // daily entry
        	else _maxPos=12;
        }
        else
        {
        	// in M1 to M7 mode; we keep at most 3 contracts open
        	_maxPos=3;
        }
        // This picks the first month to enter: 90 days gives M3, clamped to M1..M7.
        int startM=_parEntryDistance/30;
        if(startM<1) startM=1;
        if(startM>7) startM=7;
        _startM=startM;
        _EquTotal=0;
        _LastQtr=0;
        _qtrNewPLRaw=0.0;
		return 0;
	}

	public int algo_permEnd(BTPerm perm)
	{
		int maxPos=perm.getNumPos();
		BTPos pos0=perm.getPos(0); // first position
		if(pos0==null)
		{
			_btMgr.addLog("Missing Positions");
			return -1;
		}
		// getPos(0) returning null covers an empty list; otherwise this is the last position.
		BTPos pos1=perm.getPos(maxPos-1); // last position
		if(pos1==null)
		{
			_btMgr.addLog("Missing Positions2");
			return -1;
		}
		List<String> arrCSV=new ArrayList<String>();
		arrCSV.add("Quarter,LastTrade,# Trades,beginning equity,Qtrly management fee,Qtrly P/L Raw,Qtrly Performance fee,Qtrly P/L Net,"
			+ "Ending equity,% change vs previous Qtr,High Water,");
		double fEquity=0.0;
		double fQtrEqu=0.0;
		double fWaterEqu=0.0;
		double fTrdAmt=perm.getBTMgr().getTradeAmount();
		double fBegin=fTrdAmt;
		int qtrCnt=0;
		double qtrNewPLRaw;
		double qtrFee=0.0; // management fee
		// The range runs from the first position's exit quarter to the latest quarter in which
		// a position was entered or exited.
		int qtr0=pos0._posDT1.getQtr();
		int qtr1=pos1._posDT0.getQtr();
		for(int idxPos=0; idxPos<maxPos; idxPos++)
		{
			BTPos pos=perm.getPos(idxPos);
			if(pos.isOpen()==false && pos._posDT1.getQtr()>qtr1) qtr1=pos._posDT1.getQtr();
		}
		// Quarters are coded as year*100+quarter. After 200804 the loop reaches 200805, jumps to
		// 200900, and the increment gives 200901.
		for(int nQtr=qtr0; nQtr<=qtr1; nQtr++)
		{
			int nQtrNbr=nQtr % 100;
			if(nQtrNbr > 4)
			{
				int nYear=nQtr/100;
				nYear++;
				nQtr=nYear*100; // to q1 of the next year
			}
			else
			{
				// calculate all positions for a quarter and show the results
				// we have to find all the exits for this quarter!!
				UtilDateTime dtMax=null;
				qtrCnt=0;
				qtrNewPLRaw=0.0;
				for(int idxPos=0; idxPos<maxPos; idxPos++)
				{
					BTPos pos=perm.getPos(idxPos);
					// Booked "Qtr" fee positions are left out so fees are not counted again as raw
					// P/L.
					if(pos.isOpen()==false && pos._strSym.startsWith("Qtr")==false)
					{
						int qtr=pos._posDT1.getQtr();
						if(qtr==nQtr)
						{
							if(dtMax==null) dtMax=new UtilDateTime(pos._posDT1);
							if(dtMax.compareDT(pos._posDT1) < 0) dtMax=new UtilDateTime(pos._posDT1);
							qtrNewPLRaw += pos.getPL();
							qtrCnt++;
						}
					}						
				}
				String strLastDT="";
				if(dtMax!=null) strLastDT=dtMax.getTxt(3);
				
				// show the quarter in the list
				double qtrNewPLNet=0.0;
				double qtrPerfFee=0.0;
				// The management fee is charged every quarter on beginning equity, even when the
				// quarter lost money.
				qtrFee=_mgrPercent*fBegin;
				if(qtrNewPLRaw > 0)
				{
					// The performance fee applies only to positive raw P/L. With ClientPercent 80
					// and raw 10000, the fee is 2000.
					qtrPerfFee=(100.0-_clientPercent)*qtrNewPLRaw/100.0;
					qtrNewPLNet=qtrNewPLRaw-qtrPerfFee-qtrFee;
				}
				else
				{
					qtrPerfFee=0.0;
					qtrNewPLNet=qtrNewPLRaw-qtrPerfFee-qtrFee;
				}
				double qtrPer=100.0*qtrNewPLNet/fBegin;
				
				double fEquNet=fBegin+qtrNewPLNet;
				if(fEquNet>fWaterEqu) fWaterEqu=fEquNet;
				arrCSV.add(String.format("%d,", nQtr)+strLastDT+
					String.format(",%d,", qtrCnt)+
					String.format("%.2f,", fBegin)+
					String.format("%.2f,", qtrFee)+
					String.format("%.2f,", qtrNewPLRaw)+
					String.format("%.2f,", qtrPerfFee)+
					String.format("%.2f,", qtrNewPLNet)+
					String.format("%.2f,", fEquNet)+
					String.format("%.2f,", qtrPer)+ // % change
					String.format("%.2f,", fWaterEqu)
				);
				// Each quarter starts from the previous quarter's net ending equity.
				fBegin=fEquNet;
			}
		}
		UtilFile util=new UtilFile();
		String strFn=_btMgr.getRunDir()+"Perm"+String.format("%05d", perm.getSeq())+"_Qtr.csv";
		util.writeListToFile(arrCSV, strFn);
		
		return 0;
	}

	public int algo_nextBar(BMBar bar)
	{
        BTPerm perm=_btMgr.getCurrPerm();
        List<Double> arrVal=new ArrayList<Double>();
        int weekDay=bar._bar._barDate.getWeekDay();
        arrVal.add((double)weekDay);
        perm.addBarInfo(getTrackMain().getSym(),bar, arrVal); 
                          
        // test backwardation
        if(bar._bar._barDate.getYYYYMMDD()==20080916) // test case
        {
        	_btMgr.addLog("20080916"); 
        }
        
        // see if backwardation exists
        double fBWFac=0;
        boolean bBWExit=false;
		boolean bBWNoEntry=false;
        if(_bMaster)
        {
        	// With no month pair set, the VIXR close itself is the factor and is compared against
        	// the same entry and exit levels.
        	if(_parBWMonth <=0)
        	{
            	// looking at the real vix data to detect backwardation
            	BMBar barVIXR=_trackVIXR.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
            	if(barVIXR!=null) fBWFac=barVIXR._bar._barClose;
            }
        	else
        	{
        		// backwardation factor from two neighbouring month tracks
        		String strM1="";
        		String strM2="";
        		BMDataTrack trackM1=null;
        		BMDataTrack trackM2=null;
        		switch(_parBWMonth)
    			{
    			// Values above 7 fall through to the M1/M2 pair.
    			default:
    			case 1: strM1="M1";strM2="M2";break;
    			case 2: strM1="M2";strM2="M3";break;
    			case 3: strM1="M3";strM2="M4";break;
    			case 4: strM1="M4";strM2="M5";break;
    			case 5: strM1="M5";strM2="M6";break;
    			case 6: strM1="M6";strM2="M7";break;
    			case 7: strM1="VIX";strM2="M1";break;
    			}
        		trackM1=_btMgr.findTrack(strM1);
        		trackM2=_btMgr.findTrack(strM2);
        		if(trackM1==null)
        		{
                	_btMgr.setResponse("Backwardation1: Missing "+strM1+" Data");
                	return -3;
        		}
        		if(trackM2==null)
        		{
                	_btMgr.setResponse("Backwardation1: Missing "+strM2+" Data");
                	return -3;
        		}
        		
        		// we have it, calculate
            	BMBar barM1=trackM1.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
            	BMBar barM2=trackM2.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
            	if(barM1!=null && barM2!=null)
            	{
            		// A zero M2 close leaves the factor at 0, so no backwardation is flagged.
            		if(barM2._bar._barClose>0) fBWFac=barM1._bar._barClose/barM2._bar._barClose;
            	}
        	}
            // For example, M2 at 21 and M3 at 20 give 1.05, which blocks entries at 0.95 and
            // forces exits at 1.0.
            if(fBWFac >= _parBWEntry) bBWNoEntry=true;
            if(fBWFac >= _parBWExit) bBWExit=true;
            if(_btMgr.isSingle() && bBWExit)
        		_btMgr.addLog("Backwardation: Date="+bar._bar._barDate.getTxt(3)+String.format(" %.3f",fBWFac));
        }
        else 
        {
        	if(_parBWMonth>0)
        	{
            	// non-master method: compare the current close with the contract _parBWMonth months ahead
            	VixExp expCurr=findVix(bar._bar._barDate);
            	UtilDateTime dtBW=new UtilDateTime(bar._bar._barDate);
            	dtBW.shiftMonth(_parBWMonth); 
            	VixExp expNext=findVix(dtBW);

            	if(expCurr!=null && expCurr._expTrack!=null && expNext!=null && expNext._expTrack!=null)
            	{
                	BMBar barCurr=expCurr._expTrack.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
                	BMBar barNext=expNext._expTrack.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
                	if(barCurr!=null && barNext!=null)
                	{
                		fBWFac=barCurr._bar._barClose/barNext._bar._barClose;
                		if(fBWFac >= _parBWEntry) bBWNoEntry=true;
                		if(fBWFac >= _parBWExit) bBWExit=true;
                		if(_btMgr.isSingle() && (bBWExit || bBWNoEntry))
                			_btMgr.addLog("Backwardation: Date="+barNext._bar._barDate.getTxt(3)+
                				" Curr="+String.format("%6.2f",barCurr._bar._barClose)+"("+expCurr._expTrack.getSym()+")"+
                				" Next="+String.format("%6.2f",barNext._bar._barClose)+"("+expNext._expTrack.getSym()+")"+
                				" Factor="+String.format("%.3f",fBWFac));
                	}
            	}
        	}
        }
        	
        // lets compute the standard strategy
        // what positions can be opened
        int openPos=perm.getNumOpenPos();
        if(openPos < _maxPos)  
        {
    		boolean bBlockNewEntry=false;
    		// In master mode entries are blocked only once at least 3 exited months are waiting.
    		// _arrPosDone is filled only in master mode.
    		if((_arrPosDone.size()>=3 || !_bMaster) && bBWNoEntry) 
    		{
    			bBlockNewEntry=true;
    			if(_btMgr.isSingle()) _btMgr.addLog("Backwardation: Entry Block: "+bar._bar._barDate.getYYYYMMDD()+" BW="+String.format("%.4f",fBWFac)); 
    		}
        	if(_bMaster)
        	{
        		// if in M1 to M7 mode, we have to see what months to enter
        		// todays entry first month is 
    			int startM=_startM;
        		for(int idxDay=0; idxDay<_parTradesPerDay; idxDay++) // _parTradesPerDay contracts max per day 
        			if(openPos < _maxPos && !bBlockNewEntry && !bBWExit)
        			{
        				// startM advances on every entry, even when the generated name is replaced
        				// by a waiting re-entry month from _arrPosDone.
        				String strSymM="M"+(startM++);
        				if(_arrPosDone.size()>0)
        				{
        					strSymM=_arrPosDone.get(0); 
        					_arrPosDone.remove(strSymM);
        				}
        				BMDataTrack trackM=_btMgr.findTrack(strSymM);
        				if(trackM!=null)
        				{
        					trackM.setMultiplier(VIX_MUL);
        					BMBar barTrd=trackM.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
                			if(barTrd!=null)
                			{
                				startPos(barTrd,trackM,_btMgr);
                				openPos++;
                			}
        				}
        			}
        	}
        	else
        	{
        		// single expiry entry -- gets harder!
        		// we need a local datetime to get the vix months
        		UtilDateTime dtVix=new UtilDateTime(bar._bar._barDate);
        		// Entry targets the contract whose range contains the date _parEntryDistance days
        		// ahead.
        		dtVix.shiftDate(_parEntryDistance); 
			
        		VixExp exp=findVix(dtVix);
        		// Without a contract for the target date no entry is made; the exit checks still run.
        		if(exp==null || exp._expTrack==null)
        		{
        			// no entry on this bar
        		}
        		else if(_parEntryDay==0)
        		{
        			// daily entry of one position per contract month, _parTradesPerDay months
        			for(int idxDay=0; idxDay<_parTradesPerDay; idxDay++)
        				if(openPos < _maxPos && !bBlockNewEntry)
        				{
        					if(exp!=null && exp._expTrack!=null)
        					{
        						BMBar barTrd=exp._expTrack.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
        						if(barTrd!=null)
        						{
        							startPos(barTrd,exp,_btMgr);
        							openPos++;
        						}
        						// Each further daily entry goes one contract month further out.
        						dtVix.shiftMonth(1); // shift 1 month up
        						exp=findVix(dtVix); // on to the next contract month           				
        					}
        				}
        		}
        		else
        		{
        			// weekly entry check only
        			if(weekDay==_parEntryDay && !bBlockNewEntry)
        			{
        				BMBar barTrd=exp._expTrack.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
        				if(barTrd!=null) // missing data skips the entry
        					startPos(barTrd,exp,_btMgr);
        			}
        		}
        	}
         }
        
        
        // see if any positions close
        int maxPos=perm.getNumPos();
        // maxPos is taken before the loop, so fee positions appended by addPos during this pass
        // are not visited.
        for(int idxPos=maxPos-1; idxPos>=0; idxPos--)
        {
        	BTPos pos=perm.getPos(idxPos);
        	// look for all open position
        	if(pos.isOpen()==true)
        	{
        		boolean bPosExit=false;
        		int agePos=(int)pos._posDT0.getDiffDays(bar._bar._barDate);
        		int entryM=UtilMisc.getIntAlways(pos._strSym.substring(1));

        		if(_bMaster)
        		{
        			// alternate look at each month
        			int nDistance=_parExitDistance;
            		entryM=UtilMisc.getIntAlways(pos._strSym.substring(1));
        			// Later months get 30 more days per month beyond _startM. For example, with
        			// exit 30 and _startM 3, an M5 position exits after 30+60=90 days.
        			if(entryM > _startM) nDistance+=30*(entryM-_startM); // 1 entry=1 date shift 
        			if(agePos>=nDistance)
        			{
        				bPosExit=true;
                    	pos._posAge=agePos;
        			}
        		}
        		else
        		{
                	if(_parExitDistance>0)
                	{
                    	// close all positions _parExitDistance days before expiry of specific month
                    	int nExpDate=pos.getVal(0).getInteger();
                    	// This is the number of days from today to the contract expiry stored at
                    	// entry. The position exits once fewer than _parExitDistance days remain.
                    	int ageExp=(int)bar._bar._barDate.getDiffDays(nExpDate);
                    	if(ageExp<_parExitDistance)
                    	{
                    		bPosExit=true;
                        	pos._posAge=ageExp;
                    	}
                	}
                	else
                	{
                    	// we do not have a valid exit date, so we are going to check the age of the position
                    	agePos=(int)pos._posDT0.getDiffDays(bar._bar._barDate);
                    	// Here _parExitDistance is zero or negative, so its negation is the
                    	// holding period. For example, -20 exits after 20 days.
                    	if(agePos>=-_parExitDistance)
                    	{
                    		bPosExit=true;
                        	pos._posAge=agePos;
                    	}
                	}
        		}
        		if(bBWExit) bPosExit=true;
        		
                // we will shift up the close to the contract the position has rolled into
        		if(bPosExit)
        		{
        			// close the position at todays bar close
        			pos ._posDT1=new UtilDateTime(bar._bar._barDate); 
        			// This is the fallback when no exit bar is found: the P/L is then only the
        			// commission.
        			pos._priceExit=pos._priceEntry; // if not found
        			double fComm=_btMgr.getComm();
        			// Backwardation exits pay an extra 0.10 point of commission.
        			if(bBWExit) fComm+=0.10; // 1/10 of a point
        			String strSymEntry="";
        			
        			// find current trade and close it     
        			if(_bMaster)
        			{        				
        				BMDataTrack trackM=_btMgr.findTrack(pos._strSym);   
        				// Take the month for re-entry before _strSym is rewritten to the "M5/M3"
        				// form below. The rewritten name would no longer be a track symbol.
        				strSymEntry=pos._strSym; // month is remembered for re-entry
        				// shift up months
        				int nOff=agePos/30; // next contract level
        				String strSymExit="M"+(entryM-nOff);
        				trackM=_btMgr.findTrack(strSymExit);
        				if(trackM!=null)
        				{
        					BMBar barTrd=trackM.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
        					if(barTrd!=null)
        					{
        						pos._priceExit=barTrd._bar._barClose;
        						pos._strSym=pos._strSym+"/"+trackM.getSym();
        					}
        				}        				
        			}
        			else
        			{
        				VixExp exp=findVix(pos._strSym);
        				if(exp!=null && exp._expTrack!=null)
        				{
        					// if we cannot find a bar, we are outside of the contract month: we get the last bar
        					BMBar barTrd=exp._expTrack.findBar(bar._bar._barDate.getYYYYMMDD(), 0);
        					if(barTrd!=null) pos._priceExit=barTrd._bar._barClose;
        					else 
        					{
        						barTrd=exp._expTrack.getLastBar(0);
        						pos._priceExit=barTrd._bar._barClose;
        						// When the contract has no bar for today, its last bar sets the
        						// exit price and 0.20 point is added.
        						fComm=_btMgr.getComm()+0.20; // 1/5 of a point
        					}        					
        				}
        			}
        			pos.calcPL(VIX_MUL, fComm);
        			
        			int nQtr=pos._posDT1.getQtr();
        			// The previous quarter's fees are booked only when the first exit of a later
        			// quarter arrives. The fees of the last quarter in a run are never booked
        			// here.
        			if(nQtr != _LastQtr)
        			{
        				_btMgr.addLog("Exited: Qtr="+nQtr+"/"+_LastQtr+" Pos="+pos);
        				if(_LastQtr > 0)
        				{
        					// book the fees of the previous quarter as a position
        	        		double qtrPerfFee=0.0; // performance fee
        					// This is the equity at the start of _LastQtr. _EquTotal already holds
        					// that quarter's closed P/L, so subtracting _qtrNewPLRaw removes it
        					// again. The current position's P/L is only added further down.
        					double fBegin=_btMgr.getTradeAmount()+_EquTotal-_qtrNewPLRaw;   
   					
        	        		double qtrFee=_mgrPercent*fBegin;
        	        		if(_qtrNewPLRaw > 0) 
        	        			qtrPerfFee=(100.0-_clientPercent)*_qtrNewPLRaw/100.0;
        	        		else qtrPerfFee=0.0;
        	        		double fPLNet=-qtrPerfFee-qtrFee;
        	        		BTPos posQtr=new BTPos();
        	        		posQtr._posDT0=new UtilDateTime(UtilDateTime.getQtrDate(_LastQtr),0); 
        	        		posQtr._posDT1=new UtilDateTime(UtilDateTime.getQtrDate(_LastQtr),0); 
        	        		// The fee booking is a long position of volume 1 at multiplier 1 whose
        	        		// exit minus entry equals fPLNet. For example, fees of 500 give entry
        	        		// 501 and exit 1. The +1 keeps both prices positive.
        	        		posQtr._priceEntry=-fPLNet+1.0; // price
        	        		posQtr._priceExit=1.0; // price
        	        		posQtr._posVol=1;
        	        		posQtr._strSym="Qtr"+String.format("%d",_LastQtr);
        	        		posQtr.addPosVal(_LastQtr);
          	        		posQtr.calcPL(1.0, 0);
        	        		_btMgr.getCurrPerm().addPos(posQtr);
        	        		_qtrNewPLRaw=0.0;
        	        		_EquTotal+=fPLNet; // deposit the net loss/profit into the new quarter
        				}
        				_LastQtr=nQtr;
        			}
        			// Closed P/L feeds _EquTotal, which sizes later entries in startPos.
        			_EquTotal+=pos.getPL();
        			_qtrNewPLRaw+=pos.getPL(); // total quarterly new pl
        			
        			if(strSymEntry.length()>0)
        				_arrPosDone.add(strSymEntry);
        		}
        	}
        }
        
        return 0;
	}
	
	private BTPos startPos(BMBar bar, VixExp exp, BTMgr btMgr) // start
	{
		BMDataTrack track=exp._expTrack;
		BTPos pos=new BTPos();
		pos._posDT0=new UtilDateTime(bar._bar._barDate); 
		pos._priceEntry=bar._bar._barClose; // entry price
        double fEqu=btMgr.getTradeAmount()+_EquTotal;
        // Sizing example: 1000000 equity with 12 positions is 83333 each. At price 20 and
        // multiplier 1000 that gives 4.17, truncated to a short of 4. Small equity truncates to
        // volume 0.
        double fCap=fEqu/_maxPos; // capital per position
        fCap/=pos._priceEntry; // per index point
        fCap/=track.getMultiplier(); // $1000 if VIX
		pos._posVol=-(int)fCap; // negative volume = short
		pos._strSym=track.getSym();
		// The expiry stored here is read back through getVal(0) for the days-to-expiry exit.
		pos.addPosVal(exp._expYYYYMMDD);
		btMgr.getCurrPerm().addPos(pos);
		return pos;
	}

	private BTPos startPos(BMBar bar, BMDataTrack track, BTMgr btMgr) // start
	{
		BTPos pos=new BTPos();
		pos._posDT0=new UtilDateTime(bar._bar._barDate); 
		pos._priceEntry=bar._bar._barClose; // entry price
        double fEqu=btMgr.getTradeAmount()+_EquTotal;
        double fCap=fEqu/_maxPos; // capital per position
        fCap/=pos._priceEntry; // per index point
        fCap/=track.getMultiplier(); // $1000 if VIX
		pos._posVol=-(int)fCap; // negative volume = short
		pos._strSym=track.getSym();
		// In master mode the entry date is stored, since the tracks have no fixed expiry.
		pos.addPosVal(bar._bar._barDate.getYYYYMMDD());
		btMgr.getCurrPerm().addPos(pos);
		return pos;
	}

	/**
	 * This returns the first listed contract whose range holds the date, so the Exp.csv order
	 * decides overlaps.
	 */
	private VixExp findVix(UtilDateTime dtVix)
	{
    	int maxExp=_arrExp.size();
    	for(int idxExp=0; idxExp<maxExp; idxExp++)
    	{
    		VixExp exp=_arrExp.get(idxExp); 
    		if(exp.inRange(dtVix.getYYYYMMDD()))
    			return exp;
    	}
    	return null;
	}

	/**
	 * Symbols are matched ignoring case.
	 */
	private VixExp findVix(String strSym)
	{
    	int maxExp=_arrExp.size();
    	for(int idxExp=0; idxExp<maxExp; idxExp++)
    	{
    		VixExp exp=_arrExp.get(idxExp); 
    		if(exp._expSym.equalsIgnoreCase(strSym))
    			return exp;
    	}
    	return null;
	}
	
	private BMDataTrack getTrackMain()
	{		
		return _btMgr.getTrackMain();
	}
	
    public class ExpSort implements Comparator<BMDataTrack>
    {
        /**
         * Tracks are ordered by last bar date, with ties broken by symbol.
         */
        public int compare(BMDataTrack e1, BMDataTrack e2)
        {
        	int ret=e1._trackDT1.compareDT(e2._trackDT1);
        	if(ret!=0) return ret;
        	ret=e1.getSym().compareTo(e2.getSym());
        	return ret;
        }
    } 
	
	public int loadExpList()
	{
		_arrExp.clear();
		
		// now open up the file
		UtilFile util=new UtilFile();
		int max=util.cacheTextFile(VIWF_EXP);
		for(int idx=0; idx<max; idx++)
		{
			String strNext=util.getFileLine(idx);
			List<String> arrCSV=new ArrayList<String>();
			// Lines with fewer than two fields, or an invalid expiration, are skipped, which also
			// drops a header line.
			if(UtilString.LoadCSVFields(strNext, arrCSV)>=2)
			{
				UtilDateTime dateExp=new UtilDateTime();
				dateExp.setDate(arrCSV.get(1)); // expiration
				if(dateExp.isValid()==true)
				{
					// symbol,expiration[,first trade date]
					VixExp exp=new VixExp(arrCSV.get(0));
					exp.setExpDate(dateExp.getYYYYMMDD());
					if(arrCSV.size()>2 && arrCSV.get(2).length()>0)
					{
						dateExp.setDate(arrCSV.get(2)); // first trade date
						// A contract becomes eligible the day after its first trade date.
						dateExp.shiftDate(1);
						exp._startYYYYMMDD=dateExp.getYYYYMMDD();
					}
					_arrExp.add(exp);
				}
			}
		}
		_btMgr.addLog("Loaded "+_arrExp.size()+" VIX Futures from "+VIWF_EXP);
		return _arrExp.size();
	}
	
	private void sortTracks()
	{
        Collections.sort(_btMgr.getTrackList(), new ExpSort());
        
        // just show the tracks for now
        int maxExtra=_btMgr.getNumTrack();
        for(int idxLoad=0; idxLoad<maxExtra; idxLoad++)
        {
    		BMDataTrack track=_btMgr.getTrack(idxLoad);
    		if(track.getSym().startsWith("VX"))
    			_btMgr.addLog("VIX Sym="+track.getSym()+" Exp="+track._trackDT1.getYYYYMMDD()+" Bars="+track.getNumBar());
        }
	}
}
