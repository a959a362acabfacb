#!/bin/bash
# Starts PostgreSQL (127.0.0.1:5432) and MariaDB (127.0.0.1:3306) on this machine, creates database
# "test" with user dbtest / password dbtest on both and loads src/main/resources/db/schema-*.sql.
# Run as root; safe to run again.
set -e
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null || ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql mariadb-server
fi

# --- PostgreSQL
PGV=$(ls /usr/lib/postgresql | sort -V | tail -1)
[ -d /etc/postgresql/$PGV/main ] || pg_createcluster $PGV main
pg_ctlcluster $PGV main status >/dev/null 2>&1 || pg_ctlcluster $PGV main start
for i in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
PSQL="runuser -u postgres -- psql -q -v ON_ERROR_STOP=1"
$PSQL -tAc "SELECT 1 FROM pg_roles WHERE rolname='dbtest'" | grep -q 1 || $PSQL -c "CREATE ROLE dbtest LOGIN PASSWORD 'dbtest'"
$PSQL -tAc "SELECT 1 FROM pg_database WHERE datname='test'" | grep -q 1 || $PSQL -c "CREATE DATABASE test OWNER dbtest"
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=dbtest psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5432 -U dbtest -d test -f src/main/resources/db/schema-postgres.sql

# --- MariaDB (Debian's config binds 127.0.0.1:3306)
if ! mysqladmin ping --silent >/dev/null 2>&1; then
	service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 30); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS test;
	CREATE USER IF NOT EXISTS 'dbtest'@'localhost' IDENTIFIED BY 'dbtest';
	CREATE USER IF NOT EXISTS 'dbtest'@'127.0.0.1' IDENTIFIED BY 'dbtest';
	GRANT ALL ON test.* TO 'dbtest'@'localhost';
	GRANT ALL ON test.* TO 'dbtest'@'127.0.0.1';"
mariadb -h 127.0.0.1 -P 3306 -u dbtest -pdbtest test < src/main/resources/db/schema-mysql.sql
echo "db-setup: PostgreSQL and MariaDB ready"
