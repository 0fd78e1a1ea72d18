-- The metadata database (UMDH) of the loader: every table and column that its SQL reads or writes.
CREATE DATABASE IF NOT EXISTS onedata;
USE onedata;

CREATE TABLE IF NOT EXISTS bdi_tbl_32 (
  bdi_attrib_511 INT PRIMARY KEY,
  bdi_attrib_512 VARCHAR(255),
  bdi_attrib_516 VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS bdi_tbl_34 (
  bdi_attrib_560 INT PRIMARY KEY,
  bdi_attrib_511 INT,
  bdi_attrib_562 TEXT,
  bdi_attrib_564 INT,
  bdi_attrib_568 DATETIME,
  bdi_attrib_569 INT,
  bdi_attrib_572 TEXT,
  bdi_attrib_578 INT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1020 (
  bdi_attrib_223 INT PRIMARY KEY,
  bdi_attrib_224 TEXT,
  bdi_attrib_295 INT,
  bdi_attrib_296 TEXT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_20 (
  bdi_attrib_223 INT PRIMARY KEY,
  bdi_attrib_224 TEXT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1071 (
  bdi_attrib_1100 INT PRIMARY KEY,
  bdi_attrib_8000 INT,
  bdi_attrib_1767 VARCHAR(255),
  bdi_attrib_1749 TEXT,
  bdi_attrib_1750 TEXT,
  bdi_attrib_1751 TEXT,
  bdi_attrib_1752 INT,
  bdi_attrib_1723 VARCHAR(255),
  bdi_attrib_1724 VARCHAR(255),
  bdi_attrib_1725 VARCHAR(255),
  bdi_attrib_1726 VARCHAR(255),
  bdi_attrib_1729 INT,
  bdi_attrib_1731 INT,
  bdi_attrib_1771 INT,
  bdi_attrib_1772 INT,
  bdi_attrib_1775 INT,
  bdi_attrib_1779 INT,
  bdi_attrib_3000 INT,
  bdi_attrib_3003 DATETIME,
  bdi_attrib_3029 LONGTEXT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_71 (
  bdi_attrib_1100 INT PRIMARY KEY,
  bdi_attrib_1767 VARCHAR(255),
  bdi_attrib_3000 BIGINT,
  bdi_attrib_3003 DATETIME,
  bdi_attrib_3029 LONGTEXT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1161 (
  bdi_attrib_8000 INT PRIMARY KEY,
  bdi_attrib_8003 VARCHAR(255),
  bdi_attrib_8006 TEXT,
  bdi_attrib_8007 VARCHAR(255),
  bdi_attrib_8009 INT,
  bdi_attrib_8010 TEXT,
  bdi_attrib_8011 VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1043 (
  bdi_attrib_8000 INT PRIMARY KEY,
  bdi_attrib_875 BIGINT,
  bdi_attrib_881 VARCHAR(255),
  bdi_attrib_882 VARCHAR(255),
  bdi_attrib_883 INT,
  bdi_attrib_895 BIGINT,
  bdi_attrib_896 VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1145 (
  bdi_attrib_8000 INT,
  bdi_attrib_911 VARCHAR(255),
  bdi_attrib_920 INT,
  bdi_attrib_925 VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS bdi_tbl_49 (
  bdi_attrib_1100 INT PRIMARY KEY,
  bdi_attrib_871 INT,
  bdi_attrib_1102 VARCHAR(255),
  bdi_attrib_1113 BIGINT,
  bdi_attrib_1116 BIGINT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_72 (
  bdi_attrib_1100 INT,
  bdi_attrib_910 INT,
  bdi_attrib_1363 INT,
  bdi_attrib_3016 INT,
  bdi_attrib_3017 INT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_57 (
  bdi_attrib_1100 INT,
  bdi_attrib_1363 INT,
  bdi_attrib_1364 VARCHAR(255),
  bdi_attrib_1371 INT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_18 (
  bdi_attrib_1100 INT,
  bdi_attrib_170 INT,
  bdi_attrib_215 VARCHAR(255),
  bdi_attrib_238 TEXT,
  bdi_attrib_3000 TEXT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_19 (
  bdi_attrib_170 INT PRIMARY KEY,
  bdi_attrib_173 INT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_43 (
  bdi_attrib_871 INT PRIMARY KEY,
  bdi_attrib_881 VARCHAR(255),
  bdi_attrib_882 VARCHAR(255),
  bdi_attrib_883 BIGINT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_44 (
  bdi_attrib_871 INT,
  bdi_attrib_911 VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS bdi_tbl_47 (
  bdi_attrib_1038 VARCHAR(255),
  bdi_attrib_1039 VARCHAR(255),
  bdi_attrib_1053 VARCHAR(255)
);

INSERT IGNORE INTO bdi_tbl_32 (bdi_attrib_511, bdi_attrib_512) VALUES (5150, 'Anthea');
