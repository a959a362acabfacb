package pelvino;

import java.awt.Color;
import java.io.File;

import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * Read and write values in an ini file
 */
public class UtilCfg {
	/**
	 * SetIniTxt and RemoveIni rewrite this name with platform separators on their first load.
	 */
	private String _strFnCfg;
	/**
	 * ini4j view of the file, loaded lazily. GetIniTxt replaces it on every call, so setters work
	 * on the state of the last read.
	 */
	private Wini _winIni;
	
	/**
	 * Nothing is read here. The file is created on first access if missing.
	 */
	public UtilCfg(String strFnCfg) {
		_strFnCfg = strFnCfg;
	}
	
	private static void testCfg() {
		String strVal;

		UtilCfg cfg = new UtilCfg("C:/Database/RTPM/RTPM.ini");
		strVal = cfg.GetIniTxt("Portfolio", "PercentTarget", "4.0");
		System.out.println("Portfolio - PercentTarget="+strVal);
		
		// if ini file gets updated externally
		strVal = cfg.GetIniTxt("Portfolio", "PercentTarget", "4.0");
		int ret = cfg.Refresh();
		System.out.println("Portfolio - ret="+ret);
		strVal = cfg.GetIniTxt("Portfolio", "PercentTarget", "4.0");
		
		int retSet = cfg.SetIniTxt("Portfolio", "PercentTarget", "5.0");
		retSet = cfg.SetIniTxt("Portfolio", "PercentTarget", "6.0");
		retSet = cfg.SetIniTxt("Portfolio", "PercentTarget", "5.000");
		retSet = cfg.SetIniTxt("Portfolio", "PercentTarget3", "6.0");
		System.out.println("Portfolio - retSet="+retSet);
		
		retSet = cfg.SetIniTxt("PortfolioX", "PercentTarget3", "18.0");
	}
    
    /**
     * Reloads only when a view is already loaded. Returns 0 even when nothing was loaded, and -1
     * on error.
     */
    public int Refresh() {
        int nRet;

	    try {
		    if (_winIni != null) {
			    _winIni = null;

			    // A missing file is created empty so Wini can load it.
			    if (!UtilFile.isFileExisting(_strFnCfg))
				    UtilFile.writeStringToFile("", _strFnCfg, false);

			    _winIni = new Wini(new File(_strFnCfg));
		    }
		    nRet = 0;
        } catch (Exception e) {
    	    e.printStackTrace();
    	    nRet = -1;
        }

        return nRet;
	}
    
	public static void xmain(String[] args) {
		testCfg();
	}
    
	/**
	 * 
	 * @param strSect =Portfolio
	 * @param strName =PercentTarget
	 * @param strDflt
	 * @return
	 */
	public String GetIniTxt(String strSect, String strName, String strDflt) {
		String strValue;
		boolean bLive;

		try {
			// Always reloads from disk, so edits made outside this process are seen.
			bLive = true;
			if (bLive) {
	        	_winIni = null;
	        }
		    if (_winIni == null) {
		        if (!UtilFile.isFileExisting(_strFnCfg))
		            UtilFile.writeStringToFile("", _strFnCfg, false);
		        
			    _winIni = new Wini(new File(_strFnCfg));
		    }
			
   			strValue = _winIni.get(strSect, strName);
			if (strValue != null) {
    			return strValue;
			}
			
			// createvar
			if (strDflt != null) {
				// A missing key with a default gets the default written to the file, so later
				// reads find it.
				strValue = strDflt;
	   			_winIni.put(strSect, strName, strDflt);
	            _winIni.store();
	            
	            return strValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Returns the default on error, or "" when there is none. Null comes back only when the
			// key is missing and there is no default.
			return (strDflt != null) ? strDflt : "";
		}

		return null;
	}
	
	/**
	 * remove a single variable from a section
	 * @return
	 */
	public int RemoveIni(String strSect, String strName) {
		Profile.Section section;
		int nRet;
		
		try {
		    if (_winIni == null) {
		    	// use the platform file separator
		    	_strFnCfg = UtilFile.convFileSeparator(_strFnCfg, File.separatorChar);
		        if (!UtilFile.isFileExisting(_strFnCfg)) {
		        	UtilFile.writeStringToFile("", _strFnCfg, false);       
		        }
		        
		        _winIni = new Wini(new File(_strFnCfg));
		    }
		    
		    section = _winIni.get(strSect);
		    if (section != null) {
		    	if (section.containsKey(strName)) {
		    		section.remove(strName);
		    	}
		    }
       
            // Stores even when nothing was removed.
            _winIni.store();
			nRet = 0;
		} catch (Exception e) {
			e.printStackTrace();
			nRet = -1;
		}

		return nRet;
	}
	
	/**
	 * Only this method is synchronized. The others share _winIni without locking.
	 */
	public synchronized int SetIniTxt(String strSect, String strName, String strValue) {
		String strValueIni;
		int nRet;
		
		try {
			if (_winIni == null) {
				// use the platform file separator
				_strFnCfg = UtilFile.convFileSeparator(_strFnCfg, File.separatorChar);
		        if (!UtilFile.isFileExisting(_strFnCfg)) {
		        	UtilFile.writeStringToFile("",_strFnCfg,false);       
		        }
		        
		        _winIni = new Wini(new File(_strFnCfg));
		    }
			
		    strValueIni = _winIni.get(strSect, strName);
		    // only write when the value changed
		    if (strValueIni == null || !strValueIni.equals(strValue)) {
				_winIni.put(strSect, strName, strValue);
	            _winIni.store();
		    }
            
			nRet = 0;
		} catch (Exception e) {
			e.printStackTrace();
			nRet = -1;
		}
		
		return nRet;
	}
	
    @Override
	public String toString() {
		String strDbg;
		
		strDbg = "Cfg=";
		strDbg += _strFnCfg;
		
		return strDbg;
	}

	/**
	 * return bool TRUE or FALSE for YES or NO
	 * @param strSect
	 * @param strName
	 * @param bDflt
	 * @return
	 */
	public boolean GetIniYesNo(String strSect, String strName, boolean bDflt) {
		String strDflt,strValue;
		boolean bVal;

		// A missing key gets YES or NO written to the file.
		strDflt = "YES";
		if (!bDflt) strDflt = "NO";
		
		strValue = GetIniTxt(strSect, strName, strDflt);
		bVal = UtilMisc.GetBoolFromText(strValue);

		return bVal;
	}

	/**
	 * return integer value from ini - strSect=/strName=/nDflt
	 * @param strSect
	 * @param strName
	 * @param nDflt
	 * @return
	 */
	public int GetIniInt(String strSect, String strName, int nDflt) {
		String strDflt,strValue;
		int nVal;

		strDflt = String.format("%d",nDflt);

		strValue = GetIniTxt(strSect, strName, strDflt);
		nVal = UtilMisc.getIntAlways(strValue);

		return nVal;
	}

	/**
	 * return float value from ini with strSect=/strName=/fDflt
	 * @param strSect
	 * @param strName
	 * @param fDflt
	 * @return
	 */
	public double GetIniDouble(String strSect, String strName, double fDflt) {
		String strDflt,strValue;
		double fVal;

		// The default is written with five decimals, so 4.0 becomes "4.00000", formatted in the
		// default locale.
		strDflt = String.format("%.5f",fDflt);

		strValue = GetIniTxt(strSect, strName, strDflt);
		fVal = UtilMisc.getDoubleAlways(strValue);
		
		return fVal;
	}

	/**
	 * save YES/NO value to ini
	 * @param strSect
	 * @param strName
	 * @param bOnOff
	 * @return
	 */
	public int SetIniYesNo(String strSect, String strName, boolean bOnOff) {
		String strDflt;
		int nRet;

		strDflt = "YES";
		if (!bOnOff) strDflt = "NO";

		nRet = SetIniTxt(strSect, strName, strDflt);
		return nRet;
	}

	/**
	 * save integer value to ini
	 * @param strSect
	 * @param strName
	 * @param nVal
	 * @return
	 */
	public int SetIniInt(String strSect, String strName, int nVal) {
		String strDflt;
		int nRet;

		strDflt = String.format("%d",nVal);

		nRet = SetIniTxt(strSect, strName, strDflt);
		return nRet;
	}

	/**
	 * save float value to ini
	 * @param strSect
	 * @param strName
	 * @param fVal
	 * @return
	 */
	public int SetIniDouble(String strSect, String strName, double fVal, int nPrec) {
		String strDflt;
		int nRet;

		strDflt = UtilString.formatDoublePrecison(fVal, nPrec);

		nRet = SetIniTxt(strSect, strName, strDflt);
		return nRet;
	}
	
	/**
	 * delete ini variable from STRSECT STRNAME
	 * @param strSect
	 * @param strName
	 * @return
	 */
	public int deleteVar(String strSect, String strName) {
		String strValueIni;
		int nRet;

		try {
			if (_winIni == null) {
				// Unlike SetIniTxt, the file name is used here without separator conversion.
				if (!UtilFile.isFileExisting(_strFnCfg)) {
					UtilFile.writeStringToFile("",_strFnCfg,false);       
				}
				
				_winIni = new Wini(new File(_strFnCfg));
			}
			
			strValueIni = _winIni.get(strSect, strName);
			if (strValueIni == null) {
				// Returns 1 when absent, 0 when removed, -1 on error.
				return 1;		// not existing
			}
		    
    		_winIni.remove(strSect, strName);   
            _winIni.store();
			nRet = 0;
		} catch (Exception e) {
			e.printStackTrace();
			nRet = -1;
		}
		
		return nRet;
	}
	
	/**
	 * save a color to be retrieved via GetIniColor
	 * @param strSect
	 * @param strName
	 * @param clr
	 */
	public int SetIniColor(String strSect, String strName, Color clr) {
		String strValue;
		int nRet;
		
		strValue = UtilColor.getColorTxt(clr);
		
		nRet = SetIniTxt(strSect, strName, strValue);
		return nRet;
	}
	
	/**
	 * 
	 * @param strSect
	 * @param strName
	 * @return
	 */
	public Color GetIniColor(String strSect, String strName) {
        String strDflt,strValue;

        // A missing key gets white written into the file as "255+255+255".
        strDflt = "255+255+255";
        strValue = GetIniTxt(strSect, strName, strDflt);
        return UtilColor.getColorFromTxt(strValue);
    }

	/**
	 * 
	 * @param strSect
	 * @param strName
	 * @param strDflt =(default template format is like: 234+91+2]
	 * @return
	 */
	public Color GetIniColorDflt(String strSect, String strName, String strDflt) {
		String strValue;

		strValue = GetIniTxt(strSect, strName, strDflt);
		return UtilColor.getColorFromTxt(strValue);
	}
	
	/**
	 * return the config filename
	 * @return
	 */
	public String getCfgFilename() {
		return _strFnCfg;
	}
}
