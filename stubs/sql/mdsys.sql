-- Stand-in for the database host's spatial and geocoder objects (schema MDSYS and SDO_GCDR), in H2 SQL.
-- Run by db.DatabaseServer before the project's sql/ files. The functions are Java code in db.Sdo.
-- Connections from oracle.jdbc.OracleDriver search GEOCODER then MDSYS, so unqualified names resolve.

CREATE SCHEMA MDSYS;

CREATE ALIAS MDSYS.SDO_GEOMETRY FOR 'db.Sdo.sdoGeometry';
CREATE ALIAS MDSYS.SDO_POINT_TYPE FOR 'db.Sdo.sdoPointType';
CREATE ALIAS MDSYS.SDO_ELEM_INFO_ARRAY FOR 'db.Sdo.sdoElemInfoArray';
CREATE ALIAS MDSYS.SDO_ORDINATE_ARRAY FOR 'db.Sdo.sdoOrdinateArray';
CREATE ALIAS MDSYS.SDO_NN FOR 'db.Sdo.sdoNn';
CREATE ALIAS MDSYS.SDO_NN_DISTANCE FOR 'db.Sdo.sdoNnDistance';
CREATE ALIAS MDSYS.SDO_ANYINTERACT FOR 'db.Sdo.sdoAnyinteract';

-- The keyword list type: a column type (KEYWORDS MDSYS.SDO_KEYWORDARRAY) and a constructor
-- function of the same name (SDO_KEYWORDARRAY('Street','St')).
CREATE DOMAIN MDSYS.SDO_KEYWORDARRAY AS CHARACTER VARYING(9000) ARRAY[10000];
CREATE ALIAS MDSYS.SDO_KEYWORDARRAY FOR 'db.Sdo.sdoKeywordArray';

-- The connected user's tables.
CREATE VIEW MDSYS.USER_TABLES AS
  SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES
  WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE = 'BASE TABLE';

-- Geometry column metadata; the project's sql/ inserts its rows (table name, column name, srid).
CREATE TABLE MDSYS.USER_SDO_GEOM_METADATA (
  TABLE_NAME VARCHAR(32) NOT NULL,
  COLUMN_NAME VARCHAR(1024) NOT NULL,
  SRID INT
);

-- The geocoder's batch entry point, running in the database's JVM.
CREATE SCHEMA SDO_GCDR;
CREATE FORCE ALIAS SDO_GCDR.BATCH_GEOCODE FOR 'oracle.spatial.geocoder.SQLGeocoderStub.batchGeocodeAddress';
