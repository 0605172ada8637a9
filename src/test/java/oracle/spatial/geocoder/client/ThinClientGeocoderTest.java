/*
 * Exercises ThinClientGeocoder end to end against a database server that is started once on a free
 * port. Each test builds its own geocoder, either from host, port, sid, user, password and mode,
 * or from a GeocoderConfig parsed out of XML text. The address helper fixes the country to US and
 * fills two unformatted lines. The shared assertion checks that the first result lies on edge 102,
 * left side, near the expected point. The tests cover single and batched geocoding, configuration
 * from XML, a wrong password, an overlong address line, a connection that fails on the first batch
 * call, client-side address fields, and a ConnectionManager wrapped around one connection.
 */
package oracle.spatial.geocoder.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.ConnectionManager;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ThinClientGeocoder against the database stand-in over TCP.
 */
public class ThinClientGeocoderTest
{
  static String port;

  @BeforeAll
  static void startDatabase() throws Exception
  {
    // start(0) lets the server choose a free port. The port is kept as text because both the
    // geocoder constructors and the XML configuration take it as a string.
    port = "" + db.DatabaseServer.start(0).getPort();
  }

  static GeocoderAddress address(long id, String line1, String line2)
  {
    GeocoderAddress a = new GeocoderAddress();
    a.id = id;
    a.country = "US";
    a.unformattedAddressLines = new String[] { line1, line2 };
    return a;
  }

  /**
   * Only the first element is read, so callers must pass a non-empty list. The tolerance of 0.001
   * degrees accepts small differences in the computed point.
   */
  static void assertMainSt123(ArrayList results)
  {
    GeocoderAddress r = (GeocoderAddress) results.get(0);
    assertEquals(102, r.edgeId);
    assertEquals('L', r.side);
    assertEquals(-71.0595, r.coordinates[0], 0.001);
    assertEquals(42.3560, r.coordinates[1], 0.001);
  }

  @Test
  void geocodesThroughTheDatabase() throws Exception
  {
    ThinClientGeocoder geocoder = new ThinClientGeocoder("localhost", port, "GEOCODER", "GEOCODER", "geocoder", "thin");
    assertEquals(Arrays.asList(new Object[] { "US" }), geocoder.getCountryList());

    assertMainSt123(geocoder.geocode(address(0, "123 Main St", "Boston MA 02110")));

    // twelve addresses: two database calls; odd ids match, even ids match nothing
    ArrayList input = new ArrayList();
    for (int id = 1; id <= 12; id++)
      input.add(id % 2 == 1 ? address(id, "123 Main St", "Boston MA 02110")
                            : address(id, "9 Nowhere Rd", "Zzyzx NV 89999"));
    // batchGeocode returns one inner list per input, in input order, so index i maps to id i + 1.
    ArrayList groups = geocoder.batchGeocode(input);
    assertEquals(12, groups.size());
    for (int i = 0; i < 12; i++)
    {
      ArrayList group = (ArrayList) groups.get(i);
      GeocoderAddress first = (GeocoderAddress) group.get(0);
      assertEquals(i + 1, first.id);
      if (first.id % 2 == 1)
        assertMainSt123(group);
      else
      {
        // An address that matches nothing still yields a one-element group. Its element has no
        // coordinates and edge id 0, which is why group.get(0) can be read for every id.
        assertEquals(1, group.size());
        assertNull(first.coordinates);
        assertEquals(0, first.edgeId);
      }
    }
  }

  @Test
  void configFromXmlAndFailures() throws Exception
  {
    GeocoderConfig cfg = (GeocoderConfig) new GeocoderConfigList(
        "<GeocoderConfig><geocoder type=\"THIN_CLIENT\"><country name=\"US\"/>"
        + "<database host=\"localhost\" port=\"" + port + "\" sid=\"GEOCODER\" mode=\"thin\""
        + " user=\"GEOCODER\" password=\"geocoder\"/></geocoder></GeocoderConfig>").geocoderConfigList.get(0);
    ThinClientGeocoder geocoder = new ThinClientGeocoder(cfg);
    assertTrue(geocoder.getCountryList().contains("US"));
    assertMainSt123(geocoder.geocode(address(0, "123 Main St", "Boston MA 02110")));

    // A wrong password must fail inside the constructor itself, reported with the sub-component
    // "ThinClientGeocoder Constructor" and a non-empty description.
    GeocoderException e = assertThrows(GeocoderException.class,
        () -> new ThinClientGeocoder("localhost", port, "GEOCODER", "GEOCODER", "wrong", "thin"));
    assertEquals("ThinClientGeocoder Constructor", e.subComponent);
    assertFalse(e.description == null || e.description.length() == 0);
  }

  @Test
  void longAddressIsSentOnItsOwn() throws Exception
  {
    ThinClientGeocoder geocoder = new ThinClientGeocoder("localhost", port, "GEOCODER", "GEOCODER", "geocoder", "thin");
    // A 4100-character first line must be sent in a call of its own rather than together with the
    // second address. The preemptive timeout stops the test if the batch hangs.
    char[] filler = new char[4100];
    Arrays.fill(filler, 'X');
    ArrayList input = new ArrayList();
    input.add(address(1, new String(filler), "Boston MA 02110"));
    input.add(address(2, "123 Main St", "Boston MA 02110"));
    ArrayList groups = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> geocoder.batchGeocode(input));
    assertEquals(2, groups.size());
    // Only the id of the long address's group is checked, not whether it matched.
    assertEquals(1, ((GeocoderAddress) ((ArrayList) groups.get(0)).get(0)).id);
    assertMainSt123((ArrayList) groups.get(1));
  }

  @Test
  void failedBatchCallKeepsTheLaterBatches() throws Exception
  {
    ThinClientGeocoder geocoder = new ThinClientGeocoder("localhost", port, "GEOCODER", "GEOCODER", "geocoder", "thin");
    // the first batch's call finds the database down; its retries and the later batch find it up
    geocoder.connManager = new ConnectionManager() {
      boolean down = true;
      public Connection getConnection(String h, String p, String s, String u, String pw, String m) throws SQLException {
        if (down) { down = false; throw new SQLException("database down"); }
        return super.getConnection(h, p, s, u, pw, m);
      }
    };
    ArrayList input = new ArrayList();
    for (int id = 1; id <= 12; id++)
      input.add(address(id, "123 Main St", "Boston MA 02110"));
    ArrayList groups = geocoder.batchGeocode(input);
    // All 12 groups come back in order even though the first batch's call failed. The last group,
    // id 12 in the later batch, must carry a real match.
    assertEquals(12, groups.size());
    for (int i = 0; i < 12; i++)
      assertEquals(i + 1, ((GeocoderAddress) ((ArrayList) groups.get(i)).get(0)).id);
    assertMainSt123((ArrayList) groups.get(11));
  }

  @Test
  void clientAddressKeepsItsSettlement()
  {
    // The settlement getter returns upper case, so "Boston" comes back as "BOSTON".
    oracle.spatial.geocoder.client.GeocoderAddress a = new oracle.spatial.geocoder.client.GeocoderAddress(
        null, "123 Main St", "Boston", " ", "MA", "US", "02110", null);
    assertEquals("BOSTON", a.getSettlement());
    a = new oracle.spatial.geocoder.client.GeocoderAddress(null, "1 King St", "Soho", "London", null, "UK", null, null);
    // Clearing the municipality does not clear the settlement set after it; "Chelsea" is read back
    // as "CHELSEA".
    a.setMunicipality(null);
    a.setSettlement("Chelsea");
    assertEquals("CHELSEA", a.getSettlement());
    assertNull(a.getMunicipality());
  }

  @Test
  void managerOfOneConnectionKeepsIt() throws Exception
  {
    // Opens a real connection through a throwaway manager, then hands it to a manager built around
    // that single connection.
    Connection conn = new ConnectionManager().getConnection("localhost", port, "GEOCODER", "GEOCODER", "geocoder", "thin");
    ConnectionManager cm = new ConnectionManager(conn);
    // The wrapping manager ignores its connection arguments and returns the connection it was
    // given.
    assertSame(conn, cm.getConnection("h", "1", "s", "u", "p", "thin"));
    cm.release(conn);
    // Neither release nor closeAll closes the connection, and the manager reports no caches. The
    // test closes the connection itself, so ownership stays with the caller.
    assertEquals("Connection manager has 0 connection caches.", cm.reportStatus());
    cm.closeAll();
    assertFalse(conn.isClosed());
    conn.close();
  }
}
