-- Geocoder schema (H2, MODE=Oracle). Run after stubs/sql/*.sql, which provide the MDSYS
-- geometry functions, SDO_KEYWORDARRAY, USER_TABLES and USER_SDO_GEOM_METADATA.
-- Geometry columns are ROW(SDO_GTYPE, SDO_SRID, SDO_ORDINATES): x1,y1,x2,y2,... in lon/lat.
-- Tables that the code reads with "select *" keep the column order of their readers; the
-- comment above each such table names the reader.
CREATE SCHEMA IF NOT EXISTS GEOCODER;
SET SCHEMA GEOCODER;

-- Parser profiles (AddressFormatProfile: readDataFromProfileDB and convert2SqlStatements,
-- whose INSERTs give values in this column order).
CREATE TABLE GC_PARSER_PROFILES (
  COUNTRY_CODE    VARCHAR(2),
  SECTION_LABEL   VARCHAR(64),
  POSITION        VARCHAR(64),
  SEPARATENESS    VARCHAR(64),
  OUTPUT_KEYWORD  VARCHAR,
  KEYWORDS        MDSYS.SDO_KEYWORDARRAY
);

CREATE TABLE GC_PARSER_PROFILEAFS (
  COUNTRY_CODE           VARCHAR(2),
  ADDRESS_FORMAT_STRING  CLOB
);

-- Country profiles (CountryProfileList; ThinClientGeocoder reads COUNTRY_CODE_2).
-- VERSION '0.1' names the partition column DCA and has no *_HN2 columns; any other
-- version names it PARTITION_ID and reads the *_HN2 columns.
CREATE TABLE GC_COUNTRY_PROFILE (
  COUNTRY_NAME              VARCHAR(64),
  COUNTRY_CODE_2            VARCHAR(2),
  COUNTRY_CODE_3            VARCHAR(3),
  LANG_CODE_1               VARCHAR(3),
  LANG_CODE_2               VARCHAR(3),
  LANG_CODE_3               VARCHAR(3),
  LANG_CODE_4               VARCHAR(3),
  NUMBER_ADMIN_LEVELS       INTEGER,
  SETTLEMENT_LEVEL          INTEGER,
  MUNICIPALITY_LEVEL        INTEGER,
  REGION_LEVEL              INTEGER,
  POSTCODE_IN_SETTLEMENT    VARCHAR(1),
  SETTLEMENT_AS_CITY        VARCHAR(1),
  CACHED_ADMIN_AREA_LEVEL   INTEGER,
  GC_TABLE_SUFFIX           VARCHAR(16),
  SETTLEMENT_IS_OPTIONAL    VARCHAR(1),
  MUNICIPALITY_IS_OPTIONAL  VARCHAR(1),
  REGION_IS_OPTIONAL        VARCHAR(1),
  SEPARATE_PREFIX           VARCHAR(1),
  SEPARATE_SUFFIX           VARCHAR(1),
  SEPARATE_STYPE            VARCHAR(1),
  VERSION                   VARCHAR(16)
);

-- Time zone polygons (TimeZone: tz_name, gmt_offset of the polygon containing a point).
CREATE TABLE GC_TIMEZONE (
  TZ_NAME     VARCHAR(64),
  GMT_OFFSET  VARCHAR(8),
  GEOMETRY    ROW(SDO_GTYPE INTEGER, SDO_SRID INTEGER, SDO_ORDINATES DOUBLE PRECISION ARRAY)
);

-- Admin areas, one row per area and language (AdminAreaCache, Region, Municipality,
-- Settlement read "select *" by position 1-18; ReverseGeocoder names columns).
CREATE TABLE GC_AREA_US (
  AREA_ID          INTEGER,          -- 1
  AREA_NAME        VARCHAR(64),      -- 2  upper-case search name, sorted binary
  LANG_CODE        VARCHAR(3),       -- 3
  ADMIN_LEVEL      INTEGER,          -- 4
  LEVEL1_AREA_ID   INTEGER,          -- 5  ids of the enclosing areas by level
  LEVEL2_AREA_ID   INTEGER,          -- 6
  LEVEL3_AREA_ID   INTEGER,          -- 7
  LEVEL4_AREA_ID   INTEGER,          -- 8
  LEVEL5_AREA_ID   INTEGER,          -- 9
  LEVEL6_AREA_ID   INTEGER,          -- 10
  LEVEL7_AREA_ID   INTEGER,          -- 11
  CENTER_LONG      DOUBLE PRECISION, -- 12
  CENTER_LAT       DOUBLE PRECISION, -- 13
  ROAD_SEGMENT_ID  BIGINT,           -- 14 segment at the center
  POSTAL_CODE      VARCHAR(16),      -- 15 postal code at the center
  COUNTRY_CODE_2   VARCHAR(2),       -- 16
  PARTITION_ID     INTEGER,          -- 17
  REAL_NAME        VARCHAR(64)       -- 18 name for output
);

-- Roads, one row per street within a settlement (Road.fetchRoadsWithMatchedName reads
-- "select *" by position 1-28 and 31; the other readers name columns). Start, center and
-- end give a house number of the road with its side, location and segment.
CREATE TABLE GC_ROAD_US (
  ROAD_ID             INTEGER,          -- 1
  SETTLEMENT_ID       INTEGER,          -- 2
  MUNICIPALITY_ID     INTEGER,          -- 3
  PARENT_AREA_ID      INTEGER,          -- 4  area at the level above the municipality
  LANG_CODE           VARCHAR(3),       -- 5
  NAME                VARCHAR(128),     -- 6  full street name
  BASE_NAME           VARCHAR(128),     -- 7
  PREFIX              VARCHAR(16),      -- 8
  SUFFIX              VARCHAR(16),      -- 9
  STYPE_BEFORE        VARCHAR(16),      -- 10
  STYPE_AFTER         VARCHAR(16),      -- 11
  STYPE_ATTACHED      VARCHAR(1),       -- 12 'Y' or 'N'
  START_HN            INTEGER,          -- 13
  CENTER_HN           INTEGER,          -- 14
  END_HN              INTEGER,          -- 15
  START_HN_SIDE       VARCHAR(1),       -- 16
  CENTER_HN_SIDE      VARCHAR(1),       -- 17
  END_HN_SIDE         VARCHAR(1),       -- 18
  START_LONG          DOUBLE PRECISION, -- 19
  START_LAT           DOUBLE PRECISION, -- 20
  CENTER_LONG         DOUBLE PRECISION, -- 21
  CENTER_LAT          DOUBLE PRECISION, -- 22
  END_LONG            DOUBLE PRECISION, -- 23
  END_LAT             DOUBLE PRECISION, -- 24
  START_ROAD_SEG_ID   BIGINT,           -- 25
  CENTER_ROAD_SEG_ID  BIGINT,           -- 26
  END_ROAD_SEG_ID     BIGINT,           -- 27
  POSTAL_CODE         VARCHAR(16),      -- 28
  COUNTRY_CODE_2      VARCHAR(2),       -- 29
  PARTITION_ID        INTEGER,          -- 30
  HN2                 VARCHAR(16)       -- 31 non-numeric house number part
);

-- Road segments with house number ranges per side (Road.fetchRoadsWithMatchedHN,
-- ReverseGeocoder; named columns). ADDR_SCHEME: 'O' odd, 'E' even, 'M' mixed.
-- START_HN/END_HN span both sides. Left is left of the direction of the ordinates.
CREATE TABLE GC_ROAD_SEGMENT_US (
  ROAD_SEGMENT_ID  BIGINT,
  ROAD_ID          INTEGER,
  PARTITION_ID     INTEGER,
  START_HN         INTEGER,
  END_HN           INTEGER,
  L_ADDR_FORMAT    VARCHAR(1),
  R_ADDR_FORMAT    VARCHAR(1),
  L_ADDR_SCHEME    VARCHAR(1),
  R_ADDR_SCHEME    VARCHAR(1),
  L_START_HN       INTEGER,
  L_END_HN         INTEGER,
  R_START_HN       INTEGER,
  R_END_HN         INTEGER,
  L_START_HN2      VARCHAR(16),
  L_END_HN2        VARCHAR(16),
  R_START_HN2      VARCHAR(16),
  R_END_HN2        VARCHAR(16),
  POSTAL_CODE      VARCHAR(16),
  GEOMETRY         ROW(SDO_GTYPE INTEGER, SDO_SRID INTEGER, SDO_ORDINATES DOUBLE PRECISION ARRAY)
);

-- Street crossings, one row per pair; road 1's segment, house number and side at the
-- crossing (Intersection; named columns).
CREATE TABLE GC_INTERSECTION_US (
  ROAD_ID_1          INTEGER,
  ROAD_SEGMENT_ID_1  BIGINT,
  ROAD_ID_2          INTEGER,
  INTS_LONG          DOUBLE PRECISION,
  INTS_LAT           DOUBLE PRECISION,
  HOUSE_NUMBER       INTEGER,
  SIDE               VARCHAR(1),
  COUNTRY_CODE_2     VARCHAR(2),
  PARTITION_ID       INTEGER
);

-- Postal codes (PostalCode, PostalCodeCache read "select *" by position 1-13).
CREATE TABLE GC_POSTAL_CODE_US (
  POSTAL_CODE        VARCHAR(16),      -- 1  sorted binary for the cache
  SETTLEMENT_NAME    VARCHAR(64),      -- 2
  MUNICIPALITY_NAME  VARCHAR(64),      -- 3
  REGION_NAME        VARCHAR(64),      -- 4
  LANG_CODE          VARCHAR(3),       -- 5
  SETTLEMENT_ID      INTEGER,          -- 6
  MUNICIPALITY_ID    INTEGER,          -- 7
  REGION_ID          INTEGER,          -- 8
  CENTER_LONG        DOUBLE PRECISION, -- 9
  CENTER_LAT         DOUBLE PRECISION, -- 10
  ROAD_SEGMENT_ID    BIGINT,           -- 11
  COUNTRY_CODE_2     VARCHAR(2),       -- 12
  PARTITION_ID       INTEGER           -- 13
);

-- Points of interest (POI; named columns).
CREATE TABLE GC_POI_US (
  POI_ID             INTEGER,
  NAME               VARCHAR(128),
  LANG_CODE          VARCHAR(3),
  HOUSE_NUMBER       INTEGER,
  STREET_NAME        VARCHAR(128),
  SETTLEMENT_ID      INTEGER,
  SETTLEMENT_NAME    VARCHAR(64),
  MUNICIPALITY_ID    INTEGER,
  MUNICIPALITY_NAME  VARCHAR(64),
  REGION_ID          INTEGER,
  REGION_NAME        VARCHAR(64),
  POSTAL_CODE        VARCHAR(16),
  ROAD_SEGMENT_ID    BIGINT,
  SIDE               VARCHAR(1),
  LOC_LONG           DOUBLE PRECISION,
  LOC_LAT            DOUBLE PRECISION,
  COUNTRY_CODE_2     VARCHAR(2),
  PARTITION_ID       INTEGER
);
