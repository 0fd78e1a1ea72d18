#!/usr/bin/env bash
# Stand-in for the application that registers tasks: the rows that RedShift.main reads (table 412,
# connection 9 on the Redshift stand-in, the export format of bdi_tbl_43, the S3 bucket and keys),
# the Redshift table AIRXP_REDSHIFT_0514 it exports, and the folder D:/BDI that its path
# "D://BDI//test.txt" names, under the work folder where RedShift.main is started.
# Usage: bash stubs/seed_redshift.sh [work folder] [format: 1 fixed width, 2 delimited, 3 pipe]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
work=${1:-$root/target/example}
format=${2:-2}
mkdir -p "$work/D:/BDI"
key=$(sed -n 's/^cipher.key=//p' "$root/src/main/resources/anthea.properties")
redshift='{"db_type":"redshift","host":"127.0.0.1","port":"5439","dbname":"dev","login":"anthea","pwd":"anthea"}'
s3='{"access_key":"S3RVER","secret_key":"S3RVER"}'

runuser -u postgres -- psql -q dev <<SQL
DROP TABLE IF EXISTS airxp_redshift_0514;
CREATE TABLE airxp_redshift_0514 (id int, item varchar(20));
INSERT INTO airxp_redshift_0514 VALUES (1, 'pen'), (2, 'ink');
ALTER TABLE airxp_redshift_0514 OWNER TO anthea;
SQL

mariadb onedata <<SQL
SET @k = '$key';
REPLACE INTO bdi_tbl_1020 VALUES (9, TO_BASE64(AES_ENCRYPT('$redshift', @k)), 0, NULL);
REPLACE INTO bdi_tbl_1071 (bdi_attrib_1100, bdi_attrib_8000, bdi_attrib_1767) VALUES (412, 412, '9');
REPLACE INTO bdi_tbl_49 (bdi_attrib_1100, bdi_attrib_871, bdi_attrib_1102) VALUES (412, 412, 'AIRXP_REDSHIFT_0514');
REPLACE INTO bdi_tbl_43 VALUES (412, '$format', 'comma', 1);
DELETE FROM bdi_tbl_44 WHERE bdi_attrib_871 = 412;
INSERT INTO bdi_tbl_44 VALUES (412, 'id'), (412, 'item');
DELETE FROM bdi_tbl_57 WHERE bdi_attrib_1100 = 412;
INSERT INTO bdi_tbl_57 VALUES (412, NULL, 'id', 4), (412, NULL, 'item', 6);
DELETE FROM bdi_tbl_47;
INSERT INTO bdi_tbl_47 VALUES ('S3RVER', 'S3RVER', 'us-east-1');
DELETE FROM bdi_tbl_18 WHERE bdi_attrib_170 = 412;
INSERT INTO bdi_tbl_18 (bdi_attrib_1100, bdi_attrib_170, bdi_attrib_215, bdi_attrib_3000)
  VALUES (412, 412, 's3://anthea', TO_BASE64(AES_ENCRYPT('$s3', @k)));
REPLACE INTO bdi_tbl_19 VALUES (412, 2);
SQL
echo "seeded RedShift.main's table 412 (format $format); start it in $work"
