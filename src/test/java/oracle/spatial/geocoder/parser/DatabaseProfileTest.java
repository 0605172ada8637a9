/*
 * Builds AddressFormatProfile from the gc_parser_profiles and gc_parser_profileAFS tables over one
 * connection opened for the whole class, and checks that it parses input the same way the us.ppr
 * file does. The export test captures what convert2SqlStatements prints and compares it with the
 * insert lines of sql/03_us_profile.sql. It then parses the same input through the file profile
 * and through the reloaded one. A proxy around the connection records every Statement so the test
 * can check that loading closes them. One test adds 'ZZ' rows and removes them again in a finally
 * block.
 */
package oracle.spatial.geocoder.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.ConnectionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parser profile read from the database tables, and its export as INSERTs
 * (sql/03_us_profile.sql holds them for us.ppr; the stand-in loads that file).
 */
public class DatabaseProfileTest
{
  static final String US_PPR = "src/main/webapp/WEB-INF/parser_profiles/us.ppr";

  /**
   * Shared by every test in the class and never closed here.
   */
  static Connection conn;

  @BeforeAll
  static void connect() throws Exception
  {
    int port = db.DatabaseServer.start(0).getPort();
    conn = new ConnectionManager().getConnection("localhost", "" + port, "GEOCODER", "GEOCODER", "geocoder", "thin");
  }

  /**
   * Each call builds a fresh GenericAddressParser around the given profile.
   */
  static GeocoderAddress parse(AddressFormatProfile profile, String line1, String line2) throws Exception
  {
    GeocoderAddress ga = new GeocoderAddress();
    ga.unformattedAddressLines = new String[] { line1, line2 };
    new GenericAddressParser(profile).parse(ga);
    return ga;
  }

  @Test
  void parsesWithProfileFromDatabase() throws Exception
  {
    AddressParserTest.assertMainStBoston(
        parse(new AddressFormatProfile("US", conn, "GEOCODER"), "123 Main St", "Boston MA 02110"));
  }

  @Test
  void countryWithoutRowsIsMissingFromProfile()
  {
    // A country with no rows fails first on the missing country-name section, with exactly this
    // message.
    ProfileValidatorException e = assertThrows(ProfileValidatorException.class,
        () -> new AddressFormatProfile("DE", conn, "GEOCODER"));
    assertEquals("Country name definition is missing from profile.", e.getMessage());
  }

  @Test
  void loadClosesItsStatements() throws Exception
  {
    List statements = new ArrayList();
    // The proxy forwards every Connection call to the shared connection and records each returned
    // Statement, so the statements the loader created can be checked afterwards.
    Connection recording = (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
        (proxy, method, args) -> { Object o = method.invoke(conn, args); if (o instanceof Statement) statements.add(o); return o; });

    new AddressFormatProfile("US", recording, "GEOCODER");
    assertThrows(ProfileValidatorException.class, () -> new AddressFormatProfile("DE", recording, "GEOCODER"));

    // The successful US load and the DE load that throws open 14 statements between them. Every
    // one must be closed, including those from the failed load.
    assertEquals(14, statements.size());
    for (Object st : statements)
      assertTrue(((Statement)st).isClosed());
  }

  @Test
  void exportedRowsAreTheSqlFileAndReloadToTheSameParse() throws Exception
  {
    AddressFormatProfile file = new AddressFormatProfile(US_PPR);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped for a UTF-8 buffer because convert2SqlStatements prints its output.
    // The finally block restores the stream even if the conversion throws.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      file.convert2SqlStatements();
    } finally {
      System.setOut(out);
    }
    List inserts = new ArrayList();
    // Only lines starting with "insert" are compared. Each printed statement ends with a newline,
    // which is why "\n" is appended to the join.
    for (String line : Files.readAllLines(Paths.get("sql/03_us_profile.sql")))
      if (line.startsWith("insert"))
        inserts.add(line);
    assertEquals(String.join("\n", inserts) + "\n", printed.toString("UTF-8"));

    // Full names (prefix, region) come from the rows' keywords.
    AddressFormatProfile reloaded = new AddressFormatProfile("US", conn, "GEOCODER");
    GeocoderAddress fromFile = parse(file, "123 N Main St", "Boston MA 02110");
    GeocoderAddress fromDb = parse(reloaded, "123 N Main St", "Boston MA 02110");
    // "N" expands to NORTH through the keyword rows, in both the file profile and the table
    // profile.
    assertEquals("NORTH", fromFile.fullStreetPrefix);
    assertEquals("NORTH", fromDb.fullStreetPrefix);
    assertEquals(fromFile.street, fromDb.street);
    assertEquals("MASSACHUSETTS", new GenericAddressParser(reloaded).getAddressFormat().getRegionName("MA"));
  }

  @Test
  void rowWithoutPositionKeepsItsSeparateness() throws Exception
  {
    Statement st = conn.createStatement();
    try {
      // Copies every US row except the country name under the code ZZ, so the new country differs
      // only in the rows added next.
      st.execute("insert into gc_parser_profiles select 'ZZ', section_label, position, separateness, output_keyword, keywords "
          + "from gc_parser_profiles where country_code = 'US' and section_label <> 'COUNTRY_NAME'");
      st.execute("insert into gc_parser_profiles values ('ZZ','COUNTRY_NAME',NULL,NULL,NULL,SDO_KEYWORDARRAY('ZZ','ZZZ','ZEDLAND'))");
      // A row without keywords is passed over; the rows after it are still read.
      st.execute("insert into gc_parser_profiles values ('ZZ','IN_LINE_STREET_TYPE_KEYWORD','F','N','GASSE',NULL)");
      // This row has a null position but separateness 'N'.
      st.execute("insert into gc_parser_profiles values ('ZZ','IN_LINE_STREET_TYPE_KEYWORD',NULL,'N','STRASSE',SDO_KEYWORDARRAY('STRASSE'))");
      st.execute("insert into gc_parser_profileAFS select 'ZZ', address_format_string from gc_parser_profileAFS where country_code = 'US'");

      AddressFormatProfile profile = new AddressFormatProfile("ZZ", conn, "GEOCODER");

      // Only one in-line row is loaded, because the GASSE row with no keywords is skipped. The
      // kept row reads separateness, output keyword, keyword, so the null position neither drops
      // the row nor shifts its columns.
      assertEquals(1, profile.getInLineStreetTypeTable().length);
      assertArrayEquals(new String[] { "N", "STRASSE", "STRASSE" }, profile.getInLineStreetTypeTable()[0]);
    } finally {
      // Cleanup runs in finally so the ZZ rows are removed even if an assertion fails, since the
      // database is shared with the other tests.
      st.execute("delete from gc_parser_profiles where country_code = 'ZZ'");
      st.execute("delete from gc_parser_profileAFS where country_code = 'ZZ'");
    }
  }
}
