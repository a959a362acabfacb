package pelvino;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UtilString 
{

	public static int findLine(List<String> arrLines, String strWant)
	{
        int maxLines = arrLines.size();
        for (int idxLine = 0; idxLine < maxLines; idxLine++) 
        {
            String strNext = arrLines.get(idxLine);
            // This is a substring match, so an empty strWant matches the first line and returns 0
            // for any non-empty list.
            if (strNext.indexOf(strWant) >= 0) 
            {
                return idxLine;
            }
        }
        return -1;  // not found
	}
	
	public static int findCharInList(char c, String strList)
	{
        int max = strList.length();
        for (int idxCol = 0; idxCol < max; idxCol++) 
        {
            char cNext = strList.charAt(idxCol);
            if (c == cNext)
            {
                return idxCol;
            }
        }
        return -1;  // not found
    }
	
    /**
     * @notes convert from arraylist to String[]
     * @param arr   - ArrayList
     */

    public static String[] convertStringArray (ArrayList arr)
    {
        // Every element must be a String, or toArray throws ArrayStoreException.
        return (String[]) arr.toArray(new String[arr.size()]);
    }

    /**
     * @convert a String list into a single string (delimted by commas)
     * @param arr       - List<String> (input)
     * @return          - String (output)
     */
	
    public static String convertStringArray(List<String> arr)
    {
        String strOut = "";
        int max = arr.size();
        for( int idx=0; idx < max; idx++)
        {
            // Every element, including the last, is followed by a comma, so ["a","b"] gives
            // "a,b,".
            strOut = strOut + arr.get(idx) + ",";
        }
        return strOut;
    }
    
    public static String convertStringArray (List<String> arr, String strDel)
    {
        String strOut = "";
        int max = arr.size();
        for( int idx=0; idx < max; idx++)
        {
        	if( idx > 0)
        	{
        		strOut = strOut + strDel;
        	}
            strOut = strOut + arr.get(idx) ;
        }
        return strOut;
    }
    
    public static String convertIntegerArray (List<Integer> arr, String strDel)
    {
        String strOut = "";
        int max = arr.size();
        for( int idx=0; idx < max; idx++)
        {
        	if( idx > 0)
        	{
        		strOut = strOut + strDel;
        	}
            strOut = strOut + arr.get(idx) ;
        }
        return strOut;
    }
    
    /**
     * create a timestamp using current date and time
     * @return - the timestamp string
     */
    
    public static String getStringTimestamp()
    {
        String strDateFormat = "yyyy-MM-dd HH:mm:ss:SSS";
        Date date = new Date();
        // A new formatter per call means no SimpleDateFormat instance is shared between callers.
        // Milliseconds follow a colon, and the result is bracketed with a trailing space for use
        // as a line prefix.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        //format the date
        String strDate = "[" + sdf.format(date) + "] ";
        return strDate;
    }

    /**
     * create a timestamp using current date and time  without wrappers
     * @return - the timestamp string
     */
	public static String getStringTimestampPlain() 
	{
        String strDateFormat = "yyyy-MM-dd HH:mm:ss:SSS";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        //format the date
        String strDate = sdf.format(date);
        return strDate;
	}
    
    /**
     * get a display string from a byte length
     * @param sizeBytes - value in bytes
     * @param precision - the number of decimal places
     * @return          - the equivalent display string
     */

    public static String	createSizeText (long sizeBytes, int precision)
    {
    	// The thresholds are powers of 1024. For example, 1536 bytes with precision 1 gives
    	// "1.5k", and 1048576 gives "1.0MB". Negative sizes fall into this first branch.
    	if (sizeBytes < 1024)
    	{
            return "" + sizeBytes + "b";	// 1023 bytes
    	}
	    // Clamping to 0 means the %g branch of formatDoublePrecison is never reached from here.
	    if (precision < 0)
	    {
            precision = 0;
	    }
	    long sizeMB = 1048576;
	    if (sizeBytes < sizeMB )
	    {
	        double size = (double)(sizeBytes) / (double) 1024;
	        return formatDoublePrecison(size,precision) + "k";
	    }

	    long sizeGB     = 1073741824;
	    if (sizeBytes < sizeGB)
	    {
	        double size = (double)(sizeBytes) / (double) sizeMB;
	        return formatDoublePrecison(size,precision) + "MB";
	    }

	    double size    = (double)(sizeBytes) / (double) sizeGB;
	    return formatDoublePrecison(size,precision) + "GB";
    }
    
    /**
     * Formats a double in fixed format strings
     * @param val	- a double value to format
     * @param nPrec	- the number of decimal places
     * @return  	- the formatted value as a string
     * ex: 3.141593, 2  = "3.14"
     */
    
    public static String dblTxt(double val, int nPrec)
    {
        // nPrec must be zero or more, since it is pasted into the format pattern.
        String strFmt = "%." + nPrec + "f";
        return String.format( strFmt, val);
    }
    
    /**
     * Formats a double into a precise output format
     * @param val	- a double value to format
     * @param nPrec	- the number of decimal places 0 to 20, if outside then set to 4 (negative uses %g)
     * @return  	- the formatted value as a string
     * ex: 3.112333456, 2 -> 3.11
     */
    
    
    public static String	formatDoublePrecison (double val, int nPrec)
    {
    	
        // A negative precision selects %g with six significant digits. A value that UtilMisc.Range
        // rejects for 0 to 20 falls back to 4 places.
        if( nPrec < 0)
        {
            return String.format("%g",val);
        }
        if(!UtilMisc.Range(nPrec,0,20))
        {
            nPrec = 4;
        }
        // With nPrec 2, "%%.%df" builds "%.2f".
        String strFmt = String.format("%%.%df",nPrec);
        String strOut = String.format(strFmt,val);
        return strOut;
    }

    /**
     * separates a delimited string into individual trimmed fields and places into a list
     * only the first character of the delimiter is used ("|" if none given)
     * @param lineStr - input text
     * @param strDelimiter - the delimiter
     * @param strList  - output as fields
     * @return - int nbr fields
     */
	
    public static int convertStringToArray(String lineStr, String strDelimiter, List<String> strList)
    {
    	if( strDelimiter == null || strDelimiter.length() < 1)
    	{
    		strDelimiter = "|";	// default
    	}
    	char delimiterChar = strDelimiter.charAt(0);
    	return convertStringToArray( lineStr, delimiterChar, strList);
    }
    
    public static int convertStringToArray(String lineStr, char delimiterChar, List<String> strList)
    {
        // strList is cleared first, so the caller's list is replaced, not appended to.
        strList.clear();
        // The backslash makes characters such as '|' or '.' split literally instead of as regex.
        // String.split drops trailing empty fields, so "a|b||" yields two fields, while an empty
        // line yields one empty field.
        String delimiterStr = "\\" + delimiterChar;
        String[] fieldsStr = lineStr.split(delimiterStr);

        int max = fieldsStr.length;
        for (int indexFld = 0; indexFld < max; indexFld++) 
        {
            String strField = fieldsStr[indexFld].trim(); // Evaluates each token
            strList.add(strField);
        }

        return strList.size();
    }
    
    /**
     * picks out specified fields from a delimitted line
     * @param lineStr - the line to chop up into fields
     * @param delimiterChar - the delimiter to use
     * @param fieldStart - the starting field number (1 based, neg from end)
     * @param fieldEnd  - the ending field number (1 based, neg from end)
     * @return - a string, delimited by delimter chars
     */
    public static String getDelimitedFieldsAlways (String lineStr, char delimiterChar, int fieldStart, int fieldEnd)
    {
        String strDelimter = "" + delimiterChar;
        return getDelimitedFieldsAlways(lineStr,strDelimter,fieldStart,fieldEnd);
    }

    public static String getDelimitedFieldsAlways (String lineStr, String strDelimter1, int fieldStart, int fieldEnd)
    {
       	// An empty delimiter returns "" without splitting.
       	if( strDelimter1.length() < 1)
    	{
    		return "";
    	}
       	char cDel = strDelimter1.charAt(0);
       	boolean bCheckWhite = false;
       	if( !Character.isWhitespace(cDel) )
       	{
       		bCheckWhite = true;
       	}
       	// A non-whitespace delimiter is trimmed so that " , " splits on ",". A whitespace
       	// delimiter is kept as is, since trimming would empty it.
       	String strDelimter = strDelimter1;
       	if( bCheckWhite)
           {
           	strDelimter = strDelimter1.trim();
           }
		String strDelimterEsc = "\\" + strDelimter;
		String[] arrFields = lineStr.split( strDelimterEsc);

		// normalize field positions
        int maxField = arrFields.length;
        // Negative positions count from the end: with 5 fields, -1 becomes 5 and -2 becomes 4.
        if( fieldStart < 0)
        {
            fieldStart = (maxField + fieldStart) + 1;
        }
        if( fieldStart < 1)
        {
            fieldStart = 1;
        }
        if( fieldEnd < 0)
        {
            fieldEnd = (maxField + fieldEnd) + 1;
        }
        // An end that is still below 1 means through the last field.
        if( fieldEnd < 1)
        {
            fieldEnd = arrFields.length;
        }
        String retStr  = "";
        int cntField = 0;
        // Positions outside the fields still emit a delimiter and an empty slot, so the column
        // count matches the requested range. For example, "a,b" with 1 to 4 gives "a,b,,". A start
        // after the end gives "".
        for( int fieldNbr=fieldStart; fieldNbr <= fieldEnd; fieldNbr++)
        {
            cntField++;
            if( cntField > 1)
            {
            	retStr += strDelimter;
            }
            if( (fieldNbr <1) || (fieldNbr > maxField))
            {
                // need a blank field to keep the fields aligned
            }
            else // get the existing field
            {
                String strField = arrFields[fieldNbr-1];
                retStr += strField;
            }
        }

        return retStr;
    }
	
	/**
	 * Picks out a given field from a string that is delimited by delimterChar
	 * @param lineStr - the line
	 * @param delimiterChar - the delimter
	 * @param numField - starting at 1, the field number
	 * @return - the field as a string
	 */
	
	public static String getDelimitedFieldAlways (String lineStr, char delimiterChar, int numField )
	{
	    String delimiterStr = "\\" + delimiterChar;
	    return getDelimitedFieldAlways( lineStr, delimiterStr, numField);
	}

	/**
	 * Picks out a given field from a string that is delimited by delimterChar
	 * NOTE: this method always includes the field whether or not from end
	 *@param lineStr    - the line of input
	 *@param delimiterStr - regex delimiter (ex: "\\,") for commas
	 *@param numField   - 1 based field to extract, neg value means include rest of columnns
	 *@return           - empty String if any applicable field does not exist or if numField > than nbr fields
	 *the field, otherwise
	 */
	
	public static String getDelimitedFieldAlways (String lineStr, String delimiterStr, int numField )
	{
	    String retStr = "";
	    String[] fieldsStr = lineStr.split(delimiterStr);
	    boolean addRest = false;
	    if( numField < 0)
	    {
	        numField = -numField;
	        addRest = true;
	    }	    
	    if( numField > fieldsStr.length )
	    {
	        return retStr;
	    }
	    if( numField <  1 )
	    {
	        return retStr;
	    }
	    retStr = fieldsStr[numField-1];
	    if(addRest)
	    {
	        for( int numFld=numField + 1; numFld <= fieldsStr.length; numFld++)
	        {
	            // charAt(1) assumes delimiterStr is a backslash followed by one character, as the
	            // char overload builds it. The rejoined text uses that character.
	            retStr += delimiterStr.charAt(1);   // skips the leading backslash
	            retStr += fieldsStr[numFld-1];
	        }
	        return retStr;
	    }
	    return retStr;
	}

    /**
     * converts white space to spaces and eliminates extra whitespace
     * @param strIn - input text string
     * @return - the converted string
     */
    
    public static String  eliminateDuplicateWhiteSpace( String strIn)
    {
        // Null gives "" here, while the other methods need a non-null string.
        if( strIn == null)
        {
            return "";
        }
        String strOut = "";
        int max = strIn.length();
        int whiteCnt = 0;

        for( int index=0; index < max; index++)
        {
            char c = strIn.charAt(index);

            if( Character.isWhitespace(c))
            {
                // The post-increment lets the first whitespace of a run see 0, so it is kept as a
                // space while later ones are dropped. Leading and trailing runs become one space
                // and are not removed.
                if( whiteCnt++ > 0)
                {
                    continue;   // remove this white space    
                }
                c = ' ';    // keep the first white space
            }
            else
            {
                whiteCnt = 0;
            }
            strOut = strOut + c;    // add the character
        }

        return strOut;
    }

    
    /**
     * removes all whitespace from the input string
     * @param strIn
     * @return
     */

    public static String  eliminateWhiteSpace( String strIn)
    {
        String strOut = "";
        int max = strIn.length();
        int whiteCnt = 0;

        for( int index=0; index < max; index++)
        {
            char c = strIn.charAt(index);

            if( Character.isWhitespace(c))
            {
                whiteCnt++;
                // remove this white space
            }
            else
            {
                strOut = strOut + c;    // add the character
            }
        }

        return strOut;
    }
    
    public static String showStringList( String[] strList, String strDel)
    {
        String strOut = "";
        for( String strNext : strList )
        {
            // The delimiter is added only once the output is non-empty, so leading empty elements
            // leave no delimiter: ["", "a"] gives "a".
            if( strOut.length() > 0)
            {
                strOut = strOut + strDel;   // add delimiter
            }
            strOut = strOut + strNext;
        }
       
        return strOut;
    }
    
    /**
     * concatenates a string array into a single string
     * @param arr       - the array to display
     * @param strDel    - the delimiter between string elemensts
     * @return  - the concatenated string object
     */
    
    public static String showStringArray( List<String> arr, String strDel)
    {
        String strOut = "";
        int max = arr.size();
        for( int idx=0; idx < max; idx++)
        {
            String strNext = arr.get(idx);

            // strDel follows every element, including the last.
            strOut += strNext + strDel;
        }
        return strOut;
    }

    /** eliminates non-specified characters from a string
     * @param strText - input string to filter
     * @param strFilter - the list of chars to filter
     * @return - the output 
     */

    public static String filterText(String strText, String strFilter)
    {
    	String strOut = "";
		for( int idxCol=0; idxCol < strText.length(); idxCol++)
		{
			char cNext = strText.charAt(idxCol);
			int idxNext = strFilter.indexOf(cNext);
			if( idxNext >= 0)
			{
				strOut += cNext;	// only use these characters
			}
		}
		return strOut;
    }
    
    
    public static String padColumn( int width, char fillChar, String strLeft, String strRight)
    {
    	int lenL = strLeft.length();
    	int lenR = strRight.length();
    	int lenPad = width - lenL - lenR;
    	// At least one fill character is added even when the two sides reach or exceed width. For
    	// example, width 10 with "ab" and "cd" gives six fill characters.
    	if( lenPad < 1)
    	{
    		lenPad = 1;	// at least one
    	}
    	String strOut = strLeft + createFillText(fillChar, lenPad) + strRight;
    	return strOut;
    }
    
    public static String createFillText( char fillChar, int lenPad)
    {
    	String strOut = "";
    	for( int idxCol=0; idxCol < lenPad; idxCol++)
    	{
    		strOut += fillChar;
    	}
    	return strOut;
    }

    /**
     * extracts the 1st field following a matching substring
     */
    
    public static String	getFieldAfterMatch (String strCheck, String strMatch, char chrDel)
    {
        return getSpecifiedFieldAfterMatch(strCheck,strMatch,chrDel, 1);
    }
    
    
    /**
     * eliminates matching characters
     * @param strIn
     * @param strRemove
     * @return 
     */
    
    public static String  eliminateChars(String strIn, String strRemove)
    {
        String strOut = "";
        int max = strIn.length();
        int removeCnt = 0;

        for( int index=0; index < max; index++)
        {
            char c = strIn.charAt(index);

            if( strRemove.indexOf(c) >= 0)
            {
                removeCnt++;    // drop this character
            }
            else
            {
                strOut = strOut + c;    // add the character
            }
        }

        return strOut;
    }
    
    /**
     * extracts the nth field following a matching substring
     * ex: getSpecifiedFieldAfterMatch("xx,12,34","xx,",',',1) -> "12"
     */

    public static String	getSpecifiedFieldAfterMatch (String strCheck, String strMatch, char chrDel, int numFld)
    {
        // Only the first occurrence of strMatch is used.
        int idxMatch = strCheck.indexOf(strMatch);
        if( idxMatch < 0)
        {
            return null;
        }
        String strRest = strCheck.substring( idxMatch + strMatch.length());
        String strDel = "" + chrDel;
        String[] strFields = strRest.split(java.util.regex.Pattern.quote(strDel));
        // Text made only of delimiters splits to an empty array and gives null. numFld must be 1
        // or more.
        if( strFields.length < 1)
        {
            return null;
        }
        if( strFields.length < numFld)
        {
            return null;
        }
        return strFields[numFld - 1];
    }
    
    /**
     * does a cas in-sensitive search for a string inside the list of strings
     * @param strWant 
     * @param arrStrings
     * @return 
     */
    
    public static boolean findStringInList( String strWant, List<String> arrStrings)
    {
    	for( String str : arrStrings)
    	{
    		if( str.equalsIgnoreCase(strWant))
    		{
    			return true;	// did find it
    		}
    	}
    	return false;	// did not find it
    }

    /**
     * finds a match for strWant within a list of strings
     * @param strWant   - the target to find
     * @param arrStrings - the list of strings to search
     * @return          - the 0 based string index (-1 if not found)
     */
    
    
    public static int findStringIdxList( String strWant, List<String> arrStrings)
    {
        int maxCol = arrStrings.size();
        for( int idxCol=0; idxCol < maxCol; idxCol++)
        {
            String strCol = arrStrings.get(idxCol);
            // Double quotes are stripped from the list entries only, not from strWant, before the
            // case-insensitive compare.
            strCol = eliminateChars(strCol,"\"");
            if( strCol.equalsIgnoreCase(strWant))
            {
                return idxCol;
            }
        }
        return -1;  // did not find it
    }
 
    
    /**
     * finds a string starting with strWant within a list of strings
     * @param strWant   - the target to find
     * @param arrStrings - the list of strings to search
     * @return          - the 0 based string index (-1 if not found)
     */
    
    public static int findStartIdxList( String strWant, List<String> arrStrings)
    {
        int maxCol = arrStrings.size();
        for( int idxCol=0; idxCol < maxCol; idxCol++)
        {
            String strCol = arrStrings.get(idxCol);
            strCol = eliminateChars(strCol,"\"");
            // This prefix compare is case-sensitive, unlike findStringIdxList.
            if( strCol.startsWith(strWant))
            {
                return idxCol;
            }
        }
        return -1;  // did not find it
    }
    
    /**
     * get commonly used text representation for hexidecimal
     * @param bytes
     * @return 
     */

    public static String getHexString( byte[] bytes)
    {
        return getHexString(bytes, 0);
    }
    public static String getHexString( byte[] bytes, int spaceEveryNBytes)
    {

    	// Null or empty input gives "".
    	if (bytes == null || bytes.length < 1)
    	{
    		return "";
    	}
        String strHexOut = "";
        for( int idxCol=0; idxCol < bytes.length; idxCol++)
        {
            byte nextByte = bytes[idxCol];
            String strByte = getHexStringFixed( nextByte, 2);   // byte text
            strHexOut += strByte;
            if( spaceEveryNBytes > 0)
            {
                // A space follows every spaceEveryNBytes bytes except after the last byte, so
                // three bytes with 2 give "0A1B 2C". Zero or a negative value means no spaces.
                int idxByte = (idxCol+1)%spaceEveryNBytes;
                if( idxByte == 0) // on boundary
                {
                    if(idxCol != (bytes.length-1))
                    {
                        strHexOut += " ";
                    }
                }
            }
        }
        return strHexOut;
    }
    
    public static String getHexStringFixed( int value, int len)
    {
        // A negative byte is widened with its sign, so (byte)0xFF arrives as -1 and gives
        // "FFFFFFFF". The trim below keeps only the last len digits, giving "FF".
        String strHexAll = Integer.toHexString( value).toUpperCase();
        int lenHex = strHexAll.length();
        if( lenHex < len)
        {
            // Padding is limited to the length of this zero string, so len may exceed the hex
            // length by at most that many characters.
            String _strZeroes = "00000000000000000000000000";
            String zeros = _strZeroes.substring(0, len - lenHex);
            strHexAll = zeros + strHexAll;
        }
        if( lenHex > len)
        {
            int extra = lenHex - len;
            strHexAll = strHexAll.substring( lenHex - len);
        }
        return strHexAll;
    }

    
    public static String getHexString( int value)
    {
        // There is no padding, and negative values show all eight two's-complement digits. For
        // example, 255 gives "FF" and -1 gives "FFFFFFFF".
        String strHexAll = Integer.toHexString( value).toUpperCase();
        int lenHex = strHexAll.length();
        return strHexAll;
    }

    /**
     * get text corresponding to boolean
     * @param onOff - a boolean to get text for
     * @return      - "1" if on, "0" if off
     */
    
    
    public static String getBooleanString( boolean onOff)
    {
        String strOut = onOff ? "1" : "0";
        return strOut;
    }
    
    public static String getAsciiString( byte[] data, boolean keepLF, boolean showNonPrintable)
    {
    	String strOut = "";
    	int maxChar = data.length;
    	for( int idxChar=0; idxChar < maxChar; idxChar++)
    	{
    		// Casting a byte sign-extends it, so bytes above 0x7F become chars far above 0x7E and
    		// count as non-printable.
    		char charNext = (char)(data[idxChar]);
    		if( isPrintable( charNext))
    		{
    			strOut += charNext;
    			continue;
    		}
			if( charNext == '\n')
			{
				if( keepLF) 
				{
					strOut += charNext;
				}
				else
				{
					// Without keepLF, a newline becomes the two characters backslash and n, so the
					// output stays on one line.
					strOut += "\\n";
				}
			}
			else
			{
				// Other control and non-ASCII bytes, including carriage return, are dropped unless
				// showNonPrintable is set, which shows each as '.'.
				if( showNonPrintable)
				{
					strOut += ".";
				}
			}
    	}
		return strOut;
    }
    
    /**
     * Printable means 0x20 (space) through 0x7E, the printable ASCII range.
     */
    public static boolean isPrintable( char charCheck)
    {
    	if( charCheck < 0x20) 
    	{
    		return false;
    	}
    	if( charCheck > 0x7E)
    	{
    		return false;
    	}
    	return true;
    }
    
    /**
     * eliminate trailing chars from a text string
     * @param strCheck  - string to eliminated trailing chars
     * @param charSkip  - character to skip (elminate)
     * @return  - new string
     */
    
    public static String eliminateTrailingChar( String strCheck, char charSkip)
    {
    	int maxLen = strCheck.length();
    	int cntSkip = 0;
    	// Only the last character is checked, so at most one is removed: "ab;;" gives "ab;". Empty
    	// input is returned unchanged.
    	int idxChar = (maxLen-1);
    	if( idxChar >= 0)
    	{
    		char cChar = strCheck.charAt(idxChar);
    		if( cChar == charSkip)
    		{
    			cntSkip++;
    		}
    	}
    	if( cntSkip > 0)	// means at least one character
    	{
    		strCheck = strCheck.substring( 0, (maxLen - cntSkip));
    	}
    	return strCheck;
    	
    }
    
    /**
     * creates a string of specified length, filled with fill character
     * @param numLength - the number of characters to fill
     * @param cPad	- the fill character	
     */
    
    public static String makePadding( int numLength, char cPad)
    {
    	String strPad = "";	// start with nothing
    	for( int idxCol=0; idxCol < numLength; idxCol++)
    	{
    		strPad+=cPad;	// add the padding character
    	}
    	return strPad;
    }
    
    public static String fixedInt( int val, int length)
    {
    	// The width counts the sign, so fixedInt(-7, 4) gives "-007". Numbers longer than length
    	// are not cut.
    	String strFmt = "%0" + length + "d";
    	return String.format( strFmt, val);
    }

    /**
     * separates a csv string into individual fields and places into a list
     * double quotes toggle quoted text, in which commas are kept
     * @param strCSV  - input text
     * @param arrCSV  - output as csv columns
     * @return - int nbr columns
     */
	
    public static int LoadCSVFields( String strCSV, List<String> arrCSV)
    {
		arrCSV.clear();
		char cDel = ',';
		String strCol = "";
		boolean bInText = false;
		for( int idxCol=0; idxCol < strCSV.length(); idxCol++)
		{
			char cNext = strCSV.charAt(idxCol);

			// Quote characters toggle quoted mode and are never copied, so a doubled quote inside
			// quoted text vanishes instead of producing a quote. Fields are not trimmed.
			if( cNext == '\"')
			{
				if( !bInText)
				{
					bInText = true;
				}
				else
				{
					bInText = false;
				}
			}
			else if(bInText)
			{
				strCol += cNext;
			}
			else if( cNext == cDel)
			{
				arrCSV.add(strCol);
				strCol = "";						
			}
			else
			{
				strCol += cNext;
			}
		}
		// A final empty field is not added, so "a,b," gives 2 fields and an empty line gives 0.
		if( strCol.length() > 0)
		{
			arrCSV.add(strCol);
		}
		return arrCSV.size();
    	
    }

    /**
     * get consecutive fields from an array
     * @param arrCSV    - the list to get fields from
     * @param cDelimter - delimiter to use
     * @param fieldStart- 1st field nbr, if < 1 then use 1
     * @param fieldEnd  - last field nbr, if < 1 then use size
     * @return          - the string, delimitted by cDelimter
     */
	
    public static String getCSVFields(List<String> arrCSV, char cDelimter, int fieldStart, int fieldEnd)
    {
        String strDelimter = "" + cDelimter;
        return getCSVFields(arrCSV,strDelimter,fieldStart,fieldEnd);
    }

    
    /**
     * get consecutive fields from an array
     * @param arrCSV    - the list to get fields from
     * @param strDelimter      - delimiter to use
     * @param fieldStart- 1st field nbr, if < 1 then use 1
     * @param fieldEnd  - last field nbr, if < 1 then use size
     * @return          - the string, delimitted by strDelimter
     */
    
    public static String getCSVFields (List<String> arrCSV, String strDelimter, int fieldStart, int fieldEnd)
    {
       	if( strDelimter.length() < 1)
    	{
    		return "";
    	}
        if( fieldStart < 1)
        {
            fieldStart = 1; // beginning of list
        }
        if( fieldEnd < 1)
        {
            fieldEnd = arrCSV.size();
        }
        int maxField = arrCSV.size();
        String retStr  = "";
        int cntField = 0;
        // Positions past the list still emit a delimiter and an empty slot, so ["a"] with 1 to 3
        // and ',' gives "a,,". A start after the end gives "".
        for( int fieldNbr=fieldStart; fieldNbr <= fieldEnd; fieldNbr++)
        {
            cntField++;
            if( cntField > 1)
            {
            	retStr += strDelimter;
            }
            if( (fieldNbr <1) || (fieldNbr > maxField))
            {
                // need a blank field to keep the fields aligned
            }
            else // get the existing field
            {
                String strField = arrCSV.get(fieldNbr-1);
                retStr += strField;
            }
        }

        return retStr;
    }
    
    /**
     * separates a tab delim string into individual fields and places into a list
     * double quotes toggle quoted text, in which tabs are kept
     * @param strCSV  - input text
     * @param arrCSV  - output as fields
     * @return - int nbr columns
     */
	
    public static int LoadTABFields(String strCSV, List<String> arrCSV)
    {
    	arrCSV.clear();
    	// Character 9 is the tab.
    	char cDel = 9;
    	String strCol = "";
    	boolean bInText = false;
    	for( int idxCol=0; idxCol < strCSV.length(); idxCol++)
    	{
    		char cNext = strCSV.charAt(idxCol);
    		
    		// Quotes are dropped from the output, and tabs between them stay in the field.
    		if( cNext == '\"') // quote toggles text mode
    		{
    			if( !bInText)
    			{
    				bInText = true;
    			}
    			else
    			{
    				bInText = false;
    			}
    		}
    		else if(bInText)
    		{
    			strCol += cNext;
    		}
    		else if( cNext == cDel)
    		{
    			arrCSV.add(strCol);
    			strCol = "";
    		}
    		else
    		{
    			strCol += cNext;
    		}
    	}
    	// A final empty field is not added, so a trailing tab does not create an extra column.
    	if( strCol.length() > 0)
    	{
    		arrCSV.add(strCol);
    	}
    	return arrCSV.size();
    	
    }



    /**
     * get a single field from a string list
     * @param arrCSV    - the list to extract from
     * @param cDelimter - the delimiter to use
     * @param nCol      - 1 based field nbr
     * @return          - the equivalent string
     */
    
    public static String getCSVFields(List<String> arrCSV, char cDelimter, int nCol)
    {
        String strDelimter = "" + cDelimter;
        // An nCol below 1 becomes the range 1 to size, so it returns the whole list joined instead
        // of one field.
        return getCSVFields(arrCSV,strDelimter,nCol,nCol);
    }
    
    public static void main(String[] args) 
    {
    	
        ArrayList<String> arrPage = new ArrayList<String>();
        String strURL = "http://www.software.example/$1818$/Msg/ta/sf/msg.txt";
        // An instance is needed because getHtmlPage is not static and records errors in
        // _strResponse.
        UtilString utilStr = new UtilString();
        utilStr.getHtmlPage(strURL,arrPage);
    }
    
    /**
     * Holds the text of the last failure from getHtmlPage; a later success does not reset it.
     */
    String _strResponse;
    
    /**
     * Returns the line count, or -1 with the exception text left in _strResponse.
     */
    public int	getHtmlPage(String strURL, List<String> arrPage)
    {
    	
		try
		{
	        URL url = new URL(strURL);
	        URLConnection con = url.openConnection();
	        InputStream is =con.getInputStream();
	        // InputStreamReader without a charset decodes with the platform default.
	        try (BufferedReader urlReader  = new BufferedReader(new InputStreamReader(is)))
	        {
	        String line = null;
	        // The list is cleared only after the connection opens, so a failure before this point
	        // leaves the caller's old contents in place.
	        arrPage.clear();
	        while ((line = urlReader.readLine()) != null) 
	        {
	        	arrPage.add(line);
	        }
	        }
		}
		catch( Exception ex)
		{
			_strResponse = ex.toString();	// error response
			return -1;
		}
		return arrPage.size();
    	
    }  
    
    /**
     * find 1st invalid character in a string
     * @param strCheck  - the string to check
     * @param strList - the list of valid chars
     * @return - the index of the 1st invalid char (-1 if all valid)
     */
    
    public static int findAllCharsInList(String strCheck, String strList)
    {
        int max = strCheck.length();
        for( int idxCol=0; idxCol < max; idxCol++)
        {
            char cNext = strCheck.charAt(idxCol);
            // An empty strCheck returns -1.
            int idxFound = findCharInList(cNext,strList);
            if( idxFound < 0)
            {
                return idxCol;  // else the 1st invalid text
            }
        }
        return -1;  // else found all valid chars
    }
    
    /**
     * copies the string references of a list into another list
     * @param arrSrc  - source array
     * @param arrCopy - target array
     * @return the number of string elements copied
     */
    
    public static int copyStringList( List<String> arrSrc, List<String> arrCopy)
    {
    	// The target is cleared first, so passing the same list as both arguments empties it and
    	// returns 0.
    	arrCopy.clear();
    	int maxCSV = arrSrc.size();
    	for( int idxCSV=0; idxCSV < maxCSV; idxCSV++)
    	{
    		String strVal = arrSrc.get(idxCSV);
    		arrCopy.add(strVal);	// copy over the text
    	}
    	return arrCopy.size();
    }
    
    /**
     * separates a delimited string into individual fields and places into a list
     * double quotes toggle quoted text, in which delimiters are kept
     * @param strLine - input text
     * @param arrCSV  - output as columns
     * @param cDel    - the delimiter
     * @return - int nbr columns
     */
    
    public static int LoadFields(String strLine, List<String> arrCSV, char cDel)
    {
    	arrCSV.clear();
    	String strCol = "";
    	boolean bInText = false;
    	for( int idxCol=0; idxCol < strLine.length(); idxCol++)
    	{
    		char cNext = strLine.charAt(idxCol);
    		
    		// Quotes are dropped from the output, and cDel between them stays in the field.
    		if( cNext == '\"')
    		{
    			if( !bInText)
    			{
    				bInText = true;
    			}
    			else
    			{
    				bInText = false;
    			}
    		}
    		else if(bInText)
    		{
    			strCol += cNext;
    		}
    		else if( cNext == cDel)
    		{
    			arrCSV.add(strCol);
    			strCol = "";
    		}
    		else
    		{
    			strCol += cNext;
    		}
    	}
    	// A final empty field is not added, so a line ending in cDel gives one field fewer than it
    	// has delimiters.
    	if( strCol.length() > 0)
    	{
    		arrCSV.add(strCol);
    	}
    	return arrCSV.size();
    	
    }
    
/** Converts a persons full name to a standard format
 * ex: john doe to John Doe
 * Name is always in order (f, m, l)
 * @param strName - input name, any case
 * @param bAddSpace - (true = add space between names, particularly for display)
 * @return - the properly formated name
 */
    
public static String	convertName( String strName, boolean bAddSpace)
    {
    	String strOut = "";
    	
    	List<String> arrName = new ArrayList<String>();
    	// Splitting on spaces and skipping empty tokens collapses repeated spaces. Each word gets
    	// an upper-case first letter and a lower-case rest, so "john  DOE" gives "John Doe", or
    	// "JohnDoe" without bAddSpace. Only spaces separate words.
    	int max = convertStringToArray(strName,' ', arrName);
    	int nCnt = 0;
    	for( int idx=0; idx < max; idx++)
    	{
    		String str = arrName.get(idx).trim();
    		if( str.length() < 1)
			{
    			continue;
			}
    		nCnt++;
    		str = str.toUpperCase();
    		if( nCnt > 1)
    		{
    			if( bAddSpace)
    			{
    				strOut +=" ";
    			}
    		}
			strOut += str.charAt(0);
			str = str.toLowerCase();
			if( str.length() > 1)
			{
				strOut += str.substring(1);
			}
    	}
    	return strOut;
    }
    
    
/**
 * counts the number of delimited fields
 * @param str
 * @return the number of fields
 */
    
public static int cntFields(String str, char delimiterChar) 
{
    
    String delimiterStr = "\\" + delimiterChar;
    // Trailing empty fields are not counted because split drops them, so "a,b,," counts 2.
    String[] fieldsStr = str.split(delimiterStr);
    
    return fieldsStr.length;
}

/**
 * join a set of doubles into a string (format doubles)
 * @param arrVal
 * @param nPrec
 * @return
 */
    
public static String getDblList(List<Double> arrVal, int nPrec)
{
	String strOut = "";
	int max = arrVal.size();
	for( int idx=0; idx < max; idx++)
	{
		double fVal = arrVal.get(idx);
		// Every value, including the last, is followed by a comma.
		strOut += formatDoublePrecison(fVal, nPrec) + ",";
	}
	return strOut;
}
    
    /**
     * pads a string to the right so that the fill text is contiguous
     * @param strIn
     * @param nWid
     * @param cFill 
     * @return 
     */

public static String padTextRight( String strIn, int nWid, char cFill)
{
    int nLen = strIn.length();
    // Never truncates: a string already nWid long or longer is returned unchanged.
    int nAdd = nWid - nLen;
    if( nAdd <= 0)
    {
        return strIn;   // no need to add padding
    }
    for( int idx=0; idx<nAdd; idx++)
    {
        strIn += cFill;
    }
    return strIn;
}

public static String getDigits(String strTxt)
{
    String strNbr = "";
    int max = strTxt.length();
    for( int idx=0; idx < max; idx++)
    {
        char ch = strTxt.charAt(idx);
        // Stops at the first non-digit, keeping only leading digits: "12ab3" gives "12".
        // Character.isDigit also accepts non-ASCII digits.
        if( !Character.isDigit(ch ))
        {
            break;
        }
        strNbr += ch;
    }
    return strNbr;
}

public static int arrayToList(String[] args, List<String> arr)
{
	// arr is cleared first, so its old contents are replaced.
	arr.clear();
	int max = args.length;
	for( int idx=0; idx<max; idx++)
	{
		arr.add(args[idx]);
	}
	return arr.size();
}

/**
 * reduces the number of lines displayed
 * @param arr
 * @param strDel
 * @param nMin
 * @param nMax
 */

public static String showStringArray(List<String> arr, String strDel, int nMin, int nMax) 
{
    String strOut = "";
    int max = arr.size();
    for( int idx=0; idx < max; idx++)
    {
    	int nCol = idx+1;
    	// nCol is 1-based, and UtilMisc.Range decides which positions are kept.
    	if( UtilMisc.Range(nCol, nMin, nMax))
    	{
    		String strNext = arr.get(idx);
    		strOut += strNext + strDel;    		
    	}
    }
    return strOut;
}

public static String	cutZeros (double fVal)
{
	// %g keeps six significant digits, so 1.5 gives "1.50000" and 100.0 gives "100.000". The loop
	// below cuts these to "1.5" and "100".
	String strFmt = String.format("%g",fVal);
	
	// remove trailing 0's and '.'
	
	String strExp = "";
	int idxExp = strFmt.indexOf('e');
	if( idxExp >= 0)
	{
		strExp = strFmt.substring(idxExp);
		strFmt = strFmt.substring(0, idxExp);
	}
	int max = strFmt.length();
	int cntCut = 0;
	for( int idx=max-1; idx >= 0; idx--)
	{
		char cNext = strFmt.charAt(idx);
		if( cNext == '0')
		{
			cntCut++;
			continue;
		}
		// A decimal point reached after the zeros is cut too, and the scan stops there, so zeros
		// before the point stay.
		if( cNext =='.')
		{
			cntCut++;
		}
		break; // done with trailing zeroes
	}
	if( cntCut > 0)
	{
		return strFmt.substring(0, max-cntCut) + strExp;
	}
	return strFmt + strExp;
}

/**
 * converts an integer into a string with commas (1,234,567,890)
 * @param nVal
 * @return
 */
public static String getCommaInt(int nVal)
{
	// The grouping separator follows the default locale, so it is a comma only in locales that use
	// one.
	String str = String.format("%,d", nVal);
	return str;
}
 /**
  * converts a float into a string with commas
  * @param fCap	- float value to convert
  * @param nPrec - the number of places after the decimal (0 to n)
  * @return	- the resulting encoded string
  */
 
public static String getCommaDouble( double fCap, int nPrec)
{
	// The grouping separator and decimal mark follow the default locale. nPrec must be zero or
	// more.
	String strFmt = "%,." + nPrec + "f";
	return String.format( strFmt, fCap);
}

/**
 * insert a string inside a string at a given position
 * @param target - the string to insert into
 * @param position - the index in target at which to insert
 * @param insert - the string to insert
 * @return - the resulting string
 */

public static String insertAt(String target, int position, String insert) 
{
    final int targetLen = target.length();
    // A position equal to the length appends, and any position outside 0 to length throws.
    if (position < 0 || position > targetLen) 
    {
        throw new IllegalArgumentException("position=" + position);
    }
    if (insert.isEmpty()) 
    {
        return target;
    }
    if (position == 0) 
    {
        return insert.concat(target);
    } 
    else if (position == targetLen) 
    {
        return target.concat(insert);
    }
    final int insertLen = insert.length();
    final char[] buffer = new char[targetLen + insertLen];
    target.getChars(0, position, buffer, 0);
    insert.getChars(0, insertLen, buffer, position);
    target.getChars(position, targetLen, buffer, position + insertLen);
    return new String(buffer);
}

public static String leadingPolarity(double val, int nPrec)
{
	String strOut = UtilString.dblTxt(val,nPrec);
	// Zero counts as positive, so 0 with 2 places gives "+0.00".
	if( val >= 0.0)
	{
		strOut= "+" + strOut ;
	}
	return strOut;
}

public static String leadingPolarityInt(int nVal, int nWidth)
{
	String strOut = String.format("%d", nVal);
	if( nVal >= 0)
	{
		strOut= "+" + strOut ;
	}
	// Padding goes on the right, after the sign and digits.
	strOut = padTextRight(strOut, nWidth, ' ');
	return strOut;
}


public static String byteArrayToString(byte[] arr)
{
    StringBuffer sb = new StringBuffer();
    for (int idx=0; idx<arr.length; idx++) 
    {
        if (idx>0)
        {
            sb.append(':');
        }
        // Adding 0x100 forces three hex digits, so dropping the first leaves exactly two and keeps
        // any leading zero. For example, 0x0A becomes "10a" and then "0a". The output is lowercase
        // and colon separated, e.g. "0a:ff".
        sb.append(Integer.toString((arr[idx]&0xff) + 0x100, 16).substring(1));
    }
    return sb.toString();
}

public static int findListInList(List<String> arrWant, List<String> arrList)
{
	int maxWant = arrWant.size();
	for( int idxWant=0; idxWant < maxWant; idxWant++)
	{
		// Returns the index in arrWant of the first trimmed wanted string found as a substring of
		// any list line, or -1 if none is found.
		String strWant = arrWant.get(idxWant).trim();
    	int iLine = findLine(arrList, strWant);
    	if( iLine >= 0)
    	{
    		return idxWant;	// found it
    	}
	}
	return -1; // did not find it
}
   /**
    * Returns the index of the last case-insensitive match, -1 for an empty strWant and -2 when not
    * found. Callers must therefore test for any negative value, not just -1.
    */
   public static int containsIgnoreCase( String strSrc, String strWant)
    {
        int length = strWant.length();
        if (length == 0)
            return -1; // can't find blank
        char first1 = Character.toLowerCase( strWant.charAt(0) );
        char first2 = Character.toUpperCase( strWant.charAt(0) );
        // search backward from the end of strSrc, finding the last occurrence of either first1 or first2
        for ( int i=strSrc.length()-length; i>=0; i-- )
        {
            final char c=strSrc.charAt(i);
            // A cheap first-character check rejects most positions before the full region compare.
            if(( c != first1 && c != first2 ))
                continue; // uninteresting char, keep looping
            // looks promising, investigate more
            if (strSrc.regionMatches(true, i, strWant, 0, length))
                return i;
         }
        return -2;
    }
   
   
	public static String convertUTFArrayToString( byte[] data)
	{		
		try
		{
		
			String strTxt;
			// The bytes FF FE are the little-endian UTF-16 byte order mark, and only that mark
			// selects UTF-16 decoding; other input is read as UTF-8. Input shorter than two bytes
			// throws here, so the method returns null.
			if (data[0] == -1 && data[1] == -2) 
			{
				strTxt = new String(data,0,data.length,"UTF-16");
				byte[] outbytes = strTxt.getBytes("UTF-8");
				strTxt = new String(outbytes,"UTF-8");
			}
			else
			{
				strTxt = convertByteArrayToString(data);	// else use normal conversion
			}
			return strTxt;
		}
		catch( Exception err)
		{
			err.printStackTrace();
		}
		return null;	// none available
	}
   
   
   public static String convertByteArrayToString( byte[] data)
   {
	   try
	   {
		   // Malformed UTF-8 sequences are replaced rather than rejected; null is returned only if
		   // an exception is raised.
		   return new String(data, "UTF-8");
	   }
	   catch( Exception err)
	   {
		   err.printStackTrace();
	   }
	   return null;
   }
   
   
   public static String convertCharArrayToString( char[] data)
   {
	   String str = "";
	   int max = data.length;
	   for( int idx=0; idx < max; idx++)
	   {
		   str+=data[idx];
	   }
	   return str;
   }
   
   public static char[] convertStringToCharArray( String strMsg)
   {
	   int max = strMsg.length();
	   char[] data = new char[max];
	   for( int idx=0; idx < max; idx++)
	   {
		   char ch = strMsg.charAt(idx);
		  data[idx] = ch;
	   }
	   return data;
   }
   
   
   public static String convertStringArraySpace( List<String> arr)
   {
       String strOut = "";
       int max = arr.size();
       for( int idx=0; idx < max; idx++)
       {
           // Every element, including the last, is followed by ", ".
           strOut = strOut + arr.get(idx) + ", ";
       }
       return strOut;
   }
   
	
}
