/*
 * Wraps one signal text line, split into CSV fields at construction and read back by index. A
 * signal can also carry a symbol, a data track that supplies its bars, and a growable list of
 * numeric values.
 */
package pelvino;

import java.util.ArrayList;
import java.util.List;

public class BTSignal
	{
	public String 			_signalTxt;
	public String			_signalSym = "";	
	public UtilDateTime		_signalDT;
	public int 				_signalSeq;
	private BMDataTrack		_signalTrack;
	
	public List <Double> 	_arrVal = new ArrayList <Double> (); 
	private List <String> 	_arrCSV ;
	

	public int getNumCSV()	{ return _arrCSV.size(); }
	public String getCSV (int nIdx)
		{
		// Out-of-range indexes give an empty string rather than an exception.
		if (nIdx<0 || nIdx>=getNumCSV())
			return "";
		return _arrCSV.get (nIdx);
		}
	
	public int getCSVInt (int nIdx)
		{
		int nInt = UtilMisc.getIntAlways(getCSV(nIdx));
		return nInt;
		}
	
	public BTSignal(String strSignal)
		{
		this._signalTxt=strSignal;
		_arrCSV = new ArrayList <String> ();
		UtilString.LoadCSVFields(_signalTxt, _arrCSV);
		}
	
	public String toString ()
		{
		String str = "Signal#"+_signalSeq+" Bars="+getNumBar()+
				" Sym="+_signalSym+
				" Signal="+_signalTxt+
				"/"+_arrCSV;
		if (_arrVal.size()>0)
				str+=" Val="+_arrVal;
		return str;
		}

	public void setTrack (BMDataTrack track)
		{
		_signalTrack=track;
		}

	public void setSymX(String strSym)
		{
		_signalSym=strSym;
		}

	public void setSignalVal (int nIdx, double fVal)
		{
		UtilMisc.setArrayDouble(_arrVal, nIdx, fVal);
		}
	
	public double getSignalVal (int nIdx)
		{
		return UtilMisc.getArrayDouble(_arrVal, nIdx);
		}

	public int addVal(Double fVal)
		{
		// Writes at index size, appending one value; returns the new count.
		UtilMisc.setArrayDouble(_arrVal, _arrVal.size(), fVal);
		return _arrVal.size();
		}

	public int getNumBar()
		{
		// -1 marks a signal with no track attached.
		if (_signalTrack==null)
			return -1;
		return _signalTrack.getNumBar();
		}
	
	public BMBar getBar (int nBarNbr)
		{
		// With no track getNumBar is -1, so this bounds check already returns null before the
		// track test.
		if (nBarNbr<0 || nBarNbr >= getNumBar())
			return null;
		if (_signalTrack==null)
			return null;
		return _signalTrack.getBar(nBarNbr);
		}

	public BMDataTrack getTrack()
		{
		return _signalTrack;
		}
    }
