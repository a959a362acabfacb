/*
 * Exercises DBMgr against a PostgreSQL server and a MySQL server. connect builds the JDBC URL and
 * driver for either kind from system properties and asserts a good connection, and each
 * parameterized test runs once per kind. The insert, update and file-stream tests share the
 * filestream table in database test. They delete its rows first and read values back through
 * readColumn, which loads a row into the same DBTable object. The benchmark, Access and FlexValue
 * tests need only PostgreSQL or no server at all.
 */
package pelvino;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

/**
 * DBMgr, DBTable, DBFileStream and DBBenchmark against PostgreSQL and MariaDB, both started by
 * .ci/db-setup.sh (database test, user dbtest/dbtest). Servers that can't be reached fail the tests.
 * System properties: pg.host, pg.port (5432), mysql.host, mysql.port (3306), db.user, db.password.
 */
class DBMgrTest {
	/**
	 * A fresh folder per test, for the written files and the file-stream root.
	 */
	@TempDir Path _dir;

	/**
	 * The URL ends at the server with a trailing slash; connectToDatabase is given the database
	 * name separately.
	 */
	static String url(String kind) {
		if (kind.equals("pg"))
			return "jdbc:postgresql://" + System.getProperty("pg.host", "127.0.0.1") + ":" + System.getProperty("pg.port", "5432") + "/";
		return "jdbc:mysql://" + System.getProperty("mysql.host", "127.0.0.1") + ":" + System.getProperty("mysql.port", "3306") + "/";
	}

	static String driver(String kind) {
		return kind.equals("pg") ? DBMgr.DB_DRV_POSTGRESQL : DBMgr.DB_DRV_MYSQL;
	}

	static DBMgr connect(String kind) {
		DBMgr db = new DBMgr();
		int ret = db.connectToDatabase(url(kind), "test", System.getProperty("db.user", "dbtest"),
			System.getProperty("db.password", "dbtest"), driver(kind));
		// Any return of 2 or more counts as connected. The failure message carries the kind, the
		// code and DBMgr's response.
		assertTrue(ret >= 2, "connect " + kind + " ret=" + ret + " " + db.getResponse());
		return db;
	}

	@ParameterizedTest
	@ValueSource(strings = {"pg", "mysql"})
	void connectListsTablesAndColumns(String kind) {
		DBMgr db = connect(kind);
		db.showSchema();
		// buckets has one column, and it is the key.
		DBTable tabBuckets = db.findTable("buckets");
		assertEquals(1, tabBuckets.getNumColumns());
		assertTrue(tabBuckets.getColumn(0).isKey());
		DBTable tab = db.findTable("filestream");
		List<String> arrNames = new ArrayList<String>();
		// Columns come back in table order.
		for (int idx = 0; idx < tab.getNumColumns(); idx++)
			arrNames.add(tab.getColumn(idx).getColumnName());
		// file_blob (bytea[] on Postgres, an ARRAY column) must not be dropped
		assertEquals(List.of("file_uuid", "file_path", "file_size", "file_date", "file_added", "file_blob", "file_cache", "file_seqnbr"), arrNames);
		// Typed as a BLOB even though the column is an array on PostgreSQL.
		assertEquals(DBColumnType.TypeBLOB, tab.findColumn("file_blob").getColumnType());
	}

	/**
	 * Sets only these three columns; the DBTable keeps its other column values from whatever it
	 * last held.
	 */
	static void setRow(DBTable tab, String strUUID, String strPath, long size) {
		tab.setColumnValueString("file_uuid", strUUID);
		tab.setColumnValueString("file_path", strPath);
		tab.setColumnValueLong("file_size", size);
	}

	static String readColumn(DBMgr db, DBTable tab, String strUUID, String strCol) throws Exception {
		// The condition is built by string concatenation, which works for the plain UUIDs used
		// here.
		ResultSet rs = db.queryData(tab, "file_uuid = '" + strUUID + "'");
		assertTrue(rs.next(), strUUID);
		// Copies the first row into tab's column values, so after this call tab holds that row and
		// not what setRow set.
		assertTrue(tab.setColumnsFromSet(rs) > 0);
		// Released before the column is read.
		db.releaseCachedResults();
		return tab.getColumnString(strCol);
	}

	@ParameterizedTest
	@ValueSource(strings = {"pg", "mysql"})
	void insertUpdateDeleteCountVariations(String kind) throws Exception {
		DBMgr db = connect(kind);
		DBTable tab = db.findTable("filestream");
		// A null condition deletes every row, leaving the table empty for the counts below.
		assertTrue(db.deleteData(tab, null) >= 0);
		// Holds backslashes and a single quote, and both must reach the database unchanged.
		String strWinPath = "C:\\Tmp\\O'x.jpg";
		setRow(tab, "T1", strWinPath, 10);
		assertEquals(0, db.insertData(tab));
		setRow(tab, "T2", "D", 20);
		assertEquals(0, db.insertData(tab));
		setRow(tab, "T3", "D", 30);
		assertEquals(0, db.insertData(tab));
		// Three rows after three inserts into the emptied table.
		assertEquals(3, tab.getNumRows());
		// backslashes and quotes are stored as given (MySQL needs the backslash escaped)
		assertEquals(strWinPath, readColumn(db, tab, "T1", "file_path"));

		setRow(tab, "T1", strWinPath, 11);
		// Inserting an existing key fails with the duplicate-key code.
		assertEquals(DBMgr.DB_ERR_INSERT_DUPL_KEY, db.insertData(tab));
		// Cleared before the next setRow, so no value from the failed insert or the earlier read
		// goes along.
		tab.resetColumnValues();
		setRow(tab, "T1", strWinPath, 99);
		// The key exists, so the row is updated rather than inserted.
		assertEquals(DBMgr.DB_RET_UPD, db.insertDataOrUpdate(tab));
		assertEquals("99", readColumn(db, tab, "T1", "file_size"));

		setRow(tab, "T2", "E", 21);
		// updateData finds T2 by its key and changes its path from D to E.
		assertTrue(db.updateData(tab) >= 0);
		assertEquals("E", readColumn(db, tab, "T2", "file_path"));

		List<String> arrVar = new ArrayList<String>();
		// One entry per distinct path, with its count in brackets: T1's path, D from T3 and E from
		// T2.
		assertEquals(3, tab.getVariations("file_path", true, null, arrVar));
		assertEquals(List.of(strWinPath + " (1)", "D (1)", "E (1)"), arrVar);

		// delete returns the count of rows deleted
		assertEquals(1, db.deleteData(tab, "file_uuid = 'T2'"));
		// A condition that matches nothing deletes 0 rows.
		assertEquals(0, db.deleteData(tab, "file_uuid = 'none'"));
		// Only T1 and T3 remain.
		assertEquals(2, db.deleteData(tab, null));
		assertEquals(0, tab.getNumRows());
	}

	Path writeFile(String strName, int size) throws Exception {
		byte[] raw = new byte[size];
		// Seeding with the size makes the content repeatable and different for each size.
		new Random(size).nextBytes(raw);
		return Files.write(_dir.resolve(strName), raw);
	}

	@ParameterizedTest
	@ValueSource(strings = {"pg", "mysql"})
	void fileStreamAddAndRestoreSmallAndLarge(String kind) throws Exception {
		// Set before connecting, with a trailing separator, so the file-stream root lies under the
		// test folder.
		System.setProperty("filestream.root", _dir.resolve("fs").toString() + File.separator);
		DBMgr db = connect(kind);
		Path pathSmall = writeFile("small.bin", 2000);
		Path pathLarge = writeFile("large.bin", 80 * 1024);
		DBFileStream fs = new DBFileStream();
		// add returns the byte count on success and records the new row's UUID.
		assertEquals(2000, fs.add(db, pathSmall.toString()), fs.getResponse());
		String strSmall = fs.getUUID();
		assertEquals(80 * 1024, fs.add(db, pathLarge.toString()), fs.getResponse());
		String strLarge = fs.getUUID();
		// The large file's row names a cache file that exists on disk.
		assertTrue(Files.exists(Path.of(readColumn(db, db.findTable("filestream"), strLarge, "file_cache"))));

		// large first: the small lookup after it must not keep the large file's cache path
		Path pathOut = _dir.resolve("large.out");
		// restoreFile writes the file and returns its size.
		assertEquals(80 * 1024, fs.restoreFile(db, strLarge, pathOut.toString()), fs.getResponse());
		assertArrayEquals(Files.readAllBytes(pathLarge), Files.readAllBytes(pathOut));
		// a file added after that lookup keeps no value of the looked-up row
		assertEquals(100, fs.add(db, writeFile("tiny.bin", 100).toString()), fs.getResponse());
		// Its file_cache is empty.
		assertEquals("", readColumn(db, db.findTable("filestream"), fs.getUUID(), "file_cache"));
		if (!kind.equals("pg"))
			return; // the BLOB text (getSQLBytes/getBytesFromSQL) is Postgres' bytea[] form only
		pathOut = _dir.resolve("small.out");
		assertEquals(2000, fs.restoreFile(db, strSmall, pathOut.toString()), fs.getResponse());
		assertArrayEquals(Files.readAllBytes(pathSmall), Files.readAllBytes(pathOut));
		// restoreBytes returns the same content without writing a file.
		assertArrayEquals(Files.readAllBytes(pathSmall), fs.restoreBytes(db, strSmall));
	}

	@ParameterizedTest
	@ValueSource(strings = {"pg", "mysql"})
	void setColumnsFromSetMapsByNameAndEmptiesNulls(String kind) throws Exception {
		DBMgr db = connect(kind);
		// Dropped first, so a table left over from an earlier run does not block the CREATE.
		assertTrue(db.executeSQL("DROP TABLE IF EXISTS gap4") >= 0, db.getResponse());
		// the boolean column has no DBColumnType and is left out of the table's columns
		assertTrue(db.executeSQL("CREATE TABLE gap4 (k varchar(8) PRIMARY KEY, b boolean, v bigint)") >= 0, db.getResponse());
		assertTrue(db.executeSQL("INSERT INTO gap4 VALUES ('r1', true, 7), ('r2', false, NULL)") >= 0, db.getResponse());
		// Reloads the schema so that findTable knows the new table.
		db.cacheDatabaseSchema();
		DBTable tab = db.findTable("gap4");
		// Only k and v.
		assertEquals(2, tab.getNumColumns());
		ResultSet rs = db.queryData(tab, "k = 'r1'");
		assertTrue(rs.next());
		// Values are matched to columns by name, so the skipped boolean column does not shift v.
		tab.setColumnsFromSet(rs);
		assertEquals(7, tab.getColumnInteger("v"));
		rs = db.queryData(tab, "k = 'r2'");
		assertTrue(rs.next());
		tab.setColumnsFromSet(rs);
		assertEquals("r2", tab.getColumnString("k"));
		// The NULL in v leaves the column with no value, rather than still holding 7.
		assertFalse(tab.findColumn("v").isValueFilled());
		db.executeSQL("DROP TABLE gap4");
	}

	@Test
	void benchmarkFailsWithoutServerOrBuckets() {
		DBBenchmark bm = new DBBenchmark();
		// Nothing listens on port 1, so the result is -1.
		assertEquals(-1, bm.runBenchmark("jdbc:postgresql://127.0.0.1:1/", "test", "dbtest", "dbtest", DBMgr.DB_DRV_POSTGRESQL));
		// database "postgres" has no buckets table
		bm = new DBBenchmark();
		// -2 when the database has no buckets table.
		assertEquals(-2, bm.runBenchmark(url("pg"), "postgres", System.getProperty("db.user", "dbtest"),
			System.getProperty("db.password", "dbtest"), DBMgr.DB_DRV_POSTGRESQL), bm.getResponse());
	}

	@Test
	void accessFileEndsWithReturnCode() throws Exception {
		File file = _dir.resolve("loc.accdb").toFile();
		// Jackcess creates a small Access file with one Location table and one row.
		try (Database dbAcc = DatabaseBuilder.create(Database.FileFormat.V2010, file)) {
			Table table = new TableBuilder("Location").addColumn(new ColumnBuilder("LocID", DataType.LONG))
				.addColumn(new ColumnBuilder("LocDesc", DataType.TEXT)).toTable(dbAcc);
			table.addRow(1, "Home");
		}
		DBMgr db = new DBMgr();
		// The connection attempt ends with DBMgr's schema error code.
		assertEquals(DBMgr.DB_ERR_SCHEMA, db.connectToDatabase(file.getPath(), "", "", "", DBMgr.DB_DRV_MSACCESS));
	}

	@Test
	void flexValueDateHasText() {
		FlexValue val = new FlexValue();
		// Parsed with the same format FlexValue uses, so the text comes back unchanged.
		val.setDate(UtilDateTime.getDateFromText("2024-01-02 03:04:05", FlexValue.FLEX_VAL_DATE_FORMAT));
		assertEquals("2024-01-02 03:04:05", val.getValueText());
		// The SQL text puts the date in single quotes.
		assertEquals("'2024-01-02 03:04:05'", val.getValueSQLText());
	}

	@Test
	void flexValueDoubleKeepsItsDigitsInSql() {
		FlexValue val = new FlexValue();
		val.setDouble(1234.5678);
		// The SQL text keeps all four decimals, with no rounding and no exponent.
		assertEquals("1234.5678", val.getValueSQLText());
	}
}
