#!/usr/bin/env bash
# Stand-in for the application that registers tasks: writes the example file and the metadata rows
# of task 1 (table 101), which loads the file into two MySQL destinations (3 and 7, "3,7").
# Usage: bash stubs/seed_example.sh [work folder]   (default: target/example)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
work=$(mkdir -p "${1:-$root/target/example}" && cd "${1:-$root/target/example}" && pwd)
key=$(sed -n 's/^cipher.key=//p' "$root/src/main/resources/anthea.properties")

printf 'id,item,amount,updated_at\n1,pen,3,2026-01-05 10:00:00\n2,ink,7,2026-02-11 09:30:00\n3,pad,2,2026-03-20 17:45:00\n' > "$work/orders.csv"
cp "$work/orders.csv" "$work/orders.csv.ORIGINAL"
rm -f "$work/orders.csv.enc"

load="|~|CREATE TABLE IF NOT EXISTS orders (id INT, item VARCHAR(50), amount INT, updated_at DATETIME)|@||~|TRUNCATE TABLE orders|@||~|LOAD DATA LOCAL INFILE '$work/orders.csv' INTO TABLE orders FIELDS TERMINATED BY ',' IGNORE 1 LINES"
count="|#|SELECT count(*) FROM orders|@||*|SELECT count(*) FROM orders"
dest() { printf '{"db_type":"MYSQL","host":"127.0.0.1","port":"3306","dbname":"%s","login":"anthea","pwd":"anthea"}' "$1"; }

mariadb onedata <<SQL
SET @k = '$key';
CREATE DATABASE IF NOT EXISTS anthea_dest_a;
CREATE DATABASE IF NOT EXISTS anthea_dest_b;
DROP TABLE IF EXISTS anthea_dest_a.orders, anthea_dest_b.orders;
REPLACE INTO bdi_tbl_1020 VALUES (3, TO_BASE64(AES_ENCRYPT('$(dest anthea_dest_a)', @k)), 0, NULL),
                                 (7, TO_BASE64(AES_ENCRYPT('$(dest anthea_dest_b)', @k)), 0, NULL);
REPLACE INTO bdi_tbl_34 (bdi_attrib_560, bdi_attrib_511, bdi_attrib_562, bdi_attrib_569)
  VALUES (1, 5150, '{"bdi_attrib_1100":101,"file_path":"$work","file_name":"orders.csv"}', 0);
REPLACE INTO bdi_tbl_1071 (bdi_attrib_1100, bdi_attrib_8000, bdi_attrib_1767, bdi_attrib_1749, bdi_attrib_1751, bdi_attrib_1725, bdi_attrib_1729)
  VALUES (101, 101, '3,7', '{"3":"${load//\'/\'\'}","7":"${load//\'/\'\'}"}', '{"3":"$count","7":"$count"}', 'updated_at', 1);
REPLACE INTO bdi_tbl_1161 (bdi_attrib_8000, bdi_attrib_8003) VALUES (101, 'orders');
REPLACE INTO bdi_tbl_1043 (bdi_attrib_8000, bdi_attrib_881, bdi_attrib_882, bdi_attrib_883) VALUES (101, '2', 'comma', 1);
REPLACE INTO bdi_tbl_49 (bdi_attrib_1100) VALUES (101);
DELETE FROM bdi_tbl_72 WHERE bdi_attrib_1100 = 101;
DELETE FROM bdi_tbl_18 WHERE bdi_attrib_1100 = 101;
DELETE FROM bdi_tbl_1145 WHERE bdi_attrib_8000 = 101;
INSERT INTO bdi_tbl_1145 VALUES (101, 'id', 1, NULL), (101, 'item', 2, NULL), (101, 'amount', 3, 'PII'), (101, 'updated_at', 4, NULL);
SQL
echo "seeded task 1 (table 101) with $work/orders.csv"
