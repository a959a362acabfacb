/*
 * Reserves one value slot and a calc but writes no values itself; it only rejects bars after the
 * first when no parameter is set.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;

public class IndClone implements BMDataTrack.BMIndicator
{
	private BMInd _indBM;

	public IndClone(BMInd inBM)
	{
		_indBM = inBM;
		_indBM.setNumVal(1);
	}
	
	@Override
	public String ind_getHdr()
	{
		return "Val,";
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

		//get the params
		int nMaxPar = _indBM.getNumPar();
		// Reports the missing parameter through the track's response and returns -1 to the caller.
		if(nMaxPar < 1)
		{
			_indBM.getTrack().setResponse("Missing Parameter in: " + this+"("+nMaxPar+")");
			return -1;
		}
		
		//this are just clone of the parent data
		
		return 0;
	}
	
} //class IndClone
