package algo;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTTrdSetup;
import pelvino.UtilMisc;

/**
 * Intraday strategy on one main track. It opens a fixed one-lot setup when the last TICK low
 * reaches TICKMin, with the stop and trail set in ticks.
 */
public class NTSS implements BTMgr.BTMgrObserver
   {
   //BT paths
   public static final String DB_HOME = "C:/Database/NTSS/Data";
   public static final String BTDEF_DFLT = "C:/Database/NTSS/BT_ES1.txt";

   //Live definition file
   public static final String LIVE_DEF = "C:/Database/NTSS/LiveDef.txt";
   public static final String TICK_SYM = "TICK-NYSE";
   //Always 1 trade size
   public static final int TRD_SIZE = 1;
   private static final String PAR_NAME_TICKMIN = "TICKMin";
   private static final String PAR_NAME_STOP = "Stop";
   private static final String PAR_NAME_TRAIL = "Trail";
   private static final int TIME_MKT_MIN = 93000;
   private static final int TIME_MKT_MAX = 155900;
   //Value indexes
   private static final int VAL_IDX_TICKL = 1;
   
   private BTMgr _btMgr;
	public double _fTickL;
   private int _parTickMin = -1000;
   private int _parTrail = 10;
   private int _parStop = 10;

   //Called at very start of run
   @Override public int algo_runStart(BTMgr mgr)
      {
      _btMgr = mgr;
      
      _btMgr._strStratPrefix = "NTSS: ";
            
      if (getTrackMain() == null)
         {
         mgr.setResponse("Main Track missing");
         return -1;
         }
      return mgr.getNumPar();
      }
   
	//Called at the start of each bar in date range (all perms)
   //The current perm has been selected.
   //Record indicators/trailing values for the perm.
   //Perform strat input and output based on current state of perm.
   @Override public int algo_nextBar(BMBar bar) 
      {
      //Perform strategy
      String strMsg = "";
      
      //In intrabar mode fill immediately if barVal price breached
      BMBar barIntraBar = _btMgr.getIntraBar();
      if (_btMgr.getIntraBarMode() && barIntraBar != null) //at BTIntra
	      {
	      //Log bar state, update indicators
	      BTPerm perm = _btMgr.getCurrPerm();
	      perm.addBarInfo(getTrackMain().getSym(), barIntraBar, null);
	      
	      //Process bar for this perm: setup will log and fill orders if called for
	      BTTrdSetup setup = _btMgr.getCurrPerm().getSetup();
			if (setup == null)
	         return 0;
	      setup.processBar(barIntraBar);
	 
	      //If trade did fill, signal exit of intra-bar mode 
	      if (_btMgr.getIntraBarMode() && setup.isAllFilled())
	         return BTMgr.IntraBarEnd;
	 
	      return 0;
	      }
         
      //Get perm defined by current set of parameter values for this run 
      BTTrdSetup setup = _btMgr.getCurrPerm().getSetup();
		BTPerm perm = _btMgr.getCurrPerm();

      int nTime = bar._bar._barDate.getHHMMSS();
      // Bars before 09:30:00 return 2 without updating the TICK low.
      if (nTime < TIME_MKT_MIN)
         return 2;
      
		//LIVE: flatten everything before close
		if (nTime >= TIME_MKT_MAX)
			{
			// From 15:59:00 on, every bar force-exits any setup and returns 3.
			if (setup != null)
				setup.forceExit("DayEnd");
			return 3;
			}
		
		//Live monitor mode
      if (_parTickMin == -9001)
         {
         // A TICKMin of -9001 switches to live monitoring and skips the strategy.
         _btMgr.testLiveMgr(bar, 1);
         return 1;
         }
      
      //Update last TICK low
      if (bar.getNumVal() >= VAL_IDX_TICKL + 1)
         {
         // A value of 1E09 is not taken, so the last accepted TICK low is kept. algo_permEnd does
         // not reset this field.
         double fTickL = bar.getVal(VAL_IDX_TICKL);
         if (fTickL != UtilMisc.VAL_UNSET)
            _fTickL = fTickL;
         }
         
      // While a setup is pending or in a position, it is only advanced and no new setup is made.
      if (setup != null && setup.isEntryOrInPos())
         {
        	//Update any possible entry at current bar
        	if (setup != null)
        	   setup.processBar(bar);
         return 0; //already have new trade for this period in entry
         }
      
      //New setup when TICK low is at or below the minimum
      boolean bTickPass = false;
      // 0 means no TICK low has been seen yet. Otherwise the test passes when TickLow <= TICKMin,
      // for example -1050 against -1000.
      if (_fTickL != 0 && !(_fTickL > _parTickMin))
         bTickPass = true;
      if (bTickPass)
         {
         double fPrcE = 0;
         double fTarDist = 0;
         // Stop and trail are whole ticks, so Stop 10 with a tick size of 0.25 gives 2.5.
         double fStopDist = getTrackMain().getTickSize() * _parStop;
         int nSize = TRD_SIZE;
         
         setup = perm.addSetup(TRD_SIZE, bar, strMsg);
         
         if (_btMgr.getDiag())
            setup.addMsg("TickExtreme pass: TickLow=" + _fTickL + " TICKMin=" + _parTickMin);
         
         // The entry order may wait at most one bar.
         int maxEntryAge = 1;
         setup.initEntry(bar, fPrcE, fTarDist, fStopDist, nSize, maxEntryAge, strMsg);
         setup.setTrailOffset(_parTrail * getTrackMain().getTickSize());
			return 0;
			}
		else
			{
			//Avoid logging twice during intrabar
			if (barIntraBar != null)
				return 0;
			if (_btMgr.getDiag())
				{
				//Don't want log cluttered with disqualified perms
				return 0;
				}
			}

      return 0;
      }

   @Override public int algo_permEnd(BTPerm perm)  
      {
      return 0;
      }

   @Override public int algo_runDone()
      {
      return 0;
      }

   @Override public int algo_permStart(BTPerm perm)  
      {
	   //Load all parameters
      if (loadPar(PAR_NAME_TICKMIN) < 0)
         return -2;
      if (loadPar(PAR_NAME_TRAIL) < 0)
         return -2;
      if (loadPar(PAR_NAME_STOP) < 0)
         return -2;
      return 0;
      }

   private int loadPar(String parName)
      {
      BTPar par = null;
      if ((par = _btMgr.findPar(parName)) == null)
         {
         _btMgr.setResponse("Missing " + parName + " Parameter");
         return -1;
         }
      // Parameter names match case-insensitively.
      if (parName.equalsIgnoreCase(PAR_NAME_TICKMIN))
         _parTickMin = par.getCurrValInt();
      if (parName.equalsIgnoreCase(PAR_NAME_TRAIL))
         _parTrail = par.getCurrValInt();
      if (parName.equalsIgnoreCase(PAR_NAME_STOP))
         _parStop = par.getCurrValInt();
      return 0;
      }

   private BMDataTrack getTrackMain()
      {
      return _btMgr.getTrackMain();
      }
   }
