/*
 * Builds Bollinger bands on closing prices. The calc's simple moving average is the middle band,
 * and parameter 1 times the calc's standard deviation sets the distance to the upper and lower
 * bands.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;

public class IndBollBand implements BMDataTrack.BMIndicator
{
	private BMInd _indBM;

	public IndBollBand(BMInd inBM)
	{
		_indBM = inBM;
		_indBM.setNumVal(3);
	}
	
	@Override
	public String ind_getHdr()
	{
		return "BollUp,BollMid,BollLow,";
	}
	
	@Override
	public int ind_init(int nMinStart)
	{
		UtilCalc calcAvg = new UtilCalc();
		calcAvg.init(nMinStart);
		_indBM.addCalc(calcAvg);
		return 0;
	}
	
	@Override
	public int ind_calc(BMBar bmBar, BMBar bmBarPrev, UtilCalc calc)
	{
		if(bmBarPrev == null)
			return 0;

		if(_indBM.getNumPar() < 2)
		{
			_indBM.getTrack().setResponse("Missing Parameter in: " + this+"("+_indBM.getNumPar()+")");
			return -1;
		}

		//get the average
		if(calc.addSma(bmBar._bar._barClose) == false)
			return -2;

		double fVal = calc._fResult;
		
		double fNumDev = _indBM.getPar(1);
		// E.g. average 100, deviation 2 and a count of 2 give bands of 104, 100 and 96.
		double fDev = fNumDev * calc.calcStdDev(false);
		
		bmBar.addVal(fVal + fDev);
		bmBar.addVal(fVal);
		bmBar.addVal(fVal - fDev);

		return 0;
	}
	
} //class IndBollBand
