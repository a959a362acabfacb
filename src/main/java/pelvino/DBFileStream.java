package pelvino;

import java.io.File;
import java.sql.ResultSet;
import java.util.Date;

//──────────────────────────────────────────────────────────────────────────────
//---(Description)-----------------------------------------------------------------------------------------------------
// DBFileStream implements a file storage system using DBTables (which may actually go to a filestream file)
//---(Description)-----------------------------------------------------------------------------------------------------
//──────────────────────────────────────────────────────────────────────────────

public class DBFileStream {
    public static final String FILESTREAM_TABLE       = "filestream";
    public static final String FILESTREAM_ROOT        = "/filestream/";            // root folder of the cache files (system property filestream.root overrides)
    public static final String FILESTREAM_EXT         = "bin";                    // generic extension we will give everything
    
    public static final String FILESTREAM_COLUMN_UUID     = "file_uuid";           // DB Column to filestream UUID
    public static final String FILESTREAM_COLUMN_PATH     = "file_path";           // DB Column to original filestream path
    public static final String FILESTREAM_COLUMN_SIZE     = "file_size";           // DB Column to data size, if known..
    public static final String FILESTREAM_COLUMN_DATEFILE = "file_date";           // DB Column to original file date
    public static final String FILESTREAM_COLUMN_DATEADD  = "file_added";          // DB Column to added date
    public static final String FILESTREAM_COLUMN_BLOB     = "file_blob";           // DB Column to data
    public static final String FILESTREAM_COLUMN_CACHE    = "file_cache";          // DB Column to cache filepath
    public static final String FILESTREAM_COLUMN_SEQNBR   = "file_seqnbr";         // DB Column to sequence number - for file rotation 

    public static final long   FILESTREAM_MAXSIZE_BLOB  = 1024 * 50;
    private String             _strResponse             = "";
    private String             _strUUID                 = "";                       // UUID returned by FileStream
    private String             _strPathFile             = "";                       // originating file path
    private String             _strPathCache            = "";                       // cached FileStream path
    private Date               _dateFile                = null;                     // file date
    private Date               _dateAdd                 = null;                     // add date
    private long               _sizeBytes               = -1;                       // data size in bytes
    private long               _seqNbr                  = -1;                       // sequence number (for file folder rotation)
    private byte[]             _bytesBLOB               = null;                     // BLOB data
    
    private DBTable            _tabFS                   = null;                     // DB table storing file metadata

    /**
     * Returns the file size in bytes on success, so a 0-byte file returns 0. Failures return a
     * negative code and the reason is left in getResponse().
     */
    public long add(DBMgr dbMgr, String strFilePath) {
        //---- 1) Make sure the file exists and 2) get file attributes
        _strPathFile = UtilFile.convFileSeparator(strFilePath, File.separatorChar);
        _sizeBytes = UtilFile.getFileSize(_strPathFile);       
        // A negative size is taken to mean the file is missing. Nothing is written to the table in
        // that case.
        if (_sizeBytes < 0) {
           _strResponse = "FileStream: File not found: " + _strPathFile;
           return -1;
        }
     
        //---- 3) Find the table that stores filestream info
        _tabFS = dbMgr.findTable(FILESTREAM_TABLE);
        if (_tabFS == null) {
            _strResponse = "Missing Table: " + FILESTREAM_TABLE;                     
            return -2;                                                
        }
        _tabFS.resetColumnValues();                                               // no values of an earlier lookup
        
        //---- 4) Check to see if file has already been added (no check is performed yet)
        boolean bFileExists = false; 
        
        if (bFileExists) {
           _strResponse = "FileStream: File already stored: " + strFilePath;                     
           return -3;      
        }
        
        _strUUID = UtilMisc.getUUID(); 
        _tabFS.setColumnValueString(FILESTREAM_COLUMN_UUID, _strUUID); 
        _tabFS.setColumnValueString(FILESTREAM_COLUMN_PATH, _strPathFile);
        
        _tabFS.setColumnValueLong(FILESTREAM_COLUMN_SIZE, _sizeBytes);
        
        _dateFile = UtilDateTime.getFileModifiedTime(_strPathFile);
        _tabFS.setColumnValueDate(FILESTREAM_COLUMN_DATEFILE, _dateFile);
              
        _dateAdd = new Date();
        _tabFS.setColumnValueDate(FILESTREAM_COLUMN_DATEADD,  _dateAdd);
        
        //---- 5) Get SeqNbr from table: row count + 1 
        _seqNbr = _tabFS.getNumRows() + 1;
        _tabFS.setColumnValueLong(FILESTREAM_COLUMN_SEQNBR, _seqNbr);
                        
        //---- 6) Handle Data Storage in DB Table or Disk Cache folder
        //------ IF small: Store data in DB Table
        if (_sizeBytes <= FILESTREAM_MAXSIZE_BLOB) {                               //----- Small file: save as BLOB        
             byte[] rawData = UtilFile.readFileData(strFilePath); 
             _tabFS.setColumnValueBLOB(FILESTREAM_COLUMN_BLOB, rawData);
        }
        else {                                                                     //----- Large file: save as filestream cache file 
            // Rows are grouped 1000 per folder. For example, seq 1234 gives folder 2 and file 234,
            // so the path is /filestream/0002/000234_<uuid>.bin. Seq 1000 gives folder 2 and file
            // 0. Folder 1 holds seq 1 to 999, since seq starts at 1.
            long seqValFolder = (_seqNbr / 1000) + 1;                              // break storage into group folders of 1000
            long seqValFile   = (_seqNbr % 1000);
            String strFolderSeq = String.format("%04d",seqValFolder) + File.separatorChar;
            strFolderSeq = strFolderSeq + String.format("%06d",seqValFile) + "_";
            // The UUID keeps the name unique even if two rows share a seq number, because the
            // folder and seq prefix only group files.
            _strPathCache = System.getProperty("filestream.root", FILESTREAM_ROOT) + strFolderSeq + _strUUID + "." + FILESTREAM_EXT;
            // The root and format use '/', and the folder break uses File.separatorChar, so the
            // whole path is normalised once here.
            _strPathCache = UtilFile.convFileSeparator(_strPathCache, File.separatorChar);
            _tabFS.setColumnValueString(FILESTREAM_COLUMN_CACHE, _strPathCache);            
                        
            UtilFile util = new UtilFile();                                        // perform actual file copy
            // The copy is done before the insert, so a failed copy adds no row.
            if (util.fileCopy(_strPathFile, _strPathCache, true)  < 0) {
                _strResponse = "FileStream: Copy failed: " + _strPathFile + " -> " + _strPathCache + " Err=" + util.getResponse();
                return -4;                                                         
            }  
       }
     
       //---- 7) Store the metadata in the table
       int retInsert = dbMgr.insertData(_tabFS);
       
       if (retInsert < 0) {
           _strResponse = dbMgr.getResponse();
           return -4;
       } 

       _strResponse = "FileStream: Added UUID=" + _strUUID + " File=" + strFilePath + " Bytes=" + _sizeBytes + " Seq=" + _seqNbr;
       return _sizeBytes;
    }
  public String getResponse() {
     return _strResponse;
  }
  public long getSize() {
     return _sizeBytes;
  }
  /**
   * A non-empty cache path takes precedence over BLOB data. Returns the restored file size or a
   * negative code.
   */
  public long restoreFile(DBMgr dbMgr, String strUUID, String strNewPath) {
     //---- 1) Look up the stored file info
     long retInfo = getFileStreamInfo(dbMgr, strUUID);
     if (retInfo < 0) {
         return retInfo;
     }
     UtilFile util = new UtilFile();  

     if (_strPathCache != null && _strPathCache.length() >= 1) {
        if (util.fileCopy(_strPathCache, strNewPath, true)   < 0) {
           _strResponse = "FileStream: Restore failed: " + _strPathCache + " -> " + strNewPath + " Err=" + util.getResponse();
           return -6;                                                         
        }         
        // The size is reread from the new file rather than taken from the stored file_size.
        long fileSize = UtilFile.getFileSize(strNewPath);
        _strResponse = "FileStream: Restored " + fileSize + " Bytes to: " + strNewPath + " UUID=" + strUUID; 
        return fileSize;
     }
     if (_bytesBLOB  == null) {
        _strResponse = "FileStream: Missing BLOB data - Bytes to: " + strNewPath + " UUID=" + strUUID; 
        return -9;
     }
     long fileSize = UtilFile.writeBytesToFile(_bytesBLOB, strNewPath, false) ;   
     _strResponse = "FileStream: Restored BLOB " + fileSize + " Bytes to: " + strNewPath + " UUID=" + strUUID; 
     return fileSize;       
  }
  public String getUUID() {
     return _strUUID;
  }
  /**
   * Returns null if the lookup fails, with the reason in getResponse(). A row without a cache path
   * returns its BLOB as is, which may be null.
   */
  public byte[] restoreBytes(DBMgr dbMgr, String strUUID) {
     //---- 1) Look up the stored file info
     long retInfo = getFileStreamInfo(dbMgr, strUUID);
     if (retInfo < 0) {
         return null;
     }
     if (_strPathCache == null || _strPathCache.length() < 1) {
         return _bytesBLOB;                                                        // small files are stored as BLOB
     }
     byte[] rawBytes = UtilFile.readFileData(_strPathCache);
     _strResponse = "FileStream: Restored " + rawBytes.length + " Bytes, UUID=" + strUUID;
     return rawBytes;
  }
  /**
   * Loads the first row matching the UUID into this object's fields. Returns the stored size, or a
   * negative code on failure.
   */
  public long getFileStreamInfo(DBMgr dbMgr, String strUUID) {
     // Fields are cleared first so that a cache path or BLOB left from an earlier lookup cannot
     // steer restoreFile or restoreBytes.
     resetInfo();
     _tabFS = dbMgr.findTable(FILESTREAM_TABLE);
     if (_tabFS == null) {
         _strResponse = "Missing Table: " + FILESTREAM_TABLE;                     
         return -1;                                                
     }
     DBColumn colUUID = _tabFS.findColumn(FILESTREAM_COLUMN_UUID);
     if (colUUID == null) {
         _strResponse = "Missing Column: " + FILESTREAM_COLUMN_UUID;                     
         return -2;                                                
     }
     // The filter is built from the column's own value, so the UUID has to be set on the column
     // before getFilter is called.
     colUUID.setValueFromString(strUUID);
     String strFilter = colUUID.getFilter("=");
     
     ResultSet rs = dbMgr.queryData(_tabFS, strFilter);
     if (rs == null) {
         _strResponse = "Could not find UUID: " + strUUID + " Filter=" + strFilter;
         return -3;
     }
    
    try {
         // Only the first matching row is read.
         if (rs.next() == false) {
             _strResponse = "Could not find UUID2: " + strUUID + " Filter=" + strFilter;
             return -4;
         }
         
         int retLoaded = _tabFS.setColumnsFromSet(rs);
         if (retLoaded < 0) {
             _strResponse = "DataLoad error UUID=" + strUUID;
             return -5;
         }
         
         _strUUID = _tabFS.getColumnString(FILESTREAM_COLUMN_UUID);
         _strPathFile = _tabFS.getColumnString(FILESTREAM_COLUMN_PATH);
         _strPathCache = _tabFS.getColumnString(FILESTREAM_COLUMN_CACHE);
         
         FlexValue val = _tabFS.getColumnValue(FILESTREAM_COLUMN_SIZE);
         // A null column leaves the reset default in place, so the size and seq stay -1 and the
         // dates and BLOB stay null.
         if (val != null) {
             _sizeBytes = val.getLong();
         }
         
         val = _tabFS.getColumnValue(FILESTREAM_COLUMN_DATEFILE);
         if (val != null) {
            _dateFile = val.getDate();
         }

         val = _tabFS.getColumnValue(FILESTREAM_COLUMN_DATEADD);
         if (val != null) {
            _dateAdd = val.getDate();
         }
         
         val = _tabFS.getColumnValue(FILESTREAM_COLUMN_SEQNBR);
         if (val != null) {
            _seqNbr = val.getLong();
         }

         val = _tabFS.getColumnValue(FILESTREAM_COLUMN_BLOB);
         if (val != null) {
            _bytesBLOB  = val.getBLOB();
         }
          // On success the response holds the toString summary of the loaded row.
          _strResponse =  this.toString();
          return _sizeBytes;
         
    }
    catch(Exception ex) {
        _strResponse = "Exception: " + ex.getMessage();
        return -6;
    }
    finally {
        try { rs.close(); } catch (Exception exClose) { }
    }        
  }
  @Override
  public String toString() {
      return  "UUID=" + _strUUID +
              " Size=" + _sizeBytes +
              " Seq=" + _seqNbr +
              " Date=" + _dateFile +
              " Added=" + _dateAdd;
  }
  /**
   * Restores the "nothing loaded" state: empty strings, null dates and BLOB, and -1 for size and
   * seq.
   */
  public void resetInfo() {
      _strUUID = "";
      _strPathFile = "";
      _strPathCache = "";
      
      _dateFile = null;
      _dateAdd = null;
      _sizeBytes = -1;
      _seqNbr = -1;
      _bytesBLOB = null;
  }
}
