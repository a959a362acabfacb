/*
 * Holds one mutable local date and time as separate calendar fields (year, month 1-12, day, hour,
 * minute, second, millisecond) next to a java.util.Date mirror. It offers parsing from several
 * text layouts, formatting, comparison and day-by-day calendar arithmetic on those fields, plus
 * static helpers for Date objects, file modification times and packed yyyyMMdd/HHMMSS numbers.
 * Values arrive through setFromDate (from a Date, the clock, a file time, an NTP server or a
 * fetched web page) or through the field setters and text parsers. Field setters and shift methods
 * change only the fields. syncDate rebuilds the mirror by formatting the fields and parsing them
 * back without milliseconds, and setFromDate copies a Date into the fields. Methods that read the
 * mirror for weekdays, stamps or differences mostly call syncDate first, but some use whatever
 * _date holds, so call order decides which value they see.
 */
package pelvino;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class UtilDateTime
   {   
	// Date/Time Variables
	public static final String TIME_SERVER = "time-a.nist.gov";
	public static final String  DT_FULL_FORMAT = "MM/dd/yyyy HH:mm:ss";
	public static final String  DT_FILEDAY_FORMAT = "yyyyMMdd";
	public static final String  DT_FILE_FORMAT = "yyyyMMdd_HHmmss";
	public static final String  DT_FILE_FORMAT_SHORT = "yyMMdd_HHmmss";
	public static final String  DT_FILE_FORMAT_LONG = "yyyyMMdd_HHmmss";
	public static final String  DT_FILE_FORMAT_CSV = "yyyyMMdd,HHmmss";
	public static final String  DT_FILE_FORMAT_SPACE = "yyyyMMdd,HHmmss";
	public static final String  DT_TIME_FORMAT = "HHmmss";
	public static final String  DT_CANLOG_FORMAT = "HH:mm:ss.=== MM-dd-yyyy";
	public static final String  DT_DFLT_FORMAT_DATE = "MM/dd/yyyy";
	public static final String  DT_DFLT_FORMAT_TIME = "HH:mm:ss";
	public static final String  DT_FULL_FORMAT_MSEC = "yyyy-MM-dd HH:mm:ss:SSS";
	public static final String  DT_DFLT_ZONE = "America/New_York";
	public static final int     CAN_LOGDATE_LENGTH = 23; //08:00:00.257 03-07-2013

   /**
    * Date mirror of the fields below. It is written by setFromDate, syncDate, reset and the
    * methods that load a Date. The field setters and shift methods leave it untouched, so it can
    * be null or describe an earlier value until syncDate runs.
    */
   private Date     _date = null;
   /**
    * _year is the full year and _month runs 1 to 12, because setFromDate adds YEAR_OFFSET and 1 to
    * the Date getters. Most arithmetic and comparisons work on these fields, not on _date.
    */
   private int      _year;
   private int      _month;
   private int      _day;
   private int      _hour;
   private int      _minute;
   private int      _second;
   /**
    * Kept apart from _date: setFromDate and setDate reset it to 0, and syncDate never carries it
    * into _date.
    */
   private int      _milliSecond;

   /**
    * Message from the last failure (or the NTP time on success). Callers read it through
    * getResponse after a negative return.
    */
   private String   _strResponse;

	/**
	 * Precision levels for compareDates and compareDT; a larger level compares more fields.
	 */
	public static final int CMP_YEAR = 1;
	public static final int CMP_MONTH = 2;
	public static final int CMP_DAY = 3;
	public static final int CMP_HOUR = 4;
	public static final int CMP_MINUTE = 5;
	public static final int CMP_SECOND = 6;
	/**
	 * Same value as CMP_SECOND, so both compare methods stop at seconds when given this level, and
	 * milliseconds are never compared through it.
	 */
	public static final int CMP_MILLISECOND = 6;
	/**
	 * Offset between Date.getYear and the calendar year. setDate(String) also uses it as the
	 * threshold that tells a four-digit year from a month or a two-digit year.
	 */
	public static final int YEAR_OFFSET = 1900;
	/**
	 * Smallest number that setDate(String), setDateYMD and setDateDMY take as a packed yyyyMMdd
	 * value instead of delimited text.
	 */
	public static final int MIN_YYYYDDMM = 19000101;
	/**
	 * 23:59:59 packed as HHMMSS, used for end-of-day times.
	 */
	public static final int MAX_HHMMSS = 235959;

   // Constructor - 'new Date() = Now!'
 	public UtilDateTime()
 	   {
   	// _date comes straight from the clock here, so it keeps its milliseconds until something calls
   	// syncDate.
   	setNowMilliSec();
 	   }

   public UtilDateTime (Date newDate)
       {
       // setFromDate stores this same reference, so later changes made to newDate through its
       // setters show up in _date. A null newDate throws in setFromDate.
       _date = newDate;
       setFromDate(_date);
       }
   
   public UtilDateTime (String strDT)
      {
      // setDT's return code is dropped. syncDate then builds _date, or leaves it null and records
      // a message in _strResponse if the fields cannot be parsed.
      setDT(strDT);
      syncDate();
      }

   public UtilDateTime (int nDateYYYYMMDD, int nTime)
      {
      // setDate runs first because it zeroes the time fields that setTime then fills.
      setDate(nDateYYYYMMDD);
      setTime(nTime);
      syncDate();
      }

   public UtilDateTime (UtilDateTime dtNew)
	   {
   	// A null source gives the current time. Otherwise only the date and whole seconds are copied,
   	// milliseconds end at 0, and _date stays null until something calls syncDate.
   	if (dtNew ==  null)
   	   setNowMilliSec();
   	else
   	   {
      	int nYYYMMDD = dtNew.getYYYYMMDD();
	      int nHHMMSS = dtNew.getHHMMSS();
	      setDate(nYYYMMDD);
	      setTime(nHHMMSS);
   	   }	
	   }

   public UtilDateTime (long timeMilliSecs)
	   {
   	// Negative input leaves every field at 0 and _date null.
   	if (timeMilliSecs < 0)
   	   {
   	   reset();
   	   return;
   	   }
   	// The argument is scaled by 1000 before becoming a Date, so it is read as seconds since the
   	// epoch; for example, 1 gives one second past the epoch in the default zone's fields.
   	timeMilliSecs *= 1000; 
		setFromDate(new Date(timeMilliSecs));
   	}

   public int setTime(int nHHMMSS)
      {
      // Splits a packed HHMMSS value by decimal digits; for example, 143005 gives 14, 30 and 5.
      // There is no range check, and _date and the date fields are untouched.
      int nMMSS = (nHHMMSS % 10000);
      _hour = nHHMMSS / 10000;
      _minute = nMMSS / 100;
      _second = nMMSS % 100;
      _milliSecond = 0;
      return 0;
      }

   public int getHHMMSS()
   	{
   	// Inverse of setTime(int): 14:30:05 packs to 143005. Milliseconds are not included.
   	int nTimeHHMMSS = (_hour * 10000) + (_minute * 100) + _second;
   	return nTimeHHMMSS;
   	}

   public int getYYYYMMDD()
	   {
   	// For example, year 2018, month 8 and day 1 pack to 20180801.
   	int nDateYYYYMMDD = (_year * 10000) + (_month * 100) + _day;
	   return nDateYYYYMMDD;
	   }

   public static long getDateLongFromText(String strDate, String strFormat)
	   {
      try 
	      {
	      // Any failure, including null text, a null pattern or text that does not match, returns
	      // -1. Otherwise the result is epoch milliseconds with the text read in the default time
	      // zone.
	      DateFormat df = new SimpleDateFormat(strFormat);
	      Date date = df.parse(strDate);
	      return (date.getTime());
	      } 
   	catch (Exception ex) 
	      {
	      return -1;
	      }
	   }

   public static Date getDateFromText(String strDate, String strFormat)
	   {
      // A null format returns null before any parsing. Parse errors and null text are caught and
      // also return null.
      if (strFormat == null)
      	{
      	return null;
      	}
   	try
	      {
	      // SimpleDateFormat is lenient by default, so out-of-range values can roll over instead
	      // of being rejected. DateFormat.parse(String) reads only a leading match, so trailing
	      // text is ignored.
	      DateFormat df = new SimpleDateFormat(strFormat);
	      Date date = df.parse(strDate);
	      return (date);
	      }
      catch (Exception ex)
         {
         return null;
         }
   	}

   public int getAtomicTime(String strTimeServer)
      {
      // Cleared first, so a failed query leaves _date null while the fields keep their earlier
      // values.
      _date = null;
      if (strTimeServer == null)
         {
         strTimeServer = TIME_SERVER;
         }
      NTPUDPClient timeClient = new NTPUDPClient();
      try
         {
         InetAddress inetAddress = InetAddress.getByName(strTimeServer);
         // Sends one NTP request to the resolved host and waits for its reply.
         TimeInfo timeInfo = timeClient.getTime(inetAddress);
         // Only the server's transmit timestamp is used; no correction for network delay is
         // applied.
         long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime(); // server time
         _date = new Date(returnTime);
         setFromDate(_date);
         // On success, _strResponse holds Date.toString of the server time.
         _strResponse = _date.toString();
         return 0;
         }
      catch (Exception ex)
         {
         _strResponse = "settAtomicTime: Exception: "+ex.getMessage();
         return -1;
         }
      finally
         {
         // The UDP client is closed on both the success and the failure path.
         timeClient.close();
         }
      }

	/**
	 * Manual check that prints the NTP result, its return code and the host.
	 */
	private static void testAtomic()
   	{
   	UtilDateTime util = new UtilDateTime();
   	int retSet = util.getAtomicTime(TIME_SERVER);
   	System.out.println("Atomic Time: "+util.getResponse()+" ret="+retSet+" from "+TIME_SERVER);
   	}
	
	/**
	 * Manual test driver. The JVM does not start it, since its name is not main.
	 */
	public static void xmain(String[] args)
	   {
   	testAtomic();
   	
   	UtilDateTime dt1 = new UtilDateTime(20180801, 0);
   	UtilDateTime dt2 = new UtilDateTime(20180810, 0);
   	int nDiff = dt1.getDiffWDays(dt2);
   	nDiff = dt2.getDiffWDays(dt1);
   	nDiff =dt1.getDiffWDays(dt1);
   	
   	testZDT();
   	
   	calcDiffDays(20150320, 20150414);
   	
   	UtilDateTime dt = new UtilDateTime();
   	dt.setDate(19980102);
   	for (int nDay = 1; nDay <= 18; nDay++)
   	   {
   	   int nMDay = dt.getWeekDayMonth();
   	   int nWDay = dt.getWeekDay();
   	   System.err.println(String.format("%d", nMDay)+" "+String.format("%d", nWDay)+" ("+dt.getYYYYMMDD()+")");
      	// Steps only the year, so each pass shows the weekday ordinal and weekday of the same
      	// month and day in the next year.
      	dt._year++;
   	   }
   	System.err.println("Done");
   	}

   public String getResponse()
      {
      return _strResponse;
      }

   /**
    * Returns the stored reference as is, which may be null or stale. Call syncDate first to get a
    * value that matches the fields.
    */
   public Date getDate()
      {
      return _date;
      }

   public void setDate(Date dt)
      {
      // Replaces only _date. The fields keep their values, so the two can disagree until
      // setFromDate or syncDate runs.
      _date = dt;
      }

   public void setDate(UtilDateTime dt)
      {
      // Copies the date and then the time (setDate zeroes the time), and rebuilds _date.
      // Milliseconds end at 0.
      setDate(dt.getYYYYMMDD());
      setTime(dt.getHHMMSS());
      syncDate();
      }
   
   public double getDiffDays(UtilDateTime dateCheck)
	   {
   	if (dateCheck == null)
   	   {
   	   dateCheck = new UtilDateTime();
   	   dateCheck.setNowMilliSec();
   	   }
   	// This side is synced only when _date is null. An existing _date is used even if later field
   	// changes have left it behind.
   	if (_date == null)
   	   {
   	   syncDate();
   	   }
   	if (_date != null)
         {
	  	   // Rebuilds the argument's _date from its fields. This changes the argument and drops
	  	   // its milliseconds.
	  	   dateCheck.syncDate();
      	long diffmSec = dateCheck._date.getTime() - _date.getTime();
	      double fSecs = (double) (diffmSec) / 1000.0;
         // Fraction of 86400-second days, positive when dateCheck is later. For example, 00:00 on
         // 20180801 to 12:00 on 20180802 gives 1.5.
         double fDays = fSecs / (86400.0);
         return fDays;
         }
      // Reached when this side's fields do not parse, so an invalid value reads as 0 days apart.
      return 0.0;
      }

   public long getDiffmSecs(UtilDateTime dateCheck)
      {
   	if (dateCheck == null)
   	   {
   	   dateCheck = new UtilDateTime();
   	   dateCheck.setNowMilliSec();
   	   }
   	else
   	   {
   	   dateCheck.syncDate();
   	   }
   	// This side is never synced, so startTimer's clock value stays the reference for
   	// endTimerSpeed. A null _date gives 0.
   	if (_date != null)
   	   {
   	   long diffmSec = dateCheck._date.getTime() - _date.getTime();
	      return diffmSec;
   	   }
   	return 0;
   	}
   
   public long getDiffSecs2(Date dateCheck)
      {
   	if (dateCheck == null)
   	   {
   	   Date dateNow = new Date();
   	   dateCheck = dateNow;
   	   }
   	if (_date != null)
   	   {
   	   long diffmSec = dateCheck.getTime() - _date.getTime();
	      // Integer division truncates toward zero; for example, 1999 ms gives 1 and -1999 ms
	      // gives -1.
	      return diffmSec / 1000;
   	   }
   	return 0;
   	}

   static public long getDiffSecs(Date dateRef, Date dateCheck)
      {
   	// Either argument null gives 0, which cannot be told apart from equal times.
   	if (dateRef == null || dateCheck == null)
   	   {
   	   return 0;
   	   }
   	long diffmSec = dateCheck.getTime() - dateRef.getTime();
	   return diffmSec / 1000;
   	}
   
   // Positive if DR Later, negative if DR Earlier, 0 if same
   public static int compareDates(Date dateRef, Date dateChk)
      {
   	return compareDates(dateRef, dateChk, CMP_SECOND);
   	}

	// Compare up to the given precision
   // Positive if DR Larger, negative if DR Smaller, 0 if same
	public static int compareDates(Date dateRef, Date dateChk, int prec)
	   {
	   // -9 marks a missing reference and lies outside the -6..6 range of field results.
	   if (dateRef == null)
	   	{
	   	return -9;
	   	}

   	if (dateChk == null)
   	   {
   	   dateChk = new Date(); // default to RIGHT NOW
   	   }
   
   	// Compares one field at a time with the deprecated Date getters, which read the default time
   	// zone. The magnitude tells which field differed first (1 for year up to 6 for second), and
   	// the sign tells whether the reference is earlier or later. For example, the same year with
   	// reference month 3 and check month 5 gives -2.
   	if (dateRef.getYear() < dateChk.getYear())
	      return -1;
   	if (dateRef.getYear() > dateChk.getYear())
      	return 1;
   	// prec ends the walk early; at CMP_DAY the hours and smaller fields are ignored, so two times
   	// on one day give 0.
   	if (prec <= CMP_YEAR)
   	   {
      	return 0;
   	   }
	   if (dateRef.getMonth() < dateChk.getMonth())
	      return -2;
   	if (dateRef.getMonth() > dateChk.getMonth())
      	return 2;
   	if (prec <= CMP_MONTH)
   	   {
      	return 0;
   	   }
	   if (dateRef.getDate() < dateChk.getDate())
	      return -3;
   	if (dateRef.getDate() > dateChk.getDate())
      	return 3;
   	if (prec <= CMP_DAY)
   	   {
      	return 0;
   	   }
	   if (dateRef.getHours() < dateChk.getHours())
	      return -4;
   	if (dateRef.getHours() > dateChk.getHours())
      	return 4;
   	if (prec <= CMP_HOUR)
   	   {
   	   return 0;
   	   }
	   if (dateRef.getMinutes() < dateChk.getMinutes())
	      return -5;
   	if (dateRef.getMinutes() > dateChk.getMinutes())
      	return 5;
   	if (prec <= CMP_MINUTE)
   	   {
   	   return 0;
   	   }
	   if (dateRef.getSeconds() < dateChk.getSeconds())
	      return -6;
   	if (dateRef.getSeconds() > dateChk.getSeconds())
      	return 6;
   	// Milliseconds are never compared.
   	return 0;
	   }

   public static Date getFileModifiedTime(String strPath)
      {
      // UtilFile decides whether the file exists; a missing file gives null.
      if (UtilFile.isFileExisting(strPath) == false)
         {
         return null;
         }
      File file = new File(strPath);
      // Epoch milliseconds of the last modification.
      long lastMod = file.lastModified();
      Date dateLastMod = new Date(lastMod);
      return dateLastMod;
      }
   
   public int loadFromFileModifiedTime(String strPath)
      {
      _date = getFileModifiedTime(strPath);
      if (_date == null)
         {
         return -1;
         }
      setFromDate(_date);
      return 0;
      }
   
   public static String getFileModifiedTime(String strPath, String strFormat)
      {
   	Date dateLastMod = getFileModifiedTime(strPath);
      if (dateLastMod == null)
         {
         return null;
         }
   	if (strFormat == null)
   	   {
   	   // A null format defaults to yyyyMMdd_HHmmss, for example 20180801_143005.
   	   strFormat = DT_FILE_FORMAT;
   	   }
   	SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
   	return sdf.format(dateLastMod);
      }
	
	public static String getDateText(Date date, String strFormat)
	   {
	   if (date == null)
	   	{
	   	// A null date formats the current time, and a null format uses MM/dd/yyyy HH:mm:ss.
	   	date = new Date();
	   	}

   	if (strFormat == null)
   	   {
   	   strFormat = DT_FULL_FORMAT;
   	   }
   	SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
   	return sdf.format(date);
	   }
	
	// Shift By Seconds
	public static Date shiftDateSecs(Date dateRef, int shiftSecs)
	   {
	   long timeMSec = dateRef.getTime();
	   // 1000L widens the value before multiplying, so shifts longer than about 24 days (over 2^31
	   // ms) do not overflow int.
	   timeMSec += shiftSecs * 1000L;
	   // Returns a new Date and leaves dateRef unmodified. A null dateRef throws.
	   Date date = new Date();
	   date.setTime(timeMSec);
	   return date;
	   }
	
	public static Date shiftDateDays(Date date, int shiftDays)
	   {
	   long timeMSec = date.getTime();
	   // Mutates and returns the Date passed in, unlike shiftDateSecs. Days are fixed 86400-second
	   // steps on the instant, so across a daylight-saving change the local clock time moves by an
	   // hour.
	   timeMSec += shiftDays * 86400L * 1000;
	   date.setTime(timeMSec);
	   return date;
	   }
	
	// Check if Date in Range
	// Returns -1 if Before, 0 if At Start, 1 Inside, 2 if At End, -2 if After Range
	public static int checkDateInRange(Date dateWant, Date dateCheckFrom, Date dateCheckTo)
	   {
   	// compareDates treats CMP_MILLISECOND as CMP_SECOND, so range edges match to the second. A
   	// null dateWant gives -9 and therefore -1, and a null edge stands for the current time.
   	int retFrom = compareDates(dateWant, dateCheckFrom, CMP_MILLISECOND);
   	int retTo = compareDates(dateWant, dateCheckTo, CMP_MILLISECOND);
		// The start is tested before the end, so when both edges are equal a matching date gives
		// 0, never 2.
		if (retFrom == 0) return 0; // At Start of Range
		if (retFrom < 0) return -1; // Before Range
		if (retTo == 0) return 2; // At End of Range
		if (retTo > 0) return -2; // After Range
		return 1; // Inside Range
	   }

	// Check Cross of Dates
	static public int checkDateRanges(Date dateWantFrom, Date dateWantTo, Date dateCheckFrom, Date dateCheckTo)
   	{
   	int retFrom = checkDateInRange(dateWantFrom, dateCheckFrom, dateCheckTo);
   	int retTo = checkDateInRange(dateWantTo, dateCheckFrom, dateCheckTo);
   	// The start before the range with the end inside or at an edge gives 2. The start inside or at
   	// an edge with the end after gives 0. Both ends inside or at edges gives 1. When both ends are
   	// outside the range the result is -2; for example, wanting 10:00-12:00 around a checked
   	// 10:30-11:00 gives -1 and -2, hence -2.
   	if (retFrom < 0 && retTo >= 0)
   	   {
   	   return 2; // Start is Far Before Stop is In
   	   }
   	if (retFrom >= 0 && retTo < 0)
   	   {
   	   return 0; // Never Got To Reference Range
   	   }
   	if (retFrom >= 0 && retTo >= 0)
   	   {
   	   return 1; // Totally Contained within this Bar
   	   }
   	if (retTo < 0)
   	   {
   	   return -2; // Past This
   	   }
   	return -1;
   	}

   public void setNow()
      {
      // Reads the clock once. setFromDate then zeroes the millisecond field, even though _date
      // keeps its milliseconds.
      _date = new Date();
      setFromDate(_date);
      }
   
   public void setFromDate(Date date)
      {
      _date = date;
       // The deprecated getters give the date in the default time zone, with the year offset by
       // 1900 and months 0-11.
       _year = (date.getYear() + YEAR_OFFSET);
       _month = (date.getMonth() + 1);
       _day = date.getDate();
       _hour = date.getHours();
       _minute = date.getMinutes();
       _second = date.getSeconds();
       _milliSecond = 0; // Beware of mSec
      }
   
   public void setNowMilliSec()
   	{
   	setNow();
   	// Milliseconds come from a second clock read, so they can differ from the milliseconds inside
   	// _date.
   	_milliSecond = new GregorianCalendar().get(Calendar.MILLISECOND);
   	}

   /**
    * For example, "08/01/2018 14:30:05.123". The date and time come from the fields, synced into
    * _date first; the milliseconds come from the field, and invalid fields format the current time.
    */
   public String getDateTimeStamp()
      {
      syncDate();
      String strDate = getDateText(_date, DT_DFLT_FORMAT_DATE);
      String strmSec = String.format(".%03d", _milliSecond);
      String strTime = getDateText(_date, DT_DFLT_FORMAT_TIME);
      String strDateTimeStamp = strDate + " " + strTime + strmSec;
      return strDateTimeStamp;
      }
 
   public int setCanLogTimeStamp(String strCanLogTime)
      {
      // The expected layout is HH:mm:ss.mmm MM-dd-yyyy, as in the CAN_LOGDATE_LENGTH example.
      // Shorter text returns -1.
      if (strCanLogTime.length() < CAN_LOGDATE_LENGTH)
         {
         _strResponse = "Can Log time too short: "+strCanLogTime;
         return -1;
         }
      // Space field 2 is taken as the date and field 1 as the time. The time is then split again
      // on the period into whole seconds and milliseconds.
      String strDate = UtilString.getDelimitedFieldAlways(strCanLogTime, ' ', 2).trim().toUpperCase();
      String strTime = UtilString.getDelimitedFieldAlways(strCanLogTime, ' ', 1).trim().toUpperCase();
      String strTime1 = UtilString.getDelimitedFieldAlways(strTime, '.', 1).trim().toUpperCase();
      String strTime2 = UtilString.getDelimitedFieldAlways(strTime, '.', 2).trim().toUpperCase();
      String strDT = strDate + " " + strTime1;
      // Parsed without milliseconds. A failed parse returns -2 and leaves _date null.
      _date = getDateFromText(strDT, "MM-dd-yyyy HH:mm:ss");
      if (_date == null)
         {
         _strResponse = "Can Log time invalid: "+strCanLogTime;
         return -2;
         }
      setFromDate(_date);
      // Millisecond text outside 0..999 is clamped and returns -3, with the input appended to
      // setMilliSecond's message. The date and time stay set.
      int retMilli = setMilliSecond(UtilMisc.getIntAlways(strTime2));
      if (retMilli < 0)
         {
         _strResponse += " in: "+strCanLogTime;
         return -3;
         }
      return 0;
      }
   
   @Override
   public String toString()
      {
      String strMain = "Yr=" + _year +
                  " Month=" + _month +
                  " Day=" + _day +
                  " Hr=" + _hour +
                  " Min=" + _minute +
                  " Sec=" + _second +
                  " mSec=" + _milliSecond;
      // getDateTimeStamp runs syncDate, so printing an object rebuilds its _date from the fields.
      if (_date != null)
         {
         strMain += " _date=" + getDateTimeStamp();
         }
      return strMain;
      }

   public int setMilliSecond(int milliSecond)
      {
      // Out-of-range values are clamped to 0 or 999 and reported through a negative return and
      // _strResponse.
      if (milliSecond < 0)
         {
         _strResponse = "MilliSeond negative: "+milliSecond;
         _milliSecond = 0;
         return -1;
         }
      if (milliSecond > 999)
         {
         _strResponse = "MilliSeond too large: "+milliSecond;
         _milliSecond = 999;
         return -2;
         }
      _milliSecond = milliSecond;
      return 0;
      }
   
   public static String getDateTimeString(final long dateValue)
      {
      SimpleDateFormat sdf = new SimpleDateFormat(DT_FULL_FORMAT_MSEC);
      // DateFormat.format takes the boxed long as epoch milliseconds in the default zone and
      // writes a colon before the three millisecond digits.
      return sdf.format(dateValue);
      }

   public static String getCurrentDateTimeString()
		{
 		long dateValue = getTime();
      SimpleDateFormat sdf = new SimpleDateFormat(DT_FULL_FORMAT_MSEC);
      return sdf.format(dateValue);
   	}

   public static String getCurrentDateTimeFormatedString(String strFormat)
   	{
 		long dateValue = getTime();
      // strFormat goes straight to SimpleDateFormat, so a null or malformed pattern throws.
      SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
      return sdf.format(dateValue);
   	}

   public static long getTime()
      {
      Date date = new Date();
      return date.getTime();   
      }

   public int setDate(int nDateYYYYMMDD)
      {
      // Splits packed yyyyMMdd (for example, 20180801 gives 2018, 8 and 1) and resets the time and
      // milliseconds to 0. There is no range check, and _date is untouched.
      int nMMDD = (nDateYYYYMMDD % 10000);
      _year = nDateYYYYMMDD / 10000;
      _month = nMMDD / 100;
      _day = nMMDD % 100;
      _hour = 0;
      _minute = 0;
      _second = 0;
      _milliSecond = 0; // Beware of mSec
      return 0;
      }

   public int setDateYMD(String strDate)
      {
		// Text that reads as a number at or above MIN_YYYYDDMM is taken as packed yyyyMMdd.
		int nDate = UtilMisc.getIntAlways(strDate);
		if (nDate >= MIN_YYYYDDMM)
		   {
		   return setDate(nDate);
		   }

   	// Dashes become slashes, so 2018-08-01 and 2018/08/01 are both read as year, month, day.
   	strDate = strDate.replace('-', '/');
   	int nYear = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 1));
    	int nMon = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 2));
      int nDay = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 3));
      int nDateYYYYMMDD = (nYear * 10000) + (nMon * 100) + nDay;
   	return setDate(nDateYYYYMMDD);
   	}
   
	public int setDate(String strDate)
		{
		int nDate = UtilMisc.getIntAlways(strDate);
		if (nDate >= MIN_YYYYDDMM)
		   {
		   return setDate(nDate);
		   }
		// Text with more than two dash-separated fields goes to the year-first reader.
		if (UtilString.cntFields(strDate, '-') > 2)
	      {
	      return setDateYMD(strDate);
	      }
		
		// Find Separators
	 	int nMon = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 1));
	  	int nDay = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 2));
	   int nYear = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 3));

 		// Slash text is read as month/day/year unless the first field exceeds 1900, in which case
 		// it is re-read as year/month/day. So 08/01/2018 and 2018/08/01 both give 20180801.
 		if (nMon > YEAR_OFFSET)
   	   {
      	nYear = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 1));
       	nMon = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 2));
         nDay = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 3));
   	   }

       // Years below 1900 are treated as two-digit years and get 2000 added, so 08/01/18 gives
       // 20180801.
       if (nYear < YEAR_OFFSET)
       	{
          nYear += 2000;
       	}

       int nDateYYYYMMDD = (nYear * 10000) + (nMon * 100) + nDay;
       
       // No range check happens on this path; isValid does that.
       return setDate(nDateYYYYMMDD);
	    }
      
   // Set from Time String 11:22:33
	public int setTime(String strTime)
	   {
		// Find Separators
	 	int nHr = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strTime, ':', 1));
	  	int nMin = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strTime, ':', 2));
	   int nSec = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strTime, ':', 3));

	   // Packs the colon fields as HHMMSS; for example, 11:22:33 gives 112233.
	   int nTimeHHMMSS = (nHr * 10000) + (nMin * 100) + nSec;
	   
	   // Text of exactly six characters is read as packed HHMMSS instead, for example 143005.
	   if (strTime.length() == 6)
	   	{
	   	nTimeHHMMSS = UtilMisc.getIntAlways(strTime);
	   	}

	   // An AM/PM marker is looked for after the first space.
	   String strAMPM = UtilString.getDelimitedFieldAlways(strTime, ' ', 2).trim().toUpperCase();
	   int ret = setTime(nTimeHHMMSS);

	   // 12 AM becomes hour 0, and hours 1 to 11 marked PM gain 12 hours. Both moves stay within
	   // 0..86399 seconds, so shiftTime does not change the day.
	   if (strAMPM.equalsIgnoreCase("AM") == true && _hour == 12)
	   	{
	   	shiftTime(-(12 * 3600));
	   	}
      if (strAMPM.equalsIgnoreCase("PM") == true && _hour < 12)
         {
         shiftTime(12 * 3600);
	   	}
	   
	   return ret;
	   }

   public int compareDT(UtilDateTime dtCmp, int nCmpLevel)
      {
      // A null argument compares against the current time at whole seconds.
      if (dtCmp == null)
         {
         dtCmp = new UtilDateTime();
         dtCmp.setNow();
         }
      // Compares this against dtCmp one field at a time and returns only -1, 0 or 1. _date is not
      // consulted, so no sync is needed.
      if (_year < dtCmp.getYear())
         {
         return -1;
         }
      if (_year > dtCmp.getYear())
         {
         return 1;
         }
      if (nCmpLevel == CMP_YEAR)
         {
         return 0;
         }
      if (_month < dtCmp.getMonth())
         {
         return -1;
         }
      if (_month > dtCmp.getMonth())
         {
         return 1;
         }
      if (nCmpLevel == CMP_MONTH)
         {
         return 0;
         }
      if (_day < dtCmp.getDay())
         {
         return -1;
         }
      if (_day > dtCmp.getDay())
         {
         return 1;
         }
      if (nCmpLevel == CMP_DAY)
         {
         return 0;
         }
      if (_hour < dtCmp.getHour())
         {
         return -1;
         }
      if (_hour > dtCmp.getHour())
         {
         return 1;
         }
      if (nCmpLevel == CMP_HOUR)
         {
         return 0;
         }
      if (_minute < dtCmp.getMinute())
         {
         return -1;
         }
      if (_minute > dtCmp.getMinute())
         {
         return 1;
         }
      if (nCmpLevel == CMP_MINUTE)
         {
         return 0;
         }
      if (_second < dtCmp.getSecond())
         {
         return -1;
         }
      if (_second > dtCmp.getSecond())
         {
         return 1;
         }
      // Levels are matched exactly. CMP_MILLISECOND equals CMP_SECOND and stops here, so
      // milliseconds are compared only for a level outside 1..6.
      if (nCmpLevel == CMP_SECOND)
         {
         return 0;
         }
      if (_milliSecond < dtCmp.getMilliSecond())
         {
         return -1;
         }
      if (_milliSecond > dtCmp.getMilliSecond())
         {
         return 1;
         }
      return 0;
      }

   public int getYear()
      {
      return _year;
      }

   public int getMonth()
      {
      return _month;
      }

   public int getDay()
      {
      return _day;
      }

   public int getHour()
      {
      return _hour;
      }

   public int getMinute()
      {
      return _minute;
      }

   public int getSecond()
      {
      return _second;
      }

   public int getMilliSecond()
      {
      return _milliSecond;
      }

   public int syncDate()
      {
      // Builds MM/dd/yyyy HH:mm:ss text from the fields, using UtilString.fixedInt for the
      // two-digit parts, and parses it with DT_FULL_FORMAT in the default time zone.
      String strSync = UtilString.fixedInt(_month, 2) + "/" +
                       UtilString.fixedInt(_day, 2) + "/" +
                       _year + " " +
                       UtilString.fixedInt(_hour, 2) + ":" +
                       UtilString.fixedInt(_minute, 2) + ":" +
                       UtilString.fixedInt(_second, 2);
      // Lenient parsing can roll out-of-range fields into a valid instant. The fields themselves
      // are not updated, and _date carries no milliseconds.
      _date = getDateFromText(strSync, DT_FULL_FORMAT);
      if (_date == null)
         {
         // On failure _date becomes null, which other methods treat as invalid or replace with the
         // current time.
         _strResponse = "Date or time invalid: "+strSync;
         return -1;
         }
      return 0;
      }

   public boolean isValid()
      {
      // The year is not checked. The day limit comes from dayMonth for the current year and month.
      if (UtilMisc.NoRange(_month, 1, 12))
         {
         return false;
         }
      int nDayMax = dayMonth(getYear(), _month);
      if (UtilMisc.NoRange(_day, 1, nDayMax))
         {
         return false;
         }
      return isValidTime();
      }

   public boolean isValidTime()
      {
      if (UtilMisc.NoRange(_hour, 0, 23))
         {
         return false;
         }
      if (UtilMisc.NoRange(_minute, 0, 59))
         {
         return false;
         }
      if (UtilMisc.NoRange(_second, 0, 59))
         {
         return false;
         }
      return true;
      }
   
   public int dayMonth(int nYear, int nMonth)
      {
      // Index 0 is unused, so the month number indexes the array directly. February is set from
      // the leap-year test below.
      int [] monthDays = new int[13];
      monthDays[1] = 31; // January
      monthDays[2] = 28; // February (depending on year)
      monthDays[3] = 31; // March
      monthDays[4] = 30; // April
      monthDays[5] = 31; // May
      monthDays[6] = 30; // June
      monthDays[7] = 31; // July
      monthDays[8] = 31; // August
      monthDays[9] = 30; // September
      monthDays[10] = 31; // October
      monthDays[11] = 30; // November
      monthDays[12] = 31; // December
      int[] monLen = monthDays;
      if (DayYear(nYear) == 366)
         {
         monLen[2] = 29;
         }
      else
         {
         monLen[2] = 28;
         }
      // Months outside 1..12 give 0, which makes isValid reject any day.
      if (UtilMisc.Range(nMonth, 1, 12))
         {
         return (monLen[nMonth]);
         }
      return 0;
      }

   public int DayYear(int nYr)
      {
      // Gregorian rule: a year divisible by 4 is a leap year, except a century year, which is a
      // leap year only if divisible by 400.
      if (nYr % 4 != 0)
         {
         return 365;
         }
      if (nYr % 400 == 0)
         {
         return 366; // 2000 is Leap
         }
      if (nYr % 100 == 0)
         {
         return 365; // 1900 is not Leap
         }
      return 366;
      }

	public String getTxt(int nFormat)
	   {
   	// Formats from the fields directly without syncDate, so invalid fields print as stored. Codes
   	// that match no case fall through to the default yyyyMMdd HH:mm:ss.
   	String strDT = "";
   	String strMon;
   	switch (nFormat)
	      {
   		case 1:
   			strDT = String.format("%04d", _year) +
   				String.format("%02d", _month) +
		      	String.format("%02d", _day) +
		      	" " +
			      String.format("%02d:", _hour) +
		      	String.format("%02d:", _minute) +
			      String.format("%02d", _second);
   			break;
        case 2:
            strDT = String.format("%02d/", _month) +
                String.format("%02d/", _day) +
                String.format("%04d,", _year) +
                String.format("%02d:", _hour) +
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
        case 3:
            strDT = String.format("%02d/", _month) + // 00/00/0000
                String.format("%02d/", _day) +
                String.format("%04d", _year);
            break;
        case 4:
            strDT = String.format("%04d", _year) + // yyyymmdd
                String.format("%02d", _month) +
                String.format("%02d", _day);
            break;
        case 5:
            strDT = String.format("%04d/", _year) + // yyyy/mm/dd
                String.format("%02d/", _month) +
                String.format("%02d", _day);
            break;
        case 6:
            strDT = String.format("%02d", _year%100) + // yymmdd
                String.format("%02d", _month) +
                String.format("%02d", _day);
            break;
        case 7:
            strDT = String.format("%02d:", _hour) + // HH:mm:SS
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
        case 8:
            strDT = String.format("%02d", _hour) + // HHmmSS
                String.format("%02d", _minute) +
                String.format("%02d", _second);
            break;
        case 9:
            strDT = String.format("%02d/", _month) + // 00/00/0000 00:00:00
                String.format("%02d/", _day) +
                String.format("%04d ", _year)+
                String.format("%02d:", _hour) +
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
        case 10:
            strDT = String.format("%04d", _year) + // yyyyMMdd 00:00:00
                String.format("%02d", _month) +
                String.format("%02d ", _day) +
                String.format("%02d:", _hour) +
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
        case 11:
            // getWeekDayText syncs _date and returns null for invalid fields, which concatenates
            // as the text null. The day name follows the default locale.
            strDT = getWeekDayText() +
                String.format(" %02d:", _hour) +
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
        case 12:
            strDT = String.format("%02d/", _month) +
                String.format("%02d ", _day) +
                String.format("%02d:", _hour) +
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
        case 13:
            strDT = String.format("%04d", _year) + // yyyymmdd,HHmmss
                String.format("%02d", _month) +
                String.format("%02d,", _day) +
                String.format("%02d", _hour) +
                String.format("%02d", _minute) +
                String.format("%02d", _second);
            break;
        case 14:
            strDT = String.format("%04d", _year) + // yyyymmdd_HHmmss
                String.format("%02d", _month) +
                String.format("%02d_", _day) +
                String.format("%02d", _hour) +
                String.format("%02d", _minute) +
                String.format("%02d", _second);
            break;
        case 15:
            // %2d pads a one-digit hour with a leading space instead of a zero.
            strDT = String.format("%2d:", _hour) + // H:mm
                String.format("%02d", _minute);
            break;
        case 16:
            strDT = String.format("%2d/", _month) +
                String.format("%02d", _day);
            break;
        case 17:
            strDT = String.format("%2d/", _month) +
                String.format("%02d", _day) +
                String.format(" %02d:", _hour) +
                String.format("%02d", _minute);
            break;
        case 18:
            // Takes the first three letters of the month name. An invalid month gives
            // getMonthText's Month:n text, so those three letters are Mon.
            strMon = getMonthText(_month).substring(0, 3);
            strDT = strMon +
                String.format(" %d, ", _day) +
                String.format("%04d ", _year) +
                String.format("%02d:", _hour) +
                String.format("%02d", _minute);
            break;
        case 19:
            strDT = String.format("%04d-", _year) + // yyyy-mm-ddTHH:mm:ss
                String.format("%02d-", _month) +
                String.format("%02dT", _day) +
                String.format("%02d:", _hour) +
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
        case 20:
            strDT = String.format("%04d-", _year) + // yyyy-mm-dd,HHmmss
                String.format("%02d-", _month) +
                String.format("%02d,", _day) +
                String.format("%02d", _hour) +
                String.format("%02d", _minute) +
                String.format("%02d", _second);
            break;
        case 21:
            strDT = String.format("%04d-", _year) + // yyyy-mm-dd
                String.format("%02d-", _month) +
                String.format("%02d", _day);
            break;
        case 22:
            strDT = String.format("%d/", _month) +
                String.format("%02d", _day);
        break;
        case 23:
            strDT = String.format("%04d-", _year) + // yyyy-mm-dd HH:mm:ss
                String.format("%02d-", _month) +
                String.format("%02d ", _day) +
                String.format("%02d:", _hour) +
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
        case 24:
            strDT = String.format("%04d", _year) + // yyyymmdd HHmmss
                String.format("%02d", _month) +
                String.format("%02d ", _day) +
                String.format("%02d", _hour) +
                String.format("%02d", _minute) +
                String.format("%02d", _second);
            break;
        case 25:
            strDT = String.format("%d/", _month) + // M/D/yyyy
                String.format("%d/", _day) +
                String.format("%04d", _year);
        break;
        case 26:
            // For example, August 1, 2018 gives AUG01'18.
            String strMonth = getMonthText(_month).substring(0,3).toUpperCase()+
                String.format("%02d", _day)+"'"+
                String.format("%02d", _year%100);
            strDT = strMonth;
        break;
        case 27:
            strMon = getMonthText(_month).substring(0, 3);
                String strAMPM = "AM";
                int hour = _hour;
                // Uses a 12-hour clock: hour 12 prints as 00 PM and hour 0 as 00 AM. No space
                // separates the month and the day, so 14:05 on August 1, 2018 gives Aug1,2018
                // 02:05 PM.
                if (_hour >= 12)
                    {
                    hour -= 12;
                    strAMPM = "PM";
                    }
            strDT = strMon +
                String.format("%d,", _day) +
                String.format("%04d", _year) +
                 String.format(" %02d:", hour) +
                String.format("%02d ", _minute) + strAMPM;
            break;
        case 28:
            strMon = getMonthText(_month).substring(0, 3);
            strDT = strMon +
                String.format(" %d, ", _day) +
                String.format("%04d", _year);
            break;
        case 29:
            strMon = getMonthText(_month).substring(0, 3);
            strDT = getWeekDayText() +  " "+strMon+
                String.format(" %d, ", _day) +
                String.format("%04d", _year);
            break;
        default:
            strDT = String.format("%04d", _year) +
                String.format("%02d", _month) +
                String.format("%02d", _day) +
                " " +
                String.format("%02d:", _hour) +
                String.format("%02d:", _minute) +
                String.format("%02d", _second);
            break;
   		}
   	return strDT;
	   }

   public int getTimeSec()
      {
      // Seconds since midnight, ignoring milliseconds; for example, 14:30:05 gives 52205.
      return _hour * 3600 + _minute * 60 + _second;
      }
   
   public int setTimeSec(int nSec)
      {
      // Inverse of getTimeSec with no wrap, so 90000 gives hour 25. Date fields, milliseconds and
      // _date are untouched.
      _hour = nSec / 3600;
      _minute = (nSec % 3600) / 60;
      _second = nSec % 60;
      return 0;
      }

   // Shift Date by Fractional Days (even split Days and Seconds)
   void shiftDate(double fDays)
      {
      // The cast truncates toward zero. So 1.5 shifts 1 day and then 43200 seconds, and -1.25
      // shifts -1 day and then -21600 seconds.
      int nDays = (int) fDays;
   	shiftDate(nDays);
   	double fSec = fDays - nDays;
   	fSec *= 86400.0; // Day to seconds
   	int nSec = (int) UtilMisc.RoundLong(fSec, 1);
      shiftTime(nSec);
      }

   // Shift by Integer Days
   public void shiftDate(int nDays)
      {
   	// Walks one day per step, honouring month lengths and leap years, so the cost grows with the
   	// size of nDays. Only the fields move.
   	if (nDays == 0) return;
      if (nDays > 0)
      	{
			while (nDays-- > 0)
				{
				_day++;
				int nDayMax = dayMonth(getYear(), _month);
				// Past the month's last day, the date wraps to the 1st of the next month, and
				// December carries into January of the next year. For example, 20180131 plus 1
				// gives 20180201.
				if (_day > nDayMax)
				   {
					_day = 1;
					_month++;
					if (_month > 12)
					   {
						_month = 1;
						_year++;
					   }
				   }
				}
         return;
		    }
		while (nDays++ < 0)
			{
			_day--;
			// Before the 1st, the date moves to the last day of the previous month; in a leap
			// year, March 1 minus 1 lands on February 29.
			if (_day < 1)
				{
				_month--;
				if (_month < 1)
					{
					_month = 12; 
					_year--;
					}
				_day = dayMonth(getYear(), _month);
				}
			}
		}

   public void shiftTime(int nSec)
   	{
   	// Adds to the seconds of the day and normalises the result into 0..86399, counting each wrap
   	// as one day for shiftDate. For example, 23:00:00 plus 7200 gives 01:00:00 on the next day.
   	// Milliseconds are unchanged.
   	int nTimeSec = getTimeSec();
   	nTimeSec += nSec;
   	int nDaysShift = 0;
   	while (nTimeSec < 0)
   	   {
   	   nTimeSec += 86400;
   	   nDaysShift--;
   	   }
   	while (nTimeSec >= 86400)
   	   {
   	   nTimeSec -= 86400;
   	   nDaysShift++;
   	   }
   	setTimeSec(nTimeSec);

   	if (nDaysShift != 0)
   	   {
   	   shiftDate(nDaysShift);
   	   }
   	}
   
   public static int getMonthFromtext(String strMonth)
      {
   	// Numeric text from 1 upward is a month number capped at 12, so 13 gives 12. Otherwise the
   	// three-letter English prefix is matched case-insensitively, and -1 means no match.
   	int nMonth = UtilMisc.getIntAlways(strMonth);
   	if (nMonth > 0)
   	   {
   	   if (nMonth > 12)
   	      {
   	      nMonth = 12;
   	      }
   	   return nMonth;
   	   }
   	strMonth = strMonth.toUpperCase();
		if (strMonth.startsWith("JAN") == true)
			return 1;
		if (strMonth.startsWith("FEB") == true)
			return 2;
		if (strMonth.startsWith("MAR") == true)
			return 3;
		if (strMonth.startsWith("APR") == true)
			return 4;
		if (strMonth.startsWith("MAY") == true)
			return 5;
		if (strMonth.startsWith("JUN") == true)
			return 6;
		if (strMonth.startsWith("JUL") == true)
			return 7;
		if (strMonth.startsWith("AUG") == true)
			return 8;
		if (strMonth.startsWith("SEP") == true)
			return 9;
		if (strMonth.startsWith("OCT") == true)
			return 10;
		if (strMonth.startsWith("NOV") == true)
			return 11;
		if (strMonth.startsWith("DEC") == true)
			return 12;
		return -1;
      }

   // Use Carefully -- Unusual Situations Only
   public void reset()
   	{
      // Month and day 0 make isValid false until new values are set.
      _date = null;
      _milliSecond = 0;
      _second = 0;
      _minute = 0;
      _hour = 0;
      _day = 0;
      _month = 0;
      _year = 0;
   	}
   
   public static String getCurrentDateTimePrefix()
   	{
 		long dateValue = getTime();
      // For example, 20180801_143005, for use as a file-name prefix.
      SimpleDateFormat sdf = new SimpleDateFormat(DT_FILE_FORMAT);
      return sdf.format(dateValue);
   	}

   public void startTimer()
   	{
   	// Stores the start instant in _date. Any call that runs syncDate before endTimerSpeed
   	// (getWeekDay or toString, for example) replaces it with a whole-second value built from the
   	// fields.
   	setNowMilliSec();
   	}

   // Return Speed in fCount / per Second Interval
   public double endTimerSpeed(double fCount)
   	{
      double fSpeedPerSecond = 0;
   	// getDiffmSecs(null) measures from _date to the current clock, so this
   	// is the seconds elapsed since startTimer(). A zero interval yields a speed of 0 rather than a
   	// division by zero.
   	double diffSecs = getDiffmSecs(null) / 1000.0;
   	if (diffSecs > 0)
   	   {
   	   fSpeedPerSecond = fCount / diffSecs;
   	   }
   	return fSpeedPerSecond;
   	}

   // Short week day name, e.g. "Mon"
   public String getWeekDayText()
      {
      // Syncs _date first and returns null when the fields do not parse. Uses the default locale,
      // unlike getWeekDay.
      if (syncDate() < 0)
         return null;
      DateFormat format2 = new SimpleDateFormat("EEE");
      String dayStr = format2.format(_date);
      return dayStr;
      }
   
   // Mon=1 to Sun=7
   public int getWeekDay()
      {
      // The names are formatted and matched in English, whatever the default locale.
      if (syncDate() < 0)
         return -1;
      String strDay = new SimpleDateFormat("EEE", Locale.ENGLISH).format(_date);
      strDay = strDay.trim();
      if (strDay.equalsIgnoreCase("Mon"))
         return 1;
      if (strDay.equalsIgnoreCase("Tue"))
         return 2;
      if (strDay.equalsIgnoreCase("Wed"))
         return 3;
      if (strDay.equalsIgnoreCase("Thu"))
         return 4;
      if (strDay.equalsIgnoreCase("Fri"))
         return 5;
      if (strDay.equalsIgnoreCase("Sat"))
         return 6;
      if (strDay.equalsIgnoreCase("Sun"))
         return 7;
      // Returned when the formatted name matches none of the seven.
      return -2;
      }

   public int getYearDay()
      {
      if (syncDate() < 0)
         return -1;
      // D is the day of the year, 1 to 366; for example, February 1 gives 32. Returns -1 when the
      // fields do not parse.
      DateFormat format2 = new SimpleDateFormat("D");
      String dayStr = format2.format(_date);
      return UtilMisc.getIntAlways(dayStr);
      }

   // 1-5 for M-F in each month
   public int getWeekDayMonth()
      {
      // Works on a copy set to the 1st at midnight, so this object's fields stay as they are.
      UtilDateTime dtChk = new UtilDateTime(this);
      dtChk._day = 1;
 		dtChk.setTime(0);
      int cntWeekDayMonth = 0;
      int nWDay;
   	// Counts Monday-Friday days from the 1st through this day. The compareDT test becomes true
   	// only after the copy has moved past this day, which happens on the last pass. For example,
   	// August 2018 starts on a Wednesday, so the 6th (a Monday) gives 4.
   	for (int nDay = 1; nDay <= _day; nDay++)
   	   {
   	   nWDay = dtChk.getWeekDay();
   	   dtChk.shiftDate(1);
   	   if (nWDay <= 5 && nWDay >= 1)
   	      {
   	      cntWeekDayMonth++;
      	   if (compareDT(dtChk, CMP_DAY) < 0)
      	      {
      	      return cntWeekDayMonth;
      	      }
      	   }
   	   }
      return cntWeekDayMonth;
      }
   
   // Week number within the month; each Sunday after the 1st starts a new week
   public int getWeekInMonth()
      {
      UtilDateTime dtChk = new UtilDateTime(this);
      dtChk._day = 1;
 		dtChk.setTime(0);
      // Starts one day before the 1st so that the first shift lands on the 1st.
      dtChk.shiftDate(-1);
      int cntWeekInMonth = 1;
      int prevWDay = -2;
      int nWDay;
   	for (int nDay = 1; nDay <= _day; nDay++)
   	   {
      	dtChk.shiftDate(1);
   	   nWDay = dtChk.getWeekDay();
   	   // Each Sunday after the 1st opens a new week, so the result is 1 plus the Sundays from the
   	   // 2nd through this day. In August 2018 (Sundays on the 5th, 12th, 19th and 26th), the 4th
   	   // gives 1 and both the 5th and the 6th give 2.
   	   if (nWDay == 7)
   	      {
   	      if (dtChk._day > 1)
   	         {
               cntWeekInMonth++;
   	         }
   	      }
      	if (compareDT(dtChk, CMP_DAY) < 0)
      	   {
      	   break;
      	   }
   	   prevWDay = nWDay;
   	   }
      return cntWeekInMonth;
      }
   
   //-- Full Month Name --
   public static String getMonthText(int nMonth)
      {
      switch (nMonth)
         {
         case 1:
            return "January";
         case 2:
            return "February";
         case 3:
            return "March";
         case 4:
            return "April";
         case 5:
            return "May";
         case 6:
            return "June";
         case 7:
            return "July";
         case 8:
            return "August";
         case 9:
            return "September";
         case 10:
            return "October";
         case 11:
            return "November";
         case 12:
            return "December";
         default:
            // Out-of-range months give Month:n, whose first three letters (Mon) appear where
            // callers abbreviate the name.
            return "Month:"+nMonth;
         }
      }

   public int getDiffSecs(UtilDateTime dateCheck)
      {
      // A null argument means now with milliseconds; otherwise the argument is re-synced and loses
      // them.
      if (dateCheck == null)
         {
         dateCheck = new UtilDateTime();
         dateCheck.setNowMilliSec();
         }
      else
         {
         dateCheck.syncDate();
         }
      // This side is always re-synced, unlike in getDiffDays and getDiffmSecs, so the stored _date
      // and its milliseconds are replaced.
      syncDate();
      if (_date != null)
         {
         long diffmSec = dateCheck.getDate().getTime() - _date.getTime();
         double fSecs = (double) (diffmSec) / 1000.0;
         // The cast truncates toward zero. The result is 0 when this side's fields do not parse.
         return ((int) fSecs);
         }
      return 0;
      }
   
   public int setDT(String strDT)
      {
   	// Now is matched case-insensitively and puts the current time into the fields at whole
   	// seconds.
   	if (strDT.equalsIgnoreCase("Now"))
   	   {
   	   setNow();
   	   return 0;
   	   }
   	
      // The date text comes before the first space and the time text after it, as in 08/01/2018
      // 14:30:05.
      String strDate = UtilString.getDelimitedFieldAlways(strDT, ' ', 1).trim();
      String strTime = UtilString.getDelimitedFieldAlways(strDT, ' ', 2).trim();

      int retDate = setDate(strDate);
      if (retDate < 0)
         {
         return retDate;
         }
      int retTime = setTime(strTime);
      if (retTime < 0)
         {
         return retTime;
         }
      // setDate(String) and setTime(String) always return 0, so validity is decided here: -10 when
      // isValid rejects the fields. _date is not updated.
      if (isValid() == false)
         {
         return -10;
         }
      return 0;
      }
   
   // Use For CSV Time File Name
   public String getCSVTimeStamp()
      {
      // Built from the fields without syncDate, with the time zero-padded to six digits, for
      // example 20180801,093005.
      String strDate = getYYYYMMDD() + "," + String.format("%06d", getHHMMSS());
      return strDate;
      }

   // Time Stamp as yyyyMMdd,HHmmss
   public String getTimeStamp()
      {
      // Goes through syncDate, so lenient parsing can normalise the stamp. If the parse fails,
      // getDateText formats the current time instead.
      syncDate();
   	String strDate = getDateText(_date, DT_FILE_FORMAT_CSV);
   	return strDate;
      }
   
   public long getDT() 
      {
   	long nYYYMMDD = getYYYYMMDD();
   	long nHHMMSS = getHHMMSS();
   	// Uses long arithmetic because 20180801 times 1000000 exceeds int; for 14:30:05 on that day it
   	// gives 20180801143005.
   	long ret = (nYYYMMDD * 1000000) + nHHMMSS;
   	return ret;
      }

   // Shift Date by NUMBER OF "M - F" (ie, Skip Sat and Sun)
   //    (Does Not Adjust Holidays)
   //
   // Returns Actual Days Shifted (Calendar Days Back of Trade Days)
   public int shiftWeekDay(int nDays)
      {
   	// Each step moves one calendar day, and landing on Saturday or Sunday moves two more days in
   	// the same direction. The return is the number of calendar days moved; for example, +1 from a
   	// Friday gives 3 (Saturday, then Monday), and -1 from a Monday gives -3.
   	if (nDays == 0)
   	   {
   		return 0;
   	   }
   	int ret = 0;
		if (nDays > 0)
			{
			for (int idx = 0; idx < nDays; idx++)
				{
				ret++;
				shiftDate(1);
				// getWeekDay syncs _date. Its error codes -1 and -2 count as weekdays here.
				int WDay = getWeekDay(); // 1-7 is M-Sun
				if (WDay > 5) // 6,7 is Sat or Sun 
					{
 					shiftDate(1);
					shiftDate(1);
					ret += 2;
					}
				}
         return ret;
		    }

		for (int idx = 0; idx < -nDays; idx++)
			{
			ret--;
			shiftDate(-1);
			int WDay = getWeekDay(); // 1-7 is M-Sun
			if (WDay > 5) // 6,7 is Sat or Sun 
				{
 				shiftDate(-1); 
				shiftDate(-1);
				ret -= 2;
				}
			}
		return ret;
   	}

   public void shiftYear(int nYears)
      {
   	// Only the year changes, so February 29 stays day 29, and isValid rejects it when the new year
   	// is not a leap year.
   	_year += nYears;
      }

   public int shiftMonth(int nMonths)
      {
   	if (nMonths == 0)
   	   {
   	   return 0;
   	   }
   	// Steps one month at a time and carries into the year. The day is kept, so January 31 plus one
   	// month holds day 31 in February. Returns the size of nMonths, or 0 when it is 0.
   	int max = nMonths;
   	if (max < 0)
   	   {
   	   max = -max;
   	   }
   	int ret = 0;
   	for (int idx = 0; idx < max; idx++)
   	   {
      	if (nMonths > 0)
      	   _month++;
      	else
      	   _month--;
         if (_month <= 0)
            {
            _year--;
            _month = 12;
            }
         if (_month > 12)
            {
            _year++;
            _month = 1;
            }
         ret++;
   	   }
   	return ret;
      }
   
   /**
    * The day difference is rounded to whole days. For example, 20150320 to 20150414 gives 25.
    */
   static public int calcDiffDays(int nYYYMMDDFrom, int nYYYMMDDTo)
      {
   	UtilDateTime nDT0 = new UtilDateTime();
      UtilDateTime nDT1 = new UtilDateTime();
      nDT0.setDate(nYYYMMDDFrom);
      nDT1.setDate(nYYYMMDDTo);
      nDT0.syncDate();
      nDT1.syncDate();
   	// Rounding absorbs days that are not 86400 seconds long across daylight-saving changes; for
   	// example, a 23-hour day reads 0.958 and rounds to 1.
   	return (int) Math.round(nDT0.getDiffDays(nDT1));
      }

   // Get Delta Time Difference in Seconds given Absolute Seconds reference and check Values
   public static int getDiffSecs(int nTimeRef, int nTimeChk)
   	{
   	// Only the time of day matters. setTimeSec and getTimeSec round-trip any int, so the result is
   	// nTimeChk minus nTimeRef; for example, 3600 and 7200 give 3600.
   	UtilDateTime nDT0 = new UtilDateTime();
   	UtilDateTime nDT1 = new UtilDateTime();
   	nDT1.setDate(nDT0.getYYYYMMDD());
   	nDT0.setTimeSec(nTimeRef);
   	nDT1.setTimeSec(nTimeChk);
   	int nDiff = nDT1.getTimeSec() - nDT0.getTimeSec();
   	return nDiff;
   	}
   
   // Convert HHMMSS value to seconds of the day
   public static int getTimeSec(int nHHMMSS)
      {
      // For example, 143005 gives 52205. There is no range check.
      int nMMSS = (nHHMMSS % 10000);
      int hour = nHHMMSS / 10000;
      int minute = nMMSS / 100;
      int second = nMMSS % 100;
      return hour * 3600 + minute * 60 + second;
      }

   // DD MonthName YYYY
   public int setDateDMY(String strDate)
      {
   	int nDate = UtilMisc.getIntAlways(strDate);
   	if (nDate >= MIN_YYYYDDMM)
   	   {
   	   return setDate(nDate);
   	   }
      // Spaces and dashes become slashes, so 20 Feb 2017, 20-Feb-2017 and 20/2/2017 are all read
      // as day, month, year.
      strDate = strDate.replace(' ', '/'); 
      strDate = strDate.replace('-', '/'); 
      int nDay = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 1));
      int nYear = UtilMisc.getIntAlways(UtilString.getDelimitedFieldAlways(strDate, '/', 3));
      // Years below 1900 are treated as two-digit years and get 2000 added.
      if (nYear < 1900)
         {
         nYear += 2000;
         }
      String strMonth = UtilString.getDelimitedFieldAlways(strDate, '/', 2).trim();
 		int nMon = UtilMisc.getIntAlways(strMonth);
 		// A month that does not read as a positive number is looked up by name.
 		if (nMon < 1)
 		   {
 		   nMon = getMonthFromtext(strMonth);
 		   }
 		// Returns -1 for a bad month and -2 for a day beyond the month's length. The fields are
 		// left unchanged in both cases.
 		if (UtilMisc.Range(nMon, 1, 12) == false)
         {
         return -1;
         }
      int maxDay = dayMonth(nYear, nMon);
      if (UtilMisc.Range(nDay, 1, maxDay) == false)
         {
         return -2;
         }
      int nDateYYYYMMDD = (nYear * 10000) + (nMon * 100) + nDay;
      return setDate(nDateYYYYMMDD);
      }

   // Returns -1 if Before, 0 if At Start, 1 Inside, 2 if At End, -2 if After Range
   public static int checkDateInRange(UtilDateTime dateCheck, UtilDateTime dateCheckFrom, UtilDateTime dateCheckTo)
      {
   	// Check Full Date/Time
   	int retFrom = dateCheck.compareDT(dateCheckFrom, CMP_SECOND);
   	// compareDT returns only -1, 0 or 1, so retTo > 0 means after the end. Null edges stand for
   	// now. When both edges are equal a match gives 0, since the start is tested first.
   	int retTo = dateCheck.compareDT(dateCheckTo, CMP_SECOND);
   	
   	if (retFrom == 0) return 0; // At Start of Range
   	if (retFrom < 0) return -1; // Before Range
   	if (retTo == 0) return 2; // At End of Range
   	if (retTo > 0) return -2; // After Range
   	return 1; // Inside Range
      }

   public static int getMonthTradeDays(int nDate)
      {
      UtilDateTime dt = new UtilDateTime();
      dt.setDate(nDate);
      int nMonth = dt.getMonth();
      int nCntTrdDays = 0;
      // Counts Monday-Friday days after nDate up to the end of its month, in at most 32 steps. The
      // first shift skips nDate itself, so 20180801 (a Wednesday) gives 22 of August's 23
      // weekdays, and the last day of the previous month gives the whole month.
      for (int idx = 0; idx <= 31; idx++)
         {
         dt.shiftDate(1);
         if (nMonth != dt.getMonth())
            {
            break;
            }
         int nWDay = dt.getWeekDay();
         if (UtilMisc.Range(nWDay, 1, 5) == true)
            {
            nCntTrdDays++;
            }
         }
      return nCntTrdDays;
      }

   public int shiftDate(String strBack)
      {
      // false means a positive count shifts back; for example, 3D moves three days earlier.
      return shiftDateDir(strBack, false); // defaults to Shift Back
      }

   //====================================
   // Shift Date Values
   // Returns 0 if ok, 1 if type date
   //====================================
   public int shiftDateDir(String strBack, boolean bForward)
      {
   	UtilDateTime dt = new UtilDateTime();
   	dt.reset();
		// Text that setDT accepts (a return of 0 or more, meaning a valid date and time, or Now)
		// is applied as an absolute date with its time, and the method returns 1.
		if (dt.setDT(strBack) >= 0)
		    {
			setDate(dt);
			return 1;
		    }

		// Any other text is a relative spec. Spaces are removed and the text is upper-cased; the
		// digits give the count (default 1) and the letters after them give the unit.
		strBack = UtilString.eliminateChars(strBack, " ");
		strBack = strBack.toUpperCase();

		String strNbr = UtilString.getDigits(strBack);
		int nVal = 1;
		if (strNbr.length() > 0)
			{
			nVal = UtilMisc.getIntAlways(strNbr);
			}
		// Forward flips the sign because every case below shifts by -nVal.
		if (bForward == true)
		   {
		   nVal = -nVal;
		   }
		if (strBack.length() > strNbr.length())
			{
			// The unit is read from the position just after the digit count, which assumes the
			// digits lead the text; for example, 5MIN is read as 5 and then MIN.
			String strType = strBack.substring(strNbr.length());
			char cType = strType.charAt(0);
			char cType2 = '?';
			if (strType.length() > 1)
			   {
			   cType2 = strType.charAt(1);
			   }
			// Units: A for weekdays, D for days, W for weeks, M for months (MI for minutes), Y for
			// years, H for hours and S for seconds. Any other letter shifts nothing but still
			// returns 0. For example, 2W moves 14 days back.
			switch (cType)
				{
				case 'A': // Week days (skip Sat and Sun)
					shiftWeekDay(-nVal);
					break;
				case 'D':
					shiftDate(-nVal);
					break;
				case 'W':
					shiftDate(-nVal * 7);
					break;
				case 'M': // Minutes or Months
				   if (cType2 == 'I') // Allow MIN
				      {
					   shiftTime(-nVal * 60);
				      }
				   else
				      {
					   shiftMonth(-nVal);
				      }
					break;
				case 'Y':
					shiftYear(-nVal);
					break;
				case 'H':
					shiftTime(-nVal * 3600);
					break;
				case 'S':
					shiftTime(-nVal);
					break;
				}
			}
      else
         {
         // Digits alone count as days, so 5 moves five days back.
         shiftDate(-nVal); // Assume Days
         }
      
		return 0;
      }

	public void convertFromUTC()
		{
	   // Uses the default zone's offset at _date's instant, in seconds, so _date must be set. Only
	   // the fields move; for example, an offset of -18000 shifts them back five hours.
	   int nSec = TimeZone.getDefault().getOffset(_date.getTime()) / 1000;
	   shiftTime(nSec);
		}

   public void convertToUTC()
      {
      // Opposite sign: with a -18000 offset the fields move forward five hours. _date keeps its
      // old instant.
      int nSec = TimeZone.getDefault().getOffset(_date.getTime()) / 1000;
   	shiftTime(-nSec);
      }

   // Uses Unix Time (elapsed seconds since 01/01/1970)
   public int setUnixTime(int nUnixTime)
      {
      // Widened to long before scaling so the millisecond value does not overflow int.
      _date = new Date((long) nUnixTime * 1000L);
      setFromDate(_date);
      return 0;
      }

   // Uses Unix Time (elapsed seconds since 01/01/1970)
   public int getUnixTime()
      {
      // A stored _date is used as is, even if the fields have changed since; only a null one is
      // rebuilt.
      if (_date == null)
          syncDate();
      long nUnix = _date.getTime() / 1000L; // seconds
      // Truncated to int seconds.
      return (int) nUnix;
      }

   public void setFromDate(Calendar cal)
      {
      Date date = cal.getTime();
      setFromDate(date);
      }

   public static int getCurrYYYYMMDD()
      {
      UtilDateTime dt = new UtilDateTime();
      return dt.getYYYYMMDD();
      }

   public void setFileModifiedTime(String strFnTxt)
		{
		// Same as loadFromFileModifiedTime but without a status code. A missing file leaves _date
		// null and the fields unchanged.
		_date = getFileModifiedTime(strFnTxt);
		if (_date == null)
			{
			return;
			}
		setFromDate(_date);
		}

	public void setNowUTC()
	   {
		// The fields take the UTC wall clock, and syncDate then reads them in the default zone. So
		// _date is the UTC reading interpreted as local time, which matches the current instant
		// only when the default zone is UTC.
		ZonedDateTime currentDate = ZonedDateTime.now(ZoneOffset.UTC);
		_year = currentDate.getYear();
		_month = currentDate.getMonthValue();
		_day = currentDate.getDayOfMonth();
		_hour = currentDate.getHour();
		_minute = currentDate.getMinute();
		_second = currentDate.getSecond();
		_milliSecond = 0; // Beware of mSec
		syncDate();
	   }
	
	// http://time.is/New_York
   public int setNY()
      {
   	UtilXML xml = new UtilXML();
   	// The page address comes from the system property pelvino.nyTimeURL and falls back to the
   	// built-in one.
   	int retXML = xml.loadXmlFromURL(System.getProperty("pelvino.nyTimeURL", "http://time.is/New_York"));
   	if (retXML < 0)
   	   {
   	   return -1;
   	   }
   	List<XMLNode> arrNodes = new ArrayList<XMLNode>();
      // Scans div elements that have attributes. id twd carries the time, the node that
      // xml.getNode returns for its sequence number can carry the AM/PM marker (id ampm), and id
      // dd carries the date.
      int maxTD = xml.findTags("div", arrNodes);
      XMLNode node;
      for (int idx = 0; idx < maxTD; idx++)
         {
         node = arrNodes.get(idx);
         if (node.getNumAttr() < 1) continue;
         String strID = node.getAttr("id");
         if (strID.equalsIgnoreCase("twd"))
            {
            String strTime = node.getText();
            // Sets the time fields only. The date is filled in later from the dd div.
            setTime(strTime); // "HH:mm:ss"
            node = xml.getNode(node.getSeqNbr());
            strID = node.getAttr("id");
            if (strID.equalsIgnoreCase("ampm"))
               {
               String strAMPM = node.getText().trim().toUpperCase();
               if (strAMPM.equalsIgnoreCase("PM") && getHour() < 12)
                  {
                  shiftTime(12 * 3600);
                  }
               else if (strAMPM.equalsIgnoreCase("AM") && getHour() == 12)
                  {
                  shiftTime(-12 * 3600);
                  }
               }
            }
         else if (strID.equalsIgnoreCase("dd"))
            {
            String strDate = node.getText(); // Monday, February 20, 2017
            List<String> arrDate = new ArrayList<String>();
            // Date text splits on commas into weekday, month-and-day and year, and the middle part
            // splits on the space into month name and day.
            if (UtilString.LoadFields(strDate, arrDate, ',') > 2)
               {
               String strYear = arrDate.get(2).trim();
               String strMonth = arrDate.get(1).trim();
               if (UtilString.LoadFields(strMonth, arrDate, ' ') > 1)
                  {
                  strMonth = arrDate.get(0);
                  String strDay = arrDate.get(1);
                  // setDateDMY zeroes the time, so the seconds of the day are saved before it and
                  // restored after it.
                  int nSec = getTimeSec();
                  setDateDMY(strDay + "/" + strMonth + "/" + strYear);
                  setTimeSec(nSec);
                  }
               }
            // Returns 0 as soon as a dd div is handled, so a twd div that comes after it is not
            // read. Returns -1 when loading fails or no dd div is found.
            return 0;
            }
         }
      return -1;
      }

	public void setDTInstant(Long time) {
		// time is unboxed, so null throws. The fields take the instant in the default zone, then
		// convertToUTC moves them to the UTC wall clock, while _date keeps the original instant.
		setFromDate(Date.from(Instant.ofEpochMilli(time)));
		convertToUTC();
	}

    public static String getDurationTxt(int secDur, int nFormat)
       {
       // Splits the seconds into hours, minutes and seconds without carrying into days; for
       // example, 90000 gives 25:00:00.
       int sec = secDur % 60;
       int min = secDur / 60;
       int hour = 0;
       if (min >= 60)
          {
          hour = min / 60;
          min = min % 60;
          }
       String strDT = "";
       switch (nFormat)
          {
          case 1:
             // Format 1 drops the hours when under one hour (125 gives 02:05); otherwise it falls
             // through to the default HH:mm:ss. Format 3 prints the raw seconds.
             if (hour < 1)
             {
             strDT = String.format("%02d:", min) +
                        String.format("%02d", sec);
                break;
                }
          default:
             strDT = String.format("%02d:", hour) +
                        String.format("%02d:", min) +
                        String.format("%02d", sec);
             break;
          case 3:
             strDT = String.format("%d", secDur);
             break;
          }
       return strDT;
       }

   // Convert To Start of Bar Given Interval in Seconds
	public UtilDateTime convertToBarStart(int secInterval)
	   {
		// Floors the time of day to a multiple of secInterval; 14:37:20 (52640 s) with 300 gives
		// slot 175, that is 14:35:00. A zero interval throws ArithmeticException.
		int nTimeSec = getTimeSec();
		int nSlot = nTimeSec / secInterval;
		int nTime0 = nSlot * secInterval;
		// The result's _date stays at midnight from the constructor's syncDate, because setTimeSec
		// changes only fields. This object is not changed.
		UtilDateTime ret = new UtilDateTime(getYYYYMMDD(), 0);
		ret.setTimeSec(nTime0);
		return ret;
	   }

	public int compareDT(UtilDateTime dtCmp)
	   {
	   // CMP_MILLISECOND equals CMP_SECOND, so this compares to whole seconds.
	   return compareDT(dtCmp, CMP_MILLISECOND);
	   }

	public ZonedDateTime getZDT()
	   {
	   // Uses the fixed America/New_York zone, not the default zone. ZonedDateTime.of throws
	   // DateTimeException for out-of-range fields such as month 0.
	   ZoneId zoneId = ZoneId.of(DT_DFLT_ZONE);
      ZonedDateTime zDT = ZonedDateTime.of(getYear(), _month, _day, _hour, _minute, _second, 0, zoneId);
	   return zDT;
	   }

	// ISO week number within the week-based year
	public int getWeekInYear()
	   {
	   ZonedDateTime zDT = getZDT();
      // ISO weeks start on Monday, and week 1 holds the year's first Thursday. So 20180101 (a
      // Monday) is week 1, and the last days of a year can fall in week 1 of the next.
      int week = zDT.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	   return week;
	   }

	private static void testZDT()
      {
      UtilDateTime dt = new UtilDateTime(20180101, 0);
      for (int idx = 0; idx < 400; idx++)
         {
         int weekMonth = dt.getWeekInMonth();
         int weekSeq = dt.getWeekInYear();
         int weekDay = dt.getWeekDay();
         String strDay = dt.getWeekDayText();
         System.err.println("DT: "+dt.getYYYYMMDD()+" Day="+strDay+"/"+weekDay+" WeekSeq="+weekSeq+" WeekMonth="+weekMonth);
         dt.shiftDate(1);
         }
      // Ends the JVM after printing 400 days.
      System.exit(0);
      }
   
	public int getQtr()
	   {
	   // Packs the year and quarter; for example, August 2018 gives (8+2)/3 = 3, hence 201803.
	   int nQtrYYYYXX = (_year * 100) + ((_month + 2) / 3);
	   return nQtrYYYYXX;
	   }

   public int getQtrNbr()
      {
      int nQtr = (_month + 2) / 3;
      return nQtr;
      }

	public	double getDiffDays(int nYYYYMMDD)
	   {
   	// Measures to 23:59:59 of the given day, so from 00:00 on 20180801 the argument 20180802 gives
   	// 1.99999 days.
   	UtilDateTime dt = new UtilDateTime(nYYYYMMDD, MAX_HHMMSS);
   	return getDiffDays(dt);
	   }

	public static int getQtrDate(int nQtr)
		{
		// Inverse of getQtr: 201803 gives 20180930. Any sequence other than 1, 2 or 3 gives
		// December 31.
		int nYear = nQtr / 100;
		int nQtrSeq = nQtr % 100;
		switch (nQtrSeq)
			{
		   case 1:
				return (nYear * 10000) + 331;
		   case 2:
			   return (nYear * 10000) + 630;
		   case 3:
			   return (nYear * 10000) + 930;
		   default:
			   return (nYear * 10000) + 1231;
			}
		}

	// Check if File Date is from Today
	public static boolean isFileToday(String strFn)
	   {
	   if (UtilFile.isFileExisting(strFn) == false)
	      {
	      return false;
	      }
	   // Compares the local calendar dates of the modification time and of now.
	   Date dateLastMod = UtilDateTime.getFileModifiedTime(strFn);
	   UtilDateTime dtNow = new UtilDateTime();
	   UtilDateTime dtFile = new UtilDateTime(dateLastMod);
	   if (dtNow.getYYYYMMDD() == dtFile.getYYYYMMDD())
	      {
	      return true;
	      }
	   return false;
	   }

	public int getDiffWDays(UtilDateTime dateCheck)
      {
      // Steps a synced copy by weekdays until its date equals dateCheck's, bounded by the
      // calendar-day gap plus one step. For example, 20180801 (a Wednesday) to 20180810 (a Friday)
      // gives 7, the reverse gives -7, and the same day gives 0. getDiffDays also re-syncs
      // dateCheck.
      UtilDateTime dtThis = new UtilDateTime(this);
      dtThis.syncDate();
      double fDiffDays = dtThis.getDiffDays(dateCheck);
      int ret = 0;
      int nDiffDays;
      // If dateCheck falls on a Saturday or Sunday the dates never match, and the count runs to
      // the loop bound.
      if (fDiffDays > 0)
         {
         nDiffDays = (int) fDiffDays;
         nDiffDays++;
   		for (int idx = 0; idx < nDiffDays; idx++)
   		   {
   		   if (dtThis.getYYYYMMDD() == dateCheck.getYYYYMMDD())
   		      {
   		      break;
   		      }
   			ret++;
   			dtThis.shiftWeekDay(1);
   		   }
         return ret;
         }
      nDiffDays = (int) fDiffDays;
      // Zero and negative gaps take this branch. A gap of 0 allows one pass, which finds equal
      // dates and returns 0.
      nDiffDays--;
		for (int idx = 0; idx < -nDiffDays; idx++)
			{
   		   if (dtThis.getYYYYMMDD() == dateCheck.getYYYYMMDD())
   		      {
   		      break;
   		      }
			ret--;
			dtThis.shiftWeekDay(-1);
			}
		return ret;
      }

	public static String showDiffTxt(double fDays, int nFormat)
		{
		int nDays = (int) fDays;
		// Converts the fraction of a day to whole seconds. In format 2, 1.5 gives 1D 12:00:00;
		// other formats print three decimals, such as 1.500.
		int nSec = (int) ((fDays - nDays) * 86400.0) ;
		int hour = nSec / 3600; 
		int minute = (nSec % 3600) / 60;
		int second = nSec % 60;
		switch (nFormat)
			{
		   case 2:
			   return String.format("%dD %02d:%02d:%02d", nDays, hour, minute, second);
		   default:
			   return String.format("%.3f", fDays);
			}
		}
	
	public void setYear(int nYear)
		{
		// Years outside 1900 to 2099 leave _year unchanged, with no signal to the caller.
		if (UtilMisc.Range(nYear, 1900, 2099))
			_year = nYear;
		}
	
	public void setDT(String strName, int nOffset, boolean bEnd)
		{
		// Starts from now at 00:00:00, or at 23:59:59 when bEnd is set; an empty name keeps that
		// value.
		setNow();
		if (bEnd)
			{
			setTime(MAX_HHMMSS);
			}
		else
			{
			setTime(0);
			}
		// The named branches change only fields, so _date keeps the setNow instant (or the week
		// branch's sync) until syncDate runs.
		strName = strName.trim();
		if (strName.length() < 1)
			{
			return;
			}
		if (strName.equalsIgnoreCase("Today"))
			{
			shiftDate(nOffset);
			return;
			}
		if (strName.equalsIgnoreCase("Week"))
			{
			shiftDate(nOffset * 7);
			// Week: after moving nOffset weeks, goes back to Monday or forward to Sunday; for
			// example, a Wednesday (3) moves -2 or +4. getWeekDay syncs _date here.
			int nWDay = getWeekDay(); // 1 to 7 (6 and 7 are Sat and Sun)
			if (bEnd == false)
				{
				shiftDate(-(nWDay - 1));
				}
			else
				{
				shiftDate(7 - nWDay);
				}	
			return;
			}
		if (strName.equalsIgnoreCase("Quarter"))
			{
			shiftMonth(nOffset * 3);
			// Quarter index 0..3 from the month. For example, August gives 2, so the start is July
			// 1 and the end is September 30.
			int nQtr = (_month - 1) / 3;
			if (bEnd == false)
				{
				_day = 1;
				_month = 1 + (nQtr * 3);
				}
			else
				{
				_month = (nQtr + 1) * 3;
				_day = dayMonth(getYear(), _month);
				}	
			return;
			}
		if (strName.equalsIgnoreCase("Month"))
			{
			shiftMonth(nOffset);
			if (bEnd == false)
				{
				_day = 1;
				}
			else
				{
				// The month end uses dayMonth for the current year, so February gives 28 or 29.
				_day = dayMonth(getYear(), _month);
				}	
			return;
			}
		if (strName.equalsIgnoreCase("Year"))
			{
			shiftYear(nOffset);
			if (bEnd == false)
				{
				_day = 1;
				_month = 1;
				}
			else
				{
				_day = 31;
				_month = 12;
				}	
			return;
			}
		UtilDateTime dtTry = new UtilDateTime();
		// Any other name is tried as a date through setDate(String). When isValid accepts it, that
		// date replaces today; otherwise today is kept. The time is then set to the start or end
		// of the day.
		dtTry.setDate(strName);
		if (dtTry.isValid() == true) // specific date
			{
			setDate(dtTry);
			}
		if (bEnd == true)
			{
			setTime(MAX_HHMMSS);
			}
		else
			{
			setTime(0);
			}	
		return;
		}
	
	} // UtilDateTime
