/*
 * Runs a vote-based intraday trading strategy that a backtest manager drives through observer
 * callbacks. algo_runStart binds the manager and checks that the main track exists. algo_permStart
 * then loads parameters, rebuilds twelve indicators on that track, clears the vote arrays and
 * counts the enabled indicators in each of four families: BTO, BTC, STO and STC. For each family,
 * algo_nextBar gives every enabled indicator a slot holding +1, -1 or 0, stamped with the bar
 * number that set it, and clears the slot after a set number of bars. The slots are summed, and
 * full agreement either opens a setup with direction 1 (BTO) or -1 (STO), or force-exits a setup
 * whose original direction is negative (BTC) or positive (STC). Every full bar's 52 slot and sum
 * values are logged against a matching header.
 */
package algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.BTMgr;
import pelvino.BTPar;
import pelvino.BTPerm;
import pelvino.BTTrdSetup;
import pelvino.UtilMisc;

/**
 * State carries from one callback to the next: _btMgr is set in algo_runStart, the indicator
 * handles and _max counts are set in algo_permStart, and the vote and stamp arrays build up across
 * bars within a perm. algo_runStart must come first, because every other method reaches the track
 * and the current perm through _btMgr.
 */
public class PKStrat implements BTMgr.BTMgrObserver {
    
    public static final String DB_HOME = "C:/Database/PK/Data";
    public static final String BTDEF_DFLT = "C:/Database/PK/New_Goog5.txt";
    public static final int TRD_SIZE = 1;
    
    /**
     * The four groups of names below are looked up by loadPar. In each group the _Alive name sets
     * the vote lifetime in bars. Each indicator name is an enable flag: any value above zero turns
     * that indicator's vote on for that group only, so one indicator can vote for BTO but not STO.
     */
    private static final String PAR_NAME_BTO_Alive = "BTO_Alive";                                  // Generic
    
    private static final String PAR_NAME_BTO_CCI = "BTO_CCI";								
    private static final String PAR_NAME_BTO_DEMA1 = "BTO_DEMA1";								
    private static final String PAR_NAME_BTO_DEMA2 = "BTO_DEMA2";								
    private static final String PAR_NAME_BTO_DEMA3 = "BTO_DEMA3";								
    private static final String PAR_NAME_BTO_EMA1 = "BTO_EMA1";								
    private static final String PAR_NAME_BTO_EMA2 = "BTO_EMA2";								
    private static final String PAR_NAME_BTO_EMA3 = "BTO_EMA3";								
    private static final String PAR_NAME_BTO_MACD = "BTO_MACD";								
    private static final String PAR_NAME_BTO_REGR = "BTO_REGR";								
    private static final String PAR_NAME_BTO_RSI = "BTO_RSI";								
    private static final String PAR_NAME_BTO_STOCH = "BTO_STOCH";								
    private static final String PAR_NAME_BTO_WILL = "BTO_WILLIAMS";	
    
    private static final String PAR_NAME_STO_Alive = "STO_Alive";                                  // Generic
    
    private static final String PAR_NAME_STO_CCI = "STO_CCI";								
    private static final String PAR_NAME_STO_DEMA1 = "STO_DEMA1";								
    private static final String PAR_NAME_STO_DEMA2 = "STO_DEMA2";								
    private static final String PAR_NAME_STO_DEMA3 = "STO_DEMA3";								
    private static final String PAR_NAME_STO_EMA1 = "STO_EMA1";								
    private static final String PAR_NAME_STO_EMA2 = "STO_EMA2";								
    private static final String PAR_NAME_STO_EMA3 = "STO_EMA3";								
    private static final String PAR_NAME_STO_MACD = "STO_MACD";								
    private static final String PAR_NAME_STO_REGR = "STO_REGR";								
    private static final String PAR_NAME_STO_RSI = "STO_RSI";								
    private static final String PAR_NAME_STO_STOCH = "STO_STOCH";								
    private static final String PAR_NAME_STO_WILL = "STO_WILLIAMS";							
    
    private static final String PAR_NAME_BTC_Alive = "BTC_Alive";                                  // Generic
    
    private static final String PAR_NAME_BTC_CCI = "BTC_CCI";								
    private static final String PAR_NAME_BTC_DEMA1 = "BTC_DEMA1";								
    private static final String PAR_NAME_BTC_DEMA2 = "BTC_DEMA2";								
    private static final String PAR_NAME_BTC_DEMA3 = "BTC_DEMA3";								
    private static final String PAR_NAME_BTC_EMA1 = "BTC_EMA1";								
    private static final String PAR_NAME_BTC_EMA2 = "BTC_EMA2";								
    private static final String PAR_NAME_BTC_EMA3 = "BTC_EMA3";								
    private static final String PAR_NAME_BTC_MACD = "BTC_MACD";								
    private static final String PAR_NAME_BTC_REGR = "BTC_REGR";								
    private static final String PAR_NAME_BTC_RSI = "BTC_RSI";								
    private static final String PAR_NAME_BTC_STOCH = "BTC_STOCH";								
    private static final String PAR_NAME_BTC_WILL = "BTC_WILLIAMS";	
    
    private static final String PAR_NAME_STC_Alive = "STC_Alive";                                  // Generic
    
    private static final String PAR_NAME_STC_CCI = "STC_CCI";								
    private static final String PAR_NAME_STC_DEMA1 = "STC_DEMA1";								
    private static final String PAR_NAME_STC_DEMA2 = "STC_DEMA2";								
    private static final String PAR_NAME_STC_DEMA3 = "STC_DEMA3";								
    private static final String PAR_NAME_STC_EMA1 = "STC_EMA1";								
    private static final String PAR_NAME_STC_EMA2 = "STC_EMA2";								
    private static final String PAR_NAME_STC_EMA3 = "STC_EMA3";								
    private static final String PAR_NAME_STC_MACD = "STC_MACD";								
    private static final String PAR_NAME_STC_REGR = "STC_REGR";								
    private static final String PAR_NAME_STC_RSI = "STC_RSI";								
    private static final String PAR_NAME_STC_STOCH = "STC_STOCH";								
    private static final String PAR_NAME_STC_WILL = "STC_WILLIAMS";	
    
    /**
     * These indicator settings are shared by all four groups. algo_permStart passes their values
     * to addInd and initInd when it builds the indicators, so a change only takes effect at the
     * next perm start.
     */
    private static final String PAR_NAME_CCILength = "CCILength";                               // CCI
    private static final String PAR_NAME_DEMALength1 = "DEMALength1";                           // DEMACross
    private static final String PAR_NAME_DEMALength2 = "DEMALength2";                           // DEMACross
    private static final String PAR_NAME_DEMA2Length1 = "DEMA2Length1";                         // DEMA2Cross
    private static final String PAR_NAME_DEMA2Length2 = "DEMA2Length2";                         // DEMA2Cross
    private static final String PAR_NAME_DEMA3Length1 = "DEMA3Length1";                         // DEMA3Cross
    private static final String PAR_NAME_DEMA3Length2 = "DEMA3Length2";                         // DEMA3Cross
    private static final String PAR_NAME_EMALength1 = "EMALength1";                             // EMACross
    private static final String PAR_NAME_EMALength2 = "EMALength2";                             // EMACross
    private static final String PAR_NAME_EMA2Length1 = "EMA2Length1";                           // EMA2Cross
    private static final String PAR_NAME_EMA2Length2 = "EMA2Length2";                           // EMA2Cross
    private static final String PAR_NAME_EMA3Length1 = "EMA3Length1";                           // EMA3Cross
    private static final String PAR_NAME_EMA3Length2 = "EMA3Length2";                           // EMA3Cross
    private static final String PAR_NAME_MACDLengthFast = "MACDLengthFast";                     // MACD
    private static final String PAR_NAME_MACDLengthSlow = "MACDLengthSlow";                     // MACD
    private static final String PAR_NAME_MACDLength = "MACDLength";                             // MACD
    private static final String PAR_NAME_REGRLength = "REGRLength";                             // Regression
    private static final String PAR_NAME_REGRType = "REGRType";			                        // Regression
    private static final String PAR_NAME_RSILENGTH = "RSILength";                               // RSI
    private static final String PAR_NAME_STOCH_LENGTHK = "STOCHLengthK";                        // STOCH(FAST)
    private static final String PAR_NAME_STOCH_LENGTHD = "STOCHLengthD";                        // STOCH(FAST)
    private static final String PAR_NAME_WILL_LENGTH = "WILLLength";                            // Williams
    private static final String PAR_NAME_WILL_OB = "WILLOverBought";	                        // Williams
    private static final String PAR_NAME_WILL_OS = "WILLOverSold";			                    // Williams
    
    /**
     * CCILevel and the RSI bounds are handed to the indicators themselves. The Exit variants are
     * read only by calcBTC and calcSTC for their crossing tests. ExitCCILevel also switches on the
     * live alternating-entry mode in algo_nextBar once it is 200 or more.
     */
    private static final String PAR_NAME_CCILevel = "CCILevel";                                 // +CCIExitParams
    private static final String PAR_NAME_RSI_OB = "RSIOverBought";                              // +RSIExitParams
    private static final String PAR_NAME_RSI_OS = "RSIOverSold";                                // +RSIExitParams
    private static final String PAR_NAME_EXIT_CCILevel = "ExitCCILevel";                                 
    private static final String PAR_NAME_EXIT_RSI_OB = "ExitRSIOverBought";                              
    private static final String PAR_NAME_EXIT_RSI_OS = "ExitRSIOverSold";                                
    
    
    /**
     * These are slot numbers in every vote and stamp array. Their order is not the column order
     * used for arrVal and the header, which runs CCI, DEMA1, DEMA2, DEMA3, EMA1 and so on. Always
     * index by these constants, never by column position.
     */
    private static final int IND_IDX_CCI = 0;
    private static final int IND_IDX_DEMA1 = 1;
    private static final int IND_IDX_EMA1 = 2;
    private static final int IND_IDX_MACD = 3;
    private static final int IND_IDX_REGR = 4;
    private static final int IND_IDX_RSI = 5;
    private static final int IND_IDX_STOCH = 6;
    private static final int IND_IDX_WILL = 7;
    private static final int IND_IDX_DEMA2 = 8;
    private static final int IND_IDX_EMA2 = 9;
    private static final int IND_IDX_DEMA3 = 10;
    private static final int IND_IDX_EMA3 = 11;
    
    /**
     * This is the length of each vote and stamp array. The sum loops in algo_nextBar run over all
     * of these slots, so a new indicator needs a new constant below this count and an added column
     * in both arrVal and the header.
     */
    private static final int MAX_SIGNAL = 12;

    /**
     * Bound in algo_runStart. getTrackMain and every callback dereference it, so nothing here
     * works before that call.
     */
    private BTMgr _btMgr;
    /**
     * BTO settings. _parBTO_Alive is how many bars a vote lives past its stamp before calcBTO
     * clears it. Each other field enables its indicator when it is above zero. These defaults hold
     * until loadPar finds the matching parameter.
     */
    private int _parBTO_Alive = 3;  
    private int _parBTO_CCI = 0;  
    private int _parBTO_DEMA1 = 0;  
    private int _parBTO_DEMA2 = 0;  
    private int _parBTO_DEMA3 = 0;  
    private int _parBTO_EMA1 = 0;  
    private int _parBTO_EMA2 = 0;  
    private int _parBTO_EMA3 = 0;  
    private int _parBTO_MACD = 0;  
    private int _parBTO_REGR = 0;                                 
    private int _parBTO_RSI = 0;                                 
    private int _parBTO_STOCH = 0;
    private int _parBTO_WILL = 0;
    /**
     * Number of enabled BTO indicators, recounted at the end of algo_permStart. Each vote is at
     * most +1, so the BTO sum reaches this count only when every enabled slot holds +1. A count of
     * zero turns BTO entries off, through the _maxBTO > 0 guards.
     */
    private int _maxBTO = 0;
    
    
    /**
     * BTC settings, laid out like the BTO group. calcBTC fills these slots and ages them with
     * _parBTC_Alive.
     */
    private int _parBTC_Alive = 3;                                                 
    private int _parBTC_CCI = 0;  
    private int _parBTC_DEMA1 = 0;  
    private int _parBTC_DEMA2 = 0;  
    private int _parBTC_DEMA3 = 0;  
    private int _parBTC_EMA1 = 0;  
    private int _parBTC_EMA2 = 0;  
    private int _parBTC_EMA3 = 0;  
    private int _parBTC_MACD = 0;  
    private int _parBTC_REGR = 0;                                 
    private int _parBTC_RSI = 0;                               
    private int _parBTC_STOCH = 0;
    private int _parBTC_WILL = 0;  
    /**
     * Number of enabled BTC indicators. An in-position setup whose original direction is negative
     * is force-exited once the BTC sum reaches this count.
     */
    private int _maxBTC = 0;
    
    /**
     * STO settings, laid out like the BTO group. calcSTO fills these slots and ages them with
     * _parSTO_Alive.
     */
    private int _parSTO_Alive = 3; 
    private int _parSTO_CCI = 0;  
    private int _parSTO_DEMA1 = 0;  
    private int _parSTO_DEMA2 = 0;  
    private int _parSTO_DEMA3 = 0;  
    private int _parSTO_EMA1 = 0;  
    private int _parSTO_EMA2 = 0;  
    private int _parSTO_EMA3 = 0;  
    private int _parSTO_MACD = 0;  
    private int _parSTO_REGR = 0;                                 
    private int _parSTO_RSI = 0;                                 
    private int _parSTO_STOCH = 0;
    private int _parSTO_WILL = 0;  
    /**
     * Number of enabled STO indicators. An STO entry needs the sum at or below minus this count,
     * which means every enabled slot holds -1.
     */
    private int _maxSTO = 0;
    
    /**
     * STC settings, laid out like the BTO group. calcSTC fills these slots and ages them with
     * _parSTC_Alive.
     */
    private int _parSTC_Alive = 3; 
    private int _parSTC_CCI = 0;  
    private int _parSTC_DEMA1 = 0;  
    private int _parSTC_DEMA2 = 0;  
    private int _parSTC_DEMA3 = 0;  
    private int _parSTC_EMA1 = 0;  
    private int _parSTC_EMA2 = 0;  
    private int _parSTC_EMA3 = 0;  
    private int _parSTC_MACD = 0;  
    private int _parSTC_REGR = 0;                                 
    private int _parSTC_RSI = 0;                                 
    private int _parSTC_STOCH = 0;
    private int _parSTC_WILL = 0;  
    /**
     * Number of enabled STC indicators. An in-position setup whose original direction is positive
     * is force-exited once the STC sum falls to minus this count.
     */
    private int _maxSTC = 0;
    
    
    /**
     * loadPar overwrites these indicator settings. Lengths and types are stored as ints and cast
     * to double when they go into the parameter lists for addInd and initInd.
     */
    private int _parCCILength = 14;                                                 // CCI
    private double _parCCILevel = 100;                                               // CCI
    private int _parDEMA1Length1 = 50;                                             // DEMA
    private int _parDEMA1Length2 = 100;                                            // DEMA
    private int _parDEMA2Length1 = 50;                                             // DEMA2
    private int _parDEMA2Length2 = 100;                                            // DEMA2
    private int _parDEMA3Length1 = 50;                                             // DEMA3
    private int _parDEMA3Length2 = 100;                                            // DEMA3
    
    private int _parEMA1Length1 = 10;                                                // EMA
    private int _parEMA1Length2 = 20;                                                // EMA
    private int _parEMA2Length1 = 10;                                                // EMA2
    private int _parEMA2Length2 = 20;                                                // EMA2
    private int _parEMA3Length1 = 10;                                                // EMA3
    private int _parEMA3Length2 = 20;                                                // EMA3
    private int _parMACDLengthFast = 12;                                             // MACD
    private int _parMACDLengthSlow = 24;                                             // MACD
    private int _parMACDLength = 3;                                                  // MACD
    private int _parRegrLength = 21;                                                 // Regression
    private int _parRegrType = 1;                                                    // Regression
    private int _parRsiLength = 14;                                                  // RSI
    private double _parRsiOb = 70;                                                   // RSI
    private double _parRsiOs = 30;                                                   // RSI
    private int _parStochLengthK = 14;                                               // STOCH
    private int _parStochLengthD = 3;                                                // STOCH
    private int _parWillLength = 10;                                                 // Williams
    private double _parWillOb = -20;                                                 // Williams
    private double _parWillOs = -80;                                                 // Williams
    
    /**
     * These are the exit thresholds for the CCI and RSI crossing tests in calcBTC and calcSTC.
     * With the exit CCI level at 100, a previous CCI of 120 and a current CCI of 90 count as a
     * downward cross.
     */
    private double _parExitCCILevel = 100;                                              // CCI
    private double _parExitRsiOb = 70;                                                // RSI
    private double _parExitRsiOs = 30;                                                // RSI
    
    /**
     * addInd returns these handles in algo_permStart. The calc methods compare against _indMACD by
     * reference to decide whether to write a MACD log line.
     */
    private BMInd _indCCI;
    private BMInd _indDEMA1;                                                         
    private BMInd _indDEMA2;                                                          
    private BMInd _indDEMA3;                                                         
    private BMInd _indEMA1;                                                         
    private BMInd _indEMA2;                                                          
    private BMInd _indEMA3;                                                          
    private BMInd _indMACD;                                                          
    private BMInd _indREGR;                                                          
    private BMInd _indRSI;                                                           
    private BMInd _indSTOCH;                                                         
    private BMInd _indWILL;
      
    /**
     * Each slot holds a vote of +1, -1 or 0. Slots persist across bars, so votes set on different
     * bars can add up together while each is still within its lifetime.
     */
    private int[] _arrBTO = new int[MAX_SIGNAL];
    private int[] _arrBTC = new int[MAX_SIGNAL];
    private int[] _arrSTO = new int[MAX_SIGNAL];
    private int[] _arrSTC = new int[MAX_SIGNAL];
    
    /**
     * Each entry is the bar number on which that slot's vote was last set, and zero means there is
     * no vote to age. For example, a vote stamped on bar 50 with a lifetime of 3 survives through
     * bar 53 and is cleared on bar 54.
     */
    private int[] _arrBTOBarNbr = new int[MAX_SIGNAL];
    private int[] _arrBTCBarNbr = new int[MAX_SIGNAL];
    private int[] _arrSTOBarNbr = new int[MAX_SIGNAL];
    private int[] _arrSTCBarNbr = new int[MAX_SIGNAL];
    
    //---------------------------------------------------------------------------------

    @Override
    public int algo_runStart(BTMgr mgr) {
        // This must be stored before getTrackMain runs below, because getTrackMain reads it.
        _btMgr = mgr;
        // Make messages from us stand out
        _btMgr._strStratPrefix = "PK: "; 
        // Make sure Track is in DB
        if (getTrackMain() == null) {
            // Stopping here with -1 and a response text keeps the per-bar code from using a
            // missing main track.
            mgr.setResponse("Main Track missing");
            return -1;
        }     
        // Success return Number of Parameters
        return mgr.getNumPar();
    }
    
    //---------------------------------------------------------------------------------

    @Override
    public int algo_nextBar(BMBar bar) {
        // Drives one bar. An intrabar bar only advances an existing setup. A full bar updates all
        // four vote families, logs the slots and sums, and applies the session time gates. It then
        // checks exits before entries and finally processes the setup. Return values: 1 when no
        // previous bar is found or the live manager takes the bar, 2 before the session start
        // constant, 3 at or after the session end constant, and 0 otherwise.
        String strMsg = "";
        // IntraBar handling
        BMBar barIntraBar = _btMgr.getIntraBar();
        // Intrabar bars skip voting entirely. They are only recorded and used to advance a setup,
        // so entries and exits are decided on full bars only.
        if (_btMgr.getIntraBarMode() && barIntraBar != null) {
            // Intrabar started
            BTPerm perm = _btMgr.getCurrPerm();
            // Means add to MasterList w/null data
            perm.addBarInfo(getTrackMain().getSym(), barIntraBar, null);                                    
            // If a trade setup exists process bar and check for completion
            BTTrdSetup setup = _btMgr.getCurrPerm().getSetup();
            // With no setup there is nothing for the intrabar bar to fill.
            if (setup == null) {
                return 0;
            } 
            // Process the setup using the intrabar bar (this can trigger an entry)
            setup.processBar(barIntraBar);
            // If intrabar mode and setup completed, wait for next bar
            if (_btMgr.getIntraBarMode() && setup.isAllFilled()) {
                return BTMgr.IntraBarEnd;                                        
            }
            return 0;
        }
        // If a trade setup exists process bar and check for completion
        BTTrdSetup setup = _btMgr.getCurrPerm().getSetup();
        // Both the setup and the perm are read once here. The entry branches below replace the
        // local setup with the one they create, so the processBar call at the end always acts on
        // the newest setup.
        BTPerm perm = _btMgr.getCurrPerm();
        // Check if past first bar
        BMBar barPrev = getTrackMain().getBar(_btMgr.getDataIdxCurr() - 1);
        // When the bar before the current data index is missing, as on the first bar, the bar is
        // skipped before any vote or log. This keeps the crossing tests from running without
        // history.
        if (barPrev == null) {
            return 1;
        }
        // Past first bar: normal processing
        // BTO Signals
        if (_parBTO_CCI > 0) {
            // The third argument is the indicator's state slot: 1 for CCI, RSI and Williams, 2 for
            // the crosses and Stoch, and 3 for MACD and regression. Disabled indicators are never
            // evaluated, so their slots keep the zero set in algo_permStart.
            calcBTO(bar, _indCCI, 1, IND_IDX_CCI);
        }
        if (_parBTO_DEMA1 > 0) {
            calcBTO(bar, _indDEMA1, 2, IND_IDX_DEMA1);
        }
        if (_parBTO_DEMA2 > 0) {
            calcBTO(bar, _indDEMA2, 2, IND_IDX_DEMA2);
        }
        if (_parBTO_DEMA3 > 0) {
            calcBTO(bar, _indDEMA3, 2, IND_IDX_DEMA3);
        }
        if (_parBTO_EMA1 > 0) {
            calcBTO(bar, _indEMA1, 2, IND_IDX_EMA1);
        }
        if (_parBTO_EMA2 > 0) {
            calcBTO(bar, _indEMA2, 2, IND_IDX_EMA2);
        }
        if (_parBTO_EMA3 > 0) {
            calcBTO(bar, _indEMA3, 2, IND_IDX_EMA3);
        }
        if (_parBTO_MACD > 0) {
            calcBTO(bar, _indMACD, 3, IND_IDX_MACD);
        }
        if (_parBTO_REGR > 0) {
            calcBTO(bar, _indREGR, 3, IND_IDX_REGR);
        }
        if (_parBTO_RSI > 0) {
            calcBTO(bar, _indRSI, 1, IND_IDX_RSI);
        }
        if (_parBTO_STOCH > 0) {
            calcBTO(bar, _indSTOCH, 2, IND_IDX_STOCH);
        }
        if (_parBTO_WILL > 0) {
            calcBTO(bar, _indWILL, 1, IND_IDX_WILL);
        }
                
        // arrVal collects 13 values per family: the 12 slots in header column order, then the
        // family sum. That gives 52 values matching the header from algo_permStart. Adding them in
        // a different order would put values under the wrong column names.
        List<Double> arrVal = new ArrayList<Double>();
        arrVal.add((double)_arrBTO[IND_IDX_CCI]);
        arrVal.add((double)_arrBTO[IND_IDX_DEMA1]);
        arrVal.add((double)_arrBTO[IND_IDX_DEMA2]);
        arrVal.add((double)_arrBTO[IND_IDX_DEMA3]);
        arrVal.add((double)_arrBTO[IND_IDX_EMA1]);
        arrVal.add((double)_arrBTO[IND_IDX_EMA2]);
        arrVal.add((double)_arrBTO[IND_IDX_EMA3]);
        arrVal.add((double)_arrBTO[IND_IDX_MACD]);
        arrVal.add((double)_arrBTO[IND_IDX_REGR]);
        arrVal.add((double)_arrBTO[IND_IDX_RSI]);
        arrVal.add((double)_arrBTO[IND_IDX_STOCH]);
        arrVal.add((double)_arrBTO[IND_IDX_WILL]);
        // Total
        int nBTOAll = 0;
        // Disabled slots stay at 0 and enabled ones hold -1, 0 or +1, so this sum runs from -12 to
        // 12. Example: with three BTO indicators enabled voting +1, +1 and 0, the sum is 2, which
        // is below _maxBTO of 3, so no entry is made.
        for (int idxSig = 0; idxSig < MAX_SIGNAL; ++idxSig) {
            nBTOAll += _arrBTO[idxSig];
        }
        arrVal.add((double)nBTOAll);
        // BTC Signals
        
        if (_parBTC_CCI > 0) {
            // The last argument is the indicator value slot that calcBTC reads for the CCI and RSI
            // crossing tests. For every other indicator type, calcBTC falls back to the state
            // slot, just as calcBTO does.
            calcBTC(bar, _indCCI, 1, IND_IDX_CCI, 0);
        }
        if (_parBTC_DEMA1 > 0) {
            calcBTC(bar, _indDEMA1, 2, IND_IDX_DEMA1, -1);
        }
        if (_parBTC_DEMA2 > 0) {
            calcBTC(bar, _indDEMA2, 2, IND_IDX_DEMA2, -1);
        }
        if (_parBTC_DEMA3 > 0) {
            calcBTC(bar, _indDEMA3, 2, IND_IDX_DEMA3, -1);
        }
        if (_parBTC_EMA1 > 0) {
            calcBTC(bar, _indEMA1, 2, IND_IDX_EMA1, -1);
        }
        if (_parBTC_EMA2 > 0) {
            calcBTC(bar, _indEMA2, 2, IND_IDX_EMA2, -1);
        }
        if (_parBTC_EMA3 > 0) {
            calcBTC(bar, _indEMA3, 2, IND_IDX_EMA3, -1);
        }
        if (_parBTC_MACD > 0) {
            calcBTC(bar, _indMACD, 3, IND_IDX_MACD, -1);
        }
        if (_parBTC_REGR > 0) {
            calcBTC(bar, _indREGR, 3, IND_IDX_REGR, -1);
        }
        if (_parBTC_RSI > 0) {
            calcBTC(bar, _indRSI, 1, IND_IDX_RSI, 0);
        }
        if (_parBTC_STOCH > 0) {
            calcBTC(bar, _indSTOCH, 2, IND_IDX_STOCH, -1);
        }
        if (_parBTC_WILL > 0) {
            calcBTC(bar, _indWILL, 1, IND_IDX_WILL, -1);
        }
        arrVal.add((double)_arrBTC[IND_IDX_CCI]);
        arrVal.add((double)_arrBTC[IND_IDX_DEMA1]);
        arrVal.add((double)_arrBTC[IND_IDX_DEMA2]);
        arrVal.add((double)_arrBTC[IND_IDX_DEMA3]);
        arrVal.add((double)_arrBTC[IND_IDX_EMA1]);
        arrVal.add((double)_arrBTC[IND_IDX_EMA2]);
        arrVal.add((double)_arrBTC[IND_IDX_EMA3]);
        arrVal.add((double)_arrBTC[IND_IDX_MACD]);
        arrVal.add((double)_arrBTC[IND_IDX_REGR]);
        arrVal.add((double)_arrBTC[IND_IDX_RSI]);
        arrVal.add((double)_arrBTC[IND_IDX_STOCH]);
        arrVal.add((double)_arrBTC[IND_IDX_WILL]);
        
        // Total
        int nBTCAll = 0;
        for (int idxSig = 0; idxSig < MAX_SIGNAL; ++idxSig) {
            nBTCAll += _arrBTC[idxSig];
        }
        // The BTC sum is kept in nBTCAll for the exit test further down. The live autoreverse
        // block never alters it.
        arrVal.add((double)nBTCAll);
        
        
        
        // STO Signals
        
        if (_parSTO_CCI > 0) {
            // STO votes read the same indicator states as BTO votes, and calcSTO uses the same
            // rule as calcBTO. Two slots for one indicator therefore get the same vote on the same
            // bar and differ only in lifetime, enable flag and the threshold they count toward.
            calcSTO(bar, _indCCI, 1, IND_IDX_CCI);
        }
        if (_parSTO_DEMA1 > 0) {
            calcSTO(bar, _indDEMA1, 2, IND_IDX_DEMA1);
        }
        if (_parSTO_DEMA2 > 0) {
            calcSTO(bar, _indDEMA2, 2, IND_IDX_DEMA2);
        }
        if (_parSTO_DEMA3 > 0) {
            calcSTO(bar, _indDEMA3, 2, IND_IDX_DEMA3);
        }
        if (_parSTO_EMA1 > 0) {
            calcSTO(bar, _indEMA1, 2, IND_IDX_EMA1);
        }
        if (_parSTO_EMA2 > 0) {
            calcSTO(bar, _indEMA2, 2, IND_IDX_EMA2);
        }
        if (_parSTO_EMA3 > 0) {
            calcSTO(bar, _indEMA3, 2, IND_IDX_EMA3);
        }
        if (_parSTO_MACD > 0) {
            calcSTO(bar, _indMACD, 3, IND_IDX_MACD);
        }
        if (_parSTO_REGR > 0) {
            calcSTO(bar, _indREGR, 3, IND_IDX_REGR);
        }
        if (_parSTO_RSI > 0) {
            calcSTO(bar, _indRSI, 1, IND_IDX_RSI);
        }
        if (_parSTO_STOCH > 0) {
            calcSTO(bar, _indSTOCH, 2, IND_IDX_STOCH);
        }
        if (_parSTO_WILL > 0) {
            calcSTO(bar, _indWILL, 1, IND_IDX_WILL);
        }
                
        arrVal.add((double)_arrSTO[IND_IDX_CCI]);
        arrVal.add((double)_arrSTO[IND_IDX_DEMA1]);
        arrVal.add((double)_arrSTO[IND_IDX_DEMA2]);
        arrVal.add((double)_arrSTO[IND_IDX_DEMA3]);
        arrVal.add((double)_arrSTO[IND_IDX_EMA1]);
        arrVal.add((double)_arrSTO[IND_IDX_EMA2]);
        arrVal.add((double)_arrSTO[IND_IDX_EMA3]);
        arrVal.add((double)_arrSTO[IND_IDX_MACD]);
        arrVal.add((double)_arrSTO[IND_IDX_REGR]);
        arrVal.add((double)_arrSTO[IND_IDX_RSI]);
        arrVal.add((double)_arrSTO[IND_IDX_STOCH]);
        arrVal.add((double)_arrSTO[IND_IDX_WILL]);
        // Total
        int nSTOAll = 0;
        for (int idxSig = 0; idxSig < MAX_SIGNAL; ++idxSig) {
            nSTOAll += _arrSTO[idxSig];
        }
        arrVal.add((double)nSTOAll);
        
        
        // STC Signals
        
        if (_parSTC_CCI > 0) {
            // The STC tests mirror the BTC ones and read the same value slots. Only the STC arrays
            // and _parSTC_Alive are involved.
            calcSTC(bar, _indCCI, 1, IND_IDX_CCI, 0);
        }
        if (_parSTC_DEMA1 > 0) {
            calcSTC(bar, _indDEMA1, 2, IND_IDX_DEMA1, -1);
        }
        if (_parSTC_DEMA2 > 0) {
            calcSTC(bar, _indDEMA2, 2, IND_IDX_DEMA2, -1);
        }
        if (_parSTC_DEMA3 > 0) {
            calcSTC(bar, _indDEMA3, 2, IND_IDX_DEMA3, -1);
        }
        if (_parSTC_EMA1 > 0) {
            calcSTC(bar, _indEMA1, 2, IND_IDX_EMA1, -1);
        }
        if (_parSTC_EMA2 > 0) {
            calcSTC(bar, _indEMA2, 2, IND_IDX_EMA2, -1);
        }
        if (_parSTC_EMA3 > 0) {
            calcSTC(bar, _indEMA3, 2, IND_IDX_EMA3, -1);
        }
        if (_parSTC_MACD > 0) {
            calcSTC(bar, _indMACD, 3, IND_IDX_MACD, -1);
        }
        if (_parSTC_REGR > 0) {
            calcSTC(bar, _indREGR, 3, IND_IDX_REGR, -1);
        }
        if (_parSTC_RSI > 0) {
            calcSTC(bar, _indRSI, 1, IND_IDX_RSI, 0);
        }
        if (_parSTC_STOCH > 0) {
            calcSTC(bar, _indSTOCH, 2, IND_IDX_STOCH, -1);
        }
        if (_parSTC_WILL > 0) {
            calcSTC(bar, _indWILL, 1, IND_IDX_WILL, -1);
        }
        arrVal.add((double)_arrSTC[IND_IDX_CCI]);
        arrVal.add((double)_arrSTC[IND_IDX_DEMA1]);
        arrVal.add((double)_arrSTC[IND_IDX_DEMA2]);
        arrVal.add((double)_arrSTC[IND_IDX_DEMA3]);
        arrVal.add((double)_arrSTC[IND_IDX_EMA1]);
        arrVal.add((double)_arrSTC[IND_IDX_EMA2]);
        arrVal.add((double)_arrSTC[IND_IDX_EMA3]);
        arrVal.add((double)_arrSTC[IND_IDX_MACD]);
        arrVal.add((double)_arrSTC[IND_IDX_REGR]);
        arrVal.add((double)_arrSTC[IND_IDX_RSI]);
        arrVal.add((double)_arrSTC[IND_IDX_STOCH]);
        arrVal.add((double)_arrSTC[IND_IDX_WILL]);
        
     // Total
        int nSTCAll = 0;
        for (int idxSig = 0; idxSig < MAX_SIGNAL; ++idxSig) {
            nSTCAll += _arrSTC[idxSig];
        }
        // This is the last of the 52 values. Its position must match the final header column, STC.
        arrVal.add((double)nSTCAll);
                   
        // Make Signal String
        perm.addBarInfo(getTrackMain().getSym(), bar, arrVal);
        
        // Size 
        
        int nSize = _btMgr.getTradeShares(bar._bar._barClose);

  
        // The time is an HHMMSS integer compared with the manager's session constants. Votes are
        // updated and logged above, before this gate, so they keep aging on bars outside the
        // session even though no trade is made there.
        int nTime = bar._bar._barDate.getHHMMSS();
        // Skip bars before 0930
        if (nTime < BTMgr.BT_TIME_MKT_MIN) {
            // Bars before the session start get no exits, entries or setup processing.
            return 2;   
        }
        // Expire at 1559, dont let in trade past end of day
        if (nTime >= BTMgr.BT_TIME_MKT_MAX) {
            // At or after the session end constant, an open setup is force-exited with the reason
            // DayEnd, and the bar returns before any entry logic. A new position is therefore not
            // opened on these bars.
            if (setup != null) {
                setup.forceExit("DayEnd");
            }
            return 3;
        }
        // When this check passes, the bar goes to the live manager and returns 1. The strategy's
        // own exit and entry logic is skipped for that bar.
        if (_btMgr.testLiveMgr()) {
            // Live process setup
            _btMgr.testLiveMgr(bar, 2);
            return 1;                                               
        }
        
        // BTC Logic
        if ((_maxBTC > 0)               
            && (setup != null)
            && setup.isInPos()
            && (nBTCAll >= _maxBTC)
            && (setup.getOrigDir() < 0)                         // Exit Short when nBTCAll >= _maxBTC
            ) {
                // Example: with _maxBTC at 2 and both enabled BTC slots at +1, nBTCAll is 2. An
                // in-position setup whose original direction is negative is then closed with the
                // reason BTC Exit.
                setup.forceExit("BTC Exit");
        }
        
        // STC Logic
        if ((_maxSTC > 0)               
            && (setup != null)
            && setup.isInPos()
            && (nSTCAll <= -_maxSTC)
            && (setup.getOrigDir() > 0)                             // Exit Long when nSTCAll <= -_maxSTC
            ) {
            // Example: with _maxSTC at 3 and all three enabled STC slots at -1, nSTCAll is -3,
            // which meets -3. An in-position setup whose original direction is positive is then
            // closed. Exits run before entries, so a new entry on the same bar sees the exited
            // setup.
            setup.forceExit("STC Exit");
        }
        // Entry price offset for options
        double fPrcE = 0.0;
        // If ExitCCILevel >= 200 (live only): force alternating entry signals on 5 minute groups for autoReverse
        if (_btMgr.isLiveActive() 
            && (_parExitCCILevel >= 200)) {                       
            // Ignoring nBTOAll or nSTOAll signals for exit autoreverse
            // Only one interval type accepted
            int nInterval = 5;
            // Minutes on this bar
            int currMinute = bar._bar._barDate.getMinute();
            // Group number, even are buys, odd are sells
            int dir1 = (currMinute / nInterval) % 2;
            // Bar number in Group
            int TestStage = currMinute % nInterval;
          // i.e. mins for autoreverse are 0 and 5, 10 and 15 etc
            if (TestStage == 0) {
                // The forcing works from the bar's minute. Minute 10 gives group 2, which is even,
                // and stage 0, so the BTO sum is forced to _maxBTO. Minute 15 gives group 3, which
                // is odd, so the STO sum is forced to -_maxSTO. Minute 12 is stage 2, so nothing
                // is forced. Only the local sums change; the vote arrays are untouched.
                if (dir1 == 0) {
                    // Force BTO signal
                    nBTOAll = _maxBTO;
                } else {
                    // Force STO signal
                    nSTOAll = -_maxSTO;
                }
            }
        }
        // This flag is set only in live mode. When both entry thresholds are met on the same bar,
        // both entries are suppressed and the conflict is logged. Backtests never set it.
        boolean bIgnoreSignal = false;
        if (_btMgr.isLiveActive()) {
            // The _max > 0 checks matter here. A family with no enabled indicators has a sum of 0,
            // and 0 satisfies both 0 >= 0 and 0 <= -0.
            if ((_maxBTO > 0) && (_maxSTO > 0) && (nBTOAll >= _maxBTO) && (nSTOAll <= -_maxSTO)) {
                bIgnoreSignal = true;
                _btMgr.addLog("Conflicting Live signals: BTOAll="+nBTOAll+" STOAll="+nSTOAll+" Sym="+getTrackMain().getSym()+" Setup="+setup);                            
            }
            // This logs every live bar, after any autoreverse forcing, so the logged sums are the
            // ones the entry tests actually use.
            _btMgr.addLog("BTOAll="+nBTOAll+" STOAll="+nSTOAll+" Sym="+getTrackMain().getSym()+" Setup="+setup);
        }
        // Logic for BTO
        if ((_maxBTO > 0)               // If there is a trade/exit restart
            && !bIgnoreSignal
            && (nBTOAll >= _maxBTO)     // when nBTOAll >= _maxBTO
            && ((setup == null)         // Back to not in trade
                || (setup != null && setup.getOrigDir() <= 0))     
            ) {      
            // Create a new setup
            setup = perm.addSetup(1,bar, null);
            // addSetup with direction 1 creates a new setup for this bar and replaces the local
            // reference. An existing setup with original direction 1 blocks a repeat BTO entry,
            // while one with direction 0 or -1 lets a new setup be created.
            if (_btMgr.useOption()) {
                // Entry price below close for options
                fPrcE = bar._bar._barClose * 0.98;
            }
            // For options the entry price is 2% under the close, so a close of 50 gives 49.
            // Otherwise fPrcE stays 0.0. nSize comes from getTradeShares at this bar's close, and
            // the tag BTO labels the entry.
            setup.initEntry(bar, fPrcE, 0.0, 0.0, nSize, 0, "BTO");
        }   
        // Logic for STO
        if ((_maxSTO > 0)               // If there is a trade/exit restart
            && !bIgnoreSignal
            && (nSTOAll <= -_maxSTO)    // when nSTOAll <= -_maxSTO
            && ((setup == null)         // Back to not in trade
                || (setup != null && setup.getOrigDir() >= 0))     
            ) {                       
            // Create a new setup
            setup = perm.addSetup(-1,bar, null);
            // For options the entry price is 2% above the close, so a close of 50 gives 51. The
            // STO setup is created with direction -1, and an existing setup with original
            // direction -1 blocks a repeat.
            if (_btMgr.useOption()) {
                // Entry price above close for options
                fPrcE = bar._bar._barClose * 1.02;
            }
            setup.initEntry(bar, fPrcE, 0.0, 0.0, nSize, 0, "STO");
        }
        // Process setup
        if (setup != null) {
            // The newest setup is processed against this full bar, which is where a just-created
            // entry can start to fill. This is skipped when no setup exists.
            setup.processBar(bar);
        }
        return 0;       // Normal: Keep on trucking
    }

    //---------------------------------------------------------------------------------

    @Override
    public int algo_permEnd(BTPerm perm) {
        // No per-perm cleanup happens here. The vote arrays and counts are reset at the next
        // algo_permStart instead.
        return 0;
    }

    //---------------------------------------------------------------------------------
    
    @Override
    public int algo_runDone() {
        // There is nothing to finish at the end of a run. The return value of 0 is the success
        // code used by the other callbacks.
        return 0;
    }

    //---------------------------------------------------------------------------------
    
    @Override
    public int algo_permStart(BTPerm perm) {
        // Load all parameters
        // Generate header based on indicators 
        // BTO/BTC Signals
        String strHdr = "BTO_CCI,DEMA1,DEMA2,DEMA3,EMA1,EMA2,EMA3,MACD,Regr,RSI,Stoch,Williams, BTO,";                                                        
        // The header has four groups of 13 columns, each being 12 indicators followed by the
        // family total. This order must stay in step with the order in which algo_nextBar adds to
        // arrVal.
        strHdr += "BTC_CCI,DEMA1,DEMA2,DEMA3,EMA1,EMA2,EMA3,MACD,Regr,RSI,Stoch,Williams, BTC,";                                                     
        strHdr += "STO_CCI,DEMA1,DEMA2,DEMA3,EMA1,EMA2,EMA3,MACD,Regr,RSI,Stoch,Williams, STO,";                                                       
        strHdr += "STC_CCI,DEMA1,DEMA2,DEMA3,EMA1,EMA2,EMA3,MACD,Regr,RSI,Stoch,Williams, STC,";                                                     
        // Own Header
        perm.addInfoHdr(strHdr);                
        // Data Definition Parameters
        loadPar(PAR_NAME_CCILength);
        // Parameters are loaded before the indicators are built, because the lengths and levels
        // passed to addInd come from these fields. When a name is not found, loadPar writes the
        // response text and leaves the field at its earlier or default value.
        loadPar(PAR_NAME_DEMALength1);
        loadPar(PAR_NAME_DEMALength2);
        loadPar(PAR_NAME_EMALength1);
        loadPar(PAR_NAME_EMALength2);
        loadPar(PAR_NAME_DEMA2Length1);
        loadPar(PAR_NAME_DEMA2Length2);
        loadPar(PAR_NAME_EMA2Length1);
        loadPar(PAR_NAME_EMA2Length2);
        loadPar(PAR_NAME_DEMA3Length1);
        loadPar(PAR_NAME_DEMA3Length2);
        loadPar(PAR_NAME_EMA3Length1);
        loadPar(PAR_NAME_EMA3Length2);
        loadPar(PAR_NAME_MACDLengthFast);
        loadPar(PAR_NAME_MACDLengthSlow);
        loadPar(PAR_NAME_MACDLength);
        loadPar(PAR_NAME_REGRLength);
        loadPar(PAR_NAME_REGRType);
        loadPar(PAR_NAME_RSILENGTH);
        loadPar(PAR_NAME_STOCH_LENGTHK);
        loadPar(PAR_NAME_STOCH_LENGTHD);
        loadPar(PAR_NAME_WILL_LENGTH);
        loadPar(PAR_NAME_CCILevel);
        loadPar(PAR_NAME_RSI_OB);
        loadPar(PAR_NAME_RSI_OS);
        loadPar(PAR_NAME_WILL_OB);
        loadPar(PAR_NAME_WILL_OS);
        loadPar(PAR_NAME_EXIT_CCILevel);
        loadPar(PAR_NAME_EXIT_RSI_OB);
        loadPar(PAR_NAME_EXIT_RSI_OS);
        
        
        // The enable flags must be loaded before the counts at the end of this method, because
        // each _max value is derived from them.
        loadPar(PAR_NAME_BTO_Alive);                                      // Generic
        loadPar(PAR_NAME_BTO_CCI);
        loadPar(PAR_NAME_BTO_DEMA1);
        loadPar(PAR_NAME_BTO_DEMA2);	
        loadPar(PAR_NAME_BTO_DEMA3);
        loadPar(PAR_NAME_BTO_EMA1);
        loadPar(PAR_NAME_BTO_EMA2);
        loadPar(PAR_NAME_BTO_EMA3);
        loadPar(PAR_NAME_BTO_MACD);
        loadPar(PAR_NAME_BTO_RSI);
        loadPar(PAR_NAME_BTO_STOCH);
        loadPar(PAR_NAME_BTO_REGR);
        loadPar(PAR_NAME_BTO_WILL);	
        
        loadPar(PAR_NAME_BTC_Alive);                                         // Generic
        loadPar(PAR_NAME_BTC_CCI);
        loadPar(PAR_NAME_BTC_DEMA1);
        loadPar(PAR_NAME_BTC_DEMA2);	
        loadPar(PAR_NAME_BTC_DEMA3);
        loadPar(PAR_NAME_BTC_EMA1);
        loadPar(PAR_NAME_BTC_EMA2);
        loadPar(PAR_NAME_BTC_EMA3);
        loadPar(PAR_NAME_BTC_MACD);
        loadPar(PAR_NAME_BTC_REGR);
        loadPar(PAR_NAME_BTC_RSI);
        loadPar(PAR_NAME_BTC_STOCH);
        loadPar(PAR_NAME_BTC_WILL);
        
        loadPar(PAR_NAME_STO_Alive);                                      // Generic
        loadPar(PAR_NAME_STO_CCI);
        loadPar(PAR_NAME_STO_DEMA1);
        loadPar(PAR_NAME_STO_DEMA2);	
        loadPar(PAR_NAME_STO_DEMA3);
        loadPar(PAR_NAME_STO_EMA1);
        loadPar(PAR_NAME_STO_EMA2);
        loadPar(PAR_NAME_STO_EMA3);
        loadPar(PAR_NAME_STO_MACD);
        loadPar(PAR_NAME_STO_RSI);
        loadPar(PAR_NAME_STO_STOCH);
        loadPar(PAR_NAME_STO_REGR);
        loadPar(PAR_NAME_STO_WILL);	
        
        loadPar(PAR_NAME_STC_Alive);                                         // Generic
        loadPar(PAR_NAME_STC_CCI);
        loadPar(PAR_NAME_STC_DEMA1);
        loadPar(PAR_NAME_STC_DEMA2);	
        loadPar(PAR_NAME_STC_DEMA3);
        loadPar(PAR_NAME_STC_EMA1);
        loadPar(PAR_NAME_STC_EMA2);
        loadPar(PAR_NAME_STC_EMA3);
        loadPar(PAR_NAME_STC_MACD);
        loadPar(PAR_NAME_STC_REGR);
        loadPar(PAR_NAME_STC_RSI);
        loadPar(PAR_NAME_STC_STOCH);
        loadPar(PAR_NAME_STC_WILL);
        
        
        // Create indicators (better to do once here than EVERY bar!)
        getTrackMain().releaseInd();                            // This removes old indicators
        // CCI
        List<Double> arrPar = new ArrayList<Double>();
        // One list is reused for every indicator and cleared before each use, because the lists
        // differ in length (two, three or four values). The same list is passed to both addInd and
        // initInd.
        arrPar.clear();
        arrPar.add((double)_parCCILength);
        arrPar.add(_parCCILevel);
        _indCCI = getTrackMain().addInd(BMInd.IndType.CCI, arrPar);
        // Any indicator that fails to build stops the perm with -1, and the track's response text
        // is copied to the manager so the reason is reported.
        if (_indCCI == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indCCI.initInd(arrPar);
        // DEMACross
        arrPar.clear();
        arrPar.add((double)_parDEMA1Length1);
        arrPar.add((double)_parDEMA1Length2);
        _indDEMA1 = getTrackMain().addInd(BMInd.IndType.DEMACross, arrPar);
        if (_indDEMA1 == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indDEMA1.initInd(arrPar);
        // DEMA2Cross
        arrPar.clear();
        arrPar.add((double)_parDEMA2Length1);
        arrPar.add((double)_parDEMA2Length2);
        _indDEMA2 = getTrackMain().addInd(BMInd.IndType.DEMA2Cross, arrPar);
        if (_indDEMA2 == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indDEMA2.initInd(arrPar);
        // DEMA3Cross
        arrPar.clear();
        arrPar.add((double)_parDEMA3Length1);
        arrPar.add((double)_parDEMA3Length2);
        _indDEMA3 = getTrackMain().addInd(BMInd.IndType.DEMA3Cross, arrPar);
        if (_indDEMA3 == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indDEMA3.initInd(arrPar);
        // EMACross
        arrPar.clear();
        arrPar.add((double)_parEMA1Length1);
        arrPar.add((double)_parEMA1Length2);
        _indEMA1 = getTrackMain().addInd(BMInd.IndType.EMACross, arrPar);
        if (_indEMA1 == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indEMA1.initInd(arrPar);
        // EMA2Cross
        arrPar.clear();
        arrPar.add((double)_parEMA2Length1);
        arrPar.add((double)_parEMA2Length2);
        _indEMA2 = getTrackMain().addInd(BMInd.IndType.EMA2Cross, arrPar);
        if (_indEMA2 == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indEMA2.initInd(arrPar);
        // EMA3Cross
        arrPar.clear();
        arrPar.add((double)_parEMA3Length1);
        arrPar.add((double)_parEMA3Length2);
        _indEMA3 = getTrackMain().addInd(BMInd.IndType.EMA3Cross, arrPar);
        if (_indEMA3 == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indEMA3.initInd(arrPar);
        // MACD
        arrPar.clear();
        arrPar.add((double)_parMACDLengthFast);
        arrPar.add((double)_parMACDLengthSlow);
        arrPar.add((double)_parMACDLength);
        _indMACD = getTrackMain().addInd(BMInd.IndType.MACD, arrPar);
        if (_indMACD == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indMACD.initInd(arrPar);	
        // Regression
        arrPar.clear();
        arrPar.add((double)_parRegrLength);
        arrPar.add((double)_parRegrType);
        // The regression indicator is built with the RegrEnv type and takes its length and type
        // from the REGR parameters.
        _indREGR = getTrackMain().addInd(BMInd.IndType.RegrEnv, arrPar);
        if (_indREGR == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indREGR.initInd(arrPar);	
        // RSI
        arrPar.clear();
        arrPar.add((double)_parRsiLength);
        arrPar.add(_parRsiOb);
        arrPar.add(_parRsiOs);
        arrPar.add((double)3);
        _indRSI = getTrackMain().addInd(BMInd.IndType.RSI, arrPar);
        if (_indRSI == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indRSI.initInd(arrPar);
        // Stoch (Fast)
        arrPar.clear();
        arrPar.add((double)_parStochLengthK);
        arrPar.add((double)_parStochLengthD);
        arrPar.add((double)8);
        arrPar.add((double)1);
        // Stoch is built from its K and D lengths plus two fixed values. The calc methods read its
        // state from slot 2.
        _indSTOCH = getTrackMain().addInd(BMInd.IndType.StochFast, arrPar);
        if (_indSTOCH == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indSTOCH.initInd(arrPar);
        // Williams
        arrPar.clear();
        arrPar.add((double)_parWillLength);
        arrPar.add(_parWillOb);
        arrPar.add(_parWillOs);
        _indWILL = getTrackMain().addInd(BMInd.IndType.Williams, arrPar);
        if (_indWILL == null) {
            _btMgr.setResponse(getTrackMain().getResponse());
            return -1;
        }
        _indWILL.initInd(arrPar);
        // Clear votes and stamps left from any earlier perm
        Arrays.fill(_arrBTO, 0);
        // Beyond the reset, zeroing also guarantees that disabled slots sit at 0. The sum loops
        // add all twelve slots, so only enabled indicators can move a sum.
        Arrays.fill(_arrBTC, 0);
        Arrays.fill(_arrSTO, 0);
        Arrays.fill(_arrSTC, 0);
        Arrays.fill(_arrBTOBarNbr, 0);
        Arrays.fill(_arrBTCBarNbr, 0);
        Arrays.fill(_arrSTOBarNbr, 0);
        Arrays.fill(_arrSTCBarNbr, 0);
        // Get Signal number
        // BTO
        _maxBTO = 0;
        // Each enabled flag adds one to the count. For example, BTO_CCI at 1, BTO_MACD at 1 and
        // every other BTO flag at 0 gives _maxBTO = 2, so both CCI and MACD must hold +1 for an
        // entry.
        if (_parBTO_CCI > 0) {
            ++_maxBTO;
        }
        if (_parBTO_DEMA1 > 0) {
            ++_maxBTO;
        }
        if (_parBTO_DEMA2 > 0) {
            ++_maxBTO;
        }
        if (_parBTO_DEMA3 > 0) {
            ++_maxBTO;
        }
        if (_parBTO_EMA1 > 0) {
            ++_maxBTO;
        }
        if (_parBTO_EMA2 > 0) {
            ++_maxBTO;
        }
        if (_parBTO_EMA3 > 0) {
            ++_maxBTO;
        }
        if (_parBTO_MACD > 0) {
            ++_maxBTO;
        }
        if (_parBTO_REGR > 0) {
            ++_maxBTO;
        }
        if (_parBTO_RSI > 0) {
            ++_maxBTO;
        }
        if (_parBTO_STOCH > 0) {
            ++_maxBTO;
        }
        if (_parBTO_WILL > 0) {
            ++_maxBTO;
        }
        // BTC
        _maxBTC = 0;
        // Counted the same way from the BTC flags. This count gates the exit of setups with
        // negative original direction.
        if (_parBTC_CCI > 0) {
            ++_maxBTC;
        }
        if (_parBTC_DEMA1 > 0) {
            ++_maxBTC;
        }
        if (_parBTC_DEMA2 > 0) {
            ++_maxBTC;
        }
        if (_parBTC_DEMA3 > 0) {
            ++_maxBTC;
        }
        if (_parBTC_EMA1 > 0) {
            ++_maxBTC;
        }
        if (_parBTC_EMA2 > 0) {
            ++_maxBTC;
        }
        if (_parBTC_EMA3 > 0) {
            ++_maxBTC;
        }
        if (_parBTC_MACD > 0) {
            ++_maxBTC;
        }
        if (_parBTC_REGR > 0) {
            ++_maxBTC;
        }
        if (_parBTC_RSI > 0) {
            ++_maxBTC;
        }
        if (_parBTC_STOCH > 0) {
            ++_maxBTC;
        }
        if (_parBTC_WILL > 0) {
            ++_maxBTC;
        }
        //STO
        _maxSTO = 0;
        // Counted the same way from the STO flags. Entries need every counted slot at -1.
        if (_parSTO_CCI > 0) {
            ++_maxSTO;
        }
        if (_parSTO_DEMA1 > 0) {
            ++_maxSTO;
        }
        if (_parSTO_DEMA2 > 0) {
            ++_maxSTO;
        }
        if (_parSTO_DEMA3 > 0) {
            ++_maxSTO;
        }
        if (_parSTO_EMA1 > 0) {
            ++_maxSTO;
        }
        if (_parSTO_EMA2 > 0) {
            ++_maxSTO;
        }
        if (_parSTO_EMA3 > 0) {
            ++_maxSTO;
        }
        if (_parSTO_MACD > 0) {
            ++_maxSTO;
        }
        if (_parSTO_REGR > 0) {
            ++_maxSTO;
        }
        if (_parSTO_RSI > 0) {
            ++_maxSTO;
        }
        if (_parSTO_STOCH > 0) {
            ++_maxSTO;
        }
        if (_parSTO_WILL > 0) {
            ++_maxSTO;
        }
        //STC
        _maxSTC = 0;
        // Counted the same way from the STC flags. This count gates the exit of setups with
        // positive original direction.
        if (_parSTC_CCI > 0) {
            ++_maxSTC;
        }
        if (_parSTC_DEMA1 > 0) {
            ++_maxSTC;
        }
        if (_parSTC_DEMA2 > 0) {
            ++_maxSTC;
        }
        if (_parSTC_DEMA3 > 0) {
            ++_maxSTC;
        }
        if (_parSTC_EMA1 > 0) {
            ++_maxSTC;
        }
        if (_parSTC_EMA2 > 0) {
            ++_maxSTC;
        }
        if (_parSTC_EMA3 > 0) {
            ++_maxSTC;
        }
        if (_parSTC_MACD > 0) {
            ++_maxSTC;
        }
        if (_parSTC_REGR > 0) {
            ++_maxSTC;
        }
        if (_parSTC_RSI > 0) {
            ++_maxSTC;
        }
        if (_parSTC_STOCH > 0) {
            ++_maxSTC;
        }
        if (_parSTC_WILL > 0) {
            ++_maxSTC;
        }
        // Success
        return 0;
    }

    //---------------------------------------------------------------------------------
    
    /**
     * Load the data parameter into member variable
     * @param parName
     * @return 0 if ok, -1 if the parameter is missing
     */
    private int loadPar(String parName) {
        // Looks up one named parameter and copies its current value into the matching field. Names
        // are compared ignoring case, and because they all differ, at most one branch sets a
        // field. Flags, lengths and types are read as int; levels are read as double.
        BTPar par = _btMgr.findPar(parName);
        if (par == null) {
            // The response text names the missing parameter. No field is changed in this case.
            _btMgr.setResponse("Missing " + parName + " Parameter");
            return -1;
        }
        // Data Definitions
        // BTO
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_Alive)) {
            // Signal lifetime in bars
            _parBTO_Alive = par.getCurrValInt();
        }
        // Each flag here enables one slot in the BTO vote array. The numbered comments give the
        // column order used in the log, not the IND_IDX slot numbers.
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_CCI)) {
            // 1. CCI
            _parBTO_CCI = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_DEMA1)) {
            // 2. DEMACross
            _parBTO_DEMA1 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_DEMA2)) {
            // 3. DEMA2Cross
            _parBTO_DEMA2 = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_DEMA3)) {
            // 4. DEMA3Cross
            _parBTO_DEMA3 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_EMA1)) {
            // 5. EMACross
            _parBTO_EMA1 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_EMA2)) {
            // 6. EMA2Cross
            _parBTO_EMA2 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_EMA3)) {
            // 7. EMA3Cross
            _parBTO_EMA3 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_MACD)) {
            // 8. MACD
            _parBTO_MACD = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_REGR)) {
            // 9. Regression
            _parBTO_REGR = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_RSI)) {
            // 10. RSI
            _parBTO_RSI = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_STOCH)) {
            // 11. Stoch (Fast)
            _parBTO_STOCH = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTO_WILL)) {
            // 12. Williams
            _parBTO_WILL = par.getCurrValInt();
        }   
        
        // BTC
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_Alive)) {
            // Signal lifetime in bars
            _parBTC_Alive = par.getCurrValInt();
        }    
        // These are the BTC flags, one per indicator, in the same column order as the BTO block.
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_CCI)) {
            // 1. CCI
            _parBTC_CCI = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_DEMA1)) {
            // 2. DEMACross
            _parBTC_DEMA1 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_DEMA2)) {
            // 3. DEMA2Cross
            _parBTC_DEMA2 = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_DEMA3)) {
            // 4. DEMA3Cross
            _parBTC_DEMA3 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_EMA1)) {
            // 5. EMACross
            _parBTC_EMA1 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_EMA2)) {
            // 6. EMA2Cross
            _parBTC_EMA2 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_EMA3)) {
            // 7. EMA3Cross
            _parBTC_EMA3 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_MACD)) {
            // 8. MACD
            _parBTC_MACD = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_REGR)) {
            // 9. Regression
            _parBTC_REGR = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_RSI)) {
            // 10. RSI
            _parBTC_RSI = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_STOCH)) {
            // 11. Stoch (Fast)
            _parBTC_STOCH = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_BTC_WILL)) {
            // 12. Williams
            _parBTC_WILL = par.getCurrValInt();
        }   
        
        //STO
        if (parName.equalsIgnoreCase(PAR_NAME_STO_Alive)) {
            // Signal lifetime in bars
            _parSTO_Alive = par.getCurrValInt();
        }    
        // These are the STO flags, one per indicator, in the same column order.
        if (parName.equalsIgnoreCase(PAR_NAME_STO_CCI)) {
            // 1. CCI
            _parSTO_CCI = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_STO_DEMA1)) {
            // 2. DEMACross
            _parSTO_DEMA1 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_DEMA2)) {
            // 3. DEMA2Cross
            _parSTO_DEMA2 = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_STO_DEMA3)) {
            // 4. DEMA3Cross
            _parSTO_DEMA3 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_EMA1)) {
            // 5. EMACross
            _parSTO_EMA1 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_EMA2)) {
            // 6. EMA2Cross
            _parSTO_EMA2 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_EMA3)) {
            // 7. EMA3Cross
            _parSTO_EMA3 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_MACD)) {
            // 8. MACD
            _parSTO_MACD = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_REGR)) {
            // 9. Regression
            _parSTO_REGR = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_RSI)) {
            // 10. RSI
            _parSTO_RSI = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_STOCH)) {
            // 11. Stoch (Fast)
            _parSTO_STOCH = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STO_WILL)) {
            // 12. Williams
            _parSTO_WILL = par.getCurrValInt();
        }   
  
        //STC
        if (parName.equalsIgnoreCase(PAR_NAME_STC_Alive)) {
            // Signal lifetime in bars
            _parSTC_Alive = par.getCurrValInt();
        }    
        // These are the STC flags, one per indicator, in the same column order.
        if (parName.equalsIgnoreCase(PAR_NAME_STC_CCI)) {
            // 1. CCI
            _parSTC_CCI = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_STC_DEMA1)) {
            // 2. DEMACross
            _parSTC_DEMA1 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_DEMA2)) {
            // 3. DEMA2Cross
            _parSTC_DEMA2 = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_STC_DEMA3)) {
            // 4. DEMA3Cross
            _parSTC_DEMA3 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_EMA1)) {
            // 5. EMACross
            _parSTC_EMA1 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_EMA2)) {
            // 6. EMA2Cross
            _parSTC_EMA2 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_EMA3)) {
            // 7. EMA3Cross
            _parSTC_EMA3 = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_MACD)) {
            // 8. MACD
            _parSTC_MACD = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_REGR)) {
            // 9. Regression
            _parSTC_REGR = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_RSI)) {
            // 10. RSI
            _parSTC_RSI = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_STOCH)) {
            // 11. Stoch (Fast)
            _parSTC_STOCH = par.getCurrValInt();
        }   
        if (parName.equalsIgnoreCase(PAR_NAME_STC_WILL)) {
            // 12. Williams
            _parSTC_WILL = par.getCurrValInt();
        }   
  
        // 1. CCI
        if (parName.equalsIgnoreCase(PAR_NAME_CCILength)) {
            _parCCILength = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_CCILevel)) {
            // CCILevel is read as a double so that fractional levels are kept. It feeds the CCI
            // indicator's own settings, not the exit crossing test.
            _parCCILevel = par.getCurrValDouble();
        }
        // 2. DEMACross
        if (parName.equalsIgnoreCase(PAR_NAME_DEMALength1)) {
            // DEMA 
            _parDEMA1Length1 = par.getCurrValInt();
        }    
        if (parName.equalsIgnoreCase(PAR_NAME_DEMALength2)) {
            // DEMA 
            _parDEMA1Length2 = par.getCurrValInt();
        }       
        // 3. DEMA2Cross
        if (parName.equalsIgnoreCase(PAR_NAME_DEMA2Length1)) {
            // DEMA2 
            _parDEMA2Length1 = par.getCurrValInt();
        }    
        if (parName.equalsIgnoreCase(PAR_NAME_DEMA2Length2)) {
            // DEMA2 
            _parDEMA2Length2 = par.getCurrValInt();
        }    
        // 4. DEMA3Cross
        if (parName.equalsIgnoreCase(PAR_NAME_DEMA3Length1)) {
            // DEMA3 
            _parDEMA3Length1 = par.getCurrValInt();
        }    
        if (parName.equalsIgnoreCase(PAR_NAME_DEMA3Length2)) {
            // DEMA3 
            _parDEMA3Length2 = par.getCurrValInt();
        }    
        // 5. EMACross
        if (parName.equalsIgnoreCase(PAR_NAME_EMALength1)) {
            _parEMA1Length1 = par.getCurrValInt();
        }    
        if (parName.equalsIgnoreCase(PAR_NAME_EMALength2)) {
            _parEMA1Length2 = par.getCurrValInt();
        }    
        // 6. EMA2Cross
        if (parName.equalsIgnoreCase(PAR_NAME_EMA2Length1)) {
            _parEMA2Length1 = par.getCurrValInt();
        }            
        if (parName.equalsIgnoreCase(PAR_NAME_EMA2Length2)) {
            _parEMA2Length2 = par.getCurrValInt();
        }                
        // 7. EMA3Cross
        if (parName.equalsIgnoreCase(PAR_NAME_EMA3Length1)) {
            _parEMA3Length1 = par.getCurrValInt();
        }            
        if (parName.equalsIgnoreCase(PAR_NAME_EMA3Length2)) {
            _parEMA3Length2 = par.getCurrValInt();
        }                
        // 8. MACD
        if (parName.equalsIgnoreCase(PAR_NAME_MACDLengthFast)) {
            _parMACDLengthFast = par.getCurrValInt();
        }
        if (parName.equalsIgnoreCase(PAR_NAME_MACDLengthSlow)) {
            _parMACDLengthSlow = par.getCurrValInt();
        }                    
        if (parName.equalsIgnoreCase(PAR_NAME_MACDLength)) {
            _parMACDLength = par.getCurrValInt();
        }                    
        // 9. Regression
        if (parName.equalsIgnoreCase(PAR_NAME_REGRLength)) {
            _parRegrLength = par.getCurrValInt();
        }                    
        if (parName.equalsIgnoreCase(PAR_NAME_REGRType)) {
            _parRegrType = par.getCurrValInt();
        }                    
        // 10. RSI
        if (parName.equalsIgnoreCase(PAR_NAME_RSILENGTH)) {
            _parRsiLength = par.getCurrValInt();
        }                    
        if (parName.equalsIgnoreCase(PAR_NAME_RSI_OB)) {
            // The RSI bounds passed to the indicator are kept separate from the Exit bounds used
            // by the crossing tests in calcBTC and calcSTC.
            _parRsiOb = par.getCurrValDouble();
        }                    
        if (parName.equalsIgnoreCase(PAR_NAME_RSI_OS)) {
            _parRsiOs = par.getCurrValDouble();
        }                    
        // 11. Stoch (Fast)
        if (parName.equalsIgnoreCase(PAR_NAME_STOCH_LENGTHK)) {
            _parStochLengthK = par.getCurrValInt();
        }                    
        if (parName.equalsIgnoreCase(PAR_NAME_STOCH_LENGTHD)) {
            _parStochLengthD = par.getCurrValInt();
        }                    
        // 12. Williams
        if (parName.equalsIgnoreCase(PAR_NAME_WILL_LENGTH)) {
            _parWillLength = par.getCurrValInt();
        }                    
        if (parName.equalsIgnoreCase(PAR_NAME_WILL_OB)) {
            _parWillOb = par.getCurrValDouble();
        }                    
        if (parName.equalsIgnoreCase(PAR_NAME_WILL_OS)) {
            _parWillOs = par.getCurrValDouble();
        }                 
        // 13. CCI ExitParams
        if (parName.equalsIgnoreCase(PAR_NAME_EXIT_CCILevel)) {
            // CCI ExitParams
            _parExitCCILevel = par.getCurrValDouble();
        }
        // 14. RSI ExitParams
        if (parName.equalsIgnoreCase(PAR_NAME_EXIT_RSI_OB)) {
            // RSI ExitParams
            _parExitRsiOb = par.getCurrValDouble();
        }
        // 14. RSI ExitParams
        if (parName.equalsIgnoreCase(PAR_NAME_EXIT_RSI_OS)) {
            // RSI ExitParams
            _parExitRsiOs = par.getCurrValDouble();
        }  
        
        // Success
        return 0;
    }
    
    private BMDataTrack getTrackMain() {
        // The track is fetched from the manager on each call rather than cached, so it follows
        // whatever track the manager currently holds.
        return _btMgr.getTrackMain();
    }
    
    // Check BTO
    private void calcBTO(BMBar bar, BMInd ind, int idxState, int arrIdx) {
        // Reads the indicator's state slot for this bar, truncated to an int. Only 2 or -2 sets a
        // vote. Any other value, including 1 and -1, only ages the vote already in the slot.
        int nDir = (int)bar.getVal(getTrackMain().getIndIdx(ind, idxState));
        if (nDir == 2) {
            // MACD gets an extra log line with the value from slot 0, but only while live.
            // Backtests write no log line from here.
            if (ind == _indMACD && _btMgr.isLiveActive()) {
                double fMACD = bar.getVal(getTrackMain().getIndIdx(ind, 0));
                _btMgr.addLog("MACD BTO+: C="+bar._bar._barClose+" MACD="+fMACD);
            }
            // A fresh +1 restarts the slot's lifetime from this bar, even if the slot already held
            // +1.
            _arrBTO[arrIdx] = 1;
            _arrBTOBarNbr[arrIdx] = bar._bar._barNbr;
            return;
        }
        if (nDir == -2) {
            if (ind == _indMACD && _btMgr.isLiveActive()) {
                double fMACD = bar.getVal(getTrackMain().getIndIdx(ind, 0));
                _btMgr.addLog("MACD BTO-: C="+bar._bar._barClose+" MACD="+fMACD);
            }
            _arrBTO[arrIdx] = -1;
            _arrBTOBarNbr[arrIdx] = bar._bar._barNbr;
            return;
        }
        // Zero signal
        int nBar = _arrBTOBarNbr[arrIdx];
        // A stamp of zero or less means the slot is empty, either never set or already cleared, so
        // there is nothing to age.
        if (nBar <= 0) {
            return;
        }
        // Check age of signal
        int nAge = bar._bar._barNbr - nBar;
        // Age is counted in bar numbers. For example, a slot stamped on bar 100 with a lifetime of
        // 3 is kept while the current bar is 101 to 103 and cleared on bar 104.
        if (nAge <= _parBTO_Alive) {
            return;
        }
        // Set to zero if too old
        _arrBTO[arrIdx] = 0;
        _arrBTOBarNbr[arrIdx] = 0;
    }
    
    // Check STO
    private void calcSTO(BMBar bar, BMInd ind, int idxState, int arrIdx) {
        // Uses the same rule as calcBTO, but writes the STO arrays and ages slots with
        // _parSTO_Alive, which lets the two families have different vote lifetimes.
        int nDir = (int)bar.getVal(getTrackMain().getIndIdx(ind, idxState));
        if (nDir == 2) {
            if (ind == _indMACD && _btMgr.isLiveActive()) {
                double fMACD = bar.getVal(getTrackMain().getIndIdx(ind, 0));
                _btMgr.addLog("MACD STO+: C="+bar._bar._barClose+" MACD="+fMACD);
            }
            _arrSTO[arrIdx] = 1;
            _arrSTOBarNbr[arrIdx] = bar._bar._barNbr;
            return;
        }
        if (nDir == -2) {
            if (ind == _indMACD && _btMgr.isLiveActive()) {
                double fMACD = bar.getVal(getTrackMain().getIndIdx(ind, 0));
                _btMgr.addLog("MACD STO-: C="+bar._bar._barClose+" MACD="+fMACD);
            }
            // A -2 state gives -1. An STO entry needs every enabled STO slot to hold this value at
            // the same time.
            _arrSTO[arrIdx] = -1;
            _arrSTOBarNbr[arrIdx] = bar._bar._barNbr;
            return;
        }
        // Zero signal
        int nBar = _arrSTOBarNbr[arrIdx];
        if (nBar <= 0) {
            return;
        }
        // Check age of signal
        int nAge = bar._bar._barNbr - nBar;
        // Age is checked against the STO lifetime rather than the BTO one.
        if (nAge <= _parSTO_Alive) {
            return;
        }
        // Set to zero if too old
        _arrSTO[arrIdx] = 0;
        _arrSTOBarNbr[arrIdx] = 0;
    }
    
    // Check BTC
    private void calcBTC(BMBar bar, BMInd ind, int idxState, int arrIdx, int idxIndVal) {
        // Default implementation for everything except CCI and RSI
        // CCI: user closing parameter
        // RSI: Check for various orientations of crossing Overbought or Oversold
        // The idxIndVal is the custom value or index based on indicator type
        double indVal = bar.getVal(getTrackMain().getIndIdx(ind, idxIndVal));
        // The previous bar is looked up by bar number minus one. If none is found, the CCI and RSI
        // tests produce no cross, and the slot only ages.
        BMBar barPrev = getTrackMain().findBar(bar._bar._barNbr - 1);
        int nDir = 0;
        // CCI and RSI get their own crossing tests against the Exit levels. Every other indicator
        // uses the state slot, like calcBTO. In all cases only 2 or -2 sets a vote.
        switch (ind.getIndType()) {
            case CCI:
                // CCI
                if (indVal == UtilMisc.VAL_UNSET || barPrev == null) {
                    break;
                }
                // CCI
                double fCCILevel = _parExitCCILevel;
                double cciVal = indVal;
                double valPrev = barPrev.getVal(getTrackMain().getIndIdx(ind, idxIndVal));
                if (valPrev == UtilMisc.VAL_UNSET) {
                    break;
                }
                // BTC CCI: cross of Exit Level in either direction
                if (valPrev >= fCCILevel && cciVal < fCCILevel) {
                    nDir = -2;
                }
                if (valPrev <= -fCCILevel && cciVal > -fCCILevel) {
                    nDir = 2;
                }
                break;
            case RSI:
                // RSI
                if (indVal == UtilMisc.VAL_UNSET || barPrev == null) {
                    break;
                }
                // BTC RSI: If Overbought inZone, if cross down Overbought=Exit
                // BTC RSI: If Oversold inZone, if cross up Oversold=Exit
                // RSI
                double rsiVal = indVal;
                double fRSI_OB = _parExitRsiOb;
                double fRSI_OS = _parExitRsiOs;
                // The in-zone values of -1 and 1 set here do not create a vote, because only 2 and
                // -2 do. They remain only when the cross tests below do not fire, and the slot
                // then just ages.
                if (rsiVal >= fRSI_OB) {
                    nDir = -1;
                }
                if (rsiVal <= fRSI_OS) {
                    nDir = 1;
                }	
                // Previous value
                valPrev = barPrev.getVal(getTrackMain().getIndIdx(ind, idxIndVal));
                // If the previous value is unset, the test stops with any in-zone value of -1 or
                // 1, which still creates no vote.
                if (valPrev == UtilMisc.VAL_UNSET) {
                    break;
                }
                // Example with bounds 70 and 30: a previous value of 72 and a current value of 68
                // give -2. A previous value of 28 and a current value of 33 give 2. A previous
                // value of 65 and a current value of 75 stay at -1, so there is no vote.
                if (valPrev >= fRSI_OB && rsiVal < fRSI_OB) {
                    nDir = -2;
                }
                if (valPrev <= fRSI_OS && rsiVal > fRSI_OS) {
                    nDir = 2;
                }
                break;
            default:
                // This is the same state slot that calcBTO reads for the indicator, so non-CCI,
                // non-RSI votes follow the indicator's own crossing flags.
                nDir = (int)bar.getVal(getTrackMain().getIndIdx(ind, idxState));
                break;
        }
        if (nDir == 2) {
            _arrBTC[arrIdx] = 1;
            _arrBTCBarNbr[arrIdx] = bar._bar._barNbr;
            return;
        }
        if (nDir == -2) {
            _arrBTC[arrIdx] = -1;
            _arrBTCBarNbr[arrIdx] = bar._bar._barNbr;
            return;
        }
        // Zero signal
        int nBar = _arrBTCBarNbr[arrIdx];
        if (nBar <= 0) {
            return;
        }
        // Check age of signal
        int nAge = bar._bar._barNbr - nBar;
        // Aging uses the BTC lifetime. For example, with _parBTC_Alive at 2, a vote stamped on bar
        // 40 is cleared on bar 43.
        if (nAge <= _parBTC_Alive) {
            return;
        }
        // Set to zero if too old
        _arrBTC[arrIdx] = 0;
        _arrBTCBarNbr[arrIdx] = 0;
    }
    
    // Check STC
    private void calcSTC(BMBar bar, BMInd ind, int idxState, int arrIdx, int idxIndVal) {
        // Default implementation for everything except CCI and RSI
        // CCI: user closing parameter
        // RSI: Check for various orientations of crossing Overbought or Oversold
        // The idxIndVal is the custom value or index based on indicator type
        double indVal = bar.getVal(getTrackMain().getIndIdx(ind, idxIndVal));
        // This is laid out like calcBTC and uses the same Exit levels and crossing rules, but
        // writes the STC arrays and ages them with _parSTC_Alive.
        BMBar barPrev = getTrackMain().findBar(bar._bar._barNbr - 1);
        int nDir = 0;
        switch (ind.getIndType()) {
            case CCI:
                // CCI
                if (indVal == UtilMisc.VAL_UNSET || barPrev == null) {
                    break;
                }
                // CCI
                double fCCILevel = _parExitCCILevel;
                double cciVal = indVal;
                double valPrev = barPrev.getVal(getTrackMain().getIndIdx(ind, idxIndVal));
                if (valPrev == UtilMisc.VAL_UNSET) {
                    break;
                }
                // STC CCI: cross of Exit Level in either direction
                if (valPrev >= fCCILevel && cciVal < fCCILevel) {
                    nDir = -2;
                }
                if (valPrev <= -fCCILevel && cciVal > -fCCILevel) {
                    nDir = 2;
                }
                break;
            case RSI:
                // RSI
                if (indVal == UtilMisc.VAL_UNSET || barPrev == null) {
                    break;
                }
                // STC RSI: If Overbought inZone, if cross down Overbought=Exit
                // STC RSI: If Oversold inZone, if cross up Oversold=Exit
                // RSI
                double rsiVal = indVal;
                double fRSI_OB = _parExitRsiOb;
                double fRSI_OS = _parExitRsiOs;
                // As in calcBTC, the in-zone values set here never become votes on their own; only
                // the cross tests below can set a vote.
                if (rsiVal >= fRSI_OB) {
                    nDir = -1;
                }
                if (rsiVal <= fRSI_OS) {
                    nDir = 1;
                }	
                // Previous value
                valPrev = barPrev.getVal(getTrackMain().getIndIdx(ind, idxIndVal));
                if (valPrev == UtilMisc.VAL_UNSET) {
                    break;
                }
                // A cross down through the upper bound gives -2, which feeds the STC sum toward
                // the exit threshold for setups with positive original direction.
                if (valPrev >= fRSI_OB && rsiVal < fRSI_OB) {
                    nDir = -2;
                }
                if (valPrev <= fRSI_OS && rsiVal > fRSI_OS) {
                    nDir = 2;
                }
                break;
            default:
                // Other indicators take their state from the same slot used for STO, so an STC
                // vote and an STO vote for one indicator come from the same flag.
                nDir = (int)bar.getVal(getTrackMain().getIndIdx(ind, idxState));
                break;
        }
        if (nDir == 2) {
            _arrSTC[arrIdx] = 1;
            _arrSTCBarNbr[arrIdx] = bar._bar._barNbr;
            return;
        }
        if (nDir == -2) {
            _arrSTC[arrIdx] = -1;
            _arrSTCBarNbr[arrIdx] = bar._bar._barNbr;
            return;
        }
        // Zero signal
        int nBar = _arrSTCBarNbr[arrIdx];
        if (nBar <= 0) {
            return;
        }
        // Check age of signal
        int nAge = bar._bar._barNbr - nBar;
        // Aging is checked against the STC lifetime, so STC exit votes can live longer or shorter
        // than the STO entry votes.
        if (nAge <= _parSTC_Alive) {
            return;
        }
        // Set to zero if too old
        _arrSTC[arrIdx] = 0;
        _arrSTCBarNbr[arrIdx] = 0;
    }
    
}
