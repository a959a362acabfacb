/*
 * Connects to a database through DBMgr and measures how fast rows can be inserted into a "buckets"
 * table. main targets a local PostgreSQL server, optionally takes the user and password from the
 * command line, calls runBenchmark and prints the resulting status. runBenchmark connects, does
 * SQL Server specific setup, looks up the buckets table and calls runPerformanceTest. That method
 * deletes the table's rows, then runs timed rounds of testAddBlocks and prints the insert rate for
 * each round and in total. _strResponse carries the latest status text between these methods.
 */
package pelvino;

public class DBBenchmark {
	
	private DBMgr _dbMgr    = new DBMgr();
	
	private DBTable _dbBuckets;
	private DBTable _dbTapes;
	private DBTable _dbObj;
	
	private String _strResponse;
	static public void main(String[] args) {
		DBBenchmark benchmark = new DBBenchmark();
		
		String strURLConnect  = "jdbc:postgresql://localhost/";

		// Optional arguments: user and password of this machine's database
		String strUsr = (args.length > 0) ? args[0] : "postgres";
		String strPwd = (args.length > 1) ? args[1] : "<password>";
		benchmark.runBenchmark(strURLConnect, "test", strUsr, strPwd, "org.postgresql.Driver");
				
		System.out.println("Test: "+ benchmark.getResponse());

		System.out.println("Test: "+ benchmark.getResponse());
	}
	/**
	 * Returns -1 when the connection fails, with DBMgr's message kept as the response, -2 when the
	 * buckets table is not found, and 0 otherwise; the result of the performance test is not
	 * passed on.
	 */
	public int runBenchmark(String strURLConnect, String strDnName, String strUsr, String strPwd, String strDriver) {
		
		int retConnect = _dbMgr.connectToDatabase(strURLConnect,strDnName,strUsr,strPwd,strDriver);
		if(retConnect<0) {
			_strResponse = _dbMgr.getResponse();
			return -1;
		}
		System.out.println("Connected: "+_dbMgr.getResponse());
		
		// Only for the SQL Server driver is the database and table created and the table layout
		// cached; other drivers need the buckets table to exist already for findTable to succeed.
		if(strDriver.equalsIgnoreCase("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
			String strSQL2 = "CREATE DATABASE test2";
			int retSQL2 = _dbMgr.executeSQL(strSQL2);
			strSQL2 = "CREATE TABLE buckets ( \tbucket_id VARCHAR(32) PRIMARY KEY );";
			retSQL2 = _dbMgr.executeSQL(strSQL2);
			
			String strSQL = "SELECT * FROM buckets;";
	  		_dbMgr.executeSQL(strSQL);
			int retTab = _dbMgr.cacheTableInfo("buckets");
			retTab = _dbMgr.cacheTableInfo("tapes");
			retTab = _dbMgr.cacheTableInfo("objects");
		}

		_dbBuckets   = _dbMgr.findTable("buckets");
		if(_dbBuckets==null) { _strResponse = "Missing table: buckets";    return -2; }
		
  		this.runPerformanceTest();
  		
		return 0;
	}
	private long testAddBlocks(int numNewBlocks, long bucketStart) {
		long objects_per_tape = 1000;
		long tapes_per_bucket = 10;
		// A start of zero or less continues after the current row count: with 500 rows and 10000
		// new blocks, the IDs run from 501 to 10500.
		if(bucketStart<=0) bucketStart = _dbBuckets.getNumRows()+1;
		long maxBlocks = 0;
		if(bucketStart>=0) maxBlocks  = bucketStart + numNewBlocks -1;

		long cntAddBuckets=0;
		for(long idxBlock=bucketStart; idxBlock<=maxBlocks; idxBlock++) {
			// The ID is "B" followed by a 31-digit zero-padded number, 32 characters in all, the
			// width of the bucket_id column.
			String strBucketID = String.format("B%031d",idxBlock);
			_dbBuckets.setColumnValueString(0,strBucketID);
			// Only column 0 is set before each insert, and only inserts returning a non-negative
			// result are counted.
			int retInsert = _dbMgr.insertData(_dbBuckets);
			if(retInsert >= 0) cntAddBuckets++;
		}
		_strResponse = "Added "+cntAddBuckets+" Buckets";
		return cntAddBuckets;

	}
	public String getResponse() {
		return this._strResponse;
	}
	private int runPerformanceTest() {
		long block_size = 10000;
		long max_size   = 1000000000;
		long objects_per_tape = 1000;
		long tapes_per_bucket = 10;
		
		// The option values must divide evenly: 1000 × 10 = 10000, and 10000 mod 10000 = 0, so the
		// check passes.
		if((objects_per_tape * tapes_per_bucket) % block_size != 0L) {
			_strResponse = "block size is too small for objects/tapes options";
			return -1;
		}

		boolean deleteAll = true;
		if(deleteAll) {
			long retDelete = _dbBuckets.deleteData(null);
			System.out.println("Deleted "+retDelete+" buckets Records");
		}
		
		
		int newBlocks = 10000;
		int newRuns   = 100;

		UtilDateTime dtAll = new UtilDateTime();
		dtAll.setNowMilliSec();
		
		for(int idxAdd=0; idxAdd<newRuns; idxAdd++) {
			UtilDateTime dt = new UtilDateTime();
			dt.setNowMilliSec();
			
			testAddBlocks(newBlocks, 0);
			
			// Elapsed milliseconds are divided by 1000 to give seconds, so 10000 blocks in 2.5 s
			// report 4000.00 rows per second.
			double diffSecs = dt.getDiffmSecs(null)/1000F;
			double valSpeed = newBlocks/diffSecs;
			String strMsg = UtilDateTime.getCurrentDateTimeString()+
					"|"+String.format("%6d",idxAdd)+
					"|"+String.format("%10.2f",valSpeed)+
			"|"+String.format("%10.3f",diffSecs)+
			"|"+this._strResponse+"|";
			System.out.println(strMsg);
		}
		
		double diffSecs = dtAll.getDiffmSecs(null)/1000F;
		// The totals cover every round: 10000 × 100 = 1000000 rows over the whole run.
		newBlocks = newBlocks * newRuns;
		
		double valSpeed = newBlocks/diffSecs;
		String strMsg = UtilDateTime.getCurrentDateTimeString()+
				"|"+String.format("%6d",newBlocks)+
				"|"+String.format("%10.2f",valSpeed)+
				"|"+String.format("%10.3f",diffSecs)+
		"|"+this._strResponse+"|";
		System.out.println(strMsg);
		
		return 0;
	}
}
