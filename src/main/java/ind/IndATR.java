/*
 * Computes average true range. Each bar after the first gets its true range against the previous
 * close. Positive ranges from bars with volume feed the simple average held by the calc registered
 * in ind_init. Both the average and the raw range are written as this indicator's two values.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;

public class IndATR implements BMDataTrack.BMIndicator
{
	private BMInd _indBM;

	public IndATR(BMInd inBM)
	{
		_indBM = inBM;
		_indBM.setNumVal(2);
	}
	
	@Override
	public String ind_getHdr()
	{
		return "ATR,TR,";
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
	public int ind_calc(BMBar bmBar, BMBar bmBarPrev, UtilCalc calcAvg)
	{
		if(bmBarPrev == null)
			return 0;

		//get the params
		int nMaxPar = _indBM.getNumPar();
		if(nMaxPar < 1)
		{
			_indBM.getTrack().setResponse("Missing Parameter in: " + this+"("+nMaxPar+")");
			return -1;
		}
		
		//get the trueRange
		double fPrecClose = 0.0;
		if(bmBarPrev != null)
			fPrecClose = bmBarPrev._bar._barClose;
		double fTrueRange = BMBar.TrueRange(bmBar._bar._barHigh, bmBar._bar._barLow, fPrecClose);

		// Zero-range or zero-volume bars add no sample, so the average written below is whatever
		// the calc already holds.
		if(fTrueRange > 0.0 && bmBar._bar._barVolume > 0.0)
			calcAvg.addSma(fTrueRange);

		double fAvgTR = calcAvg._fResult;

		bmBar.addVal(fAvgTR);
		bmBar.addVal(fTrueRange);

		return 0;
	}
	
} //class IndATR
