/*
 * Calls the stored-procedure entry points against a database server started once for the class.
 * batch_geocode runs as SQL on a thin connection: its input records are serialized with
 * putAddressIntoStringBuffer and its string answer is read back with loadAddresses.
 * geocodeAddress, parseAddress and load are called directly in this JVM. Tests share the thin
 * connection and its data, so a test that adds rows deletes them in finally.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.ConnectionManager;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stored procedures, called as the database calls them: sdo_gcdr.batch_geocode
 * over a thin connection, and geocodeAddress / parseAddress / load in the database's JVM (this one,
 * where the stand-in runs).
 */
public class StoredProcedureTest
{
  /**
   * Opened once in startDatabase and used by every test that runs SQL.
   */
  static Connection thin;

  @BeforeAll
  static void startDatabase() throws Exception
  {
    // The server is started with port 0, and the port it actually uses is read back with getPort.
    int port = db.DatabaseServer.start(0).getPort();
    thin = new ConnectionManager().getConnection("localhost", "" + port, "GEOCODER", "GEOCODER", "geocoder", "thin");
  }

  static String batchGeocode(StringBuffer records) throws Exception
  {
    // Takes the concatenated records and the schema name and returns a single string.
    // loadAddresses parses that string, the same way it parses putAddressIntoStringBuffer output.
    PreparedStatement ps = thin.prepareStatement("select sdo_gcdr.batch_geocode(?, ?) from dual");
    ps.setString(1, records.toString());
    ps.setString(2, "GEOCODER");
    ResultSet rs = ps.executeQuery();
    // Exactly one row comes back from dual, so the result of next() is not checked.
    rs.next();
    return rs.getString(1);
  }

  /**
   * Builds a record that carries only an id, a country and a (lon, lat) point, which is the input
   * form used for reverse geocoding.
   */
  static GeocoderAddress reverseRecord(long id, String country, double lon, double lat)
  {
    GeocoderAddress a = new GeocoderAddress();
    a.id = id;
    a.country = country;
    a.coordinates = new double[] { lon, lat };
    return a;
  }

  static ARRAY lines(String line1, String line2) throws Exception
  {
    // defaultConnection is the connection of the database's own JVM, which here is this test JVM.
    // The descriptor names the SDO_KEYWORDARRAY type the procedures take.
    Connection conn = new OracleDriver().defaultConnection();
    return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY", conn), conn, new String[] { line1, line2 });
  }

  /** On MAIN ST (lat 42.3560, lon -71.0620 .. -71.0560). */
  static void assertOnMainSt(double lon, double lat)
  {
    // Latitude allows a tolerance of 1e-4. Longitude must lie in a band 0.0001 wider than the
    // street's ends, so any point along the street passes.
    assertEquals(42.3560, lat, 1e-4);
    assertTrue(lon > -71.0621 && lon < -71.0559, "lon " + lon);
  }

  @Test
  void batchGeocodeOverThinConnection() throws Exception
  {
    GeocoderAddress byLines = new GeocoderAddress();
    byLines.id = 7;
    byLines.country = "US";
    byLines.unformattedAddressLines = new String[] { "123 Main St", "Boston MA 02110" };
    GeocoderAddress byFields = new GeocoderAddress();
    byFields.id = 8;
    byFields.country = "US";
    byFields.street = "60 Elm St";
    byFields.builtUpArea = "BOSTON";
    byFields.order1 = "MA";
    byFields.postalCode = "02110";
    StringBuffer records = new StringBuffer();
    SQLGeocoderStub.putAddressIntoStringBuffer(records, byLines);
    SQLGeocoderStub.putAddressIntoStringBuffer(records, byFields);
    // Id 3000000000 is above Integer.MAX_VALUE (2147483647), so this record also checks that ids
    // survive as long values.
    SQLGeocoderStub.putAddressIntoStringBuffer(records, reverseRecord(3000000000L, "US", -71.0590, 42.3562));

    ArrayList results = SQLGeocoderStub.loadAddresses(batchGeocode(records));

    // There is one result per record, in record order, so results are picked by index.
    assertEquals(3, results.size());
    GeocoderAddress main = (GeocoderAddress) results.get(0);
    GeocoderAddress elm = (GeocoderAddress) results.get(1);
    GeocoderAddress reversed = (GeocoderAddress) results.get(2);
    assertEquals(7, main.id);
    assertEquals(8, elm.id);
    assertEquals(3000000000L, reversed.id);
    assertEquals("123", main.houseNumber);
    assertOnMainSt(main.coordinates[0], main.coordinates[1]);
    assertEquals(-71.0580, elm.coordinates[0], 1e-4);
    assertTrue(elm.coordinates[1] > 42.3560 && elm.coordinates[1] < 42.3580, "lat " + elm.coordinates[1]);
    assertOnMainSt(reversed.coordinates[0], reversed.coordinates[1]);
    assertEquals("MAIN ST", reversed.street);
    for (int i = 0; i < results.size(); i++)
      assertTrue(((GeocoderAddress) results.get(i)).matchCode > 0);

    // byLines is reused with an unrecognized country, which makes the whole batch call throw. The
    // message is expected to name the country in upper case.
    byLines.country = "Atlantis";
    StringBuffer unknown = new StringBuffer();
    SQLGeocoderStub.putAddressIntoStringBuffer(unknown, byLines);
    Exception e = assertThrows(Exception.class, () -> batchGeocode(unknown));
    assertTrue(e.getMessage().contains("Country name not recoganized:ATLANTIS"), e.getMessage());
  }

  @Test
  void reverseRecordWithoutRoadGivesItsIdOnly() throws Exception
  {
    // A country with parser rows but no country profile: the reverse geocoder finds no road.
    Statement st = thin.createStatement();
    try {
      // Copies every US parser row except COUNTRY_NAME under code CA. The next statements add a CA
      // country row, so "CANADA" is recognized, and copy the US address format string.
      st.execute("insert into gc_parser_profiles select 'CA', section_label, position, separateness, output_keyword, keywords "
          + "from gc_parser_profiles where country_code = 'US' and section_label <> 'COUNTRY_NAME'");
      st.execute("insert into gc_parser_profiles values ('CA','COUNTRY_NAME',NULL,NULL,NULL,SDO_KEYWORDARRAY('CA','CAN','CANADA'))");
      st.execute("insert into gc_parser_profileAFS select 'CA', address_format_string from gc_parser_profileAFS where country_code = 'US'");
      StringBuffer records = new StringBuffer();
      // The unmatched CA record comes first, so the second result shows that the batch goes on
      // past it.
      SQLGeocoderStub.putAddressIntoStringBuffer(records, reverseRecord(21, "CANADA", -75.69, 45.42));
      SQLGeocoderStub.putAddressIntoStringBuffer(records, reverseRecord(22, "US", -71.0590, 42.3562));

      ArrayList results = SQLGeocoderStub.loadAddresses(batchGeocode(records));

      assertEquals(2, results.size());
      GeocoderAddress none = (GeocoderAddress) results.get(0);
      assertEquals(21, none.id);
      // A record with no match comes back with its id but no coordinates.
      assertNull(none.coordinates);
      assertEquals(22, ((GeocoderAddress) results.get(1)).id);
    } finally {
      // These deletes run even when an assertion fails, because every test shares this database.
      st.execute("delete from gc_parser_profiles where country_code = 'CA'");
      st.execute("delete from gc_parser_profileAFS where country_code = 'CA'");
    }
  }

  @Test
  void edgeIdBeyondIntSurvivesTheRecordFormat() throws Exception
  {
    GeocoderAddress a = new GeocoderAddress();
    a.id = 1;
    a.street = "MAIN ST";
    // The edge id exceeds int range. No database is involved: only putAddressIntoStringBuffer and
    // loadAddresses, which must return the value unchanged.
    a.edgeId = 3000000000L;
    StringBuffer record = new StringBuffer();
    SQLGeocoderStub.putAddressIntoStringBuffer(record, a);

    assertEquals(3000000000L, ((GeocoderAddress) SQLGeocoderStub.loadAddresses(record.toString()).get(0)).edgeId);
  }

  @Test
  void geocodeAddressLinesIntoStub() throws Exception
  {
    // The procedures write into element 0 of a one-element array, which is how a Java stored
    // procedure receives an OUT parameter.
    SQLParserStub[] stubs = { new SQLParserStub() };

    SQLGeocoderStub.geocodeAddress(lines("123 Main St", "Boston MA 02110"), "US", "GEOCODER", "DEFAULT", stubs);

    assertEquals("123", stubs[0].houseNumber);
    assertEquals("MAIN", stubs[0].baseName);
    assertEquals("BOSTON", stubs[0].settlement);
    assertEquals("MA", stubs[0].region);
    assertEquals("02110", stubs[0].postalCode);
    assertTrue(stubs[0].matchCode > 0);
    assertOnMainSt(stubs[0].longitude, stubs[0].latitude);
  }

  @Test
  void geocodeSerializedAddressKeepsPlaceName() throws Exception
  {
    GeocoderAddress poi = new GeocoderAddress();
    poi.id = 5;
    poi.country = "US";
    poi.name = "HARBOR TOWER";
    poi.builtUpArea = "BOSTON";
    poi.order1 = "MA";
    StringBuffer record = new StringBuffer();
    SQLGeocoderStub.putAddressIntoStringBuffer(record, poi);
    SQLParserStub[] stubs = { new SQLParserStub() };

    // The record has a name, city and region but no street. The name must survive into the stub,
    // and the point must fall on MAIN ST.
    SQLGeocoderStub.geocodeAddress(record.toString(), "GEOCODER", stubs);

    assertEquals("HARBOR TOWER", stubs[0].name);
    assertTrue(stubs[0].matchCode > 0);
    assertOnMainSt(stubs[0].longitude, stubs[0].latitude);
  }

  @Test
  void parseAddressFromRequestXmlAndFromLines() throws Exception
  {
    String request = "<geocode_request><address_list><input_location id=\"1\"><input_address><us_unformatted>"
        + "<address_line value=\"123 Main St\"/><address_line value=\"Boston MA 02110\"/>"
        + "</us_unformatted></input_address></input_location></address_list></geocode_request>";
    SQLParserStub[] fromXml = { new SQLParserStub() };
    SQLParserStub[] fromLines = { new SQLParserStub() };

    SQLParserStub.parseAddress(request, "US", "GEOCODER", fromXml);
    SQLParserStub.parseAddress(lines("123 Main St", "Boston MA 02110"), "US", "GEOCODER", fromLines);

    // Both inputs carry the same two lines, so both stubs must hold the same fields.
    SQLParserStub[] both = { fromXml[0], fromLines[0] };
    for (int i = 0; i < both.length; i++) {
      assertEquals("123", both[i].houseNumber);
      assertEquals("MAIN", both[i].baseName);
      assertEquals("ST", both[i].streetType);
      assertEquals("BOSTON", both[i].settlement);
      assertEquals("MA", both[i].region);
      assertEquals("02110", both[i].postalCode);
    }
  }

  @Test
  void loadMapsStructAttributesByPosition() throws Exception
  {
    // Attributes are placed by position, as in the address object the database passes; positions
    // not set stay null.
    Object[] attributes = new Object[31];
    // Numeric attributes are given here as BigDecimal and Double, whereas StoredProcedureExample
    // passes strings.
    attributes[0] = new java.math.BigDecimal(42);
    attributes[1] = "MAIN ST";
    attributes[15] = "123";
    attributes[26] = "L";
    attributes[27] = Double.valueOf(0.23);
    attributes[28] = new java.math.BigDecimal(3000000000L);
    // Position 29 is expected to come back unchanged as errorMessage.
    attributes[29] = "????#ENUT?B281CP?";
    attributes[30] = "HARBOR TOWER";

    GeocoderAddress a = SQLGeocoderStub.load(new STRUCT(attributes));

    assertEquals(42, a.id);
    assertEquals("HARBOR TOWER", a.name);
    assertEquals("MAIN ST", a.street);
    assertEquals("123", a.houseNumber);
    // The one-letter string "L" at position 26 is expected as the char 'L'.
    assertEquals('L', a.side);
    assertEquals(0.23, a.percent, 1e-9);
    assertEquals(3000000000L, a.edgeId);
    assertEquals("????#ENUT?B281CP?", a.errorMessage.toString());
  }
}
