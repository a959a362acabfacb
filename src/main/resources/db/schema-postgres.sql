-- Tables used by DBBenchmark and DBFileStream (PostgreSQL)
CREATE TABLE IF NOT EXISTS buckets (bucket_id varchar(32) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS filestream (file_uuid varchar(36) PRIMARY KEY, file_path varchar(1024), file_size bigint,
	file_date timestamp, file_added timestamp, file_blob bytea[], file_cache varchar(1024), file_seqnbr bigint);
