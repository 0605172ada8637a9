/*
 * Runs GenericGeocoder, ReverseGeocoder, the area and postal code classes, and TimeZone against
 * the sample US data served over TCP. One server, parser pool, configuration and geocoder are
 * built in start and shared by most tests. Tests that need changed data call privateCopy, which
 * loads the same SQL scripts into a separate in-memory H2 database under a new name and applies
 * extra statements there. Configurations are built from XML text with fuzzy_string_distance 70 and
 * the admin and postal code caches switched together. Several tests compare cached and uncached
 * lookups. The helpers parse two lines with the US profile, set a match mode, geocode, and check
 * single results and coordinates to 1e-7.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The geocoding engine on the sample data (sql/02_sample_us.sql) as the service joins
 * it: parse with the pool, then GenericGeocoder.geocode; reverse geocoding; time zones; postal lines.
 */
public class GeocoderEngineTest
{
  static final String PROFILE_DIR = "src/main/webapp/WEB-INF/parser_profiles/";

  static int port;
  static AddressParserPool pool;
  static GeocoderConfig cfg;
  static GenericGeocoder gc;
  static AddressFormat usFormat;

  @TempDir
  Path tmp;

  /**
   * One flag switches both caches. The sid defaults to the shared GEOCODER database.
   */
  static GeocoderConfig config(boolean cache) throws Exception
  {
    return config(cache, "GEOCODER");
  }

  static GeocoderConfig config(boolean cache, String sid) throws Exception
  {
    // cache_admin and cache_postcode always take the same value. The fuzzy_string_distance of 70
    // is the threshold the relaxed base-name case is checked against.
    String xml = "<GeocoderConfig><geocoder><country name=\"US\"/>"
      + "<database mode=\"thin\" host=\"localhost\" port=\"" + port + "\" sid=\"" + sid + "\""
      + " user=\"GEOCODER\" password=\"geocoder\"/>"
      + "<parameters cache_admin=\"" + cache + "\" cache_postcode=\"" + cache + "\""
      + " fuzzy_string_distance=\"70\"/></geocoder></GeocoderConfig>";
    return (GeocoderConfig)new GeocoderConfigList(xml).geocoderConfigList.get(0);
  }

  @BeforeAll
  static void start() throws Exception
  {
    // The port must be set before config(false) runs, because the configuration text embeds it.
    port = db.DatabaseServer.start(0).getPort();
    pool = new AddressParserPool(PROFILE_DIR);
    cfg = config(false);
    gc = new GenericGeocoder(cfg, pool);
    // The US profile's AddressFormat, used for postal code lookups and for postal lines.
    usFormat = ((GenericAddressParser)pool.getParser("US")).getAddressFormat();
  }

  /**
   * A private copy of the sample database, changed by the given statements, served by the same
   * stand-in under another name (the shared one stays as loaded).
   */
  static GeocoderConfig privateCopy(String sid, String[] changes) throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database after c.close(), so config(false, sid) can
    // still reach it later. Without it the data would vanish when this connection closes.
    Connection c = DriverManager.getConnection("jdbc:h2:mem:" + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1",
                                               "GEOCODER", "geocoder");
    c.createStatement().execute("CREATE SCHEMA GEOCODER AUTHORIZATION GEOCODER");
    // Scripts under stubs/sql run before those under sql. Sorting fixes the order within each
    // directory, because listFiles returns files in no set order.
    String[] dirs = { "stubs/sql", "sql" };
    for (int d = 0; d < dirs.length; d++)
    {
      File[] files = new File(dirs[d]).listFiles((dir, name) -> name.endsWith(".sql"));
      Arrays.sort(files);
      for (int i = 0; i < files.length; i++)
        RunScript.execute(c, Files.newBufferedReader(files[i].toPath()));
      // The schema and search path are reset after each directory, so the following scripts and
      // the changes resolve unqualified names in GEOCODER, then in MDSYS.
      c.createStatement().execute("SET SCHEMA GEOCODER");
      c.createStatement().execute("SET SCHEMA_SEARCH_PATH GEOCODER, MDSYS");
    }
    for (int i = 0; i < changes.length; i++)
      c.createStatement().execute(changes[i]);
    c.close();
    return config(false, sid);
  }

  static GeocoderAddress parse(String line1, String line2)
  {
    return pool.parse(new String[] { line1, line2 }, "US");
  }

  /**
   * The match mode is set by name on the parsed input. The returned list may be empty.
   */
  static ArrayList geocode(GenericGeocoder g, String line1, String line2, String mode) throws Exception
  {
    GeocoderAddress in = parse(line1, line2);
    in.setMatchMode(mode);
    return g.geocode(in);
  }

  static GeocoderAddress only(ArrayList results)
  {
    assertEquals(1, results.size());
    return (GeocoderAddress)results.get(0);
  }

  /**
   * With a tolerance of 1e-7 degrees, the expected values must match the computed point almost
   * exactly.
   */
  static void assertPoint(double lon, double lat, GeocoderAddress a)
  {
    assertEquals(lon, a.coordinates[0], 1e-7);
    assertEquals(lat, a.coordinates[1], 1e-7);
  }

  // ---- forward geocoding

  @Test
  void streetAddressIsInterpolatedOnItsSegmentAndSide() throws Exception
  {
    // 123 is odd: left side of segment 102 (101-199), (|101-123|+1)/(|101-199|+2) = 0.23
    GeocoderAddress a = only(geocode(gc, "123 Main St", "Boston MA 02110", "DEFAULT"));
    assertEquals("MAIN ST", a.street);
    assertEquals("123", a.houseNumber);
    assertEquals(102, a.edgeId);
    assertEquals('L', a.side);
    assertEquals(0.23, a.percent, 1e-9);
    assertPoint(-71.05954, 42.3560, a);
    assertEquals(1, a.matchCode);
    assertEquals("????#ENUT?B281CP?", a.errorMessage.toString());
    assertEquals("BOSTON", a.builtUpArea);
    assertEquals("MA", a.order1);
    assertEquals("02110", a.postalCode);

    // 124 is even: right side (100-198), 25/100
    GeocoderAddress r = only(geocode(gc, "124 Main St", "Boston MA 02110", "DEFAULT"));
    // By the same formula, (|100-124|+1)/(|100-198|+2) = 25/100 = 0.25.
    assertEquals('R', r.side);
    assertEquals(0.25, r.percent, 1e-9);
    assertPoint(-71.0595, 42.3560, r);
  }

  @Test
  void wrongHouseNumberOrMisspeltStreetMatchOnlyWhenRelaxed() throws Exception
  {
    // 950 is past the end of MAIN ST: the street's end (299, left, segment 103), no '#', code 3
    GeocoderAddress hn = only(geocode(gc, "950 Main St", "Boston MA 02110", "RELAX_HOUSE_NUMBER"));
    assertEquals("MAIN ST", hn.street);
    assertEquals("299", hn.houseNumber);
    assertEquals(103, hn.edgeId);
    assertPoint(-71.05602, 42.3560, hn);
    assertEquals(3, hn.matchCode);
    assertEquals("?????ENUT?B281CP?", hn.errorMessage.toString());

    // MAIM scores 75 against MAIN (>= fuzzy_string_distance 70): house number found, no 'N', code 4
    GeocoderAddress bn = only(geocode(gc, "123 Maim St", "Boston MA 02110", "RELAX_BASE_NAME"));
    assertEquals("MAIN ST", bn.street);
    assertEquals(102, bn.edgeId);
    assertEquals(0.23, bn.percent, 1e-9);
    assertEquals(4, bn.matchCode);
    assertEquals("????#E?UT?B281CP?", bn.errorMessage.toString());

    // stricter modes find no street; what is left is the city the code falls back to
    String[][] wrong = { { "950 Main St", "EXACT" }, { "123 Maim St", "EXACT" },
                         { "123 Maim St", "RELAX_HOUSE_NUMBER" } };
    // Every one of these input and mode pairs gets the same city-level result: no street, BOSTON,
    // and match code 4.
    for (int i = 0; i < wrong.length; i++)
    {
      GeocoderAddress ex = only(geocode(gc, wrong[i][0], "Boston MA 02110", wrong[i][1]));
      assertNull(ex.street);
      assertEquals("BOSTON", ex.builtUpArea);
      assertEquals(4, ex.matchCode);
      assertEquals("??????????B281CP?", ex.errorMessage.toString());
    }
  }

  @Test
  void streetWithoutHouseNumberGivesTheStreetCenter() throws Exception
  {
    // With no house number, the result is the street's center, reported as house number 150 on the
    // right side of segment 102.
    GeocoderAddress a = only(geocode(gc, "Main St", "Boston MA", "DEFAULT"));
    assertEquals("MAIN ST", a.street);
    assertEquals("150", a.houseNumber);
    assertEquals(102, a.edgeId);
    assertEquals('R', a.side);
    assertPoint(-71.05898, 42.3560, a);
    assertEquals(1, a.matchCode);
  }

  @Test
  void streetFoundByNameKeepsItsNonNumericHouseNumberPart() throws Exception
  {
    // After HN2 of road 1 is set to 'A', the center number 150 comes back as "150A".
    GeocoderConfig conf = privateCopy("ENGINE_HN2", new String[] {
      "UPDATE GC_ROAD_US SET HN2 = 'A' WHERE ROAD_ID = 1" });
    GeocoderAddress a = only(geocode(new GenericGeocoder(conf, pool), "Main St", "Boston MA", "DEFAULT"));
    assertEquals(102, a.edgeId);
    assertEquals("150A", a.houseNumber);
  }

  @Test
  void intersection() throws Exception
  {
    GeocoderAddress in = new GeocoderAddress();
    in.unformattedAddressLines = new String[] { "Main St", "Boston MA" };
    in.country = "US";
    in.setIntersectStreet("Elm St");
    pool.parse(in);
    // The cross street set before parsing turns this into an intersection. The result is a point
    // on MAIN ST at house number 199, on the left side of segment 102.
    GeocoderAddress a = only(gc.geocode(in));
    assertEquals("MAIN ST", a.street);
    assertEquals("199", a.houseNumber);
    assertEquals(102, a.edgeId);
    assertEquals('L', a.side);
    assertPoint(-71.0580, 42.3560, a);
    assertEquals(1, a.matchCode);
    assertEquals("BOSTON", a.builtUpArea);
  }

  @Test
  void intersectionInTheOtherOrderWithAPrefixFoldedIntoOneName() throws Exception
  {
    // the table holds NORTH ELM as base name: only the pass that folds "N" into "NORTH ELM" finds
    // it; there MAIN ST (misspelt) is tried as road 1 after NORTH ELM, so its pattern must be MAI%
    GeocoderConfig conf = privateCopy("ENGINE_NELM", new String[] {
      "UPDATE GC_ROAD_US SET NAME = 'NORTH ELM ST', BASE_NAME = 'NORTH ELM' WHERE ROAD_ID = 2" });
    GeocoderAddress in = new GeocoderAddress();
    in.unformattedAddressLines = new String[] { "Maim St", "Boston MA" };
    in.country = "US";
    in.setIntersectStreet("N Elm St");
    pool.parse(in);
    in.setMatchMode("RELAX_BASE_NAME");
    // The private copy is used only for the data; the shared pool still parses the input.
    GeocoderAddress a = only(new GenericGeocoder(conf, pool).geocode(in));
    assertEquals("MAIN ST", a.street);
    assertEquals(102, a.edgeId);
  }

  @Test
  void pointOfInterestByName() throws Exception
  {
    // A point-of-interest name on the first line resolves to the point of interest's own street
    // address, its sub area DOWNTOWN, and BOSTON as the city.
    GeocoderAddress a = only(geocode(gc, "Harbor Tower", "Boston MA", "DEFAULT"));
    assertEquals("HARBOR TOWER", a.name);
    assertEquals("MAIN ST", a.street);
    assertEquals("150", a.houseNumber);
    assertEquals(102, a.edgeId);
    assertEquals('R', a.side);
    assertPoint(-71.05898, 42.35595, a);
    assertEquals("DOWNTOWN", a.subArea);
    assertEquals("BOSTON", a.builtUpArea);
    assertEquals(1, a.matchCode);
  }

  @Test
  void postalCodeOnlyAndCityOnlyGiveTheAreaCenter() throws Exception
  {
    // An empty first line and a postal code alone give that area's center on edge 302, with match
    // code 4.
    GeocoderAddress pc = only(geocode(gc, "", "02111", "DEFAULT"));
    assertEquals("BOSTON", pc.builtUpArea);
    assertEquals("MA", pc.order1);
    assertEquals("02111", pc.postalCode);
    assertEquals(302, pc.edgeId);
    assertPoint(-71.0610, 42.3510, pc);
    assertEquals(4, pc.matchCode);

    // CHINATOWN gives the same center as 02111, along with that postal code.
    GeocoderAddress city = only(geocode(gc, "", "Chinatown MA", "DEFAULT"));
    assertEquals("CHINATOWN", city.builtUpArea);
    assertEquals("MA", city.order1);
    assertEquals("02111", city.postalCode);
    assertPoint(-71.0610, 42.3510, city);
    assertEquals(4, city.matchCode);
  }

  @Test
  void parserWithoutAddressFormatStillGeocodes() throws Exception
  {
    // The real US parser is wrapped in an anonymous AddressParser that is not a
    // GenericAddressParser, so the geocoder cannot obtain an AddressFormat from it.
    AddressParser us = pool.getParser("US");
    AddressParserPool other = new AddressParserPool();
    other.addParser("US", new AddressParser() {
      public void parse(GeocoderAddress ga) throws GeocoderException { us.parse(ga); }
      public void parseStreet(GeocoderAddress ga) throws GeocoderException { us.parseStreet(ga); }
      public boolean seedTest() { return true; }
    });
    // no region given: the city's region is looked up, and kept as it is without a format
    GeocoderAddress a = only(new GenericGeocoder(cfg, other).geocode(parse("123 Main St", "Boston")));
    assertEquals(102, a.edgeId);
    // The region comes back as the full name MASSACHUSETTS rather than MA, because no format is
    // available to abbreviate it.
    assertEquals("MASSACHUSETTS", a.order1);
  }

  @Test
  void addressMatchingNothingGivesEmptyList() throws Exception
  {
    // A failed match gives an empty list, not null.
    assertEquals(0, geocode(gc, "1 Nowhere Rd", "Springfield NY", "DEFAULT").size());
  }

  // ---- batch

  @Test
  void batchGivesOneListPerInputAndPlaceholderForNoMatch() throws Exception
  {
    GeocoderAddress hit = parse("123 Main St", "Boston MA 02110");
    hit.id = 1;
    GeocoderAddress miss = parse("1 Nowhere Rd", "Springfield NY");
    miss.id = 2;
    ArrayList in = new ArrayList();
    in.add(hit);
    in.add(miss);
    // Results keep the input order. The unmatched input is not dropped; it gets a one-element list
    // carrying its id and match code 100.
    ArrayList out = gc.batchGeocode(in);
    assertEquals(2, out.size());
    GeocoderAddress first = only((ArrayList)out.get(0));
    assertEquals(1, first.id);
    assertEquals(102, first.edgeId);
    GeocoderAddress placeholder = only((ArrayList)out.get(1));
    assertEquals(2, placeholder.id);
    assertEquals(100, placeholder.matchCode);
  }

  // ---- admin area and postal code caches

  @Test
  void cachesOnGiveTheSameAreasAsCachesOff() throws Exception
  {
    GeocoderConfig cachedCfg = config(true);
    // Same pool, caches on. Every input must give the same areas, edge and match code with the
    // caches on as with them off.
    GenericGeocoder cached = new GenericGeocoder(cachedCfg, pool);
    String[][] in = { { "123 Main St", "Boston MA" }, { "123 Main St", "Boston MA 02110" },
                      { "", "Boston MA" }, { "", "Chinatown MA" }, { "", "02111" } };
    for (int i = 0; i < in.length; i++)
    {
      GeocoderAddress off = only(geocode(gc, in[i][0], in[i][1], "DEFAULT"));
      GeocoderAddress on = only(geocode(cached, in[i][0], in[i][1], "DEFAULT"));
      assertEquals(off.builtUpArea, on.builtUpArea, in[i][1]);
      assertEquals(off.subArea, on.subArea, in[i][1]);
      assertEquals(off.order1, on.order1, in[i][1]);
      assertEquals(off.edgeId, on.edgeId, in[i][1]);
      assertEquals(off.matchCode, on.matchCode, in[i][1]);
    }
    assertEquals("BOSTON", only(geocode(cached, "123 Main St", "Boston MA", "DEFAULT")).builtUpArea);

    // the postal code lookup gives the region as the parsed input has it, with or without cache
    GeocoderAddress ga = parse("123 Main St", "Boston MA 02110");
    // A fresh CountryProfileList built from the cached configuration loads its own postal code
    // cache. resolveZipcode then returns the region as "MA", as the parsed input has it.
    CountryProfile cp = new CountryProfileList(cachedCfg, new ConnectionManager()).getCountryProfile("US");
    assertTrue(cp.postalCodeIsCached());
    assertEquals("MA", ((PostalCode)cached.resolveZipcode(ga, cp, usFormat).get(0)).regionName);
  }

  @Test
  void roadOutsideTheCandidateAreasGetsItsAreasById() throws Exception
  {
    // setRoadArea looks the areas up by id: settlement with its municipality, or the municipality
    boolean[] cache = { false, true };
    // Both cache settings must give the same areas for roads looked up by id.
    for (int c = 0; c < cache.length; c++)
    {
      GeocoderConfig conf = config(cache[c]);
      GenericGeocoder g = new GenericGeocoder(conf, pool);
      CountryProfile cp = new CountryProfileList(conf, new ConnectionManager()).getCountryProfile("US");

      Road settled = roadIn(cp, 3, 2);
      // An empty candidate list leaves nothing to match against, so setRoadArea must fetch the
      // areas by the road's own ids.
      g.setRoadArea(cp, settled, new ArrayList(), null);
      GeocoderAddress a = settled.toAddress(new GeocoderAddress());
      assertEquals("DOWNTOWN", a.subArea, "cache " + cache[c]);
      assertEquals("BOSTON", a.builtUpArea, "cache " + cache[c]);
      assertEquals("MASSACHUSETTS", a.order1, "cache " + cache[c]);

      // Settlement id 0 leaves only municipality 2, so the city is the municipality BOSTON.
      Road unsettled = roadIn(cp, 0, 2);
      g.setRoadArea(cp, unsettled, new ArrayList(), null);
      a = unsettled.toAddress(new GeocoderAddress());
      assertEquals("BOSTON", a.builtUpArea, "cache " + cache[c]);
      assertEquals("MASSACHUSETTS", a.order1, "cache " + cache[c]);

      // ids without an area row: the road is kept, without a city
      Road[] lost = { roadIn(cp, 9, 2), roadIn(cp, 0, 9) };
      for (int i = 0; i < lost.length; i++)
      {
        g.setRoadArea(cp, lost[i], new ArrayList(), null);
        // Id 9 in either position has no row. The road keeps no builtUpArea in both cache
        // settings.
        assertNull(lost[i].toAddress(new GeocoderAddress()).builtUpArea, "cache " + cache[c]);
      }
    }
  }

  @Test
  void areasByIdGiveTheAreaOrNull() throws Exception
  {
    ConnectionManager cm = new ConnectionManager();
    CountryProfile cached = new CountryProfileList(config(true), cm).getCountryProfile("US");
    CountryProfile db = new CountryProfileList(cfg, cm).getCountryProfile("US");
    // Region id 1 resolves from the cache, and its real name is MASSACHUSETTS.
    assertEquals("MASSACHUSETTS", ((AdminArea)new Region(cached, 1, 1, "ENG").resolve(cm).get(0)).getRealName());
    CountryProfile[] cps = { cached, db };
    for (int c = 0; c < cps.length; c++)
    {
      // Id 9 has no row, so resolve gives null with cached and uncached profiles alike.
      assertNull(new Region(cps[c], 9, 1, "ENG").resolve(cm));
      assertNull(new Municipality(cps[c], 9, 1, "ENG").resolve(cm));
      assertNull(new Settlement(cps[c], 9, 1, "ENG").resolve(cm));
    }

    // a failing query gives no municipality either
    Properties p = new Properties();
    p.put("user", "GEOCODER");
    p.put("password", "geocoder");
    // Opened through the JDBC driver and closed at once, so any query on it fails. The manager
    // built around it hands out this same connection.
    Connection closed = new OracleDriver().connect("jdbc:oracle:thin:@localhost:" + port + ":GEOCODER", p);
    closed.close();
    // The failing query gives null rather than an exception.
    assertNull(new Municipality(db, 2, 1, "ENG").resolve(new ConnectionManager(closed)));
  }

  @Test
  void areasWithoutTheUsualParentOrChild() throws Exception
  {
    // QUINCY is a municipality with no settlement under it, and the name of a settlement in BOSTON;
    // WOLLASTON is a settlement whose municipality 9 has no row
    GeocoderConfig conf = privateCopy("ENGINE_QUINCY", new String[] { "INSERT INTO GC_AREA_US VALUES"
      + " (5, 'QUINCY', 'ENG', 2, 1, 5, NULL, NULL, NULL, NULL, NULL, -71.0, 42.25, 102, '02169', 'US', 1, 'QUINCY'),"
      + " (6, 'QUINCY', 'ENG', 3, 1, 2, 6, NULL, NULL, NULL, NULL, -71.06, 42.35, 102, '02110', 'US', 1, 'QUINCY'),"
      + " (7, 'WOLLASTON', 'ENG', 3, 1, 9, 7, NULL, NULL, NULL, NULL, -71.0, 42.26, 102, '02170', 'US', 1, 'WOLLASTON')" });
    // With caches on, "Quincy MA" resolves to row 5 and its center (-71.0, 42.25), not to
    // settlement row 6 under BOSTON.
    GeocoderAddress a = only(geocode(new GenericGeocoder(config(true, "ENGINE_QUINCY"), pool), "", "Quincy MA", "DEFAULT"));
    assertEquals("QUINCY", a.builtUpArea);
    assertPoint(-71.0, 42.25, a);

    ConnectionManager cm = new ConnectionManager();
    CountryProfile cp = new CountryProfileList(conf, cm).getCountryProfile("US");
    Settlement w = (Settlement)new Settlement(cp, 7, 1, "ENG").resolve(cm).get(0);
    assertEquals("WOLLASTON", w.getRealName());
    // The settlement still resolves even though its municipality has no row; municipalityName
    // stays null.
    assertNull(w.municipalityName);
  }

  /**
   * Builds a Road with only area ids, dca 1, language ENG and an empty match vector; no other
   * fields are set.
   */
  static Road roadIn(CountryProfile cp, int settlementId, int municipalityId)
  {
    Road r = new Road(cp);
    r.settlementId = settlementId;
    r.municipalityId = municipalityId;
    r.dca = 1;
    r.languageCode = "ENG";
    r.matchVector = "";
    return r;
  }

  @Test
  void failedCacheLoadIsNotUsed() throws Exception
  {
    CountryProfile cp = new CountryProfileList(cfg, new ConnectionManager()).getCountryProfile("US");
    Properties p = new Properties();
    p.put("user", "GEOCODER");
    p.put("password", "geocoder");
    Connection closed = new OracleDriver().connect("jdbc:oracle:thin:@localhost:" + port + ":GEOCODER", p);
    closed.close();
    // Both loads go through a closed connection. Neither throws here, and afterwards neither cache
    // is marked as loaded.
    cp.loadAdminArea2Cache(closed, 3);
    cp.loadPostalCode2Cache(closed);

    assertFalse(cp.regionIsCached());
    assertFalse(cp.postalCodeIsCached());
    ConnectionManager cm = new ConnectionManager();
    // Lookups then go to the database instead. The region is found by abbreviation, postal code
    // 02110 gives municipality 2, and id 9 still gives null.
    assertEquals("MASSACHUSETTS", ((AdminArea)new Region(cp, "MA").resolve(cm).get(0)).getRealName());
    assertNull(new Region(cp, 9, 1, "ENG").resolve(cm));
    assertEquals(2, ((PostalCode)new PostalCode(cp, "02110", "ENG").resolve(cm, usFormat).get(0)).municipalityId);
  }

  @Test
  void postalCodeCacheFindsTheRequestedLanguageAmongOthers() throws Exception
  {
    // a private database: one postal code in two languages, sorted ENG, SPA
    Connection c = DriverManager.getConnection("jdbc:h2:mem:engine_pc;MODE=Oracle;DB_CLOSE_DELAY=-1");
    Statement s = c.createStatement();
    s.execute("CREATE TABLE GC_POSTAL_CODE_US (POSTAL_CODE VARCHAR(16), SETTLEMENT_NAME VARCHAR(64),"
      + " MUNICIPALITY_NAME VARCHAR(64), REGION_NAME VARCHAR(64), LANG_CODE VARCHAR(3),"
      + " SETTLEMENT_ID INT, MUNICIPALITY_ID INT, REGION_ID INT, CENTER_LONG DOUBLE PRECISION,"
      + " CENTER_LAT DOUBLE PRECISION, ROAD_SEGMENT_ID BIGINT, COUNTRY_CODE_2 VARCHAR(2), PARTITION_ID INT)");
    // Two rows for the same code that differ only in LANG_CODE and the municipality spelling.
    s.execute("INSERT INTO GC_POSTAL_CODE_US VALUES"
      + " ('02110', NULL, 'BOSTON', 'MASSACHUSETTS', 'ENG', NULL, 2, 1, -71.059, 42.356, 102, 'US', 1),"
      + " ('02110', NULL, 'BOSTÓN', 'MASSACHUSETTS', 'SPA', NULL, 2, 1, -71.059, 42.356, 102, 'US', 1)");
    CountryProfile cp = new CountryProfile("UNITED STATES", "US", "USA");
    cp.setLanguageCode("ENG", "SPA", null, null);
    cp.setTableSuffix("US");
    PostalCodeCache cache = new PostalCodeCache(c, cp);
    // The connection is closed right after the cache is built, so every later getPostalCode must
    // be answered from memory.
    c.close();

    ArrayList eng = cache.getPostalCode("02110", "ENG");
    assertEquals(1, eng.size());
    assertEquals("BOSTON", ((PostalCode)eng.get(0)).municipalityName);
    ArrayList spa = cache.getPostalCode("02110", "SPA");
    assertEquals(1, spa.size());
    assertEquals("BOSTÓN", ((PostalCode)spa.get(0)).municipalityName);
    // FRA has no row, yet the lookup still returns one result: the ENG row, "BOSTON".
    ArrayList fra = cache.getPostalCode("02110", "FRA");
    assertEquals(1, fra.size());
    assertEquals("BOSTON", ((PostalCode)fra.get(0)).municipalityName);
  }

  @Test
  void regionWithoutAbbreviationInTheProfileKeepsItsName() throws Exception
  {
    // the same profile without the MA row: MASSACHUSETTS has no abbreviation
    String profile = new String(Files.readAllBytes(Paths.get(PROFILE_DIR, "us.ppr")), "UTF-8");
    // Dropping this line removes MA from the profile. The input line "Boston 02110" names no
    // region either.
    Files.write(tmp.resolve("us.ppr"), profile.replace("MA, MASSACHUSETTS\n", "").getBytes("UTF-8"));
    AddressParserPool noMA = new AddressParserPool(tmp.toString() + "/");
    GeocoderAddress in = noMA.parse(new String[] { "123 Main St", "Boston 02110" }, "US");
    GeocoderAddress a = only(new GenericGeocoder(cfg, noMA).geocode(in));
    assertEquals(102, a.edgeId);
    assertEquals("MASSACHUSETTS", a.order1);
  }

  // ---- reverse geocoding

  @Test
  void reverseGeocodeBesideMainStreet() throws Exception
  {
    // 0.0001 north of segment 102 at a quarter of its length: left, 101 + 98 * 0.25 = 125
    ReverseGeocoder rg = new ReverseGeocoder(cfg);
    // The address is built from the country and a longitude and latitude point.
    GeocoderAddress a = rg.reverseGeocode(new GeocoderAddress("US", -71.0595, 42.3561));
    assertEquals("MAIN ST", a.street);
    assertEquals("125", a.houseNumber);
    assertEquals('L', a.side);
    assertEquals(0.25, a.percent, 1e-9);
    assertEquals(102, a.edgeId);
    assertPoint(-71.0595, 42.3560, a);
    assertEquals("DOWNTOWN", a.subArea);
    assertEquals("BOSTON", a.builtUpArea);
    assertEquals("MASSACHUSETTS", a.order1);
    assertEquals("02110", a.postalCode);

    // south of it: right side, 100 + 98 * 0.25 = 124.5, even 124. Here through the stored
    // procedures' constructor on a session whose own schema is not the data owner's.
    Properties p = new Properties();
    p.put("user", "GEOCODER");
    p.put("password", "geocoder");
    Connection conn = new OracleDriver().connect("jdbc:oracle:thin:@localhost:" + port + ":GEOCODER", p);
    // Switching this session's schema to PUBLIC means unqualified table names would miss the data.
    // The two-argument constructor is given GEOCODER as the data owner.
    conn.createStatement().execute("SET SCHEMA PUBLIC");
    conn.createStatement().execute("SET SCHEMA_SEARCH_PATH PUBLIC, MDSYS");
    GeocoderAddress b = new ReverseGeocoder(conn, "GEOCODER").reverseGeocode(new GeocoderAddress("US", -71.0595, 42.3559));
    conn.close();
    assertEquals("MAIN ST", b.street);
    assertEquals("124", b.houseNumber);
    assertEquals('R', b.side);
    assertEquals(102, b.edgeId);
    assertEquals("DOWNTOWN", b.subArea);
    assertEquals("BOSTON", b.builtUpArea);
    assertEquals("MASSACHUSETTS", b.order1);
  }

  @Test
  void reverseGeocodeOnVersion01Data() throws Exception
  {
    // version 0.1 tables: partition column DCA, no *_HN2 columns
    GeocoderConfig conf = privateCopy("ENGINE_V01", new String[] {
      "UPDATE GC_COUNTRY_PROFILE SET VERSION = '0.1'",
      "ALTER TABLE GC_ROAD_SEGMENT_US DROP COLUMN L_START_HN2, L_END_HN2, R_START_HN2, R_END_HN2",
      "ALTER TABLE GC_ROAD_SEGMENT_US ALTER COLUMN PARTITION_ID RENAME TO DCA",
      "ALTER TABLE GC_ROAD_US ALTER COLUMN PARTITION_ID RENAME TO DCA" });
    // The same point as the first reverse geocode test gives the same house number 125 on edge
    // 102, despite the renamed and dropped columns.
    GeocoderAddress a = new ReverseGeocoder(conf).reverseGeocode(new GeocoderAddress("US", -71.0595, 42.3561));
    assertEquals("MAIN ST", a.street);
    assertEquals("125", a.houseNumber);
    assertEquals(102, a.edgeId);
  }

  // ---- time zone

  @Test
  void timeZoneOfTheContainingPolygon() throws Exception
  {
    GeocoderAddress in = parse("123 Main St", "Boston MA 02110");
    // Asks the geocoder to fill in the time zone and GMT offset as well.
    in.requireTimeZone();
    GeocoderAddress a = only(gc.geocode(in));
    assertEquals("America/New_York", a.getTimeZone());
    assertEquals("-5", a.getGMTOffset());

    // a point outside every polygon (no sample address lies there), as GenericGeocoder calls it
    ConnectionManager cm = new ConnectionManager();
    CountryProfile cp = new CountryProfileList(cfg, cm).getCountryProfile("US");
    GeocoderAddress outside = new GeocoderAddress("US", -100.0, 40.0);
    // Called directly, the way GenericGeocoder calls it. A point inside no polygon gives empty
    // strings, not null.
    new TimeZone(cp, cm).setTimeZone(outside);
    assertEquals("", outside.getTimeZone());
    assertEquals("", outside.getGMTOffset());
  }

  // ---- postal lines

  @Test
  void geocodedResultAsPostalLines() throws Exception
  {
    GeocoderAddress a = only(geocode(gc, "123 Main St", "Boston MA 02110", "DEFAULT"));
    // The postal lines are the street line and the city line, each ending in a space, then an
    // empty line, then the country name.
    assertEquals("123 MAIN ST \nBOSTON MA 02110 \n\nUNITED STATES", a.toPostalAddress(usFormat));

    // a region-only result (no city) and a parsed input (no match vector) do not throw
    GeocoderAddress region = only(geocode(gc, "", "MA", "DEFAULT"));
    // A region-only result keeps only the region line before the empty line and the country.
    assertEquals("MA \n\nUNITED STATES", region.toPostalAddress(usFormat));
    // Cloning a parsed address that was never geocoded must not throw.
    assertNotNull(parse("123 Main St", "Boston MA").clone());
  }
}
