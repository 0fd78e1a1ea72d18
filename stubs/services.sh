#!/usr/bin/env bash
# Installs (apt-get) and starts the services that the program and its tests use on this machine,
# on loopback only, and loads the metadata schema. It can run again without harm.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
setting() { sed -n "s/^$1=//p" "$root/src/main/resources/anthea.properties"; }

apt_install() {
  local missing=()
  for pkg in "$@"; do dpkg -s "$pkg" >/dev/null 2>&1 || missing+=("$pkg"); done
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
  fi
}

# MariaDB: the metadata database and the MySQL destinations
apt_install mariadb-server mariadb-client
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

# One self-signed certificate serves every TLS stand-in; the JVM trusts it through its truststore.
state="$here/.state"
mkdir -p "$state"
if [ ! -f "$state/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost,DNS:storage.googleapis.com,DNS:oauth2.googleapis.com" \
    -keyout "$state/key.pem" -out "$state/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stubs -file "$state/cert.pem" \
    -keystore "$state/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
# JVM settings that point the SDKs at the stand-ins: java @stubs/.state/jvm.options ...
cat > "$state/jvm.options" <<OPTIONS
-Djavax.net.ssl.trustStore=$state/truststore.p12
-Djavax.net.ssl.trustStorePassword=changeit
-Dcom.amazonaws.regions.RegionUtils.fileOverride=$here/s3-regions.xml
-Duser.home=$state/home
-Djdk.net.hosts.file=$state/hosts
OPTIONS

# s3rver (npm): the S3 stand-in over TLS, with the bucket "anthea"
command -v npm >/dev/null || apt_install nodejs npm
[ -d "$here/node_modules/s3rver" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 60); do listening "$1" && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }
if ! listening 4569; then
  mkdir -p "$state/s3"
  (setsid "$here/node_modules/.bin/s3rver" --address 127.0.0.1 --port 4569 --silent --directory "$state/s3" \
    --key "$state/key.pem" --cert "$state/cert.pem" --configure-bucket anthea >"$state/s3rver.log" 2>&1 &)
  wait_for 4569
fi
echo "services: s3rver on https://127.0.0.1:4569 (bucket anthea)"

# openssh-server: the SFTP service, with password login for the user of the settings; the JVM's
# user.home (jvm.options) holds the known_hosts that records its key.
apt_install openssh-server
sftp_user=$(setting sftp.user); sftp_port=$(setting sftp.port)
id "$sftp_user" >/dev/null 2>&1 || useradd -m -d "/home/$sftp_user" -s /bin/sh "$sftp_user"
echo "$sftp_user:$(setting sftp.password)" | chpasswd
mkdir -p "$state/sshd" "$state/home/.ssh" /run/sshd
[ -f "$state/sshd/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$state/sshd/host_key"
cat > "$state/sshd/sshd_config" <<CONFIG
Port $sftp_port
ListenAddress 127.0.0.1
HostKey $state/sshd/host_key
PidFile $state/sshd/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
Subsystem sftp internal-sftp
CONFIG
if ! listening "$sftp_port"; then
  /usr/sbin/sshd -f "$state/sshd/sshd_config" -E "$state/sshd/sshd.log"
  wait_for "$sftp_port"
fi
echo "[127.0.0.1]:$sftp_port $(cut -d' ' -f1,2 "$state/sshd/host_key.pub")" > "$state/home/.ssh/known_hosts"
echo "services: sshd (SFTP) on 127.0.0.1:$sftp_port, user $sftp_user"

# Azurite (npm): the Azure Blob stand-in; and the stand-in Azure_dest jar that AzureConnection runs
# from the program's working directory, built here and put in the checkout's root.
if ! listening 10000; then
  mkdir -p "$state/azurite"
  (setsid "$here/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort 10000 --location "$state/azurite" \
    --skipApiVersionCheck --silent >"$state/azurite.log" 2>&1 &)
  wait_for 10000
fi
azure_jar=Azure_dest-1.0-SNAPSHOT-jar-with-dependencies.jar
if [ ! -f "$root/$azure_jar" ] || [ -n "$(find "$here/azure-dest/src" "$here/azure-dest/pom.xml" -newer "$root/$azure_jar")" ]; then
  mvn -B -q -f "$here/azure-dest/pom.xml" package >/dev/null
  cp "$here/azure-dest/target/$azure_jar" "$root/$azure_jar"
fi
echo "services: Azurite blob on http://127.0.0.1:10000, $azure_jar built"

# The GCS stand-in (stubs/gcs-server.js) on 127.0.0.1:443; jvm.options maps the Google hosts to it,
# and the connection records name the service-account file made here.
if [ ! -f "$state/gcs-credentials.json" ]; then
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$state/gcs-key.pem" 2>/dev/null
  node -e 'const fs = require("fs"); fs.writeFileSync(process.argv[2], JSON.stringify({type: "service_account",
    project_id: "anthea", private_key_id: "1", private_key: fs.readFileSync(process.argv[1], "utf8"),
    client_email: "anthea@anthea.iam.gserviceaccount.com", client_id: "1",
    token_uri: "https://oauth2.googleapis.com/token"}))' "$state/gcs-key.pem" "$state/gcs-credentials.json"
fi
printf '127.0.0.1 localhost %s storage.googleapis.com oauth2.googleapis.com\n' "$(hostname)" > "$state/hosts"
if ! listening 443; then
  mkdir -p "$state/gcs"
  (setsid node "$here/gcs-server.js" 443 "$state/gcs" "$state/key.pem" "$state/cert.pem" >"$state/gcs.log" 2>&1 &)
  wait_for 443
fi
echo "services: GCS stand-in on https://127.0.0.1:443"

# PostgreSQL behind pgbouncer (Debian): the Redshift stand-in on 127.0.0.1:5439, database dev,
# user anthea / anthea. pgbouncer answers the Redshift driver's TLS with the shared certificate and
# absorbs the startup parameters that PostgreSQL refuses.
apt_install postgresql pgbouncer
read -r pg_version pg_cluster _ < <(pg_lsclusters -h | head -1)
pg_lsclusters -h | head -1 | grep -q online || pg_ctlcluster "$pg_version" "$pg_cluster" start
runuser -u postgres -- psql -qtc "SELECT 1 FROM pg_roles WHERE rolname = 'anthea'" | grep -q 1 ||
  runuser -u postgres -- psql -qc "CREATE ROLE anthea LOGIN PASSWORD 'anthea'"
runuser -u postgres -- psql -qtc "SELECT 1 FROM pg_database WHERE datname = 'dev'" | grep -q 1 ||
  runuser -u postgres -- psql -qc "CREATE DATABASE dev OWNER anthea"
mkdir -p "$state/pgbouncer"
cp "$state/key.pem" "$state/cert.pem" "$state/pgbouncer/"
echo '"anthea" "anthea"' > "$state/pgbouncer/userlist.txt"
cat > "$state/pgbouncer/pgbouncer.ini" <<CONFIG
[databases]
dev = host=127.0.0.1 port=5432 dbname=dev
[pgbouncer]
listen_addr = 127.0.0.1
listen_port = 5439
unix_socket_dir =
auth_type = md5
auth_file = $state/pgbouncer/userlist.txt
ignore_startup_parameters = extra_float_digits,driver_version,os_version,client_protocol_version,plugin_name,client_type,compression,application_name
client_tls_sslmode = allow
client_tls_key_file = $state/pgbouncer/key.pem
client_tls_cert_file = $state/pgbouncer/cert.pem
pidfile = $state/pgbouncer/pgbouncer.pid
logfile = $state/pgbouncer/pgbouncer.log
CONFIG
chown -R postgres "$state/pgbouncer"
if ! listening 5439; then
  pgbouncer -d -u postgres "$state/pgbouncer/pgbouncer.ini"
  wait_for 5439
fi
echo "services: PostgreSQL behind pgbouncer on 127.0.0.1:5439 (database dev, user anthea)"
