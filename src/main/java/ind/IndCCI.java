/*
 * Computes the commodity channel index from the typical price, plus a state flag per bar. The calc
 * averages the price, and the index is filled only once the calc has its wanted count. The state
 * marks the sign of the index, or a crossing of the configured levels against the previous bar's
 * stored index.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

public class IndCCI implements BMDataTrack.BMIndicator
{
	public static final int CCI_VAL = 0;
	public static final int CCI_STATE = 1;
	
	private BMInd _indBM;

	public IndCCI(BMInd inBM)
	{
		_indBM = inBM;
		_indBM.setNumVal(2);
	}
	
	@Override
	public String ind_getHdr()
	{
		if(_indBM.getNumPar() < 1)
			return "CCI,State,";
		
		// Parameter 0 is printed rounded, e.g. "CCI(20),State,".
		return "CCI("+String.format("%.0f",_indBM.getPar(0))+"),State,";
	}
	
	@Override
	public int ind_init(int nMinStart)
	{
		UtilCalc calcAvg = new UtilCalc();
		calcAvg.init(nMinStart);
		_indBM.addCalc(calcAvg);

		calcAvg = new UtilCalc();
		calcAvg.init(nMinStart);
		_indBM.addCalc(calcAvg);
		return 0;
	}
	
	@Override
	public int ind_calc(BMBar bmBar, BMBar bmBarPrev, UtilCalc calc)
	{
		//get the params
		int nMaxPar = _indBM.getNumPar();
		if(nMaxPar < 1)
		{
			_indBM.getTrack().setResponse("Missing Parameter in: " + this+"("+nMaxPar+")");
			return -1;
		}
		
		double fVal = UtilMisc.VAL_UNSET;
		double fState = UtilMisc.VAL_UNSET;
		
		double fPrc = bmBar._bar.getHLC();

		//get the average
		if(calc.addSma(fPrc) == false)
			return -2;
		
		// Until the calc has its wanted number of samples the index stays unset; e.g. price 110,
		// average 100 and mean difference 5 give 10 / 0.075 = 133.3.
		if(calc._cntAll >= calc._maxWant)
		{
			double fMeanDiff =  calc.calcMeanDiff();
			fVal = (fPrc - calc._fResult) / (0.015 * fMeanDiff);
		}

		//get our cci state
		if(fVal < 0.0)
			fState = -1.0;
		if(fVal > 0.0)
			fState = 1.0;
		
		double fPrevVal = UtilMisc.VAL_UNSET;
		if(bmBarPrev != null)
			fPrevVal = bmBarPrev.getVal(_indBM.getTrack().getIndIdx(_indBM,CCI_VAL));
		
		// Levels default to +/-100; parameter 1 sets both symmetrically, and parameter 2, when
		// present, replaces the lower one.
		double fCCILevelUp = 100.0;
		double fCCILevelDn = -100.0;
		if(_indBM.getNumPar() > 1)
		{
			fCCILevelUp = _indBM.getPar(1);
			fCCILevelDn = -fCCILevelUp;
			if(_indBM.getNumPar() > 2)
				fCCILevelDn = _indBM.getPar(2);
		}
		
		if(fPrevVal != UtilMisc.VAL_UNSET)
		{
			// -2 marks falling back below the upper level, and 2 marks rising back above the lower
			// level.
			if(fPrevVal >= fCCILevelUp &&
					fVal < fCCILevelUp)
			{
				//lost LONG position
				fState = -2.0;
			}
			if(fPrevVal <= fCCILevelDn &&
					fVal > fCCILevelDn)
			{
				//gain LONG position
				fState = 2.0;
			}
			
		}
		
		bmBar.addVal(fVal);
		bmBar.addVal(fState);

		return 2;
	}
	
} //class IndCCI
