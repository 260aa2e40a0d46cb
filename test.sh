#!/usr/bin/env bash
# Builds the project and runs all its tests. Installs and starts MariaDB (Debian's mariadb-server)
# when needed, and loads the billing schema into a new test database.
# Settings (environment): BILLING_DB_NAME, BILLING_DB_USER, BILLING_DB_PASSWORD.
set -euo pipefail
cd "$(dirname "$0")"
db=${BILLING_DB_NAME:-billing_test}
user=${BILLING_DB_USER:-billing}
password=${BILLING_DB_PASSWORD:-billing}

if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start
fi
for _ in $(seq 30); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done

mariadb -uroot <<SQL
DROP DATABASE IF EXISTS \`$db\`;
CREATE DATABASE \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
SQL
mariadb -uroot "$db" < src/main/resources/schema.sql

mvn -B test
