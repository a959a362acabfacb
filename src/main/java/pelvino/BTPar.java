package pelvino;

import java.util.ArrayList;
import java.util.List;

/**
 * One optimisation parameter: the value grid from min, max and incr, plus the value currently
 * selected for a permutation.
 */
public class BTPar {
	public static final String CONTEXT_PREFIX = "*";
	public String _parName;
	public FlexValue _parValMin = new FlexValue();
	public FlexValue _parValMax = new FlexValue();
	public FlexValue _parValIncr = new FlexValue();
	public FlexValue _parValDflt = new FlexValue();

	private List<FlexValue> _arrVal = new ArrayList<FlexValue>(); // getNumVal()

	private int _iParIdx = -1; // parameter index
	private int _nValMod = 1; // offset multiplier

	private int _iValIdx; // current val index 0..getNumVal
	private FlexValue _currVal; // current val
	private String _txtCurrVal; // current val to string
	// ----------------------------
	private boolean _parContext = false; // global context of default, not for opt (getCurrVal, getCurrIdx)

	/**
	 * The type of the min value decides the grid. Types other than integer or double give an empty
	 * list.
	 */
	public int createVal() {// fill _arrVal from min, max and incr
		_arrVal.clear();// recreate when parameters change
		if (_parValMin.getType() == DBColumnType.TypeInteger) {
			final int max = _parValMax.getInteger();
			final int incr = _parValIncr.getInteger();
			for (int idx = _parValMin.getInteger(); idx <= max; idx += incr) {
				final FlexValue val = new FlexValue();
				val.setInteger(idx);
				_arrVal.add(val);
				// A non-positive increment yields only the min value instead of looping forever.
				// Min greater than max yields no values.
				if (incr <= 0) break;// endless loop fix
			} // for Int
		} // if Int

		if (_parValMin.getType() == DBColumnType.TypeDouble) {
			final double max = _parValMax.getDouble();
			final double incr = _parValIncr.getDouble();
			final double min = _parValMin.getDouble();
			// Each value is min + n * incr, and max counts as reached within a thousandth of incr,
			// so 0.1 to 0.3 by 0.1 gives 0.1, 0.2 and 0.3 despite rounding.
			for (int n = 0; min + n * incr <= max + Math.abs(incr) / 1000; n++) {
				final FlexValue val = new FlexValue();
				val.setDouble(min + n * incr);
				_arrVal.add(val);
				if (incr <= 0) break;// endless loop fix
			} // for Dbl
		} // if double

		return getNumVal();
	}

	// -----------------------------------------
	public int getNumVal() {
		return _arrVal.size();
	}

	@Override
	public String toString() {
		return "Name=" + _parName + " Dflt=" + _parValDflt + " Val=" + getNumVal() + " Min=" + _parValMin + " Max=" + _parValMax + " Incr=" + _parValIncr + " Val:" + _arrVal;
	}

	// ----------------------
	public void setValIdx(final int iPerm, final int nMaxPerm) {
		// FORMULA: idx = offset / NumLoops % MaxVal
		_nValMod = nMaxPerm;
		// With iPerm=7, nMaxPerm=2 and 3 values: 7 / 2 = 3, 3 % 3 = 0, so index 0.
		_iValIdx = 0;// default=0;

		final int nMaxVal = getNumVal(); // Max values of this parameter
		// With no values, _currVal keeps whatever it held before.
		if (nMaxVal <= 0) return;
		// %= modulo for multiples of nMax
		if (nMaxVal > 1) // protect %1 op
			_iValIdx = iPerm / _nValMod % nMaxVal;
		else // 0..1 iPerm -> always 0
			_iValIdx = 0;
		// _currVal is the grid entry itself, so setCurrValInt and setCurrValDouble change the
		// grid.
		_currVal = getVal(_iValIdx);
	}

	// ---------------------------
	public FlexValue getVal(final int idx) {
		if (idx >= 0 && idx < getNumVal()) return _arrVal.get(idx);
		return null;
	}

	public String getCurrValTxt() {
		if (_currVal == null) return "?";
		return _currVal.getValueText();
	}

	public int getCurrValInt() {
		if (_currVal == null) return 0;
		return _currVal.getInteger();
	}

	public int getDfltValInt() {
		if (_parValDflt == null) return 0;
		return _parValDflt.getInteger();
	}

	public void setDflt() { // get default value to opt
		_iValIdx = 0;
		// Shares the default object. Setting the current value afterwards modifies _parValDflt.
		_currVal = _parValDflt;
	}

	public double getCurrValDouble() {
		if (_currVal == null) return 0;
		return _currVal.getDouble();
	}

	public void setContext() {
		_parContext = true;
	}

	public void setCurrValInt(int val) {
		// Throws NullPointerException if no value has been selected yet.
		_currVal.setInteger(val);
	}

	public void setCurrValDouble(double val) {
		_currVal.setDouble(val);
	}

	public boolean isContext() {
		return _parContext;
	}

}
