package pelvino;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;

/**
 * File helpers. Static methods work on paths. Instances also hold the last response text, a line
 * cache, binary read/write streams, a watched file and loaded properties.
 */
public class UtilFile
{
	public static final char FILETYPE_DIR = 'D';
	public static final char FILETYPE_FILE = 'F';
	public static final char FILETYPE_UNKNOWN = '?';
	public final static char _charFileList = '@';
	
	public final static char _fileExtChar = '.';
	
	/**
	 * OBSERVER - INTERFACE - identify when file encountered
	 */
	public interface FolderExpandObserver
	{
		/** ************************************************************************
		 * INTERFACE: expand_file()
		 * @param src	Reference to the UtilFile calling the Notification
		 * @param strPath Next File Directory Path encountered
		 * @param cType Type=(DIR/FILE) Directory
		 * @return EXPAND_ABORT to stop the expansion, any other value to keep going
		 */
		public int expand_file( UtilFile src, String strPath, char cType );
	} // end-interface-FolderExpandObserver
	
	public static final String PROPERTY_DEFAULT_FILENAME = "config.properties";
	
	/**
	 * Same values as the isDirectory() results for a file and a folder.
	 */
	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIR = 0;
	
	/**
	 * Bit flags for isFileEqual(), combined with '|'.
	 */
	public static final int CMP_SIZE = 1;
	public static final int CMP_TIME = 2;
	public static final int CMP_DATA = 4;
	
	public static final double SIZE_GB = 1E9;
	
	private boolean _expandDescend = true;
	
	private String _strResponse;
	/**
	 * Shared line cache. The cache, zip and convProtectedFile methods all replace it, and
	 * getFileList() returns this same list.
	 */
	private List<String> _fileList = new ArrayList<>();
	private byte[] _fileCopyBuffer = null;
	
	private Properties _prop = null;

	public boolean _bAppendWriteFile = false;
	
	private File _watchFile;
	/**
	 * -1 means no file is being watched.
	 */
	private long _watchSize = -1; // file size 
	
	FolderExpandObserver _fileObserver;

	// binary read/write state
	private String _strFn;
	private int _binaryOutCnt;
	private FileOutputStream _binaryOutOS;
	private BufferedOutputStream _binaryOutBOS;
	private int _binaryInCnt;
	private FileInputStream _binaryInOS;
	private BufferedInputStream _binaryInBOS;

	/** *********************************************************************************
	 * UtilFile.setObserver()
	 * @param obs Reference to observer of this file mgmt utility
	 */
	public void setObserver( FolderExpandObserver obs )
	{
		_fileObserver = obs;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * getFileType() - check IO to determine the type of "file"
	 * @param filename Path of file to query, can be forward/backward slash
	 * @return '?' = file doesnt exist, 'D' is directory, 'F' is File
	 */
	public static char getFileType( String filename )
	{
		// null, empty and missing paths all give FILETYPE_UNKNOWN.
		if ( isFileExisting(filename) )
		{
			File dir = new File(filename);
			if ( dir.isDirectory() == false )
			{
				return (FILETYPE_FILE);
			}
			return (FILETYPE_DIR);
		}
		return (FILETYPE_UNKNOWN);
	} // end-getFileType()

	public static long getFileSize( String filename )
	{
		// -1 for a missing, null or empty name keeps it apart from a real 0-byte file.
		if ( isFileExisting(filename) )
		{
			File file = new File(filename);
			long size = file.length();
			return(size);
		}
		return(-1);
	} // end-getFileSize()
	
	////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	public static boolean makeDirectory( String dirName)
	{
		File dir = new File(dirName);
		// An existing folder counts as success. An existing file of the same name returns false,
		// and mkdirs() also creates missing parent folders.
		if ( isFileExisting(dirName) )
		{
			if ( dir.isDirectory() == false )	// FILE with same name EXITS
			{
				return(false);	// Conflict
			}
			return (true);
		}
		
		boolean success = dir.mkdirs();
		return success;
	} // end-makeDirectory()

	/** *******************************************************************************************************
	 * deleteFile() - Delete named file if exists
	 * Ret	Val	Text
	 * Neg	-1	CannotDelete
	 * 0	0	Deleted
	 * 0	1	Not Found
	 * 0	2	Bad Filename
	 */
	public static int deleteFile( String fileName )
	{
		// Mixed separators are converted first so "a/b\c" resolves on either platform.
		fileName = convFileSeparator( fileName, File.separatorChar );
		if ( !isFileExisting(fileName) )
			return(1);	// IE-Not-Success - expected condition
		File file = new File(fileName);
		if ( file == null ) return(2);
		if ( file.delete() ) return(0);	// Success

		return(-1); // CANNOT-DELETE
	}
	
	/** *******************************************************************************************************
	 * deleteDirectory() - Delete all contents recursively, starting from given path
	 * Ret	Val	Text
	 * Neg	-1	Not a directory and cannot delete
	 * Neg	-3	Sub folder recursive-delete failed for one or more
	 * Neg	-4	Cannot delete the emptied directory
	 * 0	0	Not found, or contents and directory deleted
	 * Pos	1	Bad directory name
	 * Pos	2	Deleted directly
	 */
	public static int deleteDirectory( String dirName )
	{
		// A missing path counts as success (0), so deleting twice is not an error.
		if ( !isFileExisting(dirName) )
			return(0);
		
		File dir = new File(dirName);
		if ( dir == null ) return(1);
		// A plain delete first handles files and empty folders in one step and returns 2.
		boolean del = dir.delete();
		if ( del ) return(2);
		
		if ( dir.isDirectory() == false )
			return(-1);

		String[] children = dir.list();
		for ( int i=0; i<children.length; i++ )
		{
			String fname = dirName + File.separator + children[i];
			int ret = deleteDirectory(fname);	// RECURSIVE - Call
			// Child results 0 and 2 both count as success. The first negative result stops the
			// walk, and entries already deleted stay deleted.
			boolean success = ret >= 0;
			
			if ( ! success )
				return(-3);
		}

		// The directory is now empty so delete it
		if ( dir.delete() )
			return(0);	// Success
		
		return(-4);	// Unknown error
	} // end-deleteDirectory()

	/** *******************************************************************************************
	 * isFileExisting() - check for the named path/file, to see if EXISTS in filesystem
	 * @param filename
	 * @return	<br>true= exits
	 *			<br>false= need to create
	 */
	public static boolean isFileExisting( String filename )
	{
		if ( filename == null )
			return(false);
		
		if ( filename.length() < 1 )
			return(false);
		
		File file = new File(filename);
		return file.exists();
	}
	/** *******************************************************************************************
	 * makeDirectoryFromFile() - extract the path portion of a given filename, then make it
	 * @param strFilename
	 * @return Response Value
	 */
	public static int	makeDirectoryFromFile( String strFilename )
	{
		String strDir = getDirectoryFromFile( strFilename );
		if ( strDir == null )
			return(-1);		// Bad Filename
		
		makeDirectory( strDir );
		return(0);
	} // end-makeDirectoryFromFile()
	
	/** *******************************************************************************************
	 * getDirectoryFromFile() - chop trailing filename, or last dir to reveal dir
	 * @param strFilename - can have multiple dirs DIR1/DIR2/FILE
	 * @return Gets DIR1/DIR2/ OR NULL if failed to parse
	 */
	public static String getDirectoryFromFile( String strFilename )
	{
		String strNorm = convFileSeparator( strFilename, File.separatorChar ); // OpSys Agnostic
		// split() takes a regex, so the separator is escaped. On Windows a bare "\" would be an
		// invalid pattern.
		String delimiterStr = "\\" + File.separatorChar;	// escaped separator for the regex split
		String [] fieldsStr = strNorm.split(delimiterStr);
		int max = fieldsStr.length;
		// A name without a separator returns null. So does "dir/", because split() drops the
		// trailing empty field.
		if ( max < 2 )
			return(null);
		int lengthName = fieldsStr[max-1].length();
		// Cuts off the last field and the separator before it. Example: "dir1/dir2/file.txt" (18
		// chars, last field 8) keeps 18-8-1=9 chars, "dir1/dir2", with no trailing separator.
		// "/file" gives "".
		String strDir = strNorm.substring( 0, strNorm.length()-lengthName-1 );
		return(strDir);
	} // end-getDirectoryFromFile()
	
	/**
	 * replace slash and backslash delimiters with the given separator, collapsing repeated ones
	 * @param strFolder Path/Filename to be converted
	 * @param cSeparator Separator to use
	 * @return Converted String
	 */
	public static String convFileSeparator( String strFolder, char cSeparator )
	{
		String strNew = "";
		char cNext;
		int max = strFolder.length();

		for ( int idxCol=0; idxCol<max; idxCol++ )
		{
			cNext = strFolder.charAt(idxCol);
			if ( cNext == '\\' || cNext == '/' )
			{
				int maxLen = strNew.length();
				// Separators are never collapsed into the first two characters, so a
				// "\\host\share" prefix keeps both leading separators. Later runs collapse, e.g.
				// "a//b\c" with '/' gives "a/b/c". A null path throws.
				if ( maxLen <= 1 ||
						strNew.charAt(maxLen-1) != cSeparator )
				{
					strNew += cSeparator;
				}
			} // end-if-backslash
			else
				strNew += cNext;
		} // end-for-idxCol
		return(strNew);
	} // end-convFileSeparator()
	
	///////////////////////////////////////////////////////////////////////////
	/** *************************************************************************************************
	 * cacheTextFile() cache all non-null lines of a text file
	 * Ret	Val	Text
	 * Neg	-1	Missing Filename
	 * Neg	-2	No Lines Read
	 * Neg	-3	IO Exception Error
	 * Neg	-4	File doesnt exist
	 * Pos	>0	Number of Lines cached - To Get, call GetFileLine()
	 */
	public int cacheTextFile( String fileName )
	{
		BufferedReader inBuf = null;
		if ( fileName==null || fileName.equals("") )
		{
			_strResponse = "cacheTextFile: Missing Filename";
			return(-1);		// Exeption
		}

		try 
		{
			if ( !isFileExisting(fileName) )
			{
				_strResponse = "File not found: " + fileName;
				return(-4);
			}
			// FileReader decodes with the platform default charset.
			FileReader inFile = new FileReader( fileName );
			inBuf = new BufferedReader( inFile );

			// An empty file is not ready, so it returns -2 rather than 0.
			if ( inBuf.ready() == false )
			{
				_strResponse = "cacheTextFile: Cannot find File:" + fileName;
				return(-2);
			}

			String strLine;
			// The cache is cleared only after the open and ready checks, so the early failures
			// leave the previous lines in place.
			_fileList.clear();

			while ( (strLine = inBuf.readLine()) != null )
			{
				_fileList.add( strLine );
			}
			inBuf.close();
			inFile.close();
		}
		catch( IOException ex )
		{
			_strResponse = "cacheTextFile: Error: " + ex.getMessage();
			return(-3);
		}
		finally
		{
			closeQuietly( inBuf );
		}

		return( _fileList.size() );
	} // end-cacheTextFile()

	/** *************************************************************************************************
	 * cacheUTFFile() cache all lines of a UTF text file
	 * Ret	Val	Text
	 * Neg	-1	File could not be read
	 * Neg	-2	File shorter than 2 bytes
	 * Neg	-3	Exception Error
	 * Pos	>0	Number of Lines cached - To Get, call GetFileLine()
	 */
	public int cacheUTFFile( String fileName )
	{
		try
		{
			byte [] data = readBytesFromFile( fileName );
			char cNext;
			String strTxt = "";
			if ( data == null )
				return(-1);
			
			if ( data.length < 2 )
				return(-2);
			
			_fileList.clear();

			String strLine = "";
			
			strTxt = UtilString.convertUTFArrayToString( data );
			
			for ( int idxBy=0; idxBy<strTxt.length(); idxBy++ )
			{
				cNext = strTxt.charAt(idxBy);
				// Splits on '\n' only, so lines from CRLF files keep their trailing '\r'.
				if ( cNext == '\n' )
				{
					_fileList.add( strLine );
					strLine = "";
				}
				else
					strLine += cNext;
			} // end-for-idxCol
			
			if ( strLine.length() > 0 )
				_fileList.add( strLine );

		} catch ( Exception e )
		{
			e.printStackTrace();
			return(-3);
		}

		return( _fileList.size() );
	} // end-cacheUTFFile()

	/** *************************************************************************************************
	 * cacheUTFFile2() cache all non-null lines of a UTF-16 text file
	 * Ret	Val	Text
	 * Neg	-1	Missing Filename
	 * Neg	-2	No Lines Read
	 * Neg	-3	IO Exception Error
	 * Neg	-4	File doesnt exist
	 * Pos	>0	Number of Lines cached - To Get, call GetFileLine()
	 */
	public int cacheUTFFile2( String fileName )
	{
		BufferedReader inBuf = null;
		if ( fileName==null || fileName.equals("") )
		{
			_strResponse = "cacheTextFile: Missing Filename";
			return(-1);		// Exeption
		}

		try 
		{
			if ( !isFileExisting(fileName) )
			{
				_strResponse = "File not found: " + fileName;
				return(-4);
			}
			FileInputStream inFile = new FileInputStream( fileName );
			// UTF_16 takes the byte order from a leading byte-order mark, and reads big-endian
			// when there is none.
			InputStreamReader inStream = new InputStreamReader( inFile, StandardCharsets.UTF_16 );
			inBuf = new BufferedReader( inStream );

			if ( inBuf.ready() == false )
			{
				_strResponse = "cacheTextFile: Cannot find File:" + fileName;
				return(-2);
			}

			String strLine;
			_fileList.clear();

			while ( (strLine = inBuf.readLine()) != null )
			{
				_fileList.add( strLine );
			}
			inBuf.close();
			inFile.close();
		}
		catch( IOException ex )
		{
			_strResponse = "cacheTextFile: Error: " + ex.getMessage();
			return(-3);
		}
		finally
		{
			closeQuietly( inBuf );
		}

		return( _fileList.size() );
	} // end-cacheUTFFile2()

	/** *******************************************************************************************
	 * getFileLine() return requested string line from the cache persistant area
	 * @param index 0-->GetNumFileLine()-1
	 * @return line
	 */
	public String	getFileLine( int index )
	{
		if ( index < 0 || index >= getNumFileLine() )
			return(null);
		
		return _fileList.get(index);
	} // end-getFileLine()
	
	/**
	 * Number of file lines in buffered Cache
	 * @return 
	 */
	public int getNumFileLine( )
	{
		return( _fileList.size() );
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * return filename extension from local file(pure)
	 * @param strFilename
	 * @return 
	 */
	public static String extractFileExtension( String strFilename )
	{
		File file = new File(strFilename);
		String strOut = "";
		String str = file.getName();
		
		// Uses only the name part, so dots in folder names are ignored. "archive.tar.gz" gives
		// "gz", and a name without a dot gives "".
		int idx = str.lastIndexOf('.');
		if ( idx >= 0 )
			strOut = str.substring(idx+1);
		return(strOut);
	} // end-ExtractFileExtension
	
	/** ***************************************************************************************
	 * Replace filename and extension, keep parent folder
	 * @param oldFilename
	 * @param newFilename
	 * @return parent folder of oldFilename joined with newFilename
	 */
	public static String replaceFilenameAndExtension( String oldFilename, String newFilename )
	{
		File file = new File(oldFilename);
		String strOut = "";
		
		if ( file.getParent() == null )
			return(newFilename);
		strOut = file.getParent() + File.separator + newFilename;
		return(strOut);
	}
	
	public static String addToFilename( String filename, String addText )
	{
		if ( addText == null || addText.length() < 1 )
			return filename;
		
		File file = new File(filename);
		String parentOnly = file.getParent();
		String nameOnly = extractFileName( filename );
		String extOnly = extractFileExtension( filename );
		String extWithDot = "";
		
		if ( extOnly.length() > 0 )
			extWithDot = "" + _fileExtChar + extOnly;
		
		// Without a parent folder only the name is returned. Example: "logs/run.txt" with "_1"
		// gives "logs/run_1.txt", and "run.txt" gives "run_1.txt".
		if ( parentOnly == null )
		{
			return(nameOnly+addText+extWithDot);
		}

		return(file.getParent() + File.separator + nameOnly+addText+extWithDot);
	} //end-addToFilename()
	
	/**
	 * return filename without extentension from local file(pure)
	 * @param strFilename
	 * @return 
	 */
	public static String extractFileName( String strFilename )
	{
		File file = new File(strFilename);
		String strOut = "";
		String str = file.getName();
		
		// Removes only the last extension, so "archive.tar.gz" gives "archive.tar".
		int idx = str.lastIndexOf(_fileExtChar);
		if ( idx >= 0 )
			strOut = str.substring(0,idx);
		else
			strOut = str;
		return(strOut);
	} // end-ExtractFileName

	/**
	 * return filename and path without extentension from local file(pure)
	 * @param strFilename
	 * @return 
	 */
	public static String extractFileNameAndPath( String strFilename )
	{
		File file = new File(strFilename);
		String strOut = "";
		// The result is absolute. testZip() uses it to name the extraction folder after the zip
		// file.
		String strPath = file.getAbsolutePath();
		
		int idx = strPath.lastIndexOf(_fileExtChar);
		if ( idx > strPath.lastIndexOf(File.separatorChar) )
			strOut = strPath.substring(0,idx);
		else
			strOut = strPath;
		return(strOut);
	} // end-extractFileNameAndPath()
	
	/**
	 * return filename with extentension from local file(pure)
	 * @param strFilename
	 * @return 
	 */
	public static String extractFileNameAndExtension( String strFilename )
	{
		File file = new File(strFilename);
		String strOut = "";
		String str = file.getName();
		
		return(str);
	} // end-ExtractFileNameAndExtension
	
	/** ********************************************************************************************
	 * fileCopy() - generic file copy from local file system, with some checks
	 * @param fromFileName
	 * @param toFileName
	 * @return Response Value
	 * Ret	Value	Error
	 * Neg	-1	SourceFileNotFound
	 * Neg	-2	SourceFileIsADirectory
	 * Neg	-3	SourceFileIsUnreadable
	 * Neg	-4	TargetFileIsDirectory
	 * Neg	-5	TargetFileIsUnwriteable
	 * Neg	-6	TargetFileHasNoParentDirectory
	 * Neg	-7	TargetFileParentDirectory-Doesnt-Exist
	 * Neg	-8	TargetFileParentDirectoryIsAFile
	 * Neg	-9	TarfetFileDirectoryIsUnwriteable
	 * Neg	-10	Unexpected Exception
	 * Neg	-11	Source filename is the same as Target filename
	 * 0	0	Success
	 */
	public int fileCopy( String fromFileName, String toFileName, boolean createDir )
	{
	    FileInputStream from = null;
	    FileOutputStream to = null;
		int bufferSize = 10*1024*1024;
		try {
			// Literal string comparison, so two spellings of the same path, such as "a/b" and
			// "a//b", are not caught here.
			if ( fromFileName.equals(toFileName) )
			{
				_strResponse = "FileCopy: Source and Dest file identical: " + fromFileName;
				return(-11);
			}
			File fromFile = new File(fromFileName);
			File toFile = new File(toFileName);
			if ( fromFile.exists() == false )
			{
				_strResponse = "FileCopy: Source file: " + fromFileName + " not found";
				return(-1);
			}
			if ( fromFile.isFile()==false )
			{
				_strResponse = "FileCopy: Source file: " + fromFileName + " is a directory";
				return(-2);
			}
			if ( fromFile.canRead()==false )
			{
				_strResponse = "FileCopy: Source file: " + fromFileName + " is unreadable: ";
				return(-3);
			}
			if ( toFile.isDirectory() )
			{
				_strResponse = "FileCopy: Target file: " + toFileName + " is a directory";
				return(-4);
			}
			if ( toFile.exists() )
			{
				if ( toFile.canWrite() == false )
				{
					_strResponse = "FileCopy: Target file: " + toFileName + " is unwriteable";
					return(-5);
				}
			}
			else
			{
				String parent = toFile.getAbsoluteFile().getParent(); // null only for a root path
				if ( parent == null )
				{
					if ( createDir )
					{						
						makeDirectory(parent);
					}
					else
					{
						_strResponse = "FileCopy: Target file: " + toFileName + " parent folder doesnt exit";
						return(-6);
					}
				}
				// A failed makeDirectory() is not checked directly. A folder that still does not
				// exist fails canWrite() and returns -9.
				File dir = new File(parent);
				if ( dir.exists() == false )
				{
					if ( createDir )
					{						
						makeDirectory(parent);
					}
					else
					{
						_strResponse = "FileCopy: Target file: " + toFileName + " parent folder doesnt exit";
						return(-7);
					}
				}
				if ( dir.isFile() )
				{
					_strResponse = "FileCopy: Target file: " + toFileName + " parent folder is not a folder";
					return(-8);
				}
				if ( dir.canWrite()==false )
				{
					_strResponse = "FileCopy: Target file: " + toFileName + " parent folder is unwriteable: ";
					return(-9);
				}
			}
			from = new FileInputStream(fromFile);
		      // Opening the target truncates an existing file, so it is emptied even if the copy
		      // then fails.
		      to = new FileOutputStream(toFile);
		      byte[] buffer = _fileCopyBuffer;
		      // Uses the buffer from allocatedFileCopyBuffer() when set, otherwise allocates
		      // 10*1024*1024 = 10,485,760 bytes per call.
		      if ( buffer == null )
				buffer = new byte[bufferSize];

		      // Transfer bytes from in to out
		      int bytesRead;
		      while ((bytesRead = from.read(buffer)) != -1) 
			{
		        to.write(buffer, 0, bytesRead);
		      }
		} catch ( Exception ex ) {
			_strResponse = "FileCopy: Execption : " + ex.getMessage();
			return(-10);
		}
		finally 
		{
		    // Both streams are closed on every path, including early returns and errors. Close
		    // failures are ignored.
		    if ( from != null ) 
			{
		        try
				{
		          from.close();
		        }
				catch ( IOException e ) {
			}
		    }
		    if ( to != null )
			{
		        try
				{
		          to.close();
		        }
				catch ( IOException e ) {
			}
		    }
		}

		return(0); // SUCCESS
	} // end-FileCopy()
	
	/** **************************************************************************************
	 * getResponse()
	 * @return strResponse
	 */
	public String getResponse()
	{
		return(_strResponse);
	} // end-getResponse()

	static void closeQuietly( Closeable stream )
	{
		if ( stream == null )
			return;
		try
		{
			stream.close();
		}
		catch ( IOException e ) {
		}
	} // end-closeQuietly()
	
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public int writeListToFile( List<String> list, String filename )
	{
		FileOutputStream fileOut;
		int max = 0;
		String line;
		
		try
		{
			fileOut = new FileOutputStream( filename, _bAppendWriteFile );
			if ( fileOut == null )
			{
				_strResponse = "WriteList: Cannot opn file: " + filename;
				return(-1);
			}
			
			max = list.size();
			for ( int idx=0; idx<max; idx++ )
			{
				// Always ends lines with CRLF whatever the platform. Bytes use the default
				// charset, and append mode follows the public _bAppendWriteFile.
				line = list.get(idx) + "\r\n";
				fileOut.write( line.getBytes() );
			}
			fileOut.close();
		} // end-try
		catch( Exception ex )
		{
			_strResponse = "WriteList: Error: " + ex.getMessage();
			return(-2);
		}
		
		_strResponse = "Wrote " + max + " Lines to: " + filename;
		
		return(max);
	} // end-WriteListToFile()

	public int writeListToHtmlFile( List<String> list, String filename, boolean bAppend )
	{
		FileOutputStream fileOut;
		int max = 0;
		String line;
		
		try
		{
			fileOut = new FileOutputStream( filename, bAppend );
			if ( fileOut == null )
			{
				_strResponse = "WriteList: Cannot open file: " + filename;
				return(-1);
			}
			
			max = list.size();
			for ( int idx=0; idx<max; idx++ )
			{
				line = list.get(idx) + "<br>\r\n";
				fileOut.write( line.getBytes() );
			}
			fileOut.close();
		} // end-try
		catch( Exception ex )
		{
			_strResponse = "WriteList: Error: " + ex.getMessage();
			return(-2);
		}
		
		_strResponse = "Wrote " + max + " Lines to: " + filename;
		
		return(max);
	} // end-writeListToHtmlFile()

	/** *****************************************************************************************
	 * appendStringToFile()
	 * @param strLine = line to write
	 * @param strFilename Name of File to write
	 * @return <br>0=Success
	 *         <br>-1=Cannot Open File
	 *         <br>-2=Write Failed
	 */
	public synchronized static int appendStringToFile( String strLine, String strFilename )
	{
		return( writeStringToFile( strLine, strFilename, true ) );
	} // end-appendStringToFile()
	
	/** *****************************************************************************************
	 * writeStringToFile() - logs a single string to a file, and appends a CRLF
	 * @param strLine Single line/string to write
	 * @param strFilename Name of file to write
	 * @param bAppend Write Mode Control
	 * @return Response Value
	 * <br>Neg	-1	Cannot-Open-File
	 * <br>Neg	-2	General-Error
	 * <br>0	0	File Written
	 */
	public synchronized static int writeStringToFile( String strLine, String strFilename, boolean bAppend )
	{
		FileOutputStream fileOut;

		try
		{
			fileOut = new FileOutputStream( strFilename, bAppend );
			if ( fileOut == null )
				return(-1);
			
			String strWrite = strLine + "\r\n";
			fileOut.write( strWrite.getBytes() );
			fileOut.close();
		} // end-try
		catch( Exception ex )
		{
			return(-2);
		}

		return(0);
	} // end-writeStringToFile()
	
	/** ***********************************************************************************************
	 * expandFolderByExtension() - get list of filenames with the wanted extension, given a path to expand
	 * @param strFolder input path string, with filename or directory
	 * @param outList Out array containing list of filename paths found
	 * @param strExtWant extension to keep, NULL keeps all files
	 * @return number of items found in the given path, or a Negative error code
	 */
	public int expandFolderByExtension( String strFolder, List<String> outList, String strExtWant )
	{
		int ret = 0;
		try
		{
			strFolder.trim();	// remove white space
			File dir = new File(strFolder);
			if ( dir.exists() == false )
			{
				_strResponse = "expandFolder: File/Dir does not exist: " + strFolder;
				return(-1);
			}
			if ( dir.canRead() == false )
			{
				_strResponse = "expandFolder: File/Dir not readable: " + strFolder;
				return(-2);
			}
			File[] dirList;
			String strPath;
			// With an observer set, matches go only to the observer and outList stays untouched.
			if ( _fileObserver != null )
			{
				if ( _fileObserver.expand_file( this, null, FILETYPE_FILE ) == EXPAND_ABORT )
				{
					_bAbortExpand = true;
					return(-3);			// ABORT
				}
			} // end-if-Observer

			if ( dir.isDirectory() == false )
			{
				if ( _fileObserver == null )
				{
					outList.add(strFolder);
					ret=1;
				}
				else
				{
					if ( _fileObserver.expand_file( this, strFolder, FILETYPE_DIR ) == EXPAND_ABORT )
					{
						_bAbortExpand = true;
						return(-3);			// ABORT
					}
					ret=1;
				}
				
				return ret;
			}
			dirList = dir.listFiles();
			String strExt;
			for ( File file : dirList )
			{
				strPath = file.getPath();
				if ( file.isDirectory() )
				{
					if ( _expandDescend )
						ret = expandFolderByExtension(strPath,outList,strExtWant);
				}
				else // NOT a DIR
				{
					strExt = extractFileExtension( strPath );
					// Case-insensitive and without the dot, so "TXT" matches "a.txt". A null
					// strExtWant keeps every file.
					if ( strExtWant == null || strExt.equalsIgnoreCase(strExtWant) )
					{
						if ( _fileObserver == null )
						{
							outList.add(strPath);
							ret++;
						}
						else
						{
							if ( _fileObserver.expand_file( this, strPath, FILETYPE_FILE ) == EXPAND_ABORT )
							{
								_bAbortExpand = true;
								return(-3);			// ABORT
							}
						}
					} // end-if-StringMatch
				} // end-else
			} // end-for

			Collections.sort( outList );
		} // end-try
		catch ( Exception ex )
		{
			_strResponse = "expandFolder: File/Dir Error: " + ex.getMessage() + strFolder;
			return(-3);
		}
		_strResponse = "Found " + outList.size() + " Files in: " + strFolder;

		return( outList.size() );
	} // end-expandFolderByExtension()

	
	/** ***********************************************************************************************
	 * expandFolder() - get list of filenames, given a path to expand; descends into sub folders
	 *                  unless turned off with setDescend()
	 * @param strFolder input path string, with filename or directory
	 * @param outList Out array containing list of filename paths found
	 * @return number of items found in the given path, or a Negative error code
	 */
	public int expandFolder( String strFolder, List<String> outList )
	{
		int ret = 0;
		_bAbortExpand = false;
		try
		{
			strFolder.trim();	// remove white space
			File dir = new File(strFolder);
			if ( dir.exists() == false )
			{
				_strResponse = "expandFolder: File/Dir does not exist: " + strFolder;
				return(-1);
			}
			if ( dir.canRead() == false )
			{
				_strResponse = "expandFolder: File/Dir not readable: " + strFolder;
				return(-2);
			}
			File[] dirList;
			String strPath;
			if ( _fileObserver != null )
			{
				// The observer gets a null path at the start of every directory level, and again
				// at the end of each completed level. Returning EXPAND_ABORT at either point ends
				// the walk with -3.
				if ( _fileObserver.expand_file( this, null, FILETYPE_FILE ) == EXPAND_ABORT )
				{
					_bAbortExpand = true;
					return(-3);			// ABORT
				}
			} // end-if-Observer

			if ( dir.isDirectory() == false )
			{
				if ( _fileObserver == null )
				{
					outList.add(strFolder);
				}
				else
				{
					if ( _fileObserver.expand_file( this, strFolder, FILETYPE_DIR ) == EXPAND_ABORT )
					{
						_bAbortExpand = true;
						return(-3);			// ABORT
					}
					return(1);
				}
				ret=1;
				return ret;
			}
			dirList = dir.listFiles();
			for ( File file : dirList )
			{
				strPath = file.getPath();
				// _bAbortExpand is cleared when expandFolder() starts. Once an abort is recorded
				// inside a walk, each enclosing level stops at its next entry and returns -4.
				if ( _bAbortExpand )
					break;
				
				// Expanded current level
				if ( _fileObserver == null )
					outList.add(strPath);
				else
				{
					if ( _fileObserver.expand_file( this, strPath, FILETYPE_FILE ) == EXPAND_ABORT )
					{
						_bAbortExpand = true;
						return(-3);			// ABORT
					}
				} // end-else-Observer
				
				// RECURSE DOWN
				if ( file.isDirectory() )
				{
					if ( _expandDescend )
						ret = expandFolder(file.getPath(),outList);
				}

			} // end-for

			if ( _bAbortExpand )
				return(-4);			// Abort Flag
				
			if ( _fileObserver == null )
			{
				// Sorts the whole shared list at every level, including entries the caller added
				// before this call.
				Collections.sort( outList );
			}
			else
			{
				if ( _fileObserver.expand_file( this, null, FILETYPE_FILE ) == EXPAND_ABORT )
				{
					_bAbortExpand = true;
					return(-3);			// ABORT
				}
			} // end-else-Observer
		} // end-try
		catch ( Exception ex )
		{
			_strResponse = "expandFolder: File/Dir Error: " + ex.getMessage() + strFolder;
			return(-3);
		}

		// Returns the full size of outList, not just the entries added by this call. With an
		// observer nothing is added, so this stays at the caller's count.
		return( outList.size() );
	} // end-expandFolder()

	/** ***********************************************************************************************
	 * isDirectory() - check to see if the given path name is a file or directory
	 *                 Checks OS Existence also
	 * @param strFolder
	 * @return 
	 * Ret Value	ErrorFlag
	 * Neg -1	File-NOT-Exist
	 * Neg -2	Read Permissions
	 * Neg -3 Unknown Error occured
	 * Pos + 1	IS-A-FILE
	 * Zzz 0	IS-A-DIRECTORY
	 */
	public static int	isDirectory( String strFolder )
	{
		try
		{
			File dir = new File(strFolder);

			if ( dir==null || dir.exists() == false ) return(-1);
			if ( dir.canRead() == false ) return(-2);

			if ( dir.isDirectory() == false )	return(1);

			return(0);
		}
		catch( Exception ex )
		{
			return(-3);
		}
	} // end-isDirectory()
	
	/** **************************************************************************************
	 * countLines() - counts all non-null lines of a text file
	 * @param strPath Name of file to count
	 * @return Count or Error Code (neg)
	 * Ret	Val	Text
	 * Neg	-1	Missing Filename
	 * Neg	-2	No Lines Read
	 * Neg	-3	IO Exception
	 * Pos	>0	Num Lines Read
	 */
	public static long countLines( String strPath )
	{
		BufferedReader inBuf = null;
		if ( strPath==null || strPath.equals("") )
			return(-1);		// Exeption

		try 
		{
			FileReader inFile = new FileReader( strPath );
			inBuf = new BufferedReader( inFile );

			// An empty file returns -2, not 0. A missing file throws FileNotFoundException and
			// returns -3.
			if ( inBuf.ready() == false )
				return(-2);

			long cntLines = 0;

			String strLine;
			while ( (strLine = inBuf.readLine()) != null )
			{
				cntLines++;
			}
			inBuf.close();
			inFile.close();
			return( cntLines );
		}
		catch( IOException ex )
		{
			return(-3);
		}
		finally
		{
			closeQuietly( inBuf );
		}
	} // end-CountLines()
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////// ZIP ROUTINES ///////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	/** ****************************************************************************************
	 * method testZip() - list and extract a sample ZIP file, printing the results
	 */
	private static void testZip()
	{
		UtilFile util = new UtilFile();
		int retZip;
		String strZip = "/mnt/Disk1/raw/dvt/unit1/2012_12/2012_12_11.canzip";
		retZip = util.readZipFiles( strZip );
		System.out.println( "ret=" + retZip + " Msg=" + util.getResponse() );
		String strZipOut = extractFileNameAndPath( strZip );
		retZip = util.extractZipFiles( strZip, strZipOut );
		System.out.println( "ret=" + retZip + " Msg=" + util.getResponse() );
		
	} // end-testZip()
	
	public static void mainzip( String[] args )
	{
		testZip();
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * createSparseFile() - create or resize a file to the given length
	 * @param fileName
	 * @param sizeBytes
	 * @return 0 = Success, -1 = Error
	 */
	public static int createSparseFile( String fileName, long sizeBytes )
	{
		// Sizes below 1 become 0, so a negative size cannot reach setLength(). An existing file
		// longer than sizeBytes is shortened.
		if ( sizeBytes < 1 ) sizeBytes = 0;

		try
		{
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			file.setLength( sizeBytes );
			file.close();
		} // end-try
		catch ( Exception e )
		{
			return(-1);
		}
		return(0);
	} // end-CreateSparseFile()
	
	/** *****************************************************************************************
	 * convertToSize() - takes K, M, or G suffix to convert, and creates size in bytes
	 * @param strSize - text to convert
	 * @return Pos or Neg value corresponding to the converted value
	 */
	public static long convertToSize( String strSize )
	{
		char cNext;
		int maxLen = strSize.length();
		strSize = strSize.toLowerCase();
		String strNum = "";
		double valueFactor = 1;
		
		for ( int idxCol=0; idxCol<maxLen; idxCol++ )
		{
			cNext = strSize.charAt(idxCol);
			// Collects digits and '.', stops at the first k, m or g, and ignores any other
			// character. "10 MB" gives 10*1048576 = 10485760.
			if ( Character.isDigit(cNext) || cNext == '.' )
			{
				strNum += cNext;
				continue;
			}
			if ( cNext == 'k' )
			{
				valueFactor = 1024;
				break;
			}
			else
			{
				if ( cNext == 'm' )
				{
					valueFactor = 1024*1024;
					break;
				}
				else
				{
					if ( cNext=='g' )
					{
						// 'g' is decimal (1E9), while 'k' and 'm' are powers of 1024. "2g" gives
						// 2,000,000,000 but "1.5k" gives 1536.
						valueFactor = 1E9;
						break;
					}
				}
			} // end-else-1
		} // end-for

		double fVal = UtilMisc.getDoubleAlways(strNum);
		fVal *= valueFactor;
		// The cast truncates, so "0.3k" (307.2) gives 307.
		long nSize = (long) fVal;

		return(nSize);
	} // end--convertToSize()

	/**
	 * createSizeText() - convert byte file size to (b, k, M, or G)
	 * @param sizeBytes
	 * @param precision 
	 */
	public static String createSizeText( long sizeBytes, int precision )
	{
		// Negative sizes also land here, so a -1 from getFileSize() shows as "-1b".
		if ( sizeBytes < 1024 )
		{
			return( "" + sizeBytes + "b" );
		}
		if ( precision < 0 ) precision = 0;
		
		double size;
		long sizeMB = 1024*1024;
		if ( sizeBytes < sizeMB )
		{
			size = ((double) sizeBytes) / 1024.0;
			return( UtilString.formatDoublePrecison(size,precision) + "k" );
		}
		
		// 1024^3 = 1073741824 still fits in an int, so this product does not overflow.
		long sizeGB = 1024*1024*1024;
		// Units are binary here (1024-based), unlike convertToSize() and SIZE_GB, which use 1E9
		// for 'g'.
		if ( sizeBytes < sizeGB )
		{
			size = ((double) sizeBytes) / sizeMB;
			return( UtilString.formatDoublePrecison(size,precision) + "MB" );
		}
		
		size = ((double) sizeBytes) / sizeGB;
		return( UtilString.formatDoublePrecison(size,precision) + "GB" );
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	/** ********************************************************************************
	 * extractZipFiles() - open ZIP file and extract every entry below the given root folder
	 * @param strZipFilePath Full Path to ZIP File
	 * @param strZipRoot Folder to extract into
	 * @return number of extracted files or negative error code
	 */
	public int	extractZipFiles( String strZipFilePath, String strZipRoot )
	{
		if ( isFileExisting(strZipFilePath) == false )
		{
			_strResponse = "extarctZipFiles: Zip File not found: " + strZipFilePath;
			return(-1);
		}
		ZipInputStream inZip = null;
		FileOutputStream outFile = null;

		try
		{
			FileInputStream		inFile;
			inFile = new FileInputStream( strZipFilePath );
			BufferedInputStream inBuf = new BufferedInputStream(inFile);
			inZip = new ZipInputStream( inBuf );
			ZipEntry zipEntry;
			
			String strZipPath;
			
			_fileList.clear();
			strZipRoot = strZipRoot.replace('\\',File.separatorChar);
			
			while ( (zipEntry = inZip.getNextEntry() ) != null )
			{
				strZipPath = zipEntry.getName();
				
				strZipPath = strZipPath.replace('\\',File.separatorChar);
				// The entry name is checked before the root folder is joined, so the ".." count
				// covers only the entry's own path.
				if ( !isRelativeInside( strZipPath ) )
					throw new IOException( "Zip entry outside extraction folder: " + zipEntry.getName() );
				if ( strZipRoot != null )
				{
					// An absolute entry name passes isRelativeInside() because its leading
					// separator gives an empty first part. It is still placed under strZipRoot.
					if ( strZipPath.charAt(0) == File.separatorChar )	// //Users/...
						strZipPath = strZipRoot + strZipPath;
					else
						strZipPath = strZipRoot+File.separator+strZipPath;
				}
				if ( zipEntry.isDirectory() )
				{
					makeDirectory( strZipPath );
					continue;
				}
				// Creates the parent folders of every entry before opening it, so nested entries
				// need no prior directory entry.
				makeDirectoryFromFile(strZipPath);

				byte[] buffer = new byte[2048];
				outFile = new FileOutputStream( strZipPath );
				BufferedOutputStream outBuf = new BufferedOutputStream( outFile, buffer.length );

				int readBytes;
				while ( (readBytes = inZip.read(buffer,0,buffer.length)) != -1 )
				{
					outBuf.write(buffer,0,readBytes);
				}
				outBuf.flush();
				outBuf.close();
				outFile.close();
				// _fileList is cleared at the start, so after this call it holds only the paths
				// written by this extraction.
				_fileList.add(strZipPath);
			}
			inZip.close();
			inBuf.close();
			inFile.close();
		} // end-try
		catch( Exception ex )
		{
			_strResponse = "extarctZipFiles: Error: " + ex.getMessage();
			return(-2);
		}
		finally
		{
			closeQuietly( outFile );
			closeQuietly( inZip );
		}
		_strResponse ="extarctZipFiles: extracted " + _fileList.size() + " files from: " + strZipFilePath;
		return( _fileList.size() );		
	}	// end-extarctZipFiles()

	/**
	 * isRelativeInside() - check that a relative path never climbs above its starting folder
	 * @param strRel relative path, slash or backslash separated
	 * @return true if no ".." step leaves the starting folder
	 */
	private static boolean isRelativeInside( String strRel )
	{
		// Counts folder depth step by step. "a/../b" stays at 0 or above and passes. "../x" and
		// "a/../../x" drop below 0 and fail. Empty parts and "." do not change the depth.
		int depth = 0;
		// Splits on both '/' and '\', so either separator is counted whatever the platform.
		for ( String strPart : strRel.split("[/\\\\]") )
		{
			if ( strPart.equals("..") )
			{
				if ( --depth < 0 )
					return(false);
			}
			else if ( strPart.length() > 0 && !strPart.equals(".") )
				depth++;
		}
		return(true);
	} // end-isRelativeInside()
	

	/** ********************************************************************************
	 * method readZipFiles()
	 * @param strZipFilePath Full path to zip File
	 * @return number of entries or negative error code
	 */
	public int	readZipFiles( String strZipFilePath )
	{
		if ( isFileExisting(strZipFilePath) == false )
		{
			_strResponse = "readZipFiles: Zip File not found: " + strZipFilePath;
			return(-1);
		}
		
		try
		{
			FileInputStream		inFile;
			inFile = new FileInputStream( strZipFilePath );
			BufferedInputStream inBuf = new BufferedInputStream(inFile);
			ZipInputStream inZip = new ZipInputStream( inBuf );
			ZipEntry zipEntry;
			
			String strZipPath;
			_fileList.clear();
			while ( (zipEntry = inZip.getNextEntry() ) != null )
			{
				strZipPath = zipEntry.getName();
				strZipPath = strZipPath.replace('\\',File.separatorChar);
				_fileList.add(strZipPath);
			}
			inZip.close();
			inBuf.close();
			inFile.close();
		} // end-try
		catch( Exception ex )
		{
			_strResponse = "readZipFiles: Error: " + ex.getMessage();
			return(-2);
		}
		_strResponse = "readZipFiles: found " + _fileList.size() + " files in: " + strZipFilePath;
		return( _fileList.size() );
	} // end-readZipFiles()
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * @return File List Array, can be empty
	 */
	public List<String> getFileList()
	{
		return( _fileList );
	} // end-getFileList()

	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	/**
	 * @param expandDescend = TRUE turn on recursive folders expand
	 */
	public void setDescend( boolean expandDescend )
	{
		this._expandDescend = expandDescend;
	}

	/** ******************************************************************************************
	 * dirCopy() - copy from one folder to another.
	 * @param strDirFrom
	 * @param strDirTo
	 * @return Response VALUE
	 * Neg	-1	unable to create target folder
	 * 0	0	Failed to find any files to copy
	 * 0	> 0	Number of copies
	 */
	public int dirCopy( String strDirFrom, String strDirTo )
	{
		// Creation is attempted unless the target is an existing file. makeDirectory() returns
		// true for a folder that already exists.
		if ( isDirectory(strDirTo) != UtilFile.TYPE_FILE )
		{
			boolean createOnOff = this.makeDirectory(strDirTo);
			if ( createOnOff == false )
			{
				this._strResponse = "Cannot create target folder: "  + strDirTo;
				return(-1);
			}
		}
		UtilFile utilCopy = new UtilFile();
		List<String> listCopy = new ArrayList<>();
		// Only the top level is listed, and the isDirectory() test below skips subfolders, so only
		// plain files in strDirFrom are copied.
		utilCopy.setDescend(false);
		utilCopy.expandFolder( strDirFrom, listCopy );
		
		int retCopy;
		String strToPath;
		int copyCnt = 0;
		String strFromRel;
		for ( String strFrom : listCopy )
		{
			// Assumes every listed path starts with strDirFrom plus one separator. For "/src" and
			// "/src/a.txt" this gives "a.txt", so strDirFrom must be passed without a trailing
			// separator.
			strFromRel = strFrom.substring( strDirFrom.length()+1 );
			
			if ( isDirectory(strFrom) != UtilFile.TYPE_FILE )
				continue;
			
			strToPath = strDirTo + File.separator + strFromRel;
			// utilCopy has no preallocated buffer, so each copy allocates its own 10 MB buffer. A
			// buffer set on this instance with allocatedFileCopyBuffer() is not used here.
			retCopy = utilCopy.fileCopy( strFrom, strToPath, true );
			System.out.println( "Copy(" + retCopy + ") " + strFrom + " -> " + strToPath );
			// A failed copy is reported and not counted, and copying continues with the next file.
			if ( retCopy < 0 )
			{
				System.err.println("Dir Copy Error " + utilCopy.getResponse() );
			}
			else
			{
				copyCnt++;
			}
		} // end-for
		
		this._strResponse = "" + copyCnt + " Files to " + strDirTo + " from: " + strDirFrom;
		return(copyCnt);
	} // end-dirCopy()

	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	public int	allocatedFileCopyBuffer( int bufferSize )
	{
		// new never returns null. A failure throws OutOfMemoryError, and a negative size throws
		// NegativeArraySizeException. The buffer is reused by every later fileCopy() on this
		// instance.
		_fileCopyBuffer = new byte[bufferSize];
		if ( _fileCopyBuffer == null )
			return(-1);
		return(0);
	} // end-allocateCopyBuffer()

	/** *****************************************************************************
	 * syncFileTime() - use to replace the time over the given filename
	 * @param strPathFrom - path to source file to get the modified time
	 * @param strPathTo - path to be updated with given time
	 * @return Response Value
	 */
	public int	syncFileTime( String strPathFrom, String strPathTo )
	{
		Date dateFrom = UtilDateTime.getFileModifiedTime( strPathFrom );
		File file = new File(strPathTo);
		// Missing targets are left alone, and the result is 0 either way.
		if ( file.exists() )
			file.setLastModified(dateFrom.getTime());

		return(0);
	} // end-syncFileTimes()
	
	/**
	 * isFileEqual() - compare two files by size, modified time and/or data
	 * @param strFile1
	 * @param strFile2
	 * @param cmpFlags combination of CMP_SIZE, CMP_TIME, CMP_DATA
	 * @return true if all selected comparisons match
	 */
	public static boolean	isFileEqual( String strFile1, String strFile2, int cmpFlags )
	{
		long size1, size2;
		int diffByte;
		
		// Flags combine with '|', e.g. CMP_SIZE|CMP_DATA = 5. With no flags set the files are
		// reported equal.
		if ( (cmpFlags & CMP_SIZE) != 0 )
		{
			size1 = getFileSize( strFile1 );
			size2 = getFileSize( strFile2 );
			if ( size1 != size2 )
				return(false);
		}
		
		if ( (cmpFlags & CMP_TIME) != 0 )
		{
			Date date1 = UtilDateTime.getFileModifiedTime( strFile1 );
			Date date2 = UtilDateTime.getFileModifiedTime( strFile2 );
			if ( !date1.equals(date2) ) return false;
		}
		
		if ( (cmpFlags & CMP_DATA) != 0 )
		{
			byte [] data1 = readFileData( strFile1 );
			byte [] data2 = readFileData( strFile2 );
			// Two unreadable files count as equal. compareBytes() results of 0 or more are treated
			// as a difference.
			if ( data1==null && data2==null ) return true;
			
			diffByte = UtilMisc.compareBytes( data1, data2 );
			if ( diffByte >= 0 )
				return(false);
		}
		
		return(true);
	} // end-isFileEqual()
	
	public static byte []	readFileData( String strFile )
	{
		long bufferSize = getFileSize( strFile );
		// A missing file gives null. The int cast below limits the buffer to files under 2 GB.
		if ( bufferSize < 0 ) return(null);
		
		byte [] dataBuffer = null;

		try
		{
			dataBuffer = new byte[ (int) bufferSize ];
			File fromFile = new File( strFile );
			try ( FileInputStream from = new FileInputStream(fromFile) )
			{
				from.read(dataBuffer);
			}
		} catch ( Exception ex ) {
			return(null);
		}
		return(dataBuffer);
	} // end-readFileData()
	
	///////////////////////////////////////////////////////////////////////////////////////////	
	///////////////////////////////////////////////////////////////////////////////////////////
	/** ********************************************************************************
	 * method showFile()
	 * @param strFn Name of the File to be shown
	 * @param strProgEdit Edit Program Name - NULL can pass
	 * @param bWait TRUE = caller waits until program completes
	 * @return execution 
	 */
	public int showFile( String strFn, String strProgEdit, boolean bWait )
	{
		strFn = UtilFile.convFileSeparator(strFn,File.separatorChar);
		
		if ( !isFileExisting(strFn) )
		{
			_strResponse = "Cannot find file: " + strFn;
			return(-1);
		}
		String strCmd = null;
		if ( UtilMisc.getOsType() == UtilMisc.OS_WINDOWS )	// Windows
		{
			if ( strProgEdit != null )
			{
				// On Windows an editor that is not an existing file falls back to NOTEPAD. On Mac
				// the name is used without a check.
				if ( !isFileExisting(strProgEdit) )
					strProgEdit = null;	// Try Default
			}
			if ( strProgEdit == null )
				strProgEdit = "NOTEPAD";
			
			strCmd = strProgEdit + " \"" + strFn + "\"";
		} // end-if-Windows
		
		if ( UtilMisc.getOsType() == UtilMisc.OS_MAC )	// Mac
		{
			if ( strProgEdit == null )
				strProgEdit = "TextEdit";
			
			strCmd = strProgEdit + " " + strFn;
		} // end-if-Mac
		
		if ( UtilMisc.getOsType() == UtilMisc.OS_LINUX )	// Linux: the desktop's default editor
		{
			if ( strProgEdit == null )
				strProgEdit = "xdg-open";
			
			strCmd = strProgEdit + " \"" + strFn + "\"";
		} // end-if-Linux
		
		// Only OS types 1, 2 and 3 build a command, and any other OS returns -2.
		if ( strCmd == null )
		{
			_strResponse = "Unknown OS: " + UtilMisc.getOsName();
			return(-2);
		}
		UtilMisc util = new UtilMisc();
		util._bExeWait = bWait;
		int retCmd = util.execCmd( strCmd );
		_strResponse = util.getResponse();
		return retCmd;
	} // end-showFile()

	/** *****************************************************************************************
	 * getProperty() - get a property variable in a config file; if it doesn't exist, it is added
	 * @param strKey
	 * @param strDefault
	 * @param strPath
	 * @return Property Value
	 */
	public static String getPropertyDirect( String strKey, String strDefault, String strPath )
	{
		UtilFile util = new UtilFile();
		return( util.getProperty( strKey, strDefault, strPath ) );
	}
	
	/** *****************************************************************************************
	 * getProperty() - get a property variable in a config file; if it doesn't exist, it is added
	 * @param strKey
	 * @param strDefault
	 * @param strPath
	 * @return Property Value
	 */
	public String getProperty( String strKey, String strDefault, String strPath )
	{
		if ( strPath==null ) strPath = PROPERTY_DEFAULT_FILENAME;

		if ( _prop == null )
			_prop = new Properties();
		
		try {
			String strValue;
			
			// A missing file is created empty, parent folders included, so the load below does not
			// fail on a first run.
			if ( isFileExisting(strPath) == false )
			{
				makeDirectoryFromFile(strPath);
				try ( FileOutputStream outFile = new FileOutputStream(strPath) )
				{
					_prop.store( outFile, null); // Try to Create the file
				}
			}
			// load() adds to the Properties kept in _prop. Keys read from an earlier file stay and
			// are written into any later file this instance stores. getPropertyDirect() avoids
			// this by using a fresh instance.
			try ( FileInputStream inFile = new FileInputStream(strPath) )
			{
				_prop.load( inFile );
			}
			strValue = _prop.getProperty( strKey );
			// The value found, or the default, is always stored back, so the key exists in the
			// file after this call. A null default for a missing key makes setProperty() throw,
			// and the call returns null.
			if ( strValue == null )
				strValue = strDefault;
			_prop.setProperty( strKey, strValue );
			try ( FileOutputStream outFile = new FileOutputStream(strPath) )
			{
				_prop.store( outFile, null);
			}
			return(strValue);
		}
		catch( Exception ex )
		{
			_strResponse = "getProperty: Error: " + ex.getMessage();
			return(null);
		}
	} // end-getProperty()
	
	/**
	 * setFileReadOnly() - set or clear the read only state of a file
	 * @param fileName
	 * @param readOnly
	 * @return 0 always
	 */
	public static int setFileReadOnly( String fileName, boolean readOnly )
	{
		File file = new File(fileName);
		if ( readOnly )
		{
			// Clearing read-only only sets writable again.
			file.setWritable( false );
			file.setReadOnly();
		}
		else
		{
			file.setWritable( true );
		}
		return(0); // SUCCESS
	} // end-setFileReadOnly()
	
	/**
	 * setFileTimes() - Create/Modify/Access all filedate-times on NTFS
	 * @param strPath
	 * @param strTimeCre
	 * @param strTimeMod
	 * @param strTimeAcc
	 * @return 0 = Success, -1 = Error
	 */
	public static int setFileTimes( String strPath, String strTimeCre, String strTimeMod, String strTimeAcc )
	{
		try
		{
			Path path = FileSystems.getDefault().getPath( strPath );
			// Expected text form: year-month-day, then hours:minutes:seconds:milliseconds, with a
			// colon before the milliseconds.
			long timeCre = UtilDateTime.getDateLongFromText( strTimeCre, "yyyy-MM-dd HH:mm:ss:SSS" );
			long timeMod = UtilDateTime.getDateLongFromText( strTimeMod, "yyyy-MM-dd HH:mm:ss:SSS" );
			long timeAcc = UtilDateTime.getDateLongFromText( strTimeAcc, "yyyy-MM-dd HH:mm:ss:SSS" );
			
			FileTime fileTimeCre = null;
			// A time of 0 or less leaves the matching FileTime null, and setTimes() leaves that
			// time unchanged.
			if(timeCre > 0)
			{
				fileTimeCre = FileTime.fromMillis(timeCre);
			}
			FileTime fileTimeMod = null;
			if(timeMod > 0)
			{
				fileTimeMod = FileTime.fromMillis(timeMod);
			}
			FileTime fileTimeAcc = null;
			if(timeAcc > 0)
			{
				fileTimeAcc = FileTime.fromMillis(timeAcc);
			}
			BasicFileAttributeView view = Files.getFileAttributeView(path, BasicFileAttributeView.class);				 
			// Argument order is modified, access, creation.
			view.setTimes(fileTimeMod, fileTimeAcc, fileTimeCre);
		}
		catch( Exception ex )
		{
			System.err.println( "setFileTimes: Path=" + strPath + " Error: " + ex.getMessage() );
			return(-1);
		}
		return(0);
	} // end-setFileTimes()
	
	/** *********************************************************************
	 * setFileModTime()
	 * @param fileName
	 * @param fileDate
	 * @return 0 always
	 */
	public static int setFileModTime( String fileName, long fileDate )
	{
		File file = new File(fileName);
		file.setLastModified(fileDate);
		return(0);
	} // end-setFileModTime()
	

	/** ***************************************************************************************
	 * method setProperty()
	 * @param strKey Name of Property to set
	 * @param strNewValue Value of property
	 * @param strPath Full Path to Property File
	 * @return NULL = ERROR -> RESPONSE VALUE
	 */
	public String setProperty( String strKey, String strNewValue, String strPath )
	{
		if ( strPath==null ) strPath = PROPERTY_DEFAULT_FILENAME;
		if ( _prop == null ) _prop = new Properties();
		
		try {
			// Unlike getProperty(), no parent folders are created, so a missing folder ends in the
			// catch and returns null.
			if ( isFileExisting(strPath) == false )
			{
				try ( FileOutputStream outFile = new FileOutputStream(strPath) )
				{
					_prop.store( outFile, null); // Try to Create the file
				}
			}
			
			try ( FileInputStream inFile = new FileInputStream(strPath) )
			{
				_prop.load( inFile );
			}
			_prop.setProperty( strKey, strNewValue );
			try ( FileOutputStream outFile = new FileOutputStream(strPath) )
			{
				_prop.store( outFile, null);
			}
			return(strNewValue);
		}
		catch( Exception ex )
		{
			_strResponse = "setProperty: Error: " + ex.getMessage();
			return(null);
		}
	} // end-setProperty()
	
	
	public static String createXmlFileMeta( String strPath ) {
		try
		{
		final String strFormat = "yyyy-MM-dd HH:mm:ss:SSS"; // as parsed by setFileTimes()

		String strOut = "";
			char fileType = getFileType(strPath);
		// Size is added only for plain files, and any exception gives "x". Example output: `
		// Size="1024"  TimeModify="..." `.
		if ( fileType == UtilFile.FILETYPE_FILE )
		{
				strOut += " Size=\"" + UtilFile.getFileSize(strPath) + "\" ";
		}
		
			String strMod = UtilDateTime.getFileModifiedTime(strPath, strFormat);
		strOut += " TimeModify=\"" + strMod + "\" ";
	
		return(strOut);
		}
		catch( Exception ex ) {
			return "x";
		}
	} // end-createXmlFileMeta()

	public static int writeBytesToFile( byte [] rawBytes, String strFilename, boolean bAppend )
	{
		try {
			FileOutputStream fileOut = new FileOutputStream(strFilename,bAppend);
			if ( fileOut == null )
			{
				return(-1);
			}

			fileOut.write( rawBytes );
			fileOut.close();
		} // end-try
		catch( Exception ex )
		{
			return(-2);
		}

		// Returns the number of bytes written. The file is replaced unless bAppend is set.
		return( rawBytes.length );

	} // end-writeBytesToFile()

	////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * getNowPrefix() - Generate current time and date string in a filename friendly format - no special chars
	 * @return current date and time in the form YYYYMMdd_HHmmss
	 */
	public static String getNowPrefix()
	{
		final String strFormat = "yyyyMMdd_HHmmss";
		String strNow = UtilDateTime.getDateText( null, strFormat );
		return(strNow);
	} // end-getNowPrefix()
	
	public static int writeBytesToFile( String strFnOut, ByteArrayOutputStream buf )
	{
		try
		{
			OutputStream outputStream = new FileOutputStream(strFnOut);
			buf.writeTo(outputStream);
			outputStream.close();		
		}
		catch( Exception ex )
		{
			return(-1);
		}
		return(0);
	} // end-writeBytesToFile()

	public static int readBytesFromFile( String strFnIn, ByteArrayOutputStream buf )
	{
		try
		{
			Path path = Paths.get(strFnIn);
			byte[] data = Files.readAllBytes(path);
			buf.write(data);
			return(data.length);
		}
		catch( Exception ex )
		{
			return(-1);
		}
	} // end-readBytesFromFile( ps, baos )
	
	public static int readBytesFromFile( String strFnIn, byte [] data )
	{
		try
		{
			Path path = Paths.get(strFnIn);
			byte[] bytes = Files.readAllBytes(path);
			System.arraycopy(bytes, 0, data, 0, Math.min(bytes.length, data.length)); // fills the caller's array
			return(bytes.length);
		}
		catch( Exception ex )
		{
			return(-1);
		}
	} // end-readBytesFromFile( ps, baos )
	
	public static String makePath( String strPath, char cSep )
	{
		strPath = strPath.trim();
		if ( strPath.length() < 1 )
			return( strPath );
			
		char cColon = '?';
		char cFirst = strPath.charAt(0);
		if ( strPath.length() > 1 )
			cColon = strPath.charAt(1);
		
		// A drive path such as "Q:\dir" gets no leading separator. Otherwise one is added, so
		// "dir\sub" with '/' gives "/dir/sub".
		if ( cColon != ':' )	// dont prefix path with separator if PC Windows path Q:\dir
		{
			if ( cFirst != '/' && cFirst != '\\' )
				strPath = "/" + strPath;
		}
		
		strPath = convFileSeparator( strPath, cSep );
		return(strPath);
	}
	
	/**
	 * openURL() - open the given URL in the default browser
	 * @param strURL
	 * @return 0 = Success, -1 = Error
	 */
	public static int openURL( String strURL )
	{
		try
		{
			// A malformed URL or a missing desktop both end in the catch and return -1.
			Desktop.getDesktop().browse( URI.create( strURL ) );
		}
		catch ( Exception e )
		{
		    System.err.println( e.getMessage() );
			return(-1);
		}
		return(0);
	}
	
	/**
	 * replaceExtension()
	 * @param strFn
	 * @param newExt
	 * @return strFn unchanged if no extension
	 */
	public static String	replaceExtension( String strFn, String newExt )
	{
		char cNext;
		int nLen = strFn.length();
		int idxExt = -1;
		for ( int idxCol=nLen-1; idxCol>=0; idxCol-- )
		{
			cNext = strFn.charAt(idxCol);
			if ( cNext == '.' )
			{
				idxExt = idxCol;
				break;
			}
		} // end-for
		if ( idxExt < 0 ) return(strFn);
		
		// Only the last dot counts, so "a.b.txt" with "csv" gives "a.b.csv".
		String strOut = strFn.substring(0,idxExt)
					+ "." + newExt;
		
		return(strOut);
	} // end-replaceExtension()
	
	public static String	getDurrentDrive()
	{
		File file = new File(".");
		String strPath = file.getAbsolutePath();
		String strDrv = strPath.substring(0,3);
		
		return(strDrv);
	} // end-getDurrentDrive()
	
	/** ***************************************************************************************************************
	 * getMd5ChecksumFile()
	 * @param strFn Path to file to get Checksum
	 * @return MD5 Checksum HEX String
	 */
	public static String	getMd5ChecksumFile( String strFn )
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update( Files.readAllBytes( Paths.get( strFn )));
			byte[] digest = md.digest();
			// 16 digest bytes become 32 upper-case hex chars. On failure the result is "" after
			// the stack trace is printed.
			String chkSum = DatatypeConverter.printHexBinary(digest).toUpperCase();
			return(chkSum);
		} catch (Exception e)
		{
			e.printStackTrace();
			return("");
		}
	} // end-getMd5ChecksumFile()		

	/** ***************************************************************************************************************
	 * getMd5ChecksumText()
	 * @param strText Input Text to calculate checksum
	 * @return MD5 Checksum HEX String
	 */
	public static String	getMd5ChecksumText( String strText )
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the default charset, so the same text can hash differently on other
			// platforms.
			md.update( strText.getBytes() );
			byte[] digest = md.digest();
			String chkSum = DatatypeConverter.printHexBinary(digest).toUpperCase();
			return(chkSum);
		} catch (Exception e)
		{
			e.printStackTrace();
			return("");
		}
	} // end-getMd5ChecksumText()		

	public static int moveFile( String strFnFrom, String strFnTo )
	{
		Path movefrom = FileSystems.getDefault().getPath( strFnFrom );
		Path moveTo = FileSystems.getDefault().getPath( strFnTo );
		try
		{
			// REPLACE_EXISTING overwrites an existing target instead of failing.
			Files.move(movefrom, moveTo, StandardCopyOption.REPLACE_EXISTING);
			return(0);
		}
		catch( Exception e )
		{
	     System.err.println(e);
		 return(-1);
		}
	}

	/**
	 * return filename moved into a folder named after its parent plus addText
	 * @param filename
	 * @param addText
	 * @return filename relative to addText
	 */
	public static String addToDir( String filename, String addText )
	{
		if ( addText == null || addText.length() < 1 )
			return filename;
		
		File file = new File(filename);
		String parentOnly = file.getParent();
		String nameOnly = extractFileName( filename );
		String extOnly = extractFileExtension( filename );
		String extWithDot = "";
		
		if ( extOnly.length() > 0 )
			extWithDot = "" + _fileExtChar + extOnly;
		
		if ( parentOnly == null )
		{
			return(nameOnly+addText+extWithDot);
		}

		// The text goes onto the parent folder, not the name. "logs/run.txt" with "_old" gives
		// "logs_old/run.txt".
		return(file.getParent()+addText + File.separator + nameOnly+extWithDot);
	} //end-addToDir()

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////// BINARY FILE ROUTINES ///////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	public int writeFloat( float fVal )
	{
		if ( _binaryOutBOS == null )
			return(-1);
		
		int nVal = Float.floatToRawIntBits( fVal );
		writeInt( nVal );
		return(0);
	} // end-writeFloat()
	
	private int writeByte( int nByte )
	{
		// Values are clamped, not masked. 300 is written as 255 and -5 as 0. The shift-and-mask
		// callers always pass 0..255, so only writeDate() can hit the clamp.
		if ( nByte < 0 ) nByte = 0;
		if ( nByte > 255 ) nByte = 255;
		
		try
		{
			// No null check here. writeLong(), writeInt(), writeShort() and writeDate() called
			// before binaryOpenWrite() end in a NullPointerException. Only writeFloat() and
			// writeDouble() guard against that.
			_binaryOutBOS.write( nByte );
			_binaryOutCnt++;
			return(0);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return(-1);
		}
	} // end-writeByte()
	
	public int binaryOpenWrite( String strFn, boolean bAppend )
	{
		try
		{
			_binaryOutOS = new FileOutputStream( strFn, bAppend );
			_binaryOutBOS = new BufferedOutputStream( _binaryOutOS );
			_binaryOutCnt = 0;
			// _strFn is shared by the binary read side, readAllData() and watchTextFile(). Opening
			// a binary file on an instance that is watching a file changes the watched name.
			_strFn = strFn;
			return(0);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return(-1);
		}
	} // end-binaryOpenWrite()
	
	public int binaryOpenRead( String strFn )
	{
		try
		{
			_binaryInOS = new FileInputStream( strFn );
			_binaryInBOS = new BufferedInputStream( _binaryInOS );
			_binaryInCnt = 0;
			_strFn = strFn;
			return(0);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return(-1);
		}
	} // end-binaryOpenRead()
	
	public int writeDouble( double fVal )
	{
		if ( _binaryOutBOS == null )
			return(-1);
		
		long nVal = Double.doubleToRawLongBits( fVal );
		writeLong( nVal );
		return(0);
	} // end-writeDouble()
	
	/**
	 * writeLong() - write 8 bytes, most significant byte first
	 * @param nVal
	 */
	public void writeLong( long nVal )
	{
		// Doubles go out most significant byte first, while writeInt() and writeShort() write
		// least significant first. Readers must use the matching order for each value.
		writeByte( (int) ((nVal >>> 56) & 0xFF) );
		writeByte( (int) ((nVal >>> 48) & 0xFF) );
		writeByte( (int) ((nVal >>> 40) & 0xFF) );
		writeByte( (int) ((nVal >>> 32) & 0xFF) );
		writeByte( (int) ((nVal >>> 24) & 0xFF) );
		writeByte( (int) ((nVal >>> 16) & 0xFF) );
		writeByte( (int) ((nVal >>> 8) & 0xFF) );
		writeByte( (int) ((nVal >>> 0) & 0xFF) );
	} // end-writeLong()
	
	/**
	 * writeShort() - write 2 bytes, least significant byte first
	 * @param nVal
	 */
	public void writeShort( int nVal )
	{
		short sVal = (short) nVal;
		// The short cast sign-extends, and the 0xFF mask keeps only the wanted byte. Example:
		// 0x1234 is written as 0x34 then 0x12.
		writeByte( (sVal >>> 0) & 0xFF );
		writeByte( (sVal >>> 8) & 0xFF );
	} // end-writeShort()
	
	/**
	 * writeDate() - write 6 bytes: year-1900, month, day, hour, minute, second
	 * @param dt
	 */
	public void writeDate( UtilDateTime dt )
	{
		// Year is stored as an offset from 1900 in one byte, so only years 1900..2155 round-trip.
		// Others are clamped by writeByte().
		writeByte( dt.getYear()-1900 );
		writeByte( dt.getMonth() );
		writeByte( dt.getDay() );
		writeByte( dt.getHour() );
		writeByte( dt.getMinute() );
		writeByte( dt.getSecond() );
	} // end-writeDate()
	
	/**
	 * writeInt() - write 4 bytes, least significant byte first
	 * @param nVal
	 */
	public void writeInt( int nVal )
	{
		writeByte( (nVal >>> 0) & 0xFF );
		writeByte( (nVal >>> 8) & 0xFF );
		writeByte( (nVal >>> 16) & 0xFF );
		writeByte( (nVal >>> 24) & 0xFF );
	} // end-writeInt()
	
	public int binaryCloseWrite()
	{
		try
		{
			_binaryOutBOS.flush();
			_binaryOutBOS.close();
			_binaryOutOS.flush();
			_binaryOutOS.close();
			_strResponse = "Wrote " + _binaryOutCnt + " Bytes to: " + _strFn;
			return(0);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return(-1);
		}
	} // end-binaryCloseWrite()
	
	public BufferedOutputStream getBinaryOutBOS()
	{
		return( _binaryOutBOS );
	}
	
	public int getBinaryBytesWritten()
	{
		return( _binaryOutCnt );
	}
	
	/**
	 * readDate() - read a date written by writeDate()
	 * @return date, reset if data is missing or invalid
	 */
	public UtilDateTime readDate()
	{
		UtilDateTime dt = new UtilDateTime();
		dt.reset();
		
		int nByte = readByte();
		if ( nByte < 0 ) return(dt);
		// Any missing byte returns the reset date, so a partial record never yields a half-filled
		// date.
		int nYear = nByte + 1900;
		
		int nMonth = readByte();
		if ( nMonth < 0 ) return(dt);
		int nDay = readByte();
		if ( nDay < 0 ) return(dt);
		int nHH = readByte();
		if ( nHH < 0 ) return(dt);
		int nMM = readByte();
		if ( nMM < 0 ) return(dt);
		int nSS = readByte();
		if ( nSS < 0 ) return(dt);
		
		// Fields are packed as decimal digits for setDate() and setTime(). Example: hour 13,
		// minute 5, second 9 give 130509.
		int nDateYYYYMMDD = nYear*10000 + nMonth*100 + nDay;
		dt.setDate( nDateYYYYMMDD );
		int nHHMMSS = nHH*10000 + nMM*100 + nSS;
		dt.setTime( nHHMMSS );
		if ( !dt.isValid() )
			dt.reset();
		return(dt);
	} // end-readDate()
	
	/**
	 * Reads the whole file at _strFn with a separate stream, independent of _binaryInBOS, and sets
	 * the read count to the file size.
	 */
	private byte [] readAllData()
	{
		int ret = 0;
		try
		{
			long bufferSize = getFileSize( _strFn );
			if ( bufferSize < 0 ) return(null);
			
			byte [] dataBuffer = null;
			dataBuffer = new byte[ (int) bufferSize ];
			new File( _strFn );
			try ( FileInputStream from = new FileInputStream( _strFn ) )
			{
				from.read( dataBuffer );
			}
			_binaryInCnt = (int) bufferSize;
			return(dataBuffer);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return(null);
		}
	} // end-readAllData()
	
	private int readByte()
	{
		int ret = 0;
		try
		{
			ret = _binaryInBOS.read();
			_binaryInCnt++;
			return(ret);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return(-2);
		}
	} // end-readByte()
	
	/**
	 * readInt() - read 4 bytes, least significant byte first
	 * @return value, or -1..-4 if a byte could not be read
	 */
	public int readInt()
	{
		// All four bytes are read before any check, so a failure still advances the stream by four
		// reads. A stored value of -1..-4 reads back the same as a failure.
		int nBy1 = readByte();
		int nBy2 = readByte();
		int nBy3 = readByte();
		int nBy4 = readByte();
		if ( nBy1 < 0 ) return(-1);
		if ( nBy2 < 0 ) return(-2);
		if ( nBy3 < 0 ) return(-3);
		if ( nBy4 < 0 ) return(-4);
		
		// Least significant byte first, matching writeInt(). Example: bytes 0x78,0x56,0x34,0x12
		// give 0x12345678.
		int ret = nBy1 + (nBy2 << 8) + (nBy3 << 16) + (nBy4 << 24);
		return(ret);
	} // end-readInt()
	
	public double readFloat()
	{
		if ( _binaryInOS == null )
			return(1E9);
		
		float fVal2 = 18.5F;
		int nVal2 = Float.floatToRawIntBits( fVal2 );
		Float.intBitsToFloat( nVal2 );
		
		int nVal = readInt();
		float fVal = Float.intBitsToFloat( nVal );
		return(fVal);
	} // end-readFloat()
	
	/**
	 * readIntRev() - read 4 bytes, most significant byte first
	 * @return value, or -1..-4 if a byte could not be read
	 */
	private int readIntRev()
	{
		int nBy4 = readByte();
		int nBy3 = readByte();
		int nBy2 = readByte();
		int nBy1 = readByte();
		if ( nBy1 < 0 ) return(-1);
		if ( nBy2 < 0 ) return(-2);
		if ( nBy3 < 0 ) return(-3);
		if ( nBy4 < 0 ) return(-4);
		
		// Most significant byte first. The same bytes 0x78,0x56,0x34,0x12 give 0x78563412 here.
		int ret = nBy1 + (nBy2 << 8) + (nBy3 << 16) + (nBy4 << 24);
		return(ret);
	} // end-readIntRev()
	
	public int binaryCloseRead()
	{
		try
		{
			_binaryInBOS.close();
			_binaryInOS.close();
			return(0);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return(-1);
		}
	} // end-binaryCloseRead()
	
	public int getBinaryBytesRead()
	{
		return( _binaryInCnt );
	}
	
	@Override
	public String toString()
	{
		// The read state is reported first. The stream fields are never cleared on close, so a
		// closed stream still shows here.
		if ( _binaryInOS != null )
			return( "BinaryRead Cnt=" + _binaryInCnt + " File=" + _strFn );
		if ( _binaryOutOS != null )
			return( "BinaryWrite Cnt=" + _binaryOutCnt + " File=" + _strFn );
		return( "UtilFile" );
	} // end-toString()
	
	/**
	 * appendSeparator() - convert separators to '/' and make sure the path ends with one
	 * @param strHome
	 * @return converted path, "" for NULL
	 */
	public static String appendSeparator( String strHome )
	{
		if ( strHome == null )
			return("");
		if ( strHome.length() < 1 )
			return(strHome);
		
		strHome = convFileSeparator( strHome, '/' );
		// "a\b" becomes "a/b/". A path already ending in '/' is left as is.
		if ( strHome.charAt( strHome.length()-1 ) != '/' )
			strHome += "/";
		return(strHome);
	} // end-appendSeparator()
	
	public static String getCurrentPath()
	{
		// normalize() removes the trailing "." of the absolute path.
		return( Paths.get(".").toAbsolutePath().normalize().toString() );
	}
	
	public static void createEmptyFile( String strFnTxt )
	{
		makeDirectoryFromFile( strFnTxt );
		// Writes an empty line with CRLF, so the new file holds 2 bytes.
		writeStringToFile( "", strFnTxt, false );
	} // end-createEmptyFile()
	
	/** *****************************************************************************************
	 * appendFileToFile() - append all lines of one text file to another
	 * @param strFnCopy File whose lines are appended
	 * @param strFilename File to append to
	 * @return number of lines appended or negative error code
	 */
	public int appendFileToFile( String strFnCopy, String strFilename )
	{
		try
		{
			// A separate UtilFile reads the source so this instance's line cache is left
			// unchanged. An empty or unreadable source returns -1.
			UtilFile util = new UtilFile();
			int max = util.cacheTextFile( strFnCopy );
			if ( max < 1 )
			{
				_strResponse = "appendFileToFile: Empty File: " + strFnCopy;
				return(-1);
			}
			FileOutputStream fileOut = new FileOutputStream( strFilename, true );
			if ( fileOut == null )
				return(-1);
			
			for ( int idx=0; idx<max; idx++ )
			{
				String strWrite = util.getFileLine(idx) + "\r\n";
				fileOut.write( strWrite.getBytes() );
			}
			fileOut.close();
			return(max);
		}
		catch( Exception ex )
		{
			return(-2);
		}
	} // end-appendFileToFile()
	
	private static boolean isFilenameSame( String strFn1, String strFn2 )
	{
		if ( strFn1 == null ) return(false);
		if ( strFn2 == null ) return(false);
		
		File file1 = new File( strFn1 );
		String strPath1 = file1.getAbsolutePath();
		File file2 = new File( strFn2 );
		String strPath2 = file2.getAbsolutePath();
		// Paths are not normalized, so "a/./b" and "a/b" count as different.
		return( strPath2.equalsIgnoreCase( strPath1 ) );
	} // end-isFilenameSame()
	
	private void watchRelease()
	{
		_watchFile = null;
		_watchSize = -1;
		_strFn = null;
	} // end-watchRelease()
	
	/** *****************************************************************************************
	 * watchTextFile() - read lines added to a text file since the previous call
	 * @param strFn File to watch
	 * @param arrNew Out list receiving the new lines
	 * @return size of arrNew, 0 if unchanged, or negative error code
	 */
	public int watchTextFile( String strFn, List<String> arrNew )
	{
		// Compares absolute paths ignoring case, so switching files resets the watch while a
		// re-spelled identical name does not.
		if ( _strFn == null || !isFilenameSame( strFn, _strFn ) )
		{
			watchRelease();
			_strFn = strFn;
			// The first call for a file only records its current length and returns 0. Only lines
			// appended after that call are reported.
			_watchFile = new File( strFn );
			_watchSize = _watchFile.length();
		}
		// A truncated file also differs in length. Seeking past the new end reads nothing, and the
		// smaller size becomes the new baseline.
		if ( _watchSize == _watchFile.length() )
			return(0);
		
		long offset = _watchSize;
		_watchSize = _watchFile.length();
		try
		{
			RandomAccessFile rndReader = new RandomAccessFile( _strFn, "r" );
			rndReader.seek( offset );
			String strLine;
			// RandomAccessFile.readLine() maps each byte to one char, so multi-byte text is not
			// decoded.
			while ( (strLine = rndReader.readLine()) != null )
			{
				arrNew.add( strLine );
			}
			rndReader.close();
		}
		catch( IOException ex )
		{
			_strResponse = "cacheTextFile: Error: " + ex.getMessage();
			return(-3);
		}
		// arrNew is not cleared, so the result includes lines the caller already had in it.
		return( arrNew.size() );
	} // end-watchTextFile()
	
	/** *****************************************************************************************
	 * cacheTextRange() - read the lines between two file offsets
	 * @param strFn File to read
	 * @param offsetFrom Start offset
	 * @param offsetTo End offset, negative = end of file
	 * @param arrNew Out list receiving the lines
	 * @return size of arrNew or negative error code
	 */
	public int cacheTextRange( String strFn, long offsetFrom, long offsetTo, List<String> arrNew )
	{
		if ( strFn == null || strFn.length() < 1 )
		{
			_strResponse = "cacheText: Missing filename: " + strFn;
			return(-1);
		}
		if ( offsetTo < 0 )
			offsetTo = getFileSize( strFn );
		
		long bytesNeed = offsetTo - offsetFrom;
		try
		{
			RandomAccessFile rndReader = new RandomAccessFile( strFn, "r" );
			rndReader.seek( offsetFrom );
			long readCnt = 0;
			String strLine;
			while ( (strLine = rndReader.readLine()) != null )
			{
				readCnt += strLine.length();
				arrNew.add( strLine );
				if ( readCnt >= bytesNeed || rndReader.getFilePointer() > offsetTo )
					break;
			}
			rndReader.close();
		}
		catch( IOException ex )
		{
			_strResponse = "cacheText: Error: " + ex.getMessage();
			return(-2);
		}
		return( arrNew.size() );
	} // end-cacheTextRange()
	
	/** *****************************************************************************************
	 * writeChangedListToFile() - write arrNew only if it differs from arrCmp, then remember it in arrCmp
	 * @param arrNew Lines to write
	 * @param strFn File to write
	 * @param arrCmp Previously written lines
	 * @return 0 if unchanged, else result of writeListToFile()
	 */
	public int writeChangedListToFile( List<String> arrNew, String strFn, List<String> arrCmp )
	{
		int maxCmp = arrCmp.size();
		int maxNew = arrNew.size();
		boolean bChanged = false;
		if ( maxCmp == maxNew )
		{
			for ( int idx=0; idx<maxNew; idx++ )
			{
				String strNew = arrNew.get(idx);
				String strCmp = arrCmp.get(idx);
				if ( strNew.length() != strCmp.length() )
				{
					bChanged = true;
					break;
				}
				// Case-insensitive, so a change of case alone is not written. The length test
				// before it is only a quick early exit.
				if ( !strNew.equalsIgnoreCase(strCmp) )
				{
					bChanged = true;
					break;
				}
			}
		}
		else
			bChanged = true;
		
		if ( !bChanged )
			return(0);
		
		// arrCmp is refreshed before the write, so if the write fails, a later call with the same
		// lines sees no change.
		UtilString.copyStringList( arrNew, arrCmp );
		return( writeListToFile( arrNew, strFn ) );
	} // end-writeChangedListToFile()

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final int PD_TEXT_MAX = 127;
	public static final int PD_TEXT_OFF = PD_TEXT_MAX+1;
	
	private List<Integer> _convList2 = new ArrayList<>( Arrays.asList(new Integer[] {1,2,4,5}) );
	
	private List<Integer> _convList = new ArrayList<>(
		Arrays.asList(new Integer[] {
			175,228,178,128,244,225,202,193,161,156,252,141,148,210,145,168,
			144,219,224,164,165,194,169,213,158,166,196,197,195,149,253,174,
			238,222,162,229,215,217,159,154,198,173,254,139,212,226,160,221,
			143,232,251,135,218,203,239,200,170,236,233,150,184,235,231,131,
			146,186,157,243,220,216,240,249,133,199,187,191,153,250,142,171,
			208,190,129,189,138,179,206,205,214,180,181,242,136,192,237,132,
			163,137,246,134,183,151,223,245,211,176,130,230,234,248,209,177,
			247,182,172,204,188,167,140,241,227,185,207,155,152,201,147,
		})
	);	// 127 entries
	
	public static final int CONV_ROT = 0x6C;

	public static final int EXPAND_ABORT = 1818;	// observer return value that stops an expand
	private boolean _bAbortExpand;

	//////////////////////////////////////////////////////////////////////////////////
	/** *****************************************************************************************
	 * method initProtect() - make sure the byte conversion table is loaded;
	 * builds and prints a random table if it is not complete
	 * @return PD_TEXT_MAX if the table was already complete, else 0
	 */
	private int	initProtect()
	{
		// The table must hold exactly PD_TEXT_MAX entries. Any other size replaces it with a
		// random one, and data converted with the old table can no longer be converted back.
		if ( _convList.size() == PD_TEXT_MAX )
			return(PD_TEXT_MAX);
		
		_convList.clear();
		for ( int idx1=0; idx1<PD_TEXT_MAX; idx1++ )
		{
			boolean bFound = true;
			int nRnd = -1;
			int nTry = 0;
			
			while ( bFound )	// dont generate duplicates...
			{
				// Entries are PD_TEXT_OFF plus a random value. The loop retries until the value is
				// not already in the table, so the table has no duplicates and indexOf() can
				// reverse get().
				nRnd = PD_TEXT_OFF + UtilMisc.getNextRand( PD_TEXT_MAX );
				if (  _convList.indexOf( nRnd ) < 0 )
					break;
				nTry++;

				System.err.println( "Duplicate Try=" + nTry + " Rnd=" + nRnd );
			}
			
			_convList.add( nRnd );
		}
		
		System.err.println( "Arrays.asList(" + _convList + ")" );
		
		return(0);
	} // end-initProtect()

	/** *****************************************************************************************
	 * method convProtectedFile()
	 * @param strFn
	 * @param bToBinary
	 * @param strFnOut
	 * @return Response Value
	 */
	public int	convProtectedFile( String strFn, boolean bToBinary, String strFnOut )
	{
		initProtect();
		
		UtilFile binFile = new UtilFile();
		binFile.binaryOpenRead( strFn );
		byte [] byData = binFile.readAllData();
		
		int maxBy = byData.length;
		
		int nBy, idxBy;
		char charCheck;
		
		// CHECHK IF ALREADY TEXT
		boolean bIsText = true;
		int maxCheck = maxBy;
		if ( maxCheck > 100 ) maxCheck = 100;
		// Only the first 100 bytes decide the file's state. Any byte above '~' (126) marks it as
		// already converted.
		for ( idxBy=0; idxBy<maxCheck; idxBy++ )
		{
			nBy = byData[ idxBy ];
			if ( nBy < 0 ) nBy += 256;
			charCheck = (char) nBy;
			if ( charCheck > '~' )
			{
				bIsText = false;
				break;
			}
		} // end-for-idxBy
		
		boolean bConvert = true;
		// Conversion is skipped when the data is already in the requested form, so calling this
		// twice in the same direction changes nothing.
		if ( !bToBinary && bIsText )
			bConvert = false;	// Already text
		
		if ( bToBinary && !bIsText )
			bConvert = false;
		// END-CHECHK IF ALREADY TEXT
		
		int nByNew;
		int idxOff;
		int idxArr;
		if ( bConvert )
		{
			for ( idxBy=0; idxBy<maxBy; idxBy++ )
			{
				nBy = byData[ idxBy ];
				if ( nBy < 0 ) nBy += 256;	// convert -ive to + 0->255
				
				idxOff = idxBy % CONV_ROT;
				idxArr = nBy + idxOff;
				while ( idxArr > PD_TEXT_MAX )
				{
					idxArr -= PD_TEXT_MAX;
				}
				
				nByNew = 0;
				if ( bToBinary )
					nByNew = _convList.get( nBy );
				else
					nByNew = _convList.indexOf( nBy );

				byData[ idxBy ] = (byte) nByNew;
			}	// end-for-idxBy
		} // end-if-convert

		binFile.binaryCloseRead();
		int ret = 0;
		if ( strFnOut == null )
		{
			_fileList.clear();
			
			char cChar;
			String strNext = "";
			// With no output file, the result goes into _fileList as lines. '\r' is dropped, lines
			// split on '\n', and a final line without '\n' is not added.
			for ( idxBy=0; idxBy<maxBy; idxBy++ )
			{
				nBy = byData[ idxBy ];
				cChar = (char) nBy;
				if ( cChar == '\r' )
					continue;
				if ( cChar == '\n' )
				{
					_fileList.add( strNext );
					strNext = "";
					continue;
				}
				strNext += cChar;
			} // end-for-idxBy
			
			ret = _fileList.size();
			_strResponse = "Loaded " + ret + " Lines from: "  + strFn;
			return(ret);
		} // end-if-strFnOut
		
		ret = writeBytesToFile( byData, strFnOut, false );
		_strResponse = binFile.getResponse();
		return(ret);
	} // end-convProtectedFile()

	/** ***************************************************************************************************
	 * compareFiles()
	 * @param strFn1 First File Path to compare
	 * @param strFn2 Second File Path to compare
	 * @param log Display log to write all diffs
	 * @return 0 or positive number of differences
	 */
	public int	 compareFiles( String strFn1, String strFn2, UtilLog log )
	{
		long nSize1 = getFileSize( strFn1 );
		long nSize2 = getFileSize( strFn2 );
		// Two missing files both report -1 and pass this test, so they fall through to the
		// not-found check below.
		if ( nSize1 != nSize2 )
		{
			log.addLog( "Filesize different: " + strFn1 + " " + nSize1 + " " + strFn2 + " " + nSize2 );
			return(-1);
		}
		
		if ( nSize1 < 0 )
		{
			log.addLog( "File1 not found: " + strFn1 );
			return(-1);
		}
		
		if ( nSize2 < 0 )
		{
			log.addLog( "File2 not found: " + strFn2 );
			return(-1);
		}

		int ret;
		UtilFile file1 = new UtilFile();
		ret = file1.binaryOpenRead( strFn1 );
		if ( ret < 0 )
		{
			log.addLog( "Could not open: " + strFn1 + " Err=" + file1.getResponse() );
			return(-2);
		}
		
		UtilFile file2 = new UtilFile();
		ret = file2.binaryOpenRead( strFn2 );
		if ( ret < 0 )
		{
			log.addLog( "Could not open: " + strFn2 + " Err=" + file2.getResponse() );
			file1.binaryCloseRead();
			return(-3);
		}
		
		log.addLog( "Comparing " + strFn1 + " and " + strFn2 );
		long nLeft = nSize1;
		long cntRead;
		// Each call allocates two 100,000,000-byte buffers, about 200 MB in total.
		int bufSize = 100*1000*1000;	// 100 Million
		byte[] data1 = new byte[ bufSize ];
		byte[] data2 = new byte[ bufSize ];
		int read1, read2;
		ret = 0;
		int cntDiffChunk;
		int cntDiff = 0;
		int idx;
		cntRead = 0;
		// Zero-length files skip the loop and are logged as IDENTICAL.
		while ( nLeft > 0 )
		{
			read1 = file1.readBytes( bufSize, data1 );
			read2 = file2.readBytes( bufSize, data2 );
			
			// read() may return fewer bytes than asked. Different counts from the two files end
			// the comparison.
			if ( read1 != read2 )
			{
				log.addLog( "Different read at " + cntRead + " aborting" );
				ret = -4;
				break;
			}
			
			cntDiffChunk = 0;
			for ( idx=0; idx<read1; idx++ )
			{
				if ( data1[idx] != data2[idx] )
					cntDiffChunk++;
			}
			
			cntDiff += cntDiffChunk;
			if ( cntDiffChunk > 0 )
			{
				log.addLog( "Found " + cntDiffChunk + " new Diffs Total=" + cntDiff + " Byte " + cntRead );
			}

			nLeft -= read1;
			cntRead += read1;

			if ( nLeft <= 0 )
				break;
			// Progress in percent. Example: 50,000,000 of 200,000,000 bytes logs "25.00%".
			double fPer = 100.0*cntRead/nSize1;
			log.addLog( String.format("%6.2f%%",fPer) + " " + String.format( "% 12d", cntRead )
						+ "/" + String.format("% 12d", nSize1 ) );
		} // end-while

		if ( cntDiff > 0 )
		{
			log.addLog( "DIFF: " + strFn1 + " Found " + cntDiff + " Differences" );
		} else
		{
			log.addLog( "IDENTICAL: " + strFn1 );
		}
		
		log.addLog( "-----------------------------------------------" );
		file1.binaryCloseRead();
		file2.binaryCloseRead();
		return(cntDiff);
	} // end-compareFiles()
	
	private int readBytes( int bufSize, byte[] data )
	{
		try {
			// bufSize is not used. The read fills up to data.length.
			int ret = _binaryInBOS.read( data );
			return(ret);
		} catch ( IOException e) {
			e.printStackTrace();
			return(-1);
		}
	} // end-ReadBytes()
	
	public static void xmain( String[] args )
	{
		String strHome = "M:/Util/";
		UtilLog log = new UtilLog(strHome, "Video");
		
		if ( args.length < 1 )
		{
			log.addLog( "Filename is missing!" );
			log.addLog( "prog {Name.mp4} (Version 1.2a)" );
			log.addLog( "Config [CmpFile] Dir1=xxx Dir2=XXX" );
			System.exit( 1 );
		}
		UtilCfg cfg = new UtilCfg( strHome + "CmpFile.ini" );
		String strDir1 = cfg.GetIniTxt( "CmpFile", "Dir1", "D:/" );
		String strDir2 = cfg.GetIniTxt( "CmpFile", "Dir2", "N:/DR_C/Video/Movies/" );
		
		String strList = args[0];
		// An argument starting with '@' names a list file with one name per line. Each name is
		// added directly to Dir1 and Dir2, so those need a trailing separator.
		if ( strList.charAt(0) == UtilFile._charFileList )
		{
			UtilFile list = new UtilFile();
			int maxList = list.cacheTextFile( strList.substring(1) );	// remove @
			String strFnRaw;

			String strFn1, strFn2;
			for ( int idx=0; idx<maxList; idx++ )
			{
				strFnRaw = list.getFileLine(idx);
				if ( strFnRaw.startsWith("./") )
					strFnRaw = strFnRaw.substring(2);
				strFn1 = strDir1 + strFnRaw;
				strFn2 = strDir2 + strFnRaw;
				UtilFile util = new UtilFile();
				util.compareFiles( strFn1, strFn2, log );
			} // end-for-idx-FileList
			return;
		} // end-if-FileList

		String strFn1 = strDir1 + args[0];
		String strFn2 = strDir2 + args[0];
		UtilFile util = new UtilFile();
		util.compareFiles( strFn1, strFn2, log );
	}	// end-main()

	public static byte [] readBytesFromFile( String strFnIn )
	{
		try
		{
			Path path = Paths.get(strFnIn);
			return( Files.readAllBytes(path) );
		}
		catch( Exception ex )
		{
			return(null);
		}
	} // end-readBytesFromFile()
	
	
///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	/** *****************************************************************************************
	 * @param strDir - input folder name
	 * @return result value -> 0=OK else error code
	 */
	public static int	openFolder( String strDir )
	{
		// Only an existing, readable folder (isDirectory() == 0) is opened. openFile() below
		// requires a file (1).
		if ( isDirectory(strDir) != 0 )
			return(-1);

		try
		{
			Desktop desktop = java.awt.Desktop.getDesktop();
			File dirToOpen = new File(strDir);
			desktop.open(dirToOpen);
		}
        catch ( Exception ex )
		{
			System.out.println( "Folder Not Found: " + strDir );
			return(-2);
        }
		
		return(0);
	} // end-openFolder()
	
	public static int	openFile( String strFn )
	{
		if ( isDirectory(strFn) != 1 ) // made sure exits and is file
			return(-1);

		try
		{
			Desktop desktop = java.awt.Desktop.getDesktop();
			File fileToOpen = new File(strFn);
			desktop.open(fileToOpen);
		}
        catch ( Exception ex )
		{
			System.out.println( "Folder Not Found: " + strFn );
			return(-2);
        }
		
		return(0);
	} // end-openFile()

/** *****************************************************************************************
 * setCurrentFolder()
 * @param strDir Path to folder to set as the new "CurrentFolder"
 * @return Success/Failure
 */
	public static boolean setCurrentFolder( String strDir )
	{
		boolean result = false;
		final File directory = new File(strDir).getAbsoluteFile();

		if ( directory.exists() || directory.mkdirs() ) {
			// setProperty() returns the previous value, so the result is true whenever user.dir
			// was set before. The folder is created first when missing.
			result = ( System.setProperty("user.dir", directory.getAbsolutePath()) != null );
		}
		
		return result;
	} // end-setCurrentFolder()
	
} // end-class-UtilFile
// end-UtilFile
