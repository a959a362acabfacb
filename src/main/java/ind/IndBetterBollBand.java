/*
 * Builds bands from a double-smoothed typical price. Two chained EMAs with alpha 2/(lookback+1)
 * give a lag-corrected center, and the same chain run on the absolute distance from that center
 * gives the band width. The width times the deviation count offsets the upper and lower bands.
 */
package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

/**
 * Writes the three bands, then the four smoothing states. The next bar reads those states back at
 * this indicator's value indices 3 to 6, so the addVal order must stay in step.
 */
public class IndBetterBollBand implements BMDataTrack.BMIndicator
{
	private BMInd _indBM;

	public IndBetterBollBand(BMInd inBM)
	{
		_indBM = inBM;
		_indBM.setNumVal(7);
	}
	
	@Override
	public String ind_getHdr()
	{
		return "BollUp,BollMid,BollLow,MT,UT,MT2,UT2,";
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
		if(nMaxPar < 2)
		{
			_indBM.getTrack().setResponse("Missing Parameter in: " + this+"("+nMaxPar+")");
			return -1;
		}
		
		double fLookback = _indBM.getPar(0);
		double fNumDev = _indBM.getPar(1);
		
		double fSRC = bmBar._bar.getHLC();
		// Lookback 9 gives alpha 0.2.
		double fALP = 2.0 / (fLookback + 1.0);
		
		double fMTPrev = bmBarPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, 3));
		// A previous bar with no stored state, such as the first computed bar, seeds the smoothing
		// from zero.
		if(fMTPrev == UtilMisc.VAL_UNSET)
			fMTPrev = 0.0;
		double fUTPrev = bmBarPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, 4));
		if(fUTPrev == UtilMisc.VAL_UNSET)
			fUTPrev = 0.0;
		double fMT2Prev = bmBarPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, 5));
		if(fMT2Prev == UtilMisc.VAL_UNSET)
			fMT2Prev = 0.0;
		double fUT2Prev = bmBarPrev.getVal(_indBM.getTrack().getIndIdx(_indBM, 6));
		if(fUT2Prev == UtilMisc.VAL_UNSET)
			fUT2Prev = 0.0;
		
		double fMT = fALP * fSRC + (1.0 - fALP) * fMTPrev;
		double fUT = fALP * fMT + (1.0 - fALP) * fUTPrev;
		// Lag-corrected center from the two EMA stages; with alpha 0.2, MT 10 and UT 9 it is
		// (1.8*10 - 9)/0.8 = 11.25.
		double fDT = (((2.0 - fALP) * fMT) - fUT) / (1.0 - fALP);
		
		double fMT2 = fALP * UtilMisc.absDbl(fSRC - fDT) + (1.0 - fALP) * fMT2Prev;
		double fUT2 = fALP * fMT2 + (1.0 - fALP) * fUT2Prev;
		double fDT2 = (((2.0 - fALP) * fMT2) - fUT2) / (1.0 - fALP);
		
		// Parameter 1 scales the smoothed absolute deviation; e.g. DT 50, DT2 2 and two deviations
		// give bands at 54 and 46.
		double fDev = fNumDev * fDT2;
		
		double fBUT = fDT + fDev;
		double fBLT = fDT - fDev;
		
		bmBar.addVal(fBUT);
		bmBar.addVal(fDT);
		bmBar.addVal(fBLT);

		bmBar.addVal(fMT);
		bmBar.addVal(fUT);
		bmBar.addVal(fMT2);
		bmBar.addVal(fUT2);

		return 0;
	}
	
} //class IndBetterBollBand
