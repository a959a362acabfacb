package pelvino;

/**
 * Calculate avg, max, min, SMA, EMA
 * 
 */
public class UtilCalc {
	/**
	 * Ring buffer of the last _maxWant values. It stays null until init, so every add and get
	 * method needs init first.
	 */
	private double[] _arrVal;
	public int _maxUsed, _maxWant, _idxNext;
    public int     _cntAll;      // total of values added
	/**
	 * _valMax and _valMin track every value added, including ones already overwritten in the ring.
	 * addAllMa reuses _valMax as a running sum.
	 */
	public double _fResult, _valMax, _valMin;
	public boolean _bMinusOne = true;  // E.g. For SD, false=1/n; true=1/n-1
	
	public static final double CALC_NONVAL = -999999.0;

	public static final int AVG_SMA = 1;
    public static final int AVG_EMA   = 2;
    public static final int AVG_WMA    = 3;
    
	/**
	 * add Simple Moving Ave - overwrites the oldest value once full
	 * @param fVal
	 */
	public synchronized boolean addSma(double fVal) {
		// Min and max are seeded from the first value, so negative inputs are not compared against
		// a stale 0.
		int iIdx;
		double fSum;

		if (_maxUsed < 1) {
			_valMax = fVal;
			_valMin = fVal;
		}
		if (_valMax < fVal) _valMax = fVal;
		if (_valMin > fVal) _valMin = fVal;
		
		if ((_idxNext >= _maxWant) && (_maxWant>0)) {
			_idxNext = 0;
		}
		_arrVal[_idxNext++] = fVal;
		if (_maxUsed < _maxWant) _maxUsed++;
		_cntAll++;

		fSum = 0;
		// Sums only the slots filled so far, so while filling, values 2 and 4 with capacity 10
		// give 3.
		for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
			fSum += _arrVal[iIdx];
		}
		fSum /= _maxUsed;

		_fResult = fSum;
		return true;
	}

	/**
	 * Resets only the ring state. _cntAll, _fResult and min/max keep their earlier values.
	 */
	public boolean init(int nMax) {
		_arrVal = new double[nMax];
		_maxWant = nMax;
		_maxUsed = 0;
		_idxNext = 0;
		return true;
	}

	public void release() {
		// clean up - result is reset too
		_arrVal = null;  // discard memory
		_maxUsed = 0;
		_maxWant = 0;
		_cntAll = 0;
		_valMax = 0;
		_valMin = 0;
		_fResult = 0;
	}

	/**
	 * add Exponential Moving Average
	 * @param fVal
	 */
	public synchronized boolean addEma(double fVal) {
		int iIdx;
		boolean ret;
		double fSum,fVal2,vFac;

		ret = true;
		
		if (_maxUsed < 1) {
			_valMax = fVal;
			_valMin = fVal;
		}
			
		if (_valMax < fVal) _valMax = fVal;
		if (_valMin > fVal) _valMin = fVal;
		
		if ((_idxNext >= _maxWant) && (_maxWant>0)) {
			_idxNext = 0;
		}
		_arrVal[_idxNext++] = fVal;
		
		if (_maxUsed < _maxWant) _maxUsed++;
		_cntAll++;

		// first entry moving avg is SMA
		if (_cntAll <= _maxWant) {
			// Warm-up: until _cntAll exceeds _maxWant the result is the plain SMA, which then
			// seeds the EMA.
			fSum = 0;
			for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
				fSum += _arrVal[iIdx];
			}
			fSum /= (float)_maxUsed;	
			_fResult = fSum;
			ret = true;
			return ret;
		}

		// other moving average is EMA
		vFac = 2/((float)(_maxUsed+1));
		fVal2 = fVal * vFac;
		_fResult = fVal2 + _fResult*(1-vFac);
		ret = true;

		return ret;
	}

	/**
	 * uses all remembered values - returns % of values less or equal compared to fRef
	 * @param fRef
	 * @return
	 */
	public synchronized double calcRank(double fRef) {
		// Returns a fraction from 0 to 1, not a percent. 3 of 4 kept values <= fRef gives 0.75. An
		// empty buffer gives 0.
		double fRank = 0;
		int iIdx,nCnt;

		nCnt = 0;
		for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
			if (_arrVal[iIdx] <= fRef) nCnt++;
		}
		
		if (_maxUsed > 0) {
			fRank = (double)nCnt / _maxUsed;
		}
		
		return fRank;
	}

	public synchronized double calcStdDev(boolean bCalcAvg) {
		double fSum,fAdd;
		int iIdx;

		if (_maxUsed < 2) {
			return 0;  // return zero for 0 or 1 records
		}

		fSum = 0;
		// Also recomputes when _fResult is exactly 0. It overwrites _fResult, so an SMA or EMA
		// result is replaced by the plain mean.
		if (bCalcAvg || _fResult==0) { // otherwise reuse LAST average _fResult
			for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
				fSum += _arrVal[iIdx];
			}
			_fResult = fSum / _maxUsed;
		}

		fSum = 0;
		for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
			fAdd = _arrVal[iIdx] - _fResult;
			fAdd = (fAdd * fAdd);
			
			fSum += fAdd;
		}
		
		// Values 2 and 4 have mean 3 and squared sum 2. Dividing by n-1 gives sqrt(2)≈1.414;
		// dividing by n gives 1.
		if (!_bMinusOne) {
			fSum = fSum / _maxUsed;  // 1/n
		} else {
			fSum = fSum / (_maxUsed-1);  // 1/n-1
		}

		fSum = Math.sqrt(fSum);
		
		return fSum;
	}

	/**
	 * Average difference to average, uses 'N'
	 * @return
	 */
	public synchronized double calcMeanDiff() {
		double fSum,fAdd;
		int iIdx;

		// Overwrites _fResult with the plain mean. Values 1 and 3 give mean 2 and a result of 1.
		if (_maxUsed < 2) return 0;  // return zero for 0 or 1 records

		fSum = 0;
		for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
			fSum += _arrVal[iIdx];
		}
		_fResult = fSum / _maxUsed;

		fSum = 0;
		for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {

			fAdd = _arrVal[iIdx] - _fResult;
			fSum += UtilMisc.absDbl(fAdd);
		}
		
		fSum = fSum / _maxUsed;

		return fSum;
	}
	
	public double getMax() {
		double fVal,valMax;
		int iIdx,nCnt;

		// Scans only the kept values, unlike _valMax. Returns CALC_NONVAL when nothing is kept.
		nCnt = 0;
		valMax=0;
		for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
			if (iIdx == 0) {
				fVal = _arrVal[iIdx];
				valMax = fVal;
			} else {
				fVal = _arrVal[iIdx];
				if (valMax < fVal) valMax = fVal;
			}
			nCnt++;
		}

		if (nCnt > 0) return valMax;
		return CALC_NONVAL;
	}

	public double getMin() {
		double fVal,valMin;
		int iIdx,nCnt;

		// Kept values only, unlike _valMin. Returns CALC_NONVAL when empty.
		nCnt = 0;
		valMin=0;
		for (iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
			if (iIdx == 0) {
				fVal = _arrVal[iIdx];
				valMin = fVal;
			} else {
				fVal = _arrVal[iIdx];
				if (valMin > fVal) valMin = fVal;
			}
			nCnt++;
		}
		if (nCnt > 0) return valMin;

		return CALC_NONVAL;
	}

	/**
	 * return a debug/performance string showing count used/max
	 */
	@Override
    public String toString() {
		String strRet;

		strRet = "";
		strRet += "Max=";
		strRet += _maxUsed;
		strRet += "/";
		strRet += _maxWant;
		strRet += "/";
		strRet += _cntAll;
		
		strRet += " Result=";
		strRet += _fResult;
		
		strRet += " Min=";
		strRet += _valMin;
		
		strRet += " Max=";
		strRet += _valMax;
		
		return strRet;
	}

	/**
	 * Wilder's weighted MA
	 * run x cycles of SIMPLE MOV AVG to start WMA then continues WMA from there on
	 * @param fVal
	 * @return
	 */
	public synchronized double addWma(double fVal) {
		// Until _maxWant values are in, values go through addSma. After that they are not stored,
		// so the ring, _maxUsed and min/max stay frozen.
		double fWMAPrev,fWMA;  // Wilder Moving Ave
		
		// don't upset _idxNext and _maxUsed
		if (_cntAll < _maxWant) {
			addSma(fVal); // caller will NOT use result returned from this call!
			return _fResult;
		}
			
		// first x cycles we run SIMPLE MA
		// x cycles for the next WILDER's WMA
		fWMAPrev = _fResult * (_maxUsed-1); // previous average weighted by n-1
		// n=14, previous 0.6, new 2.0: (0.6*13 + 2.0)/14 = 0.7.
		fWMA = fWMAPrev + fVal;
		fWMA = 	fWMA / _maxUsed; // Wilder weighted MA
		_fResult = fWMA;
		return _fResult;
	}

	public boolean addAvg(double fVal, int nType) {
		boolean ret;
		
		ret = true;
		// Unknown types fall back to SMA. The WMA path always returns true.
		switch (nType) {
		case AVG_EMA:
			ret = addEma(fVal);
			break;
		case AVG_WMA:
			addWma(fVal);
			break;
		default:
			ret = addSma(fVal);
		}
		
		return ret;
	}
	
	public static void xmain(String[] args) {
		// Test driver printing to stderr. addAllMa runs before init and leaves _cntAll at 3, which
		// init does not reset.
		UtilCalc calc = new UtilCalc();
		
		calc.addAllMa(10);
		calc.addAllMa(30);
		calc.addAllMa(20);
		
		calc.init(4);
		calc.addSma(1);
		calc.addSma(2);
		calc.addSma(3);
		
		System.err.println(calc.getValBack(0));
		System.err.println(calc.getValBack(1));
		System.err.println(calc.getValBack(2));
		System.err.println(calc.getValBack(3));
		System.err.println(calc.getVal(0));
		System.err.println(calc.getVal(1));
		System.err.println(calc.getVal(2));
		System.err.println(calc.getVal(3));
		System.err.println(calc.getVal(4));
		
		calc.addSma(4);
		System.err.println(calc.getValBack(0));
		System.err.println(calc.getValBack(1));
		System.err.println(calc.getValBack(2));
		System.err.println(calc.getValBack(3));
		System.err.println(calc.getValBack(4));
		System.err.println(calc.getVal(0));
		System.err.println(calc.getVal(1));
		System.err.println(calc.getVal(2));
		System.err.println(calc.getVal(3));
		System.err.println(calc.getVal(4));
		
		calc.addSma(5);
		System.err.println(calc.getValBack(0));
		System.err.println(calc.getValBack(1));
		System.err.println(calc.getValBack(2));
		System.err.println(calc.getValBack(3));
		System.err.println(calc.getValBack(4));
		System.err.println(calc.getVal(0));
		System.err.println(calc.getVal(1));
		System.err.println(calc.getVal(2));
		System.err.println(calc.getVal(3));
		System.err.println(calc.getVal(4));
		
		System.err.println("Wilder Avg Test(WMA)");
		UtilCalc cal = new UtilCalc();
		
		cal.init(14);
		cal.addAvg(.91,3);	System.err.println(cal._fResult);
		cal.addAvg(.58,3);	System.err.println(cal._fResult);
		cal.addAvg(.51,3);	System.err.println(cal._fResult);
		cal.addAvg(.5,3);	System.err.println(cal._fResult);
		cal.addAvg(.58,3);	System.err.println(cal._fResult);
		cal.addAvg(.41,3);	System.err.println(cal._fResult);
		cal.addAvg(.26,3);	System.err.println(cal._fResult);
		cal.addAvg(.49,3);	System.err.println(cal._fResult);
		cal.addAvg(.6,3);	System.err.println(cal._fResult);
		cal.addAvg(.32,3);	System.err.println(cal._fResult);
		cal.addAvg(.93,3);	System.err.println(cal._fResult);
		cal.addAvg(.76,3);	System.err.println(cal._fResult);
		cal.addAvg(.45,3);	System.err.println(cal._fResult);
		cal.addAvg(.46,3);	System.err.println(cal._fResult);
		cal.addAvg(1.1,3);	System.err.println(cal._fResult);
		cal.addAvg(.48,3);	System.err.println(cal._fResult);
		cal.addAvg(.35,3);	System.err.println(cal._fResult);
		cal.addAvg(1.22,3);	System.err.println(cal._fResult);
		cal.addAvg(.65,3);	System.err.println(cal._fResult);
		cal.addAvg(.96,3);	System.err.println(cal._fResult);
		cal.addAvg(1.09,3);	System.err.println(cal._fResult);
		cal.addAvg(.93,3);	System.err.println(cal._fResult);
		cal.addAvg(1.85,3);	System.err.println(cal._fResult);
		cal.addAvg(.86,3);	System.err.println(cal._fResult);
		cal.addAvg(6.77,3);	System.err.println(cal._fResult);
		cal.addAvg(2.52,3);	System.err.println(cal._fResult);
		cal.addAvg(2.39,3);	System.err.println(cal._fResult);
		cal.addAvg(1.19,3);	System.err.println(cal._fResult);
		cal.addAvg(.94,3);	System.err.println(cal._fResult);
		cal.addAvg(1.06,3);	System.err.println(cal._fResult);
	}

	/**
	 * add Rolling Average - new average from previous average and new value
	 * @param fVal
	 */
	public synchronized boolean addRma(double fVal) {
		int iIdx;
		double fSum;

		if (_maxUsed < 1) {
			_valMax = fVal;
			_valMin = fVal;
		}
		if (_valMax < fVal) _valMax = fVal;
		if (_valMin > fVal) _valMin = fVal;
		
		if ((_idxNext >= _maxWant) && (_maxWant>0)) {
			_idxNext = 0;
		}
		_arrVal[_idxNext++] = fVal;
		if (_maxUsed < _maxWant) _maxUsed++;
		_cntAll++;

		// create a NEW average: (previous avg * (n-1) + new value) / n
		fSum = _fResult * (_maxWant-1);
		fSum += fVal;
		fSum = fSum / _maxWant;
		_fResult = fSum;
		return true;
	}

	/**
	 * get a Value currently in the moving average - 0 is newest and x is get-older-by-one value
	 * getValBack(0) is NOT necessarily same as arr[0]
	 * @param idxVal - idxVal=back
	 * @return
	 */
	public double getValBack(int idxVal) {
		int idxSlot;
		double fVal;

		if (idxVal < 0 || idxVal >= _maxUsed) {
			// 1E9 marks an index outside the kept values.
			return UtilMisc.VAL_UNSET;
		}

		// step back from the newest slot, wrapping around the ring buffer
		idxSlot = _idxNext-1 -idxVal;
		if (idxSlot < 0) {
			idxSlot += _maxUsed;
		}
				
		fVal = _arrVal[idxSlot];
		return fVal;
	}

	/**
	 * get a Value currently IN the calculator, work by index, idxVal=0 is the oldest value kept
	 * getValBack() is different - newest value is EXPECTED
	 * @param idxVal
	 * @return
	 */
	public double getVal(int idxVal) {
		int idxSlot;
		double fVal;

		if (idxVal < 0 || idxVal >= _maxUsed) {
			return UtilMisc.VAL_UNSET;
		}

		// With the same ring, getVal(0) gives slot -3+4 = 1, the oldest value, 2.
		idxSlot = _idxNext-1 - _maxUsed + idxVal + 1;
		if (idxSlot < 0) {
			idxSlot += _maxUsed;
		}
		fVal = _arrVal[idxSlot];

		return fVal;
	}

	/**
	 * do we have ALL of the values we need for calculation - count>=want
	 * @return
	 */
	public boolean hasAll() {
		// False before init or after release.
		if (_maxWant<1) return false;
		if (_maxUsed >= _maxWant) {
			return true;
		}
		return false;
	}

	public synchronized void addAllMa(double fVal) {
		// Running mean of everything added, using _valMax as the running sum. Do not mix this with
		// the other add methods on one instance.
		_cntAll++;
		_valMax += fVal;
		_fResult = _valMax / _cntAll;
	}

	public synchronized boolean addSmoothedAvg(double fVal,boolean bSmooth) {
        double fSum,fLastSum;

		if (!bSmooth) {
		    // 1. get the real average
			addSma(fVal);
			fSum = 0;
			for (int iIdx=0 ; iIdx<_maxUsed ; iIdx++) {
				fSum += _arrVal[iIdx];
			}
			// Divides by _maxWant, not by the count kept, so while filling the result is pulled
			// toward 0. Capacity 4 holding 2 and 4 gives 1.5.
			fSum /= (double) _maxWant;
		  	_fResult = fSum;
		  	return true;
		}

		// expect _maxUsed to be at max now
		double fNewAvg;
		// The smoothed step does not store fVal: (previous*(n-1) + fVal)/n.
		fLastSum = _fResult * (_maxWant-1);
		fNewAvg = (fLastSum+fVal) / _maxWant;
		_fResult = fNewAvg;
		
		return true;
	}
}
