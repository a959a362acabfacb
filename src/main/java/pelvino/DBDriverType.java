package pelvino;

/**
 * Lists the database driver kinds with numeric codes; getDbType returns the code, 99 for Unknown.
 */
public enum DBDriverType {
	Postgres	(1, "Postgres"),
	MySQL     	(2, "MySQL"),
	SqlExpress  (3, "SqlExpress"),
	MSAccess    (4, "MSAccess"),
	Unknown     (99, "Unknown");

	private final int _numDBType;
	private final String _strDBType;
	private DBDriverType(int numDbType, String strDbType) {
		this._numDBType = numDbType;
		this._strDBType = strDbType;
	}
	public int getDbType() {
		return this._numDBType;
	}
}
