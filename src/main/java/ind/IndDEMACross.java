package ind;

import pelvino.BMBar;
import pelvino.BMDataTrack;
import pelvino.BMInd;
import pelvino.UtilCalc;
import pelvino.UtilMisc;

//double-exponential moving averages
public class IndDEMACross implements BMDataTrack.BMIndicator
{
	/**
	 * The addVal order at the end must match these offsets, since the previous bar is read back
	 * through them.
	 */
	public static final int DEMACROSS1 = 0;
	public static final int DEMACROSS2 = 1;
	public static final int DEMACROSS_STATE = 2;
	
	private BMInd _indBM;

	public IndDEMACross(BMInd inBM)
	{
		_indBM = inBM;
		_indBM.setNumVal(3);
	}

	@Override
	public String ind_getHdr()
	{
		if(_indBM.getNumPar() < 2)
			return "DEMA1,DEMA2,State,";
		
		return "DEMA1("+String.format("%.0f",_indBM.getPar(0))+")," +
				"DEMA2("+String.format("%.0f",_indBM.getPar(1))+"),State,";
	}

	@Override
	public int ind_init(int nMinStart)
	{
		//our 1st EMA
		UtilCalc calcEMA1 = new UtilCalc();
		// Calcs must be added in this order; ind_calc fetches the second to fourth by index 1 to
		// 3.
		calcEMA1.init(nMinStart);
		_indBM.addCalc(calcEMA1);

		//ema of ema1
		UtilCalc calcEMA1ofEMA = new UtilCalc();
		calcEMA1ofEMA.init(nMinStart);
		_indBM.addCalc(calcEMA1ofEMA);

		//do another for ema2
		int nLen2 = (int) _indBM.getPar(1);

		//our 2nd EMA
		UtilCalc calcEMA2 = new UtilCalc();
		// The second pair takes parameter 1 cut to an int, so 20.7 gives 20.
		calcEMA2.init(nLen2);
		_indBM.addCalc(calcEMA2);

		//ema of ema2
		UtilCalc calcEMA2ofEMA = new UtilCalc();
		calcEMA2ofEMA.init(nLen2);
		_indBM.addCalc(calcEMA2ofEMA);

		return 0;
	}

	@Override
	public int ind_calc(BMBar bmBar, BMBar bmBarPrev, UtilCalc calc)
	{
		if(bmBarPrev == null)
			return 0;

		//get the params
		int nMaxPar = _indBM.getNumPar();
		if(nMaxPar < 1)
		{
			_indBM.getTrack().setResponse("Missing Parameter in: " + this+"("+nMaxPar+")");
		}

		//1st EMA
		if(calc.addEma(bmBar._bar._barClose) == false)
			return -2;

		//2nd EMA
		//get our next calc object
		UtilCalc calcEMA2 = _indBM.getCalc(1); 
		if(calcEMA2.addEma(calc._fResult) == false)
			return -2;

		// Twice the EMA less the EMA of that EMA: 10 and 9 give 11.
		double fDEMA1 = (2.0 * calc._fResult) - calcEMA2._fResult;

		//3rd EMA
		UtilCalc calcEMA3 = _indBM.getCalc(2); 
		if(calcEMA3.addEma(bmBar._bar._barClose) == false)
			return -2;

		//4th EMA
		UtilCalc calcEMA4 = _indBM.getCalc(3); 
		if(calcEMA4.addEma(calcEMA3._fResult) == false)
			return -2;

		double fDEMA2 = (2.0 * calcEMA3._fResult) - calcEMA4._fResult;

		//last crossover state
		double fState = UtilMisc.VAL_UNSET;
		double fPrevDEMA1 = UtilMisc.VAL_UNSET;
		double fPrevDEMA2 = UtilMisc.VAL_UNSET;

		// Before the first EMA holds _maxWant samples, fState stays 1E09 and no crossing can fire.
		if(bmBarPrev != null && calc._cntAll >= calc._maxWant)
		{
			//set curr cross over state
			if(fDEMA1 < fDEMA2)
				fState = -1.0;
			if(fDEMA1 > fDEMA2)
				fState = 1.0;

			//get some parent data
			fPrevDEMA1 = bmBarPrev.getVal(_indBM.getTrack().getIndIdx(_indBM,DEMACROSS1));
			fPrevDEMA2 = bmBarPrev.getVal(_indBM.getTrack().getIndIdx(_indBM,DEMACROSS2));
		}

		//buy/sell signals happen at cross over points
		//that is two-bars in a row where state changes
		if(fPrevDEMA1 != UtilMisc.VAL_UNSET && fPrevDEMA2 != UtilMisc.VAL_UNSET)
		{
			// Moving off equal values also counts as a crossing.
			if(fDEMA1 < fDEMA2 && 
					fPrevDEMA1 >= fPrevDEMA2)					
			{
				//lost LONG position
				fState = -2.0;
			}
			if(fDEMA1 > fDEMA2 && 
					fPrevDEMA1 <= fPrevDEMA2)					
			{
				//gain LONG position
				fState = 2.0;
			}
		}

		bmBar.addVal(fDEMA1);
		bmBar.addVal(fDEMA2);
		bmBar.addVal(fState);

		return 0;
	}

} //class IndDEMACross
