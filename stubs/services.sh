#!/usr/bin/env bash
# Installs (apt-get) and starts the services that the program and its tests use on this machine,
# on loopback only, and loads the metadata schema. It can run again without harm.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
setting() { sed -n "s/^$1=//p" "$root/src/main/resources/anthea.properties"; }

install() {
  local missing=()
  for pkg in "$@"; do dpkg -s "$pkg" >/dev/null 2>&1 || missing+=("$pkg"); done
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
  fi
}

# MariaDB: the metadata database and the MySQL destinations
install mariadb-server mariadb-client
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (setsid mariadbd-safe --bind-address=127.0.0.1 --port=3306 --local-infile=1 >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb < "$root/src/main/resources/onedata.sql"
user=$(setting umdh.user); password=$(setting umdh.password)
mariadb -e "CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
  CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
  GRANT ALL ON *.* TO '$user'@'127.0.0.1'; GRANT ALL ON *.* TO '$user'@'localhost';"
echo "services: MariaDB on 127.0.0.1:3306"
