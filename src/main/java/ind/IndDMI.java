package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

/**
 * Writes three values, or eleven when _bStochExtra is set, in header order.
 */
public class IndDMI implements BMDataTrack.BMIndicator
{
	private BMInd _indBM;

	public IndDMI(BMInd inBM)
	{
		_indBM = inBM;
		_indBM.setNumVal(3);
	}

	@Override
	public String ind_getHdr()
	{
		String strHdr = "DMI+,DMI-,DMIOsc,";
		if(_indBM._bStochExtra)
			strHdr += "TrueRange,AvgTR,dmiUp,AvgdmiUp,dmiDn,AvgdmiDn,hiDiff,loDiff,";
	
		return strHdr;
	}
	
	@Override
	public int ind_init(int nMinStart)
	{
		// 3 values, or 11 with _bStochExtra, which callers raise after construction
		_indBM.setNumVal(_indBM._bStochExtra ? 11 : 3);
		UtilCalc calcAvg = new UtilCalc();
		calcAvg.init(nMinStart);
		_indBM.addCalc(calcAvg);

		//upside
		calcAvg = new UtilCalc();
		calcAvg.init(nMinStart);
		_indBM.addCalc(calcAvg);
		
		//down side
		calcAvg = new UtilCalc();
		calcAvg.init(nMinStart);
		_indBM.addCalc(calcAvg);
		
		return nMinStart;
	}
	
	@Override
	public int ind_calc(BMBar bmBar, BMBar bmBarPrev, UtilCalc calc)
	{
		if(bmBarPrev == null)
			return 0;
		
		if(bmBarPrev == null)
			return -2;

		//get the trueRange
		double fTrueRange = BMBar.TrueRange(bmBar._bar._barHigh, bmBar._bar._barLow, bmBarPrev._bar._barClose);

		//get our average method
		int nType = UtilMisc.roundDouble(_indBM.getPar(1));

		// Only positive true ranges enter the average, while the up and down averages below take
		// every bar, zeros included.
		if(fTrueRange > 0.0)
			calc.addAvg(fTrueRange,nType);

		double fAvgTR = calc._fResult;
				
		//get the difference which will determine if this is triggering this event
		double hiDiff = bmBar._bar._barHigh - bmBarPrev._bar._barHigh;
		double loDiff = bmBarPrev._bar._barLow - bmBar._bar._barLow;

		//Get the +DM in the up steady, and the-DM in its downs trend
		double dmiUp = 0;
		// Only the larger positive move counts: high up 2 and low down 1 give dmiUp 2 and dmiDn 0;
		// equal moves give both zero.
		if(hiDiff > loDiff && hiDiff > 0)
			dmiUp = hiDiff;

		//now get the down side
		double dmiDn = 0;
		if(loDiff > hiDiff && loDiff > 0)
			dmiDn = loDiff;

		//get our results
		UtilCalc calcUp = _indBM.getCalc(1);
		UtilCalc calcDn = _indBM.getCalc(2);
		
		calcUp.addAvg(dmiUp,nType);
		calcDn.addAvg(dmiDn,nType);

		double fDMIUp = 0;
		double fDMIDn = 0;
		
		// A non-positive average range leaves both at zero instead of dividing; an average up move
		// of 1.5 over an average range of 3 gives 50.
		if(fAvgTR > 0)
		{
			fDMIUp = 100.0 * calcUp._fResult / fAvgTR;
			fDMIDn = 100.0 * calcDn._fResult / fAvgTR;
		}
		
		double fDMIOsc = fDMIUp - fDMIDn;

		bmBar.addVal(fDMIUp);
		bmBar.addVal(fDMIDn);
		bmBar.addVal(fDMIOsc);

		//the rest is stuff we want to write out for testing
		if(_indBM._bStochExtra)
		{
			bmBar.addVal(fTrueRange);
			bmBar.addVal(fAvgTR);
			bmBar.addVal(dmiUp);
			bmBar.addVal(calcUp._fResult);
			bmBar.addVal(dmiDn);
			bmBar.addVal(calcDn._fResult);
			bmBar.addVal(hiDiff);
			bmBar.addVal(loDiff);
			
		}
		
		return 0;
	}
	
} //class IndDMI
