-- Tables used by DBBenchmark and DBFileStream (MySQL / MariaDB)
CREATE TABLE IF NOT EXISTS buckets (bucket_id varchar(32) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS filestream (file_uuid varchar(36) PRIMARY KEY, file_path varchar(1024), file_size bigint,
	file_date datetime, file_added datetime, file_blob blob, file_cache varchar(1024), file_seqnbr bigint);
