/*
 * Drives the address parser from country profiles written as .ppr text. A shared AddressParserPool
 * loads the bundled profiles from the webapp directory. parserFor instead writes an edited profile
 * into a JUnit temporary directory and builds a GenericAddressParser from that file. Many tests
 * take the US profile text and splice XML fragments into its address format, so they depend on
 * that file's exact markup and indentation. A small German-style profile covers a postal code
 * before the city, a house number after the street, and in-line street types. Other tests call
 * AddressFormat lookups and match-and-replace methods directly.
 */
package oracle.spatial.geocoder.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parsing address lines with a country profile read from a .ppr file.
 */
public class AddressParserTest
{
  static final String PROFILE_DIR = "src/main/webapp/WEB-INF/parser_profiles/";

  /**
   * Built once for the class and shared by every test that does not need an edited profile.
   */
  static AddressParserPool pool = new AddressParserPool(PROFILE_DIR);

  @TempDir
  Path tmp;

  static GeocoderAddress parse(AddressParser parser, String line1, String line2) throws Exception
  {
    GeocoderAddress ga = new GeocoderAddress();
    ga.unformattedAddressLines = new String[] { line1, line2 };
    parser.parse(ga);
    return ga;
  }

  /**
   * Each call writes test.ppr into this test's own temporary directory, replacing any earlier file
   * of that name.
   */
  GenericAddressParser parserFor(String profileText) throws Exception
  {
    Path file = tmp.resolve("test.ppr");
    Files.write(file, profileText.getBytes("UTF-8"));
    return new GenericAddressParser(new AddressFormatProfile(file.toString()));
  }

  static String usProfile() throws Exception
  {
    return new String(Files.readAllBytes(Paths.get(PROFILE_DIR, "us.ppr")), "UTF-8");
  }

  // ---- us.ppr through the pool

  @Test
  void parsesStreetCityRegionAndPostalCode()
  {
    // The pool chooses the parser by the country code passed along with the lines.
    assertMainStBoston(pool.parse(new String[] { "123 Main St", "Boston MA 02110" }, "US"));
  }

  /** "123 Main St", "Boston MA 02110" as us.ppr parses it. */
  static void assertMainStBoston(GeocoderAddress ga)
  {
    assertEquals("123", ga.houseNumber);
    assertEquals("MAIN", ga.baseName);
    assertEquals("ST", ga.streetType);
    assertEquals("BOSTON", ga.builtUpArea);
    assertEquals("MA", ga.order1);
    assertEquals("02110", ga.postalCode);
  }

  @Test
  void splitsPostalAddOn()
  {
    // A ZIP+4 code is split into the five-digit code and the add-on, and the full form is kept as
    // well.
    GeocoderAddress ga = pool.parse(new String[] { "123 Main St", "Boston MA 02110-1234" }, "US");

    assertEquals("02110", ga.postalCode);
    assertEquals("1234", ga.postalAddonCode);
    assertEquals("02110-1234", ga.fullPostalCode);
  }

  @Test
  void countryWithoutProfileGivesNull()
  {
    // The pool gives null both for the parser and for the parse result when it has no profile for
    // the country.
    assertNull(pool.getParser("DE"));
    assertNull(pool.parse(new String[] { "123 Main St", "Boston MA 02110" }, "XX"));
  }

  @Test
  void secondUnitWrittenTogetherWithItsNumber()
  {
    // "Apt12" is a single token. The unit keyword and its number are recognised together, leaving
    // the street as "ELM AVE".
    GeocoderAddress ga = pool.parse(new String[] { "45 Elm Ave Apt12", "New York NY 10001" }, "US");

    assertEquals("APT12", ga.secUnit);
    assertEquals("ELM AVE", ga.street);
    assertEquals("NEW YORK", ga.builtUpArea);
    assertEquals("NY", ga.order1);
  }

  @Test
  void cityLineBeforeStreetLine() throws Exception
  {
    String us = usProfile();
    // Cuts the street address_line block out of us.ppr, from the street line up to the start of
    // the city line. Both indexOf calls rely on the file's exact indentation and newlines; if
    // either string is missing, substring throws.
    String streetLine = us.substring(us.indexOf("  <address_line>\n    <street_address>"), us.indexOf("  <address_line>\n    <city/>"));
    // Reinserts the block just before the closing tag, so the profile lists the city line first.
    // The input lines are then given in that order.
    GenericAddressParser parser = parserFor(us.replace(streetLine, "").replace("</address_format>", streetLine + "</address_format>"));

    assertMainStBoston(parse(parser, "Boston MA 02110", "123 Main St"));
  }

  @Test
  void countryNameOfTwoWordsIsMovedWhole()
  {
    AddressFormat af = ((GenericAddressParser)pool.getParser("US")).getAddressFormat();
    // Tokens are returned as rows. The two tokens of "United States" are blanked where they stood
    // in row 1 and moved together into row 2, not split between the rows.
    String[][] tokens = AddressTokenizer.getAddressTokens(new String[] { "Boston MA 02110", "United States" }, af);

    assertArrayEquals(new String[] { "", "" }, tokens[1]);
    assertArrayEquals(new String[] { "UNITED", "STATES" }, tokens[2]);
  }

  @Test
  void parserConfigWithoutNodeIsSkipped()
  {
    // A null configuration node is rejected with a GeocoderException.
    assertThrows(GeocoderException.class, () -> new AddressParserConfig(null, "/app/"));
  }

  // ---- keyword lookups the parse rests on

  @Test
  void regionByNameOrAbbreviation()
  {
    AddressFormat af = ((GenericAddressParser)pool.getParser("US")).getAddressFormat();

    // A lookup accepts either the full name in any case or the abbreviation, and maps back to the
    // upper-case full name.
    assertEquals("MA", af.getRegionAbbr("Massachusetts"));
    assertEquals("MA", af.getRegionAbbr("MA"));
    assertEquals("MASSACHUSETTS", af.getRegionName("MA"));
  }

  @Test
  void streetTypeVariants()
  {
    AddressFormat af = ((GenericAddressParser)pool.getParser("US")).getAddressFormat();

    assertEquals("ST", af.getStandAloneStreetType("Street"));
    assertEquals("ST", af.getStandAloneStreetType("Str"));
    // An ordinary word that is not a street type gives null.
    assertNull(af.getStandAloneStreetType("Main"));
  }

  @Test
  void commonDictionaryFromProfile() throws Exception
  {
    // Appends a COMMON_KEYWORD_DICTIONARY block to the US profile. "Mount" then maps to "MT", and
    // the longest entry is one word long.
    AddressFormat af = parserFor(usProfile() + "COMMON_KEYWORD_DICTIONARY\n{\nMT, MOUNT\n}\n").getAddressFormat();

    assertEquals("MT", af.lookupCommonDictionary("Mount"));
    assertEquals(1, af.getMaxLengthOfCommonDictionaryEntry());
  }

  @Test
  void matchAndReplaceJoinsTheMatchedTokens() throws Exception
  {
    // Widens the house number format to two tokens, and adds two-token special formats to the
    // street suffix and the second unit, so each can absorb the token that follows.
    AddressFormat af = parserFor(usProfile()
        .replace("<format form=\"0*\"/></house_number>", "<format form=\"0* 1\"/></house_number>")
        .replace("<suffix/>", "<suffix/><special_format><format form=\"1* 0*\"/></special_format>")
        .replace("<second_unit/>", "<second_unit><special_format><format form=\"1* 0*\"/></special_format></second_unit>"))
        .getAddressFormat();
    String[] tokens = { "12", "B", "ROUTE", "66", "UNIT", "5" };

    // Each call returns 2, the number of tokens it consumed. It writes the joined text into the
    // first slot and blanks the second, so later indexes stay valid. For example, "12", "B"
    // becomes "12 B", "".
    assertEquals(2, af.matchAndReplaceHouseNumber(tokens, 0));
    assertEquals(2, af.matchAndReplaceStreetNameInAddForm(tokens, 2));
    assertEquals(2, af.matchAndReplaceSecondUnitInAddForm(tokens, 4));
    assertArrayEquals(new String[] { "12 B", "", "ROUTE 66", "", "UNIT 5", "" }, tokens);
  }

  // ---- street type in a special format

  @Test
  void specialStreetTypeJoinsItsNumber() throws Exception
  {
    // Gives the street type a special form that joins the type with the token after it.
    GenericAddressParser parser = parserFor(usProfile().replace("<street_type/>",
        "<street_type><special_format position=\"P\"><format form=\"$[ST] 0*\"/></special_format></street_type>"));

    // Starting at index 1, "HIGHWAY" and "9" match together, which consumes 2 tokens.
    assertEquals(2, parser.getAddressFormat().matchSpecialStreetType(new String[] { "500", "HIGHWAY", "9" }, 1));

    GeocoderAddress ga = parse(parser, "500 Highway 9", "Boston MA 02110");
    assertEquals("500", ga.houseNumber);
    // The standard type abbreviation joined with its number becomes the base name: "Highway 9"
    // gives "HWY 9".
    assertEquals("HWY 9", ga.baseName);
  }

  // ---- postal code before city, house number after street, in-line street types

  static final String DE_PROFILE =
      "COUNTRY_NAME\n{\nDE, DEU, GERMANY\n}\n" +
      "IN_LINE_STREET_TYPE_KEYWORD\n{\nF, N, STRASSE, STRASSE\n}\n" +
      "STREET_TYPE_KEYWORD\n{\nP, S, ALLEE, ALLEE\n}\n" +
      "ADDRESS_FORMAT_STRING\n{\n<address_format unit_seperators=\",\">\n" +
      "<address_line><street_address><street_name><base_name/><street_type/></street_name>" +
      "<house_number><format form=\"0*\"/></house_number></street_address></address_line>\n" +
      "<address_line><postal_code><format form=\"00000\"/></postal_code><city/></address_line>\n" +
      "</address_format>\n}\n";

  @Test
  void postalCodeBeforeCityKeepsFullPostalCode() throws Exception
  {
    // The postal code comes before the city on the second line, and fullPostalCode is still
    // filled.
    GeocoderAddress ga = parse(parserFor(DE_PROFILE), "Hauptstrasse 5", "10115 Berlin");

    assertEquals("10115", ga.fullPostalCode);
    assertEquals("BERLIN", ga.builtUpArea);
  }

  @Test
  void inLineStreetTypeStaysAfterBaseName() throws Exception
  {
    // With STRASSE declared as an in-line type, the base name keeps the whole word "HAUPTSTRASSE".
    // The house number is taken from after the street.
    GeocoderAddress ga = parse(parserFor(DE_PROFILE), "Hauptstrasse 5", "10115 Berlin");

    assertEquals("5", ga.houseNumber);
    assertEquals("HAUPTSTRASSE", ga.baseName);
  }

  @Test
  void precedingStreetTypeAtLineEndIsPartOfBaseName() throws Exception
  {
    // When ALLEE ends the line it stays in the base name, and streetType is the empty string
    // rather than null.
    GeocoderAddress ga = parse(parserFor(DE_PROFILE), "Linden Allee", "10115 Berlin");

    assertEquals("LINDEN ALLEE", ga.baseName);
    assertEquals("", ga.streetType);
  }

  @Test
  void oneWordStreetWithLeadingInLineStreetType() throws Exception
  {
    GeocoderAddress ga = new GeocoderAddress();
    ga.street = "Ammarkt";
    // Adds AM as a second in-line type. parseStreet works from ga.street alone, with no address
    // lines, and splits "Ammarkt" into the type AM and the base MARKT.
    parserFor(DE_PROFILE.replace("F, N, STRASSE, STRASSE\n", "F, N, STRASSE, STRASSE\nP, N, AM, AM\n")).parseStreet(ga);

    assertEquals("AM", ga.streetType);
    assertEquals("MARKT", ga.baseName);
  }
}
